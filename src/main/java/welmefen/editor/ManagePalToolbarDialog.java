/*
 * Modal dialog for creating, editing and removing custom palettes toolbars, each a name paired
 * with a configuration file path. A constructor stores the owning editor window and editor panel,
 * then initUI lays out a toolbar combo, a bordered name/file panel and a button row, and registers
 * this object as the listener. Choosing a combo entry fills the fields from the editor panel.
 * Apply checks the fields, registers the pair with the panel, re-creates the window's menu entry
 * and reloads the toolbar when it is the one shown. Remove reverses this, falling back to the
 * default toolbar when the shown one goes; the combo's SELECT entry means no toolbar is chosen and
 * disables editing.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import java.io.File;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * User interface to manage custom palettes toolbar.
 * Only for WelmeFen applications and applet.
 */
public class ManagePalToolbarDialog extends JDialog implements ActionListener, ItemListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Placeholder that is always the combo's first entry; itemStateChanged compares against it by
	 * equality to decide whether editing is allowed.
	 */
	private static final String SELECT = Messages.getString("Select toolbar");

	/**
	 * Supplies file browsing and the toolbar menu entries; every constructor fills it by a cast,
	 * so an owner that is not a StructureEditTopWindow fails with ClassCastException before any UI
	 * is built.
	 */
	private StructureEditTopWindow editorWindow;
	private StructureEditorPanel editorPanel;

	private JPanel mainPanel;
	private JLabel toolbarLabel=new JLabel(Messages.getString("Custom palettes toolbar:"));
	private JComboBox toolbarChoice = new JComboBox();
	private JLabel      nameLabel=new JLabel(Messages.getString("Name:"));
	private JTextField	nameField=new JTextField(37);
	private JLabel      fileLabel=new JLabel(Messages.getString("File:"));
	private JTextField	fileField=new JTextField(37);
	private JButton browseButton=new FixedSizeButton(Messages.getString("Browse..."));

	private JButton newButton=new FixedSizeButton(Messages.getString("New"));
	private JButton applyButton=new FixedSizeButton(Messages.getString("Apply"));
	private JButton removeButton=new FixedSizeButton(Messages.getString("Remove"));
	private JButton closeButton=new FixedSizeButton(Messages.getString("Close"));
	private JButton helpButton=new FixedSizeButton(Messages.getString("Help"));

	/**
	 * Constructor when app's parent is a Frame.
	 * @param ep StructureEditorPanel.
	 * @param parent mother frame of dialog box.
	 */
	public ManagePalToolbarDialog (StructureEditorPanel ep, Frame parent){
		super(parent, Messages.getString("Manage Custom Palettes Toolbar"), true);
		editorWindow = (StructureEditTopWindow)parent;
		editorPanel = ep;
		initUI();
	}

	/**
	 * Constructor when app's parent is a dialog.
	 * @param ep StructureEditorPanel.
	 * @param parent mother dialog of dialog box.
	 */
	public ManagePalToolbarDialog (StructureEditorPanel ep, Dialog parent){
		super(parent, Messages.getString("Manage Custom Palettes Toolbar"), true);
		editorWindow = (StructureEditTopWindow)parent;
		editorPanel = ep;
		initUI();
	}

	/**
	 * Constructor when app is an applet.
	 * @param ep StructureEditorPanel.
	 * @param parent mother frame of dialog box.
	 * @param ownerApplet mother applet of dialog box.
	 */
	public ManagePalToolbarDialog (StructureEditorPanel ep, Frame parent, JApplet ownerApplet){
		super(parent, Messages.getString("Manage Custom Palettes Toolbar"), true);
		// In the applet case the applet itself plays the editor window role, while the frame only
		// owns the dialog.
		editorWindow = (StructureEditTopWindow)ownerApplet;
		editorPanel = ep;
		initUI();
	}

	/**
	 * Builds the user interface.
	 */
	private void initUI(){
		setFont(UIConstants.DIALOG_FONT);
		Container contentpane=getContentPane();
		contentpane.setLayout(new GridBagLayout ());

		GridBagConstraints c=new GridBagConstraints ();
		c.insets=new Insets(3, 13, 3, 3);
		c.anchor=GridBagConstraints.WEST;
		// RELATIVE makes the label the next-to-last cell, so the combo added with REMAINDER closes
		// the first row.
		c.gridwidth=GridBagConstraints.RELATIVE;
		contentpane.add(toolbarLabel, c);

		// Added before the labels so the placeholder sits at index 0; with an empty label list it
		// is the only entry.
		toolbarChoice.addItem(SELECT);
		Vector<String> labels = editorPanel.getPalToolbarLabels();
		if (labels.size() > 0) {
			for (int i=0;i<labels.size();i++) {
				toolbarChoice.addItem((String)labels.elementAt(i));
			}
		}
		toolbarChoice.setSelectedItem(SELECT);
		c.insets=new Insets(3, 3, 3, 13);
		c.gridwidth=GridBagConstraints.REMAINDER;
		contentpane.add(toolbarChoice, c);

		// Two rows inside the bordered panel: name label and field, then file label, field and a
		// browse button in column 2.
		mainPanel = new BorderedPanel();
		mainPanel.setLayout(new GridBagLayout ());
		c.insets=new Insets(10, 6, 3, 0);
		c.anchor=GridBagConstraints.WEST;
		c.gridx=0;
		c.gridwidth=1;
		mainPanel.add(nameLabel, c);
		c.insets=new Insets(10, 0, 3, 6);
		c.gridx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		mainPanel.add(nameField, c);

		c.insets=new Insets(3, 6, 10, 0);
		c.gridx=0;
		c.anchor=GridBagConstraints.WEST;
		c.gridwidth=1;
		mainPanel.add(fileLabel, c);
		c.insets=new Insets(3, 0, 10, 3);
		c.gridx=1;
		// RELATIVE here leaves the last cell of the file row for the browse button.
		c.gridwidth=GridBagConstraints.RELATIVE;
		mainPanel.add(fileField, c);
		c.insets=new Insets(3, 3, 10, 6);
		c.gridx=2;
		c.gridwidth=GridBagConstraints.REMAINDER;
		mainPanel.add(browseButton, c);

		c.insets=new Insets(10, 13, 6, 13);
		c.anchor=GridBagConstraints.WEST;
		c.gridx=0;
		// HORIZONTAL stretches the bordered panel to the dialog width; fill is set back to NONE
		// below so the buttons keep their own size.
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=GridBagConstraints.REMAINDER;
		contentpane.add(mainPanel, c);

		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new GridBagLayout ());
		c.insets=new Insets(3, 0, 3, 3);
		c.gridx=0;
		c.fill=GridBagConstraints.NONE;
		c.gridwidth=1;
		c.anchor=GridBagConstraints.WEST;
		buttonPanel.add(newButton, c);
		c.insets=new Insets(3, 3, 3, 3);
		c.gridx=1;
		c.anchor=GridBagConstraints.CENTER;
		buttonPanel.add(applyButton, c);
		c.gridx=2;
		c.anchor=GridBagConstraints.EAST;
		buttonPanel.add(removeButton, c);
		c.gridx=3;
		c.gridwidth=GridBagConstraints.RELATIVE;
		buttonPanel.add(closeButton, c);
		c.insets=new Insets(3, 3, 3, 0);
		c.gridx=4;
		c.gridwidth=GridBagConstraints.REMAINDER;
		buttonPanel.add(helpButton, c);
		c.insets=new Insets(0, 13, 2, 13);
		c.anchor=GridBagConstraints.CENTER;
		c.gridx=0;
		c.gridwidth=GridBagConstraints.REMAINDER;
		contentpane.add(buttonPanel, c);

		// Packed only after every component is added, so the fixed, non-resizable size fits the
		// whole layout.
		pack();
		setResizable(false);
		// Enter on the focused help button opens help too, besides the usual action event.
		helpButton.addKeyListener(new KeyAdapter() {
			public void keyPressed (KeyEvent e) {
				if (e.getKeyCode()==KeyEvent.VK_ENTER){
					helpButtonClicked();
				}
			}
		});
		//typing in the name or file field enables applying changes
		nameField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) { applyButton.setEnabled(true); }
		});
		fileField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) { applyButton.setEnabled(true); }
		});
		newButton.addActionListener(this);
		applyButton.addActionListener(this);
		removeButton.addActionListener(this);
		helpButton.addActionListener(this);
		closeButton.addActionListener(this);
		browseButton.addActionListener(this);
		// Programmatic setSelectedItem calls elsewhere also fire this listener whenever the
		// selection actually changes.
		toolbarChoice.addItemListener(this);
		addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent e) { closeButtonClicked(); }
		});
		// The default close is turned off so closing by the window frame goes through
		// closeButtonClicked and clears the fields like the Close button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Starts with SELECT chosen and all editing controls disabled.
		resetValues();
	}

	/**
	 * Gets the source from the triggered event.
	 * @param e event.
	 */
	public void actionPerformed (ActionEvent e) {
		if (e.getSource()==newButton) {
			newButtonClicked();
		}
		else if (e.getSource()==applyButton) {
			applyButtonClicked();
		}
		else if (e.getSource()==removeButton) {
			removeButtonClicked();
		}
		else if (e.getSource()==closeButton) {
			closeButtonClicked();
		}
		else if (e.getSource()==helpButton) {
			helpButtonClicked();
		}
		else if (e.getSource()==browseButton){
			// A null result means no file was chosen, which leaves the field and the Apply state
			// as they were.
			String file = editorWindow.loadToolbarConfigFile(1);
			if (file != null) {
				fileField.setText(file);
				applyButton.setEnabled(true);
			}
		}
	}

	/**
	 * Listens to existing toolbar choices
	 * @param e ItemEvent.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Runs for both the deselect and the select event of one change; since it reads the
		// current selection, both runs do the same thing.
		String selectedItem = (String)toolbarChoice.getSelectedItem();
		if (selectedItem.equals(SELECT)) {
			setMainPanelEnabled(false);
		} else {
			nameField.setText(selectedItem);
			fileField.setText(editorPanel.getPalToolbarConfigFile(selectedItem));
			setMainPanelEnabled(true);
			// The name is locked for an existing toolbar, so Apply updates that toolbar's file
			// instead of creating one under another name.
			nameField.setEnabled(false);
			if (fileField.getText().length() != 0 && nameField.getText().length() != 0) {
				applyButton.setEnabled(true);
			}
		}
	}

	private void newButtonClicked() {
		// Must come before the re-enabling below: the selection change fires itemStateChanged,
		// which disables the panel, and the next lines undo that.
		toolbarChoice.setSelectedItem(SELECT);
		nameField.setText("");
		nameField.setEnabled(true);
		fileField.setText("");
		setMainPanelEnabled(true);
		// Apply waits until the user types in a field or browses; Remove stays off because nothing
		// is saved yet.
		applyButton.setEnabled(false);
		removeButton.setEnabled(false);
	}


	private void applyButtonClicked() {
		// Trimmed values are written back so the fields show what is stored, e.g. "  Mine "
		// becomes "Mine".
		String tbName = nameField.getText().trim();
		nameField.setText(tbName);
		String tbFile = fileField.getText().trim();
		fileField.setText(tbFile);

		String errorMsg = null;
		// Both fields must be non-empty before the file is looked for; only existence is checked,
		// and any failure shows one error and stops before anything changes.
		if (tbName.length() != 0 && tbFile.length() != 0) {
			File testFile = new File(tbFile);
			if (!testFile.exists()) {
				errorMsg = Messages.getString("The file does not exist");
			}
		} else { errorMsg = Messages.getString("The name or file is missing"); }
		if (errorMsg != null) {
			JOptionPane.showMessageDialog(this, errorMsg,
					Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		//set a new palettes toolbar
		editorPanel.addPalToolbarLabel(tbName, tbFile);
		//add a menu entry
		int position = editorWindow.removeToolbarMenuEntry(tbName, 1);
		editorWindow.addToolbarMenuEntry(tbName, position, 1);
		//add item to combo choice box
		if (!isInChoice(tbName, toolbarChoice)) {
			// Guarded so applying an existing name again does not add a second combo entry.
			toolbarChoice.addItem(tbName);
		}
		// Selecting fires itemStateChanged, which reloads both fields from the panel and locks the
		// name field.
		toolbarChoice.setSelectedItem(tbName);
		//update the displayed toolbar if needed
		if (tbName.equals(editorPanel.getPalToolbarLabel())) {
			// Reloads the toolbar that is shown when its file was just changed.
			editorPanel.setPalToolbarLabel(tbName, true);
			editorPanel.updateMenu();
		}
		removeButton.setEnabled(true);
	}

	private void removeButtonClicked(){
		// Remove is only enabled while a real toolbar is selected or just applied, so this is a
		// toolbar name, not SELECT.
		String tbName = (String)toolbarChoice.getSelectedItem();
		boolean currentToolbarRemoved = false;
		if (tbName.equals(editorPanel.getPalToolbarLabel())) {
			String msg = Messages.getString("This custom toolbar is currently in use. Do you want to continue?");
			int response = editorPanel.showWarningDialog(msg);
			// Only NO_OPTION cancels; any other response goes on with the removal.
			if (response == JOptionPane.NO_OPTION) { return; }
			currentToolbarRemoved = true;
		}
		// The pair is dropped from the panel, the menu and the combo before the fields are reset.
		editorPanel.removePalToolbarLabel(tbName);
		editorWindow.removeToolbarMenuEntry(tbName, 1);
		toolbarChoice.removeItem(tbName);
		resetValues();
		if (currentToolbarRemoved) {
			// Removing the toolbar that is shown switches the panel to its default toolbar and
			// refreshes the menu.
			editorPanel.setPalToolbarLabel(editorPanel.getDefaultPalToolbarLabel(), true);
			editorPanel.updateMenu();
		}
	}

	void closeButtonClicked(){
		// The dialog is hidden rather than disposed, so resetting here makes the next showing
		// start from SELECT.
		resetValues();
		setVisible(false);
	}

	void helpButtonClicked(){
		HelpInfo.launchHelp(this, "O476", "CustomizeToolbar"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void resetValues() {
		// If SELECT is already selected no item event fires, so the panel is disabled explicitly
		// below.
		toolbarChoice.setSelectedItem(SELECT);
		nameField.setText("");
		fileField.setText("");
		setMainPanelEnabled (false);
	}

	/**
	 * Apply and Remove follow the panel state here; callers then turn them on or off one by one as
	 * their case needs.
	 */
	private void setMainPanelEnabled (boolean b) {
		nameLabel.setEnabled (b);
		nameField.setEnabled (b);
		fileLabel.setEnabled (b);
		fileField.setEnabled (b);
		applyButton.setEnabled (b);
		removeButton.setEnabled (b);
		browseButton.setEnabled (b);
	}

	/**
	 * Panel having a border around it.
	 */
	private class BorderedPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Creates a border around panel.
		 * @param g Graphics .
		 */
		protected void paintComponent (Graphics g) {
			// The background is painted first so the border lines stay on top of it.
			super.paintComponent (g);
			// Draws on a copy so color changes do not carry over to the Graphics passed in.
			Graphics2D g2=(Graphics2D )g.create ();
			// Light and dark line pairs give an etched look: for a 100 by 50 panel, the top lines
			// are at y 0 and 1, the left at x 0 and 1, the bottom at y 48 and the right at x 99.
			g2.setColor (getBackground ().brighter ());
			g2.drawLine (0, 0, getSize ().width, 0);
			g2.setColor (getBackground ().darker ());
			g2.drawLine (0, 1, getSize ().width, 1);
			g2.setColor (getBackground ().brighter ());
			g2.drawLine (1, getSize ().height-2, getSize ().width-1, getSize ().height-2);
			g2.setColor (getBackground ().brighter ());
			g2.drawLine (0, 1, 0, getSize ().height-2);
			g2.setColor (getBackground ().darker ());
			g2.drawLine (1, 1, 1, getSize ().height-2);
			g2.setColor (getBackground ().brighter ());
			g2.drawLine (getSize ().width-1, 1, getSize ().width-1, getSize ().height-1);
			g2.dispose ();
		}
	}

	/**
	 * Checks if item is in a combo choice box
	 * @param item string
	 * @param choice combo choice box
	 * @return true if item is in the choice box
	 */
	private boolean isInChoice(String item, JComboBox choice) {
		// Linear scan with exact, case-sensitive matching; the String cast holds because only
		// strings are ever added to the combo.
		int iend = choice.getItemCount();
		for (int i=0; i<iend; i++) {
			if (((String)choice.getItemAt(i)).equals(item)) {
				return true;
			}
		}
		return false;
	}
}
