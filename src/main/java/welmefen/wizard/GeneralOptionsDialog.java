/*
 * Appearance options dialog that edits the base font size, background and foreground colours,
 * padding percentage and vertical alignment, and writes them into the publisher's ScannerOptions
 * and UIOptions on OK or Apply. The base constructor calls initUI to build the editors, then
 * setDefaults to load them from PublisherFrame.options, then saveState. Edits fire the listeners
 * here, which re-enable Apply. validateTextInput runs before getFields, so getFields can assume a
 * numeric font size and colours that ColorDictionary resolves.
 */
package welmefen.wizard;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welmefen.constants.ColorDictionary;
import welmefen.resources.Messages;
import welmefen.util.HelpInfo;

public class GeneralOptionsDialog extends OptionsDialog
    implements ItemListener, DocumentListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Created in initUI and null until the base constructor calls it.
	 */
	JTextField t_fontsize;
    JTextField t_bgcolor;
    JTextField t_fgcolor;
    JComboBox c_padsize;
    JComboBox c_valign;
    
    /**
     * Snapshot taken by saveState after defaults load and after each successful apply;
     * restoreState writes it back on Cancel. Combo choices are kept as their displayed text, not
     * their index.
     */
    String last_fontsize;
    String last_bgcolor;
    String last_fgcolor;
    String last_padsize;
    String last_valign;
	
	/**
	 * Constructor
	 * @param frame the frame of which the options dialog belongs to.
	 * @param pub Publisher
	 */
	public GeneralOptionsDialog(Frame frame, Publisher pub)
	{
		super(frame, pub);
		setTitle(Messages.getString("Appearance Options"));
	}

    /**
     * Builds a grid of label/editor rows in choicesPanel, where each REMAINDER cell ends a row,
     * and places the shared buttons below it.
     */
    protected void initUI() {
	Container contentpane = getContentPane();
	contentpane.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	JPanel choicesPanel = new JPanel();
	choicesPanel.setLayout(new GridBagLayout());
	
	c.insets = new Insets (6, 4, 4, 4);
	c.weightx = 1; c.weighty = 1; c.gridwidth = 1;
	c.anchor  = GridBagConstraints.WEST;

	JLabel l_fontsize = new JLabel(Messages.getString("Base font size:"));
	choicesPanel.add(l_fontsize,c);
	// Weights drop to zero after the first label, so only the first column and the first row take
	// extra space.
	c.weightx = 0; c.weighty = 0;
	t_fontsize = new JTextField(3);
	choicesPanel.add(t_fontsize,c);
	JLabel l_bgcolor = new JLabel(Messages.getString("Background color:"));
	choicesPanel.add(l_bgcolor,c);
	c.gridwidth = GridBagConstraints.REMAINDER;
	t_bgcolor = new JTextField(6);
	choicesPanel.add(t_bgcolor,c);
	
	c.gridwidth = 1;
	JLabel l_padsize = new JLabel(Messages.getString("Pad dimensions by:"));
	choicesPanel.add(l_padsize,c);
	// Item order matters: getFields derives the scale from the selected index, not from the text.
	c_padsize = new JComboBox();
	c_padsize.addItem(Messages.getString("None"));
	c_padsize.addItem("1%");
	c_padsize.addItem("5%");
	c_padsize.addItem("10%");
	c_padsize.addItem("15%");
	c_padsize.addItem("20%");
	c_padsize.addItem("25%");
	choicesPanel.add(c_padsize,c);
	JLabel l_fgcolor = new JLabel(Messages.getString("Foreground color:"));
	choicesPanel.add(l_fgcolor,c);
	c.gridwidth = GridBagConstraints.REMAINDER;
	t_fgcolor = new JTextField(6);
	choicesPanel.add(t_fgcolor,c);
	
	c.gridwidth = 1;
	JLabel l_valign = new JLabel(Messages.getString("Vertical alignment:"));
	choicesPanel.add(l_valign,c);
	c_valign = new JComboBox();
	c_valign.addItem(Messages.getString("baseline on centerline of bounding box"));
	c_valign.addItem(Messages.getString("use true bounding box"));
	// Only the alignment combo stretches across the rest of its row; fill is reset so later
	// components keep their preferred size.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridwidth = GridBagConstraints.REMAINDER;
	choicesPanel.add(c_valign,c);
	c.fill = GridBagConstraints.NONE;

    	// OK, Apply and Cancel sit together, and Help is pushed to the right edge by its weight
    	// and EAST anchor.
    	buttonPanel.setLayout(new GridBagLayout());
	c.insets = new Insets(3, 4, 3, 2);
	c.weightx = 0; c.weighty = 0; c.gridwidth = 1;
    	c.anchor  = GridBagConstraints.CENTER;
	buttonPanel.add(okButton,c);
	c.insets = new Insets(3, 2, 3, 2);
	buttonPanel.add(applyButton,c);
	buttonPanel.add(cancelButton,c);
	c.anchor  = GridBagConstraints.EAST;
	c.weightx = 1.0; c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER; 
	c.insets = new Insets(3, 2, 3, 4);
	buttonPanel.add(helpButton,c);
	
	c.insets = new Insets(0, 2, 2, 2);
	c.weightx = 1.0; c.weighty = 1.0; 
        c.anchor  = GridBagConstraints.CENTER;
	c.gridwidth = GridBagConstraints.REMAINDER;
	contentpane.add(choicesPanel, c);

	c.weightx = 0.0; c.weighty = 0.0; 
        c.fill = GridBagConstraints.HORIZONTAL;
	contentpane.add(buttonPanel, c);

	// setDefaults runs after initUI, so its setText calls also fire these listeners.
	t_fontsize.getDocument().addDocumentListener(this);
	t_bgcolor.getDocument().addDocumentListener(this);
	t_fgcolor.getDocument().addDocumentListener(this);
	c_padsize.addItemListener(this);
	c_valign.addItemListener(this);
    }
	
    /**
     * Any selection change in either combo enables Apply; a change produces deselect and select
     * events, and both only enable.
     */
    public void itemStateChanged(ItemEvent e) {
	applyButton.setEnabled(true);
    }
	
    public void insertUpdate(DocumentEvent e) {
	applyButton.setEnabled(true);
    }
	
    public void removeUpdate(DocumentEvent e) {
	applyButton.setEnabled(true);
    }

    /**
     * Plain text fields do not report attribute changes from typing, so nothing is done here.
     */
    public void changedUpdate(DocumentEvent e) {}


    protected void setDefaults()
    {
	setDefault(t_fontsize, "size", "18");
	setDefault(t_bgcolor, "bg", "white");
	setDefault(t_fgcolor, "fg", "black");
	setDefault(c_padsize, "padsize", Messages.getString("None"));
	// An absent key falls back to "baseline" (index 0); any stored value not starting with
	// "baseline", such as the "top" written by getFields, selects index 1.
	String result = (String)(PublisherFrame.options.get("valign"));
	if (result == null) result = "baseline";
	if (result.startsWith("baseline")) {
	    c_valign.setSelectedIndex(0);
	} else {
	    c_valign.setSelectedIndex(1);
	}
    }
	
    // called only if isValid
    public void getFields(UIOptions uiopts, ScannerOptions sopts)
    {
	// apply is reached only after validateTextInput accepted this text, so the parse does not fail
	// on that path.
	sopts.setPointSize(Integer.parseInt(t_fontsize.getText()));
	// The colours are stored as typed, while validation checked the lowercased text.
	sopts.setBackground(t_bgcolor.getText());
	sopts.setForeground(t_fgcolor.getText());
		
	// The index maps to scale: 0 gives 1.0 and 1 gives 1.01; from 2 on it steps by 0.05, so 2
	// ("5%") gives 1.05 and 6 ("25%") gives 1 + 5 × 0.05 = 1.25.
	float pad = (float )c_padsize.getSelectedIndex();
	if (pad < 2) {
	    sopts.setXScale(1 + pad/100);
	    sopts.setYScale(1 + pad/100);
	} else {
	    sopts.setXScale(1 + (pad-1) * 0.05);
	    sopts.setYScale(1 + (pad-1) * 0.05);
	} 
	uiopts.padsize = (String )c_padsize.getSelectedItem();
	// 0 maps to "baseline" and 1 to "top"; an index of -1 (no selection) leaves the alignment
	// unchanged.
	int va =  c_valign.getSelectedIndex();
	if (va == 0) {
	    sopts.setValign("baseline");
	} else if (va == 1) {
	    sopts.setValign("top");
	} 
    }

    protected void saveState()
    {
	last_fontsize = t_fontsize.getText();
	last_bgcolor = t_bgcolor.getText();
	last_fgcolor = t_fgcolor.getText();
	last_padsize = (String )c_padsize.getSelectedItem();
	last_valign = (String )c_valign.getSelectedItem();

    }

    protected void restoreState()
    {
	t_fontsize.setText(last_fontsize);
	t_bgcolor.setText(last_bgcolor);
	t_fgcolor.setText(last_fgcolor);
	// Re-selects by equal display string; a non-editable JComboBox leaves its selection unchanged
	// for an item it does not contain.
	c_padsize.setSelectedItem(last_padsize);
	c_valign.setSelectedItem(last_valign);
    }

    protected void helpButtonClicked()
    {
	HelpInfo.launchHelp(this, "", "PublisherGeneralOptions");
    }

    /**
     * Checks the font size, then the background colour, then the foreground colour, and stops at
     * the first failure. On failure it selects the bad text, records it in invalidInput for the
     * base class to focus, and alerts with the field's name. For example, "12pt" fails parseInt,
     * while "-5" passes.
     */
    protected boolean validateTextInput()
    {
	String value = t_fontsize.getText();
	try {
	    Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    t_fontsize.selectAll();
	    invalidInput = t_fontsize;
	    showAlert(Messages.getString("font size"));
	    return false;
	}

	// Lowercasing lets input such as "White" resolve the same as "white".
	value = t_bgcolor.getText().toLowerCase();
	if (ColorDictionary.resolveColor(value) == null) {
	    t_bgcolor.selectAll();
	    invalidInput = t_bgcolor;
	    showAlert(Messages.getString("background color"));
	    return false;
	}
	
	value = t_fgcolor.getText().toLowerCase();
	if (ColorDictionary.resolveColor(value) == null) {
	    t_fgcolor.selectAll();
	    invalidInput = t_fgcolor;
	    showAlert(Messages.getString("foreground color"));
	    return false;
	}
	return true;
    }
}
