/*
 * Checks the three ways a Comparator judges two MathML expressions equal (as strings, as content
 * trees, as functions) and the can-compare checks and error text that go with them. Each test
 * loads a pair with setMathML and then asks; a test may load another pair into the same
 * comparator.
 */
package com.telberen.mathflow.sdk.eval;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComparatorTest {

	static final String X_PLUS_1 = "<math><mi>x</mi><mo>+</mo><mn>1</mn></math>";

	Comparator cmp;

	@BeforeEach
	void setUp() {
		// On a machine with no display, assumeFalse skips each test instead of failing it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the comparator needs a display");
		cmp = new Comparator();
		// Error printing is off; failures are read through getError instead.
		cmp.setPrintErrors(false);
	}

	@Test
	void sameMarkupInAnotherShapeIsEqualAsContentNotAsString() {
		// Only the wrapping mrow and the spaces differ, so the strings differ while the content
		// and the function agree.
		cmp.setMathML(X_PLUS_1, "<math> <mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow> </math>");
		assertTrue(cmp.canCompare());
		assertFalse(cmp.compareAsString());
		assertTrue(cmp.compareAsContent());
		assertTrue(cmp.compareAsFunction());
	}

	@Test
	void equalFunctionsInAnotherFormAreEqualOnlyAsFunctions() {
		// (x+1)² expands to x²+2x+1: different content trees, but the same value at every sample.
		cmp.setMathML("<math><msup><mrow><mo>(</mo><mi>x</mi><mo>+</mo><mn>1</mn><mo>)</mo></mrow><mn>2</mn></msup></math>",
				"<math><msup><mi>x</mi><mn>2</mn></msup><mo>+</mo><mn>2</mn><mi>x</mi><mo>+</mo><mn>1</mn></math>");
		assertFalse(cmp.compareAsContent());
		assertTrue(cmp.compareAsFunction());

		// x+1 and x+2 differ by 1 at every x, so no sample can match.
		cmp.setMathML(X_PLUS_1, "<math><mi>x</mi><mo>+</mo><mn>2</mn></math>");
		assertFalse(cmp.compareAsFunction());
	}

	@Test
	void functionWithNoValueOnTheSamplesDiffersFromOneWithValues() {
		// the square root of x - 1 has no real value on the sample interval [0, 1)
		cmp.setMathML("<math><msqrt><mi>x</mi><mo>-</mo><mn>1</mn></msqrt></math>", "<math><mn>0</mn></math>");
		assertTrue(cmp.canCompareAsFunction());
		assertFalse(cmp.compareAsFunction());
	}

	@Test
	void whatCannotBeComparedIsReported() {
		// An empty first expression cannot be compared even as a string, and it leaves an error
		// message.
		cmp.setMathML("", X_PLUS_1);
		assertFalse(cmp.canCompareAsString());
		assertFalse(cmp.getError().isEmpty());

		// x and y give a content tree but not a function of one variable; the error names the
		// first expression.
		cmp.setMathML("<math><mi>x</mi><mi>y</mi></math>", X_PLUS_1);
		assertTrue(cmp.canCompareAsContent());
		assertFalse(cmp.canCompareAsFunction());
		assertTrue(cmp.getError().startsWith("Expression 1"), cmp.getError());
		assertFalse(cmp.compareAsFunction());
	}
}
