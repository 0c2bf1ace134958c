package welmefen.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import welmefen.app.DEquation;
import welmefen.app.DEquationFactory;
import welmefen.app.EEquation;
import welmefen.app.EquationException;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.EntityNames;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MI;
import welmefen.schema.MO;
import welmefen.util.BoxUtilities;
import welmefen.util.CharFilter;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/*
 The InsertSymbolDialog provides a choice of inserting a symbol by 
 Name or Unicode value.
 */
public class InsertSymbolDialog extends JDialog implements ActionListener,
        ChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Dialog has tabbed pane with the choice of inserting by name or by unicode
     * value.
     */
    private JTabbedPane tabbed_pane =
            new JTabbedPane(JTabbedPane.TOP,
                    JTabbedPane.SCROLL_TAB_LAYOUT);

    /* Fields for Unicode insertion */
    // type of unicode value, hex or dec
    private String unicodeType = "hex";
    // is the Unicode tab currently in focus?
    private boolean unicodeFlag = false;
    // official name for the selected character
    private String officialName = null;
    // name that has been selected from the combo box
    private String selectedName = null;
    /**
     * Hex digits of the current character, null when no character is set.
     */
    private String uniHex = null;
    private int uniDec = 0;
    /* Current character selected */
    private char currChar = ' ';

    /* Tab for inserting physical name */
    private JPanel combo_panel = new JPanel();
    private JLabel combo_label =
            new JLabel(Messages.getString("Character Name:")); //$NON-NLS-1$
    private JComboBox name_combo = new JComboBox();

    /* Tab for inserting unicode */
    private JPanel unicode_panel = new JPanel();
    private JLabel insert_label1 =
            new JLabel(Messages.getString("Code Point:")); //$NON-NLS-1$
    private JTextField insert_text = new JTextField(4);
    private JRadioButton hex_choice = new JRadioButton(
    		Messages.getString("hex"), true); //$NON-NLS-1$
    private JRadioButton dec_choice = new JRadioButton(
    		Messages.getString("dec")); //$NON-NLS-1$
    private ButtonGroup unicode_group = new ButtonGroup();

    /* Preview Pane */
    private JPanel preview_panel = new JPanel();
    private PreviewPane previewPane = new PreviewPane();
    /**
     * Preview equation read by PreviewPane; null until a symbol has been painted and again after
     * cleanup.
     */
    DEquation deq;
    private String INVALIDCHAR = Messages.getString("Invalid Character"); //$NON-NLS-1$
    private String OFFICIAL = Messages.getString("Preferred Name:"); //$NON-NLS-1$
    private String DSINAME = Messages.getString("Nonstandard Name:"); //$NON-NLS-1$
    private String NOMATHNAME = Messages.getString("No MathML Name"); //$NON-NLS-1$
    private JLabel message_label1 = new JLabel(OFFICIAL);
    private JLabel message_label2 = new JLabel();

    /* Buttons */
    private JPanel button_panel = new JPanel();
    private JButton ok = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
    private JButton cancel = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
    private JButton preview = new FixedSizeButton(
    		Messages.getString("Preview")); //$NON-NLS-1$
    private JButton help = new FixedSizeButton(Messages.getString("Help")); //$NON-NLS-1$

    // current equation editor
    private StyleEditorPanel editorPanel;

    // default component to give focus to when window opens
    private JComponent firstFocusable = name_combo;

    /**
     * Modal dialog owned by a Frame; the second constructor accepts a Dialog owner.
     */
    public InsertSymbolDialog(StyleEditorPanel ep, Frame owner) {
        super(owner, Messages.getString("Insert Symbol"), true); //$NON-NLS-1$
        editorPanel = ep;

        initUI();
    }

    public InsertSymbolDialog(StyleEditorPanel ep, Dialog owner) {
        super(owner, Messages.getString("Insert Symbol"), true); //$NON-NLS-1$
        editorPanel = ep;

        initUI();
    }

    private void initUI() {
        this.setFont(UIConstants.DIALOG_FONT);
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // combo_panel: Tab spanning Combo box menu
        combo_panel.setLayout(new GridBagLayout());
        name_combo.setKeySelectionManager(new NameSelectionManager());
        addNames(name_combo);
        c.insets = new Insets(1, 5, 1, 5);
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        combo_label.setFont(UIConstants.DIALOG_FONT);
        combo_panel.add(combo_label, c);

        c.insets = new Insets(5, 8, 3, 5);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        combo_panel.add(name_combo, c);
        name_combo.addActionListener(this);
        tabbed_pane.addTab(Messages.getString("Name"), combo_panel); //$NON-NLS-1$

        // unicode_panel: Tab with input field to enter hex or dec
        unicode_panel.setLayout(new GridBagLayout());
        c.insets = new Insets(1, 5, 1, 5);
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        insert_label1.setFont(UIConstants.DIALOG_FONT);
        unicode_panel.add(insert_label1, c);

        c.insets = new Insets(1, 8, 1, 5);
        unicode_group.add(hex_choice);
        unicode_group.add(dec_choice);
        // RELATIVE followed by REMAINDER puts the hex and dec buttons on one row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        unicode_panel.add(hex_choice, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        unicode_panel.add(dec_choice, c);
        hex_choice.addActionListener(this);
        dec_choice.addActionListener(this);

        c.insets = new Insets(1, 8, 3, 5);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        unicode_panel.add(insert_text, c);
        insert_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        insert_text.addActionListener(this);
        c.insets = new Insets(0, 3, 8, 3);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.VERTICAL;
        unicode_panel.add(preview, c);
        tabbed_pane.addTab(Messages.getString("Unicode"), unicode_panel); //$NON-NLS-1$
        tabbed_pane.addChangeListener(this);

        // button_panel: Ok, Cancel and Help buttons
        button_panel.setLayout(new GridBagLayout());
        c.insets = new Insets(0, 0, 0, 3);
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;
        button_panel.add(ok, c);
        c.insets = new Insets(0, 3, 0, 3);
        button_panel.add(cancel, c);
        c.insets = new Insets(0, 3, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.EAST;
        button_panel.add(help, c);

        // tabbed_pane: provide a choice for Name or Unicode value
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.RELATIVE;
        contentpane.add(tabbed_pane, c);

        // preview panel
        preview_panel.setLayout(new GridBagLayout());
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.insets = new Insets(0, 0, 5, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        preview_panel.add(previewPane, c);

        c.insets = new Insets(8, 3, 0, 5);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
		message_label1.setFont(new Font("Helvetica", Font.PLAIN, 10)); //$NON-NLS-1$
        message_label1.setForeground(Color.GRAY);
        message_label2.setFont(UIConstants.DIALOG_FONT);
        message_label2.setForeground(Color.GRAY);
        preview_panel.add(message_label1, c);
        c.insets = new Insets(0, 5, 8, 5);
        preview_panel.add(message_label2, c);

        // preview_panel: shows preview of the equation to be inserted
        c.insets = new Insets(20, 10, 3, 10);
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentpane.add(preview_panel, c);

        // button_panel: placed below the tabbed pane
        c.insets = new Insets(5, 8, 5, 8);
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        // An explicit row 1 places the buttons under the tabs; the tabs and preview share row 0.
        c.gridx = 0;
        c.gridy = 1;
        contentpane.add(button_panel, c);

        // The dialog is packed first, so the fixed size is the packed size.
        pack();
        this.setResizable(false);
        ok.addActionListener(this);
		cancel.addActionListener(this);
		preview.addActionListener(this);
		help.addActionListener(this);

		// Enter on a focused button runs the same handler as a click.
		ok.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okButtonClicked();
				}
			}
		});

		cancel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					cancelButtonClicked();
				}
			}
		});

		preview.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					previewButtonClicked();
				}
			}
		});

		help.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					helpButtonClicked();
				}
		    }
		});

		this.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			cancelButtonClicked();
		    }

		    // Runs each time the dialog is shown, so the preview and labels match the combo's
		    // current entry.
		    public void windowActivated(WindowEvent e) {
			renewFocus();
			// Change preview when tab selected is 'Name'.
			if (!unicodeFlag) {
			    nameSelected();
			    if (officialName != null) {
				message_label1.setText(OFFICIAL);
				message_label2.setText(officialName);
			    }
			}
		    }
		});

        // Closing the window goes through windowClosing, so the dialog is only hidden and its
        // state is reset the same way as Cancel.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == ok) {
            okButtonClicked();
        } else if (source == cancel) {
            cancelButtonClicked();
        } else if (source == help) {
            helpButtonClicked();
        } else if (source == preview || source == insert_text) {
            previewButtonClicked();
        } else if (source == name_combo) {
            nameSelected();
        } else if (source == hex_choice) {
            unicodeType = "hex";
            // Switching base rewrites the field from the stored character, so digits typed but not
            // previewed are discarded.
            insert_text.setText(uniHex);
        } else if (source == dec_choice) {
            unicodeType = "dec";
            insert_text.setText(String.valueOf(uniDec));
        }
    }

    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if (source instanceof JTabbedPane) {
        	JTabbedPane tabPane = (JTabbedPane) source;
        	Component selected = tabPane.getSelectedComponent();
        	if (selected == unicode_panel) {
        		firstFocusable = insert_text;
        		renewFocus();
				unicodeFlag = true;
				// The field shows the current character in the chosen base. After a reset the dec
				// view shows "0".
				if (unicodeType.equalsIgnoreCase("hex")) {
					insert_text.setText(uniHex);
				} else if (unicodeType.equalsIgnoreCase("dec")) {
					insert_text.setText(String.valueOf(uniDec));
				}
				insert_text.selectAll();
            } else {
            	firstFocusable = name_combo;
            	renewFocus();
            	unicodeFlag = false;
            	// Restore the name of the character last chosen on either tab. A character reached
            	// only by code point shows its preferred name here.
            	if (selectedName != null) {
            		name_combo.setSelectedItem(selectedName);
            	} else {
            		name_combo.setSelectedItem(officialName);
            	}
            }
    	}
    }

    /**
     * The OK button is clicked. Inserts the chosen character as an MO or MI
     * box, or as a combining character.
     */
    void okButtonClicked() {
        String code = "";
        char symbol;

        // clicked ok for unicode field
        if (unicodeFlag) {
            code = insert_text.getText();
            // Only input longer than one character is formatted as a code point. A single typed
            // character goes to the lookup as it is.
            if (code.length() > 1) {
                code = formatUnicode(code);
                code = CharFilter.filterEntityIn(code);
            }
        } else { // clicked ok for name combo box
            String selection = (String) name_combo.getSelectedItem();
            if (selection.equalsIgnoreCase(NOMATHNAME)) {
                // user selected the message indicating not all unicode values
                // have MathMl entity names
                // need the code to be '#xhhhh' to insert as raw unicode
                code = "#x" + uniHex;
                code = CharFilter.filterEntityIn(code);
            } else {
                // need to remove ampersand for the lookup
                code = CharFilter.filterEntityIn(selection);
            }
        }

        symbol = EntityNames.get(code);
        // The formats are set before the validity check so that an invalid symbol still reaches
        // currChar, which makes the preview draw the red cross.
        setCharFormats(symbol, code);

        // bad character
        if (symbol == '\ufffd') {
            message_label1.setText(INVALIDCHAR);
            message_label2.setText(" ");
            previewPane.repaint();
        } else {// good character
            // need to add the ampersand back to the code so it is inserted
            // correctly with html code
            if (code.length() > 1) {
                code = "&" + code + ";";
            }

            // insert character
            EEquation eq = (EEquation) editorPanel.getMathMLDocument();
            Box box = null;
            // Combining characters go straight to the editor and never get an MI or MO box of
            // their own.
            if (BoxUtilities.isCombining(symbol)) {
                editorPanel.insertCombining(code);
            } else {
                // Check if character is an operator
                boolean isop = OperatorDictionary.isOperator(symbol + "");
                if (isop && symbol != '\u03c3') {   // lower case sigma requires MI
                    box = new MO(eq);
                } else {
                    box = new MI(eq);
                }

                // insert text of MI or MO box. This inserts the text for display.
                box.addData(code);
                // insert MO or MI box into the equation; this inserts the actual
                // MathML data
                editorPanel.insertBoxFromToolbar(box);
            }
            cleanup();
        }
    }

    private void cleanup() {
        insert_text.setText("");
        // If the Unicode tab is showing, this switch fires stateChanged, which clears unicodeFlag
        // and moves the combo selection before the reset below.
        tabbed_pane.setSelectedIndex(0);
        name_combo.setSelectedIndex(0);
        // Reset the formats last. Selecting index 0 above can fire the combo's action listener,
        // which reruns nameSelected and fills these fields again.
        resetCharFormats();
        deq = null;
        this.setVisible(false);
    }

    void nameSelected() {
        String code = (String) name_combo.getSelectedItem();
        // Single-character strings are ASCII symbols or letters used as their own key.
        char symbol = ' ';

        // a valid symbol and not a warning message
        if (code != null && !code.equalsIgnoreCase(NOMATHNAME)) {
            // input string is a symbol, eg + or =, or is a word
            if (code.length() == 1) {
                // Single-character entries in the name list, e.g. "+", are used directly rather
                // than looked up.
                symbol = code.charAt(0);
            } else {
                // need to remove ampersand for the lookup
                symbol = EntityNames.get(CharFilter.filterEntityIn(code));
            }

            setCharFormats(symbol, code);

            // bad character
            if (symbol == '\ufffd') {
                message_label1.setText(INVALIDCHAR);
                message_label2.setText(" ");
                previewPane.repaint();
            } else {// good character
                paintSymbol(symbol);
                name_combo.requestFocusInWindow();
                // character has a preferred name, then use it
                if (officialName != null) {
                    message_label1.setText(OFFICIAL);
                    message_label2.setText(officialName);
                } else {
                    // otherwise show the selected nonstandard name
                    message_label1.setText(DSINAME);
                    message_label2.setText(selectedName);
                }
            }
        } else {
            // no usable name selected, show the "no MathML name" entry
            name_combo.setSelectedItem(NOMATHNAME);
        }
    }

    void cancelButtonClicked() {
        cleanup();
    }

    void previewButtonClicked() {
        String code = insert_text.getText();
        char symbol = ' ';

        // input is a symbol, eg "a" or "9"
        if (code.length() == 1) {
            symbol = code.charAt(0);
        } else {
            code = formatUnicode(code);
            symbol = EntityNames.get(CharFilter.filterEntityIn(code));
        }

        // A null name means that going back to the Name tab selects officialName, not an earlier
        // combo choice.
        setCharFormats(symbol, null);

        // bad character
        if (symbol == '\ufffd') {
            message_label1.setText(INVALIDCHAR);
            message_label2.setText(" ");
            previewPane.repaint();
        } else {// good character
            if (officialName != null) {
                message_label1.setText(OFFICIAL);
                message_label2.setText(officialName);
            } else {
                message_label1.setText(NOMATHNAME);
                message_label2.setText(" ");
            }
            paintSymbol(symbol);
            firstFocusable = insert_text;
            renewFocus();
        }
    }

    void helpButtonClicked() {
        HelpInfo.launchHelp(this, "O562", "InsertSymbol");
    }

    /**
     * Will return formatted unicode depending on whether dec or hex is needed.
     * Always returns a unicode value preceded with the #
     */
    String formatUnicode(String code) {
        // In dec mode only "#" is added ("963" becomes "#963"). Otherwise "#x" is added ("3c3"
        // becomes "#x3c3"), and the typed digits are also stored in uniHex as a side effect.
        if (unicodeType.equalsIgnoreCase("dec") && !code.startsWith("#")) {
            code = "#" + code;
        } else if (!code.startsWith("#x")) {
            uniHex = code;
            code = "#x" + code;
        }

        return code;
    }

    /**
     * Set the format values for the Unicode value of the character and the
     * official character name.
     */
    void setCharFormats(char c, String selected) {
        selectedName = selected;
        currChar = c;
        // officially defined name for c, null if not defined
        officialName = EntityNames.getPreferredName(c);
        // uniHex must come out as bare hex digits, because uniDec is parsed from it as "0x" +
        // uniHex; for uniHex "03C3", uniDec is 963. A non-hex result makes Integer.decode throw
        // NumberFormatException.
        uniHex =
                CharFilter.filterEntityOut("#" + Integer.toString(c)).substring(
                        2);
        uniDec = Integer.decode("0x" + uniHex).intValue();
    }

    void resetCharFormats() {
        selectedName = null;
        officialName = null;
        currChar = ' ';
        uniDec = 0;
        uniHex = null;
    }

    /**
     * Add the character names to the combo dialog.
     */
    void addNames(JComboBox name_combo) {
        Vector keys = EntityNames.getEntityNames();
        Vector keyStrings = new Vector();
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            keyStrings.add(it.next().toString());
        }

        // Case-insensitive order matches the lower-cased prefix search in NameSelectionManager.
        Collections.sort(keyStrings, String.CASE_INSENSITIVE_ORDER);
        it = keyStrings.iterator();

        // add symbols to combo box
        while (it.hasNext()) {
            name_combo.addItem(it.next());
        }

        // add message that not all unicode values have entity names
        name_combo.addItem(NOMATHNAME);
    }

    void renewFocus() {
        firstFocusable.requestFocusInWindow();
    }

    /**
     * Paint current character/ symbol in preview window
     */
    private void paintSymbol(char symbol) {
        String mml = "";
        // '&' and '<' are escaped because the symbol is spliced into MathML markup. Any other
        // character is inserted raw.
        if (symbol == '&') {
            mml = "<math><mi>&amp;</mi></math>";
        } else if (symbol == '<') {
            mml = "<math><mi>&lt;</mi></math>";
        } else {
            mml = "<math><mi>" + symbol + "</mi></math>";
        }
        try {
            deq =
                    (DEquation) DEquationFactory
                            .instantiateEquationProvider(
                                    mml,
                                    "24",
                                    "white",
                                    "black",
                                    previewPane);
        } catch (EquationException ee) {
            deq = null;
            System.out.println(ee.toString());
        }
        previewPane.repaint();
    }

    /**
     * The preview pane. Draws a red crossed box when symbol is invalid.
     */
    private class PreviewPane extends JComponent {

        private static final long serialVersionUID = 1L;
        static final int INSET = 10;
        static final int WIDTH = 100;
        static final int HEIGHT = 100;

        public PreviewPane() {
            setBackground(Color.white);
        }

        /**
         * Preferred, minimum and maximum sizes are all 100x100; painting uses WIDTH and HEIGHT
         * instead of the actual size.
         */
        public Dimension getPreferredSize() {
            return new Dimension(WIDTH, HEIGHT);
        }

        public Dimension getMinimumSize() {
            return new Dimension(WIDTH, HEIGHT);
        }

        public Dimension getMaximumSize() {
            return new Dimension(WIDTH, HEIGHT);
        }

        protected void paintComponent(Graphics g) {
            // Drawing on a copy leaves the caller's Graphics settings untouched; the copy is
            // disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();

            // clear background
            g2.clearRect(0, 0, getWidth(), getHeight());

            // draw the current mml equation
            if (currChar != '\ufffd') {
                if (deq != null) {
                    Image eqimg = deq.getEquationImage(32, 0, "black", "white",
                            0, false, "center", "center", 3, 0, 0, 0);

                    // resize and paint the image
                    float width = eqimg.getWidth(this);
                    float height = eqimg.getHeight(this);

                    // don't ever enlarge/stretch equation, just shrink
                    float scale =
                            Math.min((WIDTH - 2 * INSET) / width,
                                    (HEIGHT - 2 * INSET) / height);
                    scale = Math.min(scale, 1.f);
                    int finalw = Math.round(width * scale);
                    int finalh = Math.round(height * scale);

                    // paint image
                    g2.drawImage(eqimg, (int) Math
                            .round((WIDTH - finalw) / 2.0),
                            (int) Math.round((HEIGHT - finalh) / 2.0), finalw,
                            finalh, this);
                }
            } else {
                g2.setColor(Color.red);
                g2.drawRect(INSET, INSET, WIDTH - 2 * INSET, HEIGHT - 2 * INSET);
                g2.drawLine(INSET, INSET, WIDTH - INSET, HEIGHT - INSET);
                g2.drawLine(INSET, HEIGHT - INSET, WIDTH - INSET, INSET);
            }

            g2.dispose();
        }
    }

    /**
     * This class manages the keyboard interface for the dialog's combo boxes
     */
    class NameSelectionManager implements JComboBox.KeySelectionManager {
        /**
         * Time the last key was typed
         */
        long lastKeyTime = 0;

        /**
         * The pattern
         */
        String pattern = "";

        /**
         * Given a key and a combo box, returns the index of the selection
         * 
         * @param aKey the key typed
         * @param model the data model for the JComboBox
         * @return an int equal to the selection
         */
        public int selectionForKey(char aKey, ComboBoxModel model) {
            int selIx = -1;
            Object sel = model.getSelectedItem();
            if (sel != null) {
                for (int i = 0; i < model.getSize(); i++) {
                    if (sel.equals(model.getElementAt(i))) {
                        selIx = i;
                        break;
                    }
                }
            }
            long curTime = System.currentTimeMillis();
            // Keys typed less than 400 ms apart extend the prefix. Typing "s" then "i" quickly
            // searches for "si"; a slower second key starts a new prefix "i".
            if (curTime - lastKeyTime < 400) {
                pattern = pattern + ("" + aKey).toLowerCase();
            } else {
                pattern = ("" + aKey).toLowerCase();
            }
            lastKeyTime = curTime;
            // search forward from the current selection, then wrap around
            for (int i = selIx + 1; i < model.getSize(); i++) {

                String s = model.getElementAt(i).toString().toLowerCase();
                if (s.startsWith(pattern)) {
                    return i;
                }
            }
            for (int i = 0; i < selIx; i++) {
                if (model.getElementAt(i) != null) {
                    String s = model.getElementAt(i).toString().toLowerCase();
                    if (s.startsWith(pattern)) {
                        return i;
                    }
                }
            }

            // -1 means no entry starts with the prefix.
            return -1;
        }
    }
}
