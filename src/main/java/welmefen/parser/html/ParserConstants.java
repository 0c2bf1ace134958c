package welmefen.parser.html;

/**
 * Shared by the HTML parse tree nodes and the Document Composer. The parse modes passed to
 * CHTMLDocumentNode.Read are plain numbers (0, 1, 2). No file reads a named constant through this
 * interface, so it declares none.
 */
public interface ParserConstants {
}
