/*
 * Edits the layout attributes of a selected table, table row or table cell. updateProperties reads
 * the selection into the widgets and switches between two layouts: three tabs plus two checkboxes
 * for a whole table, or just the row and column alignment fields for a row or cell. apply fills
 * blank fields with defaults, runs validateProperties, and writes each widget's value back to the
 * tree under numeric attribute keys. The layout methods all share and change one
 * GridBagConstraints, so each sets the fields it depends on. The inner NumberUnitPanel pairs a
 * preset choice with a number-and-unit entry and converts between those widgets and a single
 * attribute string.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import welmefen.app.StyleEditorPanel;
import welmefen.array.ArrayDims;
import welmefen.constants.AttributeConstants;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MTr;
import welmefen.util.BoxUtilities;
import welmefen.util.DecoratedJTextField;

public class MatrixPropDialog extends PropertiesDialog
{
    private static final long serialVersionUID = 1L;

    // toolTip instructions
    private String unitToolTip = new StringBuilder().append("<b>")
    .append(Messages.getString("Enter a number followed by one of the following unit identifiers:")) //$NON-NLS-1$
    .append("</b><br><br>") //$NON-NLS-1$
    .append("<code>em, ex, px, in, cm, mm, pt, pc, %</code><br><br>") //$NON-NLS-1$
    .append(Messages.getString("Separate multiple values with spaces. See help for more details.")) //$NON-NLS-1$
    .toString();

    /**
     * Same as unitToolTip, but it also lists the named spaces. It is used on the column spacing
     * and frame spacing fields, which validateProperties also accepts as named spaces. Row spacing
     * gets the plain unit tip because its check accepts only a number with a unit.
     */
    private String unitToolTip2 = new StringBuilder().append("<b>")
    .append(Messages.getString("Enter a number followed by one of the following unit identifiers:")) //$NON-NLS-1$
    .append("</b><br><br>") //$NON-NLS-1$
    .append("<code>em, ex, px, in, cm, mm, pt, pc, %</code> <br><br><b>") //$NON-NLS-1$
    .append(Messages.getString("OR")) //$NON-NLS-1$
    .append("</b><br><br>") //$NON-NLS-1$
    .append("<code>veryverythinmathspace, verythinmathspace, thinmathspace, mediummathspace<br>") //$NON-NLS-1$
    .append("thickmathspace, verythickmathspace, veryverythickmathspace</code><br><br>") //$NON-NLS-1$
    .append(Messages.getString("Separate multiple values with spaces. See help for more details.")) //$NON-NLS-1$
    .toString();

    /**
     * The listed keywords match the tokens validateProperties accepts for row alignment, apart
     * from INHERITED. Change both together so the tip and the check stay in step.
     */
    private String rowAlignToolTip = new StringBuilder().append("<b>") //$NON-NLS-1$ 
    .append(Messages.getString("Enter one or more of the following values separated by spaces:")) //$NON-NLS-1$ 
    .append("</b><br><br>") //$NON-NLS-1$ 
    .append("<code>top<br>bottom<br>center<br>baseline<br>axis</code><br><br>") //$NON-NLS-1$
    .append(Messages.getString("You may provide one value for each row if desired, or a single value that applies to all rows.")) //$NON-NLS-1$
    .toString();

    /**
     * The listed keywords match the tokens validateProperties accepts for column alignment, apart
     * from INHERITED.
     */
    private String columnAlignToolTip = new StringBuilder().append("<b>") //$NON-NLS-1$
    .append(Messages.getString("Enter one or more of the following values separated by spaces:")) //$NON-NLS-1$ 
    .append("</b><br><br>") //$NON-NLS-1$ 
    .append("<code>left<br>center<br>right</code><br><br>") //$NON-NLS-1$ 
    .append(Messages.getString("You may provide one value for each column if desired, or a single value that applies to all columns.")) //$NON-NLS-1$ 
    .toString();

    /**
     * Shared by the row lines and column lines fields, whose text is written as is under keys 34
     * and 35.
     */
    private String linesToolTip = new StringBuilder().append("<b>") //$NON-NLS-1$
    .append(Messages.getString("Enter one or more of the following values separated by spaces:")) //$NON-NLS-1$
    .append("</b><br><br>") //$NON-NLS-1$ 
    .append("<code>none<br>solid<br>dashed</code><br><br>") //$NON-NLS-1$ 
    .append(Messages.getString("You may provide one value for each row or column if desired, or a single value that applies to all rows or all columns.")) //$NON-NLS-1$ 
    .toString();

    /**
     * Holds either the tab pane with the checkbox row beneath it, or the row and column alignment
     * pair. makeMainPanel fills it and updateProperties empties it before switching between the
     * two layouts.
     */
    private JPanel mainPanel = new JPanel();

    private JLabel alignLabel = new JLabel(Messages.getString("Alignment")); //$NON-NLS-1$
    /**
     * The first token of the value under key 29 is matched against these items. Because the combo
     * is not editable, a stored keyword not in this list leaves the previous selection unchanged.
     */
    private static final String[] ALIGN_OPTIONS = { "axis",
            "top", "center",
            "bottom", "baseline" };
    private JComboBox alignChoice = new JComboBox(ALIGN_OPTIONS);

    private JLabel alignRowLabel = new JLabel(Messages
            .getString("Row Number")); //$NON-NLS-1$
    /**
     * Starts empty. updateProperties fills it with "none" followed by one Integer per table row,
     * and apply appends the selected number to the alignment value.
     */
    private JComboBox alignRowNumber = new JComboBox(new DefaultComboBoxModel());

    private JLabel rowalignLabel = new JLabel(Messages
            .getString("Row Alignment")); //$NON-NLS-1$
    /**
     * Row alignment field. It appears in the alignment tab for a table, or alone with the column
     * alignment field for a row or cell.
     */
    private JTextField rowalignField = new DecoratedJTextField(10);

    private JLabel columnalignLabel = new JLabel(Messages
            .getString("Column Alignment")); //$NON-NLS-1$
    private JTextField columnalignField = new DecoratedJTextField(10);

    private JLabel rowspacingLabel = new JLabel(Messages
            .getString("Row Spacing")); //$NON-NLS-1$
    private JTextField rowspacingField = new DecoratedJTextField(10);

    private JLabel columnspacingLabel = new JLabel(Messages
            .getString("Column Spacing")); //$NON-NLS-1$
    private JTextField columnspacingField = new DecoratedJTextField(10);

    private JLabel rowlinesLabel = new JLabel(Messages
            .getString("Row Lines")); //$NON-NLS-1$
    /**
     * Free-text field holding space-separated line styles. It gets key listeners for edits and an
     * action listener so Enter triggers the dialog.
     */
    private JTextField rowlinesChoice = new DecoratedJTextField(10);

    private JLabel columnlinesLabel = new JLabel(Messages
            .getString("Column Lines")); //$NON-NLS-1$
    private JTextField columnlinesChoice = new DecoratedJTextField(10);

    private JLabel frameLabel = new JLabel(Messages.getString("Frame")); //$NON-NLS-1$
    /**
     * Written unchanged under key 36. updateProperties selects the stored string, so values
     * outside this list leave the previous choice showing.
     */
    private static final String[] FRAME_OPTIONS = { "none",
            "solid", "dashed" };
    private JComboBox frameChoice = new JComboBox(FRAME_OPTIONS);

    private JLabel framespacingLabel = new JLabel(Messages
            .getString("Frame Spacing")); //$NON-NLS-1$
    private JTextField framespacingField = new DecoratedJTextField(10);

    private JLabel sideLabel = new JLabel(Messages
            .getString("Label Side")); //$NON-NLS-1$
    /**
     * Written under key 77. updateProperties enables this choice and its label only when the
     * selected table has a label.
     */
    private static final String[] SIDE_OPTIONS = { "left",
            "right", "leftoverlap",
            "rightoverlap" };
    private JComboBox sideChoice = new JComboBox(SIDE_OPTIONS);

    private String minspacingLabel = Messages.getString("Minimum Label Spacing"); //$NON-NLS-1$

    /**
     * The preset side is a combo of the named spaces. The number side gets its default unit from
     * attribute 78 when its radio button is chosen.
     */
    private NumberUnitPanel minspacing = new NumberUnitPanel(new Object[] {
            "veryverythinmathspace",
            "verythinmathspace",
            "thinmathspace",
            "mediummathspace",
            "thickmathspace",
            "verythickmathspace",
            "veryverythickmathspace", },
            minspacingLabel, this, this, (short) 78);

    private String tableWidthLabel = Messages.getString("Table Width"); //$NON-NLS-1$
    /**
     * There is a single preset, so the preset side shows a label instead of a combo. getValue then
     * returns "auto" while the preset radio is selected, and validateProperties accepts that.
     */
    private NumberUnitPanel width = new NumberUnitPanel(
            new Object[] { AUTOMATIC },
            tableWidthLabel, this, this, (short) 14);

    /**
     * Stored as the strings "true" or "false" under keys 38 and 39. apply writes them only when
     * the state differs from the stored value.
     */
    private JCheckBox equalrows = new JCheckBox(Messages
            .getString("Equal Rows")); //$NON-NLS-1$
    private JCheckBox equalcolumns = new JCheckBox(Messages
            .getString("Equal Columns")); //$NON-NLS-1$

    private JTabbedPane tabPanel = new JTabbedPane();
    /**
     * The three tab panels. makeAlignment, makeLines and makeSpacing fill them, and updateTabs
     * empties all but the selected one.
     */
    private JPanel alignment = new JPanel(new GridBagLayout());
    private JPanel lines = new JPanel(new GridBagLayout());
    private JPanel spacing = new JPanel(new GridBagLayout());
    /**
     * Shared by initUI, makeMainPanel, makeButtonPanel and the three tab builders. Each call
     * inherits whatever the previous one left, such as gridy, gridwidth and weighty, so code that
     * relies on a field must set it explicitly.
     */
    private GridBagConstraints c = new GridBagConstraints();

    /**
     * True while the tabbed whole-table layout is shown and false in the row or cell layout. It
     * decides which defaults apply fills in and how much validateProperties checks.
     */
    private boolean wholeTable = true;

    /**
     * true once the item, key and action listeners have been registered by makeMainPanel.
     */
    private boolean listenersAdded = false;

    /**
     * Both constructors differ only in the owner type passed to the base dialog. Each builds the
     * same interface through initUI.
     */
    public MatrixPropDialog(StyleEditorPanel ep, Frame owner)
    {
        super(ep, owner);
        initUI();
    }

    public MatrixPropDialog(StyleEditorPanel ep, Dialog owner)
    {
        super(ep, owner);
        initUI();
    }

    /**
     * Builds the whole-table layout first, then installs the listeners that rebuild the visible
     * tab, then places mainPanel above the button panel. makeButtonPanel runs before the two
     * panels are placed, so the placement code resets insets, anchor, weights and fill itself;
     * incrementing gridy after mainPanel puts the buttons on the next grid row.
     */
    private void initUI()
    {
        setTitle(Messages.getString("Table Properties")); //$NON-NLS-1$
        setFont(UIConstants.DIALOG_FONT);
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        makeMainPanel(true);
        // Any tab switch rebuilds the newly selected tab's panel through updateTabs.
        tabPanel.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent arg0)
            {
                updateTabs();
            }
        });

        // Activating the window also rebuilds the selected tab, so it is filled whenever the
        // dialog comes to the front.
        addWindowListener(new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                updateTabs();
            }
        });

        makeButtonPanel(UIConstants.BUTTON_PANEL_BACKGROUND);

        // add main panel and the button panel
        c.insets = new Insets(6, 4, 2, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        contentpane.add(mainPanel, c);
        c.gridy++;
        c.insets = new Insets(2, 4, 4, 4);
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        contentpane.add(buttonPanel, c);

        // alignChoice is handed to the base dialog as its firstFocusable component.
        firstFocusable = alignChoice;
        pack();
        // pack sizes the window to its current contents before resizing is turned off. Later
        // layout switches and tab rebuilds call pack again to resize it.
        setResizable(false);

    }

    /**
     * Only acts in whole-table mode, because the row or cell layout has no tabs. It empties all
     * three tab panels and refills only the selected one, so the others stay empty until chosen.
     * The tab is identified by its title, compared with the same Messages strings makeMainPanel
     * uses, so a title changed in one place must change in the other.
     */
    private void updateTabs()
    {
        if (wholeTable)
        {
            int index = tabPanel.getSelectedIndex();
            String s = tabPanel.getTitleAt(index);
            alignment.removeAll();
            lines.removeAll();
            spacing.removeAll();

            if (s.equals(Messages.getString("Spacing"))) //$NON-NLS-1$
            {
                alignment.removeAll();
                lines.removeAll();
                makeSpacing();
            } else if (s.equals(Messages.getString("Alignment"))) //$NON-NLS-1$
            {
                lines.removeAll();
                spacing.removeAll();
                makeAlignment();
            } else if (s.equals(Messages.getString("Lines"))) //$NON-NLS-1$
            {
                alignment.removeAll();
                spacing.removeAll();
                makeLines();
            }
            // Resizes the dialog to the rebuilt tab, since the three tabs hold different numbers
            // of rows.
            pack();
        }
    }

    /**
     * Fills blank fields with defaults, validates everything, then writes the widget values into
     * the matrix box and into qualifying entries from getMTr. It finishes by clearing the editor
     * selection, repainting and disabling the apply button. An invalid field stops it before
     * anything is written.
     */
    protected void apply()
    {
        // With nothing selected there is nothing to write to, so the method returns and leaves the
        // apply button as it was.
        if (sAttribs == null || sAttribs.top == null)
        {
            return;
        }

        // Blank whole-table fields get default text before validation, so the defaults are checked
        // and written exactly like typed input. For example, an empty row spacing becomes 1.0ex.
        if (wholeTable)
        {
            // check for empty values. If empty set default values
            if (rowalignField.getText().length() == 0)
            {
                rowalignField.setText("baseline");
                // Places the caret after the inserted default, as if the user had typed it.
                rowalignField.setCaretPosition(("baseline")
                        .length());
            }

            if (columnalignField.getText().length() == 0)
            {
                columnalignField.setText("center");
                columnalignField.setCaretPosition(("center")
                        .length());
            }

            if (rowspacingField.getText().length() == 0)
            {
                rowspacingField.setText("1.0ex");
                rowspacingField.setCaretPosition(("1.0ex").length());
            }

            if (columnspacingField.getText().length() == 0)
            {
                columnspacingField.setText("0.8em");
                columnspacingField.setCaretPosition(("0.8em").length());
            }

            if (framespacingField.getText().length() == 0)
            {
                // The frame spacing default has two tokens because validateProperties requires
                // exactly two.
                framespacingField.setText("0.4em 0.5ex");
                framespacingField.setCaretPosition(("0.4em 0.5ex").length());
            }

            if (minspacing.getValue().length() == 0)
            {
                // setValueFromString splits "0.8em" into the number 0.8 and the unit em, selecting
                // the text side of the panel.
                minspacing.setValueFromString("0.8em");
            }
        } else
        {
            // check for empty values. If empty set 'inherit' values
            if (rowalignField.getText().length() == 0)
            {
                // For a row or cell, a blank alignment becomes INHERITED. validateProperties
                // accepts this as a token, and updateProperties shows it when no explicit value is
                // stored.
                rowalignField.setText(INHERITED);
                rowalignField.setCaretPosition((INHERITED)
                        .length());
            }

            if (columnalignField.getText().length() == 0)
            {
                columnalignField.setText(INHERITED);
                columnalignField.setCaretPosition((INHERITED)
                        .length());
            }
        }

        // test for valid values for all fields
        valid = validateProperties();

        // validateProperties has already selected the offending text and shown an alert, so
        // returning here leaves the tree untouched.
        if (!valid)
        {
            return;
        }

        // Walks down through MRow boxes that have exactly one child, matched by exact class name,
        // until reaching the box the loop below compares against. For example, MRow, MRow, MTable
        // stops at the MTable. All the work is in the loop header, so the body is empty.
        Box top;
        for (top = sAttribs.top; top.getClass().getName()
                .equals("welmefen.schema.MRow")
                && top.getNumChildren() == 1; top = top.getChild(0))
        {
        }

        // pass row and column alignment down to entries that are not rows
        // and have no table ancestor
        for (Box b : sAttribs.getMTr())
        {
            // Only entries that are not MTr and have no table ancestor receive the row and column
            // alignment. checkUpdate gets an extra true argument for these.
            if (!(b instanceof MTr) && !sAttribs.hasTableAncestor(b))
            {
                checkUpdate(b, (short) 30, rowalignField
                        .getText(), true);
                checkUpdate(b, (short) 31, columnalignField
                        .getText(), true);
            }
        }

        // Only the box that is identical by reference to top is written. Every other box from
        // getMatrix is skipped.
        for (Box b : sAttribs.getMatrix())
        {
            if (b != top)
            {
                continue;
            }

            // Key 29 combines the alignment keyword with the chosen row number, separated by a
            // space, unless "none" is chosen. For example, center with row 2 gives "center 2", and
            // axis with none gives "axis". updateProperties reverses this by reading the first and
            // last tokens.
            Object i = alignRowNumber.getSelectedItem();
            checkUpdate(b,
                    (short) 29,
                    (String) alignChoice.getSelectedItem() + ( i.equals("none") ? "" : " " + i.toString() )); //$NON-NLS-1$ //$NON-NLS-2$

            // The width and minimum spacing strings are read after validateProperties has
            // normalized them and written them back into the panels.
            checkUpdate(b, (short) 14, width.getValue());

            checkUpdate(b, (short) 78, minspacing.getValue());

            checkUpdate(b, (short) 30, rowalignField.getText());
            checkUpdate(b, (short) 31, columnalignField.getText());
            checkUpdate(b, (short) 32, rowspacingField.getText());
            checkUpdate(b, (short) 33, columnspacingField.getText());
            checkUpdate(b, (short) 34, rowlinesChoice.getText());
            checkUpdate(b, (short) 35, columnlinesChoice.getText());
            checkUpdate(b, (short) 36, (String) frameChoice.getSelectedItem());
            checkUpdate(b, (short) 37, framespacingField.getText());
            checkUpdate(b, (short) 77, (String) sideChoice.getSelectedItem());

            // A stored null and a stored "false" both count as not true. So an unchecked box with
            // nothing stored writes nothing, while a change in either direction writes the
            // explicit string.
            if (equalrows.isSelected() != "true".equals(b.getAttributeByKey((short) 38)))
            {
                if (equalrows.isSelected())
                {
                    b.setAttributeByKey((short) 38, "true"); //$NON-NLS-1$
                } else
                {
                    b.setAttributeByKey((short) 38, "false"); //$NON-NLS-1$
                }
            }

            if (equalcolumns.isSelected() != "true".equals(b.getAttributeByKey((short) 39)))
            {
                if (equalcolumns.isSelected())
                {
                    b.setAttributeByKey((short) 39, "true"); //$NON-NLS-1$
                } else
                {
                    b.setAttributeByKey((short) 39, "false"); //$NON-NLS-1$
                }
            }
        }
        // After writing, the selection is cleared and the equation repainted; the apply button is
        // disabled because the dialog now matches the tree.
        editorPanel.clearSelection();
        editorPanel.repaintEquation();
        applyButton.setEnabled(false);
    }

    //Properties and attributes methods
    public void updateProperties(SelectionAttributes sa)
    {
        // highlight ancestors to show which matrix is the parent
        editorPanel.highlightAncestry();

        // Keeps the selection for apply. top may be a table, a row, a cell, or a single-child MRow
        // that wraps one of these.
        sAttribs = sa;
        Box top = sAttribs.top;

        // if no table element then return from update property
        if (top == null)
        {
            // Returns before the apply button is touched, so the widgets keep whatever they showed
            // before.
            return;
        }

        // step into a single-child MRow wrapper
        if (top.getClass().getName().equals("welmefen.schema.MRow")
                && top.getNumChildren() == 1)
        {
            // Steps down a single wrapper level here, whereas apply keeps descending through
            // nested single-child MRow boxes.
            top = top.getChild(0);
        }

        // Rows and cells share one layout that edits only row and column alignment.
        if (top instanceof MTr || top instanceof MTd)// it's MTR or MTD
        {
            if (top instanceof MTr) // it's MTR
            {
                setTitle(Messages.getString("Table Row Properties")); //$NON-NLS-1$
            } else // it's MTD
            {
                setTitle(Messages.getString("Table Cell Properties")); //$NON-NLS-1$
            }
            // The layout switches only when the tabbed layout is currently shown. The two action
            // listeners are removed first because makeMainPanel adds them again on every call,
            // which would otherwise register them twice.
            if (wholeTable)
            {
                // prepare dialog to accept MTr/Mtd properties
                rowalignField.removeActionListener(this);
                columnalignField.removeActionListener(this);
                mainPanel.removeAll();
                makeMainPanel(false);
                pack();
            }

            // update fields, unspecified values are shown as inherited
            if ((top.getExplicitAttribute((short) 30) != null)
                    && (top.getExplicitAttribute((short) 30)
                    .length() > 0))
            {
                rowalignField.setText(top
                        .getAttributeAsString((short) 30));
            } else
            {
                rowalignField.setText(INHERITED);
            }

            if ((top
                    .getExplicitAttribute((short) 31) != null)
                    && (top
                    .getExplicitAttribute((short) 31)
                    .length() > 0))
            {
                columnalignField.setText(top
                        .getAttributeAsString((short) 31));
            } else
            {
                columnalignField.setText(INHERITED);
            }
        } else if (top instanceof MTable)// it's MTable
        {
            // A table selection shows the full tabbed layout and loads every widget from the
            // table's attributes.
            setTitle(Messages.getString("Table Properties")); //$NON-NLS-1$
            // Switches back from the row or cell layout, removing the two alignment action
            // listeners for the same reason as above.
            if (!wholeTable)
            {
                // prepare dialog to accept MTable properties
                rowalignField.removeActionListener(this);
                columnalignField.removeActionListener(this);
                mainPanel.removeAll();
                makeMainPanel(true);
                pack();
            }
            {
                // The row combo is rebuilt for every table selection. For
                // example, 3 rows give the items none, 1, 2, 3. Items are Integer, so the Integer
                // selected below matches by equals.
                ArrayDims dims = ((MTable) top).getArrayDims();
                if (dims != null)
                {
                    alignRowNumber.removeAllItems();
                    int rows = dims.getCurNumRows();
                    alignRowNumber.addItem("none");
                    for (int i = 0; i < rows; i++)
                    {
                        alignRowNumber.addItem(Integer.valueOf(i + 1));
                    }
                }
                pack(); // resize dialog to new number of rows
            }

            // update fields
            String align = top.getAttributeAsString((short) 29);
            // Reads the row number from the last whitespace token of the value under key 29. For
            // "axis 2" the last token is "2" and row 2 is selected. For "center", parsing fails
            // and "none" is selected.
            try
            {
                StringTokenizer t = new StringTokenizer(align);
                Object o = null;
                while (t.hasMoreElements())
                {
                    o = t.nextElement();
                }
                // If the value has no tokens, o stays null, and new Integer on null also throws
                // NumberFormatException, so an empty value selects "none" as well.
                Integer i = new Integer((String) o);
                alignRowNumber.setSelectedItem(i);
            } catch (NumberFormatException e)
            {
                alignRowNumber.setSelectedItem("none");
            }
            width.setValueFromString(top.getAttributeAsString((short) 14));
            // the first token of align is the alignment keyword
            StringTokenizer alignTokens = new StringTokenizer(align);
            // When the value has no tokens, the whole string is passed instead. A string that
            // matches no item leaves the non-editable combo unchanged.
            alignChoice.setSelectedItem(alignTokens.hasMoreTokens() ? alignTokens.nextToken() : align);
            rowalignField
            .setText(top
                    .getAttributeAsString((short) 30));
            columnalignField.setText(top
                    .getAttributeAsString((short) 31));
            rowspacingField.setText(top
                    .getAttributeAsString((short) 32));
            columnspacingField.setText(top
                    .getAttributeAsString((short) 33));
            rowlinesChoice.setText(top
                    .getAttributeAsString((short) 34));
            columnlinesChoice.setText(top
                    .getAttributeAsString((short) 35));
            frameChoice.setSelectedItem(top
                    .getAttributeAsString((short) 36));
            framespacingField.setText(top
                    .getAttributeAsString((short) 37));
            sideChoice.setSelectedItem(top
                    .getAttributeAsString((short) 77));
            minspacing.setValueFromString(top.getAttributeAsString((short) 78));
            // Each checkbox is ticked only when the stored text is exactly "true"; any other
            // value, including an empty one, clears it.
            equalrows.setSelected("true".equals(top
                    .getAttributeAsString((short) 38)));
            equalcolumns.setSelected("true".equals(top
                    .getAttributeAsString((short) 39)));

            // The label side and minimum label spacing only matter when the table has a label, so
            // they are greyed out otherwise. NumberUnitPanel.setEnabled also dims its border
            // title.
            if ((((MTable)top).hasLabel()))
            {
                sideLabel.setEnabled(true);
                sideChoice.setEnabled(true);
                minspacing.setEnabled(true);
            }
            else
            {
                sideLabel.setEnabled(false);
                sideChoice.setEnabled(false);
                minspacing.setEnabled(false);
            }
        }

        // When dialog is updated, disable the apply button.
        applyButton.setEnabled(false);
    }

    /**
     * true builds the three tabs and sets wholeTable. false lays out only the row and column
     * alignment pair and clears it. The item, key and action listeners below are registered once;
     * only the row and column alignment action listeners are registered on every call.
     */
    private void makeMainPanel(boolean isComplete)
    {

        // mainPanel gets a new GridBagLayout on every call, since both layouts reuse the same
        // panel after removeAll.
        mainPanel.setLayout(new GridBagLayout());

        if (isComplete)
        {
            JPanel equalButtonPanel = new JPanel();

            // These titles are the strings updateTabs compares against to decide which panel to
            // rebuild.
            tabPanel.addTab(Messages.getString("Spacing"), spacing); //$NON-NLS-1$
            tabPanel.addTab(Messages.getString("Alignment"), alignment); //$NON-NLS-1$
            tabPanel.addTab(Messages.getString("Lines"), lines); //$NON-NLS-1$

            // All three panels are filled here. updateTabs later empties all but the selected one.
            makeAlignment();
            makeSpacing();
            makeLines();

            // equal checkbox panel
            equalButtonPanel.add(equalrows);
            equalButtonPanel.add(equalcolumns);

            c.anchor = GridBagConstraints.NORTHWEST;
            // The tab pane is placed with whatever gridy, insets and weights c holds at this
            // point. Only the row below the tab pane sets its own constraints.
            mainPanel.add(tabPanel, c);
            c.insets = new Insets(6, 4, 4, 6);
            c.gridy++;
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = 1;
            mainPanel.add(equalButtonPanel, c);
            wholeTable = true;
        } else
        {
            // add fields for MTR/MTD
            c.insets = new Insets(4, 4, 4, 6);
            // gridy and gridwidth of -1 are GridBagConstraints.RELATIVE. The label takes the
            // next-to-last cell and the field uses REMAINDER to end the row, so each label and
            // field pair forms its own row.
            c.gridy = -1;
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = -1;
            mainPanel.add(rowalignLabel, c);

            c.insets = new Insets(4, 6, 4, 4);
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            mainPanel.add(rowalignField, c);

            c.insets = new Insets(4, 4, 4, 6);
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = -1;
            mainPanel.add(columnalignLabel, c);

            c.insets = new Insets(4, 6, 4, 4);
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            mainPanel.add(columnalignField, c);
            wholeTable = false;
        }

        // add listeners
        if (!listenersAdded)
        {
            // Item changes in the combos, checkboxes and radio buttons are all routed to the
            // dialog itself. The listenersAdded flag keeps these from being registered twice when
            // the layout switches.
            alignChoice.addItemListener(this);
            alignRowNumber.addItemListener(this);
            frameChoice.addItemListener(this);
            sideChoice.addItemListener(this);
            equalrows.addItemListener(this);
            equalcolumns.addItemListener(this);

            rowlinesChoice.addKeyListener(this);
            columnlinesChoice.addKeyListener(this);
            rowalignField.addKeyListener(this);
            columnalignField.addKeyListener(this);
            rowspacingField.addKeyListener(this);
            columnspacingField.addKeyListener(this);
            framespacingField.addKeyListener(this);
            minspacing.addKeyListener(this);

            // add actionlisteners to each textfield to allow the use of the
            // <Enter> key
            rowlinesChoice.addActionListener(this);
            columnlinesChoice.addActionListener(this);
            rowspacingField.addActionListener(this);
            columnspacingField.addActionListener(this);
            framespacingField.addActionListener(this);
            listenersAdded = true;
        }
        // updateProperties removes these two before each layout switch
        rowalignField.addActionListener(this);
        columnalignField.addActionListener(this);
    }

    private void makeAlignment()
    {
        // Row 0 holds four cells: alignment label, alignment combo, row label and row combo. Each
        // later field spans three columns so it lines up under the three cells to the right of its
        // label.
        int gridy;
        c.insets = new Insets(4, 4, 4, 6);
        // gridy is reset to 0 and counted locally here, whereas makeLines and makeSpacing
        // increment whatever gridy c already holds. GridBagLayout only uses the relative order of
        // rows, and rows with no components take no space.
        c.gridy = gridy = 0;
        // gridx of -1 is RELATIVE, so each component is placed just right of the previous one in
        // the row.
        c.gridx = -1;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        alignment.add(alignLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        alignment.add(alignChoice, c);

        c.insets = new Insets(4, 4, 4, 6);
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        alignment.add(alignRowLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        alignment.add(alignRowNumber, c);

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy = ++gridy;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        alignment.add(rowalignLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        alignment.add(rowalignField, c);
        // The tooltip is wrapped in html tags so Swing renders its bold, line-break and code tags
        // as formatting.
        rowalignField.setToolTipText(wrapHTML(rowAlignToolTip));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy = ++gridy;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        alignment.add(columnalignLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        alignment.add(columnalignField, c);
        columnalignField.setToolTipText(wrapHTML(columnAlignToolTip));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy = ++gridy;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        // The label side row sits last. updateProperties enables it only for tables with a label.
        alignment.add(sideLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        alignment.add(sideChoice, c);
    }

    /**
     * Builds three label and field rows for row lines, column lines and frame. Each row starts by
     * incrementing the shared c.gridy, so the starting value depends on the previous layout call;
     * only the order within this panel matters.
     */
    private void makeLines()
    {
        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        lines.add(rowlinesLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        lines.add(rowlinesChoice, c);
        // Both line fields share one tooltip because they accept the same keywords.
        rowlinesChoice.setToolTipText(wrapHTML(linesToolTip));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        lines.add(columnlinesLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        lines.add(columnlinesChoice, c);
        columnlinesChoice.setToolTipText(wrapHTML(linesToolTip));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        lines.add(frameLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        lines.add(frameChoice, c);
    }

    /**
     * Builds three label and field rows for the spacing fields, followed by the width and minimum
     * spacing panels. Each panel is a single component spanning four columns, so it covers a label
     * and its field below.
     */
    private void makeSpacing()
    {
        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        spacing.add(rowspacingLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        spacing.add(rowspacingField, c);
        // Row spacing gets the tooltip without named spaces, which matches validateProperties
        // accepting only numbers with units for it.
        rowspacingField.setToolTipText(wrapHTML(unitToolTip));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        spacing.add(columnspacingLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        spacing.add(columnspacingField, c);
        columnspacingField.setToolTipText(wrapHTML(unitToolTip2));

        c.insets = new Insets(4, 4, 4, 6);
        c.gridy++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        spacing.add(framespacingLabel, c);

        c.insets = new Insets(4, 6, 4, 4);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        spacing.add(framespacingField, c);
        // Frame spacing shares the named-space tooltip with column spacing because both accept
        // named spaces.
        framespacingField.setToolTipText(wrapHTML(unitToolTip2));

        c.insets = new Insets(4, 6, 4, 4);
        c.gridy++;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;       
        c.fill = GridBagConstraints.HORIZONTAL;   
        c.gridwidth = 4;
        spacing.add(width, c);
        
        c.insets = new Insets(4, 6, 4, 4);
        c.gridy++;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;        
        c.fill = GridBagConstraints.HORIZONTAL;   
        c.gridwidth = 4;
        spacing.add(minspacing, c);    
    }

    /**
     * Places OK, Apply and Cancel as one-cell items, then the help button. Help uses REMAINDER
     * with weightx 1 and an EAST anchor, so its cell absorbs the spare width and pushes it to the
     * right edge.
     */
    private void makeButtonPanel(Color bg)
    {
        buttonPanel.setLayout(new GridBagLayout());
        c.insets = new Insets(4, 4, 4, 4);
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(okButton, c);
        buttonPanel.add(applyButton, c);
        buttonPanel.add(cancelButton, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        buttonPanel.add(helpButton, c);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure. On failure it selects the
     * offending text, records it in invalidInput, shows an alert naming the field and returns
     * false. Row and column alignment are checked in every mode; the spacing and size fields only
     * in whole-table mode.
     */
    protected boolean validateProperties()
    {
        // Tokens are compared in lower case, so "Top Center" passes, but the alignment field's own
        // text is not rewritten.
        String value = rowalignField.getText().toLowerCase();
        StringTokenizer st = new StringTokenizer(value);
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            // Each space-separated token must be one of the five row keywords or INHERITED. For
            // example, "top middle" fails on the second token.
            if ( !temp.equals("top") 
                    && !temp.equals("bottom")
                    && !temp.equals("center")                     
                    && !temp.equals("baseline")
                    && !temp.equals("axis") 
                    && !temp.equals(INHERITED))
            {
                rowalignField.selectAll();
                invalidInput = rowalignField;
                showAlertMessage(Messages.getString("row alignment")); //$NON-NLS-1$
                return false;
            }
        }

        value = columnalignField.getText().toLowerCase();
        st = new StringTokenizer(value);
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            if ( !temp.equals("left") 
                    && !temp.equals("center")
                    && !temp.equals("right") 
                    && !temp.equals(INHERITED))
            {
                columnalignField.selectAll();
                invalidInput = columnalignField;
                showAlertMessage(Messages.getString("column alignment")); //$NON-NLS-1$
                return false;
            }
        }

        // validate values for all items if whole table
        if (! wholeTable)
        {
            // A row or cell shows only the two alignment fields, so nothing else is checked.
            return true;
        }

        // The text is normalized and written back into the field before its tokens are checked.
        // The user therefore sees the normalized text even when the check then fails.
        value = BoxUtilities.fixNumbersWithUnitList(rowspacingField.getText().toLowerCase(), (short) 32);
        rowspacingField.setText(value);
        st = new StringTokenizer(value);
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            // Row spacing tokens must be numbers with units. Named spaces fail here, unlike in the
            // column and frame spacing checks.
            if (!BoxUtilities.isNumberWithUnit(temp))
            {
                rowspacingField.selectAll();
                invalidInput = rowspacingField;
                showAlertMessage(Messages.getString("row spacing")); //$NON-NLS-1$
                return false;
            }
        }

        value = BoxUtilities.fixNumbersWithUnitList(columnspacingField.getText().toLowerCase(), (short) 33);
        columnspacingField.setText(value);     
        st = new StringTokenizer(value);
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            // Column spacing tokens may be numbers with units or named spaces.
            if (!BoxUtilities.isNumberWithUnit(temp) && !BoxUtilities.isNamedSpace(temp))          

            {
                columnspacingField.selectAll();
                invalidInput = columnspacingField;
                showAlertMessage(Messages.getString("column spacing")); //$NON-NLS-1$
                return false;
            }
        }


        value = BoxUtilities.fixNumbersWithUnitList(framespacingField.getText().toLowerCase(), (short) 37);
        framespacingField.setText(value);
        st = new StringTokenizer(value);
        // Frame spacing needs exactly two tokens before each is checked. "0.4em 0.5ex" passes,
        // while "0.4em" alone fails.
        if (st.countTokens() != 2)
        {
            framespacingField.selectAll();
            invalidInput = framespacingField;
            showAlertMessage(Messages.getString("frame spacing")); //$NON-NLS-1$
            return false;
        }
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            if ( !BoxUtilities.isNumberWithUnit(temp) && !BoxUtilities.isNamedSpace(temp))
            {
                framespacingField.selectAll();
                invalidInput = framespacingField;
                showAlertMessage(Messages.getString("frame spacing")); //$NON-NLS-1$
                return false;
            }
        }


        // check minimum label spacing which can be a number with unit or a named space
        String tempVal = minspacing.getValue();
        // Minimum label spacing is checked as one whole value, not token by token. The normalized
        // value is written back through setValueFromString, which splits it into number and unit
        // again.
        value = BoxUtilities.fixNumbersWithUnitList(tempVal.toLowerCase(), (short) 78);
        minspacing.setValueFromString(value);
        if (!BoxUtilities.isNumberWithUnit(value) && !BoxUtilities.isNamedSpace(value))
        {
            invalidInput = minspacing.getTextField();
            invalidInput.selectAll();
            showAlertMessage(Messages.getString("minimum label spacing")); //$NON-NLS-1$
            return false;
        }

        // check table width which can be a number with unit, a named space or auto.
        tempVal = width.getValue();
        value = BoxUtilities.fixNumbersWithUnitList(tempVal.toLowerCase(), (short) 14);
        width.setValueFromString(value);
        // Table width additionally accepts the literal "auto", which is what getValue returns
        // while the width panel's preset radio is selected.
        if (!BoxUtilities.isNumberWithUnit(value) && !BoxUtilities.isNamedSpace(value) && !"auto".equals(value))
        {
            invalidInput = width.getTextField();
            invalidInput.selectAll();
            showAlertMessage(Messages.getString("table width")); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * Swing treats tooltip text that starts with html as HTML, which is why the tooltip strings
     * can use formatting tags.
     */
    private String wrapHTML(String s)
    {
        return "<html><body>" + s + "</body></html>"; //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /**
     * 
     * @param obj combo object list, if obj == null then automatic keyword is assumed
     * @param label title name for border
     * @param itemListener itemListener implementation
     * @param keyListener keyListener implementation
     */
    private class NumberUnitPanel extends JPanel implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * The two radio buttons form one ButtonGroup. Whichever is selected decides whether
         * getValue reads the preset side or the number and unit. Neither is selected until a
         * click, including a doClick from setValueFromString.
         */
        private JRadioButton comboRB = new JRadioButton("");
        private JRadioButton textFieldRB = new JRadioButton("");

        /**
         * Number entry. The document filter installed in the constructor only admits text that
         * starts with a digit, a minus sign or a dot.
         */
        private JTextField valueField = new JTextField(10);
        private Object[] obj;
        /**
         * The preset list. setValueFromString and setValue use it to recognize a whole string as a
         * preset.
         */
        private Vector<Object> valueV;
        private JComboBox valueCombo;
        private JLabel valueLabel;
        private Vector<String> unitsV;
        /**
         * table maps each displayed, localized unit name to its identifier, and reverseTable maps
         * back. Being TreeMaps, they list the unit combo in the natural String order of the
         * displayed names.
         */
        private SortedMap<String,String> table, reverseTable;
        private JComboBox unit;
        /**
         * The attribute key passed to BoxUtilities.getDefaultUnit when the number side is chosen.
         */
        private short attribute; 

        /**
         * Builds the preset row, the number and unit row, and the unit lookup tables. It forwards
         * the panel's item and key events to the given listeners so the dialog sees every change.
         */
        public NumberUnitPanel(Object[] obj, String label, ItemListener itemListener, KeyListener keyListener, short attribute)
        {
            super(new GridBagLayout());        

            this.attribute = attribute;            

            setBorder(BorderFactory.createTitledBorder(BorderFactory
                    .createEtchedBorder(), label));


            // A null preset list falls back to a single AUTOMATIC preset.
            if (obj != null)
            {
                this.obj = obj;
            }
            else
            {
                this.obj = new Object[]{AttributeConstants.AUTOMATIC};
            }

            table = new TreeMap<String,String>();
            // The identity entry lets getValue omit the unit when "none" is chosen; setUnit also
            // falls back to it.
            table.put("none", "none");
            table.put(Messages.getString("em"), "em"); //$NON-NLS-1$
            table.put(Messages.getString("ex"), "ex"); //$NON-NLS-1$
            table.put(Messages.getString("pixels"), "px"); //$NON-NLS-1$
            table.put(Messages.getString("inches"), "in"); //$NON-NLS-1$
            table.put(Messages.getString("centimeters"), "cm"); //$NON-NLS-1$
            table.put(Messages.getString("millimeters"), "mm"); //$NON-NLS-1$
            table.put(Messages.getString("points"), "pt"); //$NON-NLS-1$
            table.put(Messages.getString("picas"), "pc"); //$NON-NLS-1$
            table.put(Messages.getString("percentage"), "%"); //$NON-NLS-1$


            // build reverse table
            reverseTable = new TreeMap<String,String>();
            // The reverse map lets setUnit turn a stored identifier such as "px" back into the
            // displayed name the combo holds.
            for (Map.Entry<String,String> e : table.entrySet())
            {
                reverseTable.put(e.getValue(), e.getKey());                             
            }

            unitsV = new Vector<String>(table.keySet());
            unit = new JComboBox(unitsV);            

            valueV = new Vector<Object>(Arrays.asList(this.obj));

            // With one preset, a label replaces the combo and valueCombo stays null; every later
            // use of valueCombo checks for null. The preset is cast to String, so it must be one.
            if (valueV.size() == 1)
            {
                valueLabel = new JLabel((String) valueV.get(0));
            }
            else
            {
                valueCombo = new JComboBox(valueV);
            }

            // Forwarding these events lets the dialog react to unit, preset and radio changes as
            // edits.
            unit.addItemListener(itemListener);
            if (valueCombo != null) valueCombo.addItemListener(itemListener);
            unit.addKeyListener(keyListener);
            valueField.addKeyListener(keyListener);
            comboRB.addItemListener(itemListener);
            textFieldRB.addItemListener(itemListener);

            if (valueCombo != null)
            {
                // Selects the combo editor's text whenever it gains focus.
                valueCombo.getEditor().getEditorComponent().addFocusListener(new FocusAdapter()
                {
                    @Override
                    public void focusGained(FocusEvent e)
                    {
                        valueCombo.getEditor().selectAll();
                    }
                });
            }
            // Shows all units in the drop-down without a scroll bar.
            unit.setMaximumRowCount(unit.getItemCount());
            

            // accept only input starting with a digit, minus sign or dot
            PlainDocument pd = (PlainDocument) valueField.getDocument(); 
            // Each inserted or replacing string is judged only by its first character. Typing "e"
            // on its own is dropped, while "5" or a pasted "3em" is accepted whole.
            pd.setDocumentFilter(new DocumentFilter() 
            {
                @Override
                public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,
                        AttributeSet attr) throws BadLocationException
                {

                    if( string != null && string.length() > 0 
                            && (
                                    (Character.isDigit(string.charAt(0)) 
                                            || (string.charAt(0) == '-') 
                                            || (string.charAt(0) == '.')
                                    )
                            ))
                    {
                        
                        super.insertString(fb, offset, string.toUpperCase(), attr);
                        
                    }
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string,
                        AttributeSet attr) throws BadLocationException                        
                {
                    if( string != null && string.length() > 0 
                            && ( (Character.isDigit(string.charAt(0)) 
                                    || (string.charAt(0) == '-') 
                                    || (string.charAt(0) == '.')) 
                            ))
                    {
                        super.replace(fb, offset, length, string, attr);
                    }
                }
            });

            // A local constraints object shadows the dialog's shared c, so laying out this panel
            // does not disturb the dialog's layout state.
            GridBagConstraints c = new GridBagConstraints();        
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(4, 0, 4, 0);
            c.weightx = 0.0;
            c.gridheight = 1;
            c.gridwidth = -1;
            add(comboRB);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 4, 4, 4);
            c.weightx = 1.0;
            c.gridwidth = GridBagConstraints.REMAINDER;

            // The preset row shows either the single-preset label or the preset combo.
            if (valueCombo == null)
            {
                add(valueLabel, c);
            }
            else
            {
                add(valueCombo, c);
            }

            c.insets = new Insets(4, 0, 4, 0);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 0.0;
            c.gridheight = GridBagConstraints.RELATIVE;
            add(textFieldRB);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 4, 4, 4);
            c.weightx = 1.0;
            c.gridwidth = -1;

            add(valueField, c);

            c.insets = new Insets(4, 4, 4, 4);
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(unit, c);

            // Grouping makes the two radio buttons mutually exclusive.
            ButtonGroup bg = new ButtonGroup();
            bg.add(comboRB);
            bg.add(textFieldRB);

            // The panel listens to its own radio buttons so it can enable the widgets that belong
            // to the chosen side.
            comboRB.addActionListener(this);
            textFieldRB.addActionListener(this);   
        }

        /**
         * Returns the preset when the preset radio is selected: "auto" for a single-preset panel,
         * otherwise the combo item. Otherwise it returns the typed number plus the unit
         * identifier. For example, "2" with pixels gives "2px", and "2" with none gives "2". It
         * returns null when neither radio button is selected.
         */
        public String getValue()
        {
            String s = null;

            if (comboRB.isSelected())
            {
                if (valueCombo == null)   // use default
                {
                    s = "auto";
                }
                else
                {
                    s = (String) valueCombo.getSelectedItem();
                }
            }
            else if (textFieldRB.isSelected())
            {
                s = valueField.getText();

                // append the unit unless none is selected
                s = s + ("none".equals(getUnit()) ? "" : getUnit());

            }

            return s;
        }

        /**
         * Splits a stored value into number and unit, or recognizes it as a preset. For "0.8em",
         * the last digit is found at index 1, giving number "0.8" and unit "em". An empty string
         * selects the preset side and the unit none.
         */
        public void setValueFromString(String s)
        {
            if ( s.length() >  0)
            {
                String number = "";
                String unit = "";
                int i;
                // Scans backward for the last digit, stopping at index 0 even if that character is
                // not a digit.
                for (i = s.length() - 1; i > 0 && !Character.isDigit(s.charAt(i)); i--)
                {
                }

                // even is not digit this can be a valid member of the combo list
                if (valueV.contains(s))
                {
                    // doClick fires actionPerformed, which enables the preset widgets and disables
                    // the number side.
                    comboRB.doClick();
                    if (valueCombo != null)
                    {
                        valueCombo.setSelectedItem(s);
                    }
                    return;
                }


                // Only reached with the scan stopped at index 0, so a non-digit there means no
                // digit at all. The whole string is then treated as a unit, and setUnit falls back
                // to none if it is unknown.
                if (!Character.isDigit(s.charAt(i)))
                {
                    number = "";
                    unit = s;                             
                }
                else
                {                 
                    number = s.substring(0, i + 1);                
                    unit = s.substring(i + 1);
                }
                // The order matters. setValue may click the number radio, whose action selects the
                // attribute's default unit, and setUnit then overrides that with the parsed unit.
                setValue(number);                 
                setUnit(unit);

            }
            else // no value 
            {               
                setValue(null);
                setUnit(null);
            }           
        }

        /**
         * A null or empty value, or one found in the presets, selects the preset side. A preset
         * equal to AUTOMATIC, ignoring case, is not pushed into the combo. Any other value selects
         * the number side and is placed in the text field.
         */
        private void setValue(Object obj)
        {           
            String val = (String) obj; 
            if ((obj != null) && (!obj.equals("")))
            {
                if (valueV.contains(obj))
                {
                    comboRB.doClick();
                    if((valueCombo != null) && (!val.equalsIgnoreCase(AttributeConstants.AUTOMATIC)))
                    {
                        valueCombo.setSelectedItem(obj);
                    }
                }             
                else
                {
                    textFieldRB.doClick();
                    valueField.setText((String) obj);
                }
            }
            else
            {
                comboRB.doClick();
            }              
        }
        /**
         * Translates the displayed unit name back to its identifier; it returns null if the
         * selection is not a key of table.
         */
        private String getUnit()
        {
            Object o = unit.getSelectedItem();
            return (String) table.get(o);
        }

        /**
         * Selects the displayed name for a unit identifier, such as "em". A null, empty or unknown
         * identifier selects "none".
         */
        private void setUnit(Object obj)
        {
            if ((obj != null) && (!obj.equals("")) && 
                    (((String)reverseTable.get(obj)) != null))
            {
                unit.setSelectedItem(reverseTable.get(obj));
            }
            else 
            {
                unit.setSelectedItem("none");
            }
        }

        /**
         * Dims or restores the border title and the radio buttons. When enabling, the unit combo
         * and text field follow the number radio and the preset combo follows the preset radio, so
         * the unchosen side stays grey.
         */
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            if (enabled)
            {
                ((TitledBorder) getBorder()).setTitleColor(Color.BLACK);
            }
            else
            {
                ((TitledBorder) getBorder()).setTitleColor(getBackground()
                        .darker());
            }

            comboRB.setEnabled(enabled);
            textFieldRB.setEnabled(enabled);

            if (enabled)
            {
                unit.setEnabled(textFieldRB.isSelected());
                valueField.setEnabled(textFieldRB.isSelected());

                if (valueLabel != null)
                {
                    valueLabel.setEnabled(true);
                }

                if (valueCombo != null)
                {
                    valueCombo.setEnabled(comboRB.isSelected());
                }
            }
            else
            {
                unit.setEnabled(false);
                valueField.setEnabled(false);

                if (valueLabel != null)
                {
                    valueLabel.setEnabled(false);
                }

                if (valueCombo != null)
                {
                    valueCombo.setEnabled(false);
                }
            }
        }

        /**
         * Enables the widgets of the chosen side and disables the other. Choosing the number side
         * resets the unit to the default for this panel's attribute, replacing any unit chosen
         * before.
         */
        public void actionPerformed(ActionEvent e)
        {            
            if (e.getSource() == comboRB)
            {
                unit.setEnabled(false);
                if (valueCombo != null)
                {
                    valueCombo.setEnabled(true);
                }

                if (valueLabel != null)
                {
                    valueLabel.setEnabled(true);
                }
                valueField.setEnabled(false);
            }
            else if (e.getSource() == textFieldRB)
            {
                // get default unit  
                unit.setEnabled(true);   
                String u;
                u = BoxUtilities.getDefaultUnit(attribute, true);                
                unit.setSelectedItem(u);

                if (valueCombo != null)
                {
                    valueCombo.setEnabled(false);
                }
                valueField.setEnabled(true);
            }
        }

        /**
         * validateProperties uses this to select the text of an invalid width or minimum spacing
         * and to record it as the invalid input.
         */
        public JTextField getTextField()
        {
            return valueField;
        }
    }
}
