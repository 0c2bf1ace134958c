/*
 * Edits the properties of one MAction in a modal Swing dialog whose content pane switches among
 * three cards: one for toggles, one for mouseovers, and one shared by the link, statusline and
 * highlight types. updateProperties sets type from the action's key 46 attribute and calls
 * refreshData. refreshData shows the matching card, follows up to two levels of MAction first
 * children to pick a kind for the shared card, and copies attributes into the text fields.
 * Clicking OK, or pressing Enter on it, runs the apply method for the type, which writes the
 * fields back, hides the dialog and ends any preview. Simulate buttons preview colors by setting
 * keys 80 and 81 on the action's attribute environment and put the cue in the editor's prompt,
 * which document listeners keep current as the user types.
 */
package welmefen.editor;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welmefen.app.EEquation;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.schema.MAction;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

/**
 * ActionPropDialog
 * A widget to edit the action of a complex action attribute environment.
 */

public class ActionPropDialog
	extends PropertiesDialog implements CommandIDConstants {

  private static final long serialVersionUID = 1;

  // Action types.
  private int type = -1;
  /**
   * Values for type, which updateProperties sets from the action's key 46 attribute. The starting
   * -1, also used when no name matches, is in no switch, so refreshData, apply, returnToNormalView
   * and actionPerformed (after its Help check) do nothing for it.
   */
  private static final int TOGGLE = 0;
  private static final int MOUSEOVER = 1;
  private static final int LINK = 2;
  private static final int STATUSLINE = 3;
  private static final int HIGHLIGHT = 4;

  // Action kinds.
  private int kind = -1;
  /**
   * Values for kind, set only by refreshData for the LINK, STATUSLINE and HIGHLIGHT types. Each
   * name lists the outer action first, then its nested children. For example,
   * LINK_STATUSLINE_HIGHLIGHT means myAction is a link, its first child is a statusline, and that
   * child's first child is a highlight. updateLink uses kind to choose which shared fields are
   * enabled, and the apply methods use it to decide which level receives each field.
   */
  private static final int STATUSLINE_HIGHLIGHT_LINK = 0;
  private static final int STATUSLINE_LINK_HIGHLIGHT = 1;
  private static final int STATUSLINE_HIGHLIGHT = 2;
  private static final int STATUSLINE_LINK = 3;
  private static final int STATUSLINE_ONLY = 4;
  private static final int HIGHLIGHT_LINK_STATUSLINE = 5;
  private static final int HIGHLIGHT_STATUSLINE_LINK = 6;
  private static final int HIGHLIGHT_STATUSLINE = 7;
  private static final int HIGHLIGHT_LINK = 8;
  private static final int HIGHLIGHT_ONLY = 9;
  private static final int LINK_HIGHLIGHT_STATUSLINE = 10;
  private static final int LINK_STATUSLINE_HIGHLIGHT = 11;
  private static final int LINK_STATUSLINE = 12;
  private static final int LINK_HIGHLIGHT = 13;
  private static final int LINK_ONLY = 14;

  // Layout manager
  private CardLayout cl = new CardLayout();

  // The underlying action.
  private MAction myAction = null;

  // Levels of nesting for more complex actions.
  private MAction level1 = null;
  /**
   * level1 holds myAction's first child and level2 holds level1's first child, each only when that
   * child is an MAction. refreshData fills them and the apply methods write through them. They are
   * not cleared between actions.
   */
  private MAction level2 = null;

  // The subpanel for editing toggles.
  private JPanel toggle_pane = new JPanel();
  /**
   * The active toggle's label shows ">>>" and the other shows three spaces. Because it starts as
   * spaces rather than empty text, the label already takes room when pack runs, before any marker
   * is shown.
   */
  private JLabel t_active_label1 = new JLabel("   ");
  private JLabel t_active_label2 = new JLabel("   ");
  private JLabel t_cue_label1 = new JLabel(Messages
      .getString("Statusline cue for first expression:"));
  private JLabel t_cue_label2 = new JLabel(Messages
      .getString("Statusline cue for second expression:"));
  /**
   * Both toggle cue fields have a document listener, but textChanged only updates the prompt from
   * the field of the currently active expression.
   */
  private JTextField t_cue_text1 = new JTextField(12);
  private JTextField t_cue_text2 = new JTextField(12);
  private JPanel t_button_panel = new JPanel();
  private JButton t_toggle_button = new FixedSizeButton(Messages
      .getString("Toggle active expression"));
  private JButton t_ok_button = new FixedSizeButton(Messages
      .getString("OK"));
  private JButton t_help_button = new FixedSizeButton(Messages
      .getString("Help"));
  /**
   * These two buttons are put in one ButtonGroup in initToggle, so only one is selected at a time.
   * The first one selected means edit mode is on, and itemStateChanged passes that to the action.
   */
  private JRadioButton t_checkbox1 = new JRadioButton(Messages
      .getString("show both expressions"), true);
  private JRadioButton t_checkbox2 = new JRadioButton(Messages
      .getString("show active expression only"), false);

  // The subpanel for editing mouseovers.
  private JPanel mouseover_pane = new JPanel();
  /**
   * The mouseover card has one cue field and two color fields. Only the cue field gets a document
   * listener, so color edits reach the preview only after the simulate button is pressed again.
   */
  private JLabel m_cue_label = new JLabel(Messages
      .getString("Statusline cue:"));
  private JTextField m_cue_text = new JTextField(12);
  /**
   * The color text is passed unchanged into key 68 on apply and into key 80 while simulating. The
   * dialog does not check its format.
   */
  private JLabel m_color_label = new JLabel(
      Messages.getString("Mouseover foreground highlight color:"));
  private JTextField m_color_text = new JTextField(12);
  private JLabel m_background_label = new JLabel(
      Messages.getString("Mouseover background highlight color:"));
  private JTextField m_background_text = new JTextField(12);
  /**
   * In actionPerformed, any mouseover button other than this one, except Help, counts as the
   * simulate button.
   */
  private JButton m_ok_button = new FixedSizeButton(Messages
      .getString("OK"));
  private JButton m_simulate_button = new FixedSizeButton(Messages
      .getString("Simulate mouseover"));
  private JButton m_help_button = new FixedSizeButton(Messages
      .getString("Help"));
  /**
   * The button panel gets its own GridBagLayout in initMouseover and spans the full width of the
   * card below the fields.
   */
  private JPanel m_button_panel = new JPanel();

  // The subpanel for editing links.
  private JPanel link_pane = new JPanel();
  /**
   * The link card's fields are shared by the LINK, STATUSLINE and HIGHLIGHT types. updateLink
   * enables a field only when the current kind has a level that stores it, so disabled fields are
   * ignored by the apply methods.
   */
  private JLabel l_url_label = new JLabel(Messages.getString("URL:"));
  private JTextField l_url_text = new JTextField(12);
  private JLabel l_cue_label = new JLabel(Messages
      .getString("Statusline cue:"));
  private JTextField l_cue_text = new JTextField(12);
  private JLabel l_color_label = new JLabel(
      Messages.getString("Mouseover foreground highlight color:"));
  private JTextField l_color_text = new JTextField(12);
  private JLabel l_background_label = new JLabel(
      Messages.getString("Mouseover background highlight color:"));
  private JTextField l_background_text = new JTextField(12);
  private JButton l_ok_button = new FixedSizeButton(Messages
      .getString("OK"));
  private JButton l_simulate_button = new FixedSizeButton(Messages
      .getString("Simulate mouseover"));
  private JButton l_help_button = new FixedSizeButton(Messages
      .getString("Help"));
  /**
   * Holds OK, simulate and Help in one row. The same GridBagConstraints object is reused for it,
   * so the gridy left over from the field rows still applies inside this panel.
   */
  private JPanel l_button_panel = new JPanel();

  // True iff the simulate-mouseover state is on.
  private boolean mouseoverSimOn = false;

  //True iff the simulate-link state is on.
  private boolean linkSimOn = false;

  //True iff we're using the old-style syntax for the link action.
  private boolean oldStyle = false;

  /**
   * Both constructors pass the editor panel and owner to PropertiesDialog and build all three
   * cards. No action is loaded until updateProperties is called.
   */
  public ActionPropDialog(StyleEditorPanel editor, Frame owner) {
    super(editor, owner);
    initUI();
  }

  public ActionPropDialog(StyleEditorPanel editor, Dialog owner) {
    super(editor, owner);
    initUI();
  }

  /**
   * All three cards are added before pack. Because CardLayout's preferred size is the largest
   * card's size, the fixed-size dialog can show any card without being resized.
   */
  private void initUI() {
    setModal(true);
    setFont(UIConstants.DIALOG_FONT);
    getContentPane().setLayout(cl);
    initToggle();
    initMouseover();
    initLink();
    pack();
    setResizable(false);
  }

  /**
   * Builds the toggle card in six grid rows: each cue label spans a row, then a ">>>" marker in
   * column 0 with its text field from column 1. Row 4 holds the two radio buttons and row 5 the
   * button panel. It then attaches all listeners.
   */
  private void initToggle() {
    toggle_pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    ButtonGroup group = new ButtonGroup();
    group.add(t_checkbox1);
    group.add(t_checkbox2);

    c.insets = new Insets(1, 5, 1, 5);
    c.weightx = 0.;
    c.weighty = 0.;

    c.gridx = 0;
    c.gridy = 0;
    // The label spans three columns so the marker in the next row can sit alone in column 0 and
    // the text field can start at column 1.
    c.gridwidth = 3;
    c.anchor = GridBagConstraints.WEST;
    toggle_pane.add(t_cue_label1, c);

    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    toggle_pane.add(t_active_label1, c);

    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 3;
    // Only the text fields stretch horizontally; fill is set back to NONE before each label is
    // added.
    c.fill = GridBagConstraints.HORIZONTAL;
    toggle_pane.add(t_cue_text1, c);

    c.fill = GridBagConstraints.NONE;
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 3;
    toggle_pane.add(t_cue_label2, c);

    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 1;
    toggle_pane.add(t_active_label2, c);

    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    toggle_pane.add(t_cue_text2, c);

    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 5, 1, 5);
    c.gridx = 0;
    c.gridy = 4;
    c.anchor = GridBagConstraints.WEST;
    // RELATIVE and REMAINDER, together with the west and east anchors, push the two radio buttons
    // toward opposite ends of row 4.
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    toggle_pane.add(t_checkbox1, c);

    c.gridx = 0;
    c.gridy = 4;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    toggle_pane.add(t_checkbox2, c);

    // c.gridy is not reset here, so all three buttons share one row inside the button panel.
    t_button_panel.setLayout(new GridBagLayout());
    c.insets = new Insets(1, 3, 3, 3);
    c.gridx = 0;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.NONE;
    t_button_panel.add(t_ok_button, c);

    // Pressing Enter on the focused button calls the same handler that a click reaches through
    // actionPerformed. apply then sends the call on by type.
    t_ok_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          apply();
      }
    });

    c.gridx = 1;
    c.gridwidth = GridBagConstraints.RELATIVE;
    t_button_panel.add(t_toggle_button, c);

    // Enter on the toggle button flips the active expression immediately, just as a click does.
    t_toggle_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          simulateToggle();
      }
    });

    c.gridx = 2;
    c.gridwidth = GridBagConstraints.REMAINDER;
    t_button_panel.add(t_help_button, c);

    // All three Help buttons get the command "Help" so actionPerformed can handle them before it
    // looks at type or source.
    t_help_button.setActionCommand("Help");
    t_help_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          helpButtonClicked();
      }
    });

    // A weighty of 1 gives the button panel the spare vertical space, and the SOUTH anchor keeps
    // it at the bottom of the card.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.SOUTH;
    c.insets = new Insets(10, 2, 3, 2);
    c.weightx = 1.;
    c.weighty = 1.;

    c.gridx = 0;
    c.gridy = 5;
    c.gridwidth = 4;
    toggle_pane.add(t_button_panel, c);

    // The card name "toggle" must match the name refreshData passes to cl.show.
    getContentPane().add(toggle_pane, "toggle");
    // A selection change fires both a deselect and a select event. itemStateChanged only reads
    // t_checkbox1, so both events write the same mode.
    t_checkbox1.addItemListener(this);
    t_checkbox2.addItemListener(this);
    // Each listener remembers its own field so textChanged can tell which cue changed.
    t_cue_text1.getDocument().addDocumentListener(
        new MyDocumentListener(t_cue_text1));
    t_cue_text2.getDocument().addDocumentListener(
        new MyDocumentListener(t_cue_text2));
    t_ok_button.addActionListener(this);
    t_toggle_button.addActionListener(this);
    t_help_button.addActionListener(this);
  }

  /**
   * Builds the mouseover card with a cue row, two color rows whose labels span two columns and
   * whose fields sit in column 2, and a button row. It then attaches listeners.
   */
  private void initMouseover() {
    mouseover_pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.insets = new Insets(0, 5, 5, 0);
    c.weightx = 0.;
    c.weighty = 0.;

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    mouseover_pane.add(m_cue_label, c);

    c.insets = new Insets(0, 0, 5, 5);
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    mouseover_pane.add(m_cue_text, c);

    c.insets = new Insets(5, 5, 5, 0);
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    mouseover_pane.add(m_color_label, c);

    c.insets = new Insets(5, 0, 5, 5);
    c.gridx = 2;
    c.gridy = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = GridBagConstraints.REMAINDER;
    mouseover_pane.add(m_color_text, c);

    c.insets = new Insets(5, 5, 5, 0);
    c.gridx = 0;
    c.gridy = 2;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    mouseover_pane.add(m_background_label, c);

    c.insets = new Insets(5, 0, 5, 5);
    c.gridx = 2;
    c.gridy = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = GridBagConstraints.REMAINDER;
    mouseover_pane.add(m_background_text, c);

    m_button_panel.setLayout(new GridBagLayout());
    c.insets = new Insets(5, 0, 0, 5);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    m_button_panel.add(m_ok_button, c);

    m_ok_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          apply();
      }
    });

    c.insets = new Insets(5, 5, 0, 5);
    c.gridx = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.RELATIVE;
    m_button_panel.add(m_simulate_button, c);

    m_simulate_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          simulateMouseover();
      }
    });

    c.insets = new Insets(5, 5, 0, 0);
    c.gridx = 2;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    m_button_panel.add(m_help_button, c);

    m_help_button.setActionCommand("Help");
    m_help_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          helpButtonClicked();
      }
    });

    // A 20-pixel top inset separates the buttons from the fields. A weightx of 1 with horizontal
    // fill stretches the panel across the card.
    c.insets = new Insets(20, 0, 0, 0);
    c.gridx = 0;
    c.gridy = 3;
    c.weightx = 1.;
    c.gridwidth = 3;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    mouseover_pane.add(m_button_panel, c);

    // The card name "mouseover" must match the name refreshData passes to cl.show.
    getContentPane().add(mouseover_pane, "mouseover");
    m_cue_text.getDocument().addDocumentListener(
        new MyDocumentListener(m_cue_text));
    m_ok_button.addActionListener(this);
    m_simulate_button.addActionListener(this);
    m_help_button.addActionListener(this);
  }

  /**
   * Builds the shared card with URL, cue, foreground and background rows above a button row. The
   * same widgets serve all three nested-action types, and updateLink later enables the relevant
   * subset.
   */
  private void initLink() {
    link_pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.insets = new Insets(10, 5, 2, 5);
    c.weightx = 0.;
    c.weighty = 0.;

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    link_pane.add(l_url_label, c);

    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    link_pane.add(l_url_text, c);

    c.insets = new Insets(2, 5, 2, 5);
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    link_pane.add(l_cue_label, c);

    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    link_pane.add(l_cue_text, c);

    c.gridx = 0;
    c.gridy = 2;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    link_pane.add(l_color_label, c);

    c.gridx = 2;
    c.gridy = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    link_pane.add(l_color_text, c);

    c.gridx = 0;
    c.gridy = 3;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    link_pane.add(l_background_label, c);

    c.gridx = 2;
    c.gridy = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    link_pane.add(l_background_text, c);

    // The same constraints object is reused, so the gridy set for the last field row also
    // positions the three buttons in one row.
    l_button_panel.setLayout(new GridBagLayout());
    c.insets = new Insets(1, 5, 5, 5);
    c.gridx = 0;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.NONE;
    l_button_panel.add(l_ok_button, c);

    l_ok_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          apply();
      }
    });

    c.gridx = 1;
    c.gridwidth = GridBagConstraints.RELATIVE;
    l_button_panel.add(l_simulate_button, c);

    l_simulate_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          simulateLink();
      }
    });

    c.gridx = 2;
    c.gridwidth = GridBagConstraints.REMAINDER;
    l_button_panel.add(l_help_button, c);

    l_help_button.setActionCommand("Help");
    l_help_button.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          helpButtonClicked();
      }
    });

    // fill is still HORIZONTAL from the background field above, so the button panel stretches
    // across the card and sits 15 pixels below the fields.
    c.insets = new Insets(15, 0, 0, 0);
    c.weightx = 1.;
    c.gridx = 0;
    c.gridy = 4;
    c.gridwidth = 3;
    c.anchor = GridBagConstraints.SOUTH;
    link_pane.add(l_button_panel, c);

    // The link, statusline and highlight types all show this one card under the name "link".
    getContentPane().add(link_pane, "link");
    l_cue_text.getDocument().addDocumentListener(
        new MyDocumentListener(l_cue_text));
    l_ok_button.addActionListener(this);
    l_simulate_button.addActionListener(this);
    l_help_button.addActionListener(this);
  }

  /**
   * Shows the card for type, sets the title and fields from the action, and sets firstFocusable.
   * For the shared card it also chooses kind and calls updateLink. For the nested types, the kind
   * decides which level each field is read from: the top action, its first child (level1), or that
   * child's first child (level2). It returns at once when no action is loaded.
   */
  public void refreshData() {
    if (myAction == null)
      return;
    Container contentPane = getContentPane();
    String ctext;
    String actionType;
    String actionType2;
    switch (type) {
    case TOGGLE:
      cl.show(contentPane, "toggle");
      setTitle(Messages.getString("Toggle Action Properties"));
      ctext = myAction.getAttributeByKey((short) 70);
      // A null attribute leaves the current text. Equal text is skipped so the field does not get
      // the remove and insert events that would run textChanged.
      if ((ctext != null) && (!ctext.equals(t_cue_text1.getText())))
        t_cue_text1.setText(ctext);
      ctext = myAction
          .getAttributeByKey((short) 71);
      if ((ctext != null) && (!ctext.equals(t_cue_text2.getText())))
        t_cue_text2.setText(ctext);
      // active_toggle 0 marks the first expression, and any other value marks the second. The
      // prompt shows the active expression's cue.
      if (myAction.active_toggle == 0) {
        t_active_label1.setText(">>>");
        t_active_label2.setText("   ");
        editorPanel.setPromptString(Messages
            .getString("toggle statusline cue:")
            + t_cue_text1.getText());
      } else {
        t_active_label1.setText("   ");
        t_active_label2.setText(">>>");
        editorPanel.setPromptString(Messages
            .getString("toggle statusline cue:")
            + t_cue_text2.getText());
      }
      // setSelected fires itemStateChanged only when the selection actually changes. It then
      // writes the same mode back and moves the cursor to the active child.
      if (myAction.getEditMode()) {
        t_checkbox1.setSelected(true);
      } else {
        t_checkbox2.setSelected(true);
      }
      firstFocusable = t_cue_text1;
      break;
    case MOUSEOVER:
      cl.show(contentPane, "mouseover");
      setTitle(Messages.getString("Mouseover Action Properties"));
      m_cue_text.setText(myAction
          .getAttributeByKey((short) 70));
      m_color_text
          .setText(myAction
              .getAttributeByKey((short) 68));
      m_background_text
          .setText(myAction
              .getAttributeByKey((short) 69));
      editorPanel.setPromptString("");
      firstFocusable = m_cue_text;
      break;
    case LINK:
      cl.show(contentPane, "link");
      editorPanel.setPromptString("");
      // oldStyle is reset for every link and set again only by the LINK_ONLY branch below.
      oldStyle = false;
      // A first child that is an MAction means the link wraps nested actions. Key 46 on that
      // child, and on its own first child if it is one, names their types.
      if (myAction.getChild(0) instanceof MAction) {
        setTitle(Messages.getString("Nested Action Properties"));
        level1 = (MAction) myAction.getChild(0);
        actionType = level1.getAttributeByKey((short) 46);
        if (level1.getChild(0) instanceof MAction) {
          level2 = (MAction) level1.getChild(0);
          actionType2 = level2
              .getAttributeByKey((short) 46);
          // Three levels: a link wrapping a statusline that wraps a highlight gives
          // LINK_STATUSLINE_HIGHLIGHT. The URL comes from myAction, the cue from level1 and the
          // colors from level2.
          if (actionType.equals("statusline")
              && actionType2.equals("highlight")) {
            kind = LINK_STATUSLINE_HIGHLIGHT;
            l_url_text.setText(myAction
                .getAttributeByKey((short) 72));
            l_cue_text.setText(level1
                .getAttributeByKey((short) 70));
            l_color_text.setText(level2
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(level2
                    .getAttributeByKey((short) 69));
          } else if (actionType.equals("highlight")
              && actionType2.equals("statusline")) {
            kind = LINK_HIGHLIGHT_STATUSLINE;
            l_url_text.setText(myAction
                .getAttributeByKey((short) 72));
            l_color_text
                .setText(level1
                    .getAttributeByKey((short) 68));
            l_background_text
                .setText(level1
                    .getAttributeByKey((short) 69));
            l_cue_text.setText(level2
                .getAttributeByKey((short) 70));
          }
        } else {
          // Two levels: only the fields the single nested action holds are loaded. The field for
          // the missing level is emptied.
          if (actionType.equals("highlight")) {
            kind = LINK_HIGHLIGHT;
            l_url_text.setText(myAction
                .getAttributeByKey((short) 72));
            l_color_text
                .setText(level1
                    .getAttributeByKey((short) 68));
            l_background_text
                .setText(level1
                    .getAttributeByKey((short) 69));
            l_cue_text.setText("");
          } else if (actionType.equals("statusline")) {
            kind = LINK_STATUSLINE;
            l_url_text.setText(myAction
                .getAttributeByKey((short) 72));
            l_cue_text
                .setText(level1
                    .getAttributeByKey((short) 70));
            l_color_text.setText("");
            l_background_text.setText("");
          }
        }
      } else {
        // A plain link uses getExplicitAttribute, so only values set on the link itself count. For
        // example, if key 68 alone is explicit, oldStyle becomes true, updateLink enables every
        // field, and applyLink writes all four keys back onto myAction.
        kind = LINK_ONLY;
        setTitle(Messages.getString("Link Action Properties"));
        l_url_text.setText(myAction.getAttributeByKey((short) 72));
        if (myAction.getExplicitAttribute((short) 70) != null) {
          oldStyle = true;
          l_cue_text.setText(myAction
              .getExplicitAttribute((short) 70));
        } else
          l_cue_text.setText("");
        if (myAction.getExplicitAttribute((short) 68) != null) {
          oldStyle = true;
          l_color_text
              .setText(myAction
                  .getExplicitAttribute((short) 68));
        } else
          l_color_text.setText("");
        if (myAction.getExplicitAttribute((short) 69) != null) {
          oldStyle = true;
          l_background_text
              .setText(myAction
                  .getExplicitAttribute((short) 69));
        } else
          l_background_text.setText("");
      }
      // Sets the shared card's enabled fields and first focus for the kind chosen above.
      updateLink();
      break;
    case STATUSLINE:
      cl.show(contentPane, "link");
      editorPanel.setPromptString("");
      // Same level walk as for links, but the cue always comes from the top statusline action, and
      // the URL and colors come from the nested levels.
      if (myAction.getChild(0) instanceof MAction) {
        setTitle(Messages.getString("Nested Action Properties"));
        level1 = (MAction) myAction.getChild(0);
        actionType = level1.getAttributeByKey((short) 46);
        if (level1.getChild(0) instanceof MAction) {
          level2 = (MAction) level1.getChild(0);
          actionType2 = level2
              .getAttributeByKey((short) 46);
          if (actionType.equals("highlight") && actionType2.equals("link")) {
            kind = STATUSLINE_HIGHLIGHT_LINK;
            l_cue_text.setText(myAction
                .getAttributeByKey((short) 70));
            l_color_text
                .setText(level1
                    .getAttributeByKey((short) 68));
            l_background_text
                .setText(level1
                    .getAttributeByKey((short) 69));
            l_url_text.setText(level2
                .getAttributeByKey((short) 72));
          } else if (actionType.equals("link")
              && actionType2.equals("highlight")) {
            kind = STATUSLINE_LINK_HIGHLIGHT;
            l_cue_text.setText(myAction
                .getAttributeByKey((short) 70));
            l_url_text.setText(level1
                .getAttributeByKey((short) 72));
            l_color_text.setText(level2
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(level2
                    .getAttributeByKey((short) 69));
          }
        } else {
          if (actionType.equals("link")) {
            kind = STATUSLINE_LINK;
            l_cue_text.setText(myAction
                .getAttributeByKey((short) 70));
            l_url_text.setText(level1
                .getAttributeByKey((short) 72));
            l_color_text.setText("");
            l_background_text.setText("");
          } else if (actionType.equals("highlight")) {
            kind = STATUSLINE_HIGHLIGHT;
            l_cue_text.setText(myAction
                .getAttributeByKey((short) 70));
            l_color_text
                .setText(level1
                    .getAttributeByKey((short) 68));
            l_background_text
                .setText(level1
                    .getAttributeByKey((short) 69));
            l_url_text.setText("");
          }
        }
      } else {
        // A statusline with no nested action has only a cue. The other fields are emptied and
        // updateLink disables them.
        kind = STATUSLINE_ONLY;
        setTitle(Messages.getString("Statusline Action Properties"));
        l_cue_text.setText(myAction
            .getAttributeByKey((short) 70));
        l_url_text.setText("");
        l_color_text.setText("");
        l_background_text.setText("");
      }
      updateLink();
      break;
    case HIGHLIGHT:
      cl.show(contentPane, "link");
      editorPanel.setPromptString("");
      // Same level walk again. The highlight colors always come from myAction, and the URL and cue
      // come from the nested levels.
      if (myAction.getChild(0) instanceof MAction) {
        setTitle(Messages.getString("Nested Action Properties"));
        level1 = (MAction) myAction.getChild(0);
        actionType = level1.getAttributeByKey((short) 46);
        if (level1.getChild(0) instanceof MAction) {
          level2 = (MAction) level1.getChild(0);
          actionType2 = level2
              .getAttributeByKey((short) 46);
          if (actionType.equals("statusline") && actionType2.equals("link")) {
            kind = HIGHLIGHT_STATUSLINE_LINK;
            l_color_text.setText(myAction
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(myAction
                    .getAttributeByKey((short) 69));
            l_cue_text.setText(level1
                .getAttributeByKey((short) 70));
            l_url_text.setText(level2
                .getAttributeByKey((short) 72));
          } else if (actionType.equals("link")
              && actionType2.equals("statusline")) {
            kind = HIGHLIGHT_LINK_STATUSLINE;
            l_color_text.setText(myAction
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(myAction
                    .getAttributeByKey((short) 69));
            l_url_text.setText(level1
                .getAttributeByKey((short) 72));
            l_cue_text.setText(level2
                .getAttributeByKey((short) 70));
          }
        } else {
          if (actionType.equals("link")) {
            kind = HIGHLIGHT_LINK;
            l_color_text.setText(myAction
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(myAction
                    .getAttributeByKey((short) 69));
            l_url_text.setText(level1
                .getAttributeByKey((short) 72));
            l_cue_text.setText("");
          } else if (actionType.equals("statusline")) {
            kind = HIGHLIGHT_STATUSLINE;
            l_color_text.setText(myAction
                .getAttributeByKey((short) 68));
            l_background_text
                .setText(myAction
                    .getAttributeByKey((short) 69));
            l_cue_text.setText(level1
                .getAttributeByKey((short) 70));
            l_url_text.setText("");
          }
        }
      } else {
        kind = HIGHLIGHT_ONLY;
        setTitle(Messages.getString("Highlight Action Properties"));
        l_color_text.setText(myAction
            .getAttributeByKey((short) 68));
        l_background_text
            .setText(myAction
                .getAttributeByKey((short) 69));
        l_cue_text.setText("");
        l_url_text.setText("");
      }
      updateLink();
      break;
    }
  }

  /**
   * Help buttons are recognized by their action command. For every other button, the OK button of
   * the current card applies and any other button simulates. The three types that share the link
   * card use simulateLink.
   */
  public void actionPerformed(ActionEvent e) {
    if (myAction == null)
      return;
    if (e.getActionCommand().equals("Help")) {
      helpButtonClicked();
      return;
    }
    switch (type) {
    case TOGGLE:
      if (e.getSource() == t_ok_button)
        applyToggle();
      else
        simulateToggle();
      break;
    case MOUSEOVER:
      if (e.getSource() == m_ok_button)
        applyMouseover();
      else
        simulateMouseover();
      break;
    case LINK:
      if (e.getSource() == l_ok_button)
        applyLink();
      else
        simulateLink();
      break;
    case STATUSLINE:
      if (e.getSource() == l_ok_button)
        applyStatusline();
      else
        simulateLink();
      break;
    case HIGHLIGHT:
      if (e.getSource() == l_ok_button)
        applyHighlight();
      else
        simulateLink();
      break;
    }
  }

  /**
   * Takes the edit mode from the first radio button, then moves the equation cursor onto the
   * action's active child. After that it clears the selection, repaints and gives focus back to
   * the editor.
   */
  public void itemStateChanged(ItemEvent e) {
    myAction.setEditMode(t_checkbox1.isSelected());
    EEquation eq = (EEquation) editorPanel.getMathMLDocument();
    eq.getECursor().setBox(myAction.getActiveChild());
    eq.getECursor().tunnel();
    editorPanel.clearSelection();
    editorPanel.repaintAll();
    editorPanel.renewFocus();
  }

  /**
   * Prefers the selection's enclosing action container, then its top element if that is an
   * MAction. If neither applies, the previous myAction is kept and loaded again.
   */
  public void updateProperties(SelectionAttributes attribs) {
    sAttribs = attribs;
    if (sAttribs.actionContainer != null)
      myAction = (MAction) sAttribs.actionContainer;
    else if (sAttribs.top instanceof MAction)
      myAction = (MAction) sAttribs.top;
    updateProperties(myAction);
  }

  /**
   * Maps the action's key 46 attribute to type. The constant's equals is called, so a null name
   * simply gives -1. For example, "statusline" gives STATUSLINE, which makes refreshData show the
   * "link" card.
   */
  public void updateProperties(MAction action) {
    myAction = action;
    if (myAction != null) {
      String name = myAction.getAttributeByKey((short) 46);
      if ("toggle".equals(name))
        type = TOGGLE;
      else if ("highlight".equals(name))
        type = HIGHLIGHT;
      else if ("statusline".equals(name))
        type = STATUSLINE;
      else if ("mouseover".equals(name))
        type = MOUSEOVER;
      else if ("link".equals(name))
        type = LINK;
      else
        type = -1;
      refreshData();
    }
  }

  /**
   * This is what the Enter key handlers on the OK buttons call. It applies the current card
   * exactly as a click on OK would.
   */
  protected void apply() {
    switch (type) {
    case TOGGLE:
      applyToggle();
      break;
    case MOUSEOVER:
      applyMouseover();
      break;
    case LINK:
      applyLink();
      break;
    case STATUSLINE:
      applyStatusline();
      break;
    case HIGHLIGHT:
      applyHighlight();
      break;
    }
  }

  /**
   * Removes the preview keys 80 and 81 only if a preview is on for the current type, then
   * repaints, clears the prompt and resets the button label. Toggles have no case because
   * simulateToggle changes the action's real state rather than a preview.
   */
  protected void returnToNormalView() {
    if (myAction == null)
      return;
    switch (type) {
    case MOUSEOVER:
      if (mouseoverSimOn) {
        myAction.attributeEnvironment
            .removeAttribute((short) 80);
        myAction.attributeEnvironment
            .removeAttribute((short) 81);
        editorPanel.repaintEquation();
        editorPanel.setPromptString("");
        mouseoverSimOn = false;
        m_simulate_button.setText(Messages
            .getString("Simulate mouseover"));
      }
      break;
    case LINK:
    case STATUSLINE:
    case HIGHLIGHT:
      if (linkSimOn) {
        myAction.attributeEnvironment
            .removeAttribute((short) 80);
        myAction.attributeEnvironment
            .removeAttribute((short) 81);
        editorPanel.repaintEquation();
        editorPanel.setPromptString("");
        linkSimOn = false;
        l_simulate_button.setText(Messages
            .getString("Simulate mouseover"));
      }
      break;
    }
  }

  /**
   * Enables the shared fields the current kind stores. The simulate button is enabled exactly when
   * the two color fields are. firstFocusable becomes the first enabled field in the order cue,
   * URL, foreground color.
   */
  private void updateLink() {
    switch (kind) {
    case STATUSLINE_HIGHLIGHT_LINK:
    case STATUSLINE_LINK_HIGHLIGHT:
    case HIGHLIGHT_LINK_STATUSLINE:
    case HIGHLIGHT_STATUSLINE_LINK:
    case LINK_HIGHLIGHT_STATUSLINE:
    case LINK_STATUSLINE_HIGHLIGHT:
      l_cue_label.setEnabled(true);
      l_cue_text.setEnabled(true);
      l_url_label.setEnabled(true);
      l_url_text.setEnabled(true);
      l_color_label.setEnabled(true);
      l_color_text.setEnabled(true);
      l_background_label.setEnabled(true);
      l_background_text.setEnabled(true);
      l_simulate_button.setEnabled(true);
      firstFocusable = l_cue_text;
      break;
    case STATUSLINE_HIGHLIGHT:
    case HIGHLIGHT_STATUSLINE:
      l_cue_label.setEnabled(true);
      l_cue_text.setEnabled(true);
      l_url_label.setEnabled(false);
      l_url_text.setEnabled(false);
      l_color_label.setEnabled(true);
      l_color_text.setEnabled(true);
      l_background_label.setEnabled(true);
      l_background_text.setEnabled(true);
      l_simulate_button.setEnabled(true);
      firstFocusable = l_cue_text;
      break;
    case STATUSLINE_LINK:
    case LINK_STATUSLINE:
      l_cue_label.setEnabled(true);
      l_cue_text.setEnabled(true);
      l_url_label.setEnabled(true);
      l_url_text.setEnabled(true);
      l_color_label.setEnabled(false);
      l_color_text.setEnabled(false);
      l_background_label.setEnabled(false);
      l_background_text.setEnabled(false);
      l_simulate_button.setEnabled(false);
      firstFocusable = l_cue_text;
      break;
    case STATUSLINE_ONLY:
      l_cue_label.setEnabled(true);
      l_cue_text.setEnabled(true);
      l_url_label.setEnabled(false);
      l_url_text.setEnabled(false);
      l_color_label.setEnabled(false);
      l_color_text.setEnabled(false);
      l_background_label.setEnabled(false);
      l_background_text.setEnabled(false);
      l_simulate_button.setEnabled(false);
      firstFocusable = l_cue_text;
      break;
    case HIGHLIGHT_LINK:
    case LINK_HIGHLIGHT:
      l_cue_label.setEnabled(false);
      l_cue_text.setEnabled(false);
      l_url_label.setEnabled(true);
      l_url_text.setEnabled(true);
      l_color_label.setEnabled(true);
      l_color_text.setEnabled(true);
      l_background_label.setEnabled(true);
      l_background_text.setEnabled(true);
      l_simulate_button.setEnabled(true);
      firstFocusable = l_url_text;
      break;
    case HIGHLIGHT_ONLY:
      l_cue_label.setEnabled(false);
      l_cue_text.setEnabled(false);
      l_url_label.setEnabled(false);
      l_url_text.setEnabled(false);
      l_color_label.setEnabled(true);
      l_color_text.setEnabled(true);
      l_background_label.setEnabled(true);
      l_background_text.setEnabled(true);
      l_simulate_button.setEnabled(true);
      firstFocusable = l_color_text;
      break;
    case LINK_ONLY:
      // When oldStyle is set, the plain link holds all four values itself, so every field is
      // editable. Otherwise only the URL is.
      if (oldStyle) {
        l_cue_label.setEnabled(true);
        l_cue_text.setEnabled(true);
        l_url_label.setEnabled(true);
        l_url_text.setEnabled(true);
        l_color_label.setEnabled(true);
        l_color_text.setEnabled(true);
        l_background_label.setEnabled(true);
        l_background_text.setEnabled(true);
        l_simulate_button.setEnabled(true);
        firstFocusable = l_cue_text;
      } else {
        l_cue_label.setEnabled(false);
        l_cue_text.setEnabled(false);
        l_url_label.setEnabled(true);
        l_url_text.setEnabled(true);
        l_color_label.setEnabled(false);
        l_color_text.setEnabled(false);
        l_background_label.setEnabled(false);
        l_background_text.setEnabled(false);
        l_simulate_button.setEnabled(false);
        firstFocusable = l_url_text;
      }
      break;
    }
  }

  /**
   * An empty cue removes its key, so no empty value is stored. Otherwise the field's text is
   * written. The dialog is then hidden.
   */
  private void applyToggle() {
    String value;
    value = t_cue_text1.getText();
    if ((value == null) || (value.length() == 0))
      myAction.removeAttributeByKey((short) 70);
    else
      myAction.setAttributeByKey((short) 70, t_cue_text1
          .getText());
    value = t_cue_text2.getText();
    if ((value == null) || (value.length() == 0))
      myAction.removeAttributeByKey((short) 71);
    else
      myAction.setAttributeByKey((short) 71, t_cue_text2
          .getText());
    setVisible(false);
  }

  /**
   * Flips the action's real active expression, updates the markers and the prompt, and moves the
   * cursor onto the newly active child. returnToNormalView does not undo this.
   */
  void simulateToggle() {
    editorPanel.clearSelection();
    myAction.toggle();
    if (myAction.active_toggle == 0) {
      t_active_label1.setText(">>>");
      t_active_label2.setText("   ");
      editorPanel.setPromptString(Messages
          .getString("toggle statusline cue:")
          + t_cue_text1.getText());
    } else {
      t_active_label1.setText("   ");
      t_active_label2.setText(">>>");
      editorPanel.setPromptString(Messages
          .getString("toggle statusline cue:")
          + t_cue_text2.getText());
    }
    EEquation eq = (EEquation) editorPanel.getMathMLDocument();
    // active_toggle is used directly as the child index, so it must be 0 or 1.
    eq.getECursor().setBox(
        myAction.getChild(myAction.active_toggle));
    eq.getECursor().tunnel();
    editorPanel.repaintAll();
  }

  /**
   * Writes all three fields, even when empty, then hides the dialog. The preview keys are removed
   * afterwards by returnToNormalView.
   */
  private void applyMouseover() {
    myAction.setAttributeByKey((short) 70, m_cue_text
        .getText());
    myAction.setAttributeByKey((short) 68, m_color_text
        .getText());
    myAction.setAttributeByKey((short) 69, m_background_text
        .getText());
    setVisible(false);
    returnToNormalView();
  }

  /**
   * Works like a switch: the first press copies the two color fields into keys 80 and 81 on the
   * attribute environment and shows the cue in the prompt. The next press removes both keys.
   * mouseoverSimOn records which state is current.
   */
  void simulateMouseover() {
    editorPanel.clearSelection();
    if (!mouseoverSimOn) {
      myAction.attributeEnvironment.setAttribute((short) 80,
          m_color_text.getText());
      myAction.attributeEnvironment.setAttribute((short) 81,
          m_background_text.getText());
      editorPanel.repaintEquation();
      editorPanel.setPromptString(Messages
          .getString("mouseover statusline cue:")
          + m_cue_text.getText());
      mouseoverSimOn = true;
      m_simulate_button.setText(Messages
          .getString("Return to normal view"));
    } else {
      myAction.attributeEnvironment
          .removeAttribute((short) 80);
      myAction.attributeEnvironment
          .removeAttribute((short) 81);
      editorPanel.repaintEquation();
      editorPanel.setPromptString("");
      mouseoverSimOn = false;
      m_simulate_button
          .setText(Messages.getString("Simulate mouseover"));
    }
  }

  /**
   * With oldStyle, the four fields go straight onto myAction whatever the kind. Otherwise each
   * field goes to the level refreshData read it from, and cues go through setStatuslineCue rather
   * than key 70.
   */
  private void applyLink() {
    if (oldStyle) {
      myAction.setAttributeByKey((short) 70, l_cue_text
          .getText());
      myAction.setAttributeByKey((short) 72, l_url_text.getText());
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
    } else
      switch (kind) {
      case LINK_ONLY:
        myAction.setAttributeByKey((short) 72, l_url_text.getText());
        break;
      case LINK_HIGHLIGHT:
        myAction.setAttributeByKey((short) 72, l_url_text.getText());
        level1.setAttributeByKey((short) 68, l_color_text
            .getText());
        level1.setAttributeByKey((short) 69, l_background_text
            .getText());
        break;
      case LINK_STATUSLINE:
        myAction.setAttributeByKey((short) 72, l_url_text.getText());
        level1.setStatuslineCue(l_cue_text.getText());
        break;
      case LINK_STATUSLINE_HIGHLIGHT:
        myAction.setAttributeByKey((short) 72, l_url_text.getText());
        level1.setStatuslineCue(l_cue_text.getText());
        level2.setAttributeByKey((short) 68, l_color_text
            .getText());
        level2.setAttributeByKey((short) 69, l_background_text
            .getText());
        break;
      case LINK_HIGHLIGHT_STATUSLINE:
        myAction.setAttributeByKey((short) 72, l_url_text.getText());
        level1.setAttributeByKey((short) 68, l_color_text
            .getText());
        level1.setAttributeByKey((short) 69, l_background_text
            .getText());
        level2.setStatuslineCue(l_cue_text.getText());
        break;
      }
    setVisible(false);
    returnToNormalView();
  }

  /**
   * Previews on myAction's own attribute environment, whichever level stores the colors. The cue
   * is shown only when its field is enabled, because that is when the kind has a cue.
   */
  void simulateLink() {
    editorPanel.clearSelection();
    if (!linkSimOn) {
      myAction.attributeEnvironment.setAttribute((short) 80,
          l_color_text.getText());
      myAction.attributeEnvironment.setAttribute((short) 81,
          l_background_text.getText());
      editorPanel.repaintEquation();
      if (l_cue_text.isEnabled())
        editorPanel.setPromptString(Messages
            .getString("link statusline cue:")
            + l_cue_text.getText());
      linkSimOn = true;
      l_simulate_button.setText(Messages
          .getString("Return to normal view"));
    } else {
      myAction.attributeEnvironment
          .removeAttribute((short) 80);
      myAction.attributeEnvironment
          .removeAttribute((short) 81);
      editorPanel.repaintEquation();
      editorPanel.setPromptString("");
      linkSimOn = false;
      l_simulate_button.setText(Messages
          .getString("Simulate mouseover"));
    }
  }

  /**
   * Stores the cue on the top statusline action for every kind, and the URL and colors on level1
   * or level2 according to the nesting order. It then hides the dialog and ends any preview.
   */
  private void applyStatusline() {
    switch (kind) {
    case STATUSLINE_ONLY:
      myAction.setStatuslineCue(l_cue_text.getText());
      break;
    case STATUSLINE_HIGHLIGHT:
      myAction.setStatuslineCue(l_cue_text.getText());
      level1.setAttributeByKey((short) 68, l_color_text
          .getText());
      level1.setAttributeByKey((short) 69, l_background_text
          .getText());
      break;
    case STATUSLINE_LINK:
      myAction.setStatuslineCue(l_cue_text.getText());
      level1.setAttributeByKey((short) 72, l_url_text.getText());
      break;
    case STATUSLINE_HIGHLIGHT_LINK:
      myAction.setStatuslineCue(l_cue_text.getText());
      level1.setAttributeByKey((short) 68, l_color_text
          .getText());
      level1.setAttributeByKey((short) 69, l_background_text
          .getText());
      level2.setAttributeByKey((short) 72, l_url_text.getText());
      break;
    case STATUSLINE_LINK_HIGHLIGHT:
      myAction.setStatuslineCue(l_cue_text.getText());
      level1.setAttributeByKey((short) 72, l_url_text.getText());
      level2.setAttributeByKey((short) 68, l_color_text
          .getText());
      level2.setAttributeByKey((short) 69, l_background_text
          .getText());
      break;
    }
    setVisible(false);
    returnToNormalView();
  }

  /**
   * Stores the colors on the top highlight action for every kind, and the URL and cue on level1 or
   * level2 according to the nesting order. It then hides the dialog and ends any preview.
   */
  private void applyHighlight() {
    switch (kind) {
    case HIGHLIGHT_STATUSLINE:
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
      level1.setStatuslineCue(l_cue_text.getText());
      break;
    case HIGHLIGHT_LINK:
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
      level1.setAttributeByKey((short) 72, l_url_text.getText());
      break;
    case HIGHLIGHT_ONLY:
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
      break;
    case HIGHLIGHT_LINK_STATUSLINE:
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
      level1.setAttributeByKey((short) 72, l_url_text.getText());
      level2.setStatuslineCue(l_cue_text.getText());
      break;
    case HIGHLIGHT_STATUSLINE_LINK:
      myAction.setAttributeByKey((short) 68, l_color_text
          .getText());
      myAction.setAttributeByKey((short) 69, l_background_text
          .getText());
      level1.setStatuslineCue(l_cue_text.getText());
      level2.setAttributeByKey((short) 72, l_url_text.getText());
      break;
    }
    setVisible(false);
    returnToNormalView();
  }

  /**
   * Keeps the prompt in step with typing, but only for a cue that is currently on show: a toggle
   * cue while its expression is active, and the mouseover or link cue while that preview is on.
   */
  void textChanged(JTextField source) {
    if (myAction == null)
      return;
    String text = source.getText();
    if (source == t_cue_text1) {
      if (myAction.active_toggle == 0)
        editorPanel.setPromptString(Messages
            .getString("toggle statusline cue:")
            + text);
    } else if (source == t_cue_text2) {
      if (myAction.active_toggle == 1)
        editorPanel.setPromptString(Messages
            .getString("toggle statusline cue:")
            + text);
    } else if (source == m_cue_text) {
      if (mouseoverSimOn)
        editorPanel.setPromptString(Messages
            .getString("mouseover statusline cue:")
            + text);
    } else if (source == l_cue_text) {
      if (linkSimOn)
        editorPanel.setPromptString(Messages
            .getString("link statusline cue:")
            + text);
    }
  }

  /**
   * Opens help with this dialog as parent and the two identifiers given here.
   */
  protected void helpButtonClicked() {
    HelpInfo.launchHelp(this, "O384", "ActionProp");
  }

  /**
   * Sends text insertions and removals in one cue field to textChanged, passing that field.
   */
  private class MyDocumentListener implements DocumentListener {

    JTextField source;

    public MyDocumentListener(JTextField source) {
      this.source = source;
    }

    /**
     * Each typed or pasted insertion updates the prompt at once.
     */
    public void insertUpdate(DocumentEvent e) {
      ActionPropDialog.this.textChanged(source);
    }

    /**
     * changedUpdate only reports attribute changes, which do not alter the text, so there is
     * nothing to update.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * Deletions, including the removal half of a setText, also refresh the prompt.
     */
    public void removeUpdate(DocumentEvent e) {
      ActionPropDialog.this.textChanged(source);
    }
  }
}
