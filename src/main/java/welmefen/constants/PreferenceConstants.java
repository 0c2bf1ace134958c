package welmefen.constants;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Default values of the editor preferences that are saved between sessions.
 */
public interface PreferenceConstants {

	/**
	 * Directory the palette toolbar file chooser opens in before the user has picked one. Empty
	 * means none is known yet: the chooser then opens in its own default directory, and
	 * EditorFrame writes no "toolbardir" preference.
	 */
	public static final String DEFAULT_PAL_TOOLBAR_DIRECTORY = "";

	/**
	 * Directory the tabbed toolbar file chooser opens in before the user has picked one; empty as
	 * for the palette toolbar.
	 */
	public static final String DEFAULT_TAB_TOOLBAR_DIRECTORY = "";

	/**
	 * Initial size of an editor frame or dialog, the same 700 by 400 the style editor frame and
	 * dialog use as their own default. This is one shared object: callers that keep it and write
	 * its width or height change the default seen by every later user.
	 */
	public static final Dimension DEFAULT_SIZE = new Dimension(700, 400);

	/**
	 * Position an editor frame or dialog falls back to when its saved position cannot be shown,
	 * the same (10, 10) the style editor frame and dialog start from. Shared like DEFAULT_SIZE.
	 */
	public static final Point DEFAULT_POSITION = new Point(10, 10);
}
