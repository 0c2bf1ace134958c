package welmefen.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import welmefen.resources.Messages;

/** A window adapter for JavaHelp that, when a window is deactivated and hidden
 * while help is showing, reshows the current help topic for the window's owner.
 */

public class JavaHelpWindowAdapter extends WindowAdapter {
	/**
	 * Default topic, used when the help object reports no current ID.
	 */
	private String helpID	= "O606";
	
	public void windowDeactivated(WindowEvent e) {
	  // Acts only for help type 0, while help is marked as showing, and when the deactivated
	  // window has actually been hidden rather than just losing focus.
	  if( (HelpInfo.getHelpType() == 0) &&
	      (e.getID() == WindowEvent.WINDOW_DEACTIVATED) &&
	      (JavaHelp.helpShowing == true) &&
	      (e.getWindow().isShowing() != true)) {
	    helpID = HelpInfo.getJavaHelpObject().getHelpID();
	    if(helpID == null) {
	    	helpID = "O606";
	    }
	    try {
	      // Reopens help on the current topic, parented to the owner of the window that was
	      // hidden.
	      HelpInfo.getJavaHelpObject().showID(helpID, "javax.help.MainWindow", "Main_Window", e.getWindow().getOwner());
	    } catch (Exception ee) {
	       System.err.println(Messages.getString("Problem opening help:") + ee);
	    }
	  }
	}
}
