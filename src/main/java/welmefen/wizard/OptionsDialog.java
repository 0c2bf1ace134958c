/*
 * Shared base for modal options dialogs: it owns the OK, Apply, Cancel and Help buttons, routes
 * clicks and Enter presses on them, and drives subclasses through abstract hooks. The constructor
 * calls initUI, setDefaults and saveState in that order. OK and Apply run validateTextInput, then
 * apply, which passes the publisher's ScannerOptions and UIOptions to getFields and takes a new
 * snapshot. Cancel and the close box hide the dialog and call restoreState to return to the last
 * snapshot.
 */
package welmefen.wizard;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;

public abstract class OptionsDialog extends JDialog implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;
	protected Publisher publisher;
	protected Frame parentFrame;
    /**
     * Field initializers run before the constructor body, so these buttons already exist when a
     * subclass's initUI lays them out.
     */
    protected JPanel buttonPanel = new JPanel();
    protected JButton okButton = new FixedSizeButton(Messages.getString("OK"));
    protected JButton applyButton = new FixedSizeButton(Messages.getString("Apply"));
    protected JButton cancelButton = new FixedSizeButton(Messages.getString("Cancel"));
    protected JButton helpButton = new FixedSizeButton(Messages.getString("Help"));
    protected boolean isValid = false;
    /**
     * Set by validateTextInput when it rejects a field; the else branches of okButtonClicked and
     * applyButtonClicked focus it, so an implementation must set it before returning false.
     */
    protected JTextField invalidInput;
	
	public OptionsDialog(Frame frame, Publisher pub)
	{
		// Modal, so showing the dialog blocks the caller until it is hidden.
		super(frame, true);
		parentFrame = frame;
		publisher = pub;
		
		setFont(UIConstants.DIALOG_FONT);
		// initUI runs inside this constructor, before subclass field initializers; a subclass
		// field assigned in initUI must have no initializer, or that initializer would overwrite
		// it afterwards.
		initUI();

	
		// setDefaults needs the editors built by initUI; saveState right after it makes the loaded
		// defaults the state Cancel returns to before any apply.
		setDefaults();
		saveState();

		pack();
	
		setResizable(false);
	
		// Routes the close box through Cancel; DO_NOTHING_ON_CLOSE stops JDialog from hiding
		// itself without calling restoreState.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelButtonClicked();
			}
		});
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        registerButtonListeners();

	}
	
	protected abstract void initUI();
	
	protected abstract boolean validateTextInput();
	
	protected abstract void setDefaults();
    protected abstract void saveState();
    protected abstract void restoreState();
    protected abstract void helpButtonClicked();
    
    public abstract void getFields(UIOptions uiopts, ScannerOptions sopts);

	/**
	 * getFields writes into the publisher's option objects, then saveState makes these the values
	 * a later Cancel returns to.
	 */
	protected void apply() {
		ScannerOptions sopts = publisher.getScannerOptions();
        UIOptions uiopts = publisher.getUIOptions();
        
		getFields(uiopts, sopts);
		saveState();
	}
	
	protected void setDefault(JTextField t, String key, String defaultValue)
    {
		String result = (String )(PublisherFrame.options.get(key));
		if (result == null) result = defaultValue;
		t.setText(result);
    }

    protected void setDefault(JComboBox t, String key, String defaultValue)
    {
        String result = (String )(PublisherFrame.options.get(key));
        if (result == null) result = defaultValue;
        t.setSelectedItem(result);
    }    
    
    /**
     * Reads the stored value as an index: "2" selects item 2, while a non-numeric value such as
     * "abc" keeps defaultIndex.
     */
    protected void setDefault(JComboBox t, String key, int defaultIndex)
    {
        int index = defaultIndex;
        String result = (String )(PublisherFrame.options.get(key));
        if (result != null) {
        	try { 
        		index = Integer.parseInt(result);
        	} 
        	catch (Exception e) { }
        } 
        t.setSelectedIndex(index);
    } 
    
    /**
     * Only the exact text "false" unchecks the box; "False", "no" or any other value checks it.
     */
    protected void setDefault(JCheckBox t, String key, String defaultValue)
    {
        String result = (String )(PublisherFrame.options.get(key));
        if (result == null) result = defaultValue;
        if (result.equals("false")) 
            t.setSelected(false);
        else
            t.setSelected(true);
    }
	
 
    
    public void disableApplyButton()
    {
    	applyButton.setEnabled(false);
    } 
	
    protected void showAlert(String name) {
    	String msg = Messages.getString("The input value for {0} is invalid, please check again.", name);
    	JOptionPane.showMessageDialog(
    			this,
				msg,
				Messages.getString("Error"),
			    JOptionPane.ERROR_MESSAGE);
    	
    }    
    
	
    protected void registerButtonListeners()
    {
        okButton.addActionListener(this);
        applyButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        okButton.addKeyListener(this);
        applyButton.addKeyListener(this);
        cancelButton.addKeyListener(this);
        helpButton.addKeyListener(this);
    }       

    public void actionPerformed(ActionEvent e)
    {
    	Object target = e.getSource();
        if (target == okButton)           okButtonClicked();
        else if (target == helpButton)    helpButtonClicked();
        else if (target == applyButton)   applyButtonClicked();
        else if (target == cancelButton)  cancelButtonClicked();
    }
	
    /**
     * Enter on a focused button acts like a click on that button.
     */
    public void keyPressed (KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (e.getSource() == okButton) { okButtonClicked(); }
            else if (e.getSource() == applyButton)     { applyButtonClicked(); }
            else if (e.getSource() == cancelButton)    { cancelButtonClicked(); }
            else if (e.getSource() == helpButton)    { helpButtonClicked(); }
        }
    }		
    public void keyTyped(KeyEvent e) {    }
    public void keyReleased(KeyEvent e) {     }
 
    protected void okButtonClicked()
    {
        isValid = validateTextInput();
        if (isValid) {
            apply();
            setVisible(false);
        } else {
            invalidInput.requestFocusInWindow();
        }
    }
	
    /**
     * Hides the dialog, then restores the last snapshot, so edits made since the last successful
     * apply are discarded.
     */
    protected void cancelButtonClicked()
    {
		setVisible(false);
		restoreState();
    }	
	
    /**
     * Apply disables itself until a subclass listener re-enables it on the next edit, and focus
     * moves to OK.
     */
    protected void applyButtonClicked()
    {
        isValid = validateTextInput();
        if (isValid) {
            apply();
            applyButton.setEnabled(false);       
            okButton.requestFocusInWindow();
        } else {
            invalidInput.requestFocusInWindow();
        }
    }
}
