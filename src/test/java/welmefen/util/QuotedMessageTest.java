package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import welmefen.resources.Messages;

class QuotedMessageTest {

	@Test
	void aMessageWithAQuoteKeepsItAndGetsItsParameter() {
		// as ApplicationInfo reports a folder it cannot make
		assertEquals("Can't create directory: /tmp/x", Messages.getString("Can't create directory: {0}", "/tmp/x"));
	}
}
