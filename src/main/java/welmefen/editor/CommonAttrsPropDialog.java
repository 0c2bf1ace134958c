package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;

/**
 * This class creates the properties dialog to be used for the "Common Attributes" editing operations.
*/
public class CommonAttrsPropDialog extends PropertiesDialog {

	private static final long serialVersionUID = 1L;
	
	private JPanel mainPanel=new JPanel();
	
	private JLabel id_label=new JLabel("id:");
	private JTextField id_tf=new JTextField(10);
	private JLabel xref_label=new JLabel("xref:");
	private JTextField xref_tf=new JTextField(10);
	private JLabel class_label=new JLabel("class:");
	private JTextField class_tf=new JTextField(10);
	private JLabel style_label=new JLabel("style:");
	private JTextField style_tf=new JTextField(10);
	private JLabel other_label=new JLabel("other:");
	private JTextField other_tf=new JTextField(10);

    /**
     * Constructor for the class.
     * 
     * @param ef <b>EditorPanel</b> which created this dialog.
     * @param owner the frame which called this window.
     */
    public CommonAttrsPropDialog(StyleEditorPanel ef, Frame owner) {
        super(ef, owner);
        initUI();
    }

    /**
     * Constructor for the class.
     * 
     * @param ef <b>EditorPanel</b> which created this dialog.
     * @param owner dialog which called this window.
     */
    public CommonAttrsPropDialog(StyleEditorPanel ef, Dialog owner) {
        super(ef, owner);
        initUI();
    }
    
    private void initUI() {

        setTitle(Messages.getString("Common Attributes"));
		setFont(UIConstants.DIALOG_FONT);
		
		mainPanel.setLayout(new GridBagLayout());

        // One constraints object is reused for every add. GridBagLayout copies the constraints on
        // add, so each property is reset before each component; a value left unset carries over
        // from the previous add.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3,3,3,0);
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        // RELATIVE makes the label the next-to-last cell and REMAINDER ends the row with the
        // field, so each label and field pair forms one row. The label has no right inset and the
        // field no left inset, which keeps the pair close together.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(id_label,gbc);
        gbc.insets = new Insets(3,0,3,3);
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(id_tf,gbc);
		id_tf.setText("");

        gbc.insets = new Insets(3,3,3,0);
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(xref_label,gbc);
        gbc.insets = new Insets(3,0,3,3);
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(xref_tf,gbc);
		xref_tf.setText("");

        gbc.insets = new Insets(3,3,3,0);
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(class_label,gbc);
        gbc.insets = new Insets(3,0,3,3);
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(class_tf,gbc);
		class_tf.setText("");

        gbc.insets = new Insets(3,3,3,0);
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(style_label,gbc);
        gbc.insets = new Insets(3,0,3,3);
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(style_tf,gbc);
		style_tf.setText("");

        gbc.insets = new Insets(3,3,3,0);
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(other_label,gbc);
        gbc.insets = new Insets(3,0,3,3);
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(other_tf,gbc);
		other_tf.setText("");
						
		// fill is still HORIZONTAL from the last field row, so the buttons fill their cells
		// across.
		buttonPanel.setLayout(new GridBagLayout());
        gbc.insets = new Insets(3,0,6,3);
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
		buttonPanel.add(okButton,gbc);
        gbc.insets = new Insets(3,3,6,3);
		buttonPanel.add(cancelButton,gbc);
        gbc.insets = new Insets(3,3,6,0);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.EAST;
		buttonPanel.add(helpButton,gbc);
		
		Container contentpane=getContentPane();
		contentpane.setLayout(new GridBagLayout());
        // gridwidth is still REMAINDER from the help button, so mainPanel and buttonPanel stack in
        // separate rows.
        gbc.insets = new Insets(6,6,0,6);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
		contentpane.add(mainPanel,gbc);
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
		contentpane.add(buttonPanel,gbc);
		
		id_tf.addKeyListener(this);
		xref_tf.addKeyListener(this);
		class_tf.addKeyListener(this);
		style_tf.addKeyListener(this);
		other_tf.addKeyListener(this);

		id_tf.addActionListener(this);
		xref_tf.addActionListener(this);
		class_tf.addActionListener(this);
		style_tf.addActionListener(this);
		other_tf.addActionListener(this);

		firstFocusable=id_tf;						

        pack();
        // Resizing is turned off only after pack() has fixed the size.
        setResizable(false);
    }
    
    /**
     * Here any internal changes must be saved in order to create the required Undo
     * entry for the respective operation.
     */
	protected void apply() {
		// With no selection nothing is written.
		if (sAttribs == null || sAttribs.top == null)
			return;
		
		
		Box realTop=sAttribs.top;
		
		// Check that whole box is selected, in which case we need to act on its parent
		if (sAttribs.isWholeSelected())
			realTop=realTop.getParent();
		
		// Values are trimmed before checkUpdate. Each field's attribute code must stay paired
		// exactly as in updateProperties(Box), or values would be written to a different attribute
		// than the one shown.
		checkUpdate(realTop,(short) 66,id_tf.getText().trim());
		checkUpdate(realTop,(short) 67,xref_tf.getText().trim());
		checkUpdate(realTop,(short) 64,class_tf.getText().trim());
		checkUpdate(realTop,(short) 65,style_tf.getText().trim());
		checkUpdate(realTop,(short) 45,other_tf.getText().trim());

	}

	/**
	 * This method sets the required item in the dialog to reflect the given
	 * selection attributes
	 * 
	 * @param attribs selection to be used to set dialog properties.
	 */
	public void updateProperties(SelectionAttributes attribs) {

		// The selection is stored even when its top is null, so a later apply() sees it and
		// returns without changes.
		sAttribs=attribs;
	
		if(sAttribs.top != null) {
			if (sAttribs.isWholeSelected())
				updateProperties(sAttribs.top.getParent());
			else
				updateProperties(sAttribs.top);
		}
	}

	/**
	 * This method sets the required item in the 
	 * dialog to reflect the given box.
	 * 
	 * @param box Box whose properties should be shown.
	 */
	public void updateProperties(Box box) {

		editorPanel.highlightAncestry();

		// Only explicit attributes are read, so an absent value shows as an empty field rather
		// than any inherited value.
		String attr=box.getExplicitAttribute((short) 66);
		
		if(attr!=null)
			id_tf.setText(attr);
		else
			id_tf.setText("");
			
		attr=box.getExplicitAttribute((short) 67);
		
		if(attr!=null)
			xref_tf.setText(attr);
		else
			xref_tf.setText("");
			
		attr=box.getExplicitAttribute((short) 64);
		
		if(attr!=null)
			class_tf.setText(attr);
		else
			class_tf.setText("");
			
		attr=box.getExplicitAttribute((short) 65);
		
		if(attr!=null)
			style_tf.setText(attr);
		else
			style_tf.setText("");
			
		attr=box.getExplicitAttribute((short) 45);
		
		if(attr!=null)
			other_tf.setText(attr);
		else
			other_tf.setText("");
			
	}

	/**
	 * Utility method that is called when the user clicks the "cancel"
	 * button.
	 */
	protected void cancelButtonClicked() {
		// The dialog is hidden first, then the highlight is restored whether or not anything was
		// applied.
		setVisible(false);

		// Bring highlight back in any case
		editorPanel.repaintEquation();
		editorPanel.updateProperties();
		editorPanel.highlightAncestry();

		editorPanel.renewFocus();

	}

}
