/*
 * Gives equation code one interface to its host, which is either an applet or a plain component
 * with an optional editor panel. setParameters(Applet) switches most methods to the applet and its
 * context. Otherwise calls go to the component passed to the other setParameters or to the editor
 * panel, with fixed fallbacks when neither is set.
 */
package welmefen.app;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import welmefen.resources.Messages;
import welmefen.util.HeadlessImageObserver;
import welmefen.util.HelpInfo;

public class Handler {
    /**
     * Only setParameters(Applet) sets this, and nothing resets it, so a later component setup does
     * not leave applet mode.
     */
    private boolean isApplet = false;
    private Applet myApplet;
    private Component main;
    private EditorPanel editorPanel;
    /**
     * showDefaultStatus shows this; it stays empty until setDefaultStatus is called.
     */
    private String defaultStatus = "";
    private boolean scrollbarEnabled = true;

    public static final int YES_OPTION = 0;
    public static final int NO_OPTION = 1;

    public void setParameters(Applet a) {
	myApplet = a;
	isApplet = true;
    }

    public void setParameters(Component c, String args[]) {
	main = c;
    }

    public void setDefaultStatus(String status) {
	defaultStatus = status;
    }

    public Color getBackground() {
	// Here the editor panel takes precedence over both the applet and the component, unlike the
	// other getters.
	if (editorPanel != null)
	    return editorPanel.getBackground();
	else if (isApplet)
	    return myApplet.getBackground();
	else
	    return main.getBackground();
    }

    public Color getForeground() {
	if (isApplet) {
	    return myApplet.getForeground();
	} else {
	    return main.getForeground();
	}
    }

    /**
     * With no applet and no component, a HeadlessImageObserver is created so image code can still
     * run without a window.
     */
    public ImageObserver getImageObserver() {
	if (isApplet)
	    return myApplet;
	else if (main != null)
	    return main;
	else
	    return new HeadlessImageObserver();
    }

    public Component getComponent() {
	if (isApplet)
	    return myApplet;
	else
	    return main;
    }

    public String getParameter(String param) {
	if (isApplet)
	    return myApplet.getParameter(param);
	else
	    return null;
    }

    /**
     * Falls back to a 1 by 1 size instead of null when no host is set.
     */
    public Dimension getSize() {
	if (isApplet)
	    return myApplet.getSize();
	else if (main != null)
	    return main.getSize();
	else
	    return new Dimension(1, 1);
    }

    public void showStatus(String s) {
	if (isApplet)
	    myApplet.getAppletContext().showStatus(s);
	else if (editorPanel != null)
	    editorPanel.showStatusline(s);
    }

    /**
     * Timed prompts need the editor panel; without one the message is dropped, even in applet
     * mode.
     */
    public void showStatus(String s, int msec) {
	if (editorPanel != null)
	    editorPanel.setPromptString(s, msec);
    }

    public void showDefaultStatus() {
	if (isApplet)
	    myApplet.getAppletContext().showStatus(defaultStatus);
	else if (editorPanel != null)
	    editorPanel.showStatusline(defaultStatus);
    }

    /**
     * Outside an applet the working directory is the base, so a user.dir of /work gives
     * file:/work/. Null is returned if that string is not a valid URL.
     */
    public URL getCodeBase() {
	if (isApplet)
	    return myApplet.getCodeBase();
	else {
	    try {
		String UserDir = System.getProperty("user.dir");
		return new URL("file:" + UserDir + "/");
	    } catch (MalformedURLException mue) {
		System.out.println(Messages.getString("Handler error: couldn't determine user.dir"));
		return null;
	    }
	}
    }

    public URL getDocumentBase() {
	if (isApplet)
	    return myApplet.getDocumentBase();
	else {
	    try {
		String UserDir = System.getProperty("user.dir");
		return new URL("file:" + UserDir + "/");
	    } catch (MalformedURLException mue) {
		System.out.println(Messages.getString("Handler error: couldn't determine user.dir"));
		return null;
	    }
	}
    }

    public void showDocument(URL url) {
	if (isApplet) {
	    myApplet.getAppletContext().showDocument(url);
	} else {
		// Open the document in the default browser through the Desktop classes
	    try {
	    		// The URL is converted to a URI because the desktop browse call takes a URI; both
	    		// failures are only logged.
	    		HelpInfo.getDesktopObject().browse( new URI(url.toString()));
			} catch (IOException e) {
				System.out.println(Messages.getString("Can't launch the browser to show the document"));
				e.printStackTrace();
			} catch (URISyntaxException e) {
				System.out.println(Messages.getString("Can't launch the browser to show the document"));
				e.printStackTrace();
			}
	}
    }

    public void repaint() {
	if (isApplet)
	    myApplet.repaint();
	else
	    main.repaint();
    }

    public EditorPanel getEditorPanel() {
	return editorPanel;
    }

    public void setEditorPanel(EditorPanel ep) {
	editorPanel = ep;
    }

    public void setScrollbarEnabled(boolean scrollbarEnabled) {
	this.scrollbarEnabled = scrollbarEnabled;
    }

    public boolean isScrollbarEnabled() {
	return scrollbarEnabled;
    }

    /**
     * Returns -1 when there is no editor panel, a value that matches neither YES_OPTION (0) nor
     * NO_OPTION (1).
     */
    public int showWarningDialog(String theMessage) {
	if (editorPanel != null)
	    return editorPanel.showWarningDialog(theMessage);
	else
	    return -1;
    }
}
