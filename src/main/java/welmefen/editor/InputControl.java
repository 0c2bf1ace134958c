package welmefen.editor;

import com.telberen.koij.SystemInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.app.SimpleEditorPanel;
import welmefen.constants.ColorDictionary;
import welmefen.constants.FontMapper;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;
import welmefen.util.VersionInfo;

public class InputControl extends JApplet implements BrowserControl {

	private static final long serialVersionUID = 1L;

	SimpleEditorPanel editorPanel;
    private Handler handler ;

    /**
     * Assigned only when the Mac panel is built, and null otherwise.
     */
    JTextField mac_text_field;


    private String defaultStatus;
    /**
     * Used only when the page gives no "toolbar" parameter.
     */
    private String toolbarName = "#standard";

    /**
     * Initialize the applet
     */
    public void init()
    {
        if (VersionInfo.getEvaluationFlag() &&
            getCodeBase() != null &&
            getCodeBase().toString() != null &&
            !getCodeBase().toString().startsWith("file") &&
            !getCodeBase().toString().startsWith("http://localhost"))
        {
            String message = Messages.getString("This evaluation version of the browser controls can only be run locally. The control will not work.");
            JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            stop();
            return;
        }

        // The handler must exist before initUI, because MyEditorPanel is built from it. initUI
        // must run before initEquation, which writes to editorPanel.
        VersionInfo.setWebEQVersionInfo(0);
        defaultStatus = VersionInfo.getProductAndVersion() + " (c) 2015 Example Software, Inc.";

        handler = new Handler();
        handler.setParameters(this);
        handler.setDefaultStatus(defaultStatus);

        HelpInfo.setHelpType(2);
        initUI () ;
        initEquation();
        validate();
        editorPanel.repaintAll();
        editorPanel.renewFocus() ;

    }



    /**
     * Removes all components when running in the 1.4.1 AppletViewer,
     * then releases the editor panel.
     */


    public void destroy() {
		// removeAll runs only under a 1.4.1 runtime in the standard AppletViewer. Other hosts keep
		// their components.
		if (SystemInfo.JAVA_VERSION.startsWith("1.4.1") &&
			getAppletContext().getClass().getName().equals("sun.applet.AppletViewer")) {
			removeAll();
		}
		// This pairs with notifyComponentShown in initUI. After editorPanel is cleared, no public
		// method may be called.
		editorPanel.notifyComponentHidden();
        editorPanel = null;
	}



    /**
     * Returns a representation of the current MathML in XML format
     * with spaces, tabs and newlines encoded and removed.
     * @return String
     */
    public String getURLEncodedMathML () {
        return EquationUtilities.getURLEncodedMathML (editorPanel.getMathMLDocument ()) ;
    }

    /**
     * Returns a representation of the current Content MathML in XML format
     * with spaces, tabs and newlines encoded and removed.
     * @return String
     */
    public String getURLEncodedContentMathML () {
        return EquationUtilities.getURLEncodedContentMathML (editorPanel.getMathMLDocument ()) ;
    }

    /**
     * Returns a representation of the current MathML in XML format
     * with quotation marks, spaces, tabs and newlines escaped and removed.
     * @return String
     */

    // use getURLEncodedMathML
    @Deprecated
    public String getEscapedMathML () {
        // Despite the name, this returns the URL-encoded form.
        return getURLEncodedMathML () ;
    }

    /**
     * Returns a representation of the current Content MathML in XML format
     * with quotation marks, spaces, tabs and newlines escaped and removed.
     * @return String
     */

    // use getURLEncodedContentMathML
    @Deprecated
    public String getEscapedContentMathML () {
        return getURLEncodedContentMathML () ;
    }
	public String getEscapedMathML (boolean doContent) {
		if (doContent)
			return getEscapedContentMathML();
		else
			return getEscapedMathML();
	}

    /**
     * Returns a representation of the current MathML in XML format
     * with quotation marks, spaces, tabs and newlines escaped and removed from the
	 * escaped string.
     * @return String
     */

    public String getDoubleEscapedMathML () {
        return EquationUtilities.getDoubleEscapedMathML (editorPanel.getMathMLDocument ()) ;
    }

    /**
     * Returns a representation of the current Content MathML in XML format
     * with quotation marks, spaces, tabs and newlines escaped and removed from the
	 * escaped string.
     * @return String
     */

    public String getDoubleEscapedContentMathML () {
        return EquationUtilities.getDoubleEscapedContentMathML (editorPanel.getMathMLDocument ()) ;
    }
	public String getDoubleEscapedMathML (boolean doContent) {
		if (doContent)
			return getDoubleEscapedContentMathML();
		else
			return getDoubleEscapedMathML();
	}

	/**
	 * Returns the current MathML document removing spaces and tabs.
	 * @return the MathML
	 */

	public String getPackedMathML () {
        return EquationUtilities.getPackedMathML (editorPanel.getMathMLDocument ()) ;
    }
    /**
     * Returns a representation of the current Content MathML in XML format
	 * with spaces and tabs removed.
	 * @return the MathML
     */

    public String getPackedContentMathML () {
        return EquationUtilities.getPackedContentMathML (editorPanel.getMathMLDocument ()) ;
    }
	public String getPackedMathML (boolean doContent) {
		if (doContent)
			return getPackedContentMathML();
		else
			return getPackedMathML();
	}

    /**
     * Returns the Presentation MathML document.
     * @return MathML document as a String
     * The XML header is included and spaces and tabs are preserved. The newlines follow the
     * the OS-specific convention.
     */
    public String getMathML () {

        return EquationUtilities.getMathML(editorPanel.getMathMLDocument ());

    }

    /**
     * Returns the Content Markup MathML document.
     * @return MathML document as a String
     * The XML header is included and spaces and tabs are preserved. The newlines follow the
     * the OS-specific convention.
     */
    public String getContentMathML () {

        return EquationUtilities.getContentMathML(editorPanel.getMathMLDocument ());

    }
	public String getMathML (boolean doContent) {
		if (doContent)
			return getContentMathML ();
		else
			return getMathML() ;
	}

    /**
     * Returns the whole equation, or only the selection, formatted with the given options.
     */

    public String getFormattedMathML(int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType) {
        // The final false formats the whole equation; getFormattedMathMLSelection passes true
        // instead.
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), markupType, formatLevel, namespaceAttr, namespacePrefix, characterType, false);
    }
    public String getFormattedMathMLSelection(int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType){
       return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), markupType, formatLevel, namespaceAttr, namespacePrefix, characterType, true);
    }


    /**
     * Returns a String representation of the currently selected MathML
     * with escape characters and newlines removed.
     * @return String
     */

    public String getSelection () {
        // The final true limits output to the selection. getContentSelection differs only in
        // passing markupType 2.
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), 0, 0, false, "", 0, true);
    }

    /**
     * Returns the selected Content MathML.
     * The XML header is included and spaces and newlines are preserved.
     * @return String
     */

    public String getContentSelection () {
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), 2, 0, false, "", 0, true);
    }
    public String getSelection (boolean useContentMarkup) {
        if (useContentMarkup)
            return getContentSelection();
        else
            return getSelection();
    }

 	/**
 	 * Returns the font size of the current equation.
 	 */
	public int getFontSize(){
		// Sizes are exchanged in screen points and stored in internal units, so every getter and
		// setter converts at this boundary. getPointSize is the same value.
		return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
	}
 	/**
 	 * Sets the point size of the current equation to pointSize
 	 */
	public void setFontSize(int pointSize){
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(pointSize));
	}
	/**
	 * Returns the font size of the current equation as an int.
	 */
	public int getPointSize(){
        return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
    }
	/**
	 * Sets the point size of the current equation to pointSize
	 */
	public void setPointSize(final int pointSize){
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(pointSize));
	}

	/**
	 * Turns on or off color syntax highlighting.
	 * @param turn_on highlighting of current state
	 */
	public void highlightSyntax (boolean turn_on) {
		editorPanel.highlightSyntax(turn_on);
	}

	/* JavaScript callback methods */

    /**
     * Sets a prompt string
     * */
    public void setPromptString (String prompt) {
        editorPanel.setPromptString (prompt);
    }

    /*
	 *  Return an image suitable for drawing in an <IMG>
	 */
	public Image getEquationImage(){
    	return editorPanel.getEquationImage();
	}

	/**
	 * Return an image of the equation at a specific size.
	 */
	public Image getEquationImage(final int pointSize) {
		return editorPanel.getEquationImage(pointSize);
	}

	/**
	 * Return an image of the equation at a specific size and foreground color.
	 */
	public Image getEquationImage(final int pointSize, final String fgcolor) {
		return editorPanel.getEquationImage(pointSize, fgcolor);
	}

	/**
	 * Clears the current equation
	 */

	public void clearEquation(){
		// Clears the clipboard and editing state as well as the equation.
		editorPanel.resetClipboard() ;
        editorPanel.resetState() ;
        editorPanel.clearCurrentEquation();
	}

	/**
	 * Returns true if the equation is empty
	 */

	public boolean isEmpty () {
	    return EquationUtilities.isEquationEmpty (editorPanel.getMathMLDocument ());
	}

	/**
	 * Sets the MathML of the current equation.
	 * @param new_mml the MathML of the equation to be displayed. The MathML is
	 * assumed to be in Presentation Markup form.
	 */
	public void setMathML (String new_mml) {
	    editorPanel.setMathML(new_mml);
	}



	/**
	 * Sets the MathML of the current equation from a URL-encoded string.
	 * @param mml the URL-encoded MathML of the equation to be displayed.
	 */
	public void setURLEncodedMathML (String mml) {
	    // The argument is decoded first, so plain MathML passed here may be altered.
	    editorPanel.setMathML(EquationUtilities.getURLDecodedString (mml));
	}


	/* Insert MathML at cursor position */
	public void insertMathMLAtCursor(String new_mml) {
	    editorPanel.insertMathMLAtCursor(new_mml);
	}

	/**
	 * Returns the recommended height of the current equation.
	 * <p>
	 * The recommended height returned
	 * by this method is a suggested number and should be used with caution.
	 */

	public int getAppletHeight(){
		return editorPanel.getAppletHeight();
	}

	/**
	 * Same as getAppletHeight, but the default point size is the user supplied size instead.
	 */
	public int getAppletHeightAt(String fontPt) {
		int pt_size = 18;

       // Any parse failure, including a null argument, returns the height at the current point
       // size. pt_size is used only after a successful parse: "24" gives the height at
       // screenToInternalDPI(24).
       try {pt_size = Integer.parseInt(fontPt);}
        catch (Exception e) {System.out.println(Messages.getString("Number format is wrong, return applet {0} at current point size.","height"));
            return editorPanel.getAppletHeight();
        }
		return editorPanel.getAppletHeight(BoxUtilities.screenToInternalDPI(pt_size));
	}

	/**
	 * Equivalent to getAppletHeight
	 */
	public int appletHeight() {
		return getAppletHeight();
	}

	/**
	 * Equivalent to getAppletHeightAt
	 */
	public int appletHeight(String screenPt) {
		return getAppletHeightAt(screenPt);
	}
	public int appletHeight(int screenPt) {
		// The int form skips parsing, so it has no fallback.
		return editorPanel.getAppletHeight(BoxUtilities.screenToInternalDPI(screenPt));
	}

	/**
	 * Returns the preferred height of the current equation.
	 * <p>
	 * This method is used to get the desired height of the applet as drawn on the screen.
	 */
	public int getPreferredHeight(){
		return editorPanel.getPreferredHeight();
	}

	/**
	 * Same as getPreferredHeight, but the default point size is the user supplied size instead.
	 */
	public int getPreferredHeightAt(String fontPt) {
		int pt_size = 18;

       // Same rule as getAppletHeightAt: unparseable or null text falls back to the current point
       // size.
       try {pt_size = Integer.parseInt(fontPt);}
        catch (Exception e) {System.out.println(Messages.getString("Number format is wrong, return equation {0} at current point size.","height"));
            return editorPanel.getPreferredHeight();
        }
		return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pt_size));
	}

	/**
	 * Equivalent to getPreferredHeight
	 */
	public int preferredHeight() {
		return getPreferredHeight();
	}

	/**
	 * Equivalent to getPreferredHeightAt
	 */
	public int preferredHeight(String screenPt) {
		return getPreferredHeightAt(screenPt);
	}
	public int preferredHeight(int screenPt) {
		return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(screenPt));
	}

	/**
	 * Returns the preferred width of the current equation.
	 * <p>
	 * This method is used to get the desired width of the applet as drawn on the screen.
	 */
	public int getPreferredWidth(){
		return editorPanel.getPreferredWidth();
	}

	/**
	 * Same as getPreferredWidth, but the default point size is the user supplied size instead.
	 */
	public int getPreferredWidthAt(String fontPt) {
		int pt_size = 18;

		// Same rule as getAppletHeightAt: unparseable or null text falls back to the current point
		// size.
		try {pt_size = Integer.parseInt(fontPt);}
        catch (Exception e) {System.out.println(Messages.getString("Number format is wrong, return equation {0} at current point size.","width"));
            return editorPanel.getPreferredWidth();
        }

            return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pt_size));
	}

	/**
	 * Equivalent to getPreferredWidth
	 */
	public int preferredWidth() {
		return getPreferredWidth();
	}

	/**
	 * Equivalent to getPreferredWidthAt
	 */
	public int preferredWidth(String screenPt) {
		return getPreferredWidthAt(screenPt);
	}
    public int preferredWidth(int screenPt) {
        return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(screenPt));
    }

	/**
	 * Returns the preferred ascent of the current equation.
	 * <p>
	 * This method is used to get the ascent of the Equation as drawn on the screen.
	 */
	public int getPreferredAscent(){
		return editorPanel.getPreferredAscent();
	}

	/**
	 * Same as getPreferredAscent, but the default point size is the user supplied size instead.
	 */
	public int getPreferredAscentAt(String fontPt) {
		int pt_size = 18;

       // Same rule as getAppletHeightAt: unparseable or null text falls back to the current point
       // size.
       try {pt_size = Integer.parseInt(fontPt);}
        catch (Exception e) {System.out.println(Messages.getString("Number format is wrong, return equation {0} at current point size.","ascent"));
            return editorPanel.getPreferredAscent();
        }
		return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pt_size));
	}

	/**
	 * Equivalent to getPreferredAscent
	 */
	public int preferredAscent() {
		return getPreferredAscent();
	}

	/**
	 * Equivalent to getPreferredAscentAt
	 */
	public int preferredAscent(String screenPt) {
		return getPreferredAscentAt(screenPt);
	}
	public int preferredAscent(int screenPt) {
		return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(screenPt));
	}

	/**
	 * Hides the toolbar
	 */
	public void hideToolbar() {
	    editorPanel.hideToolbar();
	}

	/**
	 * Shows the toolbar
	 */
	public void showToolbar(){
	    editorPanel.showToolbar();
	}

	/**
	 * Retuns color string of current equation's foreground color.
	 */
    public String getForegroundColor() {
        return editorPanel.getEquationForeground();
    }

	/**
	 * Sets the color string of current equation's foreground color.
	 * @param fg color string
	 */
    public void setForegroundColor(String fg) {
        editorPanel.setEquationForeground(fg);
    }


	/**
	 * Returns the color string of current equation's background color.
 	 * @return String
	 */
    public String getBackgroundColor() {
        return editorPanel.getEquationBackground();
    }

	/**
	 * Sets the color string of current equation's background color.
	 * @param bg color string
	 */
   public void setBackgroundColor(String bg) {
       editorPanel.setEquationBackground(bg);
   }

	/**
	 * Returns the version string of this product
	 * @return String
	*/
    public String getVersion() {
        return VersionInfo.getVersion() ;
    }


    /**
     * Sets the toolbar configuration string
    */
    public void setToolbarConfig(String s){
		editorPanel.setToolbarString(s);
	}

	/**
	 * Get the MathMLDocument
	 */
	public Equation getMathMLDocument () {
	    return editorPanel.getMathMLDocument () ;
	}


	/**
	 * Refresh the equation display
	 */

	public void refresh() {
	    // Any selection is dropped before repainting and taking focus back.
	    editorPanel.clearSelection() ;
	    editorPanel.repaintAll() ;
        editorPanel.renewFocus() ;
    }

    private void initUI () {
        setFont(new Font("Courier", Font.PLAIN, 12)) ;

        Container contentpane = getContentPane();
        contentpane.setLayout(new BorderLayout());

		editorPanel = new MyEditorPanel(handler);

		JComponent mainPanel = editorPanel.getContentPane(this);
		contentpane.add(mainPanel, BorderLayout.CENTER);

		/** The following code is used for MAC **/
		String disableMacButtonsValue =  getParameter ("disableMacButtons");
		boolean macButtonDisabled = false;
		if (disableMacButtonsValue != null) {
			// Boolean parsing means only "true" disables the buttons; "yes", "1" or any other text
			// leaves them enabled.
			macButtonDisabled = new Boolean(disableMacButtonsValue.toLowerCase()).booleanValue();
		}
		if (SystemInfo.OS_NAME.startsWith("mac") && !macButtonDisabled) {
			Color mac_color = ColorDictionary.resolveColor (getParameter ("maccolor")) ;
			// An unknown or absent "maccolor" falls back to the standard button panel background.
			if (mac_color == null) {
			   	mac_color = UIConstants.BUTTON_PANEL_BACKGROUND;
			}
			JPanel macPanel = new JPanel();
			FlowLayout mac_layout = new FlowLayout(FlowLayout.LEFT,5,5) ;
			macPanel.setLayout(mac_layout);
			macPanel.setBackground(mac_color);
			JLabel macLabel = new JLabel(Messages.getString("Title:"));
			macPanel.add(macLabel);
			mac_text_field = new JTextField(30) ;
			String defaultValue = getParameter("title");
			if (defaultValue != null){
				mac_text_field.setText(defaultValue);
			}

			macPanel.add(mac_text_field);
			JButton mac_button = new FixedSizeButton("submit") ;
			macPanel.add(mac_button) ;
			mac_button.addMouseListener(new MacButtonAdapter(this));
			contentpane.add(macPanel,BorderLayout.SOUTH);
		}
	    /** End for MAC **/

		String toolbar_config_string = getParameter("toolbar") ;
		if (toolbar_config_string != null) {
			// On Mac OS major versions below 10 the toolbar parameter is unescaped before use, as
			// the equation source is.
			if ((SystemInfo.OS_NAME.startsWith("mac")) &&
				(SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10)) {
				toolbar_config_string = EquationUtilities.unescapeMathML (toolbar_config_string) ;
			}
            editorPanel.setToolbarString(toolbar_config_string);
		} else {
			// The "#standard" toolbar is used only when no "toolbar" parameter is given.
			editorPanel.setToolbarNameAndConfig(toolbarName, null);
		}

		// The panel is told it is shown only after the content pane, the Mac panel and the toolbar
		// are in place.
		setVisible(true);
		editorPanel.notifyComponentShown();
		editorPanel.updateAll();
    }

	private void initEquation() {
		String source;
		source = getParameter("eq");
		// "eq" wins when it is present and non-empty; an empty "eq" falls through to
		// "url_encoded_eq". When neither yields a string, the equation starts as an empty mrow.
		if (source == null || source.length() == 0) {
			source = EquationUtilities.getURLDecodedString(getParameter("url_encoded_eq"));
		}
		if (source == null) {
			source = "<math><mrow></mrow></math>";
		} else {
			// Mac OS major versions below 10 get an extra unescape. The built-in empty default
			// never does.
			if ((SystemInfo.OS_NAME.startsWith("mac")) &&
			    (SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10)) {
				    source = EquationUtilities.unescapeMathML(source);
			    }
		}
		editorPanel.initDesignViewMathML(source);
		String size = getParameter("size");
		if (size != null && size.length() > 0) {
			try {
				// A size that does not parse is ignored, leaving the point size set by
				// initDesignViewMathML.
				editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(Integer.parseInt(size)));
			} catch (NumberFormatException nfe) {
			}
		}

		String fgColor = getParameter("foreground");
		if (fgColor != null) {
			editorPanel.setEquationForeground(fgColor);
		}

		String bgColor = getParameter("background");
		if (bgColor != null) {
			editorPanel.setEquationBackground(bgColor);
		}

		String displaystyle = getParameter("displaystyle");
		if (displaystyle != null) {
			editorPanel.setDisplayStyle(new Boolean(displaystyle.toLowerCase()).booleanValue());
		}

		String autoitalics = getParameter("autoitalics");
		if (autoitalics != null) {
			editorPanel.setAutoItalics(new Boolean(autoitalics.toLowerCase()).booleanValue());
		}

		String autoFunctionsValue = getParameter("autofunctions");
		if (autoFunctionsValue != null) {
			editorPanel.setAutoFunctions(new Boolean(autoFunctionsValue.toLowerCase()).booleanValue());
		}
		else {
			editorPanel.setAutoFunctions (true) ;
		}

	    String autoStretchyValue = getParameter("autostretchy");
	    if (autoStretchyValue != null) {
		editorPanel.setAutoStretchy(new Boolean(autoStretchyValue.toLowerCase()).booleanValue());
	    }

	    String greekNormal = getParameter("upperGreekNormal");
	    if (greekNormal != null) {
		editorPanel.setUpperGreekNormal(new Boolean(greekNormal.toLowerCase()).booleanValue());
	    }

            String ddDoubleStruck = getParameter("ddDoubleStruck");
            if (ddDoubleStruck != null) {
                // This is set on FontMapper, not on this panel's editor.
                FontMapper.setDifferentialDDoubleStruck(new Boolean(ddDoubleStruck.toLowerCase()).booleanValue());
            }

        String functionNames = getParameter("functionNames");
		if (functionNames != null) {
			editorPanel.setFunctionNameList(functionNames);
		}

	    String helpURL = getParameter ("helpURL") ;
	    if (helpURL != null) {
		java.net.URL url = null ;
		// An absolute URL is tried first, then the value is resolved against the document base. If
		// both fail, help keeps the type set in init, with no URL.
		try {
		    url = new java.net.URL (helpURL) ;
		} catch (java.net.MalformedURLException e) {
		    // not absolute, resolve against the document base
		    try {
			url = new java.net.URL (getDocumentBase (), helpURL) ;
		    } catch (java.net.MalformedURLException e2) {}
		}
		if (url != null) {
		    HelpInfo.setHelpType(2, url.toString());
		}
	    }

		String unsignedClipboardValue = getParameter("enableUnsignedClipboard");
		if (unsignedClipboardValue != null) {
			editorPanel.setUnsignedClipboardEnabled(new Boolean(unsignedClipboardValue.toLowerCase()).booleanValue());
		}

	    String hints = getParameter("conversionContext");
	    if (hints != null) {
		editorPanel.setDefaultContentHints(hints);
	    }
	}
    /** Sub class of SimpleEditorPanel that reports status and prompts in the browser status line **/

    private class MyEditorPanel extends SimpleEditorPanel {

		private static final long serialVersionUID = 1L;

		public MyEditorPanel(Handler handler){
            super(handler);
        }
		/**
		 * Status text and prompts both go to the browser status line. The public setPromptString
		 * therefore ends up there too.
		 */
		public void showStatusline(String newStatusline) {
			InputControl.this.showStatus(newStatusline);
        }
        public void setPromptString(String newPrompt) {
			InputControl.this.showStatus(newPrompt);
        }

    }

    /**
     * Attached only to the Mac submit button, which is also the only path that creates
     * mac_text_field. The field is therefore set whenever mouseClicked runs.
     */
    private class MacButtonAdapter extends MouseAdapter {
		Applet myApplet;
        String baseURL = null;
        boolean doubleEscape = false;
		URL url = null;
		public MacButtonAdapter(Applet applet) {
			myApplet = applet;
		    // Parameters are read once, when the adapter is created, so later changes are not
		    // seen. This class is only built inside the Mac branch of initUI, so only the OS
		    // version is checked here.
		    baseURL = getParameter("url");
	    	if ((SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) &&
	    		(baseURL != null)) {
	    			baseURL = EquationUtilities.unescapeSpecialChars(baseURL);
	    		}
		    if ((getParameter("doubleEscape") != null)) {
		        // Only the text "true", in any case, turns double escaping on.
		        doubleEscape = getParameter("doubleEscape").toLowerCase ().equals("true") ;
            }
		}
		public void mouseClicked(MouseEvent e) {
            // Without a "url" parameter, or with an empty one, a click does nothing.
            if (baseURL == null || "".equals(baseURL))
            	return;
			try {
				String sep = "?";
				if (baseURL.indexOf("?") > 0)
					sep = "&";
				String eqn = sep + "eq=";
				if (doubleEscape)
					eqn += getDoubleEscapedMathML();
				else
					eqn += getEscapedMathML();
				// Only these nine characters are percent-encoded and all others pass through
				// unchanged. For example, the title "a+b = c" becomes "a%2Bb%20%3D%20c".
				StringBuffer sb = new StringBuffer(mac_text_field.getText());
				StringBuffer out = new StringBuffer();
				// percent-encode the characters that would break the query string
				for (int i = 0; i < sb.length(); i++){

					if (sb.charAt(i) == '+')
						out.append("%2B");
					else if (sb.charAt(i) == '&')
						out.append("%26");
					else if (sb.charAt(i) == '?')
						out.append("%3F");
					else if (sb.charAt(i) == '=')
						out.append("%3D");
					else if  (sb.charAt(i) == '<')
						out.append("%3C");
					else if  (sb.charAt(i) == '>')
						out.append("%3E");
					else if  (sb.charAt(i) == ' ')
						out.append("%20");
					else if  (sb.charAt(i) == '#')
						out.append("%23");
					else if  (sb.charAt(i) == '%')
						out.append("%25");
					else
						out.append(sb.charAt(i));
				}

				String title = "&title=" +  out.toString();
				// The double-escaped form also carries the current preferred width and applet
				// height.
				if (doubleEscape)
					title += "&w=" + getPreferredWidth() + "&h=" + getAppletHeight();
		                url = new URL(baseURL + eqn + title);
		                myApplet.getAppletContext().showDocument(url);
			}catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
}
