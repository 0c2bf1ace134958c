/*
 * Lays out a labeled table row whose first child is the label cell and whose other children are
 * ordinary cells placed into table columns. size() must run before position(): it lays out every
 * child, fills COL with each cell's column and records the label's alignments. position() then
 * reads COL and the shared dims to place cells. setLabelPosition puts the label in a band as wide
 * as the parent table's border width, before the cells for sides 1 and 15, or after the table
 * width for sides 3 and 16.
 */
package welmefen.schema;

import java.util.StringTokenizer;

import welmefen.app.Equation;

public class MLabeledTr extends MTr {
	private String labelColAlign;
	private String labelRowAlign;
	private int labelRowSpan=1;
	/**
	 * Gap in pixels between the label and the outer edge of its band when the label is aligned
	 * toward that edge.
	 */
	static int labelPadding=5;
	private MTd label;

	public MLabeledTr() {
		type = 68;
		kind = 5;
	}

	public MLabeledTr(Box b){
		super(b);
	}

	public MLabeledTr(Equation view) {
		super(view);
	}

	public void size() {
		bgcolor = resolveColor((short) 17);
		fgcolor = resolveColor((short) 4);
		useLinearForm=false;
		int j, type, cur_col=0;
	   	storeColAlign();
		storeGroupAlign();
		label = (MTd)getChild(0);
		label.setIndex(row,0);
		label.depth=depth;
		label.layout();
		// A row holding only the label still reserves one cell at column 0 in dims; otherwise
		// child j is recorded at COL[j-1].
		if (children.size()==1) {
			dims.setCellSpan(row, fitCol(row, 0, 1), null,1,1);
		} else {
			COL =new int[children.size()-1];
	  		for (j = 1; j < children.size(); j++) {
				MTd cell = (MTd)getChild(j);
				// The next search starts just past this cell's span, e.g. a cell placed at column
				// 2 spanning 2 moves cur_col to 4.
				COL[j-1]=fitCol(row, cur_col, cell.getCellCspan());
				cur_col=COL[j-1]+cell.getCellCspan();
				cell.setIndex(row, COL[j-1]);
				cell.depth = depth;
				cell.layout();
				dims.setCellDims(row, COL[j -1], cell);
				// added suppoort for columnalign attritue on a per column basis
				updateColAlign(row, COL[j -1]);
				updateGroupAlign(row, COL[j -1]);
			}
		}
		type=fetchRowAlign();
		updateRowAlign(type);
		for (j = 1; j < children.size(); j++) {
			MTd cell = (MTd)getChild(j);
			cell.setCellAlign();
		}

		// A value set directly on the label wins over the row's; the column value also replaces
		// what storeColAlign took from the row's list.
		labelRowAlign=(String)label.getExplicitAttribute((short) 30);
		if (labelRowAlign==null) labelRowAlign=getAttributeByKey((short) 30);
		if (label.getExplicitAttribute((short) 31)!=null) {
			labelColAlign=(String)label.getExplicitAttribute((short) 31);
		}
	}

	public void position() {
		int border=0;

		// With a left-side label, every cell is shifted right by the band width so it clears the
		// label.
		if ((dims.getLabelSide()==1) || (dims.getLabelSide()==15)) {
			this.setLeft(0);
			border=((MTable) getParent()).getBorderWidth();
		}
		setLabelPosition();
		for (int i=1; i<children.size(); i++) {
			MTd	cell = (MTd)getChild(i);
			cell.setTop(dims.getCellTop(row,COL[i-1]));
			cell.setLeft(border+dims.getCellLeft(row,COL[i-1]));
		}
	}

	// stores the column alignments, the first value being the label's
	protected void storeColAlign(){
		String as;
		dims.MTrColAlignValues.removeAllElements();
		as = attributeList.getAttribute((short) 31);
		if ((as==null) || as.length()==0) {
			labelColAlign=null;
			return;
		}
		// The first token aligns the label and the rest align columns, e.g. "right left center"
		// gives label right, columns left and center; a single token serves both.
		String tmp = null;
		StringTokenizer st =
			new StringTokenizer(as.toLowerCase());
		labelColAlign=st.nextToken();
		if (st.countTokens()==0){
			dims.MTrColAlignValues.addElement(labelColAlign);
		} else {
			while (st.hasMoreTokens()) {
				tmp = st.nextToken();
				dims.MTrColAlignValues.addElement(tmp);
			}
		}
	}

	private void setLabelPosition(){
		int virtualColWidth=((MTable) getParent()).getBorderWidth();
		int side=dims.getLabelSide();
		int minSpacing=dims.getMinLabelSpacing();
		int labelLeft=0;
		switch (side) {
		case 1 :
		case 15 :
			// E.g. band 40, label width 20, minSpacing 8: left gives 5, right gives 12, center
			// gives 10.
			if ((labelColAlign == null) || (labelColAlign.equals("left"))) {
				labelLeft = labelPadding;
			} else if (labelColAlign.equals("right")) {
				labelLeft = virtualColWidth - label.getWidth() - minSpacing;
			} else if (labelColAlign.equals("center")) {
				labelLeft = (virtualColWidth - label.getWidth()) / 2;
			}
			// Keeps at least minSpacing between the label and the cells, e.g. capping the example
			// above at 12.
			if (labelLeft > virtualColWidth - label.getWidth() - minSpacing){
				labelLeft = virtualColWidth - label.getWidth() - minSpacing;
			}
			break;
		case 3 :
		case 16 :
			if ((labelColAlign == null) || (labelColAlign.equals("right"))) {
				labelLeft = dims.getWidth() + virtualColWidth - label.getWidth() - labelPadding;
			} else if (labelColAlign.equals("left")) {
				labelLeft = dims.getWidth() + minSpacing;
			} else if (labelColAlign.equals("center")) {
				labelLeft = dims.getWidth() + (virtualColWidth - label.getWidth()) / 2;
			}
			// Never lets a right-side label start closer than minSpacing to the table's right
			// edge.
			if (labelLeft < dims.getWidth() + minSpacing){
				labelLeft = dims.getWidth() + minSpacing;
			}
			break;
		}
		label.setLeft(labelLeft);
        // For label position
		int labelTop=0;
		// For "axis" the label is lifted by 0.6 of the x-height above the row baseline.
		int axis=(int) (.6*xheight);
		int rsh=0;
		if (labelRowAlign.equals("top")) {
			labelTop=labelTop+0;
		} else if (labelRowAlign.equals("center")) {
			// rsh sums the spanned rows' heights plus the separators between them, none before the
			// first.
			for (int k=0; k<labelRowSpan; k++){
				rsh+=dims.getRowHeight(row+k);
				if (k>0) rsh+=dims.getRowSepHeight(row+k-1);
			}
			labelTop=labelTop+(rsh-label.getHeight())/2;
		} else if (labelRowAlign.equals("bottom")) {
			for (int k=0; k<labelRowSpan; k++){
				rsh+=dims.getRowHeight(row+k);
				if (k>0) rsh+=dims.getRowSepHeight(row+k-1);
			}
			labelTop=labelTop+rsh-label.getHeight();
		} else if (labelRowAlign.equals("axis")){
			if (labelRowSpan==1) {
				labelTop=labelTop+dims.getRowAscent(row)-label.getAscent()-axis;
			} else {
				for (int k=0; k<labelRowSpan; k++){
					rsh+=dims.getRowHeight(row+k);
					if (k>0) rsh+=dims.getRowSepHeight(row+k-1);
				}
				labelTop=labelTop+(rsh-label.getHeight())/2;
			}
		} else if (labelRowAlign.equals("baseline")) {
			if (labelRowSpan==1) {
				labelTop=labelTop+dims.getRowAscent(row)-label.getAscent();
			} else {
				for (int k=0; k<labelRowSpan; k++){
					rsh+=dims.getRowHeight(row+k);
					if (k>0) rsh+=dims.getRowSepHeight(row+k-1);
				}
				labelTop=labelTop+(rsh-label.getHeight())/2;
			}

		}
		label.setTop(labelTop);
	}
	public boolean isLabelRightAligned() {
		if ((dims.getLabelSide() == 3) ||
			(dims.getLabelSide() == 16))
			return true;
		else
			return false;
	}
}
