package welmefen.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;

import welmefen.app.EditorPanel;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/**
 * Symbol palette for entering special Greek and mathematical
 * symbols.
 */
public class SymbolPaletteDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private EditorPanel editorPanel;
    private JPanel palettePanel;
    
    /**
     * Constructor.  
     * 
     * @param ep EditorPanel that owns this palette
     * @param owner Frame owning this dialog
     */
    public SymbolPaletteDialog(EditorPanel ep, Frame owner)
        {
            // The product name is inserted into the localized title.
            super(owner, Messages.getString("{0} Symbol Palette", VersionInfo.getProduct()));
            this.editorPanel = ep;
            initUI();
        }
    
    /**
     * Constructor. 
     * 
     * @param ep EditorPanel that owns this palette
     * @param owner Dialog owning this dialog
     */
    public SymbolPaletteDialog(EditorPanel ep, Dialog owner)
        {
            super(owner, Messages.getString("{0} Symbol Palette", VersionInfo.getProduct()));
            this.editorPanel = ep;
            initUI();
        }

    /**
     * Create panel and insert buttons for all symbols
     */
    private void initUI() {
        // create panel of buttons
        this.palettePanel = new JPanel();
        // Zero rows lets the grid grow by rows at 7 per row. The 28 buttons below fill exactly 4
        // rows.
        this.palettePanel.setLayout(new GridLayout(0, 7));
        
        // first lower case Greek letters
        addButton("alpha", "MI");
        addButton("beta", "MI");
        addButton("gamma", "MI");
        addButton("delta", "MI");
        addButton("epsi", "MI");
        addButton("eta", "MI");
        addButton("lambda", "MI");
        addButton("rho", "MI");
        addButton("theta", "MI");
        addButton("phi", "MI");
        addButton("psi", "MI");
        addButton("omega", "MI");
        
        // next Omega and pi
        addButton("Omega", "MI");
        addButton("pi", "MI");
        
		// next math symbols
        addButton("empty", "MI");
        addButton("infin", "MI");
        
		// operator symbols
        addButton("plus", "MO");
        addButton("minus", "MO");
        addButton("times", "MO");
        addButton("divide", "MO");
        
		addButton("lt", "MO");
        addButton("gt", "MO");
        addButton("le", "MO");
        addButton("ge", "MO");
        
		// sets
        addButton("cup", "MO");
        addButton("cap", "MO");
        addButton("sub", "MO");
        addButton("sube", "MO");
        
		// add button panel
        getContentPane().add(this.palettePanel, BorderLayout.CENTER);
        
		// A fixed size keeps the 7-column grid at its packed size.
		this.setResizable(false);
    }

    private void addButton(String label, String type) {
        // Every button shares the palette's editor panel.
        FrameButton button = new FrameButton(this.editorPanel, label, type);
        this.palettePanel.add(button);
    }

}
