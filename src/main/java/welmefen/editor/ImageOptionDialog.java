/*
 * Lets the user pick an image export type, a base file name and a screen magnification flag, and
 * hands them to the owning window, which must be an EditImageExporter. The fields are filled from
 * the owner's values when built, and again on Cancel or window close. OK pushes the field values
 * back through setImageOptions, and Restore Defaults loads the owner's default values without
 * applying them. The dialog only hides itself, so one instance can be shown again with its fields
 * kept in step with the owner.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class ImageOptionDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;
  private JPanel choicesPanel = new JPanel();
  private JLabel image_type_label = new JLabel(Messages.getString("Type of image:")); //$NON-NLS-1$
  private JComboBox image_type_choice = new JComboBox();
  private JLabel image_base_label = new JLabel(Messages.getString("Image base name:")); //$NON-NLS-1$
  private JTextField image_base_field = new JTextField(20);
  private JCheckBox preserve_screen_checkbox = new JCheckBox(
      "  " + Messages.getString("Preserve screen magnification")); //$NON-NLS-1$ //$NON-NLS-2$

  private JPanel buttonPanel = new JPanel();
  private JButton okButton = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
  private JButton cancelButton = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
  private JButton defaultsButton = new FixedSizeButton(Messages.getString("Restore Defaults")); //$NON-NLS-1$
  private JButton helpButton = new FixedSizeButton(Messages.getString("Help")); //$NON-NLS-1$
  private EditImageExporter editorWindow;
  /**
   * Receives focus each time the window is activated, through renewFocus.
   */
  private JComponent firstFocusable = image_type_choice;

  public ImageOptionDialog(Frame owner) {
    // This JDialog constructor makes the dialog modeless, so the owner stays usable while it is
    // open.
    super(owner, Messages.getString("Image Export Preferences")); //$NON-NLS-1$
    // The owner is cast directly, so an owner that is not an EditImageExporter throws
    // ClassCastException here.
    editorWindow = (EditImageExporter) owner;
    initUI();
  }

  public ImageOptionDialog(Dialog owner) {
    super(owner, Messages.getString("Image Export Preferences")); //$NON-NLS-1$
    editorWindow = (EditImageExporter) owner;
    initUI();
  }

  private void initUI() {
    setFont(UIConstants.DIALOG_FONT);
    choicesPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.WEST;
    // RELATIVE puts the label next to last in its row, and the following REMAINDER ends the row,
    // giving a label and control pair per line.
    c.gridwidth = GridBagConstraints.RELATIVE;
    choicesPanel.add(image_type_label, c);
    image_type_choice.addItem("PNG");//$NON-NLS-1$
    image_type_choice.addItem("JPEG");//$NON-NLS-1$
    image_type_choice.addItem("GIF");//$NON-NLS-1$
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    choicesPanel.add(image_type_choice, c);

    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.RELATIVE;
    choicesPanel.add(image_base_label, c);
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    choicesPanel.add(image_base_field, c);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    choicesPanel.add(preserve_screen_checkbox, c);

    buttonPanel.setLayout(new GridBagLayout());
    c.weightx = 0;
    c.weighty = 0;
    // Width 1 lays OK, Cancel and Restore Defaults side by side in one row; Help then takes the
    // rest of the row, and its weightx of 1 with EAST anchor pushes it to the right edge.
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.CENTER;
    buttonPanel.add(okButton, c);
    buttonPanel.add(cancelButton, c);
    buttonPanel.add(defaultsButton, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 1;
    c.weighty = 1;
    buttonPanel.add(helpButton, c);

    // Enter on a focused button runs that button's handler directly, besides the normal click path
    // through actionPerformed.
    okButton.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          okButtonClicked();
        }
      }
    });
    cancelButton.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          cancelButtonClicked();
        }
      }
    });
    defaultsButton.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          defaultsButtonClicked();
        }
      }
    });
    helpButton.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          helpButtonClicked();
        }
      }
    });

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    defaultsButton.addActionListener(this);
    helpButton.addActionListener(this);

    Container contentpane = getContentPane();
    contentpane.setLayout(new GridBagLayout());
    c.insets = new Insets(0, 0, 0, 0);
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // gridwidth is still REMAINDER from the button row, so the choices panel and the button panel
    // stack vertically.
    contentpane.add(choicesPanel, c);
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.WEST;
    contentpane.add(buttonPanel, c);

    pack();

    setResizable(false);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancelButtonClicked();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        renewFocus();
      }
    });
    // With the default close disabled, the window's close box only works through windowClosing,
    // which discards edits like Cancel.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // Filled after pack, so the window size depends on the layout and not on the loaded values.
    setValues(editorWindow.getImageType(false), editorWindow.getImageBase(false), editorWindow
        .getScreenPreserved(false));
  } //initUI()

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      okButtonClicked();
    } else if (e.getSource() == cancelButton) {
      cancelButtonClicked();
    } else if (e.getSource() == helpButton) {
      helpButtonClicked();
    } else if (e.getSource() == defaultsButton) {
      defaultsButtonClicked();
    } //if
  }

  private void setValues(String type, String name, boolean preserveScreen) {
    // On this non-editable combo, a type that is not one of PNG, JPEG or GIF leaves the current
    // selection unchanged.
    image_type_choice.setSelectedItem(type);
    image_base_field.setText(name);
    preserve_screen_checkbox.setSelected(preserveScreen);
  }

  void okButtonClicked() {
    String image_type = (String) image_type_choice.getSelectedItem();
    // The base name is passed on as typed, including empty text.
    String image_base = image_base_field.getText();
    boolean preserveScreen = preserve_screen_checkbox.isSelected();

    editorWindow.setImageOptions(image_type, image_base, preserveScreen);

    this.setVisible(false);
  }

  void cancelButtonClicked() {
    // Passing false reads the owner's current settings, undoing any edits made since the dialog
    // was opened or last accepted.
    setValues(editorWindow.getImageType(false), editorWindow.getImageBase(false), editorWindow
        .getScreenPreserved(false));
    this.setVisible(false);
  }

  void defaultsButtonClicked() {
    // Passing true reads the owner's defaults into the fields only; nothing is applied until OK.
    setValues(editorWindow.getImageType(true), editorWindow.getImageBase(true), editorWindow.getScreenPreserved(true));
  }

  void helpButtonClicked() {
    HelpInfo.launchHelp(this, "", "ImageOption");
  }

  void renewFocus() {
    firstFocusable.requestFocusInWindow();
  }
}
