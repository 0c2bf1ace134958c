/*
 * Represents one table cell: it measures, positions and paints its content through the
 * LineBreakRewriter base, or in linear form through the MRow built by rewrite(). When sized inside
 * an MTr, it takes the row's ArrayDims and reports its row, column and spans there, using the
 * indices set by setIndex(). setCellAlign() resolves the row, column and group alignment from the
 * cell's own attributes, then the row-level lists, then the table defaults held in dims.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.array.ArrayDims;
import welmefen.constants.ArrayConstants;
import welmefen.resources.Messages;

public class MTd extends LineBreakRewriter implements ArrayConstants {
    int row;
    int col;
    int rowspan;
    int colspan;
    /**
     * Shared with the parent row and null until size() runs with an MTr parent.
     */
    ArrayDims dims;


    public MTd(Box my_parent){
        super(my_parent);
        row=0;
        col=0;
        rowspan=1;
        colspan=1;
        dims=null;
	  	type = 68;
    }

    public MTd(){
        super();
        row=0;
        col=0;
        rowspan=1;
        colspan=1;
        dims=null;
        type = 68;
    }

    public MTd(Equation view) {
        super(view);
        row=0;
        col=0;
        rowspan=1;
        colspan=1;
        dims=null;
        type=68;
    }

    public void size(){
        // get the background color
		bgcolor = resolveColor((short) 17);
		// get the default foreground color
		fgcolor = resolveColor((short) 4);
		
		// The rewritten row's geometry and flags are zeroed before sizing, so values from an
		// earlier pass do not carry over into the cell's size.
		if(useLinearForm){
			lb_rewrite.left = 0;
			lb_rewrite.top = 0;
			lb_rewrite.width=0;
			lb_rewrite.ascent=0;
			lb_rewrite.descent=0;
			lb_rewrite.embellished_op=false;
			lb_rewrite.is_spacelike=false;
	        lb_rewrite.size();
	        width=lb_rewrite.getWidth();
	        ascent = lb_rewrite.getAscent();
	        descent = lb_rewrite.getDescent();
	        height= ascent+descent;
		}
		else if(parent instanceof MLabeledTr && (this==parent.getChild(0))){
			super.size();	
		}
        else if(parent instanceof MTr){
            dims=((MTr)parent).dims;
	        setSpanInfo();
	        super.size();	
		}
	    else{
	        // With any other parent, only a message is printed, and the cell's size fields keep
	        // their previous values.
	        System.out.println(Messages.getString("Wrong syntax: MTd element should be included in a MTr element"));
	    }
    }

	public void position() {

		if(useLinearForm){
			lb_rewrite.setTop(0);
			lb_rewrite.setLeft(0);
			lb_rewrite.position();
		}
		else{
			super.position();
			// Line breaking is re-run with unbounded width. If the height grows, half of the
			// growth goes to ascent and the rest to descent, for example old height 20, new height
			// 30 and ascent 12 give ascent 17 and descent 13.
			int oldHeight = height;
                // Re-generate the rewrites
			LineBreakManager lbm = new LineBreakManager(this, Integer.MAX_VALUE, 0);
            lbm.handleLineBreak(true);
			
			int yShift = height - oldHeight;
			if (yShift > 0) {
				ascent += yShift/2;
				descent = height - ascent;
			}

		}

	}

	public void setIndex(int i,int j){
        row=i;
        col=j;
    }

    /**
     * A missing, unparsable or zero value gives 1, for example "3" gives 3 and "x" gives 1.
     */
    public int getCellRspan(){
        int rspan=1;
        int tr=0;
        String rsp=getAttributeByKey((short) 40);
        try{
            tr=Integer.parseInt(rsp);
        }
        catch(NumberFormatException ne){
    	}
        rspan=(tr!=0? tr : rspan);
        return rspan;
    }

    public int getCellCspan(){
        int cspan=1;
        int tc=0;
        String csp=getAttributeByKey((short) 41);
        try{
            tc=Integer.parseInt(csp);
        }
        catch(NumberFormatException ne){
        }
        cspan=(tc!=0? tc : cspan);
        return cspan;
    }

    private void setSpanInfo(){
    	int rspan=1, cspan=1;
        rspan=getCellRspan();
        cspan=getCellCspan();
        dims.setCellSpan(row, col, this, rspan, cspan);
    }

    /**
     * A type of 0 means the cell gives no value of its own, so the next source is used. The column
     * falls back to the row-level list entry for col when that list is non-empty, and otherwise to
     * the table column alignment. Group alignment falls back the same way when the attribute is
     * null.
     */
    public void setCellAlign(){
        int tr=0;
        int tc=0;
        String ral=attributeList.getAttribute((short) 30);
        ral= (ral==null ? "" : ral.trim());
	    tr=ArrayDims.rowValueToType(ral, 0);
        if(tr==0){
            tr=dims.getRowAlign(row);
        }
        String cal=attributeList.getAttribute((short) 31);
        cal= (cal==null ? "" : cal.trim());
        tc=ArrayDims.colValueToType(cal,0);
        if(tc==0){
        	if(dims.MTrColAlignValues.size() > 0)
        	     tc=ArrayDims.colValueToType(ArrayDims.getStringAttrValue(dims.MTrColAlignValues, col));
        	else	 	
        		 tc=dims.getColAlign(col);
        }
        String groupAlign = attributeList.getAttribute((short) 61);
        if (groupAlign==null) {
        	if (dims.MTrGroupAlignValues.size()>0)
        	    groupAlign = ArrayDims.getStringAttrValue(dims.MTrGroupAlignValues, col);
        	else
        	    groupAlign = dims.getGroupAlign(col);
        }
    	dims.setCellAlign(row, col, tr, tc, groupAlign);
    }

    /**
     * The MRow's parent is this cell's parent, and each child's parent is set back to this cell
     * after it is added to the row.
     */
    protected void rewrite( ) {
       // load the cell's children into the rewrite area
         lb_rewrite = new MRow(this.getParent());
         for( int i = 0; i < children.size(); i++) {
             lb_rewrite.addChild(this.getChild(i));
             getChild(i).setParent(this);
        }
    }


    public void paint(Graphics g, int baseleft, int basetop) {
		if (useLinearForm) {
    		lb_rewrite.paint(g, baseleft+left, basetop+top);
    	}
    	else{
	        super.paint(g, baseleft, basetop);
		}
        // Recorded on every paint, in linear form too, for the selection bounds in
        // MTable.highlightRegion.
        absleft=baseleft+left;
       	abstop=basetop+top;
    }
    public int getRowIndex(){
        return row;
    }

    public int getColumnIndex(){
        return col;
    }
}
