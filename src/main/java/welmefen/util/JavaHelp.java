package welmefen.util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.help.BadIDException;
import javax.help.HelpSet;

import welmefen.resources.Messages;

/**	This class shows JavaHelp topics.
 */

public class JavaHelp {

	/** The JavaHelp set.
	 */
	private HelpSet hs;
	private boolean isHelpSetLoaded;
	/**
	 * Static, so shared by all instances. JavaHelpWindowAdapter reads helpShowing to decide
	 * whether to reopen help.
	 */
	static Window helpWindow;
	public static boolean helpShowing = false;
	private static final WindowAdapter helpWindowCloser = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			Component source = e.getComponent();
			if(source == helpWindow)
				JavaHelp.helpShowing = false;
		}
	};

	/** The JavaHelp broker.
	 */
	private JavaHelpBroker hb;
	
	/** JavaHelp.
	 * Create the default JavaHelp set with no launching component.
	 */
	public JavaHelp() {
		this(null, HelpInfo.getJavaHelpSet());
	}

	/** JavaHelp.
	 * Create the default JavaHelp set with this launching component.
	 * @param launchFrame the frame which launches the help system.
	 */
	public JavaHelp(Component launchFrame) {
		this(launchFrame, HelpInfo.getJavaHelpSet());
	}

	/** JavaHelp.
	 * Create the JavaHelp set with this launching component and helpSet.
	 * @param launchFrame the frame which launches the help system.
	 * @param helpSet HelpSet name for this window.
	 */
	public JavaHelp(Component launchFrame, String helpSet) {
		URL hsURL;
		ClassLoader cl = getClass().getClassLoader();
		Component appletCandidate;
		// walk up the component tree looking for an enclosing applet
		for(appletCandidate = launchFrame; !(appletCandidate instanceof Applet) && appletCandidate != null; appletCandidate = appletCandidate.getParent())
		{ }

		if (appletCandidate != null) {
			try {
				Applet applet;
				applet = (Applet) appletCandidate;
				URL appletBase = applet.getCodeBase();
				// Tries the class loader first. Only if that finds nothing is the name resolved
				// against the applet's code base.
				hsURL = HelpSet.findHelpSet(cl,helpSet);

				if (hsURL == null)
					hsURL = new URL(appletBase, helpSet);
				hs = new HelpSet(cl, hsURL);
				isHelpSetLoaded = true;
			} catch(Exception ee) {
				System.out.println("HelpSet "+ee.getMessage());
				System.out.println(Messages.getString("HelpSet {0} not found", helpSet));
				isHelpSetLoaded = false;
			}
		} else {
			try {
				hsURL = cl.getResource(helpSet);
				hs = new HelpSet(null, hsURL);
				isHelpSetLoaded = true;
			} catch(Exception ee) {
				System.out.println(Messages.getString("HelpSet {0} not found", helpSet));
				isHelpSetLoaded = false;
			}
		}
		
		// The broker exists only for a loaded help set. getHelpID() requires it.
		if(isHelpSetLoaded) {
			hb = new JavaHelpBroker();
			hb.setHelpSet(hs);
			hb.setHelpSetPresentation(hs.getPresentation("Main_Window"));
		}
	}
	
	/**
	 * @param id The id of the HTML desired to be visible
	 * @param presentation The class name of the WindowPresenter to be presented
	 * @param presentationName The presentation name as defined in the HelpSet file.
	 * @param parent Defines an Optional Parent Frame
	 * @throws BadIDException
	 */
	public void showID(String id, String presentation, String presentationName, Window parent) throws BadIDException {
		if(hb != null) {
			if(parent != null) {
				// first check to make sure that the help window isn't already showing
				if(hb.getWindowPresentation().isDisplayed()) {
					hb.getWindowPresentation().setDisplayed(false);
				}
				// Set before showing. It is cleared only when the window stored in helpWindow
				// fires windowClosing.
				helpShowing = true;
				hb.showID(id, presentation, presentationName, parent);
				helpWindow = hb.getWindowPresentation().getHelpWindow();
				helpWindow.removeWindowListener(helpWindowCloser);
				helpWindow.addWindowListener(helpWindowCloser);
			}
			else {
				// Without a parent, helpShowing and helpWindow are left unchanged.
				hb.showID(id, presentation, presentationName);
			}
		}
	}
	
	public void showID(String id, String presentation, String presentationName) throws BadIDException {
		showID(id, presentation, presentationName, null);
	}

	/** Shows a help topic from the command line.
	 * @param args the HelpSet name followed by the Help ID.
	 */
	public static void main(String args[]) {
		String helpID = new String("");
		String helpSet = new String("");
		
		// Exactly two arguments are required; otherwise the program prints usage and exits with
		// status 0.
		if(args.length == 2) {
			helpSet = args[0];
			helpID = args[1];
		}
		else {
			System.out.println(Messages.getString("Please enter the HelpSet name as the " +
					"first parameter and the Help ID as the second parameter."));
			System.exit(0);
		}
		
		JavaHelp help = new JavaHelp(null, helpSet);
		
		try {
			help.showID(helpID,"javax.help.MainWindow","Main_Window");
			Window hW = help.getHelpBroker().getWindowPresentation().getHelpWindow();
			
			// In command-line use, closing the help window ends the JVM.
			hW.addWindowListener( 
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				}
			);
		} catch (Exception ee) {
			System.err.println(Messages.getString("trouble with visiting id;") + ee);
		}
	}

	//return the current help ID
	//called in the WindowAdapterEvent because when it goes straight off of the helpID passed in it
	//sometimes gets a null on the JavaHelpBroker
	public String getHelpID() {
		return hb.getCurrentID().getIDString();
	}
	
	public JavaHelpBroker getHelpBroker() {
		return hb;
	}
	
	public boolean isHelpSetLoaded() {
		return isHelpSetLoaded;
	}
}
