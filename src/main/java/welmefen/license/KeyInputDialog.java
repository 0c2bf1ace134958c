/*
 * Modal form that collects a name, an organisation and a registration key and hands them to a Key.
 * initUI lays out three label and field rows above a Register button, and a mouse click or Enter
 * on the button runs okButtonClicked. That method marks each empty field's label red and reports
 * an error, or else copies the values into the Key, saves its file and hides the dialog, which
 * releases the caller blocked in setVisible.
 */
package welmefen.license;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;

/****************************************************************************
 * 
 * This is the dialog where user username, organization and the key are entered.
 * This dialog is called from initializeKey method in Key class.
 * parent = the parent frame of this dialog
 * key = the key object that receives the user supplied values.
 * 
 ****************************************************************************/

public class KeyInputDialog extends JDialog {
	
    private static final long serialVersionUID = 1L;

	/**
	 * Receives the entered values on a successful Register, so it must not be null by then.
	 */
	private Key key = null;

    /**
     * When not null, fills the registration field with this key and disables it, so only name and
     * organisation can be edited.
     */
    private String keyString = null;

    private JLabel    name_label = new JLabel(Messages.getString("Name:"), SwingConstants.LEFT); //$NON-NLS-1$
    private JLabel    org_label = new JLabel(Messages.getString("Organization:"), SwingConstants.LEFT); //$NON-NLS-1$
    private JLabel    reg_label = new JLabel(Messages.getString("Registration key:"), SwingConstants.LEFT); //$NON-NLS-1$
    private JTextField    name_field = new JTextField(30);
    private JTextField    org_field  = new JTextField(30);
    private JTextField    reg_field  = new JTextField(30);

    private JButton   ok_button = new FixedSizeButton(Messages.getString("Register")); //$NON-NLS-1$
    
    /****************************************************************************
     * 
     * Class Constructors
     * 
     ****************************************************************************/
    
    public KeyInputDialog(Frame f, Key inkey)
    {
        // The true argument makes the dialog modal: the owner's setVisible(true) call does not
        // return until the dialog is hidden.
        super(f, true);
        key = inkey;
        
        initUI();
    }

    /**
     * Same as the two-argument constructor, except the registration key is preset and locked.
     */
    public KeyInputDialog(Frame f, Key inkey, String keyString)
    {
        super(f, true);
        key = inkey;
        this.keyString = keyString;

        initUI();
    }

    /****************************************************************************
     * 
     * Initialize the UI
     * 
     ****************************************************************************/

    private void initUI()
    {
        setTitle(Messages.getString("Enter the registration information")); //$NON-NLS-1$
        setFont(UIConstants.DIALOG_FONT);

        Container contentpane = getContentPane();

        contentpane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        
        // Zero weights keep the label and field rows at their preferred sizes; only the button row
        // set further down takes extra space.
        c.weightx = 0.0;
        c.weighty = 0.0;

        c.insets = new Insets(3, 3, 3, 3);

        c.fill = GridBagConstraints.NONE;

        c.anchor = GridBagConstraints.WEST;       
        // RELATIVE makes each label the next-to-last cell of its row and REMAINDER makes the
        // following field the last, giving three two-column rows.
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(name_label, c);
        
        c.anchor = GridBagConstraints.EAST;        
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(name_field, c);
        
        c.anchor = GridBagConstraints.WEST;       
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(org_label, c);
        
        c.anchor = GridBagConstraints.EAST;        
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(org_field, c);
        
        c.anchor = GridBagConstraints.WEST;       
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(reg_label, c);
        
        c.anchor = GridBagConstraints.EAST;        
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(reg_field, c);
        
        // The button row gets weight 1.0 and REMAINDER, so it sits centered on its own row below
        // the form.
        c.weightx = 1.0;
        c.weighty = 1.0;

        c.anchor = GridBagConstraints.CENTER;        
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        contentpane.add(ok_button, c);
        
        // The field's text and enabled state are set on both paths, so the dialog always reflects
        // the constructor that was used.
        if(keyString != null) {
            reg_field.setText(keyString);
            reg_field.setEnabled(false);
            
        } else {
            reg_field.setText(""); //$NON-NLS-1$
            reg_field.setEnabled(true);
        }
        
        // pack runs after every component and the preset text are in place, so the dialog is sized
        // to its content, and that size is then fixed.
        this.pack();
        this.setResizable(false);
        
        // Register button: store the entered information
        
        ok_button.addActionListener(
            new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    okButtonClicked();
                }

            });

        // Also register for keyboard events
        
        ok_button.addKeyListener(
            new KeyAdapter() {
                // Handles Enter while the button has focus, so the keyboard leads to the same
                // okButtonClicked path as a click.
                public void keyPressed(KeyEvent e)
                {
                    if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                        okButtonClicked();
                    }
                }
            });
    }
    
    /**************************************************************************
    *
    * METHOD: okButtonClicked
    *
    **************************************************************************/
    
    void okButtonClicked()
    {
        // Each field is checked on its own, so all empty fields turn red at the same time, and
        // labels of fields filled since an earlier failed attempt go back to black. Only a length
        // of zero counts as empty, so a field holding just spaces passes.
        boolean hasError = false;
        String name = name_field.getText();
        if(name == null || name.length() == 0) {
            name_label.setForeground(Color.red);
            hasError = true;
        } else {
            name_label.setForeground(Color.black);
        }

        String org = org_field.getText();
        if(org == null || org.length() == 0) {
            org_label.setForeground(Color.red);
            hasError = true;
        } else {
            org_label.setForeground(Color.black);
        }

        String regkey = reg_field.getText();
        if(regkey == null || regkey.length() == 0) {
            reg_label.setForeground(Color.red);
            hasError = true;
        } else {
            reg_label.setForeground(Color.black);
        }
        
        if(hasError) {
            String message = Messages.getString("Some of the required fields are missing, please check again."); //$NON-NLS-1$
            JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        } else {
            // The setters must run before updateKeyFile, because it writes the Key's current
            // fields.
            key.setNameString(name);
            key.setOrgString(org);
            key.setKeyString(regkey);

            key.updateKeyFile();

            // Hiding the modal dialog lets Key.initializeKey return so the new key can be checked;
            // nothing is hidden while a field is empty.
            setVisible(false);
        }
        
    }
    
 }
