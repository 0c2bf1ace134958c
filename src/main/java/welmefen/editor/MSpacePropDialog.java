/*
 * Edits the width, height and depth attributes (14, 15 and 16) of an MSpace node through three
 * text fields, which default to 0.0em, 0.0ex and 0.0ex. updateProperties copies a node's explicit
 * values into the fields. apply fills empty fields with defaults and validates each one through
 * validateValue. If no node is loaded, it finds one under the selection, then writes all three
 * values with checkUpdate. validateProperties records the first failing field in invalidInput, so
 * Apply can return focus there.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.EEquation;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MSpace;
import welmefen.util.BoxUtilities;

public class MSpacePropDialog extends PropertiesDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until an updateProperties overload or apply's search supplies a node.
     */
    private MSpace myMSpace;

    /**
     * Starts as true, so Cancel undoes the last change even before any updateProperties call. Only
     * updateProperties(SelectionAttributes) sets it to false.
     */
    private boolean doingInsert = true;

    private JPanel mainPanel = new JPanel();

    private JLabel width_label = new JLabel (Messages.getString ("Width:"));
    private JTextField width_size = new JTextField (6);
    private JLabel height_label = new JLabel (Messages.getString ("Height (ascent):"));
    private JTextField height_size = new JTextField (6);
    private JLabel depth_label = new JLabel (Messages.getString ("Depth (descent):"));
    private JTextField depth_size = new JTextField (6);

    public MSpacePropDialog(StyleEditorPanel ep, Frame owner) {
        super (ep, owner);
        initUI();
    }

    public MSpacePropDialog(StyleEditorPanel ep, Dialog owner) {
        super (ep, owner);
        initUI();
    }

    private void initUI() {
        setModal (true);
        setTitle (Messages.getString("MSpace Properties"));
        setBackground (UIConstants.MAIN_PANEL_BACKGROUND);
        setFont (UIConstants.DIALOG_FONT);

        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets (3, 3, 3, 6);
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        // RELATIVE makes each label the next-to-last cell in its row, and REMAINDER on the
        // following field ends the row. This gives three label and field rows.
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add (width_label, c);

        c.insets = new Insets (3, 6, 3, 3);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add (width_size, c);
        width_size.setText ("0.0em");

        c.insets = new Insets (3, 3, 3, 6);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add (height_label, c);

        c.insets = new Insets (3, 6, 3, 3);
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add (height_size, c);
        height_size.setText ("0.0ex");

        c.insets = new Insets (3, 3, 3, 6);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        mainPanel.add (depth_label, c);

        c.insets = new Insets (3, 6, 3, 3);
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add (depth_size, c);
        depth_size.setText ("0.0ex");

        buttonPanel.setLayout (new GridBagLayout());

        // The constraints object is reused, so the insets and HORIZONTAL fill left from the depth
        // field still apply to the buttons.
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add (okButton, c);
        buttonPanel.add (applyButton, c);
        buttonPanel.add (cancelButton, c);

        // The Help button ends the row and, with weightx 1, takes the spare width, anchored at the
        // east.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        c.weighty = 1;
        buttonPanel.add (helpButton, c);

        // gridwidth is still REMAINDER from the Help button, so mainPanel fills its own row and
        // buttonPanel goes in the row below it.
        c.insets = new Insets (5, 5, 2, 5);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        contentpane.add (mainPanel, c);

        c.insets = new Insets (5, 2, 5, 5);
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add (buttonPanel, c);

        width_size.addKeyListener (this);
        height_size.addKeyListener (this);
        depth_size.addKeyListener (this);

        width_size.addActionListener (this);
        height_size.addActionListener (this);
        depth_size.addActionListener (this);

        firstFocusable = width_size;
        pack();
        setResizable (false);
    }

    /**
     * Apply the new values.
     */
    @Override
    protected void apply() {

        if (myMSpace == null) {
            if (sAttribs == null || sAttribs.top == null) {
                return;
            }
        }
        // An empty field is restored to its default, with the caret placed after the 5 characters,
        // before validation runs.
        if (width_size.getText().length() == 0) {
            width_size.setText ("0.0em");
            width_size.setCaretPosition  ("0.0em".length());
        }

        if (height_size.getText().length() == 0) {
            height_size.setText ("0.0ex");
            height_size.setCaretPosition  ("0.0ex".length());
        }
        if (depth_size.getText().length() == 0) {
            depth_size.setText ("0.0ex");
            depth_size.setCaretPosition  ("0.0ex".length());
        }

        valid = validateProperties();
        if (!valid) {
            return;
        }

        // Descends only through objects whose class is exactly MRow and which have one child. An
        // MRow holding an MRow holding an MSpace therefore reaches the MSpace. If the search ends
        // on anything else, nothing is written and Apply stays enabled.
        if (myMSpace == null) {
            //shallow search for first MSpace
            Box top = sAttribs.top;
            while (top.getClass().getName().equals ("welmefen.schema.MRow") && top.getNumChildren() == 1) {
                top = top.getChild (0);
            }
            if ( !(top instanceof MSpace)) {
                //not valid
                return;
            }

            myMSpace = (MSpace) top;
        }

        // 14, 15 and 16 are the width, height and depth attributes
        checkUpdate (myMSpace, (short) 14, width_size.getText());
        checkUpdate (myMSpace, (short) 15, height_size.getText());
        checkUpdate (myMSpace, (short) 16, depth_size.getText());

        // After all three values are written, the selection is cleared and Apply is disabled until
        // the next edit.
        editorPanel.clearSelection();
        editorPanel.repaintEquation();

        applyButton.setEnabled (false);

    }

    /**
     * Update the dialog with the new node.
     * @param  sa  the attributes of the new node.
     */
    public void updateProperties (SelectionAttributes sa) {

        sAttribs = sa;
        // When the top is an MSpace, the other overload switches to insert titles and sets
        // doingInsert to true. The lines after it restore the edit title, the Apply label and
        // doingInsert false, so this order must be kept.
        if (sAttribs.top instanceof MSpace) {
            myMSpace = (MSpace) sAttribs.top;
            updateProperties (myMSpace);
        }
        setTitle (Messages.getString("MSpace Properties"));
        applyButton.setText (Messages.getString("Apply"));
        doingInsert = false;
    }

    /**
     * Update the dialog with a new node.
     * @param  mspace  the new node.
     */
    public void updateProperties (MSpace mspace) {

        myMSpace = mspace;
        if (sAttribs != null && sAttribs.top == myMSpace) {
            editorPanel.highlightAncestry();
        }

        // Only attributes set explicitly on the node are shown. Missing ones fall back to the same
        // defaults that initUI uses.
        String aval = myMSpace.getExplicitAttribute ((short) 14);
        if (aval != null) {
            width_size.setText (aval);
        }
        else {
            width_size.setText ("0.0em");
        }

        aval = myMSpace.getExplicitAttribute ((short) 15);
        if (aval != null) {
            height_size.setText (aval);
        }
        else {
            height_size.setText ("0.0ex");
        }

        aval = myMSpace.getExplicitAttribute ((short) 16);
        if (aval != null) {
            depth_size.setText (aval);
        }
        else {
            depth_size.setText ("0.0ex");
        }

        // The fields now match the node, so there is nothing to apply until the user edits a
        // field.
        applyButton.setEnabled (false);
        setTitle (Messages.getString("Insert MSpace"));
        applyButton.setText (Messages.getString("Preview"));
        doingInsert = true;

    }

    /**
     * Check whether the dialog's state is valid.  If it is,
     * return focus to the dialog and disable the button.
     */
    @Override
    protected void applyButtonClicked() {

        apply();
        if (valid) {
            okButton.requestFocusInWindow();
        }
        else {
            // validateProperties set invalidInput to the first field that failed.
            invalidInput.requestFocusInWindow();
        }


    }

    /**
     * Cancel the dialog.
     */
    @Override
    protected void cancelButtonClicked() {
        if (doingInsert) {
            // The document is cast to EEquation to reach undo. In insert mode, this drops the last
            // recorded change.
            EEquation eq = (EEquation)editorPanel.getMathMLDocument();
            eq.undo();
        }
        setVisible (false);
        editorPanel.repaintEquation();
        editorPanel.updateProperties();
        editorPanel.highlightAncestry();
        editorPanel.renewFocus();
    }


    @Override
    protected boolean validateProperties () {

        // Checks width, then height, then depth, and stops at the first failure. The user sees one
        // alert, and invalidInput names that field.
        if (!validateValue (width_size, (short) 14)) {
            showAlertMessage ("width");
            invalidInput = width_size;
            return false;
        }
        if (!validateValue (height_size, (short) 15)) {
            showAlertMessage (("height"));
            invalidInput = height_size;
            return false;
        }
        if (!validateValue (depth_size, (short) 16)) {
            showAlertMessage ("depth");
            invalidInput = depth_size;
            return false;
        }

        return true;
    }

    /**
     * Lower-cases the text and normalizes it with fixNumbersWithUnitList for the given attribute.
     * The result is written back into the field even when it is valid. An empty result puts a
     * single space in the field, then selects and focuses it. The field is then rejected without
     * reaching the number-with-unit check.
     */
    private boolean validateValue (JTextField tf, short attr) {

        String value = tf.getText().toLowerCase();
        value = BoxUtilities.fixNumbersWithUnitList (value, attr);
        tf.setText (value);

        if (value.equals ("")) {
                //don't allow empty boxes
            tf.setText  (" ");
            tf.selectAll();
            tf.requestFocusInWindow();
            return false;
        }

        if ( !BoxUtilities.isNumberWithUnit (value)) {
            tf.selectAll();
            tf.requestFocusInWindow();
            return false;
        }
        return true;
    }

    /**
     * Reports which mode the last updateProperties call left the dialog in.
     */
    public boolean isDoingInsert() {
        return doingInsert;
    }

}
