package welmefen.util;

import welmefen.editor.TooltipDecorator;
import welmefen.resources.Messages;

/**
 * Shares one tooltip decorator through static state. The name matches javax.swing.UIManager, so
 * Swing calls below must be fully qualified.
 */
public class UIManager {
    private static TooltipDecorator tooltipDecorator;

    public static void setToolTipDecorator(TooltipDecorator ttd) {
        tooltipDecorator = ttd;
    }

    public static TooltipDecorator getToolTipDecorator() {
        return tooltipDecorator;
    }

    public static void initMathFlowLookAndFeel() {
        // Uses getSystemLookAndFeelClassName to mimic the look of the native system

        if (javax.swing.UIManager.getLookAndFeel().getClass().getName().equals(
                javax.swing.UIManager.getCrossPlatformLookAndFeelClassName())) {
            // Runs only while the default cross-platform look and feel is in place. On failure the message is logged
            // and the current look and feel stays.
            try {
                javax.swing.UIManager.setLookAndFeel( javax.swing.UIManager.getSystemLookAndFeelClassName() );
            } catch (Exception e) {
                System.out.println(Messages.getString("Could not set System L&F: {0}", e.toString()));
            }
        }

    }

}
