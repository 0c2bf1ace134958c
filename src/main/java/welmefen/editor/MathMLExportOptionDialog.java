/*
 * Shows an options dialog for MathML export and moves option values between its widgets and the
 * owner window, which must be an EditMathMLExporter. On construction the stored options are read
 * through the owner's getters with false and put into the widgets. OK reads the widgets and passes
 * all seven values to setMathMLOptions before hiding. Cancel and closing the window reload the
 * stored values, so unsaved edits are dropped, and Restore Defaults loads the getters' values for
 * true without saving them. Markup types are stored as codes that differ from combo positions, so
 * setValues and okButtonClicked must stay mirror images.
 */
package welmefen.editor;

import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * A dialog presenting various MathML markup options.
 */
public class MathMLExportOptionDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Holds every option row in one GridBagLayout, kept apart from the button row.
     */
    private JPanel mainPanel = new JPanel();

    // markup type
    private JLabel type_label = new JLabel(Messages
        .getString("Markup type:"));
    /**
     * Item order fixes the indices that setValues and okButtonClicked translate: 0 content, 1
     * presentation, 2 normalized presentation.
     */
    private JComboBox type_choice = new JComboBox();
    // character encoding
    private JLabel encoding_label = new JLabel(Messages
        .getString("Character encoding:"));
    /**
     * Items are added so that each index equals the stored encoding code 0, 1 or 2.
     */
    private JComboBox encoding_choice = new JComboBox();
    // text whitespace removal
    private Checkbox stripWS_box = new Checkbox(Messages
        .getString("Strip extra whitespace"));
    // namespace declaration
    private Checkbox declaration_box = new Checkbox(Messages
        .getString("Include namespace declaration"));
    // namespace prefix
    Checkbox prefix_box = new Checkbox(Messages
        .getString("Use namespace prefix"));
    /**
     * Groups the prefix label and field so both share the single cell to the right of prefix_box.
     */
    private JPanel prefixPanel = new JPanel();
    private JLabel prefix_label = new JLabel(Messages
        .getString("prefix:"));
    /**
     * Text stays in the field while it is disabled, so unticking and reticking the box keeps the
     * prefix.
     */
    private TextField prefix_field = new TextField(10);
    // set default flavor
    private Checkbox setdefault_box = new Checkbox(Messages
        .getString("Set as default clipboard format"));
    // buttons
    private JPanel buttonPanel = new JPanel();
    private JButton okButton = new FixedSizeButton(Messages.getString("OK"));
    private JButton cancelButton = new FixedSizeButton(Messages
        .getString("Cancel"));
    private JButton defaultsButton = new FixedSizeButton(Messages
        .getString("Restore Defaults"));
    private JButton helpButton = new FixedSizeButton(Messages.getString("Help"));

    /**
     * Both the source of the values shown and the receiver of the values chosen; set once by the
     * constructor's cast.
     */
    private EditMathMLExporter editorWindow = null;
    // focus
    private JComponent firstFocusable = type_choice;

    /**
     * The cast throws ClassCastException for an owner that is not an EditMathMLExporter, and it
     * must come before initUI, which reads values from editorWindow.
     */
    public MathMLExportOptionDialog(Frame owner) {
        super(owner, Messages
            .getString("MathML Export Preferences"));
        editorWindow = (EditMathMLExporter) owner;
        initUI();
    }

    /**
     * Same as the Frame constructor, for dialogs owned by another dialog.
     */
    public MathMLExportOptionDialog(Dialog owner) {
        super(owner, Messages
            .getString("MathML Export Preferences"));
        editorWindow = (EditMathMLExporter) owner;
        initUI();
    }

    /**
     * Builds the layout and listeners first and loads the stored values last, so the widgets
     * already exist when setValues fills them.
     */
    private void initUI() {
        setFont(UIConstants.DIALOG_FONT);

        mainPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add; GridBagLayout copies it on each add, so
        // later changes do not affect components already placed.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.weightx = 1.0;
        c.weighty = 1.0;

        // markup type panel
        c.anchor = GridBagConstraints.WEST;
        // RELATIVE makes the label the next-to-last cell, and REMAINDER on the combo ends the row,
        // giving two columns.
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add(type_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        type_choice
            .addItem(Messages
                .getString("Content markup"));
        type_choice
            .addItem(Messages
                .getString("Presentation markup"));
        type_choice
            .addItem(Messages
                .getString("Normalized presentation markup"));
        mainPanel.add(type_choice, c);

        // character encoding panel
        c.weightx = 0.0;
        // From here on rows get no extra weight, so spare space goes to the first row.
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add(encoding_label, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        encoding_choice.addItem(Messages
            .getString("Entity names"));
        encoding_choice
            .addItem(Messages
                .getString("Numerical references"));
        encoding_choice.addItem(Messages.getString("UTF-8"));
        mainPanel.add(encoding_choice, c);

        // text whitespace removal panel
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(stripWS_box, c);

        // namespace declaration panel
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(declaration_box, c);

        // namespace prefix panel
        c.anchor = GridBagConstraints.WEST;
        // Checkbox and prefixPanel share one row in the same RELATIVE then REMAINDER pattern as
        // the label rows.
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add(prefix_box, c);
        // listen to the state change
        prefix_box.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // enable/disable prefix field as the checkbox selection changes
                enablePrefix(prefix_box.getState());
            }
        });

        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Left alignment with a 1-pixel gap and no vertical gap keeps the label tight against the
        // field.
        prefixPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        prefixPanel.add(prefix_label);
        prefixPanel.add(prefix_field);
        mainPanel.add(prefixPanel, c);

        // set default
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(setdefault_box, c);

        // buttons
        buttonPanel.setLayout(new GridBagLayout());
        // The first three buttons take one unweighted cell each; Help ends the row with weight 1
        // and east anchor, so it takes the leftover width and sits at the right.
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(okButton, c);
        buttonPanel.add(cancelButton, c);
        buttonPanel.add(defaultsButton, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        buttonPanel.add(helpButton, c);

        // keyboard support
        // "OK" button
        okButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter on a focused button runs the same handler as a click; the other three key
                // listeners repeat this pattern.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okButtonClicked();
                }
            }
        });
        // "Cancel" button
        cancelButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    cancelButtonClicked();
                }
            }
        });
        // "Defaults" button
        defaultsButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    defaultsButtonClicked();
                }
            }
        });
        // "Help" button
        helpButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    helpButtonClicked();
                }
            }
        });
        // mouse button
        okButton.addActionListener(this);
        // Clicks reach actionPerformed, which finds the button by comparing the event source.
        cancelButton.addActionListener(this);
        defaultsButton.addActionListener(this);
        helpButton.addActionListener(this);

        // c still has gridwidth REMAINDER from the Help button, so mainPanel and buttonPanel each
        // form their own row, one above the other.
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());
        c.insets = new Insets(5, 3, 5, 3);
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        contentpane.add(mainPanel, c);
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add(buttonPanel, c);

        // pack sizes the window to its preferred size before resizing is turned off, so that size
        // is fixed.
        pack();
        setResizable(false);

        // window events
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as Cancel: stored values are restored and the dialog
                // hides.
                cancelButtonClicked();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // Each activation moves focus back to the markup type combo.
                renewFocus();
            }
        });

        // Without this the default close action would hide the window by itself; here only
        // windowClosing decides what happens.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // set values
        setValues(editorWindow.getMarkupType(false), editorWindow
            .getCharEncoding(false),
            editorWindow.getStripWhitespace(false), editorWindow
                .getUseNSDeclaration(false), editorWindow
                .getUseNSPrefix(false), editorWindow
                .getNamespacePrefix(false), editorWindow
                .getSetClipboardFormat(false));

    }

    /**
     * Any source other than the four buttons is ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // mouse
        if (e.getSource() == okButton) {
            okButtonClicked();
        } else if (e.getSource() == cancelButton) {
            cancelButtonClicked();
        } else if (e.getSource() == helpButton) {
            helpButtonClicked();
        } else if (e.getSource() == defaultsButton) {
            defaultsButtonClicked();
        }
    }

    /**
     * Enable namespace prefix when checked.
     * 
     * @param enable
     */
    void enablePrefix(boolean enable) {
        // Only enabled state changes; the field's text is left alone.
        prefix_label.setEnabled(enable);
        prefix_field.setEnabled(enable);
    }

    /**
     * Set values to the dialog.
     * 
     * @param type
     * @param encoding
     * @param stripWS
     * @param useDecl
     * @param usePrefix
     * @param prefix
     * @param setDefault
     */
    private void setValues(int type, int encoding, boolean stripWS,
                           boolean useDecl, boolean usePrefix, String prefix,
                           boolean setDefault) {
        // map the markup type code to its position in the combo box
        switch (type) {
            // Code 1 selects index 1 and code 2 selects index 0; for example, a stored type 2
            // shows "Content markup". Unknown codes leave the current selection unchanged.
            case 1:
                type_choice.setSelectedIndex(1);
                break;
            case 2:
                type_choice.setSelectedIndex(0);
                break;
            case 3:
                type_choice.setSelectedIndex(2);
                break;
            default:
                break;
        }

        // Encoding codes equal combo indices; a code outside 0 to 2 keeps the previous selection.
        switch (encoding) {
            case 0:
                encoding_choice.setSelectedIndex(0);
                break;
            case 1:
                encoding_choice.setSelectedIndex(1);
                break;
            case 2:
                encoding_choice.setSelectedIndex(2);
                break;
            default:
                break;
        }
        stripWS_box.setState(stripWS);

        declaration_box.setState(useDecl);

        prefix_box.setState(usePrefix);
        // The prefix is filled in even when unused, so it is ready if the box is ticked later.
        prefix_field.setText(prefix);
        // Called directly because setting a Checkbox's state from code fires no ItemEvent, so the
        // listener would not run.
        enablePrefix(usePrefix);

        setdefault_box.setState(setDefault);
    }

    /**
     * Process the OK button clicked.
     */
    void okButtonClicked() {
        // Both stay 0 if a combo has no selection, since the default branches assign nothing.
        int type = 0;
        int encoding = 0;

        // map the combo box position back to the markup type code
        int index = type_choice.getSelectedIndex();
        // Inverse of setValues: index 0 gives type 2, index 1 gives 1, index 2 gives 3.
        switch (index) {
            case 0:
                type = 2;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 3;
                break;
            default:
                break;
        }
        index = encoding_choice.getSelectedIndex();
        switch (index) {
            case 0:
                encoding = 0;
                break;
            case 1:
                encoding = 1;
                break;
            case 2:
                encoding = 2;
                break;
            default:
                break;
        }

        boolean stripWS = stripWS_box.getState();

        boolean useDecl = declaration_box.getState();

        boolean usePrefix = prefix_box.getState();
        // Read whatever the prefix checkbox state; the text is passed on unchanged, empty or not.
        String prefix = prefix_field.getText();

        boolean setDefault = setdefault_box.getState();

        // All seven values are handed over in one call, after which the owner holds them as the
        // stored options.
        editorWindow.setMathMLOptions(type, encoding, stripWS, useDecl,
            usePrefix, prefix, setDefault);

        // The dialog is hidden, not disposed, so the same instance can be shown again.
        setVisible(false);
    }

    /**
     * Process the cancel button clicked.
     */
    void cancelButtonClicked() {
        // Reloads the stored values, not the defaults, so edits and a pressed Restore Defaults are
        // both undone the next time the dialog opens.
        setValues(editorWindow.getMarkupType(false), editorWindow
            .getCharEncoding(false),
            editorWindow.getStripWhitespace(false), editorWindow
                .getUseNSDeclaration(false), editorWindow
                .getUseNSPrefix(false), editorWindow
                .getNamespacePrefix(false), editorWindow
                .getSetClipboardFormat(false));
        setVisible(false);
    }

    /**
     * Process the defaults button clicked.
     */
    void defaultsButtonClicked() {
        // get the default values and show to the dialog
        setValues(editorWindow.getMarkupType(true), editorWindow
            .getCharEncoding(true),
            editorWindow.getStripWhitespace(true), editorWindow
                .getUseNSDeclaration(true), editorWindow
                .getUseNSPrefix(true), editorWindow
                .getNamespacePrefix(true), editorWindow
                .getSetClipboardFormat(true));
    }

    /**
     * Process the help button clicked.
     */
    void helpButtonClicked() {
        // The dialog is passed as parent together with an empty string and the help topic key.
        HelpInfo.launchHelp(this, "", "MathMLExportOption");
    }

    /**
     * Ensures the first object in the dialog has focus.
     */
    void renewFocus() {
        // Asks for focus only within this window.
        firstFocusable.requestFocusInWindow();
    }

}
