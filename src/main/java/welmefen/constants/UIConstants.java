package welmefen.constants;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;

/**
 * Constants to be used in the all the user interface.
 */

public class UIConstants {

	// default UI colors for WebEQ default UI
	public static Color MAIN_PANEL_BACKGROUND = SystemColor.menu;
	/**
	 * The class load step below overwrites this with MAIN_PANEL_BACKGROUND, so this initial value
	 * is never the one seen.
	 */
	public static Color BUTTON_PANEL_BACKGROUND = SystemColor.menu;
	
	/**
	 * Fallback background for the class load step and initWindowsMenuColor. The field is public
	 * and not final, so reassigning it changes both fallbacks.
	 */
	public static Color DEFAULT_WINDOWS2K_BACKGROUND = new Color(212, 208, 200);
	/**
	 * Used only by initWindowsMenuColor, when the XP theme is active and the main background is
	 * null or white.
	 */
	public static Color DEFAULT_WINDOWSXP_BACKGROUND = new Color(236, 233, 216);

	// default UI fonts
	public static Font EDITOR_FONT = new Font("Courier", Font.PLAIN, 12);
	public static Font FRAME_FONT = new Font("Helvetica", Font.PLAIN, 12);
	public static Font DIALOG_FONT = new Font("Helvetica", Font.PLAIN, 10);
	public static Font MENU_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static Font RULER_FONT = new Font("sans-serif", Font.PLAIN, 9);
	
	// menu type identifiers
	public static final int FILE_MENU = 1;
	public static final int NEW_MENU = 2;
	public static final int EXIT_MENU = 3;
	public static final int EDIT_MENU = 4;
	public static final int UNDO_MENU = 5;
	public static final int CHARACTERS_MENU = 6;
	public static final int CUT_MENU = 7;
	public static final int COPY_MENU = 8;
	public static final int PASTE_MENU = 9;
	public static final int SELECT_ALL_MENU = 10;
	public static final int SHOW_CLIPBOARD_MENU = 11;
	public static final int VIEW_MENU = 12;
	public static final int VIEW_ZOOM_MENU = 13;
	public static final int VIEW_PALETTES_TOOLBAR_MENU = 14;
	public static final int VIEW_TABBED_TOOLBAR_MENU = 15;
	public static final int VIEW_MINI_TOOLBAR_MENU = 16;
	public static final int VIEW_RULER_MENU = 17;
	public static final int VIEW_STATUSLINE_MENU = 18;
	public static final int INSERT_MENU = 19;
	public static final int LAYOUTS_MENU = 20;
	public static final int FRACTION_MENU = 21;
	public static final int SQUARE_ROOT_MENU = 22;
	public static final int RADICAL_MENU = 23;
	public static final int STYLE_CHANGE_MENU = 24;
	public static final int TEXT_MENU = 25;
	public static final int EXPRESSION_GROUP_MENU = 26;
	public static final int PARENTHESIZE_EXPRESSION_MENU = 27;
	public static final int BORDERS_STRIKETHROUGHS_MENU = 28;
	public static final int SPACELIKE_MENU = 29;
	public static final int MSPACE_MENU = 30;
	public static final int MPHANTOM_MENU = 31;
	public static final int SCRIPTS_MENU = 32;
	public static final int SUBSCRIPT_MENU = 33;
	public static final int SUPERSCRIPT_MENU = 34;
	public static final int SUB_SUPERSCRIPT_MENU = 35;
	public static final int SUBPRESCRIPT_MENU = 36;
	public static final int SUPERPRESCRIPT_MENU = 37;
	public static final int SUB_SUPERPRESCRIPT_MENU = 38;
	public static final int MULTISCRIPTS_MENU = 39;
	public static final int UNDERSCRIPT_MENU = 40;
	public static final int OVERSCRIPT_MENU = 41;
	public static final int UNDER_OVERSCRIPT_MENU = 42;
	public static final int SYMBOL_MENU = 43;
	public static final int TABLE_MENU = 44;
	public static final int ACTIONS_MENU = 45;
	public static final int TOGGLE_ACTION_MENU = 46;
	public static final int STATUSLINE_ACTION_MENU = 47;
	public static final int HIGHLIGHT_ACTION_MENU = 48;
	public static final int LINK_ACTION_MENU = 49;
	public static final int MOUSEOVER_ACTION_MENU = 50;
	public static final int NESTED_ACTIONS_MENU = 51;
	public static final int TOOLBAR_MENU = 52;
	public static final int MANAGE_PALETTES_TOOLBAR_MENU = 53;
	public static final int STANDARD_PALETTES_TOOLBAR_MENU = 54;
	public static final int MANAGE_TABBED_TOOLBAR_MENU = 55;
	public static final int SAVE_TABBED_TOOLBAR_MENU = 56;
	public static final int STANDARD_TABBED_TOOLBAR_MENU = 57;
	public static final int PROPERTIES_MENU = 58;
	public static final int FONT_PROPERTIES_MENU = 59;
	public static final int OPERATOR_PROPERTIES_MENU = 60;
	public static final int LAYOUT_PROPERTIES_MENU = 61;
	public static final int TABLE_PROPERTIES_MENU = 62;
	public static final int MSPACE_PROPERTIES_MENU = 63;
	public static final int ACTION_PROPERTIES_MENU = 64;
	public static final int COMMON_ATTRIBUTES_MENU = 65;
	public static final int BORDERS_STRIKETHROUGH_PROPERTIES_MENU = 66;
	public static final int LINEBREAK_ATTRIBUTES_MENU = 67;
	public static final int PREFERENCES_MENU = 68;
	public static final int GENERAL_EDITING_MENU = 69;
	public static final int LINE_BREAKING_MENU = 70;
	public static final int MANAGE_FONT_STYLES_MENU = 71;
	public static final int HELP_MENU = 72;
	public static final int EDITOR_HELP_MENU = 73;
	public static final int ABOUT_EDITOR_MENU = 74;
	public static final int EQUATION_NUMBER_MENU = 75;
	
	// default UI dimensions for WebEQ default UI
	public static final Dimension BUTTON_SIZE = new Dimension(75,22);

	// 	install settings with Windows UI (for Windows)
	static {
		// On Mac OS X, replace the system color with a plain color of the same RGB value.
		if (SystemInfo.OS_NAME.equals("mac os x") && (MAIN_PANEL_BACKGROUND instanceof SystemColor)) {
			// A plain Color keeps the RGB read at class load time. The instanceof test means the
			// copy is made only while the field still holds a SystemColor.
			MAIN_PANEL_BACKGROUND = new Color(MAIN_PANEL_BACKGROUND.getRed(), MAIN_PANEL_BACKGROUND.getGreen(),
									MAIN_PANEL_BACKGROUND.getBlue());
		}
	
		// Order matters. The Mac copy above is kept only if the non-XP range test below leaves the
		// field untouched.
		if (SystemInfo.isWindowsXP()) {
			MAIN_PANEL_BACKGROUND = SystemColor.control;
		} else if (SystemColor.menu.getRed() >= 170 && SystemColor.menu.getRed() <= 250) {
			if (SystemColor.menu.getGreen() >= 170 && SystemColor.menu.getGreen() <= 250) {
				if (! (SystemColor.menu.getBlue() >= 170 && SystemColor.menu.getBlue() <= 250)) {
					MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
				} 
			} else {
				MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
			}
		} else {
			MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
		}
		// This must come after every assignment above, so the button panel always starts with the
		// main panel's final color.
		BUTTON_PANEL_BACKGROUND = MAIN_PANEL_BACKGROUND;

	}// end of static code

	/**
	 * Set the background color of the main panel.
	 */
	public static void setMainPanelBackground(Color c){
		// This does not touch BUTTON_PANEL_BACKGROUND. Set both to keep them matching. A null is
		// stored as given, and initWindowsMenuColor later treats it as missing when the XP theme
		// is active.
		MAIN_PANEL_BACKGROUND = c;
	}// end of method


	/**
	 * Set the background color of the button panel.
	 */
	public static void setButtonPanelBackground(Color c){
		BUTTON_PANEL_BACKGROUND = c;
	}// end of method


	/**
	 * Set the frame font.
	 */
	public static void setFrameFont(Font f){
		FRAME_FONT = f;
	}// end of method


	/**
	 * Replaces the dialog font. A null is stored as given.
	 */
	public static void setDialogFont(Font f){
		DIALOG_FONT = f;
	}// end of method


	/**
	 * Set the menu font.
	 */
	public static void setMenuFont(Font f){
		MENU_FONT = f;
	}// end of method


	/**
	 * Pick up the Windows menu font from the 'win.menu.font' desktop property and
	 * use it as the menu font. If the property is not available, the current menu
	 * font is kept.
	 */
	public static void initWindowsMenuFont(){
		// The property is read twice. The cast assumes a Font, and any other non-null value throws
		// ClassCastException.
		if (Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font") != null) {
			MENU_FONT = (Font) Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font");
		} 
	}// end of method


	/**
	 * On Windows XP, decide the default background color for normal window frame panels.
	 *
	 * Without an active XP theme, the system menu color is used if each of its components
	 * lies between 170 and 250, otherwise the default Windows 2000 color is used. With the
	 * XP theme active, a missing or white background is replaced by the default Windows XP color.
	 */
	public static void initWindowsMenuColor() {
		if (SystemInfo.isWindowsXP()) {

			// Starts as true, so a missing property, or an exception while reading or casting it,
			// leaves the themed branch in effect.
			boolean isXPTheme = true;
			try {
				Object themeObj = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
				if (themeObj != null) {
					isXPTheme = (Boolean)themeObj;
				} 

			} catch (Exception e){}
			
			// Example: a menu color of (212, 208, 200) is kept as is. A menu color of (255, 255,
			// 255) fails on red and becomes DEFAULT_WINDOWS2K_BACKGROUND.
			if (!isXPTheme) {
				if (SystemColor.menu.getRed() >= 170 && SystemColor.menu.getRed() <= 250) {
					if (SystemColor.menu.getGreen() >= 170 && SystemColor.menu.getGreen() <= 250) {
						if (SystemColor.menu.getBlue() >= 170 && SystemColor.menu.getBlue() <= 250) {
							MAIN_PANEL_BACKGROUND = SystemColor.menu;
						} else {
							MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
						}
					} else {
						MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
					}
				} else {
					MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWS2K_BACKGROUND;
				}
				// Outside the theme, the button panel is always reset to match the main panel.
				BUTTON_PANEL_BACKGROUND = MAIN_PANEL_BACKGROUND; 
			} else if ((MAIN_PANEL_BACKGROUND == null) ||
					   (MAIN_PANEL_BACKGROUND.getRGB() == Color.white.getRGB())) {
				
				// with the XP theme active, replace a missing or white background by the XP default
				MAIN_PANEL_BACKGROUND = DEFAULT_WINDOWSXP_BACKGROUND;
				// With the theme active and a background that is neither null nor white, neither
				// field changes. The white test compares getRGB, so alpha must match too.
				BUTTON_PANEL_BACKGROUND = MAIN_PANEL_BACKGROUND;
			}
		}
	}// end of method

}// end of class
