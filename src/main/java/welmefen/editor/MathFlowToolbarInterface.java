package welmefen.editor;

/**
 * A toolbar made of several ConfigToolbars, one for each row or tab of a toolbar configuration.
 * ConfigToolbarParser builds it: it creates a ConfigToolbar for each row or tab, packs the whole
 * and then stores the configuration it was built from.
 */
public interface MathFlowToolbarInterface {

    /**
     * Creates a new ConfigToolbar, adds it and returns it.
     *
     * @param name the name of the toolbar (the tab title); empty for a row
     * @return the toolbar created
     */
    ConfigToolbar createConfigToolbar(String name);

    /**
     * Makes the images of all toolbars and packs them.
     */
    void pack();

    /**
     * Stores the configuration the toolbar was built from.
     *
     * @param configuration the toolbar configuration
     */
    void setConfiguration(String configuration);

    /**
     * Returns the configuration the toolbar was built from.
     *
     * @return the toolbar configuration
     */
    String getConfiguration();
}
