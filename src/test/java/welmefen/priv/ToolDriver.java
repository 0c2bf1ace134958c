package welmefen.priv;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Test help, run in a JVM of its own (see ToolProcess): calls a tool's main, then presses the
 * button of the tool's windows whose label is the first argument, as a user would; "-" presses
 * none and ends the JVM once main has returned.
 * <p>
 * Arguments: button label, main class, the tool's arguments.
 */
public final class ToolDriver {

	public static void main(String[] args) throws Exception {
		final String label = args[0];
		Method main = Class.forName(args[1]).getMethod("main", String[].class);
		main.setAccessible(true);
		main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		if ("-".equals(label))
			System.exit(0);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (Frame f : Frame.getFrames()) {
					Button b = find(f, label);
					if (b != null) {
						ActionEvent e = new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand());
						for (ActionListener l : b.getActionListeners())
							l.actionPerformed(e);
						return;
					}
				}
				System.out.println("no button " + label);
				System.exit(2);
			}
		});
	}

	private static Button find(Container c, String label) {
		for (Component k : c.getComponents()) {
			if (k instanceof Button && label.equals(((Button) k).getLabel()))
				return (Button) k;
			if (k instanceof Container) {
				Button b = find((Container) k, label);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
