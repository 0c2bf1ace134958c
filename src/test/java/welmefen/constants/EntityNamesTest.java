/*
 * Checks EntityNames lookups both ways. Entity names, hex or decimal numeric references, single
 * characters and names with a leading ampersand map to a char, and a char maps back to its
 * preferred name rather than an alias.
 */
package welmefen.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EntityNamesTest
{
    @Test
    void preferredNameIsNotAnAlias()
    {
        // NotEqual and Element are MathML aliases of ne and isin.
        assertEquals('\u2260', EntityNames.get("NotEqual"));
        assertEquals("ne", EntityNames.getPreferredName('\u2260'));
        assertEquals("isin", EntityNames.getEntityName('\u2208'));
    }

    @Test
    void numericReferencesAndSingleCharacters()
    {
        assertEquals('\u03BF', EntityNames.get("#x03bf"));
        assertEquals('\u03C3', EntityNames.get("#963"));
        assertEquals('+', EntityNames.get("+"));
        assertEquals('\u2192', EntityNames.get("&rarr"));
    }
}
