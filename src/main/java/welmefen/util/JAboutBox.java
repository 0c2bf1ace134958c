package welmefen.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

import welmefen.symfonts.GIFData;

/** The base class for About boxes. It contains some very generic functions, such
 * as drawing the logo image and the "about" text.
 * Then it is up to any subclasses to implement what each part looks like.
 */

abstract public class JAboutBox extends JDialog  {
	private static final long serialVersionUID = 1L;

	protected GraphicsCanvas graphicsCanvas;
	protected int[] imgDataArray = null;
	protected int numBytes = 0;
	protected Image logoImage = null;
	
	public JAboutBox(Frame owner) {
		super(owner, true);
		initUI();
	}
	
	public JAboutBox(Dialog owner) {
		super(owner, true);
		initUI();
	}
	
	public JAboutBox(Frame owner, boolean ismodal) {
		super(owner, ismodal);
		initUI();
	}
	
	public JAboutBox(Dialog owner, boolean ismodal) {
		super(owner, ismodal);
		initUI();
	}
	
	/**
	 * Runs from every constructor, so the canvas is built and loadImage() is called while the
	 * superclass constructor is still running, before any subclass field initializers have run. An
	 * override of loadImage() must not rely on them.
	 */
	protected void initUI() {
		graphicsCanvas = new GraphicsCanvas();
		getContentPane().add(graphicsCanvas, BorderLayout.CENTER);
		
		addButtonPanel();
				
		addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					setVisible(false);
				else
					Toolkit.getDefaultToolkit().beep();
			}
		});
		
		addWindowListener( new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				toFront();
			}
		});
		
		// Sizes the dialog to the canvas's preferred size (the logo size) plus whatever
		// addButtonPanel() added.
		pack();
	}
	
	protected void addButtonPanel() {
		// default: Not implemented. We can override this.
	}
	
	/** Subclasses can override this. */
	
	protected void paintDSIText(Graphics g) {}
	
	/** Subclasses can override this. */
	
	protected void paintCustomText(Graphics g) {}
	
	/** Subclass should create an int array called imgDataArray[],
	 *  then set the number of bytes it will have into numBytes.
	 */

	protected void loadImageFromData() {
		// Requires imgDataArray and numBytes to have been set first.
		GIFData gd = new GIFData();
		gd.setInts(imgDataArray, numBytes);
		logoImage = gd.getImage();
		try {
			// Blocks until the image is fully loaded, so getWidth/getHeight return real sizes
			// rather than -1. If interrupted, the image may still be incomplete.
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(logoImage,0);
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			// Ignore this error
		}
	}
	
	abstract protected void loadImage();
		
	/** A place to draw the picture & text; the same size as the logo image. */
	
	private class GraphicsCanvas extends JComponent {
		private static final long serialVersionUID = 1L;

		public GraphicsCanvas() {
			super();
			if(logoImage == null)
				loadImage();
			// Requires loadImage() to leave logoImage non-null.
			setPreferredSize(new Dimension(logoImage.getWidth(this), 
									       logoImage.getHeight(this)));
			registerListeners();
		}
		
		protected void paintComponent(Graphics g) {
			if(logoImage == null)
				loadImage();
			// Subclasses paint into a copy, so color or font changes they make do not leak into
			// the caller's Graphics.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.drawImage(logoImage,0,0, this);
			paintDSIText(g2);
			paintCustomText(g2);
			g2.dispose();
		}
		
		private void registerListeners() {
		}
	}
	
	/** Takes a string and inserts newline characters (\n) as necessary to keep every
	 *  line below some length (default = 60 characters), breaking after a file
	 *  separator where possible.
	 */
	protected String wrapto(String orig, int upto) {
		String str = "";
		int lastIdx = 0;
		while(orig.length() > upto) {
			// The backward search may find a separator at index upto itself. The +1 keeps the
			// separator at the end of the current line.
			lastIdx = orig.lastIndexOf(System.getProperty("file.separator"), upto) + 1;
			// A result of -1+1 means there is no separator within reach. The line is then cut at
			// upto+1 characters, e.g. upto=10 turns "abcdefghijklmno" into "abcdefghijk\nlmno".
			if(lastIdx == 0)
				lastIdx = upto + 1;
			str += orig.substring(0,lastIdx) + "\n";
			orig = orig.substring(lastIdx); // Move up the pointer
		}
		str += orig;
		return str;
	}
	
	protected String wrapto(String orig) {
		return wrapto(orig,60);
	}
}
