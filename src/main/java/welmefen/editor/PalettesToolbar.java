package welmefen.editor;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class defines a panel that holds a column of ConfigToolbars and
 * keeps the configuration string.
 * 
 */
public class PalettesToolbar extends JPanel implements
                                           MathFlowToolbarInterface {
    private static final long serialVersionUID = 1L;

    private Vector<ConfigToolbar> toolbars = new Vector<ConfigToolbar>();
    private ConfigCallback callBack;
    private Window mainFrame;
    private Color myColor;
    private String configString;
    private int maxRowWidth;

    /**
     * Creates an instance of PalettesToolbar panel
     */
    public PalettesToolbar(ConfigCallback cb, Window mf, Color mycol) {
        super();
        callBack = cb;
        mainFrame = mf;
        myColor = mycol;
        // Zero rows with one column: toolbars stack vertically in the order createConfigToolbar is
        // called.
        setLayout(new GridLayout(0, 1));
    }

    /**
     * Creates a new ConfigToolbar, adds it to this panel and returns it.
     * 
     * @param name toolbar name (not used)
     * @return the created toolbar
     */
    @Override
    public ConfigToolbar createConfigToolbar(String name) {
        // Every toolbar shares this panel's callback, owner window and colour. The name argument
        // is ignored.
        ConfigToolbar tb = new ConfigToolbar(callBack, mainFrame, myColor);
        toolbars.add(tb);
        add(tb);
        return tb;
    }

    /**
     * Makes images and packs every toolbar, and records the widest
     * preferred width among them.
     *
     */
    @Override
    public void pack() {
        // Images are made before each toolbar is packed, and its preferred width is read after
        // packing.
        for (int i = 0; i < toolbars.size(); i++) {
            ConfigToolbar tb = (ConfigToolbar)toolbars.elementAt(i);
            tb.makeImages();
            tb.pack();
            // maxRowWidth starts at 0 and only ever grows. Packing again with narrower toolbars
            // keeps the earlier maximum.
            if (tb.getPreferredWidth() > maxRowWidth) {
                maxRowWidth = tb.getPreferredWidth();
            }
        }
    }

    /**
     * Sets the configuration from the specified String
     * 
     * @param s the config
     */
    @Override
    public void setConfiguration(String s) {
        // The string is only stored here. The toolbars are not rebuilt from it.
        configString = s;
    }

    /**
     * Returns configuration of the toolbar as a string
     * 
     * @return configuration of the toolbar as a string
     */
    @Override
    public String getConfiguration() {
        return configString;
    }

    /**
     * Returns the maximum preferred width of the toolbars.
     * 
     * @return maximum row width of the toolbars
     */
    public int getMaxRowWidth() {
        return maxRowWidth;
    }

    /**
     * Hides all submenus of the toolbars and turns off menu open mode
     *
     */
    public void hideSubMenus() {
        for (int i = 0; i < toolbars.size(); i++) {
            ConfigToolbar tb = (ConfigToolbar)toolbars.elementAt(i);
            // Menu open mode is also switched off, so the submenus do not reopen on the next
            // hover.
            tb.hideAllSubMenus();
            tb.setMenuOpenMode(false);
        }
    }

    /**
     * Set all toolbars to enabled value depending on parameter b
     *
     */
    public void setToolbarsEnabled(boolean b) {
        for (int i = 0; i < toolbars.size(); i++) {
            ConfigToolbar tb = (ConfigToolbar)toolbars.elementAt(i);
            tb.setEnabled(b);
        }
    }
}
