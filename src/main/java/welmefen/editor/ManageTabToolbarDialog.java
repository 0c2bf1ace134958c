package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * ManageTabToolbarDialog is the dialog class where custom tabbed toolbars are manually managed.
 */
public class ManageTabToolbarDialog extends JDialog implements ActionListener, ItemListener {

/******************************** Member Variables ***************************/

private static final long serialVersionUID = 1L;
/**
 * Placeholder first entry of the combo box. Selections are compared to it with equals, so a
 * toolbar whose label equals this string would be treated as no selection.
 */
private static final String SELECT = Messages.getString("Select toolbar");

// The parent top window
private StructureEditTopWindow editorWindow;

// The editor panel object
private StructureEditorPanel editorPanel;

// The choice of existing custom tabbed toolbars
private JLabel toolbarLabel = new JLabel(Messages.getString("Custom tabbed toolbar:"));
private JComboBox toolbarChoice = new JComboBox();

// Text fields for the custom tabbed toolbar's name and file
private JPanel mainPanel;
private JLabel nameLabel = new JLabel(Messages.getString("Name:"));
private JTextField nameField = new JTextField(37);
private JLabel fileLabel = new JLabel(Messages.getString("File:"));
private JTextField fileField = new JTextField(37);
private JButton browseButton = new FixedSizeButton(Messages.getString("Browse..."));

// Action buttons (New, Apply, Remove, Close, Help)
private JButton newButton = new FixedSizeButton(Messages.getString("New"));
private JButton applyButton = new FixedSizeButton(Messages.getString("Apply"));
private JButton removeButton = new FixedSizeButton(Messages.getString("Remove"));
private JButton closeButton = new FixedSizeButton(Messages.getString("Close"));
private JButton helpButton = new FixedSizeButton(Messages.getString("Help"));

/******************************** Methods ************************************/

/**
 * ManageTabToolbarDialog constructor with the parent window as a frame.
 */
public ManageTabToolbarDialog(StructureEditorPanel ep, Frame parent) {
  // Call superclass constructor
  super(parent, Messages.getString("Manage Custom Tabbed Toolbar"), true);

  // The parent must be a StructureEditTopWindow, or this cast throws ClassCastException before the
  // UI is built.
  editorWindow = (StructureEditTopWindow)parent;
  editorPanel = ep;
  initUI();
}

/**
 * ManageTabToolbarDialog constructor with the parent window as a dialog.
 */
public ManageTabToolbarDialog(StructureEditorPanel ep, Dialog parent) {
  // Call superclass constructor  
  super(parent, Messages.getString("Manage Custom Tabbed Toolbar"), true);
  
  // The same rule applies to a Dialog parent: it must be a StructureEditTopWindow.
  editorWindow = (StructureEditTopWindow)parent;
  editorPanel = ep;
  initUI();
}

/**
 * ManageTabToolbarDialog constructor with the parent window as an applet.
 */
public ManageTabToolbarDialog(StructureEditorPanel ep, Frame parent, JApplet ownerApplet) {
  // Call superclass constructor  
  super(parent, Messages.getString("Manage Custom Tabbed Toolbar"), true);
  
  // Here the applet supplies the top window and must be a StructureEditTopWindow. The frame only
  // owns the modal dialog.
  editorWindow = (StructureEditTopWindow)ownerApplet;
  editorPanel = ep;
  initUI();
}

private void initUI() {
  // Set the dialog font
  setFont(UIConstants.DIALOG_FONT);

  // Define the content window and add the GridBag layout
  Container contentpane = getContentPane();
  contentpane.setLayout(new GridBagLayout());
  GridBagConstraints c = new GridBagConstraints();

  // Add custom tabbed toolbar choice components
  c.insets = new Insets(3, 13, 3, 3);
  c.anchor = GridBagConstraints.WEST;
  // RELATIVE makes the label the next-to-last cell, so the combo box added with REMAINDER sits
  // beside it on the same row.
  c.gridwidth = GridBagConstraints.RELATIVE;
  contentpane.add(toolbarLabel, c);

  // Added before the labels so the placeholder stays at index 0.
  toolbarChoice.addItem(SELECT);
  Vector<String> labels = editorPanel.getTabToolbarLabels();
  if (labels.size() > 0) {
    for (int i=0; i<labels.size(); i++) {
      toolbarChoice.addItem(labels.elementAt(i));
    }
  }
  toolbarChoice.setSelectedItem(SELECT);
  c.insets = new Insets(3, 3, 3, 13);
  c.gridwidth = GridBagConstraints.REMAINDER;
  contentpane.add(toolbarChoice, c);
  
  // Add custom tabbed toolbar name/file components
  mainPanel = new BorderedPanel();
  mainPanel.setLayout(new GridBagLayout());
  // The constraints object is shared with the outer layout. Each field is set again here because
  // values carry over from the previous add.
  c.insets = new Insets(10, 6, 3, 0);
  c.anchor = GridBagConstraints.WEST;
  c.gridx = 0;
  c.gridwidth = 1;
  mainPanel.add(nameLabel, c);
  c.insets = new Insets(10, 0, 3, 6);
  c.gridx = 1;
  c.gridwidth = GridBagConstraints.REMAINDER;
  mainPanel.add(nameField, c);
  
  c.insets = new Insets(3, 6, 10, 0);
  c.gridx = 0;
  c.anchor = GridBagConstraints.WEST;
  c.gridwidth = 1;
  mainPanel.add(fileLabel, c);
  c.insets = new Insets(3, 0, 10, 3);
  c.gridx = 1;
  c.gridwidth = GridBagConstraints.RELATIVE;
  mainPanel.add(fileField, c);
  c.insets = new Insets(3, 3, 10, 6);
  c.gridx = 2;
  c.gridwidth = GridBagConstraints.REMAINDER;
  mainPanel.add(browseButton, c);
  
  c.insets = new Insets(10, 13, 6, 13);
  c.anchor = GridBagConstraints.WEST;
  c.gridx = 0;
  // HORIZONTAL stretches the bordered panel to the dialog width. The button panel resets fill to
  // NONE so the buttons keep their own sizes.
  c.fill = GridBagConstraints.HORIZONTAL;
  c.gridwidth = GridBagConstraints.REMAINDER;
  contentpane.add(mainPanel, c);
  
  // Add the action buttons to the main dialog window.
  JPanel buttonPanel = new JPanel();
  buttonPanel.setLayout(new GridBagLayout());
  c.insets = new Insets(3, 0, 3, 3);
  c.gridx = 0;
  c.fill = GridBagConstraints.NONE;
  c.gridwidth = 1;
  c.anchor = GridBagConstraints.WEST;
  buttonPanel.add(newButton, c);
  c.insets = new Insets(3, 3, 3, 3);
  c.gridx = 1;
  c.anchor = GridBagConstraints.CENTER;
  buttonPanel.add(applyButton, c);
  c.gridx = 2;
  c.anchor = GridBagConstraints.EAST;
  buttonPanel.add(removeButton, c);
  c.gridx = 3;
  c.gridwidth = GridBagConstraints.RELATIVE;
  buttonPanel.add(closeButton, c);
  c.insets = new Insets(3, 3, 3, 0);
  c.gridx = 4;
  c.gridwidth = GridBagConstraints.REMAINDER;
  buttonPanel.add(helpButton, c);
  c.insets = new Insets(0, 13, 2, 13);
  c.anchor = GridBagConstraints.CENTER;
  c.gridx = 0;
  c.gridwidth = GridBagConstraints.REMAINDER;
  contentpane.add(buttonPanel, c);

  // Pack the dialog window
  pack();
  // Called after pack so the fixed size fits the laid-out components.
  setResizable(false);
  
  // Allow the user to activate the help button by pressing <Enter>.
  helpButton.addKeyListener(new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        helpButtonClicked();
      }
    }
  });

  // Add key listeners for the name and file text fields
  nameField.addKeyListener(new KeyAdapter() {
    // Any keystroke in either field enables Apply. The values are only checked in
    // applyButtonClicked.
    public void keyTyped(KeyEvent e) {
      applyButton.setEnabled(true);
    }
  });
  fileField.addKeyListener(new KeyAdapter() {
    public void keyTyped(KeyEvent e) {
      applyButton.setEnabled(true);
    }
  });

  // Add action listeners for action buttons
  newButton.addActionListener(this);
  applyButton.addActionListener(this);
  removeButton.addActionListener(this);
  helpButton.addActionListener(this);
  closeButton.addActionListener(this);
  browseButton.addActionListener(this);
  
  // Add an item listener for the custom tabbed toolbar combo box
  toolbarChoice.addItemListener(this);
  
  // Add a window listener - close [X] calls closeButtonClicked()
  addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent e) {
      closeButtonClicked();
    }
  });
  // With DO_NOTHING_ON_CLOSE the window listener above is the only close path, so [X] resets the
  // fields just as Close does.
  setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  
  // Reset the values of the components.
  resetValues();
}

/**
 * This method implements the ActionListener interface.
 */
public void actionPerformed(ActionEvent e) {
  if (e.getSource() == newButton) {
    newButtonClicked();
  }
  else if (e.getSource() == applyButton) {
    applyButtonClicked();
  }
  else if (e.getSource() == removeButton) {
    removeButtonClicked();
  }
  else if (e.getSource() == closeButton) {
    closeButtonClicked();
  }
  else if (e.getSource() == helpButton) {
    helpButtonClicked();
  }
  else if (e.getSource() == browseButton) {
    String file = editorWindow.loadToolbarConfigFile(2);
    // A cancelled browse (null) leaves the file field and Apply unchanged.
    if (file != null) {
      fileField.setText(file);
      applyButton.setEnabled(true);
    }
  }
}

/**
 * This method implements the ItemListener interface.
 */
public void itemStateChanged(ItemEvent e) {
  String selectedItem = (String)toolbarChoice.getSelectedItem();
  // JComboBox fires one item event for the deselected entry and one for the selected entry.
  // Reading the current selection, not the event's item, gives the same result on both calls.
  if (selectedItem.equals(SELECT)) {
    setMainPanelEnabled(false);
  }
  else {
    nameField.setText(selectedItem);
    fileField.setText(editorPanel.getTabToolbarConfigFile(selectedItem));
    setMainPanelEnabled(true);
    // The name of an existing toolbar is its key, so only the file can be edited.
    nameField.setEnabled(false);
    if (fileField.getText().length() != 0 && nameField.getText().length() != 0) {
      applyButton.setEnabled(true);
    }
  }
}

/**
 * New button clicked.
 */
private void newButtonClicked() {
  // Clear existing field values and set up components for creation of a new
  // custom tabbed toolbar
  toolbarChoice.setSelectedItem(SELECT);
  nameField.setText("");
  nameField.setEnabled(true);
  fileField.setText("");
  // This must run after the setSelectedItem above. A change to SELECT fires itemStateChanged,
  // which disables the panel. Apply and Remove are switched off again below, so Apply waits for a
  // keystroke and Remove has no saved toolbar to act on.
  setMainPanelEnabled(true);
  applyButton.setEnabled(false);
  removeButton.setEnabled(false);
}

/**
 * Apply button clicked.
 */
private void applyButtonClicked() {
  // Get the trimmed entries in the text fields for name and file.
  String tbName = nameField.getText().trim();
  // Trimmed values are written back so the fields show exactly what is stored.
  nameField.setText(tbName);
  String tbFile = fileField.getText().trim();
  fileField.setText(tbFile);
  String errorMsg = null;
  if (tbName.length() == 0 || tbFile.length() == 0) {
    errorMsg = Messages.getString("The name or file is missing");
  }
  else {
    // Check to see if the file exists.
    File testFile = new File(tbFile);
    // A relative path is resolved against the working directory.
    if (!testFile.exists()) {
      errorMsg = Messages.getString("The file does not exist");
    }
  }
  if (errorMsg != null) {
    JOptionPane.showMessageDialog(this, errorMsg, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
    return;
  }

  // Add the custom tabbed toolbar to the editor panel object.
  editorPanel.addTabToolbarLabel(tbName, tbFile);
  // Now remove and then re-add the toolbar submenu entry (to account for
  // possible changes in the file location)
  int position = editorWindow.removeToolbarMenuEntry(tbName, 2);
  editorWindow.addToolbarMenuEntry(tbName, position, 2);
  
  // Add the custom tabbed toolbar to the combo box.
  if (!isInChoice(tbName, toolbarChoice)) {
    toolbarChoice.addItem(tbName);
  }
  // Selecting the name fires itemStateChanged, which reloads the file field from the editor panel
  // and locks the name field.
  toolbarChoice.setSelectedItem(tbName);
  // If the updated toolbar is the current one, then replace the existing entry
  // and update the menu.
  if (tbName.equals(editorPanel.getTabToolbarLabel())) {
    editorPanel.setTabToolbarLabel(tbName, true);
    editorPanel.updateMenu();
  }
  removeButton.setEnabled(true);
}

/**
 * Remove button clicked.
 */
private void removeButtonClicked() {
  // Remove the current custom tabbed toolbar from the choice and pull in the
  // default toolbar if it was in use
  String tbName = (String)toolbarChoice.getSelectedItem();
  // Remove is only enabled while a saved toolbar is selected, so tbName is not SELECT here.
  boolean currentToolbarRemoved = false;
  if (tbName.equals(editorPanel.getTabToolbarLabel())) {
    String msg = Messages.getString("This custom toolbar is currently in use. Do you want to continue?");
    int response = editorPanel.showWarningDialog(msg);
    // Any response other than NO_OPTION goes on with the removal.
    if (response == JOptionPane.NO_OPTION) {
      return;
    }
    currentToolbarRemoved = true;
  }
  
  // Remove the toolbar.
  editorPanel.removeTabToolbarLabel(tbName);
  editorWindow.removeToolbarMenuEntry(tbName, 2);
  // Removing the selected item changes the selection and fires itemStateChanged. resetValues then
  // restores SELECT and the disabled panel.
  toolbarChoice.removeItem(tbName);
  // Reset the field values
  resetValues();
  
  // If the custom tabbed toolbar being removed was the current one, then
  // switch to the default one and update the menu.
  if (currentToolbarRemoved) {
    // The default is applied after removal, so the editor never keeps the removed toolbar as
    // current.
    editorPanel.setTabToolbarLabel(editorPanel.getDefaultTabToolbarLabel(), true);
    editorPanel.updateMenu();
  }
}

/**
 * Close button clicked.
 */
void closeButtonClicked() {
  // Reset on close so the dialog reopens at SELECT with the panel disabled.
  resetValues();
  setVisible(false);
}

/**
 * Help button clicked.
 */
void helpButtonClicked() {
  HelpInfo.launchHelp(this, "O476", "CustomizeToolbar"); //$NON-NLS-1$ //$NON-NLS-2$
}

/**
 * Reset the field values to the appropriate defaults.
 */
private void resetValues() {
  toolbarChoice.setSelectedItem(SELECT);
  nameField.setText("");
  fileField.setText("");
  setMainPanelEnabled(false);
}

/**
 * Set the enabled status of the main panel containing the custom tabbed
 * toolbar name and file.
 */
private void setMainPanelEnabled(boolean b) {
  nameLabel.setEnabled(b);
  nameField.setEnabled(b);
  fileLabel.setEnabled(b);
  fileField.setEnabled(b);
  // Enabling the panel also enables Apply and Remove. Callers that need them off disable them
  // afterwards.
  applyButton.setEnabled(b);
  removeButton.setEnabled(b);
  browseButton.setEnabled(b);
}

/**
 * BorderedPanel class.  This is the main panel that contains the custom
 * tabbed toolbar name/file components.
 */
private class BorderedPanel extends JPanel {
  
  private static final long serialVersionUID = 1L;

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Drawing on a copy keeps the colour changes off the Graphics passed in.
    Graphics2D g2 = (Graphics2D)g.create();
    // Draw the border.
    g2.setColor(getBackground().brighter());
    g2.drawLine( 0, 0, getSize().width, 0);
    g2.setColor(getBackground().darker());
    g2.drawLine( 0, 1, getSize().width, 1);
    g2.setColor(getBackground().brighter());
    g2.drawLine( 1, getSize().height-2, getSize().width-1, getSize().height-2);
    g2.setColor(getBackground().brighter());
    g2.drawLine( 0, 1, 0, getSize().height-2);
    g2.setColor(getBackground().darker());
    g2.drawLine( 1, 1, 1, getSize().height-2);
    g2.setColor(getBackground().brighter());    
    g2.drawLine( getSize().width-1, 1, getSize().width-1, getSize().height-1);
    
    g2.dispose();
  }
  
}

/**
 * Return true if item is in the choice
 */
private boolean isInChoice(String item, JComboBox choice) {
  // Every item added to the combo box is a String, so the cast holds.
  int iend = choice.getItemCount();
  for (int i=0; i<iend; i++) {
    if ((((String)choice.getItemAt(i)).equals(item))) {
      return true;
    }
  }
  return false;
}

}
