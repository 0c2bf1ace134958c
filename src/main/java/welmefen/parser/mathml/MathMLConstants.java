package welmefen.parser.mathml;

/**
 * Shared by the MathML parser and the converter rule sets. The element keywords they compare are
 * the plain numbers of MathMLDictionary, for example 1 math, 12 mrow or 171 apply. No file reads
 * a named constant through this interface, so it declares none.
 */
public interface MathMLConstants {
}
