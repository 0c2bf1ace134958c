package welmefen.app;

import java.util.Hashtable;

import welmefen.util.HelpInfo;

/**
 *
 * A simple configuration info class.
 *
 */
public class SimpleConfigurationInfo 
{
	/**
	 * Holds only entries set explicitly; all other IDs count as included.
	 */
	private boolean menuBarIncluded = false;
	private Hashtable<Integer, Boolean> menuConfig= new Hashtable<Integer, Boolean>(10);
  public SimpleConfigurationInfo(){
    // Sets a static editor type shared by every user of HelpInfo.
    HelpInfo.setEditorType(0);
  }
  public boolean getMenuBarIncluded(){return menuBarIncluded;}
	public void setMenuBarIncluded(boolean b){menuBarIncluded=b;}

	/**
	 * Unknown or never-set IDs return true, so only an explicit false hides an entry.
	 */
	public boolean getMenuEntryIncluded(int itemID) {
		// All menu entries included by default
		
		if (menuConfig.isEmpty() || !menuConfig.containsKey(itemID))
			return true;
		else
			return menuConfig.get(itemID);	
	}
	
	public void setMenuEntryIncluded(int itemID, boolean b){
		menuConfig.put(itemID, b);
	}
	
	/**
	 *
         * @deprecated
	 */
	@Deprecated
	public boolean getInsertMenuAvailable(){return getMenuEntryIncluded(19);}
	/**
	 * @deprecated
         */
	@Deprecated
	public void setInsertMenuAvailable(boolean b){setMenuEntryIncluded(19,b);}
	
  /**
   *  Sets the type of help information.
   *@param  helpType
   */
  public void setHelp(int helpType){
    // Help type is held statically in HelpInfo and applies to every instance.
    HelpInfo.setHelpType(helpType);
  }
  /**
   *  Sets the type of help information and the help file.
   *@param  helpType
   *@param  helpFile
   */
  public void setHelp(int helpType, String helpFile){
    HelpInfo.setHelpType(helpType,helpFile);
  }
}
