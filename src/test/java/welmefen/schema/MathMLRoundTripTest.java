/*
 * Checks that MathML parsed into an EquationProvider and written back with getFormattedMathML
 * gives the same markup. parse sends a string through the factory with the given options, and
 * write serialises with fixed formatting arguments. sortAttributes puts the attributes of each
 * start tag in name order, so markup that differs only in attribute order compares equal. The
 * tests also lay the equation out with instantiateImage, once or several times, and require the
 * written tree to stay the same. One test adds a break width.
 */
package welmefen.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import welmefen.app.DEquationFactory;
import welmefen.app.EquationOptions;
import welmefen.app.EquationProvider;

class MathMLRoundTripTest {

	/**
	 * These are plain ints passed by position to getFormattedMathML. PACKED and NUMERIC have the
	 * same value as PRESENTATION but fill other parameters, so a change to one of them affects
	 * only its own position.
	 */
	static final int MIXED = 0, PRESENTATION = 1, PACKED = 1, NUMERIC = 1;

	static EquationProvider parse(String mml, EquationOptions opts) throws Exception {
		// The case strings and the markup this class writes are both read back through this one
		// factory call, with null as the third argument.
		return DEquationFactory.instantiateEquationProvider(mml, opts, null);
	}

	static String write(EquationProvider eq, int markup) {
		// Every write passes the same flags, so two outputs differ only by markup mode and by the
		// equation's state, and the tests can compare them as strings.
		return eq.getFormattedMathML(markup, PACKED, false, "", NUMERIC);
	}

	/** The markup with the attributes of each start tag in name order. */
	static String sortAttributes(String mml) {
		// Group 1 is the element name, group 2 one or more " name='value'" pairs, and group 3 an
		// optional self-closing slash. Only single-quoted attributes match, and tags without
		// attributes are left as they are: "<mspace width='1em'/>" matches with one pair and a
		// slash, while "<mi>" does not match.
		Matcher m = Pattern.compile("<(\\w+)((?: [^ =>]+='[^']*')+)(/?)>").matcher(mml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The split happens only at a space that starts a new name=' pair, so a space inside a
			// value stays in its attribute. For example, " mathcolor='red' displaystyle='true'"
			// becomes two items, and sorting puts displaystyle first.
			String[] atts = m.group(2).trim().split(" (?=[^ =>]+=')");
			Arrays.sort(atts);
			// quoteReplacement keeps a $ or \ in the rebuilt tag from being read as a group
			// reference by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + " " + String.join(" ", atts) + m.group(3) + ">"));
		}
		// Copies the text after the last matched tag, such as the closing tags.
		m.appendTail(sb);
		return sb.toString();
	}

	@Test
	void parseThenWriteGivesTheSameMarkup() throws Exception {
		// The cases cover token elements with character references and escaped text, style and
		// fraction attributes, roots, scripts, under/over, a table, fenced, multiscripts with none
		// and mprescripts, and an XML comment.
		String[] cases = {
			"<math><mi>x</mi><mo>+</mo><mn>9</mn></math>",
			"<math><mi>&#x3B1;</mi><mo>&#x2264;</mo><mtext>a &amp; b &lt; c</mtext><mspace width='1em'/></math>",
			"<math><mstyle mathcolor='red' displaystyle='true'><mfrac linethickness='3px'><mi>a</mi><mi>b</mi></mfrac></mstyle></math>",
			"<math><msqrt><mi>x</mi><mo>+</mo><mn>1</mn></msqrt><mroot><mi>x</mi><mn>3</mn></mroot></math>",
			"<math><msub><mi>a</mi><mi>i</mi></msub><msup><mi>b</mi><mn>2</mn></msup><msubsup><mi>c</mi><mi>j</mi><mi>k</mi></msubsup></math>",
			"<math><munderover><mo>&#x2211;</mo><mi>i</mi><mi>n</mi></munderover><mover accent='true'><mi>x</mi><mo>^</mo></mover></math>",
			"<math><mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>2</mn></mtd></mtr></mtable><mfenced open='['><mi>a</mi></mfenced></math>",
			"<math><mmultiscripts><mi>R</mi><mi>i</mi><none/><mprescripts/><mi>j</mi><none/></mmultiscripts></math>",
			"<math><mi>x</mi><!-- note --><mo>=</mo><menclose notation='box'><mn>2</mn></menclose></math>",
		};
		EquationOptions opts = new EquationOptions();
		for (String mml : cases) {
			EquationProvider eq = parse(mml, opts);
			// the markup written into images (mixed) is the markup read; it may give the
			// attributes in another order
			assertEquals(sortAttributes(mml), sortAttributes(write(eq, MIXED)));
			// the tree writes the markup read (msqrt makes one row of several children), also
			// after rendering, and what it writes reads back to a tree that writes the same
			String presentation = write(eq, PRESENTATION);
			// Only the row that msqrt adds around several children is removed.
			// "<msqrt><mrow>…</mrow></msqrt>" becomes "<msqrt>…</msqrt>", and every other
			// character must match the input exactly.
			assertEquals(mml, presentation.replace("<msqrt><mrow>", "<msqrt>").replace("</mrow></msqrt>", "</msqrt>"));
			// The layout comes after the first presentation output, so the next line checks that
			// rendering leaves the written tree unchanged.
			eq.instantiateImage();
			assertEquals(presentation, write(eq, PRESENTATION));
			// Reading the presentation output back and writing it again must give the same string,
			// so the output is a fixed point of parse and write.
			assertEquals(presentation, write(parse(presentation, opts), PRESENTATION));
		}
	}

	@Test
	void renderingKeepsTheMathvariantOfADifferentialD() throws Exception {
		// The mathvariant attribute on this operator must still be written, exactly as read, after
		// layout.
		String mml = "<math><mo mathvariant='normal'>&#x2146;</mo><mi>x</mi></math>";
		EquationProvider eq = parse(mml, new EquationOptions());
		eq.instantiateImage();
		assertEquals(mml, write(eq, PRESENTATION));
	}

	@Test
	void lineBreakingWrapsTheTopLevelOnce() throws Exception {
		EquationOptions opts = new EquationOptions();
		// The break width is set on the options before parsing, so every layout of this equation
		// is done with line breaking.
		opts.setBreakWidth(40);
		EquationProvider eq = parse("<math><mrow><mi>a</mi><mo>+</mo><mi>b</mi><mo>+</mo><mi>c</mi></mrow></math>", opts);
		eq.instantiateImage();
		String once = write(eq, PRESENTATION);
		// Laying out twice more must neither wrap the row again nor change the written markup.
		eq.instantiateImage();
		eq.instantiateImage();
		assertEquals(once, write(eq, PRESENTATION));
		// The written markup is given as the failure message.
		assertFalse(once.contains("<mrow><mrow>"), once);
		// several top-level children are wrapped into one row, once
		eq = parse("<math><mi>a</mi><mo>+</mo><mi>b</mi><mo>+</mo><mi>c</mi></math>", opts);
		eq.instantiateImage();
		eq.instantiateImage();
		// Several top-level children end up inside exactly one mrow, even after two layouts.
		assertEquals("<math><mrow><mi>a</mi><mo>+</mo><mi>b</mi><mo>+</mo><mi>c</mi></mrow></math>", write(eq, PRESENTATION));
	}
}
