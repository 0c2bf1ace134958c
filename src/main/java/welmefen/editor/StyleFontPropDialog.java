/*
 * Shows a Swing dialog for editing the font of the selected boxes in a style editor and writes the
 * choices back as attributes on those boxes. updateProperties loads the dialog from a
 * SelectionAttributes selection. It reads either one box or every token, and a value shared by all
 * tokens fills a field while mixed values leave it blank. apply validates the fields and writes
 * the attributes, either onto a single style wrapper around the selection or onto each text and
 * operator box. itemStateChanged switches between the logical and system font groups and between
 * the two apply modes. Through the shared field sAttribs, apply acts on whatever selection
 * updateProperties last received.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.ColorDictionary;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MStyle;
import welmefen.util.BoxUtilities;

/**
 *  PropertiesDialog for editing Style Font properties on some selected
 *  MathML elements.
 */
public class StyleFontPropDialog extends PropertiesDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Read in initUI to decide whether the system font section is built, so it must be set before
     * initUI runs.
     */
    private StyleConfigurationInfo configInfo = null;

    private JPanel choicesPanel = new JPanel();
    /**
     * Holds the logical and system font choices inside a panel that draws bevelled edges.
     */
    private JPanel fontPanel = new BorderedPanel();
    /**
     * The two font radio buttons share a ButtonGroup, and the logical one starts selected, so
     * apply normally finds one of them selected.
     */
    private JRadioButton useLogicalFont = new JRadioButton( Messages.getString("Logical Font"), true);
    private JRadioButton useSystemFont = new JRadioButton( Messages.getString("System Font (deprecated)"), false);

    /**
     * Display labels for the variant combo. apply turns the multiword labels into hyphenated
     * values ("double struck" becomes "double-struck"), and updateProperties turns the stored
     * values back into these labels.
     */
    private String[] fontVariants = {
        INHERITED, "normal",
        "bold", "italic", "bold italic",
        "fraktur", "script", "double struck",
        "sans serif", "sans serif bold", "sans serif italic",
        "sans serif bold italic", "monospace"
    };
    JComboBox fontvariantChoice = new JComboBox(fontVariants);

    private JLabel fontfamilyLabel = new JLabel( Messages.getString("Font"));
    /**
     * Starts empty and is filled by addSystemFonts, addFontFamily and setNewFontStyle.
     */
    private JComboBox fontfamilyChoice = new JComboBox();

    private JLabel fontweightLabel = new JLabel( Messages.getString("Weight"));
    /**
     * Weight and slant are written only when the system font group is in use; the logical group
     * clears them.
     */
    private String[] fontWeights = {INHERITED, "normal", "bold" };
    private JComboBox fontweightChoice = new JComboBox(fontWeights);

    private JLabel fontstyleLabel = new JLabel( Messages.getString("Slant") );
    private String[] fontStyles = {INHERITED, "normal", "italic"};
    private JComboBox fontstyleChoice = new JComboBox(fontStyles);

    private JLabel fontsizeLabel = new JLabel( Messages.getString("Font Size"));
    /**
     * Blank text in any of these three fields is turned into INHERITED by apply before validation.
     */
    private JTextField fontsizeField = new JTextField(8);
    private JLabel fontcolorLabel = new JLabel( Messages.getString("Font Color"));
    private JTextField fontcolorField = new JTextField(8);
    private JLabel backgroundLabel = new JLabel( Messages.getString("Font Background"));
    private JTextField backgroundField = new JTextField(8);

    /**
     * Selects how apply writes: onto one style wrapper around the whole selection, or onto each
     * token and operator box.
     */
    private JRadioButton setAsDefaults = new JRadioButton( Messages.getString("Set as defaults for selected expression"), false);
    private JRadioButton toEachToken = new JRadioButton( Messages.getString("Apply to each token element in selection"), true);
    /**
     * Set when the user flips the apply-mode radio buttons, so that the next updateProperties
     * keeps the user's choice instead of picking a default; updateProperties clears it again.
     */
    private boolean checkboxClicked = false;
    /**
     * Set when apply writes the inherited variant and cleared when it writes a system font; while
     * set, updateProperties shows the logical group even if a family key is present.
     */
    private boolean mathVarAuto = false;

    /**
     *Constructor for the StyleFontPropDialog object
     *
     *@param  ep     StyleEditorPanel
     *@param  owner  The Frame owner of the dialog
     */
    public StyleFontPropDialog(StyleEditorPanel ep, Frame owner) {
        super(ep, owner);
        // configInfo must be assigned before initUI, which reads includeFontFamilyOption from it.
        configInfo = ep.getStyleConfigInfo();
        initUI();
    }


    /**
     *Constructor for the StyleFontPropDialog object
     *
     *@param  ep     StyleEditorPanel
     *@param  owner  The Dialog owner of the dialog
     */
    public StyleFontPropDialog(StyleEditorPanel ep, Dialog owner) {
        super(ep, owner);
        configInfo = ep.getStyleConfigInfo();
        initUI();
    }


    /**
     *Main UI initialization routine
     */
    private void initUI() {

        setTitle( Messages.getString("Font Properties"));
        setFont(UIConstants.DIALOG_FONT);
        // One GridBagConstraints object is reused for every add, so each setting carries over to
        // later adds until it is changed again; the settings made just before each add decide that
        // cell.
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        // Each group keeps its two radio buttons mutually exclusive: one group picks the font
        // source, the other picks the apply mode.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(useLogicalFont);
        group1.add(useSystemFont);
        ButtonGroup group2 = new ButtonGroup();
        group2.add(setAsDefaults);
        group2.add(toEachToken);

        choicesPanel.setLayout(new GridBagLayout());
        fontPanel.setLayout(new GridBagLayout());
        // First row: the logical font radio on the left, then the variant combo filling the rest
        // of the row.
        constraints.insets = new Insets(6, 4, 2, 10);
        constraints.anchor = GridBagConstraints.WEST;
        fontPanel.add(useLogicalFont, constraints);
        constraints.insets = new Insets(6, 10, 2, 4);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        fontPanel.add(fontvariantChoice, constraints);

        // Without this option, the system radio and the family, weight and slant controls are
        // never placed in the dialog, though they still exist and still receive listeners below.
        if (configInfo.includeFontFamilyOption()) {

            // Fill the family list before the controls are laid out and disabled.
            addSystemFonts();
            JPanel systemPanelLabel = new JPanel();
            systemPanelLabel.setLayout(new GridBagLayout());
            systemPanelLabel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
            constraints.insets = new Insets(2, 0, 2, 0);
            constraints.weightx = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            systemPanelLabel.add(useSystemFont, constraints);
            constraints.insets = new Insets(2, 4, 2, 0);
            constraints.weightx = 0;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            fontPanel.add(systemPanelLabel, constraints);

            JPanel systemPanel = new JPanel();
            systemPanel.setLayout(new GridBagLayout());
            constraints.insets = new Insets(2, 0, 2, 0);
            constraints.weightx = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            // These controls start disabled because the logical font is selected at first;
            // itemStateChanged enables them when the system radio is chosen.
            fontfamilyLabel.setEnabled(false);
            systemPanel.add(fontfamilyLabel, constraints);
            constraints.insets = new Insets(2, 10, 0, 0);
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            fontfamilyChoice.setEnabled(false);
            systemPanel.add(fontfamilyChoice, constraints);

            constraints.insets = new Insets(2, 0, 2, 0);
            constraints.weightx = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            fontweightLabel.setEnabled(false);
            systemPanel.add(fontweightLabel, constraints);
            constraints.insets = new Insets(2, 10, 0, 0);
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            fontweightChoice.setEnabled(false);
            systemPanel.add(fontweightChoice, constraints);

            constraints.insets = new Insets(2, 0, 2, 0);
            constraints.weightx = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            fontstyleLabel.setEnabled(false);
            systemPanel.add(fontstyleLabel, constraints);
            constraints.insets = new Insets(2, 10, 0, 0);
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            fontstyleChoice.setEnabled(false);
            systemPanel.add(fontstyleChoice, constraints);

            constraints.insets = new Insets(2, 6, 4, 4);
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            fontPanel.add(systemPanel, constraints);
        }

        // The bordered font panel takes a whole row of choicesPanel.
        constraints.insets = new Insets(6, 0, 2, 0);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(fontPanel, constraints);

        // Each text field row is a label with RELATIVE width followed by its field with REMAINDER
        // width, so each pair ends its row.
        constraints.insets = new Insets(6, 0, 2, 10);
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(fontsizeLabel, constraints);
        constraints.insets = new Insets(6, 10, 2, 0);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(fontsizeField, constraints);

        constraints.insets = new Insets(2, 0, 2, 10);
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(fontcolorLabel, constraints);
        constraints.insets = new Insets(2, 10, 2, 0);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(fontcolorField, constraints);

        constraints.insets = new Insets(2, 0, 2, 10);
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add(backgroundLabel, constraints);
        constraints.insets = new Insets(2, 10, 6, 0);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(backgroundField, constraints);

        // Each apply-mode radio gets a row of its own, with a tighter gap between the two.
        constraints.insets = new Insets(6, 0, 1, 10);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add(toEachToken, constraints);
        constraints.insets = new Insets(1, 0, 6, 10);
        choicesPanel.add(setAsDefaults, constraints);

        // weighty 1 gives choicesPanel any extra height. It is reset to 0 before the button panel
        // is added so the buttons stay compact.
        constraints.insets = new Insets(0, 6, 0, 6);
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        contentpane.add(choicesPanel, constraints);

        // OK, Apply and Cancel sit in one row, and Help is anchored at the end of it.
        buttonPanel.setLayout(new GridBagLayout());
        constraints.insets = new Insets(3, 0, 6, 3);
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        buttonPanel.add(okButton, constraints);
        constraints.insets = new Insets(3, 3, 6, 3);
        buttonPanel.add(applyButton, constraints);
        buttonPanel.add(cancelButton, constraints);
        constraints.insets = new Insets(3, 3, 6, 0);
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(helpButton, constraints);
        constraints.insets = new Insets(0, 6, 0, 6);
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.WEST;
        contentpane.add(buttonPanel, constraints);

        // All listeners are this dialog. Item events from radios and combos go to
        // itemStateChanged, while the text fields send key and action events.
        setAsDefaults.addItemListener(this);
        toEachToken.addItemListener(this);
        useLogicalFont.addItemListener(this);
        fontvariantChoice.addItemListener(this);
        useSystemFont.addItemListener(this);
        fontfamilyChoice.addItemListener(this);
        fontstyleChoice.addItemListener(this);
        fontweightChoice.addItemListener(this);
        fontsizeField.addKeyListener(this);
        fontcolorField.addKeyListener(this);
        backgroundField.addKeyListener(this);
        fontsizeField.addActionListener(this);
        fontcolorField.addActionListener(this);
        backgroundField.addActionListener(this);

        // pack runs before setResizable(false), so the dialog stays at its packed size.
        firstFocusable = fontvariantChoice;
        pack();
        setResizable(false);
    }


    /**
     * custom styles available
     * @return boolean indicating whether custom styles are available
     */
    protected boolean isCustomStylesAvailable() {
        return true;
    }


    /**
     * Fill the font families list with all fonts available on this system.
     */
    protected void addSystemFonts() {

        // Adds every family name the local graphics environment reports, in the order returned.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fonts = ge.getAvailableFontFamilyNames();
        for (int i = 0; i < fonts.length; i++) {
            addFontFamily(fonts[i]);
        }
    }

    /**
     * Override with action to be performed when the apply button is pressed.
     */
    @Override
	protected void apply() {
        // Nothing is written when the last selection had no top box.
        if (sAttribs.top == null) return;
        // setAsDefaults is disabled when the selection has no single top, so a selected but
        // disabled radio falls back to per-token mode.
        boolean useDefState = setAsDefaults.isEnabled() && setAsDefaults.isSelected();
        boolean usePreState = false;
        boolean isMathVariant = false;

        // With one of the two grouped radios selected, usePreState is true; otherwise the value
        // goes under key 64 and the variant and family keys are cleared.
        if (useLogicalFont.isSelected() || useSystemFont.isSelected()) {
            usePreState = true;
        }
        String fweight = (String) fontweightChoice.getSelectedItem();
        String fstyle = (String) fontstyleChoice.getSelectedItem();
        String variantValue;

        // Maps the display label to the stored value, e.g. "sans serif bold" becomes
        // "bold-sans-serif" and "bold" passes unchanged. Any label not listed in these branches
        // leaves isMathVariant false.
        if (usePreState && useSystemFont.isSelected() == false) { // we are using math variants
            variantValue = (String) fontvariantChoice.getSelectedItem();
            // Choosing the inherited entry marks mathVarAuto, so a later updateProperties keeps
            // showing the logical group for this selection.
            if (variantValue.equals(INHERITED)) {
                isMathVariant = true;
                mathVarAuto = true;
            } else if (variantValue.equals(INHERITED) ||
                      variantValue.equals("normal") ||
                      variantValue.equals("bold") ||
                      variantValue.equals("italic") ||
                      variantValue.equals("fraktur") ||
                      variantValue.equals("script") ||
                      variantValue.equals("monospace")) {
                isMathVariant = true;
            } else if (variantValue.equals("bold italic")) {
                isMathVariant = true;
                variantValue = "bold-italic";
            } else if (variantValue.equals("double struck")) {
                isMathVariant = true;
                variantValue = "double-struck";
            } else if (variantValue.equals("sans serif")) {
                isMathVariant = true;
                variantValue = "sans-serif";
            } else if (variantValue.equals("sans serif bold")) {
                isMathVariant = true;
                variantValue = "bold-sans-serif";
            } else if (variantValue.equals("sans serif italic")) {
                isMathVariant = true;
                variantValue = "sans-serif-italic";
            } else if (variantValue.equals("sans serif bold italic")) {
                isMathVariant = true;
                variantValue = "sans-serif-bold-italic";
            }
        } else { // we are using fontfamily attribute
            // In the system font path the family name is carried in variantValue and written under
            // key 3.
            variantValue = (String) fontfamilyChoice.getSelectedItem();
            mathVarAuto = false;
        }

        // Turning blank fields into INHERITED lets validation accept them and writes that text as
        // the value.
        if (fontsizeField.getText().trim().length() == 0) {
                fontsizeField.setText(INHERITED);
                fontsizeField.setCaretPosition(INHERITED.length());
        }
        if (fontcolorField.getText().trim().length() == 0) {
                fontcolorField.setText(INHERITED);
                fontcolorField.setCaretPosition(INHERITED.length());
        }
        if (backgroundField.getText().trim().length() == 0) {
                backgroundField.setText(INHERITED);
                backgroundField.setCaretPosition(INHERITED.length());
        }

        //see if the input is not garbage
        valid = validateProperties();
        if (!valid) {
            applyButton.setEnabled(false);
            return ;
        }

        // Finds or creates a single style box that will hold the attributes for the whole
        // selection.
        if (useDefState) {
            // find the MStyle element representing this token/glyph
            MStyle styleWrapper = null;
            Box top = sAttribs.top;

            // Compares the exact class name, so only a box whose class is exactly MStyle is reused
            // here.
            if (top.getClass().getName().equals("welmefen.schema.MStyle")) {
                styleWrapper = (MStyle) top;
            } else if (top.getParent().getClass().getName().equals("welmefen.schema.MStyle")
                    && top.getParent().getNumChildren() == 1) {
                // The parent is a style whose only child is top, so it already wraps exactly this
                // selection.
                styleWrapper = (MStyle) top.getParent();
            } else {
                // Wraps top in a new style box placed in top's former slot (its box ID) in the
                // parent, then refreshes the editor's ancestry for the changed tree.
                int id = top.getBoxID();
                Box parent = top.getParent();
                styleWrapper = new MStyle(parent);
                styleWrapper.addChild(top);
                parent.setChild(styleWrapper, id);
                editorPanel.updateAncestry();
            }

            if (styleWrapper != null) {
                // Resets the data of the wrapper and every box below it before writing the new
                // attributes.
                resetAllUdata(styleWrapper);
                // The three branches are exclusive. The variant path removes keys 3, 1, 2 and 64
                // and writes key 83. The family path removes 83 and 64 and writes 3, 1 and 2. The
                // third path removes 83, 3, 1 and 2 and writes 64.
                if (usePreState) {
                    if (isMathVariant) {
                        styleWrapper.removeAttributeByKey((short) 3);
                        styleWrapper.removeAttributeByKey((short) 1);
                        styleWrapper.removeAttributeByKey((short) 2);
                        styleWrapper.removeAttributeByKey((short) 64);
                        checkUpdate(styleWrapper, (short) 83, variantValue);
                    } else {
                        styleWrapper.removeAttributeByKey((short) 83);
                        styleWrapper.removeAttributeByKey((short) 64);
                        checkUpdate(styleWrapper, (short) 3, variantValue);
                        checkUpdate(styleWrapper, (short) 1, fweight);
                        checkUpdate(styleWrapper, (short) 2, fstyle);
                    }
                } else {
                    styleWrapper.removeAttributeByKey((short) 83);
                    styleWrapper.removeAttributeByKey((short) 3);
                    styleWrapper.removeAttributeByKey((short) 1);
                    styleWrapper.removeAttributeByKey((short) 2);
                    checkUpdate(styleWrapper, (short) 64, variantValue);
                }
                // Size, color and background are written in every path, including the INHERITED
                // text that blank fields were given.
                checkUpdate(styleWrapper, (short) 82, fontsizeField.getText());
                checkUpdate(styleWrapper, (short) 80, fontcolorField.getText());
                checkUpdate(styleWrapper, (short) 81, backgroundField.getText());
            }
            // Pointing top at the wrapper makes a second Apply on the same selection take the
            // first branch and reuse this wrapper instead of nesting another.
            sAttribs.top = styleWrapper;
        } else {
            // Per-token mode writes the same attribute set onto each text box in the selection,
            // resetting its data first.
            for (Box b : sAttribs.getText()) {
                resetUdata(b);
                if (usePreState) {
                    if (isMathVariant) {
                        b.removeAttributeByKey((short) 3);
                        b.removeAttributeByKey((short) 1);
                        b.removeAttributeByKey((short) 2);
                        b.removeAttributeByKey((short) 64);
                        checkUpdate(b, (short) 83, variantValue);
                    } else {
                        b.removeAttributeByKey((short) 83);
                        b.removeAttributeByKey((short) 64);
                        checkUpdate(b, (short) 3, variantValue);
                        checkUpdate(b, (short) 1, fweight);
                        checkUpdate(b, (short) 2, fstyle);
                    }
                } else {
                    b.removeAttributeByKey((short) 83);
                    b.removeAttributeByKey((short) 3);
                    b.removeAttributeByKey((short) 1);
                    b.removeAttributeByKey((short) 2);
                    checkUpdate(b, (short) 64, variantValue);
                }
                checkUpdate(b, (short) 82, fontsizeField.getText());
                checkUpdate(b, (short) 80, fontcolorField.getText());
                checkUpdate(b, (short) 81, backgroundField.getText());
            }
            //clean up the operators
            for (Box b : sAttribs.getOp()) {
                // Operator boxes get the same attributes as the text boxes, but their data is not
                // reset.
                if (usePreState) {
                    if (isMathVariant) {
                        b.removeAttributeByKey((short) 3);
                        b.removeAttributeByKey((short) 1);
                        b.removeAttributeByKey((short) 2);
                        b.removeAttributeByKey((short) 64);
                        checkUpdate(b, (short) 83, variantValue);
                    } else {
                        b.removeAttributeByKey((short) 83);
                        b.removeAttributeByKey((short) 64);
                        checkUpdate(b, (short) 3, variantValue);
                        checkUpdate(b, (short) 1, fweight);
                        checkUpdate(b, (short) 2, fstyle);
                    }
                } else {
                    b.removeAttributeByKey((short) 83);
                    b.removeAttributeByKey((short) 3);
                    b.removeAttributeByKey((short) 1);
                    b.removeAttributeByKey((short) 2);
                    checkUpdate(b, (short) 64, variantValue);
                }
                checkUpdate(b, (short) 82, fontsizeField.getText());
                checkUpdate(b, (short) 80, fontcolorField.getText());
                checkUpdate(b, (short) 81, backgroundField.getText());
            }
        }

        // Clears the selection and repaints so the new attributes show; Apply stays off until
        // another edit.
        editorPanel.clearSelection();
        editorPanel.forceRepaintEquation();
        applyButton.setEnabled(false);
    }


    /**
     * Update dialog contents with given selection attributes
     * @param sa SelectionAttributes
     */
	public void updateProperties(SelectionAttributes sa) {
        // Stores the selection so that apply and the radio handler act on it later.
        sAttribs = sa;
        Box top = sAttribs.top;
        // With no top box the fields keep their previous contents.
        if (top == null) return;
        // highlight the content on the canvas
        editorPanel.highlightAncestry();

        // The defaults mode is offered only when the selection has a single top box.
        if (sAttribs.hasSingleTop()) {
            setAsDefaults.setEnabled(true);
        } else {
            setAsDefaults.setEnabled(false);
        }
        // if the checkbox wasn't clicked turn it on if a single style was selected
        if (!checkboxClicked) {
            // A top box of kind 6 defaults to setAsDefaults and any other defaults to per-token
            // mode. Selecting one of these radios fires itemStateChanged, which can call back into
            // this method with checkboxClicked set.
            if (top.kind == 6) {
                setAsDefaults.setSelected(true);
            } else {
                toEachToken.setSelected(true);
            }
        } else checkboxClicked = false;

        // Single-value mode: the dialog shows the top box's own attributes when it is kind 6 in
        // defaults mode, or when it is type 2 and the selection holds exactly one token.
        if ((top.kind == 6 && setAsDefaults.isSelected()) || (top.type == 2 && sAttribs.getNumTokens() == 1)) {
            boolean isMathVariant = false;
            boolean isFontFamily = false;
            String variantValue = top.getExplicitAttribute((short) 83);
            String familyValue = top.getExplicitAttribute((short) 3);
            // Turns the stored value back into its display label. Both "sans-serif-bold" and
            // "bold-sans-serif" map to "sans serif bold", and values not listed, such as "bold",
            // pass unchanged.
            if (variantValue != null && variantValue.length() != 0) {
                if (variantValue.equals("bold-italic")) {
                    variantValue = "bold italic";
                } else if (variantValue.equals("double-struck")) {
                    variantValue = "double struck";
                } else if (variantValue.equals("sans-serif")) {
                    variantValue = "sans serif";
                } else if (variantValue.equals("sans-serif-bold") || variantValue.equals("bold-sans-serif")) {
                    variantValue = "sans serif bold";
                } else if (variantValue.equals("sans-serif-italic")) {
                    variantValue = "sans serif italic";
                } else if (variantValue.equals("sans-serif-bold-italic")) {
                    variantValue = "sans serif bold italic";
                }
            } else {
                variantValue = INHERITED;
            }
            // Any non-null family value counts, even an empty one.
            if (familyValue != null) {
                isFontFamily = true;
            }

            // Show the font properties in a logical order
            if (mathVarAuto) {
                // mathVarAuto takes priority, then a present family; if neither holds, the logical
                // group is shown.
                isMathVariant = true;
            } else if (isFontFamily) {
                isMathVariant = false;
            } else {
                isMathVariant = true;
            }

            // Use a suitable font group and value
            if (isMathVariant) {
                // The combos are not editable, so setSelectedItem with a value that is not in the
                // list leaves the current selection in place.
                fontvariantChoice.setSelectedItem(variantValue);
            } else if (isFontFamily) {
                fontfamilyChoice.setSelectedItem(familyValue);
            }
            toggleFontChoices(isMathVariant);

            // A missing or empty size, color or background is shown as INHERITED.
            String attrValue = top.getExplicitAttribute((short) 82);
            if (attrValue == null || attrValue.length() == 0) {
                attrValue = INHERITED;
            }
            fontsizeField.setText(attrValue);

            attrValue = top.getExplicitAttribute((short) 80);
            if (attrValue == null || attrValue.length() == 0) {
                attrValue = INHERITED;
            }
            fontcolorField.setText(attrValue);

            attrValue = top.getExplicitAttribute((short) 81);
            if (attrValue == null || attrValue.length() == 0) {
                attrValue = INHERITED;
            }
            backgroundField.setText(attrValue);
        } else {
            // multiple style input mode
            String variantValue = null;
            // Each accumulator is null before any token is read, holds the shared value while all
            // tokens agree, and becomes "" once two tokens differ; after that it stays "".
            String ffamValue = null;
            String sizeValue = null;
            String colorValue = null;
            String bgValue = null;
            String value = null;
            // Both group flags start true and are lowered by tokens that lack the matching
            // attribute.
            boolean isMathVariant = true;
            boolean isFontFamily = true;

            //get formatting of every applicable item
            List<Box> [] tokens = sAttribs.getTokens();
            // getTokens returns an array of lists, and every box in every list is compared.
            List<Box> aList = null;
            for (int i = 0; i < tokens.length; i++) {
                aList = tokens[i];
                for (Box b : aList) {
                    // Example: tokens with variant values "bold", "bold", "italic" give "bold"
                    // after two tokens and "" after the third. A mismatch also forces the logical
                    // group.
                    if (variantValue == null || variantValue.length() == 0) {
                        value = b.getExplicitAttribute((short) 83);
                        if (value != null) {
                            value = toVariantLabel(value);
                        }
                        if (value == null || value.length() == 0) {
                            // A token with no variant value falls back to its key 64 value. The
                            // logical group is kept only if mathVarAuto is set.
                            String tmpStyle = b.getExplicitAttribute((short) 64);
                            if (tmpStyle != null && tmpStyle.length() != 0) {
                                value = tmpStyle;
                                if (mathVarAuto) {
                                    isMathVariant = true;
                                } else {
                                    isMathVariant = false;
                                }
                            } else {
                                value = INHERITED;
                                isMathVariant = false;
                            }
                        }
                        if (variantValue == null) {
                            variantValue = value;
                        } else {
                            // Differing values leave the variant blank and keep the logical group
                            // showing.
                            if (!variantValue.equals(value)) {
                                isMathVariant = true;
                                variantValue = "";
                            }
                        }
                    }
                    // Same scheme for the family: key 3 first, then key 64. A token with neither
                    // lowers isFontFamily.
                    if (ffamValue == null || ffamValue.length() == 0) {
                        value = b.getExplicitAttribute((short) 3);
                        if (value == null || value.length() == 0) {
                            String tmpStyle = b.getExplicitAttribute((short) 64);
                            if (tmpStyle != null && tmpStyle.length() != 0) {
                                value = tmpStyle;
                                isFontFamily = false;
                            } else {
                                value = INHERITED;
                                isFontFamily = false;
                            }
                        }
                        if (ffamValue == null) {
                            ffamValue = value;
                        } else {
                            if (!ffamValue.equals(value)) {
                                isFontFamily = true;
                                ffamValue = "";
                            }
                        }
                    }
                    // If both flags have dropped, the logical group is shown, so one group is
                    // always chosen.
                    if (!isMathVariant && !isFontFamily) {
                        isMathVariant = true;
                    }
                    // Example: sizes "12pt", "12pt", "14pt" give "12pt", then "12pt", then "". An
                    // absent size counts as INHERITED when comparing.
                    if (sizeValue == null || sizeValue.length() == 0) {
                        value = b.getExplicitAttribute((short) 82);
                        if (value == null || value.length() == 0) {
                            value = INHERITED;
                        }
                        if (sizeValue == null) {
                            sizeValue = value;
                        } else {
                            if (!sizeValue.equals(value)) {
                                sizeValue = "";
                            }
                        }
                    }
                    if (colorValue == null || colorValue.length() == 0) {
                        value = b.getExplicitAttribute((short) 80);
                        if (value == null || value.length() == 0) {
                            value = INHERITED;
                        }
                        if (colorValue == null) {
                            colorValue = value;
                        } else {
                            if (!colorValue.equals(value)) {
                                colorValue = "";
                            }
                        }
                    }
                    if (bgValue == null || bgValue.length() == 0) {
                        value = b.getExplicitAttribute((short) 81);
                        if (value == null || value.length() == 0) {
                            value = INHERITED;
                        }
                        if (bgValue == null) {
                            bgValue = value;
                        } else {
                            if (!bgValue.equals(value)) {
                                bgValue = "";
                            }
                        }
                    }
                    // Once variant, size, color and background are all mixed, the rest of the
                    // current token list cannot change them, so that list's scan ends.
                    if (variantValue.length() == 0 && sizeValue.length() == 0
                            && colorValue.length() == 0 && bgValue.length() == 0) {
                        break;
                    }
                }
            }

            // Use a suitable font group
            if (isMathVariant) {
                // To show a mixed variant, a blank item is appended and selected. The last-item
                // check keeps a second blank from being added while one is still there.
                String lastItem = (String) fontvariantChoice.getItemAt(fontvariantChoice.getItemCount() - 1);
                if (variantValue.length() == 0 && lastItem.length() > 0) {
                    fontvariantChoice.addItem(variantValue);
                    fontvariantChoice.setSelectedItem(variantValue);
                    // The first mouse press on the combo removes the blank item and this listener,
                    // so the user picks from the normal labels.
                    fontvariantChoice.addMouseListener(new MouseAdapter() { // listen for user selecting a different item
                        @Override
						public void mousePressed(MouseEvent e) {
                            fontvariantChoice.removeItem("");
                            fontvariantChoice.removeMouseListener(this);
                        }
                    });
                }
                // A shared variant that is not in the list leaves the previous selection showing.
                fontvariantChoice.setSelectedItem(variantValue);
            } else {
                fontfamilyChoice.setSelectedItem(ffamValue);
            }
            // Sets the radio buttons and enables the combos that match the chosen group.
            toggleFontChoices(isMathVariant);

            // A blank field here means the tokens disagree on that value.
            fontsizeField.setText(sizeValue);
            fontcolorField.setText(colorValue);
            backgroundField.setText(bgValue);
        }
        // setSelected and setSelectedItem above fire item events that turn Apply on, so it is
        // turned off last to show that nothing has been edited yet.
        applyButton.setEnabled(false);
    }


    /**
     * Clear Udata and Adata in Box, then add the previous Adata back as data
     * @param b Box
     */
    private void resetUdata(Box b) {
        // Clears both the U and A data, then hands the previous A data back through addData.
        String aData = b.getAData();
        b.setAData("");
        b.setUData("");
        b.addData(aData);
    }


    /**
     * Recursive udata cleanup method
     * @param b Box
     */
    private void resetAllUdata(Box b) {
        // Visits the box and then each child depth-first, so the whole subtree is reset.
        resetUdata(b);
        for (int i = 0; i < b.getNumChildren(); i++)
            resetAllUdata(b.getChild(i));
    }


    /**
     * Toggles the font choices in the dialog.
     * @param setEnabledVariant, if true means to enable the variant choice
     *        and to set other choices disabled.
     */
    public void toggleFontChoices(boolean setEnabledVariant) {
        // Only the combos are enabled here. The labels follow when the radio state change reaches
        // itemStateChanged.
        useLogicalFont.setSelected(setEnabledVariant);
        fontvariantChoice.setEnabled(setEnabledVariant);
        useSystemFont.setSelected(!setEnabledVariant);
        fontfamilyChoice.setEnabled(!setEnabledVariant);
        fontweightChoice.setEnabled(!setEnabledVariant);
        fontstyleChoice.setEnabled(!setEnabledVariant);
    }


    /**
     *Sets the newFontStyle attribute of the StyleFontPropDialog object
     *
     *@param  label  The new newFontStyle value
     */
    public void setNewFontStyle(String label) {

        // Adds the label once, and only if no item equals it already. It is selected and Apply
        // turned on only while the dialog is on screen.
        if (isInChoice(label, fontfamilyChoice) == false)
            fontfamilyChoice.addItem(label);
        if (isShowing()) {
            fontfamilyChoice.setSelectedItem(label);
            applyButton.setEnabled(true);
        }
    }


    /**
     * Listening for item events from the font radio buttons, the mode
     * radio buttons and the font lists.
     * @param evt the event fired by a handled component.
     */
    @Override
	public void itemStateChanged(ItemEvent evt) {
        // Radio buttons fire for both selection and deselection, and each branch sets the same
        // enabled state, so the handling is repeated but consistent.
        if (evt.getSource().equals(useLogicalFont)) {
            fontvariantChoice.setEnabled(useLogicalFont.isSelected());
            fontfamilyLabel.setEnabled(!useLogicalFont.isSelected());
            fontfamilyChoice.setEnabled(!useLogicalFont.isSelected());
            fontweightLabel.setEnabled(!useLogicalFont.isSelected());
            fontweightChoice.setEnabled(!useLogicalFont.isSelected());
            fontstyleLabel.setEnabled(!useLogicalFont.isSelected());
            fontstyleChoice.setEnabled(!useLogicalFont.isSelected());
            applyButton.setEnabled(true);
        } else if (evt.getSource().equals(useSystemFont)) {
            fontvariantChoice.setEnabled(!useSystemFont.isSelected());
            fontfamilyLabel.setEnabled(useSystemFont.isSelected());
            fontfamilyChoice.setEnabled(useSystemFont.isSelected());
            fontweightLabel.setEnabled(useSystemFont.isSelected());
            fontweightChoice.setEnabled(useSystemFont.isSelected());
            fontstyleLabel.setEnabled(useSystemFont.isSelected());
            fontstyleChoice.setEnabled(useSystemFont.isSelected());
            applyButton.setEnabled(true);
        } else if (evt.getSource() instanceof JRadioButton) { // toggle between single/multiple editing mode
            // safeguard against toggling the state after applying changes
            if (!applyButton.isEnabled()) {
                // Reloading only while Apply is off keeps unapplied edits in the fields from being
                // overwritten. The flag makes updateProperties keep the mode the user picked.
                checkboxClicked = true;
                updateProperties(sAttribs);
            }
        } else {
            // Any combo change marks the dialog as edited and re-highlights the selection on the
            // canvas.
            applyButton.setEnabled(true);
            editorPanel.highlightAncestry();
        }
    }


    /**
     * Input validation routine
     * @return boolean input is valid or not
     */
    @Override
	protected boolean validateProperties() {
        // Size is normalised and written back, then accepted as small, normal, big, INHERITED or a
        // number with unit above zero. On failure the text is selected, and invalidInput records
        // the field for the alert.
        String value = fontsizeField.getText().trim().toLowerCase();
        value = BoxUtilities.fixNumbersWithUnitList(value, (short) 0);
        fontsizeField.setText(value);
        if (!(value.equals("small") || value.equals("normal") || value.equals("big") || value.equals(INHERITED)
                || (BoxUtilities.isNumberWithUnit(value) && BoxUtilities.getNumberWithUnit(value) > 0))) {
            fontsizeField.selectAll();
            invalidInput = fontsizeField;
            showAlertMessage( Messages.getString("font size"));
            return false;
        }
        // Colors are lowercased and trimmed, then accepted if INHERITED or if ColorDictionary
        // resolves them.
        value = fontcolorField.getText().toLowerCase().trim();
        fontcolorField.setText(value);
        if (!(value.equals(INHERITED) || ColorDictionary.resolveColor(value) != null)) {
            fontcolorField.selectAll();
            invalidInput = fontcolorField;
            showAlertMessage( Messages.getString("font color"));
            return false;
        }
        value = backgroundField.getText().toLowerCase().trim();
        backgroundField.setText(value);
        if (!(value.equals(INHERITED) || ColorDictionary.resolveColor(value) != null)) {
            backgroundField.selectAll();
            invalidInput = backgroundField;
            showAlertMessage( Messages.getString("font background"));
            return false;
        }
        // All three fields passed, and their normalised text is now in the fields for apply to
        // write.
        return true;
    }


    /**
     * Adds a font name to the list of mathvariant options.
     * @param label  The name of the font to add.
     */
    protected void addFontVariant(String label) {
        // A label added here matches none of apply's variant branches, so apply writes it under
        // key 3 with the weight and slant choices, as in the system font path.
        fontvariantChoice.addItem(label);
    }


    /**
     * Adds a font name to the list of fontfamily options.
     * @param label  The name of the font to add.
     */
    protected void addFontFamily(String label) {
        fontfamilyChoice.addItem(label);
    }


    /**
     * Returns true if the fontfamily option list contains a specific
     * String value of a font name.
     * @param label  The String value of the font.
     */
    protected boolean hasFontFamily(String label) {
        // Matches the exact, case-sensitive label.
        return isInChoice(label, fontfamilyChoice);
    }


    /**
     * Removes the fontfamily option of label from the Choice list.
     * @param label the String value of the font family to remove.
     */
    protected void removeFontFamily(String label) {
        // Removing a label that is not in the list leaves the list unchanged.
        fontfamilyChoice.removeItem(label);
    }


    /**
     * utility method to check whether a String is one of a Choice's items
     */
    private boolean isInChoice(String item, JComboBox choice) {
        // Linear scan that casts each item to String, so every item in the combo must be a String.
        int iend = choice.getItemCount();
        for (int i = 0; i < iend; i++) {
            if (((String) choice.getItemAt(i)).equals(item)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Panel that draws thin light and dark lines along its edges.
     */
    private class BorderedPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        @Override
		protected void paintComponent(Graphics g) {
            // The background is painted first so the edge lines are drawn over it in lighter and
            // darker shades of that background.
            super.paintComponent(g);
            // top line
            g.setColor(getBackground().brighter());
            g.drawLine(0, 0, getSize().width, 0);
            // thin dark line below the top line
            g.setColor(getBackground().darker());
            g.drawLine(0, 1, getSize().width, 1);
            // bottom line
            g.setColor(getBackground().brighter());
            g.drawLine(1, getSize().height - 2, getSize().width - 1, getSize().height - 2);
            // left line
            g.setColor(getBackground().brighter());
            g.drawLine(0, 1, 0, getSize().height - 2);
            // thin dark line beside the left line
            g.setColor(getBackground().darker());
            g.drawLine(1, 1, 1, getSize().height - 2);
            // right line
            g.setColor(getBackground().brighter());
            g.drawLine(getSize().width - 1, 1, getSize().width - 1, getSize().height - 1);
        }
    }
}
