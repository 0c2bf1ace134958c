/*
 * Shows a JTabbedPane where each tab is a ConfigToolbar made by createConfigToolbar. The toolbars
 * are also kept in a list in creation order. pack must run after their buttons are added: it
 * builds their images and gives each child the shared transfer handler. updateConfigFile reads the
 * tabs back in tab order and writes them out as tb, tab and btn markup. The configuration string
 * is only stored and returned.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;

import welmefen.app.EquationTransferHandler;

/**
 * Implementation of MathFlowToolbarInterface using a JTabbedPane.
 */
public class TabbedToolbar
	extends JPanel 
	implements MathFlowToolbarInterface  {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Filled in the same order as the tabs, because createConfigToolbar adds each toolbar to both.
	 */
	private Vector<ConfigToolbar> toolbars = new Vector<ConfigToolbar>();
	private ConfigCallback callBack;
	private Window mainFrame;
	private Color myColor;
	private String configString;
    /**
     * A single handler instance is shared by every toolbar and every button child.
     */
    private TransferHandler eqHandler = new EquationTransferHandler();

    private JTabbedPane tabbedPane;
    private final static int BUTTON_HEIGHT = 45;
    private final static int BUTTON_WIDTH = 70;
    private static final String INDENTATION = "   ";
	
	public TabbedToolbar(ConfigCallback cb,
		Window mf,
		Color mycol) {
	
		this.callBack = cb;
		this.mainFrame = mf;
		this.myColor = mycol;
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.setTabPlacement(JTabbedPane.TOP);
		add(this.tabbedPane);
	}

	/* (non-Javadoc)
	 * @see welmefen.editor.MathFlowToolbarInterface#createConfigToolbar(java.lang.String)
	 * Create a tab (a toolbar) using the ConfigToolbar class.
	 */
	public ConfigToolbar createConfigToolbar(String name) {
		// Every tab shares this panel's callback, window and colour.
		ConfigToolbar tb = new ConfigToolbar(this.callBack,
			this.mainFrame, this.myColor);

		tb.setFixedButtonHeight(BUTTON_HEIGHT);
		tb.setFixedButtonWidth(BUTTON_WIDTH);
		tb.setButtonImageCentered(true);
		tb.setContextMenuEnabled(true);
        // add transfer handler
        tb.setTransferHandler(this.eqHandler);

		final int MAX_BUTTONS = 8;
		// Sized to fit eight buttons: 8 × 70 = 560, plus the horizontal insets. The height is 45
		// plus the vertical insets.
		int width = MAX_BUTTONS * BUTTON_WIDTH +
			tb.getInsets().left + tb.getInsets().right;
		int height = BUTTON_HEIGHT + 
			tb.getInsets().top + tb.getInsets().bottom;

		tb.setPreferredSize(new Dimension(width,height));
		tb.setMinimumSize(new Dimension(width,height));
		this.toolbars.add(tb);
		// The tab title is the given name; updateConfigFile later writes it out as the tab's name
		// attribute.
		this.tabbedPane.addTab(name, tb);
		return tb;
	}


	/* (non-Javadoc)
	 * @see welmefen.editor.MathFlowToolbarInterface#pack()
	 */
	public void pack() {
    	for (int i = 0; i < this.toolbars.size(); ++i) {
	    	ConfigToolbar tb = this.toolbars.elementAt(i);
	    	tb.makeImages();
	    	// The handler is set after pack because the button children exist only then. Each
	    	// child must be a JComponent, or the cast throws ClassCastException, which this method
	    	// does not catch.
	    	tb.pack();

            // add transfer handler
            for (int j = 0; j < tb.getComponentCount(); j++) {
                ((JComponent)tb.getComponent(j)).setTransferHandler(this.eqHandler);
            }
		}
	}


	/* (non-Javadoc)
	 * @see welmefen.editor.MathFlowToolbarInterface#setConfiguration(java.lang.String)
	 */
	public void setConfiguration(String configuration) {
		this.configString = configuration;
	}


	/* (non-Javadoc)
	 * @see welmefen.editor.MathFlowToolbarInterface#getConfiguration()
	 */
	public String getConfiguration() {
		return this.configString;
	}
    
    public boolean updateConfigFile(String fileName) {
        
        try {
            // FileOutputStream replaces any existing file with this name.
            PrintWriter out = new PrintWriter(new FileOutputStream(fileName));
            
            // write out tag beginning <tb>
            out.println("<tb>");
            
            // create each tab
            for (int i = 0; i < this.tabbedPane.getTabCount(); i++) {
                
                // tab name
                String tabName = this.tabbedPane.getTitleAt(i);
                
                // retrieve the toolbars from the tab panes
                ConfigToolbar tb = (ConfigToolbar)this.tabbedPane.getComponentAt(i);
                // Each tab component must be a ConfigToolbar, since the cast happens on every tab.
                Vector<ConfigButton> buttons = tb.getToolbarButtons();
                
                // tab beginning tag
                out.println(INDENTATION + "<tab " + "name='" + tabName + "'>");
                
                // button entries
                for (int j = 0; j < buttons.size(); j++) {
                    ConfigButton button = buttons.elementAt(j);
                    String markup;
                    // If the display and insert MathML are equal, the markup is written once. If
                    // they differ, the display MathML is followed by an insertas element holding
                    // the insert MathML.
                    if (button.getDisplayMathML().equals(button.getInsertMathML())) {
                        markup = button.getDisplayMathML();
                    } else {
                        markup = button.getDisplayMathML() + 
                            "<insertas>" +
                            button.getInsertMathML() + 
                            "</insertas>";
                    }
                    
                    out.println(INDENTATION + INDENTATION +
                        "<btn type='mathml'>" + markup + "</btn>");
                }
                
                // tab ending tag
                out.println(INDENTATION + "</tab>");
            }
            
            // end tb
            out.println("</tb>");
            
            out.flush();
            out.close();
            
            // True means no exception was thrown and no write error was recorded. PrintWriter
            // reports write errors through checkError rather than by throwing.
            return !out.checkError();
        } catch (Exception e) {
            // Any exception is printed and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

}
