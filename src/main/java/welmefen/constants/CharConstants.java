package welmefen.constants;

/**
 * Shared by FontMapperBuilder and the FontMapper it generates. Font blocks are plain numbers in
 * the tables and in the fonts and symfonts packages: in the old column -9 marks a special case
 * resolved in code, -1 a character drawn from the Unicode text font, 0 the plain text font and
 * 1 to 36 the symbol font classes welmefen.symfonts.sym1 to sym36; the new column holds the
 * category codes 100 to 103 that FontMapperBuilder declares itself. No file reads a named
 * constant through this interface, so it declares none.
 */
public interface CharConstants {
}
