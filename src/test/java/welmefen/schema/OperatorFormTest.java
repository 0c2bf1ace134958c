package welmefen.schema;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welmefen.app.DEquationFactory;
import welmefen.app.Equation;
import welmefen.app.EquationOptions;
import welmefen.constants.OperatorProperty;

class OperatorFormTest {

	/** The children of the first row of mml, parsed but not laid out. */
	static Box row(String mml) throws Exception {
		Equation eq = (Equation) DEquationFactory.instantiateEquationProvider("<math><mrow>" + mml + "</mrow></math>",
				new EquationOptions(), null);
		return eq.root.getChild(0);
	}

	static OperatorProperty lookUp(Box b) {
		MO mo = (MO) b;
		mo.dictLookUp();
		return mo.getOperatorProperty();
	}

	@Test
	void positionInTheRowPicksTheForm() throws Exception {
		// "-" first is the prefix minus, between operands the binary one, last the postfix (infix) one
		Box r = row("<mo>-</mo><mi>a</mi><mo>-</mo><mi>b</mi><mo>-</mo>");
		assertFalse(lookUp(r.getChild(0)).binaryop);
		assertTrue(lookUp(r.getChild(2)).binaryop);
		assertTrue(lookUp(r.getChild(4)).binaryop);
		// fences: "(" first opens, ")" last closes
		r = row("<mo>(</mo><mi>a</mi><mo>)</mo>");
		assertTrue(lookUp(r.getChild(0)).isLFence());
		assertTrue(lookUp(r.getChild(2)).isRFence());
		// leading space-like siblings are passed over: the minus after them is still first
		r = row("<mspace width='1em'/><mo>-</mo><mi>a</mi>");
		r.layout();
		assertFalse(lookUp(r.getChild(1)).binaryop);
		// a lone operator takes the infix form
		assertTrue(lookUp(row("<mo>-</mo>").getChild(0)).binaryop);
	}

	@Test
	void formAttributeAndEmbellishmentDecide() throws Exception {
		// the form attribute wins over the place
		Box r = row("<mi>a</mi><mo form='prefix'>-</mo><mi>b</mi>");
		assertFalse(lookUp(r.getChild(1)).binaryop);
		r = row("<mo form='infix'>-</mo><mi>b</mi>");
		assertTrue(lookUp(r.getChild(0)).binaryop);
		// an embellished operator counts at the place of the outermost embellishment
		r = row("<msub><mo>-</mo><mi>i</mi></msub><mi>b</mi>");
		assertFalse(lookUp(r.getChild(0).getChild(0)).binaryop);
		r = row("<mi>a</mi><msub><mo>-</mo><mi>i</mi></msub><mi>b</mi>");
		assertTrue(lookUp(r.getChild(1).getChild(0)).binaryop);
		// in a style that holds only it, the operator counts at the place of the style
		r = row("<mstyle><mo>-</mo></mstyle><mi>b</mi>");
		assertFalse(lookUp(r.getChild(0).getChild(0)).binaryop);
	}
}
