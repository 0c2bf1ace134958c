package welmefen.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import welmefen.app.DEquationFactory;
import welmefen.app.Equation;
import welmefen.app.EquationOptions;

class AttributeInheritanceTest {

	/** The equation of mml, laid out, black on white at 24 points. */
	static Equation laidOut(String mml) throws Exception {
		EquationOptions opts = new EquationOptions();
		opts.setPointsize(24);
		opts.setDPI(72);
		Equation eq = (Equation) DEquationFactory.instantiateEquationProvider(mml, opts, null);
		eq.getPreferredSize();
		return eq;
	}

	@Test
	void mstyleHandsItsAttributesDownAndTheNearestWins() throws Exception {
		Equation eq = laidOut("<math><mstyle mathcolor='red' mathsize='2em'>"
				+ "<mi>a</mi><mi mathcolor='blue'>b</mi><mstyle mathcolor='green'><mi>c</mi></mstyle>"
				+ "</mstyle><mi>d</mi></math>");
		Box style = eq.root.getChild(0);
		Box a = style.getChild(0);
		assertEquals("red", a.getAttributeAsString((short) 80));
		assertEquals(Color.red, a.fgcolor);
		assertEquals(Color.blue, style.getChild(1).fgcolor);
		assertEquals(new Color(0, 128, 0), style.getChild(2).getChild(0).fgcolor);
		// outside the mstyle the equation's own colour
		assertEquals(Color.black, eq.root.getChild(1).fgcolor);
		// mathsize 2em in the mstyle doubles the font of its tokens
		assertEquals(48, a.fn.getSize());
		assertEquals(24, eq.root.getChild(1).fn.getSize());
		// attributes not set anywhere come from the defaults
		assertEquals("1", new MFrac(a).getAttributeAsString((short) 24));
	}

	@Test
	void inheritedAndAutomaticCountAsNotSet() throws Exception {
		Equation eq = laidOut("<math><mstyle mathcolor='red' mathbackground='yellow'>"
				+ "<mi mathcolor='inherited'>a</mi><mi mathcolor='automatic' mathvariant='automatic'>b</mi>"
				+ "</mstyle></math>");
		Box a = eq.root.getChild(0).getChild(0);
		Box b = eq.root.getChild(0).getChild(1);
		assertEquals("red", a.getAttributeAsString((short) 80));
		assertEquals(Color.red, a.fgcolor);
		assertEquals(Color.red, b.fgcolor);
		assertEquals(Color.yellow, b.bgcolor);
		// mathvariant falls back to its default, so the single-letter identifier stays italic
		assertEquals("", b.getAttributeAsString((short) 83));
		assertEquals(true, b.isItalic());
	}

	@Test
	void newAttributeWinsOverItsDeprecatedPairAndLengthsTakeTheAttributeUnit() throws Exception {
		Equation eq = laidOut("<math><mstyle fontsize='10pt' color='red'><mi mathsize='30pt'>a</mi>"
				+ "<mi mathcolor='blue' color='green'>b</mi><mi>c</mi></mstyle>"
				+ "<mfrac linethickness='3px'><mn>1</mn><mn>2</mn></mfrac><mo minsize='2'>(</mo></math>");
		Box style = eq.root.getChild(0);
		assertEquals("30pt", style.getChild(0).getDeprecatedAttributePair((short) 0, (short) 82));
		assertEquals("10pt", style.getChild(2).getDeprecatedAttributePair((short) 0, (short) 82));
		assertEquals(Color.blue, style.getChild(1).fgcolor);
		assertEquals(Color.red, style.getChild(2).fgcolor);
		// linethickness is a vertical length: 3px comes back in ex of the fraction's font
		Box frac = eq.root.getChild(1);
		double ex = Double.parseDouble(frac.getAttributeByKey((short) 24));
		assertEquals(3.0, ex * frac.getXHeight(), 0.01);
		// a plain number is a multiple and stays as it is
		assertEquals("2", eq.root.getChild(2).getAttributeByKey((short) 10));
	}

	@Test
	void displaystyleFromMstyleKeepsFractionPartsAtFullSize() throws Exception {
		Equation eq = laidOut("<math><mstyle displaystyle='true'><mfrac><mn>1</mn><mn>2</mn></mfrac></mstyle>"
				+ "<mfrac><mn>1</mn><mn>2</mn></mfrac><mstyle scriptlevel='+1'><mi>x</mi></mstyle></math>");
		assertEquals(0, eq.root.getChild(0).getChild(0).getChild(0).depth);
		assertEquals(1, eq.root.getChild(1).getChild(0).depth);
		assertEquals(1, eq.root.getChild(2).getChild(0).depth);
	}
}
