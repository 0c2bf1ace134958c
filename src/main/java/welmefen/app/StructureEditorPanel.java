package welmefen.app;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import welmefen.editor.ConfigToolbarParser;
import welmefen.editor.ManageFontStylesDialog;
import welmefen.editor.ManagePalToolbarDialog;
import welmefen.editor.ManageTabToolbarDialog;
import welmefen.editor.MathFlowToolbar;
import welmefen.editor.PalettesToolbar;
import welmefen.editor.Ruler;
import welmefen.editor.SaveTabToolbarDialog;
import welmefen.editor.StructureEditTopWindow;
import welmefen.editor.StructureEditorJMenu;
import welmefen.editor.StructureFontPropDialog;
import welmefen.editor.StructureGeneralPreferenceDialog;
import welmefen.editor.StructureStatuslinePanel;
import welmefen.editor.TabbedToolbar;
import welmefen.parser.mathml.MathMLDictionary;
import welmefen.parser.mathml.ParseException;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.TextNode;
import welmefen.sourceeditor.SourceEditorTextPane;
import welmefen.sourceeditor.SourceEditorUtil;
import welmefen.util.CharFilter;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.JavaHelpWindowAdapter;
import welmefen.util.OptionDialog;
import welmefen.util.OptionsInfo;

/**
 * Editor panel with two views on one tabbed pane: a design view (index 0, equation plus ruler) and
 * a MathML source view (index 1). currentView holds 0 or 1. Editing commands go to whichever view
 * is current.
 */
public class StructureEditorPanel extends StyleEditorPanel{

  private static final long serialVersionUID = -8114953229085148168L;

  // GUI elements
  protected StructureStatuslinePanel statuslinePanel;
  protected JScrollPane sourcePane;
  protected SourceEditorTextPane textPane;
  protected JTabbedPane tabbedPane;
  /** Horizontal ruler */
  Ruler ruler;
  // GUI elements for horizontal ruler
  /** Panel for horizontal ruler */
  private JPanel rulerPanel;

  // Toolbar
  /** Tabbed toolbar */
  protected TabbedToolbar tabToolbar;

  // Dialog
  private StructureFontPropDialog fontPropDialog;
  private StructureGeneralPreferenceDialog generalPrefDialog;
  private ManageFontStylesDialog manageFontStylesDialog;
  private ManagePalToolbarDialog managePalToolbarDialog;
  private ManageTabToolbarDialog manageTabToolbarDialog;
  private SaveTabToolbarDialog saveTabToolbarDialog;

  // Palettes toolbar fields
  private String defaultPalToolbarLabel = "#standard";
  /**
   * Current Palettes toolbar: this should be a configuration label
   * (the actual label used for menu display is cotnent specific)
   */
  private String palToolbarLabel = defaultPalToolbarLabel;
  // Tabbed toolobar fields
  private String defaultTabToolbarLabel = "#standard";
  /**
   * Current tabbed toolbar: this should be a configuration label
   * (the actual label used for menu display is cotnent specific)
   */
  private String tabToolbarLabel = defaultTabToolbarLabel;

  /** Updated palettes toolbar label vector */
  private Vector<String> palToolbarLabels = new Vector<String>();
  /** Updated tabbed toolbar label vector */
  private Vector<String> tabToolbarLabels = new Vector<String>();
  /**
   * Maps updated Palettes toolbar labels to their configuration
   * files.
   */
  private Hashtable<String,String> palToolbarLabelTable =
      new Hashtable<String,String>();
  /**
   * Maps updated tabbed toolbar labels to their configuration
   * files.
   */
  private Hashtable<String,String> tabToolbarLabelTable =
      new Hashtable<String,String>();

  /**
   * The palette toolbar currently associated
   * with the design view
   */
  private String designViewPalToolbar;
  /**
   * The palette toolbar currently associated
   * with the source view
   */
  private String sourceViewPalToolbar = "#sourceview_basic";

  // Source view fields
  /** Source editor utility */
  protected SourceEditorUtil editorUtil;

  private SimpleAttributeSet defaultAttrSet;
  /** Listener for the crucial tab pane events. */
  private ChangeListener changeListener;

  // Ruler related fields
  // are the ruler visible?
  private boolean rulerEnabled = true;
  /** Unit for the horizontal ruler */
  private String rulerUnit;

  /**
   * Display non-MML elements ?
   * By default, this is set to false.
   */
  private boolean displayNonMML;
  /**
   * Displayable non-MML element types.
   */
  private int nonMMLDisplayTypes;

  // Whether to show toolbars
  private boolean palToolbarEnabled = true;
  private boolean tabToolbarEnabled = true;
  private boolean miniToolbarEnabled = true;

  // Whether to show statusline
  private boolean statuslineEnabled = true;

  // javahelp ids
  private static final String MAIN_DESIGN_HELP_ID = "O606";
  private static final String MAIN_SOURCE_HELP_ID = "O7711";

  /** Attributes to be removed on MathML tree */
  private String[] removableAttrList = {
      DSIProductInfo.getImageFileAttr(),
      DSIProductInfo.getVAlignAttr(),
      "height", "width"
  };

  // Whether to show the warning message when the expression pasted
  // or loaded contains foreign markup
  private boolean showForeignMarkupWarning = true;


  /**
   * Constructor.
   *
   * @param handler Handler.
   */
  public StructureEditorPanel(Handler handler)
  {
    super(handler);
  }

  public StructureEditorPanel(Handler handler, StructureConfigurationInfo configInfo) {
	  super(handler, configInfo);
  }

  public StructureEditorPanel(Handler handler, StructureConfigurationInfo configInfo, OptionsInfo optionsInfo) {
	  super(handler, configInfo, optionsInfo);
  }


  protected void initUI()
  {
    setLayout(new BorderLayout());
    initDualViewUI();
  }


  /** Initialize a dual view GUI */
  private void initDualViewUI()
  {
    // Create and add mathflow toolbar
    createMathFlowToolbar();
    add(mfToolbar, BorderLayout.NORTH);

    // Create source editor
    editorUtil = new MySourceEditorUtil(window);
    textPane = editorUtil.createTextPane();

    // Add source pane specific mouse listener:
    // controls hightlight box and shows/hides popup menu
    textPane.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e)
      {
        // Only a plain right button press (BUTTON3 with no other modifiers) or the platform popup
        // trigger opens the menu.
        if (e.isPopupTrigger() || e.getModifiers() == InputEvent.BUTTON3_MASK) {
          // May want to trigger it on mouserelease in some platforms
          if (sourcePopupMenu !=null)
          {
            sourcePopupMenu.show(textPane, e.getX(), e.getY());
          }
        } else if (e.getClickCount() > 1 ||
                   (e.getClickCount() == 1 && e.isShiftDown())) {
          // Multiple clicks and shift-clicks keep the current highlight
        } else {
          // Reset the highlight box when a single click occures
          textPane.getHighlighter().removeAllHighlights();
        }
      }
    });

    // Add control key bindings
    editorUtil.addCrtlKeys();

    // Set initial indent size
    editorUtil.setIndent("   ".length());

    // Create source popup menu
    sourcePopupMenu = editorUtil.createJPopupMenu();
    textPane.add(sourcePopupMenu);

    sourcePane = new JScrollPane(textPane);
    // Focus arriving on the scroll pane is passed on to the text pane it wraps.
    sourcePane.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        textPane.requestFocusInWindow();
      }
      public void focusLost(FocusEvent e) {
      }
    });

    // Edtting pane
    designViewPanel = createDesignViewPanel();
    // Focus on the design panel is passed on by renewFocus, to the equation or to the source text.
    designViewPanel.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        renewFocus();
      }
      public void focusLost(FocusEvent e) {
      }
    });

    // Add tabbed panes
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(Messages.getString("Design view"), designViewPanel);
    tabbedPane.addTab(Messages.getString("Source view"), sourcePane);
    // Blue marks the active tab. The view-switch methods swap the two colours.
    tabbedPane.setForegroundAt(0, Color.blue);
    tabbedPane.setForegroundAt(1, Color.black);
    tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
    tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
    // Keep the design and source tabs disabled until the component
    // is shown
    for(int i = 0; i<tabbedPane.getTabCount(); i++) tabbedPane.setEnabledAt(i, false);

    changeListener = new MyChangeListener();
    tabbedPane.addChangeListener(changeListener);
    add(tabbedPane, BorderLayout.CENTER);

    // Create and add statusline panel
    statuslinePanel = new StructureStatuslinePanel(this);
    // The subclass field hides the inherited one. Assigning both lets superclass code reach the
    // same panel.
    super.statuslinePanel = statuslinePanel;
    add(statuslinePanel, BorderLayout.SOUTH);
  }


  /** Creates the design view GUI */
  private JPanel createDesignViewPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    gbc  = new GridBagConstraints();
    // Horizontal ruler
    gbc.gridx = 0;
    // Row 1 holds the ruler and row 2 the equation. showRuler relies on this layout.
    gbc.gridy = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    rulerPanel = new JPanel();
    ruler = new Ruler(this, 0);
    rulerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    rulerPanel.add(ruler);
    panel.add(rulerPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;

    createDesignViewScrollpane();
    panel.add(scrollpane.getScrollPane(), gbc);

    // When the equation is scrolled, notify the horizontal ruler
	  if (!scrollbarDisabled)
	  {
		Adjustable hbar = scrollpane.getHAdjustable();
		// The ruler follows horizontal scrolling only when scrollbars are enabled and a horizontal
		// adjustable exists.
		if (hbar != null)
		{
	      hbar.addAdjustmentListener(
	      	new AdjustmentListener()
			{
	          public void adjustmentValueChanged(AdjustmentEvent ae)
	          {
	    		// The ruler is shifted by the scroll value, so its ticks stay aligned with the
	    		// scrolled equation.
	    		ruler.setHOffset(ae.getValue());
	          }
	      	});
		}
	  }

    return panel;
  }

  /**
   * Returns true if non-MathML elements can be displayed in MathFlow;
   * Returns false if not.
   *
   * @return     A flag for whether non-MathML elements can be displayed.
   */
  public boolean getDisplayNonMML() {
    return displayNonMML;
  }

  /**
   * Sets the flag so that non-MathML elements can be displayed or not.
   *
   * @param display   A flag for whether non-MathML elements should be displayed.
   */
  public void setDisplayNonMML(boolean display) {
    displayNonMML = display;
    // The flag is stored even before an equation exists. An existing equation gets the new value
    // at once.
    if (eq != null) {
      eq.setNonMMLDisplayable(displayNonMML);
    }
  }

  /**
   * Returns an integer for types of displayable non-MathML elements.
   *
   * @return     An 'or' combination of non-MathML type displayable masks.
   */
  public int getNonMMLDisplayTypes() {
    return nonMMLDisplayTypes;
  }

  /**
   * Sets displayable non-MathML element types with an integer parameter.
   *
   * @param types   An integer for 'or' combination of non-MathML type
   * displayable masks.
   */
  public void setNonMMLDisplayTypes(int types) {
    nonMMLDisplayTypes = types;
    if (eq != null) {
      eq.setNonMMLDisplayTypes(types);
    }
  }

  /**
   * Returns whether the warning message should be shown when the equation
   * contains foreign markup elements.
   *
   * @return     A flag for showing foreign markup warning.
   */
  public boolean getDisplayFMWarning() {
    return showForeignMarkupWarning;
  }

  /**
   * Sets the flag so that the warning message will be displayed or not when
   * the equation contains foreign markup elements.
   *
   * @param display   A flag for showing foreign markup warning.
   */
  public void setDisplayFMWarning(boolean display) {
    showForeignMarkupWarning = display;
  }

  // Editing operations dispatched by the current view (0 = design, 1 = source)

  public void eqCut() {
    if (currentView == DESIGN_VIEW) super.eqCut();
    else if (currentView == SOURCE_VIEW) sourceCut();
  }

  public void eqCopy() {
    if (currentView == DESIGN_VIEW) super.eqCopy();
    else if (currentView == SOURCE_VIEW) sourceCopy();
  }

  public Box eqPaste() {
    Box pasted = null;
    // Only a design-view paste returns a box and can raise the foreign markup warning. A
    // source-view paste returns null.
    if (currentView == DESIGN_VIEW) {
      pasted = super.eqPaste();
      // Display a warning message if the MathML contains foreign markup.
      String msg = Messages.getString("The expression you just pasted contains non-MathML elements.");
      displayForeignMarkupWarning(pasted, msg);
    }
    else if (currentView == SOURCE_VIEW) {
      sourcePaste();
    }
    return pasted;
  }

  public void eqUndo() {
    if (currentView == DESIGN_VIEW) super.eqUndo();
    else if (currentView == SOURCE_VIEW) sourceUndo();
  }

  public void eqSelectAll() {
    if (currentView == DESIGN_VIEW) super.eqSelectAll();
    else if (currentView == SOURCE_VIEW) sourceSelectAll();
  }

  public void eqMagnify() {
    // The ruler and status line follow every zoom change.
    super.eqMagnify();
    updateRuler();
    updateStatusline();
  }

  public void eqShrink() {
    super.eqShrink();
    updateRuler();
    updateStatusline();
  }

  public void eqValidate() {
    if (currentView == DESIGN_VIEW) super.eqValidate();
    else if (currentView == SOURCE_VIEW) sourceValidate();
  }

  public void processCommandID(int id, String command)
  {
    Rectangle rect;
    // Each dialog below is centred on this window. A frame at x=100 with width 800 and a dialog
    // 300 wide gives x = 100 + 250 = 350.
    Rectangle frameRect = window.getBounds();
    Point loc;
    switch(id) {
      case 120:
        if (currentView == SOURCE_VIEW) sourceRedo();
        break;
      case 121:
        if (currentView == SOURCE_VIEW) sourceFormat();
        break;
      case 152:
        // Dialogs are created on first use and reused afterwards. The properties are refreshed
        // from sAttribs on each opening.
        if (fontPropDialog == null) {
          if (window instanceof Frame) {
            fontPropDialog = new StructureFontPropDialog(this, (Frame)window);
          } else {
            fontPropDialog = new StructureFontPropDialog(this, (Dialog)window);
          }
          fontPropDialog.addWindowListener(new JavaHelpWindowAdapter());
        }
        rect = fontPropDialog.getBounds();
        // Inside an applet (other than the AppletViewer window) the applet's screen location is
        // added to the centred position.
        if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
          fontPropDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                     frameRect.y + (frameRect.height-rect.height)/2);
        else {
          loc = ownerApplet.getLocationOnScreen(); // applet support
          fontPropDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                     loc.y + frameRect.y + (frameRect.height-rect.height)/2);
        }
        updateProperties();
        fontPropDialog.updateProperties(sAttribs);
        setPromptString("");
        fontPropDialog.setVisible(true);
        break;
      case 157:
        if (generalPrefDialog == null) {
          // With an owner applet the window is cast to Frame without a check, so it must be a
          // Frame in that case.
          if (ownerApplet != null) {
            generalPrefDialog = new StructureGeneralPreferenceDialog(
             (Frame)window, ownerApplet, getStructureConfigInfo());
          }
          else if (window instanceof Frame) {
            generalPrefDialog = new StructureGeneralPreferenceDialog(
             (Frame)window, getStructureConfigInfo());
          }
          else {
            generalPrefDialog = new StructureGeneralPreferenceDialog(
             (Dialog)window, getStructureConfigInfo());
          }
          generalPrefDialog.addWindowListener(new JavaHelpWindowAdapter());
       }
       rect = generalPrefDialog.getBounds();
       if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
         generalPrefDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                       frameRect.y + (frameRect.height-rect.height)/2);
       else {
         loc = ownerApplet.getLocationOnScreen(); // applet support
         generalPrefDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                       loc.y + frameRect.y + (frameRect.height-rect.height)/2);
       }
       generalPrefDialog.setVisible(true);
       break;
      case 163:
        if (manageFontStylesDialog == null) {
          // The font styles dialog is obtained from the font property dialog, so that dialog is
          // created first if it is missing.
          if (fontPropDialog == null) {
            if (window instanceof Frame) {
              fontPropDialog = new StructureFontPropDialog(this, (Frame)window);
            } else {
              fontPropDialog = new StructureFontPropDialog(this, (Dialog)window);
            }
            fontPropDialog.addWindowListener(new JavaHelpWindowAdapter());
          }
          manageFontStylesDialog = fontPropDialog.getManageFontStylesDialog();
          manageFontStylesDialog.addWindowListener(new JavaHelpWindowAdapter());
        }
        rect = manageFontStylesDialog.getBounds();
        if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
          manageFontStylesDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                             frameRect.y + (frameRect.height-rect.height)/2);
        else {
          loc = ownerApplet.getLocationOnScreen(); // applet support
          manageFontStylesDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                             loc.y + frameRect.y + (frameRect.height-rect.height)/2);
        }
        manageFontStylesDialog.setVisible(true);
        break;
      case 220:
        if (managePalToolbarDialog == null) {
          if (ownerApplet != null) {
            managePalToolbarDialog = new ManagePalToolbarDialog(
                this, (Frame)window, ownerApplet);
          }
          else if (window instanceof Frame) {
            managePalToolbarDialog = new ManagePalToolbarDialog(
                this, (Frame)window);
          }
          else {
            managePalToolbarDialog = new ManagePalToolbarDialog(
                this, (Dialog)window);
          }
          managePalToolbarDialog.addWindowListener(
              new JavaHelpWindowAdapter());
        }
        rect = managePalToolbarDialog.getBounds();
        if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
          managePalToolbarDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                             frameRect.y + (frameRect.height-rect.height)/2);
        else {
          loc = ownerApplet.getLocationOnScreen(); // applet support
          managePalToolbarDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                             loc.y + frameRect.y + (frameRect.height-rect.height)/2);
        }
        managePalToolbarDialog.setVisible(true);
        break;
      case 221:
        if (manageTabToolbarDialog == null) {
          if (ownerApplet != null) {
            manageTabToolbarDialog = new ManageTabToolbarDialog(
                this, (Frame)window, ownerApplet);
          }
          else if (window instanceof Frame) {
            manageTabToolbarDialog = new ManageTabToolbarDialog(
                this, (Frame)window);
          }
          else {
            manageTabToolbarDialog = new ManageTabToolbarDialog(
                this, (Dialog)window);
          }
          manageTabToolbarDialog.addWindowListener(
              new JavaHelpWindowAdapter());
        }
        rect = manageTabToolbarDialog.getBounds();
        if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
          manageTabToolbarDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                             frameRect.y + (frameRect.height-rect.height)/2);
        else {
          loc = ownerApplet.getLocationOnScreen(); // applet support
          manageTabToolbarDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                             loc.y + frameRect.y + (frameRect.height-rect.height)/2);
        }
        manageTabToolbarDialog.setVisible(true);
        break;
      case 222:
        if (saveTabToolbarDialog == null) {
          if (ownerApplet != null) {
            saveTabToolbarDialog = new SaveTabToolbarDialog(
                this, (Frame)window, ownerApplet);
          }
          else if (window instanceof Frame) {
            saveTabToolbarDialog = new SaveTabToolbarDialog(
                this, (Frame)window);
          }
          else {
            saveTabToolbarDialog = new SaveTabToolbarDialog(
                this, (Dialog)window);
          }
          saveTabToolbarDialog.addWindowListener(
              new JavaHelpWindowAdapter());
        }
        rect = saveTabToolbarDialog.getBounds();
        if (ownerApplet == null || window.getClass().getName().equals("sun.applet.AppletViewer"))
          saveTabToolbarDialog.setLocation(frameRect.x + (frameRect.width-rect.width)/2,
                                             frameRect.y + (frameRect.height-rect.height)/2);
        else {
          loc = ownerApplet.getLocationOnScreen(); // applet support
          saveTabToolbarDialog.setLocation(loc.x + frameRect.x + (frameRect.width-rect.width)/2,
                                             loc.y + frameRect.y + (frameRect.height-rect.height)/2);
        }
        saveTabToolbarDialog.setVisible(true);
        break;
      default:
        super.processCommandID(id, command);
    }
  }

  protected boolean processControlShortcut(int keyCode, boolean isShiftDown)
  {
    // With shortcuts disabled the key is still reported as handled, but nothing happens.
    if (!keyboardShortcutEnabled) return true;
    // Ctrl+1 to Ctrl+8 select zoom indices 0 to 7 (Ctrl+3 gives index 2). Other keys go to the
    // superclass.
    if (keyCode >= KeyEvent.VK_1  && keyCode <= KeyEvent.VK_8){
      int index = keyCode  - KeyEvent.VK_1;
      setZoomIndex(index);
      repaintEquation();
      updateZoomMenu();
      return true;
    } else {
      return super.processControlShortcut(keyCode, isShiftDown);
    }
  }

  public void notifyComponentShown() {
    super.notifyComponentShown();
    // Tabs were disabled in initDualViewUI so the user can't switch views before the panel is
    // shown.
    for(int i = 0; i<tabbedPane.getTabCount(); i++) tabbedPane.setEnabledAt(i, true);
    // The ruler's zero follows the equation's content start. For example, left margin 5, padding 2
    // and an inset of 1 start the ticks at 8.
    int cursorXOffset = scrollpane.getInsets().left;
    if(ruler != null)
      ruler.setTickStart( eq.getLeftMargin() + eq.getXPadding() + cursorXOffset);
  }

  protected void createMathFlowToolbar()
  {
    mfToolbar = new MathFlowToolbar(this, window, myColor, true, true);
    palToolbar = mfToolbar.getPalettesToolbar();
    tabToolbar = mfToolbar.getTabbedToolbar();
    toolbarContainer = mfToolbar;
    tbShown = true;
  }

  public MathFlowToolbar getMFToolbar()
  {
    return mfToolbar;
  }

  // Methods for palettes toolbars
  public Vector<String> getPalToolbarLabels()
  {
    return palToolbarLabels;
  }

  public String getPalToolbarConfigFile(String label)
  {
    return (String)palToolbarLabelTable.get(label);
  }

  /**
   * Add a palettes toolbar label, maps the label to its
   * configuration file
   *
   * @param label A palettes toolbar label e.g "#standard"
   * @param configFile A palettes toolbar configuration file name
   */
  public void addPalToolbarLabel(String label, String configFile)
  {
    // A label that is already registered keeps its position and gets the new file. Its cached
    // toolbar is dropped so the next selection rebuilds from that file. Labels are never listed
    // twice.
    if (palToolbarLabels.contains(label))
    {
      removeCachedPalToolbarByName(label);
      palToolbarLabelTable.put(label, configFile);
    }
    else
    {
      palToolbarLabels.addElement(label);
      palToolbarLabelTable.put(label, configFile);
    }
  }

  /**
   * Removes a palettes toolbar label and its configuration file
   *
   * @param label A palettes toolbar label e.g "#standard"
   */
  public void removePalToolbarLabel(String label)
  {
    // The cache, list and map are cleared together so no stale toolbar survives under a removed
    // label.
    removeCachedPalToolbarByName(label);
    palToolbarLabels.removeElement(label);
    palToolbarLabelTable.remove(label);
  }

  /**
   * Sets the current palettes toolbar by label
   * (without repainting the toolbar)
   *
   * @param label A palettes toolbar label e.g "#standard"
   *
   * @return true if succeeded <code>false</code> otherwise
   */
  public boolean setPalToolbarLabel(String label)
  {
    return setPalToolbarLabel(label, false);
  }

  public boolean setPalToolbarLabel(String label, boolean needRepaint)
  {
    // Could be that the toolbar is a cached one
    PalettesToolbar newToolbar = getCachedPalToolbar(label);
    // A cached toolbar is swapped in directly, with no parsing or file access. When the label is
    // already current, only palToolbarConfig is refreshed.
    if(newToolbar != null)
    {
      // Update current selected label
      if (!palToolbarLabel.equals(label))
      {
        mfToolbar.remove(palToolbar);
        palToolbar = newToolbar;
        mfToolbar.addPalettesToolbar(palToolbar);
        mfToolbar.validate();
        if (needRepaint)
        {
          mfToolbar.repaint();
          renewFocus();
        }
        palToolbarLabel = label;
        toolbarChanged = true;
      }
      // record the current toolbar definition for later use
      palToolbarConfig = newToolbar.getConfiguration();
      return true;
    }
    // otherwise build from scratch:
    // try the toolbar dictionary first and load from memory,
    // then fall back to the configuration file
    String configString = "";
    // Dictionary entries take precedence over registered files with the same label.
    if(ConfigToolbarParser.hasDictionaryEntry(label)) {
      configString = getToolbarDefByName(label);
    } else {
      // try to find the configuration file name
      if (!palToolbarLabels.contains(label))
      {
        // A label that is neither in the dictionary nor registered fails here without any message.
        return false;
      }
      String configFile = getPalToolbarConfigFile(label);
      String line = "";
      try
      {
          BufferedReader in = new BufferedReader(new FileReader(configFile));
          try
          {
            while ((line = in.readLine()) != null)
            {
              // Lines are joined with no separator, so "a" followed by "b" becomes "ab". The toolbar
              // markup must not depend on line breaks.
              configString += line;
            }
          }
          finally
          {
            in.close();
          }
      }
      catch (Exception e)
      {
          String message = Messages.getString("Can't load toolbar configuration file: ") +
            configFile;
          showMessageBox(message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
          return false;
      }
    }

    // now try to build the palettes toolbar
    boolean newToolbarBuilt = rebuildPalToolbar(configString, false);
    // The cache takes the toolbar now held in palToolbar. It is filled only after a successful
    // build, so a failed label is retried from its source next time.
    if (newToolbarBuilt)
    {
        // cache if no problems so far
        setCachedPalToolbar(label, this.palToolbar);
        // update the configuration String
        palToolbarConfig = configString;
        // Update label if it has been changed
        if (!palToolbarLabel.equals(label))
        {
          palToolbarLabel = label;
          toolbarChanged = true;
        }
    }
    return newToolbarBuilt;
  }

  /**
   * Sets custom palettes toolbar according to the specified toolbar markup.
   */
  public boolean setToolbarString(String toolbarMarkup)
  {
    boolean done = super.setToolbarString(toolbarMarkup);
    if (done)
    {
      // The "custom" toolbar is cached with an empty file name. Selecting it later works only
      // through the cache.
      palToolbarLabel = "custom";
      addPalToolbarLabel("custom", "");
      setCachedPalToolbar("custom", getPaletteToolbar());
    }
    return done;
  }

  /**
   * Retrieve the label of the current palette toolbar
   *
   * @return label of the current palet toolbar
   */
  public String getPalToolbarLabel()
  {
    return palToolbarLabel;
  }

  /**
   * Set the default palette label: "#standard" by default
   *
   * @param label the palette toolbar label for the design view
   */
  public void setDefaultPalToolbarLabel(String label)
  {
    this.defaultPalToolbarLabel = label;
  }
  /**
   * Get the default palette label: "#standard" by default
   *
   * @return defualt palette toolbar label
   */
  public String getDefaultPalToolbarLabel()
  {
    return defaultPalToolbarLabel;
  }
  /**
   * Set the palette toolbar label to be associated with
   * the design view: this method also invokes setPalToolbarLabel.
   *
   * @param label the palette toolbar label for the design view
   */
  public boolean setDesignViewPalToolbarLabel(String label)
  {
    // The design label is recorded even when the toolbar fails to load.
    designViewPalToolbar = label;
    return setPalToolbarLabel(label);
  }

  /**
   * Get the palette toolbar label for the design view
   *
   * @return the palette toolbar label for the design view
   */
  public String getDesignViewPalToolbarLabel()
  {
    // In the design view the live label is the design one. In the source view the saved label is
    // returned.
    return (currentView == DESIGN_VIEW) ?
        getPalToolbarLabel() : designViewPalToolbar;
  }

  // Methods for tabbed toolbars
  /**
   * Get user customized tabbed toolbar labels as a Vector.
   *
   * @return tabbed toolbar labels as a Vector
   */
  public Vector<String> getTabToolbarLabels()
  {
    return tabToolbarLabels;
  }

  /**
   * Retrieve configuration file for the specified tabbed toolbar label
   *
   * @param label A tabbed toolbar label e.g "#standard"
   * @return the configuration file for this toolabr
   */
  public String getTabToolbarConfigFile(String label)
  {
    return (String)tabToolbarLabelTable.get(label);
  }

  /**
   * Add a new tabbed toolbar to the Vector of different toolbars
   * supported by this editor.
   *
   * @param label A tabbed toolbar label e.g "#standard"
   * @param configFile A tabbed toolbar configuration file name
   */
  public void addTabToolbarLabel(String label, String configFile)
  {
    // Same rules as addPalToolbarLabel, applied to the tabbed toolbars.
    if (tabToolbarLabels.contains(label)) {
      removeCachedTabToolbarByName(label);
      tabToolbarLabelTable.put(label, configFile);
    }
    else {
      tabToolbarLabels.addElement(label);
      tabToolbarLabelTable.put(label, configFile);
    }
  }

  /**
   * Removes a tabbed toolbar label and its configuration file
   *
   * @param label A tabbed toolbar label e.g "#standard"
   */
  public void removeTabToolbarLabel(String label)
  {
    removeCachedTabToolbarByName(label);
    tabToolbarLabels.removeElement(label);
    tabToolbarLabelTable.remove(label);
  }

  /**
   * Sets the current tabbed toolbar label and updates the tabbed toolbar menu
   *
   * @param label A tabbed toolbar label e.g "#standard"
   */
  public void renameTabToolbarLabel(String label)
  {
    // Only the label and the menu change. The displayed toolbar is not rebuilt.
    tabToolbarLabel = label;
    ((StructureEditorJMenu)editorMenu).updateTabToolbarMenu();
  }

  /**
   * Sets the current toolbar by label
   *
   * @param label A toolbar label e.g "#standard"
   * @return true if succeeded <code>false</code> otherwise
   */
  public boolean setTabToolbarLabel(String label)
  {
    return setTabToolbarLabel(label, false);
  }

  public boolean setTabToolbarLabel(String label, boolean needRepaint)
  {
    // Could be that the toolbar is a cached one
    TabbedToolbar newToolbar = getCachedTabToolbar(label);
    // A cached toolbar is reused directly. Unlike the palette path, no configuration string is
    // recorded here.
    if(newToolbar != null)
    {
      // update current selected label
      if (!tabToolbarLabel.equals(label))
      {
        mfToolbar.remove(tabToolbar);
        tabToolbar = newToolbar;
        mfToolbar.addTabbedToolbar(tabToolbar);
        mfToolbar.validate();
        if (needRepaint)
        {
          mfToolbar.repaint();
          renewFocus();
        }
        tabToolbarLabel = label;
        toolbarChanged = true;
      }
      return true;
    }
    // otherwise build from scratch:
    // try the toolbar dictionary first and load from memory,
    // then fall back to the configuration file
    String configString = "";
    if(ConfigToolbarParser.hasDictionaryEntry(label)) {
      configString = getToolbarDefByName(label);
    } else {
      if (!tabToolbarLabels.contains(label))
      {
        return false;
      }
      String configFile = getTabToolbarConfigFile(label);
      String line = "";
      try {
        BufferedReader in = new BufferedReader(new FileReader(configFile));
        try {
          while ((line = in.readLine()) != null) {
            configString += line;
          }
        } finally {
          in.close();
        }
      } catch (Exception e) {
        String message = Messages.getString("Can't load toolbar configuration file: ") +
            configFile;
        showMessageBox(message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    // now try to build the tab toolbar
    boolean newToolbarBuilt = rebuildTabToolbar(configString, false);
    // Caching happens only after a successful build, so a failed label is reloaded on the next
    // attempt.
    if (newToolbarBuilt) {
      // cache if no problems so far
      setCachedTabToolbar(label, this.tabToolbar);
      // Update label if it has been changed
      if (!tabToolbarLabel.equals(label)) {
        tabToolbarLabel = label;
        toolbarChanged = true;
      }
    }
    return newToolbarBuilt;
  }

  /**
   * Retrieve the label of the tabbed toolbar
   * In this project we only track customized ones + #standard:
   * used together with the configuration file to represent
   * the recently used toolbars
   *
   * @return The tab toolbar label
   */
  public String getTabToolbarLabel()
  {
    return tabToolbarLabel;
  }

  /**
   * Set the default tabbed toolbar label: "#standard" by default
   *
   * @param label the default tabbed toolbar label
   */
  public void setDefaultTabToolbarLabel(String label)
  {
    defaultTabToolbarLabel = label;
  }

  /**
   * Get the default tabbed toolbar label: "#standard" by default
   *
   * @return defualt tabbed toolbar label
   */
  public String getDefaultTabToolbarLabel()
  {
    return defaultTabToolbarLabel;
  }

  private boolean rebuildTabToolbar(String tbString, boolean clearOldToolbar)
  {
    // try to build the new toolbar
    TabbedToolbar newToolbar = new TabbedToolbar(this, window, myColor);
    boolean newToolbarBuilt = false;
    // The new toolbar is built separately. The current one is replaced only on success, so a parse
    // error or failed build leaves the old toolbar showing.
    try {
      newToolbarBuilt = toolbarParser.buildToolbar(tbString, newToolbar, 2);
    }
    catch (ParseException e) {
    	showMessageBox(Messages.getString("Toolbar Configuration Error:")+e.getMessage(),
    			       Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    if (newToolbarBuilt)
    {
      mfToolbar.remove(tabToolbar);
      // With clearOldToolbar the replaced toolbar is also evicted from the cache, so no label can
      // bring it back.
      if (clearOldToolbar)
      {
        removeCachedTabToolbar(tabToolbar);
      }
      tabToolbar = newToolbar;
      mfToolbar.addTabbedToolbar(tabToolbar);
      mfToolbar.validate();
      return true;
    }
    return false;
  }

  public boolean isPalettesToolbarEnabled()
  {
    return palToolbarEnabled;
  }

  public void setPalettesToolbarEnabled(boolean enabled)
  {
    // Acts only on an actual change, so repeated calls don't add the toolbar twice.
    if (palToolbarEnabled != enabled) {
      palToolbarEnabled = enabled;
      if (palToolbarEnabled) {
        mfToolbar.addPalettesToolbar(mfToolbar.getPalettesToolbar());
      }
      else {
        mfToolbar.removePalettesToolbar();
      }
      // Layout is refreshed only while the toolbar is visible. Otherwise the new state takes
      // effect when it is shown.
      if (mfToolbar.isVisible()) {
        validate();
        repaint();
      }
    }
  }

  public boolean isTabbedToolbarEnabled()
  {
    return tabToolbarEnabled;
  }

  public void setTabbedToolbarEnabled(boolean enabled)
  {
    if (tabToolbarEnabled != enabled) {
      tabToolbarEnabled = enabled;
      if (tabToolbarEnabled) {
        mfToolbar.addTabbedToolbar(mfToolbar.getTabbedToolbar());
      }
      else {
        mfToolbar.removeTabbedToolbar();
      }
      if (mfToolbar.isVisible()) {
        validate();
        repaint();
      }
    }
  }

  public boolean isMiniToolbarEnabled()
  {
    return miniToolbarEnabled;
  }

  public void setMiniToolbarEnabled(boolean enabled)
  {
    if (miniToolbarEnabled != enabled) {
    	miniToolbarEnabled = enabled;
      if (miniToolbarEnabled) {
        mfToolbar.addMiniToolbar();
      }
      else {
        mfToolbar.removeMiniToolbar();
      }
      if (mfToolbar.isVisible()) {
        validate();
        repaint();
      }
    }
  }

  public boolean isStatuslineEnabled()
  {
    return statuslineEnabled;
  }

  public void setStatuslineEnabled(boolean enabled)
  {
    if (statuslineEnabled != enabled) {
      statuslineEnabled = enabled;
      if (statuslineEnabled) {
        this.add(statuslinePanel, BorderLayout.SOUTH);
      }
      else {
        this.remove(statuslinePanel);
      }
      // The status line belongs to this panel, so the panel relays itself on every change.
      validate();
      repaint();
    }
  }

  public boolean isRulerEnabled() {
    return rulerEnabled;
  }

  public void setRulerEnabled(boolean enabled)
  {
    if(rulerEnabled == enabled) return;
    rulerEnabled = enabled;
    if(rulerEnabled) {
      showRuler();
      // The status line's unit label is shown only while the ruler is shown.
      if (statuslinePanel != null) {
        statuslinePanel.setUnitLabelEnabled(true);
      }
    }
    else {
      hideRuler();
      if (statuslinePanel != null) {
        statuslinePanel.setUnitLabelEnabled(false);
      }
    }
  }

  private void hideRuler()
  {
    // The panel is kept after removal, so showRuler re-adds the same ruler instance.
    if(rulerPanel == null) return;
    if (designViewPanel != null) {
      designViewPanel.remove(rulerPanel);
      if(designViewPanel.isVisible()) {
        designViewPanel.doLayout();
        designViewPanel.repaint();
      }
    }
  }

  private void showRuler()
  {
    // A missing ruler is created here only in ALL_MODE.
    if(rulerPanel == null && (this.mode == ALL_MODE))  {
      rulerPanel = new JPanel();
      rulerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      ruler = new Ruler(this, 0);
      rulerPanel.add(ruler);
    }
    if(rulerPanel != null && designViewPanel != null) {
      // These constraints match createDesignViewPanel, so the ruler returns to row 1 above the
      // scroll pane in row 2.
      gbc = new GridBagConstraints();
      gbc.weightx = 1.0;

      gbc.weighty = 0.0;
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      designViewPanel.add(rulerPanel, gbc);

      if(designViewPanel.isVisible()) {
        designViewPanel.validate();
        designViewPanel.repaint();
      }
    }
  }

  public String getRulerUnit() {
    return rulerUnit;
  }

  public void setRulerUnit(String rulerUnit) {
    this.rulerUnit = rulerUnit;

    if(ruler != null) {
      // rulerUnit must be non-null while a ruler exists. An unrecognised unit leaves the ruler's
      // label unchanged, but the status line still shows the text.
      if (rulerUnit.equals("Inches"))
        ruler.setUnitLabel(Ruler.U_IN);
      else if (rulerUnit.equals("Centimeters"))
        ruler.setUnitLabel(Ruler.U_CM);
      else if (rulerUnit.equals("Points"))
        ruler.setUnitLabel(Ruler.U_PT);
      else if (rulerUnit.equals("Picas"))
        ruler.setUnitLabel(Ruler.U_PC);
    }
    if (statuslinePanel != null) {
      statuslinePanel.setUnitText(rulerUnit);
    }
  }

  public void setAutoLineBreakEnabled(boolean enabled)
  {
    boolean updateRuler = false;
    // The ruler is repainted only when the line-break setting actually changes and the ruler is
    // enabled.
    if (eq.isAutoLinebreakEnabled() != enabled) {
      updateRuler = true;
    }
    eq.setAutoLinebreakEnabled(enabled);
    if (rulerEnabled && updateRuler) ruler.repaint();
  }

  public void updateAll()
  {
    // Update everything about the state of the pane
    updateProperties();
    updateAncestry();
    updateRuler();
    updateStatusline();
    updateMenu();
    updateStyleToolbar();
  }

  public void updateMenu()
  {
    super.updateMenu();
    if (toolbarChanged) {
      ((StructureEditorJMenu)editorMenu).updateToolbarMenu();
      toolbarChanged = false;
    }
    ((StructureEditorJMenu)editorMenu).updateViewMenu();
  }

  public void updateZoomMenu()
  {
    ((StructureEditorJMenu)editorMenu).updateZoomMenu();
  }

  private void updateRuler() {
    // Update the ruler's zoom too.
    if (ruler != null && getZoomFactor() != ruler.getZoomFactor()) {
      ruler.setZoomFactor(getZoomFactor());
    }
  }

  private void updateStatusline() {
    if (statuslinePanel != null) {
      // A cue is set only for TextNode boxes, so an earlier non-MathML cue stays until something
      // else replaces it. eq must already exist.
      if (zoomIndex != statuslinePanel.getZoomIndex())
        statuslinePanel.setZoomIndex(zoomIndex);
      // warning label for non-MathML element
      Box currentBox = eq.getECursor().getBox();
      if (currentBox instanceof TextNode) {
        statuslinePanel.setCueText(Messages.getString("Non-MathML element:") +
            ((TextNode)currentBox).getText());
      }
    }
  }

  public void renewFocus()
  {
    // Focus goes to the equation in the design view and to the source text otherwise.
    if (currentView == DESIGN_VIEW) {
      if (eq != null)
       eq.requestFocusInWindow();
    }
    else {
      textPane.requestFocusInWindow();
    }
  }

  // Methods for source view
  // methods to change current view state
  public void setCurrentView(int view)
  {
    // currentView is assigned before the tab is selected. If that tab is already selected,
    // JTabbedPane fires no change event, so no view-switch logic runs.
    currentView = view;
    if (tabbedPane != null){
      // Tabs stay disabled until notifyComponentShown. The requested tab is enabled here so it can
      // be selected earlier.
      if(!tabbedPane.isEnabledAt(view)) tabbedPane.setEnabledAt(view, true);
      tabbedPane.setSelectedIndex(currentView);
    }
  }

  protected void designToSourceView()
  {
    currentView = SOURCE_VIEW;
    tabbedPane.setForegroundAt(1, Color.blue);
    tabbedPane.setForegroundAt(0, Color.black);
    // The design palette label must be saved before the source palette is installed.
    // sourceToDesignView restores it from designViewPalToolbar.
    designViewPalToolbar = getPalToolbarLabel();
    setPalToolbarLabel(sourceViewPalToolbar);
    // The source view shows only the palette toolbar. The tabbed and mini toolbars are removed
    // here and restored in sourceToDesignView.
    if (isTabbedToolbarEnabled()) mfToolbar.removeTabbedToolbar();
    if (isMiniToolbarEnabled()) mfToolbar.removeMiniToolbar();
    // The unit and zoom controls apply only to the design view.
    statuslinePanel.setUnitEnabled(false);
    statuslinePanel.setZoomEnabled(false);
    // Source text is regenerated only when an equation exists. Before the equation is initialized
    // the source pane keeps whatever it holds.
    if (eqInitialized) {
      returnToNormalMode();
      setSourceViewMathML(getMathMLWithCursor(), false);
    }
  }

  protected void sourceToDesignView()
  {
    // Leaving the source view requires its text to validate first. On failure the user stays in
    // the source view and the design equation is left untouched.
    isValidMathML = editorUtil.validateHighlightText(false);
    if (!isValidMathML) {
      // The listener is detached while the source tab is reselected. Otherwise the change event
      // would run designToSourceView, which rewrites the source text from the design equation and
      // discards the invalid MathML the user was editing.
      tabbedPane.removeChangeListener(changeListener);
      tabbedPane.setSelectedIndex(1);
      tabbedPane.addChangeListener(changeListener);
      showMessageBox(Messages.getString("The MathML is invalid. Can't switch to the Design view."),
                     Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }
    else {
      currentView = DESIGN_VIEW;
      tabbedPane.setForegroundAt(0, Color.blue);
      tabbedPane.setForegroundAt(1, Color.black);
      setPalToolbarLabel(designViewPalToolbar);
      if (isTabbedToolbarEnabled()){
          mfToolbar.addTabbedToolbar();
      }
      if (isMiniToolbarEnabled()){
          mfToolbar.addMiniToolbar();
      }
      // The palettes toolbar is removed again when disabled, since setPalToolbarLabel may have
      // added one back.
      if(!isPalettesToolbarEnabled()){
          mfToolbar.removePalettesToolbar(); // this is just for safty
      }
      statuslinePanel.setUnitEnabled(true);
      statuslinePanel.setZoomEnabled(true);
      // An empty source document becomes an empty math/mrow element, so the design view always
      // gets a math root.
      String srcMathML = "<math><mrow></mrow></math>";
      if (!editorUtil.isDocEmpty()) {
        // The design switch takes the tagged document contents. updateDesignViewMathML takes the
        // plain contents instead.
        srcMathML = editorUtil.getTaggedDocContents();
      }
      initDesignViewMathML(srcMathML);
      displayForeignMarkupWarning();
    }
  }

  public boolean updateDesignViewMathML()
  {
    boolean isValid = editorUtil.validateHighlightText(false);
    if (!isValid) {
      showMessageBox(Messages.getString("The MathML is invalid, please check again."),
                     Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    String src = "<math><mrow></mrow></math>";
    if (!editorUtil.isDocEmpty()) {
      src = editorUtil.getDocContents();
    }
    // Only the equation is updated from the source. The text pane is not rewritten.
    return setMathMLSourceOnly(src);
  }

  public boolean setMathML(String new_mml)
  {
	boolean result = super.setMathML(new_mml);
    // In the source view the same MathML is copied into the text pane unformatted, so both views
    // stay in step.
    if (result && currentView == SOURCE_VIEW)
    {
      setSourceViewMathML(new_mml, false);
    }
    return result;
  }

  /**
   * Method used to initialize the MathML into the source view from
   * calling applications. Uses setMathMLSourceOnly() internally.
   *
   * @param   mathML    MathML to be used to initialize the editor.
   * @return            <code>true</code> if initialized successfully;
   *                    <code>false</code> otherwise.
   */
  public boolean initSourceViewMathML(String mathML)
  {
    // Set MathML into design view,
    // if equation initialized correctly continue
    // otherwise it is treated as invalid MathML
    boolean isValid;
    // The MathML is parsed through the design side first. If parsing fails, the source view is
    // left unchanged.
    isValid = setMathMLSourceOnly(mathML);
    if(isValid) {
      // remove unwanted attributes
      correctMathNode();
      // by default prepare pretty print and reformat the equation
      eq.root.size();

      String newSrc =
          EquationUtilities.getFormattedMathML(
              eq,
              1,
              0, // start tag indent
              false, //equation is already framed in <math> for surce view
              "",    // no attributes
              0,     // starting tag depth is set to 0 as no extra space needed for formatting
              false  // append end tag flag is set to false for default pretty print
              );
      setSourceViewMathML(newSrc, false);
    }
    return isValid;
  }

  /**
   * Sets a formated MathML sequence into the source view.
   * Uses {@link #setSourceViewMathML(String, boolean)} with
   * default prettyprint enabled.
   *
   * @param mathML MathML sequence to be displayed.
   */
  public void setSourceViewMathML(String mathML)
  {
    setSourceViewMathML(mathML, true);
  }

  /**
   * Sets a formated MathML sequence into the source view.
   *
   * @param mathML MathML sequence to be displayed.
   * @param prettyPrint Prettyprint the displayed MathML string
   */
  public void setSourceViewMathML(String mathML, boolean prettyPrint)
  {
    // Characters are filtered before insertion, so the pane never holds what CharFilter removes.
    mathML = CharFilter.filterOut(mathML);
    // The attribute set is built once, from the look-and-feel text pane font, and reused for every
    // later insertion.
    if (defaultAttrSet == null) {
      defaultAttrSet = new SimpleAttributeSet();
      Font defaultFont = UIManager.getFont("TextPane.font");
      StyleConstants.setFontFamily(defaultAttrSet, defaultFont.getFamily());
      StyleConstants.setFontSize(defaultAttrSet, defaultFont.getSize());
    }
    try {
      // The whole document is replaced, not merged with the existing text.
      textPane.getDocument().remove(0, textPane.getDocument().getLength());
      textPane.getDocument().insertString(0, mathML,  defaultAttrSet);
      textPane.requestFocusInWindow();
    }
    catch (BadLocationException ble) {
      JOptionPane.showMessageDialog(this, Messages.getString("Could not insert text into the text pane."),
                                    Messages.getString("Insert Failed"), JOptionPane.ERROR_MESSAGE);
    }
    if (prettyPrint) editorUtil.writePrettyPrintedString();
    editorUtil.processCursorOrHighlight();
    // Undo history is cleared and Undo disabled, so undo can't bring back the previous equation's
    // text.
    editorUtil.getUndoManger().discardAllEdits();
    editorUtil.getActionByName("Undo").setEnabled(false);
  }

  // source view operations

  protected void sourceCut()
  {
    if (editorUtil != null) {
      editorUtil.getActionByName(DefaultEditorKit.cutAction).actionPerformed(new ActionEvent(this,
          ActionEvent.ACTION_PERFORMED, "Cut"));
    }
  }

  protected void sourceCopy()
  {
    if (editorUtil != null) {
      editorUtil.getActionByName(DefaultEditorKit.copyAction).actionPerformed(new ActionEvent(this,
          ActionEvent.ACTION_PERFORMED, "Copy"));
    }
  }

  protected void sourcePaste()
  {
    if (editorUtil != null) {
      editorUtil.getActionByName(DefaultEditorKit.pasteAction).actionPerformed(new ActionEvent(this,
          ActionEvent.ACTION_PERFORMED, "Paste"));
    }
  }

  protected void sourceUndo()
  {
    if (editorUtil != null) {
      editorUtil.getActionByName("Undo").actionPerformed(new ActionEvent(this,
          ActionEvent.ACTION_PERFORMED, "Undo"));
    }
  }

  protected void sourceRedo()
  {
    if (editorUtil != null) {
      editorUtil.getActionByName("Redo").actionPerformed(new ActionEvent(this,
          ActionEvent.ACTION_PERFORMED, "Redo"));
    }
  }

  protected void sourceSelectAll()
  {
    if (editorUtil != null) {
      // "212" is the source editor's select-all command id
      editorUtil.getActionByName("SelectAll").actionPerformed(
          new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "212"));
    }
  }

  protected void sourceValidate()
  {
    if (editorUtil != null) {
      boolean isValid = editorUtil.validateHighlightText();
      if (!isValid) {
        showMessageBox(Messages.getString("The MathML is invalid, please see the status line for details."),
                       Messages.getString("Warning"), JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  protected void sourceFormat()
  {
    if (editorUtil != null) {
    editorUtil.getActionByName("Format").actionPerformed(
        new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Format"));
    }
  }

  public void disposeToolbarSubMenus() {
    // The current palette toolbar is rebuilt from its recorded configuration, and the old one is
    // evicted from the cache.
    rebuildPalToolbar(palToolbarConfig, true);
  }

  public void disposeNonModalDialogs() {
    if (clipboardWindow != null) {
      clipboardWindow.dispose();
    }
  }

  public StructureConfigurationInfo getStructureConfigInfo() {
    // configInfo is created on demand. An existing value must be a StructureConfigurationInfo for
    // the cast.
    if (configInfo == null) {
      configInfo = new StructureConfigurationInfo();
    }
    return (StructureConfigurationInfo)configInfo;
  }

  public void setPointSize(int user_size)
  {
    super.setPointSize(user_size);
    updateRuler();
    updateStatusline();
  }

  public void setZoomIndex(int index)
  {
    super.setZoomIndex(index);
    updateRuler();
    updateStatusline();
  }

  private String getMathMLWithCursor() {
    return EquationUtilities.getFormattedMathML(eq,
                                                1,
                                                0, // start tag indent
                                                false,
                                                "",
                                                4,
                                                0, // end tag indent
                                                false,
                                                true,
                                                false);
  }

  public int loadEquation(String fileName) {
    String equation = "";
    try {
      equation = getEquationFromFile(fileName);
    } catch (IOException e) {
      // Return codes: 0 success, 1 file could not be read, 2 invalid MathML. A currentView other
      // than 0 or 1 also yields 2.
      return 1;
    }
    boolean isValidMathML = false;
    if (currentView == DESIGN_VIEW) {
      isValidMathML = initDesignViewMathML(equation);
    }
    else if (currentView == SOURCE_VIEW) {
      isValidMathML = initSourceViewMathML(equation);
    }
    if (!isValidMathML) {
      return 2; // file contains invalid mathml
    }
    return 0; // success
  }

    public SourceEditorUtil getSourceEditorUtil(){
    	return editorUtil;
    }
    /**
     * Overriding for "height" and "width" attributes
     * on the root math node
     */
    protected void correctMathNode() {
      // remove unwanted attributes
      if (eqInitialized) {
        for(int i = 0; i < removableAttrList.length; i++) {
          // An attribute from the list is removed only when the dictionary does not accept it as a
          // valid MathML attribute. Accepted names stay on the root.
          if(!MathMLDictionary.isValidMathMLAttribute(removableAttrList[i])) {
            eq.root.removeAttribute(removableAttrList[i]);
          }
        }
      }
    }

  protected String getMainJavaHelpID() {
    // The help set is set on every call. Views other than 0 and 1 get an empty id.
    HelpInfo.setJavaHelpSet("javahelp/structure/MathFlow Structure Editor.hs");
    if (currentView == DESIGN_VIEW) {
      return MAIN_DESIGN_HELP_ID;
    }
    else if (currentView == SOURCE_VIEW) {
      return MAIN_SOURCE_HELP_ID;
    }
    return "";
  }


  /**
   * Checks if the box contains non-MathML elements.
   *
   * @param b  The root box to be checked.
   * @return   true if the box contains non-MathML elements;
   *           otherwise false.
   */
  public boolean containsForeignMarkup(Box b){
    // A null box counts as containing no foreign markup.
    if(b != null){
      return b.hasTextNodes();
    }else{
      return false;
    }
  }

  /**
   * Checks if the eq.root contains non-MathML elements.
   *
   * If the MathMLTree has foreign markups, a warning dialog
   * box is displayed; the dialog box has a "check box" option
   * which the user can select to block this dialog from popping up again.
   */
  public void displayForeignMarkupWarning(){
    String msg = Messages.getString("This expression contains non-MathML elements");
    displayForeignMarkupWarning(eq.root, msg);
  }

  /**
   * Checks if the specified box contains non-MathML elements, then
   * displays a warning message box if needed.
   *
   */
  protected void displayForeignMarkupWarning(Box b, String msg){
    // No dialog appears once the user has opted out. That applies to every caller of this method.
    if (containsForeignMarkup(b) && showForeignMarkupWarning) {
      OptionDialog dlg;
      if(window instanceof Frame) {
        dlg = new OptionDialog((Frame)window, Messages.getString("Warning"), msg,
                               Messages.getString("Don't show this dialog again"), false);
      }
      else {
        dlg = new OptionDialog((Dialog)window, Messages.getString("Warning"), msg,
                               Messages.getString("Don't show this dialog again"), false);
      }
      dlg.setVisible(true);
      // The option is read right after setVisible returns. Opting out clears the flag here and in
      // the top window's copy of the setting.
      if(dlg.isOptionSelected()){
        showForeignMarkupWarning = false; // this affects all paste, load, setMathML and initSourceView...
        Component comp = handler.getComponent();
        if(comp instanceof StructureEditTopWindow){
          // also update the setting kept by the top window
          ((StructureEditTopWindow)comp).setDisplayFMWarning(false);
        }
      }
    }
  }

  /*
   * Customized source editor utility for handling crucial events.
   *
   */
  private class MySourceEditorUtil extends SourceEditorUtil {

    public MySourceEditorUtil(Window window) {
      super(window);
    }

    protected void showStatusline(String msg)
    {
      // The cue appears only once the status line exists.
      if (StructureEditorPanel.this.statuslinePanel != null) {
        StructureEditorPanel.this.statuslinePanel.setPersistantCueText(msg, 5000);
      }
    }

    /**
     * Creates the element specific help part of the menu system
     *
     * @return an element specific help menu
     */
    protected JMenu createHelpMenu()
    {
      JMenu menu = new JMenu(Messages.getString("Help"));
      menu.setMnemonic(KeyEvent.VK_H);

     JMenuItem help = new JMenuItem(getActionByName("Help"));
     help.setText(Messages.getString("Source Editor Help"));
     help.setMnemonic(KeyEvent.VK_S);
     menu.add(help);
     // The item runs both its action and this listener, which opens help at the source view's id.
     help.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         HelpInfo.launchHelp(StructureEditorPanel.this.window, MAIN_SOURCE_HELP_ID, "");
        }
      });
      return menu;
    }

  }

  /*
    * Customized change listener for the tabbed pane.
    */
   private class MyChangeListener implements ChangeListener {
     /**
      * Any index other than 0 counts as the source view. This listener runs on every selection
      * change, including those made by setCurrentView.
      */
     public void stateChanged(ChangeEvent e) {
       int selectedIndex = tabbedPane.getSelectedIndex();
       if (selectedIndex == 0) {
         sourceToDesignView();
       }
       else {
         designToSourceView();
       }
     }
   }

}
