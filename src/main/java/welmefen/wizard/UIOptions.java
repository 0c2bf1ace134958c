package welmefen.wizard;

import java.net.URL;

import welmefen.resources.Messages;

/**
 *
 * UIOptions holds the options of a publishing run that the Publisher uses itself rather than
 * passing on to the Scanner (those are in ScannerOptions): where the source comes from, what is
 * written and where, and the files named in the option dialogs. PublisherFrame.getFields and the
 * option dialogs' getFields fill them; Publisher.start reads them and PublisherFrame.saveDefaults
 * stores some of them in the preference file.
 *
 */
public class UIOptions {

    /**
     * The source document, or null when the source is typed on the screen. At most one of
     * srcfile and eq is set.
     */
    URL srcfile = null;

    /**
     * The source markup typed on the screen, or null when a source file is used.
     */
    String eq = null;

    /**
     * The output type: "Viewer Control Applets", "Applets with fallback images",
     * "Strict MathML" or "Images Only" (the untranslated names, whatever the UI language).
     */
    String outtype = null;

    /**
     * The output file, or null to send the output to the screen.
     */
    String outfile = null;

    /**
     * The file scanning errors are written to, or null to show them on the screen. Saved as
     * "errors" only when set.
     */
    String errorfile = null;

    /**
     * The WebTeX macro file, or null (or empty) for none. Saved as "lmacro" only when set.
     */
    String macrofile = null;

    /**
     * The label of the chosen padding of the general options ("None", "1%" ... "25%"), saved as
     * "padsize" and selected again by label. It starts as the dialog's default, "None".
     */
    String padsize = Messages.getString("None");
}
