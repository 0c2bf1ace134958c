package welmefen.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;
import welmefen.util.OptionsInfo;

/**
 * Dialog to display the list of functions that MathML recognizes.
 * 
 */
public class FunctionsRecognizedDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;

  /**
   * Ranks by toString() with the default-locale Collator, so any element works; names the collator
   * ranks equal count as one entry in the TreeSet.
   */
  private static Comparator<Object> USEFUL_COMPARATOR = new Comparator<Object>() {
    @Override
    public int compare(Object o1, Object o2) {
      String str1 = o1.toString();
      String str2 = o2.toString();
      Collator collator = Collator.getInstance();
      return collator.compare(str1, str2);
    }
  };

  private static String[] functionListDefault = BoxUtilities.DEFAULT_FUNCTION_NAMES; //the default list
  private static String[] functionListCust = new String[0];

  private static OptionsInfo fileInfo; //file reader/writer

  //buttons
  private JPanel button_panel = new JPanel();
  private JButton ok = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
  private JButton cancel = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
  private JButton help = new FixedSizeButton(Messages.getString("Help")); //$NON-NLS-1$
  private JButton remove = new FixedSizeButton(Messages.getString("Remove")); //$NON-NLS-1$
  private JButton restore_defaults = new FixedSizeButton(Messages.getString("Restore Defaults")); //$NON-NLS-1$

  //scrolling list
  private JPanel list_panel = new JPanel();
  private JLabel list_label = new JLabel(Messages.getString("Functions:")); //$NON-NLS-1$
  /**
   * Static but rebuilt by every initUI, so the last dialog built owns it; getCommaSepList and
   * fillList read this shared model, and it stays null until a dialog exists.
   */
  private static SortedListModel list_model;
  private JList function_list;
  private JScrollPane list_scroll;

  //new-functions panel
  private JPanel addnew_panel = new JPanel();
  private JLabel addnew_label = new JLabel(Messages.getString("New function:")); //$NON-NLS-1$
  DefaultComboBoxModel combo_model = new DefaultComboBoxModel();
  private JComboBox addnew_combo = new JComboBox(combo_model);
  private JButton add = new FixedSizeButton(Messages.getString("Add")); //$NON-NLS-1$

  private boolean isInApplet = false;

  static {
    // With no preferences directory fileInfo stays null; reading then does nothing and
    // writeFunctions returns false.
    if (ApplicationInfo.getPrefDir().length() > 0) {
      fileInfo = new OptionsInfo(getFunctionsFilePath());
    } //if
  }

  public FunctionsRecognizedDialog(Dialog owner) {
    super(owner, Messages.getString("Functions Recognized"), true); //$NON-NLS-1$
    initUI();
  } //ctor

  public FunctionsRecognizedDialog(Frame owner, boolean isInApplet) {
    super(owner, Messages.getString("Functions Recognized"), true); //$NON-NLS-1$
    this.isInApplet = isInApplet;
    initUI();
  }

  private void initUI() {
    //create the JList
    list_model = new SortedListModel();
    function_list = new JList(list_model);
    list_scroll = new JScrollPane(function_list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // Applets skip the preferences file.
    if (!isInApplet) {
      readFunctionsFromFile();
    } //if
    //get the lists
    if (functionListCust.length != 0) {
      fillList(functionListCust);
    } else {
      fillList(functionListDefault);
    }

    setFont(UIConstants.DIALOG_FONT);

    //get the component area
    Container contentpane = getContentPane();
    contentpane.setLayout(new BorderLayout());

    GridBagConstraints c = new GridBagConstraints();

    //create the scrolling list
    function_list.setBorder(new EmptyBorder(1, 3, 0, 3));
    list_panel.setLayout(new GridBagLayout());
    list_scroll.setPreferredSize(new Dimension(155, 180));
    c.insets = new Insets(5, 5, 3, 5);
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    list_label.setFont(UIConstants.DIALOG_FONT);
    c.gridwidth = GridBagConstraints.REMAINDER;
    list_panel.add(list_label, c);
    c.insets = new Insets(3, 5, 3, 5);
    list_panel.add(list_scroll, c);
    contentpane.add(list_panel, BorderLayout.WEST);

    //create the buttons
    button_panel.setLayout(new GridBagLayout());
    // The same constraints object is reused for every panel, so each setting carries over until it
    // is changed again.
    c.weightx = 0;
    c.weighty = 1;
    c.insets = new Insets(5, 0, 3, 5);
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    button_panel.add(ok, c);
    c.insets = new Insets(1, 0, 3, 5);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    button_panel.add(cancel, c);
    c.insets = new Insets(1, 0, 3, 5);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    button_panel.add(help, c);
    c.insets = new Insets(3, 0, 3, 5);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    JPanel spacer = new JPanel();
    // The spacer is help's size plus 40 pixels of height, opening a gap between the help button
    // and the remove/restore group.
    spacer.setPreferredSize(new Dimension((int) help.getPreferredSize().getWidth(), (int) help.getPreferredSize()
        .getHeight() + 40));
    spacer.setMinimumSize(help.getMinimumSize());
    button_panel.add(spacer, c);
    c.insets = new Insets(1, 0, 3, 5);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    button_panel.add(remove, c);
    c.insets = new Insets(1, 0, 0, 5);
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    button_panel.add(restore_defaults, c);
    contentpane.add(button_panel, BorderLayout.EAST);

    //create the "add a function" panel
    addnew_panel.setLayout(new GridBagLayout());
    c.insets = new Insets(3, 5, 3, 5);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    addnew_label.setFont(UIConstants.DIALOG_FONT);
    c.gridwidth = 2;
    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    addnew_panel.add(addnew_label, c);
    c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    addnew_combo.setPreferredSize(new Dimension(152, 20));
    addnew_combo.setEditable(true);
    c.insets = new Insets(0, 5, 5, 5);
    addnew_panel.add(addnew_combo, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    add.setPreferredSize(help.getPreferredSize());
    add.setMinimumSize(help.getMinimumSize());
    addnew_panel.add(add, c);
    contentpane.add(addnew_panel, BorderLayout.SOUTH);

    //add listeners
    ok.addActionListener(this);
    cancel.addActionListener(this);
    help.addActionListener(this);
    remove.addActionListener(this);
    restore_defaults.addActionListener(this);
    add.addActionListener(this);
    // Closing the window goes through cancelButtonClicked, which drops the edits.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancelButtonClicked();
      }
    });

    pack();
    this.setResizable(false);
  } //initUI()

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == ok) {
      okButtonClicked();
    } else if (source == cancel) {
      cancelButtonClicked();
    } else if (source == help) {
      helpButtonClicked();
    } else if (source == remove) {
      removeButtonClicked();
    } else if (source == restore_defaults) {
      restoreButtonClicked();
    } else if (source == add) {
      addButtonClicked();
    } else if (source == addnew_combo) {
    } //if
  } //actionPerformed

  void okButtonClicked() {
    // The array follows the model's sorted order.
    String[] functions = new String[list_model.getSize()];
    Iterator<Object> it = list_model.iterator();
    int i = 0;
    while (it.hasNext()) {
      functions[i] = it.next().toString();
      i++;
    } //while
    // Pushes the names into BoxUtilities and keeps them for Cancel; saving to disk is left to
    // writeFunctions.
    BoxUtilities.setAutoFunctionNameList(functions);
    functionListCust = functions;
    setVisible(false);
  }

  void cancelButtonClicked() {
    // Puts back the list last read or accepted, so removals and additions do not stay in the
    // shared model that writeFunctions saves.
    list_model.clear();
    fillList(functionListCust.length != 0 ? functionListCust : functionListDefault);
    setVisible(false);
  }

  void helpButtonClicked() {
    HelpInfo.launchHelp(this, "O8402", "InsertSymbol"); // 8402
  }

  /**
   * remove the selected items from the recognized list
   * and put them into the not recognized dropdown, sorted
   */
  void removeButtonClicked() {
    // Several rows may be selected; each is taken off the list and offered again in the combo.
    Object[] sArray = function_list.getSelectedValues();
    Vector<String> tmp = new Vector<String>();
    for (int i = 0; i < sArray.length; i++) {
      String element = (String) sArray[i];
      removeFunction(element);
      tmp.addElement(element);
    } //for
    // Merges the removed names with the combo's current entries so the rebuilt combo holds both.
    for (int i = 0; i < combo_model.getSize(); i++) {
      String element = (String) combo_model.getElementAt(i);
      tmp.addElement(element);
    } //for
    addnew_combo.removeAllItems();
    // Case-insensitive order here, while the list uses the Collator, so the two can order names
    // differently.
    Collections.sort(tmp, String.CASE_INSENSITIVE_ORDER);

    Iterator<String> it = tmp.iterator();
    while (it.hasNext()) {
      String element = (String) it.next();
      combo_model.addElement(element);
    } //while
    // Leaves the combo with no selection so the next Add does not re-add a name by accident.
    addnew_combo.setSelectedIndex(-1);
    function_list.clearSelection();
  } //removeButtonClicked()

  void restoreButtonClicked() {
    //remove all
    list_model.clear();
    list_model.addAll(functionListDefault);
  } //restoreButtonClicked()

  void addButtonClicked() {
    // The combo is editable, so this is either typed text or a picked entry; it is not trimmed.
    String nf = (String) addnew_combo.getSelectedItem();
    //nothing typed or selected
    if (nf == null || nf.length() == 0) {
      return;
    }
    // A duplicate is ignored by the model but still taken out of the combo.
    addFunction(nf);
    combo_model.removeElement(nf);
    addnew_combo.setSelectedIndex(-1);
  }

  protected void addFunction(String function) {
    list_model.addElement(function);
    //select the newly created string
    function_list.setSelectedValue(function, true);
  } //addFunction

  protected void removeFunction(String function) {
    list_model.removeElement(function);
  } //removeFunction

  protected static void fillList(String[] functions) {
    list_model.addAll(functions);
  }

  /**
   * Return a String list, separated by commas, of the functions that MathML 
   * will automatically recognize as it's being typed in.  This list need not 
   * look pretty--it will be stored in a data file.
   * @return Comma separated list of functions
   */
  public static String getCommaSepList() {
    // Uses the live model first, then the custom list, then the defaults; e.g. a model holding
    // "cos" and "sin" gives "cos,sin", and an empty model gives "".
    String functions = "";
    if (list_model != null) {
      Iterator<Object> it = list_model.iterator();
      if (it.hasNext()) {
        functions = it.next().toString();
      }
      while (it.hasNext()) {
        functions += "," + it.next().toString();
      } //while
    } else if (functionListCust.length > 0) {
      functions = functionListCust[0];
      for (int i = 1; i < functionListCust.length; i++) {
        functions += "," + functionListCust[i];
      } //for
    } else { //if
      // Needs at least one default name, or indexing [0] throws.
      functions = functionListDefault[0];
      for (int i = 1; i < functionListDefault.length; i++) {
        functions += "," + functionListDefault[i];
      } //for
    } //if
    return functions;
  } //getCommaSepList

  /**
   * An instance of AbstractListModel that automatically sorts its contents into
   * alphabetical order.  Basically the same as DefaultListModel, but provides 
   * an addAll() function and keeps its elements sorted.
   */
  private class SortedListModel extends AbstractListModel {
    private static final long serialVersionUID = 1L;

    /**
     * The list of strings
     */
    private TreeSet<Object> model;

    /**
     * Creates an empty model.
     */
    public SortedListModel() {
      super();
      model = new TreeSet<Object>(USEFUL_COMPARATOR);
    } //SortedListModel

    @Override
    public int getSize() {
      return model.size();
    } //getSize

    @Override
    public Object getElementAt(int index) {
      // Copies the whole set on every call, so each lookup costs time linear in the list size.
      return model.toArray()[index];
    } //getElementAt

    /**
     * Add a single string to the list, if it's not already in there
     * @param element String to add, if it's not a dup
     */
    public void addElement(Object element) {
      if (model.add(element)) {
        fireContentsChanged(this, 0, getSize());
      } //if
    } //addElement

    /**
     * More efficient bulk loading of a new list
     * @param elements List of elements to add
     */
    public void addAll(Object[] elements) {
      // The array must hold no null, since the comparator calls toString() on each element; a
      // change event fires even when nothing new was added.
      Collection<Object> c = Arrays.asList(elements);
      model.addAll(c);
      fireContentsChanged(this, 0, getSize());
    } //addAll

    /**
     * Remove all elements from the list
     */
    public void clear() {
      model.clear();
      fireContentsChanged(this, 0, getSize());
    } //clear

    /**
     * @return Bulk-friendly iterator which doesn't require a toArray() 
     * type overhead
     */
    public Iterator<Object> iterator() {
      return model.iterator();
    } //iterator

    /**
     * Remove a given element
     * @param element Element to be removed
     * @return whether or not the remove operation succeeded
     */
    public boolean removeElement(Object element) {
      boolean removed = model.remove(element);
      if (removed) {
        fireContentsChanged(this, 0, getSize());
      }
      return removed;
    } //removeElement
  };

  /**
   * Read auto-recognized functions from a file.
   */
  public static void readFunctionsFromFile() {
    if (fileInfo != null) {
      fileInfo.readOptions();
      String functionString = fileInfo.getOption("functions");
      if (functionString != null) {
        // An empty result still replaces functionListCust but leaves BoxUtilities unchanged.
        functionListCust = processFunctionsList(functionString);
        if (functionListCust.length > 0) {
          BoxUtilities.setAutoFunctionNameList(functionListCust);
        } //if
      } //if
    } //if
  } //readFunctionsFromFile

  public static void readFunctionsFromString(String s) {
    functionListCust = processFunctionsList(s);
    if (functionListCust.length > 0) {
      BoxUtilities.setAutoFunctionNameList(functionListCust);
      // A dialog already built shows the new list, and getCommaSepList returns it.
      if (list_model != null) {
        list_model.clear();
        fillList(functionListCust);
      } //if
    } //if
  } //readFunctionsFromString

  /**
   * Read the functions from the string and return an array of Strings.
   * The string is assumed to contain a comma-separated list of functions.
   * @param s comma-separated list of functions
   * @return the trimmed function names
   */
  private static String[] processFunctionsList(String s) {
    // StringTokenizer drops empty fields, so "sin,,cos" gives two tokens; " sin , cos " trims to
    // "sin" and "cos", while a blank field such as " " becomes "".
    StringTokenizer st = new StringTokenizer(s, ",");
    int num = st.countTokens();
    String[] funcs = new String[num];
    int i = 0;

    while (st.hasMoreTokens()) {
      funcs[i++] = st.nextToken().trim();
    } //while

    return funcs;
  }

  /**
   * Write the comma-separated list of functions to the functions file.
   * @param owner not used
   * @return Whether or not attempt to write succeeded.
   */
  public static boolean writeFunctions(Component owner) {
    String functions = getCommaSepList();
    boolean write = false;

    if (fileInfo != null) {
      fileInfo.setOption("functions", functions);
      write = fileInfo.writeOptions();
    } //if

    return write;
  } //writeFunctions

  public static String getFunctionsFilePath() {
    // The two parts are joined with no separator added.
    return ApplicationInfo.getPrefDir() + ApplicationInfo.getfunctionFileName();
  }
}
