package welmefen.util;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import welmefen.resources.Messages;

/** This class handles output of a panel when it should be sent to
 * a file or strictly to the command line
 */
public class HeadlessOutputHandler implements OutputHandlerInterface {
    
    /**
     * system newline, as given by the line.separator property.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Unix and Mac OS X newline.
     */
    public static final String UNIXNEWLINE = "\n";
    /**
     * Classic Mac newline.
     */
    public static final String MACNEWLINE = "\r";
    /**
     * Windows newline.
     */
    public static final String WINDOWSNEWLINE = "\r\n";
    
    /**
     * Holds a lone '\n' or '\r' passed to print by itself, so a CR and LF printed in separate
     * calls reach convertNewline as one string; 0 means nothing is held.
     */
    private int pendingChar = 0;    
    /**
     * 0 means no error. FILE_OPEN_FAILED is set only by the file constructor, and
     * FILE_WRITE_FAILED only by close on file output.
     */
    private int errorCode;
    
    /**
     * Unable to open file.
     */
    public static final int FILE_OPEN_FAILED = 1;
    /**
     * Unable to write to file.
     */
    public static final int FILE_WRITE_FAILED = 2;
    
    PrintWriter outstrm;
    boolean fileOut = false;
    boolean commandLineOut = false;
    boolean useUnixNewline = false;

    /**
     * Every printed piece is appended here for every output target, so getString returns the full
     * text for file and console output too.
     */
    StringBuffer sb = new StringBuffer();
    
    /** create for output to the named file */
    public HeadlessOutputHandler(String outfile) {
        fileOut = true;
        try {
            try {
                outstrm = new PrintWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(outfile),
                        "UTF-8"
                    )
                );
            } catch (UnsupportedEncodingException uee) {
                // if UTF-8 isn't supported, just use the system default
                outstrm = new PrintWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(outfile)
                    )
                );
            } catch (IllegalArgumentException iae) {
                // if UTF-8 isn't supported, just use the system default
                outstrm = new PrintWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(outfile)
                    )
                );
            }
        } catch (Exception e) {
            // Cleared before the messages below so they go only to the buffer; outstrm may be null
            // here.
            fileOut = false;
            errorCode = FILE_OPEN_FAILED;
            println(Messages.getString("Couldn't open file {0} for output.", outfile));
            println(Messages.getString("Using the screen instead.") );
            println("");
        }
    }
    
    /** create strictly for command line output */
    public HeadlessOutputHandler() {
        // PrintWriter is built without autoflush, so console text may not appear until close
        // flushes it.
        commandLineOut = true;
        try {
            outstrm = new PrintWriter(
                new OutputStreamWriter(
                    System.out,
                    "UTF-8"
                )
            );
        } catch (UnsupportedEncodingException uee) {
            // if UTF-8 isn't supported, just use the system default
            outstrm = new PrintWriter(
                new OutputStreamWriter(
                    System.out
                )
            );
        } catch (IllegalArgumentException iae) {
            outstrm = new PrintWriter(
                new OutputStreamWriter(
                    System.out
                )
            );
        }
    }
    
    /** create strictly for screen output */
    public HeadlessOutputHandler(StringBuffer s) {
        // The caller's buffer receives the output directly. outstrm stays null, and both flags are
        // false so it is never used.
        sb = s;
        fileOut = false;
        commandLineOut = false;
    }
    
    /** get what's been written */
    public String getString() {
        return sb.toString();
    }
    
    /** reset */
    public void reset() {
        // Replaces the buffer rather than clearing it, so a buffer passed to the constructor stops
        // receiving output afterwards.
        sb = new StringBuffer();
    }
    
    /**
     * Outputs a String, without inserting a new line.
     *
     * @param text the String that the current text is set to.
     */
    public void print(String text) {
        // Chosen on every call, so useUnixNewline takes effect for later text.
        String myNL = useUnixNewline ? UNIXNEWLINE : NEWLINE;
        
        // Strings of two or more characters are converted whole; a held character goes first.
        if (text.length() > 1 && pendingChar == 0) {
            text = OutputHandler.convertNewline(text, myNL);
        } else if (pendingChar != 0) {
            text = (char) pendingChar + text;
            text = OutputHandler.convertNewline(text, myNL);
            pendingChar = 0;
        } else {
            // An empty string gives c = 0, which holds nothing and prints nothing.
            int c = text.length() > 0 ? (int)text.charAt(0) : 0;
            if (c == (int)'\n' || c == (int)'\r') {
                pendingChar = c;
                // Nothing is written for a held character until the next short print or close.
                text = null;
            } else {
                pendingChar = 0;
            }
        }
        
        if (text != null) {
            if (fileOut || commandLineOut) {
                outstrm.print(text);
            }
            sb.append(text);
        }
    }

    /**
     * Outputs an empty string.
     */
    public void print() {
        print("");
    }

    /**
     * Outputs the value of the Object after the argument is converted into a String.
     *
     * @param o object whose value will be output.
     */
    public void print(Object o) {
        // A null object throws NullPointerException, as does a null String passed to print.
        print(o.toString());
    }

    /**
     * Outputs the contents of an array of characters.
     *
     * @param c array of characters to use when constructing string.
     */
    public void print(char c[]) {
        print(String.valueOf(c));
    }

    /**
     * Outputs the value of the char after the argument is converted into a String.
     *
     * @param c char whose value will be output.
     */
    public void print(char c) {
        print(String.valueOf(c));
    }

    /**
     * Outputs the value of the int after the argument is converted into a String.
     *
     * @param i int whose value will be output.
     */
    public void print(int i) {
        print(String.valueOf(i));
    }

    /**
     * Outputs the value of the long after the argument is converted into a String.
     *
     * @param l long whose value will be output.
     */
    public void print(long l) {
        print(String.valueOf(l));
    }

    /**
     * Outputs the value of the float after the argument is converted into a String.
     *
     * @param f float whose value will be output.
     */
    public void print(float f) {
        print(String.valueOf(f));
    }

    /**
     * Outputs the value of the double after the argument is converted into a String.
     *
     * @param d double whose value will be output.
     */
    public void print(double d) {
        print(String.valueOf(d));
    }

    /**
     * Outputs the value of the boolean after the argument is converted into a String.
     *
     * @param b boolean whose value will be output.
     */
    public void print(boolean b) {
        print(String.valueOf(b));
    }
    
    /**
     * Outputs a string followed by a newline to the OutputHandler.
     *
     * @param text the string that is output followed by the newline.
     */
    public void println(String text) {
        // When NEWLINE is a single character, println() sends one character, so that newline is
        // held until the next short print or close.
        print(text + NEWLINE);
    }
    
    /**
     * Outputs a newline to the OutputHandler.
     */
    public void println() {
        println("");
    }
    
    /**
     * Outputs the Object followed by a newline to the OutputHandler.
     *
     * @param o that is output followed by the newline.
     */
    public void println(Object o) {
        println(o.toString());
    }

    /**
     * Outputs the array of characters followed by a newline to the OutputHandler.
     *
     * @param c array of characters that is output followed by the newline.
     */
    public void println(char c[]) {
        println(String.valueOf(c));
    }

    /**
     * Outputs the char followed by a newline to the OutputHandler.
     *
     * @param c character that is output followed by the newline.
     */
    public void println(char c) {
        println(String.valueOf(c));
    }

    /**
     * Outputs the int followed by a newline to the OutputHandler.
     *
     * @param i int that is output followed by the newline.
     */
    public void println(int i) {
        println(String.valueOf(i));
    }

    /**
     * Outputs the long followed by a newline to the OutputHandler.
     *
     * @param l long that is output followed by the newline.
     */
    public void println(long l) {
        println(String.valueOf(l));
    }

    /**
     * Outputs the float followed by a newline to the OutputHandler.
     *
     * @param f float that is output followed by the newline.
     */
    public void println(float f) {
        println(String.valueOf(f));
    }

    /**
     * Outputs the double followed by a newline to the OutputHandler.
     *
     * @param d double that is output followed by the newline.
     */
    public void println(double d) {
        println(String.valueOf(d));
    }

    /**
     * Outputs the boolean followed by a newline to the OutputHandler.
     *
     * @param b boolean that is output followed by the newline.
     */
    public void println(boolean b) {
        println(String.valueOf(b));
    }

    
    /**
     * close the stream
     */
    public void close() {
        // A held CR or LF is converted with a space appended, and the space is cut off before
        // printing.
        if (pendingChar != 0) {
            String text = (char) pendingChar + " ";
            String myNL = useUnixNewline ? UNIXNEWLINE : NEWLINE;
            text = OutputHandler.convertNewline(text, myNL);
            text = text.substring(0, text.length() - 1);
            pendingChar = 0;
            if (fileOut || commandLineOut) {
                outstrm.print(text);
            }
            sb.append(text);
        }
        
        if (fileOut) {
            // PrintWriter does not throw on write errors; checkError flushes and is the only place
            // a failed file write is recorded.
            if (outstrm.checkError()) {
                errorCode = FILE_WRITE_FAILED;
            }  
            outstrm.close();
        } else if (commandLineOut) {
            // System.out is only flushed, never closed, so it stays usable after this handler.
            outstrm.flush();
        }
        // Buffered text is discarded, so getString returns "" after close.
        reset();
    }
    
    /**
     * Does nothing for headless output.
     * @param bg background color.
     */
    public void setColor(Color bg) {}

    /**
     * Checks to see if this output handler is an output file.
     *
     * @return boolean whether or not this is a file.
     */
    public boolean isFileOutput() {
        return fileOut;
    }
    
    /**
     * Returns an error code, see constants defined in this class.
     *
     * @return int error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Sets whether to use the Unix newline whenever pushing a CR or
     * CRLF char. If "use" is sent with false, then the newline
     * is evaluated on the platform. Newlines found in the string are
     * converted beforehand.
     *
     * @param use boolean True for using the Unix new line
     */
    public void useUnixNewline(boolean use) {
        useUnixNewline = use;
    }

}
