/*
 * Builds a non-resizable about dialog that paints the version and the license status report over a
 * logo image. A press inside a fixed area offers to copy the license host id to the system
 * clipboard. Each constructor calls finishUI to add the icon, window and mouse listeners, then
 * places the box, either centred over an owning dialog or centred on the screen. paintCustomText
 * draws the status text row by row and splits tab-separated fields into columns. windowShow
 * remembers the host's active window when the box is not owned by the editor dialog, and
 * windowHide, which runs on close, brings that window forward once.
 */
package welmefen.epic;

import com.arbortext.epic.Application;
import com.arbortext.epic.ui.Window;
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
import welmefen.util.DSIProductInfo;
import welmefen.util.JAboutBox;
import welmefen.util.UIManager;
import welmefen.util.VersionInfo;

/**
* About box showing the MathFlow version and the MathFlow license status.
* Clicking the host id area offers to copy the host id to the clipboard.
*/
public class MathFlowJAboutBox extends JAboutBox {
    private static final Logger logger = LoggerFactory.getLogger(MathFlowJAboutBox.class);
    private static final long serialVersionUID = 1L;

  static {
    // Runs when the class loads, so the look and feel is in place before either constructor runs.
    UIManager.initMathFlowLookAndFeel();
  }

  /**
   * Fetched on the first confirmed copy and kept for later presses. It stays null if access is
   * denied with a SecurityException, and then the copy is skipped after logging.
   */
  Clipboard systemClipboard = null;

  /**
   * Host window to restore on hide; only windowShow sets it and only windowHide clears it.
   */
  private Window epicwindow;

  /** Creates new AboutBox as part of an Editor Dialog */
  public MathFlowJAboutBox(JDialog owner) {
    super(owner);
    finishUI();
    // Centres over the owner; owner at (100,100) sized 800x600 with a 400x300 box gives (300,250).
    // Needs finishUI first so the bounds are final.
    Rectangle pfRect = getBounds();
    Rectangle psRect = owner.getBounds();
    setLocation(psRect.x + (psRect.width - pfRect.width)/2, 
          psRect.y + (psRect.height - pfRect.height)/2);
  }
  
  /** Creates new AboutBox */
  public MathFlowJAboutBox() {
    // Without an owner, a new frame that is never shown here becomes the parent, and finishUI
    // gives that frame the icon.
    super(new JFrame());
    finishUI();
    // Centres the box on the screen; for example, a 1920x1080 screen and a 400x300 box give
    // (760,390).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension abSize = getSize();
    setLocation((screenSize.width - abSize.width)/2, 
                (screenSize.height - abSize.height)/2);
  }

  private void finishUI() {
    // not brought to front on sun platforms
    if (!com.telberen.koij.SystemInfo.OS_NAME.startsWith("sun")) {
        toFront();
    }

    try {
          // A missing resource makes getResource return null and the ImageIcon constructor throw.
          // That failure, or any other here, is only logged, so the box still opens.
          ImageIcon ii = new ImageIcon(this.getClass().getResource("MF-icon.gif")); 
          ((JFrame)this.getParent()).setIconImage(ii.getImage());
    }
    catch (Exception ex) {
      logger.error("error setting icon image", ex);
    }

    // Closing only hides the box through windowHide, because the default close action is switched
    // off just below. Activation repaints the box so the custom text is drawn again.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { windowHide(); }
      public void windowActivated(WindowEvent e) {((Component)e.getSource()).repaint();}
    });
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Point is relative to the dialog. Both bounds are exclusive, so a press at (100,140) asks
        // to copy and one at (100,160) does nothing.
        double x = e.getPoint().getX();
        double y = e.getPoint().getY();
        // "the magic rectangle"
        if (y > 125 && y < 155 && x > 85 && x < 200) {
          int reply = JOptionPane.showConfirmDialog(MathFlowJAboutBox.this, 
            Messages.getString("Copy HOSTID for pasting?"), 
            Messages.getString("Copy and Paste"), JOptionPane.YES_NO_OPTION);
          if (reply == JOptionPane.YES_OPTION) {
            if (systemClipboard == null) {
              try {
                systemClipboard = MathFlowJAboutBox.this.getToolkit().
                    getSystemClipboard();
              }
              catch (SecurityException se) {
                 logger.error("couldn't get system clipboard", se);
              }
            }
            if (systemClipboard != null) {
              // The host id is read at the moment of the copy, not when the box opened.
              StringSelection ss = new StringSelection(
                  MathFlowLicense.getHostID());
              // A null owner means no notice when another program later replaces the clipboard
              // contents.
              systemClipboard.setContents(ss, null);
            }
          }
        }
      }
    });

    setResizable(false);
  }

  /** paints the version and the license status */
  protected void paintCustomText(Graphics g) {

    // Relies on Swing passing a Graphics2D context.
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);    

        // The report is fetched on every paint, so the box shows the current license state.
        String text = MathFlowLicense.reportStatus();

        g2.setColor(Color.black);
        g2.setFont(new Font("Helvetica", Font.BOLD, 12));
        // Version and release are joined with no separator before being put into the message.
        g2.drawString(Messages.getString("version {0}", VersionInfo.getVersion()+VersionInfo.getRelease()), 55, 80);

        g2.setColor(new Color(77,77,77));
        g2.setFont(new Font("Helvetica", Font.BOLD, 11));

        int fontHeight =g2.getFontMetrics().getHeight();
        int xpos=40;
        int ypos=120;
        int lineSpace=0;

        // Each newline-separated status line goes through wrapto, whose result may hold more
        // newlines. Each resulting row moves ypos down by one font height, and tab-separated
        // fields in a row are drawn 180 pixels apart. The first row of a status line starts at x
        // 40 and wrapped rows start at x 50. For example, "A\tB" draws A at 40 and B at 220.
        // StringTokenizer skips empty tokens, so blank lines add no space.
        StringTokenizer st = new StringTokenizer(text, "\n");
        while (st.hasMoreTokens()) {
          String line = st.nextToken();
          String s = wrapto(line);
          StringTokenizer st2 = new StringTokenizer(s, "\n");
          xpos=40;
          while (st2.hasMoreTokens()) {
            String line2 = st2.nextToken();  
            StringTokenizer st3 = new StringTokenizer(line2, "\t");
            while (st3.hasMoreTokens()) {
              String outstring=st3.nextToken();
              g2.drawString(outstring+" ",xpos,ypos);
              xpos+=180;
            }
            ypos+=fontHeight+lineSpace;
            xpos=50;
          }
        }
  }

  /** loads the MathFlow logo image */
  protected void loadImage() {
    // Replaces logoImage with a resource stored beside this class; showAboutBox in the editor
    // dialog calls this once, right after building the box.
    logoImage = (new javax.swing.ImageIcon(this.getClass().getResource("MF-aboutbox.png"))).getImage(); 
  }

  /** hide and bring the remembered Epic window to front */
  void windowHide() {
    setVisible(false);
    // The remembered window is brought forward once and then forgotten, so a later hide does not
    // raise it again.
    if (epicwindow != null) {
      epicwindow.bringToFront();
      epicwindow = null;
    }
  }

  /** show, remembering the active Epic window when not owned by the editor */
  void windowShow() {
    // When the editor dialog owns the box, that dialog brings the host window back itself on
    // close, so nothing is remembered here.
    if (!(getParent() instanceof MathFlowJDialog)) {
        epicwindow = Application.getActiveWindow();
    }
    setVisible(true);
  }

		    public static void main(String[] argv)
		    {
			// Standalone entry point: the license source is the first argument and the custom
			// directory is fixed.
			DSIProductInfo.setLicenseSource(argv[0]);
			DSIProductInfo.setVersionInfo(3,0);
			DSIProductInfo.setEpicCustomDir("C:\\tmp\\MF2.0-AE6.0");

			MathFlowJAboutBox mfjab = new MathFlowJAboutBox();
			mfjab.setVisible(true);

			System.exit(0);

		    }

}
