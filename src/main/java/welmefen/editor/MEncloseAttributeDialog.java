/*
 * Edits the notation of one MEnclose node through fourteen check boxes, one for each notation bit
 * listed below. updateProperties loads a node and sets the boxes from its notation bits. Each
 * toggle runs itemStateChanged, which enables OK and Apply only while at least one box is checked.
 * apply turns the checked boxes into a space-separated keyword list and passes it to checkUpdate
 * as attribute 76. doingInsert is set by whichever updateProperties overload ran last. It decides
 * whether OK and Apply store undo information first, and whether Cancel undoes the last change.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.MEnclose;
import welmefen.util.FixedSizeButton;

/**
 * UI for editing MEnclose properties.
 */
public class MEncloseAttributeDialog extends PropertiesDialog {
    private static final long serialVersionUID = 1L;

//    Long Division     longdiv         (bit 0)
//    Actuarial         actuarial       (bit 1)
//    Radical           radical         (bit 2)
//    Box               box             (bit 3)
//    Rounded Box       roundedbox      (bit 4)
//    Circle            circle          (bit 5)
//    Left              left            (bit 6)
//    Right             right           (bit 7)
//    Top               top             (bit 8)
//    Bottom            bottom          (bit 9)
//    Up diagonal strike   updiagonalstrike      (bit a)
//    Down Diagonal strike      downdiagonalstrike    (bit b)
//    Vertical strike   verticalstrike  (bit c)
//    Horizontal Strike horizontalstrike (bit d)

    private JCheckBox longdiv     = new JCheckBox (Messages.getString ("Long Division"));
    private JCheckBox actuarial   = new JCheckBox (Messages.getString ("Actuarial"));
    private JCheckBox radical     = new JCheckBox (Messages.getString ("Radical"));
    private JCheckBox box         = new JCheckBox (Messages.getString ("Box"));
    private JCheckBox roundedbox  = new JCheckBox (Messages.getString ("Rounded Box"));
    private JCheckBox circle      = new JCheckBox (Messages.getString ("Circle"));
    private JCheckBox left        = new JCheckBox (Messages.getString ("Left"));
    private JCheckBox right       = new JCheckBox (Messages.getString ("Right"));
    private JCheckBox top         = new JCheckBox (Messages.getString ("Top"));
    private JCheckBox bottom      = new JCheckBox (Messages.getString ("Bottom"));
    private JCheckBox updiagonalstrike   = new JCheckBox (Messages.getString ("Up Diagonal Strike"));
    private JCheckBox downdiagonalstrike = new JCheckBox (Messages.getString ("Down Diagonal Strike"));
    private JCheckBox verticalstrike     = new JCheckBox (Messages.getString ("Vertical Strike"));
    private JCheckBox horizontalstrike   = new JCheckBox (Messages.getString ("Horizontal Strike"));

    JButton selectAll = new FixedSizeButton (Messages.getString ("Select All"));
    JButton selectNone = new FixedSizeButton (Messages.getString ("Select None"));

    /**
     * Node whose notation is shown and written. It is set only by the updateProperties overloads,
     * and apply passes it to checkUpdate.
     */
    private MEnclose mEnclose;

    /**
     * True after updateProperties(MEnclose) runs on its own, false after
     * updateProperties(SelectionAttributes). When true, OK and Apply skip storeUndoInfo and Cancel
     * calls equation.undo.
     */
    private boolean doingInsert;

    /**
     * Creates the dialog with the specified parent frame.
     * @param  ep  the StyleEditorPanel of the editor.
     * @param  owner  the parent frame.
     */
    public MEncloseAttributeDialog(StyleEditorPanel ep, Frame  owner) {
        super(ep,owner);
        initUI();
    }

    /**
     * Creates the dialog with the specified parent dialog.
     * @param  ep  the StyleEditorPanel of the editor.
     * @param  owner  the parent dialog.
     */
    public MEncloseAttributeDialog(StyleEditorPanel ep, Dialog owner) {
        super(ep,owner);
        initUI();
    }

    /**
     * Stacks the Border, Strike Through and Other panels in one column, with the button row below
     * them. It then registers the dialog as item listener on every check box, so any toggle
     * reaches itemStateChanged.
     */
    private void initUI() {

        setModal(true);
        setTitle(Messages.getString("Border and Strikethrough Properties"));
        setFont(UIConstants.DIALOG_FONT);

        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 0;

        Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        // GridLayout ignores the column count when the row count is non-zero. Seven boxes in 3
        // rows therefore give ceil(7/3) = 3 columns, with two cells left empty.
        JPanel borderPanel = new JPanel(new GridLayout(3,2));
        borderPanel.setBorder(BorderFactory.createTitledBorder(border,Messages.getString("Border")));
        borderPanel.add(box);
        borderPanel.add(roundedbox);
        borderPanel.add(circle);
        borderPanel.add(left);
        borderPanel.add(right);
        borderPanel.add(top);
        borderPanel.add(bottom);
        JPanel strikePanel = new JPanel(new GridLayout(2,2));
        strikePanel.setBorder(BorderFactory.createTitledBorder(border,Messages.getString("Strike Through")));
        strikePanel.add(updiagonalstrike);
        strikePanel.add(downdiagonalstrike);
        strikePanel.add(verticalstrike);
        strikePanel.add(horizontalstrike);
        // With 2 rows and three boxes, this grid gets 2 columns and one empty cell.
        JPanel otherPanel = new JPanel(new GridLayout(2,2));
        otherPanel.setBorder(BorderFactory.createTitledBorder(border,Messages.getString("Other")));
        otherPanel.add(longdiv);
        otherPanel.add(radical);
        otherPanel.add(actuarial);

        c.fill = GridBagConstraints.BOTH;
        // RELATIVE places each of the three panels in the row below the previous one, giving rows
        // 0, 1 and 2.
        c.gridy = GridBagConstraints.RELATIVE;
        contentpane.add(borderPanel,c);
        contentpane.add(strikePanel,c);
        contentpane.add(otherPanel,c);

        JPanel panel = new JPanel();
        panel.add(okButton);
        panel.add(applyButton);
        panel.add(cancelButton);
        panel.add(helpButton);
        // Row 3 is the first row after the three stacked panels. REMAINDER lets the button row
        // span the full width.
        c.gridy = 3;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER ;
        contentpane.add(panel, c);

        longdiv        .addItemListener(this);
        actuarial      .addItemListener(this);
        radical        .addItemListener(this);
        box     .addItemListener(this);
        roundedbox     .addItemListener(this);
        circle      .addItemListener(this);
        left        .addItemListener(this);
        right       .addItemListener(this);
        top         .addItemListener(this);
        bottom      .addItemListener(this);
        updiagonalstrike   .addItemListener(this);
        downdiagonalstrike   .addItemListener(this);
        verticalstrike     .addItemListener(this);
        horizontalstrike   .addItemListener(this);

        setResizable(false);
        firstFocusable= cancelButton;
        pack();
    }

    /**
     * Runs on every check box change, including changes made by initializeState and makeSelection.
     * As a result, OK can never be enabled while the notation would be empty.
     */
    @Override
    public void itemStateChanged (ItemEvent evt) {

        if (haveSelection()) {
            applyButton.setEnabled(true);
            okButton.setEnabled(true);  //make ok button active as
                                        // well on an entry.
            editorPanel.highlightAncestry();
        }
        else {
            applyButton.setEnabled(false);
            okButton.setEnabled(false);
        }
    }

    /**
     * Tests each bit against its exact power of two, in the order of the bit table above. For
     * example, notation 0x28 (40) checks only box (8) and circle (32). Each setSelected that
     * changes a box fires itemStateChanged, which can enable Apply.
     */
    private void initializeState() {
        int notation = mEnclose.getNotation();

        longdiv    .setSelected( (notation & 0x01) == 1 );
        actuarial  .setSelected( (notation & 0x02) == 2 );
        radical    .setSelected( (notation & 0x04) == 4 );
        box .setSelected( (notation & 0x08) == 8 );
        roundedbox .setSelected( (notation & 0x10) == 16 );
        circle     .setSelected( (notation & 0x20) == 32 );
        left       .setSelected( (notation & 0x40) == 64 );
        right      .setSelected( (notation & 0x80) == 128);
        top        .setSelected( (notation & 0x100) == 256);
        bottom     .setSelected( (notation & 0x200) == 512);
        updiagonalstrike      .setSelected( (notation & 0x400) ==  1024);
        downdiagonalstrike    .setSelected( (notation & 0x800) ==  2048);
        verticalstrike  .setSelected( (notation & 0x1000) ==  4096);
        horizontalstrike.setSelected( (notation & 0x2000) ==  8192);
    }

    /**
     * Appends the keyword of each checked box in a fixed order, then trims the trailing space. Box
     * and circle give "box circle". No checked boxes give an empty string, which apply never sends
     * because validation fails first.
     */
    private String getStateAsString() {
        String result="";

        if (longdiv    .isSelected()) result = result + "longdiv ";
        if (actuarial  .isSelected()) result = result + "actuarial ";
        if (radical    .isSelected()) result = result + "radical ";
        if (box.isSelected()) result = result + "box ";
        if (roundedbox .isSelected()) result = result + "roundedbox ";
        if (circle     .isSelected()) result = result + "circle ";
        if (left       .isSelected()) result = result + "left ";
        if (right      .isSelected()) result = result + "right ";
        if (top        .isSelected()) result = result + "top ";
        if (bottom     .isSelected()) result = result + "bottom ";
        if (updiagonalstrike  .isSelected()) result = result + "updiagonalstrike ";
        if (downdiagonalstrike.isSelected()) result = result + "downdiagonalstrike ";
        if (verticalstrike .isSelected()) result = result + "verticalstrike ";
        if (horizontalstrike.isSelected()) result = result + "horizontalstrike ";
        result = result.trim();
        return result;
    }

    /**
     * Returns true if at least one of the fourteen boxes is checked. It is the whole test used by
     * validateProperties and itemStateChanged.
     */
    private boolean haveSelection() {

        boolean result = (longdiv    .isSelected() ||
                          actuarial  .isSelected() ||
                          radical    .isSelected() ||
                          box         .isSelected() ||
                          roundedbox .isSelected() ||
                          circle     .isSelected() ||
                          left       .isSelected() ||
                          right      .isSelected() ||
                          top        .isSelected() ||
                          bottom     .isSelected() ||
                          updiagonalstrike   .isSelected() ||
                          downdiagonalstrike .isSelected() ||
                          verticalstrike     .isSelected() ||
                          horizontalstrike   .isSelected());

        return result;
    }


    /**
     * Sets all fourteen boxes to one value. Each box that changes fires itemStateChanged, so true
     * leaves OK and Apply enabled and false leaves them disabled.
     */
    void makeSelection (boolean value) {
        longdiv    .setSelected (value);
        actuarial  .setSelected (value);
        radical    .setSelected (value);
        box.setSelected (value);
        roundedbox .setSelected (value);
        circle     .setSelected (value);
        left       .setSelected (value);
        right      .setSelected (value);
        top        .setSelected (value);
        bottom     .setSelected (value);
        updiagonalstrike  .setSelected (value);
        downdiagonalstrike.setSelected (value);
        verticalstrike    .setSelected (value);
        horizontalstrike  .setSelected (value);
    }



    /**
     * Updates the dialog with the new node.
     * @param  sa  the attributes of the new node.
     */
    public void updateProperties(SelectionAttributes sa) {
        // When the selection top is an MEnclose, the call to the other overload switches to insert
        // titles and sets doingInsert to true. The lines after it then restore the edit title, the
        // Apply label and doingInsert false, so this order must be kept. If the top is not an
        // MEnclose, mEnclose keeps its previous node.
        sAttribs = sa;
        if (sAttribs.top instanceof MEnclose) {
            mEnclose = (MEnclose)sa.top;
            updateProperties (mEnclose);
        }
        setTitle(Messages.getString("Border and Strikethrough Properties"));
        applyButton.setText(Messages.getString("Apply"));
        doingInsert = false;
    }

    /**
     * Updates the dialog with a new node.
     * @param  menclose  the new node.
     */
    public void updateProperties (MEnclose menclose) {
        mEnclose = menclose;
        // Highlights only when this node is the current selection top.
        if (sAttribs != null && sAttribs.top == mEnclose) {
            editorPanel.highlightAncestry();
        }
        initializeState();
        // Must follow initializeState, whose setSelected calls can enable Apply through
        // itemStateChanged. Freshly loaded values then count as unchanged.
        applyButton.setEnabled (false);
        setTitle(Messages.getString("Insert Border and Strikethrough"));
        applyButton.setText(Messages.getString("Preview"));
        doingInsert = true;
    }

    /**
     * Closes the dialog.  The Apply button is pushed if it's enabled.
     * @see PropertiesDialog#okButtonClicked
     */
    @Override
    protected void okButtonClicked() {

        // Validates first and keeps the dialog open with a message if no box is checked.
        if (!validateProperties()) {
            // make a dialog
            JOptionPane.showMessageDialog (this,Messages.getString ("You must select at least one option."));
            return;
        }
        // Apply is enabled only when there are changes that have not been applied, so already
        // applied values are not written twice. Undo information is stored only when editing an
        // existing node.
        if (applyButton.isEnabled()) {
            if (!doingInsert) {
                equation.storeUndoInfo();
            }
            apply();
        }
        setVisible (false);
        editorPanel.clearSelection();
        editorPanel.repaintEquation();
        editorPanel.highlightAncestor(null);
        editorPanel.renewFocus();

    }

    /**
     * Checks whether the dialog's state is valid, returns focus
     * to the dialog, and disables the button.
     * @see PropertiesDialog#applyButtonClicked
     */
    @Override
    protected void applyButtonClicked() {
        // Undo information is stored before apply runs, even if apply then fails validation.
        if (!doingInsert) {
            equation.storeUndoInfo();
        }
        apply();
        // valid is the field that apply sets from validateProperties.
        if (valid) {
            okButton.requestFocusInWindow();
        } else {
            JOptionPane.showMessageDialog (this,Messages.getString ("You must select at least one option."));
        }

    }

    /**
     * Cancels the dialog.
     * @see PropertiesDialog#cancelButtonClicked
     */
    @Override
    protected void cancelButtonClicked() {
        // In insert mode, the last change recorded on equation is undone before the dialog hides.
        if (doingInsert)  {
            equation.undo();
            editorPanel.repaintEquation();
        }

        setVisible (false);
        editorPanel.updateProperties();
        editorPanel.highlightAncestry();
        editorPanel.renewFocus();
    }

    /**
     * Applies the new values.
     * @see PropertiesDialog#apply
     */
    @Override
    protected void apply() {

        // Stops only when there is neither a loaded node nor a selection top.
        if (mEnclose == null) {
            if (sAttribs == null || sAttribs.top == null) {
                return;
            }
        }
        valid = validateProperties();
        if (!valid) {
            return;
        }
        String state = getStateAsString();

        // 76 is the notation attribute
        checkUpdate(mEnclose, (short) 76, state);

        // After a successful write, the selection is cleared and Apply is disabled. A later OK
        // then skips apply until a box changes again.
        editorPanel.clearSelection();
        editorPanel.repaintEquation();

        applyButton.setEnabled (false);
    }

    @Override
    protected boolean validateProperties () {

        // The only rule is that at least one notation is chosen.
        return haveSelection();

    }
}
