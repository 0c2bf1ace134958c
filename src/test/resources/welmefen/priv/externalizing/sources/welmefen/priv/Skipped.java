/*
 * Test input source: one class holding a single string literal.
 */
package welmefen.priv;

class Skipped {
    String s = "priv is not checked";
}
