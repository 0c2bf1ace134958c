/*
 * Base for the modal attribute dialogs of the equation editor: subclasses build the fields, set
 * firstFocusable and implement apply(), while this class wires the Done, Apply, Cancel and Help
 * buttons and the window events. Typing or changing an item enables Apply, and that enabled state
 * is what tells Done whether anything needs applying. apply() runs after an undo snapshot, and
 * valid and invalidInput are read back afterwards to decide whether the dialog closes or focus
 * returns to the bad field. Closing or cancelling hides the dialog and asks the editor panel to
 * refresh its properties.
 */
package welmefen.editor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.EEquation;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public abstract class PropertiesDialog extends JDialog implements AttributeConstants, WindowListener, ActionListener,
	ItemListener, KeyListener {

    private static final long serialVersionUID = 1L;
    protected SelectionAttributes sAttribs = null;
    protected Window window = null;
    protected StyleEditorPanel editorPanel = null;
    protected EEquation equation = null;
    protected Frame ownerFrame = null;
    protected Dialog ownerDialog = null;
    protected JPanel buttonPanel = new JPanel();

    protected JButton okButton = new FixedSizeButton(Messages.getString("Done"));
    protected JButton applyButton = new FixedSizeButton(Messages.getString("Apply"));
    protected JButton cancelButton = new FixedSizeButton(Messages.getString("Cancel"));
    protected JButton helpButton = new FixedSizeButton(Messages.getString("Help"));
    /**
     * Read right after each apply() call; when false, Done keeps the dialog open and the equation
     * is not marked tainted.
     */
    protected boolean valid = true;
    /**
     * Field to refocus when valid is false; it may stay null, and then no focus change happens.
     */
    protected JTextField invalidInput;
    /**
     * Must be set by the subclass before the window is activated, since renewFocus dereferences it
     * without a null check.
     */
    protected JComponent firstFocusable;

    /**
     * Both constructors make the dialog modal with an empty title and disable the default close so
     * that windowClosing decides what happens. They also take the equation from the panel's
     * document, cast to EEquation.
     */
    public PropertiesDialog(StyleEditorPanel ep, Dialog owner) {
	super(owner, "", true);
	ownerDialog = owner;
	editorPanel = ep;
	equation = (EEquation) editorPanel.getMathMLDocument();
	window = ep.getHostWindow();
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(this);
	registerButtonListeners();
    }

    /**
     * Same setup as the Dialog-owned form, but records the owner in ownerFrame, so exactly one of
     * ownerFrame and ownerDialog ends up set.
     */
    public PropertiesDialog(StyleEditorPanel ep, Frame owner) {
	super(owner, "", true);
	ownerFrame = owner;
	editorPanel = ep;
	equation = (EEquation) editorPanel.getMathMLDocument();
	window = ep.getHostWindow();
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(this);
	registerButtonListeners();
    }

    protected void checkUpdate(Box b, short attKey, String attValue) {
	checkUpdate(b, attKey, attValue, false);
    }

    /**
     * An empty, INHERITED or AUTOMATIC value removes the attribute. With explicit true the value
     * is always written; otherwise it is written only when it differs from the current string. For
     * example, attValue "2" over an existing "2" leaves the box untouched. attValue must not be
     * null.
     */
    protected void checkUpdate(Box b, short attKey, String attValue, boolean explicit) {
	if (attValue.equals("") || attValue.equals(INHERITED) || attValue.equals(AUTOMATIC))
	    b.removeAttributeByKey(attKey);
	else if (explicit)
	    b.setAttributeByKey(attKey, attValue);
	else if (!attValue.equals(b.getAttributeAsString(attKey)))
	    b.setAttributeByKey(attKey, attValue);
    }

    protected boolean validateProperties() {
	boolean validized = false;
	return validized;
    }

    protected void showAlertMessage(String attName) {
	String message = Messages.getString("The attribute value for {0} is invalid, please check again.", attName);
	JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Cancel and Help return early, so they never mark the equation tainted. Enter in a text field
     * fires an action with the field as source, which applies at once after an undo snapshot. On
     * the other paths the equation is marked tainted whenever valid is true, even when Done closed
     * without applying.
     */
    public void actionPerformed(ActionEvent evt) {
	if (evt.getSource() == cancelButton) {
	    cancelButtonClicked();
	    return;
	}

	if (evt.getSource() == helpButton) {
	    helpButtonClicked();
	    return;
	}

	if (evt.getSource() instanceof JTextField) {
	    equation.storeUndoInfo();
	    apply();
	} else if (evt.getSource() == applyButton) {
	    applyButtonClicked();
	} else if (evt.getSource() == okButton) {
	    okButtonClicked();
	}
	if (valid) {
	    equation.setTainted(true);
	}
    }

    protected abstract void apply();

    protected void returnToNormalView() {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * With DO_NOTHING_ON_CLOSE this handler decides the title-bar close; it hides without
     * applying, like Cancel, but also calls returnToNormalView.
     */
    public void windowClosing(WindowEvent e) {
	setVisible(false);
	returnToNormalView();
	editorPanel.updateProperties();
	editorPanel.highlightAncestry();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
	// Each activation moves focus back to firstFocusable.
	renewFocus();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void itemStateChanged(ItemEvent evt) {
	applyButton.setEnabled(true);
	editorPanel.highlightAncestry();
    }

    public void keyPressed(KeyEvent e) {
	// Enter on a focused button runs the same handler as a click, which works because
	// registerButtonListeners adds this as a key listener. Delete in a text field enables Apply
	// only when a selection exists to remove.
	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	    if (e.getSource() == okButton) {
		okButtonClicked();
	    } else if (e.getSource() == applyButton) {
		applyButtonClicked();
	    } else if (e.getSource() == cancelButton) {
		cancelButtonClicked();
	    } else if (e.getSource() == helpButton) {
		helpButtonClicked();
	    }
	} else if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getSource() instanceof JTextField) {
	    String s = ((JTextField) e.getSource()).getSelectedText();
	    if (s != null && s.length() > 0)
		applyButton.setEnabled(true);
	}
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
	// Any typed character counts as an edit and enables Apply, which okButtonClicked treats as the
	// sign of pending changes.
	applyButton.setEnabled(true);
	editorPanel.highlightAncestry();
    }

    protected void okButtonClicked() {
	// If Apply is disabled, nothing is applied and the dialog just closes. If apply() leaves valid
	// false, the method returns before hiding, so the dialog stays open with focus on invalidInput
	// when that is set.
	if (applyButton.isEnabled()) {
	    equation.storeUndoInfo();
	    apply();
	    if (!valid) {
		if (invalidInput != null)
		    invalidInput.requestFocusInWindow();
		return;
	    }
	}
	setVisible(false);
	editorPanel.clearSelection();
	editorPanel.repaintEquation();
	editorPanel.highlightAncestor(null);
	editorPanel.renewFocus();
    }

    protected void applyButtonClicked() {
	// Applies whether or not Apply is enabled; on success, focus moves to Done so that Enter can
	// close the dialog next.
	equation.storeUndoInfo();
	apply();
	if (valid)
	    okButton.requestFocusInWindow();
	else if (invalidInput != null)
	    invalidInput.requestFocusInWindow();
    }

    protected void cancelButtonClicked() {
	setVisible(false);
	editorPanel.updateProperties();
	editorPanel.highlightAncestry();
	editorPanel.renewFocus();
    }

    protected void helpButtonClicked() {
	// Picks help topics by the concrete dialog type, and the first matching branch wins, so a
	// subclass of an earlier type gets that type's topic. The two font dialogs are matched by
	// exact class name rather than instanceof, so their subclasses are not caught by those checks.
	// A dialog type not listed here shows no help.
	String classname = getClass().getName();
	if (this instanceof welmefen.editor.ActionPropDialog) {
	    showHelp("O408", "ActionProp");
	} else if (classname.equals("welmefen.editor.StyleFontPropDialog")) {
	    showHelp("O8289", "FontProp");
	} else if (classname.equals("welmefen.editor.StructureFontPropDialog")) {
	    showHelp("O390", "FontProp");
	} else if (this instanceof OpPropDialog) {
	    showHelp("O399", "OpProp");
	} else if (this instanceof LayoutPropDialog) {
	    showHelp("O402", "LayoutProp");
	} else if (this instanceof MatrixPropDialog) {
	    showHelp("O405", "MatrixProp");
	} else if (this instanceof MSpacePropDialog) {
	    if (((MSpacePropDialog) this).isDoingInsert())
		showHelp("O560", "InsertMSpace");
	    else
		showHelp("O537", "MSpaceProp");
	} else if (this instanceof MEncloseAttributeDialog) {
	    showHelp("O8406", "");
	} else if (this instanceof CommonAttrsPropDialog) {
	    showHelp("O7968", "CommonProp");
	} else if (this instanceof LinebreakPropDialog) {
	    showHelp("O9332", "LinebreakProp");
	}
    }

    private void showHelp(String javaHelpID, String htmlHelpID) {
	HelpInfo.launchHelp(this, javaHelpID, htmlHelpID);
    }

    protected void registerButtonListeners() {
	// Adds this as both action and key listener on every button, so it must run once per dialog; a
	// second call would register duplicates and run each handler twice.
	okButton.addActionListener(this);
	applyButton.addActionListener(this);
	cancelButton.addActionListener(this);
	helpButton.addActionListener(this);
	okButton.addKeyListener(this);
	applyButton.addKeyListener(this);
	cancelButton.addKeyListener(this);
	helpButton.addKeyListener(this);
    }

    protected void renewFocus() {
	firstFocusable.requestFocusInWindow();
    }

    /**
     * Maps a hyphenated mathvariant value to its label in the font dialogs' variant combo. Other
     * values pass through.
     */
    protected static String toVariantLabel(String v) {
        if (v.equals("bold-italic")) return "bold italic";
        if (v.equals("double-struck")) return "double struck";
        if (v.equals("sans-serif")) return "sans serif";
        if (v.equals("sans-serif-bold") || v.equals("bold-sans-serif")) return "sans serif bold";
        if (v.equals("sans-serif-italic")) return "sans serif italic";
        if (v.equals("sans-serif-bold-italic")) return "sans serif bold italic";
        return v;
    }
}
