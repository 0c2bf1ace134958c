/*
 * Image options dialog that edits the directory images are saved in and the base filename for
 * them, and passes non-empty values to ScannerOptions. A Browse button opens a directory-only
 * chooser that fills the directory field. Typing or browsing enables Apply through the document
 * listener. Defaults come from PublisherFrame.options with empty fallbacks, saveState and
 * restoreState keep the last applied pair for Cancel, and validation always passes.
 */
package welmefen.wizard;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class ImageOptionsDialog extends OptionsDialog 
    implements DocumentListener {
	private static final long serialVersionUID = 1L;
	JTextField t_image_dir;
    private JTextField t_basename;
    /**
     * Created once in initUI and reused for every Browse click; it first opens at
     * PublisherFrame.basepath.
     */
    JFileChooser chooser;
	private String last_image_dir;
	private String last_basename;
	
	/**
	 * @param frame
	 * @param pub Publisher
	 */
	public ImageOptionsDialog(Frame frame, Publisher pub)
	{
		super(frame, pub);
		setTitle(Messages.getString("Image Options"));
	}

    protected void initUI() {
		Container contentpane = getContentPane();
		contentpane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		JPanel choicesPanel = new JPanel();
		choicesPanel.setLayout(new GridBagLayout());

		c.insets = new Insets(6, 4, 3, 4);
		c.weightx = 1; c.weighty = 1; c.gridwidth = 1;
		c.anchor  = GridBagConstraints.WEST;

		JLabel l_image_dir = new JLabel(Messages.getString("Save images in directory:"));
		choicesPanel.add(l_image_dir,c);
		c.weightx = 1; c.weighty = 1;
		c.anchor  = GridBagConstraints.WEST;
		t_image_dir = new JTextField(30);
		choicesPanel.add(t_image_dir,c);
	
		chooser = new JFileChooser(PublisherFrame.basepath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton b_browse_image = new FixedSizeButton(Messages.getString("Browse..."));
		choicesPanel.add(b_browse_image,c);

		b_browse_image.addActionListener(new ActionListener()
			{
			    public void actionPerformed(ActionEvent e)
			    {
				// Points the chooser at the field's current text before each show, so a typed path
				// is where browsing starts.
				chooser.setCurrentDirectory(new File(t_image_dir.getText()));
				int returnVal = chooser.showOpenDialog(ImageOptionsDialog.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
				    // Writing the absolute path fires the document listener and enables Apply;
				    // dismissing the chooser leaves the field as it was.
				    t_image_dir.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			    }
			});
		
		c.gridwidth = 1;
		c.insets = new Insets(3, 4, 6, 4);
		c.anchor  = GridBagConstraints.WEST;
		JLabel l_basename = new JLabel(Messages.getString("Base filename for images:"));
		choicesPanel.add(l_basename,c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor  = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		t_basename = new JTextField(30);
		choicesPanel.add(t_basename,c);
		c.fill = GridBagConstraints.NONE;

		buttonPanel.setLayout(new GridBagLayout());
		c.insets = new Insets(3, 4, 3, 2);
		c.weightx = 0; c.weighty = 0; c.gridwidth = 1;
		c.anchor  = GridBagConstraints.CENTER;
		buttonPanel.add(okButton,c);
		c.insets = new Insets(3, 2, 3, 2);
		buttonPanel.add(applyButton,c);
		buttonPanel.add(cancelButton,c);
		c.insets = new Insets(3, 2, 3, 4);
		c.weightx = 1.0; c.weighty = 1.0;
		c.anchor  = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER; 
		buttonPanel.add(helpButton,c);
	
		// The choices panel and the button panel each take a full row; weights are set before each
		// add, so the button panel's row absorbs extra space.
		c.insets = new Insets(0, 2, 2, 2);
		c.anchor  = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0; c.weighty = 0.0; 
		c.gridwidth = GridBagConstraints.REMAINDER;

		contentpane.add(choicesPanel, c);
		c.weightx = 1.0; c.weighty = 1.0; 
		contentpane.add(buttonPanel, c);

		t_image_dir.getDocument().addDocumentListener(this);
		t_basename.getDocument().addDocumentListener(this);
    }
	
    public void insertUpdate(DocumentEvent e) { applyButton.setEnabled(true); }
	
    public void removeUpdate(DocumentEvent e) { applyButton.setEnabled(true); }

    public void changedUpdate(DocumentEvent e) {}

    protected void setDefaults()
    {
		// With no stored key the fields start blank.
		setDefault(t_image_dir, "usersimgdir", "");	
		setDefault(t_basename, "imgname", "");	
    }
	
    // called only if isValid
    public void getFields(UIOptions uiopts, ScannerOptions sopts)
    {
		// An empty field skips its setter, so clearing a field leaves whatever value
		// ScannerOptions already held.
		if (t_image_dir.getText() != null && t_image_dir.getText().length() > 0)
			sopts.setUserImgDir(t_image_dir.getText());
		if (t_basename.getText() != null && t_basename.getText().length() > 0)
			sopts.setUserImgBase(t_basename.getText());
    }

    protected void saveState()
    {
	last_image_dir = t_image_dir.getText();
	last_basename = t_basename.getText();
    }

    protected void restoreState()
    {
	t_image_dir.setText(last_image_dir);
	t_basename.setText(last_basename);
    }			 

    protected void helpButtonClicked()
    {
	HelpInfo.launchHelp(this, "", "PublisherImageOptions");
    }

    /**
     * Nothing here is checked; because it never returns false, invalidInput is never needed for
     * this dialog.
     */
    protected boolean validateTextInput()
    {
		return true;
    }  
}
