package welmefen.sourceeditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import welmefen.resources.Messages;

/**
 * This class represents the source editor panel: a text pane with a
 * status pane and a popup menu.
 *
 *
 */
public class SourceEditorPanel extends JPanel {

    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = 1L;

    private String mathml;

    private SourceEditorUtil editorUtil;

    private Window ownerWindow;

    JPopupMenu popupMenu;
    
    SourceEditorTextPane textPane;

    private boolean prettyPrint;
    
    private boolean validate;

    /**
     * Constructor
     */
    public SourceEditorPanel() {
        // No owner, pretty printing on, validation off.
        this(null, true, false);  //Default case is to prettyPrint was true and validate was false.
    }

    public SourceEditorPanel( Window owner) {
    	this(owner, true, false);  //Default case is to prettyPrint was true and validate was false.
    }    

    /**
     * Constructor
     * @param owner The parent of the dialog itself.
     * @param prettyPrint Whether text set into the panel is pretty printed.
     * @param validate Whether text set into the panel is validated.
     */
    public SourceEditorPanel(Window owner, boolean prettyPrint, boolean validate) {
        this.ownerWindow = owner;
        this.prettyPrint = prettyPrint;
        this.validate = validate;
        initUI();
    }

	/**
     * Initiates the UI for the panel.
     */
    protected void initUI() {
        setLayout(new BorderLayout());
        // Must exist before the text pane, status pane and popup, which are all created through
        // it.
        editorUtil = new SourceEditorUtil(ownerWindow);
        textPane = editorUtil.createTextPane();

        // Add a mouse listener for the cursor and create a JPopup menu.
        textPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a plain right click matches the mask test; the same click with a modifier
                // held relies on isPopupTrigger.
                if (e.isPopupTrigger()
                        || e.getModifiers() == InputEvent.BUTTON3_MASK) {
                	// The listener is added before the popup is created below, so a click in that
                	// window finds it null.
                	if (popupMenu != null)
                		popupMenu.show(textPane, e.getX(), e.getY());
                } else if (e.getClickCount() > 1 
                		|| (e.getClickCount() == 1 && e.isShiftDown()))
                    return;	
                else {
                	textPane.getHighlighter().removeAllHighlights();
                }
            }
        });
        
        editorUtil.addCrtlKeys();
       
        //Pane that the text is in.
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setPreferredSize(new Dimension(500, 250));
        JPanel statusPane = editorUtil.createStatusPane();
        statusPane.setPreferredSize(new Dimension(500, 30));
        popupMenu = editorUtil.createJPopupMenu();

        // add everything to the panel.  
        add(scrollPane, BorderLayout.CENTER);
        add(statusPane, BorderLayout.SOUTH);
    }

    /**
     * This method simply returns the editor util
     * @return  A SourceEditorUtil object that is used for this SourceEditorPanel 
     * to create actions.
     */
    public SourceEditorUtil getEditorUtil() {
        return editorUtil;
    }
    
    /**
     * Returns the MathML contained in the panel.
     * @return The MathML source.
     */
    public String getMathML() {
    	return mathml;
    }

    /**
     * This method is called to set MathML into the TextPane.
      * @param s The MathML source to set in the textpane.
     */
    public void setMathML(String s) {
    	// Holds the last string passed in; later edits in the pane do not update it, and neither
    	// does resetMathML.
    	mathml = s;
    	
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		Font defaultFont = UIManager.getFont("TextPane.font");
        StyleConstants.setFontFamily(attrs, defaultFont.getFamily());
        StyleConstants.setFontSize(attrs, defaultFont.getSize());
        
        try {
            // Appends at the end instead of replacing; call resetMathML first to replace the
            // content.
            textPane.getDocument().insertString(textPane.getDocument().getLength(), 
            		mathml, attrs);
		} catch (BadLocationException ble) {
			JOptionPane.showMessageDialog(this, Messages.getString("Could not insert text into the text pane."), 
			                              Messages.getString("Insert Failed"), JOptionPane.ERROR_MESSAGE);
		}
        
        // Pretty printing runs before validation, so validation sees the formatted text.
        if (prettyPrint)
        	editorUtil.writePrettyPrintedString();
        if (validate)
        	editorUtil.validateHighlightText();
    }
    
    /**
     * Clears the TextPane.
     */
    public void resetMathML() {
    	try {
    		textPane.getDocument().remove(0, textPane.getDocument().getLength());
    	} catch (BadLocationException ble) {
    	}
    }

}
