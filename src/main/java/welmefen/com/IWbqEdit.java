package welmefen.com;

import com.ms.com.IUnknown;
import com.ms.com._Guid;

/**
 * IWbqEdit interface.
 *
 * COM interface for controlling the editor.
 */
public interface IWbqEdit extends IUnknown{
     /** Portable GUID used to identify the interface. */
       _Guid iid = new _Guid(30300250, (short) 28669, (short) 18703,
		    (byte) -110, (byte) -93, (byte) -102, (byte) -102, (byte) 81, (byte) 10, (byte) 18, (byte) -51);

    /** 
	* Initializes the applet. 
	*/
    void Init(); 
    /** 
	* Connects a callback to the applet.
	*/
    void SetCallback(IWbqCallback callback); 
    /** 
	*	Gets the hwnd of the top level editor window.
	*/
    int GetHwnd();
    /** 
	*	Shows the editor window.
	*/
    void Show();
    /** 
	*	Hides the editor window.
	*/
    void Hide();
    /** 
	*	Requests focus for the editor window.
	*/
    void RequestFocus();
    /** 
	*	Sets the toolbar configuration used by the editor.
	*/
    void SetToolbarString(String tbcfg);
	/**
	 * Initializes the editing area to contain a new empty equation.
	 */
    void NewEquation();
	/**
	 * Returns the current state of the taint flag of the equation.
	 * The return value is 1 if the equation has been modified; 0
	 * if it has not been modified.
	 */
	int IsTainted();

    /** 
	*	Sets the point size of the equation.
	*/
	void SetPointSize(int pointsize);
	
	/**
	 * Returns the point size in screen units.
	 */
	int GetPointSize();
	
	void SetEditorHeight(int l);
	
	void SetEditorWidth(int l);
	
	int GetPreferredEditorWidth();

	/**
	 * Returns 2 * max(ascent, descent) + 2, measured at the given point size.
	 */
	int GetAppletHeight(int pointsize);
	
	/**
	 * This and the following measurements lay out at the given point size, then restore the
	 * previous size.
	 */
	int GetAscent(int pointsize);

	int GetWidth(int pointsize);
	
	int GetHeight(int pointsize);
	

}
