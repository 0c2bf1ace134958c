package welmefen.app;

import java.util.Hashtable;

import welmefen.util.HelpInfo;

/**
 *	A class used in conjunction with the Editor classes to permit
 *	applications to configure the menus and toolbars
 *	if desired.  The functions that start with "include" return true or false
 *	depending on whether the specified option
 *	will be shown or not.
 */
public class StyleConfigurationInfo
{
	/**
	 * Every option defaults to true, so a fresh configuration shows everything.
	 */
	private boolean toolbarConfig = true;
	private boolean spacebar = true;
	private boolean parenthesesStretchy = true;
	private boolean autoItalic = true;
	private boolean greekUppercase = true;
	private boolean commonFunctions = true;
	private boolean renderDDdoublestruck = true;
	private boolean stylesToolbar = true;
	private boolean windowClosingAsOK = true;
	/**
	 * Null until setDefaultStyle is called, and getDefaultStyle returns it as is.
	 */
	private String defaultStyle = null;
	private boolean fontFamily = true;
	private boolean buttons = true;

	/**
	 * Holds only explicitly set menu IDs. An absent ID means the entry is included.
	 */
	protected Hashtable< Integer, Boolean > menuConfig =
		new Hashtable< Integer, Boolean >(10);

	/**
	 * Constructs StyleConfigurationInfo and sets the help
	 * editor type to style.  This may be modified via any
	 * of the setter functions.  By default,
	 * it has everything, but the user may set
	 * any combination he chooses.
	 */
	public StyleConfigurationInfo()
	{
		// HelpInfo state is class-wide, so the most recently constructed configuration decides the
		// editor type. Subclasses overwrite this value after super().
		HelpInfo.setEditorType(1);
	}

	/**
	 * Returns whether to show the toolbar.  If true,
	 * the toolbar will be shown.
	 * @return whether to show the toolbar.
	 * @see #setIncludeToolbarOption
	 */
	public boolean includeToolbarOption()
	{
		return toolbarConfig;
	}

	/**
	 * Sets whether to show the toolbar.
	 * @param b whether to show the toolbar.  If true,
	 * the toolbar will be shown.
	 * @see #includeToolbarOption
	 */
	public void setIncludeToolbarOption(boolean b)
	{
		toolbarConfig = b;
	}

	/**
	 * Returns whether to show the spacebar button.  If true,
	 * the spacebar button will be shown.
	 * @return whether to show the spacebar.
	 * @see #setIncludeSpacebarOption
	 */
	public boolean includeSpacebarOption()
	{
		return spacebar;
	}

	/**
	 * Sets whether to show the spacebar button.
	 *
	 * @param b whether to show the spacebar.  If true,
	 * the spacebar will be shown.
	 * @see #includeSpacebarOption
	 */
	public void setIncludeSpacebarOption(boolean b)
	{
		spacebar = b;
	}

	/**
	 * Returns whether to include the option for matching stretchy parentheses.
	 * Defaults to true.
	 * @return whether to include the option for stretchy parentheses.
	 * @see #setIncludeParenthesesStretchyOption
	 */
	public boolean includeParenthesesStretchyOption()
	{
		return parenthesesStretchy;
	}

	/**
	 * Sets whether to include the option for matching stretchy parentheses.
	 * Defaults to true.
	 * @param b whether to include the option for stretchy parentheses.
	 * @see #includeParenthesesStretchyOption
	 */
	public void setIncludeParenthesesStretchyOption(boolean b)
	{
		parenthesesStretchy = b;
	}

	/**
	 * Returns whether to include the option for automatic italics.
	 * Defaults to true.
	 * @return whether to include the option for automatic italics.
	 * @see #setIncludeAutoItalicOption
	 */
	public boolean includeAutoItalicOption()
	{
		return autoItalic;
	}

	/**
	 * Sets whether to include the option for automatic italics.
	 * Defaults to true.
	 * @param b whether to include the option for automatic italics.
	 * @see #includeAutoItalicOption
	 */
	public void setIncludeAutoItalicOption(boolean b)
	{
		autoItalic = b;
	}

	/**
	 * Returns whether to include the option for auto-cap Greek.
	 * Defaults to true.
	 * @return whether to include the option for auto-cap Greek.
	 * @see #setIncludeGreekUppercaseOption
	 */
	public boolean includeGreekUppercaseOption()
	{
		return greekUppercase;
	}

	/**
	 * Sets whether to include the option for auto-cap Greek.
	 * Defaults to true.
	 * @param b whether to include the option for auto-cap Greek.
	 * @see #includeGreekUppercaseOption
	 */
	public void setIncludeGreekUppercaseOption(boolean b)
	{
		greekUppercase = b;
	}

	/**
	 * Returns whether to show the option for automatic handling of
	 * common functions.  Defaults to true.
	 * @return whether to show the option for common functions.
	 * @see #setIncludeCommonFunctionsOption
	 */
	public boolean includeCommonFunctionsOption()
	{
		return commonFunctions;
	}

	/**
	 * Sets whether to show the option for automatic handling of
	 * common functions.  Defaults to true.
	 * @param b whether to show the option for common functions.
	 * @see #includeCommonFunctionsOption
	 */
	public void setIncludeCommonFunctionsOption(boolean b)
	{
		commonFunctions = b;
	}

	/**
	 * Returns whether to show the option for rendering doublestruck D's differently.
	 * Defaults to true.
	 * @return whether to show the option for rendering doublestruck D's.
	 * @see #setIncludeRenderDDDoublestruckOption
	 */
	public boolean includeRenderDDDoublestruckOption()
	{
		return renderDDdoublestruck;
	}

	/**
	 * Sets whether to show the option for rendering doublestruck D's differently.
	 * Defaults to true.
	 * @param b whether to show the option for rendering doublestruck D's.
	 * @see #includeRenderDDDoublestruckOption
	 */
	public void setIncludeRenderDDDoublestruckOption(boolean b)
	{
		renderDDdoublestruck = b;
	}

	/**
	 * Returns whether to display the option for changing the
	 * font family.
	 * @return whether to display the option for changing the
	 * font family.
	 * @see #setFontFamilyOption
	 */
	public boolean includeFontFamilyOption()
	{
		return fontFamily;
	}

	/**
	 * Sets whether to display the option for changing the
	 * font family.
	 * @param b whether to display the option for changing the
	 * font family.
	 * @see #includeFontFamilyOption
	 */
	public void setFontFamilyOption(boolean b)
	{
		fontFamily = b;
	}

	/**
	 * Returns whether to show the buttons (Cancel and OK) on the editor.
	 * @return true if buttons are to be shown.
	 * @see #setIncludeButtons(boolean)
	 */
	public boolean includeButtons()
	{
		return buttons;
	}

	/**
	 * Sets whether to show the buttons (Cancel and OK) on the editor.
	 */
	public void setIncludeButtons(boolean b)
	{
		buttons = b;
	}

	/**
	 * Returns whether to show the "General Preferences" option
	 * in the edit menu. By default, this is set to true.
	 * 
	 * @return Whether to show the "General Preferences" option
	 * in the edit menu.
	 * 
	 * @deprecated Use getMenuEntryIncluded with the menu ID 69
	 * 
	 * @see #setIncludeGeneralEditPref
	 */
	@Deprecated
	public boolean includeGeneralEditPref()
	{
		// Reads the same table entry as getMenuEntryIncluded(69), so both stay in step.
		return getMenuEntryIncluded( 69 );
	}
	
	/**
	 * Sets whether to show the "General Preferences" option
	 * in the edit menu. By default, this is set to true.
	 * 
	 * @param b - Whether to show the "General Preferences" option
	 * in the edit menu.
	 * 
	 * @deprecated Use setMenuEntryIncluded with the menu ID 69
	 * 
	 * @see #includeGeneralEditPref
	 */
	@Deprecated
	public void setIncludeGeneralEditPref( boolean b )
	{
		// Writes the same entry that setMenuEntryIncluded(69, b) writes.
		setMenuEntryIncluded( 69, b );
	}

	/**
	 * Returns whether to show the "Line Break Preferences" option
	 * in the edit menu. By default, this is set to true.
	 * 
	 * @return Whether to show the "Line Break Preferences" option
	 * in the edit menu.
	 * 
	 * @deprecated Use getMenuEntryIncluded with the menu ID 70
	 * 
	 * @see #setIncludeLineBreakPref
	 */
	@Deprecated
	public boolean includeLineBreakPref()
	{
		// Reads the same table entry as getMenuEntryIncluded(70).
		return getMenuEntryIncluded( 70 );
	}
	
	/**
	 * Sets whether to show the "Line Break Preferences" option
	 * in the edit menu. By default, this is set to true.
	 * 
	 * @param b - Whether to show the "Line Break Preferences" option
	 * in the edit menu.
	 * 
	 * @deprecated Use setMenuEntryIncluded with the menu ID 70
	 * 
	 * @see #includeLineBreakPref
	 */
	@Deprecated
	public void setIncludeLineBreakPref( boolean b )
	{
		// Writes the same entry that setMenuEntryIncluded(70, b) writes.
		setMenuEntryIncluded( 70, b );
	}

	/**
	 * Sets the help to display.  If the
	 * help type requires that a URL site and
	 * page be provided, this will come from the
	 * HelpInfo found in the utils package.
	 * @param type the type of help to display, such as
	 *             {@link welmefen.util.HelpInfo#EXTERNAL_BROWSER}
	 *              or {@link welmefen.util.HelpInfo#NO_HELP}.
	 */
	public void setHelp(int type)
	{
		// Help settings live in HelpInfo, not in this object, so they apply wherever HelpInfo is
		// read.
		HelpInfo.setHelpType(type);
	}



	/**
	 * Sets the help to display.  If the
	 * help type requires that a URL site and
	 * page be provided, this will come from the
	 * HelpInfo found in the utils package.
	 * @param type the type of help to display, such as
	 *             {@link welmefen.util.HelpInfo#EXTERNAL_BROWSER}
	 *              or {@link welmefen.util.HelpInfo#NO_HELP}.
	 * @param url ignored if an acceptable VALID help type
	 *        is provided.  If a VALID help type is
	 *        provided but it requires a site and/or page,
	 *        then the url should be provided here.
	 *        The format of the url is handled as follows.
	 *        If the string is of the format
	 *        "http://www.vendor.example/Help.htm",
	 *        this will be brought up in  the browser
	 *        defined by the operating system. Otherwise,
	 *        the string will be used to attempt to
	 *        load a URL from the local machine.
	 */
	public void setHelp(int type, String url)
	{
		// The url is forwarded unchanged. Whether it is used depends on the help type.
		HelpInfo.setHelpType(type,url);
	}


	/**
	 * Returns whether to include the styles toolbar.
	 */
	public boolean includeStylesToolbar()
	{
		return stylesToolbar;
	}

	/**
	 * Sets whether to include the styles toolbar.
	 */
	public void setIncludeStylesToolbar( boolean stylesToolbar )
	{
		this.stylesToolbar = stylesToolbar;
	}

	/** Determines whether when the end user
	 * clicks on X to close the window, it will be treated exactly as
	 *  if the end user clicked on OK.  Defaults to true.
	 * @return whether to treat window closing as OK.
	 */
	public boolean treatWindowClosingAsOK()
	{
		return windowClosingAsOK;
	}


	/** Determines whether when the end user
	 * clicks on X to close the window, it will be treated exactly as
	 *  if the end user clicked on OK.  Defaults to true.
	 * @param windowClosingAsOK whether to treat clicking on X as clicking on OK.
	 */
	public void setTreatWindowClosingAsOK( boolean windowClosingAsOK)
	{
		this.windowClosingAsOK = windowClosingAsOK;
	}

	/**
	 * Sets the default style to be used.  This refers to
	 * style settings, i.e., color, size, style, etc. not
	 * structural style.
	 */
	public void setDefaultStyle( String style )
	{
		defaultStyle = style;
	}

	/**
	 * Gets the default style to be used.
	 */
	public String getDefaultStyle()
	{
		return defaultStyle;
	}


	/**
	  * Returns whether to display the
	  * particular menu item in the menus or not.
	  * @param menu_id The ID for the menu entry.
	  * @return Whether to display the
	  * particular menu item in the menus or not.
	  * Entries that were never set are included.
	  */
	public boolean getMenuEntryIncluded(int menu_id)
	{
		// An empty table or an unknown ID both yield true. For example, after
		// setMenuEntryIncluded(70, false), ID 70 gives false and ID 69 still gives true.
		if (!menuConfig.isEmpty())
		{
			if (menuConfig.containsKey(menu_id))
			{
				// Stored values are never null, because put only ever receives a primitive
				// boolean, so unboxing here cannot fail.
				return menuConfig.get(menu_id);
			}
			else return true;
		}
		else return true;
	}

	/**
	  * Set to true to include the particular menu item in the
	  * menus, false to exclude them.
	  * @param menu_id The ID for the menu entry.
	  * @param include true to include the particular menu item in the
	  * menus, false to exclude them. Defaults to true.
	  */
	public void setMenuEntryIncluded( int menu_id, boolean include )
	{
		// A later call for the same ID replaces the earlier value.
		menuConfig.put(menu_id, include);
	}



}
