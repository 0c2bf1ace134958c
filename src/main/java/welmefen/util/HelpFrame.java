/*
 * Shows help for a topic key, and all the work happens in the constructor: creating an instance is
 * what shows help. The constructor picks the window to use, which is the editor panel's host
 * window or a new Frame. It may read a helpExe entry from a key=value preferences file into
 * HelpInfo. It then calls showHelp when HelpInfo has a non-empty help URL, and showSimpleHelp
 * otherwise. showHelp builds the topic's URL and shows it in one of three ways: through the owner
 * applet's context, through the configured help executable, or through a desktop browse call; most
 * failures fall back to the built-in HTML dialog. HelpInfo's help executable is static shared
 * state, so clearing or setting it here affects every later instance.
 */
package welmefen.util;

import com.telberen.koij.SystemInfo;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.text.html.HTMLEditorKit;

import netscape.security.PrivilegeManager;

import welmefen.app.EditorPanel;
import welmefen.resources.Messages;

/**
 * Each instance handles one help request; the fields below hold the windows and key that the
 * constructor sets up for showHelp and showSimpleHelp.
 */
public class HelpFrame {
	
    /**
     * Topic key; a null or empty key makes showHelp use HelpInfo's default topic URL instead of a
     * topic-specific one.
     */
    private String key;
    private EditorPanel editorPanel;
    /**
     * Window that gets the wait cursor and owns the fallback dialog when there is no direct
     * parent; it is a freshly made Frame whenever no editor panel is given.
     */
    private Window topWindow;
    /**
     * Window that opened the help, if any; it is preferred over topWindow as the dialog owner and
     * for positioning.
     */
    private Window directParent;
    protected Clipboard systemClipboard;
    protected static final int VENDOR_NETSCAPE = 1;
    protected static final int VENDOR_MICROSOFT = 2;
    protected static final int VENDOR_OTHER = 0;
    protected int vendor;
	
    /**
     * Shows help for the given topic, reading the help executable
     * from the preferences file if one is given.
     *
     * @param key the help topic key
     * @param prefPath path of the preferences file, or null
     */
    public HelpFrame(String key, String prefPath) {
        // With no panel and no parent, topWindow becomes a new Frame, and showSimpleHelp disposes
        // that frame when its dialog closes.
        this(null,null,key, prefPath);
    }
	
    public HelpFrame(EditorPanel ep, Window parent, String pkey){
    	this(ep,parent,pkey,null);
        }

    /**
     * Help is shown before this constructor returns, so the preference file must be read first,
     * because the help executable it sets is read later in showHelp.
     */
    public HelpFrame(EditorPanel ep, Window parent, String pkey, String prefPath){
        if(ep!=null)topWindow = ep.getHostWindow();
        else topWindow = new Frame();
        editorPanel = ep;
        directParent = parent;
        key = pkey;

        if (prefPath != null) {
            // loadOptionsFromFile returns null for a missing or unreadable file; both null and an
            // empty table leave the current help executable unchanged.
            Hashtable<String, String> options = loadOptionsFromFile(prefPath);
            if (options!=null && !options.isEmpty()) {
                String value;
                value = options.get("helpExe");
                // Stored statically in HelpInfo, so the value persists for later HelpFrame
                // instances even when they pass no preferences file.
                if(value!=null) HelpInfo.setHelpExecutable(value);
            }
        }

        // A null or empty help URL skips the browser paths entirely and opens the built-in dialog.
        if(HelpInfo.getHelpURL()!=null && !"".equals(HelpInfo.getHelpURL())) showHelp();
        else showSimpleHelp();
    }
	
    /**
     * Shows the help page for the current key in a browser, falling back
     * to the simple help dialog if that fails.
     */
    private void showHelp() {

        String fileName;
        // A non-empty key picks the topic page; otherwise the general help page is used.
        if (key != null && key.length() > 0) fileName = HelpInfo.getAbsoluteTopicURL(key);
        else fileName = HelpInfo.getAbsoluteTopicURL();

        // Drops one trailing slash, so "…/help/" becomes "…/help" before it is converted,
        // substituted or browsed.
        if (fileName.endsWith("/"))
            fileName = fileName.substring(0, fileName.length()-1);

        if (fileName != null){
        	// Wait cursors are set on both windows here and reset by the timer at the end, or
        	// directly on the malformed-URL return.
        	if(topWindow!=null)
            topWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            if(directParent!=null)
            directParent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        	URL url=null;
        	try{
        		// Built before choosing a way to show the page. A malformed URL falls back to the
        		// dialog and resets the cursors before returning.
        		url = new URL(HelpInfo.convertToURL(fileName));
        	} catch(MalformedURLException e1){
        		showSimpleHelp();
        		if(topWindow!=null)
        		topWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        		if(directParent!=null)
        		directParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        		return;
        	}
        	// The applet path is taken only when the editor panel has an owner applet; a help
        	// executable configured in HelpInfo is ignored in that case.
        	if(editorPanel!=null&&editorPanel.getOwnerApplet()!=null){
        		AppletContext appletContext = editorPanel.getOwnerApplet().getAppletContext();
				// The privilege request runs only when the Java vendor string contains the checked
				// word; a failure is only logged and the document is still requested.
				if(SystemInfo.JAVA_VENDOR.indexOf("netscape") != -1){
        			try {
            			PrivilegeManager.enablePrivilege("UniversalConnect");
                     }
            		catch(Exception e){
            			System.out.println(Messages.getString("couldn't get permission for URL connect"));
                    }
        		}
        		// "_blank" asks the browser to open the page in a new window.
        		appletContext.showDocument(url, "_blank");
			}
			else if(HelpInfo.getHelpExecutable()!=null){
		    	// Splits the configured command into separate exec arguments, keeping
		    	// double-quoted groups together.
		    	Vector<String> v = parseHelpExe(HelpInfo.getHelpExecutable());
				int size = v.size();
                String[] commandArray = new String[size];
                String temp=null;
                for (int i=0; i < size; i++) {
                	temp = v.elementAt(i);
                	// Only the first "%1" in each argument is replaced, and the value used is
                	// fileName, not the converted URL. Example: argument "%1" with fileName
                	// "base/topic.html" becomes "base/topic.html", while "view" stays as it is.
                	int index = temp.indexOf("%1");
                	if( index >= 0 ) {
                		// substitute the help page for the %1 placeholder
                		commandArray[i] = temp.substring(0, index) + fileName + temp.substring(index + 2);
                	} else {
                		commandArray[i] = temp;
                	}
                }
                try{
                	// The array form passes each argument as given, without further splitting; the
                	// started process is not waited for, so only a failure to start it reaches the
                	// catch.
                	Runtime.getRuntime().exec(commandArray);
                }catch(IOException ioe){
    				// the help executable failed, fall back to the desktop browser
    				HelpInfo.setHelpExecutable(null);
    				// The help executable has already been cleared, so later help requests in this
    				// run go straight to the desktop browse path.
    				System.out.println(Messages.getString("can't use specified helpExe:")+ioe.toString());
    				System.out.println(Messages.getString("use your own utility to launch the browser"));
    				try {
						// Browses fileName as a URI; an I/O failure or an invalid URI both end in
						// the built-in dialog.
						HelpInfo.getDesktopObject().browse(new URI(fileName));
					} catch (IOException e) {
		            	showSimpleHelp();
					} catch (URISyntaxException e) {
		            	showSimpleHelp();
					}            	
                }
			}
			else{
				try {
					// Default path when there is no applet and no help executable; the same two
					// failures fall back to the dialog.
					HelpInfo.getDesktopObject().browse(new URI(fileName));
				} catch (IOException e) {
		            showSimpleHelp();        	
				} catch (URISyntaxException e) {
		            showSimpleHelp();        	
				}            	
        	}
        	// restore the cursors after a short delay
        	// Restores the default cursors 900 ms later without blocking the calling thread.
        	Timer cursorTimer = new Timer(900, new ActionListener(){
        		public void actionPerformed(ActionEvent e){
	        	if(topWindow!=null)
	            topWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	            if(directParent!=null)
	            directParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        		}
        	});
        	// Fires once, 900 ms after start, on the Swing event thread.
        	cursorTimer.setRepeats(false);
        	cursorTimer.start();
            
        }
    }
	
    /**
     * Chooses directParent as owner and position source if present, else topWindow. An owner that
     * is neither a Frame nor a Dialog leaves helpDialog null, so nothing is shown.
     */
    private void showSimpleHelp(){
        SimpleHelpJDialog helpDialog = null;
        int posX=0;
        int posY=0;
        if(directParent!=null){
        	if(directParent instanceof Frame){
        		helpDialog = new SimpleHelpJDialog((Frame)directParent);
        	}
        	else if(directParent instanceof Dialog){
        		helpDialog =  new SimpleHelpJDialog((Dialog)directParent);
        	}
        	posX = directParent.getBounds().x;
        	posY = directParent.getBounds().y;
        }
        else if(topWindow!=null){
        	if(topWindow instanceof Frame){
        		helpDialog =  new SimpleHelpJDialog((Frame)topWindow);
        	}
        	else if(topWindow instanceof Dialog){
        		helpDialog =  new SimpleHelpJDialog((Dialog)topWindow);
        	}
        	posX = topWindow.getBounds().x;
        	posY = topWindow.getBounds().y;
        }
        if(helpDialog!=null){
        	// Only in this case is topWindow the Frame made by the constructor. The dialog's
        	// DISPOSE_ON_CLOSE makes windowClosed fire, which then disposes that hidden frame too.
        	if(editorPanel==null && directParent==null){
        		helpDialog.addWindowListener(new WindowAdapter(){
        			public void windowClosed(WindowEvent e){
        				topWindow.dispose();
        			}
        		});
        	}
        	// Offsets the dialog 30 pixels right and down from the owner's corner; an owner at
        	// (100, 200) puts it at (130, 230).
        	helpDialog.setLocation(new Point(posX+30,posY+30));
        	// The dialog is non-modal, so this returns at once and the constructor finishes while
        	// the dialog stays open.
        	helpDialog.setVisible(true);
        }
    }
    
    /** Splits the command string on whitespace into the arguments for a Runtime.exec() call,
    * keeping double quoted substrings together.
    **/
    private Vector<String> parseHelpExe(String rawString){
    	
    	// Quoted groups are rebuilt with single spaces, and their quotes are kept. Example: "\"my
    	// dir/run\" %1" gives tokens "\"my", "dir/run\"" and "%1", which become the two arguments
    	// "\"my dir/run\"" and "%1".
    	Vector<String> v = new Vector<String>();
    	StringTokenizer st = new StringTokenizer(rawString);
    	String token = null;
    	String temp = null;
    	boolean startQuote = false;
    	
    	while(st.hasMoreTokens()){
    		token = st.nextToken();
    		// A token opens a group when it starts with a quote and is either a lone quote or does
    		// not also end with one; a token such as "\"a\"" is kept whole as a plain argument.
    		if(token.startsWith("\"") && (token.length()==1 || !token.endsWith("\""))){
    			startQuote = true;
    			temp = token;
    		}else if(startQuote){
    			// The first later token that ends with a quote closes the group; tokens between
    			// are appended to temp.
    			if(token.endsWith("\"")){
    				startQuote = false;
    				v.add(temp+ " "+token);
    				temp=null;
    			}else{
    				temp = temp + " " +token;
    			}
    		}else{
    			v.add(token);
    		}
    	}
    	
    	return v;
    }
    
    /**
     * Loads key=value options from the provided preferences file.
     * @param fileName name of the file with properties.
     * @return a Hashtable with the names and associated properties, or null if the file can't be read.
     */
    private Hashtable<String, String> loadOptionsFromFile(String fileName) {
        // Each line with an "=" that is not its last character is split at its first "=", and both
        // sides are trimmed. "helpExe = run %1" gives key "helpExe" and value "run %1". A line
        // "a=" is skipped, and a later duplicate key overwrites an earlier one.
        Hashtable<String, String> options = new Hashtable<String, String>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fileName));
            try {
                String line = null;
                do {
                    line = in.readLine();
                    int weq;
                    // weq is assigned only when line is non-null, so the short-circuit order here
                    // matters.
                    if (line != null && (weq = line.indexOf("=")) >= 0 && weq < line.length()-1) {
                        String key = line.substring(0, weq).trim();
                        String value = line.substring(weq + 1).trim();
                        options.put(key, value);
                    }
                } while (line != null);
            } finally {
                // Closes the reader even when a read fails; any exception, including one from
                // close, makes the method return null instead of a partial table.
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return options;
    }

    /**
     *  Provides a simple Help dialog, used as a fallback when the help page
     *  can't be shown in a browser.
     */
    private class SimpleHelpJDialog extends JDialog{
    	
		private static final long serialVersionUID = 1L;

        /**
         * HTML body rendered by the JEditorPane in initUI; entities such as &lt; must stay escaped
         * so the tag names show as text.
         */
        private String helpText = "<html><h1>Using the Editor</h1><h2>Templates</h2><p>The editor is based on the idea of an equation template. There are templates for fractions, subscripts, superscripts, matrices, etc. To build an equation, you insert templates, and then fill in the blanks.</p><p>To fill in the blanks, enter letters and numbers from the keyboard, select symbols from a palette, or replace a blank with another template. If you select something before inserting a template from the toolbar, the symbol or expression you've selected will automatically be inserted into the first blank in the template. Some people describe this as \"wrapping\" a template around a selection.</p><p>By nesting equation templates inside one another, you can build up almost any equation. Navigate around an equation using the mouse and arrow keys. You can also cut and paste sub-expressions to build up more complex expressions.</p><h2>Moving the Cursor</h2><p>Most of the time, cursor movement in MathFlow Editor works as you would expect, and you don't need to think too hard about it. However, as the cursor moves through your equation, its shape changes to give you extra information about the equation structure. Spending a few minutes learning about the subtleties of cursor movement will have a big pay off in the long run.</p><p>MathFlow Editor tries to make cursor movement as natural and as intuitive as possible. In general, the left, right, up and down arrows move the cursor to the next valid insertion point in the corresponding direction. Similarly, clicking the mouse anywhere in an equation moves the cursor to the closest valid location to the click. The cursor may occasionally not move exactly as you would expect on account of the nesting of the MathML structure. In these cases, the cursor movement is giving you additional information about the structure of your equation.</p><p>To help you follow where the cursor is in the MathML structure of the equation, the MathFlow Editor gives two visual cues. The cursor position is represented by a blinking red vertical bar. However, note that there is a faint gray rectangle as well. This gray rectangle is outlining the equation template containing the cursor location, and is the first cue about the MathML structure near the cursor.</p><p>The second visual cue about the location of the cursor in the nested MathML template structure is the MathML Ancestry panel. As you move the cursor, you can see the nesting of MathML templates, with the inner most template or symbol that the cursor is on at the far right of the Ancestry panel, and the outermost <math> template on the left.</p><p>In more complicated situations, one might have several nested rows, whose right hand edges all line up. When this happens, hitting the right arrow will move the cursor from an inner template to an outer template in the nesting. Although you will see the gray rectangle outlining the parent template and MathML Ancestry panel change, the actual cursor position stays the same.</p><h2>Cursor Movement Shortcuts</h2><p>A collection of keyboard shortcuts facilitate cursor navigation and selection. These shortcuts don't correspond to menu entries, but rather common mouse operations.</p><table width=\"400\" cellpadding=\"2\" cellspacing=\"0\" border=\"1\"><tr align=\"left\" valign=\"top\"><td>TAB</td><td>TAB cycles the cursor between the open template"
                +" blanks in an equation. After all the templates have been"
                +" visited, hitting TAB moves the cursor to the end of the equation."
                +" Continuing to hit TAB repeats the cycle.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ENTER</td><td>When the cursor is at a location in the"
                +" MathML structure where a newline is valid, ENTER inserts one.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>End</td><td>Moves the cursor to the end of the current line.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>Home</td><td>Move the cursor to the beginning of the current line.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-Home</td><td>Move the cursor to the beginning of the equation.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-End</td><td>Move the cursor to the end of the equation.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>SHIFT-right arrow</td><td>Extends the selection to the right.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>SHIFT-left arrow</td><td>Extends the selection to the left.</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-a</td><td>Select all.</td></tr>"
                +"</table><h2>Program Shortcuts</h2><table width=\"400\" cellpadding=\"2\" cellspacing=\"0\" border=\"1\">"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-n</td><td>new equation</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-q or alt-F4</td><td>quit</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-a</td><td>select all</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-c</td><td>copy</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-v</td><td>paste</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-x</td><td>cut</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-z</td><td>undo</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-,</td><td>shrink</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-.</td><td>magnify</td></tr>"
                +"</table> <h2>Template Shortcuts</h2>"
                +"<table width=\"400\" cellpadding=\"2\" cellspacing=\"0\" border=\"1\">"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-r</td><td>insert row template (&lt;mrow&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-y</td><td>insert style change "
                                                            		 +"template (&lt;mstyle&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-t</td><td>insert text template (&lt;mtext&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-f or ctrl-/</td><td>insert fraction template "
                                                           +"(&lt;mfrac&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-l, ctrl-b or ctrl-_</td><td>insert subscript "
                                                              +"template (&lt;msub&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-h, ctrl-p or ctrl-^</td><td>insert superscript "
                                                              +"template (&lt;msup&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-j</td><td>insert sub and superscript "
                                                    		 +"template (&lt;msubsup&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-Q</td><td>insert square root "
                                                    		 +"template (&lt;msqrt&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-R</td><td>insert nth root "
                                                    		 +"template (&lt;mroot&gt;)</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-0, ctrl-9 or ctrl-P</td><td>"
                                                  		   +"insert parenthesized expression "
                                                  		   +"template</td></tr>"
                +"<tr align=\"left\" valign=\"top\"><td>ctrl-i</td><td>insert definite integral "
                +"template</td></tr>"
                +"</table><p>One final template shortcut that should be "
                +"mentioned here doesn't involve the control key "
                +"at all. Hitting the '^' character (by itself "
                +"without the CTRL key) adds a superscript to the "
                +"previous expression so that typing 'x^2' gives x "
                +"with a superscript as expected.</p></html>";
        
        /**
         * Kept so initUI can copy the owner's background colour.
         */
        private Window ownerWindow;
        
        public SimpleHelpJDialog(Frame owner){
        	// The false argument makes the dialog non-modal; the title comes from Messages.
        	super(owner,Messages.getString("Help"),false);
        	ownerWindow = owner;
        	initUI();
        }
        
        public SimpleHelpJDialog(Dialog owner){
        	super(owner,Messages.getString("Help"),false);
        	ownerWindow = owner;
        	initUI();
        }
        
        /**
         * Builds the read-only HTML view. The caret is reset to 0 after the text is set so the
         * view opens at the top. pack() runs after the scroll pane's 600x450 preferred size is
         * set, which gives the dialog its size. DISPOSE_ON_CLOSE is what makes the windowClosed
         * listener in showSimpleHelp fire.
         */
        private void initUI(){
        	setBackground(ownerWindow.getBackground());
        	setFont(new Font("Courier",Font.PLAIN,12));
        	getContentPane().setLayout(new BorderLayout());
        	JEditorPane textPane = new JEditorPane();
        	textPane.setEditorKit(new HTMLEditorKit());
        	textPane.setText(helpText);
        	textPane.setCaretPosition(0);
        	textPane.setEditable(false);
        	JScrollPane scrollPane = new JScrollPane(textPane);
        	scrollPane.setPreferredSize(new Dimension(600,450));
        	JPanel panel = new JPanel(new BorderLayout());
        	panel.add(scrollPane,BorderLayout.CENTER);
        	getContentPane().add(panel,BorderLayout.CENTER);
        	pack();
        	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }

    }    
    
}
