package welmefen.editor;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Makes a combo box editable and completes what is typed with the first item that starts with it;
 * the completed part is left selected so that typing on replaces it.
 */
public class AutoCompletion extends PlainDocument {
	private static final long serialVersionUID = 1L;

	private final JComboBox comboBox;
	private final boolean caseSensitive;
	// set while the document itself changes the selection, so the editor's own update is ignored
	private boolean selecting = false;

	private AutoCompletion(JComboBox comboBox, boolean caseSensitive) {
		this.comboBox = comboBox;
		this.caseSensitive = caseSensitive;
	}

	public static void enable(JComboBox comboBox, boolean caseSensitive) {
		comboBox.setEditable(true);
		JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
		editor.setDocument(new AutoCompletion(comboBox, caseSensitive));
	}

	public void remove(int offs, int len) throws BadLocationException {
		if (!selecting) {
			super.remove(offs, len);
		}
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (selecting) {
			return;
		}
		super.insertString(offs, str, a);
		String typed = getText(0, getLength());
		Object item = lookupItem(typed);
		if (item == null) {
			return;
		}
		selecting = true;
		comboBox.setSelectedItem(item);
		selecting = false;
		super.remove(0, getLength());
		super.insertString(0, item.toString(), a);
		JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
		editor.setCaretPosition(getLength());
		editor.moveCaretPosition(typed.length());
	}

	private Object lookupItem(String prefix) {
		ComboBoxModel model = comboBox.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			Object item = model.getElementAt(i);
			String s = String.valueOf(item);
			if (caseSensitive ? s.startsWith(prefix) : s.toLowerCase().startsWith(prefix.toLowerCase())) {
				return item;
			}
		}
		return null;
	}
}
