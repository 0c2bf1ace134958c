package com.telberen.mathflow.sdk.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * For the window tests: runs code on the event thread, waits for what a user would wait for, and
 * finds the buttons a user would press.
 */
public final class Gui {

	private Gui() {
	}

	public interface Task {
		void run() throws Exception;
	}

	/** Runs on the event thread and returns the result; an exception is thrown again here. */
	public static <T> T call(final Callable<T> c) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static void run(final Task t) throws Exception {
		call(new Callable<Object>() {
			public Object call() throws Exception {
				t.run();
				return null;
			}
		});
	}

	/** Runs later on the event thread, for calls that open a modal window and so do not return. */
	public static void later(final Task t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					t.run();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** Waits up to 20 seconds for the condition, asked on the event thread. */
	public static void waitFor(final BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			boolean b = call(new Callable<Boolean>() {
				public Boolean call() {
					return condition.getAsBoolean();
				}
			});
			if (b)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The button with the given text inside c, or null. */
	public static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The message option pane now showing, or null. */
	public static JOptionPane optionPane() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				JOptionPane p = find(w, JOptionPane.class);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	public static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Reads a field the class keeps to itself. */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
