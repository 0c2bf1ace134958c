package welmefen.wizard;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welmefen.resources.Messages;
import welmefen.util.HelpInfo;

/**
 * The Web Publisher Wizard's Applet Option dialog.
 */
public class AppletOptionsDialog extends OptionsDialog implements ItemListener, DocumentListener {

	private static final long serialVersionUID = 1;
	private JCheckBox cb_linebreaking; // Enable automatic linebreaking
	private JLabel l_wrap_width; // Wrap lines to width:
	private JTextField t_wrap_width; // text field for width
	private JCheckBox cb_sizecontrol; // Enable font size control
	private JCheckBox cb_cutnpaste; // Enable cut and paste
	private JTextField t_codebase_url; // codebase server/directory
	// save the user's last choices
	String last_wrap_width;
	String last_codebase_url;
	boolean last_sizecontrol;
	boolean last_linebreaking;
	boolean last_cutnpaste;


	/**
	 * Creates a dialog for applet options.
	 * @param frame The parent frame.
	 * @param pub The publisher.
	 */
	public AppletOptionsDialog(final Frame frame, final Publisher pub) {
		super(frame, pub);
		setTitle("Viewer Control Options");
	}


	/** 
	 * Initializes the user interface.
	 */
	protected void initUI() {
		final Container contentpane = getContentPane();
		contentpane.setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		// linewrap panel
		final JPanel linebreak_panel = new JPanel();
		linebreak_panel.setLayout(new GridBagLayout());
		c.insets = new Insets(4, 4, 2, 4);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		cb_linebreaking = new JCheckBox("Enable automatic linebreaking");
		linebreak_panel.add(cb_linebreaking, c);
		c.weightx = 0.0;
		l_wrap_width = new JLabel("Wrap lines to width:");
		linebreak_panel.add(l_wrap_width, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		t_wrap_width = new JTextField(5);
		t_wrap_width.getDocument().addDocumentListener(this);
		linebreak_panel.add(t_wrap_width, c);
		// other options
		final JPanel choices = new JPanel();
		choices.setLayout(new GridBagLayout());
		c.insets = new Insets(2, 4, 2, 4);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		cb_sizecontrol = new JCheckBox(
			"Enable size control (overrides base font size)");
		choices.add(cb_sizecontrol, c);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		cb_cutnpaste = new JCheckBox("Enable Cut and Paste");
		choices.add(cb_cutnpaste, c);
		// codebase url panel
		final JPanel url_panel = new JPanel();
		// url box is a bit bigger than end-user width
		url_panel.setLayout(new GridBagLayout());
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.gridwidth = 1;
		c.insets = new Insets(4, 4, 4, 4);
		final JLabel l_codebase_url = new JLabel("Codebase URL");
		url_panel.add(l_codebase_url, c);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 2;
		t_codebase_url = new JTextField(40);
		t_codebase_url.getDocument().addDocumentListener(this);
		url_panel.add(t_codebase_url, c);
		// button panel
		buttonPanel.setLayout(new GridBagLayout());
		c.insets = new Insets(3, 4, 3, 2);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		buttonPanel.add(okButton, c);
		c.insets = new Insets(3, 2, 3, 2);
		buttonPanel.add(applyButton, c);
		buttonPanel.add(cancelButton, c);
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// last button to come
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(3, 2, 3, 4);
		buttonPanel.add(helpButton, c);
		// add to parent
		c.insets = new Insets(2, 2, 1, 2);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		contentpane.add(url_panel, c);
		c.insets = new Insets(0, 2, 0, 2);
		contentpane.add(linebreak_panel, c);
		contentpane.add(choices, c);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(0, 2, 2, 2);
		contentpane.add(buttonPanel, c);
		// set up listeners
		cb_linebreaking.addItemListener(this);
		cb_sizecontrol.addItemListener(this);
		cb_cutnpaste.addItemListener(this);
	}


	/** 
	 * Intializes default values from configuration information.
	 * If no value is found then a default is used.
	 */
	protected void setDefaults() {
		setDefault(cb_linebreaking, "linebreak", "false");
		setDefault(t_wrap_width, "breakwidth", "400");
		l_wrap_width.setEnabled(cb_linebreaking.isSelected());
		t_wrap_width.setEnabled(cb_linebreaking.isSelected());
		setDefault(cb_sizecontrol, "controls", "false");
		setDefault(cb_cutnpaste, "allowcut", "true");
		setDefault(t_codebase_url, "codebase", "./");
	}


	/** 
	 * Populate the options from the fields. An invalid option will have
	 * been trapped by now.
	 * @param uiopts the user interface options.
	 * @param sopts the publishing options.
	 */
	public void getFields(final UIOptions uiopts, final ScannerOptions sopts) {
		// the viewer jar file
		final String codeBase = t_codebase_url.getText();
		sopts.setArchive("WebEQApplet.jar");
		sopts.setCodebase(codeBase);
		sopts.setCabbase("WebEQApplet.cab");
		// linebreaking stuff first
		sopts.setLinebreak(cb_linebreaking.isSelected());
		// guaranteed to parse into an integer
		if (sopts.getLinebreak()) {
			sopts.setBreakWidth(Integer.parseInt(t_wrap_width.getText()));
		} else {
			sopts.setBreakWidth(0);
		}
		sopts.setControls(cb_sizecontrol.isSelected());
		sopts.setAllowCut(cb_cutnpaste.isSelected());
	}


	/**
	 * Process a change in a combo box item or checkbox selection.
	 * @param e the ItemEvent with information about the selection.
	 */
	public void itemStateChanged(final ItemEvent e) {
		// Called when a checkbox changes state
		final Object target = e.getSource();
		if (target == cb_linebreaking) {
			updateLinebreak();
		}
		applyButton.setEnabled(true);
	}


	/**
	 * Process a change in a text field.
	 * Object inplementing the DocumentListener interface get notification
	 * whenever a TextField or EditBox changes.
	 * @param e the DocumentEvent with information about the update.
	 */
	public void insertUpdate(final DocumentEvent e) {
		applyButton.setEnabled(true);
	}


	/**
	 * Process a change in a text field.
	 * Object inplementing the DocumentListener interface get notification
	 * whenever a TextField or EditBox changes.
	 * @param e the DocumentEvent with information about the update.
	 */
	public void removeUpdate(final DocumentEvent e) {
		applyButton.setEnabled(true);
	}


	/**
	 * Process a change in a text field.
	 * Object inplementing the DocumentListener interface get notification
	 * whenever a TextField or EditBox changes.
	 * @param e the DocumentEvent with information about the update.
	 */
	public void changedUpdate(final DocumentEvent e) {
		// we don't care about these
	}
  

	/** 
	 * Update GUI based on linewrapping item selection
	 */
	private void updateLinebreak() {
		l_wrap_width.setEnabled(cb_linebreaking.isSelected());
		t_wrap_width.setEnabled(cb_linebreaking.isSelected());
	}


	/** 
	 * Saves all state information for later restoration.
	 */
	protected void saveState() {
		last_linebreaking = cb_linebreaking.isSelected();
		last_wrap_width = t_wrap_width.getText();
		last_sizecontrol = cb_sizecontrol.isSelected();
		last_cutnpaste = cb_cutnpaste.isSelected();
		last_codebase_url = t_codebase_url.getText();
	}


	/** 
	 * Restores all state information.  This can only be called after
	 * an action has been taken to save state.
	 */
	protected void restoreState() {
		cb_linebreaking.setSelected(last_linebreaking);
		t_wrap_width.setText(last_wrap_width);
		cb_sizecontrol.setSelected(last_sizecontrol);
		cb_cutnpaste.setSelected(last_cutnpaste);
		t_codebase_url.setText(last_codebase_url);
		updateLinebreak();
	}


	/** 
	 * Called when Help button is pushed.
	 */
	protected void helpButtonClicked() {
		HelpInfo.launchHelp(this, "", "PublisherAppletOptions");
	}


	/** 
	 * Validate the text input. Check numeric fields for integer parse-ability.
	 * @return true if valid contents, false if not.
	 */
	protected boolean validateTextInput() {
		// only the linewrapping width needs checking
		final String value = t_wrap_width.getText();
		try {
			Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			t_wrap_width.selectAll();
			invalidInput = t_wrap_width;
			showAlert(Messages.getString("linewrapping width"));
			return false;
		}
		return true;
	}
}
