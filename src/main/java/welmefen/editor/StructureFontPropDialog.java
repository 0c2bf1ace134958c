/*
 * Shows and edits the font settings (predefined variant or custom style, size, color and
 * background) of the current selection in a structure editor. updateProperties reads explicit
 * attributes from the selection's top box or its tokens into the controls, and apply writes the
 * controls back. Apply writes either onto one style wrapper around the top box or onto each text
 * and operator token. itemStateChanged keeps the two radio groups and the two combo boxes
 * consistent. It shares the checkboxClicked flag with updateProperties so that a reload started by
 * a radio click keeps the user's choice. initUI calls the overridable hooks
 * isCustomStylesAvailable and addSystemFonts before it builds the layout.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.ColorDictionary;
import welmefen.constants.UIConstants;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MStyle;
import welmefen.util.BoxUtilities;

public class StructureFontPropDialog extends PropertiesDialog {
	private static final long serialVersionUID = 1L;
	private JPanel choicesPanel = new JPanel();
	private JLabel fontvariantLabel = new JLabel(Messages.getString("Font Variant"));
	private JRadioButton usePredefined = new JRadioButton(Messages.getString("Predefined styles"), true);
	private JRadioButton useCustom = new JRadioButton(Messages.getString("Custom styles"), false);
	/**
	 * Labels for the predefined list, with INHERITED first; updateProperties maps hyphenated
	 * attribute values such as "bold-italic" onto these spaced labels, and apply turns a label
	 * back into an attribute value through StylesManager.convertLabelToAttr.
	 */
	private String[] fontVariants = {INHERITED, "normal", "bold", "italic", "bold italic",
			"fraktur", "script", "double struck",
			"sans serif", "sans serif bold",
			"sans serif italic", "sans serif bold italic", "monospace"};	
	JComboBox fontvariantChoice = new JComboBox<>(fontVariants);
	/**
	 * When custom styles are available this holds SELECT, ADD_STYLES and SEPARATOR at indexes 0 to
	 * 2, then the style labels; apply and itemStateChanged treat those three entries as
	 * placeholders, not styles.
	 */
	private JComboBox fontstyleChoice = new JComboBox<>();
	private JLabel fontsizeLabel = new JLabel(Messages.getString("Font Size"));
	private JTextField fontsizeField = new JTextField(8);
	private JLabel fontcolorLabel = new JLabel(Messages.getString("Font Color"));
	private JTextField fontcolorField = new JTextField(8);
	private JLabel backgroundLabel = new JLabel(Messages.getString("Font Background"));
	private JTextField backgroundField = new JTextField(8);
	/**
	 * These two radios choose the target of apply: one style wrapper for the whole expression, or
	 * each token separately.
	 */
	private JRadioButton setAsDefaults = new JRadioButton(Messages.getString("Set as defaults for selected expression"), false);
	private JRadioButton toEachToken = new JRadioButton(Messages.getString("Apply to each token element in selection"), true);

	/**
	 * Placeholder entries are recognised by equals against these strings, so a real style label
	 * equal to one of them would be treated as a placeholder.
	 */
	private static final String SELECT = Messages.getString("Select");
	private static final String ADD_STYLES = Messages.getString("Add new...");
	protected static final String SEPARATOR = "------------------";

	/**
	 * Fixed once in initUI; decides whether the radio panel with the style list is built at all.
	 */
	private boolean customStylesUsed;
	private ManageFontStylesDialog stylesDialog;
	
	// ugly hack - find another way to ignore choice and checkbox events
	private boolean checkboxClicked = false;

	public StructureFontPropDialog(StructureEditorPanel ep, Frame owner) {
		super(ep, owner);
		initUI();
	}
	
	public StructureFontPropDialog(StructureEditorPanel ep, Dialog owner) {
		super(ep, owner);
		initUI();
	}
	
	private void initUI() {
	    // Created before the combos are filled; itemStateChanged centres and shows it when the
	    // ADD_STYLES entry is picked.
	    stylesDialog = new ManageFontStylesDialog((StructureEditorPanel)editorPanel, this);

	    // Overridable hook called during construction, so a subclass override runs before that
	    // subclass's own field initialisers.
	    customStylesUsed = isCustomStylesAvailable();

	    setTitle(Messages.getString("Font Properties"));
	    setFont(UIConstants.DIALOG_FONT);

	    Container contentpane = getContentPane();
	    contentpane.setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();

	    //create and add the choices panel
	    ButtonGroup group1 = new ButtonGroup();
	    group1.add(usePredefined);
	    group1.add(useCustom);

	    ButtonGroup group2 = new ButtonGroup();
	    group2.add(setAsDefaults);
	    group2.add(toEachToken);

	    try {
		// Hook that does nothing here; a subclass can use it, for example with addFontVariant, to
		// extend the variant list before the custom style labels are added.
		addSystemFonts();
		
		// SELECT must stay at index 0, because itemStateChanged returns to it with
		// setSelectedIndex(0) when the separator is picked.
		if (customStylesUsed) {
		    fontstyleChoice.addItem(SELECT);
		    fontstyleChoice.addItem(ADD_STYLES);
		    fontstyleChoice.addItem(SEPARATOR);
		    for (String nextLabel : StylesManager.getFontLabels()) {
			fontstyleChoice.addItem(nextLabel);
		    }
		}
	    }
	    catch (NullPointerException e) {}

	    choicesPanel.setLayout(new GridBagLayout());

	    //add radio and choice selectors
	    if (customStylesUsed) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEtchedBorder());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(6, 0, 3, 10);
		gbc.anchor = GridBagConstraints.WEST;
		p.add(usePredefined, gbc);

		gbc.insets = new Insets(6, 10, 3, 5);
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(fontvariantChoice, gbc);

		gbc.insets = new Insets(3, 0, 6, 10);
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		p.add(useCustom, gbc);

		gbc.insets = new Insets(3, 10, 6, 5);
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		fontstyleChoice.setEnabled(false);
		p.add(fontstyleChoice, gbc);

		c.insets = new Insets(10, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		choicesPanel.add(p, c);
	    } else {
		c.insets = new Insets(6, 0, 2, 10);
		c.anchor = GridBagConstraints.WEST;
		choicesPanel.add(fontvariantLabel, c);

		c.insets = new Insets(6, 10, 2, 0);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		choicesPanel.add(fontvariantChoice, c);
	    }

	    // A RELATIVE label followed by a REMAINDER field puts each label and field pair on one
	    // row, with only the field taking extra width.
	    c.insets = new Insets(6, 0, 2, 10);
	    c.weightx = 0.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = GridBagConstraints.RELATIVE;
	    choicesPanel.add(fontsizeLabel, c);

	    c.insets = new Insets(6, 10, 2, 0);
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    choicesPanel.add(fontsizeField, c);

	    c.insets = new Insets(2, 0, 2, 10);
	    c.weightx = 0.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = GridBagConstraints.RELATIVE;
	    choicesPanel.add(fontcolorLabel, c);

	    c.insets = new Insets(2, 10, 2, 0);
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    choicesPanel.add(fontcolorField, c);

	    c.insets = new Insets(2, 0, 2, 10);
	    c.weightx = 0.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = GridBagConstraints.RELATIVE;
	    choicesPanel.add(backgroundLabel, c);

	    c.insets = new Insets(2, 10, 6, 0);
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    choicesPanel.add(backgroundField, c);

	    // Each target radio takes a full row of its own.
	    c.insets = new Insets(6, 0, 1, 10);
	    c.anchor = GridBagConstraints.WEST;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    choicesPanel.add(toEachToken, c);

	    c.insets = new Insets(1, 0, 6, 10);
	    choicesPanel.add(setAsDefaults, c);

	    c.insets = new Insets(0, 6, 0, 6);
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    contentpane.add(choicesPanel, c);

	    //create the buttons panel
	    buttonPanel.setLayout(new GridBagLayout());
	    c.insets = new Insets(3, 0, 6, 3);
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.CENTER;
	    c.fill = GridBagConstraints.NONE;
	    buttonPanel.add(okButton, c);

	    c.insets = new Insets(3, 3, 6, 3);
	    buttonPanel.add(applyButton, c);
	    buttonPanel.add(cancelButton, c);

	    c.insets = new Insets(3, 3, 6, 0);
	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    buttonPanel.add(helpButton, c);

	    c.insets = new Insets(0, 6, 0, 6);
	    c.weightx = 0.0;
	    c.weighty = 0.0;
	    c.anchor = GridBagConstraints.WEST;
	    contentpane.add(buttonPanel, c);
	    
	    // Listeners are added only after the combos are filled, so the selection changes caused by
	    // addItem above never reach itemStateChanged.
	    setAsDefaults.addItemListener(this);
	    toEachToken.addItemListener(this);
	    usePredefined.addItemListener(this);
	    fontvariantChoice.addItemListener(this);
	    useCustom.addItemListener(this);
	    fontstyleChoice.addItemListener(this);
	    fontsizeField.addKeyListener(this);
	    fontcolorField.addKeyListener(this);
	    backgroundField.addKeyListener(this);
	    fontsizeField.addActionListener(this);
	    fontcolorField.addActionListener(this);
	    backgroundField.addActionListener(this);
	    firstFocusable = fontvariantChoice;
		
	    pack();
	    setResizable(false);		
	}
	
	/**
	 * Returns true here; a subclass returning false gets the plain layout with no style list.
	 */
	protected boolean isCustomStylesAvailable() {
		return true;
	}
	
	protected void addSystemFonts() {}

	@Override
	protected void apply() {
		// No selection, so there is nothing to write to.
		if( sAttribs.top == null ) { return; }

		// setAsDefaults only counts while enabled, which updateProperties allows only for a single
		// top box.
		boolean useDefState = setAsDefaults.isEnabled() && setAsDefaults.isSelected();
		boolean usePreState = usePredefined.isSelected();
		boolean isMathVariant = false;
		String vval;
		if( usePreState )
		{
			// Predefined path: the chosen label must convert to an attribute value, or apply stops
			// without changes.
			vval = (String) fontvariantChoice.getSelectedItem();
			if( vval.equals( SEPARATOR)) {
				return;
			}
			
			vval = StylesManager.convertLabelToAttr( vval );
			if( vval == null ) {
				return;
			}

			isMathVariant = true;
		}
		else
		{
			// Custom path: SELECT means nothing was chosen, while the other placeholders become
			// INHERITED and so clear the style.
			vval = (String) fontstyleChoice.getSelectedItem();
			if( vval.equals( SELECT ) ) {
				return;
			}
			if( vval.equals( SEPARATOR) || vval.equals( ADD_STYLES)) {
				vval = INHERITED;
			}
		}
		// Empty fields become INHERITED, with the caret at the end, so validation accepts them and
		// the attribute is written as inherited.
		if( fontsizeField.getText().trim().length() == 0 )
		{
			fontsizeField.setText( INHERITED );
			fontsizeField.setCaretPosition( INHERITED.length() );
		}
		if( fontcolorField.getText().trim().length() == 0 )
		{
			fontcolorField.setText( INHERITED );
			fontcolorField.setCaretPosition( INHERITED.length() );
		}
		if( backgroundField.getText().trim().length() == 0 )
		{
			backgroundField.setText( INHERITED );
			backgroundField.setCaretPosition( INHERITED.length() );
		}
		// On failure validateProperties has already alerted and selected the bad field; the tree
		// is left untouched and Apply stays off until the next edit.
		valid = validateProperties();
		if (!valid) {
			applyButton.setEnabled(false);

			return;
		}

		// Finds or makes one MStyle to carry the defaults: the top itself, its parent when that
		// MStyle wraps only this box, or else a new MStyle put in the top's place. The exact class
		// name is compared, so subclasses of MStyle do not match.
		if( useDefState )
		{
			MStyle stylewrapper = null;
			Box top = sAttribs.top;
			if( top.getClass().getName().equals( "welmefen.schema.MStyle" ) )
			{
				stylewrapper = (MStyle) top;
			}
			else
			{
				if( top.getParent().getClass().getName().equals( "welmefen.schema.MStyle" ) && top.getParent().getNumChildren() == 1 )
				{
					stylewrapper = (MStyle) top.getParent();
				}
				else
				{
					// The slot id is read before reparenting so the new wrapper can take the top's
					// former position in the parent; updateAncestry then refreshes the editor's
					// view of the tree.
					int id = top.getBoxID();
					Box parent = top.getParent();
					stylewrapper = new MStyle( parent );
					stylewrapper.addChild( top );
					parent.setChild( stylewrapper, id );
					editorPanel.updateAncestry();
				}
			}
			if( stylewrapper != null )
			{
				// User data on the wrapper and on every descendant is reset before any attribute
				// is set.
				resetAllUdata( stylewrapper );
				// Exactly one of the three font keys is set and the other two are removed, so the
				// box keeps only one font source.
				if( usePreState )
				{
					if( isMathVariant )
					{
						stylewrapper.removeAttributeByKey( (short) 3 ); // fontfamily
						stylewrapper.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( stylewrapper, (short) 83, vval ); // mathvariant=
					}
					else
					{
						stylewrapper.removeAttributeByKey( (short) 83 ); // mathvariant=
						stylewrapper.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( stylewrapper, (short) 3, vval ); // fontfamily
					}

				}
				else
				{
					stylewrapper.removeAttributeByKey( (short) 83 ); // mathvariant=
					stylewrapper.removeAttributeByKey( (short) 3 ); // fontfamily
					checkUpdate( stylewrapper, (short) 64, vval ); // fontstyle
				}
				checkUpdate( stylewrapper, (short) 82, fontsizeField.getText() ); // fontsize
				checkUpdate( stylewrapper, (short) 80, fontcolorField.getText() ); // color
				checkUpdate( stylewrapper, (short) 81, backgroundField.getText() ); // background
				// Pointing top at the wrapper makes a later apply find an MStyle at once instead
				// of wrapping a second time.
				sAttribs.top = stylewrapper;
			}
		}
		else
		{
			// Per-token path: text tokens also get their user data reset, while operator tokens
			// below only get the attribute changes.
			for( Box b : sAttribs.getText() ) {
				resetUdata( b );
				if( usePreState )
				{
					if( isMathVariant )
					{
						b.removeAttributeByKey( (short) 3 ); // fontfamily
						b.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( b, (short) 83, vval ); // mathvariant=
					}
					else
					{
						b.removeAttributeByKey( (short) 83 ); // mathvariant=
						b.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( b, (short) 3, vval ); // fontfamily
					}

				}
				else
				{
					b.removeAttributeByKey( (short) 83 ); // mathvariant=
					b.removeAttributeByKey( (short) 3 ); // fontfamily
					checkUpdate( b, (short) 64, vval ); // fontstyle
				}
				checkUpdate( b, (short) 82, fontsizeField.getText() ); // fontsize
				checkUpdate( b, (short) 80, fontcolorField.getText() ); // color
				checkUpdate( b, (short) 81, backgroundField.getText() ); // background
			}
			for( Box b : sAttribs.getOp() ) {
				if( usePreState )
				{
					if( isMathVariant )
					{
						b.removeAttributeByKey( (short) 3 ); // fontfamily
						b.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( b, (short) 83, vval ); // mathvariant=
					}
					else
					{
						b.removeAttributeByKey( (short) 83 ); // mathvariant=
						b.removeAttributeByKey( (short) 64 ); // fontstyle
						checkUpdate( b, (short) 3, vval ); // fontfamily
					}

				}
				else
				{
					b.removeAttributeByKey( (short) 83 ); // mathvariant=
					b.removeAttributeByKey( (short) 3 ); // fontfamily
					checkUpdate( b, (short) 64, vval ); // fontstyle
				}
				checkUpdate( b, (short) 82, fontsizeField.getText() ); // fontsize
				checkUpdate( b, (short) 80, fontcolorField.getText() ); // color
				checkUpdate( b, (short) 81, backgroundField.getText() ); // background
			}
		}

		// Changes are shown by clearing the selection and repainting; Apply stays off until the
		// next edit.
		editorPanel.clearSelection();
		editorPanel.forceRepaintEquation();
		applyButton.setEnabled(false);
	}

	/**
	 * Loads the controls from a selection. With a single source (one style wrapper or one token)
	 * its values are shown directly. Otherwise the values are merged across all tokens, and any
	 * field where the tokens differ is shown blank.
	 */
	public void updateProperties(SelectionAttributes sa) {		
		sAttribs = sa;

		Box top = sAttribs.top;

		if( top == null ) { return; }

		// Highlights the selection's ancestry in the editor while the dialog reflects it.
		editorPanel.highlightAncestry();

		if (sAttribs.hasSingleTop()) {
			setAsDefaults.setEnabled(true);
		}
		else {
			setAsDefaults.setEnabled(false);
		}
		
		// got here by changing a radio button explicitly
		if( checkboxClicked ) 
			checkboxClicked = false;
		// got here by selecting a box
		else if( top.kind == 6 )
			setAsDefaults.setSelected( true );
		else
			toEachToken.setSelected( true );

		// we either have only one token, or an mstyle from checkbox
		if( (top.kind == 6 && setAsDefaults.isSelected()) || (top.type == 2 && sAttribs.getNumTokens() == 1) )
		{
			boolean isMathVariant = true;
			String vval;

			// mathvariant wins; fontstyle is used only when it names an entry of the style combo,
			// otherwise the variant is INHERITED. Example: "bold-sans-serif" becomes "sans serif
			// bold"; values not listed, such as "bold", pass through as they are.
			vval = top.getExplicitAttribute((short) 83); // mathvariant
			if( vval == null || vval.equals( "" ))
			{
				String tmpstyle = top.getExplicitAttribute((short) 64); // fontstyle
				if( tmpstyle != null && !tmpstyle.equals( "" ) && isInChoice( tmpstyle, fontstyleChoice ) )
				{
					vval = tmpstyle;
					isMathVariant = false;
				}
				else
				{
					vval = INHERITED;
				}
			}
			else
			{
				if( vval.equals( "bold-italic" ) )
				{
					vval = "bold italic";
				}
				else
				if( vval.equals( "double-struck" ) )
				{
					vval = "double struck";
				}
				else
				if( vval.equals( "sans-serif" ) )
				{
					vval = "sans serif";
				}
				else
				if( vval.equals( "sans-serif-bold" ) || vval.equals( "bold-sans-serif" ) )
				{
					vval = "sans serif bold";
				}
				else
				if( vval.equals( "sans-serif-italic" ) )
				{
					vval = "sans serif italic";
				}
				else
				if( vval.equals( "sans-serif-bold-italic" ) )
				{
					vval = "sans serif bold italic";
				}
			}
			if( isMathVariant )
			{
				fontvariantChoice.setSelectedItem( vval );
			}
			else
			{
				fontstyleChoice.setSelectedItem( vval );
			}
			// Setting the radios here fires itemStateChanged, which is why Apply is turned off
			// again at the end of this method.
			toggleFontChoices( isMathVariant );

			// A missing or empty attribute is shown as INHERITED.
			String sval = top.getExplicitAttribute((short) 82); // fontsize
			if (sval == null || "".equals(sval))
				sval = INHERITED;
			fontsizeField.setText(sval);

			sval = top.getExplicitAttribute((short) 80); // color
			if (sval == null || "".equals(sval))
				sval = INHERITED;
			fontcolorField.setText(sval);

			sval = top.getExplicitAttribute((short) 81); // background
			if (sval == null || "".equals(sval))
				sval = INHERITED;
			backgroundField.setText(sval);
		}
		else
		{
			// In each aggregate, null means no token read yet and "" means the tokens disagree;
			// once an aggregate is "", its attribute is no longer read.
			String variantValue = null;
			String sizeValue = null;
			String colorValue = null;
			String bgValue = null;
			String value = null;
			boolean isMathVariant = true;

			List<Box>[] tokens = sAttribs.getTokens();
			for( int i = 0; i < tokens.length; i++ ) {
				for( Box b : tokens[i] ) {

					if (variantValue == null || variantValue.length() > 0) {
						value = b.getExplicitAttribute((short) 83); // mathvariant
						if( value != null ) {
							value = toVariantLabel( value );
						}
						if( value == null || value.length() == 0 ) {
							String tmpstyle = b.getExplicitAttribute((short) 64); // fontstyle
							if( tmpstyle != null && !tmpstyle.equals( "" ) && isInChoice( tmpstyle, fontstyleChoice ) )
							{
								value = tmpstyle;
								isMathVariant = false;
							}
							else
							{
								value = INHERITED;
								isMathVariant = true;
							}
						}
						
						if (variantValue == null) {
							variantValue = value;
						}
						else if (!variantValue.equals(value)) {
							// A disagreement shows a blank in the predefined combo, even if the
							// tokens used custom styles.
							isMathVariant = true;
							variantValue = "";
						}
					}

					if (sizeValue == null || sizeValue.length() > 0) {
						value = b.getExplicitAttribute((short) 82); // fontsize
						if (value == null || value.length() == 0) {
							// Example: sizes "12pt" on one token and none on the next give "12pt"
							// then INHERITED, so sizeValue becomes "".
							value = INHERITED;
						}
						if (sizeValue == null)
							sizeValue = value;
						else if (!sizeValue.equals(value))
							sizeValue = "";
					}

					if (colorValue == null || colorValue.length() > 0) {
						value = b.getExplicitAttribute((short) 80); // color
						if (value == null || value.length() == 0) {
							value = INHERITED;
						}
						if (colorValue == null)
							colorValue = value;
						else if (!colorValue.equals(value))
							colorValue = "";
					}

					if (bgValue == null || bgValue.length() > 0) {
						value = b.getExplicitAttribute((short) 81); // background
						if (value == null || value.length() == 0) {
							value = INHERITED;
						}
						if (bgValue == null)
							bgValue = value;
						else if (!bgValue.equals(value))
							bgValue = "";
					}

					// The break leaves only the inner list; later token lists are still walked,
					// but every read above is then skipped.
					if (variantValue.length() == 0 && sizeValue.length() == 0 &&
							colorValue.length() == 0 && bgValue.length() == 0)
						break;
				}
			}
			
			if( isMathVariant )
			{
				// A blank entry is added only when the last item is not already blank, so the
				// mixed state can be shown; the first mouse press on the combo removes it together
				// with that one-shot listener.
				String lastItem = (String) fontvariantChoice.getItemAt( fontvariantChoice.getItemCount() - 1 );
				if (variantValue.length() == 0 && lastItem.length() > 0) {
					fontvariantChoice.addItem( variantValue);
					fontvariantChoice.setSelectedItem( variantValue);
					fontvariantChoice.addMouseListener(
							new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent e) {  
									fontvariantChoice.removeItem( "");
									fontvariantChoice.removeMouseListener( this );
								}
							} );
				}
				fontvariantChoice.setSelectedItem( variantValue );
			}
			else
			{
				fontstyleChoice.setSelectedItem(variantValue);
			}
			toggleFontChoices(isMathVariant);
			
			fontsizeField.setText( sizeValue );
			fontcolorField.setText( colorValue );
			backgroundField.setText( bgValue );
		}
		// The programmatic changes above fire listeners that turn Apply on; it is turned off so
		// only user edits enable it.
		applyButton.setEnabled(false);
	}

	private void resetUdata( Box b )
	{
		// AData is saved before both fields are cleared and is then added back through addData.
		String aaa = b.getAData();
		b.setAData( "" );
		b.setUData( "" );
		b.addData( aaa );
	}

	/**
	 * Resets the box and then every descendant, depth first.
	 */
	private void resetAllUdata( Box b )
	{
		resetUdata( b );
		for( int i = 0; i < b.getNumChildren(); i++ )
		{
			resetAllUdata( b.getChild( i ) );
		}
	}

	/**
	 * Keeps each radio and its combo in step: true selects and enables the predefined variant
	 * side, false the custom style side.
	 */
	public void toggleFontChoices( boolean setEnabledVariant )
	{
		usePredefined.setSelected( setEnabledVariant );
		fontvariantChoice.setEnabled( setEnabledVariant );
		useCustom.setSelected( !setEnabledVariant );
		fontstyleChoice.setEnabled( !setEnabledVariant );
	}

	public void setNewFontStyle( String label )
	{
		// Adds the label only if it is absent, so repeated calls never add duplicates; it is
		// selected and Apply enabled only while the dialog is visible.
		if (!isInChoice(label, fontstyleChoice)) {
			fontstyleChoice.addItem(label);
		}
		
		if (isShowing()) {
			fontstyleChoice.setSelectedItem(label);
			applyButton.setEnabled(true);
		}
	}

	public ManageFontStylesDialog getManageFontStylesDialog()
	{
		return stylesDialog;
	}
	
	/**
	 * Dispatches on the event source: the mode radios toggle which combo is enabled, the style
	 * combo's placeholders are redirected, and other sources enable Apply or reload the controls.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource().equals(usePredefined)) {
			fontvariantChoice.setEnabled(usePredefined.isSelected());
			fontstyleChoice.setEnabled(!usePredefined.isSelected());
			applyButton.setEnabled(true);
			return;
		}
		else {
			String selectedItem = (String) fontstyleChoice.getSelectedItem();
			if (evt.getSource().equals(useCustom)) {
				fontvariantChoice.setEnabled(!useCustom.isSelected());
				fontstyleChoice.setEnabled(useCustom.isSelected());
				// Switching to custom enables Apply only when a real style is already selected.
				if (!selectedItem.equals(SEPARATOR) && !selectedItem.equals(ADD_STYLES) && !selectedItem.equals(SELECT)) {
					applyButton.setEnabled(true);
				}
				return;
			}
			else if (evt.getSource().equals(fontstyleChoice)) {
				if (selectedItem.equals(SEPARATOR)) {
					// Picking the separator jumps back to SELECT at index 0; that change fires
					// this method again and then enables Apply.
					fontstyleChoice.setSelectedIndex(0);
					return;
				}

				// Only the selection event opens the styles dialog, not the deselection of
				// ADD_STYLES; SELECT is restored first so the placeholder is never left selected.
				if (selectedItem.equals(ADD_STYLES) && evt.getStateChange() != ItemEvent.DESELECTED) {
					fontstyleChoice.setSelectedItem(SELECT);
					Rectangle r1 = getBounds();
					Rectangle r2 = stylesDialog.getBounds();
					// Centres the styles dialog over this one; for example, with this dialog at x
					// 100 and width 400 and the styles dialog 200 wide, it lands at x 200.
					stylesDialog.setLocation(r1.x + ((r1.width - r2.width)/2), r1.y + ((r1.height - r2.height)/2));
					stylesDialog.selectAddNew();
					stylesDialog.setVisible(true);
					return;
				}
			}
		}

		// A target radio reloads the controls only when no edits are pending, with checkboxClicked
		// set so the user's radio choice survives the reload.
		if( evt.getSource() instanceof JRadioButton ) {
			if( !applyButton.isEnabled() ) {

				checkboxClicked = true;

				updateProperties( sAttribs );
			}
		}
		else {
			applyButton.setEnabled(true);
			editorPanel.highlightAncestry();
		}
	}

	@Override
	protected boolean validateProperties() {
		// Size is lowercased and normalised by fixNumbersWithUnitList; it is accepted as small,
		// normal, big, INHERITED or a number with a unit greater than zero, so "0pt" is rejected.
		String value = fontsizeField.getText().toLowerCase();
		value = BoxUtilities.fixNumbersWithUnitList(value, (short) 0);
		fontsizeField.setText(value);
		if (!value.equals("small") && !value.equals("normal") && !value.equals("big") && !value.equals(INHERITED) &&
				(!BoxUtilities.isNumberWithUnit(value) || !(BoxUtilities.getNumberWithUnit(value) > 0.0f))) {
			fontsizeField.selectAll();
			invalidInput = fontsizeField;
			showAlertMessage(Messages.getString("font size"));
			return false;
		}

		// Colors are lowercased and trimmed and accepted as INHERITED or anything ColorDictionary
		// resolves; the first failing field stops validation and is recorded in invalidInput.
		value = fontcolorField.getText().toLowerCase().trim();
		fontcolorField.setText(value);
		if (!value.equals(INHERITED) && ColorDictionary.resolveColor(value) == null) {
			fontcolorField.selectAll();
			invalidInput = fontcolorField;
			showAlertMessage(Messages.getString("font color"));
			return false;
		}

		value = backgroundField.getText().toLowerCase().trim();
		backgroundField.setText(value);
		if (!value.equals(INHERITED) && ColorDictionary.resolveColor(value) == null) {
			backgroundField.selectAll();
			invalidInput = backgroundField;
			showAlertMessage(Messages.getString("font background"));
			return false;
		}

		return true;
	}

	/**
	 * Extension points that let other code edit the two lists without reaching the combos
	 * directly.
	 */
	protected void addFontVariant(String label) {
		fontvariantChoice.addItem(label);
	}
	
	protected boolean hasFontStyle(String label) {
	    return isInChoice(label, fontstyleChoice);
	}
	
	protected void removeFontStyle(String label) {
	    fontstyleChoice.removeItem(label);
	}

    	/**
    	 * Linear scan comparing with equals; each item is cast to String, so every entry of the
    	 * combo must be a String.
    	 */
    	private boolean isInChoice( String item, JComboBox choice)
    	{
    	    int iend = choice.getItemCount();
    	    for (int i=0; i < iend; i++ )
    	    {
    	    	if ( ((String) choice.getItemAt( i )).equals( item) )
    			return true;
    	    }
    	    return false;
    	}
}
