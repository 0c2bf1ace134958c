package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

class JavaHelpTest {

	@Test
	void showsTheTopicOfTheHelpIdGiven() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// as main does with the arguments welmefen/util/javahelp/test.hs second
		JavaHelp help = new JavaHelp(null, "welmefen/util/javahelp/test.hs");
		// the help set is a test resource, found through the class path
		assertTrue(help.isHelpSetLoaded(), "welmefen/util/javahelp/test.hs not on the class path");
		help.showID("second", "javax.help.MainWindow", "Main_Window");
		try {
			assertTrue(help.getHelpBroker().getWindowPresentation().isDisplayed());
			assertEquals("second", help.getHelpID());
		} finally {
			help.getHelpBroker().getWindowPresentation().setDisplayed(false);
		}
	}
}
