package welmefen.wizard;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.JAboutBox;
import welmefen.util.VersionInfo;

/**
 * About box of the Publisher (the web publishing wizard): the logo with the product name, the
 * version and the licence the Publisher runs under, as the start-up check left it in
 * ApplicationInfo (the evaluation expiry text, or the licensee and the registration key).
 */
public class PublisherJAboutBox extends JAboutBox {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the about box of the Publisher's main window.
	 * 
	 * @param owner
	 *            the Publisher's main window
	 */
	public PublisherJAboutBox(Frame owner) {
		super(owner);
		setResizable(false);
	}

	/** Loads the logo from beside this class; it sets the size of the box. */
	protected void loadImage() {
		logoImage = (new ImageIcon(PublisherJAboutBox.class.getResource("Publisher-aboutbox.png"))).getImage();
	}

	/** Paints the product, the version and the licence on the logo. */
	protected void paintCustomText(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		g2.setFont(new Font("Helvetica", Font.BOLD, 14));
		g2.drawString(VersionInfo.getProduct() + " Publisher", 40, 60);
		g2.setFont(new Font("Helvetica", Font.BOLD, 12));
		g2.drawString(Messages.getString("version {0}", VersionInfo.getVersion() + VersionInfo.getRelease()), 55, 80);

		g2.setColor(new Color(77, 77, 77));
		g2.setFont(new Font("Helvetica", Font.BOLD, 11));
		int lineHeight = g2.getFontMetrics().getHeight();
		int ypos = 120;
		// The start-up check sets either the evaluation text (a whole sentence with the date) or
		// the licensee name, organization and key.
		if (ApplicationInfo.isEvalEdition()) {
			g2.drawString(ApplicationInfo.getExpirationDate(), 40, ypos);
		} else {
			g2.drawString(Messages.getString("Name:") + " " + ApplicationInfo.getLicenseeName(), 40, ypos);
			ypos += lineHeight;
			g2.drawString(Messages.getString("Organization:") + " " + ApplicationInfo.getLicenseeOrg(), 40, ypos);
			ypos += lineHeight;
			g2.drawString(Messages.getString("Registration key:") + " " + ApplicationInfo.getRegistrationKey(), 40, ypos);
		}
	}
}
