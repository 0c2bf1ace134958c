/*
 * Tests ArrayDims. The first test shows that spanned cells are marked occupied and have their
 * separator flags cleared in the span's first cell, though not in its far corner. The second shows
 * that short attribute lists repeat their last value and that row alignment has a default until it
 * is set.
 */
package welmefen.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ArrayDimsTest {

	@Test
	void spansOccupyTheirCellsAndKeepLinesOutOfThem() {
		ArrayDims dims = new ArrayDims();
		// A 2x2 span at the origin and a single cell in column 2 give one row of three columns.
		// Row 1 exists only because the span reaches into it.
		dims.setCellSpan(0, 0, null, 2, 2);
		dims.setCellSpan(0, 2, null, 1, 1);
		assertEquals(3, dims.getCurNumCols());
		assertEquals(1, dims.getCurNumRows());
		// the grid stays rectangular, spanned-into rows included
		assertTrue(dims.getCell(1, 1).occupied);
		assertFalse(dims.getCell(1, 2).occupied);
		// The span's first cell has both separator flags off, while (1,1), its far corner, keeps
		// them on.
		assertFalse(dims.getCell(0, 0).draw_rSep);
		assertFalse(dims.getCell(0, 0).draw_cSep);
		assertTrue(dims.getCell(1, 1).draw_rSep);
		assertTrue(dims.getCell(1, 1).draw_cSep);
		// MTr.fitCol treats a missing row as free through this exception
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> dims.getCell(2, 0));
	}

	@Test
	void listValuesRepeatTheLastAndAlignmentsFallBack() {
		Vector<String> v = new Vector<String>();
		v.add("left");
		v.add("right");
		// Index 5 is past the two-value list, so the last value, right, is repeated.
		assertEquals("right", ArrayDims.getStringAttrValue(v, 5));
		ArrayDims dims = new ArrayDims();
		dims.ColAlignValues = v;
		assertEquals(3, dims.getColAlign(4));
		// no rowalign anywhere: baseline
		assertEquals(12, dims.getRowAlign(0));
		dims.setRowAlign(0, 9);
		assertEquals(9, dims.getRowAlign(0));
		// An empty string still yields one entry, not an empty list.
		assertEquals(1, ArrayDims.groupAlignValuesToTypes("").size());
		assertEquals(4, ArrayDims.groupAlignValuesToTypes("{left decimalpoint}").get(1).intValue());
	}
}
