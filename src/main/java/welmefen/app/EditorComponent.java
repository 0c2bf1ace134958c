package welmefen.app;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * An editor that can be put into a host window: the host shows its content pane, tells it when
 * it is shown and hidden, and gets and sets the equation and the toolbar through it.
 */
public interface EditorComponent {

    /**
     * Returns the component to add to the host window.
     *
     * @param owner the host window, which owns the editor's dialogs
     * @return the editor component
     */
    JComponent getContentPane(Window owner);

    /** Must be called when the editor component is shown. */
    void notifyComponentShown();

    /** Must be called when the editor component is hidden. */
    void notifyComponentHidden();

    /**
     * Returns the toolbar configuration.
     *
     * @return the toolbar markup
     */
    String getToolbarString();

    /**
     * Builds the toolbar from a configuration.
     *
     * @param toolbarMarkup the toolbar markup
     * @return true if the toolbar was built
     */
    boolean setToolbarString(String toolbarMarkup);

    /**
     * Returns the equation being edited.
     *
     * @return the equation, or null if it can't be made
     */
    EquationProvider getCurrentEquation();

    /**
     * Puts a copy of the given equation into the editor.
     *
     * @param equation the equation
     */
    void setCurrentEquation(EquationProvider equation);

    /** Empties the equation being edited. */
    void clearCurrentEquation();

    /**
     * Sets the size and colours of the equation being edited.
     *
     * @param fontPointSize the point size
     * @param fgColor the foreground colour
     * @param bgColor the background colour
     */
    void updateEquationProperties(int fontPointSize, Color fgColor, Color bgColor);

    /**
     * Sets the equation from MathML.
     *
     * @param mml the MathML
     * @return true if the MathML was accepted
     */
    boolean setMathML(String mml);
}
