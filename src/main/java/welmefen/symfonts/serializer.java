/*
 * Command-line tool that loads the image file named by the first argument, shows it in a window,
 * encodes it as GIF through GIFData, and writes a text fragment to a file named foo in the working
 * directory. The fragment holds the image width, half its height as ascent, its height, the GIF
 * byte count and the packed ints as hex literals. main must run initFromFile before stamp, because
 * stamp reads both img and fw, which initFromFile fills in.
 */
package welmefen.symfonts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class serializer extends JFrame {

    private static final long serialVersionUID = 1L;
    public Image img = null;
    public FileWriter fw = null;

    public static void main(String[] args) {
        serializer me = new serializer();
        me.initFromFile(args);
        me.stamp();
        me.repaint();
    }

    /**
     * The window is shown as soon as it is built, before any image is loaded, and closing it ends
     * the JVM.
     */
    public serializer() {
        this.setSize(300, 400);
        this.setVisible(true);
        this.setBackground(Color.red);
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    @Override
    public void paint(Graphics g) {
        System.out.println("repaint");
        if (img != null) {
            int h = img.getHeight(this);
            int w = img.getWidth(this);
            System.out.println("draw image " + w + "x" + h);
            g.drawImage(img, 0, 0, w, h, this);
        }
    }

    private void initFromFile(String[] args) {
        String filename = "";
        try {
            // The output file is opened, and emptied if it already exists, before the argument is
            // checked.
            fw = new FileWriter("foo");
        } catch (Exception e) {
            System.out.println("couldn't open output file foo: " + e);
        }
        if (args.length > 0 && args[0] != null) {
            filename = args[0];
        } else {
            System.out.println("no input file name!");
            // With no argument the program ends here with exit status 0.
            System.exit(0);
        }
        try {
            FileInputStream fr = new FileInputStream(filename);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                int c;
                int count = 0;
                // Copies the file into memory byte by byte, so count ends equal to the file size.
                while ((c = fr.read()) >= 0) {
                    baos.write(c);
                    count++;
                }

                System.out.println("read " + count + " bytes");

                byte[] ba = baos.toByteArray();
                img = getToolkit().createImage(ba);
                // Toolkit images load asynchronously; waiting on the tracker lets stamp read the
                // real width and height instead of -1.
                MediaTracker tracker = new MediaTracker(this);
                try {
                    tracker.addImage(img, 0);
                    tracker.waitForID(0);
                    System.out.println("got image");
                } catch (InterruptedException e) {
                    System.out.println("loading interrupted");
                }
            } finally {
                fr.close();
                baos.close();
            }
        } catch (Exception e) {
            System.out.println("problems reading image from file " + filename);
        }

    }

    public void stamp() {
        System.out.print(".");
        try {
            // GIFData throws a RuntimeException when encoding fails, and the outer catch reports
            // it.
            GIFData gifData = new GIFData(img);

            int[] ints = gifData.getInts();
            int nbytes = gifData.getNBytes();

            try {
                fw.write(
                        "" +
                        "  width =" + img.getWidth(this) + ";\n" +
                        "  ascent=" + (img.getHeight(this) / 2) + ";\n" +
                        "  height=" + img.getHeight(this) + ";\n" +
                        "  bytes =" + nbytes + ";\n" +
                        "  int imgdata[]= {" + "\n");

                int ncols = 6;
                int nints = ints.length;
                for (int i = 0; i < nints; i++) {
                    if (i == 0) {
                        fw.write("  ");
                    }

                    // Each int is written as exactly eight hex digits.
                    fw.write("0x" + toPaddedHexString(ints[i], 8));
                    if (i < nints - 1) {
                        fw.write(",");
                    }
                    // Breaks the line after every sixth value except the last; e.g. 8 ints give
                    // six on the first row and two on the second.
                    if (((i % ncols) == ncols - 1) && (i < nints - 1)) {
                        fw.write("\n  ");
                    }
                }
                fw.write("\n  };\n");
            } finally {
                // The outer catch may close the writer again, which has no effect on a FileWriter
                // that is already closed.
                fw.close();
            }
        } catch (Exception ex) {
            System.out.println("couldn't stamp: " + ex);
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    String toPaddedHexString(int n, int len) {
        // Integer.toHexString prints negative values as unsigned, so the result never exceeds
        // eight digits; e.g. 31 becomes 0000001f and -1 becomes ffffffff.
        StringBuffer sn = new StringBuffer(Integer.toHexString(n));
        while (sn.length() < len) {
            sn.insert(0, '0');
        }
        return sn.toString();
    }
}
