package welmefen.xmetal;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.editor.StructureEditorFrame;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.util.Hashtable;

import javax.swing.ImageIcon;

import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.DSIProductInfo;
import welmefen.util.ErrorMessage;
import welmefen.util.UIManager;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;

public class MathFlowJFrame extends StructureEditorFrame {

	private static final long serialVersionUID = 1L;
	private static final int OUT_COOKIE = 870249;

	private boolean hasEditor = false;
	/**
	 * These flags are set only by the -standalone option in main. skipLicense bypasses the license
	 * check in DoDialog; isStandAlone makes closing print the MathML and exit.
	 */
	private static boolean skipLicense = false;
	private static boolean isStandAlone = false;
	private final String old_toolbar_configfile = DSIProductInfo.getXMetaLCustomDir() + "/MathFlow/auxiliary/toolbar.xml";
	/** callback macro of the calling application */
	protected String callbackMacro;

	private boolean inModalLoop = false;
	/**
	 * The count is static, so every frame in the JVM shares it. It is loaded from the options,
	 * grows by one per export-options write of a tainted equation, and resets to 0 when a version
	 * report is sent.
	 */
	private static int editorCount;
	private static boolean vc_kill = false;

	static {
		UIManager.initMathFlowLookAndFeel();
	}

	/**
	 * 
	 * @throws LicenseException
	 *             - if the license feature has not been checked out
	 */
	public MathFlowJFrame() throws LicenseException {
		// The native peer is created before Init sets the icon and runs init.
		addNotify();
		Init();
	}

	/**
	 * overrides the StructureEditorFrame method to add the old custom toolbar
	 * when no new preferences were loaded.
	 */
	protected void updateEditorPanel() {

		// The old toolbar file is added only when no new preferences were loaded.
		if (!newPrefLoaded)
			addCustomToolbar(old_toolbar_configfile);
		super.updateEditorPanel();
	}

	/**
	 * When running standalone, prints the MathML on insert and exits;
	 * otherwise stores the window size and position and ends the modal loop.
	 * 
	 */
	protected void closeEditorWindow() {
		// When shouldCallNotify is set, nothing is saved and inModalLoop stays true.
		if (shouldCallNotify)
			return;
			
		// if we are running standalone
		if (isStandAlone) {
			// Callback 1 is "Completed" (see CallbackInfo); only then is the MathML printed to
			// stdout.
			if (getCallbackInfo() == 1) {
				System.out.println(GetFormattedMathML(0, 0, 0, "", 0));
			}

			// getLocationOnScreen needs the window still showing, so size and position are read
			// before Dispose.
			setInitialSize(getSize());
			setInitialPosition(getLocationOnScreen());

			Dispose();
			System.exit(0);
		} else {
			setInitialSize(getSize());
			setInitialPosition(getLocationOnScreen());

			closeErrorHandler();
			// Clearing this is what makes InModalLoop report false after the editor closes.
			inModalLoop = false;
		}
	}

	protected void writeExportOptions() {
		if (optionsInfo != null) {
			optionsInfo.setOption("product", VersionInfo.getProduct());
			optionsInfo.setOption("version", VersionInfo.getVersion());
			optionsInfo.setOption("release", VersionInfo.getRelease());
			if (isEquationTainted()) {
				editorCount++;
			}
			optionsInfo.setOption("editorCount", editorCount + "");
			// vck is only updated if it already exists; it is never added to options that lack it.
			if (optionsInfo.getOption("vck") != null) // it may not be in
														// optionsInfo
				optionsInfo.setOption("vck", vc_kill + "");
			// The host id is stored only when it is non-null and non-empty.
			if (MathFlowLicense.getInstance().getHostID() != null && MathFlowLicense.getInstance().getHostID().length() > 0)
				optionsInfo.setOption("lmhostid", MathFlowLicense.getInstance().getHostID());
		}
		super.writeExportOptions();
	}

	protected void readExportOptions() {
		// The superclass read comes first so the option values are loaded before they are used
		// here.
		super.readExportOptions();
		String option = optionsInfo.getOption("editorCount");
		if (option != null) {
			// A non-numeric stored count throws NumberFormatException.
			editorCount = Integer.parseInt(option);
		}
		option = optionsInfo.getOption("vck");
		if (option != null) {
			// Any value other than "true", in any case, turns vc_kill off.
			vc_kill = "true".equalsIgnoreCase(option);
		}
	}

	/**
	 * sets the window icon and the options file, then calls init()
	 */
	public void Init() {

		try {
			ImageIcon icon = new ImageIcon(getClass().getResource("MF-icon.gif"));

			this.setIconImage(icon.getImage());
		} catch (NullPointerException npe) {
		}

		// Construct options file based off stored preferences location.
		if (ApplicationInfo.getPrefDir().length() > 0) {
			optionsInfo.setFile(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName());
		}

		init();
	}

	/**
	 * show the about dialog
	 */
	protected void showAboutBox() {
		if (aboutBox == null) {
			aboutBox = new MathFlowJAboutBox(this);
		}
		aboutBox.setVisible(true);
	}

	/** Prepares the dialog for display and paints the dialog to the screen. */
	public void DoDialog() {
		if (skipLicense) {
			hasEditor = true;
		} else {
			hasEditor = MathFlowLicense.getInstance().hasEditor() && MathFlowLicense.getInstance().getCookie() == OUT_COOKIE;
		}

		// Same license rule as the image writer. On failure the window is not shown and
		// inModalLoop stays false.
		if (!hasEditor) {
			MathFlowLicense.getInstance().checkOutLicense(welmefen.license.MathFlowLicense.EDITOR_FEATURE);
			hasEditor = MathFlowLicense.getInstance().hasEditor() && MathFlowLicense.getInstance().getCookie() == OUT_COOKIE;
		}

		if (!hasEditor) {
			ErrorMessage.doErrMessage(Messages.getString("The MathFlow Editor has no available licenses"));
			return;
		}

		setVisible(true);
		inModalLoop = true;
	}

	public boolean InModalLoop() {
		return inModalLoop;
	}

	/** Hides the dialog. */
	public void Hide() {
		closeEditorWindow();
	}

	/** Disposes of the dialog. */
	public void Dispose() {
		writeExportOptions();
		dispose();
	}

	/**
	 * Invoked after the MathFlow Editor Dialog exits. Returns a string
	 * indicating the condition responsible for closing the dialog:
	 * "Undefined", "Canceled", "Completed", "NoLicense".
	 */
	public String CallbackInfo() {
		String infoString = "Undefined";

		// Codes 0 and 1 take precedence. A missing license yields "NoLicense" only when the code
		// is neither 0 nor 1.
		if (getCallbackInfo() == 0)
			infoString = "Canceled";
		else if (getCallbackInfo() == 1)
			infoString = "Completed";
		else if (getCallbackInfo() == 2 || !hasEditor)
			infoString = "NoLicense";

		return infoString;
	}

	/**
	 * Sets the point size of default font used for the main window equation.
	 * 
	 * @param pointsize
	 *            Desired point size, in points (NOT pixels).
	 */
	public void SetPointSize(int pointsize) {
		setEquationPointSize(pointsize);
	}

	/**
	 * Gets the point size of default font used for the main window equation.
	 * 
	 * @return Current point size, in points.
	 */
	public int GetPointSize() {
		return getEquationPointSize();
	}

	/**
	 * Sets the main window title of the MathFlow Editor.
	 * 
	 * @param title
	 *            Desired title string.
	 */
	public void SetWindowTitle(String title) {
		setTitle(title);
	}

	/**
	 * Sets the equation currently being edited.
	 * 
	 * @param mathml
	 *            MathML string to load into the editor.
	 */
	public void SetMathML(String mathml) {
		super.setMathML(mathml);
	}

	/**
	 * Returns the formatted MathML of the equation in the MathFlow Editor's
	 * main window, with empty template elements replaced by a placeholder mi.
	 */
	public String GetFormattedMathML(int markupType, int formatLevel, int namespaceAttr, String namespacePrefix,
			int characterType) {
		String rawML = super.getFormattedMathML(markupType, formatLevel, namespaceAttr, namespacePrefix, characterType);

		// convert XMetaL's empty template elements to a placeholder <mi>
		String tagPrefix = namespacePrefix != null && namespacePrefix.length() > 0 ? namespacePrefix + ":" : "";
		String template1 = "<" + tagPrefix + "template></" + tagPrefix + "template>";
		// With prefix "m", "<m:template/>" becomes "<m:mi>&#x25A1;</m:mi>". replaceAll treats
		// these patterns as regular expressions.
		String template2 = "<" + tagPrefix + "template/>";
		String replacement = "<" + tagPrefix + "mi>&#x25A1;</" + tagPrefix + "mi>";
		rawML = rawML.replaceAll(template1, replacement);
		rawML = rawML.replaceAll(template2, replacement);
		return rawML.trim();
	}

	/**
	 * Redefine method for XMetaL Versions
	 */
	protected void versionCheck() {

		// When vc_kill is true, no version report is prepared or sent.
		if (!vc_kill) { // they want to be tracked
			VersionCheck.setDS_Product("MFXM");
			VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
			// The OS is reported by its first three letters in upper case, for example "Windows
			// 10" gives "WIN".
			VersionCheck.setDS_OS(SystemInfo.OS_NAME.toUpperCase().substring(0, 3));
			VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
			VersionCheck.setDS_UserTime(userTime.toString());
			VersionCheck.setLastSend(lastSend);
			VersionCheck.setSendInterval(sendInterval);

			// set the app spec
			VersionCheck.setMF_HAppVers("" + DSIProductInfo.getXMVersion());
			VersionCheck.setMF_JREVers(SystemInfo.JAVA_VERSION);
			// must set the current license info
			VersionCheck.SetMFLicenseInfo();
			// must set EqCount...
			VersionCheck.setMF_EqCount(editorCount + "");

			// if we are sending - reset the editorCount
			if (VersionCheck.shouldSend(lastSend, sendInterval))
				editorCount = 0;

			String retval = VersionCheck.versionCheck(lastSend, sendInterval);

			// lastSend changes only when the check returns a value.
			if (retval != null)
				lastSend = retval;
		}
	}

	/** added so we can parse the cmd line and specify standalone */
	public static void main(String[] args) {
		Hashtable<String, String> cmdlineOpts = new Hashtable();

		for (int i = 0; i < args.length; i++) {
			if (args[i].charAt(0) == '-') {
				String key = args[i].substring(1).toLowerCase(), next_arg, value;

				// An option consumes the following argument as its value unless that argument
				// starts with '-'. For example "-a x -b" gives a="x" and b="".
				next_arg = (i + 1) < args.length ? args[i + 1] : null;
				// no value if there is no next argument or it is another option
				if (next_arg == null) {
					value = "";
				} else if (next_arg.length() > 0 && next_arg.charAt(0) == '-') {
					value = "";
				} else {
					value = next_arg;
					i++;
				}

				cmdlineOpts.put(key, value);
			}
		}
		// ok, now where interested in the presence of standalone
		if (cmdlineOpts.containsKey("standalone")) {
			System.out.println("is standalone");
			skipLicense = true;
			isStandAlone = true;
		}

		// FOR DEBUG ONLY
		MathFlowUtil mfu = new MathFlowUtil();

		mfu.SetApplicationPath("C:\\Program Files (x86)\\XMetaL 8.0\\Author");
		mfu.SetLicenseSource("C:\\Program Files (x86)\\XMetaL 8.0\\Author\\MathFlow\\dessci.lic");

		DSIProductInfo.setCharMapFile("C:/Program Files (x86)\\XMetaL 8.0\\Author\\MathFlow\\auxiliary\\charmap.txt");

		try {
			MathFlowJFrame frame = new MathFlowJFrame();

			String mml = "<m:math altimg-valign='10' xmlns:m='http://www.w3.org/1998/Math/MathML'><m:mi>a&alpha;b<?aip:bold and italic?><?aip:none?>m<?aip:none?><?aip:normal?>y</m:mi><m:mo>=</m:mo><m:mn>5</m:mn></m:math>";

			mml = "<m:math><m:mi>a&alpha;</m:mi></m:math>";
			frame.SetMathML(mml);
			frame.DoDialog();
		} catch (LicenseException e) {
			e.printStackTrace();
		}

	}

}
