/*
 * Shows math markup by parsing it into a PEquation (eq) that paints the panel and also receives
 * its key and mouse events. Until the first paint, most setters only record their values in
 * fields; paintComponent then runs initEquation once, which pushes those fields into eq, picks a
 * parser and parses the markup. Once isInitialized is true, each setter pushes its change to eq
 * and redraws, and changes to markup, macros or the macro file rebuild the equation root and parse
 * again. The parser class is loaded by name, either from parserName or, when that is null or
 * empty, from detectMarkupType, and convertToString reads macro and source text from a File or
 * URL.
 */
package welmefen.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import welmefen.constants.ColorDictionary;
import welmefen.editor.BrowserControl;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;

/**
 * ViewerPanel is a visual component to display math markup.
 */

public class ViewerPanel extends JPanel implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Object declarations.
	 */

	protected Handler handler;
	/**
	 * Collects parse errors in its own StringBuffer; it is handed to every parser.parse call.
	 */
	protected ErrorHandler err;
	protected PEquation eq;
	protected Parser parser;

	/**
	 * Variable declarations.
	 */
	protected String parserName = null;
	/**
	 * setMathML compares new markup against this value to skip a reparse, so it must hold the
	 * trimmed text that was last parsed.
	 */
	protected String markup = "<math></math>";
	protected String sourceFile = null;
	/**
	 * Macro text only ever grows through setMacroFile, which appends each loaded file to it; only
	 * setMacros replaces it.
	 */
	protected String macros = "";
	protected String macroFile = null;
	protected String bgColor = null;
	protected String fgColor = null;
	protected String fontFamily = null;
	protected String align = "center";
	protected String valign = "baseline";
	protected boolean controls = false;
	protected boolean linebreak = false;
	protected boolean allowCut = false;
	protected boolean overflow = false;
	protected int pointsize = 18;
	protected int padding = 0;
	/**
	 * Set to true once, after the first initEquation; setters check it to decide between just
	 * storing a value and updating eq at once.
	 */
	protected boolean isInitialized = false;

	/**
	 * The handler is only assigned inside the chained constructor, so setParameters has to come
	 * after it.
	 */
	public ViewerPanel()
	{
		this(new Handler());
		handler.setParameters(this, null);
	}

	public ViewerPanel(Handler handler)
	{
		//intialize the handler
		this.handler = handler;

		//initialize the error handler with an empty
		//string buffer
		err = new ErrorHandler(new StringBuffer());

		//Construct a new equation.
		eq = new PEquation(handler);

		//Initialize fonts and interface
		FontBroker.initialize(true);

		//Pass the browser control on to the equation, if there is one.
		if (this.handler.getComponent() instanceof BrowserControl)
			eq.setBrowserControl((BrowserControl) this.handler.getComponent());

		// eq is registered as the panel's own listener, so input goes to the equation without a
		// separate adapter.
		addKeyListener(eq);
		addMouseListener(eq);
		addMouseMotionListener(eq);
	}

	public void paintComponent(Graphics g)
	{
		//use super's method - ignore the UI delegate.
		super.paintComponent(g);

		//set paintComponent equation's size
		//to be the same size as this panel.
		eq.setSize(handler.getSize().width, handler.getSize().height);

		// Initialization waits for the first paint so that eq already has the handler's size and
		// every property set before then is applied in one pass.
		if (!isInitialized)
		{
			initEquation();
			eq.redraw();
			isInitialized = true;
		}

		//paint the equation componentry.
		eq.paint(g);
	}

	/**
	 * Settings go to eq before parsing, then the parser is chosen and run, and actions and
	 * controls are registered last, after markupRoot has been filled.
	 */
	private void initEquation()
	{
		//set padding
		eq.setPadding(padding);

		// Set the height of text
		eq.setPointSize(pointsize);

		// Set the auto line break
		eq.setAutoLinebreakEnabled(linebreak);

		//Set the overflow attribute.
		eq.setOverflow(overflow);

		//Set the controls
		eq.setControls(controls);

		//Set allowCut
		eq.setAllowCut(allowCut);

		//Set the alignment (graphical setting)
		eq.setAlign(align);

		eq.setVAlign(valign);

		//  Set background color
		eq.setBackground(this.getBackground());

		//  Set foreground color
		eq.setForeground(this.getForeground());

		//init background
		eq.initBG();

		//init foreground
		eq.initFG();

		//init font family
		eq.initFontFamily(fontFamily);

		// Fills the color keywords only when no string color was set, so getBackgroundColor and
		// getForegroundColor report the panel's actual colors after initialization.
		if(bgColor == null && this.getBackground() != null)
			bgColor = ColorDictionary.getKeyword(this.getBackground());
		if(fgColor == null && this.getForeground() != null)
			fgColor = ColorDictionary.getKeyword(this.getForeground());
		
		// An explicit parser name wins; with none, the markup itself decides, e.g.
		// "<math><mi>x</mi></math>" gives "mathml".
		String pname = parserName;
		if ((parserName == null) || parserName.equals(""))
		{
			pname = detectMarkupType(markup);
		}

		try
		{
			// The parser class is looked up by name. For example, "mathml" loads
			// welmefen.parser.mathml.mathml.
			this.parser = (Parser)
				Class.forName("welmefen.parser." + pname + "." + pname)
				. newInstance();
			this.parser.init(handler);
		}
		catch (Exception e)
		{
			// The message shows the stored parserName, which can differ from pname when the name
			// was detected.
			String message = Messages.getString("Invalid parser name:") + this.parserName;
			JOptionPane.showMessageDialog(this,message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			System.out.println(Messages.getString("Invalid parser name:") + this.parserName);
		}


		// Parse failures are only printed; the equation is still registered and painted with
		// whatever the parser built.
		try
		{
			this.parser.parse(markup, macros, eq.markupRoot, err);
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}

		// The argument true is passed only here; setControls later passes false.
		eq.registerActions();
		eq.registerControls(true);
	}

	public Dimension getPreferredSize()
	{
		// Preferred and minimum size are both the equation's minimum size, so layouts size the
		// panel to fit the math.
		return eq.getMinimumSize();
	}

	public Dimension getMinimumSize()
	{
		return eq.getMinimumSize();
	}

	public int getPreferredAscent()
	{
		return eq.getPreferredAscent();
	}

	public int getPreferredHeight()
	{
		return eq.getPreferredHeight();
	}

	public int getPreferredWidth()
	{
		return eq.getPreferredWidth();
	}

	public String getParserName()
	{
		return parserName;
	}

	/**
	 * Before initialization the name is only stored. Afterwards nothing is reloaded when the
	 * explicit name already matches, or, with no explicit name, when detection of the current
	 * markup already gives pname; in that case pname is just recorded. For example, "mathml" with
	 * detected "mathml" only records the name, while "webtex" loads the webtex parser and
	 * reparses.
	 */
	public void setParserName(String pname)
	{
		if (!isInitialized)
		{
			parserName = pname;
			return;
		}

		else
		{
			if ((parserName != null) && !parserName.equals(""))
			{
				if (parserName.equals(pname))
					return;
			}
			else
			{
				String temp = detectMarkupType(markup);
				if(temp.equals(pname))
				{
					parserName = pname;
					return;
				}
			}	
		}
		
		
		try
		{
			this.parser = (Parser)
				Class.forName("welmefen.parser." + pname + "." + pname)
				. newInstance();
			this.parser.init(handler);
			// Assigned only after the load succeeds, so a bad name leaves the old parserName in
			// place.
			parserName = pname;
		}
		catch (Exception e)
		{
			String message = Messages.getString("Invalid parser name:") + pname;
			JOptionPane.showMessageDialog(this,message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			System.out.println(Messages.getString("Invalid parser name:") + pname);
		}

		String current = markup;
		// Blanking markup defeats setMathML's equality check, forcing the same text to be reparsed
		// with the new parser.
		markup = "";
		setMathML(current);
	}

	public void setMathML(String neweq)
	{
		// Trimming happens before the initialized check, so both stored and compared markup are
		// trimmed.
		neweq = neweq.trim();
		if (!isInitialized)
			{
			markup = neweq;
			return;
		}
	
		if (markup.equals(neweq))
			return;
		else
		{
			// In auto-detect mode the parser is swapped only when the markup type changes, e.g.
			// from MathML to WebTeX; a failed load is silently ignored and the old parser is kept.
			if (parserName == null || parserName.equals(""))
			{
				String oldParserName = detectMarkupType(markup);
				String newParserName = detectMarkupType(neweq);
				if (!newParserName.equals(oldParserName))
				{
					try
					{
						this.parser = (Parser)
							Class.forName("welmefen.parser." + newParserName + "." + newParserName)
							. newInstance();
						this.parser.init(handler);
					}
					catch (Exception e)
					{
					}	
				}	
				
			}
			// Clear the old markup and markupRoot
			eq.setRoot(new Box(eq), new ContentBox(eq));

			//initialize the foreground box and background box.
			eq.initFG();
			eq.initBG();

			try
			{
				// markup is updated before parsing, so it holds the new text even when parsing
				// throws.
				markup = neweq;
				parser.parse(markup, macros, eq.markupRoot, err);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			eq.registerActions();
			eq.redraw();
			repaint();
		}
	}

	public String getMacros()
	{
		return macros;
	}

	/**
	 * Like setMathML, equal text is skipped, and otherwise the root is rebuilt and the current
	 * markup is reparsed with the new macros.
	 */
	public void setMacros(String newMacros)
	{
		if (!isInitialized)
		{
			macros = newMacros;
			return;
		}

		if (macros.equals(newMacros))
			return;
		else
		{
			// Clear the old markup and markupRoot
			eq.setRoot(new Box(eq), new ContentBox(eq));

			//initialize the foreground box and background box.
			eq.initFG();
			eq.initBG();

			try
			{
				macros = newMacros;
				parser.parse(markup, macros, eq.markupRoot, err);
			}
			catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
			}

			eq.registerActions();
			eq.redraw();
			repaint();
		}
	}

	public String getMacroFile()
	{
		return macroFile;
	}

	public void setMacroFile(String fname)
	{
		setMacroFile(fname, false);
	}

	/**
	 * Macro file contents are appended, never replacing earlier macros: loading A then B leaves
	 * macros as A's text followed by B's. A file that can't be read adds nothing, since
	 * convertToString returns null.
	 */
	public void setMacroFile(String fname, boolean isURL)
	{
		if (!isInitialized)
		{
			macroFile = fname;
			try
			{
				Object macroSource = isURL ? (Object) new URL(fname) : new File(fname);
				String loadedMacros = convertToString(macroSource);
				if (loadedMacros != null)
					macros = macros + loadedMacros;
			}
			catch (MalformedURLException mue)
			{
				System.out.println(Messages.getString("Malformed URL:") + mue);
			}
			return;
		}

		// Only the file name is compared, so naming the same file again does not reload it even if
		// its contents changed.
		if (macroFile != null && macroFile.equals(fname))
			return;
		else
		{
			// Clear the old markup and markupRoot
			eq.setRoot(new Box(eq), new ContentBox(eq));

			//initialize the foreground box and background box.
			eq.initFG();
			eq.initBG();

			try
			{
				macroFile = fname;
				// Load the macros from a file or a URL and append them.
				Object macroSource = isURL ? (Object) new URL(fname) : new File(fname);
				String loadedMacros = convertToString(macroSource);
				if (loadedMacros != null)
					macros = macros + loadedMacros;
				parser.parse(markup, macros, eq.markupRoot, err);
			}
			catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
			}

			eq.registerActions();
			eq.redraw();
			repaint();
		}
	}

	public String getSourceFile()
	{
		return sourceFile;
	}

	public void setSourceFile(String name)
	{
		setSourceFile(name, false);
	}



	/**
	 * A missing local file is skipped without a message, though before initialization the name is
	 * still recorded. Text is read as UTF-8 and passed to setMathML only when it differs from the
	 * current trimmed markup; before initialization setMathML just stores it.
	 */
	public void setSourceFile(String name, boolean isURL)
	{


		if (!isInitialized)
		{
			sourceFile = name;
		}

		String src = null;

		if (!isURL)
		{
			File srcFile = new File(name);

			// Check if the file exists.
			if (srcFile.exists())
			{
				sourceFile = name;
				src = convertToString(srcFile, "UTF-8");

				if ((src == null) || src.equals(""))
				{
					System.out.println(Messages.getString("Can't load the source from the file:") + name);
				}
				else if (!markup.equals(src.trim()))
					{
					setMathML(src);
				}
			}	
		}
		else
		{
			try
			{
				URL srcURL = new URL(name);
				sourceFile = name;
				src = convertToString(srcURL, "UTF-8");

				if ((src == null) || src.equals(""))
				{
					System.out.println(Messages.getString("Can't load the source from the URL:") + name);
				}
				else if (!markup.equals(src.trim()))
					{
					setMathML(src);
				}
			}
			catch (MalformedURLException mue)
			{
				System.out.println(Messages.getString("Malformed URL:") + mue);
			}
		}
	}

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;

		if (isInitialized)
		{
			eq.setAlign(align);
			eq.redraw();
			repaint();
		}
	}

	public String getVAlign()
	{
		return valign;
	}

	public void setVAlign(String valign)
	{
		this.valign = valign;

		if (isInitialized)
		{
			eq.setVAlign(valign);
			eq.redraw();
			repaint();
		}
	}

	public String getBackgroundColor()
	{
		return bgColor;
	}

	/**
	 * The string is kept as given while the panel color comes from ColorDictionary.resolveColor,
	 * so getBackgroundColor returns the caller's own spelling.
	 */
	public void setBackgroundColor(String bg)
	{
		bgColor = bg;

		super.setBackground(ColorDictionary.resolveColor(bg));

		if (isInitialized)
		{
			eq.setBackground(getBackground());
			eq.initBG();
			eq.redraw();
			repaint();
		}
	}

	public String getForegroundColor()
	{
		return fgColor;
	}

	public void setForegroundColor(String fg)
	{
		fgColor = fg;
		super.setForeground(ColorDictionary.resolveColor(fg));

		if (isInitialized)
		{
			eq.setForeground(getForeground());
			eq.initFG();
			eq.redraw();
			repaint();
		}
	}

	/**
	 * Keeps the keyword field in step with the Color, so both color setters leave
	 * getBackgroundColor consistent.
	 */
	public void setBackground(Color bg)
	{
		bgColor = ColorDictionary.getKeyword(bg);
		super.setBackground(bg);

		if (isInitialized)
		{
			eq.setBackground(getBackground());
			eq.initBG();
			eq.redraw();
			repaint();
		}
	}

	public void setForeground(Color fg)
	{
		fgColor = ColorDictionary.getKeyword(fg);
		super.setForeground(fg);

		if (isInitialized)
		{
			eq.setForeground(getForeground());
			eq.initFG();
			eq.redraw();
			repaint();
		}
	}

	public int getPadding()
	{
		return padding;
	}

	public void setPadding(int padding)
	{
		this.padding = padding;

		if (isInitialized)
		{
			eq.setPadding(padding);
			eq.redraw();
			repaint();
		}
	}

	public int getPointsize()
	{
		return pointsize;
	}

	public void setPointsize(int ptsize)
	{
		pointsize = ptsize;

		if (isInitialized)
		{
			eq.setPointSize(pointsize);
			eq.redraw();
			repaint();
		}
	}

	public boolean getLinebreak()
	{
		return linebreak;
	}

	public void setLinebreak(boolean linebreak)
	{
		this.linebreak = linebreak;

		if (isInitialized)
		{
			eq.setAutoLinebreakEnabled(linebreak);
			eq.redraw();
			repaint();
		}
	}

	public boolean getControls()
	{
		return controls;
	}

	/**
	 * Controls are registered again instead of redrawing, with false rather than the true used at
	 * initialization.
	 */
	public void setControls(boolean controls_activited)
	{
		controls = controls_activited;

		if (isInitialized)
		{
			eq.setControls(controls);
			eq.registerControls(false);
		}
	}

	public boolean getAllowCut()
	{
		return allowCut;
	}

	public void setAllowCut(boolean allow_cut)
	{
		allowCut = allow_cut;

		if (isInitialized)
		{
			eq.setAllowCut(allowCut);
			eq.redraw();
			repaint();
		}
	}

	public boolean getOverflow()
	{
		return overflow;
	}

	public void setOverflow(boolean overflow)
	{
		this.overflow = overflow;

		if (isInitialized)
		{
			eq.setOverflow(overflow);
			eq.redraw();
			repaint();
		}
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String ff)
	{
		fontFamily = ff;

		if (isInitialized)
		{
			eq.initFontFamily(ff);
			eq.redraw();
			repaint();
		}
	}

	public Equation getMathMLDocument()
	{
		return eq;
	}

	private String convertToString(Object obj)
	{
		return convertToString(obj, null);
	}

	/**
	 * Returns null when the source can't be opened or is neither a File nor a URL. Every line read
	 * gets OutputHandler.NEWLINE appended, so the original line endings are replaced. An
	 * unsupported charset name falls back to the platform default encoding.
	 */
	private String convertToString(Object obj, String charsetName)
	{
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		if (obj instanceof java.io.File)
		{
			try
			{
				is = new java.io.FileInputStream((java.io.File) obj);
			}
			catch (java.io.FileNotFoundException fnfe)
			{
				System.out.println(Messages.getString("Can't find or open file:") + obj);

				return null;
			}
			catch (java.lang.SecurityException se)
			{
				System.out.println(Messages.getString("Security manager denied the access to this file"));

				return null;
			}
		}
		else if (obj instanceof URL)
		{
			try
			{
				is = ((URL) obj).openStream();
			}
			catch (IOException ioe)
			{
				System.out.println(Messages.getString("Can't open the input stream from this URL:") + obj);

				return null;
			}
		}
		else
		{
			System.out.println(Messages.getString("You can only load source from a File or a URL"));

			return null;
		}

		if (is != null)
		{
			try
			{
				BufferedReader in =
					null;

				if (charsetName != null)
				{
					try
					{
						in = new BufferedReader(new InputStreamReader(is, charsetName));
					}
					catch (UnsupportedEncodingException uee)
					{
						in = new BufferedReader(new InputStreamReader(is));
					}
				}
				else
				{
					in = new BufferedReader(new InputStreamReader(is));
				}

				String line = null;

				try
				{
					while ((line = in.readLine()) != null)
					{
						sb.append(line + OutputHandler.NEWLINE);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException ioe)
			{
				System.out.println(Messages.getString("Can't read from the input stream"));
			}
		}

		// After a read error this returns the text read so far, which may be empty.
		return sb.toString();
	}

	/**
	 * Determine whether the input is WebTex or MathML.  This
	 * is based on whether it starts with "<math", or with a
	 * namespace-prefixed math tag, or doesn't.
	 * @param input The WebTex or MathML markup
	 * @return The detected type of markup: WebTex or MathML.
	 */
	private String detectMarkupType(String input)
	{
		// Padding with 20 spaces keeps substring(0,20) in range for short input, so at most the
		// first 20 characters are examined; empty input becomes 20 spaces, strips to "", and
		// yields "webtex".
		String testIn = input + "                    ";
		StringBuffer inHead = new StringBuffer(testIn.substring(0,20));

		StringBuffer testOut = new StringBuffer();

		//now, eliminated newlines, etc.
		for (int sbi=0; sbi<inHead.length(); sbi++)
		{
			char ch = inHead.charAt(sbi);
			// Whitespace anywhere in the head is dropped, not just leading, so "< math>" becomes
			// "<math>" and is detected as MathML.
			if (ch != '\n' && ch != '\r' && ch != ' ' && ch != '\t' && ch != '\u00A0')
				testOut.append(ch);
		}

		testIn = testOut.toString();

		if (testIn.startsWith("<math"))
		{
			return "mathml";
		}
		else if (testIn.startsWith("<"))
		{
			int c = testIn.indexOf(":");
			int gt = testIn.indexOf(">");
			// Each indexOf yields -1 when its text is absent from the stripped head.
			int m = testIn.indexOf("math");

			// A prefixed tag counts as MathML when "math" comes before the first ">" (or no ">" is
			// in view) and any colon comes before "math". A missing colon gives -1, which also passes. For example,
			// "<m:math>" gives c=2, m=3, gt=7, which is MathML. "<mi>x</mi>" has no "math", so it
			// is WebTeX.
			if (c < m && (m < gt || gt < 0))
			{
				return "mathml";
			}
			else
				return "webtex";
		}
		else
		{
			return "webtex";
		}
	}
}
