package welmefen.editor;

import javax.swing.JToolTip;

/**
 * Changes the look of the tool tips the editor's buttons and fields create. A decorator is set
 * through welmefen.util.UIManager.setToolTipDecorator.
 */
public interface TooltipDecorator {

    /**
     * Decorates a tool tip just created by a component.
     *
     * @param toolTip the new tool tip
     */
    void decorate(JToolTip toolTip);
}
