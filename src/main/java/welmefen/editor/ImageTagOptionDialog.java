package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * This class pops up a panel for setting options for HTML image tag files.
 * It uses a GridBagLayout for all of its components.
 * The image size and URL are inputted by the user through text fields,
 * and default values can be restored.
 */
public class ImageTagOptionDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	// ui components:
	// choices panel
	// button panel

	private JPanel choicesPanel = new JPanel();
	private JLabel image_width_label = new JLabel(Messages.getString("Image width:"));
	private JTextField image_width_field = new JTextField(8);
	private JLabel image_height_label = new JLabel(Messages.getString("Image height:"));
	private JTextField image_height_field = new JTextField(8);
	private JLabel image_url_label = new JLabel(Messages.getString("Image directory URL:"));
	private JTextField image_url_field = new JTextField(20);

	private JPanel buttonPanel = new JPanel();
	private JButton okButton = new FixedSizeButton(Messages.getString("OK"));
	private JButton cancelButton = new FixedSizeButton(Messages.getString("Cancel"));
	private JButton defaultsButton = new FixedSizeButton(Messages.getString("Restore Defaults"));
	private JButton helpButton = new FixedSizeButton(Messages.getString("Help"));

	/** The editor window that this belongs to */
	private EditImageExporter editorWindow;

	/** Component to be focused when renewFocus is called */
	private JComponent firstFocusable = image_width_field;
	
	/**
	 * Creates a new ImageTagOptionDialog for the given owner Frame.
	 *
	 * @param owner The owner Frame
	 */
	public ImageTagOptionDialog(Frame owner) {
		super(owner, Messages.getString("Image Tag Export Options"));
		// The owner must also be an EditImageExporter, or construction fails with a
		// ClassCastException. editorWindow must be set before initUI, which reads the current
		// values from it.
		editorWindow = (EditImageExporter) owner;
		initUI();
	}

	/**
	 * Creates a new ImageTagOptionDialog for the given owner Dialog.
	 *
	 * @param owner The owner Dialog
	 */
	public ImageTagOptionDialog(Dialog owner) {
		super(owner, Messages.getString("Image Tag Export Options"));
		// Same rule as the Frame constructor: the owning Dialog must be an EditImageExporter.
		editorWindow = (EditImageExporter) owner;
		initUI();
	}

	// initialize components, add components to panels, add panels to dialog
	private void initUI() {

		setFont(UIConstants.DIALOG_FONT);

		// layout choices components using a grid bag layout
		choicesPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1.0;
		c.weighty = 1.0;

		c.anchor = GridBagConstraints.WEST;
		// RELATIVE followed by REMAINDER puts each label and its field on one row, with the label
		// at the left and the field at the right.
		c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last in row
		choicesPanel.add(image_width_label, c);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		choicesPanel.add(image_width_field, c);

		// prevent vertical resize
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last in row
		choicesPanel.add(image_height_label, c);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		choicesPanel.add(image_height_field, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last in row
		choicesPanel.add(image_url_label, c);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		choicesPanel.add(image_url_field, c);

		buttonPanel.setLayout(new GridBagLayout());
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		buttonPanel.add(okButton, c);
		buttonPanel.add(cancelButton, c);
		buttonPanel.add(defaultsButton, c);
		c.gridwidth = GridBagConstraints.REMAINDER; // Last
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		buttonPanel.add(helpButton, c);

		// add key listeners for buttons
		okButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okButtonClicked();
				}
			}
		});
		cancelButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					cancelButtonClicked();
				}
			}
		});

		defaultsButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					defaultsButtonClicked();
				}
			}
		});

		helpButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					helpButtonClicked();
				}
			}
		});

		// add listeners for buttons
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		defaultsButton.addActionListener(this);
		helpButton.addActionListener(this);

		// add one of each of the panels the dialog
		Container contentpane = getContentPane();
		contentpane.setLayout(new GridBagLayout());
		// The panels already carry their own 3-pixel insets, so the content pane adds none.
		c.insets = new Insets(0, 0, 0, 0);

		// the choices panel takes up all horizontal space
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		contentpane.add(choicesPanel, c);

		// Restore constraints
		c.weightx = 0.0;
		c.weighty = 0.0;
		// fill is still HORIZONTAL here, so the button panel is stretched to the dialog width like
		// the choices panel.
		c.anchor = GridBagConstraints.WEST;
		contentpane.add(buttonPanel, c);

		// set the dialog size
		pack();
		// pack runs first, so the fixed size is the preferred size of the laid-out components.
		setResizable(false);

		// add a listener to detect window closing
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing with the window button discards unsaved edits, exactly like Cancel.
				cancelButtonClicked();
			}

			public void windowActivated(WindowEvent e) {
				// Every time the window is activated, focus returns to the width field, not to the
				// last focused component.
				renewFocus();
			}
		});
		// Closing the window does nothing by itself, so windowClosing can route through Cancel and
		// reset the fields before hiding.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// initialize current values
		setValues(
			editorWindow.getImageWidth(false),
			editorWindow.getImageHeight(false),
			editorWindow.getImageURL(false));
	}

	/**
	 * The action listener that gets event messages from the buttons.
	 * @param e the ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			okButtonClicked();
		} else if (e.getSource() == cancelButton) {
			cancelButtonClicked();
		} else if (e.getSource() == helpButton) {
			helpButtonClicked();
		} else if (e.getSource() == defaultsButton) {
			defaultsButtonClicked();
		}
	}

	/**
	 * Set new values for all the text fields.
	 *
	 * @param iw The image width
	 * @param ih The image height
	 * @param iu The image directory URL
	 */
	private void setValues(
		String iw,
		String ih,
		String iu) {
		image_width_field.setText(iw);
		image_height_field.setText(ih);
		image_url_field.setText(iu);
	}

	void okButtonClicked() {
		String image_width = image_width_field.getText();
		String image_height = image_height_field.getText();
		String image_url = image_url_field.getText();

		// make sure that the url ends with a slash '/'
		if (image_url.length() > 0) {
			if (!image_url.endsWith("/")) {
				image_url += "/";
			}
		}
		editorWindow.setImageTagOptions(image_width, image_height, image_url);
		this.setVisible(false);
	}

	void cancelButtonClicked() {
		// Reloading the stored values means the next time the dialog is shown, it displays the
		// saved options rather than the abandoned edits.
		setValues(
			editorWindow.getImageWidth(false),
			editorWindow.getImageHeight(false),
			editorWindow.getImageURL(false));
		this.setVisible(false);
	}

	void defaultsButtonClicked() {
		// Defaults only fill the fields. Nothing is stored until OK is pressed, and Cancel still
		// reverts to the saved values.
		setValues(
			editorWindow.getImageWidth(true),
			editorWindow.getImageHeight(true),
			editorWindow.getImageURL(true));
	}

	void helpButtonClicked() {
		HelpInfo.launchHelp(this, "", "ImageTagOption");
	}

	/**
	 * Renew the focus for the current component.
	 */
	void renewFocus() {
		firstFocusable.requestFocusInWindow();
	}
}
