package welmefen.epic;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test help for the plug-ins: the refusals and failures they report go through
 * welmefen.util.ErrorMessage, a modal warning dialog that waits for the user. While started, this
 * closes each such dialog as it shows and keeps its text, so a test can go on and look at what
 * was reported.
 */
public final class HostWarnings {

	private static final List<String> shown = new ArrayList<String>();
	private static volatile Thread watcher;

	private HostWarnings() {
	}

	/** Starts closing the warning dialogs (and forgets the texts seen so far). */
	public static synchronized void start() {
		take();
		if (watcher != null)
			return;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (watcher == Thread.currentThread()) {
					try {
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								closeWarnings();
							}
						});
						Thread.sleep(100);
					} catch (Exception e) {
						return;
					}
				}
			}
		}, "HostWarnings");
		t.setDaemon(true);
		watcher = t;
		t.start();
	}

	/** Stops closing the warning dialogs. */
	public static synchronized void stop() {
		Thread t = watcher;
		watcher = null;
		if (t != null)
			t.interrupt();
	}

	/** The texts of the warnings shown since the last call, oldest first. */
	public static List<String> take() {
		synchronized (shown) {
			List<String> out = new ArrayList<String>(shown);
			shown.clear();
			return out;
		}
	}

	/** True when one of the given warnings contains the text. */
	public static boolean any(List<String> warnings, String text) {
		for (String w : warnings)
			if (w.contains(text))
				return true;
		return false;
	}

	private static void closeWarnings() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JOptionPane pane = findPane(((JDialog) w).getContentPane());
			if (pane == null || pane.getMessageType() != JOptionPane.WARNING_MESSAGE)
				continue;
			synchronized (shown) {
				shown.add(String.valueOf(pane.getMessage()));
			}
			w.setVisible(false);
			w.dispose();
		}
	}

	private static JOptionPane findPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				return (JOptionPane) child;
			if (child instanceof Container) {
				JOptionPane p = findPane((Container) child);
				if (p != null)
					return p;
			}
		}
		return null;
	}
}
