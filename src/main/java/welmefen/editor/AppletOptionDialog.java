/*
 * Lets the user edit four applet export settings as text fields: default point size, codebase URL,
 * background colour and foreground colour. Values are read from and written to the owning
 * EditAppletExporter. initUI builds the layout, wires the buttons and fills the fields with the
 * exporter's stored values. OK stores the edited values, while Cancel and the window close button
 * put the stored values back. Restore Defaults only fills in the exporter's defaults without
 * storing them.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * This is a dialog to set some options for exporting applet.
 *
 */
public class AppletOptionDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    private JPanel choicesPanel = new JPanel();

    // Components for input fields
    private JLabel pt_size_label = new JLabel(Messages.getString("Default point size:"));
    /**
     * Holds the point size as text; okButtonClicked parses it back to an int.
     */
    private JTextField pt_size_field = new JTextField(2);

    private JLabel webeq_loc_label = new JLabel(Messages.getString("Codebase URL:"));
    private JTextField webeq_loc_field = new JTextField(20);

    private JLabel backcolor_label = new JLabel(Messages.getString("Background color:"));
    private JTextField backcolor_field = new JTextField(7);

    private JLabel forecolor_label = new JLabel(Messages.getString("Foreground color:"));
    private JTextField forecolor_field = new JTextField(7);

    // Push buttons
    private JPanel buttonPanel = new JPanel();
    private JButton ok = new FixedSizeButton(Messages.getString("OK"));
    private JButton cancel = new FixedSizeButton(Messages.getString("Cancel"));
    private JButton defaults = new FixedSizeButton(Messages.getString("Restore Defaults"));
    private JButton help = new FixedSizeButton(Messages.getString("Help"));

    // The parent
    private EditAppletExporter parent = null;
    // JComponent for focus control
    private JComponent firstFocusable = pt_size_field;

    /**
     * Constructor
     */
    public AppletOptionDialog(Frame owner) {
        super(owner, Messages.getString("Applet Export Preferences"));
        // The owner must be an EditAppletExporter or this cast fails. initUI runs after it because
        // it reads the exporter's current values through parent.
        parent = (EditAppletExporter)owner;
        initUI();
    }

    /**
     * Constructor
     */
    public AppletOptionDialog(Dialog owner) {
        super(owner, Messages.getString("Applet Export Preferences"));
        parent = (EditAppletExporter)owner;
        initUI();
    }

    private void initUI() {
        // Set dialog's initial font
        setFont(UIConstants.DIALOG_FONT);

        // Choices
        choicesPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add. GridBagLayout copies the constraints
        // when a component is added, so later changes do not alter components already placed.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.weightx = 1;
        c.weighty = 1;
        // point size
        c.anchor = GridBagConstraints.WEST;
        // RELATIVE makes the label the next-to-last cell and REMAINDER ends the row, which gives
        // one label/field pair per row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(pt_size_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(pt_size_field, c);
        // codebase URL
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(webeq_loc_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(webeq_loc_field, c);
        // background color
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(backcolor_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(backcolor_field, c);
        // foreground color
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(forecolor_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(forecolor_field, c);

        // Push buttons
        buttonPanel.setLayout(new GridBagLayout());
        c.weightx = 0;
        c.weighty = 0;
        // The first three buttons take one cell each. Help ends the row with REMAINDER and weight
        // 1, anchored east so it sits at the right.
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(ok, c);
        buttonPanel.add(cancel, c);
        buttonPanel.add(defaults, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        c.weighty = 1;
        buttonPanel.add(help, c);

        // Enter key activates the focused button
        ok.addKeyListener(new KeyAdapter() {
            // Enter on a focused button runs the same handler as clicking it; this key path is
            // separate from the action listeners added below.
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    okButtonClicked();
            }
        });
        cancel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    cancelButtonClicked();
            }
        });
        defaults.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    defaultsButtonClicked();
            }
        });
        help.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    helpButtonClicked();
            }
        });
        // Clicks go through actionPerformed, which picks the handler by comparing the event source
        // with each button.
        ok.addActionListener(this);
        cancel.addActionListener(this);
        defaults.addActionListener(this);
        help.addActionListener(this);

        // Arrange all the components
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());
        // Only the insets and weights are reset here. gridwidth is still REMAINDER from the help
        // button, so choicesPanel and buttonPanel each get their own row.
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        contentpane.add(choicesPanel, c);
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add(buttonPanel, c);

        // Sizes the dialog to the panels' preferred sizes; setResizable(false) then keeps that
        // size.
        pack();

        // Other attributes
        setResizable(false);
        // Closing the window goes through cancel, so unsaved edits are discarded. Each activation
        // sends focus back to the point-size field.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButtonClicked();
            }
            public void windowActivated(WindowEvent e) {
                renewFocus();
            }
        });
        // Leaves hiding to cancelButtonClicked, which the windowClosing handler above calls.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Initialize the values
        setValues(parent.getAppletPtSize(false),
                parent.getCodebaseURL(false), parent.getBackgroundColor(false),
                parent.getForegroundColor(false));
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == ok) {
            okButtonClicked();
        } else
        if (e.getSource() == cancel) {
            cancelButtonClicked();
        } else
        if (e.getSource() == help) {
            helpButtonClicked();
        } else
        if (e.getSource() == defaults) {
            defaultsButtonClicked();
        }
    }


    /**
     * Only writes the fields and never stores anything in the exporter.
     */
    private void setValues(int ps, String wl, String bc, String fc) {
        pt_size_field.setText("" + ps);
        webeq_loc_field.setText(wl);
        backcolor_field.setText(bc);
        forecolor_field.setText(fc);
    }

    void okButtonClicked() {
        boolean wrong_format = false;
        // Starts from the stored size so that unparsable input falls back to it. For example,
        // "12pt" throws and pt_size keeps the current value.
        int pt_size = parent.getAppletPtSize(false);
        try {
            pt_size = Integer.parseInt(pt_size_field.getText());
        } catch (NumberFormatException exception) {
            wrong_format = true;
            String message = Messages.getString("For default point size, you can only input numbers without unit.");
            JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }

        // The URL and colour texts are stored exactly as typed; nothing parses them.
        String webeq_url = webeq_loc_field.getText();
        String backcolor = backcolor_field.getText();
        String forecolor = forecolor_field.getText();

        // Store the option values
        parent.setAppletOptions(pt_size, webeq_url, backcolor, forecolor);

        // After a bad point size, the other three values are still stored together with the old
        // size, but the dialog stays open. With "12pt" entered, the new URL and colours are saved
        // and the user can then correct the size.
        if (!wrong_format) {
            setVisible(false);
        }
    }

    /**
     * Refilling from the stored values means edits made since the last OK do not reappear the next
     * time the dialog is shown.
     */
    void cancelButtonClicked() {
        // reset all components to original values
        setValues(parent.getAppletPtSize(false),
                parent.getCodebaseURL(false), parent.getBackgroundColor(false),
                parent.getForegroundColor(false));
        setVisible(false);
    }

    /**
     * Defaults only fill the fields; they reach the exporter once OK is pressed.
     */
    void defaultsButtonClicked() {
        // set all components to default values
        setValues(parent.getAppletPtSize(true),
                parent.getCodebaseURL(true), parent.getBackgroundColor(true),
                parent.getForegroundColor(true));
    }

    void helpButtonClicked() {
        HelpInfo.launchHelp(this, "", "AppletOption");
    }

    void renewFocus() {
        // Sends keyboard focus to the point-size field; windowActivated calls this on every
        // activation.
        firstFocusable.requestFocusInWindow();
    }
}
