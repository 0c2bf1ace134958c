/*
 * Shows a fixed-size window of four centered labels saying the license key is invalid or expired,
 * and ends the whole process when the user closes it.
 */
package welmefen.license;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/****************************************************************************
 *                                                                          *
 * ExpiredFrame - This class displays an error frame when a key has expired.*
 *                (Called from Key)                                         *
 *                                                                          *
 ****************************************************************************/

public class ExpiredFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /****************************************************************************
     * 
     * Constructor
     * 
     ****************************************************************************/

    public ExpiredFrame() {
        setFont(new Font("Courier", Font.BOLD, 10));
        // The product name from VersionInfo is filled into the localized message template through
        // the extra argument to Messages.getString.
        JLabel expired = new JLabel(Messages.getString("Your {0} license key is Invalid or Expired.", VersionInfo.getProduct())); //$NON-NLS-1$
        setFont(new Font("Courier", Font.PLAIN, 10));
        JLabel plug1 = new JLabel(Messages.getString("Visit {0}", "http://www.vendor.example")); //$NON-NLS-1$ //$NON-NLS-2$
        JLabel plug2 = new JLabel(Messages.getString("to obtain a full, non-expiring Edition,")); //$NON-NLS-1$
        JLabel plug3 = new JLabel(Messages.getString("or write to {0} for assistance.", "support@vendor.example"));  //$NON-NLS-1$//$NON-NLS-2$

        Container contentpane = getContentPane();
        // FlowLayout places the labels left to right with 5-pixel gaps and starts a new centered
        // row whenever the next label no longer fits in the 450-pixel width.
        contentpane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        contentpane.add(expired);
        contentpane.add(plug1);
        contentpane.add(plug2);
        contentpane.add(plug3);

        setTitle(Messages.getString("Invalid or Expired")); //$NON-NLS-1$
        setSize(450, 160);
        setLocation(200, 200);

        // Closing the window exits the JVM with status 0, so this frame is a final stop for the
        // application rather than a notice that can be dismissed. The DO_NOTHING_ON_CLOSE setting
        // below stops Swing from hiding or disposing the frame by itself, which leaves this
        // listener's exit as the only effect of closing.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    System.exit(0);
                }
            });

        // to override default window closing behavior
        
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    }

}
