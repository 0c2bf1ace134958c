package welmefen.editor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.VersionInfo;

/**
 * Dialog that asks the user whether to save the changes to the equation.
 */
public class ConfirmDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	public static final int OK = 0;
	public static final int NO = 1;
	public static final int CANCEL = 2;
	/**
	 * Holds OK, NO or CANCEL. It starts at 0, which equals OK, until a choice is made.
	 */
	int state;
	private JButton okButton, cancelButton, noButton;

	/**
	 * @see javax.swing.JDialog#JDialog(java.awt.Frame, java.lang.String, boolean)
	 */
	public ConfirmDialog(Frame parent) {
		// Modal: showing the dialog blocks the caller until setVisible(false), after which
		// getAnswer gives the choice.
		super(parent, Messages.getString("{0}: Are you sure?", 
		                                 VersionInfo.getProduct()), true);	//$NON-NLS-1$
	      initUI();
	}

	public ConfirmDialog(Dialog parent) {
		super(parent, Messages.getString("{0}: Are you sure?", 
		                                 VersionInfo.getProduct()), true);	//$NON-NLS-1$
	      initUI();
	}

	private void initUI() {
		setFont(new Font("Dialog", Font.PLAIN, 12));
		Container contentpane = getContentPane();
		contentpane.setLayout(new BorderLayout());

		// the panel containing the message "The equation has changed..."
		JPanel msgPanel = new JPanel();
		JLabel label = new JLabel(Messages.getString("Equation has changed. Do you want to save the changes?")); //$NON-NLS-1$
		msgPanel.add(label);
		contentpane.add(msgPanel, BorderLayout.NORTH);

		// the panel containing the buttons
		JPanel buttonPanel = new JPanel();
		FlowLayout fl = new FlowLayout();
		fl.setHgap(10);
		buttonPanel.setLayout(fl);
		contentpane.add(buttonPanel, BorderLayout.SOUTH);

		// set up the buttons; Enter on a focused button selects it
		okButton = new FixedSizeButton(Messages.getString("Save")); //$NON-NLS-1$
		okButton.addKeyListener(
			new KeyAdapter() {	
				public void keyPressed(KeyEvent evt) {
					// Enter on a focused button chooses it directly.
					if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {	
						state = OK;
						setVisible(false);
					}
				}
		});
	    
		noButton = new FixedSizeButton(Messages.getString("Don't Save")); //$NON-NLS-1$
		noButton.addKeyListener(
			new KeyAdapter() {	
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {	
						state = NO;
						setVisible(false);
					}
				}               
		});

		cancelButton = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
		cancelButton.addKeyListener(
			new KeyAdapter() {	
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {	
						state = CANCEL;
						setVisible(false);
					}
				}
		});

		buttonPanel.add(okButton);
		buttonPanel.add(noButton);
		buttonPanel.add(cancelButton);

		pack();

		// make sure the user can't resize the window
		setResizable(false);
		// closing the dialog from the title bar counts as Cancel

		addWindowListener(new WindowAdapter() {
				// Closing from the title bar counts as Cancel.
				public void windowClosing(WindowEvent evt) {
					state = CANCEL;
					setVisible(false);
				}
			});

		// The window listener above hides the dialog, so the default close action is turned off.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// make this dialog listen to action events for
		// the buttons
		okButton.addActionListener(this);
		noButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == okButton) {
			state = OK;
		} else if (e.getSource() == noButton) {
			state = NO;
		} else {
			// Any source other than Save or Don't Save is treated as Cancel.
			state = CANCEL;
		}

		setVisible(false);
	}

	public int getAnswer() {
		return state;
	}
}
