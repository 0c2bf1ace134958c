package welmefen;

import com.telberen.koij.SystemInfo;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JOptionPane;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.app.PEquation;
import welmefen.constants.ColorDictionary;
import welmefen.constants.FontMapper;
import welmefen.editor.BrowserControl;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.parser.mathml.ParseException;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MError;
import welmefen.schema.MText;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorHandler;
import welmefen.util.VersionInfo;

/**
* Applet that displays an equation and exposes it to browser scripting.
*/

public class ViewerControl extends Applet implements BrowserControl
{
    private static final long serialVersionUID = 1L;

    public PEquation eq = null;

    private ErrorHandler err = new ErrorHandler();
    private Handler handler = new Handler();

    private String equation = null;
    private String srcfile = null;
    private String in = null;
    private String macros = null;
    private String macrofile = null;
    private String use_parser = "webtex"; 		//By default, WebTeX Parser
    private URL src_URL = null;

    private int pointsize = BoxUtilities.screenToInternalDPI(18);
    private boolean controls = false;
    private boolean linebreak = false;
    private boolean allow_cut = false;
    private boolean overflow = false;
    private boolean ddDoubleStruck = false;

    private String align = "center";
    private String valign = "baseline";
    private int padding = 0;

    public boolean isBehavior = false;
    public boolean readyToFire = false;
    public boolean sizingDone = false;
    private Vector<MainListener> m_listeners;

    private boolean firstTime = false;  //Set when a size parameter was given

    private String defaultStatus;

    public void init()
    {
        super.init();

        //Check for evaluation version restrictions (i.e., only running locally)
        if ( VersionInfo.getEvaluationFlag() )
        {
            if ( getCodeBase() != null &&
                    getCodeBase().toString() != null &&
                    !getCodeBase().toString().startsWith("file") &&
                    !getCodeBase().toString().startsWith("http://localhost") )
            {
                String message = Messages.getString("This evaluation version of the browser controls can only be run locally. The control will not work.");
                JOptionPane.showMessageDialog(this, message,
                        Messages.getString("Error"), JOptionPane.ERROR_MESSAGE );
                stop();
                return;
            }
        }

        VersionInfo.setWebEQVersionInfo(0);
        defaultStatus = VersionInfo.getProductAndVersion() + " (c) 2015 Sample Vendor";
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        if (m_listeners == null)
            m_listeners = new Vector<MainListener>();

        //Whether this control fires script events.
        isBehavior = "true".equals(this.getParameter("FiresScriptEvents"));

        handler.setDefaultStatus(defaultStatus);
        handler.setParameters(this);
        processParameters();
        eq = new PEquation(handler);
        eq.setSize(getSize().width, getSize().height);	//Set component size.
        eq.setPadding(padding);
        eq.setPointSize(pointsize);
        eq.setAutoLinebreakEnabled(linebreak);
        eq.setOverflow(overflow);
        eq.setControls(controls);
        eq.setAllowCut(allow_cut);
        eq.setAlign(align);
        eq.setVAlign(valign);
        eq.setBackground(getBackground());
        eq.setForeground(getForeground());
        eq.initBG();
        eq.initFG();
        FontBroker.initialize(true);
        //DDouble Struck handling
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);

        //Following code reads in the equation. Parsers are bound late here.
        try
        {
            // The class name is built from use_parser as both package and class, so "mathml" loads
            // welmefen.parser.mathml.mathml. Any parser value must name such a package and class
            // pair.
            Parser p = (Parser)Class.forName("welmefen.parser." + use_parser + "." + use_parser).newInstance();
            p.init(handler);

            try
            {
                // When parameter processing failed, in holds the literal text "error", and it is
                // parsed like any other input.
                p.parse(in, macros, eq.markupRoot, err);
            }
            catch (ParseException pe)
            {
                //If parsing fails, put an error into the equation.
                MError error = new MError(eq.root);
                // A failed parse appends an error box holding the text "error" to the root, so the
                // control shows a visible marker instead of a blank area.
                MText message = new MText(error);
                message.addData("error");
                error.addChild(message);
                eq.root.appendChild(error);
            }
            catch (welmefen.parser.webtex.ParseException pe)
            {
                //If parsing fails, put an error into the equation.
                MError error = new MError(eq.root);
                MText message = new MText(error);
                message.addData("error");
                error.addChild(message);
                eq.root.appendChild(error);
            }
            catch (Exception e) {} // Fail silently

            // This runs whether or not parsing succeeded, because the parse errors are caught just
            // above.
            eq.registerActions();
        }
        catch (InstantiationException instex)
        {
            System.out.println(instex);
        }
        catch (IllegalAccessException illaccex)
        {
            System.out.println(illaccex);
        }
        catch (ClassNotFoundException classnotfound)
        {
            System.out.println(classnotfound);
            // A missing parser class ends init here. The browser control, layout, listeners and
            // input handlers below are then never set up.
            return;
        }

        eq.setBrowserControl(this);

        //Force initial layout at this point.
        if (isBehavior)
        {
            try
            {
                // Layout has to finish before readyToFire is set and listeners are told, so they
                // read final root sizes. Once readyToFire is true, addMainListener fires right
                // away.
                eq.root.layout();
                readyToFire = true;
                fireEvent();
            }
            catch (Exception e)
            {
                System.out.println(Messages.getString("layout errors -- rendering failed") + e);
            }
        }
        else
        {
            eq.redraw();
        }

        // This runs after the layout or redraw above. An equation with line breaks is centred
        // vertically unless the page gave a valign parameter.
        if (eq.breaks.size() > 0 && this.getParameter("valign") == null)
        {
            eq.setVAlign("center");
        }

        //Handle keyboard focus and selection...
        addKeyListener(eq);
        addMouseListener(eq);
        addMouseMotionListener(eq);
    }

    public void paint(Graphics g)
    {
        // eq is null before init creates it, when init returned early, and after destroy.
        if (eq == null)
            return;
        //Use the handler's stored value for the applet's size.
        eq.setSize(handler.getSize().width, handler.getSize().height);
        eq.paint(g);
    }

    public void start()
    {
        // firstTime is true only when a "size" parameter was given. It is passed on the first
        // start only and then cleared, so later restarts pass false.
        eq.registerControls(firstTime);
        firstTime = false;
        this.requestFocusInWindow();
    }

    public void stop()
    {
        eq.unregisterControls();
    }

    // Destroy the equation
    public void destroy()
    {
        if (eq != null)
        {
            eq.destroy();
            eq = null;
        }
    }

    /**
     * Remove an equation resize listener
     *
     * @param listener
     */
    public void removeMainListener(MainListener listener)
    {
        m_listeners.removeElement(listener);
    }

    /**
    * Register an equation resize listener
    * @param listener
    */

    public void addMainListener(MainListener listener)
    {
        // Covers listeners added before init has created the vector.
        if (m_listeners == null)
        {
            m_listeners = new Vector<MainListener>();
        }

        m_listeners.addElement(listener);

        // fireEvent notifies every registered listener, so listeners added earlier get another
        // event too.
        if (readyToFire)
        {
            fireEvent();
        }
    }

    private void fireEvent()
    {
        MainListener[] listener;

        // The list is copied under the vector's lock and the callbacks run outside it. Listeners
        // may add or remove listeners during a callback without disturbing this loop.
        synchronized (m_listeners)
        {
            listener = new MainListener[m_listeners.size()];
            m_listeners.copyInto(listener);
        }

        for (int i = 0; i < listener.length; i++)
        {
            // Each event carries the "id" parameter, which is null if the page gave none.
            listener[i].webeqResize(this.getParameter("id"));
        }
    }

    //Following is a simple markup type detector based on the first tag.
    private String detectMarkupType(String input)
    {
        //Set return values
        String testIn = input;

        //Detect markup type.
        String mathml = "mathml";
        String webtex = "webtex";
        String parserType = webtex;

        //locate the first tag
        int start = testIn.indexOf("<");
        int end = testIn.indexOf(">");
        StringBuffer testOut;
        //Do we have a sequence we can safely examine?
        if ((start >= 0) && (end >= 0) && (start <= end))
        {
            StringBuffer inHead = new StringBuffer(testIn.substring(start, end + 1));

            // Rip out any NBSPs or other blank chars that may have made it this far.
            testOut = new StringBuffer();

            for (int sbi = 0; sbi < inHead.length(); sbi++)
            {
                char ch = inHead.charAt(sbi);

                // Blanks are removed inside the tag, so "< math >" becomes "<math>" and is still
                // seen as MathML.
                if ((ch != '\n') && (ch != '\r') && (ch != ' ') && (ch != '\t') && (ch != '\u00a0'))
                {
                    testOut.append(ch);
                }
            }

            testIn = testOut.toString();

            //A start tag alone signals MathML.
            if (testIn.startsWith("<math"))
                parserType = mathml;
            //A prefixed math tag also signals MathML.
            else if (testIn.indexOf(":math") > -1)
                parserType = mathml;
            else
                parserType = webtex;
        }
        else // Fail silently
        {
            parserType = webtex;
        }

        //return input.
        return parserType;
    }

    /**
     * The URL is read in 1024-byte chunks, and the whole content is decoded once with the platform
     * default charset.
     */
    private String convertToString(URL u) throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        int resultSize;
        InputStream is = null;

        try
        {
            is = u.openStream();
        }
        catch (IOException e)
        {
            throw e;
        }

        try
        {
            while ((resultSize = is.read(buffer)) != -1)
            {
                result.write(buffer, 0, resultSize);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // is is never null here, because a failed openStream is rethrown before this try. The
            // stream is closed even when a read fails.
            is.close();
        }

        return result.toString();
    }

    //JavaScript Methods applicable to both Browser and Editor

    /**
    * Returns the root EQ object for an instance of the Browser or Editor, allowing for
    * direct exercise of the entire Schema interface.
    * @return Equation   EQ object currently used as MathML tree.
    */
    public Equation getMathMLDocument()
    {
        return eq;
    }

    /**
    * Clears the selection, redraws the equation and repaints.
    */
    public void refresh()
    {
        eq.root.clearSelection();
        eq.redraw();
        repaint();
        eq.requestFocusInWindow();
    }

    /**
    * Returns the ascent of the equation root.
    */
    public int getPreferredAscent()
    {
        return eq.root.getAscent();
    }

    /**
    * Returns the height of the equation root.
    */
    public int getPreferredHeight()
    {
        return eq.root.getHeight();
    }

    /**
    * Returns the width of the equation root.
    */
    public int getPreferredWidth()
    {
        return eq.root.getWidth();
    }

    /**
    * Returns the ascent of the equation root.
    */
    public int preferredAscent()
    {
        return eq.root.getAscent();
    }

    /**
    * Returns the height of the equation root.
    */
    public int preferredHeight()
    {
        return eq.root.getHeight();
    }

    /**
    * Returns the width of the equation root.
    */
    public int preferredWidth()
    {
        return eq.root.getWidth();
    }

    public void setAllSizes(int size)
    {
        // Sizes from script are in screen points and are converted to internal units, as in
        // setSize.
        eq.controls.setAllSizes(BoxUtilities.screenToInternalDPI(size));
    }

    //Alias for setBackgroundColor.

    public void setColor(String newcolor)
    {
        setBackgroundColor(newcolor);
    }

    //Helper methods for colors.

    public void setBackgroundColor(String newcolor)
    {
        Color bg = ColorDictionary.resolveColor(newcolor);
        this.setBackground( bg );
        updateEquationBackground();
    }

    public String getBackgroundColor()
    {
        Color bg = getBackground();
        return ColorDictionary.getKeyword(bg);
    }

    public void setForegroundColor(String newcolor)
    {
        Color fg = ColorDictionary.resolveColor(newcolor);
        this.setForeground( fg );
        updateEquationForeground();
    }

    public String getForegroundColor()
    {
        Color fg = getForeground();
        return ColorDictionary.getKeyword(fg);
    }

    //end helper methods

    public void setEquation(String neweq)
    {
        setMathML(neweq);
    }

    /**
    * Replaces the current equation with a new one.
    * @param neweq String    String value of MathML string.
    */
    public void setMathML(String neweq)
    {
        // The root is replaced before parsing, so a failed parse leaves only what the parser built
        // into the new, empty root. Colours are reapplied because the root is new.
        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initFG();
        eq.initBG();

        try
        {
            // The markup type is detected again on every call, and the "parser" parameter is
            // ignored here.
            use_parser = detectMarkupType(neweq);
            Parser p = (Parser)Class.forName("welmefen.parser." + use_parser + "." + use_parser).newInstance();
            p.init(handler);

            try
            {
                // Any parse failure is ignored here, and no error box is added.
                p.parse(neweq, macros, eq.markupRoot, err);
            }
            catch (Exception e) {} // Fail silently

            eq.registerActions();
        }
        catch (InstantiationException instex)
        {
            System.out.println(instex);
        }
        catch (IllegalAccessException illaccex)
        {
            System.out.println(illaccex);
        }
        catch (ClassNotFoundException classnotfound)
        {
            System.out.println(classnotfound);
            // Returns before the redraw and before the tainted flag is cleared.
            return;
        }

        eq.redraw();
        repaint();
        eq.setTainted(false); //A freshly set equation is unmodified
    }

    public void setURLEncodedMathML(String mml)
    {
        setMathML(EquationUtilities.getURLDecodedString(mml));
    }

    /**
    * Returns current equation in MathML
    * @return String  String value of current equation.
    */

    public String getMathML()
    {
        // false selects the whole equation. getFormattedMathMLSelection passes true instead.
        return EquationUtilities.getFormattedMathML(eq, 0, 0, false, "", 0, false);
    }

    /**
    * Returns current equation in the specified representation.
    *
    */
    public String getFormattedMathML(int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType)
    {
        return EquationUtilities.getFormattedMathML(eq, markupType, formatLevel, namespaceAttr, namespacePrefix, characterType, false);
    }

    public String getFormattedMathMLSelection(int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType)
    {
        return EquationUtilities.getFormattedMathML(eq, markupType, formatLevel, namespaceAttr, namespacePrefix, characterType, true);
    }

    public void setSize(int size)
    {
        eq.setPointSize(BoxUtilities.screenToInternalDPI(size));
        eq.redraw();
        repaint();
    }

    //Alias for setSize.
    public void setFontSize(int size)
    {
        eq.setPointSize(BoxUtilities.screenToInternalDPI(size));
        eq.redraw();
        repaint();
    }

    public int getFontSize()
    {
        return BoxUtilities.internalToScreenDPI(eq.getPointSize());
    }

    public String getVersion()
    {
        return VersionInfo.getVersion();
    }

    //Private methods.

    private void processParameters()
    {
        // Get values for required parameters before doing layout
        equation = getParameter("eq");

        // Unescape MathML on older Mac OS versions
        if ( equation != null && SystemInfo.OS_NAME.startsWith("mac") &&
                SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10)
        {
            equation = EquationUtilities.unescapeMathML(equation);
        }

        // url_encoded_eq is read only when eq is missing or empty.
        if (equation == null || equation.length() == 0)
        {
            equation = EquationUtilities.getURLDecodedString( getParameter("url_encoded_eq") );
        }

        macros=getParameter("macros");
        macrofile = getParameter("macrofile");
        srcfile = getParameter("src");
        String tmp_param= getParameter("align");

        if (tmp_param != null)
        {
            align = tmp_param.toLowerCase();
        }

        tmp_param= getParameter("valign");
        if (tmp_param != null)
        {
            valign = tmp_param.toLowerCase();
        }

        tmp_param= getParameter("padding");
        if (tmp_param != null)
        {
            // Padding is capped at half the smaller applet side minus 2. A 100x60 applet gives
            // 60/2-2 = 28.
            try
            {
                padding = Integer.parseInt(tmp_param);
            }
            catch (NumberFormatException nfe)
            {
                // An unreadable value keeps the default padding.
            }
            int max = Math.min(getSize().width, getSize().height);
            if (padding > (max/2-2))
            {
                padding = (max/2-2);
            }
        }

        tmp_param= getParameter("controls");
        if (tmp_param != null)
        {
            // Boolean.valueOf returns true only for "true", ignoring case. Any other value gives
            // false.
            controls= Boolean.valueOf(tmp_param.toLowerCase()).booleanValue();
        }

        tmp_param= getParameter("linebreak");
        if (tmp_param != null)
        {
            linebreak= Boolean.valueOf(tmp_param.toLowerCase()).booleanValue();
        }

        tmp_param= getParameter("overflow_markers");
        if (tmp_param != null)
        {
            overflow= Boolean.valueOf(tmp_param.toLowerCase()).booleanValue();
        }

        tmp_param= getParameter("selection");
        if (tmp_param == null)
        {
            // "selection" takes precedence, and "allow_cut" is read only when "selection" is
            // absent.
            tmp_param = getParameter("allow_cut");
        }
        if (tmp_param != null)
        {
            allow_cut = Boolean.valueOf(tmp_param.toLowerCase()).booleanValue();
        }

        tmp_param= getParameter("ddDoubleStruck");
        if (tmp_param != null)
        {
            ddDoubleStruck = Boolean.valueOf(tmp_param.toLowerCase()).booleanValue();
        }

        //Correct for different units between Java point sizes and all others.
        tmp_param= getParameter("size");
        if (tmp_param != null)
        {
            try
            {
                // The page gives the size in screen points, and it is stored in internal units.
                pointsize = BoxUtilities.screenToInternalDPI(Integer.parseInt(tmp_param));
                firstTime = true;
            }
            catch (NumberFormatException nfe)
            {
                // An unreadable value keeps the default size.
            }
        }
//      Get and set the backgound color.
        tmp_param = getParameter("background");

        // Check to see if "color" parameter was used instead
        if (tmp_param == null)
        {
            // The lookup order is "background", then "color", then "white".
            tmp_param = getParameter("color");
        }

        //If no parameter value was selected, default to "white"
        if (tmp_param == null)
        {
            tmp_param = "white";
        }

        // An unresolvable color is ignored.
        Color tmp_c = ColorDictionary.resolveColor(tmp_param);
        // When the colour does not resolve, the applet keeps its current background.
        if (tmp_c != null)
        {
            setBackground(tmp_c);
        }

        // Get the Foreground color.
        tmp_param = getParameter("foreground");
        //If no fg was selected, default to "black"
        if (tmp_param == null)
        {
            tmp_param = "black";
        }
        // An unresolvable color is ignored.
        tmp_c = ColorDictionary.resolveColor(tmp_param);
        if (tmp_c != null)
        {
            setForeground(tmp_c);
        }
        // Get the parser type.
        tmp_param = getParameter("parser");
        // eq takes precedence over src. src is resolved against the document base.
        if ((equation != null) && !equation.equals(""))
        {
            in = equation;
        }
        else if ((srcfile != null) && (srcfile.length() != 0))
        {
            try
            {
                src_URL = new URL(getDocumentBase(), srcfile);
                in = convertToString(src_URL);
            }
            catch (MalformedURLException mue)
            {
                System.out.println(Messages.getString("Malformed URL for equation source:") + mue);
                in = "error";
                tmp_param = "webtex";
                // These early returns skip the parser check and the macro file, so use_parser
                // keeps its current value.
                return;
            }
            catch (IOException ioe)
            {
                System.out.println(Messages.getString("Error opening source file:") + src_URL);
                in = "error";
                tmp_param = "webtex";
                return;
            }
        }
        else
        {
            System.out.println(Messages.getString("WebEQ Error: You must include either an EQ or an SRC parameter."));
            in = "error";
            tmp_param = "webtex";
            return;
        }

        //Test for conflict between parser kind asked for and actual parser string.
        if (tmp_param != null)
        {
            tmp_param = tmp_param.toLowerCase();
            // An explicit parser must match the detected type. On a mismatch the input becomes
            // "error" and is parsed as webtex.
            if (!tmp_param.equals(detectMarkupType(in)))
            {
                System.out.println(Messages.getString("WebEQ Error: wrong parser type"));
                in = "error";
                use_parser = "webtex";
                return;
            }
            use_parser = tmp_param;
        }
        else
        {
            use_parser = detectMarkupType(in);
        }

        //Load anything from a separate macro URL file.
        if ((macrofile == null) || (macrofile.equals("")))
            return;

        // This local variable shadows the field, so the field keeps the equation source URL.
        URL src_URL = null;

        try
        {
            src_URL = new URL(getDocumentBase(), macrofile);
            // The macro file contents are appended after any inline "macros" text.
            macros = (macros == null ? "" : macros) + convertToString(src_URL);
        }
        catch (MalformedURLException mue)
        {
            System.out.println(Messages.getString("Error reading macro data:") + mue);
        }
        catch (IOException ioe)
        {
            System.out.println(Messages.getString("Error opening macro file:") + src_URL);
        }
    }

    private void updateEquationBackground()
    {
        Color tmp_c = getBackground();
        eq.setBackground(tmp_c);
        // initBG runs after setBackground so that the redraw uses the new colour. The foreground
        // helper follows the same order.
        eq.initBG();
        eq.redraw();
        repaint();

    }

    private void updateEquationForeground()
    {
        Color tmp_c = getForeground();
        eq.setForeground(tmp_c);
        eq.initFG();
        eq.redraw();
        repaint();
    }
}
