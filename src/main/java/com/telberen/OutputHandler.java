/*
 * Sends text to one of four sinks chosen at construction: a UTF-8 file, standard output, an AWT
 * frame holding a read-only text area, or a caller's StringBuffer. Every print and println
 * overload turns its argument into a String and passes it to print(String). That method writes to
 * the PrintWriter when fileout or comline is set; otherwise it appends to sb and, unless stringout
 * is set, to the text area. PrintWriter output is buffered, so close must be called to flush
 * standard output or to close the file. A file that cannot be opened falls back to the frame or to
 * standard output, and a notice is printed there.
 */
package com.telberen;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHandler extends Frame {
    private static final Logger logger = LoggerFactory.getLogger(OutputHandler.class);

    private static final long serialVersionUID = 1L;

    TextArea outtext;
    Panel p;
    Button b;
    PrintWriter outstrm;
    /**
     * True only while a file PrintWriter is in use; the constructor clears it again if opening the
     * file fails.
     */
    public boolean fileout;
    /**
     * Set when no base frame was given; with fileout it decides whether print goes to outstrm or
     * to the frame and buffer.
     */
    public boolean comline;
    public static final String newline = System.getProperty("line.separator");
    /**
     * Set only by the StringBuffer constructor, which builds no window, so outtext stays null in
     * that mode.
     */
    boolean stringout = false;
    /**
     * Collects all text printed in window or string mode; file and standard output modes never
     * append to it, so getString returns an empty string there.
     */
    StringBuffer sb = new StringBuffer();

    final String javaNewline = "\n";

    public OutputHandler(String outfile, Frame baseframe) {
        fileout = outfile != null;
        comline = baseframe == null;

        if (fileout) {
            try {
                try {
                    // The inner catches retry with the platform default encoding; any other
                    // exception, such as the file failing to open, reaches the outer catch.
                    outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    logger.warn("UTF-8 not supported, using default encoding", uee);
                    outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
                } catch (IllegalArgumentException iae) {
                    logger.warn("illegal argument creating PrintWriter, using default encoding", iae);
                    outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
                }
            } catch (Exception e) {
                logger.error("error creating PrintWriter", e);
                // Clearing fileout sends output to standard output or to a new frame below,
                // depending on comline.
                fileout = false;
            }
        }

        if (!fileout) {

            if (comline) {
                try {
                    outstrm = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    logger.warn("UTF-8 not supported, using default encoding", uee);
                    outstrm = new PrintWriter(new OutputStreamWriter(System.out));
                } catch (IllegalArgumentException iae) {
                    logger.warn("illegal argument creating PrintWriter, using default encoding", iae);
                    outstrm = new PrintWriter(new OutputStreamWriter(System.out));
                }
            }

            else {
                // The frame is only built here, not shown, and its background follows the base
                // frame's.
                setupWindow(baseframe.getBackground(), "WebEQ 3.5");
            }
        }

        // A non-null outfile with fileout false means opening failed, so the notice goes to the
        // fallback sink.
        if (!fileout) {
            if (outfile != null) {
                println("Couldn't open file " + outfile + " for output.");
                println("Using the screen instead.");
                println("");
            }
        }
    }

    public OutputHandler(Color bg, String title) {
        fileout = false;
        comline = false;
        setupWindow(bg, title);
    }

    public OutputHandler(String outfile) {
        this(outfile, (Frame) null);
    }

    public OutputHandler(Frame baseframe) {
        this((String) null, baseframe);
    }

    public OutputHandler() {
        this((String) null, (Frame) null);
    }

    public OutputHandler(StringBuffer s) {
        sb = s;
        stringout = true;
        fileout = false;
        comline = false;
    }

    /**
     * Lays out the frame with its default BorderLayout: a 20 by 80 text area in the centre and a
     * Close button below it, after which pack sizes the frame to fit them.
     */
    private void setupWindow(Color bg, String title) {
        setResizable(true);
        setFont(new Font("Courier", Font.PLAIN, 12));
        setBackground(bg);
        setTitle(title);
        outtext = new TextArea(20, 80);
        outtext.setEditable(false);
        p = new Panel();
        b = new Button("Close");
        // Both the button and the window's close box only hide the frame, so it keeps its text and
        // can be shown again.
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });
        p.add(b);
        add("South", p);
        add("Center", outtext);
        pack();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                setVisible(false);
            }
        });
    }

    // return the string buffer, if used
    public String getString() {
        return sb.toString();
    }

    /**
     * Replaces sb with a new buffer, so a buffer passed to the StringBuffer constructor stops
     * receiving text after a reset; the text area is cleared only in window mode, where it exists.
     */
    public void reset() {
        sb = new StringBuffer();
        if (!stringout && !fileout && !comline)
            outtext.setText("");
    }

    public void print(String text) {
        if (fileout || comline) {
            outstrm.print(text);
        } else {
            // In window mode the same text goes to both sb and the text area, so getString mirrors
            // what the frame has shown since the last reset.
            sb.append(text);
            if (!stringout)
                outtext.append(text);
        }
    }

    public void print() {
        print("");
    }

    public void print(Object o) {
        // A null argument throws NullPointerException from toString.
        print(o.toString());
    }

    public void print(char[] c) {
        print(String.valueOf(c));
    }

    public void print(char c) {
        print(String.valueOf(c));
    }

    public void print(int i) {
        print(String.valueOf(i));
    }

    public void print(long l) {
        print(String.valueOf(l));
    }

    public void print(float f) {
        print(String.valueOf(f));
    }

    public void print(double d) {
        print(String.valueOf(d));
    }

    public void print(boolean b) {
        print(String.valueOf(b));
    }

    public void println(String text) {
        // Appends the platform line separator, for example "\r\n" on Windows, rather than '\n'.
        print(text + newline);
    }

    public void println() {
        println("");
    }

    public void println(Object o) {
        println(o.toString());
    }

    public void println(char[] c) {
        println(String.valueOf(c));
    }

    public void println(char c) {
        println(String.valueOf(c));
    }

    public void println(int i) {
        println(String.valueOf(i));
    }

    public void println(long l) {
        println(String.valueOf(l));
    }

    public void println(float f) {
        println(String.valueOf(f));
    }

    public void println(double d) {
        println(String.valueOf(d));
    }

    public void println(boolean b) {
        println(String.valueOf(b));
    }

    public void close() {
        // Standard output is flushed but not closed, so System.out stays usable; window and string
        // modes have nothing to release.
        if (fileout)
            outstrm.close();
        else if (comline)
            outstrm.flush();
    }

    public void setColor(Color bg) {
        // Works only in window mode, because outtext is created only by setupWindow.
        outtext.setBackground(bg);
    }

    /**
     * Handle <code>'\n'</code> vs. <code>'\r'</code> vs <code>"\r\n"</code>.
     */
    public static String convertNewline(String source) {
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            int c1 = source.charAt(i);
            // c2 is the next character, or 0 past the end, so a trailing '\r' still counts as a
            // lone carriage return.
            int c2 = i + 1 < source.length() ? source.charAt(i + 1) : 0;
            // Example: "a\r\nb\rc" becomes a, separator, b, separator, c; the '\r' before '\n' is
            // dropped and the '\n' emits the separator, while the lone '\r' emits one itself.
            if (c1 == '\r' && c2 != '\n')
                tmp.append(newline);
            else if (c1 == '\n')
                tmp.append(newline);
            else if (c1 != '\r')
                tmp.append(source.charAt(i));
        }
        return tmp.toString();
    }

}
