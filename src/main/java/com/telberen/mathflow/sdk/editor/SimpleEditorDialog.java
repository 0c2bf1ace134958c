/*
 * Wraps an equation editor panel in a document-modal dialog that opens only after a license check.
 * Each full constructor stores the host, configuration and options, sets product version info if
 * none is set, then calls checkLicense and init in that order. A failed check throws
 * LicenseException out of the constructor. init loads the user's options, and initUI then builds
 * the panel, the OK/Cancel buttons, an optional menu and the listeners. OK, Cancel, closing the
 * window and the panel's quit all set callbackInfo and end in closeEditorWindow, which checks the
 * license back in, writes the options and disposes the dialog.
 */
package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import welmefen.app.Handler;
import welmefen.app.SimpleConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.editor.SimpleEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;

/**
 * Class implementing a simple WebEQ MathML editor as a floating
 * modal dialog frame.
 * 
 * @see LicenseInterface
 */
public class SimpleEditorDialog extends JDialog
implements LicenseConstants
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created in init before the panel, which receives it; it is null until init runs.
	 */
	private Handler hl;

	// object that actually holds our editor 
	// (can be this)
	private Object host;
	/**
	 * Kept after the constructor so closeEditorWindow can check the same license back in.
	 */
	private LicenseSource licenseSource;

	/**
	* The main editor panel.
	*/
	private welmefen.app.SimpleEditorPanel editorPanel;
	private SimpleEditorJMenu editorMenu;
	private SimpleEditorAboutBox aboutBox=null;

	/**
	 * Passed to the panel in initUI together with a null toolbar config.
	 */
	private String toolbarName="#standard";

	/**
	* Return as soon as frame broken down.
	* <ol>
	* <li>CANCELED:  no markup change
	* <li>COMPLETED: markup completed and ok to switch to display mode
	* <li>NO_LICENSE: editor couldn't be started because the license could not be checked out
	* </ol>
	*
	* @see #getCallbackInfo()
 	*/
	private int callbackInfo = NO_LICENSE;
	/**
	 * After a successful license check callbackInfo is -1, which matches none of these constants,
	 * until OK or Cancel replaces it.
	 */
	public static final int CANCELED = 0;
	public static final int COMPLETED = 1;
	public static final int NO_LICENSE = 2;
	private String errorString = "";
	
	/**
	 * These three are loaded by readExportOptions and written back on close; any that are still
	 * null get defaults when written.
	 */
	private String lastSend;
	private String sendInterval;
	private Long userTime;
	private OptionsInfo options;
		
	private SimpleConfigurationInfo configInfo;
	
	private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;	
	private static final String PREF_FILENAME =".simplerc1";
	/**
	 * A single static instance backed by the file .simplerc1 in the user's home directory; every
	 * dialog built without explicit options uses it.
	 */
	private static final OptionsInfo DEFAULT_OPTIONS = 
			new OptionsInfo(PREF_FILEDIR + File.separatorChar + PREF_FILENAME);

	/**
	 * One shared default configuration for every constructor that takes none.
	 */
	private static final SimpleConfigurationInfo DEFAULT_CONFIG = 
	new SimpleConfigurationInfo();

	public SimpleEditorDialog(
		Frame owner,
		Object host,
		String licenseString,int licenseType) throws LicenseException {
			
			// The shorter constructors fill in DEFAULT_CONFIG and/or DEFAULT_OPTIONS and delegate
			// to the full one.
			this(owner, host, licenseString, licenseType,
					DEFAULT_CONFIG, DEFAULT_OPTIONS);
	}
	
	public SimpleEditorDialog(
		Frame owner,
		Object host,
		String licenseString,
		int licenseType,
		SimpleConfigurationInfo configInfo) throws LicenseException {
			
			this(owner, host, licenseString, licenseType,
					configInfo, DEFAULT_OPTIONS);
	}

	public SimpleEditorDialog(
			Frame owner,
			Object host,
			String licenseString,int licenseType,
			OptionsInfo options) throws LicenseException {
				
				this(owner, host, licenseString, licenseType,
						DEFAULT_CONFIG, options);
	}
	
	public SimpleEditorDialog(
		Frame owner,
		Object host,
		String licenseString,
		int licenseType,
		SimpleConfigurationInfo configInfo,
		OptionsInfo opts) throws LicenseException {

			// DOCUMENT_MODAL blocks input only to windows in the owner's document, not to the
			// whole application.
			super(owner, "", Dialog.ModalityType.DOCUMENT_MODAL);

			this.host = host;
			this.configInfo = configInfo;
			this.options = opts;
			

			/* 
			 * Set the product version info _before_ the license check.
			 */
			if ( DSIProductInfo.getProduct() == -1 ) {
				// Version 6.0 is set only when the product is still -1, so a value set earlier by
				// the caller is kept.
				DSIProductInfo.setVersionInfo(6,0);
			}
			

			// The same licenseSource is checked here and checked in again in closeEditorWindow.
			licenseSource = new LicenseSource(licenseString, licenseType);
	
		// Do the license checkout BEFORE
		// the view constructor is called 
		
			checkLicense(licenseSource);
			init();

	}

	public SimpleEditorDialog(
		Dialog owner,
		Object host,
		String licenseString,int licenseType) throws LicenseException {
			
			this(owner, host, licenseString, licenseType,
					DEFAULT_CONFIG, DEFAULT_OPTIONS);
	}
	
	public SimpleEditorDialog(
		Dialog owner,
		Object host,
		String licenseString,
		int licenseType,
		SimpleConfigurationInfo configInfo) throws LicenseException {
			
			this(owner, host, licenseString, licenseType,
					configInfo, DEFAULT_OPTIONS);
	}

	public SimpleEditorDialog(
			Dialog owner,
			Object host,
			String licenseString,int licenseType,
			OptionsInfo options) throws LicenseException {
				
				this(owner, host, licenseString, licenseType,
						DEFAULT_CONFIG, options);
	}
	
	public SimpleEditorDialog(
		Dialog owner,
		Object host,
		String licenseString,
		int licenseType,
		SimpleConfigurationInfo configInfo,
		OptionsInfo opts) throws LicenseException {

			super(owner, "", Dialog.ModalityType.DOCUMENT_MODAL);
	
			this.host = host;
			this.configInfo = configInfo;
			this.options = opts;
			
			/* 
			 * Set the product version info _before_ the license check.
			 */
			if ( DSIProductInfo.getProduct() == -1 ) {
				DSIProductInfo.setVersionInfo(6,0);
			}
			

			licenseSource = new LicenseSource(licenseString, licenseType);
	
		// Do the license checkout BEFORE
		// the view constructor is called 
		
			checkLicense(licenseSource);
			init();

	}

    /**
     * Check out license for the SimpleEditor and get and store the callback info.
     * 
     * @param licenseSource
     *            encapsulates the source for the WebEQ license.
     *  
     */
	private void checkLicense(LicenseSource licenseSource) throws LicenseException 
	{
		// Status 3 is valid, 0 is invalid and 2 means not checked out; any other value is treated
		// as expired. Only the expired case throws code 1, so status 1 or 4, for example, both
		// give code 1, while 0 and 2 both give code 0.
		int licenseStatus = 
			licenseSource.getLicenseInstance().getLicenseStatus("SimpleEditor");
		switch (licenseStatus) 
		{
		case 0:
			callbackInfo = NO_LICENSE;
			errorString = Messages.getString("The license for {0} is invalid", "Simple Editor") +
						"\n";
			LicenseException einv = new LicenseException(errorString,0);
			throw einv;

		case 2:
			callbackInfo = NO_LICENSE;
			errorString = Messages.getString("The license for {0} could not be checked out", "Simple Editor") +
						"\n";
			LicenseException enav = new LicenseException(errorString,0);
			throw enav;

		case 3:
			// we got a valid license, everything is fine
			callbackInfo = -1;
			return;

		default:
			callbackInfo = NO_LICENSE;
			errorString = Messages.getString("The license for {0} has expired", "Simple Editor") +
						"\n";
			LicenseException eexp = new LicenseException(errorString,1);
			throw eexp;
		}
	}

    /**
     * Initialize the editor panel if the license checkout has succeeded.
     */
    private void init() {
        // Without this guard the panel, handler and options would be built for an unlicensed
        // dialog.
        if (callbackInfo == NO_LICENSE)
            return;

		// The Windows menu font and colour are set up only on Java 1.2 or later when the OS name
		// starts with "windows".
		if ( (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2) 
				&& (SystemInfo.OS_NAME.startsWith("windows")) ) {
			UIConstants.initWindowsMenuFont();
			UIConstants.initWindowsMenuColor();
		}

 		// The mapping file is looked up in the preferences directory, and system fonts are
 		// preferred from then on.
 		FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
	
 		FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
 
		// The Handler must exist before initUI, because createEditorPanel passes hl to the panel's
		// constructor.
		hl = new Handler();
		hl.setParameters(this,null);

        readExportOptions();

        initUI();
    }

	private void initUI()
	{
		setTitle("MathFlow Simple Editor");

		setFont(UIConstants.EDITOR_FONT);
		
		Container contentpane = getContentPane();
        setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		// createEditorPanel is protected, so a subclass can supply another panel. Its result is
		// replaced by the panel that getContentPane(this) returns, and that replacement is the one
		// wired up and added.
		editorPanel = createEditorPanel();
		// use the panel returned by getContentPane
		editorPanel = (welmefen.app.SimpleEditorPanel)editorPanel.getContentPane(this);
		editorPanel.setHost(host);
		editorPanel.setToolbarNameAndConfig(toolbarName, null);

		contentpane.add(editorPanel, BorderLayout.CENTER);

		JPanel buttonPanel = createButtonPanel();
        buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		contentpane.add(buttonPanel, BorderLayout.SOUTH);

 		// The popup setting is static, so turning off lightweight popups affects every popup menu
 		// created later in the JVM, not just this menu.
 		if (configInfo.getMenuBarIncluded()) {
			// Turn off lightweight popups
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			//..and call the Simple version of EditorJMenu
			editorMenu = new SimpleEditorJMenu(this, editorPanel);
			editorMenu.initMenu(UIConstants.MENU_FONT);
			editorPanel.setEditorMenu(editorMenu);
		}
		
		// Set window size and location.

		int leftInset = getInsets().left;
		int rightInset = getInsets().right;
		// The insets are added so the content area is 690 wide; the height is fixed at 400. The
		// dialog is centred: on a 1920x1080 screen a 700x400 dialog goes to (610, 340).
		setSize(690 + leftInset + rightInset, 400);
		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension md = getSize();
		setLocation((sd.width - md.width) / 2, (sd.height - md.height) / 2);

		// Add dialog listeners.

		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				editorPanel.hideToolbarSubMenus();
			}
		});
		addComponentListener(new EFCAdapter());
		addWindowListener(new EFWAdapter());
		// The window's close box is handled by EFWAdapter, which treats it as OK instead of
		// letting Swing close the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	protected welmefen.app.SimpleEditorPanel createEditorPanel() 
	{
		return new MySimpleEditorPanel(hl, configInfo);
	}

	private JPanel createButtonPanel() 
	{
		JPanel p = new JPanel();

		JButton okButton = new MathFlowStandardButton(Messages.getString("OK"));
		
		JButton cancelButton = new MathFlowStandardButton(Messages.getString("Cancel"));

		p.add(okButton);
		p.add(cancelButton);

		// Add button actions.

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed();
			}
		});

		return p;
	}
	
	/**
	 * Showing an unlicensed dialog shows the stored error message instead; hiding is always passed
	 * on to JDialog.
	 */
	public void setVisible(boolean visible)
	{
		if (visible && callbackInfo == NO_LICENSE)
		{
			JOptionPane.showMessageDialog(
				this, 
				errorString,
				Messages.getString("Error"), 
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.setVisible(visible);
	}
	
	void cancelButtonActionPerformed() 
	{
		// Return to Normal Mode and get out.
		editorPanel.returnToNormalMode();
		// The value is set before closeEditorWindow so getCallbackInfo reports CANCELED once the
		// dialog is gone.
		callbackInfo = CANCELED;
		closeEditorWindow();
	}

	void okButtonActionPerformed() 
	{
		// Return to Normal Mode.
		editorPanel.returnToNormalMode();
		
		// An empty equation counts as CANCELED even on OK, so callers see COMPLETED only when
		// there is content.
		if ( EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument()) )
		{
			callbackInfo = CANCELED;
		}
		else
		{
			callbackInfo = COMPLETED;
		}
		closeEditorWindow();
	}

	protected void closeEditorWindow() 
	{
		// Steps run in this order: check the license in if an instance exists, save the options,
		// then dispose.
		LicenseInterface license = licenseSource.getLicenseInstance();
		if (license != null) license.checkInLicense("SimpleEditor");
		
		writeExportOptions();
		
		dispose();
	}
	
	//Maintains file of user's time and last send to server info.
	protected void readExportOptions()
	{
		// A missing userTime becomes the current time in seconds (milliseconds / 1000). A stored
		// userTime that is not numeric is taken as a missing one.
		if (options != null)
		{
			// The file is read before any getOption call. If lastSend or sendInterval is absent,
			// the field keeps its previous value, which is null on first use.
			options.readOptions();
		
			String value = options.getOption("lastSend");
			if (value != null) lastSend = value;
		
			value = options.getOption("sendInterval");
			if (value != null) sendInterval = value;
		
			value = options.getOption("userTime"); 
			if (value != null)
			{
				try {
					userTime = new Long(Long.parseLong(value));
				} catch (NumberFormatException nfe) {
					userTime = new Long(Calendar.getInstance().getTimeInMillis()/1000);
				}
			}
			else
			{
				userTime = new Long(Calendar.getInstance().getTimeInMillis()/1000);
			}
		}
		return;
	}
	
	protected void writeExportOptions()
	{
		if (options != null)
		{
			// Clearing first means the options hold only the three keys set below when they are
			// written.
			options.clearOptions();
		
			if (lastSend != null)
			{
				options.setOption("lastSend",lastSend);
			}
			else
			{ // put in the defaults
				// The default lastSend is today's date in the form yyyy-MM-dd.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				options.setOption("lastSend",df.format(
					Calendar.getInstance().getTime()));
			}
		
			if (sendInterval != null)
			{
				options.setOption("sendInterval",sendInterval);
			}
			else
			{
				options.setOption("sendInterval","30"); // more defaults...
			}
		
			if (userTime != null)
			{
				options.setOption("userTime",userTime.toString());
			}
			else
			{
				options.setOption("userTime",
					new Long(Calendar.getInstance().getTimeInMillis()/1000).toString());
			}
		
			// If writing fails, an error naming the file is shown, but closeEditorWindow still
			// disposes the dialog afterwards.
			boolean b = options.writeOptions();
			
			if (!b)
			{ // alert of problem...
				String message = 
					Messages.getString("Can't save preference file: {0}", options.getFile());
				JOptionPane.showMessageDialog(this, message, 
					Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
		return;
	}
	
	public Image getEquationImage(int pointsize, String bgcolor) {
		// Returns null instead of rendering when callbackInfo is NO_LICENSE.
		if (callbackInfo == NO_LICENSE)
			return null;
		return editorPanel.getEquationImage(pointsize, bgcolor);
	}
	
	public Image getEquationImage(int pointsize, int dpi, String foreground, String background,
		String halignment, String valignment, int border, int breakwidth, int width, int height) {
		if (callbackInfo == NO_LICENSE)
			return null;
		return editorPanel.getEquationImage(pointsize, dpi, foreground, background,
				halignment, valignment, border, breakwidth, width, height);
	}

	public String getFormattedMathML(int markupType,int formatLevel,
			int namespaceAttr,String namespacePrefix,int characterType) {
		// Returns an empty string instead of markup when callbackInfo is NO_LICENSE.
		if (callbackInfo == NO_LICENSE)
			return "";

		// Only 1 turns on the namespace attribute; 0, 2 or any other value turns it off.
		boolean nsattr = (namespaceAttr == 1) ? true : false;
		return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
			markupType, formatLevel, nsattr, namespacePrefix, characterType, false);
	}
	
	public void setMathML(String mathml) {
		if (callbackInfo == NO_LICENSE)
			return;
		editorPanel.setMathML(mathml);
		return;
	}
	
	public void setToolbarMarkup(String toolbarMarkup) {
		editorPanel.setToolbarString(toolbarMarkup);
	}

	public int getPreferredWidthAt(int pointSize) {
		// The three preferred-size getters convert the screen point size to the internal DPI
		// before asking the panel.
		return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize));
	}
	
	public int getPreferredHeightAt(int pointSize) {
	return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pointSize));
	}
	
	public int getPreferredAscentAt(int pointSize) {
		return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pointSize));
	}
	
	/**
	 * Returns -1 while the dialog is open and licensed, and CANCELED or COMPLETED once it has been
	 * closed.
	 */
	public int getCallbackInfo() {return callbackInfo;}

	protected void clearUndoStack()
	{ // as though the Frame had just opened
		// Clears the undo history and also disables the undo menu item, so it does not stay
		// enabled with nothing to undo.
		editorPanel.eqClearUndoInfo();
		editorPanel.disableUndoMenu();
	}
	
	protected void showAboutBox() 
	{
		// The about box is created once and reused. Each time it is shown it is centred on the
		// dialog: a 690x400 dialog at (100,100) with a 300x200 box puts the box at (295,200).
		if (aboutBox == null) {
			aboutBox = new SimpleEditorAboutBox(this);
		}
		// Center the about box on the frame
		Rectangle r1 = getBounds();
		Rectangle r2 = aboutBox.getBounds();
		aboutBox.setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
	     aboutBox.setVisible(true);
	}

	public void setDefaultStatus(String msg) {
		hl.setDefaultStatus(msg);
	}
	
	public void setDefaultEquationStyle(String fontname, int size,
			String fgcolor, String bgcolor) {
		editorPanel.setDefaultEquationStyle(
				fontname, size, fgcolor, bgcolor);
	}
	
	public void setDefaultEquationFont(Font f) {
		// FontBroker.setDefaultFont is a static call, so it changes the default font globally; the
		// panel's point size is taken from the font.
		FontBroker.setDefaultFont(f);
		editorPanel.setPointSize(f.getSize());
	}
	
/** 
 * @return currently active screen font size
 */
	public int getScreenFontSize()  
	{
		return editorPanel.getScreenFontSize();
	}
 
	/**
	 * A resize repaints the whole panel. A move hides open toolbar submenus and calls
	 * setVisible(true) again on the about box if it is showing.
	 */
	private class EFCAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			editorPanel.repaintAll();
		}
		public void componentMoved(ComponentEvent e) {
			editorPanel.hideToolbarSubMenus();
			if (aboutBox != null && aboutBox.isShowing())
				aboutBox.setVisible(true);
		}
	}
	
	private class EFWAdapter extends WindowAdapter {
		/**
		 * Closing the window goes through the same path as OK, so an equation with content is kept
		 * as COMPLETED.
		 */
		public void windowClosing(WindowEvent e) {
			okButtonActionPerformed();
		}
		
   		public void windowDeiconified(WindowEvent e) {
			if (editorPanel != null) 
				editorPanel.renewFocus();
		}
		
   		public void windowOpened(WindowEvent e) {
			// Panel notification runs only on the first open, because the flag is cleared
			// afterwards; the undo and paste resets below run on every open.
			if (shouldCallNotify)
			{
				editorPanel.notifyComponentShown();
				editorPanel.updateAll();
				editorPanel.renewFocus();

				shouldCallNotify = false;
			}

			// Start with an empty undo stack
			clearUndoStack();
   			
        	// disable paste menu item if there is nothing
        	// on (system) clipboard.
     		Clipboard clipboard = editorPanel.getSystemClipboard();
			
			// Paste is disabled when there is no system clipboard or the clipboard has no
			// contents.
			if (clipboard == null || clipboard.getContents(null) == null) {
				editorPanel.disablePasteMenu();
			}
		}
	}
	
	/**
	 * This field is read and cleared by EFWAdapter.windowOpened.
	 */
	private boolean shouldCallNotify = true;
	
	/**
	 * Sends the panel's quit request to the dialog's OK handling, and its about-box request to the
	 * dialog's showAboutBox.
	 */
	private class MySimpleEditorPanel extends welmefen.app.SimpleEditorPanel {


		private static final long serialVersionUID = 1L;

		MySimpleEditorPanel(Handler hl,
				SimpleConfigurationInfo itsConfig) {
			super(hl, itsConfig);
		}

		// Tells parent frame that user wants to quit
		public void eqQuit() {
			okButtonActionPerformed();
		}

		protected void showAboutBox() {
			SimpleEditorDialog.this.showAboutBox();
		}

	}


}
