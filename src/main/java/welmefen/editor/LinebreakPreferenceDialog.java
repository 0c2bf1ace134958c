/*
 * Modal Swing dialog for editing an editor window's line-breaking settings: whether automatic line
 * breaking is on, the break width, and the dsi-linebreakop style. Each time the dialog is shown,
 * its fields are loaded from the owning EditTopWindow. OK writes them back through
 * setLinebreakPreferences, calls repaintEquation and hides the dialog. Cancel and closing the
 * window reload the editor's values and hide, discarding edits, while Restore Defaults only
 * changes the fields. The width field, its label and the dsi-linebreakop checkbox are enabled only
 * while automatic line breaking is checked, and both setValues and itemStateChanged keep that
 * rule.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class LinebreakPreferenceDialog extends JDialog implements ActionListener, ItemListener
{
	private static final long serialVersionUID = 1L;

    protected JPanel mainPanel = new JPanel();

    /**
     * Passed to HelpInfo.launchHelp when Help is pressed; it can be replaced through setHelpID.
     */
    private String helpID = "O9333";

    private JCheckBox linebreakCheckbox = new JCheckBox(Messages.getString("Enable automatic linebreaking"));

    private JLabel linebreakWidthLabel = new JLabel(Messages.getString("Linebreak width:") + " ");

    private JTextField linebreakWidthField = new JTextField(6);

    private JCheckBox dsilinebreakopCheckbox = new JCheckBox(Messages
            .getString("Enable dsi-linebreakop linebreak style"));

    private JPanel buttonPanel = new JPanel();

    protected JButton ok = new FixedSizeButton(Messages.getString("OK"));

    protected JButton cancel = new FixedSizeButton(Messages.getString("Cancel"));

    protected JButton defaults = new FixedSizeButton(Messages.getString("Restore Defaults"));

    protected JButton help = new FixedSizeButton(Messages.getString("Help"));

    /**
     * Both the source of the values shown and the target OK writes to; each constructor sets it
     * before initUI, because initUI ends by reading from it.
     */
    private EditTopWindow editorWindow = null;
    
    private JComponent firstFocusable = null;

    public LinebreakPreferenceDialog(Frame owner)
    {
        super(owner, Messages.getString("Line Breaking Preferences"), true);
        // The owner must itself be an EditTopWindow, or this cast throws ClassCastException.
        editorWindow = (EditTopWindow)owner;
        initUI();
    }

    public LinebreakPreferenceDialog(Frame owner, JApplet ownerApplet)
    {
        super(owner, Messages.getString("Line Breaking Preferences"), true);
        // Here the Frame only parents the dialog; the applet is what gets cast and used as the
        // editor.
        editorWindow = (EditTopWindow)ownerApplet;
        initUI();
    }
    
    public LinebreakPreferenceDialog(Dialog owner)
    {
        super(owner, Messages.getString("Line Breaking Preferences"), true);
        editorWindow = (EditTopWindow)owner;
        initUI();
    }
    
    private void initUI()
    {
        setFont(UIConstants.DIALOG_FONT);
        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 6);
        c.anchor = GridBagConstraints.WEST;
        // Giving the checkbox gridwidth 1 and the width panel REMAINDER puts both on the first
        // row, with the width panel pushed to the east edge.
        c.gridwidth = 1;
        c.weightx = 1.0;

        mainPanel.add(linebreakCheckbox, c);
        firstFocusable = linebreakCheckbox;
        
        JPanel linebreakWidthPanel = new JPanel();
        linebreakWidthPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        linebreakWidthPanel.add(linebreakWidthLabel);
        linebreakWidthPanel.add(linebreakWidthField);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(linebreakWidthPanel, c);

        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(dsilinebreakopCheckbox, c);

        buttonPanel.setLayout(new GridBagLayout());
        c.insets = new Insets(3, 6, 6, 3);
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(ok, c);
        c.insets = new Insets(3, 3, 6, 3);
        buttonPanel.add(cancel, c);
        buttonPanel.add(defaults, c);
        c.insets = new Insets(3, 3, 6, 6);
        // Help ends the button row and takes all spare width (weightx 1), so anchoring it EAST
        // pushes it right, away from OK, Cancel and Restore Defaults.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        c.weighty = 1;
        buttonPanel.add(help, c);
        
        if (firstFocusable == null) firstFocusable = cancel;
        
        // Pressing Enter while a button has focus runs the same handler as clicking it; each of
        // the four buttons gets its own listener.
        ok.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                    okButtonClicked();
            }
        });
        cancel.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                    cancelButtonClicked();
            }
        });
        defaults.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                    defaultsButtonClicked();
            }
        });
        help.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                    helpButtonClicked();
            }
        });

        ok.addActionListener(this);
        cancel.addActionListener(this);
        defaults.addActionListener(this);
        help.addActionListener(this);
        linebreakCheckbox.addItemListener(this);

        // add the main Panel to the dialog
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        // gridwidth is still REMAINDER from the Help button, so mainPanel and buttonPanel each
        // take a full row and stack vertically.
        c.insets = new Insets(0, 4, 0, 4);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        contentpane.add(mainPanel, c);
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add(buttonPanel, c);

        pack();
        setResizable(false);

        // With DO_NOTHING_ON_CLOSE, the window's close control goes only through this listener, so
        // closing behaves exactly like Cancel.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancelButtonClicked();
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        // Fills the fields from the editor once at construction, so the packed dialog already
        // holds real values.
        updateValues();
    }

    /**
     * Dispatches by comparing the event source with each button field, so only these four
     * registered buttons trigger anything.
     */
    public void actionPerformed(ActionEvent e)
    {
        // if we click the Ok button
        if (e.getSource() == ok)
        {
            okButtonClicked();
        } // cancel button
        else if (e.getSource() == cancel)
        {
            cancelButtonClicked();
        } // help button

        else if (e.getSource() == help)
        {
            helpButtonClicked();
        } // defaults button
        else if (e.getSource() == defaults)
        {
            defaultsButtonClicked();
        }
    }
    
    /**
     * Only the auto-linebreak checkbox is registered, and this repeats setValues' enable rule
     * whenever the user toggles it.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == linebreakCheckbox)
        {
            boolean b = linebreakCheckbox.isSelected();
            if (b)
            {
                dsilinebreakopCheckbox.setEnabled(true);
                linebreakWidthLabel.setEnabled(true);
                linebreakWidthField.setEnabled(true);
            }
            else
            {
                dsilinebreakopCheckbox.setEnabled(false);
                linebreakWidthLabel.setEnabled(false);
                linebreakWidthField.setEnabled(false);
            }
        }
    }
    
    /**
     * Called on every show and at construction, so reopening the dialog always reflects the
     * editor's current settings, not earlier unsaved edits.
     */
    public void updateValues()
    {   
        setValues(editorWindow.isAutoLinebreakEnabled(),
                editorWindow.getLinebreakWidth(),
                editorWindow.isDSILinebreakOpEnabled());
    }
    /**
     * Sets the selection states and text first, then enables or disables the dependent controls
     * from autoLinebreak, because setSelected on the checkbox alone may not fire itemStateChanged
     * if the state is unchanged.
     */
    private void setValues(boolean autoLinebreak, int linebreakWidth,
            boolean dsilinebreakopStyle)
    {
        linebreakCheckbox.setSelected(autoLinebreak);
        linebreakWidthField.setText(linebreakWidth+"");
        dsilinebreakopCheckbox.setSelected(dsilinebreakopStyle);
        if (autoLinebreak)
        {
            dsilinebreakopCheckbox.setEnabled(true);
            linebreakWidthLabel.setEnabled(true);
            linebreakWidthField.setEnabled(true);
        }
        else
        {
            dsilinebreakopCheckbox.setEnabled(false);
            linebreakWidthLabel.setEnabled(false);
            linebreakWidthField.setEnabled(false);        
        }
    }
    
    protected void okButtonClicked()
    {
        boolean autoLinebreak = linebreakCheckbox.isSelected();
        // Starts from the editor's current width so that unparseable text, such as "abc" or an
        // empty field, keeps that width instead of failing; with a current width of 300, entering
        // "abc" saves 300.
        int lbWidth = editorWindow.getLinebreakWidth();
        try
        {
            lbWidth = Integer.parseInt(linebreakWidthField.getText());
        }catch(NumberFormatException nfe) {}
        boolean dsilinebreakop = dsilinebreakopCheckbox.isSelected();
        // The width and style are saved even when auto-linebreak is unchecked, so they are kept
        // for when it is turned back on.
        editorWindow.setLinebreakPreferences(autoLinebreak, lbWidth, dsilinebreakop);
        editorWindow.repaintEquation();
        setVisible(false);
    }

    protected void cancelButtonClicked()
    {
        // Reloads the editor's values so that edits made before cancelling are gone.
        setValues(editorWindow.isAutoLinebreakEnabled(),
                editorWindow.getLinebreakWidth(),
                editorWindow.isDSILinebreakOpEnabled());
        setVisible(false);
    }

    protected void defaultsButtonClicked()
    {
        // Only updates the controls; nothing reaches the editor until OK is pressed, and Cancel
        // undoes this too.
        setValues(true, 300, false);
    }

    protected void helpButtonClicked()
    {
        HelpInfo.launchHelp(this, helpID, "LinebreakPreference");
    }
    
    private void renewFocus()
    {
        firstFocusable.requestFocusInWindow();
    }
    
    /**
     * Overridden so that showing the dialog through any caller always reloads values before it
     * becomes visible; hiding needs no extra work.
     */
    public void setVisible(boolean visisble)
    {
        if (visisble)
        {
            updateValues();
            super.setVisible(true);
            // Puts focus on the first control, the auto-linebreak checkbox, set in initUI.
            renewFocus();
        }
        else
        {
            super.setVisible(false);       
        }
    }
    
    public String getHelpID()
    {
        return helpID;
    }

    public void setHelpID(String helpID)
    {
        this.helpID = helpID;
    }
}
