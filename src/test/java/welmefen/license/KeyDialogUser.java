package welmefen.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Plays the user at the key dialog: every KeyInputDialog that comes up is filled in with a name,
 * an organization and a key (where the key field is open) and Register is pressed.
 */
public class KeyDialogUser extends Thread {

	private final String name;
	private final String org;
	private final String key;
	private volatile int answered;
	private volatile boolean stopped;

	private KeyDialogUser(String name, String org, String key) {
		this.name = name;
		this.org = org;
		this.key = key;
		setDaemon(true);
	}

	public static KeyDialogUser start(String name, String org, String key) {
		KeyDialogUser u = new KeyDialogUser(name, org, key);
		u.start();
		return u;
	}

	/** The number of dialogs answered so far. */
	public int answered() {
		return answered;
	}

	public void finish() {
		stopped = true;
	}

	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						for (Window w : Window.getWindows()) {
							if (w instanceof KeyInputDialog && w.isShowing()) {
								List<JTextField> fields = new ArrayList<JTextField>();
								collectFields(w, fields);
								fields.get(0).setText(name);
								fields.get(1).setText(org);
								if (fields.get(2).isEnabled())
									fields.get(2).setText(key);
								((KeyInputDialog) w).okButtonClicked();
								w.dispose();
								answered++;
							}
						}
					}
				});
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void collectFields(Container c, List<JTextField> fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				fields.add((JTextField) k);
			else if (k instanceof Container)
				collectFields((Container) k, fields);
		}
	}
}
