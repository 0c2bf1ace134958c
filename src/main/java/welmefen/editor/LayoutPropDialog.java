/*
 * Edits layout and style attributes of the selected boxes in an equation: display style, script
 * level, foreground and background color on mstyle boxes, accent flags on under and over boxes,
 * and line thickness, bevel and numerator and denominator alignment on fractions. updateProperties
 * loads the controls from a SelectionAttributes set and enables only the controls whose kind of
 * box is selected. apply fills empty fields with defaults, runs validateProperties, and then
 * writes the values back into that set. When a non-default style is chosen and the top box is not
 * already an MStyle, apply wraps it in an MStyle, adding an inner MRow unless top is an MRow. It
 * keeps both wrappers in fields, so a later apply that returns every style to default can unwrap
 * them again.
 */
package welmefen.editor;

import java.awt.Color;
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

import welmefen.app.EEquation;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.ColorDictionary;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MRow;
import welmefen.schema.MStyle;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;

/**
 * sAttribs, editorPanel, equation, the buttons, valid, invalidInput and showAlertMessage are not
 * declared here and come from PropertiesDialog; this class supplies the controls, the apply step
 * and the validation.
 */
public class LayoutPropDialog extends PropertiesDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Option texts are written verbatim as attribute values, because apply stores the selected
	 * item text as it is.
	 */
	private static final String LEFT  = "left";
	private static final String RIGHT = "right";
	private static final String CENTER = "center";
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	private JPanel choicesPanel = new JPanel();

	private JLabel displaystyleLabel = new JLabel(
		Messages.getString("Layout in Display Style"));
	/**
	 * AUTOMATIC is the first entry, so a new combo box shows it. In apply, choosing AUTOMATIC
	 * removes the attribute instead of storing the word.
	 */
	private String[] displayOptions = {AUTOMATIC, TRUE, FALSE};
	private JComboBox displaystyleChoice = new JComboBox(displayOptions);

	private JLabel foregroundLabel = new JLabel(
		Messages.getString("Foreground Color"));
	/**
	 * An empty foreground becomes black in apply before validation, and black, compared without
	 * regard to case, is never stored as an attribute.
	 */
	private JTextField foregroundField = new JTextField(8);

	private JLabel backgroundLabel = new JLabel(
		Messages.getString("Background Color"));
	/**
	 * An empty background becomes white in apply, and white, compared without regard to case, is
	 * removed rather than stored.
	 */
	private JTextField backgroundField = new JTextField(8);

	private JLabel scriptlevelLabel = new JLabel(Messages.getString("Script Level"));
	/**
	 * Only levels 0 to 2 can be picked besides AUTOMATIC, and the chosen text is stored as the
	 * attribute value.
	 */
	private String[] scriptOptions = {AUTOMATIC, "0", "1", "2"};
	private JComboBox scriptlevelChoice = new JComboBox(scriptOptions);

	private JLabel linethicknessLabel = new JLabel(
		Messages.getString("Fraction Line Thickness"));
	/**
	 * Empty text is left empty by apply only when two or more fractions are selected, and there it
	 * means each fraction keeps its own thickness.
	 */
	private JTextField linethicknessField = new JTextField(8);

	private JLabel accentunderLabel = new JLabel(
		Messages.getString("Treat Underscript as Accent"));
	private String[] accentUnderOptions = {AUTOMATIC, TRUE, FALSE};
	private JComboBox accentunderChoice = new JComboBox(accentUnderOptions);

	private JLabel accentLabel = new JLabel(
		Messages.getString("Treat Overscript as Accent"));
	private String[] accentOptions = {AUTOMATIC, TRUE, FALSE};
	private JComboBox accentChoice = new JComboBox(accentOptions);

	private JLabel beveledLabel = new JLabel(Messages.getString("Beveled"));
	private String[] beveledOptions = {AUTOMATIC, TRUE, FALSE};
	private JComboBox beveledChoice = new JComboBox(beveledOptions);

	private JLabel numAlignLabel = new JLabel(Messages.getString("Numerator Alignment"));
	private String[] numAlignOptions = {AUTOMATIC, LEFT, CENTER, RIGHT};
	private JComboBox numAlignChoice = new JComboBox(numAlignOptions);

	private JLabel denomAlignLabel = new JLabel(
		Messages.getString("Denominator Alignment"));
	private String[] denomAlignOptions = {AUTOMATIC, LEFT, CENTER, RIGHT};
	private JComboBox denomAlignChoice = new JComboBox(denomAlignOptions);

	// auxiliary MStyle and MRow wrappers (created if necessary)
	private MStyle wrapper;
	/**
	 * Null when the wrapped top was itself an MRow, so only the MStyle was needed. The unwrap
	 * branch in apply uses this to look one level deeper for the original box.
	 */
	private MRow innerWrapper;

	/**
	 * The two constructors differ only in the owner window passed to the superclass, and both then
	 * build the controls with initUI.
	 */
	public LayoutPropDialog(StyleEditorPanel editor, Frame frame) {
		super(editor, frame);
		initUI();
	}

	public LayoutPropDialog(StyleEditorPanel editor, Dialog dialog) {
		super(editor, dialog);
		initUI();
	}

	/**
	 * Initializes UI
	 */
	private void initUI() {
		// Every label and control pair shares one GridBagConstraints object, so each add first
		// resets insets, weight, anchor, fill and gridwidth. The label takes RELATIVE width with
		// no weight. The control takes REMAINDER with weight 1, which ends the grid row and lets
		// the control take the spare width.
		setTitle(Messages.getString("Layout Properties"));
		setFont(UIConstants.DIALOG_FONT);

		// Sets the layout of the content pane.
		Container contentpane = this.getContentPane();
		contentpane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Sets the layout of choice panel.
		choicesPanel.setLayout(new GridBagLayout());
		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(displaystyleLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(displaystyleChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(scriptlevelLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(scriptlevelChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(foregroundLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(foregroundField, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(backgroundLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(backgroundField, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(linethicknessLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(linethicknessField, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(accentunderLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(accentunderChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(accentLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(accentChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(beveledLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(beveledChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(numAlignLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(numAlignChoice, c);

		c.insets  = new Insets(4, 4, 4, 6);
		c.weightx = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		c.fill      = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		choicesPanel.add(denomAlignLabel, c);
		c.insets  = new Insets(4, 6, 4, 4);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.fill      = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(denomAlignChoice, c);

		// Sets the layout of button panel.
		buttonPanel.setLayout(new GridBagLayout());
		// The three action buttons keep their preferred size. The help button takes the rest of
		// the row and all spare width, anchored east, which pushes it to the right edge.
		c.insets  = new Insets(4, 4, 4, 4);
		c.weightx = 0.0;
		c.gridwidth = 1;
		c.anchor    = GridBagConstraints.CENTER;
		c.fill      = GridBagConstraints.NONE;
		buttonPanel.add(okButton, c);
		buttonPanel.add(applyButton, c);
		buttonPanel.add(cancelButton, c);
		c.weightx = 1.0;
		c.anchor    = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		buttonPanel.add(this.helpButton, c);

		// gridwidth is still REMAINDER from the help button, so the choices panel and the button
		// panel each fill a whole row, one above the other. Only the choices panel gets vertical
		// weight.
		c.insets  = new Insets(6, 4, 2, 4);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill      = GridBagConstraints.HORIZONTAL;
		contentpane.add(choicesPanel, c);
		c.insets  = new Insets(2, 4, 5, 4);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor    = GridBagConstraints.WEST;
		contentpane.add(buttonPanel, c);

		// Combo boxes report through item events and text fields through key and action events,
		// and this dialog is the listener for all of them.
		displaystyleChoice.addItemListener(this);
		scriptlevelChoice.addItemListener(this);
		beveledChoice.addItemListener(this);
		numAlignChoice.addItemListener(this);
		denomAlignChoice.addItemListener(this);
		accentunderChoice.addItemListener(this);
		accentChoice.addItemListener(this);

		foregroundField.addKeyListener(this);
		backgroundField.addKeyListener(this);
		linethicknessField.addKeyListener(this);

		foregroundField.addActionListener(this);
		backgroundField.addActionListener(this);
		linethicknessField.addActionListener(this);

		firstFocusable = displaystyleChoice;

		// pack runs after every control has been added, so the window is sized to the finished
		// grid; that size is then fixed.
		pack();
		setResizable(false);
	}

	/**
	 * Applies this dialog changes to selected box/boxes.
	 */
	@Override
	protected void apply() {
		// Order matters below. Defaults fill the empty fields, validation checks those filled
		// values, the top may move up to an enclosing MStyle, and a wrapper may be added or
		// removed. Only then are attributes written, so the loops over sAttribs see the final
		// tree.
		if (sAttribs.top == null) {
			return;
		}

		//Let's pop in some defaults:
		if (backgroundField.getText().length() == 0) {
			// The caret is moved to the end of the inserted default word.
			backgroundField.setText("white");
			backgroundField.setCaretPosition("white".length());
		}

		if (foregroundField.getText().length() == 0) {
			foregroundField.setText("black");
			foregroundField.setCaretPosition("black".length());
		}

		// With several fractions selected an empty field means their thicknesses differ, and
		// they are left as they are.
		if (linethicknessField.getText().length() == 0 && sAttribs.getFrac().size() < 2) {
			linethicknessField.setText("1");
			linethicknessField.setCaretPosition("1".length());
		}

		// If changes to this dialog is invalid, just return and nothing happens.
		valid = validateProperties();
		if (!valid) {
			return;
		}

		// If the top selected box is the only child of an mstyle (directly or
		// through a single-child mrow), use that mstyle as the new top.
		Box top = sAttribs.top;
		Box parent = top.getParent();
		// Example: top sits alone in an MRow, and that MRow sits alone in an MStyle, so the MStyle
		// becomes top and joins the row set. This is also how a wrapper added by an earlier apply
		// becomes top again, which the unwrap branch below relies on. The local variables top and
		// parent keep the values read before this step.
		if (parent != null && parent.getNumChildren() == 1) {
			String parentClassName = parent.getClass().getName();
			if (parentClassName.equals("welmefen.schema.MStyle")) {
				parent.setReverseVideo(top.isReverseVideo());
				sAttribs.addRow(parent);
				sAttribs.top = parent;
			} else if (parentClassName.equals("welmefen.schema.MRow")) {
				Box gparent = parent.getParent();
				if (gparent != null && gparent.getNumChildren() == 1) {
					if (gparent.getClass().getName().equals("welmefen.schema.MStyle")) {
						gparent.setReverseVideo(top.isReverseVideo());
						sAttribs.addRow(gparent);
						sAttribs.top = gparent;
					}
				}
			}
		}

		// Add auxiliary MStyle and MRow wrappers when style attributes are set,
		// or remove a previously added wrapper when they are all back to defaults.
		// This is done before setting the attributes so the wrapper is included.
		if ((backgroundField.getText().length() > 0 &&
			!backgroundField.getText().toLowerCase().equals("white")) ||
			(foregroundField.getText().length() > 0 &&
			!foregroundField.getText().toLowerCase().equals("black")) ||
			!((String) scriptlevelChoice.getSelectedItem()).equals(AUTOMATIC) ||
			!((String) displaystyleChoice.getSelectedItem()).equals(AUTOMATIC))
		{
			// A promoted top is already an MStyle and skips this step. Here top and parent still
			// refer to the box first selected and its parent.
			if (sAttribs.top != null &&
				!sAttribs.top.getClass().getName().equals("welmefen.schema.MStyle"))
			{
				// create an auxiliary MStyle wrapper
				wrapper = new MStyle(parent);

				// An MRow top goes straight into the new MStyle, and any other box first goes into
				// a new MRow inside it. setChild puts the wrapper in the parent slot that top
				// held, found by top's box ID.
				if (top.getClass().getName().equals("welmefen.schema.MRow")) {
					parent.setChild(wrapper, top.getBoxID());
					wrapper.addChild(top);
					innerWrapper = null;
				} else {
					// create an auxiliary MRow wrapper
					innerWrapper = new MRow(wrapper);
					wrapper.addChild(innerWrapper);
					parent.setChild(wrapper, top.getBoxID());
					innerWrapper.addChild(top);
				}

				// The wrappers copy top's reverse-video flag, as the promoted MStyle does above.
				wrapper.setReverseVideo(top.isReverseVideo());

				if (innerWrapper != null){
					innerWrapper.setReverseVideo(top.isReverseVideo());
				}

				// sAttribs.top stays on the original box, but adding the wrapper to the row set
				// lets the style loop below reach it.
				sAttribs.addRow(wrapper);
				editorPanel.updateAncestry();
			}
		} else if (wrapper != null && sAttribs.top == wrapper) {
			// The original box is the child of wrapper, or of innerWrapper when both were added.
			// It goes back into wrapper's slot and becomes top, and the cursor moves to it because
			// neither wrapper stays in the tree.
			int boxID = wrapper.getBoxID();
			Box core = wrapper.getChild(0);

			if (innerWrapper != null) {
				core = innerWrapper.getChild(0);
			}

			wrapper.getParent().setChild(core, boxID);
			sAttribs.top = core;

			EEquation eq = (EEquation) editorPanel.getMathMLDocument();
			eq.getECursor().setBox(core);
			editorPanel.updateAncestry();
		}

		// isStyleWrapper skips boxes in the row set that are not MStyles, and any MStyle lying
		// inside another selected row box.
		for (Box b : sAttribs.getRow()) {
			// Style properties are only set on the outermost selected mstyles.
			if (isStyleWrapper(b)) {
				// Default 'white' and 'black' colors are not stored as attributes
				if (backgroundField.getText().length() > 0 &&
					!backgroundField.getText().toLowerCase().equals("white"))
				{
					// The text is stored as typed, not lowercased; only the comparison with white
					// ignores case.
					b.setAttributeByKey((short) 81,
							backgroundField.getText());
				} else {
					// When the attribute is dropped from the first child of its view's root, the
					// view's own background is reset to white as well; the foreground branch below
					// does the same with black.
					b.removeAttributeByKey((short) 81);
					if (b == b.my_view.root.getChild(0)) {
						b.my_view.initBG(Color.white);
					}
				}

				if (foregroundField.getText().length() > 0 &&
					!foregroundField.getText().toLowerCase().equals("black"))
				{
					b.setAttributeByKey((short) 80, foregroundField.getText());
				} else {
					b.removeAttributeByKey((short) 80);
					if (b == b.my_view.root.getChild(0)) {
						b.my_view.initFG(Color.black);
					}
				}

				// AUTOMATIC removes the attribute instead of storing the word, and every combo box
				// below follows the same rule.
				String selectedItem = (String) scriptlevelChoice.getSelectedItem();
				if (!selectedItem.equals(AUTOMATIC)) {
					b.setAttributeByKey((short) 20, selectedItem);
				} else {
					b.removeAttributeByKey((short) 20);
				}

				selectedItem = (String) displaystyleChoice.getSelectedItem();
				if (!selectedItem.equals(AUTOMATIC)) {
					b.setAttributeByKey((short) 21, selectedItem);
				} else {
					b.removeAttributeByKey((short) 21);
				}
			}
		}

		// One choice is written to every selected under box. With several selected the dialog
		// showed AUTOMATIC, so applying unchanged removes the attribute from all of them; the over
		// and fraction loops behave the same way.
		for (Box b : sAttribs.getUnder()) {
			String selectedItem = (String) accentunderChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 27, selectedItem);
			} else {
				b.removeAttributeByKey((short) 27);
			}
		}

		for (Box b : sAttribs.getOver()) {
			String selectedItem = (String) accentChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 28, selectedItem);
			} else {
				b.removeAttributeByKey((short) 28);
			}
		}

		// With several fractions selected the field shows empty, and an empty field leaves each
		// fraction's thickness as it is.
		for (Box b : sAttribs.getFrac()) {
			// Example: text 2px is stored, text 1 removes the attribute, and empty text leaves the
			// thickness untouched while bevel and alignments are still written.
			if (linethicknessField.getText().length() > 0 &&
				!linethicknessField.getText().equals("1"))
			{
				b.setAttributeByKey((short) 24,
						linethicknessField.getText());
			} else if (linethicknessField.getText().length() > 0) {
				b.removeAttributeByKey((short) 24);
			}

			String selectedItem = (String) beveledChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 86, selectedItem);
			} else {
				b.removeAttributeByKey((short) 86);
			}

			selectedItem = (String) numAlignChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 84, selectedItem);
			} else {
				b.removeAttributeByKey((short) 84);
			}

			selectedItem = (String) denomAlignChoice.getSelectedItem();
			if (!selectedItem.equals(AUTOMATIC)) {
				b.setAttributeByKey((short) 85, selectedItem);
			} else {
				b.removeAttributeByKey((short) 85);
			}
		}

		// The apply button is disabled at the end, as updateProperties also does after loading.
		editorPanel.clearSelection(); 	//clear selection and caret
		editorPanel.repaintEquation();  //always want to repaint the equation

		applyButton.setEnabled(false);
	}

	/**
	 * Updates this dialog with properties of current selected boxes.
	 */
	public void updateProperties(SelectionAttributes sa) {
		// The set sa replaces sAttribs and is the one apply later writes to. With no top box and
		// an equation that cannot be selected, the first child of the equation root is read
		// instead, so the style fields show its values.
		editorPanel.highlightAncestry();

		//Update properties.
		sAttribs = sa;
		Box top = sAttribs.top;
		if (top == null && !EquationUtilities.isEquationSelectable(editorPanel.getMathMLDocument())) {
			top = equation.root.getChild(0);
		}

		Box mrow=null;
		String value;

		if (top != null && top.kind == 6) {
			mrow = top;
		}

		if (top != null) {
			// Background is read through getDeprecatedAttributePair, with the key apply writes to
			// as the second argument. A missing or empty value shows INHERITED, not white;
			// foreground below is read the same way.
			value = top.getDeprecatedAttributePair(
				(short) 17, (short) 81);
			if (value == null || value.length() == 0) {
				value = INHERITED;
			}
			backgroundField.setText(value);

			value = top.getDeprecatedAttributePair(
				(short) 4, (short) 80);
			if (value == null || value.length() == 0) {
				value = INHERITED;
			}
			foregroundField.setText(value);

			// A missing or empty value shows AUTOMATIC, and display style below does the same.
			value = top.getAttributeByKey((short) 20);
			if (value == null || value.length() == 0) {
				value = AUTOMATIC;
			}

			scriptlevelChoice.setSelectedItem(value);

			value = top.getAttributeByKey((short) 21);
			if (value == null || value.length() == 0) {
				value = AUTOMATIC;
			}

			displaystyleChoice.setSelectedItem(value);
		}

		// One selected fraction shows its own thickness. Two or more show an empty field, which
		// apply and validateProperties accept as keep as is; for example, fractions at 2px and 3px
		// give an empty field.
		if (sAttribs.hasFrac) {
			linethicknessField.setEnabled(true);
			linethicknessLabel.setEnabled(true);

			mrow = null; // last selected fraction box
			int count=0; // number of selected fraction boxes
			for (Box b : sAttribs.getFrac()) {
				mrow = b;
				count++;
			}

			// 1 means only one fraction selected
			if (count == 1 && mrow != null) {
				linethicknessField.setText(mrow.getAttributeAsString((short) 24));
			}
			else {
				linethicknessField.setText("");
			}
		} else {
			// Without fractions the field is disabled and set to 1, so the default fill and
			// validation in apply see a non-empty value, and the fraction loop has no boxes to
			// write.
			linethicknessField.setEnabled(false);
			linethicknessLabel.setEnabled(false);
			linethicknessField.setText("1");
		}

		// Each of these combo boxes is disabled and shows AUTOMATIC when no matching box is
		// selected. It shows the box's value when exactly one is selected, and AUTOMATIC when
		// there are several.
		setSelectedItem(beveledLabel, beveledChoice, (short) 86,
				sAttribs.hasFrac, AUTOMATIC);
		setSelectedItem(numAlignLabel, numAlignChoice, (short) 84,
				sAttribs.hasFrac, AUTOMATIC);
		setSelectedItem(denomAlignLabel, denomAlignChoice, (short) 85,
				sAttribs.hasFrac, AUTOMATIC);
		setSelectedItem(accentunderLabel, accentunderChoice, (short) 27,
				sAttribs.hasUnder, AUTOMATIC);
		setSelectedItem(accentLabel, accentChoice, (short) 28,
				sAttribs.hasOver, AUTOMATIC);
		applyButton.setEnabled(false);
	}

	/**
	 * Sets the selected item in key/combo box pair based on boolean switch and
	 * selected boxes attribute value pair belonging to key.
	 */
	private void setSelectedItem(JLabel label, JComboBox choice, short key,
		boolean enabled, String defaultEnabledValue)
	{
		// The key decides which selected set is counted: 27 uses under boxes, 28 over boxes, and
		// 84, 85 and 86 fractions. Only the last box seen and the count are kept, so with two or
		// more boxes the combo shows AUTOMATIC even when they all agree.
		if (enabled) {
			Box mrow=null;     // last selected box of the matching kind
			int count=0;        // number of selected boxes of the matching kind

			Iterator<Box> it = null;
			if (key == 27) {
				it = sAttribs.getUnder().iterator();
			} else if (key == 28) {
				it = sAttribs.getOver().iterator();
			} else if (key == 86 ||
				key == 84 ||
				key == 85)
			{
				it = sAttribs.getFrac().iterator();
			}

			while(it.hasNext()) {
				mrow = it.next();
				count++;
			}

			// 1 means only one box selected
			if (count == 1 && mrow != null) {
				String currentValue = mrow.getAttributeByKey(key);
				// If attribute doesn't exist, select automatic.
				choice.setSelectedItem(currentValue == null ? AUTOMATIC : currentValue);
			} else {
				choice.setSelectedItem(AUTOMATIC);
			}
		} else {
			choice.setSelectedItem(defaultEnabledValue);
		}

		// Label and combo box are enabled together, following the flag the caller passes.
		label.setEnabled(enabled);
		choice.setEnabled(enabled);
	}

	/**
	 * Returns whether candidate is an mstyle that has no other selected row box
	 * among its ancestors.
	 *
	 * @param candidate Candidate mstyle box.
	 * @return True if candidate is an mstyle without a selected row ancestor.
	 */
	private boolean isStyleWrapper(Box candidate) {
		// Example: the row set holds MStyle A and MStyle B, with A an ancestor of B. For B the
		// loop finds A and returns false, while for A no other selected box is above it, so it
		// returns true. The candidate itself is skipped because isAncestorOf counts a box as its
		// own ancestor.
		if (candidate instanceof MStyle) {
			for (Box testBox : sAttribs.getRow()) {
				if (testBox != candidate && isAncestorOf(testBox, candidate)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns whether potentialAncestor is testBox itself or one of its ancestors.
	 *
	 * @param potentialAncestor Potential box ancestor.
	 * @param testBox Test box.
	 * @return True if potentialAncestor is testBox or an ancestor of testBox.
	 */
	private boolean isAncestorOf(Box potentialAncestor, Box testBox) {
		// Moves up one parent per call until it reaches potentialAncestor or a box with no parent,
		// so the recursion is as deep as the distance from testBox to the root.
		if (testBox == potentialAncestor) {
			return true;
		}
		if (testBox.getParent() != null) {
			return isAncestorOf(potentialAncestor, testBox.getParent());
		} else {
			return false;
		}
	}

	@Override
	protected boolean validateProperties() {
		// Colors are checked in lowercase through ColorDictionary.resolveColor. The first field
		// that fails is selected, stored in invalidInput and reported, and fields after it are not
		// checked.
		String value = backgroundField.getText().toLowerCase();
		if (ColorDictionary.resolveColor(value) == null) {
			backgroundField.selectAll();
			invalidInput = backgroundField;
			showAlertMessage(Messages.getString("background color"));
			return false;
		}

		value = foregroundField.getText().toLowerCase();
		if (ColorDictionary.resolveColor(value) == null) {
			foregroundField.selectAll();
			invalidInput = foregroundField;
			showAlertMessage(Messages.getString("foreground color"));
			return false;
		}

		value = linethicknessField.getText().toLowerCase();
		// The thickness text is normalized and written back to the field before the check, so what
		// is accepted and stored is the normalized form. Accepted values are thin, medium, thick
		// or a number with an optional unit, or empty for several fractions.
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 24);
		linethicknessField.setText(value);
		// A failure leaves the normalized text in the field and selected, not what was typed.
		if (value.length() > 0 && !value.equals("thin") && !value.equals("medium") &&
			!value.equals("thick") && !BoxUtilities.isNumberWithOptionalUnit(value))
		{
			linethicknessField.selectAll();
			invalidInput = linethicknessField;
			showAlertMessage(Messages.getString("fraction line thickness"));
			return false;
		}

		return true;
	}
}
