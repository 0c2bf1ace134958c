/*
 * Exposes the equation editor to a COM host as a top-level AWT window that implements the editing,
 * image-writing and MathML-formatting interfaces. The host must call Init first, which builds the
 * handler and editor panel. Most other calls also require at least one Show, because
 * shouldCallNotify stays true until the first Show and the methods guarded by it throw a
 * ComFailException while it is true. Measurement calls lay the equation out at a requested point
 * size, read one dimension, and lay it out again at the editor's size. Window closing is reported
 * back to the host through the callback given to SetCallback.
 */
package welmefen.com;

import com.ms.awt.peer.ComponentPeerX;
import com.ms.com.ComFailException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.FileOutputStream;

import welmefen.app.EditorPanel;
import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.constants.ColorDictionary;
import welmefen.gif.GIFEncoder;
import welmefen.jpeg.Jpeg;
import welmefen.png.PNGEncoder;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;

/**
 * This subclass implements the COM interface Java
 * proxy.
 */
public class WbqCOMEditor extends Frame implements IWbqEdit,
												   IWbqImageWriter,
												   IWbqMathMLFormatter {
	private static final long serialVersionUID = 1L;
	
	static {
        // The native code behind modifyClassPath has to be loaded before any instance is
        // constructed, so loading happens in the static initialiser.
        System.loadLibrary("WebEQ");
    }
    
	private Handler handler;
    public IWbqCallback callback = null;
	private EditorPanel editor;
	/**
	 * True until the first Show; guarded methods refuse to run while it is set, so the editor
	 * panel has been shown and updated before the host uses it.
	 */
	private boolean shouldCallNotify = true;
	private boolean isInitialized = false;
	/**
	 * Window size applied by Init; SetEditorHeight and SetEditorWidth may change it before or
	 * after Init.
	 */
	private int editorHeight = 270; // defaults
	private int editorWidth = 660;
    
    public native void modifyClassPath();
	
    public WbqCOMEditor() {
    	super();
    	// addNotify creates the native peer now, so GetHwnd can return a window handle before the
    	// frame is ever shown.
    	modifyClassPath();
		addNotify(); 
    }

	/**
	 * Init() initializes this applet and constructs
	 * the editor panel.
	 **/
    public void Init() { 
		// Closing the window hides it and sends "closing" to the callback instead of disposing the
		// frame.
		addWindowListener( new WCEWindowAdapter( this ) );
		setSize( editorWidth, editorHeight );
		setTitle( "WebEQ Editor" );
		
        handler = new Handler();
        // The handler is given this frame before the panel that uses it is created.
        handler.setParameters(this, null);
		editor = new COMEditorPanel(handler, 1);

		Component baseframe = this;
		while( !(baseframe instanceof Frame) ) {
			baseframe = baseframe.getParent();
			if( baseframe == null )
				throw new ComFailException( -2147483640 );
		}
		// The panel's content pane is built for the frame found above and added; the window stays
		// hidden until Show.
		add(editor.getContentPane( (Frame)baseframe ));
		setVisible( false );
		isInitialized = true;
	}
    /**
      * SetCallback sets the wbqcallback object.
      */
    public void SetCallback(IWbqCallback b) { if( b != null ) callback = b; }

	/**
	 * GetHWND get the handle of the Frame
	 */
    public int GetHwnd() {
		// The cast relies on the platform peer type that supplies getHwnd; without a peer the call
		// fails with a COM error.
		ComponentPeerX myPeer = (ComponentPeerX)this.getPeer();
		if ( myPeer != null ) {
			return myPeer.getHwnd();
		} else throw new ComFailException( -2147483640 );
	}

	/**
	 * Shows the window. The editor is notified
	 * and updated only on the first call.
	 */
    public void Show() {
		if( !isInitialized )
			throw new ComFailException( -2147483640 );
		setVisible( true ); 
		// Notification and full update run once, on the first Show; clearing the flag also unlocks
		// every method guarded by it.
		if (shouldCallNotify) {
			editor.notifyComponentShown();
			editor.updateAll();
			shouldCallNotify = false;
		}
	}
    /**
     * Hides the window.
     */
    public void Hide() { 
    	if( shouldCallNotify == true )
    		throw new ComFailException( -2147483640 );

    	setVisible( false ); 
    }
    /**
     * Request focus
     */
    public void RequestFocus() { 
    	if( shouldCallNotify == true ) 
    		throw new ComFailException( -2147483640 );
    	
    	editor.renewFocus(); 
    }
    /**
     * Start new equation
     */
    public void NewEquation() { 
    	if( shouldCallNotify == true )
    		throw new ComFailException( -2147483640 );
    	
    	editor.clearCurrentEquation();
    }
    /**
     * SetToolbarString update the toolbar based on
     * the given configuration string.
     */
    public void SetToolbarString(String tbcfg) { 
        if( isInitialized == false )
        	throw new ComFailException( -2147483640 );
        
		editor.setToolbarString( tbcfg ); 
    }

	/**
	 * SetMathML sets the content of the editor
	 * to the given markup.
	 **/
	public void SetMathML(String mathml) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );

		editor.setMathML( mathml );
	}

	/**
	 * GetFormattedMathML returns the formatted
	 * version of the mathml markup.
	 */
	public String GetFormattedMathML(int indentamount, int capslevel,
									 int includens_int, String nsprefix,
									 int normmode) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );

		// The namespace flag arrives as an int: only 1 includes the namespace, any other value
		// leaves it out.
		boolean includens = (includens_int == 1);
		Equation eq = editor.getMathMLDocument();
        return EquationUtilities.getFormattedMathML(eq, indentamount,
													capslevel,
													includens, nsprefix,
													normmode, false);
	}

	public void SetPointSize(int pt) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );

		// The host uses screen point sizes and the editor internal units; GetPointSize applies the
		// inverse conversion.
		pt = BoxUtilities.screenToInternalDPI(pt);
		editor.setPointSize( pt );
	}
	
	/**
	 * GetPointSize returns the point size of the
	 * equation in screen units.
	 */
	public int GetPointSize() {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );
	
		return BoxUtilities.internalToScreenDPI(editor.getPointSize());
	}
	
	/**
	 * SetEditorHeight sets the window height, at least 150.
	 */
	public void SetEditorHeight( int l ) { 
		// Clamped to a minimum: a request of 100 becomes 150.
		editorHeight = l < 150 ? 150 : l;
		setSize( editorWidth, editorHeight );
	}
	/**
	 * SetEditorWidth sets the window width, at least 200.
	 */
	public void SetEditorWidth( int l ) { 
		// Requests below 200, such as 120, become 200.
		editorWidth = l < 200 ? 200 : l;
		setSize( editorWidth, editorHeight );
	}
	
	public int GetPreferredEditorWidth() {
		if( isInitialized == false )
			throw new ComFailException( -2147483640 );
		// Eight pixels are added to the toolbar's preferred width.
		return (8 + editor.getPreferredToolbarWidth());
	}
	/**
	 * Gets the height of the equation, in pixels, at the
	 * given point size.
	 */
	public int GetAppletHeight( int pix ) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );
		
		Equation eq = editor.getMathMLDocument();
		// The value is measured at the requested size, and the size is restored before returning
		// so the editor's own layout is unchanged.
		int orig_size = setTemporarySize(pix, eq);
        // val is the larger of the ascent
        // and descent of the equation
        int val = eq.root.getAscent() > eq.root.getDescent() ?
            eq.root.getAscent() : eq.root.getDescent();
  		revertSize(orig_size, eq);

		// Twice the larger of ascent and descent, plus 2, lets the baseline sit in the middle with
		// either side fitting: ascent 12 and descent 5 give 26.
		return 2*val + 2;
	}

	public int GetAscent(int pointsize) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );
		
		Equation eq = editor.getMathMLDocument();
		int orig_size = setTemporarySize(pointsize, eq);
		int val = eq.root.getAscent();
		revertSize(orig_size, eq);

		return val;
	}
	public int GetWidth(int pointsize) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );
		
		Equation eq = editor.getMathMLDocument();
		int orig_size = setTemporarySize(pointsize, eq);
		int val = eq.root.getWidth();
		revertSize(orig_size, eq);

		return val;
	}

	public int GetHeight(int pointsize) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );
		
		Equation eq = editor.getMathMLDocument();
		int orig_size = setTemporarySize(pointsize, eq);
		int val = eq.root.getHeight();
		revertSize(orig_size, eq);

		return val;
	}

	/**
	 * IsTainted determines if the equation has been
	 * altered.
	 */
    public int IsTainted() {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );

		return editor.isTainted() ? 1 : 0;
	}

	/**
	 * SaveEquationImage writes the equation to the specified
	 * file to disk.
	 */
	public void SaveEquationImage(String filename, int file_type_int, 
							      int point_size, int dpi, 
								  String bgcolor, String fgcolor,
								  String halign, String valign, int border,
								  int break_width, int width, int height ) {
		if( shouldCallNotify == true ) 
			throw new ComFailException( -2147483640 );

		int cc = -1;
		// A transparent background is replaced by one that contrasts with the foreground: any
		// foreground other than white gets white with cc 255, a white foreground gets black with
		// cc 0; otherwise cc stays -1.
		if ("transparent".equals(bgcolor)) {
			Color fg = ColorDictionary.resolveColor(fgcolor);
			if (!Color.white.equals(fg)) {
				bgcolor = "white";
				cc = 255;
			} else {
				bgcolor = "black";
				cc = 0;
			}
		}
		// The image is rendered with the possibly replaced background colour.
		Image img = editor.getEquationImage( point_size, dpi, fgcolor,
									  	     bgcolor, halign, valign,
										     border, break_width, width, height );
								  
		// File type 0 writes PNG, 1 JPEG and 2 GIF; when cc is set, the PNG and GIF encoders also
		// receive cc as all three colour components, and any other type throws a different COM
		// error code.
		if( file_type_int == 0 ) {
			if (cc>=0) { 
				new PNGEncoder(img, (byte) cc, (byte) cc, (byte) cc)
					.write(filename);
			} else {
				new PNGEncoder(img).write(filename);
			}
		}
		else if( file_type_int == 1 ) { 
			try {
				// Encoder exceptions are turned into the generic COM failure so the host receives
				// an error result.
				new Jpeg(img, filename, 90, 1); 
			} catch ( Exception e ) {
				throw new ComFailException( -2147483640 );
			}
		} 
		else if( file_type_int == 2 ) {
			try {
				if (cc>=0) {
					new GIFEncoder(img, (byte) cc, (byte) cc, (byte) cc).
															Write(new FileOutputStream(filename));
					
				} else {
					new GIFEncoder(img).Write( new FileOutputStream( filename ) ); 
				}
			} catch ( Exception e ) {
				throw new ComFailException( -2147483640 );
			}
		} 
		else {
			// unknown file type
			throw new ComFailException( 134217731 );
		}
	}

	/**
	 * Returns the editor's current point size for revertSize; the equation is laid out again so
	 * the root's dimensions match the new size.
	 */
	private int setTemporarySize(int pointsize, Equation eq) {
		int orig_ptsize = editor.getPointSize();
		eq.setPointSize(pointsize);
		eq.root.layout();
		return orig_ptsize;
	}

	/**
	 * Must run after the measurement is read, otherwise the returned value would come from the
	 * editor's own size.
	 */
	private void revertSize(int orig_ptsize, Equation eq) {
		eq.setPointSize(orig_ptsize);
		eq.root.layout();
	}
}
