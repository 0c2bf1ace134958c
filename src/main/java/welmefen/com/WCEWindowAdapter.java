package welmefen.com;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Provides a WindowAdapter to process the case where
 * the user clicks the upper right X on the window. 
 * This little class looks at the event and handles
 * it. 
 */
public class WCEWindowAdapter extends WindowAdapter {
	WbqCOMEditor parent = null;
	public WCEWindowAdapter (WbqCOMEditor wce) {
		parent = wce;
	}
	
	@Override
	public void windowClosing( WindowEvent e ) {
		if( parent != null ) {
			// first, hide the window
			parent.setVisible( false );
			if( parent.callback != null ) {
				// The window is only hidden, not disposed. The host learns of the close only
				// through this "closing" message.
				String mml = "closing";
				parent.callback.Notify( mml ); 
			}
		}
	}
}
