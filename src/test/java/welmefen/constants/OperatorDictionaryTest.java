/*
 * Checks OperatorDictionary lookups, where a _pre_ or _post_ prefix on the key picks the form and
 * a missing form falls back to another. The tests also cover that lookups return copies, that | is
 * a single fence of both sides, and that a user file set with setOpDictFile overrides the built-in
 * entries until an empty path resets it.
 */
package welmefen.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperatorDictionaryTest
{
    @Test
    void formFallsBackInfixPostfixPrefix()
    {
        // "(" has only a prefix entry: the infix lookup MO makes in mid-row finds it.
        assertTrue(OperatorDictionary.lookUp("(").isLFence());
        // simpleLookUp does not fall back across forms, so it finds nothing for (.
        assertNull(OperatorDictionary.simpleLookUp("("));
        // "-" has prefix and infix entries: postfix falls back to infix, not prefix.
        assertTrue(OperatorDictionary.lookUp("_post_-").binaryop);
        assertFalse(OperatorDictionary.lookUp("_pre_-").binaryop);
        // no entry at all: thick space on both sides
        OperatorProperty p = OperatorDictionary.lookUp("_pre_q");
        assertEquals(3, p.lspace);
        assertEquals(3, p.rspace);
    }

    @Test
    void lookUpHandsOutCopies()
    {
        OperatorProperty p = OperatorDictionary.lookUp("=");
        assertEquals(3, p.lspace);
        // Changing the returned object must leave the stored entry as it was, which a second
        // lookup checks.
        p.lspace = 99;
        assertEquals(3, OperatorDictionary.lookUp("=").lspace);
    }

    @Test
    void barIsOneAmbiguousFence()
    {
        OperatorFormInfo ofi = OperatorDictionary.formLookUp("|");
        assertEquals(1, ofi.nforms);
        assertTrue(ofi.op.isLFence() && ofi.op.isRFence());
        assertEquals(1, OperatorDictionary.lookUp("_pre_(").fencetype);
        assertEquals(1, OperatorDictionary.lookUp("_post_)").fencetype);
        assertEquals(2, OperatorDictionary.lookUp("_post_]").fencetype);
        assertTrue(OperatorDictionary.isMultiForm("-"));
    }

    @Test
    void userFileOverridesDefault(@TempDir File dir) throws IOException
    {
        File f = new File(dir, "user.opdict");
        FileOutputStream out = new FileOutputStream(f);
        // Each line gives hex code points, a form, three numbers and an optional flag. 002B is +,
        // and the two code points 0061 0062 make the two-character operator ab.
        out.write("# test\n002B\tinfix\t275\t0\t0\n0061 0062\tprefix\t500\t0\t0\tlargeop\n".getBytes("UTF-8"));
        out.close();
        try {
            OperatorDictionary.setOpDictFile(f.getPath());
            assertEquals(0, OperatorDictionary.lookUp("+").lspace);
            assertTrue(OperatorDictionary.lookUp("_pre_ab").isLargeOp());
            // Operators the file leaves out keep their built-in entries.
            assertEquals(3, OperatorDictionary.lookUp("=").lspace);
        } finally {
            // An empty path restores the built-in dictionary. Doing it in finally keeps a failed
            // check from leaving the override in place for later tests.
            OperatorDictionary.setOpDictFile("");
        }
        // After the reset, + is back to its built-in spacing and ab is no longer an operator.
        assertEquals(2, OperatorDictionary.lookUp("+").lspace);
        assertFalse(OperatorDictionary.isOperator("ab"));
    }
}
