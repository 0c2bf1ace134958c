package welmefen.util;

import java.awt.Window;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.WindowPresentation;

/** JavaHelpBroker extends the JavaHelp DefaultHelpBroker to give
 * some missing functionality (such as setting the parent frame)
 */

public class JavaHelpBroker extends DefaultHelpBroker {
	/**
	 * presentation and presentationName are not used. The broker's current window presentation is
	 * shown, with window (null allowed) as its activation window.
	 */
	public void showID(String id, String presentation, String presentationName, Window window) throws BadIDException {
		WindowPresentation mw = this.getWindowPresentation();
		mw.setActivationWindow(window);
	    mw.setCurrentID(id);
	    mw.setDisplayed(true);
	}

	public void showID(String id, String presentation, String presentationName) throws BadIDException {
		showID(id, presentation, presentationName, null);
	}
}
