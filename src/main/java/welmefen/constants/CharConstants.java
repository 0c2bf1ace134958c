package welmefen.constants;

/**
 * Shared by FontMapperBuilder and the FontMapper it generates. Font blocks are plain numbers in
 * the tables and in the fonts and symfonts packages: in the old column -9 marks a special case
 * resolved in code, -1 a character CharRender draws as shapes (rules, stretchy pieces, spaces),
 * 0 the text font and 1 to 36 the images of the symbol font classes welmefen.symfonts.sym1 to
 * sym36; the new column holds the category codes 100 to 103 that FontMapperBuilder declares
 * itself and FontBroker maps to font families. No file reads a named constant through this
 * interface, so it declares none.
 */
public interface CharConstants {
}
