package com.telberen.mathflow.sdk.editor;

import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;

import welmefen.app.EditorPanel;
import welmefen.app.EquationCharacterCountListener;
import welmefen.app.Handler;
import welmefen.constants.FontMapper;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;

/**
 * A subclass of EditorPanel for simple editing purposes.
 * <p>
 * The panel requires a valid license; the constructor throws a LicenseException otherwise.
 * It provides the following editor methods.
 * <pre>
 * 		initialize(java.awt.Window owner)
 * 		getFormattedMathML()
 * 		setMathML
 * 		getEquationImage()
 * 		getPreferredAscentAt()
 * 		getPreferredHeightAt()
 * 		getPreferredWidthAt()
 * 		setToolbarMarkup()
 * 		setEditingPreferences()
 * 		setDefaultEquationFont()
 * 		setDefaultFontForCharacter()
 * 		setDefaultCursorColor()
 * 		setMaximumCharacterCount()
 * 		getEquationCharacterCount()
 * 		registerEquationCharacterCountListener()
 * 		setLineBreakWidth()
 * 		setDragAndDropEnabled()
 * 		setKeyboardShortcutEnabled()
 * 		setReadOnlyMode()
 * 		setDefaultImagePadding()
 * 		setVerticalBarAutoStretchy()
 * 		setCustomFont()
 * </pre>
 */
public class SimpleEditorPanel extends EditorPanel implements LicenseConstants
{
    private static final long serialVersionUID = 1L;
    /**
     * This toolbar configuration is applied by initialize(Window) the first time it runs on a
     * licensed panel.
     */
    private static final String DEFAULT_TOOLBAR_NAME = "#standard_nohelp";

    private LicenseSource licenseSource;
    /**
     * Set only by checkLicense. When it is false, the guarded methods below return a fallback
     * (empty string, false, null or -1) or do nothing, instead of throwing.
     */
    private boolean isLicenseValid = false;
    private boolean isInitialized = false;
    /**
     * True between the first initialize(Window) and the next notifyEditorShown, so the shown
     * notification reaches the superclass at most once.
     */
    private boolean shouldCallNotify = false;
	
    public SimpleEditorPanel(String licenseString, int licenseType) throws LicenseException {
        // The version info is set first, ahead of creating the license source. The license is
        // checked before init(), so a rejected license throws before any fonts, handler or UI are
        // set up.
        DSIProductInfo.setVersionInfo(6, 0);

        this.licenseSource = new LicenseSource(licenseString, licenseType);
        checkLicense(licenseSource);
        init();
    }

    private void checkLicense(LicenseSource licenseSource) throws LicenseException {
        // Only status 3 is accepted. Statuses 2 and 0 throw with code 0, each with its own
        // message. Every other value, including ones not listed, is reported as expired with code
        // 1. The flag is cleared before each throw.
        LicenseInterface license = licenseSource.getLicenseInstance();
        int licenseStatus = license.getLicenseStatus("SimpleEditor");
        switch (licenseStatus) {
            case 3: {
                isLicenseValid = true;
                break;
            }
            case 2: {
                isLicenseValid = false;
                String errorString = Messages.getString("The license for {0} could not be checked out", "Simple Editor") + "\n";
                LicenseException enav = new LicenseException(errorString, 0);
                throw enav;
            }
            case 0: {
                isLicenseValid = false;
                String errorString = Messages.getString("The license for {0} is invalid", "Simple Editor") + "\n";
                LicenseException einv = new LicenseException(errorString, 0);
                throw einv;
            }
            default: {
                isLicenseValid = false;
                String errorString = Messages.getString("The license for {0} has expired", "Simple Editor") + "\n";
                LicenseException eexp = new LicenseException(errorString, 1);
                throw eexp;
            }
        }
    }

    private void init()
    {
        // The font mapping file and font model are configured before the handler and UI are
        // created. The mapping file is taken from the preferences directory.
        FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
        handler = new Handler();
        mode = TOOLBAR_ONLY;
        // This calls the inherited two-argument initialize, not the public one-argument method
        // below. The owner window is supplied later through initialize(Window).
        initialize(null, null);
        initUI();
        initEQ();
    }

    /**
     * Initializes the editing panel for user interaction. Must be called before any calls to
     * UI related methods.
     */
    public void initialize(Window owner)
    {
        // Returns silently on an invalid license. Calls after the first successful one are
        // ignored, so the first owner passed in is kept.
        if (!isLicenseValid) return;

        if (!isInitialized) {
            handler.setParameters(owner, null);
            getContentPane(owner);
            setToolbarNameAndConfig(DEFAULT_TOOLBAR_NAME, null);
            isInitialized = true;
            // Arms notifyEditorShown for exactly one effective call.
            shouldCallNotify = true;
        }
    }

    /**
     * Passes a notification that an editor has been shown, so that the editor state
     * can be properly initialized. Only the first call after initialization has an effect.
     */
    public void notifyEditorShown() {
        // Does nothing before initialize(Window) has run. Only the first call after it reaches
        // notifyComponentShown.
        if (!isLicenseValid) return;
        if (shouldCallNotify) {
            notifyComponentShown();
            shouldCallNotify = false;
        }
    }

    public void notifyEditorClosed() {
        // The license is checked back in whether or not it was valid, and this is skipped only
        // when no license instance exists. The component is told it was hidden in either case.
        LicenseInterface license = licenseSource.getLicenseInstance();
        if (license != null) license.checkInLicense("SimpleEditor");
        notifyComponentHidden();
    }
    
    /**
     * Returns the current equation as markup, formatted according to the given parameters.
     *
     * @param markupType the kind of markup to generate
     * @param formatLevel how spaces and newlines in the output should be used to format the data
     * @param namespaceAttr 1 to add a namespace attribute to the math root element
     * @param namespacePrefix the string to use as the namespace prefix
     * @param characterType whether to use the Unicode character itself or MathML entities in the output
     * @return the markup, or an empty string if the license is not valid
     */
    public String getFormattedMathML(int markupType, int formatLevel, int namespaceAttr, String namespacePrefix, int characterType)
    {
        if (!isLicenseValid) return ("");
   		// Only the value 1 requests the namespace attribute. A value of 0, 2 or any other number
   		// leaves it out.
   		boolean nsattr = (namespaceAttr == 1);
    	return (EquationUtilities.getFormattedMathML(eq, markupType, formatLevel, nsattr, namespacePrefix, characterType, false));
    }

    /**
     * Sets the current equation to the MathML given.
     *
     * @param mathml the MathML to set
     * @return whether the operation was successful
     */
    @Override
    public boolean setMathML(String mathml)
    {
        if (!isLicenseValid) return (false);
    	return (super.setMathML(mathml));
    }

    /**
     * Returns an image whose appearance matches the current equation's. The image's aspect ratio is
     * based on the given width and height values, and may not be exactly as specified.
     * <p>
     * <i>NOTE:</i> The width and height values are expressed in screen pixels; the actual
     * size of the resulting image may vary with the value of the dpi parameter.
     *
     * @param pointsize the desired point size of the equation image
     * @param dpi the dots-per-inch to use when creating the image
     * @param foreground the color to use for the equation foreground
     * @param background the color to use for the equation background
     * @param halignment the horizontal alignment
     * @param valignment the vertical alignment
     * @param border the number of border pixels to place around the image, which will be in the
     * background color specified
     * @param breakwidth the value to apply to the equation's break width
     * @param width the preferred width of the image
     * @param height the preferred height of the image
     * @return an equation image, or null if the license is not valid
     */
    @Override
    public Image getEquationImage(int pointsize, int dpi, String foreground, String background,
        String halignment, String valignment, int border, int breakwidth, int width, int height)
    {
        if (!isLicenseValid) return (null);
    	return (super.getEquationImage(pointsize, dpi, foreground, background, halignment, valignment, border, breakwidth, width, height));    
    }

    /**
     * Returns the ascent of the current equation, assuming it is displayed using
     * the point size specified. Note that an equation's ascent value is different when
     * displayed using different point sizes.
     *
     * @param pointSize the point size of the equation to be considered
     * @return the ascent of the associated equation, or -1 if this information is not available
     */
    public int getPreferredAscentAt(int pointSize) {
        // Returns -1 for an invalid license as well as when the size is unavailable. The screen
        // point size is converted to the internal DPI before the superclass is queried.
        if (!isLicenseValid) return (-1);
        return (super.getPreferredAscent(BoxUtilities.screenToInternalDPI(pointSize)));
    }

    /**
     * Returns the height of the current equation, assuming it is displayed using
     * the point size specified. Note that an equation's height value is different when
     * displayed using different point sizes.
     *
     * @param pointSize the point size of the equation to be considered
     * @return the height of the associated equation, or -1 if this information is not available
     */
    public int getPreferredHeightAt(int pointSize)
    {
        // Uses the same DPI conversion and -1 fallback as getPreferredAscentAt.
        if (!isLicenseValid) return (-1);
    	return (super.getPreferredHeight(BoxUtilities.screenToInternalDPI(pointSize)));
    }

    /**
     * Returns the width of the current equation, assuming it is displayed using
     * the point size specified. Note that an equation's width value is different
     * when displayed using different point sizes.
     *
     * @param pointSize the point size of the equation to be considered
     * @return the width of the associated equation, or -1 if this information is not available
     */
    public int getPreferredWidthAt(int pointSize) {
        if (!isLicenseValid) return (-1);
        return (super.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize)));
    }

    /**
     * Sets the markup used by the toolbar in the editor.
     *
     * @param toolbarMarkup markup describing the toolbar's contents
     */
    public void setToolbarMarkup(String toolbarMarkup)
    {
        if (!isLicenseValid) return;
    	super.setToolbarString(toolbarMarkup);
    }

    /**
     * Sets several global behaviors of the EditorPanel.
     *
     * @param spacebar the behavior of the spacebar
     * @param autoStretchy whether the delimiters stretch automatically
     * @param autoItalics whether to auto-italicize tokens without an explicit font specified
     * @param autoFunctions whether to auto-format math function names
     * @param greekNormal true for uppercase Greek letters to appear normally, and false for italicized
     * @param ddDoubleStruck whether the differential operation d uses a double-struck form
     */
    public void setEditingPreferences(int spacebar, boolean autoStretchy, boolean autoItalics, boolean autoFunctions,
                                      boolean greekNormal, boolean ddDoubleStruck)
    {
        if (!isLicenseValid) return;
    	super.setSpacebarBehavior(spacebar);
        super.setAutoStretchy(autoStretchy);
        super.setAutoItalics(autoItalics);
        super.setAutoFunctions(autoFunctions);
        super.setUpperGreekNormal(greekNormal);
        // This setting goes through the static FontMapper rather than through this panel's own
        // setters.
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    }

    /**
     * Sets the default equation font; the point size is taken from the font as well.
     *
     * @param f the default equation font
     */
    @Override
    public void setDefaultEquationFont(Font f)
    {
        // The point size is taken from the font itself. f must not be null, because f.getSize()
        // dereferences it.
        FontBroker.setDefaultFont(f);
        setPointSize(f.getSize());
    }

    /**
     * Sets the default equation font for the character specified.
     *
     * @param fontFamily the font to use
     * @param c the character to redirect to the font given
     */
    public void setDefaultFontForCharacter(String fontFamily, char c)
    {
        // Applied through the static FontBroker, not through this panel's equation.
        FontBroker.setDefaultFontForChar(fontFamily, c);
    }

    /**
     * Sets the default cursor color for new equations.
     *
     * @param c the color to use
     */
    public void setDefaultCursorColor(Color c) {
        // Unlike the methods above, this setter and the ones after it have no license guard and
        // act on eq directly.
        eq.setDefaultCursorColor(c);
    }

    /**
     * Sets the maximum allowable character count for the equation.
     *
     * @param maxCt the maximum allowable character count
     */
    public void setMaximumCharacterCount(int maxCt)
    {
        eq.setMaximumCharacterCount(maxCt);
    }

    /**
     * Returns the character count for the equation.
     *
     * @return the number of characters in the equation
     */
    public int getEquationCharacterCount() {
        return (eq.getCharacterCount());
    }

    /**
     * Registers a listener to be notified when the equation character count changes.
     *
     * @param eccl the listener to register
     */
    public void registerEquationCharacterCountListener(EquationCharacterCountListener eccl) {
        eq.addCharacterCountListener(eccl);
    }

    /**
     * Enables automatic line breaking and sets the line break width of the equation.
     *
     * @param w the maximum width of the rendered equation
     */
    @Override
    public void setLineBreakWidth(int w)
    {
        // This always enables automatic line breaking, and nothing in this method turns it off
        // again. Breaking is enabled before the width is set.
        eq.setAutoLinebreakEnabled(true);
        eq.setLineBreakWidth(w);
    }

    /**
     * Sets whether drag and drop is enabled in the equation.
     *
     * @param b true if drag & drop is possible
     */
    public void setDragAndDropEnabled(boolean b)
    {
        eq.setDragAndDropEnabled(b);
    }

    /**
     * Sets whether WebEQ-specific keyboard shortcuts are enabled.
     *
     * @param b true if WebEQ-specific keyboard shortcuts are possible
     */
    public void setKeyboardShortcutEnabled(boolean b)
    {
    	// Writes the inherited field directly.
    	keyboardShortcutEnabled = b;
    }

    /**
     * Sets the edit mode.
     *
     * @param b true for read-only mode, or false for normal edit mode
     */
    @Override
    public void setReadOnlyMode(boolean b)
    {
        super.setReadOnlyMode(b);
    }

    /**
     * Sets the default image padding.
     *
     * @param xp the horizontal padding (expressed in screen pixels)
     * @param yp the vertical padding (expressed in screen pixels)
     */
    public void setDefaultImagePadding(int xp, int yp)
    {
        // Stored as given, in screen pixels, with no conversion to the internal DPI used by the
        // getPreferred*At methods.
        defaultXPadding = xp;
        defaultYPadding = yp;
    }

    /**
     * Sets whether the vertical bars should be auto-stretchy.
     *
     * @param b whether the vertical bars should be auto-stretchy
     */
    public void setVerticalBarAutoStretchy(boolean b)
    {
    	// This also switches the general auto-stretchy setting, so it overrides the autoStretchy
    	// value from setEditingPreferences. Whichever call comes last wins.
    	super.setAutoStretchy(b);
        eq.setVerticalBarAutoStretchy(b);
    }

    /**
     * Sets the generally preferred font to be used.
     *
     * @param customFont the generally preferred font to use
     */
    public void setCustomFont(Font customFont) {
        FontBroker.setCustomFont(customFont);
    }
}
