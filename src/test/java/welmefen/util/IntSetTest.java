package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IntSetTest {

	@Test
	void sizeCountsDistinctValues() {
		IntSet set = new IntSet();
		for (int i = 0; i < 20; i++) {
			set.addElement(i % 10);
		}
		assertEquals(10, set.size());
		set.clear();
		set.addElement(3);
		assertEquals(1, set.size());
	}
}
