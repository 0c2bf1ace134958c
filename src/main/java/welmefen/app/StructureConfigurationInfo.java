package welmefen.app;

import welmefen.util.HelpInfo;

/**
 *	The configuration class for the Editor that can only handle
 *	structure and no styling.  By default, everything is included;
 *	this can be changed by explicitly setting the
 *	configuration flags.
 */
public class StructureConfigurationInfo extends StyleConfigurationInfo
{
	/**
	 * Both options default to true, so everything is shown until a setter turns it off.
	 */
	private boolean ruler = true;
	private boolean includeNonMMLUI = true;
	
  /**
   * Constructs StructureConfigurationInfo and sets the help
   * editor type to structure.  By default,
   * it has everything, but the user may set
   * any combination he chooses.
   */
	public StructureConfigurationInfo()
	{
		super();
		// super() has already set the editor type to 1. This must come after it so the structure
		// type wins.
		HelpInfo.setEditorType(2);
	}

  /**
   * Returns whether to show the toolbar.  Always false
   * for this configuration.
   * @return whether to show the toolbar.
   * @see #setIncludeToolbarOption
   */
	public boolean includeToolbarOption()
	{
		// Always false, so setIncludeToolbarOption has no effect on what this returns.
		return false;
	}

  /**
   * Returns whether to show a ruler below the editor area.
   * @return whether to show a ruler below the editor area.  If true,
   * the ruler will be shown.
   * @see #setIncludeRulerOption
   */
	public boolean includeRulerOption()
	{
  	return ruler;
	}
	
  /**
   * Sets whether to show a ruler below the editor area.
   * @param use whether to show a ruler below the editor area.  If true,
   * the ruler will be shown.
   * @see #includeRulerOption
   */
	public void setIncludeRulerOption(boolean use)
	{
		ruler=use;
	}
	
	/**
	 * Help type is stored in HelpInfo, not in this object, so it applies wherever HelpInfo is
	 * read.
	 */
	public void setHelp(int type)
	{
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
   *        this will be brought up in the browser
   *        defined by the operating system. Otherwise,
   *        the string will be used to attempt to
   *        load a URL from the local machine.
   */
	public void setHelp(int type, String url)
	{
		// The url is passed through to HelpInfo unchanged.
		HelpInfo.setHelpType(type,url);
	}

  /**
   * Returns whether to show the UI for <code>nonMath</code>.
   * @return whether to show the UI for <code>nonMath</code>.
   * @see #setIncludeNonMMLOption
   */
	public boolean includeNonMMLOption()
	{
		return includeNonMMLUI;
	}
	
  /**
   * Sets whether to show the UI for <code>nonMath</code>.
   * @param use Whether to show the UI for <code>nonMath</code>.
   * @see #includeNonMMLOption
   */
	public void setIncludeNonMMLOption(boolean use)
	{
		includeNonMMLUI=use;
	}	
	
}
