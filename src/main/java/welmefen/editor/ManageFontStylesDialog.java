/*
 * A modal dialog for creating, editing and removing custom font styles, each a label mapped to a
 * font family, weight and slant. Styles are stored in StylesManager. Picking a label in the top
 * combo loads its values into the editing panel and locks the name. Save registers the values, and
 * a new label is also pushed to the parent font dialog and the editor toolbar; Remove takes the
 * label out of all four places. Only the window-close path writes the styles file; the Close
 * button just resets and hides the dialog.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.UIConstants;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class ManageFontStylesDialog extends JDialog implements ActionListener, ItemListener, AttributeConstants {

    private static final long serialVersionUID = 1L;

    /**
     * Always the first entry of labelChoice; itemStateChanged and resetValues treat it as "no
     * style selected".
     */
    private static final String SELECT_STYLE = Messages.getString("Select style");

    /**
     * Gets each newly saved label, and loses each removed one, so its own style list matches this
     * dialog's.
     */
    private StructureFontPropDialog fontPropParentDialog;

    private StructureEditorPanel editorPanel;

    private JPanel mainPanel;

    private JLabel labelLabel = new JLabel(Messages.getString("Custom font style:"));

    private JComboBox labelChoice = new JComboBox();

    private JLabel nameLabel = new JLabel(Messages.getString("Style Name:"));

    /**
     * Its trimmed text is the key used by save and remove. It is disabled once a style is loaded,
     * so an existing label cannot be renamed here.
     */
    JTextField nameField = new JTextField(40);

    private JLabel familyLabel = new JLabel(Messages.getString("Font:"));

    /**
     * Model data for familyChoice: INHERITED first, then the filtered font names in sorted order.
     */
    private Vector<String> items = new Vector();
    private JComboBox familyChoice = new JComboBox();

    private JLabel weightLabel = new JLabel(Messages.getString("Weight:"));

    private String[] weightOptions = {
            AUTOMATIC, "normal", "bold"
    };

    private JComboBox weightChoice = new JComboBox(weightOptions);

    private JLabel slantLabel = new JLabel(Messages.getString("Slant:"));

    private String[] slantOptions = {
            AUTOMATIC, "normal", "italic"
    };

    private JComboBox slantChoice = new JComboBox(slantOptions);

    JButton saveButton = new FixedSizeButton(Messages.getString("Save"));

    private JButton removeButton = new FixedSizeButton(Messages.getString("Remove"));

    private JButton newButton = new FixedSizeButton(Messages.getString("New"));

    private JButton closeButton = new FixedSizeButton(Messages.getString("Close"));

    private JButton helpButton = new FixedSizeButton(Messages.getString("Help"));

    /**
     * The dialog is modal and owned by the parent font dialog; initUI sets the title.
     */
    public ManageFontStylesDialog(StructureEditorPanel ep, StructureFontPropDialog parent) {
        super(parent, "", true);
        fontPropParentDialog = parent;
        editorPanel = ep;

        initUI();
    }

    private void initUI() {
        setTitle(Messages.getString("Manage Custom Font Styles"));
        setFont(UIConstants.DIALOG_FONT);

        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(3, 13, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(labelLabel, c);
        // Added before the stored labels so it becomes the initial selection.
        labelChoice.addItem(SELECT_STYLE);

        for (String nextLabel : StylesManager.getFontLabels()) {
            labelChoice.addItem(nextLabel);
        }
        c.insets = new Insets(3, 3, 3, 13);
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(labelChoice, c);

        // Uses the etched frame that BorderedPanel paints. Each row below puts a label in column 0
        // with no weight and its control in column 1, which takes the extra width.
        mainPanel = new BorderedPanel();
        mainPanel.setLayout(new GridBagLayout());

        c.insets = new Insets(13, 10, 10, 0);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        mainPanel.add(nameLabel, c);

        c.insets = new Insets(13, 0, 10, 15);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(nameField, c);

        c.insets = new Insets(3, 10, 10, 0);
        c.gridx = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        mainPanel.add(familyLabel, c);

        // close the popup when a choice loses focus
        FocusAdapter fa = new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                ( (JComboBox) e.getComponent()).setPopupVisible(false);
            }

        };
        // familyChoice gets AutoCompletion instead of this popup-closing listener.
        slantChoice.addFocusListener(fa);
        weightChoice.addFocusListener(fa);

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font[] fonts = ge.getAllFonts();
        AutoCompletion.enable(familyChoice, false);
        items.add(INHERITED);
        // The TreeSet drops duplicate names and sorts them by case-sensitive String order.
        TreeSet<String> hs = new TreeSet<String>();
        for (int i = 0; i < fonts.length; i++) {
            String fontName = fonts[i].getFontName();
            String familyName = fonts[i].getFamily();
            String modified = "";

            /**
             * we're not going to allow any font names not starting
             * with their respective family name.
             * <p>
             * <b>Note:</b> this doesn't follow the orders in your
             * fonts directory per se, but it is AlphaNumerically
             * sorted.
             */

            if (fontName.equals(familyName)) {
                // A face named exactly after its family, for example family "Serif" with name
                // "Serif", is always kept.
                modified = fontName;
            }
            else
                if (fontName.startsWith(familyName)) {
                    // startsWith already holds here, so pos is 0 and temp is the whole lowercased
                    // name. The bold/italic test therefore also covers the family part of the
                    // name.
                    int pos = fontName.indexOf(familyName);
                    String temp = fontName.substring(pos);
                    temp = temp.toLowerCase();
                    // Example: family "Dialog" keeps "Dialog.plain" but drops "Dialog.bold" and
                    // "Dialog.bolditalic". Names that do not start with their family are never
                    // kept.
                    if ( (temp.indexOf("bold") == -1) && (temp.indexOf("italic") == -1)) {
                        modified = fontName;
                    }
                }

            if (modified.length() > 0) {
                hs.add(modified);
            }
        }

        // INHERITED stays ahead of the sorted names because it was added to items first.
        items.addAll(hs);
        familyChoice.setModel(new DefaultComboBoxModel(items));

        c.insets = new Insets(3, 0, 10, 15);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(familyChoice, c);

        c.insets = new Insets(3, 10, 10, 0);
        c.gridx = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        mainPanel.add(weightLabel, c);

        c.insets = new Insets(3, 0, 10, 15);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(weightChoice, c);

        c.insets = new Insets(3, 10, 10, 0);
        c.gridx = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        mainPanel.add(slantLabel, c);

        c.insets = new Insets(3, 0, 10, 15);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(slantChoice, c);

        c.insets = new Insets(10, 13, 6, 13);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(mainPanel, c);

        // Button row, left to right: New, Save, Remove, Close, Help.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        c.insets = new Insets(6, 0, 3, 3);
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        buttonPanel.add(newButton, c);
        c.insets = new Insets(6, 3, 3, 3);
        c.gridx = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(saveButton, c);
        c.gridx = 2 ;
        c.anchor = GridBagConstraints.EAST;
        buttonPanel.add(removeButton, c);
        c.gridx = 3;
        c.gridwidth = GridBagConstraints.RELATIVE;
        buttonPanel.add(closeButton, c);
        c.insets = new Insets(6, 3, 3, 0);
        c.gridx = 4;
        c.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(helpButton, c);

        c.insets = new Insets(0, 13, 2, 13);
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(buttonPanel, c);
        // pack runs before setResizable(false), so the dialog stays fixed at its packed preferred
        // size.
        pack();
        setResizable(false);

        // Enter on the New or Help button runs its handler directly, alongside the normal action
        // listener.
        newButton.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    newButtonClicked();
                }
            }
        });

        helpButton.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    helpButtonClicked();
                }
            }
        });

        // keyReleased sees the text after the key has taken effect. A name of only spaces still
        // enables Save; saveButtonClicked then trims it and rejects it.
        nameField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                if (nameField.getText().equals("")) {
                    saveButton.setEnabled(false);
                }
                else {
                    saveButton.setEnabled(true);
                }
            }
        });

        saveButton.addActionListener(this);
        removeButton.addActionListener(this);
        newButton.addActionListener(this);
        closeButton.addActionListener(this);
        helpButton.addActionListener(this);

        // Item listeners are registered only after the combos are filled, so the selection changes
        // caused by filling them never reach itemStateChanged.
        labelChoice.addItemListener(this);
        familyChoice.addItemListener(this);
        weightChoice.addItemListener(this);
        slantChoice.addItemListener(this);

        // Resets the fields, writes every style through StylesManager, reports a failed write with
        // the styles file path, then hides the dialog without disposing it.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                resetValues();
                boolean succeed = StylesManager.writeStyles(ManageFontStylesDialog.this);
                if (!succeed) {
                    String message = Messages.getString("Can't save styles file:") + StylesManager.getStylesFilePath();
                    JOptionPane.showMessageDialog(ManageFontStylesDialog.this, message, Messages.getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                setVisible(false);
            }
        });
        // The window is hidden only by the listener above, after the write attempt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // The dialog starts with no style selected and the editing panel disabled.
        resetValues();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the source component; any other source is ignored.
        if (e.getSource() == saveButton) {
            saveButtonClicked();
        }
        else if (e.getSource() == removeButton) {
            removeButtonClicked();
        }
        else if (e.getSource() == newButton) {
            newButtonClicked();
        }
        else if (e.getSource() == closeButton) {
            closeButtonClicked();
        }
        else if (e.getSource() == helpButton) {
            helpButtonClicked();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Selecting a stored label fills the name and loads its family, weight and slant.
        // updateChoices changes the other combos, which re-enters this method and turns Save on,
        // so Save must be disabled afterwards.
        if (e.getSource() == labelChoice) {
            String selectedItem = (String) labelChoice.getSelectedItem();
            if (selectedItem.equals(SELECT_STYLE)) {
                setMainPanelEnabled(false);
            }
            else {
                nameField.setText(selectedItem);
                setMainPanelEnabled(true);
                nameField.setEnabled(false);
                updateChoices(selectedItem);
                saveButton.setEnabled(false);
            }
        }
        else {
            // Any change to family, weight or slant enables Save, as long as a name is present.
            if (!nameField.getText().equals("")) {
                saveButton.setEnabled(true);
            }
        }
    }

    private void saveButtonClicked() {
        /**
         * prevent leading and trailing whitespace in
         * Custom Font Style Names
         */
        String label = nameField.getText().trim();
        // Checked before registerFontLabel, because after registering, the label would always be
        // found.
        boolean isNewLabel = !StylesManager.hasFontLabel(label);
        nameField.setText(label);
        // An empty name after trimming saves nothing and leaves Save disabled.
        if (label.length() <= 0) {
            saveButton.setEnabled(false);
            return;
        }

        // Each selected value passes through convertAUTOEmpty before it is stored under the label.
        StylesManager.registerFontLabel(label,
                StylesManager.convertAUTOEmpty((String) familyChoice.getSelectedItem()),
                StylesManager.convertAUTOEmpty((String) weightChoice.getSelectedItem()),
                StylesManager.convertAUTOEmpty((String) slantChoice.getSelectedItem()));

        // Only a new label is added to the combo, the parent dialog and the toolbar, so saving an
        // existing style again adds no duplicate entries.
        if (isNewLabel) {
            labelChoice.addItem(label);
            fontPropParentDialog.setNewFontStyle(label);
            editorPanel.getMFToolbar().addStylesToolbarEntry(label);
        }
        // For a new label this changes the selection and fires itemStateChanged. For a label that
        // is already selected no event fires, so the states below are set explicitly in both
        // cases.
        labelChoice.setSelectedItem(label);
        saveButton.setEnabled(false);
        removeButton.setEnabled(true);
        nameField.setEnabled(false);
    }

    /**
     * Each removal step works independently of the others. resetValues then returns the dialog to
     * the SELECT_STYLE state.
     */
    private void removeButtonClicked() {
        String label = nameField.getText().trim();
        if (isInChoice(label, labelChoice)) {
            labelChoice.removeItem(label);
        }
        if (fontPropParentDialog.hasFontStyle(label)) {
            fontPropParentDialog.removeFontStyle(label);
        }

        editorPanel.getMFToolbar().removeStylesToolbarEntry(label);

        StylesManager.removeFontStyle(label);
        resetValues();
    }

    /**
     * Selecting SELECT_STYLE may fire itemStateChanged, which disables the panel.
     * setMainPanelEnabled(true) must therefore come after it.
     */
    void newButtonClicked() {
        nameField.setText("");
        nameField.setEnabled(true);

        labelChoice.setSelectedItem(SELECT_STYLE);
        setMainPanelEnabled(true);

        familyChoice.setSelectedItem(INHERITED);
        weightChoice.setSelectedItem(INHERITED);
        slantChoice.setSelectedItem(INHERITED);

        // Both stay off until a name is typed or a value is changed.
        removeButton.setEnabled(false);
        saveButton.setEnabled(false);
    }

    private void closeButtonClicked() {
        resetValues();
        setVisible(false);
    }

    void helpButtonClicked() {
        HelpInfo.launchHelp(this, "O7839", "ManageFontStyles");
    }

    /**
     * Setting SELECT_STYLE fires an event only when the selection changes, so the panel is also
     * disabled explicitly.
     */
    void resetValues() {
        labelChoice.setSelectedItem(SELECT_STYLE);
        setMainPanelEnabled(false);
        nameField.setText("");
    }

    /**
     * The font spec must hold at least family, weight and slant, at indexes 0 to 2. A null or
     * shorter spec resets the dialog instead.
     */
    private void updateChoices(String label) {
        String[] fontspec = StylesManager.getFontFromLabel(label);
        if (fontspec == null || fontspec.length < 3) {
            resetValues();
        }
        else {
            familyChoice.setSelectedItem(StylesManager.convertAUTOEmpty(fontspec[0]));
            weightChoice.setSelectedItem(StylesManager.convertAUTOEmpty(fontspec[1]));
            slantChoice.setSelectedItem(StylesManager.convertAUTOEmpty(fontspec[2]));
        }
    }

    /**
     * Public way to open the dialog ready for a new style, identical to pressing New.
     */
    public void selectAddNew() {
        newButtonClicked();
    }

    /**
     * Linear scan with String.equals, so the match is exact and case-sensitive. Every item is
     * assumed to be a String.
     */
    private boolean isInChoice(String item, JComboBox choice) {
        boolean found = false;

        int iend = choice.getItemCount();
        for (int i = 0; i < iend; i++) {
            if ( ( (String) choice.getItemAt(i)).equals(item)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Save and Remove are switched together with the fields. Callers that need different button
     * states set them afterwards.
     */
    private void setMainPanelEnabled(boolean b) {
        nameLabel.setEnabled(b);
        nameField.setEnabled(b);

        familyLabel.setEnabled(b);
        familyChoice.setEnabled(b);

        weightLabel.setEnabled(b);
        weightChoice.setEnabled(b);

        slantLabel.setEnabled(b);
        slantChoice.setEnabled(b);

        saveButton.setEnabled(b);
        removeButton.setEnabled(b);
    }

    /**
     * Paints an etched frame by drawing light and dark lines on top of the normal background.
     */
    private class BorderedPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws on a copy of the Graphics object so its colour changes do not leak to other
            // painting; the copy is released at the end.
            Graphics2D g2 = (Graphics2D) g.create();

            // Top edge: a light line on row 0, then a dark line on row 1. The light line at height
            // - 2 forms the bottom edge.
            g2.setColor(getBackground().brighter());
            g2.drawLine(0, 0, getSize().width, 0);
            g2.setColor(getBackground().darker());
            g2.drawLine(0, 1, getSize().width, 1);
            g2.setColor(getBackground().brighter());
            g2.drawLine(1, getSize().height - 2, getSize().width - 1, getSize().height - 2);

            // Left edge: a light line in column 0 beside a dark line in column 1. The right edge
            // is a single light line at width - 1.
            g2.setColor(getBackground().brighter());
            g2.drawLine(0, 1, 0, getSize().height - 2);
            g2.setColor(getBackground().darker());
            g2.drawLine(1, 1, 1, getSize().height - 2);

            g2.setColor(getBackground().brighter());
            g2.drawLine(getSize().width - 1, 1, getSize().width - 1, getSize().height - 1);

            g2.dispose();
        }
    }
}
