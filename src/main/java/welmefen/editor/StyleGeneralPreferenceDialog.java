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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StyleConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * The general preferences of the style editor: the toolbar, what the space bar inserts, and the
 * automatic behaviours of typing. Only the options the configuration includes are shown. The
 * controls are loaded from the editor window and written back to it only when OK is pressed.
 */
public class StyleGeneralPreferenceDialog extends JDialog implements ActionListener, ItemListener
{
    private static final long serialVersionUID = 1L;

    /**
     * The options, one row each. Subclasses insert rows of their own among them, by index.
     */
    protected JPanel mainPanel = new JPanel();

    /** Empty: the main topic of the JavaHelp set. */
    private String helpID = "";

    /**
     * The predefined toolbars and "custom", in the order of the toolbar choice.
     */
    private static final String[] TOOLBAR_NAMES = { "#standard", "#basic", "#extrasymbols",
            "#websafe", "custom" };
    private static final int CUSTOM_TOOLBAR = 4;

    /* Toolbar */
    private JLabel toolbarLabel = new JLabel(Messages.getString("Toolbar:"));
    private JComboBox<String> toolbarChoice = new JComboBox<String>();
    private JLabel configLabel = new JLabel(Messages.getString("Configuration file:") + " ");
    private JTextField configField = new JTextField(20);
    private JButton browse = new FixedSizeButton(Messages.getString("Browse..."));

    /* Space bar, in the order of its values: 0 to 3 */
    private JLabel spacebarLabel = new JLabel(Messages.getString("Space bar inserts:") + " ");
    private JComboBox<String> spacebarChoice = new JComboBox<String>();

    /* Typing */
    private JCheckBox stretchyCheckbox = new JCheckBox(Messages.getString("Stretch parentheses automatically"));
    private JCheckBox italicsCheckbox = new JCheckBox(Messages.getString("Italicize letters automatically"));
    private JCheckBox greekCheckbox = new JCheckBox(Messages.getString("Upper case Greek letters upright"));
    private JCheckBox functionsCheckbox = new JCheckBox(Messages.getString("Recognize common functions"));
    private JCheckBox ddCheckbox = new JCheckBox(Messages.getString("Double-struck differential d"));

    private JPanel buttonPanel = new JPanel();

    protected JButton ok = new FixedSizeButton(Messages.getString("OK"));

    protected JButton cancel = new FixedSizeButton(Messages.getString("Cancel"));

    protected JButton defaults = new FixedSizeButton(Messages.getString("Restore Defaults"));

    protected JButton help = new FixedSizeButton(Messages.getString("Help"));

    private EditTopWindow editorWindow = null;

    private StyleConfigurationInfo configInfo;

    private JComponent firstFocusable = null;

    /**
     * Owner must be an EditTopWindow or the cast throws ClassCastException.
     *
     * @param owner the editor frame
     * @param configInfo the configuration, which decides the options shown
     */
    public StyleGeneralPreferenceDialog(Frame owner, StyleConfigurationInfo configInfo)
    {
        super(owner, Messages.getString("General Preferences"), true);
        editorWindow = (EditTopWindow)owner;
        this.configInfo = configInfo;
        initUI();
    }

    /**
     * Here the applet, not the frame, is cast to EditTopWindow; the frame only parents the modal
     * dialog.
     *
     * @param owner the frame holding the applet
     * @param ownerApplet the editor applet
     * @param configInfo the configuration, which decides the options shown
     */
    public StyleGeneralPreferenceDialog(Frame owner, JApplet ownerApplet, StyleConfigurationInfo configInfo)
    {
        super(owner, Messages.getString("General Preferences"), true);
        editorWindow = (EditTopWindow)ownerApplet;
        this.configInfo = configInfo;
        initUI();
    }

    /**
     * Owner must be an EditTopWindow or the cast throws ClassCastException.
     *
     * @param owner the editor dialog
     * @param configInfo the configuration, which decides the options shown
     */
    public StyleGeneralPreferenceDialog(Dialog owner, StyleConfigurationInfo configInfo)
    {
        super(owner, Messages.getString("General Preferences"), true);
        editorWindow = (EditTopWindow)owner;
        this.configInfo = configInfo;
        initUI();
    }

    /**
     * Runs from the constructors, before the fields of a subclass are set, so it calls nothing a
     * subclass overrides.
     */
    private void initUI()
    {
        setFont(UIConstants.DIALOG_FONT);
        mainPanel.setLayout(new GridBagLayout());

        toolbarChoice.addItem(Messages.getString("Standard"));
        toolbarChoice.addItem(Messages.getString("Basic"));
        toolbarChoice.addItem(Messages.getString("Extra symbols"));
        toolbarChoice.addItem(Messages.getString("Web safe"));
        toolbarChoice.addItem(Messages.getString("Custom"));

        spacebarChoice.addItem(Messages.getString("Invisible times after operands, else thin space"));
        spacebarChoice.addItem(Messages.getString("Invisible times"));
        spacebarChoice.addItem(Messages.getString("Thin space"));
        spacebarChoice.addItem(Messages.getString("Nothing"));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 6);
        c.weightx = 1.0;

        // Each option is a row: a label on the left with the control on the right, or a checkbox
        // alone. REMAINDER ends a row.
        if (configInfo.includeToolbarOption())
        {
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            mainPanel.add(toolbarLabel, c);
            c.anchor = GridBagConstraints.EAST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            mainPanel.add(toolbarChoice, c);

            JPanel configPanel = new JPanel();
            configPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            configPanel.add(configLabel);
            configPanel.add(configField);
            configPanel.add(browse);
            c.anchor = GridBagConstraints.WEST;
            mainPanel.add(configPanel, c);

            toolbarChoice.addItemListener(this);
            browse.addActionListener(this);
            if (firstFocusable == null) firstFocusable = toolbarChoice;
        }

        if (configInfo.includeSpacebarOption())
        {
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            mainPanel.add(spacebarLabel, c);
            c.anchor = GridBagConstraints.EAST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            mainPanel.add(spacebarChoice, c);
            if (firstFocusable == null) firstFocusable = spacebarChoice;
        }

        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addCheckbox(configInfo.includeParenthesesStretchyOption(), stretchyCheckbox, c);
        addCheckbox(configInfo.includeAutoItalicOption(), italicsCheckbox, c);
        addCheckbox(configInfo.includeGreekUppercaseOption(), greekCheckbox, c);
        addCheckbox(configInfo.includeCommonFunctionsOption(), functionsCheckbox, c);
        addCheckbox(configInfo.includeRenderDDDoublestruckOption(), ddCheckbox, c);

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
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        c.weighty = 1;
        buttonPanel.add(help, c);

        if (firstFocusable == null) firstFocusable = cancel;

        // Lets Enter activate whichever button has focus, in addition to the normal click action.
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

        // add the main Panel to the dialog
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        // gridwidth is still REMAINDER from the help button, so mainPanel and buttonPanel each
        // take a full row, stacked vertically.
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

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // With DO_NOTHING_ON_CLOSE below, the window close box goes through the cancel
                // path instead of just hiding the dialog.
                cancelButtonClicked();
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        loadValues();
    }

    private void addCheckbox(boolean included, JCheckBox checkbox, GridBagConstraints c)
    {
        if (included)
        {
            mainPanel.add(checkbox, c);
            if (firstFocusable == null) firstFocusable = checkbox;
        }
    }

    /**
     * All buttons share this listener; the source decides the action.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == ok)
        {
            okButtonClicked();
        }
        else if (e.getSource() == cancel)
        {
            cancelButtonClicked();
        }
        else if (e.getSource() == help)
        {
            helpButtonClicked();
        }
        else if (e.getSource() == defaults)
        {
            defaultsButtonClicked();
        }
        else if (e.getSource() == browse)
        {
            // Cancelling the file chooser keeps the file shown.
            String file = editorWindow.loadToolbarConfigFile(1);
            if (file != null)
                configField.setText(file);
        }
    }

    /**
     * The configuration file is used only by a custom toolbar, so its controls follow the choice.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == toolbarChoice)
        {
            enableConfigFile(toolbarChoice.getSelectedIndex() == CUSTOM_TOOLBAR);
        }
    }

    private void enableConfigFile(boolean b)
    {
        configLabel.setEnabled(b);
        configField.setEnabled(b);
        browse.setEnabled(b);
    }

    public void updateValues()
    {
        loadValues();
    }

    /** Fills every control from the editor window, whether it is shown or not. */
    private void loadValues()
    {
        setValues(editorWindow.getToolbarName(), editorWindow.getToolbarConfigFile(),
                editorWindow.getSpacebarBehavior(), editorWindow.getAutoStretchy(),
                editorWindow.getAutoItalics(), editorWindow.getUpperGreekNormal(),
                editorWindow.getAutoFunctions(), editorWindow.getDifferentialDDoubleStruck());
    }

    private void setValues(String toolbarName, String toolbarConfigFile, int spacebar,
            boolean autoStretchy, boolean autoItalics, boolean greekNormal,
            boolean autoFunctions, boolean ddDoubleStruck)
    {
        // A toolbar that is not in the choice, or none, leaves nothing selected.
        int index = -1;
        for (int i = 0; i < TOOLBAR_NAMES.length; i++)
        {
            if (TOOLBAR_NAMES[i].equals(toolbarName))
                index = i;
        }
        toolbarChoice.setSelectedIndex(index);
        configField.setText(toolbarConfigFile == null ? "" : toolbarConfigFile);
        // Set here as well as in itemStateChanged, since reselecting the same item fires no
        // item event.
        enableConfigFile(index == CUSTOM_TOOLBAR);

        if (spacebar >= 0 && spacebar < spacebarChoice.getItemCount())
            spacebarChoice.setSelectedIndex(spacebar);
        stretchyCheckbox.setSelected(autoStretchy);
        italicsCheckbox.setSelected(autoItalics);
        greekCheckbox.setSelected(greekNormal);
        functionsCheckbox.setSelected(autoFunctions);
        ddCheckbox.setSelected(ddDoubleStruck);
    }

    /**
     * Options that are not shown keep the editor window's values.
     */
    protected void okButtonClicked()
    {
        int spacebar = configInfo.includeSpacebarOption()
                ? spacebarChoice.getSelectedIndex() : editorWindow.getSpacebarBehavior();
        boolean autoStretchy = configInfo.includeParenthesesStretchyOption()
                ? stretchyCheckbox.isSelected() : editorWindow.getAutoStretchy();
        boolean autoItalics = configInfo.includeAutoItalicOption()
                ? italicsCheckbox.isSelected() : editorWindow.getAutoItalics();
        boolean autoFunctions = configInfo.includeCommonFunctionsOption()
                ? functionsCheckbox.isSelected() : editorWindow.getAutoFunctions();
        boolean greekNormal = configInfo.includeGreekUppercaseOption()
                ? greekCheckbox.isSelected() : editorWindow.getUpperGreekNormal();
        boolean ddDoubleStruck = configInfo.includeRenderDDDoublestruckOption()
                ? ddCheckbox.isSelected() : editorWindow.getDifferentialDDoubleStruck();
        editorWindow.setEditingPreferences(spacebar, autoStretchy, autoItalics, autoFunctions,
                greekNormal, ddDoubleStruck);

        // The window rebuilds the toolbar, and keeps the old one if the new one can't be built.
        int index = toolbarChoice.getSelectedIndex();
        if (configInfo.includeToolbarOption() && index >= 0)
            editorWindow.setToolbarPreferences(TOOLBAR_NAMES[index], configField.getText());

        // The double-struck d changes the drawing of the equation.
        editorWindow.repaintEquation();
        setVisible(false);
    }

    protected void cancelButtonClicked()
    {
        // Reloads the editor's current settings so edits made before cancelling are discarded and
        // not shown on the next open.
        loadValues();
        setVisible(false);
    }

    protected void defaultsButtonClicked()
    {
        // Only resets the controls; nothing reaches the editor until OK is pressed.
        setValues("#standard", "", 0, true, true, true, true, false);
    }

    protected void helpButtonClicked()
    {
        // Uses helpID, so setHelpID changes which help topic opens.
        HelpInfo.launchHelp(this, helpID, "GeneralPreference");
    }

    private void renewFocus()
    {
        firstFocusable.requestFocusInWindow();
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Refreshed on every show so the controls match the editor even if its settings
            // changed while the dialog was hidden.
            updateValues();
            super.setVisible(true);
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
