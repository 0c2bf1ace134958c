/*
 * Shows a non-resizable dialog of operator settings (four text fields and six combo boxes) and
 * copies them to and from attributes of the selected boxes. updateProperties loads the controls
 * from the top box of a SelectionAttributes when it is an MO, resets them to their defaults
 * otherwise, and keeps that selection in sAttribs. apply then fills any empty text field with its
 * default and runs validateProperties. Only if every field passes does it write each control to
 * the same attribute key it was read from, on every box returned by getOp(). A control left at its
 * default removes the attribute instead of storing it.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.util.BoxUtilities;

/**
 * This class is used to display and edit operator properties. The dialog
 * implements user interfaces for the followings:
 * <ul> The following attributes for all selected operators:
 *  <li>form </li>
 *  <li>left space </li>
 *  <li>right space </li>
 *  <li>stretchy </li>
 *  <li>symmetric </li>
 *  <li>maxsize </li>
 *  <li>minsize </li>
 *  <li>largeop </li>
 *  <li>movablelimits </li>
 *  <li>accent </li>
 * </ul>
 * 
 */
public class OpPropDialog extends PropertiesDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds every label and control row; initUI adds it to the content pane above buttonPanel.
	 */
	private JPanel choicesPanel = new JPanel();

	/*
	 * Form choices for operators
	 */

	private JLabel formLabel = new JLabel(Messages.getString("Form"));

	/**
	 * AUTOMATIC is the first entry, so a new combo box starts on it. apply and updateProperties
	 * both treat it as "no attribute set".
	 */
	private static final String[] FORM_OPTIONS = {AUTOMATIC, "prefix", "infix",
			"postfix"};
	/**
	 * This is a raw JComboBox filled from a String array, so the String cast on getSelectedItem()
	 * in apply holds.
	 */
	private JComboBox formChoice = new JComboBox(FORM_OPTIONS);

	/*
	 * Space choices for operators
	 */

	// text field for specifying space on left of operator
	private JLabel lspaceLabel = new JLabel(Messages
			.getString("Space to left of operator"));
	/**
	 * Eight columns sets the preferred width used by pack(). An empty field is filled with
	 * AUTOMATIC in apply before validation.
	 */
	private JTextField lspaceField = new JTextField(8);

	// text field for specifying space on right of operator
	private JLabel rspaceLabel = new JLabel(Messages
			.getString("Space to right of operator"));
	private JTextField rspaceField = new JTextField(8);

	/*
	 * Stretchy choices for operators
	 */

	// combo box for specifying whether the operator may stretch vertically or
	// horizontally to match the size of surrounding content.
	private JLabel stretchyLabel = new JLabel(Messages
			.getString("Allow stretching"));
	/**
	 * As with FORM_OPTIONS, AUTOMATIC leads the list; the "true" and "false" strings are written
	 * verbatim as attribute values.
	 */
	private static final String[] STRETCHY_OPTIONS = {AUTOMATIC, "true",
			"false"};
	private JComboBox stretchyChoice = new JComboBox(STRETCHY_OPTIONS);

	// combo box for specifying whether the operator should stretching
	// symmetrically about an axis when stretchy="true".  
	private JLabel symmetricLabel = new JLabel(Messages
			.getString("Stretch symmetrically"));
	private static final String[] SYMMETRIC_OPTIONS = {AUTOMATIC, "true",
			"false"};
	private JComboBox symmetricChoice = new JComboBox(SYMMETRIC_OPTIONS);

	/*
	 * Dimension choices for operators
	 */

	// text field for specifying the maximum size the operator may attain when
	// stretchy="true".
	private JLabel maxsizeLabel = new JLabel(Messages.getString("Max Size"));
	/**
	 * An empty field becomes "infinity" in apply. Both "infinity" and AUTOMATIC cause the
	 * attribute to be removed rather than stored.
	 */
	private JTextField maxsizeField = new JTextField(8);

	// text field for specifying the minimum size the operator may attain when
	// stretchy="true".
	private JLabel minsizeLabel = new JLabel(Messages.getString("Min Size"));
	/**
	 * An empty field becomes "1", and a value of exactly "1" removes the attribute, so "1" acts as
	 * this field's default.
	 */
	private JTextField minsizeField = new JTextField(8);

	/*
	 * Largeop choices for operators
	 */
	// combo box for specifying whether to the operator should appear larger in
	// displaymode equations.
	private JLabel largeopLabel = new JLabel(Messages
			.getString("Enlarge in display style"));
	private static final String[] LARGEOP_OPTIONS = {AUTOMATIC, "true", "false"};
	private JComboBox largeopChoice = new JComboBox(LARGEOP_OPTIONS);

	/*
	 * Movablelimits choices for operators
	 */

	// combo box for whether limits on this operator should be moved to the
	// sub and superscript positions when they appear in inline equations. The
	// choices are "true" and "false"
	private JLabel moveableLabel = new JLabel(Messages
			.getString("Move limits to script positions in inline style"));
	private static final String[] MOVEABLELIMITS_OPTIONS = {AUTOMATIC, "true",
			"false"};
	private JComboBox moveablelimitsChoice = new JComboBox(MOVEABLELIMITS_OPTIONS);

	/*
	 * Accent choices for operators
	 */

	// combo box for allowing application to treat the operator as accent
	private JLabel accentLabel = new JLabel(Messages.getString("Treat as an accent for positioning"));
	private static final String[] ACCENT_OPTIONS = {AUTOMATIC, "true", "false"};
	private JComboBox accentChoice = new JComboBox(ACCENT_OPTIONS);

	/**
	 * Field initializers run after super returns, so every control exists when initUI lays them
	 * out. initUI also uses buttonPanel and the buttons inherited from PropertiesDialog.
	 */
	public OpPropDialog(StyleEditorPanel ep, Frame owner) {
		super(ep, owner);
		this.initUI();
	}

	public OpPropDialog(StyleEditorPanel ep, Dialog owner) {
		super(ep, owner);
		this.initUI();
	}

	private void initUI() {

		this.setTitle(Messages.getString("Operator Properties"));
		this.setFont(UIConstants.DIALOG_FONT);

		Container contentpane = super.getContentPane();
		contentpane.setLayout(new GridBagLayout());
		// One GridBagConstraints is reused for every add. GridBagLayout copies it when a component
		// is added, so each block must reset whichever of weightx, anchor, fill and gridwidth the
		// previous block changed.
		GridBagConstraints c = new GridBagConstraints();

		// choices panel
		choicesPanel.setLayout(new GridBagLayout());

		// These insets stay in effect for every choice row and for the buttons, until the main
		// layout section replaces them.
		c.insets = new Insets(4, 4, 4, 4);

		// Form Choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		// RELATIVE makes the label the next-to-last cell of its row, and REMAINDER on the control
		// ends the row, which gives a two-column grid. weightx 1.0 on each control lets the second
		// column take all extra width.
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.formLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.formChoice, c);

		// Space choices (left)
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.lspaceLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.lspaceField, c);

		// Space choices (right)
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.rspaceLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.rspaceField, c);

		// Dimension choices (max size)
		c.weightx = 0.0;
		// Rows are added in this order, not in field order: both size rows come before the
		// stretchy, symmetric, largeop, movable-limits and accent rows.
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.maxsizeLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.maxsizeField, c);

		// Dimension choices (min size)
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.minsizeLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.minsizeField, c);

		// Stretchy choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.stretchyLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.stretchyChoice, c);

		// Symmetric choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.symmetricLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.symmetricChoice, c);

		// Largeop choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.largeopLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.largeopChoice, c);

		// movable limits choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.moveableLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.moveablelimitsChoice, c);

		// Accent choices
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(this.accentLabel, c);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(this.accentChoice, c);

		// button panel
		buttonPanel.setLayout(new GridBagLayout());
		c.weightx = 0.0;
		c.weighty = 0.0;
		// A width of 1 puts OK, Apply and Cancel side by side in one row, centred with no fill.
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		buttonPanel.add(okButton, c);
		buttonPanel.add(applyButton, c);
		buttonPanel.add(cancelButton, c);
		// Help ends the row. Its weightx of 1.0 gives it the spare width, and EAST keeps it at the
		// right edge.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		buttonPanel.add(helpButton, c);

		// main window layout
		c.insets = new Insets(6, 4, 2, 4);
		c.weightx = 1.0;
		// weighty 1.0 gives any spare height to the choices panel rather than the buttons.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		contentpane.add(this.choicesPanel, c);
		c.insets = new Insets(2, 4, 4, 4);
		c.weightx = 0.0;
		c.weighty = 0.0;
		// fill is still HORIZONTAL here, so buttonPanel is also widened to the dialog width.
		c.anchor = GridBagConstraints.WEST;
		contentpane.add(this.buttonPanel, c);

		// add item listener
		this.formChoice.addItemListener(this);
		this.stretchyChoice.addItemListener(this);
		this.symmetricChoice.addItemListener(this);
		this.largeopChoice.addItemListener(this);
		this.moveablelimitsChoice.addItemListener(this);
		this.accentChoice.addItemListener(this);

		// add key listener for text fields
		this.lspaceField.addKeyListener(this);
		this.rspaceField.addKeyListener(this);
		this.maxsizeField.addKeyListener(this);
		this.minsizeField.addKeyListener(this);

		// add action listener for text fields
		this.lspaceField.addActionListener(this);
		this.rspaceField.addActionListener(this);
		this.maxsizeField.addActionListener(this);
		this.minsizeField.addActionListener(this);

		// pack the dialog
		this.firstFocusable = this.formChoice;
		this.pack();
		this.setResizable(false);
	}

	/**
	 * Copy values from corresponding dialog controls into the attributes of
	 * the selected operators
	 */
	@Override
	protected void apply() {

		// Until updateProperties has loaded a selection there are no boxes to write. apply then
		// does nothing at all, not even filling empty fields.
		if (sAttribs == null)
			return;

		// Empty fields get their defaults before validation, so an empty field counts as the
		// default rather than as an error; the caret goes to the end of the inserted text. For
		// example, a cleared min size field becomes "1", is validated, and, if it is still "1",
		// removes the attribute in the loop below.
		if (this.lspaceField.getText().length() == 0) {
			this.lspaceField.setText(AUTOMATIC);
			this.lspaceField.setCaretPosition(AUTOMATIC.length());
		}

		if (this.rspaceField.getText().length() == 0) {
			this.rspaceField.setText(AUTOMATIC);
			this.rspaceField.setCaretPosition(AUTOMATIC.length());
		}

		if (this.maxsizeField.getText().length() == 0) {
			this.maxsizeField.setText("infinity");
			this.maxsizeField.setCaretPosition("infinity".length());
		}

		if (this.minsizeField.getText().length() == 0) {
			this.minsizeField.setText("1");
			this.minsizeField.setCaretPosition("1".length());
		}

		// The outcome is also kept in the valid field. On failure validateProperties has already
		// shown an alert and selected the bad field, and no box is changed.
		this.valid = this.validateProperties();
		if (!this.valid)
			return;

		// The same control values are written to every selected box, although updateProperties
		// filled them only from the top box.
		Iterator iter = sAttribs.getOp().iterator();
		while (iter.hasNext()) {

			Box b = (Box) iter.next();

			// Each attribute follows one rule: a non-default value is set under its key, and the
			// default removes the key so the box has no explicit value for it.
			String selectedItem = (String) this.formChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 13, selectedItem);
			else
				b.removeAttributeByKey((short) 13);

			if (!(this.lspaceField).getText().equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 5, this.lspaceField.getText());
			} else
				b.removeAttributeByKey((short) 5);

			if (!(this.rspaceField).getText().equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 6, this.rspaceField.getText());
			} else
				b.removeAttributeByKey((short) 6);

			selectedItem = (String) this.stretchyChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 7, selectedItem);
			else
				b.removeAttributeByKey((short) 7);

			selectedItem = (String) this.symmetricChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 8, selectedItem);
			else
				b.removeAttributeByKey((short) 8);

			// Max size has two defaults: both AUTOMATIC and "infinity" remove the attribute. This
			// matches the "infinity" that updateProperties shows when no value is found.
			if (!(this.maxsizeField).getText().equals(AUTOMATIC)
					&& !(this.maxsizeField).getText().equals("infinity")) {
				b.setAttributeByKey((short) 9, this.maxsizeField.getText());
			} else
				b.removeAttributeByKey((short) 9);

			// Likewise, a min size of "1" removes the attribute. Any other text that passed
			// validation, such as "2em", is stored under the key.
			if (!(this.minsizeField).getText().equals(AUTOMATIC)
					&& !(this.minsizeField).getText().equals("1")) {
				b.setAttributeByKey((short) 10, this.minsizeField.getText());
			} else
				b.removeAttributeByKey((short) 10);

			selectedItem = (String) this.largeopChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 11, selectedItem);
			else
				b.removeAttributeByKey((short) 11);

			selectedItem = (String) this.moveablelimitsChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 12, selectedItem);
			else
				b.removeAttributeByKey((short) 12);

			selectedItem = (String) this.accentChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC))
				b.setAttributeByKey((short) 28, selectedItem);
			else
				b.removeAttributeByKey((short) 28);

		}
		// After writing, the selection is cleared and the equation repainted. Apply is disabled
		// because the controls now match the boxes.
		this.editorPanel.clearSelection();
		editorPanel.repaintEquation();
		this.applyButton.setEnabled(false);
	}

	/**
	 * Loads the controls from the top box of sa only; other selected boxes are not read, yet apply
	 * writes to all of them. highlightAncestry runs before sAttribs is replaced.
	 */
	public void updateProperties(SelectionAttributes sa) {

		this.editorPanel.highlightAncestry();
		this.sAttribs = sa;
		Box top = sAttribs.top;

		// Only an MO top box supplies values; any other box sets every control to its default.
		// Values are read through three getters (getAttributeByKey, getAttributeAsString and
		// getExplicitAttribute), while apply writes them all with setAttributeByKey.
		if (top instanceof MO) {
			String ss;
			ss = top.getAttributeByKey((short) 13);
			// A null or empty value shows AUTOMATIC. Because these combo boxes are not editable,
			// Swing ignores setSelectedItem for a value not in the options array and keeps the
			// previous selection.
			this.formChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getAttributeAsString((short) 5);
			this.lspaceField.setText((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getAttributeAsString((short) 6);
			this.rspaceField.setText((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getExplicitAttribute((short) 7);
			this.stretchyChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getExplicitAttribute((short) 8);
			this.symmetricChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getAttributeAsString((short) 9);
			this.maxsizeField.setText((ss != null && !ss.equals("")) ? ss
					: "infinity");

			ss = top.getAttributeAsString((short) 10);
			this.minsizeField.setText((ss != null && !ss.equals("")) ? ss : "1");

			ss = top.getExplicitAttribute((short) 11);
			this.largeopChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getExplicitAttribute((short) 12);
			this.moveablelimitsChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

			ss = top.getExplicitAttribute((short) 28);
			this.accentChoice.setSelectedItem((ss != null && !ss.equals("")) ? ss
					: AUTOMATIC);

		} else {
			this.formChoice.setSelectedItem(AUTOMATIC);
			this.lspaceField.setText(AUTOMATIC);
			this.rspaceField.setText(AUTOMATIC);
			this.stretchyChoice.setSelectedItem(AUTOMATIC);
			this.symmetricChoice.setSelectedItem(AUTOMATIC);
			this.maxsizeField.setText("infinity");
			this.minsizeField.setText("1");
			this.largeopChoice.setSelectedItem(AUTOMATIC);
			this.moveablelimitsChoice.setSelectedItem(AUTOMATIC);
			this.accentChoice.setSelectedItem(AUTOMATIC);

		}
		// Apply starts disabled after each load, since the controls have just been set from the
		// model.
		this.applyButton.setEnabled(false);
	}

	/**
	 * Validates values of all text fields.
	 */
	@Override
	protected boolean validateProperties() {

		// Checks the four text fields in order and returns false at the first that fails. Each
		// value is lowercased, passed through fixNumbersWithUnitList with that field's key, and
		// written back into the field even if it then fails.
		String value = this.lspaceField.getText().toLowerCase();
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 5);
		this.lspaceField.setText(value);
		// A space value must equal AUTOMATIC or pass isNamedSpace or isNumberWithUnit. The size
		// fields use isNumberWithOptionalUnit instead.
		if (!value.equals(AUTOMATIC) && !BoxUtilities.isNamedSpace(value)
				&& !BoxUtilities.isNumberWithUnit(value)) {
			// Selecting the text and recording the field in invalidInput lets the user retype the
			// failing value right after the alert.
			this.lspaceField.selectAll();
			invalidInput = this.lspaceField;
			this.showAlertMessage(Messages.getString("operator left space"));
			return false;
		}

		value = this.rspaceField.getText().toLowerCase();
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 6);
		this.rspaceField.setText(value);
		if (!value.equals(AUTOMATIC) && !BoxUtilities.isNamedSpace(value)
				&& !BoxUtilities.isNumberWithUnit(value)) {
			this.rspaceField.selectAll();
			invalidInput = this.rspaceField;
			this.showAlertMessage(Messages.getString("operator right space"));
			return false;
		}

		value = this.maxsizeField.getText().toLowerCase();
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 9);
		this.maxsizeField.setText(value);
		// Max size takes "infinity" as its keyword in place of AUTOMATIC, plus the same two checks
		// used for min size.
		if (!value.equals("infinity") && !BoxUtilities.isNamedSpace(value)
				&& !BoxUtilities.isNumberWithOptionalUnit(value)) {
			this.maxsizeField.selectAll();
			invalidInput = this.maxsizeField;
			this.showAlertMessage(Messages.getString("max size"));
			return false;
		}

		value = this.minsizeField.getText().toLowerCase();
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 10);
		this.minsizeField.setText(value);
		// Unlike the other three fields, min size has no keyword exception: it must pass
		// isNamedSpace or isNumberWithOptionalUnit.
		if (!BoxUtilities.isNamedSpace(value)
				&& !BoxUtilities.isNumberWithOptionalUnit(value)) {
			this.minsizeField.selectAll();
			invalidInput = this.minsizeField;
			this.showAlertMessage(Messages.getString("min size"));
			return false;
		}
		return true;
	}
}
