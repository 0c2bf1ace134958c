package welmefen.editor;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import welmefen.resources.Messages;

/**
 * Dialog window that displays textual contents of the system clipboard.
 */
public class ClipboardWindow extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private JTextArea clipboard_text;
	
    /**
     * Constructor for the class.
     * 
     * @param owner frame which called this window.
     */
    public ClipboardWindow(Frame owner) {
        // The dialog is modal, so showing it blocks the caller until it is closed.
        super(owner, Messages.getString("System Clipboard Contents"), true);
        initUI();
    }

    /**
     * Constructor for the class.
     * 
     * @param owner dialog which called this window.
     */
    public ClipboardWindow(Dialog owner) {
        super(owner, Messages.getString("System Clipboard Contents"), true);
        initUI();
    }
    
    private void initUI(){
        Border raisedbevel = BorderFactory.createRaisedBevelBorder();
        Border loweredbevel = BorderFactory.createLoweredBevelBorder();
        Border compound = BorderFactory.createCompoundBorder(
                              raisedbevel, loweredbevel);

        // The 15 rows by 50 columns set the initial size that pack() computes. The text is
        // read-only and can only be replaced through setContents.
        clipboard_text = new JTextArea(15, 50);
        clipboard_text.setEditable(false);

        JScrollPane panel = new JScrollPane(clipboard_text);
        panel.setBorder(compound);
        setContentPane(panel);

        setResizable(true);
        pack();
    }

    /**
     * Populates the text window with the contents of the clipboard. 
     * 
     * @param contents new clipboard contents
     */
    public void setContents(String contents){
        // Replaces, rather than appends to, any earlier contents.
        clipboard_text.setText(contents);
    }
}
