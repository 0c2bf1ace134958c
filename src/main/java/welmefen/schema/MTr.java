/*
 * Lays out one table row, either as cells placed in a column grid it shares with its parent table
 * or, in linear form, as a bracketed, comma-separated row built by rewrite. setDims must run
 * before layout, since size and position both read dims and row. size puts each MTd cell into the
 * first run of free columns found by fitCol, records that column in COL, lays the cell out and
 * stores its dimensions and alignments in dims. position later reads each cell's top and left back
 * from dims through COL. The row's column-alignment and group-alignment tokens go into vectors on
 * dims that are cleared at the start of each non-linear size.
 */
package welmefen.schema;

import java.awt.Graphics;
import java.util.StringTokenizer;

import welmefen.app.Equation;
import welmefen.array.ArrayDims;
import welmefen.constants.ArrayConstants;
import welmefen.constants.AttributeConstants;

public class MTr extends LineBreakRewriter implements ArrayConstants,AttributeConstants
	{
	/**
	 * Holds the grid shared with the table, assigned only through setDims; it is null until then.
	 */
	ArrayDims dims = null;  // point to array's dims
	int row = 0;
	/**
	 * COL[j] is the grid column given to child j; it is filled by size and read by position, so
	 * position needs a prior size over the same children.
	 */
	int[] COL ;

	public  MTr ( Box parent )  { super( parent);type = 68;kind = 5; }

	public  MTr ()  {type = 68;kind = 5;}
    
	public  MTr ( Equation form )  { super( form); type = 68;kind = 5;}

	public  void layout()
        {
		left = 0;
		top = 0;
		width = 0;
		ascent = 0;
		descent=0;
		embellished_op=false;
		is_spacelike=false;
		useNewFontSystem=false;
		size();
		// In grid form only sizing happens here; in linear form the rewritten row is positioned as
		// well.
		if(useLinearForm)position();
		}

    public  void size ()
        {
		bgcolor = resolveColor ( (short) 17 );
		fgcolor = resolveColor ( (short) 4 );
		if(useLinearForm)
			{
			// The rewritten row is reset and sized, and its metrics are copied so this row takes
			// on exactly its box.
			lb_rewrite.left=0;
			lb_rewrite.top=0;
			lb_rewrite.width = 0;
			lb_rewrite.ascent = 0;
			lb_rewrite.descent=0;
			lb_rewrite.embellished_op=false;
			lb_rewrite.is_spacelike=false;
			lb_rewrite.size();
			width = lb_rewrite.getWidth ();
			ascent = lb_rewrite.getAscent();
			descent = lb_rewrite.getDescent();
			height = ascent + descent;
			}
		else
			{
			int cur_col = 0;
			storeColAlign ();
			storeGroupAlign ();
			int type= fetchRowAlign ();
			if ( children.size ()==0 )
				{
				// An empty row still claims one 1x1 cell, at the first free column from 0, with no
				// cell box attached.
				dims.setCellSpan(row,fitCol(row,0,1),null,1,1);
				}
			else
				{
				COL = new int[children.size()];
				for (int j = 0; j < children.size (); j++)
					{
					MTd cells =(MTd) getChild(j);

					// Example: the first cell spans 2 and columns 0 and 1 are free, so COL[0]=0
					// and cur_col becomes 2; if column 2 is held by a cell spanning down from an
					// earlier row, the next cell lands at 3.
					COL[j] = fitCol(row,cur_col,cells.getCellCspan());
					cur_col = COL[j] + cells.getCellCspan();
					cells.setIndex(row, COL[j]);
					// The depth is copied before layout so the cell lays out at the row's depth.
					cells.depth = depth;
					cells.layout();

					//set cell's dims
					dims.setCellDims(row,COL[j],cells);
					updateColAlign(row,COL[j]);
					updateGroupAlign(row,COL[j]);
					}
				}
			//set row's align
			updateRowAlign (type);
			//set cell's aligin
			for (int j = 0; j < children.size (); j++)
				{
				// This loop runs after updateRowAlign has written the row's alignment into every
				// cell of the row, so each cell can use it.
				MTd cells = (MTd) getChild(j);
				cells.setCellAlign ();
				}
			}
		}

    public  void position ()
        {
		if(useLinearForm)
			{
			lb_rewrite.setTop(0);
			lb_rewrite.setLeft(0);
			lb_rewrite.position();
			}
		else
			{
			for ( int i = 0; i < children.size (); i++ )
                            {
                            MTd cells =(MTd) getChild(i);
                            cells.setTop(dims.getCellTop (row,COL[i]) );
                            cells.setLeft(dims.getCellLeft (row,COL[i]) );
                            }
                        }
		}

    public void setDims (ArrayDims parents_dims, int rn)
        {
	dims = parents_dims;
	row = rn;
        }

        /**
         * Returns the first column at or after cur_col where the span finds no occupied cell,
         * restarting just past any occupied column. Example: span 2 from column 1 with column 2
         * occupied retries from 3. Columns past the current count, and any getCell that throws out
         * of bounds, count as free.
         */
        protected int  fitCol(int row, int cur_col, int cellsCspan)
        {
        int i, k;
        i = 0;
        while ( i < cellsCspan )
                {
                k = cur_col + i;
                if ( k <= dims.getCurNumCols() - 1 )
	                {
                	try
	                    {
                             if( dims.getCell( row, k ).occupied == true )
        	                    {
                       		     cur_col = k + 1;  // put in next col
                                     return fitCol(row, cur_col,cellsCspan);
                	            }
                            }
                	catch(ArrayIndexOutOfBoundsException e)
                	    {}
			}
                // The scan also stops once the offset i passes the last column index.
                if ( i > dims.getCurNumCols() - 1 )
			{
                        break; // we already beyond the last col
                        // resultCol is bigger than # of cols
		        }
                i++;
        	}
        return ( cur_col );
        }

	/**
	 * A value that maps to a nonzero type wins; an absent attribute becomes "" and falls back to
	 * the table's setting for this row.
	 */
	protected int fetchRowAlign ()
		{
		String ra;
		// is there a rowalign attribute?
		ra = attributeList.getAttribute ( (short) 30 );
		if ( ra == null ) ra = "";
		else ra = ra.trim ();
		int ralign = ArrayDims.rowValueToType ( ra, 0 );
		if ( ralign != 0 ) return ralign;
		else return dims.getRAfromMtable (row);
		}

	protected void updateRowAlign ( int type )
	{
		dims.setRowAlign ( row, type );
		// The type is written to every current column of the row, including columns no child of
		// this row occupies.
		for ( int j = 0; j < dims.getCurNumCols (); j++ )
		{
			dims.getCell ( row, j ).ra = type;
		}
	}

	protected void storeColAlign ()
	{
		dims.MTrColAlignValues.removeAllElements();
		String as = attributeList.getAttribute ( (short) 31 );
		if ( as == null ) return;
		// store the colalign value
		StringTokenizer st = new StringTokenizer ( as.trim().toLowerCase() );
		while ( st.hasMoreTokens () )
		{
			String tmp = st.nextToken ();
			dims.MTrColAlignValues.addElement ( tmp );
		}
	}

	protected void updateColAlign ( int row, int col )
	{
		if (dims.MTrColAlignValues.size () == 0 ) return;
		// The cell's grid column, not its position among the children, selects the value.
		String as = ArrayDims.getStringAttrValue(dims.MTrColAlignValues,col);
		dims.getCell ( row, col ).ca =ArrayDims.colValueToType(as);
	}

	protected void storeGroupAlign ()
	{
		dims.MTrGroupAlignValues.removeAllElements();
		String as = attributeList.getAttribute ( (short) 61 );
		if ( as == null ) return;
		// store the groupAlign value
		// for now we do not care about the group attribute that we
		// have to process a little on the as string
		StringTokenizer st = new StringTokenizer ( as.trim ().toLowerCase(), "{}" );
		while ( st.hasMoreTokens() )
		{
			String tmp = st.nextToken ().trim();
			if(tmp.length () > 0)
				dims.MTrGroupAlignValues.addElement ( tmp );
		}
	}

	protected void updateGroupAlign ( int row, int col )
	{
		if (dims.MTrGroupAlignValues.size () == 0 ) return;
		String as = ArrayDims.getStringAttrValue(dims.MTrGroupAlignValues,col);
		dims.getCell ( row, col ).groupAlignString = as;
	}

	/**
	 * Builds "[c1,c2,...,cn]" as an MRow: each cell is added to the new row, set back to this row
	 * as its parent, and rewritten in turn. The last cell is taken separately, so the row needs at
	 * least one child.
	 */
	protected  void rewrite()
	{
		lb_rewrite = new MRow(getParent());
		MO bracket = new MO(lb_rewrite);
		bracket.addData("[");
		lb_rewrite.addChild(bracket);
		MTd cell;
		for ( int i = 0; i < children.size ()-1; i++ )
		{
			cell = (MTd) getChild (i);
			lb_rewrite.addChild(cell);
			cell.setParent(this);
			cell.rewrite();
			MO comma = new MO(lb_rewrite);
			comma.addData(",");
			lb_rewrite.addChild(comma);
		}
			cell = (MTd) getChild (children.size ()-1);
			lb_rewrite.addChild(cell);
			cell.setParent(this);
			cell.rewrite();
			bracket = new MO(lb_rewrite);
			bracket.addData("]");
			lb_rewrite.addChild(bracket);
		}

        public  void paint (Graphics g, int baseleft, int basetop)
        {
		if(useLinearForm)
			{
			lb_rewrite.paint(g,baseleft+left,basetop+top);
			}
		else
			super.paint(g,baseleft, basetop);

		// The absolute position is recorded in both forms.
		absleft=baseleft+left;
		abstop=basetop+top;
        }

	}
