/*
 * A demo window that shows a read-only MathML source pane above a rendered preview and opens a
 * StandaloneSimpleEditorDialog to edit the equation. showEditor creates the dialog lazily on first
 * use. A LicenseException with an expired or invalid code shows a warning and leaves the dialog
 * unset, so the next edit attempt tries again. The public updateSrcAndImage copies the dialog's
 * MathML and an 18-point image back into the window, and notifyEditorShown restores the cursor
 * that showEditor set to wait. File menu items load and save the source text, and actionPerformed
 * dispatches button and menu events by their label text.
 */
package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.SimpleEditorAboutBox;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import welmefen.app.SimpleConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.util.DSIProductInfo;

/**
 * The StandaloneSimpleEditorApplication class represents a sample application
 * which shows how to use the StandaloneSimpleEditorDialog.
 */
public class StandaloneSimpleEditorApplication extends JFrame implements
		ActionListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until the first successful createEditor, then kept and reused for every later edit.
	 */
	private StandaloneSimpleEditorDialog editorDialog;
	/**
	 * Its text is both the MathML handed to the editor and what Save writes out.
	 */
	private JTextArea srcInput = new JTextArea(8,5);
	private ImageCanvas imgCanvas = new ImageCanvas();
	private JFileChooser fileChooser = new JFileChooser();
	private SimpleEditorAboutBox	aboutBox;
		
	private static final Dimension DEFAULT_SIZE = new Dimension(150,200);
	private static final Font TITLE_FONT = new Font("Helvetica", Font.PLAIN, 12);
	
	static {
		// Runs once at class load, before any window is built, so every component uses the chosen
		// look and feel; Linux keeps the default. A failure is only printed, not fatal.
		try {// Use the system L&F
			if(!System.getProperty("os.name").toLowerCase().startsWith("linux"))
				UIManager.setLookAndFeel ( UIManager.getSystemLookAndFeelClassName() );
		} catch (Exception e) {
			System.out.println("Could not set System L&F: " + e);
		}
	}

	public StandaloneSimpleEditorApplication() {
		super();
		// the About box shows the version the editors set
		DSIProductInfo.setVersionInfo(6, 0);
		setTitle("Simple Editor Application");
		initUI();
	}
	
	private void initUI() {
		JMenuBar menubar = createMenuBar();
		setJMenuBar(menubar);

		getContentPane().setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		// Three rows stacked with gridy 0, 1 and 2: source, preview and buttons.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		Border raisedBorder = BorderFactory.createRaisedBevelBorder();
		Border loweredBorder = BorderFactory.createLoweredBevelBorder();
		Border compoundBorder = BorderFactory.createCompoundBorder(raisedBorder, loweredBorder);
		
		// source panel
		JPanel srcPanel = new JPanel();
		srcPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		srcPanel.setLayout(new BorderLayout());
		Border srcBorder = BorderFactory.createTitledBorder(compoundBorder, 
				"MathML source", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, 
				TITLE_FONT, Color.blue);
		srcPanel.setBorder(srcBorder);
		// Starts with an empty math element, so the first edit has MathML to load.
		String mml = "<math>\n</math>";
		srcInput.setFont(new Font("Dialog", Font.PLAIN, 12));
		srcInput.setText(mml);
		srcInput.setEditable(false);
		JScrollPane srcPane = new JScrollPane(srcInput);
		srcPanel.add(srcPane, BorderLayout.CENTER);
	
		// image panel
		JPanel imgPanel = new JPanel();
		imgPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		imgPanel.setLayout(new BorderLayout());
		Border imgBorder = BorderFactory.createTitledBorder(compoundBorder, 
				"Preview image", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, 
				TITLE_FONT, Color.blue);
		imgPanel.setBorder(imgBorder);
		imgCanvas.setBackground(Color.white);
		imgCanvas.setOpaque(true);
		imgPanel.add(imgCanvas, BorderLayout.CENTER);

		// button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		buttonPanel.setLayout(new GridBagLayout());
        // The same constraints object is reused for every add below, so each block must reset
        // whatever it depends on. For example, imgPanel inherits fill BOTH from the srcPanel block
        // because that block does not reset it.
        c.insets = new Insets(2, 10, 2, 10);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
		JButton editButton = new JButton("Edit Equation...");
		editButton.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		editButton.addActionListener(this);
		buttonPanel.add(editButton, c);
		
		// The source and preview rows both take weighty 1.0 and share extra height equally; the
		// button row's 0.0 keeps it at its preferred height.
		c.insets = new Insets(5, 5, 10, 5);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridy = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(srcPanel, c);
		
		c.insets = new Insets(0, 5, 10, 5);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridy = 1;
        c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(imgPanel, c);
		
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(buttonPanel, c);

		// A double-click opens the editor only after a preview image exists, which means
		// updateSrcAndImage has already run with a dialog.
		imgCanvas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && imgCanvas.getImage() != null) {
					showEditor();
				}
			}
		});
		
		// Closing the window exits the JVM, the same as the Quit item.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	private JMenuBar createMenuBar() {
		JMenuBar menubar = new JMenuBar();
		menubar.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
	
		JMenu fileMenu = new JMenu("File");
		fileMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		JMenuItem openMenu = new JMenuItem("Open MathML...");
		openMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		// An accelerator fires the same ActionEvent as a click, and the command defaults to the
		// item text that actionPerformed matches.
		openMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		openMenu.addActionListener(this);
		fileMenu.add(openMenu);
		JMenuItem saveMenu = new JMenuItem("Save MathML...");
		saveMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		saveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		saveMenu.addActionListener(this);
		fileMenu.add(saveMenu);
		fileMenu.addSeparator();
		JMenuItem quitMenu = new JMenuItem("Quit");
		quitMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		quitMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
		quitMenu.addActionListener(this);
		fileMenu.add(quitMenu);

		JMenu	helpMenu = new JMenu("Help");
		helpMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		// The text begins with "About", which is the prefix actionPerformed checks.
		JMenuItem aboutMenu = new JMenuItem("About MathFlow SDK Simple Editor");
		aboutMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		aboutMenu.addActionListener(this);
		helpMenu.add(aboutMenu);

		menubar.add(fileMenu);
		menubar.add(helpMenu);

		return menubar;
	}

	/**
	 * Returns false after warning about an expired or invalid license. In that case it resets the
	 * wait cursor itself, since no dialog will be shown to trigger notifyEditorShown.
	 */
	private boolean createEditor() {
		final SimpleConfigurationInfo config = new SimpleConfigurationInfo();
		config.setMenuBarIncluded(true);

		try {
			editorDialog = new StandaloneSimpleEditorDialog(this, "telberen.lic", 0, config);
		}
		catch(LicenseException e) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	
			if(e.getCode() == LicenseException.LICENSE_EXPIRED) {
				String msg = "Your MathFlow SDK license has expired.";
				JOptionPane.showMessageDialog(this, msg, "MathFlow SDK Warning",
						JOptionPane.WARNING_MESSAGE);
											
				// Don't do anything more
				return false;
			} else if(e.getCode() == LicenseException.LICENSE_INVALID) {
				String msg = "Your MathFlow SDK license is not valid.";
				JOptionPane.showMessageDialog(this, msg, "MathFlow SDK Warning",
						JOptionPane.WARNING_MESSAGE);
										
				// Don't do anything more
				return false;
			}
		}
		
		return true;
	}

	private void showEditor() {
		// The wait cursor stays until notifyEditorShown or a license failure in createEditor
		// resets it.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		boolean editorCreated = true;
		if (editorDialog == null)
		{
			editorCreated = createEditor();
		}		
		
		if (editorCreated) {
			// set target
			editorDialog.setMathML(srcInput.getText());
			// adjust the location of this editor and show it
			Point loc = getLocationOnScreen();
			// Offsets the dialog 30 pixels right and down from this frame's screen origin, e.g. a
			// frame at (200,100) puts the dialog at (230,130).
			editorDialog.setLocation(loc.x + 30, loc.y + 30);
			editorDialog.setVisible(true);
		}

	}

	/**
	 * Does nothing until the dialog exists. Width and ascent are queried at the same size 18 as
	 * the image, so ImageCanvas can center it horizontally and place its baseline at mid-height.
	 */
	public void updateSrcAndImage() {
		if(editorDialog != null) {
			String src = editorDialog.getMathML();
			srcInput.setText(src);

			Image eqImage = editorDialog.getEquationImage(18, "yellow");
			int w = editorDialog.getPreferredWidthAt(18);
			int ascent = editorDialog.getPreferredAscentAt(18);
			imgCanvas.setImage(eqImage, w, ascent);
			imgCanvas.repaint();
		}
	}
	
	public void notifyEditorShown() {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The action command defaults to the button or item label, so renaming a label means changing
	 * the matching string here.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if(cmd.equals("Edit Equation...")) {
			showEditor();
		}
		else if(cmd.equals("Open MathML...")) {
			loadMathML();
		}
		else if(cmd.equals("Save MathML...")) {
			saveMathML();
		}
		else if(cmd.equals("Quit")) {
			System.exit(0);
		}
		else if (cmd.startsWith("About")) {
			showAboutBox();
		}
	}
	
	/**
	 * readLine strips line endings and each line gets "\n" back, so CRLF files load with LF
	 * endings and always end in a newline. On cancel or a read error, the text pane is left
	 * unchanged.
	 */
	private void loadMathML() {
		int returnVal = fileChooser.showOpenDialog(this);
		String src, s;

		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			src = "";
			try {
				BufferedReader in = new BufferedReader( new FileReader(file));
				try {
					while( (s = in.readLine()) != null)
						src += s + "\n";
				}
				finally {
					// Closing in finally releases the file even when a read fails partway through.
					in.close();
				}
			}
			catch(Exception e) {
				System.out.println("Can't open the file: " + file);
				return;
			}
			srcInput.setText(src);
		}
	}
	
	/**
	 * PrintWriter records write failures instead of throwing them, so checkError after close turns
	 * a failed write into the error dialog. println adds a line separator after the text.
	 */
	private void saveMathML() {
		int returnVal = fileChooser.showSaveDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try {
				PrintWriter out = new PrintWriter( new FileOutputStream(file));
				out.println(srcInput.getText());
				out.flush();
				out.close();
				if(out.checkError())
					throw new IOException("Write error");
			}
			catch(Exception e) {
				System.out.println("Can't save the file: " + file);
				JOptionPane.showMessageDialog(this, "Can't save the file: " + file, "Save MathML", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The box is created once and reused. Centering uses its current bounds, e.g. a 700x500 frame
	 * at (200,100) and a 300x200 box give (400,250).
	 */
	private void showAboutBox() {
	
		if (aboutBox==null)
			aboutBox = new SimpleEditorAboutBox(this);
	
		// adjust the location of aboutBox to the center of this application
		Rectangle r1 = getBounds();
		Rectangle r2 = aboutBox.getBounds();
		aboutBox.setLocation(r1.x + (r1.width - r2.width)/2, 
			r1.y + (r1.height - r2.height)/2);
	
		aboutBox.setVisible(true);
	}

	/**
	 * Draws the preview centered horizontally, with its baseline on the vertical middle: the image
	 * top sits ascent pixels above mid-height. Example: a 400x300 canvas and a 100-wide image with
	 * ascent 20 draw at (150,130).
	 */
	private class ImageCanvas extends JComponent	{
		private static final long serialVersionUID = 1L;
		private Image image;
		private int					width, ascent;
		
		protected void paintComponent(Graphics g) 	{ 
			// A bare JComponent has no UI delegate to paint its background, so an opaque canvas
			// fills it here.
			if(isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			int ww = (getWidth() - width) / 2;
			int hh = getHeight() / 2;

			if(image != null) {
				g.drawImage(image, ww, hh - ascent, this);
			}
			else {
				g.setFont(new Font("Dialog", Font.PLAIN, 24));
				g.setColor(Color.red);
				g.drawString("No preview image", 20, hh);
			}

			super.paintComponent(g);
		}	

		/**
		 * Only stores the values; callers must repaint afterwards, as updateSrcAndImage does.
		 */
		public void setImage(Image newImage, int newWidth, int newAscent) {
			image = newImage;
			width = newWidth;
			ascent = newAscent;
		}
			
		public Image getImage() {
			return image;
		}
		
		public Dimension getMinimumSize() {
			return DEFAULT_SIZE;
		}
		
	}	
	
	/**
	 * Builds the frame and sizes it 700x500 at screen point (200,100) before showing it.
	 */
	public static void main(String[] argv) {
		StandaloneSimpleEditorApplication app = new StandaloneSimpleEditorApplication();
		app.setSize(700, 500);
		app.setLocation(200, 100);
		app.setVisible(true);
	}

}
