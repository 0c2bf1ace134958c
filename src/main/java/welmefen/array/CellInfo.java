package welmefen.array;

import java.util.Vector;

import welmefen.constants.ArrayConstants;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MAlignMark;
import welmefen.schema.MFenced;
import welmefen.schema.MFrac;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MScripts;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;

/**
 *  Class CellInfo - a struct
 *
 *                  This class is a struct - there are numerous public
 *                  accessible variables which may be directly accessed.
 *
 */
public final class CellInfo implements ArrayConstants {

	/**
	 * Cell layout data. Span, ascent, descent, size and position fields are public and are read
	 * and written directly by the table layout.
	 */
	public MTd mtdBox = null;
	public int rspan = 1;
	public int cspan = 1;
	public int ra = 0;
	public int ca = 0;
	public String groupAlignString = null;
	public Vector<Integer> groupAlignList = null;
	public int ascent = 0;
	public int descent = 0;
	public int height = 0;
	public int width = 0;
	public int top = 0;
	public int left = 0;
	public boolean occupied = false;
	public boolean draw_rSep = true;
	public boolean draw_cSep = true;

	/**
	 * alignGroups and alignPoints are parallel: entry i of alignPoints holds the align point of
	 * group i, or null if that group has none. allocateAlignLists must run before any method that
	 * builds or reads them.
	 */
	private Vector<MAlignGroup> alignGroups = null;
	private Vector<Box> alignPoints = null;

	// Static class Widths
	// contains the max width to the left and right of the alignment point
	// or align group.
	public static final class Widths {
        public int left = 0;
        public int right = 0;
    }

	// methods

	public void allocateAlignLists() {
		alignGroups = new Vector<>();
		alignPoints	= new Vector<>();
	}

	public void deallocateAlignLists() {
		// Requires allocateAlignLists to have run. Both lists are cleared together so they stay
		// the same length.
		alignGroups.removeAllElements();
		alignPoints.removeAllElements();
	}

	// //////////////////////////////

	private boolean isColSpan() {
		return (cspan > 1);
	}

	// //////////////////////////////

	// Add this element to the alignGroups vector in sequential order,
	// together with an empty slot in the alignPoints vector.
	private void addToAlignGroupList(MAlignGroup box) {
		// The null slot keeps both vectors the same length, so index i in alignPoints always
		// belongs to group i.
		alignGroups.addElement(box);
		alignPoints.addElement(null);
	}

	// //////////////////////////////
	// The alignPoint is a MAlignMark or a MN with a decimal point.
	// This method adds this alignPoint to the last alignGroup in the list
	// Note that the alignPoints list must be the same size or smaller than the alignGroups list.
	private void addToAlignPointList(Box box) {
		// A point is only ever stored in the slot of the most recently added group.
		if (alignPoints.size() == 0)
			return; // The align point occurs before any align groups -> ignore it.

		if (alignPoints.lastElement() == null) // The alignPoint location has not been filled in.
		alignPoints.setElementAt(box, alignPoints.size() - 1);
		else {
			// Each group can only have one alignPoint. If there are two or more, then earlier ones are ignored.
			// Since there is no way to explicitly state that a group does not have an alignPoint,
			// we choose to take an alignMark over a MN alignPoint.
			Box oldBox = alignPoints.lastElement();
			// An MAlignMark always wins over an MN. Between two points of the same kind, the first
			// one found stays.
			if (oldBox instanceof MAlignMark)
				return;
			else if (box instanceof MAlignMark) alignPoints.setElementAt(box, alignPoints.size() - 1);
		}

	}

	// //////////////////////////////

	private int getXPositionRelativeToMTdBox(Box box) {
		// box must lie strictly below mtdBox. Each ancestor's offset is added, e.g. left 5 inside
		// a row at left 12 gives 17.
		int x = 0;
		do {
			x += box.getLeft();
			box = box.getParent();
		} while (box != mtdBox);
		return x;
	}

	// //////////////////////////////

	// alignGroups are only allowed to nested in specific lType boxes.
	// MFenced, MRow, MStyle, MPhantom, MAction.
	private boolean legalAlignGroupLocation(MAlignGroup alignBox) {
		// Every ancestor between the group and mtdBox must be one of these kinds or have semantic
		// type 187. Otherwise the group is dropped.
		Box box = alignBox.getParent();

		while (box != mtdBox) {
			if ((!(box instanceof MRow)) && (!(box instanceof MStyle))
					&& (!(box instanceof MFenced)) && (!(box instanceof MPhantom))
					&& (!(box instanceof MAction))
					&& (box.getSemanticType() != 187))
				return false;
			box = box.getParent();
		}
		return true;
	}

	// //////////////////////////////

	// Returns the groupAlign value specified by the groupAlignString attribute of this AlignGroup
	private int getGroupAlign(int iAlignGroup) {
		int groupAlign = 1;
		MAlignGroup box = alignGroups.elementAt(iAlignGroup);

		// An explicit attribute on the group itself takes priority over any list.
		String groupAlignString = box.getExplicitAttribute((short) 61);
		if (groupAlignString != null) // Only good when groupalign="left|center|right|decimal" is specified
		groupAlign = ArrayDims.groupAlignValueToType(groupAlignString);
		else {
			// Falls back to the cell's groupAlignList, unless a list resolves through mtdBox.
			// Whichever list is used must hold at least one value.
			Vector<Integer> groupAlignValues = groupAlignList;
			// Only good when groupalign="(left|center|right|decimal)+" is specified
			String groupAlignListString = box
					.getAttributeAsString((short) 61, mtdBox);
			if (groupAlignListString != null)
				groupAlignValues = ArrayDims
						.groupAlignValuesToTypes(groupAlignListString);
			// Groups past the end of the list reuse its last value. With 2 values, group 3 uses
			// element 1.
			groupAlign = groupAlignValues
					.elementAt(iAlignGroup < (groupAlignValues.size() - 1) ? iAlignGroup
							: (groupAlignValues.size() - 1)).intValue();
		}
		return groupAlign;
	}

	// //////////////////////////////
	// Scans for alignGroups and then reports locations of aligned points

	// buildAlignGroupList is called with a root box that is the
	// root of the mtd element. All of the boxes that comprise the
	// cell's contents are children of this mtd box.

	public void buildAlignGroupList() {
		// Entry point. The recursion starts from the cell's own mtd box.
		buildAlignGroupList(mtdBox, false);
	}

	// Recursively search this box and its children for align groups.
	// Align groups are only valid alignment points if they are
	// nested within the following containers - row, style, fenced,
	// phantom, action and mtd box itself.
	private void buildAlignGroupList(Box box, boolean insideNestedTable) {
		// Cells spanning more than one column collect no groups, so they never take part in group
		// alignment.
		if (isColSpan() || box == null) {
			return;
		}

		for (int i = 0; i < box.children.size(); ++i) {
			Box child = box.children.elementAt(i);
			if (!insideNestedTable && child instanceof MAlignGroup) {
				if (legalAlignGroupLocation((MAlignGroup)child)) {
					addToAlignGroupList((MAlignGroup)child);
				}
			} else if (child instanceof MAlignMark) {
				addToAlignPointList(child);
			} else if ((child.kind == 2)
					&& (alignGroups.size() > 0)
					&& (getGroupAlign(alignGroups.size()-1) == 4)
					&& isLegalDecimalAlignmentNode((MN)child)) {
				addToAlignPointList(child);
			} else {
				// Nested tables are not recursed into. Only a mark found by the table's own scope
				// search is taken, and only when some column has alignment scope off. The first
				// such column decides.
				if (child instanceof MTable) {
					// only search subtables for align marks
					MTable nestedTable = (MTable) child;
					for (int col = 0; col < nestedTable.getNumColumns(); ++col) {
						boolean alignmentScope = nestedTable.getAlignScope(col);
						if (!alignmentScope) {
							MAlignMark alignMark = nestedTable.findAlignMarkUsingAlignmentScope();
							if (alignMark != null) {
								addToAlignPointList(alignMark);
							}
							break; // check alignment scope attribute only once per table
						}
					}
				} else if (child instanceof MAction) {
					// Only the active child of an MAction is searched. A null child is stopped by
					// the null check at entry.
					Box activeChild = ((MAction) child).getActiveChild();
					buildAlignGroupList(activeChild, insideNestedTable);
				} else {
					buildAlignGroupList(child, insideNestedTable);
				}
			}
		}
	}

	// //////////////////////////////
	//
	// Returns false if the MN lies inside a fraction or a subtable,
	// inside a script or multiscript box other than as its base,
	// or inside a root other than as its radicand.
	private boolean isLegalDecimalAlignmentNode(MN numberBox) {
		Box child = numberBox;
		Box box = child.getParent();
		// child is tracked alongside box so the base and radicand tests compare against the direct
		// child on the path.
		while (box != mtdBox) {
			if (box instanceof MFrac)
				return false;
			if (box instanceof MTable)
				return false;
			if ((box instanceof MScripts)
					&& (((MScripts)box).getBase() != child))
				return false;
			if ((box instanceof MMultiscripts)
					&& (((MMultiscripts)box).getBase() != child))
				return false;
			if ((box instanceof MRoot)
					&& (((MRoot)box).getRadicand() != child))
				return false;
			child = box;
			box = child.getParent();
		}
		return true;
	}

	// //////////////////////////////

	private boolean isHorizontalLayoutBox(Box box) {
		return ((box instanceof MRow) || (box instanceof MStyle)
				|| (box instanceof MFenced) || (box instanceof MPhantom)
				|| (box instanceof MAction) || (box
				.getSemanticType() == 187));
	}

	// //////////////////////////////

	// This method returns the location of the leftEdge of a box.
	// If the box is an operator, then its leading space (lspace)
	// is skipped.
	private int leftEdgeOfGlyph(Box box) {
		int x = getXPositionRelativeToMTdBox(box);

		if (box instanceof MO)
			x += ((MO)box).getOperatorProperty().lspace;
		return x;
	}

	// /////////////////////////////

	private int rightEdgeOfGlyph(Box box) {
		int x = getXPositionRelativeToMTdBox(box) + box.getWidth();

		if (box instanceof MO)
			x -= ((MO)box).getOperatorProperty().rspace;
		return x;
	}

	// //////////////////////////////
	// Does a dfs searching for the right most glyph box on the left of box

	private int xPositionOfRightEdgeOfBoxOnLeft(Box box) {
		// Climbs while the parent is a horizontal layout box. At the first level with an earlier
		// sibling, it steps left, skipping one MAlignMark or MAlignGroup if another sibling
		// precedes it. It then descends to the last child.
		Box startBox = box;
		Box parent = box.getParent();

		// The dfs restricts itself to horizontal layout boxes
		// (i.e. rows, fenced, mstyle etc...)
		while (parent != null && isHorizontalLayoutBox(parent)) {
			int index = box.getBoxID();
			if (index > 0) {
				box = parent.getChild(index - 1);
				// if the element before is an alignPoint and we are not
				// at the edge of the array move one more to the left
				if (index > 1
						&& (box instanceof MAlignMark || box instanceof MAlignGroup)) box = parent
						.getChild(index - 2);

				while (isHorizontalLayoutBox(box))
					box = box.getChild(box.getNumChildren() - 1);
				return rightEdgeOfGlyph(box);
			}
			box = parent;
			parent = box.getParent();
		}
		// Nothing lies to the left inside horizontal containers, so the start box's own left edge
		// is used.
		return leftEdgeOfGlyph(startBox);
	}

	// //////////////////////////////
	// Does a dfs searching for the left most glyph box on the right of box

	private int xPositionOfLeftEdgeOfBoxOnRight(Box box) {
		Box startBox = box;
		Box parent = box.getParent();

		// The dfs restricts itself to horizontal layout boxes
		// (i.e. rows, fenced, mstyle etc...)
		while (parent != null && isHorizontalLayoutBox(parent)) {
			int index = box.getBoxID();

			// Mirror of the leftward search, except that only an MAlignMark is skipped here.
			if (index < parent.getNumChildren() - 1) {
				box = parent.getChild(index + 1);
				if (box instanceof MAlignMark && (index + 2) < parent.getNumChildren())
					box = parent.getChild(index + 2);

				// we want to find the leftmost child of this box.
				while (isHorizontalLayoutBox(box))
					box = box.getChild(0);
				return leftEdgeOfGlyph(box);
			}
			box = parent;
			parent = box.getParent();
		}
		// Nothing lies to the right, so the start box's own right edge is used.
		return rightEdgeOfGlyph(startBox);
	}

	// //////////////////////////////
	// Returns the x position of the leftedge of this aligngroup.

	private int xPositionOfLeftEdgeOfAlignGroup(int i) {
		MAlignGroup group = alignGroups.elementAt(i);
		// A group's left edge is the left edge of the first glyph after it.
		return xPositionOfLeftEdgeOfBoxOnRight((Box)group);
	}

	// //////////////////////////////

	private Widths getLeftAndRightWidths(int iAlignGroup) {

		Widths lrwidth = new Widths();
		// Spans from this group's left edge to the next group's, or to the mtd width for the last
		// group. Left edges at 10 and 40 give 30.
		int alignGroupWidth = ((iAlignGroup == (alignGroups.size() - 1)) ? mtdBox
																					.getWidth()
			: xPositionOfLeftEdgeOfAlignGroup(iAlignGroup + 1))
				- xPositionOfLeftEdgeOfAlignGroup(iAlignGroup);

		if (alignPoints.elementAt(iAlignGroup) == null) {
			// Without an align point, the value decides the split. 4 and 3 put the whole width
			// left, 2 puts half left (31 gives 15), and 1 or any other value puts none left.
			switch (getGroupAlign(iAlignGroup)) {
				case 4: {
					lrwidth.left = alignGroupWidth;
					break;
				}
				case 3: {
					lrwidth.left = alignGroupWidth;
					break;
				}
				case 2: {
					lrwidth.left = alignGroupWidth / 2;
					break;
				}
				case 1: {
					lrwidth.left = 0;
					break;
				}
			}
		} else {
			Box alignPoint = alignPoints.elementAt(iAlignGroup);
			if (alignPoint instanceof MAlignMark) {
				MAlignMark alignMark = (MAlignMark) alignPoint;
				// "right" measures to the right edge of the glyph before the mark. Any other value
				// measures to the left edge of the glyph after it.
				if (alignMark.getAttributeAsString((short) 60).equals("right"))
					lrwidth.left = xPositionOfRightEdgeOfBoxOnLeft(alignMark);
				else lrwidth.left = xPositionOfLeftEdgeOfBoxOnRight(alignMark);
			} else lrwidth.left = getXPositionRelativeToMTdBox(alignPoint)
										+ ((MN) alignPoint).widthToDecimalPoint();
			// Converts the cell-relative position into a group-relative one.
			lrwidth.left -= xPositionOfLeftEdgeOfAlignGroup(iAlignGroup);
		}
		// left + right always equals the group width.
		lrwidth.right = alignGroupWidth - lrwidth.left;

		return lrwidth;
	}

	// //////////////////////////////
	// For each align group in the row, it computes the max width to
	// the left and the right of the alignment point
	public void updateMaxAlignGroupList(Vector<Widths>maxList) {
		// maxList accumulates per group index across rows. It grows by one when this cell has more
		// groups than any row seen before. Left and right maxima are taken independently.
		for (int i = 0; i < alignGroups.size(); ++i) {
			Widths lrwidth = getLeftAndRightWidths(i);

			if (i == maxList.size()) maxList.addElement(lrwidth);
			else {
				if (lrwidth.left < (maxList.elementAt(i)).left)
					lrwidth.left = (maxList.elementAt(i)).left;
				if (lrwidth.right < (maxList.elementAt(i)).right)
					lrwidth.right = (maxList.elementAt(i)).right;
				// The slot is replaced with this cell's Widths object, not mutated.
				maxList.setElementAt(lrwidth, i);
			}
		}
	}

	// //////////////////////////////

	private void unlockAlignGroupWidths() {
		for (int i = 0; i < alignGroups.size(); ++i) {
			MAlignGroup group = alignGroups.elementAt(i);
			group.setSizeLock(false);
		}
	}

	// //////////////////////////////

	public void setAlignGroupWidth(Vector<Widths> maxList, int elementWidth) {
		// maxList must already hold maxima from updateMaxAlignGroupList for every row.
		if (alignGroups.size() == 0) return;

		// we need to set each group
		int previousRightExcess = 0;
		for (int i = 0; i < alignGroups.size(); ++i) {
			Widths lrwidth = getLeftAndRightWidths(i);

			// We need to keep track of how much this alignGroups stuck outside
			// the alignment point, i.e. had sticks above the alignment point in comparison
			// to the other alignGroups. This must now be reserved as left padding for
			// the next alignGroup since it is a subset of the maximum width computed by
			// updateMaxAlignGroupList.
			alignGroups.elementAt(i).setWidthAndSizeLock(previousRightExcess + maxList.elementAt(i).left - lrwidth.left);
			previousRightExcess = maxList.elementAt(i).right - lrwidth.right;
		}
		// Layout runs while group widths are locked so the padding holds. They are unlocked
		// afterwards so later layouts can size the groups freely.
		mtdBox.layout();
		unlockAlignGroupWidths();
		// This ensures that the width of the mtd is at least elementWidth
		if (width < elementWidth) width = elementWidth;
	}
}
