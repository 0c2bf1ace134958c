/*
 * Loads MathML into an Evaluator with setMathML, then reads values with evalAt, the free-variable
 * check with canEvaluate and the reason for a failure with getError. Both presentation and content
 * markup are accepted; presentation markup is turned into a content tree whose operator order the
 * tests check through the values it gives. A new evaluator is built for each test and reloaded
 * several times within it.
 */
package com.telberen.mathflow.sdk.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The evaluator builds its parameters from an applet, so it needs a display (CI runs under Xvfb).
 */
class EvaluatorTest {

	Evaluator ev;

	@BeforeEach
	void setUp() {
		// Skipped, not failed, when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the evaluator needs a display");
		ev = new Evaluator();
	}

	@Test
	void evaluatesPresentationMathMLInItsFreeVariable() {
		assertTrue(ev.setMathML("<math><msup><mi>x</mi><mn>2</mn></msup><mo>+</mo><mn>1</mn></math>"));
		assertTrue(ev.canEvaluate());
		// x²+1 at x = 3 is 9 + 1 = 10.
		assertEquals(10.0, ev.evalAt(3.0), 1e-12);
		// Whitespace is stripped, so only the tree itself is compared.
		String content = ev.getContentMathML().replaceAll("\\s+", "");
		assertEquals("<math><apply><plus/><apply><power/><ci>x</ci><cn>2</cn></apply><cn>1</cn></apply></math>", content);
	}

	@Test
	void evaluatesContentMathML() {
		assertTrue(ev.setMathML("<math><apply><divide/><apply><sin/><ci>t</ci></apply><ci>t</ci></apply></math>"));
		// sin(t)/t at t = 0.5; t serves as the free variable just as x does.
		assertEquals(Math.sin(0.5) / 0.5, ev.evalAt(0.5), 1e-12);
	}

	@Test
	void operatorsBindByPrecedenceAndAssociateLeft() {
		assertTrue(ev.setMathML("<math><mn>2</mn><mo>+</mo><mn>3</mn><mo>&#xD7;</mo><mn>4</mn></math>"));
		// 2 + 3×4 = 14; plain left-to-right reading would give 20.
		assertEquals(14.0, ev.evalAt(0), 0);
		assertTrue(ev.setMathML("<math><mn>10</mn><mo>-</mo><mn>4</mn><mo>-</mo><mn>3</mn></math>"));
		// Left association gives (10−4)−3 = 3; right association would give 9.
		assertEquals(3.0, ev.evalAt(0), 0);
		assertTrue(ev.setMathML("<math><mn>1</mn><mo>/</mo><mn>4</mn><mo>+</mo><mi>x</mi></math>"));
		// 1/4 + x at x = 2 is 0.25 + 2 = 2.25.
		assertEquals(2.25, ev.evalAt(2), 0);
		assertTrue(ev.setMathML("<math><mo>(</mo><mi>x</mi><mo>+</mo><mn>1</mn><mo>)</mo><mo>(</mo><mi>x</mi><mo>-</mo><mn>1</mn><mo>)</mo></math>"));
		// Two bracketed groups side by side multiply: (3+1)(3−1) = 8.
		assertEquals(8.0, ev.evalAt(3), 0);
		// a leading sign binds before the infix operators after it
		assertTrue(ev.setMathML("<math><mo>-</mo><mi>x</mi><mo>&#xD7;</mo><mn>2</mn><mo>+</mo><mn>1</mn></math>"), ev.getError());
		// At x = 3, (−3)×2 + 1 = −5, while a sign over the whole rest would give −(6+1) = −7.
		assertEquals(-5.0, ev.evalAt(3), 0);
	}

	@Test
	void manyBracketedTermsAreEachGrouped() {
		// nine rows that each need one grouping, more than the limit of one row
		String term = "<mo>(</mo><mn>1</mn><mo>+</mo><mn>2</mn><mo>&#xD7;</mo><mi>x</mi><mo>)</mo>";
		// Nine copies of (1 + 2×x) joined by +; at x = 1 each is 3, so the sum is 27.
		String mml = term;
		for (int i = 1; i < 9; i++)
			mml += "<mo>+</mo>" + term;
		assertTrue(ev.setMathML("<math>" + mml + "</math>"), ev.getError());
		assertEquals(27.0, ev.evalAt(1), 0);
	}

	@Test
	void boundVariableTakesItsValue() {
		assertTrue(ev.setMathML("<math><mi>x</mi><mo>&#x2062;</mo><mi>y</mi><mo>+</mo><mi>y</mi></math>"));
		// x·y + y has two free variables, so it cannot be evaluated until one is bound.
		assertFalse(ev.canEvaluate());
		assertTrue(ev.getError().contains("More than one variable"), ev.getError());
		ev.bindVariable("y", 5);
		assertTrue(ev.canEvaluate());
		// With y = 5 and x = 3: 3×5 + 5 = 20.
		assertEquals(20.0, ev.evalAt(3), 0);
		ev.unbindVariable("y");
		// Once y is unbound again, the value is NaN.
		assertTrue(Double.isNaN(ev.evalAt(3)));
	}

	@Test
	void whatCannotBeEvaluatedIsReported() {
		// a sum is parsed and converted, but the evaluator has no rule for it
		assertTrue(ev.setMathML("<math><munderover><mo>&#x2211;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><mi>i</mi></math>"));
		assertFalse(ev.canEvaluate());
		assertTrue(ev.getError().contains("not implemented"), ev.getError());
		// With no rule, the value is NaN and the message is kept.
		assertTrue(Double.isNaN(ev.evalAt(2)));
		assertFalse(ev.getError().isEmpty());

		// the logarithm of a negative number
		assertTrue(ev.setMathML("<math><mi>ln</mi><mo>&#x2061;</mo><mo>(</mo><mi>x</mi><mo>-</mo><mn>2</mn><mo>)</mo></math>"));
		// canEvaluate is false here even though the expression has values wherever x > 2.
		assertFalse(ev.canEvaluate());
		// ln(1 − 2) = ln(−1) has no real value.
		assertTrue(Double.isNaN(ev.evalAt(1)));
		// ln(3 − 2) = ln 1 = 0, and a point inside the domain leaves no error text.
		assertEquals(0.0, ev.evalAt(3), 1e-12);
		assertEquals("", ev.getError());

		// markup that does not parse leaves the previous expression loaded
		assertFalse(ev.setMathML("<math><mi>x</mi><mo>+</mo></math>"));
		assertFalse(ev.getError().isEmpty());
		// The earlier ln(x − 2) is still loaded, so x = 3 still gives 0.
		assertEquals(0.0, ev.evalAt(3), 1e-12);
	}
}
