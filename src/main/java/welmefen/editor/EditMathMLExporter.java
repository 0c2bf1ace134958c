package welmefen.editor;

/**
 * An editor window that exports the equation as MathML, to a file or to the clipboard.
 * MathMLExportOptionDialog edits its MathML export preferences.
 */
public interface EditMathMLExporter extends EditTopWindow {

    /**
     * Sets the MathML export preferences.
     *
     * @param markupType 1 presentation, 2 content, 3 normalized presentation markup
     * @param encoding 0 entity names, 1 numerical character references, 2 UTF-8
     * @param stripWhitespace whether extra white space is stripped
     * @param useNSDeclaration whether the namespace declaration is included
     * @param useNSPrefix whether a namespace prefix is used
     * @param nsPrefix the namespace prefix
     * @param setClipboardFormat whether MathML is the default clipboard format
     */
    void setMathMLOptions(int markupType, int encoding, boolean stripWhitespace,
            boolean useNSDeclaration, boolean useNSPrefix, String nsPrefix,
            boolean setClipboardFormat);

    /**
     * Returns the markup type: 1 presentation, 2 content, 3 normalized presentation.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    int getMarkupType(boolean is_default);

    /**
     * Returns the character encoding: 0 entity names, 1 numerical references, 2 UTF-8.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    int getCharEncoding(boolean is_default);

    /**
     * Returns whether extra white space is stripped.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    boolean getStripWhitespace(boolean is_default);

    /**
     * Returns whether the namespace declaration is included.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    boolean getUseNSDeclaration(boolean is_default);

    /**
     * Returns whether a namespace prefix is used.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    boolean getUseNSPrefix(boolean is_default);

    /**
     * Returns the namespace prefix.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getNamespacePrefix(boolean is_default);

    /**
     * Returns whether MathML is the default clipboard format.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    boolean getSetClipboardFormat(boolean is_default);

    /** Copies the equation to the clipboard as MathML. */
    void eqCopyAsMathML();

    /** Saves the equation as MathML, in a file the user chooses. */
    void eqSaveAsMathML();
}
