/*
 * Runs MathMLFilter over XSL-FO and MathPageFilter over XHTML through filter(), which feeds a
 * parsed string into the filter and serializes whatever it passes on. Class setup skips every test
 * when there is no display, starts HostWarnings so modal warnings close by themselves, and builds
 * a custom folder that DSIProductInfo is pointed at. Unlicensed runs go through initFilter.
 * Licensed behaviour is reached by setting private fields by reflection before the document is
 * parsed, which is why filter() can skip initFilter. Generated images are read back with ImageIO
 * and checked.
 */
package welmefen.epic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.arbortext.epic.saxfilter.DefaultSAXFilter;

import welmefen.util.DSIProductInfo;

/**
 * The Arbortext host's two SAX filters, run as the host runs them: initFilter with the
 * parameters, then the document's SAX events, passed on by the DefaultSAXFilter stand-in to the
 * next handler (here a serializer that honours the disable-output-escaping instructions).
 */
class SAXFiltersTest {

	/**
	 * Used both in the test documents and in the MathPlayer test's regex on the root element.
	 */
	static final String MATHML = "http://www.w3.org/1998/Math/MathML";

	/**
	 * Three maths whose order the screen test relies on: an inline fraction after text, a math
	 * that is first in its block, and an empty math carrying its own altimg and altimg-valign.
	 */
	static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
			+ "<fo:block font-size='14pt'>Let <math xmlns='" + MATHML + "'><mfrac><mi>a</mi><mn>2</mn></mfrac></math> be.</fo:block>"
			+ "<fo:block><math xmlns='" + MATHML + "'><mi>x</mi><mo>&lt;</mo><mn>2</mn></math></fo:block>"
			+ "<fo:block>See <math xmlns='" + MATHML + "' altimg='pic.eps' altimg-valign='-3pt'/>.</fo:block>"
			+ "</fo:root>";

	/**
	 * One prefixed math with a non-ASCII identifier and an escaped ampersand; the MathPage tests
	 * expect it to become equation eq0.
	 */
	static final String HTML = "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head>"
			+ "<body><p>See <m:math xmlns:m='" + MATHML + "'><m:mi>\u03b1</m:mi><m:mo>&amp;</m:mo><m:mi>b</m:mi></m:math>.</p></body></html>";

	/**
	 * Static, so one folder is shared by every test in the class; each test works in its own
	 * subfolder (custom, refused, images, bare, mp).
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void host() throws Exception {
		// An assumption failing in @BeforeAll skips the whole class rather than failing it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the plug-in reports through modal dialogs: needs a display");
		// Started before any filter runs, so a warning dialog cannot block a test; tests read what
		// was shown with take().
		HostWarnings.start();
		// The aux files written here are the ones later tests find in the output folders
		// (images/mathpage.js, bare/doc_files/empty.png).
		Path custom = dir.resolve("custom");
		Files.createDirectories(custom.resolve("aux"));
		Files.write(custom.resolve("aux/mathpage.js"), "// MathPage script".getBytes("UTF-8"));
		Files.write(custom.resolve("aux/empty.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		DSIProductInfo.setEpicCustomDir(custom.toString());
		// Nothing is written at this path, and the tests named as running without a licence depend
		// on that.
		DSIProductInfo.setLicenseSource(custom + "/lib/mathflow/telberen.lic");
	}

	@AfterAll
	static void done() {
		HostWarnings.stop();
	}

	/** Passes the document through the filter as the host does, and returns what comes out. */
	static String filter(DefaultSAXFilter filter, Map<String, String> parameters, String doc) throws Exception {
		// Null skips initFilter for a filter the caller has already initialized, so fields set
		// afterwards by reflection are not set up again.
		if (parameters != null)
			filter.initFilter(parameters);
		TransformerHandler out = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		// Without the declaration the output starts at the root element, which the MathPlayer
		// test's "(?s)<html" match needs.
		out.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter text = new StringWriter();
		out.setResult(new StreamResult(text));
		// Filter to serializer first, then reader to filter, so every event the filter emits
		// reaches the StringWriter.
		filter.setContentHandler(out);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Needed so the filter receives namespace URIs and can recognise MathML by namespace
		// rather than by prefix.
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(filter);
		reader.parse(new InputSource(new StringReader(doc)));
		return text.toString();
	}

	/**
	 * Reads alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Group 1 is the double-quoted src value and group 2 everything after it up to the
	 * self-closing "/>"; attributes before src are skipped by the lazy match.
	 */
	static final Pattern GRAPHIC = Pattern.compile("<fo:external-graphic[^>]*?src=\"([^\"]*)\"([^>]*)/>");

	@Test
	void screenTargetPutsAnImageInPlaceOfEachMath() throws Exception {
		String out = filter(new MathMLFilter(), params("target", "screen"), FO);
		assertFalse(out.contains("<mi>"), out);
		Matcher m = GRAPHIC.matcher(out);

		// inline: rendered, and shifted down by its baseline, in points
		assertTrue(m.find(), out);
		// Kept so that the end of the test can check cleanup removed this image.
		File inline = new File(m.group(1));
		assertTrue(ArbortextPluginTest.inked(ImageIO.read(inline)) > 10, "the equation shows");
		// Accepts for example " alignment-adjust="-4.5pt"": a minus sign, digits, an optional
		// decimal part, then pt.
		assertTrue(rest(m).matches(" alignment-adjust=\"-\\d+(\\.\\d+)?pt\""), rest(m));
		assertFalse(rest(m).equals(" alignment-adjust=\"-0.0pt\""), "a fraction hangs below the baseline");

		// first thing in its block: display style, no shift
		assertTrue(m.find(), out);
		assertTrue(new File(m.group(1)).isFile());
		assertEquals("", rest(m));

		// empty, with its own EPS picture: that picture and its baseline, nothing rendered
		assertTrue(m.find(), out);
		// The altimg value comes through unchanged as src, and altimg-valign "-3pt" becomes the
		// alignment-adjust as given.
		assertEquals("pic.eps", m.group(1));
		assertEquals(" alignment-adjust=\"-3pt\"", rest(m));

		MathMLFilter.cleanup();
		assertFalse(inline.exists());
	}

	@Test
	void attributeValuesReachTheRendererEscaped() throws Exception {
		String doc = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:block>"
				+ "<math xmlns='" + MATHML + "' alttext='say \"x\"'><mi>x</mi><mo>&lt;</mo><mn>2</mn></math></fo:block></fo:root>";
		// Clears warnings left by earlier tests, so only this run's warnings are checked.
		HostWarnings.take();
		Matcher m = GRAPHIC.matcher(filter(new MathMLFilter(), params("target", "screen"), doc));
		assertTrue(m.find());
		assertFalse(HostWarnings.any(HostWarnings.take(), "Image generation failed for equation"));
		assertTrue(ArbortextPluginTest.inked(ImageIO.read(new File(m.group(1)))) > 10, "the equation shows");
		MathMLFilter.cleanup();
	}

	/** The graphic's attributes after src, namespace declarations left out. */
	static String rest(Matcher m) {
		// The serializer can repeat namespace declarations on the graphic element; both xmlns and
		// xmlns:prefix forms are removed so the comparisons see only real attributes.
		return m.group(2).replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "");
	}

	@Test
	void pdfTargetWithoutLicencePassesTheMathThrough() throws Exception {
		HostWarnings.take();
		String out = filter(new MathMLFilter(), params("target", "pdf"), FO);
		// The licence refusal is reported as a warning dialog, which HostWarnings closed and
		// recorded.
		assertTrue(HostWarnings.any(HostWarnings.take(), "No PDF composition is licensed."));
		assertFalse(out.contains("external-graphic"), out);
		assertTrue(out.contains("<mfrac><mi>a</mi><mn>2</mn></mfrac>"), out);
	}

	@Test
	void draftTargetBehindTheCheckRendersAtPdfResolution() throws Exception {
		MathMLFilter filter = new MathMLFilter();
		filter.initFilter(params("target", "screen"));
		// what the licensed "pdf" and "draft" targets set
		set(filter, "target", 1);
		set(filter, "res", 144);
		// The filter was initialized above, so null keeps the overridden target and res.
		String out = filter(filter, null, FO);
		Matcher m = GRAPHIC.matcher(out);
		assertTrue(m.find(), out);
		int draftWidth = ImageIO.read(new File(m.group(1))).getWidth();
		m = GRAPHIC.matcher(filter(new MathMLFilter(), params("target", "screen"), FO));
		assertTrue(m.find());
		int screenWidth = ImageIO.read(new File(m.group(1))).getWidth();
		// 144 dpi against 72 should give about twice the width; the factor 1.5 leaves room for
		// rounding and padding.
		assertTrue(draftWidth > 1.5 * screenWidth, draftWidth + " at 144 dpi, " + screenWidth + " at 72");
		MathMLFilter.cleanup();
	}

	@Test
	void htmlExportWithoutLicencePassesTheDocumentThrough() throws Exception {
		Path graphics = dir.resolve("refused/doc_files");
		String out = filter(new MathPageFilter(), pageParams("images", graphics), HTML);
		assertTrue(out.contains("<m:mi>\u03b1</m:mi><m:mo>&amp;</m:mo>"), out);
		assertFalse(out.contains("MP EQPH"), out);
		// The refused export must not even create the graphics folder.
		assertFalse(Files.exists(graphics));
	}

	@Test
	void imagesOutputBehindTheCheckWritesSevenImagesPerEquation() throws Exception {
		Path graphics = dir.resolve("images/doc_files");
		String out = filter(licensed(pageParams("images", graphics)), null, HTML);
		assertFalse(out.contains("<m:mi>"), out);
		// Expects MPSetEqnAttrs('eq0','',3,[...]) holding seven lists of five integers, one per
		// image suffix checked below.
		Matcher attrs = Pattern.compile("MPSetEqnAttrs\\('eq0','',3,\\[(\\[\\d+(,\\d+){4}\\],?){7}\\]\\);").matcher(out);
		assertTrue(attrs.find(), out);
		assertTrue(out.indexOf("<!-- MP HEAD(") < out.indexOf("</head>"), out);
		assertTrue(out.indexOf("<!-- MP EQ(") < out.indexOf("</body>"), out);
		for (String suffix : new String[] { "S", "M", "L", "SP", "MP", "LP", "P" })
			assertTrue(ArbortextPluginTest.inked(ImageIO.read(graphics.resolve("eq0" + suffix + ".png").toFile())) > 5, suffix);
		// The script lands in the document's folder, the parent of doc_files.
		assertTrue(Files.exists(dir.resolve("images/mathpage.js")));
	}

	@Test
	void imagesGoInsideAGraphicsPathGivenWithoutSeparator() throws Exception {
		// as the command-line run gives it
		Path graphics = dir.resolve("bare/doc_files");
		Map<String, String> p = pageParams("images", graphics);
		// Replaces the trailing-separator path pageParams gives; the images must still go inside
		// doc_files, not beside it with names like doc_fileseq0S.png.
		p.put("graphicsPath", graphics.toString());
		filter(licensed(p), null, HTML);
		assertTrue(Files.exists(graphics.resolve("eq0S.png")));
		assertTrue(Files.exists(graphics.resolve("empty.png")));
	}

	@Test
	void mathPlayerOutputBehindTheCheckWritesTheMathAsMarkup() throws Exception {
		String out = filter(licensed(pageParams("mathplayer", dir.resolve("mp/doc_files"))), null, HTML);
		// The non-ASCII identifier is written as a character reference, and the prefix's namespace
		// declaration no longer sits on m:math.
		assertTrue(out.contains("<m:math><m:mi>&#x03b1;</m:mi><m:mo>&amp;</m:mo><m:mi>b</m:mi></m:math>"), out);
		assertTrue(out.matches("(?s)<html[^>]* xmlns:m=\"" + MATHML + "\".*"), out);
		assertTrue(out.contains("<?import namespace=\"m\" implementation=\"#MathPlayer\" ?>"), out);
	}

	/** The host's parameters; the document's folder exists, its graphics folder not yet. */
	Map<String, String> pageParams(String output, Path graphics) throws Exception {
		// Only the parent is created; the graphics folder itself is left for the filter.
		Files.createDirectories(graphics.getParent());
		// graphicsPath ends with a separator and auxDir is relative, as the host gives them.
		return params("MathPageOutput", output, "graphicsHref", "doc_files", "graphicsPath",
				graphics.toString() + File.separator, "auxDir", "aux" + File.separator, "doZoom", "1");
	}

	/** The filter as initFilter leaves it when the HTML composition licence is held. */
	static MathPageFilter licensed(Map<String, String> parameters) throws Exception {
		// The order matters: output is changed after initFilter and before resetParameters runs
		// again on the same map, so that second run sees output 0.
		MathPageFilter filter = new MathPageFilter();
		filter.initFilter(parameters);
		set(filter, "output", 0);
		Method reset = MathPageFilter.class.getDeclaredMethod("resetParameters", Map.class);
		reset.setAccessible(true);
		reset.invoke(filter, parameters);
		return filter;
	}

	static void set(Object o, String field, int value) throws Exception {
		// getDeclaredField looks only in the object's own class, and setInt needs an int field;
		// either mismatch throws.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(o, value);
	}
}
