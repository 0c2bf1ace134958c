/*
 * Runs FontMapperBuilder in two modes. With -fm it runs in a headless JVM of its own, started in
 * the source folder, and the Java source it writes is checked for its package, class line and one
 * table entry. With -t it runs in this JVM and writes a character list, which must name known
 * entities and rise strictly in code point.
 */
package welmefen.priv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontMapperBuilderTest {

	@Test
	void fmWritesTheFontMapperSourceWithItsTable(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("FontMapper.java");
		// the tool reads its own source, so it runs from the source folder
		ToolProcess run = ToolProcess.run(new File("src/main/java").getAbsoluteFile(), true,
				"welmefen.priv.FontMapperBuilder", "-fm", out.toString());
		assertEquals(0, run.status, run.output);
		String src = new String(Files.readAllBytes(out), "UTF-8");
		assertTrue(src.startsWith("package welmefen.constants;"), src);
		assertTrue(src.contains("public class FontMapper implements CharConstants {"));
		// '+' sits in block 5 of the old column and is a SYMBOL (101) in the new one
		assertTrue(src.contains("{{0x2b},{5,101}}"));
		// The generated class must hold no main method.
		assertFalse(src.contains("void main("));
	}

	@Test
	void tListsEachCharacterWithItsEntityNameInOrder(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("entities.txt");
		FontMapperBuilder.main(new String[] { "-t", out.toString() });
		List<String> lines = Files.readAllLines(out);
		assertTrue(lines.contains("0x3c, lt"), lines.toString());
		assertTrue(lines.contains("0x221a, radic"));
		int last = -1;
		for (String l : lines) {
			// Each line reads like 0x3c, lt: the hex digits run from index 2 up to the comma, so
			// 0x3c parses to 60, and each value must exceed the one before.
			int c = Integer.parseInt(l.substring(2, l.indexOf(',')), 16);
			assertTrue(c > last, l);
			last = c;
		}
	}
}
