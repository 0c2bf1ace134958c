/*
 * Builds a modal dialog that asks for a name and a file for the currently showing tabbed toolbar
 * and, on OK, passes both to the editor panel and the editor window. initUI lays out the widgets,
 * wires every button to actionPerformed and sends the window close box down the same path as
 * Cancel; actionPerformed then dispatches by event source. OK checks the trimmed inputs, then
 * updates the toolbar's config file, its tab label, the window's menu entry and the panel's cached
 * toolbar in that order before hiding. Cancel and the close box clear both fields and hide, so a
 * cancelled entry is not shown again.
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

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * Show a Dialog to allow saving tabbed toolbars.
 */
public class SaveTabToolbarDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Used by the Browse button to pick a file and by OK to remove and re-add the toolbar menu
     * entry.
     */
    private StructureEditTopWindow editorWindow;
    /**
     * Supplies the currently showing tabbed toolbar and holds its tab labels and cached copy.
     */
    private StructureEditorPanel editorPanel;
    // Widgets
    private JLabel nameLabel = new JLabel(Messages.getString("Name:"));
    private JTextField nameField = new JTextField(37);
    private JLabel fileLabel = new JLabel(Messages.getString("File:"));
    private JTextField fileField = new JTextField(37);
    private JButton browseButton = new FixedSizeButton(Messages.getString("Browse..."));
    private JButton okButton = new FixedSizeButton(Messages.getString("Ok"));
    private JButton cancelButton = new FixedSizeButton(Messages.getString("Cancel"));
    private JButton helpButton = new FixedSizeButton(Messages.getString("Help"));

    public SaveTabToolbarDialog(StructureEditorPanel ep, Frame parent)
    {
        super(parent, Messages.getString("Save Current Tabbed Toolbar As"), true);
        // The parent must be a StructureEditTopWindow, or this cast throws ClassCastException
        // before the UI is built.
        editorWindow = (StructureEditTopWindow) parent;
        editorPanel = ep;
        initUI();
    }

    public SaveTabToolbarDialog(StructureEditorPanel ep, Dialog parent)
    {
        super(parent, Messages.getString("Save Current Tabbed Toolbar As"), true);
        editorWindow = (StructureEditTopWindow) parent;
        editorPanel = ep;
        initUI();
    }

    /**
     * Uses the owner applet, rather than the parent frame, as the editor
     * window.
     */
    public SaveTabToolbarDialog(StructureEditorPanel ep, Frame parent, JApplet ownerApplet)
    {
        super(parent, Messages.getString("Save Current Tabbed Toolbar As"), true);
        // The owner applet must be a StructureEditTopWindow; the Frame parent only owns the dialog
        // and is not used for toolbar calls.
        editorWindow = (StructureEditTopWindow) ownerApplet;
        editorPanel = ep;
        initUI();
    }

    private void initUI()
    {
        setFont(UIConstants.DIALOG_FONT);
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // One GridBagConstraints object is reused for every add, so each step sets again whatever
        // it needs to differ from the previous widget.
        c.insets = new Insets(10, 6, 3, 0);  // top,left,bottom,right
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridwidth = 1;
        contentpane.add(nameLabel, c);
        c.insets = new Insets(10, 0, 3, 6);
        c.gridx = 1;
        // REMAINDER makes the name field the last cell of its row, so the file label that follows
        // starts a new row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(nameField, c);

        c.insets = new Insets(3, 6, 10, 0);  // top,left,bottom,right
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        contentpane.add(fileLabel, c);
        c.insets = new Insets(3, 0, 10, 3);
        c.gridx = 1;
        // RELATIVE makes the file field the next-to-last cell, leaving the last cell of the row
        // for the Browse button.
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(fileField, c);
        c.insets = new Insets(3, 3, 10, 6);
        c.gridx = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(browseButton, c);

        // Buttons will go in this JPanel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());

        // Put OK,Cancel,Help buttons in their own panel
        c.insets = new Insets(3, 0, 3, 3);
        c.gridx = 0;
        // gridy stays the same
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        buttonPanel.add(okButton, c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(cancelButton, c);

        c.insets = new Insets(3, 3, 3, 0);
        c.gridx = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(helpButton, c);

        c.insets = new Insets(0, 13, 2, 13);  // top,left,bottom,right
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The button panel spans every column with a 13-pixel margin on each side, which centres
        // the OK, Cancel and Help group under the fields.
        contentpane.add(buttonPanel, c);

        // Packing before turning off resizing fixes the dialog at the preferred size of the
        // laid-out widgets.
        this.pack();
        this.setResizable(false);

        helpButton.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter on the focused Help button opens help in the same way as clicking it.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    helpButtonClicked();
            }
        });

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        browseButton.addActionListener(this);

        // If the user clicks the close box, do the same thing as if they
        // clicked Cancel;
        // so have to cancel windowclose and call cancelButtonClicked()
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancelButtonClicked();
            }
        });

        // The default close action is turned off, so the windowClosing handler is the only thing
        // that hides the dialog, and it does so through the Cancel path.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        resetValues();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
            okButtonClicked();
        }
        else if (e.getSource() == cancelButton)
        {
            cancelButtonClicked();
        }
        else if (e.getSource() == helpButton)
        {
            helpButtonClicked();
        }
        else if (e.getSource() == browseButton)
        {
            // A null result leaves whatever is already in the file field unchanged.
            String file = editorWindow.loadToolbarConfigFile(2);
            if (file != null)
            {
                fileField.setText(file);
            }
        }
    }

    private void okButtonClicked()
    {
        // Each trimmed value is written back to its field, so the user sees exactly what gets
        // saved, and a field holding only spaces counts as empty.
        String tbName = nameField.getText().trim();
        nameField.setText(tbName);
        String tbFile = fileField.getText().trim();
        fileField.setText(tbFile);
        if ((tbName.length() == 0) || (tbFile.length() == 0))
        {
            String errorMsg = Messages.getString("The name or file is missing");
            JOptionPane.showMessageDialog(this, errorMsg, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            // Returning here keeps the dialog open with both fields as typed, so the user can fix
            // the missing value.
            return;
        }
        // Save tbFile in the currently showing toolbar
        editorPanel.getMFToolbar().getTabbedToolbar().updateConfigFile(tbFile);

        // Remove the old label, if the user changed it, and add the new label
        editorPanel.addTabToolbarLabel(tbName, tbFile);

        // Remove the old menu entry, if any, and add the new menu entry
        int position = editorWindow.removeToolbarMenuEntry(tbName, 2);
        // The entry goes back at the position returned by the removal, so renaming keeps its place
        // in the menu.
        editorWindow.addToolbarMenuEntry(tbName, position, 2);
        // Update the cached toolbar: must delete and re-add with the new tbName
        editorPanel.setCachedTabToolbar(tbName, editorPanel.getMFToolbar().getTabbedToolbar());
        // The label rename runs only after the cached toolbar has been stored under the new name.
        editorPanel.renameTabToolbarLabel(tbName);

        setVisible(false);
    }

    void cancelButtonClicked()
    {
        // Only Cancel and the close box clear the fields; after a successful OK they keep their
        // values.
        resetValues();
        setVisible(false);
    }

    void helpButtonClicked()
    {
        HelpInfo.launchHelp(this, "O476", "CustomizeToolbar");
    }

    private void resetValues()
    {
        nameField.setText("");
        fileField.setText("");
    }
}
