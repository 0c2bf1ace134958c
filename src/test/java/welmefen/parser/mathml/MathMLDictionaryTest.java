package welmefen.parser.mathml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welmefen.constants.AttributeConstants;

class MathMLDictionaryTest {

	@Test
	void everyAttributeKeyRoundTripsThroughItsName() {
		assertEquals(AttributeConstants.ATTRIBUTE_NAMES.length, AttributeConstants.ATTRIBUTE_UNITS.length);
		for (short key = 0; key < AttributeConstants.ATTRIBUTE_NAMES.length; key++) {
			String name = AttributeConstants.ATTRIBUTE_NAMES[key];
			assertEquals(key, MathMLDictionary.getAttribute(name), name);
			// the parser looks names up lower-cased
			assertTrue(MathMLDictionary.AttributeTypes.containsKey(name.toLowerCase()), name);
		}
		assertEquals(-1, MathMLDictionary.getAttribute("nosuchattribute"));
	}

	@Test
	void everyElementKeywordRoundTripsThroughItsName() {
		for (short keyword = 0; keyword < 400; keyword++) {
			String name = MathMLDictionary.getElementName(keyword);
			// 329 is the keyword of a not-exists sign, written as exists
			if (name != null && keyword != 329) {
				assertEquals(keyword, MathMLDictionary.getKeyword(name), name);
			}
		}
		assertNull(MathMLDictionary.getElementName((short) -1));
		assertEquals(-1, MathMLDictionary.getKeyword("foreign"));
	}

	@Test
	void namesAgreeWithTheNumbersTheCodeWrites() {
		assertEquals(4, MathMLDictionary.getAttribute("color"));
		assertEquals(17, MathMLDictionary.getAttribute("background"));
		assertEquals(21, MathMLDictionary.getAttribute("displaystyle"));
		assertEquals(52, MathMLDictionary.getAttribute("definitionURL"));
		assertEquals(65, MathMLDictionary.getAttribute("style"));
		assertEquals(73, MathMLDictionary.getAttribute("linebreak"));
		assertEquals(119, MathMLDictionary.getAttribute("dsi:indentamount"));
		assertEquals(1, MathMLDictionary.getKeyword("math"));
		assertEquals(23, MathMLDictionary.getKeyword("mtable"));
		assertEquals(171, MathMLDictionary.getKeyword("apply"));
		assertEquals(MathMLDictionary.LT, MathMLDictionary.getKeyword("lt"));
		assertEquals(122, MathMLDictionary.getAnyKeyword("+"));
		assertEquals(137, MathMLDictionary.getFunctionKeyword("sin"));
		assertEquals(-1, MathMLDictionary.getFunctionKeyword("x"));
		assertFalse(MathMLDictionary.isValidMathMLAttribute("dsi:indentamount"));
		assertTrue(MathMLDictionary.isValidMathMLAttribute("mathvariant"));
	}
}
