package welmefen.app;

import welmefen.editor.SimpleEditorJMenu;
import welmefen.util.HelpInfo;

/**
 *	This class extends <code>EditorPanel</code> for 
 *	the Simple WebEq Editor.
 */
public class SimpleEditorPanel extends EditorPanel
{
	/**
	 * Both parent names start empty, so the first updateMenu call passes two equal names.
	 */
	private static final long serialVersionUID = 1L;
	private SimpleConfigurationInfo configInfo;
	private SimpleEditorJMenu editor_menu;
	
	String current_parent = "";
	String prev_parent = "";

	/**
	 * Creates an EditorPanel with a default configuration scheme.  
	 */
	public SimpleEditorPanel()
	{
		super();
	}

	/**
	 * Creates an EditorPanel using an 
	 * EditorApplet or EditorBean as a handler
	 * that provides a bridge to its parent.
	 * @param hl EditorApplet or EditorBean
	 */
	public SimpleEditorPanel(Handler hl)
	{
		super(hl);
	}

	/**
	 * Creates an EditorPanel using an 
	 * EditorApplet or EditorBean as a handler
	 * that provides a bridge to its parent, and a
	 * SimpleConfigurationInfo that specifies
	 * the configuration to be used.
	 * @param hl EditorApplet or EditorBean
	 * @param config The SimpleConfigurationInfo specifying what
	 *               to display by default and what to allow the
	 *               end user to configure.
	 */
	public SimpleEditorPanel(Handler hl, SimpleConfigurationInfo config)
	{
		super(hl);
		configInfo = config;
	}

	/**
	 * Returns the SimpleConfigurationInfo associated with
	 * this editor.
	 * @return the SimpleConfigurationInfo associated with
	 * this editor.
	 * @see    SimpleConfigurationInfo
	 */
	public SimpleConfigurationInfo getSimpleConfigInfo()
	{
		// Lazily builds a default configuration when none was given, so this never returns null.
		if (configInfo == null)
			configInfo = new SimpleConfigurationInfo();
		return configInfo;
	}


	/**
	 * Sets the menu used for editing functionality.
	 * @param iejm the SimpleEditorJMenu associated with this
	 *             panel.
	 */
	public void setEditorMenu(SimpleEditorJMenu iejm)
	{
		editor_menu = iejm;
	}

	/**
	 * Returns the menu used for this editor.
	 * @return Returns the menu used for this editor, or null
	 *         if none has been set.
	 */
	public SimpleEditorJMenu getEditorMenu()
	{
		return editor_menu;
	}

	/**
	 * Disables the undo commands.
	 */
	public void disableUndoMenu()
	{
		super.disableUndoMenu();
		// The panel's own state changes first; the editor menu is mirrored only when one has been
		// set.
		if (editor_menu!=null)
			editor_menu.disableUndoMenu();
	}

	/**
	 * Enables the undo commands.
	 */
	public void enableUndoMenu()
	{
		super.enableUndoMenu();
		if (editor_menu!=null)
			editor_menu.enableUndoMenu();
	}

	/**
	 * Disables the paste commands.
	 */
	public void disablePasteMenu()
	{
		super.disablePasteMenu();
		if (editor_menu!=null)
			editor_menu.disablePasteMenu();
	}

	/**
	 * Enables the paste commands.
	 */
	public void enablePasteMenu()
	{
		super.enablePasteMenu();
		if (editor_menu!=null)
			editor_menu.enablePasteMenu();
	}

	/**
	 * Disables all commands of the editor menu.
	 */
	public void disableAllMenus()
	{
		// Only the editor menu is touched here, not the superclass's menus.
		if (editor_menu!=null)
			editor_menu.disableAllMenus();
	}

	/**
	 * Enables all commands of the editor menu.
	 */
	public void enableAllMenus()
	{
		if (editor_menu!=null)
			editor_menu.enableAllMenus();
	}

	/**
	 * Update enabled/disabled state of menu items based on
	 * what is or is not selected and what is at the cursor.
	 */
	public void updateMenu()
	{
		super.updateMenu();
		if (editor_menu!=null)
		{
			// Cut and copy follow the selection alone; the other items are left to
			// super.updateMenu and editor_menu.update.
			if (!eq.haveSelection)
			{
				editor_menu.disableCutMenu();
				editor_menu.disableCopyMenu();
			}
			else
			{
				editor_menu.enableCutMenu();
				editor_menu.enableCopyMenu();
			}

			// prev_parent must take the old value before current_parent is overwritten. At the top
			// of the equation current_parent is left as it was, so update receives two equal
			// names.
			prev_parent = current_parent;
			if (!eq.isAtTop())
				current_parent = eq.getECursor().getBox().getParent().getClass().getName();
			editor_menu.update(current_parent,prev_parent);
		}
	}

	/**
	 * Reinitializes the editor so it can start
	 * from a new, empty equation.
	 */
	public void eqNew()
	{
		// Clears the clipboard and state before the equation is emptied.
		resetClipboard();
		resetState();
		clearCurrentEquation();
	}

	/**
	 * Destroys the cursor and closes the editor window.
	 */
	public void eqQuit()
	{
		// The cursor is destroyed before the window it draws into is disposed.
		eq.getECursor().destroy();
		window.dispose();
	}

	/**
	 *	Sets the help set of the simple editor and returns the help ID
	 *  for the simple menu.
	 *
	 *	@return The help ID for the simple menu.
	 */
	protected String getMainJavaHelpID() {
		// Calling this also replaces the help set held by HelpInfo, as a side effect.
		HelpInfo.setJavaHelpSet("javahelp/simple/MathFlow Simple Editor.hs");
		return "O8327";
	}

}
