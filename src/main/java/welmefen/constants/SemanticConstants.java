package welmefen.constants;

/**
 * Shared by the Normalizer. Its semantic codes are plain numbers: types 1 operator, 2 opening
 * fence, 3 closing fence, 4 space-like, 5 operand and 6 a fence that opens and closes, and forms
 * 1 infix, 2 prefix, 3 postfix and 0 none. No file reads a named constant through this
 * interface, so it declares none.
 */
public interface SemanticConstants {
}
