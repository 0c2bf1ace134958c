package welmefen.schema;

import java.awt.Color;
import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.constants.FontMapper;
import welmefen.fonts.CharInfo;
import welmefen.fonts.ExtendedChar;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;

/**
* The fraction element represents a fraction with numerator and denominator.
*/
public class MFrac extends Box {
	private int mid = 0;
	private int dxheight = 0;
	private int linethickness =1;
	private float defaultThickness=1.0f;
	private int spacing = 0;
	private boolean bevelled=false;
	private int bevelledLinewidth=0;
	private String numalign="center";
	private String denomalign="center";

	public MFrac() {
		type = 4;
	}

	public MFrac(Box b) {
		super(b);
		type = 4;
	}

	public MFrac(Equation view){
		super(view);
		type = 4;
	}


	public boolean stretchTo(int asc, int dsc) { return false; }


	/**
	 * Lays out both children and sets spacing, bevelledLinewidth and mid, which position() and
	 * paint() read, so size() must run before them.
	 */
	public void size() {
	Box num, denom;

		num = getChild(0);
		denom = getChild(1);
		bevelled=Boolean.valueOf(getAttributeByKey((short) 86)).booleanValue();
		numalign=getAttributeByKey((short) 84);
		denomalign=getAttributeByKey((short) 85);

		setFontDepth(depth);

		float zoom = .01f * my_view.getZoomFactor();
		String ltck = getAttributeAsString((short) 24);
		float rawThickness=1.0f;
		try {
			// An integer value is a multiple of the default thickness at the current zoom: "2" at
			// zoom factor 150 gives 2 * 1.0 * 1.5 = 3.0. Non-integers such as "1.5" throw and fall
			// through to the named and float cases.
			rawThickness = Integer.parseInt(ltck) * defaultThickness * zoom;
		} catch (NumberFormatException e) {
			if ("thick".equals(ltck)) {
				rawThickness = 2.0f * defaultThickness * zoom;
			} else if ("medium".equals(ltck)) {
				rawThickness = defaultThickness * zoom;
			} else if ("thin".equals(ltck)) {
				rawThickness = 0.5f * defaultThickness * zoom;
			} else {
				// If the keyed value matches the string value it is a plain factor; otherwise it
				// is scaled by the x-height. A value that parses as neither leaves rawThickness at
				// 1.0 with no zoom.
				String value = getAttributeByKey((short) 24);
				try {
					if (value.equals(ltck)) {
						rawThickness = Float.valueOf(value).floatValue() * defaultThickness * zoom;
					} else {
						rawThickness = Float.valueOf(value).floatValue() * getXHeight();
					}
				} catch( NumberFormatException nfe) {}
            }
		}
		// Truncates toward zero, so 1.9 becomes 1 and 0.5 becomes 0. A zero thickness makes
		// fillRect draw no bar.
		linethickness = (int) rawThickness;

		// make it a hairline (one pixel width?) if more than 0 but less than a pixel
		if (rawThickness > 0.001 && linethickness == 0){
			linethickness = 1; // Hairline!
		}

		fgcolor = resolveColor((short) 4);
		bgcolor = resolveColor((short) 17);

		// check for displaystyle inheritance to pass to children
		int mode_inc=1;
		// Children keep this depth only at depth 0 with the attribute set to "true"; otherwise
		// they go one level deeper.
		if (this.depth==0 && "true".equals(getAttributeByKey((short) 21))) {mode_inc=0;}

		num.depth = depth + mode_inc;
		denom.depth = depth + mode_inc;

		// Disable displaystyle from the attribute environment so inheritDown won't take effect for laying out
		// numerator and denominator.
		attributeEnvironment.setAttribute((short) 21, "false");
		num.layout();
		denom.layout();

		// Removed right after the children's layout so the override applies only to them.
		attributeEnvironment.removeAttribute((short) 21);

		int yShiftNum=0;
		int yShiftDenom=0;
		// Heights are taken before line breaking so any growth from breaks can be added to this
		// box's ascent and descent.
		int oldHeightNum=num.getHeight();
		int oldHeightDenom=denom.getHeight();
		// if num or denom contains linebreaks, it needs to be update
		LineBreakManager lbm1 = new LineBreakManager(num, Integer.MAX_VALUE, 0);
		lbm1.handleLineBreak(true);
		yShiftNum =num.getHeight()-oldHeightNum;  // special line break height has to be propagated

		LineBreakManager lbm2 = new LineBreakManager(denom, Integer.MAX_VALUE, 0);
		lbm2.handleLineBreak(true);
		// special line break height has to be propagated
		yShiftDenom =denom.getHeight()-oldHeightDenom;

		int nw = num.getWidth();
		int dw = denom.getWidth();
		width = nw > dw ? nw : dw;

		// The bar runs 20% past the widest child, kept between 2 and 10 extra pixels. Width 30
		// gives 36, width 100 gives 110 instead of 120, and width 5 gives 7 instead of 6.
		int linewidth = Math.round(width * 1.2f);
		if (linewidth - width > 10){
			linewidth = width + 10;
		}
		if (linewidth - width < 2){
			linewidth = width + 2;
		}
		// Font size 25 gives round(2.0) = 2 pixels. That amount is added on each side of the bar.
		spacing = Math.round(.08f * BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth));

		width = linewidth + 2 * spacing;

		// setFontDepth changes xheight, so the denominator's value is saved and this depth is
		// restored before the minus glyph is fetched.
		setFontDepth(denom.depth); // dxHeight for denominator

		dxheight = xheight;

		setFontDepth(depth); // reset xheight
		ExtendedChar minus = FontMapper.get((char)0x2212);  // substitute for hyphen
		minus.setFont(fn, font_prec);

		// xp is the bar's height above the baseline. If the ascent estimate exceeds 0.9 x-height,
		// the midpoint of the glyph's bounding box is used instead.
		double xp = 0.9 * minus.getAscent(); // empirical formula
		if (xp > 0.9 * xheight){
			CharInfo cbb = FontBroker.getBoundingBox(minus,
				my_view.getHandler().getComponent());
			xp = (cbb.ascent - cbb.descent) / 2;
		}

		if (bevelled) {
			ascent = num.getAscent() + (int) (xp + .15 * dxheight) + yShiftNum;
			descent = denom.getDescent() + (int) (1.2 * dxheight - xp) +
				yShiftDenom;
			height = ascent + descent;
			// The slash's horizontal extent is half the box height, and it sits between numerator
			// and denominator.
			bevelledLinewidth=(int) (.5 * height);
			width = num.getWidth() + denom.getWidth() + bevelledLinewidth ;
		} else {
			ascent = num.getAscent() + (int) (xp + .35 * dxheight + (linethickness/2)) + yShiftNum;
			// ensure sufficient space between numerator and line.
			if (.35*(double)dxheight- (double)(linethickness/2) <
				num.getDescent()+3){
				// Raises the ascent so the gap between numerator and bar is at least the
				// numerator's descent plus 3 pixels.
				ascent += (int) (num.getDescent() - .35*(double)dxheight +(double)(linethickness/2) +3);
			}
			descent = denom.getDescent() + (int) (1.4 * dxheight - xp) +
				yShiftDenom;
			// added to ensure sufficient space between numerator and denominator bars if it has a linebreak
			//height returns ascent+descent
			if (denom.getHeight() > descent+(int)(xp - .25 * dxheight -(linethickness/2))){
				descent = denom.getHeight()-(int)(xp - .25 * dxheight -(linethickness/2)); // add more space between Numerator and denominator bars
			}
			height = ascent + descent;
			// mid is the offset from the box top to the top of the bar, which paint() uses for
			// fillRect.
			mid = ascent - (int) (xp + linethickness / 2 + .5);
		}
	}

	/* MFrac Object Horizontal Positioning and Vertical Positioning of Children*/
	public void position() {
	Box num, denom;
		num = (Box)getChild(0);
		denom = (Box)getChild(1);

		// Child positions are relative to this box. The denominator's bottom always meets the box
		// bottom.
		if (bevelled){
			num.setLeft(0);
			denom.setLeft(num.getWidth()+bevelledLinewidth);
			num.setTop(top);
			denom.setTop(top + height - denom.getHeight());
		} else {
			// Left and right alignment are inset by spacing to match the bar ends. Center ignores
			// it because the bar is centered too.
			if (numalign.equals("left")){
				num.setLeft(this.spacing);
			} else if (numalign.equals("right")){
				num.setLeft(this.width - num.getWidth() - this.spacing);
			} else { // align equals "center"
				num.setLeft((this.width - num.getWidth()) / 2);
			}
			if (denomalign.equals("left")){
				denom.setLeft(this.spacing);
			} else if (denomalign.equals("right")){
				denom.setLeft(this.width - denom.getWidth() - this.spacing);
			} else { // align equals "center"
				denom.setLeft((this.width - denom.getWidth()) / 2);
			}
			num.setTop(top);
			denom.setTop(top + height - denom.getHeight());
		}
	}


	public void paint(Graphics g, int baseleft, int basetop) {
		Box num, denom;
		int xShift=getPaintingHOffset();
		int yShift=getPaintingVOffset();

		if (bevelled){
			paintBackground(g, baseleft, basetop);  // paint background rectangle if it exists
			num = getChild(0);
			denom = getChild(1);
			// Children get this box's origin because their left and top are relative to it.
			num.paint(g, baseleft + left, basetop + top);
			denom.paint(g, baseleft + left, basetop + top);
			int nw=getChild(0).getWidth();
			// Reverse video swaps the colors. The color is reset to black after drawing.
			if (reverse_video) {
				g.setColor(bgcolor);
			} else {
				 g.setColor(fgcolor);
			}
			// if the font is greater than 18pt draw a medium line rather than thin
			g.drawLine(baseleft+left+xShift+my_view.offsetx+nw,
				basetop+top+yShift+my_view.offsety+height,
				baseleft+left+xShift+my_view.offsetx+nw+bevelledLinewidth,basetop+top+yShift+my_view.offsety);
			if (BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth) > 18) {
			  g.drawLine(baseleft+left+xShift+my_view.offsetx+nw+1,
				basetop+top+yShift+my_view.offsety+height,
				baseleft+left+xShift+my_view.offsetx+nw+bevelledLinewidth+1,basetop+top+yShift+my_view.offsety);
			}
			g.setColor(Color.black);
		} else {
			paintBackground(g, baseleft, basetop);  // paint background rectangle if it exists
			num = getChild(0);
			denom = getChild(1);
			num.paint(g, baseleft + left, basetop + top);
			denom.paint(g, baseleft + left, basetop + top);
			if (reverse_video) {
				g.setColor(bgcolor);
			} else {
				 g.setColor(fgcolor);
			}

			g.fillRect(baseleft+left+xShift+my_view.offsetx+spacing, basetop+top+yShift+my_view.offsety+mid,
					width - 2 * spacing, linethickness);
			g.setColor(Color.black);
		}
		absleft=baseleft+left;
		abstop=basetop+top;
	}

	public boolean isBevelled(){
		return bevelled;
	}

	public void setBevelled(boolean b){
		bevelled=b;
	}

	// base embellished_op on the embellishment of the first child
	public boolean isEmbellishedOp() {
		Box b = getChild(0);
    	// With no first child, the previously stored value is returned unchanged.
    	if(b != null) embellished_op = b.isEmbellishedOp();
   		return embellished_op;
	}

}
