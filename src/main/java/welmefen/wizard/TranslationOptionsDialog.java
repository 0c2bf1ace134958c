/*
 * Swing dialog for translation settings: where error output goes (HTML or a file), which namespace
 * declaration and prefix the MathML output uses, how symbols are exported, and whether WebTeX is
 * translated with an optional local macro file. initUI builds three option panels plus the
 * inherited button panel, and registers the dialog itself as document and item listener so that
 * edits enable Apply. setDefaults, saveState and restoreState move values between the widgets and
 * the last_* fields, then call updateErrors and updateNamespace to rebuild the enabled states.
 * getFields copies the widgets into UIOptions and ScannerOptions, and validateTextInput rejects an
 * empty prefix or error file name.
 */
package welmefen.wizard;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class TranslationOptionsDialog extends OptionsDialog
	implements ItemListener, DocumentListener {

	private static final long serialVersionUID = 1L;

	private JCheckBox cb_file_errors;
	JTextField t_error_file;
	private JButton b_browse_error;
	private JCheckBox cb_HTML_errors;
	private JLabel l_prefix;
	private JComboBox c_use_namespace;
	private JTextField t_prefix;
	private JComboBox c_unicode_export;
	JTextField t_webtex_macro;
	private JCheckBox cb_translate;

	/**
	 * Both choosers start in PublisherFrame.basepath. Each Browse handler then moves its chooser
	 * to whatever path its text field holds before showing it.
	 */
	JFileChooser errorFileChooser = new JFileChooser(PublisherFrame.basepath);
	JFileChooser macroFileChooser = new JFileChooser(PublisherFrame.basepath);

	/**
	 * These display strings also act as keys. getNamespaceType matches the selected combo item
	 * against them, and updateNamespace tests whether L_MMLENTITIES sits at index 0 of the export
	 * combo.
	 */
	private static final String L_NONAMESPACE = 
		Messages.getString("No namespace prefix"); //$NON-NLS-1$
	private static final String L_FFNAMESPACE = 
		Messages.getString("Firefox namespace declaration"); //$NON-NLS-1$
	private static final String L_MPNAMESPACE = 
		Messages.getString("MathPlayer namespace declaration"); //$NON-NLS-1$
	private static final String L_TENAMESPACE = 
		Messages.getString("Techexplorer namespace declaration"); //$NON-NLS-1$
	private static final String L_MSNAMESPACE = 
		Messages.getString("Math Stylesheet namespace declaration"); //$NON-NLS-1$
	private static final String L_MMLENTITIES = 
		Messages.getString("MathML entity names"); //$NON-NLS-1$
	
	/**
	 * Snapshot written by saveState and read back by restoreState. last_prefix is also what
	 * updateNamespace puts back into the prefix field for every nonzero type except Techexplorer.
	 */
	boolean last_file_errors;
	boolean last_HTML_errors;
	boolean last_domathml;
	String last_error_file;
	String last_prefix;
	String last_webtex_macro;
	String last_unicode_export;
	int last_use_namespace;

	public TranslationOptionsDialog(Frame frame, Publisher pub) {
		super(frame, pub);
		setTitle(Messages.getString("Translation Options")); //$NON-NLS-1$
	}

	protected void initUI() {
		Container contentpane = getContentPane();
		contentpane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		// The Errors panel
		JPanel errorsPanel = new JPanel();
		errorsPanel.setLayout(new GridBagLayout());
		// The single constraints object c is reused for every add in this method. Any field a
		// block does not reset (fill, weightx, insets) carries over from the previous block.
		c.insets = new Insets(6, 4, 3, 4);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		cb_HTML_errors = new JCheckBox(Messages.getString("Send error output to HTML")); //$NON-NLS-1$
		errorsPanel.add(cb_HTML_errors, c);

		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		cb_file_errors = new JCheckBox(Messages.getString("Send error output to file:")); //$NON-NLS-1$
		errorsPanel.add(cb_file_errors, c);
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		t_error_file = new JTextField(35);
		errorsPanel.add(t_error_file, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		b_browse_error = new FixedSizeButton(Messages.getString("Browse...")); //$NON-NLS-1$
		errorsPanel.add(b_browse_error, c);
		// JFileChooser uses the parent directory when it is given a plain file, so a typed file
		// path still opens in its folder. On cancel the text field is left unchanged.
		b_browse_error.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Update the current directory
				errorFileChooser.setCurrentDirectory(new File(t_error_file
						.getText()));

				// Show the file chooser
				int returnVal = errorFileChooser
						.showOpenDialog(TranslationOptionsDialog.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// User has chosen a file
					t_error_file.setText(errorFileChooser
							.getSelectedFile().getAbsolutePath());
				}
			}
		});

		
		// Export Options
		JPanel namespacePanel = new JPanel();
		namespacePanel.setLayout(new GridBagLayout());

		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		// The order of addItem calls fixes indexes 0 to 4, which match the numbers
		// getNamespaceType returns. validateTextInput, saveState and restoreState work with the
		// index directly.
		c_use_namespace = new JComboBox();
		namespacePanel.add(c_use_namespace, c);
		c_use_namespace.addItem(L_NONAMESPACE);
		c_use_namespace.addItem(L_FFNAMESPACE);
		c_use_namespace.addItem(L_MPNAMESPACE);
		c_use_namespace.addItem(L_TENAMESPACE);
		c_use_namespace.addItem(L_MSNAMESPACE);

		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		l_prefix = new JLabel(Messages.getString("Use namespace prefix:"), SwingConstants.RIGHT); //$NON-NLS-1$
		namespacePanel.add(l_prefix, c);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		t_prefix = new JTextField(3);
		namespacePanel.add(t_prefix, c);

		// Add options to care for unicode characters export
		JPanel p = new JPanel();
		JLabel l_unicode_export = new JLabel(Messages.getString("Export symbols as:"));
		p.setLayout(new GridBagLayout());
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;

		p.add(l_unicode_export, c);
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Entity names stay at index 0 only while they are offered. updateNamespace removes that
		// item for types 1 and 4, which shifts the other two choices down by one.
		c_unicode_export = new JComboBox();
		c_unicode_export.addItem(L_MMLENTITIES);
		c_unicode_export.addItem(Messages.getString("Numerical references"));
		c_unicode_export.addItem(Messages.getString("Unicode characters"));
		p.add(c_unicode_export, c);
		c.insets = new Insets(6, 4, 3, 4);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		namespacePanel.add(p, c);

		// The WebTeX panel
		JPanel webtexPanel = new JPanel();
		webtexPanel.setLayout(new GridBagLayout());
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		cb_translate = new JCheckBox(Messages.getString("Translate WebTeX to MathML in applets")); //$NON-NLS-1$
		webtexPanel.add(cb_translate, c);
		c.gridwidth = 1;
		JLabel l_webtex_macro = new JLabel(Messages.getString("Local macro file for WebTeX:")); //$NON-NLS-1$
		webtexPanel.add(l_webtex_macro, c);
		c.gridwidth = 2;
		t_webtex_macro = new JTextField(35);
		webtexPanel.add(t_webtex_macro, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton b_browse_macro = new FixedSizeButton(Messages.getString("Browse...")); //$NON-NLS-1$
		webtexPanel.add(b_browse_macro, c);
		b_browse_macro.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Update the current directory
				macroFileChooser.setCurrentDirectory(new File(t_webtex_macro
						.getText()));

				// Show the file chooser
				int returnVal = macroFileChooser
						.showOpenDialog(TranslationOptionsDialog.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// User has chosen a file
					t_webtex_macro.setText(macroFileChooser
							.getSelectedFile().getAbsolutePath());
				}
			}
		});

		// Buttons
		buttonPanel.setLayout(new GridBagLayout());
		// The OK, Apply, Cancel and Help buttons come from OptionsDialog. Help takes the remaining
		// row width and is anchored east, which pushes it to the right edge.
		c.insets = new Insets(3, 4, 3, 2);
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		buttonPanel.add(okButton, c);
		c.insets = new Insets(3, 2, 3, 2);
		buttonPanel.add(applyButton, c);
		buttonPanel.add(cancelButton, c);
		c.insets = new Insets(3, 2, 3, 4);
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		buttonPanel.add(helpButton, c);

		// Add the panels to the content pane
		c.insets = new Insets(0, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.weighty = 0.0;
		contentpane.add(errorsPanel, c);

		contentpane.add(namespacePanel, c);
		contentpane.add(webtexPanel, c);
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1;
		c.weighty = 1;
		contentpane.add(buttonPanel, c);

		// Now add the listeners
		t_error_file.getDocument().addDocumentListener(this);
		t_prefix.getDocument().addDocumentListener(this);
		t_webtex_macro.getDocument().addDocumentListener(this);
		cb_file_errors.addItemListener(this);
		cb_HTML_errors.addItemListener(this);
		c_use_namespace.addItemListener(this);
		c_unicode_export.addItemListener(this);
		cb_translate.addItemListener(this);
	}

	/**
	 * Each toggle is set before its update call. updateErrors then derives the file checkbox from
	 * the HTML checkbox, and updateNamespace sets the prefix field. The prefix default comes after
	 * updateNamespace, so it replaces whatever text that call wrote.
	 */
	protected void setDefaults() {
		setDefault(t_error_file, "errors", "");
		setDefault(cb_HTML_errors, "htmlerrors", "true");
		updateErrors();
		setDefault(c_use_namespace, "namespace", 2);
		updateNamespace();
		setDefault(t_prefix, "prefix", "m:");
		setDefault(c_unicode_export, "unicode", 0);
		setDefault(cb_translate, "domathml", "true");
		setDefault(t_webtex_macro, "lmacro", "");
	}

	/**
	 * The error file is passed on only when HTML errors are off and the field is non-empty; in
	 * every other case errorfile becomes null.
	 */
	public void getFields(UIOptions uiopts, ScannerOptions sopts) {
		sopts.setHtmlErrors(cb_HTML_errors.isSelected());
		if (!cb_HTML_errors.isSelected() && t_error_file.getText() != null
			&& t_error_file.getText().length() > 0)
			uiopts.errorfile = t_error_file.getText();
		else
			uiopts.errorfile = null;
		int namespaceType = getNamespaceType((String) c_use_namespace.getSelectedItem());
		sopts.setHeaderDeclaration(namespaceType);
		// Type 0 means no namespace, so the prefix is forced empty whatever the text field still
		// holds.
		if (namespaceType != 0)
			sopts.setPrefix(t_prefix.getText());
		else
			sopts.setPrefix("");
		// The sent value is the selected index corrected for a removed entity item. For example,
		// with Firefox chosen the list lacks entity names, so "Unicode characters" sits at index 1
		// and 1 + 1 = 2, the same value it has when all three items are present.
		sopts.setUnicode(c_unicode_export.getSelectedIndex()
			+ (L_MMLENTITIES.equals(c_unicode_export.getItemAt(0)) ? 0 : 1));
		sopts.setDoMathML(cb_translate.isSelected());
		// When getText returns null, macrofile keeps its previous value instead of being cleared.
		if (t_webtex_macro.getText() != null) {
			if (t_webtex_macro.getText().length() > 0)
				uiopts.macrofile = t_webtex_macro.getText();
			else
				uiopts.macrofile = null;
		}
	}

	/**
	 * Implement DocumentListener methods
	 */
	public void insertUpdate(DocumentEvent e) {
		applyButton.setEnabled(true);
	}

	public void removeUpdate(DocumentEvent e) {
		applyButton.setEnabled(true);
	}

	public void changedUpdate(DocumentEvent e) {
		// Not used for JTextField.
	}

	/**
	 * Implement ItemListener method, for the checkboxes and combo boxes
	 */
	public void itemStateChanged(ItemEvent e) {
		Object target = e.getSource();
		if (target == c_use_namespace)
			updateNamespace();
		else if (target == cb_file_errors || target == cb_HTML_errors) {
			// The two error checkboxes behave as a pair in which exactly one stays ticked.
			// Unticking one re-ticks it unless the other is ticked, and ticking one clears the
			// other. Those setSelected calls fire nested events back into this method, and the
			// early returns stop the nested calls before they reach updateErrors or Apply.
			if (target == cb_file_errors) {
				if (!cb_file_errors.isSelected()) {
					if (!cb_HTML_errors.isSelected())
						cb_file_errors.setSelected(true);
					return;
				}
				cb_HTML_errors.setSelected(false);
			} else {
				if (!cb_HTML_errors.isSelected()) {
					if (!cb_file_errors.isSelected())
						cb_HTML_errors.setSelected(true);
					return;
				}
				cb_file_errors.setSelected(false);
			}
			updateErrors();
		}
		applyButton.setEnabled(true);
	}

	/**
	 * Enable and disable namespace fields
	 */
	private void updateNamespace() {
		int namespaceType = getNamespaceType((String) c_use_namespace.getSelectedItem());
		// Techexplorer (type 3) gets the fixed "mml:" prefix and a locked field. Other nonzero
		// types restore last_prefix, which replaces any prefix typed since the last save. Type 0
		// disables the label and field but keeps their text.
		if (namespaceType != 0) {
			l_prefix.setEnabled(true);
			// Techexplorer uses a fixed "mml:" prefix
			if (namespaceType == 3) {
				t_prefix.setText("mml:");
				t_prefix.setEnabled(false);
			} else {
				t_prefix.setText(last_prefix);
				t_prefix.setEnabled(true);
			}
		} else {
			l_prefix.setEnabled(false);
			t_prefix.setEnabled(false);
		}

		/* The Firefox and Math Stylesheet namespace types don't offer
		 * MathML entity names as an export option
		 */
		String firstItem = (String) c_unicode_export.getItemAt(0);
		if (namespaceType == 4 || namespaceType == 1) {
			if (firstItem.equals(L_MMLENTITIES))
				c_unicode_export.removeItem(L_MMLENTITIES);
		} else if (!firstItem.equals(L_MMLENTITIES))
			c_unicode_export.insertItemAt(L_MMLENTITIES, 0);

	}

	/**
	 * Set the error message field based on the checkboxes
	 */
	private void updateErrors() {
		// Only the HTML checkbox decides here. The file checkbox is set to its opposite, and the
		// file field and Browse button are enabled only when errors go to a file.
		if (!cb_HTML_errors.isSelected()) {
			t_error_file.setEnabled(true);
			b_browse_error.setEnabled(true);
			cb_file_errors.setSelected(true);
		} else {
			t_error_file.setEnabled(false);
			b_browse_error.setEnabled(false);
			cb_file_errors.setSelected(false);
		}
	}

	protected void saveState() {
		last_file_errors = cb_file_errors.isSelected();
		last_error_file = t_error_file.getText();
		last_HTML_errors = cb_HTML_errors.isSelected();
		last_use_namespace = c_use_namespace.getSelectedIndex();
		last_prefix = t_prefix.getText();
		// The export choice is stored as its text, not its index, because the list shifts whenever
		// the entity item is removed or re-inserted.
		last_unicode_export = (String) c_unicode_export.getSelectedItem();
		last_webtex_macro = t_webtex_macro.getText();
		last_domathml = cb_translate.isSelected();
	}

	protected void restoreState() {
		cb_file_errors.setSelected(last_file_errors);
		t_error_file.setText(last_error_file);
		cb_HTML_errors.setSelected(last_HTML_errors);
		c_use_namespace.setSelectedIndex(last_use_namespace);
		t_prefix.setText(last_prefix);
		c_unicode_export.setSelectedItem(last_unicode_export);
		t_webtex_macro.setText(last_webtex_macro);
		cb_translate.setSelected(last_domathml);
		// The update calls run after all the values are back, so the enabled states, prefix text
		// and export list follow the restored selections.
		updateErrors();
		updateNamespace();
	}

	protected void helpButtonClicked() {
		HelpInfo.launchHelp(this, "", "PublisherTranslationOptions"); //$NON-NLS-1$
	}

	protected boolean validateTextInput() {
		// Check the prefix box
		String value = t_prefix.getText();
		// Any index above 0 selects a namespace type and therefore requires a prefix. For
		// Techexplorer the field already holds "mml:", so this check passes.
		if (c_use_namespace.getSelectedIndex() > 0 && value.length() == 0) {
			t_prefix.selectAll();
			invalidInput = t_prefix;
			showAlert(Messages.getString("namespace prefix")); //$NON-NLS-1$
			return false;
		}

		// A file name is required only when errors are not sent to HTML, which is exactly when
		// getFields would use it.
		if (!cb_HTML_errors.isSelected()) {
			if (t_error_file.getText() == null
				|| t_error_file.getText().length() == 0) {
				t_error_file.selectAll();
				invalidInput = t_error_file;
				showAlert(Messages.getString("error output filename")); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	/**
	 * Find the namespace type number that matches a namespace String
	 * 
	 * @param namespaceString String from JComboBox.
	 * @return Integer value of namespace type.
	 */
	private int getNamespaceType(String namespaceString) {
		// A string matching none of the labels falls through to 0 and is treated like "No
		// namespace prefix".
		int type = 0;
		if (namespaceString.equals(L_NONAMESPACE)) // 0
			type = 0;
		else if (namespaceString.equals(L_FFNAMESPACE)) // 1
			type = 1;
		else if (namespaceString.equals(L_MPNAMESPACE)) // 2
			type = 2;
		else if (namespaceString.equals(L_TENAMESPACE)) // 3
			type = 3;
		else if (namespaceString.equals(L_MSNAMESPACE)) // 4
			type = 4;

		return type;
	}

}
