/*
 * Lays out and draws a table of MTr rows holding MTd cells, with an ArrayDims object holding the
 * shared row and column measurements. size() reads the table attributes into a fresh ArrayDims and
 * lays out each row against it. It then stretches and widens every cell to its row and column
 * size, and lays out once more if any cell reports a change. position() and paint() read the dims
 * and pageWidth left by size(), so size() must run first. The editing helpers find cells by column
 * index across column spans, and copy or move column ranges into new tables.
 */
package welmefen.schema;

import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import welmefen.app.Equation;
import welmefen.array.ArrayDims;
import welmefen.constants.ArrayConstants;
import welmefen.constants.AttributeConstants;
import welmefen.editor.WebEQScrollPane;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;

public class MTable extends LineBreakRewriter implements ArrayConstants,AttributeConstants{

	/**
	 * Replaced on every size() call and again if the second layout pass runs. It is null until
	 * size() has run, so position(), paint(), getNumColumns() and getArrayDims() need size()
	 * first.
	 */
	private ArrayDims dims;
	/**
	 * Width of 'x' in the current font metrics, used as the unit for row spacing and frame row
	 * spacing.
	 */
	private int xwidth;
	/**
	 * Width from FontBroker.getMWidth, used as the unit for column spacing, frame column spacing,
	 * table width and minimum label spacing.
	 */
	private int em;
    public int savedCursorLeft=-1;
    public int savedCursorTop=-1;
    /**
     * pageWidth is the width available to a labelled table and is never less than the table plus
     * its label room. leftBorder is the x offset at which position() places the rows.
     */
    private int pageWidth, leftBorder;
    private boolean withLabel;
    /**
     * Only setHasAlignGroups() sets this to true. It is passed to each new ArrayDims and carried
     * over by getCopy().
     */
    private boolean hasAlignGroups;


	/**
	 * All three constructors leave the same starting state and differ only in what they pass to
	 * the superclass.
	 */
	public MTable(Box my_parent){
	    super(my_parent);
	    dims=null;
	    xwidth=0;
	    em=0;

		type = 80;
	    withLabel=false;
        hasAlignGroups = false;
	}

    public MTable(){
        super();
        dims=null;
        xwidth=0;
        em=0;

        type = 80;
        withLabel=false;
        hasAlignGroups = false;
    }

    public MTable(Equation view) {
        super(view);
        dims=null;
        xwidth=0;
        em=0;
        type=80;
        withLabel=false;
        hasAlignGroups = false;
    }

    public void setHasAlignGroups() {
        hasAlignGroups = true;
    }

	/**
	 * Every child must be an MTr and every non-label child of a row an MTd, because the casts
	 * below assume it.
	 */
	public void size() {
        dims=new ArrayDims();
        useLinearForm=false;
        withLabel=false;
        MTr tempRow=null;
   	 	Box label=null;
   	 	// Linear form is cleared on every row and cell so the table is laid out as a grid even if
   	 	// an earlier pass switched to the rewritten form.
   	 	for(int i=0;i<children.size();i++){
   	 		tempRow=(MTr) getChild(i);
   	 		tempRow.useLinearForm=false;	
			int start=0;
			// withLabel is cleared above and set here when a row has a label. label keeps the label
			// of the last labelled row.
			if(tempRow instanceof MLabeledTr){
	    		withLabel=true;
	    		label=tempRow.getChild(0);
	    		start=1;
	    	}			
	    	for(int j=start;j<tempRow.children.size();j++){
	    		((MTd)tempRow.getChild(j)).useLinearForm=false;
	    	}			 
   	 	}
        // get the background color
        bgcolor = resolveColor((short) 17);
        // get the default foreground color
        fgcolor = resolveColor((short) 4);
        // determine the XHEIGHT
		setFontDepth(depth);
       // scale
        xwidth = fm.charWidth('x');
        em = FontBroker.getMWidth(fm);
        dims.setXDims(xwidth, xheight);
        dims.setHasAlignGroups(hasAlignGroups);

	    // The attributes are stored in dims before any row is laid out, because each row receives
	    // this dims through setDims.
	    setUnparsedAttributes();
	    storeParsedAttributes();
	   
    // Each row gets the shared dims and its own index i, and its layout adds that row's
    // measurements to dims.
    for(int i=0;i<children.size();i++){   
        MTr row=(MTr)getChild(i);	
        row.depth = depth;
        row.setDims(dims,i);
	
        row.layout();
	
    }	 
	// Called only after every row has been laid out, so the widths and heights read next cover the
	// whole table.
	dims.process();
    pageWidth=my_view.getPageWidth();
    // Inside a scroll pane, the viewport width minus padding and left margin on both sides
    // replaces the view's page width, for example 800 - 2*10 - 2*20 = 740.
    if(my_view.getParent() instanceof WebEQScrollPane){
    	WebEQScrollPane sp=(WebEQScrollPane)my_view.getParent();
    	pageWidth=sp.getViewportSize().width - 2*my_view.getXPadding() - 2*my_view.leftMargin;
    }
    int minTableWidth=dims.getWidth();
  	// Room is reserved on both sides for the widest label, for example table 300, spacing 10,
  	// padding 5 and widest label 40 give 300 + 2*(10+5+40) = 410.
  	if(label!=null){
  		int maxLabelWidth=0;
  		for(int i=0;i<children.size();i++){
  			if(getChild(i) instanceof MLabeledTr){
  				maxLabelWidth=Math.max(maxLabelWidth, getChild(i).getChild(0).getWidth());
  			}
  		}
  		minTableWidth += 2*(dims.getMinLabelSpacing()+MLabeledTr.labelPadding+maxLabelWidth);
  	}
    if (pageWidth < minTableWidth) {
    	pageWidth = minTableWidth;
    }
    boolean layoutAgain = false;
    // start skips the label child of a labelled row, so j-start is the cell's column index in
    // dims.
    for(int i=0;i<children.size();i++){
    	MTr row=(MTr)getChild(i);
    	int start=0;
    	if(row instanceof MLabeledTr){
    		start=1;
    	}
		for(int j=start;j<row.getNumChildren();j++){
			MTd cell = (MTd) row.getChild(j);
			Box coreChild=null;
			// A cell with exactly one child is unwrapped through chains of single-child MRows to
			// find its core content. Otherwise coreChild stays null and the cell is widened.
			if (cell.getNumChildren()==1){
				coreChild=cell.getChild(0);
				while(coreChild instanceof MRow && coreChild.getNumChildren()==1){
					coreChild=coreChild.getChild(0);
				}
			}
   
			// when stretchTo is call first and then widthTo is call
			// if the base line shift once, number of columns may be incorrect,
			// so both returned booleans are checked
			layoutAgain |=cell.stretchTo(dims.getRowAscent(i), dims.getRowDescent(i));
        // cells whose core is an underover are not widened
			if(!(coreChild instanceof MUnderover)){
				layoutAgain |=cell.widthTo(dims.getColWidth(j-start));
			} 
        }
    }
    // The second pass rebuilds dims from scratch with the same setup, using the sizes the cells
    // took on after stretching and widening. It runs at most once.
    if(layoutAgain){
        dims = new ArrayDims();
        dims.setXDims(xwidth, xheight);
        dims.setHasAlignGroups(hasAlignGroups);
        setUnparsedAttributes();
        storeParsedAttributes();
        
        for(int i=0;i<children.size();i++){   
            MTr row=(MTr)getChild(i);	
            row.setDims(dims,i);
            row.layout();
        }
        dims.process();
    }

   	for(int i=0;i<children.size();i++){
	   	MTr row=(MTr)getChild(i);
	   	// A labelled row reaches from the table's left offset to the right page edge, for example
	   	// page 600 and table 400 give 600 - 100 = 500.
	   	if(row instanceof MLabeledTr){
	   		row.width= pageWidth-(pageWidth - dims.getWidth())/2;
	   	}
	   	else{
	   		row.width=dims.getWidth();
	   	}
	   	row.ascent=dims.getRowAscent(i);
	   	row.descent=dims.getRowDescent(i);
	   	row.height=dims.getRowHeight(i);
   	 }	 
	width = dims.getWidth();
	ascent = dims.getAscent();
	descent = dims.getDescent();
    height = ascent+descent;

   	// A labelled table claims the whole page width, so its labels can sit at the page edge.
   	if(withLabel){
    	width=pageWidth;
   	}

   }

    /**
     * Follows the same steps as size(), except that withLabel is not cleared first, and the label
     * room uses the label of the last labelled row rather than the widest one. Every cell is also
     * widened, whatever its content.
     */
    public void sizeOld() {
        dims=new ArrayDims();
        useLinearForm=false;
        MTr tempRow=null;
        Box label=null;
        for(int i=0;i<children.size();i++){
            tempRow=(MTr) getChild(i);
            tempRow.useLinearForm=false;
            int start=0;
            if(tempRow instanceof MLabeledTr){
                withLabel=true;
                label=tempRow.getChild(0);
                start=1;
            }
            for(int j=start;j<tempRow.children.size();j++){
                ((MTd)tempRow.getChild(j)).useLinearForm=false;
            }
        }
// get the background color
        bgcolor = resolveColor((short) 17);
// get the default foreground color
        fgcolor = resolveColor((short) 4);
// determine the XHEIGHT
        setFontDepth(depth);
// scale
        xwidth = fm.charWidth('x');
        em = FontBroker.getMWidth(fm);
        dims.setXDims(xwidth, xheight);
        dims.setHasAlignGroups(hasAlignGroups);

        setUnparsedAttributes();
        storeParsedAttributes();

        for(int i=0;i<children.size();i++){
            MTr row=(MTr)getChild(i);
            row.depth = depth;
            row.setDims(dims,i);

            row.layout();

        }
        dims.process();
        pageWidth=my_view.getPageWidth();
        if(my_view.getParent() instanceof WebEQScrollPane){
            WebEQScrollPane sp=(WebEQScrollPane)my_view.getParent();
            pageWidth=sp.getViewportSize().width - 2*my_view.getXPadding() - 2*my_view.leftMargin;
        }
        int minTableWidth=dims.getWidth();
        if(label!=null){
            minTableWidth += 2*(dims.getMinLabelSpacing()+MLabeledTr.labelPadding+label.getWidth());
        }
        if (pageWidth < minTableWidth) {
            pageWidth = minTableWidth;
        }
        boolean layoutAgain = false;
        for(int i=0;i<children.size();i++){
            MTr row=(MTr)getChild(i);
            int start=0;
            if(row instanceof MLabeledTr){
                start=1;
            }
            for(int j=start;j<row.getNumChildren();j++){
                Box cell = row.getChild(j);
                layoutAgain |=cell.stretchTo(dims.getRowAscent(i), dims.getRowDescent(i));
                layoutAgain |=cell.widthTo(dims.getColWidth(j-start));
            }
        }
        if(layoutAgain){
            dims = new ArrayDims();
            dims.setXDims(xwidth, xheight);
            setUnparsedAttributes();
            storeParsedAttributes();

            for(int i=0;i<children.size();i++){
                MTr row=(MTr)getChild(i);
                row.setDims(dims,i);
                row.layout();
            }
            dims.process();
        }

        for(int i=0;i<children.size();i++){
            MTr row=(MTr)getChild(i);
            if(row instanceof MLabeledTr){
                row.width= pageWidth-(pageWidth - dims.getWidth())/2;
            }
            else{
                row.width=dims.getWidth();
            }
            row.ascent=dims.getRowAscent(i);
            row.descent=dims.getRowDescent(i);
            row.height=dims.getRowHeight(i);
        }
        width = dims.getWidth();
        ascent = dims.getAscent();
        descent = dims.getDescent();
        height = ascent+descent;

        if(withLabel){
            width=pageWidth;
        }

    }

    /**
     * In linear form, the rewritten row is placed at the origin. Otherwise the rows are stacked
     * downward from the frame height, each moving down by its row height plus the separator height
     * below it.
     */
    public void position() {
    	if (useLinearForm) {
    		lb_rewrite.setTop(0);
    		lb_rewrite.setLeft(0);
    		lb_rewrite.position();
    	}
		else{
			int currentx = 0;
			int currenty = dims.getFrameHeight();
            // Rows of a labelled table are centred on the page, for example page 600 and table 400
            // give an offset of 100. paint() and getBorderWidth() read this offset as leftBorder.
            if(withLabel){
                currentx=(pageWidth - dims.getWidth())/2;
            }
            leftBorder=currentx;
			for(int i=0;i<children.size();i++){
				Box row = getChild(i);
				row.setLeft(currentx);
				row.setTop(currenty);	
				row.position();
	
				currenty += dims.getRowHeight(i) + dims.getRowSepHeight(i);
			}
	
		}
    }

    public void paint(Graphics g, int baseleft, int basetop) {
    	if (useLinearForm) {
    		lb_rewrite.paint(g, baseleft+left, basetop+top);
    	}
    	else{
	    	super.paint( g, baseleft, basetop );
			// Separators are drawn in the background colour when the table is in reverse video,
			// and in the foreground colour otherwise.
			if(reverse_video){
				g.setColor(bgcolor);
			}
			else{
				g.setColor(fgcolor);
			}

			// The offset includes the view's scroll offsets and leftBorder, so the lines match the
			// shifted rows.
			dims.drawSeps(g, baseleft+left+my_view.offsetx+leftBorder, basetop+top+my_view.offsety );
		}
       	// The absolute position is recorded on every paint, and highlightRegion() reads it for the
       	// selection bounds.
       	absleft=baseleft+left;
       	abstop=basetop+top;
    }

    private void setUnparsedAttributes() {
            // Set the overall array alignment
	String value = getAttributeByKey( (short) 29 );
	int rowNumber=0;
    // A value such as "center 2" splits into the alignment "center" and the row number 2. If the
    // part after the space does not parse, it is dropped and the row number stays 0. A leading
    // space (k == 0) leaves the value whole.
    int k=value.indexOf(" ");
    if (k > 0) {
        try {
            rowNumber=Integer.parseInt(value.substring(k+1).trim());
            value=value.substring(0,k);
        } catch (NumberFormatException ne) {
            value=value.substring(0,k);
        }
    }
	dims.setMatrixAlign( ArrayDims.rowValueToType( value, 13 ), rowNumber);

	// and the array frame
	value = getAttributeByKey( (short) 36 );
	dims.setFrame( ArrayDims.sepValueToType( value, 6 ) );

	// if there is a frame, the spacing needs to be obtained
	if( !value.equals( "none" ) ) {

	    // get the attr
	    value = getAttributeByKey ( (short) 37 );

            // break up the two numbers
	    StringTokenizer st = new StringTokenizer( value.toLowerCase() );

            float c, r;

            // parse the numbers
            try {
                // After processUnits, the first token is scaled by em and the second by xwidth. A
                // missing second token becomes 0.5, and an empty value gives 0.4 and 0.5, so with
                // em 10 a value of 0.4 gives 4.
                if(st.hasMoreTokens()) {
                    c = Float.valueOf(processUnits(st.nextToken(), (short) 0, (short) 37)).floatValue();
                    if(st.hasMoreTokens()) {
                        r = Float.valueOf(processUnits(st.nextToken(), (short) 1, (short) 37)).floatValue();
                    }
                    else {
                        r = (float) 0.5;
                    }
                }
                else {
                    // default spacing
                    c = (float) 0.4;
                    r = (float) 0.5;
                }

                // set the actual value
                dims.setFrameSpacing( (int) (c*em), (int) (r*xwidth) );
            } catch (NumberFormatException nfe) {
                // keep the current frame spacing
            }
	}

	// get equalrows
	value = getAttributeByKey( (short) 38 );
	// Only the exact string "false" changes dims, and any other value keeps its current setting.
	if( value.equals( "false" ) ) dims.setEqualRows( false );

	// get equalcolumns
	value = getAttributeByKey( (short) 39 );
	if( value.equals( "false" ) ) dims.setEqualCols ( false );


	    value = getExplicitAttribute( (short) 14 );
        String tableWidth=null;
	   	if ((value != null) && (value.length() > 0)) {
	    	tableWidth = processUnits(	value.trim(), (short) 0, (short) 14);
	    }
	    // An empty, missing or "auto" width leaves the table width unset. A processed value of 20
	    // with em 10 gives 200.
	    if ((tableWidth != null) && !tableWidth.equals("auto"))	{
	        try {
	     	    float w = Float.valueOf(tableWidth).floatValue();
		    int tempWidth = (int)(w * em);
		    dims.setTableWidth(tempWidth);
	        } catch(NumberFormatException nfe) {
	        }
	    }

        // Any value other than the three listed maps to side 3.
        value = getAttributeByKey((short) 77);
        if(value.equals("left")){
            dims.setLabelSide(1);
        }
        else if(value.equals("leftoverlap")){
            dims.setLabelSide(15);
        }
        else if(value.equals("rightoverlap")){
            dims.setLabelSide(16);
        }
        else{
            dims.setLabelSide(3);
        }

        value=getAttributeByKey((short) 78);

        // The value is a multiple of em. If it does not parse, the current minimum label spacing
        // is kept.
        try {
            int mls=(int)(Float.valueOf(value)*em);
            dims.setMinLabelSpacing(mls);
        } catch (NumberFormatException nfe) {
            // keep the current minimum label spacing
        }
	    
    }

    /**
     * Splits the lowercased value on whitespace, so an empty value gives an empty vector. The
     * length/4 is only a capacity hint.
     */
    private Vector<String> parseStringTableAttribute(short attr) {

	String value = getAttributeAsString( attr );
        StringTokenizer st = new StringTokenizer( value.toLowerCase() );
	Vector<String> answer = new Vector<String>(value.length() / 4);
	String tmp;

        while( st.hasMoreTokens() ) {
    		tmp = st.nextToken();
    		answer.addElement( tmp );
	}

	return answer;
    }

	/**
	 * Each whitespace-separated token is multiplied by unit. A non-numeric token throws
	 * NumberFormatException out of this method.
	 */
	private Vector<Float> parseFloatTableAttribute(short attr, int unit) {
		String value = getAttributeByKey( attr );
		StringTokenizer st = new StringTokenizer(value.toLowerCase());
		Vector<Float> answer = new Vector<Float>(value.length() / 4);
		String tmp;
		
		while (st.hasMoreTokens()) {
			tmp = st.nextToken();
			Float number = new Float(Float.valueOf(tmp).floatValue()*unit);
			answer.addElement(number);		
		}	
		
		return answer;
	}
    /**
     * Splits on braces and keeps the trimmed, non-empty pieces, so "{left} {right center}" gives
     * "left" and "right center".
     */
    private Vector<String> parseListTableAttribute(short attr) {

        String value=getAttributeAsString(attr);
        StringTokenizer st=new StringTokenizer(value.toLowerCase(),"{}");
        Vector<String> answer=new Vector<String>(value.length()/4);
        String tmp;

        while(st.hasMoreTokens()){
           tmp=st.nextToken().trim();
           if(tmp.length()>0){
               answer.addElement(tmp);
           }
        }

        return answer;
    }
	/**
	 * Row spacing is stored in multiples of xwidth and column spacing in multiples of em, so both
	 * must already be set when this runs.
	 */
	private void storeParsedAttributes() {
        		
		// now that there are units, the 
		// lists need to be factored
		dims.RowAlignValues = parseStringTableAttribute( (short) 30 );
		dims.ColAlignValues = parseStringTableAttribute( (short) 31 );
        
		dims.RowSpacingValues = parseFloatTableAttribute((short) 32, xwidth);
		dims.ColSpacingValues = parseFloatTableAttribute((short) 33, em);
        dims.RowLinesValues = parseStringTableAttribute((short) 34);
        dims.ColLinesValues = parseStringTableAttribute((short) 35);
        dims.GroupAlignValues = parseListTableAttribute((short) 61);
        dims.AlignScopeValues = parseStringTableAttribute((short) 62);

	}

    public int getBorderWidth(){
        return leftBorder;
    }

    public boolean hasLabel(){
        return withLabel;
    }

    public boolean getAlignScope(int col){
        return dims.getAlignScope(col);
    }

    public MAlignMark findAlignMarkUsingAlignmentScope(){
        return dims.findAlignMarkUsingAlignmentScope();
    }

    /**
     * col is a column index in the table, not a child index. offset skips the label child, and if
     * the child at that index is null, the nearest non-null child to its left is tried.
     */
    public MTd getCellAt(int row, int col){
        int offset=0;
        if(this.getChild(row) instanceof MLabeledTr){
            offset=1;
        }
        MTd mtd=(MTd)getChild(row).getChild(col+offset);
        if(mtd==null){
            for(int j=col+offset-1; j>=0; j--){
                if(getChild(row).getChild(j)!=null){
                    mtd=(MTd)getChild(row).getChild(j);
                    break;
                }
            }
        }
        // If that cell does not cover col (its column index through index+colspan-1), rows are
        // searched from this one upward and right to left. The first cell whose column span covers
        // col is returned, for example a cell at column 1 with colspan 2 for col 2.
        if(mtd==null || (mtd.getColumnIndex() > col) || ((mtd.getColumnIndex()+mtd.getCellCspan()-1) < col)){
            for(int i=row; i>=0; i--){
                for(int j=col+offset; j>=0; j--){
                    mtd=(MTd)getChild(i).getChild(j);
                    if(mtd!=null){
                        if((mtd.getColumnIndex() <= col) && ((mtd.getColumnIndex()+mtd.getCellCspan()-1) >= col)){
                            return mtd;
                        }
                    }
                }
            }
        }
        else{
            // A row index mismatch only prints a message, and the cell is still returned.
            if(mtd.getRowIndex()!=row)System.out.println("row index doesn't match");
            return mtd;
        }

        return null;
    }

    /**
     * x values are columns and y values rows, and both ends are exclusive. Cells that are already
     * highlighted are skipped, so the selection bounds are widened only by newly highlighted
     * cells, using their absleft from the last paint.
     */
    public void highlightRegion(int xstart, int xend, int ystart, int yend){
        for(int i=ystart; i<yend; i++){
            for(int j=xstart; j<xend; j++){
                Box cell=(Box)getCellAt(i, j);
                if(cell!=null){
                    if(!cell.isReverseVideo()){
                        cell.setReverseVideo(true);
                        BoxUtilities.highlightChildren(cell);
                        int lx=cell.absleft;
                        int rx=lx+cell.getWidth();
                        if(my_view.leftmostSelection==null || lx<=my_view.leftmostSelection.absleft){
                            my_view.leftmostSelection=cell;
                        }
                        if(my_view.rightmostSelection==null || rx>=my_view.rightmostSelection.absleft+my_view.rightmostSelection.getWidth()){
                            my_view.rightmostSelection=cell;
                        }
                    }
                }
            }
        }

    }

    /**
     * Walks each row's children from index end-1 down to 0. It moves every cell whose column index
     * is within start..end-1 to the front of a new row, which keeps their order, and stops at the
     * first cell left of start. Removing while walking downward leaves the lower indices valid.
     * For example, start 1 and end 3 move the cells of columns 1 and 2.
     */
    public MTable deleteColumns(int start, int end){
        MTable returnMatrix=new MTable(this);
        Box row;
        for(int i=0; i<getNumChildren(); i++){
            row=new MTr(returnMatrix);
            returnMatrix.addChild(row);

            for(int j=end-1; j>=0; j--){
                MTd cell=(MTd)getChild(i).getChild(j);

                if(cell!=null){
                    if(cell.getColumnIndex()<=end-1){
                        if(cell.getColumnIndex()>=start){
                            row.insertChildAt(getChild(i).removeChildAt(j),0);
                        }
                        else{
                            break;
                        }
                    }
                }
            }
        }

        return returnMatrix;
    }

    /**
     * Selects cells the same way as deleteColumns(), but inserts copies, so this table keeps its
     * cells.
     */
    public MTable copyColumns(int start, int end){
        MTable returnMatrix=new MTable(this);
        Box row;
        for(int i=0; i<getNumChildren(); i++){
            row=new MTr(returnMatrix);
            returnMatrix.addChild(row);

            for(int j=end-1; j>=0; j--){
                MTd cell=(MTd)getChild(i).getChild(j);

                if(cell!=null){
                    if(cell.getColumnIndex()<=end-1){
                        if(cell.getColumnIndex()>=start){
                            row.insertChildAt(((Box)cell).getCopy(),0);
                        }
                        else{
                            break;
                        }
                    }
                }
            }
        }

        return returnMatrix;
    }

    public int getNumColumns(){
        return dims.getCurNumCols();
    }

    public ArrayDims getArrayDims(){
        return dims;
    }

    /**
     * The constructors reset hasAlignGroups to false, so the copy takes it over explicitly.
     */
    public Box getCopy(){
        MTable mt=(MTable)super.getCopy();
        mt.hasAlignGroups=hasAlignGroups;
        return mt;
    }

}
