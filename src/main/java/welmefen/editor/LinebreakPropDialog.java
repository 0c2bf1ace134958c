/*
 * Builds a dialog that edits the line-breaking and indentation attributes of the selected equation
 * box and writes them back to that box. updateProperties stores the incoming SelectionAttributes,
 * picks the target box through getSelectionTop, and loads each combo box or text field from that
 * box's explicit attribute, showing a default value where none is set. apply fills blank text
 * fields with INHERITED, runs validateProperties, and then sets or removes one attribute key per
 * widget on the same box. The state shared between these steps is sAttribs, the widgets, and the
 * buttons and editorPanel inherited from PropertiesDialog.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.schema.MSpace;
import welmefen.util.BoxUtilities;

/**
 * This class is a customizer for setting linebreaking attributes.
 * It provides controls for modifying the values of the following properties:<p>
 * 
 * <ul>
 * <li>linebreak
 * <li>linebreakstyle
 * <li>linebreakmultchar
 * <li>lineleading
 * <li>indentshift
 * <li>indentalign
 * <li>indenttarget
 * <li>indentshiftfirst
 * <li>indentalignfirst
 * <li>indentshiftlast
 * <li>indentalignlast
 * </ul><p>
 */
public class LinebreakPropDialog extends PropertiesDialog
{
	private static final long serialVersionUID = 1L;

	private JPanel choicesPanel = new JPanel(); // allows buttons panel to be smaller

    // Linebreak:
    private JLabel linebreakLabel = new JLabel( "linebreak" );
    /**
     * The first entry, "auto", is the value apply treats as "no explicit attribute": choosing it
     * removes the key instead of writing the word.
     */
    private static final String LINEBREAK_OPTIONS[] = { "auto", "newline", 
        "nobreak", "goodbreak", "badbreak" };
    /**
     * Built from the fixed option array and not editable, so updateProperties can only select one
     * of these strings.
     */
    private JComboBox linebreakChoice = new JComboBox( LINEBREAK_OPTIONS );

    // Lineleading:
    private JLabel lineleadingLabel = new JLabel( "lineleading" );
    /**
     * Eight columns only sets the preferred width; the GridBag fill in initUI still stretches the
     * field across the row.
     */
    private JTextField lineleadingField = new JTextField( 8 ) ;

    // Linebreakstyle:
    private JLabel linebreakstyleLabel = new JLabel( "linebreakstyle" );
    /**
     * AUTOMATIC comes from PropertiesDialog and plays the same "remove the attribute" role here
     * that "auto" plays in the other choice lists.
     */
    private static final String LINEBREAKSTYLE_OPTIONS[] = { AUTOMATIC, 
        "before", "after" };
    private JComboBox linebreakstyleChoice = new JComboBox( LINEBREAKSTYLE_OPTIONS );

    // Linebreakmultchar:
    private JLabel linebreakmultcharLabel = new JLabel( "linebreakmultchar" );
    private JTextField linebreakmultcharField = new JTextField( 8 );

    // Indentalign:
    private JLabel indentalignLabel = new JLabel( "indentalign" );
    /**
     * Like the linebreak options, "auto" here means that apply removes the attribute.
     */
    private static final String INDENTALIGN_OPTIONS[] = { "auto", "left",
        "center", "right", "id" };
    private JComboBox indentalignChoice = new JComboBox( INDENTALIGN_OPTIONS );

    // Indentshift:
    private JLabel indentshiftLabel = new JLabel( "indentshift" );
    private JTextField indentshiftField = new JTextField( 8 );

    // Indenttarget:
    private JLabel indenttargetLabel = new JLabel( "indenttarget" );
    private JTextField indenttargetField = new JTextField( 8 );

    // Indentalignfirst:
    private JLabel indentalignfirstLabel = new JLabel( "indentalignfirst" );
    /**
     * Compared with INDENTALIGN_OPTIONS, this list adds "indentalign" as a selectable value; it is
     * written to the box as a literal string like any other non-"auto" choice.
     */
    private static final String INDENTALIGNFIRST_OPTIONS[] = { 
        "auto", "left", "center", "right", "id", "indentalign" 
        };
    private JComboBox indentalignfirstChoice = new JComboBox( INDENTALIGNFIRST_OPTIONS );

    // Indentshiftfirst:
    private JLabel indentshiftfirstLabel = new JLabel( "indentshiftfirst" );
    private JTextField indentshiftfirstField = new JTextField( 8 );

    // Indentalignlast:
    private JLabel indentalignlastLabel = new JLabel( "indentalignlast" );
    private static final String INDENTALIGNLAST_OPTIONS[] = { 
        "auto", "left", "center", "right", "id", "indentalign" 
        };
    private JComboBox indentalignlastChoice = new JComboBox( INDENTALIGNLAST_OPTIONS );

    // Indentshiftlast:
    private JLabel indentshiftlastLabel = new JLabel( "indentshiftlast" );
    private JTextField indentshiftlastField = new JTextField( 8 );

	/**
	 * Both constructors differ only in the owner window type and finish with the same initUI, so
	 * layout and listener wiring happen once per dialog.
	 */
	public LinebreakPropDialog(StyleEditorPanel ep, Frame owner) 
	{
		super(ep, owner);
		initUI();
	}

	public LinebreakPropDialog(StyleEditorPanel ep, Dialog owner) 
	{
		super(ep, owner);
		initUI();
	}

	/**
	 * Lays out eleven label/control rows, then the button row, wires every control to this dialog
	 * as listener, and packs the window; it must run after super() because it uses the inherited
	 * buttons and panels.
	 */
	private void initUI()
	{

        setTitle( Messages.getString( "Linebreak Attributes" ) );

        // Setup menu panel
        setFont(UIConstants.DIALOG_FONT);
        Container contentpane = getContentPane();
        contentpane.setLayout( new GridBagLayout() );
        // A single constraints object is reused for every add, so each setting carries over until
        // changed; each section below resets weightx, anchor, fill and gridwidth for that reason.
        GridBagConstraints c = new GridBagConstraints();
        choicesPanel.setLayout( new GridBagLayout() );

        // These 4-pixel insets stay in force for every label and control row and for the button
        // row, and are only replaced when the two panels are added to the content pane.
        c.insets = new Insets( 4, 4, 4, 4 );

        // Add linebreak attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        // RELATIVE places the label as the next-to-last cell and REMAINDER on the control ends the
        // row, which yields a two-column grid: one attribute per row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( linebreakLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // weightx of 1.0 on the control column makes it absorb any extra width while the label
        // column keeps its preferred size.
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( linebreakChoice, c );

        // Add lineleading attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( lineleadingLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( lineleadingField, c );
    
        // Add linebreakstyle attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( linebreakstyleLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( linebreakstyleChoice, c );
    
        // Add linebreakmultchar attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( linebreakmultcharLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( linebreakmultcharField, c );
    
        // Add indentalign attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentalignLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentalignChoice, c );
    
        // Add indentshift attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentshiftLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentshiftField, c );
    
        // Add indenttarget attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indenttargetLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indenttargetField, c );
    
        // Add indentalignfirst attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentalignfirstLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentalignfirstChoice, c );
    
        // Add indentshiftfirst attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentshiftfirstLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL; 
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentshiftfirstField, c );
    
        // Add indentalignlast attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentalignlastLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentalignlastChoice, c );
    
        // Add indentshiftlast attribute:
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        choicesPanel.add( indentshiftlastLabel, c );
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        choicesPanel.add( indentshiftlastField, c );
    
        // Setup and add button panel
        // Add help button
        buttonPanel.setLayout( new GridBagLayout() );
    
        // Resets the row-style constraints so that OK, Apply and Cancel sit side by side in single
        // cells at their natural size.
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add( okButton, c );
        buttonPanel.add( applyButton, c );
        buttonPanel.add( cancelButton, c );

        // Help ends the row and takes all extra horizontal weight; with anchor EAST it is pushed
        // to the right-hand edge, away from the other three buttons.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        buttonPanel.add( helpButton, c );
    
        // Add menupanel
        c.insets = new Insets( 6, 4, 2, 4 );
        // gridwidth is still REMAINDER from the help button, so the choices panel occupies a whole
        // row of the content pane and the button panel lands on the row below it.
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Horizontal fill lets the choices panel widen with the dialog, though setResizable(false)
        // at the end fixes the size after pack.
        contentpane.add( choicesPanel, c );
    
        // Add button panel to content
        c.insets = new Insets( 2, 4, 4, 4 );
        // Zero weights keep the button row at its preferred height, so any extra vertical space
        // goes to the choices panel above.
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add( buttonPanel, c );
    
        // Add item listeners for all choices
        linebreakChoice.addItemListener( this );
        // Only the five combo boxes get item listeners; the text fields are covered instead by the
        // key and action listeners below.
        linebreakstyleChoice.addItemListener( this );
        indentalignChoice.addItemListener( this );
        indentalignfirstChoice.addItemListener( this );
        indentalignlastChoice.addItemListener( this );
    
        // Add keylisteners to text fields
        lineleadingField.addKeyListener( this );
        // Key events let this dialog react to typing in any of the six text fields.
        linebreakmultcharField.addKeyListener( this );
        indentshiftField.addKeyListener( this );
        indenttargetField.addKeyListener( this );
        indentshiftfirstField.addKeyListener( this );
        indentshiftlastField.addKeyListener( this );
        
        // Add action listeners to text fields
        lineleadingField.addActionListener( this );
        linebreakmultcharField.addActionListener( this );
        indentshiftField.addActionListener( this );
        indenttargetField.addActionListener( this );
        indentshiftfirstField.addActionListener( this );
        indentshiftlastField.addActionListener( this );
        
    
        // firstFocusable is inherited; setting it to the top control makes the linebreak choice
        // the starting focus target.
        firstFocusable = linebreakChoice;

        // pack sizes the window to the preferred size of the GridBag layout built above, so it
        // must come after every component is added.
        pack();

        setResizable(false);
    };

    //////////////////////////////////////////////////////////////////
    //
    //  Methods overridden from PropertiesDialog.
    //
    //////////////////////////////////////////////////////////////////

    /**
     * This method parses the properties in the linebreak dialog and
     * applies their values to the equation.
     */
    protected void apply() 
    {

      // Without a selection there is no box to write to; returning here also keeps getSelectionTop
      // from dereferencing a null sAttribs.
      if (sAttribs == null || sAttribs.top == null) return;

      // Test for presence of empty fields and fill in with INHERITED
      if ( lineleadingField.getText().length() == 0 )
      {
        // A blank field is turned into INHERITED before validation, because validateProperties
        // accepts INHERITED as-is and apply later treats it as "remove this attribute".
        lineleadingField.setText( INHERITED );
        // Leaves the caret after the inserted word so continued typing appends to it.
        lineleadingField.setCaretPosition( INHERITED.length() );
      }

      if ( linebreakmultcharField.getText().length() == 0 )
      {
        linebreakmultcharField.setText( INHERITED );
        linebreakmultcharField.setCaretPosition( INHERITED.length() );
      }

      if ( indentshiftField.getText().length() == 0 )
      {
        indentshiftField.setText( INHERITED );
        indentshiftField.setCaretPosition( INHERITED.length() );
      }

      if ( indentshiftfirstField.getText().length() == 0 )
      {
        indentshiftfirstField.setText( INHERITED );
        indentshiftfirstField.setCaretPosition( INHERITED.length() );
      }

      if ( indentshiftlastField.getText().length() == 0 )
      {
        indentshiftlastField.setText( INHERITED );
        indentshiftlastField.setCaretPosition( INHERITED.length() );
      }

      // Validate fields
      valid = validateProperties();

      // validateProperties has already highlighted the offending field and shown the alert, so no
      // attribute is changed if any field fails.
      if ( !valid ) return;

      // The same box that updateProperties read from, so the attributes that are loaded and saved
      // always refer to one element.
      Box b = getSelectionTop();

      String selectedItem;

      // Each block below follows one rule: the default value ("auto", AUTOMATIC or INHERITED)
      // removes the key, and anything else is stored verbatim. For example, choosing "newline"
      // sets key 73 to "newline", and going back to "auto" removes it.
      selectedItem = (String) linebreakChoice.getSelectedItem();
      // On boxes that are neither MO nor MSpace, updateProperties forces this choice to "auto" and
      // disables it, so applying there always removes key 73.
      if (!selectedItem.equals("auto"))
        b.setAttributeByKey( (short) 73, selectedItem );
      else
        b.removeAttributeByKey( (short) 73 );

      // The text was already lowercased and normalized by validateProperties, so the stored value
      // is that cleaned form, not the raw input.
      if (!lineleadingField.getText().equals( INHERITED ))
        b.setAttributeByKey( (short) 107, lineleadingField.getText() );
      else
        b.removeAttributeByKey( (short) 107 );

      selectedItem = (String) linebreakstyleChoice.getSelectedItem();
      // AUTOMATIC is compared instead of "auto" because it is the first entry of
      // LINEBREAKSTYLE_OPTIONS.
      if (!selectedItem.equals(AUTOMATIC))
        b.setAttributeByKey( (short) 108, selectedItem );
      else
        b.removeAttributeByKey( (short) 108 );

      if (!linebreakmultcharField.getText().equals( INHERITED ))
        b.setAttributeByKey( (short) 109, linebreakmultcharField.getText() );
      else
        b.removeAttributeByKey( (short) 109 );

      selectedItem = (String) indentalignChoice.getSelectedItem();
      if (!selectedItem.equals("auto"))
        b.setAttributeByKey( (short) 110, selectedItem );
      else
        b.removeAttributeByKey( (short) 110 );

      if (!indentshiftField.getText().equals( INHERITED ))
        b.setAttributeByKey( (short) 111, indentshiftField.getText() );
      else
        b.removeAttributeByKey( (short) 111 );

      // indenttarget has no INHERITED default: an empty field means no attribute, and any
      // non-empty text is stored without validation.
      if (indenttargetField.getText().length() > 0)
        b.setAttributeByKey( (short) 112, indenttargetField.getText() );
      else
        b.removeAttributeByKey( (short) 112 );

      selectedItem = (String) indentalignfirstChoice.getSelectedItem();
      if (!selectedItem.equals("auto"))
        b.setAttributeByKey( (short) 113, selectedItem );
      else
        b.removeAttributeByKey( (short) 113 );

      if (!indentshiftfirstField.getText().equals( INHERITED ))
        b.setAttributeByKey( (short) 114, indentshiftfirstField.getText() );
      else
        b.removeAttributeByKey( (short) 114 );

      selectedItem = (String) indentalignlastChoice.getSelectedItem();
      if (!selectedItem.equals("auto"))
        b.setAttributeByKey( (short) 115, selectedItem );
      else
        b.removeAttributeByKey( (short) 115 );

      if (!indentshiftlastField.getText().equals( INHERITED ))
        b.setAttributeByKey( (short) 116, indentshiftlastField.getText() );
      else
        b.removeAttributeByKey( (short) 116 );

      // Clearing the selection and repainting shows the equation laid out with the new attributes.
      editorPanel.clearSelection();
      editorPanel.repaintEquation();
      // Disabled until the next edit, since everything shown has now been written to the box.
      applyButton.setEnabled(false);
    }

    /**
     * Updates the values of the widgets in the dialog according to the
     * SelectionAttributes object passed in.
     *
     * @param sa A SelectionAttributes object containing attributes of a
     *      particular implementation.
     */
    public void updateProperties( SelectionAttributes sa )
    {
        // Highlight the ancestry of the selected Box in the equation
        editorPanel.highlightAncestry();

        // Must be stored before getSelectionTop is called, because that method reads sAttribs.
        sAttribs = sa;

        String attrVal;
        // updateProperties reads only explicit attributes, so values that the box would inherit
        // show up as the default value and not as their effective value.
        Box top = getSelectionTop();
        
        // Set linebreak
        // check if it is an mo or mspace element
        if (!(top instanceof MO || top instanceof MSpace)) {
        	// For any other element type the linebreak control is greyed out and reset to "auto",
        	// which makes apply remove that key.
        	linebreakLabel.setEnabled (false);
        	// Resetting to "auto" before disabling keeps the disabled control consistent with what
        	// apply will write.
        	linebreakChoice.setSelectedItem ("auto");
        	linebreakChoice.setEnabled(false);
        }
        else
        {
        	linebreakLabel.setEnabled (true);
        	linebreakChoice.setEnabled(true);
            // A null or empty value both fall back to "auto". An unlisted value leaves the
            // previous selection in place, because JComboBox ignores items it does not contain
            // when it is not editable.
            attrVal = top.getExplicitAttribute( (short) 73 );
            if ( attrVal != null && attrVal.length() != 0 )
              linebreakChoice.setSelectedItem( attrVal );
            else
              linebreakChoice.setSelectedItem( "auto" );
        }

        // Set lineleading
        attrVal = top.getExplicitAttribute( (short) 107 );
        // Each text field shows INHERITED when the attribute is absent, which is the same word
        // apply uses to remove it, so loading and applying without edits leaves the box unchanged.
        if ( attrVal != null && attrVal.length() != 0 )
          lineleadingField.setText( attrVal );
        else
          lineleadingField.setText( INHERITED );

        // Set linebreakstyle
        attrVal = top.getExplicitAttribute( (short) 108 );
        if ( attrVal != null && attrVal.length() != 0 )
          linebreakstyleChoice.setSelectedItem( attrVal );
        else
          linebreakstyleChoice.setSelectedItem( AUTOMATIC );

        // Set linebreakmultchar
        attrVal = top.getExplicitAttribute( (short) 109 );
        if ( attrVal != null && attrVal.length() != 0 )
          linebreakmultcharField.setText( attrVal );
        else
          linebreakmultcharField.setText( INHERITED );

        // Set indentalign
        attrVal = top.getExplicitAttribute( (short) 110 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentalignChoice.setSelectedItem( attrVal );
        else
          indentalignChoice.setSelectedItem( "auto" );

        // Set indentshift
        attrVal = top.getExplicitAttribute( (short) 111 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentshiftField.setText( attrVal );
        else
          indentshiftField.setText( INHERITED );

        // Set indenttarget
        attrVal = top.getExplicitAttribute( (short) 112 );
        // indenttarget is the only text field that falls back to an empty string, matching the
        // length test apply uses for it.
        if ( attrVal != null && attrVal.length() != 0 )
          indenttargetField.setText( attrVal );
        else
          indenttargetField.setText( "" );

        // Set indentalignfirst
        attrVal = top.getExplicitAttribute( (short) 113 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentalignfirstChoice.setSelectedItem( attrVal );
        else
          indentalignfirstChoice.setSelectedItem( "auto" );

        // Set indentshiftfirst
        attrVal = top.getExplicitAttribute( (short) 114 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentshiftfirstField.setText( attrVal );
        else
          indentshiftfirstField.setText( INHERITED );

        // Set indentalignlast
        attrVal = top.getExplicitAttribute( (short) 115 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentalignlastChoice.setSelectedItem( attrVal );
        else
          indentalignlastChoice.setSelectedItem( "auto" );

        // Set indentshiftlast
        attrVal = top.getExplicitAttribute( (short) 116 );
        if ( attrVal != null && attrVal.length() != 0 )
          indentshiftlastField.setText( attrVal );
        else
          indentshiftlastField.setText( INHERITED );

        // Disabled only after all widgets are loaded, because setSelectedItem above can fire item
        // events to this dialog; the dialog therefore starts with nothing pending.
        applyButton.setEnabled(false);
    }

    /**
     * This method checks the value entered in each length field. If a
     * value is not valid it flags the textfield of the invalid input.
     *
     * @return boolean Identifies validity of input fields.
     */
    protected boolean validateProperties()
    {
      String value;

      // Checks only lineleading and the three indent-shift fields; linebreakmultchar and
      // indenttarget are written as typed. Checking stops at the first failing field.
      value = lineleadingField.getText().toLowerCase();
      // Each value is lowercased and passed through fixNumbersWithUnitList with the key of its
      // attribute before it is tested.
      value = BoxUtilities.fixNumbersWithUnitList( value, (short) 107 ) ;
      // The normalized text is written back even when the check below then fails, so the user sees
      // and corrects the cleaned form.
      lineleadingField.setText( value );
      // A value passes if it is INHERITED, a named space, or a number with a unit.
      if ( !value.equals( INHERITED ) &&
           !BoxUtilities.isNamedSpace(value) && !BoxUtilities.isNumberWithUnit(value) )
      {
        lineleadingField.selectAll();
        // invalidInput is the inherited field recording which field failed; selectAll highlights
        // its whole text for retyping.
        invalidInput = lineleadingField;
        showAlertMessage( "lineleading" );
        return false;
      }

      value = indentshiftField.getText().toLowerCase();
      value = BoxUtilities.fixNumbersWithUnitList( value, (short) 111 ) ;
      indentshiftField.setText( value );
      if ( !value.equals( INHERITED ) &&
           !BoxUtilities.isNamedSpace(value) && !BoxUtilities.isNumberWithUnit(value) )
      {
        indentshiftField.selectAll();
        invalidInput = indentshiftField;
        showAlertMessage( "indentshift" );
        return false;
      }

      value = indentshiftfirstField.getText().toLowerCase();
      value = BoxUtilities.fixNumbersWithUnitList( value, (short) 114 ) ;
      indentshiftfirstField.setText( value );
      // The first- and last-line shifts use isNumberWithOptionalUnit, so a bare number passes here
      // where lineleading and indentshift require a unit.
      if ( !value.equals( INHERITED ) &&
           !BoxUtilities.isNamedSpace(value) && !BoxUtilities.isNumberWithOptionalUnit(value) )
      {
        indentshiftfirstField.selectAll();
        invalidInput = indentshiftfirstField;
        showAlertMessage( "indentshiftfirst" );
        return false;
      }

      value = indentshiftlastField.getText().toLowerCase();
      value = BoxUtilities.fixNumbersWithUnitList( value, (short) 116 ) ;
      indentshiftlastField.setText( value );
      if ( !value.equals( INHERITED ) &&
           !BoxUtilities.isNamedSpace(value) && !BoxUtilities.isNumberWithOptionalUnit(value) )
      {
        indentshiftlastField.selectAll();
        invalidInput = indentshiftlastField;
        showAlertMessage( "indentshiftlast" );
        return false;
      }

      // Reached only when all four checked fields pass.
      return true;
    }

    //////////////////////////////////////////////////////////////////
    //
    //  'Private' methods
    //
    //////////////////////////////////////////////////////////////////

    // Get the top box of the current selection.
    private Box getSelectionTop()
    {
        // Relies on sAttribs having been set by updateProperties; apply checks this for null
        // before calling.
        Box b = sAttribs.top;

        // Whole selections use the parent box as the top
        if ( sAttribs.isWholeSelected() )
        {
            // When the whole of an element is selected, the edit applies to its parent, so
            // sAttribs.top itself is not the box that gets modified.
            b = b.getParent();
        }

        return b;
    }
}
