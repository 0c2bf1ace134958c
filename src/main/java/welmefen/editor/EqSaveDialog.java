package welmefen.editor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;

/**
 * This class represents the dialog used to save an equation to a separate file in the selected format.
 */

public class EqSaveDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    private EditTopWindow editorWindow;

    private JRadioButton appletCheckbox; // choice to save as applet
    private JRadioButton imageCheckbox; // choice to save as image
    private JRadioButton mathmlCheckbox; // choice to save as mathml
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Constructs an unresizable modal dialog with the save options.
     * 
     * @param owner
     *            An editor frame, a top window of the editor.
     */
    public EqSaveDialog(Frame owner) {
        super(owner, Messages.getString("Save as..."), true); //$NON-NLS-1$
        // The owner must also be an EditTopWindow, and for the option chosen, the matching
        // exporter type, or a ClassCastException is thrown.
        editorWindow = (EditTopWindow) owner;
        initUI();
    }

    /**
     * Constructs an unresizable modal dialog with the save options.
     * 
     * @param owner
     *            An editor dialog, another top window of the editor.
     */
    public EqSaveDialog(Dialog owner) {
        super(owner, Messages.getString("Save as..."), true); //$NON-NLS-1$
        editorWindow = (EditTopWindow) owner;
        initUI();
    }

    // initialize all user interface components
    private void initUI() {
        setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
        // Radio buttons with choices
        getContentPane().setLayout(new BorderLayout());
        // add radiobuttons into a group!
        ButtonGroup group = new ButtonGroup();
        appletCheckbox = new JRadioButton(Messages.getString("Save as HTML Applet"), //$NON-NLS-1$
                false);
        imageCheckbox = new JRadioButton(Messages.getString("Save as Image"), //$NON-NLS-1$
                false);
        // MathML is preselected; the button group keeps exactly one choice selected, so OK always
        // has a format.
        mathmlCheckbox = new JRadioButton(Messages.getString("Save as MathML"), //$NON-NLS-1$
                true);
        group.add(appletCheckbox);
        group.add(imageCheckbox);
        group.add(mathmlCheckbox);
        // One GridBagLayout serves both panels; it stores constraints for each component
        // separately.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();

        JPanel choicePanel = new JPanel();
        choicePanel.setLayout(gbl);

        gc.insets = new Insets(3, 3, 3, 3);
        // REMAINDER puts each radio button on its own row.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        // make it flushleft

        gc.anchor = GridBagConstraints.WEST;
        choicePanel.add(mathmlCheckbox, gc);
        choicePanel.add(appletCheckbox, gc);
        choicePanel.add(imageCheckbox, gc);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(gbl);

        // Changing gc here does not affect the radio buttons, because add copies the constraints
        // when a component is added.
        gc.insets = new Insets(10, 3, 3, 3);
        // RELATIVE keeps OK on the same row as Cancel, which ends the row with REMAINDER.
        gc.gridwidth = GridBagConstraints.RELATIVE;
        gc.anchor = GridBagConstraints.CENTER;

        okButton = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
        // Enter on the focused OK button runs the same action as a click, which comes through
        // actionPerformed.
        okButton.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    okButtonClicked();
            }
        });
        buttonPanel.add(okButton, gc);

        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.CENTER;
        cancelButton = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
        buttonPanel.add(cancelButton, gc);
        cancelButton.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    dispose();
            }
        });

        Container contentpane = getContentPane();
        contentpane.add(choicePanel, BorderLayout.CENTER);
        contentpane.add(buttonPanel, BorderLayout.SOUTH);

        // Closing the window disposes it without exporting, the same as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        setResizable(false);
        setSize(250, 150);
    }

    /**
     * Notified from ok or cancel button.
     * 
     * @param e
     *            The action event fired.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton)
            okButtonClicked();
        else if (e.getSource() == cancelButton) {
            // user pressed cancel button
            dispose();
        }
    }

    // handles the ok button of the dialog
    void okButtonClicked() {
        // user pressed ok button: the checkbox will decide which to save to
        if (appletCheckbox.isSelected()) {
            ((EditAppletExporter) editorWindow).eqSaveAsApplet();

        } else if (imageCheckbox.isSelected()) {
            ((EditImageExporter) editorWindow).eqSaveAsImage();
        } else {
            ((EditMathMLExporter) editorWindow).eqSaveAsMathML();
        }
        // The dialog is disposed only after the chosen export call has returned.
        dispose();
    }

} // EqSaveDialog
