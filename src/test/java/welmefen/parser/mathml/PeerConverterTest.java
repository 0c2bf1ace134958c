/*
 * Checks a round trip on MathML content markup: each case is loaded as an equation with default
 * options and written back as content, and the output must equal the input string exactly.
 */
package welmefen.parser.mathml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import welmefen.app.DEquationFactory;
import welmefen.app.EquationOptions;
import welmefen.app.EquationProvider;

class PeerConverterTest {

	/**
	 * These are plain numeric arguments for getFormattedMathML; PACKED and NUMERIC share the value
	 * 1 but go to different parameters.
	 */
	static final int CONTENT = 2, PACKED = 1, NUMERIC = 1;

	@Test
	void fencedPresentationOfContentConvertsBackToTheSameContent() throws Exception {
		String[] cases = {
			"<math><apply><sin/><apply><plus/><ci>a</ci><ci>b</ci></apply></apply></math>",
			"<math><apply><power/><apply><plus/><ci>x</ci><ci>y</ci></apply><apply><minus/><ci>n</ci><cn>3</cn></apply></apply></math>",
			"<math><interval closure='open-closed'><ci>a</ci><ci>b</ci></interval></math>",
			"<math><apply><abs/><ci>x</ci></apply></math>",
		};
		for (String mml : cases) {
			EquationProvider eq = DEquationFactory.instantiateEquationProvider(mml, new EquationOptions(), null);
			// the content is shown in its presentation form, which is normalized and converted back
			assertEquals(mml, eq.getFormattedMathML(CONTENT, PACKED, false, "", NUMERIC));
		}
	}
}
