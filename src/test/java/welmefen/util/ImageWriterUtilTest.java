package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ImageWriterUtilTest {

	@Test
	void nonAsciiCharactersBecomeDecimalReferencesAndMarkupStays() {
		String mml = "<math><mi mathvariant=\"bold\">\u03b1</mi><mo>&lt;</mo><mi>\uD835\uDD38</mi></math>";
		String out = ImageWriterUtil.postProcessForMP(mml);
		assertEquals("<math><mi mathvariant=\"bold\">&#945;</mi><mo>&lt;</mo><mi>&#120120;</mi></math>", out);
		// a second pass, as on the EPS-to-PNG fallback, changes nothing
		assertEquals(out, ImageWriterUtil.postProcessForMP(out));
	}
}
