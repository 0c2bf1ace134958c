package welmefen.editor;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import welmefen.app.EditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.UIConstants;
import welmefen.fonts.ExtendedChar;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;

/**
 * The JComponent for a toolbar. This toolbar contains instances of the
 * ConfigButton class, which are user-configurable buttons.
 * 
 * @see ConfigButton
 */
public class ConfigToolbar extends JPanel implements MouseListener 
{
  /**
   * Ascent, descent and width are collected per button and reduced to toolbar-wide maxima; a
   * button whose size is far off the reference is flagged to be drawn as an image.
   */
  private static final long serialVersionUID = 1L;
  
  /** The buttons on the toolbar. */
  private Vector<ConfigButton> buttons;
  
  /** The number of buttons. */
  private int numButtons = 0;
  
  /** The number of separators. */
  private int numSeparators = 0;
  
  /** The editor panel. */
  private ConfigCallback callBack;
  
  /** The main frame. */
  private Window mainFrame;
  
  /** True if a menu on or beneath this toolbar is open. */
  private boolean menuOpenMode = false;
  
  /** the configuration string of the toolbar. */
  private String configString = "";
  
  /** the toolbar context menu. */
  private JPopupMenu contextMenu;
  
  /** the maximum ascent of buttons. */
  private int maxAscent;
  
  /** the maximum descent of buttons. */
  private int maxDescent;
  
  /** the maximum width of buttons. */
  private int maxWidth;
  
  /** the ascent of each button. */
  private Vector<Integer> ascents = new Vector<Integer>();
  
  /** the descent of each button. */
  private Vector<Integer> descents = new Vector<Integer>();
  
  /** the width of each button. */
  private Vector<Integer> widths = new Vector<Integer>();
  
  /** True if ascent of buttons are adjusted. */
  private boolean ascentAdjusted;
  
  /** True if descent of buttons are adjusted. */
  private boolean descentAdjusted;
  
  /** True if width of buttons are adjusted. */
  private boolean widthAdjusted;

  /** True if the toolbar draws border lines at its top and bottom. */
  boolean doBorder = false;
  
  /** the small font size. */
  public static final int SMALL_FONTSIZE = 24;
  
  /** the big font size. */
  public static final int BIG_FONTSIZE = 36;
  
  /** the toolbar small font. */
  public static Font SMALL_TOOLBAR_FONT;
  
  /** the toolbar big font. */
  public static Font BIG_TOOLBAR_FONT;
  // Mac OS X uses Times, SunOS and Linux use serif, everything else TimesRoman
  static {
  	String family;
  	if (SystemInfo.isMacOSX())
  		family = "Times";
  	else if (SystemInfo.OS_NAME.startsWith("sun") || SystemInfo.OS_NAME.startsWith("linux"))
  		family = "serif";
  	else 
  		family = "TimesRoman"; // use legacy font family
  	
  	// Both fonts use the same platform family and differ only in size, 24 against 36.
  	SMALL_TOOLBAR_FONT = new Font(family, Font.PLAIN, SMALL_FONTSIZE);
    BIG_TOOLBAR_FONT = new Font(family, Font.PLAIN, BIG_FONTSIZE);
  }
  
  /** the fixed button height. */
  private int fixedBtnHeight = -1;
  
  /** the fixed button width. */
  private int fixedBtnWidth = -1;
  
  /** True if button image is centered. */
  private boolean buttonImgCentered = false;
  
  /** True if context menu is enabled. */
  private boolean contextMenuEnabled = false;
  
  /**
  * Create a toolbar.
  * 
  * @param cb the editor panel
  * @param mf the main frame
  * @param mycol  the toolbar's background color
  */
  public ConfigToolbar(ConfigCallback cb, Window mf, Color mycol) {
    callBack = cb;
    mainFrame = mf;
    buttons = new Vector<ConfigButton>();
    // two pixel gap below the toolbar
    setBorder(BorderFactory.createEmptyBorder(0,0,2,0));
    // The maxima start at 1 and are only ever raised by Math.max in the process methods, never
    // lowered.
    maxAscent = 1;
    maxDescent = 1;
    maxWidth = 1;
    
    FontBroker.initialize(true);
    
    try {
      if (((EditorPanel)callBack).isRunningInApplet())
        doBorder = false;
    } catch (Exception e) { } // the callback may not be an EditorPanel
    // MyFlowLayout reads doBorder once when it is constructed, so a later change to doBorder does
    // not change its vertical padding. Its layout ignores the alignment and gaps passed here.
    setLayout(new MyFlowLayout(FlowLayout.LEFT, 0, 0));
    addMouseListener(this);
  }
  
  /**
  * Add a new button to the toolbar.
  * 
  * @return the new button.
  */
  public ConfigButton addButton() {
    // Clears every button's image flag and forces the maxima to be recomputed on their next read.
    resetAdjustmentState();
    return addButton("");
  }
  
  /**
  * Add a new button with the specified label to the toolbar.
  * 
  * @param label the button label.
  * 
  * @return the new button.
  */
  public ConfigButton addButton(String label) {
    numButtons++;
    ConfigButton cb = new ConfigButton(callBack, mainFrame, this, label);
    // ascents, descents and widths are matched to this vector by index, so each button's metrics
    // must be reported through adjustButtonAlignment in this same append order.
    buttons.addElement(cb);
    add(cb);
    return cb;
  }
  
  /**
  * Add a new button to the toolbar at the specified position.
  * 
  * @param label the button label.
  * @param pos the position of the button.
  * 
  * @return the new button.
  */
  public ConfigButton addButton(String label,int pos) {
    numButtons++;
    ConfigButton cb = new ConfigButton(callBack, mainFrame, this, label);
    buttons.addElement(cb);
    // The component is placed at pos on screen, but buttons still appends at the end, so the
    // vector order can differ from the on-screen order.
    add(cb,pos);
    return cb;
  }
  
  /**
  * Remove the specified ConfigButton from the toolbar.
  * 
  * @param cb the button to be removed
  * 
  * @return true if success, false otherwise
  */
  public boolean removeButton(ConfigButton cb) {
    int i = buttons.indexOf(cb);
    if (i < 0)
      return false;
    
    // Returns false, changing nothing, for a button not in the list.
    buttons.removeElementAt(i);
    numButtons--;
    remove(cb);
    
    // Drops the same index from the metric lists to keep them aligned with buttons; each list must
    // hold at least i+1 entries.
    ascents.removeElementAt(i);
    descents.removeElementAt(i);
    widths.removeElementAt(i);
    
    resetAdjustmentState();
    
    return true;
  }
  
  /**
  * Add a separator. This can be used to logically group buttons together.
  */
  public void addSeparator() {
    // This width of 4 matches the 4 per separator that getPreferredWidth adds.
    add(new ToolbarSeparator(4, this));
    numSeparators++;
  }
  
  /**
  * Returns the maximum ascent of buttons.
  * 
  * @return the maximum ascent of buttons.
  */
  public int getMaxAscent() {
    // Computed lazily; a value stays cached until resetAdjustmentState clears the flag.
    if (!ascentAdjusted)
      processAscents();
    return maxAscent;
  }
  
  /**
  * Returns the maximum descent of buttons.
  * 
  * @return the maximum descent of buttons.
  */
  public int getMaxDescent() {
    if (!descentAdjusted)
      processDescents();
    return maxDescent;
  }
  
  /**
  * Returns the maximum width of buttons.
  * 
  * @return the maximum width of buttons.
  */
  public int getMaxWidth() {
    if (!widthAdjusted)
      processWidths();
    return maxWidth;
  }
  
  /**
  * Reset the adjustment state of buttons.
  */
  private void resetAdjustmentState() {
    // reset button image treatments
    for (int i = 0; i < buttons.size(); i++)
      buttons.elementAt(i).setTreatAsImage(false);
    ascentAdjusted = false;
    descentAdjusted = false;
    widthAdjusted = false;
  }
  
  /**
  * Process and adjust the ascent of buttons.
  */
  private void processAscents() {
    // compute mean
    int sum = 0;
    // The first button's rtHeight and inset are the reference for every entry, so at least one
    // button must exist. With no entries the loops do nothing.
    int n = ascents.size();
    for (int i = 0; i < n; i++)
      sum += ascents.elementAt(i).intValue();
    double mean = (double) sum / n;
    
    // compute standard deviation
    double squaredSum = 0.0;
    for (int i = 0; i < n; i++)
      squaredSum += (ascents.elementAt(i).intValue() - mean) 
            * (ascents.elementAt(i).intValue() - mean);
    // Population standard deviation: the squared deviations are divided by n, not n-1.
    double sd = Math.sqrt(squaredSum / n);
    
    // set maxAscent
    ConfigButton cb = buttons.elementAt(0);
    // Half the first button's inner height, e.g. rtHeight 40 and inset 4 give (40-8)/2 = 16.
    double refValue = (cb.rtHeight - 2 * cb.inset) / 2;
    for (int i = 0; i < n; i++) {
      int temp = ascents.elementAt(i).intValue();
      // A value counts while ref/value > 0.35, i.e. below about 2.86 times ref. With ref 16, 40
      // counts (0.4) and 50 does not (0.32). A zero value gives an infinite ratio for a positive
      // ref and so counts.
      if (refValue / (double) temp > 0.35f)
        maxAscent = Math.max(temp, maxAscent);
      else if ((temp - mean) <= sd && sd <= 6.0f)
        maxAscent = Math.max(temp, maxAscent);
      else
        buttons.elementAt(i).setTreatAsImage(true);
    }
    ascentAdjusted = true;
  }
  
  /**
  * Process and adjust the descent of buttons.
  */
  private void processDescents() {
    // compute mean
    int sum = 0;
    // Same rule as processAscents, applied to descents against the same height-based reference.
    int n = descents.size();
    for (int i = 0; i < n; i++)
      sum += descents.elementAt(i).intValue();
    double mean = (double) sum / n;
    
    // compute standard deviation
    double squaredSum = 0.0;
    for (int i = 0; i < n; i++)
      squaredSum += (descents.elementAt(i).intValue() - mean) 
             * (descents.elementAt(i).intValue() - mean);
    double sd = Math.sqrt(squaredSum / n);
    
    // set maxDescent
    ConfigButton cb = buttons.elementAt(0);
    double refValue = (cb.rtHeight - 2 * cb.inset) / 2;
    for (int i = 0; i < n; i++) {
      int temp = descents.elementAt(i).intValue();
      if (refValue / (double) temp > 0.35f)
        maxDescent = Math.max(temp, maxDescent);
      else if ((temp - mean) <= sd && sd <= 6.0f)
        maxDescent = Math.max(temp, maxDescent);
      else
        buttons.elementAt(i).setTreatAsImage(true);
    }
    descentAdjusted = true;
  }
  
  /**
  * Process and adjust the width of buttons.
  */
  private void processWidths() {
    int n = widths.size();
    ConfigButton cb = buttons.elementAt(0);
    // The width reference is the full inner width, not halved: rtWidth 60 and inset 4 give 52, so
    // widths below about 148 count.
    double refValue = (cb.rtWidth - 2 * cb.inset);
    for (int i = 0; i < n; i++) {
      int temp = widths.elementAt(i).intValue();
      if (refValue / (double) temp > 0.35f)
        maxWidth = Math.max(temp, maxWidth);
      else
        buttons.elementAt(i).setTreatAsImage(true);
    }
    widthAdjusted = true;
  }

  /**
  * Call this function to adjust button alignment. 
  * This makes buttons be treated as images where their height/descent
  * or width values dramatically change. 
  * 
  * @param a the ascent.
  * @param h the height.
  * @param w the width.
  */
  public void adjustButtonAlignment(int a, int h, int w) {
    // Descent is height minus ascent, e.g. a = 20 and h = 28 give d = 8.
    int d = h - a;
    
    ascents.addElement(new Integer(a));
    descents.addElement(new Integer(d));
    widths.addElement(new Integer(w));
  }
  
  /**
  * Call this function to adjust button alignment. 
  * This makes buttons be treated as images where their height/descent
  * or width values dramatically change. 
  * 
  * @param c    the ExtendedChars
  * @param cb   the ConfigButton for which the ExtendedChars pertain
  */
  public void adjustButtonAlignment(ExtendedChar[] c, ConfigButton cb) {
    // Measures a set of characters as one run: the tallest ascent, the deepest descent and the
    // summed width. An empty array reports 0, 0, 0.
    int maxA = 0, maxD = 0;
    int totalW = 0;
      
    for (int i = 0; i < c.length; i++) {
      // The font is set on the passed characters themselves, so they keep it after this call.
      if (cb.isSmallSizedButton()) {
        c[i].setFont(BIG_TOOLBAR_FONT);
      } else {
        c[i].setFont(SMALL_TOOLBAR_FONT);
      }
      
      if (maxA < c[i].getAscent())
        maxA = c[i].getAscent();
      if (maxD < c[i].getDescent())
        maxD = c[i].getDescent();
      totalW += c[i].getWidth();
    }
    
    // For ascents 18 and 22, descents 5 and 7 and widths 10 and 12, this reports a = 22, h = 29, w
    // = 22.
    adjustButtonAlignment(maxA, maxA + maxD, totalW);
  }
  
  /**
  * Returns the menu open mode.
  * 
  * @return true if a menu on or beneath this toolbar is open, false
  *      otherwise
  */
  public boolean getMenuOpenMode() {
    return menuOpenMode;
  }
  
  /**
  * Sets the menu open mode.
  * 
  * @param b indicates if a menu on or beneath this toolbar is open 
  */
  public void setMenuOpenMode(boolean b) {
    menuOpenMode = b;
  }
  
  /**
  * Returns all the buttons on the toolbar.
  * 
  * @return all the buttons on the toolbar.
  */
  public Vector<ConfigButton> getToolbarButtons() {
    return buttons;
  }
  
  /**
  * Resets the face of each button to the unfocused look.
  */
  public void clearHighlights() {
    for (int i = 0; i < numButtons; i++)
      buttons.elementAt(i).clearHighlight();
  }
  
  /**
  * Hides all submenus.
  */
  public void hideAllSubMenus() {
    hideOtherSubMenus(null);
  }
  
  /**
  * Hides all submenus but the given exception.
  * 
  * @param except the exception to hide other submenus.
  */
  public void hideOtherSubMenus(ConfigButton except) {
  	try
  	{
	    // An index past the end of the button list ends the loop silently through the catch below.
	    for (int i = 0; i < numButtons; i++) {
	      ConfigButton cb = buttons.elementAt(i);
	      if (cb.getPalette() != null) {
	        // A submenu stays open when its palette contains the exception or its button is the
	        // exception.
	        boolean containsException = cb.getPalette().hideOtherSubMenus(except);
	        if (!containsException && cb != except)
	          cb.hideSubMenu();
	      }
	    }
  	}
  	catch (ArrayIndexOutOfBoundsException aiobe) { }
  }
  
  /**
  * Paints all config buttons' rendering images. 
  */
  public void makeImages() {
    // All images are rebuilt before any button repaints.
    for (int i = 0; i < numButtons; i++)
      buttons.elementAt(i).makeImages();
    
    for (int i = 0; i < numButtons; i++)
      buttons.elementAt(i).repaint();
  }
  
  /**
  * Starts the toolbar layout process.
  */
  public void pack() {
    for (int i = 0; i < numButtons; i++)
      buttons.elementAt(i).pack();
  }
  
  /**
  * Returns the preferred width of the toolbar.
  * 
  * @return the preferred width of the toolbar
  */
  public int getPreferredWidth() {
    int pw = 0;
    for (int i = 0; i < numButtons; i++)
      pw += buttons.elementAt(i).rtWidth;
      
    // Separators add 4 each and the 2 covers the 1-pixel horizontal padding on each side. For
    // three 30-wide buttons and one separator: 90 + 4 + 2 = 96.
    return pw + 4 * numSeparators + 2;
  }
  
  
  /**
  * Implements the paintComponent method to provide custom painting.
  * 
  * @param g the graphics for rendering to happen on.
  */
  protected void paintComponent(Graphics g) {
    Color origColor = g.getColor();
    
    // Fills the whole area itself instead of calling the superclass painter.
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    
    if (doBorder) {
      // The lighter line goes at the bottom edge and the darker one at the top.
      g.setColor(getBackground().brighter());
      g.drawLine(0, (getSize().height - 1), getSize().width, (getSize().height - 1));
      g.setColor(getBackground().darker());
      g.drawLine(0, 0, getSize().width, 0);
    }
    
    g.setColor(origColor);
  }
  
  /**
  * Implements the mousePressed method of the MouseListener 
  * interface, which is triggered when a mouse button is pressed 
  * with the mouse over the component. This method hides all submenus
  * and set  the menu open mode to false.
  * 
  * @param evt the event to be processed
  */
  public void mousePressed(MouseEvent evt) {
    menuOpenMode = false;
    hideAllSubMenus();
  }

  /**
  * Implements the mouseReleased method of the MouseListener 
  * interface, which is triggered when a mouse button is released 
  * over the component.
  * 
  * @param evt the event to be processed
  */
  public void mouseReleased(MouseEvent evt) {}
  
  /**
  * Implements the mouseEntered method of the MouseListener 
  * interface, which is triggered when the mouse enters the component's 
  * bounding rectangle.
  * 
  * @param evt the event to be processed
  */
  public void mouseEntered(MouseEvent evt) {}
  
  /**
  * Implements the mouseExited method of the MouseListener 
  * interface, which is triggered when the mouse exits the component's 
  * bounding rectangle. This method only hides the menu and 
  * sets the menu open mode to false if mouse is above the top of toolbar
  * 
  * @param evt the event to be processed
  */
  public void mouseExited(MouseEvent evt)
  {
  	// Leaving through the sides or the bottom keeps open menus, so the pointer can move into a
  	// submenu below.
  	if (evt.getY() <= 0) // MouseExited, but above toolbar
    {
      hideAllSubMenus();
      setMenuOpenMode(false);
    }
  }
  
  /**
  * Implements the mouseClicked method of the MouseListener 
  * interface, which is triggered when the mouse button is 
  * pressed over the component.
  * 
  * @param evt the event to be processed
  */
  public void mouseClicked(MouseEvent evt) {}
  
  /**
	 * Remove all buttons and separators from toolbar.
	 */
	public void clear() {
		Enumeration<ConfigButton> en = buttons.elements();
		while (en.hasMoreElements()) {
			ConfigButton cfb = en.nextElement();
			// Each palette is cleared before its button is taken off the toolbar.
			if (cfb.getPalette() != null)
				cfb.getPalette().clear();
			remove(cfb);
		}
		buttons.removeAllElements();
		numButtons = 0;
		ascents.removeAllElements();
		descents.removeAllElements();
		widths.removeAllElements();
		removeAll();
		numSeparators = 0;
		resetAdjustmentState();
	}

  /**
  * Returns the toolbar context menu.
  * 
  * @return the toolbar context menu.
  */
  public JPopupMenu getContextMenu() {
    // Returns null while disabled; the menu is built once, on first request.
    if (!contextMenuEnabled)
      return null;
    if (contextMenu == null)
      contextMenu = new ConfigButtonContextMenu(this);
    return contextMenu;
  }
  
  /**
  * Sets the toolbar configuration string.
  * 
  * @param s the toolbar configuration string.
  */
  public void setConfiguration(String s) {
    configString = s;
  }
  
  /**
  * Returns the toolbar configuration string.
  * 
  * @return the toolbar configuration string.
  */
  public String getConfiguration() {
    return configString;
  }
  
  /**
  * Sets the ConfigToolbar's fixed button height.
  * 
  * @param h the height of ConfigToolbar's fixed button height.
  */
  public void setFixedButtonHeight(int h) {
    fixedBtnHeight = h;
  }
  
  /**
  * Returns the ConfigToolbar's fixed button height.
  * 
  * @return the ConfigToolbar's fixed button height
  */
  public int getFixedButtonHeight() {
    return fixedBtnHeight;
  }
  
  /**
  * Sets the ConfigToolbar's fixed button width.
  * 
  * @param w the width of ConfigToolbar's fixed button width.
  */
  public void setFixedButtonWidth(int w) {
    fixedBtnWidth = w;
  }
  
  /**
  * Returns the ConfigToolbar's fixed button width.
  * 
  * @return the ConfigToolbar's fixed button width
  */
  public int getFixedButtonWidth() {
    return fixedBtnWidth;
  }
  
  /**
  * Sets whether the toolbar button needs to be centered.
  * 
  * @param b indicates if toolbar button is centered
  */
  public void setButtonImageCentered(boolean b) {
    buttonImgCentered = b;
  }
  
  /**
  * Returns whether the toolbar button needs to be centered.
  * 
  * @return true if toolbar button is centered, false otherwise
  */
  public boolean isButtonImageCentered() {
    return buttonImgCentered;
  }
  
  /**
  * Sets whether the context menu is enabled or not.
  * 
  * @param b indicates if context menu is enabled
  */
  public void setContextMenuEnabled(boolean b) {
    contextMenuEnabled = b;
  }
  
  /**
  * Appends new toolbar button to the ConfigureToolbar.
  * 
  * @param eqData eq fragment (mathml)
  */
  public void addEquationToToolbar(String eqData) {
    ConfigButton button = addButton("");
    // The fixed sizes are -1 unless set beforehand.
    button.setHeight(fixedBtnHeight);
    button.setWidth(fixedBtnWidth);
    // The image flag must be set before makeImages renders the button.
    button.setTreatAsImage(true);
    button.setDisplayMathML(eqData);
    button.setInsertMathML(eqData);
    button.determineCommandID();
    button.makeImages();
    
    revalidate();
  }
  
  /**
  * Inserts new toolbar button to the ConfigureToolbar.
  * 
  * @param eqData eq fragment (mathml)
  * @param nextButton next toolbar button
  */
  public void addEquationToToolbar(String eqData, ConfigButton nextButton) {
    // Index among all components, separators included, which is the index add(cb, pos) expects.
    // Returns -1 if not found.
    int pos = getComponentIndex(nextButton);
    ConfigButton button;
    if (pos >= 0)
      button = addButton("", pos);
    else
      button = addButton("");
    
    button.setHeight(fixedBtnHeight);
    button.setWidth(fixedBtnWidth);
    button.setTreatAsImage(true);
    button.setDisplayMathML(eqData);
    button.setInsertMathML(eqData);
    button.determineCommandID();
    button.makeImages();
    
    revalidate();
  }
  
  /**
  * Returns the index of the specified Component.
  * 
  * @param cb the Component for which to return the index.
  * 
  * @return the index of the Component, -1 if not in the list.
  */
  private int getComponentIndex(ConfigButton cb) {
    int index = -1;
    for (int i = 0; i < getComponentCount(); i++) {
      if (getComponent(i) == cb) {
        index = i;
        break;
      }
    }
    return index;
  }
  
  
  
  
  
  /**
  * @see java.awt.FlowLayout
  */
  private class MyFlowLayout extends FlowLayout {
  	
  	private static final long serialVersionUID = 1L;
    
    private int hPadding = 1;
    private int vPadding = 0;
      
    public MyFlowLayout(int align, int hgap, int vgap) {
      super(align,hgap,vgap);
      vPadding = (doBorder ? 2 : 1);
    }
    
    public void layoutContainer(Container parent) {
      synchronized (parent.getTreeLock()) {
        Insets insets = parent.getInsets();
        int leftInset = insets.left + hPadding;
        int topInset = insets.top + vPadding;
          
        // Lays out the toolbar's own components in one row without wrapping, ignoring FlowLayout
        // alignment and gaps. Components other than buttons and separators are not positioned.
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++) {
          if (components[i] instanceof ConfigButton) {
            ConfigButton b = (ConfigButton)components[i];
            // Only the location is set; sizes come from the components themselves.
            b.setLocation((leftInset),topInset);
            leftInset += b.rtWidth;
          }
          else if (components[i] instanceof ToolbarSeparator) {
            ToolbarSeparator b = (ToolbarSeparator)components[i];
            b.setLocation((leftInset),topInset);
            leftInset += b.getWidth();
          }
        }
      }
    }
    
    public Dimension minimumLayoutSize(Container parent) {
      synchronized (parent.getTreeLock()) {
        Insets insets = parent.getInsets();
          
        int width = 0;
        int height = 0;
          
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++) {
          // The width is the sum of all widths; the height is the tallest button, since separators
          // add no height.
          if (components[i] instanceof ConfigButton) {
            ConfigButton b = (ConfigButton)components[i];
            width += b.rtWidth;
            if (b.rtHeight > height)
              height = b.rtHeight;
          }
          else if (components[i] instanceof ToolbarSeparator) {
            ToolbarSeparator b = (ToolbarSeparator)components[i];
            width += b.getWidth();
          }
        }
        
        // For two 30-wide buttons, 40 high, with zero insets and doBorder false: 60 + 2 = 62 wide,
        // 40 + 2 = 42 high.
        width += insets.left + insets.right + 2*hPadding;
        height += insets.top + insets.bottom + 2*vPadding;
          
        return new Dimension(width,height);
      }
    }
    
    public Dimension preferredLayoutSize(Container parent) {
      // Preferred and minimum sizes are identical.
      return minimumLayoutSize(parent);
    }
  }
  
  
  
  
  
  /**
  * Context menu class.
  */
  private class ConfigButtonContextMenu extends JPopupMenu 
    implements ActionListener, CommandIDConstants {
    
    private static final long serialVersionUID = 1L;

    /** the toolbar. */
    private ConfigToolbar toolbar;
    
    /** the config button owner button. */
    private ConfigButton ownerButton;
    
    /**
     * Constructs a ConfigButtonContextMenu with the specified toolbar.
     * 
     * @param tb
     *            the toolbar
     */
    public ConfigButtonContextMenu(ConfigToolbar tb) {
      toolbar = tb;
      initUI();
    }
      
    /**
    * Invoked when an action occurs.
    *
    * @param e the event to be processed
    */
    public void actionPerformed(ActionEvent e) {
      // The menu is hidden before the chosen action runs.
      setVisible(false);
      String arg = e.getActionCommand();
      if (arg.equals("Insert"))
        insertButton();
      else if (arg.equals("Delete"))
        removeButton();
      else if (arg.equals("Properties"))
        showButtonProperties();
    }
    
    /**
    * Shows the context menu.
    * 
    * @param origin   button
    * @param x        the x coordinate
    * @param y        the y coordinate
    */
    public void show(Component origin, int x, int y) {
      // origin must be a ConfigButton or the cast fails; it becomes the target of the menu
      // actions.
      ownerButton = (ConfigButton)origin;
      super.show(origin,x,y);
    }
    
    /**
    * Initialize the user interface.
    */
    private void initUI() {
      JMenuItem mi = new JMenuItem(Messages.getString("Insert"));
      mi.setActionCommand("Insert");
      mi.setFont(UIConstants.MENU_FONT);
      mi.addActionListener(this);
      add(mi);
      mi = new JMenuItem(Messages.getString("Delete"));
      mi.setActionCommand("Delete");
      mi.setFont(UIConstants.MENU_FONT);
      mi.addActionListener(this);
      add(mi);
    }
    
    /**
    * Inserts a button.
    */
    private void insertButton() {
      // MATHML buttons send their insert MathML with the command; all others send their entity
      // label.
      if (ownerButton.getType().equals("MATHML"))
        callBack.processCommandID(ownerButton.getCommandID(),
                      ownerButton.getInsertMathML());
      else
        callBack.processCommandID(ownerButton.getCommandID(),
                      ownerButton.getEntityLabel());
    }
    
    /**
    * Removes a button.
    */
    private void removeButton() {
      // Only top-level buttons, those with no parent button, are removed, but the toolbar
      // relayouts and repaints either way.
      if (ownerButton.getParentButton() == null)
        toolbar.removeButton(ownerButton);
      
      toolbar.revalidate();
      toolbar.repaint();
    }
    
    /**
    * Shows button properties.
    */
    private void showButtonProperties() {
    }
  }
}
