package welmefen.editor;

import welmefen.app.Equation;

/**
 * The top window of a structure editor. Besides the style editor's preferences it keeps the
 * ruler, the display of non-MathML markup and the entries of the toolbar menus.
 */
public interface StructureEditTopWindow extends EditTopWindow {

    /**
     * Adds a toolbar to the toolbar menu.
     *
     * @param tbName the toolbar name
     * @param position the position of the entry in the menu
     * @param tbType the toolbar type: 1 the palettes toolbar, 2 the tabbed toolbar
     */
    void addToolbarMenuEntry(String tbName, int position, int tbType);

    /**
     * Removes a toolbar from the toolbar menu.
     *
     * @param tbName the toolbar name
     * @param tbType the toolbar type: 1 the palettes toolbar, 2 the tabbed toolbar
     * @return the position the entry had in the menu
     */
    int removeToolbarMenuEntry(String tbName, int tbType);

    /** Returns whether the ruler is shown. */
    boolean getRulerEnabled();

    /** Shows or hides the ruler. */
    void setRulerEnabled(boolean b);

    /** Returns the unit of the ruler: Inches, Centimeters, Points or Picas. */
    String getRulerUnit();

    /** Sets the unit of the ruler: Inches, Centimeters, Points or Picas. */
    void setRulerUnit(String rulerUnit);

    /** Sets whether non-MathML markup is displayed. */
    void setDisplayNonMML(boolean b);

    /**
     * Returns the kinds of non-MathML markup displayed: 2 processing instructions, 4 comments,
     * 8 tags, or a sum of these; 0 for none.
     */
    int getNonMMLDisplayTypes();

    /** Sets the kinds of non-MathML markup displayed, as getNonMMLDisplayTypes returns them. */
    void setNonMMLDisplayTypes(int types);

    /** Returns whether a warning is shown when non-MathML markup is loaded. */
    boolean getDisplayFMWarning();

    /** Sets whether a warning is shown when non-MathML markup is loaded. */
    void setDisplayFMWarning(boolean b);

    /**
     * Returns the equation in the editor.
     *
     * @return the equation
     */
    Equation getMathMLDocument();
}
