/*
 * Sends print and println text to one of four sinks: a file, standard output, a text-area window,
 * or only a string buffer. Constructor arguments pick the sink through the fileOut, commandLineOut
 * and textareaOut flags. Every write goes through print(String), which rewrites line endings and
 * also copies the text into sb. A lone CR or LF printed by itself is held back, so a split CR LF
 * becomes one newline. close() writes any held character, then closes, flushes or disposes,
 * depending on the sink.
 */
package welmefen.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import welmefen.resources.Messages;

/*	The OutputHandler class allows the output of the print statements
	to be sent through a common funnel for handling.
*/
public class OutputHandler extends JFrame implements OutputHandlerInterface {
	private static final long serialVersionUID = 1L;
	
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String UNIXNEWLINE = "\n";
	public static final String MACNEWLINE = "\r";
	public static final String WINDOWSNEWLINE = "\r\n";   //same value as NEWLINE for windows (no point checking)
	/**
	 * Holds a CR or LF that was printed alone, or 0 when nothing is held.
	 */
	private int pendingChar = 0;
	/**
	 * Stays 0 unless opening the file or writing to it fails.
	 */
	private int errorCode;
	public static final int FILE_OPEN_FAILED = 1;
	public static final int FILE_WRITE_FAILED = 2;
	
	TextArea outtext;
	PrintWriter outstrm;
	boolean fileOut = false;
	boolean commandLineOut = false;
	boolean textareaOut = false;
	boolean useUnixNewline = false;
	/**
	 * Collects every piece of text that is written, whatever the sink, so getString() can return
	 * it.
	 */
	StringBuffer sb = new StringBuffer();
	
	public OutputHandler(String outfile, Frame baseframe) {
		if(outfile != null) {
			// attempt to open the file for writing
			fileOut = true;
			// Tries UTF-8 first and falls back to the platform default encoding; any other failure
			// from either attempt reaches the outer catch.
			try {
				try {	
					outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
			        outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
				} catch (IllegalArgumentException iae) {
			        outstrm = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
				}
			} catch (Exception e) {
			fileOut = false; // revert to screen now
				errorCode = FILE_OPEN_FAILED;
				// No sink flag is set at this point, so these messages are appended only to sb.
				println( Messages.getString("Couldn't open file {0} for output.", outfile) );
				println( Messages.getString("Using the screen instead.") );
				println("");
				if(baseframe != null)
					baseframe = this;
			}
		}
		// A non-null frame selects the text-area window, and a null frame selects standard output.
		if(!fileOut) {
			if(baseframe != null) {
				commandLineOut = false;
				textareaOut = true;
				setResizable(true);
				setFont(new Font("Courier", Font.PLAIN, 12));
				setBackground(baseframe.getBackground());
				outtext = new TextArea(20,80);
				outtext.setEditable(false);
				JPanel p = new JPanel();
				JButton b = new FixedSizeButton( Messages.getString( "Close" ));
				b.addActionListener( new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reset();
						dispose();
					}
				});
				b.addKeyListener( new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if(e.getKeyCode() == KeyEvent.VK_ENTER) {
							reset();
							dispose();
						}
					}
				});
				p.add(b);
				getContentPane().add(p, BorderLayout.SOUTH);
				getContentPane().add(outtext, BorderLayout.CENTER);
				pack();		
				Toolkit tk = Toolkit.getDefaultToolkit();
				Dimension sd = tk.getScreenSize();
				Dimension md = getSize();
				// Centres the window; for a 1920x1080 screen and a 600x400 window this gives (660,
				// 340).
				setLocation((sd.width-md.width)/2,(sd.height-md.height)/2);
				addWindowListener( new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						reset();
						dispose();
					}
				});
				// Closing is left to the window listener above, which clears the text before
				// disposing.
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		    }
			else {
				commandLineOut = true;
				textareaOut = false;
				try {
					outstrm = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
					outstrm = new PrintWriter(new OutputStreamWriter(System.out));
				} catch (IllegalArgumentException iae) {
					outstrm = new PrintWriter(new OutputStreamWriter(System.out));
				}
			}
		}
	}
	
	/**
	 * Always uses the text-area sink, and unlike the frame constructor it does not centre the
	 * window.
	 */
	public OutputHandler(Color bg, String title) {
		fileOut = false;
		commandLineOut = false;
		textareaOut = true;
		setResizable(true);
		setFont(new Font("Courier", Font.PLAIN, 12));
		setBackground(bg);
		setTitle(title);
		outtext = new TextArea(20,80);
		outtext.setEditable(false);
		JPanel p = new JPanel();
		JButton b = new FixedSizeButton( Messages.getString( "Close" ));
		b.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset();
				dispose();
			}
		});
		b.addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					reset();
					dispose();
				}
			}
		});
		p.add(b);
		getContentPane().add(p, BorderLayout.SOUTH);
		getContentPane().add(outtext, BorderLayout.CENTER);
		pack();
		addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				reset();
				dispose();
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public OutputHandler(String outfile) {
		this(outfile, (Frame) null);
	}
	
	public OutputHandler(Frame baseframe) {
		this((String) null, baseframe);
	}
	
	// With this version, make sure to use System.out for the output
	public OutputHandler() {
		this((String) null, (Frame) null);
	}
	
	/**
	 * Only sb receives text, and it is the caller's buffer until reset() replaces it with a new
	 * one.
	 */
	public OutputHandler(StringBuffer s) {
		sb = s;
		fileOut = false;
		commandLineOut = false;
		textareaOut = false;
	}
	
	public String getString() {
		return sb.toString();
	}
	
	/**
	 * outtext exists only in text-area mode, so the flag check prevents touching it in any other
	 * mode.
	 */
	public void reset() {
		sb = new StringBuffer();
		if(textareaOut)
			outtext.setText("");
	}
	
	public void print(String text) {
	    String myNL;
	    // The text area always gets bare LF; other sinks get the platform separator unless Unix
	    // newlines were requested.
	    myNL = (textareaOut || useUnixNewline ) ? UNIXNEWLINE : NEWLINE;
		// A held character goes in front of the next text, whatever its length. Otherwise text
		// longer than one character is converted straight away, and the pending-character logic
		// applies only to text of zero or one character.
		if(text.length() > 1 && pendingChar == 0) {
			text = convertNewline (text, myNL);
		} else if(pendingChar != 0) {
			text = String.valueOf((char)pendingChar)+text;
			text = convertNewline(text, myNL);
			pendingChar = 0;
		} else {
	        // Empty text gives c = 0, so nothing is held and the empty string is passed through.
	        int c = (text.length() > 0) ? (int) text.charAt(0) : 0 ;
			if((c == '\n') || (c == '\r')) {
				// Example: print("\r") holds CR and writes nothing; a following print("\n") sends
				// "\r\n", which converts to a single myNL.
				pendingChar = c;
				text = null;
			} else {
				pendingChar = 0;
			}
		}
		if(text != null) {
		  	if(fileOut || commandLineOut)
		   		outstrm.print(text);
			else if(textareaOut)
				outtext.append(text);
			sb.append(text);
		}
	}
	
	public void print() {
		print("");
	}
	
	public void print(Object o) {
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
		// NEWLINE is added first and then converted by print, so in the text area a Windows "\r\n"
		// ends up as "\n".
		print(text+NEWLINE);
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
		if(pendingChar != 0) {
			// The added space is removed again after conversion; for example, a held CR becomes
			// "\r ", then myNL plus the space, then just myNL.
			String text = String.valueOf ((char)pendingChar) + " ";
			String myNL = (textareaOut || useUnixNewline) ? UNIXNEWLINE : NEWLINE;
			text = convertNewline(text, myNL);
			pendingChar = 0;
			text = text.substring(0,text.length() - 1);
			if(fileOut || commandLineOut)
				outstrm.print(text);
			else if(textareaOut)
				outtext.append(text);
			sb.append(text);
		}
	 	// A file stream is checked for errors and then closed, while standard output is only
	 	// flushed so that System.out stays open.
	 	if(fileOut) {
		    if(outstrm.checkError())
			    errorCode = FILE_WRITE_FAILED;
			outstrm.close();
		}
		else if (commandLineOut) {
			outstrm.flush();
		}
		else if(textareaOut) {
			reset();
			dispose();
		}
	}
	
	/**
	 * Needs text-area mode, because outtext is created only there.
	 */
	public void setColor(Color bg) {
		outtext.setBackground(bg);
	}
	
	public boolean isFileOutput() {
		return fileOut;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void useUnixNewline(boolean use) {
		useUnixNewline = use;
	}

	public static String convertNewline (String source) {
		return convertNewline (source, NEWLINE);
	}
	
	/**
	 * CR LF, a lone CR and a lone LF each become one myNL; for example, "a\r\nb\rc\n" with "\n"
	 * gives "a\nb\nc\n".
	 */
	public static String convertNewline (String source, String myNL) {
		StringBuffer tmp = new StringBuffer();
		int c1;
		int c2;
		for(int i=0; i<source.length(); i++) {
			c1 = source.charAt(i);
			if((i+1) < source.length())
				c2 = source.charAt(i + 1);
			else 
				c2 = 0;
			// A CR counts as a line end only when no LF follows it; when an LF follows, the CR is
			// dropped and the LF produces the newline.
			if((c1 == '\r') && (c2 != '\n')) 
				tmp.append(myNL);
			else if(c1 == '\n') 
				tmp.append(myNL);
			else if(c1 == '\r') { }
			else 
				tmp.append(source.charAt(i));
		}
		return tmp.toString();
		}
}
