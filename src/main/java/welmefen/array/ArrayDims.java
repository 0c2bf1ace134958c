package welmefen.array;

import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import welmefen.schema.Box;
import welmefen.schema.MAlignMark;
import welmefen.schema.MTable;
import welmefen.schema.MTd;

/**
 * The grid of one laid out table (mtable). MTable makes a fresh ArrayDims for every layout and
 * gives it the table attributes; each MTr and MTd registers its cells, spans, sizes and
 * alignments; process() then sizes the columns and rows, and the rows and cells are placed from
 * the results.
 * <p>
 * The grid is kept rectangular: every row has getCurNumCols() cells, and a cell covered by a
 * row or column span is marked occupied. Only the cell at the top left of a span holds the mtd.
 * <p>
 * Layout codes, shared with MTable, MTr, MTd, MLabeledTr and CellInfo:
 * <ul>
 * <li>0: alignment not set</li>
 * <li>column and group alignment: 1 left, 2 center, 3 right, 4 decimalpoint (groups only)</li>
 * <li>lines (rowlines, columnlines, frame): 6 none, 7 solid, 8 dashed</li>
 * <li>row and table alignment: 9 top, 10 bottom, 11 center, 12 baseline, 13 axis</li>
 * <li>label side: 1 left, 3 right, 15 leftoverlap, 16 rightoverlap</li>
 * </ul>
 * All sizes are in pixels.
 */
public class ArrayDims {

	// Attribute lists of the mtable, stored by MTable. Spacings are already in pixels. Where a
	// list is shorter than the rows, columns or gaps, its last entry repeats.
	public Vector<String> RowAlignValues = new Vector<String>();
	public Vector<String> ColAlignValues = new Vector<String>();
	public Vector<Float> RowSpacingValues = new Vector<Float>();
	public Vector<Float> ColSpacingValues = new Vector<Float>();
	public Vector<String> RowLinesValues = new Vector<String>();
	public Vector<String> ColLinesValues = new Vector<String>();
	/**
	 * One entry per column, each the groupalign values of that column, e.g. "left decimalpoint".
	 */
	public Vector<String> GroupAlignValues = new Vector<String>();
	public Vector<String> AlignScopeValues = new Vector<String>();

	/**
	 * The columnalign and groupalign lists of the row being laid out, stored by that row.
	 */
	public Vector<String> MTrColAlignValues = new Vector<String>();
	public Vector<String> MTrGroupAlignValues = new Vector<String>();

	// the grid: a Vector of rows, each a Vector of cells
	private Vector<Vector<CellInfo>> cells = new Vector<Vector<CellInfo>>();
	private int numRows = 0;
	private int numCols = 0;
	// row alignments set by the rows; 0 where a row set none
	private Vector<Integer> rowAligns = new Vector<Integer>();

	private int xwidth = 0;
	private int xheight = 0;
	private boolean hasAlignGroups = false;
	private int matrixAlign = 13;
	private int matrixAlignRow = 0;
	private int frame = 6;
	private int frameHSpacing = 0;
	private int frameVSpacing = 0;
	// Tables start out equal; MTable turns these off only for an explicit "false".
	private boolean equalRows = true;
	private boolean equalCols = true;
	private int tableWidth = 0;
	private int labelSide = 3;
	private int minLabelSpacing = 0;

	// results of process()
	private int[] colWidth = new int[0];
	private int[] colLeft = new int[0];
	private int[] colSep = new int[0];
	private int[] rowAscent = new int[0];
	private int[] rowDescent = new int[0];
	private int[] rowTop = new int[0];
	private int[] rowSep = new int[0];
	private int width = 0;
	private int height = 0;
	private int ascent = 0;
	private int descent = 0;

	// ---------------------------------------------------------------
	// attribute values to layout codes

	/**
	 * Row or table alignment: "top" 9, "bottom" 10, "center" 11, "baseline" 12, "axis" 13. Case
	 * and surrounding blanks are ignored.
	 *
	 * @param value the attribute value; may be null.
	 * @param defaultType returned for null or any other value.
	 */
	public static int rowValueToType(String value, int defaultType) {
		if (value == null) return defaultType;
		String v = value.trim().toLowerCase();
		if (v.equals("top")) return 9;
		if (v.equals("bottom")) return 10;
		if (v.equals("center")) return 11;
		if (v.equals("baseline")) return 12;
		if (v.equals("axis")) return 13;
		return defaultType;
	}

	/**
	 * Column alignment: "left" 1, "center" 2, "right" 3.
	 *
	 * @param value the attribute value; may be null.
	 * @param defaultType returned for null or any other value.
	 */
	public static int colValueToType(String value, int defaultType) {
		if (value == null) return defaultType;
		String v = value.trim().toLowerCase();
		if (v.equals("left")) return 1;
		if (v.equals("center")) return 2;
		if (v.equals("right")) return 3;
		return defaultType;
	}

	/**
	 * Column alignment as colValueToType(value, 0): an unknown value leaves it unset, and the
	 * table's value for the column then applies.
	 */
	public static int colValueToType(String value) {
		return colValueToType(value, 0);
	}

	/**
	 * Line style: "none" 6, "solid" 7, "dashed" 8.
	 *
	 * @param value the attribute value; may be null.
	 * @param defaultType returned for null or any other value.
	 */
	public static int sepValueToType(String value, int defaultType) {
		if (value == null) return defaultType;
		String v = value.trim().toLowerCase();
		if (v.equals("none")) return 6;
		if (v.equals("solid")) return 7;
		if (v.equals("dashed")) return 8;
		return defaultType;
	}

	/**
	 * Group alignment: "left" 1, "center" 2, "right" 3, "decimalpoint" 4. Anything else gives
	 * left, the MathML default.
	 */
	public static int groupAlignValueToType(String value) {
		if (value == null) return 1;
		String v = value.trim().toLowerCase();
		if (v.equals("center")) return 2;
		if (v.equals("right")) return 3;
		if (v.equals("decimalpoint")) return 4;
		return 1;
	}

	/**
	 * The group alignments of a list such as "left decimalpoint", one per align group. Braces are
	 * ignored. The result always holds at least one value: null or an empty list gives left.
	 */
	public static Vector<Integer> groupAlignValuesToTypes(String values) {
		Vector<Integer> types = new Vector<Integer>();
		if (values != null) {
			StringTokenizer st = new StringTokenizer(values, " \t\n\r\f{}");
			while (st.hasMoreTokens()) {
				types.addElement(Integer.valueOf(groupAlignValueToType(st.nextToken())));
			}
		}
		if (types.size() == 0) {
			types.addElement(Integer.valueOf(1));
		}
		return types;
	}

	/**
	 * Returns entry index of a list, or its last entry when the list is shorter; null for a null
	 * or empty list.
	 */
	public static String getStringAttrValue(Vector<String> values, int index) {
		if (values == null || values.size() == 0) return null;
		if (index < values.size()) return values.elementAt(index);
		return values.lastElement();
	}

	// ---------------------------------------------------------------
	// table attributes, set by MTable

	/**
	 * Remembers the font measures of the table: the width of 'x' and the x-height.
	 */
	public void setXDims(int xwidth, int xheight) {
		this.xwidth = xwidth;
		this.xheight = xheight;
	}

	/**
	 * With align groups present, process() lines up the groups of each column.
	 */
	public void setHasAlignGroups(boolean b) {
		hasAlignGroups = b;
	}

	/**
	 * Sets how the table sits on the baseline around it.
	 *
	 * @param type 9 top, 10 bottom, 11 center, 12 baseline or 13 axis.
	 * @param row 0 for the whole table, else the row that aligns: 1 the first, -1 the last.
	 */
	public void setMatrixAlign(int type, int row) {
		matrixAlign = type;
		matrixAlignRow = row;
	}

	/**
	 * @param type the frame line style, 6 none, 7 solid or 8 dashed.
	 */
	public void setFrame(int type) {
		frame = type;
	}

	/**
	 * Space between the frame and the cells.
	 *
	 * @param h to the left and right.
	 * @param v above and below.
	 */
	public void setFrameSpacing(int h, int v) {
		frameHSpacing = h;
		frameVSpacing = v;
	}

	public void setEqualRows(boolean b) {
		equalRows = b;
	}

	public void setEqualCols(boolean b) {
		equalCols = b;
	}

	/**
	 * A width the table is widened to when its columns are narrower; the extra space goes to the
	 * columns evenly.
	 */
	public void setTableWidth(int w) {
		tableWidth = w;
	}

	/**
	 * @param side 1 left, 3 right, 15 leftoverlap or 16 rightoverlap.
	 */
	public void setLabelSide(int side) {
		labelSide = side;
	}

	public int getLabelSide() {
		return labelSide;
	}

	public void setMinLabelSpacing(int spacing) {
		minLabelSpacing = spacing;
	}

	public int getMinLabelSpacing() {
		return minLabelSpacing;
	}

	// ---------------------------------------------------------------
	// cells, set by the rows and cells

	public int getCurNumRows() {
		return numRows;
	}

	public int getCurNumCols() {
		return numCols;
	}

	/**
	 * Returns the cell at row, col.
	 *
	 * @exception ArrayIndexOutOfBoundsException when no cell has been registered there.
	 */
	public CellInfo getCell(int row, int col) {
		return cells.elementAt(row).elementAt(col);
	}

	/**
	 * Registers a cell and the cells its spans cover, growing the grid as needed. A null mtd
	 * claims the place for an empty row. Spans below 1 count as 1.
	 */
	public void setCellSpan(int row, int col, MTd mtd, int rspan, int cspan) {
		if (rspan < 1) rspan = 1;
		if (cspan < 1) cspan = 1;
		ensureCols(col + cspan);
		ensureRow(row + rspan - 1);
		if (numRows < row + 1) numRows = row + 1;

		CellInfo origin = getCell(row, col);
		origin.mtdBox = mtd;
		origin.rspan = rspan;
		origin.cspan = cspan;
		for (int i = row; i < row + rspan; i++) {
			for (int j = col; j < col + cspan; j++) {
				CellInfo ci = getCell(i, j);
				ci.occupied = true;
				// no lines are drawn inside a span
				ci.draw_rSep = (i == row + rspan - 1);
				ci.draw_cSep = (j == col + cspan - 1);
			}
		}
	}

	/**
	 * Takes the size of a laid out cell.
	 */
	public void setCellDims(int row, int col, MTd mtd) {
		CellInfo ci = getCell(row, col);
		ci.mtdBox = mtd;
		ci.ascent = mtd.getAscent();
		ci.descent = mtd.getDescent();
		ci.height = ci.ascent + ci.descent;
		ci.width = mtd.getWidth();
	}

	/**
	 * Sets the alignment of a row; cells of the row that set none follow it.
	 */
	public void setRowAlign(int row, int type) {
		ensureRow(row);
		if (numRows < row + 1) numRows = row + 1;
		while (rowAligns.size() <= row) {
			rowAligns.addElement(Integer.valueOf(0));
		}
		rowAligns.setElementAt(Integer.valueOf(type), row);
	}

	/**
	 * The row's own alignment, or the table's rowalign for it when the row set none.
	 */
	public int getRowAlign(int row) {
		if (row < rowAligns.size()) {
			int type = rowAligns.elementAt(row).intValue();
			if (type != 0) return type;
		}
		return getRAfromMtable(row);
	}

	/**
	 * The table's rowalign for a row; baseline when the table gives none.
	 */
	public int getRAfromMtable(int row) {
		return rowValueToType(getStringAttrValue(RowAlignValues, row), 12);
	}

	/**
	 * The table's columnalign for a column; center when the table gives none.
	 */
	public int getColAlign(int col) {
		return colValueToType(getStringAttrValue(ColAlignValues, col), 2);
	}

	/**
	 * The table's groupalign list for a column, or null when the table gives none.
	 */
	public String getGroupAlign(int col) {
		return getStringAttrValue(GroupAlignValues, col);
	}

	/**
	 * Sets the alignments a cell ends up with. A type of 0 leaves the row's or the column's
	 * alignment to apply.
	 *
	 * @param groupAlign the cell's groupalign list, or null.
	 */
	public void setCellAlign(int row, int col, int rowAlign, int colAlign, String groupAlign) {
		CellInfo ci = getCell(row, col);
		ci.ra = rowAlign;
		ci.ca = colAlign;
		ci.groupAlignString = groupAlign;
		ci.groupAlignList = groupAlignValuesToTypes(groupAlign);
	}

	/**
	 * The table's alignmentscope for a column: false only for an explicit "false".
	 */
	public boolean getAlignScope(int col) {
		String value = getStringAttrValue(AlignScopeValues, col);
		return value == null || !value.trim().equalsIgnoreCase("false");
	}

	/**
	 * Finds the first align mark in the cells of the columns whose alignmentscope is false, where
	 * marks count for the table around this one. Columns are searched left to right, each top to
	 * bottom; a nested table is searched the same way. Returns null when there is none.
	 */
	public MAlignMark findAlignMarkUsingAlignmentScope() {
		for (int col = 0; col < numCols; col++) {
			if (getAlignScope(col)) continue;
			for (int row = 0; row < numRows; row++) {
				CellInfo ci = getCell(row, col);
				if (ci.mtdBox != null) {
					MAlignMark mark = findAlignMark(ci.mtdBox);
					if (mark != null) return mark;
				}
			}
		}
		return null;
	}

	private static MAlignMark findAlignMark(Box box) {
		for (int i = 0; i < box.getNumChildren(); i++) {
			Box child = box.getChild(i);
			if (child == null) continue;
			MAlignMark mark;
			if (child instanceof MAlignMark) {
				mark = (MAlignMark) child;
			} else if (child instanceof MTable) {
				mark = ((MTable) child).getArrayDims() != null
					? ((MTable) child).findAlignMarkUsingAlignmentScope() : null;
			} else {
				mark = findAlignMark(child);
			}
			if (mark != null) return mark;
		}
		return null;
	}

	// ---------------------------------------------------------------
	// layout

	/**
	 * Sizes the grid once every row has registered its cells: lines up align groups, sizes the
	 * columns and rows (spanning cells included, then equal rows and columns and the table
	 * width), places the cells in their rows, and works out the table's ascent from its
	 * alignment.
	 */
	public void process() {
		int nr = numRows;
		int nc = numCols;

		// cells that set no alignment follow their row and column
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				if (ci.ra == 0) ci.ra = getRowAlign(r);
				if (ci.ca == 0) ci.ca = getColAlign(c);
				if (ci.groupAlignList == null) ci.groupAlignList = groupAlignValuesToTypes(getGroupAlign(c));
			}
		}

		if (hasAlignGroups) alignGroups(nr, nc);

		// columns
		colWidth = new int[nc];
		colSep = new int[nc];
		for (int c = 0; c < nc; c++) {
			colSep[c] = (c < nc - 1) ? spacing(ColSpacingValues, c) : 0;
		}
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				if (ci.mtdBox != null && ci.cspan == 1 && ci.width > colWidth[c]) colWidth[c] = ci.width;
			}
		}
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				int span = Math.min(ci.cspan, nc - c);
				if (ci.mtdBox == null || span < 2) continue;
				int avail = spanWidth(c, span);
				if (ci.width > avail) spread(colWidth, c, span, ci.width - avail);
			}
		}
		if (equalCols) {
			int max = 0;
			for (int c = 0; c < nc; c++) max = Math.max(max, colWidth[c]);
			for (int c = 0; c < nc; c++) colWidth[c] = max;
		}
		width = 2 * frameHSpacing;
		for (int c = 0; c < nc; c++) width += colWidth[c] + colSep[c];
		if (tableWidth > width && nc > 0) {
			spread(colWidth, 0, nc, tableWidth - width);
			width = tableWidth;
		}
		colLeft = new int[nc];
		int x = frameHSpacing;
		for (int c = 0; c < nc; c++) {
			colLeft[c] = x;
			x += colWidth[c] + colSep[c];
		}

		// rows
		rowAscent = new int[nr];
		rowDescent = new int[nr];
		rowSep = new int[nr];
		for (int r = 0; r < nr; r++) {
			rowSep[r] = (r < nr - 1) ? spacing(RowSpacingValues, r) : 0;
			int asc = 0;
			int desc = 0;
			int h = 0;
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				if (ci.mtdBox == null || Math.min(ci.rspan, nr - r) > 1) continue;
				if (ci.ra == 12 || ci.ra == 13) {
					// baseline, and axis: the axes of cell and row lie equally high above
					// their baselines
					asc = Math.max(asc, ci.ascent);
					desc = Math.max(desc, ci.descent);
				} else {
					h = Math.max(h, ci.height);
				}
			}
			if (h > asc + desc) {
				int extra = h - asc - desc;
				asc += extra / 2;
				desc += extra - extra / 2;
			}
			rowAscent[r] = asc;
			rowDescent[r] = desc;
		}
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				int span = Math.min(ci.rspan, nr - r);
				if (ci.mtdBox == null || span < 2) continue;
				int avail = spanHeight(r, span);
				if (ci.height > avail) rowDescent[r + span - 1] += ci.height - avail;
			}
		}
		if (equalRows) {
			int maxAsc = 0;
			int maxDesc = 0;
			for (int r = 0; r < nr; r++) {
				maxAsc = Math.max(maxAsc, rowAscent[r]);
				maxDesc = Math.max(maxDesc, rowDescent[r]);
			}
			for (int r = 0; r < nr; r++) {
				rowAscent[r] = maxAsc;
				rowDescent[r] = maxDesc;
			}
		}
		rowTop = new int[nr];
		int y = frameVSpacing;
		for (int r = 0; r < nr; r++) {
			rowTop[r] = y;
			y += rowAscent[r] + rowDescent[r] + rowSep[r];
		}
		height = y + frameVSpacing;

		// cell places, relative to their row
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				CellInfo ci = getCell(r, c);
				if (ci.mtdBox == null) continue;
				int w = spanWidth(c, Math.min(ci.cspan, nc - c));
				int h = spanHeight(r, Math.min(ci.rspan, nr - r));
				switch (ci.ca) {
					case 1: ci.left = colLeft[c]; break;
					case 3: ci.left = colLeft[c] + w - ci.width; break;
					default: ci.left = colLeft[c] + (w - ci.width) / 2; break;
				}
				switch (ci.ra) {
					case 9: ci.top = 0; break;
					case 10: ci.top = h - ci.height; break;
					case 11: ci.top = (h - ci.height) / 2; break;
					default: ci.top = rowAscent[r] - ci.ascent; break;
				}
			}
		}

		// the table on the surrounding baseline
		int axis = (int) (.6 * xheight);
		if (matrixAlignRow != 0 && nr > 0) {
			int r = (matrixAlignRow > 0) ? matrixAlignRow - 1 : nr + matrixAlignRow;
			if (r < 0) r = 0;
			if (r > nr - 1) r = nr - 1;
			switch (matrixAlign) {
				case 9: ascent = rowTop[r]; break;
				case 10: ascent = rowTop[r] + getRowHeight(r); break;
				case 11: ascent = rowTop[r] + getRowHeight(r) / 2; break;
				default: ascent = rowTop[r] + rowAscent[r]; break;
			}
		} else {
			switch (matrixAlign) {
				case 9: ascent = 0; break;
				case 10: ascent = height; break;
				case 13: ascent = height / 2 + axis; break;
				default: ascent = height / 2; break;
			}
		}
		descent = height - ascent;
	}

	/**
	 * Lines up the align groups of each column: every cell with groups gets the same widths to
	 * the left and right of each group's alignment point, and the column's common width.
	 */
	private void alignGroups(int nr, int nc) {
		for (int c = 0; c < nc; c++) {
			Vector<CellInfo.Widths> maxList = new Vector<CellInfo.Widths>();
			Vector<CellInfo> column = new Vector<CellInfo>();
			for (int r = 0; r < nr; r++) {
				CellInfo ci = getCell(r, c);
				if (ci.mtdBox == null || ci.cspan != 1) continue;
				ci.allocateAlignLists();
				ci.buildAlignGroupList();
				ci.updateMaxAlignGroupList(maxList);
				column.addElement(ci);
			}
			if (maxList.size() > 0) {
				int total = 0;
				for (int i = 0; i < maxList.size(); i++) {
					total += maxList.elementAt(i).left + maxList.elementAt(i).right;
				}
				for (int i = 0; i < column.size(); i++) {
					CellInfo ci = column.elementAt(i);
					ci.setAlignGroupWidth(maxList, total);
					// setAlignGroupWidth lays out a cell with groups again
					ci.ascent = ci.mtdBox.getAscent();
					ci.descent = ci.mtdBox.getDescent();
					ci.height = ci.ascent + ci.descent;
					if (ci.width < ci.mtdBox.getWidth()) ci.width = ci.mtdBox.getWidth();
				}
			}
			for (int i = 0; i < column.size(); i++) {
				column.elementAt(i).deallocateAlignLists();
			}
		}
	}

	// ---------------------------------------------------------------
	// results, valid after process()

	/**
	 * Width of the table, frame spacing included.
	 */
	public int getWidth() {
		return width;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getColWidth(int col) {
		return (col >= 0 && col < colWidth.length) ? colWidth[col] : 0;
	}

	public int getRowAscent(int row) {
		return (row >= 0 && row < rowAscent.length) ? rowAscent[row] : 0;
	}

	public int getRowDescent(int row) {
		return (row >= 0 && row < rowDescent.length) ? rowDescent[row] : 0;
	}

	public int getRowHeight(int row) {
		return getRowAscent(row) + getRowDescent(row);
	}

	/**
	 * Space between a row and the next; 0 after the last row.
	 */
	public int getRowSepHeight(int row) {
		return (row >= 0 && row < rowSep.length) ? rowSep[row] : 0;
	}

	/**
	 * Space above the first row.
	 */
	public int getFrameHeight() {
		return frameVSpacing;
	}

	/**
	 * Top of a cell relative to the top of its row.
	 */
	public int getCellTop(int row, int col) {
		return getCell(row, col).top;
	}

	/**
	 * Left of a cell relative to the left of its row.
	 */
	public int getCellLeft(int row, int col) {
		return getCell(row, col).left;
	}

	/**
	 * Draws the row lines, column lines and frame in the current color, with the table's top left
	 * at x, y. Lines run through the middle of the space between rows or columns and stop at
	 * cells that span across them.
	 */
	public void drawSeps(Graphics g, int x, int y) {
		int nr = rowAscent.length;
		int nc = colWidth.length;
		for (int r = 0; r < nr - 1; r++) {
			int type = sepValueToType(getStringAttrValue(RowLinesValues, r), 6);
			if (type == 6) continue;
			int ly = y + rowTop[r] + getRowHeight(r) + rowSep[r] / 2;
			for (int c = 0; c < nc; c++) {
				if (!getCell(r, c).draw_rSep) continue;
				int x1 = (c == 0) ? 0 : colLeft[c] - (colSep[c - 1] - colSep[c - 1] / 2);
				int x2 = (c == nc - 1) ? width : colLeft[c] + colWidth[c] + colSep[c] / 2;
				drawLine(g, type, x + x1, ly, x + x2, ly);
			}
		}
		for (int c = 0; c < nc - 1; c++) {
			int type = sepValueToType(getStringAttrValue(ColLinesValues, c), 6);
			if (type == 6) continue;
			int lx = x + colLeft[c] + colWidth[c] + colSep[c] / 2;
			for (int r = 0; r < nr; r++) {
				if (!getCell(r, c).draw_cSep) continue;
				int y1 = (r == 0) ? 0 : rowTop[r] - (rowSep[r - 1] - rowSep[r - 1] / 2);
				int y2 = (r == nr - 1) ? height : rowTop[r] + getRowHeight(r) + rowSep[r] / 2;
				drawLine(g, type, lx, y + y1, lx, y + y2);
			}
		}
		if (frame != 6 && width > 0 && height > 0) {
			int x2 = x + width - 1;
			int y2 = y + height - 1;
			drawLine(g, frame, x, y, x2, y);
			drawLine(g, frame, x, y2, x2, y2);
			drawLine(g, frame, x, y, x, y2);
			drawLine(g, frame, x2, y, x2, y2);
		}
	}

	// ---------------------------------------------------------------

	/**
	 * A horizontal or vertical line, solid or dashed; dashes and gaps are half an 'x' wide.
	 */
	private void drawLine(Graphics g, int type, int x1, int y1, int x2, int y2) {
		if (type != 8) {
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		int dash = Math.max(2, xwidth / 2);
		if (y1 == y2) {
			for (int p = x1; p <= x2; p += 2 * dash) {
				g.drawLine(p, y1, Math.min(p + dash - 1, x2), y1);
			}
		} else {
			for (int p = y1; p <= y2; p += 2 * dash) {
				g.drawLine(x1, p, x1, Math.min(p + dash - 1, y2));
			}
		}
	}

	private int spanWidth(int col, int span) {
		int w = 0;
		for (int c = col; c < col + span; c++) {
			w += colWidth[c];
			if (c < col + span - 1) w += colSep[c];
		}
		return w;
	}

	private int spanHeight(int row, int span) {
		int h = 0;
		for (int r = row; r < row + span; r++) {
			h += rowAscent[r] + rowDescent[r];
			if (r < row + span - 1) h += rowSep[r];
		}
		return h;
	}

	/**
	 * Adds extra to count entries from start, evenly; the last gets the remainder.
	 */
	private static void spread(int[] sizes, int start, int count, int extra) {
		for (int i = start; i < start + count; i++) {
			sizes[i] += extra / count;
		}
		sizes[start + count - 1] += extra % count;
	}

	/**
	 * Spacing of gap index from a list in pixels; 0 for an empty list.
	 */
	private static int spacing(Vector<Float> values, int index) {
		if (values == null || values.size() == 0) return 0;
		Float f = (index < values.size()) ? values.elementAt(index) : values.lastElement();
		return Math.round(f.floatValue());
	}

	private void ensureRow(int row) {
		while (cells.size() <= row) {
			Vector<CellInfo> newRow = new Vector<CellInfo>();
			for (int c = 0; c < numCols; c++) {
				newRow.addElement(new CellInfo());
			}
			cells.addElement(newRow);
		}
	}

	private void ensureCols(int cols) {
		if (cols <= numCols) return;
		for (int r = 0; r < cells.size(); r++) {
			Vector<CellInfo> row = cells.elementAt(r);
			while (row.size() < cols) {
				row.addElement(new CellInfo());
			}
		}
		numCols = cols;
	}
}
