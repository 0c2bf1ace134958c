/*
 * Builds a CommandLineProcessor from a base URL and arguments, then reads options through typed
 * getters with defaults, as EquationServer does. The assertions show that option names match
 * regardless of case, that choice values such as "MathML_Only" and "PNG" come back lower-cased,
 * and that a name that is not given returns the default passed to the getter.
 */
package welmefen.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * EquationServer reads its command line through CommandLineProcessor: "-name value" pairs, the
 * source file as the one argument without a name, and a ParameterException for a value outside
 * an option's choices.
 */
class EquationServerTest {

	private static CommandLineProcessor commandLine(String... args) throws Exception {
		// The base is the working directory as a "file:" URL. new File("") resolves to that
		// directory.
		return new CommandLineProcessor(new URL("file:" + new File("").getAbsolutePath()), args);
	}

	@Test
	void optionsAreReadAsEquationServerReadsThem() throws Exception {
		CommandLineProcessor p = commandLine("page.html", "-OutType", "MathML_Only", "-imgtype", "PNG",
				"-size", "24", "-xscale", "1.5", "-linebreak", "TRUE", "-namespace", "stylesheet", "-o", "out.html");
		// The one argument without a name is read through getURL and must resolve to page.html in
		// the working directory.
		assertEquals(new File("page.html").getAbsoluteFile().toURI().getPath(), p.getURL("", null).getPath());
		assertEquals("mathml_only", p.getString("outtype", "applets"));
		assertEquals("png", p.getString("imgtype", "none"));
		assertEquals(24, p.getInteger("size", 18));
		// "1.5" becomes the double 1.5 and "TRUE" the boolean true.
		assertEquals(1.5, p.getDouble("xscale", 1.0));
		assertEquals(true, p.getBoolean("linebreak", false));
		assertEquals("stylesheet", p.getString("namespace", "none"));
		assertEquals("out.html", p.getString("o", null));
		// options not given keep EquationServer's defaults
		assertEquals("baseline", p.getString("valign", "baseline"));
		// An option that is not given and has a null default gives null.
		assertNull(p.getString("eq", null));
	}

	@Test
	void aBadValueIsReportedWithItsOption() throws Exception {
		ParameterException e = assertThrows(ParameterException.class,
				() -> commandLine("-outtype", "pdf").getString("outtype", "applets"));
		// toString gives exactly the value, then "is an invalid value for", then the option name.
		assertEquals("pdf is an invalid value for outtype", e.toString());
		assertThrows(ParameterException.class, () -> commandLine("-size", "big").getInteger("size", 18));
		assertThrows(ParameterException.class, () -> commandLine("-controls", "yes").getBoolean("controls", true));
		// "1e3" is refused for leading even though Double.parseDouble would accept it.
		assertThrows(ParameterException.class, () -> commandLine("-leading", "1e3").getDouble("leading", 0));
		assertThrows(ParameterException.class, () -> commandLine("-valign", "above").getString("valign", "baseline"));
	}
}
