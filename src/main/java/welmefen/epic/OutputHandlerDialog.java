package welmefen.epic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.OutputHandlerInterface;

/**
 * This class implements a dialog window which functions as an OutputHandler
 * for use in situations where very little output would normally be generated
 * (which explains why it is a dialog instead of a frame).
 *
 */
public class OutputHandlerDialog extends JDialog implements OutputHandlerInterface
{
  /**
   * Output is mirrored into outtext and sb; reset() empties both, and every way of closing the
   * dialog calls reset().
   */
  private static final long serialVersionUID = 1L;

  /**
   * Appended by every println; print() then rewrites it to '\n', so on a "\r\n" system
   * println("x") stores "x\n".
   */
  public final static String NEWLINE = System.getProperty( "line.separator" ); //$NON-NLS-1$

  /** A UNIX newline character, for cases where we need to skip NEWLINE translation */
  public final static String       UNIXNEWLINE  = "\n"; //$NON-NLS-1$

  /** 
   * If it is desired to convert '\r' to '\n', we have to collect single carriage return
   * characters to see if they were followed by a '\n; if so, we have only one end-of-line
   * sequence and should print the text before that to this OutputHandler. If it turns
   * out that the last character in a character sequence given to print() is a '\r'
   * unrelated to '\n', we have to hold it until the next print statement and handle
   * it then.
   */
  private int pendingChar = 0;
  
  /** Text area for output */
  JTextArea outtext;
  
  boolean useUnixNewline       = false;

  StringBuffer sb = new StringBuffer();
  
  /**
   * Construct a dialog to display the output and be the
   * OutputHandler.
   */
  public OutputHandlerDialog( Dialog basedialog )
    {
      // The Close button, Enter on that button and the window's close box all run reset() before
      // dispose(), so buffered text does not survive a close.
      super( basedialog );

      setResizable( true );

      setFont(new Font("Courier",Font.PLAIN,12));
      
      // Create a TextArea to display the output
      outtext = new JTextArea( 20, 80 );
      
      // Make it read-only
      outtext.setEditable( false );
      
      // Create the panel holding the button
      JPanel p=new JPanel();

      // Close button
      JButton b=new FixedSizeButton(Messages.getString("Close"));

      b.addActionListener(new java.awt.event.ActionListener() 
	{ public void actionPerformed(ActionEvent e) { 
	  reset();
	  dispose();
	}});          // Provide a keyboard listener for getting ENTER click
      
      b.addKeyListener( new KeyAdapter()
	{ 
	  public void keyPressed( KeyEvent e )
	    {
	      if( e.getKeyCode() == KeyEvent.VK_ENTER )
		{
		  reset();
		  dispose();
		}
	    }
	} );
      
         // Add the button to the dialog
      p.add( b );
      
      // Get the content pane to add the components to it
      Container contentpane = getContentPane();
      
      // Add the button panel at the bottom of the dialog
      contentpane.add( p, BorderLayout.SOUTH );
      
      // Add the TextArea in the center of the dialog
      contentpane.add( outtext, BorderLayout.CENTER );

      // Size the dialog to its contents
      pack();

      // Get the screen size
      Toolkit tk = Toolkit.getDefaultToolkit();
      // pack() has to run before getSize(), or the size used for centering is not the laid-out
      // size. Example: a 600x400 dialog on a 1920x1080 screen lands at (660, 340).
      Dimension sd = tk.getScreenSize();

      // Get the dialog's size
      Dimension md = getSize();

      // Put the dialog in the middle
      setLocation( (sd.width-md.width)/2,
		  (sd.height-md.height)/2 );

      addWindowListener( new WindowAdapter()
	{
	  public void windowClosing( WindowEvent e )
	    {
	      reset();
	      dispose();
	    }
	} );
      
      // With DO_NOTHING_ON_CLOSE the window listener above is the only thing that closes the
      // dialog, so reset() always comes before disposal.
      setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
   
    }
  
  /**
   * Get the string representing the progression of the 
   * calculation. It is intended to be called before close(),
   * which clears it.
   * @return a <code>String</code> value
   */
  public String getString( ){
    // Holds only what was printed since the last reset().
    return sb.toString();
  }
  
  /**
   * This implementation clears the text area.
   */
  public void reset( ){
    sb = new StringBuffer();
    outtext.setText( "" ); //$NON-NLS-1$
  }
  
  /**
   * This implementation prints to the text area.
   */
  public void print( String text ){
    
    // Newlines are always converted to '\n'
    String myNL = "\n";  //$NON-NLS-1$

    // Process the character sent to print depending
    // on how many characters were sent. Handle differently
    // if there's just one character, because the question
    // could arise whether we are dealing with a newline
    // character ('\n' or '\r') or just with a single-letter
    // string.
    if( text.length() > 1 )
      {
	// Strings longer than one character are converted at once; a trailing '\r' or '\n' becomes
	// '\n' here rather than being held. A held newline from an earlier print goes first.
	text = convertNewline( (pendingChar != 0 ? String.valueOf( (char) pendingChar ) : "") + text, myNL );
	pendingChar = 0;
      }
    else if( pendingChar != 0 )
      {
        // Put the pending newline character before the text
        text = (char) pendingChar + text;
	// Here text is empty or one character. Example: pending '\r' then "\n" gives "\r\n" and stores
	// one '\n'; pending '\r' then "a" stores "\na"; pending '\r' then "" stores "\n".
	text = convertNewline( text, myNL );

	pendingChar = 0;
      }
    else
      {
	// An empty string yields c = 0, which is neither newline, so nothing is held and "" is
	// appended.
	int c = text.length() > 0? text.charAt( 0 ) : 0;

	// A single newline character is held until the next
	// print, since it may be part of a "\r\n" sequence.
	if( c == '\n' || 
	    c == '\r' )
	  {
	    // Nothing is appended now; the held character is written by the next print() or by
	    // close().
	    pendingChar = c;
	    text = null;
	  }

	// Otherwise the single character is printed as is
	else
	  {
	    pendingChar = 0;
	  }
      }
    
    if( text != null )
      {
	// Text area and buffer always receive the same text, so getString() matches what is shown.
	outtext.append( text );
	sb.append( text );
      }
    
  }
  
  /**
   * Print an empty string.
   */
  public void print(  ){ print( "" ); }
  
  /**
   * Print the text representation of an object.
   * @param o the Object to print
   */
  public void print(  Object o )
    {
      print(o.toString(  ));   
    }
  
  /**
   * Print an array of characters.
   * @param c the array of <code>char</code> to print
   */
  public void print(  char[] c )
    {
      print(String.valueOf(  c ));
    }
  
  /**
   * Print a character.
   * @param c the character to print
   */
  public void print(  char c )
    {
      print(String.valueOf(  c ));
    }
  
  /**
   * Print a signed integer.
   * @param i the integer to print
   */
  public void print(  int i )
    {
      print(String.valueOf(  i ));
    }
  
  /**
   * Print a signed long integer.
   *  @param l the long integer to print
   */
  public void print(  long l )
    {
      print(String.valueOf(  l ));
    }
  
  /**
   * Print a floating-point number.
   * @param f the float to print
   */
  public void print(  float f )
    {
      print(String.valueOf(  f ));
    }
  
  /**
   * Print a double-precision floating-point number.
   * @param d the double to print
   */
  public void print(  double d )
    {
      print(String.valueOf(  d ));
    }
  
  /**
   * Print a boolean value.
   * @param b value to print
   */
  public void print(  boolean b )
    {
      print(String.valueOf(  b ));
    }
  
  /**
   * Terminate the current line by writing the line separator string. 
   */
  public void println( String text ){
    // With a one-character NEWLINE such as "\n", println("") takes the single-character path and
    // is held as pending instead of being shown at once.
    print( text+NEWLINE );
  }
    
  /**
   * Print an end-of-line string.
   */
  public void println(  )
    {
      println( "" ); //$NON-NLS-1$
    }
  
  /**
   * Print an object.
   * @param o Object to print
   */
  public void println(  Object o )
    {
      println(o.toString(  ));    
    }
  
  /**
   *  Print an array of characters.
     *  @param c an array of <code>char</code> to print
   */
  public void println(  char[] c )
    {
      println(String.valueOf(  c ));
    }
  
  /**
   * Print a character.
   * @param c the character to print
   */
  public void println(  char c )
    {
      println(String.valueOf(  c ));
    }
  
  /**
   * Print an integer.
   * @param i an <code>int</code> to print
   */
  public void println(  int i )
    {
      println(String.valueOf(  i ));
    }
  
  /**
   * Print a long integer.
   * @param l a long integer to print
   */
  public void println(  long l )
    {
      println(String.valueOf(  l ));
    }
  
  /**
   * Print a floating-point number.
   * @param f a <code>float</code> to print
   */
  public void println(  float f )
    {
      println(String.valueOf(  f ));
    }
  
  /**
   * Print a double-precision floating-point number.
   * @param d a <code>double</code> to print
   */
  public void println(  double d ){ println(String.valueOf(  d )); }
  
  /**
   * Print a boolean value. 
   * @param b value to print
   */
  public void println(  boolean b )
    {
      println(String.valueOf(  b ));
    }
    
  /**
   * Flush any pending newline character and clear the output.
   */
  public void close( )
    {
      
      // Print the pending character if it turned out
      // that the last print statement finished with '\r',
      // but there were no more print statements for
      // resolution. We print a dummy character after
      // the character, which would have been stored
      // as pending. We print that expanded string,
      // but trim the last character after the translation
      // so that we don't print the dummy character.
      if( pendingChar != 0 )
	{
	  // pendingChar is only set by printing a lone '\r' or '\n'. The trailing space makes
	  // convertNewline treat the held character as not followed by '\n': "\r " becomes "\n ", and
	  // dropping the last character leaves "\n".
	  String text = (char) pendingChar + " "; //$NON-NLS-1$

	  // Newlines are always converted to '\n'
	  String myNL    = "\n"; //$NON-NLS-1$

	  text = convertNewline( text, myNL );

	  // pendingChar is still set while this print runs, so it goes through the pending branch,
	  // which clears it.
	  print( text.substring( 0, text.length() - 1 ) );
	}
      // Buffer and text area are both emptied after the flush.
      reset();
      
    }
  
  /**
   * Sets the background color.
   */
  public void setColor( Color bg )
    { outtext.setBackground( bg ); }

  /** OutputHandler interface: return true if output is a file (this one is not). */
  public boolean isFileOutput( ){
    return false;
  }

  /** Stores whether UNIX newlines should be used. */
  public void useUnixNewline( boolean use ){
    this.useUnixNewline = use;
  }

  /**
   * This function translates new lines so that every "\r\n",
   * single '\r' and single '\n' is replaced by the platform's
   * NEWLINE string.
   */
  public static String convertNewline( String source ){
    
    // Converts to the platform separator, e.g. "a\rb" becomes "a\r\nb" where NEWLINE is "\r\n".
    String myNL    = NEWLINE;

    return convertNewline( source, myNL );
  }

  /** same as {@link #convertNewline(String)}, but with given new line string */
  public static String convertNewline( String source, String myNL ){
    
    // Each "\r\n", lone '\r' and lone '\n' becomes one myNL. Example with myNL "\n": "a\r\nb\rc\n"
    // gives "a\nb\nc\n". An empty source gives "".
    StringBuffer tmp = new StringBuffer();
    
    for( int i   = 0; i < source.length(); i++ )
      {
	int c1     = source.charAt( i );

	// We accept a character beyond the end of the sequence 
	// for resolving a single final '\r' or '\n' against
	// nonexistence.
	int  c2    = i+1 < source.length()? source.charAt( i+1 ) : 0;
	
	// See if we have a single carriage return not followed by '\n'
	if( c1   == '\r' &&
	    c2 != '\n'
	    )
	  {
	    // A final '\r' sees c2 = 0, never '\n', so it is emitted as a line end.
	    tmp.
	      append( myNL );
	  }

	// . . or then we have '\n'
	else if( c1 == '\n' )
	  {
	    tmp.append( myNL );
	  }

	// If not a carriage return, add the character to the output.
	else if( c1 != '\r' )
	  {
	    tmp.append( source.charAt( i ) );
	  }
	  // In the remaining case we have a '\r' followed by '\n';
	  // the '\r' is skipped and the '\n' is handled on the
	  // next iteration.
      }
    
    return tmp.toString();
  }
  
}
