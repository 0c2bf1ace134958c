/*
 * Builds the structure-editor preferences dialog on top of the general style dialog. It adds a
 * ruler section and a set of checkboxes for showing non-MathML content, each only when the
 * configuration asks for it. Widget state is loaded from the owning StructureEditTopWindow by
 * setAllValues and kept consistent while the user clicks by handleCheckboxes. It is written back
 * to that window only in okButtonClicked, so Cancel reloads the window's current values and
 * Defaults changes only the widgets. When the non-MathML mask changes, correctCursorOwner moves
 * the editor cursor off a text node that is no longer displayable.
 */
package welmefen.editor;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import welmefen.app.EEquation;
import welmefen.app.StructureConfigurationInfo;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.TextNode;

public class StructureGeneralPreferenceDialog extends StyleGeneralPreferenceDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Help topic ID handed to setHelpID when the structure UI is added.
	 */
	private String helpID = "O459";
    /* Ruler */
    private JCheckBox ruler_checkbox = new JCheckBox(Messages.getString("Show ruler"));
    private JLabel ruler_unit_label = new JLabel(Messages.getString("Ruler units:"), SwingConstants.LEFT);
    private JComboBox<String> ruler_unit_choice = new JComboBox<String>();
    
    /* nonMathML display options */
	private JLabel nonMMLLabel = new JLabel(Messages.getString("Enable safe mode for non-MathML elements:"));
	/**
	 * Bordered sub-panel that groups the non-MathML label, the checkbox grid and the warning
	 * option inside mainPanel.
	 */
	private JPanel panel = new JPanel(new GridBagLayout());
	private JCheckBox displayNoneCheckBox= new JCheckBox(Messages.getString("Enable none"),false);
	private JCheckBox displayPICheckBox = new JCheckBox(Messages.getString("Processing instructions"),false);
	private JCheckBox displayCommentCheckBox = new JCheckBox(Messages.getString("Comments"),false);
	private JCheckBox displayTagsCheckBox = new JCheckBox(Messages.getString("Non-MathML tags"),false);
	private JCheckBox displayAllCheckBox = new JCheckBox(Messages.getString("Enable all"),false);
	private JCheckBox displayFMWarning = new JCheckBox(Messages.getString("Display non-MathML element warning"),true);
	/**
	 * True when at least one kind of non-MathML content is checked; recomputed by setValues and
	 * handleCheckboxes and passed to setDisplayNonMML on OK.
	 */
	private boolean isNonMMLDisplayable = false;
	/**
	 * Bit mask of visible non-MathML kinds: 2 processing instructions, 4 comments, 8 non-MathML
	 * tags, 14 all three, 0 none.
	 */
	private int nonMMLDisplayTypes = 0;
	private boolean isDisplayFMWarning = true; 
    
    private StructureEditTopWindow editorWindow;
    private StructureConfigurationInfo configInfo;
    /**
     * Shared configuration used by the constructors that take no StructureConfigurationInfo.
     */
    private static final StructureConfigurationInfo DEFAULT_CONFIG = new StructureConfigurationInfo();

    public StructureGeneralPreferenceDialog(Frame frame) {
	    this(frame, DEFAULT_CONFIG);
    }
    
    /*
     * @param   frame   the Frame from which the dialog is displayed. Cannot be null.
     * @param   configInfo   the configuration information.
     */
    public StructureGeneralPreferenceDialog(Frame frame, StructureConfigurationInfo configInfo) {
	    super(frame, configInfo);
	    // The frame is taken as the editor window itself, so passing any other kind of Frame fails
	    // here with a ClassCastException.
	    editorWindow = (StructureEditTopWindow) frame;
	    this.configInfo = configInfo;
	    addStructureUI();
    }
    
    /*
     * @param   frame   the Frame from which the dialog is displayed. Cannot be null.
     * @param   ownerApplet   the Applet from which the dialog is displayed.
     * @param   configInfo   the configuration information.
     */
    public StructureGeneralPreferenceDialog(Frame frame, JApplet ownerApplet,
    	    StructureConfigurationInfo configInfo) {
	    super(frame, ownerApplet, configInfo);
	    // In this variant the applet, not the frame, is taken as the editor window and must be a
	    // StructureEditTopWindow.
	    editorWindow = (StructureEditTopWindow) ownerApplet;
	    this.configInfo = configInfo;
	    addStructureUI();
    }

    public StructureGeneralPreferenceDialog(Dialog dialog) {
	    this(dialog, DEFAULT_CONFIG);
    }
    
    /*
     * @param   dialog   the Dialog from which the dialog is displayed. Cannot be null.
     * @param   configInfo   the configuration information.
     */
    public StructureGeneralPreferenceDialog(Dialog dialog, StructureConfigurationInfo configInfo) {
	    super(dialog, configInfo);
	    // The owning dialog must itself be a StructureEditTopWindow for this cast to succeed.
	    editorWindow = (StructureEditTopWindow) dialog;
	    this.configInfo = configInfo;
	    addStructureUI();
    }
    
    /**
     * Runs once from each constructor after the superclass has built mainPanel. The single
     * GridBagConstraints object is reused across both sections, so settings made for the ruler row
     * carry into the non-MathML panel unless they are overwritten.
     */
    private void addStructureUI() {
    	setHelpID(helpID);
        //Ruler		
		GridBagConstraints c = new GridBagConstraints();
		if(configInfo.includeRulerOption()){ 

			c.insets = new Insets(3,6,3,6);
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			c.weightx = 1.;
			// The explicit index inserts the checkbox, and below it the unit panel, at positions 2
			// and 3 among the components the superclass already placed in mainPanel.
			mainPanel.add(ruler_checkbox, c, 2);
			
			// Fill-in supported units:
			ruler_unit_choice.addItem(Ruler.U_INCHES);
			ruler_unit_choice.addItem(Ruler.U_CENTIMETERS);
			ruler_unit_choice.addItem(Ruler.U_POINTS);
			ruler_unit_choice.addItem(Ruler.U_PICAS);
			
			JPanel ruler_unit_panel = new JPanel();
			ruler_unit_panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			ruler_unit_panel.add(ruler_unit_label);
			ruler_unit_panel.add(ruler_unit_choice);
			
			c.anchor = GridBagConstraints.EAST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			mainPanel.add(ruler_unit_panel, c, 3);
			
			// Besides the inherited item listener, the action listener enables or disables the
			// unit label and combo so they are usable only while the ruler is on.
			ruler_checkbox.addItemListener(this); 
			ruler_checkbox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					handleCheckboxes(e);
				}
			});
			// Initial state comes from the editor window; setAllValues at the end of this method
			// sets it again together with the unit.
			boolean state = editorWindow.getRulerEnabled();
			ruler_checkbox.setSelected(state); 
			enableRuler(state);
		}
		/* Non-MathML display options */
		if (configInfo.includeNonMMLOption()) {
			panel.setBorder(BorderFactory.createEtchedBorder());
			// One shared listener routes every non-MathML checkbox through handleCheckboxes, which
			// tells them apart by event source.
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					handleCheckboxes(e);
				}
			};
			displayAllCheckBox.addActionListener(l);
			displayNoneCheckBox.addActionListener(l);
			displayCommentCheckBox.addActionListener(l);
			displayPICheckBox.addActionListener(l);
			displayTagsCheckBox.addActionListener(l);
			displayFMWarning.addActionListener(l);
			
			c.anchor = GridBagConstraints.WEST;
			c.ipadx = 10;
			c.ipady = 3;
			mainPanel.add(panel, c);
			c.insets = new Insets(0,6,0,0);
			c.gridwidth = 1;
			panel.add(nonMMLLabel, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(new JPanel(), c);

			// Three-column grid: None, All and an empty filler on the first row, then the three
			// individual kinds on the second.
			JPanel nonMathMLCheckboxes = new JPanel(new GridLayout(0,3,3,3));
			nonMathMLCheckboxes.add(displayNoneCheckBox);
			nonMathMLCheckboxes.add(displayAllCheckBox);
			nonMathMLCheckboxes.add(new JPanel());
			nonMathMLCheckboxes.add(displayPICheckBox);
			nonMathMLCheckboxes.add(displayCommentCheckBox);
			nonMathMLCheckboxes.add(displayTagsCheckBox);
			
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0,20,6,0);
			panel.add(nonMathMLCheckboxes, c);
			
			c.insets = new Insets(3,6,3,6);
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(displayFMWarning, c);
			isDisplayFMWarning = editorWindow.getDisplayFMWarning();
			displayFMWarning.setSelected(isDisplayFMWarning);
		}
		pack();
		// Passing false loads the editor window's current values rather than the defaults.
		setAllValues(false);
	}

	/**
	 * Keeps the non-MathML checkboxes consistent. None and All act like radio choices that cannot
	 * be unchecked directly. The three individual boxes turn None on when they end up all off, and
	 * All on when they end up all on.
	 */
	public void handleCheckboxes(ActionEvent e){
		if(e.getSource() == ruler_checkbox){
			boolean b = ruler_checkbox.isSelected();
            if(b) {
                enableRuler(true);
            } else {
                enableRuler(false); 
            } 
		} else if (e.getSource() == displayFMWarning){
			isDisplayFMWarning = displayFMWarning.isSelected();
		} else if (e.getSource() == displayAllCheckBox){
			// Clicking All while unchecked selects it and checks all three kinds; clicking it
			// while checked would clear it, so the line after this block forces it back on.
			if (displayAllCheckBox.isSelected()) {
				isNonMMLDisplayable = true;
				displayNoneCheckBox.setSelected(false);
				displayPICheckBox.setSelected(true);
				displayCommentCheckBox.setSelected(true);
				displayTagsCheckBox.setSelected(true);
			}
			displayAllCheckBox.setSelected(true);
		} else if (e.getSource() == displayNoneCheckBox){
			// Same pattern for None: it clears the three kinds and All, and a second click cannot
			// uncheck it.
			if ( displayNoneCheckBox.isSelected()) {
				isNonMMLDisplayable = false;
				displayPICheckBox.setSelected(false);
				displayCommentCheckBox.setSelected(false);
				displayTagsCheckBox.setSelected(false);
				displayAllCheckBox.setSelected(false);
			}
			displayNoneCheckBox.setSelected(true);
		} else if (e.getSource() == displayCommentCheckBox || e.getSource() == displayPICheckBox || e.getSource() == displayTagsCheckBox){
			// Example: with only comments checked, unchecking comments leaves all three off, so
			// None is checked and content is hidden; if PI and tags were also checked, All would
			// be checked instead.
			if (! displayPICheckBox.isSelected() && !displayTagsCheckBox.isSelected() && ! displayCommentCheckBox.isSelected()){
				isNonMMLDisplayable = false;
				displayNoneCheckBox.setSelected(true);
			} else if (displayPICheckBox.isSelected() && displayTagsCheckBox.isSelected() && displayCommentCheckBox.isSelected()){
				isNonMMLDisplayable = true;
				displayAllCheckBox.setSelected(true);
			} else {
				isNonMMLDisplayable = true;
				displayNoneCheckBox.setSelected(false);
				displayAllCheckBox.setSelected(false);
			}
		}
	}

    private void enableRuler(boolean b) {
        ruler_unit_label.setEnabled(b);
        ruler_unit_choice.setEnabled(b);
    }
    
    /**
     * Reloads the widgets from the editor window before the superclass refreshes its own values.
     */
    public void updateValues() {
        setAllValues(false);
        super.updateValues();
    }
    
    /**
     * With isDefault true, the widgets get the ruler on in inches, no non-MathML kinds and the
     * warning on; otherwise every value is read from the editor window. The mask is split into
     * booleans: for mask 6, PI and comments are true, tags is false, and All is false because 6 &
     * 14 is 6, not 14.
     */
    private void setAllValues(boolean isDefault) {
		if (isDefault) {
			isDisplayFMWarning = true;
			nonMMLDisplayTypes = 0;
			setValues(true, "Inches", nonMMLDisplayTypes == 0, (nonMMLDisplayTypes & 2) == 2, (nonMMLDisplayTypes & 4) == 4, (nonMMLDisplayTypes & 8) == 8, (nonMMLDisplayTypes & 14) == 14, isDisplayFMWarning); 
		}
		else { 
			isDisplayFMWarning = editorWindow.getDisplayFMWarning();
			nonMMLDisplayTypes = editorWindow.getNonMMLDisplayTypes();
			setValues(editorWindow.getRulerEnabled(), editorWindow.getRulerUnit(), nonMMLDisplayTypes == 0, (nonMMLDisplayTypes & 2) == 2, (nonMMLDisplayTypes & 4) == 4, (nonMMLDisplayTypes & 8) == 8, (nonMMLDisplayTypes & 14) == 14, isDisplayFMWarning);
		}
	}
    
    private void setValues(boolean isRulerEnabled, String rulerUnit, boolean displayNone, boolean displayPI, boolean displayComment, boolean displayTags, boolean displayAll, boolean isDisplayFMWarning) {
        ruler_checkbox.setSelected(isRulerEnabled); 
        enableRuler(isRulerEnabled);
        // The unit name goes through Messages.getString before selection; a result that matches no
        // combo item leaves the current selection unchanged.
        ruler_unit_choice.setSelectedItem(Messages.getString(rulerUnit));
        displayNoneCheckBox.setSelected(displayNone);
		displayPICheckBox.setSelected(displayPI);
		displayCommentCheckBox.setSelected(displayComment);
		displayTagsCheckBox.setSelected(displayTags);
		displayAllCheckBox.setSelected(displayAll);
		displayFMWarning.setSelected(isDisplayFMWarning);
		// Derived from the None box after it has been set, so it agrees with the mask just loaded.
		isNonMMLDisplayable = ! displayNoneCheckBox.isSelected();
    }
    
    /**
     * Writes every widget value to the editor window, then lets the superclass finish the OK
     * handling.
     */
    protected void okButtonClicked() {
        editorWindow.setRulerEnabled(ruler_checkbox.isSelected());
        editorWindow.setRulerUnit(Ruler.getUnitFromLabel((String) ruler_unit_choice.getSelectedItem()));
        editorWindow.setDisplayFMWarning(isDisplayFMWarning);
        editorWindow.setDisplayNonMML(isNonMMLDisplayable);
        // Rebuilds the mask from the checkboxes: PI and tags checked give 2 | 8 = 10; All
        // contributes 14, the union of the three kind bits.
        int displayResult = 0;
        if (displayNoneCheckBox.isSelected())
        	displayResult |= 0;
        if (displayPICheckBox.isSelected())
        	displayResult |= 2;
        if (displayCommentCheckBox.isSelected())
        	displayResult |= 4;
        if (displayTagsCheckBox.isSelected())
        	displayResult |= 8;
        if (displayAllCheckBox.isSelected())
        	displayResult |= 14;
        nonMMLDisplayTypes = displayResult;
        // The cursor is checked only when the mask actually changed, and only after the new mask
        // has been stored on the editor window.
        if (nonMMLDisplayTypes != editorWindow.getNonMMLDisplayTypes()){
        	editorWindow.setNonMMLDisplayTypes(nonMMLDisplayTypes);
        	correctCursorOwner();
        }
        
        super.okButtonClicked();
    }

    /**
     * Discards unsaved widget changes by reloading the editor window's current values.
     */
    protected void cancelButtonClicked() {
        setAllValues(false);
        super.cancelButtonClicked();
    }

    /**
     * This class resets only its own widgets; their values reach the editor window when
     * okButtonClicked runs.
     */
    protected void defaultsButtonClicked() {
        setAllValues(true);
        super.defaultsButtonClicked();
    }
    
    /**
     * Moves the cursor off a text node that is no longer displayable.
     * */
    private void correctCursorOwner() {
    	// Treats the editor window's document as an EEquation to reach its cursor.
    	Cursor cursor = ((EEquation)editorWindow.getMathMLDocument()).getECursor();
    	Box cursorOwner = cursor.getBox();
    	if (cursorOwner instanceof TextNode && !((TextNode) cursorOwner).isDisplayable()){
    		Box parent = cursorOwner.getParent();
    		Box prevChild = (Box) cursorOwner.getPreviousSibling(false);
    		Box nextChild = (Box) cursorOwner.getNextSibling(false);
    		
    		// Walks past non-displayable peers in each direction to find the nearest displayable
    		// text node on that side, or null.
    		TextNode prevNode = ((TextNode) cursorOwner).getPrevPeer();
    		while(prevNode != null && !prevNode.isDisplayable())  prevNode = prevNode.getPrevPeer();
    		TextNode nextNode = ((TextNode) cursorOwner).getNextPeer();
    		while(nextNode != null && !nextNode.isDisplayable())  nextNode = nextNode.getNextPeer();
    		// When the parent's type is 2, the cursor stays in the parent at the hidden node's
    		// getPosInUData offset, unless a displayable previous peer shares that offset.
    		// Otherwise the fallback order is: a displayable previous peer with the same
    		// getPosInChildren, then the previous sibling, then the next displayable peer at
    		// offset 0, then the next sibling at offset 0, and finally the parent.
    		if (parent.type == 2){
    			if(prevNode != null && prevNode.getPosInUData() == ((TextNode) cursorOwner).getPosInUData() )
    				cursor.setBox(prevNode);
    			else cursor.setBox(parent, ((TextNode) cursorOwner).getPosInUData());
    		} else if(prevNode != null && prevNode.getPosInChildren()  == ((TextNode) cursorOwner).getPosInChildren() )
    			cursor.setBox(prevNode);
    		else if (prevChild != null) cursor.setBox(prevChild);
    		else if( nextNode != null) cursor.setBox(nextNode, 0);
    		else if( nextChild != null) cursor.setBox(nextChild, 0);
    		else cursor.setBox(parent);
    	}
    }
}
