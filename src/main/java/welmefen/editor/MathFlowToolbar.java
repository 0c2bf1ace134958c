package welmefen.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import welmefen.app.StyleEditorPanel;

/**
 * MathFlowToolbar is the toolbar panel holding the palettes toolbar, the
 * tabbed toolbar and the mini toolbar.
 */
public class MathFlowToolbar extends JPanel {

/******************************* Member Variables ****************************/

private static final long serialVersionUID = 1L;

// The PalettesToolbar object.
private PalettesToolbar palettesToolbar;

// The TabbedToolbar object.
private TabbedToolbar tabbedToolbar;

// The non palettes toolbar object.
private ButtonToolbar buttonToolbar;

// The styles toolbar panel
private StylesToolbar stylesToolbar;

// The MathML ancestry panel
private AncestryPanel ancestryPanel;

// The mini toolbar that will contain the non palettes toolbar, the
// styles toolbar and the MathML ancestry panel.
private JToolBar miniToolbar;

// The StyleEditorPanel object that will be the parent of this toolbar.
private StyleEditorPanel editorPanel;

// The toolbar color.
private Color toolbarColor;

// The width and height of the buttons of the mini toolbar
final static int MINITOOLBAR_BUTTON_WIDTH = 18;
final static int MINITOOLBAR_BUTTON_HEIGHT = 18;

// The GridBagConstraints object.
private GridBagConstraints gbc = new GridBagConstraints();

// Border flag
private boolean doBorder = true;

/**
 * MathFlowToolbar constructor.
 */
public MathFlowToolbar(StyleEditorPanel editorPanel, Window mf, 
                       Color mycol, boolean isStyleConfigurable, boolean isTabbedToolbarEnabled) {
  // Initialize the variables.
  this.editorPanel = editorPanel;
  toolbarColor = mycol;
  //set actual internal borders
  setBorder(BorderFactory.createEmptyBorder(2,2,2,0));

  // Use a GridBag layout for the subtoolbars.
  setLayout(new GridBagLayout()); 

  // Any exception from isRunningInApplet is ignored. doBorder then stays true and the lines are
  // drawn.
  try {  // Don't let a failure with this affect anything else
    // When running in an applet, the top and bottom borders are not drawn.
    if (editorPanel.isRunningInApplet()) {
      doBorder = false;
    }
  }
  catch (Exception e) {
  }
  
  // Create the palettes toolbar.
  palettesToolbar = new PalettesToolbar(editorPanel, mf, mycol);
  // Palettes go in row 1, the tabbed toolbar in row 2 and the mini toolbar in row 3. Every add
  // method sets each constraint field because gbc is shared and keeps values between calls.
  addPalettesToolbar(palettesToolbar);

  // Create the tabbed toolbar.
  if (isTabbedToolbarEnabled) {
    // When tabbed toolbars are disabled this stays null, and getTabbedToolbar returns null.
    tabbedToolbar = new TabbedToolbar(editorPanel, mf, mycol);
  }
  
  miniToolbar = new JToolBar();
  miniToolbar.setFloatable(false);
  // Create the styles toolbar and the non palettes toolbar.
  if (editorPanel.isStylesToolbarEnabled()) {
    stylesToolbar = new StylesToolbar(editorPanel, mycol, isStyleConfigurable);
    miniToolbar.add(stylesToolbar);
  }
  // The add order fixes the left-to-right order: styles (if enabled), buttons, separator, then the
  // ancestry panel.
  buttonToolbar = new ButtonToolbar(editorPanel, mf, mycol);
  miniToolbar.add(buttonToolbar);
  miniToolbar.addSeparator();
  
  // Create the MathML ancestry panel
  ancestryPanel = new AncestryPanel(editorPanel, mycol);
  // The ancestry panel is last, so hide and show can remove and re-append it without shifting the
  // other items.
  miniToolbar.add(ancestryPanel);

  // Add the tabbed toolbar and mini toolbar only when the current view is 0.
  if (editorPanel.getCurrentView() == 0) {
    addTabbedToolbar();
    addMiniToolbar();
  }
}

/**
 * paintComponent handles the toolbar's painting.
 */
protected void paintComponent(Graphics g) {
  Color origColor = g.getColor();
  g.setColor(getBackground());
  // The background is filled here without calling super, so the lines drawn next are not painted
  // over.
  g.fillRect(0, 0, getWidth(), getHeight());
  if (doBorder) {
    // Add decorative lines at the top and bottom of the toolbar.
    g.setColor(getBackground().brighter());
    // The bright line is on the bottom pixel row (height-1) and the dark line on the top row.
    g.drawLine(0, getSize().height-1, getSize().width, getSize().height-1);
    g.setColor(getBackground().darker());
    g.drawLine(0, 0, getSize().width, 0);
  }
  g.setColor(origColor);
}

/**
 * Return the palettes toolbar.
 */
public PalettesToolbar getPalettesToolbar() {
  return palettesToolbar;
}

/**
 * Remove the palettes toolbar.
 */
public void removePalettesToolbar() {
  remove(palettesToolbar);
}

/**
 * Add the palettes toolbar.
 */
public void addPalettesToolbar(PalettesToolbar newToolbar) {
  // Add the new toolbar.
  gbc.gridx = 0;
  gbc.gridy = 1;
  // weighty 1.0 gives this row all the extra vertical space. Rows 2 and 3 use 0.
  gbc.weightx = 1.0;
  gbc.weighty = 1.0;
  gbc.anchor = GridBagConstraints.WEST;
  gbc.fill = GridBagConstraints.NONE;
  gbc.gridwidth = GridBagConstraints.REMAINDER;
  add(newToolbar, gbc);
  // The toolbar is stored so a later removePalettesToolbar removes this instance. The previous one
  // is not removed here.
  palettesToolbar = newToolbar;
}

/**
 * Return the tabbed toolbar.
 */
public TabbedToolbar getTabbedToolbar() {
  return tabbedToolbar;
}

/**
 * Remove the tabbed toolbar.
 */
public void removeTabbedToolbar() {
  remove(tabbedToolbar);
}

/**
 * Add the tabbed toolbar.
 */
public void addTabbedToolbar() {
  if (tabbedToolbar != null) {
    addTabbedToolbar(tabbedToolbar);
  }
}

/**
 * Add the tabbed toolbar.
 */
public void addTabbedToolbar(TabbedToolbar newToolbar) {
  // Add the new toolbar.
  gbc.gridx = 0;
  gbc.gridy = 2;
  gbc.weightx = 1.0;
  gbc.weighty = 0.0;
  gbc.anchor = GridBagConstraints.NORTHWEST;
  gbc.fill = GridBagConstraints.NONE;
  gbc.gridwidth = GridBagConstraints.REMAINDER;
  add(newToolbar, gbc);
  tabbedToolbar = newToolbar;
}

/**
 * Remove the mini toolbar.
 */
public void removeMiniToolbar() {
  remove(miniToolbar);
}

/**
 * Add the mini toolbar.
 */
public void addMiniToolbar() {
  // Add the new toolbar.
  gbc.gridx = 0;
  gbc.gridy = 3;
  gbc.weightx = 1.0;
  gbc.weighty = 0.0;
  gbc.anchor = GridBagConstraints.WEST;
  gbc.fill = GridBagConstraints.NONE;
  gbc.gridwidth = GridBagConstraints.REMAINDER;
  add(miniToolbar, gbc);
}

/**
 * Disable the "Paste" button.
 */
public void disablePasteButton() {
  if (buttonToolbar != null) {
    buttonToolbar.disablePasteButton();
  }
}

/**
 * Enable the "Paste" button.
 */
public void enablePasteButton() {
  if (buttonToolbar != null) {
    buttonToolbar.enablePasteButton();
  }
}

/**
 * Disable the "Undo" button.
 */
public void disableUndoButton() {
  if (buttonToolbar != null) {
    buttonToolbar.disableUndoButton();
  }
}

/**
 * Enable the "Undo" button.
 */
public void enableUndoButton() {
  if (buttonToolbar != null) {
    buttonToolbar.enableUndoButton();
  }
}

/**
 * Disable the "Cut" button.
 */
public void disableCutButton() {
  if (buttonToolbar != null) {
    buttonToolbar.disableCutButton();
  }
}

/**
 * Enable the "Cut" button.
 */
public void enableCutButton() {
  if (buttonToolbar != null) {
    buttonToolbar.enableCutButton();
  }
}

/**
 * Disable the "Copy" button.
 */
public void disableCopyButton() {
  if (buttonToolbar != null) {
    buttonToolbar.disableCopyButton();
  }
}

/**
 * Enable the "Copy" button.
 */
public void enableCopyButton() {
  if (buttonToolbar != null) {
    buttonToolbar.enableCopyButton();
  }
}

/**
* Update the styles toolbar to the entered label.
*/
public void updateStylesToolbar(String label) {
 if (stylesToolbar != null) {
   stylesToolbar.updateSelected(label);
 }
}

/**
 * Add an entry to the styles toolbar.
 */
public void addStylesToolbarEntry(String label) {
 if (stylesToolbar != null) {
   stylesToolbar.addStyleEntry(label);
 }
}

/**
* Remove an entry from the styles toolbar.
*/
public void removeStylesToolbarEntry(String label) {
 if (stylesToolbar != null) {
   stylesToolbar.removeStyleEntry(label);
 }
}

/**
 * Hide the MathML ancestry panel.
 */
public void hideMathMLAncestry() {
  if (ancestryPanel == null) {
    return;
  }
  if (miniToolbar != null) {
    miniToolbar.remove(ancestryPanel);
    // Validate only while the mini toolbar is visible. A hidden toolbar lays out when it is shown.
    if (miniToolbar.isVisible()) {
      miniToolbar.validate();
    }
  }
}

/**
 * Show the MathML ancestry panel.
 */
public void showMathMLAncestry() {
  if (ancestryPanel == null) {
    // Recreated with the stored toolbarColor if none exists yet.
    ancestryPanel = new AncestryPanel(editorPanel, toolbarColor);
  }
  if (ancestryPanel != null && miniToolbar != null) {
    // If the panel is already in the mini toolbar, Container.add moves it to the end instead of
    // adding it twice.
    miniToolbar.add(ancestryPanel);
    if (miniToolbar.isVisible()) {
      miniToolbar.validate();
    }
  }
}

/**
 * Return the MathML ancestry panel.
 */
public AncestryPanel getMathMLAncestry() {
  return ancestryPanel;
}

}
