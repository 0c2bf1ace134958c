/*
 * Shows an About dialog that draws the version and a license status report over a logo image, and
 * copies the license host ID to the system clipboard when the user clicks a fixed region and
 * confirms. Each constructor calls the superclass, brings the window forward, sets an icon where
 * it can, centres the dialog, and then calls finishUI. finishUI attaches the mouse and window
 * listeners and stores the license report that paintCustomText later lays out line by line.
 */
package welmefen.xmetal;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.resources.Messages;
import welmefen.util.JAboutBox;
import welmefen.util.VersionInfo;

/**
 * XMetaL-style version of an "About Box" for MathFlow
 * 
 */
public class MathFlowJAboutBox extends JAboutBox {

	private static final Logger logger = LoggerFactory.getLogger(MathFlowJAboutBox.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Test driver: it points a MathFlowUtil at an application directory and license file before it
	 * builds the dialog, because the constructor reads the license status.
	 */
	public static void main(String[] argv) {

		MathFlowUtil mfu = new MathFlowUtil();

		mfu.SetApplicationPath("C:/Program Files (x86)/XMetaL 8.0/Author");	
		mfu.SetLicenseSource("C:/Program Files (x86)/XMetaL 8.0/Author/MathFlow/telberen.lic");

		MathFlowJAboutBox mfab = new MathFlowJAboutBox();

		mfab.setVisible(true);
	}

	String licenseStatusText = "";
	Clipboard systemClipboard = null;

	/**
	 * Creates an XMetaL-style version of the About box.
	 */
	public MathFlowJAboutBox() {

		// A new, unshown frame becomes the owner, so the icon set below lands on that frame.
		super(new JFrame(), false);

		// toFront is skipped only when the OS name starts with "sun".
		if (!SystemInfo.OS_NAME.startsWith("sun")) {
			toFront();
		}

		try {
			ImageIcon icon = new ImageIcon(getClass().getResource("MF-icon.gif"));

			((JFrame) getParent()).setIconImage(icon.getImage());
		} catch (Exception e) {
			logger.error("error creating icon for MathFlow about box", e);
		}

		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension md = getSize();

		// Centres on the screen: a 1920x1080 screen and a 400x300 dialog give (760, 390).
		setLocation((sd.width - md.width) / 2, (sd.height - md.height) / 2);
		finishUI();
	}

	/**
	 * Creates an XMetaL-style version of the About box.
	 * 
	 * @param owner
	 *            Any dialog box.
	 */
	public MathFlowJAboutBox(JDialog owner) {

		super(owner);
		
		if (!SystemInfo.OS_NAME.startsWith("sun")) {
			toFront();
		}

		try {
			ImageIcon icon = new ImageIcon(getClass().getResource("MF-icon.gif"));

			((JFrame) getParent()).setIconImage(icon.getImage());
		} catch (Exception e) {
			logger.error("error creating icon for MathFlow about box", e);
		}

		Rectangle r2 = getBounds();
		Rectangle r1 = owner.getBounds();

		// Centres over the owner: an owner at (100, 50) sized 800x600 and a 400x300 dialog give
		// (300, 200).
		setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
		finishUI();
	}

	/**
	 * Creates an XMetaL-style version of the About box.
	 * 
	 * @param owner
	 *            Any frame.
	 */
	public MathFlowJAboutBox(JFrame owner) {

		super(owner);
		if (!SystemInfo.OS_NAME.startsWith("sun")) {
			toFront();
		}

		Rectangle r2 = getBounds();
		Rectangle r1 = owner.getBounds();

		setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
		finishUI();
	}

	protected void loadImage() {
		logoImage = (new ImageIcon(getClass().getResource("MFXM-aboutbox.png"))).getImage();
	}

	/**
	 * Paints the MathFlow text on the logo.
	 */
	protected void paintCustomText(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		g2.setFont(new Font("Helvetica", Font.BOLD, 12));
		// Version and release are joined into one string that fills the {0} slot of the message.
		g2.drawString(Messages.getString("version {0}", VersionInfo.getVersion() + VersionInfo.getRelease()), 55, 80);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setColor(new Color(77, 77, 77));
		g2.setFont(new Font("Helvetica", Font.BOLD, 11));

		int fh = g2.getFontMetrics().getHeight();
		int ypos = 120;
		int ls = 0;

		// Lines are split on newlines and passed through wrapto, and the wrapped result is split
		// again. Tab-separated fields go in columns 180 px apart, so "Host\tABC" draws at x=40 and
		// x=220. Continuation lines start at x=50, and each line moves down one font height, since
		// ls adds nothing.
		for (StringTokenizer st = new StringTokenizer(licenseStatusText, "\n"); st.hasMoreTokens();) {
			String nt = wrapto(st.nextToken());
			int xpos = 40;

			for (StringTokenizer st2 = new StringTokenizer(nt, "\n"); st2.hasMoreTokens();) {
				String nt2 = st2.nextToken();

				for (StringTokenizer st3 = new StringTokenizer(nt2, "\t"); st3.hasMoreTokens();) {
					g2.drawString(st3.nextToken() + " ", xpos, ypos);
					xpos += 180;
				}
				ypos += fh + ls;
				xpos = 50;
			}
		}
	}

	/**
	 * Sets up the listeners and the license status text of the About box.
	 */
	private void finishUI() {

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				double x = e.getPoint().getX();
				double y = e.getPoint().getY();

				// The hit box is x 85–200, y 125–155 in dialog coordinates.
				if ((y > 125) && (y < 155)) {
					if ((x > 85) && (x < 200)) {
						int response = JOptionPane.showConfirmDialog(MathFlowJAboutBox.this,
								Messages.getString("Copy HOSTID for pasting?"), Messages.getString("Copy and Paste"), JOptionPane.YES_NO_OPTION);

						if (response == JOptionPane.YES_OPTION) {
							// The clipboard is fetched once and cached. After a SecurityException
							// it stays null, so nothing is copied and the next click tries again.
							if (systemClipboard == null) {
								try {
									systemClipboard = getToolkit().getSystemClipboard();
								} catch (SecurityException se) {
									logger.error("error accessing clipboard for MathFlow about box", se);
								}
							}

							if (systemClipboard != null) {
								StringSelection ss = new StringSelection(MathFlowLicense.getInstance().getHostID());

								systemClipboard.setContents(ss, null);
							}
						}
					}
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				((Component) e.getSource()).repaint();
			}
		});
		setResizable(false);

		// The status is read once at construction, so later license changes show only in a new
		// dialog.
		licenseStatusText = MathFlowLicense.getInstance().reportStatus();
	}
}
