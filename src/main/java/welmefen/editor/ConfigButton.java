package welmefen.editor;

import com.telberen.koij.SystemInfo;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthStyle;

import netscape.security.PrivilegeManager;

import welmefen.app.EditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.CommandIDDictionary;
import welmefen.constants.EntityNames;
import welmefen.constants.FontMapper;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.UIConstants;
import welmefen.fonts.ExtendedChar;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;

/** The MathFlow palette button widget.
 */
public class ConfigButton extends JButton implements CommandIDConstants,
		MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 1L;

	private ConfigCallback callBack;
	private ConfigToolbar parentBar;
	private ConfigButton parentButton;
	private ConfigButtonPalette buttonPalette;
	private String label = "", displayMathML = "", insertMathML = "";
	private ExtendedChar[] c = null;
	private int commandID = -1, imageID = -1;
	private String cue = "", type = "";
	private int numColumns = 4;
	private Image image = null;
	private URL imageIconURL = null;
	private ImageIcon imageIcon = null;
	private static int width = 40, height = 35;
	int inset = 2;
	static final float UPPER_LIMIT = .80f;
	static final float LOWER_LIMIT = .35f;
	private int maxAscent, maxDescent, maxWidth;
	private Vector<Integer> ascents = new Vector<Integer>(), descents = new Vector<Integer>(), widths = new Vector<Integer>();
	private boolean ascentAdjusted, descentAdjusted, widthAdjusted;
	int rtWidth = width, rtHeight = height;
	float factor = 1.f;
	private boolean treatAsImage = false;
	private int xoffset = 0, yoffset = 0;
	public static Color mycolor = UIConstants.MAIN_PANEL_BACKGROUND;
	public static Color mycolordark = mycolor.darker();
	public static Color mycolorlight = mycolor.brighter();
	private static long buttonPressedTime = 0;
	private Window mainWindow;
	private boolean isDown = false;
	private boolean isHighlighted = false;
	private boolean highlightDrawn;
        private boolean stayPressed = false;

        /** Constructor.
	 * @param cb The ConfigCallback which will process the commands and
	 * control the application.
	 * @param window The Window containing the widget.
	 * @param pb The toolbar parent.
	 * @param lbl The label indicating the associated command or object.
	 */
	public ConfigButton(ConfigCallback cb, Window window, ConfigToolbar pb, String lbl) {
		parentBar = pb;
		callBack = cb;
		mainWindow = window;
		label = lbl;
		setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/** Constructor.
	 * @param cb The ConfigCallback which will process the commands and
	 * control the application.
	 * @param window The Window containing the widget.
	 * @param pb The toolbar parent.
	 * @param ps The "super" button of this button.
	 * @param lbl The label indicating the associated command or object.
 	 */
	public ConfigButton(ConfigCallback cb, Window window, ConfigToolbar pb, ConfigButton ps, String lbl) {
		parentButton = ps;
		parentBar = pb;
		callBack = cb;
		mainWindow = window;
		label = lbl;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/** Makes the image icons for the buttons.
	 */
	public void makeImages() {
		setSize(rtWidth, rtHeight);
		setName("MathFlowConfigButton");
		if (imageIconURL != null) {
			imageIcon = new ImageIcon(imageIconURL);
			//Adjust size of the image icon
			Image iconImage = imageIcon.getImage();
			// The icon is fitted into the area inside the insets, keeping its aspect ratio.
			// Example: a 48x48 icon in a 40x35 button with inset 2 gives 36/48 = 0.75 and 31/48 ≈
			// 0.646. The smaller factor is used, giving 31x31.
			float xfactor =  (float)(rtWidth - (2 * inset)) /
				(float)imageIcon.getIconWidth();
			float yfactor =  (float)(rtHeight - (2 * inset)) /
				(float)imageIcon.getIconHeight();
			float factor = (xfactor < yfactor) ? xfactor : yfactor;
			// Factors above 0.95, including any above 1, become 1. Nearly fitting icons are not
			// shrunk slightly, and small icons are never enlarged.
			if (factor > .95) factor = 1.f;
			int ww = (int)((float)imageIcon.getIconWidth() * factor);
			int hh = (int)((float)imageIcon.getIconHeight() * factor);
			Image scaledImage = iconImage.getScaledInstance(ww, hh, Image.SCALE_SMOOTH);
			imageIcon.setImage(scaledImage);
			return;
		}
		
		// This must run after every sibling has registered its alignment, because getMaxAscent,
		// getMaxDescent and getMaxWidth cache their first result. For image-treated buttons the
		// factor keeps its current value.
		if (!treatAsImage)
			factor = calculateScaleFactor();
		TemplateImage label_ti = TemplateImageFactory.getButtonImage(this);
		image = label_ti.image;
		if (cue.length() == 0 && label_ti.cue != null)
			setCue(label_ti.cue);
		int parh;
		if (parentButton == null) {
			parh = parentBar.getMaxAscent() + parentBar.getMaxDescent();
		} else {
			parh = parentButton.getMaxAscent() + parentButton.getMaxDescent();
		}
		// vadj centres the scaled common label height inside the inner area. Example: parh 30,
		// factor 0.8, inner height 31 gives 24 < 31, so vadj = (31 - 24) / 2 = 3, truncated from
		// 3.5. It stays 0 when the scaled height already fills the area.
		int vadj = (parh * factor < (rtHeight - (2 * inset))) ?
			(int)(((float)(rtHeight - (2 * inset)) -
				(float)parh * factor) / 2.f) : 0;
		// The vertical centring applies only to table-based images (ID below 111) whose height
		// differs from the inner height. A "%" label on a small button is nudged down two more
		// pixels.
		if (label_ti.height != rtHeight - (2 * inset) && imageID < 111) {
			if (label.equals("%") && isSmallSizedButton()) vadj += 2;
		} else {
			vadj = 0;
		}
		if (treatAsImage) {
			yoffset = (rtHeight - label_ti.height)/2;
		} else {
			if (parentButton == null) {
				// The shared maximum ascent, scaled, sets one baseline for every button in the
				// toolbar or palette. Each label is then shifted up by its own ascent so that all
				// labels line up.
				yoffset = inset + vadj + (int)(parentBar.getMaxAscent() * factor) - label_ti.ascent;
			} else  {
				yoffset = inset + vadj + (int)(parentButton.getMaxAscent() * factor) - label_ti.ascent;
			}
		}
		xoffset = (rtWidth - label_ti.width) / 2;

		//Indicate buttons that display submenus
		if (buttonPalette != null)
			commandID = -1;
	}

	/** Sets the imageIcon url for this button
	 */
	public void setImageIconURL(String url) {
		try
		{
			if (url.startsWith("http:"))
			{
				imageIconURL = new URL(url);
			}
			else
			{
				imageIconURL = ClassLoader.getSystemResource(url);
			}
		}
		catch (MalformedURLException mue)
		{
			imageIconURL = null;
		}
	}

	/** Calculates a scale factor to render the button image.
	 * @return The scale factor.
	 */
	private float calculateScaleFactor() {
			float xfactor, yfactor;

			int finalw = rtWidth - (2 * inset);
			int finalh = rtHeight - (2 * inset);

			// Determine the scale factor to fit the imageset into the buttons
			if (parentButton ==  null)  {
				// Example: inner width 36 with a max width of 45 gives 0.8, and inner height 31
				// with ascent + descent 40 gives 0.775. The smaller value, 0.775, is used, and any
				// result is capped at UPPER_LIMIT (0.80).
				xfactor = finalw / (float)parentBar.getMaxWidth();
				yfactor = finalh / (float)(parentBar.getMaxAscent() + parentBar.getMaxDescent());
			}
			else  {
				xfactor = finalw / (float)parentButton.getMaxWidth();
				yfactor = finalh / (float)(parentButton.getMaxAscent() + parentButton.getMaxDescent());
			}
			float result = ((xfactor) < (yfactor)) ? (xfactor) : (yfactor);
			if (result > UPPER_LIMIT) result = UPPER_LIMIT;
			return result;
	}

	/** Attempts to determine the Command's associated formatting, cursor
	 * movement, etc.
	 * @return <code>false</code> if the button was disabled.
	 */
	public boolean determineCommandID() {
		//Check the dictionary for a match
	    int comm;
	    if ((comm = CommandIDDictionary.getCommandID(label)) != -1) {
	        commandID = comm;
			//Get image id. If Java Image icon then treat as image. see below
			imageID =  TemplateImageFactory.imgID(commandID);
			// Image IDs below 111 take their alignment from the TemplateImageFactory tables.
			// Higher IDs are drawn as images and add no alignment entry.
			if (imageID < 111) {
				if (parentButton ==  null) {
					parentBar.adjustButtonAlignment(TemplateImageFactory.a[imageID],
						TemplateImageFactory.h[imageID], TemplateImageFactory.w[imageID]);
				} else {
					parentButton.adjustButtonAlignment(TemplateImageFactory.a[imageID],
						TemplateImageFactory.h[imageID], TemplateImageFactory.w[imageID]);
				}
			} else { // Java Image icon, treat as image
				treatAsImage = true;
			}
			//In dialog navigation mode?
			if (((EditorPanel)callBack).getCurrentView() == 0) {  // in dialog
				if (commandID == 120 || commandID == 121) {
					setEnabled(false);
					comm = -1;
					return false;
				}
				if (((EditorPanel)callBack).isZoomingEnabled() == false &&
					(commandID == 116 || commandID == 117)) {
					setEnabled(false);
					comm = -1;
					return false;
				}
			}

			return true;
		}

		//Otherwise, attempt to make an unknown command from the given
		//information.

		//Parse text
		if (type.equals("MATHML")) {
			//Get dimensions for image
			int[] dims = TemplateImageFactory.getImageDimension(this);
			if (parentButton ==  null)
				parentBar.adjustButtonAlignment(dims[0], dims[1], dims[2]);
			else
				parentButton.adjustButtonAlignment(dims[0], dims[1], dims[2]);
			// MathML buttons measure their rendered markup. dims holds ascent, height and width in
			// the order adjustButtonAlignment expects.
			commandID = 219;
			return true;
		}
		
		char enc = '\ufffd';
		// A quoted label such as "\"ab\"" (length over 2) is drawn from its inner text, where
		// #-codes are expanded by parseCue.
		if (label.length() > 2 && label.charAt(0) == '"' && label.charAt(label.length() - 1) == '"') {
			cue = label.substring(1, label.length() - 1);
			c = parseCue();
			if (parentButton ==  null)
				parentBar.adjustButtonAlignment(c, this);
			else
				parentButton.adjustButtonAlignment(c, this);
		} else {
			//Get Unicode character value
			enc = EntityNames.get(label);
			// An entity name that cannot be resolved leaves the button with command -1. It still
			// returns true, so the button stays enabled.
			if (enc == '\ufffd') {
				commandID = -1;
				return true;
			}
			    
			ExtendedChar button_char = FontMapper.get(enc);

			//Determine cue from entity name if not specified
			if ((button_char.getFontBlock()==0 && cue.length() == 0 && button_char.getChar() != 0xb0))
				cue = label;

			// A combining mark is preceded by a space glyph so that it has a base to attach to
			// when drawn alone.
			if (BoxUtilities.isCombining(button_char)) {
				c = new ExtendedChar[2];
				c[0] = new ExtendedChar('\u0020', 1);
	    		c[1] = button_char;
			} else {
				c = new ExtendedChar[1];
				c[0] = button_char;
			}
			
	
			if (parentButton ==  null)
				parentBar.adjustButtonAlignment(c, this);
			else
				parentButton.adjustButtonAlignment(c, this);
		}

		//Determine commandID from XML type parameter
		if (type.equalsIgnoreCase("MI"))
			commandID = 205;
		else if (type.equalsIgnoreCase("MN"))
			commandID = 206;
		else if (type.equalsIgnoreCase("MO"))
			commandID = 207;
		else if (label.length() > 1 && label.charAt(0) == '"' && label.charAt(label.length() - 1) == '"')
			commandID = 205;
		else if (BoxUtilities.isCombining(enc))
			commandID = 218;
		else if (OperatorDictionary.isOperator("" + enc) && enc != '\u03c3')
			commandID = 207;
		else {
			//Try to figure out from character
			try {
				// Labels that parse as an integer get 206, and anything else gets 205.
				Integer.parseInt(label);
			} catch (NumberFormatException ne) {
				commandID = 205;
				return true;
			}
			commandID = 206;
		}
		return true;
	}

	/** Return a button located in this button's palette.
	 * @param lbl The label of the button to add.
	 */
	public ConfigButton addButton(String lbl) {
		if (buttonPalette == null) {
			addPalette();
		}
		return buttonPalette.addButton(lbl);
	}

	/** Return a button whose parent is this button's parent.
	 * @param lbl The label of the button to add.
	 */
	public ConfigButton addSibling(String lbl) {
		if (parentButton != null)
			return parentButton.addButton(lbl);
		else
			return parentBar.addButton(lbl);
	}

	/** Create the palette for this button.
	 */
	public ConfigButtonPalette addPalette() {
		// get security permissions to do this
		if ( SystemInfo.JAVA_VENDOR.indexOf("netscape") != -1 ) {
			try { PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
			} catch (Exception nse) {System.out.println(Messages.getString("couldn't get permission to open top level windows w/o warnings"));
			}
		} else if ( SystemInfo.JAVA_VENDOR.indexOf("microsoft") != -1 ) {
			try {	PolicyEngine.assertPermission(PermissionID.SYSTEM);
			} catch (Exception mse) {System.out.println(Messages.getString("couldn't get permission to open top level windows w/o warnings"));
			}
		}
		buttonPalette = new ConfigButtonPalette(callBack, mainWindow, parentBar, this);
		return buttonPalette;
	}

	/** Return the palette of this button.
	 */
	public ConfigButtonPalette getPalette() {
		return buttonPalette;
	}

	/** Return the parent button of this button.
	 */
	public ConfigButton getParentButton() {
		return parentButton;
	}

	/** Return the parent toolbar of this button.
	 */
	public ConfigToolbar getToolbar() {
		return parentBar;
	}

	/** Returns the ConfigCallback for this button.
	 */
	public ConfigCallback getConfigCallback() {
		return callBack;
	}

	/** Return the size of this button.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(rtWidth, rtHeight);
	}

	/** Return the minimum size of this button.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/** Set the height of this button.
	 * @param h The new height.
	 */
	public void setHeight(int h) {
		rtHeight = h;
	}

	/** Set the width of this button.
	 * @param w The new width.
	 */
	public void setWidth(int w) {
		rtWidth = w;
	}

	/** Set the inset of this button.
	 */
	public void setInset(int inset) {
		this.inset = inset;
	}

	/** Returns this button's cue text.
	 */
	public String getCue() {
		return cue;
	}

	/** Sets this button's cue text.
	 * @param cue The new cue text.
	 */
	public void setCue(String cue) {
		this.cue = Messages.getString(cue);
		// The tool tip is set only for non-blank text. A blank cue leaves any earlier tool tip
		// unchanged.
		if (cue != null && cue.trim().length() > 0)
			setToolTipText(this.cue);
	}

	/** Sets the number of columns for this button's palette.
	 */
	public void setNumberColumns(int nc) {
		numColumns = nc;
	}

	/** Returns the number of columns for this button's palette.
	 */
	public int getNumberColumns() {
		return numColumns;
	}

	/** Return the commandID of this button.
	 */
	public int getCommandID() {
		return commandID;
	}

	/** Return the entity label of this button.
	 */
	public String getEntityLabel() {
		// Example: "\"ab\"" gives ab, "alpha" gives &alpha;, and a single character is returned as
		// it is.
		if (label.length() > 2 && label.charAt(0)=='"' && label.charAt(label.length()-1)=='"')
			return label.substring(1, label.length() - 1);
		if (label.length() > 1)
			return "&"+label+";";
		return label;
	}

	/** Set the label of this button.
	 * @param label The new label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/** Return the label of this button.
	 */
	public String getLabel() {
		return label;
	}

	/** Return the MathML string annotating this button. This string
	 * represents the palette's operator.
	 */
	public String getDisplayMathML() {
		return displayMathML;
	}

	/** Sets the MathML string annotating this button. This string
	 * represents the palette's operator.
	 */
	public void setDisplayMathML(String mathml) {
		displayMathML = mathml;
		type = "MATHML";
	}

	/** Return the MathML string inserted by this button.
	 */
	public String getInsertMathML() {
		return insertMathML;
	}

	/** Sets the MathML string inserted by this button.
	 */
	public void setInsertMathML(String mathml) {
		insertMathML = mathml;
	}

	/** Returns this buttons MathML type (for generating an atomic object of
	 * that type).
	 */
	public String getType() {
		return type.toUpperCase();
	}

	/** Sets the MathML type of this button (for generating an atomic object
	 * of that type).
	 */
	public void setType(String type) {
		this.type = type;
	}

	/** Sets whether to format this button's contents as an image icon.
	 */
	public void setTreatAsImage(boolean b) {
		treatAsImage = b;
	}

	/** Returns whether to format this button's contents as an image icon.
	 */
	public boolean shouldTreatAsImage() {
		return treatAsImage;
	}

	/** Returns the ExtendedChar of this button.
	 */
	public ExtendedChar[] getExtendedChar() {
		return c;
	}

	/** Draws a button highlight using a Synth Look and Feel.
	 */
	private boolean drawSynthHighlight(Graphics g) {
		//Check L&F and return if it isn't SynthLookAndFeel
		if (!(UIManager.getLookAndFeel() instanceof SynthLookAndFeel)) {
			return false;
		}

		//Get Synthlook and feel model
		Region region = SynthLookAndFeel.getRegion(this);
		SynthStyle style =  SynthLookAndFeel.getStyle(this, region);

		//Get the appropriate Styles and paint it
		int state = 0;
		if (isDown || (buttonPalette != null && buttonPalette.isVisible())) {
			state = SynthConstants.PRESSED;
			SynthContext context =  new SynthContext(this, region, style, state);
			SynthPainter painter = style.getPainter(context);
			painter.paintButtonBackground(context, g, 0, 0, rtWidth, rtHeight);
			highlightDrawn = true;
		} else
		if (isHighlighted) {
			state = SynthConstants.MOUSE_OVER;
			SynthContext context =  new SynthContext(this, region, style, state);
			SynthPainter painter = style.getPainter(context);
			painter.paintButtonBackground(context, g, 0, 0, rtWidth, rtHeight);
			highlightDrawn = true;
		} else {
			state = SynthConstants.ENABLED;
			SynthContext context =  new SynthContext(this, region, style, state);
			SynthPainter painter = style.getPainter(context);
			painter.paintButtonBackground(context, g, 0, 0, rtWidth, rtHeight);
			highlightDrawn = false;
		}

		return true;
	}


	/** Main drawing method.
	 */
	private void drawHighlight(Graphics g) {
		int bevelType = -1;
		// The pressed look also shows while this button's palette is open. Top-level buttons swap
		// to a lowered bevel border, and palette buttons draw an extra inner line.
		if (isDown || (buttonPalette != null && buttonPalette.isVisible())) {
			g.setColor(mycolordark);
			drawTopLeft(g);
			g.drawLine(1, 1, rtWidth - 1, 1);
			g.setColor(mycolorlight);
			drawBottomRight(g);
			if (parentButton == null)  {
				Border border = getBorder();
				if (border instanceof BevelBorder) {
					BevelBorder bevBorder = (BevelBorder) border;
					bevelType = bevBorder.getBevelType();
				}
				// A new border is set only when it differs, which avoids repeated setBorder calls
				// on every repaint.
				if (! (border instanceof SoftBevelBorder) || bevelType != SoftBevelBorder.LOWERED)
					setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
			} else  {
				g.drawLine(rtWidth - 2, 2, rtWidth - 2, rtHeight - 2);
			}
			
			highlightDrawn = true;
			return;
		}
		if (isHighlighted) {	
			g.setColor(mycolorlight);
			drawTopLeft(g);
			if (parentButton ==  null)  {
				Border border = getBorder();
				if (border instanceof BevelBorder) {
					BevelBorder bevBorder = (BevelBorder) border;
					bevelType = bevBorder.getBevelType();
				}
				
				if (!(border instanceof EtchedBorder)) 
					setBorder(new EtchedBorder(EtchedBorder.LOWERED, mycolorlight, mycolordark));
			}
			g.setColor(mycolordark);
			drawBottomRight(g);
			highlightDrawn = true;
			
		} else {
			if (parentButton == null)  {
				Border border = getBorder();
				if (border instanceof BevelBorder) {
					BevelBorder bevBorder = (BevelBorder) border;
					bevelType = bevBorder.getBevelType();
				}
				if (! (border instanceof SoftBevelBorder) || bevelType != SoftBevelBorder.RAISED)
					setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
				g.setColor(mycolorlight);
				drawTopLeft(g);
				g.setColor(mycolordark);
				drawBottomRight(g);
			
				highlightDrawn = false;
			} else {
				highlightDrawn = false;
			}
			
		}
	}

	/** Sets the highlight on this button.
	 */
	public synchronized void setHighlight() {
		repaint();
	}

	/** Clears the highlight on this button.
	 */
	public synchronized void clearHighlight() {
                // A pressed bold or italic toggle stays down when the highlight is cleared.
                if (!stayPressed)
		    isDown = false;
		isHighlighted = false;
		// A repaint is requested only if a highlight is actually on screen, so plain exits cost
		// nothing.
		if (highlightDrawn)
			repaint();
	}

	/** Draws the shadow portion of the highlight.
	 */
	private void drawBottomRight(Graphics g) {
		g.drawLine(0, rtHeight, rtWidth, rtHeight);
		g.drawLine(1, rtHeight - 1, rtWidth - 1, rtHeight - 1);
		g.drawLine(rtWidth, 0, rtWidth, rtHeight);
		g.drawLine(rtWidth - 1, 1, rtWidth - 1, rtHeight - 1);
	}

	/** Draws the top-left (non-shadowed) portion of the highlight.
	 */
	private void drawTopLeft(Graphics g) {
		g.drawLine(0, 0, rtWidth, 0);
		g.drawLine(0, 0, 0, rtHeight);
	}

	/** Show this button's subpalette.
	 */
	public void showSubMenu() {
		if (buttonPalette == null)
			return;

		//Set the submenu location
		updateSubMenuLocation();

		//Show palette if not visible.
		if (!buttonPalette.isVisible()) {
			buttonPalette.setVisible(true);
			setHighlight();
			// if this is the "text palette" update the bold and italic buttons
			if (label.equals("TOOLBOX")) {
				// update the state of any bold and italic buttons in the palette //
				for (int i = 0; i < buttonPalette.getNumButtons(); i ++){
					ConfigButton button = buttonPalette.getButton(i);
					if (button.getCommandID()==109 || button.getCommandID()==110) {
						button.updateStyleButtonState();
					}
				}
			}
		}
	}

	/** Update this button's subpalette location.
	 */
	public void updateSubMenuLocation() {
		if (buttonPalette != null && isVisible()) {
			Point pt = getLocationOnScreen();
			//Place the palette just below the button
			buttonPalette.setLocation(pt.x + 2, pt.y + rtHeight);
		}
	}

	/** Hide this button's subpalette.
	 */
	public void hideSubMenu() {

		//Does subpalette exist?
		if (buttonPalette == null)
			return;

		//Subpalette is visible?
		if (buttonPalette.isVisible()) {

			//Hide any visible sub-palettes.
			buttonPalette.hideAllSubMenus();

			//Hide this button's subpalette
			buttonPalette.setVisible(false);
			buttonPalette.cancelDragEventForwarding();

			//Set highlight state
			clearHighlight();
		}
	}

	/**
	 * Tests whether the passed point is in the extended hit area of this button,
	 * which consists of the button and it's visible sub-palette.
	 * @param p Position on this button.
	 * @return true if the mouse is inside the button or the herarchy
	 *		of its sub-palette
	 */
	public boolean isInExtendedButtonArea(Point p) {
		if (contains(p))
			return true;
		if (buttonPalette != null && buttonPalette.isVisible()) {
			Point sourceOrigin = getLocationOnScreen();
			Point destinationOrigin = buttonPalette.getLocationOnScreen();
			int dx = sourceOrigin.x - destinationOrigin.x;
			int dy = sourceOrigin.y - destinationOrigin.y;
			// The caller's point is translated in place into palette coordinates before the
			// recursive test.
			p.translate(dx, dy);
			return buttonPalette.isInExtendedButtonArea(p);
		}
		return false;
	}

	@Override
	protected void paintComponent(Graphics g) {
		
		//Buttons with an image icon
		if (imageIcon != null) {	
			setIcon(imageIcon);
			super.paintComponent(g);
			return;
		}

		// Until makeImages has produced an image, nothing is painted.
		if (image == null) {
			return;
		}

		// A copy of the graphics is used so the colour changes do not leak to other painting. It
		// is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();

		g2.setColor(getParent().getBackground()); 
		g2.fillRect(0, 0, rtWidth,  rtHeight) ;

		drawHighlight(g2);
		// This paints after the plain bevel lines, so under a Synth look and feel its background
		// covers them. The label image is drawn last, on top of both.
		drawSynthHighlight(g2);
		g2.drawImage(image, xoffset, yoffset, this);

		//Draw arrow for buttons with subpalettes
		if (buttonPalette != null) {
			g2.setColor(new Color(100,100,100));
			g2.drawLine(rtWidth-8, rtHeight-7, rtWidth-4, rtHeight-7);
			g2.drawLine(rtWidth-7, rtHeight-6, rtWidth-5, rtHeight-6);
			g2.drawLine(rtWidth-6, rtHeight-5, rtWidth-6, rtHeight-5);
		}

		g2.dispose();
	}

	/** Pack this button's subpalette elements.
	 */
	public void pack() {
		if (buttonPalette != null)
			buttonPalette.pack();
	}

	/** Create tool tip for this button.
	 */
	public JToolTip createToolTip() {
		JToolTip result = super.createToolTip();
		if (welmefen.util.UIManager.getToolTipDecorator()!=null){
			welmefen.util.UIManager.getToolTipDecorator().decorate(result);
		}
		return result;
	}

	/** A mouse event occurred.
	 * @param evt The event.
	 */
	public void mousePressed(MouseEvent evt) {
		if (!parentBar.isEnabled())
			return;
		
		// Modifiers equal to 4 is the AWT right-button mask alone. Right-button presses are left
		// to mouseClicked, which shows the context menu.
		if (evt.isPopupTrigger() || evt.getModifiers() == 4)
		    return;
		isDown = true;
		isHighlighted = false;
		repaint();
		evt.consume();
		buttonPressedTime = evt.getWhen();
		
		// A press toggles the palette and sets the toolbar's menu-open mode, so that entering
		// other buttons opens their palettes without another click.
		if (buttonPalette != null) {
			if (buttonPalette.isVisible()) {
				parentBar.setMenuOpenMode(false);
				buttonPalette.setVisible(false);
			} else {
				parentBar.setMenuOpenMode(true);
				showSubMenu();
			}
		}
	}

	/** A mouse-release event occurred.
	 * @param evt The event.
	 */
	public void mouseReleased(MouseEvent evt) {
		
		if (!parentBar.isEnabled())
			return;

		if (evt.isPopupTrigger() || evt.getModifiers() == 4) {
		    return;
		}

		//A long press is treated as the release of a drag
		long buttonReleasedTime = evt.getWhen();
		// buttonPressedTime is static, so a press on one button and a release on another still
		// measure the whole gesture. Example: a press at 1000 ms and a release at 1400 ms gives
		// 400 > 300, which counts as a drag release.
		boolean dragRelease = (buttonReleasedTime - buttonPressedTime > 300);
		

		//Bold and italic buttons toggle the style of the selection
		if (commandID == 109 || commandID == 110) {
			EditorPanel ep = (EditorPanel) callBack;
			String style;
			if (commandID == 109)
				style = "bold";
			else
				style = "italic";
				
			if (ep.hasSelection()) {
				if (!stayPressed) {
				    boolean changed = ep.applyStyle(style);
				     if (changed)
					stayPressed = true;
				}
				else {
				    ep.removeStyle(style);
				    stayPressed = false;
			    }
			}
			else
				stayPressed = false;
			
			if (stayPressed) {
                            isDown = true;
                        } else {
                            isDown = false;
                        }
			isHighlighted = false;
			repaint();
			
		}
		else {		
			isDown = false;
			isHighlighted = false;
			repaint();
	
			//Only execute if the mouse is released over the button
			Point p = new Point(evt.getX(), evt.getY());
			// The release is delivered to the pressed button in its own coordinates, so the
			// command runs only if the pointer is still over it.
			if (contains(p))  {
				if (type.equals("MATHML")) {
					callBack.processCommandID(commandID, getInsertMathML());
				} else {
					callBack.processCommandID(commandID, getEntityLabel());
				}
			}
	
			if (dragRelease) {
				if (buttonPalette != null) {
					buttonPalette.processDragRelease(evt);
				} else {
					parentBar.hideAllSubMenus();
	                parentBar.setMenuOpenMode(false);
				}
	            parentBar.setMenuOpenMode(false);
			} else if (buttonPalette == null && !label.equals("BIGGER") && !label.equals("SMALLER") ) {
				parentBar.setMenuOpenMode(false);
				parentBar.hideAllSubMenus();
			}
		}
	}

	/** A mouse-enter event occurred.
	 * @param evt The event.
	 */
	public void mouseEntered(MouseEvent evt) {
		//If there is a parent button, hide all menus except for the current
		//menu (if there is one)

		if (!parentBar.isEnabled())
			return;

		if (parentButton ==  null) {
			parentBar.hideOtherSubMenus(this);
		} else {
			parentButton.getPalette().hideOtherSubMenus(this);
		}

		//Set hint string
		if (cue != null && cue.length() > 0) {
			callBack.setPromptString(cue);
		} else if (c != null && (getEntityLabel().length() > 0)) {
			callBack.setPromptString(getEntityLabel());
		}

		//Pop up menu if it is visible
		if (parentBar.getMenuOpenMode()) {
			showSubMenu();
		}

		isHighlighted = true;
                if (!stayPressed)  
		    isDown = false;
		setHighlight();
	}

	/** A mouse-exit event occurred.
	 * @param evt The event.
	 */
	public void mouseExited(MouseEvent evt) {

		if (!parentBar.isEnabled())
			return;
		isHighlighted = false;
                if (!stayPressed)  
		    isDown = false;

		//Hide popup window if the mouse is leaving the window.
		Point p = new Point(evt.getX(), evt.getY());
		// The palette is placed at (x + 2, y + rtHeight) by updateSubMenuLocation. This
		// translation maps the exit point into palette coordinates, so leaving downward into the
		// open palette keeps the menu and its highlight.
		p.translate(-2, - getSize().height);
		if (buttonPalette != null && buttonPalette.isVisible() && buttonPalette.contains(p)) {
			return;
		}

		//Clear any highlights
		if (buttonPalette == null || !buttonPalette.isVisible()) {
			clearHighlight();
			callBack.setPromptString("");
		}

		//If 'lazy' menu opening (i.e. the menu will pop up the next time the
		//mouse enters button, then check if any visible sub menus should
		//be hidden.
		if (!parentBar.getMenuOpenMode())  {
			// In lazy mode only other open palettes are hidden, and this button's own palette
			// stays visible.
			parentBar.hideOtherSubMenus(parentButton);
			return;
		}

		//For first-level buttons of the toolbar, which are the parents of the
		//pop-up menus, hide the menus only once the mouse is above the button
		//(twice the button height above it for applets on Mac OS 9).
                boolean isMacOS9Applet = false;
                if ((((EditorPanel)callBack).getHandler().getComponent() instanceof Applet) && SystemInfo.OS_NAME.startsWith("mac") && SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
                    isMacOS9Applet = true;
                }
               
                if (isMacOS9Applet) {
                    // Here evt.getY() - h + 2h <= 0 requires evt.getY() <= -h. For a 35-pixel
                    // button the pointer must be at least 35 pixels above the button's top.
                    if (parentButton == null && p.y + (getSize().height << 1) <= 0) {
			parentBar.hideAllSubMenus();
			parentBar.setMenuOpenMode(false);
                    }
                }
                else {
                    // p.y + height <= 0 reduces to evt.getY() <= 0, which means the mouse left
                    // through the top edge of a first-level button.
                    if (parentButton == null && p.y + getSize().height <= 0) {
			parentBar.hideAllSubMenus();
			parentBar.setMenuOpenMode(false);
                    }
                    
                }	
	}

	/** A mouse-click event occurred.
	 * @param evt The event.
	 */
	public void mouseClicked(MouseEvent evt) {
		if (!parentBar.isEnabled())
			return;
		//Show edit menu on right click
		if (evt.isPopupTrigger() || evt.getModifiers() == 4) {
			JPopupMenu rightMenu = parentBar.getContextMenu();
			if (rightMenu != null)
				rightMenu.show(this, evt.getX(), evt.getY());
			return;
		}
	}

	/** A mouse-drag event occurred.
	 * @param evt The event.
	 */
	public void mouseDragged(MouseEvent evt) {
		if (!parentBar.isEnabled())
			return;

		//Forward to the palette
		if (buttonPalette != null) {
			buttonPalette.processDragEvent(evt);
		}
	}

	/** A mouse-move event occurred.
	 * @param evt The event.
	 */
	public void mouseMoved(MouseEvent evt) {
	}

	/** Return the maxAscent of this button.
	 */
	public int getMaxAscent() {
		if (!ascentAdjusted) processAscents();
		return maxAscent;
	}

	/** Return the maxDescent of this button.
	 */
	public int getMaxDescent() {
		if (!descentAdjusted) processDescents();
		return maxDescent;
	}

	/** Return the maxWidth of this button.
	 */
	public int getMaxWidth() {
		if (!widthAdjusted) processWidths();
		return maxWidth;
	}

	/** Process the ascent of the widget.
	 */
	private void processAscents() {
		//Calculate mean and standard deviation
		int sum = 0;
		int n = ascents.size();
		for (int i = 0; i < n; i ++)
			sum += ascents.elementAt(i).intValue();
		double mean = (double) sum / (double)n;
		double squaredSum = 0.0;
		for (int i = 0; i < n; i ++)
			squaredSum += ((ascents.elementAt(i).intValue() - mean) *
				(ascents.elementAt(i).intValue() - mean));
		double sd = Math.sqrt(squaredSum / (double)n);

		//Get the dominant value for this button
		ConfigButton cb = buttonPalette.buttons.elementAt(0);
		double refValue = (double)((cb.rtHeight - 2 * cb.inset) / 2);

		//Keep elements that are not too large compared to the reference value;
		//of the others, keep those at most one standard deviation above the
		//mean while the deviation is small, and treat the rest as images
		for (int i = 0; i < n; i ++) {
			int temp = ascents.elementAt(i).intValue();
			double ratio = refValue / (double)temp;
			// An ascent is kept when refValue / ascent exceeds 0.35. With a reference of 15, that
			// means ascents below about 42.9. A larger ascent still counts toward maxAscent unless
			// it is more than one deviation above the mean or the spread exceeds 6. In those cases
			// its button is switched to image rendering instead.
			if (ratio > LOWER_LIMIT) { // small enough, so keep
				maxAscent = Math.max(temp, maxAscent);
			} else if (temp - mean > sd || sd > 6)  {
				buttonPalette.buttons.elementAt(i).setTreatAsImage(true);
			}
			else {
				maxAscent = Math.max(temp, maxAscent);
			}
		}
		// The result is cached. Alignments added after the first getMaxAscent call are not
		// reflected. maxAscent starts at 0 and only grows.
		ascentAdjusted = true;
	}

	/** Process the descent of the widget.
	 */
	private void processDescents() {
		//Calculate mean and standard deviation
		int sum = 0;
		int n = descents.size();
		for (int i = 0; i < n; i ++)
			sum += descents.elementAt(i).intValue();
		double mean = (double) sum / (double)n;
		double squaredSum = 0.0d;
		for (int i = 0; i < n; i ++)
			squaredSum += ((descents.elementAt(i).intValue() - mean) *
				(descents.elementAt(i).intValue() - mean));
		double sd = Math.sqrt(squaredSum / (double)n);

		//Get the dominant value for this button
		ConfigButton cb = buttonPalette.buttons.elementAt(0);
		double refValue = (double)((cb.rtHeight - 2 * cb.inset) / 2);

		//Keep elements that are not too large compared to the reference value;
		//of the others, keep those at most one standard deviation above the
		//mean while the deviation is small, and treat the rest as images
		for (int i = 0; i < n; i ++) {
			int temp = descents.elementAt(i).intValue();
			double ratio = refValue / (double)temp;
			if (ratio > LOWER_LIMIT) { // small enough, so keep
				maxDescent = Math.max(temp, maxDescent);
			} else if (temp - mean > sd || sd > 6)  {
				buttonPalette.buttons.elementAt(i).setTreatAsImage(true);
			}
			else {
				maxDescent = Math.max(temp, maxDescent);
			}
		}
		descentAdjusted = true;
	}

	/** Process the width of the widget.
	 */
	private void processWidths() {
		//Get the dominant value for this button
		int n = widths.size();
		// Width index i must correspond to palette button i. The reference is the full inner
		// width, for example 40 - 2*2 = 36. A width is kept when 36 / width > 0.35, that is, below
		// about 102.9. Wider entries mark their button as an image, and there is no deviation
		// test.
		ConfigButton cb = buttonPalette.buttons.elementAt(0);
		double refValue = (double)(cb.rtWidth - 2 * cb.inset);

		//Remove elements based on ratio only (larger than a given ratio of the dominant value)
		for (int i = 0; i < n; i ++) {
			int temp = widths.elementAt(i).intValue();
			double ratio = refValue / (double)temp;
			if (ratio > LOWER_LIMIT) { // small enough, so keep
				maxWidth = Math.max(temp, maxWidth);
			}
			else {
				buttonPalette.buttons.elementAt(i).setTreatAsImage(true);
			}
		}
		widthAdjusted = true;
	}


	/** Adjusts the alignment of this button for the given parameters.
	 * @param a The ascent of the image label.
	 * @param h The height of the image label.
	 * @param w The width of the image label.
	 */
	public void adjustButtonAlignment(int a, int h, int w) {
		// The descent is derived as height minus ascent. Example: a = 12, h = 15 stores descent 3.
		int d = h - a;

		//Add to array
		ascents.addElement(new Integer(a));
		descents.addElement(new Integer(d));
		widths.addElement(new Integer(w));
	}

	/** Adjusts the alignment of this button for the given parameters.
	 * @param c The glyph array.
	 * @param cb The config button.
	 */
	public void adjustButtonAlignment(ExtendedChar[] c, 
		ConfigButton cb) {
		//Cycle through Extended Char's and accumulate heights and descents
		int maxA = 0, maxD = 0, totalW = 0;
		for (int i=0; i < c.length; i++) {
			
			// This sets the font on the passed glyph objects. Buttons 25 pixels high or less get
			// BIG_TOOLBAR_FONT. Example: glyph ascents 10 and 12, descents 3 and 2, and widths 8
			// and 9 are recorded as ascent 12, height 15 and width 17.
			if (cb.isSmallSizedButton()) { 
				c[i].setFont(ConfigToolbar.BIG_TOOLBAR_FONT);
			} else {
				c[i].setFont(ConfigToolbar.SMALL_TOOLBAR_FONT);
			}
		
			if (maxA < c[i].getAscent())
				maxA = c[i].getAscent();
			if (maxD < c[i].getDescent())
				maxD = c[i].getDescent();
			totalW += c[i].getWidth();
		}

		//Add to array
		adjustButtonAlignment(maxA,  maxA + maxD, totalW);
	}

	/**
	 * Adjusts the alignment of the passed button, using the passed string.
	 * @param s Now contains the cue or entity label.
	 */
	public void adjustButtonAlignment(String s)  {
		//Cycle through characters and accumulate heights and descents
		int maxA = 0, maxD = 0, totalW = 0;
		for (int i=0; i < s.length(); i++) {
		    ExtendedChar c = FontMapper.get(s.charAt(i));
		    if (isSmallSizedButton()) {
			c.setFont(ConfigToolbar.BIG_TOOLBAR_FONT);
		    } else {
			c.setFont(ConfigToolbar.SMALL_TOOLBAR_FONT);
		    }
		    
		    if (maxA < c.getAscent())
		    	maxA = c.getAscent();
		    if (maxD < c.getDescent())
		    	maxD = c.getDescent();
		    totalW += c.getWidth();
		}

		//Add to array
		adjustButtonAlignment(maxA, maxA + maxD, totalW);
	}

	/** Parses the cue string to generate the appropriate ExtendedCharacter
	 * array. Resolves #xxxx code cues using the FontMapper class.
	 */
	protected ExtendedChar[] parseCue() {
		//Read Characters from string and compose ExtendedChar's
		java.util.Vector<ExtendedChar> charsv = new java.util.Vector<ExtendedChar>();
		for (int i = 0; i < cue.length(); i ++) {
			if (cue.charAt(i) == '#') {
				try {
					if (cue.charAt(i + 1) == 'x') {
						// "#x" is followed by exactly four hex digits, and "#" alone by exactly
						// four decimal digits. The loop's own increment makes the total advance 6
						// or 5 characters. Example: "#x0041" consumes six characters and yields
						// one glyph.
						charsv.addElement(FontMapper.get((char)Integer.parseInt(cue.substring(i + 2, i + 6), 16)));
						i += 5;
					} else {
						charsv.addElement(FontMapper.get((char)Integer.parseInt(cue.substring(i + 1, i + 5))));
						i += 4;
					}
				} catch (NumberFormatException | IndexOutOfBoundsException nfe) {
					System.out.println(Messages.getString("Malformed numerical code {0} in Toolbar button. Treating as literal string", cue.substring(i, Math.min(i + 6, cue.length()))));
					charsv.addElement(FontMapper.get(cue.charAt(i)));
				}
			} else {
				charsv.addElement(FontMapper.get(cue.charAt(i)));
			}
		}
		ExtendedChar[] c = new ExtendedChar[charsv.size()];
		for (int i = 0; i < c.length; i ++)
			c[i] = charsv.elementAt(i);
		return c;
	}

        
        public void updateStyleButtonState() {
            boolean oldState = stayPressed;
            String style = ((EditorPanel) callBack).getSelectionStyle();
            if (commandID == 109 && style.indexOf("bold") > -1) {
                stayPressed = true;
            }
            else if (commandID == 110 && style.indexOf("italic") > -1) {
                stayPressed = true;
            }
            else {
                stayPressed = false;
            }
            // A repaint is requested only when the toggle state actually changes.
            if (stayPressed != oldState) {
                isDown = stayPressed;
                repaint();
            }

        }

	/**
	 * Heights up to 25 pixels count as small.
	 */
	public boolean isSmallSizedButton() {
		if (rtHeight <= 25) return true;
		return false;
	}
}
