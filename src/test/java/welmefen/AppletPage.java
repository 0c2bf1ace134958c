package welmefen;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Does the browser's part for one applet tag of a page kept in a local folder: the folder is the
 * code base and document base, the tag's parameters are handed to the applet, and the applet is
 * shown in a window at the tag's size, then initialized and started.
 * <p>
 * As a program it shows one applet:
 * {@code java welmefen.AppletPage <applet class> <width> <height> [name=value ...]}
 * with the current folder as the code base.
 */
public class AppletPage implements AppletStub, AppletContext {

	private final URL codeBase;
	private final Map<String, String> params = new HashMap<String, String>();
	private final Vector<String> status = new Vector<String>();
	private final Vector<URL> shown = new Vector<URL>();
	private Frame frame;
	private Applet applet;

	public AppletPage(File folder) throws MalformedURLException {
		codeBase = folder.getAbsoluteFile().toURI().toURL();
	}

	/** Sets a parameter of the applet tag. */
	public AppletPage param(String name, String value) {
		params.put(name.toLowerCase(), value);
		return this;
	}

	/** What the browser does for the tag: size the applet, init and start it, show it. */
	public <A extends Applet> A open(A a, int width, int height) {
		applet = a;
		a.setStub(this);
		a.setSize(width, height);
		a.setPreferredSize(new Dimension(width, height));
		frame = new Frame(a.getClass().getName());
		frame.add(a);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		// the peers exist before init, as in a browser, but the page is shown only after start, so
		// no paint runs while the applet is still setting up
		frame.pack();
		a.init();
		a.start();
		frame.pack();
		frame.setVisible(true);
		a.validate();
		return a;
	}

	/**
	 * Runs a page script's calls on the event thread, where the applet also lays out and paints,
	 * so the two never interleave (the applets are not written for calls from other threads).
	 */
	public static void onEventThread(final Script script) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					script.execute();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** A page script's calls. */
	public interface Script {
		void execute() throws Throwable;
	}

	/** What the browser does when the page is left. */
	public void close() {
		if (applet != null) {
			applet.stop();
			applet.destroy();
			applet = null;
		}
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	/** The applet as it paints itself now. */
	public BufferedImage snapshot() {
		BufferedImage img = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(applet.getBackground() == null ? java.awt.Color.white : applet.getBackground());
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		applet.paintAll(g);
		g.dispose();
		return img;
	}

	/** The texts the applet put on the status line. */
	public Vector<String> getStatusLines() {
		return status;
	}

	/** The documents the applet asked the browser to show. */
	public Vector<URL> getShownDocuments() {
		return shown;
	}

	// AppletStub

	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		try {
			return new URL(codeBase, "page.html");
		} catch (MalformedURLException e) {
			return codeBase;
		}
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		if (applet != null) {
			applet.setPreferredSize(new Dimension(width, height));
			if (frame != null)
				frame.pack();
		}
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name != null && name.equals(getParameter("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		Vector<Applet> v = new Vector<Applet>();
		if (applet != null)
			v.add(applet);
		return v.elements();
	}

	public void showDocument(URL url) {
		shown.add(url);
	}

	public void showDocument(URL url, String target) {
		shown.add(url);
	}

	public void showStatus(String text) {
		status.add(text);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 3) {
			System.out.println("usage: AppletPage <applet class> <width> <height> [name=value ...]");
			return;
		}
		AppletPage page = new AppletPage(new File("."));
		for (int i = 3; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0)
				page.param(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Applet a = (Applet) Class.forName(args[0]).newInstance();
		// on the event thread, where the applet lays out and paints
		onEventThread(() -> page.open(a, Integer.parseInt(args[1]), Integer.parseInt(args[2])));
		page.frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}
}
