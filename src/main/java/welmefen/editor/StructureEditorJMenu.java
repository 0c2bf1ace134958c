/*
 * Builds the structure editor's menu bar on top of StyleEditorJMenu by adding a Toolbar menu, with
 * palette and tabbed submenus, and a View menu with zoom and display toggles. Each entry appears
 * only when the configuration info reports its numbered entry as included. initMenu builds these
 * menus after the superclass's menus and inserts them at positions taken from the properties and
 * insert menus. actionPerformed offers each event first to the toolbar handler, then to the view
 * handler, and otherwise to the superclass. The selected* fields track which check items are on,
 * and the update methods resynchronise them from the editor panel; predefined toolbars map between
 * shown names and internal labels through parallel arrays, while custom toolbars show their label
 * as the name.
 */
package welmefen.editor;

import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import welmefen.app.StructureConfigurationInfo;
import welmefen.app.StructureEditorPanel;
import welmefen.resources.Messages;

public class StructureEditorJMenu
  extends StyleEditorJMenu
{
  /**
   * Kept with its StructureEditorPanel type so the toolbar, zoom and view setters can be called;
   * the same object is also handed to the superclass constructor.
   */
  private StructureEditorPanel eEditorPanel;
  /**
   * Fetched once at construction; every builder, update and handler below checks entries against
   * it before touching its menu.
   */
  private StructureConfigurationInfo configInfo;
  
  protected JMenu viewMenu = new JMenu(Messages.getString("View"));

  /* zoom menu */
  protected JMenu zoomMenu = new JMenu(Messages.getString("Zoom"));
  /**
   * Currently checked zoom item; it stays null until updateZoomMenu or a zoom click first assigns
   * it.
   */
  protected JCheckBoxMenuItem selectedZoomMenu;
  
  /* toolbar menu */
  protected JMenu toolbarMenu = new JMenu(Messages.getString("Toolbar"));
  protected JMenu palToolbarMenu = new JMenu(Messages.getString("Palettes Toolbar"));
  protected JMenu tabToolbarMenu = new JMenu(Messages.getString("Tabbed Toolbar"));
  /**
   * Selected palette and tabbed toolbar items, used to uncheck the previous choice so each submenu
   * shows at most one checked toolbar.
   */
  protected JCheckBoxMenuItem selectedPalToolbarMenu;
  protected JCheckBoxMenuItem selectedTabToolbarMenu;
  /**
   * Whether the custom section, with its leading separator, exists; the add methods use it to
   * insert that separator only once.
   */
  protected boolean hasCustomPalToolbar;
  protected boolean hasCustomTabToolbar;
  /**
   * Item index where the custom section begins, which is the slot its separator occupies; recorded
   * before custom items are added, so removal searches start here.
   */
  protected int customPalMenuStart;
  protected int customTabMenuStart;
  
  /* predefined pal toolbar */
  protected String PREDEFINED_PAL_TOOLBAR_NAMES[];
  /**
   * Parallel to the names array: label i belongs to name i, and the conversion methods rely on
   * both arrays having the same length.
   */
  protected String PREDEFINED_PAL_TOOLBAR_LABELS[];
  
  protected String PREDEFINED_TAB_TOOLBAR_NAMES[];
  protected String PREDEFINED_TAB_TOOLBAR_LABELS[];
  

  /**
   * The three constructors differ only in owner type; each caches the panel and its configuration
   * after the superclass is built.
   */
  public StructureEditorJMenu(JFrame owner, StructureEditorPanel editorPanel) 
  {
    super(owner, editorPanel);

    this.eEditorPanel = editorPanel;
    this.configInfo = editorPanel.getStructureConfigInfo();
  }

  public StructureEditorJMenu(JDialog owner, StructureEditorPanel editorPanel) 
  {
    super(owner, editorPanel);

    this.eEditorPanel = editorPanel;
    this.configInfo = editorPanel.getStructureConfigInfo();
  }

  public StructureEditorJMenu(JApplet owner, StructureEditorPanel editorPanel) 
  {
    super(owner, editorPanel);

    this.eEditorPanel = editorPanel;
    this.configInfo = editorPanel.getStructureConfigInfo();
  }


  /**
   * Initialize the menu.
   */
  public void initMenu(Font font) 
  {
    // The base menus must exist first, because the indexes below are looked up from propertiesMenu
    // and insertMenu.
    super.initMenu(font);

    int index = 0;
    
    /* Toolbar Menu */
    if (configInfo.getMenuEntryIncluded(52)) {
      // getComponentIndex yields -1 when the properties menu is not in the bar, so the clamp puts
      // the toolbar menu at position 3 in that case.
      index = menubar.getComponentIndex(propertiesMenu);
      if (index < 3)
        index = 3;
      makeToolbarMenu(font);
      toolbarMenu.setMnemonic(KeyEvent.VK_T);

      // Inserting at the found index places the toolbar menu just before the properties menu and
      // shifts that menu one place right.
      menubar.add(toolbarMenu, index);
    }
    
    /* View Menu */
    if (configInfo.getMenuEntryIncluded(12)) {
      // Looked up after the toolbar insertion, so the index already reflects that shift; the view
      // menu lands before the insert menu, or at position 2 if it is absent.
      index = menubar.getComponentIndex(insertMenu);
      if (index < 2)
        index = 2;
      makeViewMenu(font);
      viewMenu.setMnemonic(KeyEvent.VK_V);
      
      menubar.add(viewMenu, index);
    }
  }
  
  /**
   * This method makes and initializes the main toolbar menu.
   */
  protected void makeToolbarMenu(Font font)
  {
    // The name and label arrays must be filled before the predefined loops below and before any
    // name-label conversion.
    initPredefinedPalToolbar();
    initPredefinedTabToolbar();

    setupTopMenu(toolbarMenu, font);
    
    /* Palettes toolbar menu */
    setupTopMenu(palToolbarMenu, font);

    /* Tabbed toolbar menu */
    setupTopMenu(tabToolbarMenu, font);
    
    toolbarMenu.add(palToolbarMenu);
    toolbarMenu.add(tabToolbarMenu);
    
    
    /*
     ** Setup Pal toolbar menu
     */
    if (configInfo.getMenuEntryIncluded(53)) {
      JMenuItem m = new JMenuItem(Messages.getString("Manage Custom Toolbar..."));
      m.setActionCommand("220");
      palToolbarMenu.add(m);

      palToolbarMenu.addSeparator();
    }
  
    if (configInfo.getMenuEntryIncluded(54)) {
      /* predefined pal toolbar */
      for (int i = 0; i < PREDEFINED_PAL_TOOLBAR_NAMES.length; i++) {
        palToolbarMenu.add(new JCheckBoxMenuItem(PREDEFINED_PAL_TOOLBAR_NAMES[i]));
      }
    }
    
    // Counted after the fixed and predefined items; for example, a manage item, its separator and
    // one predefined item give 3, so the custom separator sits at 3 and custom items start at 4.
    customPalMenuStart = palToolbarMenu.getItemCount();
    
    /* custom pal toolbar */
    Vector<String> labels = eEditorPanel.getPalToolbarLabels();
    if (labels.size() > 0) {
      palToolbarMenu.addSeparator();
      for (int i = 0; i < labels.size(); i++) {
        String name = labels.elementAt(i);
        palToolbarMenu.add(new JCheckBoxMenuItem(name));
      }
      
      hasCustomPalToolbar = true;
    }
    

    /*
     ** Setup tabbed toolbar menu
     */
    if (configInfo.getMenuEntryIncluded(55)) {
      JMenuItem m = new JMenuItem(Messages.getString("Manage Custom Toolbar..."));
      m.setActionCommand("221");
      tabToolbarMenu.add(m);
    }
    
    if (configInfo.getMenuEntryIncluded(56)) {
      JMenuItem m = new JMenuItem(Messages.getString("Save Current Toolbar As..."));
      m.setActionCommand("222");
      tabToolbarMenu.add(m);
    }
    
    // The separator is added only when a manage or save item exists, so the predefined list is
    // never preceded by a bare separator.
    if (tabToolbarMenu.getMenuComponentCount() > 0)
      tabToolbarMenu.addSeparator();
    
    if (configInfo.getMenuEntryIncluded(57)) {
      /* predefined tab toolbar */
      for (int i = 0; i < PREDEFINED_TAB_TOOLBAR_NAMES.length; i++) {
        tabToolbarMenu.add(new JCheckBoxMenuItem(PREDEFINED_TAB_TOOLBAR_NAMES[i]));
      }
    }
    
    customTabMenuStart = tabToolbarMenu.getItemCount();
    
    /* custom tab toolbar */
    labels = eEditorPanel.getTabToolbarLabels();
    if (labels.size() > 0) {
      tabToolbarMenu.addSeparator();
      for (int i = 0; i < labels.size(); i++) {
        String name = labels.elementAt(i);
        tabToolbarMenu.add(new JCheckBoxMenuItem(name));
      }
      
      hasCustomTabToolbar = true;
    }
    
    // Applied once every item, custom ones included, is in place, with the full item count of each
    // submenu.
    setupSubMenu(palToolbarMenu, font, palToolbarMenu.getItemCount());
    setupSubMenu(tabToolbarMenu, font, tabToolbarMenu.getItemCount());
    
    /* update the status of the menu */
    updateToolbarMenu();
  }

  /**
   * This method makes and initializes the preferences menu.
   */
  protected void makePreferenceMenu(Font font) 
  {
    // Overrides the preferences menu so that each of the three items is added only when its
    // configuration entry is included.
    setupTopMenu(preferencesMenu, font);

    /* editing preference */
	if (configInfo.getMenuEntryIncluded(69)) {
    	JMenuItem m = new JMenuItem(Messages.getString("General Editing..."));
    	m.setActionCommand("157");
    	m.setMnemonic(KeyEvent.VK_G);
    	preferencesMenu.add(m);
	}
	  
	if (configInfo.getMenuEntryIncluded(70)) {
	    /* lineBreaking preference */
	    JMenuItem m = new JMenuItem(Messages.getString("Line Breaking..."));
	    m.setActionCommand("166");
	    m.setMnemonic(KeyEvent.VK_L);
	    preferencesMenu.add(m);
	}
	
	if (configInfo.getMenuEntryIncluded(71)) {
	    /* manage styles panel */
	    JMenuItem m = new JMenuItem(Messages.getString("Manage Font Styles..."));
	    m.setActionCommand("163");
	    m.setMnemonic(KeyEvent.VK_M);
	    preferencesMenu.add(m);
	}
    
	// Run after all optional items, so the count covers only the items that were actually added.
	setupSubMenu(preferencesMenu, font, preferencesMenu.getItemCount());
  }
  
  /**
   * This method makes and initializes view menu.
   */
  protected void makeViewMenu(Font font)
  {
    setupTopMenu(viewMenu, font);
    
    /* zoom menu */
	if (configInfo.getMenuEntryIncluded(13)) {
	    zoomMenu.setMnemonic(KeyEvent.VK_Z);
	    
	    setupTopMenu(zoomMenu, font);
    
	    // One check item per zoom table entry; its action command holds the entry's index, which
	    // processViewMenu parses back.
	    int zoomTable[] = eEditorPanel.getZoomTable();
	    int keyCode = KeyEvent.VK_1;
	    for (int i = 0; i < zoomTable.length; i++) {
	      JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(zoomTable[i] + "%");
	      cmi.setActionCommand("zoom:" + i);
	      // Accelerators run Ctrl+1, Ctrl+2 and so on in table order, because the key code is
	      // incremented once per entry.
	      cmi.setAccelerator(KeyStroke.getKeyStroke(keyCode, Event.CTRL_MASK));
	      zoomMenu.add(cmi);

	      keyCode ++;
	    }
	    
	    setupSubMenu(zoomMenu, font, zoomMenu.getItemCount());
    
	    viewMenu.add(zoomMenu);
	    // The separator is added only together with the zoom submenu, so it always sits between
	    // zoom and the display toggles.
	    viewMenu.addSeparator();
	}
	
	if (configInfo.getMenuEntryIncluded(14)) {
	    JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(Messages.getString("Palettes Toolbar"));
	    // The action command is a fixed English string rather than the localized label, so
	    // processViewMenu and updateViewMenu match it in any language.
	    cmi.setActionCommand("Palettes Toolbar");
	    cmi.setMnemonic(KeyEvent.VK_P);
	    viewMenu.add(cmi);
	}

	if (configInfo.getMenuEntryIncluded(15)) {
	    JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(Messages.getString("Tabbed Toolbar"));
	    cmi.setActionCommand("Tabbed Toolbar");
	    cmi.setMnemonic(KeyEvent.VK_T);
	    viewMenu.add(cmi);
	}
	
	if (configInfo.getMenuEntryIncluded(16)) {
	    JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(Messages.getString("Mini Toolbar"));
	    cmi.setActionCommand("Mini Toolbar");
	    cmi.setMnemonic(KeyEvent.VK_M);
	    viewMenu.add(cmi);
	}

	if (configInfo.getMenuEntryIncluded(17)) {
	    JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(Messages.getString("Ruler"));
	    cmi.setActionCommand("Ruler");
	    cmi.setMnemonic(KeyEvent.VK_R);
	    viewMenu.add(cmi);
	}

	if (configInfo.getMenuEntryIncluded(18)) {
	    JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(Messages.getString("Statusline"));
	    cmi.setActionCommand("Statusline");
	    cmi.setMnemonic(KeyEvent.VK_S);
	    viewMenu.add(cmi);
	}

    setupSubMenu(viewMenu, font, viewMenu.getItemCount());
    
    // Sets each new check item to the panel's current state right after the items are created.
    updateViewMenu();
  }
  
  
  /**
   * An implementation of the <code>ActionListener</code> interface.
   */
  public void actionPerformed(ActionEvent e) 
  {
    // The toolbar handler is tried first, then the view handler; whichever returns true consumes
    // the event, and anything else goes to the superclass.
    boolean done = processToolbarMenu(e);
    if (done)
      return;
    
    done = processViewMenu(e);
    if (done)
      return;
    
    super.actionPerformed(e);
  }


  /** 
   * Update the toolbar menu selection status.
   */
  public void updateToolbarMenu()
  {
	  if (configInfo.getMenuEntryIncluded(52)) {
	    updatePalToolbarMenu();
	    updateTabToolbarMenu();
	  }
  }
  
  /** 
   * Update the pal toolbar menu selection status.
   */
  public void updatePalToolbarMenu()
  {
    // The predefined label maps to its localized name; a custom label passes through unchanged.
    String label = eEditorPanel.getPalToolbarLabel();
    String name = palToolbarLabelToName(label);
    
    // The old item is unchecked before the lookup, so if no item matches the name, none is left
    // checked.
    JCheckBoxMenuItem oldSelected = selectedPalToolbarMenu;
    if (oldSelected != null)
      oldSelected.setState(false);

    selectedPalToolbarMenu = (JCheckBoxMenuItem) getNamedMenuItem(palToolbarMenu, name);
    
    if (selectedPalToolbarMenu != null) {
      selectedPalToolbarMenu.setState(true);
    }
  }
  
  
  /** 
   * Update the tab toolbar menu selection status.
   */
  public void updateTabToolbarMenu()
  {
    String label = eEditorPanel.getTabToolbarLabel();
    String name = tabToolbarLabelToName(label);
    
    JCheckBoxMenuItem oldSelected = selectedTabToolbarMenu;
    if (oldSelected != null)
      oldSelected.setState(false);

    selectedTabToolbarMenu = (JCheckBoxMenuItem) getNamedMenuItem(tabToolbarMenu, name);
    
    if (selectedTabToolbarMenu != null) {
      selectedTabToolbarMenu.setState(true);
    }
  }
  
  
  /** 
   * Add a pal toolbar to the menu.
   */
  public void addPalToolbarMenu(String name, int position)
  {
	  if (!configInfo.getMenuEntryIncluded(52))
		  return;
	  
    // Only the first custom toolbar adds a separator, which opens the custom section.
    if (!hasCustomPalToolbar) {
      // add an separator
      palToolbarMenu.addSeparator();
    }
    
    // A negative position means append at the end.
    if (position < 0)
      position = palToolbarMenu.getItemCount();
    
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name);
    // New items copy the menu bar font and register this menu as listener, so clicks reach
    // processToolbarMenu.
    mi.setFont(menubar.getFont());
    mi.addActionListener(this);
    palToolbarMenu.insert(mi, position);
    
    hasCustomPalToolbar = true;
  }
  
  /** 
   * Remove a pal toolbar from the menu.
   */
  public int removePalToolbarMenu(String name)
  {
	  // Returns -1 when the toolbar menu is excluded or no custom item has that text; otherwise
	  // returns the index the removed item held.
	  if (!configInfo.getMenuEntryIncluded(52))
		  return -1;
	  
    // search for the menu name
    int i = customPalMenuStart;
    int position = -1;

    for (; i < palToolbarMenu.getItemCount(); i++) {
      JMenuItem mi = palToolbarMenu.getItem(i);
      if (mi != null && mi.getText().equals(name)) {
        palToolbarMenu.remove(mi);
        position = i;
        break;
      }
    }
    
    //remove the separator if no other toolbar
    Vector<String> labels = eEditorPanel.getPalToolbarLabels();
    if (labels.size() == 0) {
      palToolbarMenu.remove(customPalMenuStart);
      hasCustomPalToolbar = false;
    }
    
    return position;
  }

  
  /** 
   * Add a tab toolbar to the menu.
   */
  public void addTabToolbarMenu(String name, int position)
  {
	  if (!configInfo.getMenuEntryIncluded(52))
		  return;
	  
    if (!hasCustomTabToolbar) {
      // add an separator
      tabToolbarMenu.addSeparator();
    }
    
    if (position < 0)
      position = tabToolbarMenu.getItemCount();
    
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name);
    mi.setFont(menubar.getFont());
    mi.addActionListener(this);
    tabToolbarMenu.insert(mi, position);
    
    hasCustomTabToolbar = true;
  }
  
  /** 
   * Remove a tab toolbar from the menu.
   */
  public int removeTabToolbarMenu(String name)
  {
	  if (!configInfo.getMenuEntryIncluded(52))
		  return -1;
	  
    // search for the menu name
    int i = customTabMenuStart;
    int position = -1;

    for (; i < tabToolbarMenu.getItemCount(); i++) {
      JMenuItem mi = tabToolbarMenu.getItem(i);
      if (mi != null && mi.getText().equals(name)) {
        tabToolbarMenu.remove(mi);
        position = i;
        break;
      }
    }
    
    //remove the separator if no other toolbar
    Vector<String> labels = eEditorPanel.getTabToolbarLabels();
    if (labels.size() == 0) {
      tabToolbarMenu.remove(customTabMenuStart);
      hasCustomTabToolbar = false;
    }
    
    return position;
  }


  /**
   * This method process the command generated by the tool bar menu.
   */
  protected boolean processToolbarMenu(ActionEvent e)
  {
	  if (!configInfo.getMenuEntryIncluded(52))
		  return false;
	  
    // Only check items somewhere under the toolbar menu are handled; other sources return false
    // and fall through.
    if ((e.getSource() instanceof JCheckBoxMenuItem) && 
    		toolbarMenu.isMenuComponent((Component) e.getSource())) {
      
      JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
      boolean toolbarConfigPassed = false;

      if (palToolbarMenu.isMenuComponent(source)) {
        String label = palToolbarNameToLabel(source.getText());
        
        // Clicking the already selected item skips the panel call, so toolbarConfigPassed stays
        // false.
        if (selectedPalToolbarMenu != source)
          toolbarConfigPassed = eEditorPanel.setPalToolbarLabel(label, true);

        if (toolbarConfigPassed) {
          if (selectedPalToolbarMenu != null)
            selectedPalToolbarMenu.setState(false);
          source.setState(true);
          selectedPalToolbarMenu = source;
        }
        else {
          // If the panel refused or the item was already selected, Swing's toggle is undone: the
          // item stays checked only if it was the selected one.
          source.setState(selectedPalToolbarMenu == source);
        }

      }
      else {
        // Any toolbar check item outside the palette submenu belongs to the tabbed submenu.
        String label = tabToolbarNameToLabel(source.getText());
        
        if (selectedTabToolbarMenu != source)
          toolbarConfigPassed = eEditorPanel.setTabToolbarLabel(label, true);
          
        if (toolbarConfigPassed) {
          if (selectedTabToolbarMenu != null)
            selectedTabToolbarMenu.setState(false);
          source.setState(true);
          selectedTabToolbarMenu = source;
        }
        else {
          source.setState(selectedTabToolbarMenu == source);
        }
      }
      
      // Returns true even when the panel refused, so the event is not passed on to other handlers.
      return true;
    }

    return false;
  }
  

  /** 
   * Initialize the predefined toolbar items.
   */
  protected void initPredefinedPalToolbar()
  {
    // Rebuilt on each call, with the shown names localized through Messages.
    PREDEFINED_PAL_TOOLBAR_NAMES = new String[] {
      Messages.getString("Standard") };

    PREDEFINED_PAL_TOOLBAR_LABELS = new String[] {
      "#mathflow_standard_tworow"	    
    };      
  }
  
  /**
   * Maps a predefined name to its label; an unmatched name is returned as is, which is how custom
   * toolbars map.
   */
  protected String palToolbarNameToLabel(String name)
  {
    for (int i = 0; i < PREDEFINED_PAL_TOOLBAR_NAMES.length; i++) {
      if (PREDEFINED_PAL_TOOLBAR_NAMES[i].equals(name)) {
        return PREDEFINED_PAL_TOOLBAR_LABELS[i];
      }
    }
    
    return name;
  }

  /**
   * The inverse of palToolbarNameToLabel; an unmatched label is returned unchanged.
   */
  protected String palToolbarLabelToName(String label)
  {
    for (int i = 0; i < PREDEFINED_PAL_TOOLBAR_LABELS.length; i++) {
      if (PREDEFINED_PAL_TOOLBAR_LABELS[i].equals(label)) {
        return PREDEFINED_PAL_TOOLBAR_NAMES[i];
      }
    }
    
    return label;
  }

  /** 
   * Initialize the predefined toolbar items.
   */
  protected void initPredefinedTabToolbar()
  {
    PREDEFINED_TAB_TOOLBAR_NAMES = new String[] {
      Messages.getString("Standard") };

    PREDEFINED_TAB_TOOLBAR_LABELS = new String[] {
      "#mathflow_standard_tab"	    
    };      
  }

  protected String tabToolbarNameToLabel(String name)
  {
    for (int i = 0; i < PREDEFINED_TAB_TOOLBAR_NAMES.length; i++) {
      if (PREDEFINED_TAB_TOOLBAR_NAMES[i].equals(name)) {
        return PREDEFINED_TAB_TOOLBAR_LABELS[i];
      }
    }
    
    return name;
  }

  protected String tabToolbarLabelToName(String label)
  {
    for (int i = 0; i < PREDEFINED_TAB_TOOLBAR_LABELS.length; i++) {
      if (PREDEFINED_TAB_TOOLBAR_LABELS[i].equals(label)) {
        return PREDEFINED_TAB_TOOLBAR_NAMES[i];
      }
    }
    
    return label;
  }


  /**
   * This method process the command generated by the view menu including all sub menus.
   */
  protected boolean processViewMenu(ActionEvent e)
  {
	// Nothing here is handled when the view menu was excluded from the bar.
	if (!configInfo.getMenuEntryIncluded(12))
		  return false;

	if ((e.getSource() instanceof JCheckBoxMenuItem) && 
		viewMenu.isMenuComponent((Component) e.getSource())) {

		JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
		String actioncmd = e.getActionCommand();

		// Zoom items act as a radio group: a click on the current item changes nothing, and a new
		// item takes over the checked state.
		if (zoomMenu.isMenuComponent(source)) {
		  if (selectedZoomMenu != source) {
			selectedZoomMenu.setSelected(false);
			source.setSelected(true);
			selectedZoomMenu = source;
			
			// substring(5) skips the five-character "zoom:" prefix; for example, "zoom:2" gives
			// index 2.
			int zoomIndex = Integer.parseInt(source.getActionCommand().substring(5));
			eEditorPanel.setZoomIndex(zoomIndex);
			eEditorPanel.repaintEquation();
		  }
		}
		else {
		  // Each display toggle copies its new check state to the matching panel setting.
		  if (actioncmd.equals("Palettes Toolbar")) {
			if (source.isSelected())
			  eEditorPanel.setPalettesToolbarEnabled(true);
			else
			  eEditorPanel.setPalettesToolbarEnabled(false);
		  }
		  else if (actioncmd.equals("Tabbed Toolbar")) {
			if (source.isSelected())
			  eEditorPanel.setTabbedToolbarEnabled(true);
			else
			  eEditorPanel.setTabbedToolbarEnabled(false);
		  }
		  else if (actioncmd.equals("Mini Toolbar")) {
			if (source.isSelected())
			  eEditorPanel.setMiniToolbarEnabled(true);
			else
			  eEditorPanel.setMiniToolbarEnabled(false);
		  }
		  else if (actioncmd.equals("Ruler")) {
			if (source.isSelected())
			  eEditorPanel.setRulerEnabled(true);
			else
			  eEditorPanel.setRulerEnabled(false);
		  }
		  else if (actioncmd.equals("Statusline")) {
			if (source.isSelected())
			  eEditorPanel.setStatuslineEnabled(true);
			else
			  eEditorPanel.setStatuslineEnabled(false);
		  }
		}

		// Returns true for any check item under the view menu, even one whose command matched no
		// branch.
		return true;
	}

	return false;
  }
  
  public void updateViewMenu()
  {
	if (!configInfo.getMenuEntryIncluded(12))
		return;

	updateZoomMenu();

	// Only direct check items are examined; the zoom submenu is a JMenu, so updateZoomMenu handles
	// it separately.
	for (int i = 0; i < viewMenu.getMenuComponentCount(); i++) {
		if (viewMenu.getMenuComponent(i) instanceof JCheckBoxMenuItem) {
		  JCheckBoxMenuItem jmi = (JCheckBoxMenuItem) viewMenu.getMenuComponent(i);
		  String actioncmd = jmi.getActionCommand();
		  if (actioncmd.equals("Palettes Toolbar")) {
			jmi.setSelected(eEditorPanel.isPalettesToolbarEnabled());
		  }
		  else if (actioncmd.equals("Tabbed Toolbar")) {
			jmi.setSelected(eEditorPanel.isTabbedToolbarEnabled());
		  }
		  else if (actioncmd.equals("Mini Toolbar")) {
			jmi.setSelected(eEditorPanel.isMiniToolbarEnabled());
		  }
		  else if (actioncmd.equals("Ruler")) {
			jmi.setSelected(eEditorPanel.isRulerEnabled());
		  }
		  else if (actioncmd.equals("Statusline")) {
			jmi.setSelected(eEditorPanel.isStatuslineEnabled());
		  }
		}
	}
  }

  public void updateZoomMenu()
  {
	if (!configInfo.getMenuEntryIncluded(13))
		return;

    int zoomIndex = eEditorPanel.getZoomIndex();
    // The zoom index is used directly as a component index, which works because zoom items were
    // added in table order with no separators.
    JCheckBoxMenuItem jmi = (JCheckBoxMenuItem) zoomMenu.getMenuComponent(zoomIndex);
    
    // Nothing changes when the item already matches; otherwise the new item is checked and the old
    // one, if any, is unchecked.
    if (selectedZoomMenu != jmi) {
      jmi.setSelected(true);
      if (selectedZoomMenu == null) {
        selectedZoomMenu = jmi;
      }
      else {
        selectedZoomMenu.setSelected(false);
        selectedZoomMenu = jmi;
      }
    }
  }

}
