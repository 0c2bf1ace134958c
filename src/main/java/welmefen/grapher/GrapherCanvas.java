/*
 * Plots a keyed set of graph objects inside a Swing panel, with a framed plot area, two axes, tic
 * marks and numeric labels, and mouse-drag zooming. Each paint first runs setScreenGeometry, which
 * sizes the plot rectangle from the panel size and insets and derives the pixels-per-unit scales.
 * Labels, tics and axes are then drawn, and each object paints itself through getScreenCoords,
 * getXpts and the clipping drawLine. Setters that change the x range, y range or point count call
 * notifyObjects, which marks the shared x sample array stale and flags every object for update.
 * Errors raised by objects are passed to the parent, which must be a GraphControl.
 */
package welmefen.grapher;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welmefen.constants.ColorDictionary;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

public class GrapherCanvas extends JPanel {
	private static final long serialVersionUID = 1L; // for Serializable

	// CLASS CONSTANTS
	// primary
	static final int NGRAPHS = 10; // max number of equations to be graphed
	/**
	 * Default plot colors, picked by object id modulo the array length, so id 12 gets the third
	 * entry.
	 */
	private static final Color[] DEFAULTCOLORS = { Color.green.darker().darker(),
			Color.red.darker(),
			Color.blue,
			Color.cyan.darker(),
			Color.magenta,
			Color.orange,
			Color.darkGray,
			Color.pink,
			Color.yellow,
			Color.black
	};
	private static final Color BACKGROUND = Color.white;
	private static final Color GRAPHBACKGROUND = Color.white;
	private static final Color LABELCOLOR = Color.red;
	private static final Color AXESCOLOR = Color.black;
	private static final Color ZOOMRECTCOLOR = Color.lightGray;
	private static final Font FONT = new Font("Serif", Font.PLAIN, 10);
	private static final double XMIN = -1;
	private static final double XMAX = 1;
	private static final double YMIN = -1;
	private static final double YMAX = 1;
	private static final double XAXIS = 0;
	private static final double YAXIS = 0;
	/**
	 * With the default range of -1 to 1 and 40 tics, the tic spacing is 2/40 = 0.05.
	 */
	private static final double NXTICS = 40;
	private static final double NYTICS = 40;
	private static final int NPTS = 100;
	private static final int INSET = 20;
	private static final double DELTA = .02;

	private static final int GW = 200;
	private static final int GH = 200;
	private static final int XTICLENGTH = 4;
	private static final int YTICLENGTH = 4;
	/**
	 * Every tenth tic is drawn at twice the length and gets a label attempt.
	 */
	private static final int LABELEVERYTICS = 10;
	private static final int LABELSEP = 3; // distance to put between labels and tics
	/**
	 * Keeps at most two decimals for the mantissa of exponent-style labels, so 1.5 prints as "1.5"
	 * and 1.234 as "1.23".
	 */
	private static final DecimalFormat df = new DecimalFormat("0.##");

	// CLASS DATA

	// graph object data
	boolean yminAuto; // if true, use the lowest value in the data as ymin
	/**
	 * Like yminAuto, these flags are rechecked on every paint in setScreenGeometry, which replaces
	 * the stored bound or axis position whenever the flag is set.
	 */
	boolean ymaxAuto; // if true, use the highest value in the data as ymax
	boolean xaxisAuto;
	boolean yaxisAuto;
	/**
	 * Set by notifyObjects and cleared once makeXpts has rebuilt the sample array.
	 */
	boolean makeData = true; // if true, use the current dimensions to make data

	/**
	 * True between a mouse press and the next release; drag events draw a zoom rectangle only
	 * while it is set.
	 */
	boolean zooming;
	/**
	 * Set while the Control key is held, which makes a completed drag zoom out instead of in.
	 */
	boolean zoomOut;

	// primary
	double xmin;
	double xmax;
	double ymin;
	double ymax;
	double xaxis;
	double yaxis;
	double nxtics;
	double nytics;
	double xticinterval;
	double yticinterval;
	int npts;
	int reqinset;
	int inset;
	int linset; // left and right inset based on size of labels
	int binset; // bottom inset based on size of labels
	double maxdelta;
	Color axescolor;
	Color labelcolor;
	Color graphbackground;
	Color background;
	Font font;
	FontMetrics fm;
	int fascent;
	int fdescent;
	int fheight;

	// dynamic
	private double xscale;
	private double yscale;
	/**
	 * Plot area in panel pixels, rebuilt on every paint; it is null until the first paint, so the
	 * coordinate conversions need a paint to have happened.
	 */
	private Rectangle draw_rect;
	private int cw, ch;
	/**
	 * Objects keyed by their integer id; adding under an existing id replaces the earlier object.
	 */
	private Hashtable<Integer,GrapherObject> grapherobjects;
	private double[] xpts;
	/**
	 * Label-collision limits used by drawXLabel: the right end of the last drawn x label and the
	 * left end of the xmax corner label.
	 */
	private int xllbw, xrlbw;
	/**
	 * Vertical limits used by drawYLabel: the top of the last drawn y label and the lower edge of
	 * the ymax corner label.
	 */
	private int yllbh, yulbh;


	/**
	 * Mouse anchor from the press, kept fixed during the drag.
	 */
	int zoomrectx;  // upper left corner of zoom rectangle
	int zoomrecty;
	int zoomrectw;  // width and height of zoom rectangle
	int zoomrecth;
	/**
	 * Top-left corner of the normalized zoom rectangle, so dragging up or left still yields a
	 * positive-size box at this origin.
	 */
	int zoomx0;
	int zoomy0;

	// CONSTRUCTORS

	public GrapherCanvas() {

		// primary
		xaxisAuto = true;
		yaxisAuto = true;
		zooming = false;
		zoomOut = false;
		xmin = XMIN;
		xmax = XMAX;
		ymin = YMIN;
		ymax = YMAX;
		xaxis = XAXIS;
		yaxis = YAXIS;
		nxtics = NXTICS;
		nytics = NYTICS;
		// Initial tic interval 2/40 = 0.05; it is recomputed on every paint from the current
		// range.
		xticinterval = (xmax-xmin)/nxtics;
		yticinterval = (ymax-ymin)/nytics;
		npts = NPTS;
		font = FONT;
		maxdelta = DELTA;
		axescolor = AXESCOLOR;
		labelcolor = LABELCOLOR;
		graphbackground = GRAPHBACKGROUND;
		background = BACKGROUND;
		grapherobjects = new Hashtable<Integer,GrapherObject>(NGRAPHS);

		// Nominal 200x200 size until the layout assigns a real one; cw and ch are refreshed from
		// getSize on each paint.
		cw = GW;
		ch = GH;
		setSize(GW,GH);

		// A press starts a zoom at the cursor with an empty rectangle.
		addMouseListener( new MouseAdapter() {
			public void mousePressed (MouseEvent e) {
				zoomrectx = e.getX();
				zoomrecty = e.getY();
				zoomx0 = zoomrectx;
				zoomy0 = zoomrecty;
				zoomrectw = 0;
				zoomrecth = 0;
				zooming = true;
			}
			public void mouseReleased (MouseEvent e) {
				// Drags of 3 pixels or less in either direction count as clicks and leave the
				// range unchanged.
				if (zooming && Math.abs(zoomrectw)>3 && Math.abs(zoomrecth)>3){
					// Converts the rectangle's top-left to (xmin, ymax) and its bottom-right to
					// (xmax, ymin) in user units, because screen y grows downward.
					double[] tmp1 = getUserCoords(zoomx0, zoomy0);
					double[] tmp2 = getUserCoords(zoomx0+Math.abs(zoomrectw), zoomy0+Math.abs(zoomrecth));
					if (!zoomOut){
						xmin = tmp1[0];
						ymax = tmp1[1];
						xmax = tmp2[0];
						ymin = tmp2[1];
					} else {
						// Zoom out keeps the rectangle's center and scales the range by old width
						// over rectangle width. For a range of -1 to 1 and a rectangle 0.5 units
						// wide, xf = 0.5*2*2/0.5 = 2... the half-width is 4, so the new range is 8
						// units wide, four times the old.
						double xc = (tmp1[0]+tmp2[0])/2;
						double yc = (tmp1[1]+tmp2[1])/2;

						double xf = 0.5*(xmax-xmin)*(xmax-xmin)/(tmp2[0]-tmp1[0]);
						double yf = 0.5*(ymax-ymin)*(ymax-ymin)/(tmp1[1]-tmp2[1]);
						xmin = xc - xf;
						xmax = xc + xf;
						ymin = yc - yf;
						ymax = yc + yf;

					}
					// Auto y bounds are turned off so the next paint keeps the zoomed range
					// instead of refitting it to the data.
					yminAuto = false;
					ymaxAuto = false;
					notifyObjects();
				}
				zooming = false;
				repaint();
			}
		});
		addMouseMotionListener (new MouseMotionAdapter () {

			public void mouseDragged (MouseEvent e) {
				if (zooming){
					// Draws outside paintComponent on the component's own graphics. The first XOR
					// draw erases the previous rectangle and the second draws the new one.
					Graphics g = ((Component) e.getSource()).getGraphics();
					drawZoomRect(g);
					zoomrectw = e.getX() - zoomrectx;
					zoomrecth = e.getY() - zoomrecty;
					if (zoomrectw<0) {
						zoomx0 = e.getX();
					} else {
						zoomx0 = zoomrectx;
					}
					if (zoomrecth<0){
						zoomy0 = e.getY();
					} else {
						zoomy0 = zoomrecty;
					}
					drawZoomRect(g);
					g.dispose();
				}
			}

			public void mouseMoved( MouseEvent e){
				// Formats a localized message with the product name and version and shows it in
				// the applet status bar, but only when the panel's root pane sits directly in an
				// Applet.
				String msg = Messages.getString("{0} (c) 2006 Design Science, Inc.", VersionInfo.getProductAndVersion());
				Component c = SwingUtilities.getRootPane(GrapherCanvas.this).getParent();
				if (c instanceof Applet) {
					((Applet)c).showStatus(msg);
				}
			}
		});
		// Key events reach this listener only while the panel has keyboard focus, so zoom out
		// depends on focus.
		addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int kcode = e.getKeyCode();
				if (!zoomOut && kcode == KeyEvent.VK_CONTROL) {
					zoomOut = true;
				}
			}

			public void keyReleased(KeyEvent e) {
				if (zoomOut && e.getKeyCode() == KeyEvent.VK_CONTROL) {
					zoomOut = false;
				}
			}
		} );
	}//constructor

	public void refresh () {
	}//refresh

	// number of equations currently being graphed
	public int getNumEquations() {
		// Counts the objects currently registered, whatever their kind.
		return grapherobjects.size();
	}

	public void setXMin (String xm) throws Exception{
		// Parses with Double.valueOf, so a malformed string throws NumberFormatException; null
		// leaves xmin unchanged.
		if (xm!=null) setXMin( Double.valueOf(xm).doubleValue());
	}//setXMin String

	/**
	 * Changing any bound or the point count calls notifyObjects so the samples and objects are
	 * rebuilt on the next paint.
	 */
	public void setXMin (double xm) {
		xmin = xm;
		notifyObjects();
	}//setXMin double
	public double getXMin(){
		return xmin;
	}
	public void setXMax (String xm) throws NumberFormatException{
		if (xm!=null) setXMax( Double.valueOf(xm).doubleValue());
	}//setXMax String
	public void setXMax (double xm) {
		xmax = xm;
		notifyObjects();
	}//setXMax
	public double getXMax(){
		return xmax;
	}

	public void setYMin (String ym) throws Exception{
		// A null bound means "auto". Parsing "auto" as a number fails, so control reaches the
		// catch, which turns on yminAuto; any other unparsable text is rethrown.
		if (ym==null) ym = "auto";
		try {
			setYMin( Double.valueOf(ym).doubleValue());
			yminAuto = false;
		} catch (Exception e) {
			if (ym.toLowerCase().equals("auto")) {
				yminAuto = true;
			}
			else {
				throw e;
			}
		}
	}//setYMin String

	public void setYMin (double ym) {
		ymin = ym;
		notifyObjects();
	}//setYMin double
	public double getYMin(){
		return ymin;
	}
	public void setYMax (String ym) throws Exception{
		if (ym==null) ym = "auto";
		try {
			setYMax(Double.valueOf(ym).doubleValue());
			ymaxAuto = false;
		} catch (Exception e) {
			if (ym.toLowerCase().equals("auto")) {
				ymaxAuto = true;
				// Unlike setYMin, choosing "auto" also sets ymax to the data maximum right away,
				// not only at the next paint.
				setYMax( getMaxValue() );
			} else {	// no match, throw exception
				throw e;
			}

		}
	}//setYMax String

	public void setYMax (double ym) {
		ymax = ym;
		notifyObjects();
	}//setYMax double
	public double getYMax(){
		return ymax;
	}

	public void setNPts (String anpts) throws NumberFormatException{
		if (anpts!=null) setNPts( Integer.parseInt(anpts));
	}//setNPts

	public void setNPts (int anpts) {
		npts = anpts;
		notifyObjects();
	}
	public int getNPts(){
		return npts;
	}

	/**
	 * Tic counts do not call notifyObjects, because they change only the tics drawn, not the
	 * sampled data.
	 */
	public void setNXTics (int anxtics) {
		nxtics = anxtics;
	}
	public void setNXTics (String anxtics) throws Exception{
		if (anxtics!=null) setNXTics( Integer.valueOf(anxtics).intValue());
	}
	public double getNXTics(){
		return nxtics;
	}

	public void setNYTics (int ayntics) {
		nytics = ayntics;
	}
	public void setNYTics (String ayntics) throws Exception{
		if (ayntics!=null) setNYTics( Integer.valueOf(ayntics).intValue());
	}
	public double getNYTics(){
		return nytics;
	}

	public void setLabelColor (String colorspec) throws Exception{
		if (colorspec!=null) {
			Color tmpcolor = ColorDictionary.resolveColor(colorspec);
			if (tmpcolor==null) {
				throw new Exception();
			}
			labelcolor = tmpcolor;
		}
	}
	public Color getLabelColor(){
		return labelcolor;
	}

	public void setAxesIntersection (String x, String y) throws Exception{
		setXAxis(x);
		setYAxis(y);
	}

	public void setXAxis (String x) throws Exception{
		if (x!=null) {
			try {
				setXAxis (Double.valueOf(x).doubleValue());
			} catch (Exception e) {
				if (x.toLowerCase().equals("auto")) {
					xaxisAuto = true;
				} else {	// no match, throw exception
					throw e;
				}
			}
		}
	}
	public String getAxesIntersectionX() {
		if (xaxisAuto) return "auto";
		return String.valueOf(xaxis);
	}
	public void setYAxis (String y) throws Exception{
		if (y!=null) {
			try {
				setYAxis (Double.valueOf(y).doubleValue());
			} catch (Exception e) {
				if (y.toLowerCase().equals("auto")) {
					yaxisAuto = true;
				} else {
					throw e;
				}
			}
		}
	}
	public String getAxesIntersectionY() {
		if (yaxisAuto) return "auto";
		return String.valueOf(yaxis);
	}
	/**
	 * A numeric axis position turns off auto placement; "auto" in the string setters turns it back
	 * on, centering the axis at paint time.
	 */
	public void setXAxis (double x) {
		xaxis = x;
		xaxisAuto = false;
	}//setXAxis

	public void setYAxis (double y) {
		yaxis = y;
		yaxisAuto = false;
	}//setYAxis

	public void setAxesColor (String colorspec) throws Exception{
		if (colorspec!=null) {
			Color tmpcolor = ColorDictionary.resolveColor(colorspec);
			if (tmpcolor==null) {
				throw new Exception();
			}
			axescolor = tmpcolor;
		}
	}
	public Color getAxesColor(){
		return axescolor;
	}

	public void setGraphBackground (String colorspec) throws Exception{
		if (colorspec!=null) {
			Color tmpcolor = ColorDictionary.resolveColor(colorspec);
			if (tmpcolor==null) {
				throw new Exception();
			}
			graphbackground = tmpcolor;
		}
	}
	public Color getGraphBackground() {
		return graphbackground;
	}

	public void setBackground (String colorspec) throws Exception{
		if (colorspec!=null) {
			Color tmpcolor = ColorDictionary.resolveColor(colorspec);
			if (tmpcolor==null) {
				throw new Exception();
			}
			background = tmpcolor;
		}
	}

	public Color getBackground() {
		return background;
	}

	/**
	 * Computes inset, linset and binset, the margins around the plot area; setScreenGeometry calls
	 * it with INSET while no inset has been requested.
	 */
	public void setInset (int newvalue){
		reqinset = newvalue;
		// A requested inset is used only if twice its value fits both the width and the height.
		// Otherwise the inset falls back to half the smaller dimension, for example 100 on a
		// 200x300 panel.
		if (cw-2*reqinset>=0 && ch-2*reqinset>=0){
			inset = reqinset;
		} else {
			inset = Math.min(cw/2,ch/2);
		}
		fm = getFontMetrics(font);
		// Measures a sample label of typical maximum length so the left margin can hold y labels.
		int lblWidth = fm.stringWidth( "-0.00E-00" );
        int tmp = lblWidth + 6; 
		// The left margin grows to label width plus 6 only when that exceeds the inset and still
		// leaves room. With a 20-pixel inset and a 40-pixel label it becomes 46.
		if (tmp > inset && cw > inset+tmp) linset = tmp;	
		else linset = inset;
		
		// The bottom margin likewise grows to one text line plus 6 to hold x labels.
		tmp = fm.getHeight()+6;
		if (tmp > inset && ch > inset+tmp) binset = tmp;
		else binset = inset;
	}

	public void setInset (String newvalue) throws Exception{
		if (newvalue!=null ){
			setInset (Integer.parseInt(newvalue));
		}
	}

	public int getInset(){
		return inset;
	}

	public void setGraphColor (String colorspec, int i) throws Exception{

		// an invalid or missing colorspec falls back to the default color for the id
		if (colorspec!=null) {
			Color tmpcolor = ColorDictionary.resolveColor(colorspec);
			// An unknown color name still applies the default color for the id before signalling
			// the error.
			if (tmpcolor==null) {
				// no color found, use default based on id
				getObject(i).setColor( DEFAULTCOLORS[i%DEFAULTCOLORS.length] );
				throw new Exception(); // invalid color
			}
			getObject(i).setColor( tmpcolor );
		}
		else {
			// no colorspec given, use default based on id
			getObject(i).setColor( DEFAULTCOLORS[i%DEFAULTCOLORS.length] );
		}
	}

	public Color getGraphColor(int i) throws Exception{
		return getObject(i).getColor();
	}

	public void setAngledHatching (String doit, int i) throws Exception{
		GrapherObject obj = getObject(i);
		// Lowercases the request before checking that the object exists, so a null doit fails
		// before the missing-object message.
		String di = doit.toLowerCase();
		if (obj==null) throw new Exception(Messages.getString("Error: no inequality {0} to set hatching",i+""));
		// "true" or "-1" turn angled hatching on
		boolean result=false;
		// result is computed before the cast so the catch can tell whether hatching was being
		// turned on.
		try {
			result = (di.equals("true") || di.equals("-1"));
			((GrapherInequality) getObject(i)).setAngledHatching( result );
		} catch (ClassCastException cce){
			// Turning hatching off on a non-inequality is silently ignored; turning it on there
			// throws.
			if (result == false) return;
			else throw new Exception(Messages.getString("Error: only inequalities can have hatching"));
		}
	}
	public boolean getAngledHatching(int i){
		try {
			return ((GrapherInequality) getObject(i)).getAngledHatching( );
		} catch (ClassCastException cce){
			return false;
		}
	}

	// a method to map the object onto the graphcanvas
	public void addObject (GrapherObject go, int i) {
		// The object is only registered; nothing is repainted until the next paint.
		grapherobjects.put((Integer)i, go);
	}

	public void removeObject(int i){
		grapherobjects.remove((Integer)i);
	}

	// Object methods
	public GrapherObject getObject (int i) {
		return grapherobjects.get((Integer) i);
	}

	public String getMathML (int i) throws Exception {
		// Casts the stored object, so a non-MathML object or a missing id makes this throw.
		return ((GrapherMathMLObject)grapherobjects.get((Integer) i)).getMathML();
	}

	public void setMathML (int i, String mml)  throws Exception {
		((GrapherMathMLObject)grapherobjects.get((Integer) i)).setMathML(mml);
	}

	// other public methods
	public int[] getScreenCoords (double x, double y){	
		int[] out = new int[2];
		// NaN maps to Integer.MIN_VALUE, which drawLine treats as a gap and refuses to draw. For
		// example, with draw_rect.x = 60, width 120 and a range of -1 to 1, xscale is 60 and x = 0
		// maps to 60 + 60*1 = 120.
		if (Double.isNaN(x)) out[0] = Integer.MIN_VALUE;
		else out[0] = (int) Math.round( draw_rect.x + xscale*(x-xmin) ); //return the x screen coord for graph x
		if (Double.isNaN(y)) out[1] = Integer.MIN_VALUE;
		else out[1] = (int) Math.round(draw_rect.y + draw_rect.height - yscale*(y-ymin) ); //return the y screen coord for graph y
		return out;
	}//getScreenCoords

	public double[] getDoubleScreenCoords (double x, double y){
		double[] out = new double[2];
		if (Double.isNaN(x)) out[0] = Double.NaN;
		else out[0] = ( draw_rect.x + xscale*(x-xmin) ); //return the x screen coord for graph x
		if (Double.isNaN(y)) out[1] = Double.NaN;
		else out[1] = (draw_rect.y + draw_rect.height - yscale*(y-ymin) ); //return the y screen coord for graph y
		return out;
	}//getDoubleScreenCoords

	/**
	 * Inverse of getScreenCoords. Pixel x = 120 in the example above maps back to (120-60)/60 - 1
	 * = 0.
	 */
	public double[] getUserCoords (int w, int h){
		return getUserCoords( (double) w, (double) h);
	}
	public double[] getUserCoords (double w, double h){
		double[] out = new double[2];
		out[0] = (w-draw_rect.x)/xscale + xmin;
		out[1] = (draw_rect.y + draw_rect.height - h)/yscale + ymin;
		return out;
	}


	// private methods
	private void setScreenGeometry(){
		cw = getSize().width;
		ch = getSize().height;
		// A reqinset of 0 means no inset was requested, so the default is applied on first paint.
		if (reqinset==0) setInset(INSET);
		// Leaves linset on the left, inset at the top and right, and binset at the bottom.
		draw_rect = new Rectangle(linset, inset, cw-linset-inset, ch-inset-binset);

		// These setters call notifyObjects, so while a y bound is on auto the data is marked stale
		// on every paint.
		if (yminAuto) setYMin( getMinValue() );
		if (ymaxAuto) setYMax( getMaxValue() );
		// Swaps reversed y bounds so yscale stays positive.
		if (ymin>ymax) {
			double tmp = ymax;
			ymax = ymin;
			ymin = tmp;
		}
		// Pixels per user unit; a plot area 120 pixels wide over the range -1 to 1 gives 60.
		xscale = (double) (draw_rect.width)/(double) (xmax-xmin); //xscale = pixels per unit x
		yscale = (double) (draw_rect.height)/(double) (ymax-ymin); //yscale = pixels per unit y

		// Auto axes sit at the middle of the current range, not at zero.
		if (xaxisAuto) xaxis = (xmax+xmin)/2.0;
		if (yaxisAuto) yaxis = (ymax+ymin)/2.0;

		xticinterval = (xmax-xmin)/nxtics;
		yticinterval = (ymax-ymin)/nytics;
	}

	public Rectangle getDrawRectangle(){
		return draw_rect;
	}

	protected void paintComponent(Graphics g){
		// Draws on a copy of the graphics so clip changes do not leak to the caller; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		setScreenGeometry();
		// Passes the Color field to the Color overload, so the panel's own background matches the
		// configured one.
		setBackground(background);

		g2.setColor( graphbackground );
		g2.fillRect(draw_rect.x,draw_rect.y,draw_rect.width,draw_rect.height);
		g2.setColor( axescolor );
		g2.drawRect(draw_rect.x,draw_rect.y,draw_rect.width,draw_rect.height);

		// labels and tics go out to the screen
		g2.setClip(0,0,getSize().width,getSize().height);
		drawTicsLabels(g2); // also sets fm,fascent,fheight
		drawAxes(g2);

		// plotted objects are confined to the draw_rect
		g2.setClip(draw_rect);

		// Rebuilds the shared x samples before any object paints, so objects see the current range
		// and point count.
		if (makeData){
			makeXpts(); // call first
			makeData = false;
		}
		Enumeration<GrapherObject> objects = grapherobjects.elements();
		while (objects.hasMoreElements()){
			try {
				// A failing object reports its message to the parent and the remaining objects
				// still paint. Hashtable enumeration order does not follow the ids.
				objects.nextElement().paint(g2);
			} catch (Exception e){
				setError(e.getMessage());
				e.printStackTrace();
			}
		}
		g2.dispose();
	}//paintComponent


	public double[] getXpts(){
		// Lazily rebuilds the samples for callers outside paint, with the same stale check as
		// paintComponent.
		if (makeData){
			makeXpts(); // call first
			makeData = false;
		}
		return xpts;
	}

	public void notifyObjects(){
		// Only marks state as stale; no recomputation or repaint happens here.
		makeData = true;
		Enumeration<GrapherObject> objects = grapherobjects.elements();
		while (objects.hasMoreElements()){
			GrapherObject go = objects.nextElement();
			go.setNeedsUpdate(true);
		}
	}//notifyObjects

	private void makeXpts(){
		// Fills npts values from xmin in equal steps of (xmax-xmin)/(npts-1). With 100 points on
		// -1 to 1 the step is 2/99, so the last value reaches about 1.
		xpts = new double[npts];

		// npts evenly spaced values from xmin to xmax
		double delta = (xmax-xmin)/(npts-1);

		xpts[0] = xmin;
		for (int i = 1 ; i < xpts.length ; i++) {
			xpts[i] = xpts[i-1]+delta;
		}
	}//makeXpts


	private void drawAxes(Graphics g){
		Color savecolor = g.getColor();

		g.setColor( axescolor );
		// The vertical axis runs at x = xaxis from ymin to ymax, and the horizontal axis at y =
		// yaxis from xmin to xmax.
		int[] xax0 = getScreenCoords(xaxis, ymin);
		int[] xax1 = getScreenCoords(xaxis, ymax);
		int[] yax0 = getScreenCoords(xmin, yaxis);
		int[] yax1 = getScreenCoords(xmax, yaxis);

		g.drawLine(xax0[0], xax0[1], xax1[0], xax1[1]);
		g.drawLine(yax0[0], yax0[1], yax1[0], yax1[1]);

		g.setColor(savecolor);
	}


	// draws tics along the bottom and left edges, labelling every LABELEVERYTICS-th tic
	private void drawTicsLabels(Graphics g){

		Color savecolor = g.getColor();
		g.setColor( axescolor );
		g.setFont( font );
		fm = g.getFontMetrics();
		fascent = fm.getAscent();
		fdescent = fm.getDescent();
		fheight = fm.getHeight();

		// get locations for corner labels
		drawCornerLabels(g);

		//xtics, draw from min to max
		// don't let them double up with the starting label
		int ni = (int) ((xmin - xaxis)/xticinterval);
		int nf = (int) ((xmax - xaxis)/xticinterval) + 1;
		// ni and nf count tic steps from the axis position to each end, so tics line up with the
		// axis and labelled tics fall on multiples of ten steps from it. For xmin -1, xaxis 0 and
		// step 0.05, ni is -20 and count starts at 10, so the tic at -1 is long and is tried for a
		// label; the labels at -0.5, 0 and 0.5 follow.
		int count = LABELEVERYTICS - Math.abs(ni%LABELEVERYTICS);
		double coord = xaxis + ni*xticinterval;
		for (int i = 1; i <= nf-ni; i++) {
			if (coord<xmax) {
				int[] ini = getScreenCoords(coord, ymin);
				if (count != LABELEVERYTICS ){
					g.drawLine(ini[0],ini[1], ini[0],ini[1]-XTICLENGTH); //draw a tic
					count++;
				}
				else {
					g.drawLine(ini[0],ini[1], ini[0],ini[1]-2*XTICLENGTH); //draw a tic
					drawXLabel(g, coord);
					count = 1;
				}
			}
			coord += xticinterval;
		}

		//ytics
		ni = (int) ((ymin - yaxis)/yticinterval);
		// Same stepping for y. Here coord advances only while it is below ymax, and tics run up
		// the left edge at x = xmin.
		nf = (int) ((ymax - yaxis)/yticinterval) + 1;
		count = LABELEVERYTICS - Math.abs(ni%LABELEVERYTICS);
		coord = yaxis + ni*yticinterval;
		for (int i = 1; i <= nf-ni; i++) {
			if (coord<ymax) {
				int[] ini = getScreenCoords(xmin, coord);
				if (count != LABELEVERYTICS){
					g.drawLine(ini[0],ini[1], ini[0]+YTICLENGTH,ini[1]); //draw a tic
					count++;
				}
				else {
					g.drawLine(ini[0],ini[1], ini[0]+2*YTICLENGTH,ini[1]); //draw a tic
					drawYLabel(g, coord);
					count = 1;
				}
				coord += yticinterval;
			}
		}
		g.setColor(savecolor);
	}

	private void drawCornerLabels(Graphics g){
		// keep track of where the xmax label starts
		// so that the labels drawn from the left don't go beyond it

		xllbw = Integer.MIN_VALUE;
		// Starting at the extreme limits lets the xmax corner label always pass the overlap test.
		// Its half width then fixes xrlbw, the right limit for inner labels.
		xrlbw = Integer.MAX_VALUE;
		xrlbw = draw_rect.x + draw_rect.width - drawXLabel(g, xmax);
		xllbw = Integer.MIN_VALUE;
		xllbw = drawXLabel(g, xmin) + draw_rect.x;

		// Same idea for y: both corner labels pass, and the limits are then reset to half a text
		// line inside the bottom and top edges.
		yllbh = Integer.MAX_VALUE;
		yulbh = Integer.MIN_VALUE;

		drawYLabel(g, ymin); // draw yllb first, then ylhb
		drawYLabel(g, ymax);
		yllbh = draw_rect.y + draw_rect.height - fheight/2;
		yulbh = draw_rect.y + fheight/2;
	}

	public String makeLabel(double val, boolean xaxis){
		// factor compares the largest bound with this value, to spot tiny values that are rounding
		// noise next to the range.
		double factor = 1;
		if (xaxis) {
			factor = Math.max(Math.abs(xmin),Math.abs(xmax))/Math.abs(val);
		}
		else {
			factor = Math.max(Math.abs(ymin),Math.abs(ymax))/Math.abs(val);
		}
		// This applies when |val| is below 1e-4 and the largest bound is more than 1000 times |val|.
		// For example, a tic computed as 1e-17 on [-1,1] prints as "0.0".
		if (Math.abs(val)<1e-4&&factor>1e3) return "0.0";
		// For example, 1500 has log 3.18, so ex is 3, the mantissa is 1.5 and the label is
		// "1.5E3". For 0.0005 the log is -3.3, which truncates to -3 and is lowered to -4, giving
		// a mantissa of 5 and "5E-4".
		StringBuffer outsb = new StringBuffer();
		double absval = Math.abs(val);
		// very large or very small values use exponent notation
		if (absval >= 1.e3 || absval < 1.e-3) {
			double logval = Math.log(absval)/Math.log(10.); //base 10 log
			int ex = (int) logval;
			// truncation rounds negative logs up, so lower the exponent for small values
			if(absval < 1.e-3){
				ex--;
			}
			
			double mant = Math.pow(10, logval - ex);
			outsb.append(df.format(mant));
			outsb.append("E");
			outsb.append(ex);
			if (val<0) return "-"+outsb.toString();
			return outsb.toString();
		}
		// Mid-range values use the float text cut to 6 characters, so 123.456 becomes "123.45".
		String out = Float.toString((float)val);
		if (out.length()>6) out = out.substring(0,6);
		return out;
	}

	// drawXLabel returns half the label length
	private int drawXLabel(Graphics g, double val){
		String valLabel = makeLabel(val, true);
		int[] pos = getScreenCoords(val, ymin);
		// Labels are centered under the tic, one text ascent below the bottom edge.
		int width2 = fm.stringWidth(valLabel)/2;
		// A label is drawn only if it clears the previous label and the xmax corner label by
		// LABELSEP; skipped labels leave the limits unchanged.
		if ((pos[0]-width2 >= xllbw+LABELSEP)&&
				(pos[0]+width2 <= xrlbw-LABELSEP)){
			Color oldColor = g.getColor();
			g.setColor(labelcolor);
			g.drawString(valLabel, pos[0]-width2, pos[1]+LABELSEP+fascent);
			g.setColor(oldColor);
			// The next label must start to the right of this one.
			xllbw = pos[0] + width2;
		}
		return width2;
	}

	private int drawYLabel(Graphics g, double val){
		String valLabel = makeLabel(val, false);
		int[] pos = getScreenCoords(xmin, val);
		// Y labels are right-aligned LABELSEP pixels left of the plot edge and vertically centered
		// on the tic.
		int width = fm.stringWidth(valLabel);
		int endPos = pos[0]-LABELSEP;
		if (endPos < 0) endPos = pos[0];

		// The label must fit between the last drawn label and the top corner label, each with a
		// LABELSEP gap.
		if ((pos[1]+fheight/2 <= yllbh-LABELSEP)&&
				(pos[1]-fheight/2 >= yulbh+LABELSEP)){
			Color oldColor = g.getColor();
			g.setColor(labelcolor);
			g.drawString(valLabel, pos[0]-width-LABELSEP, pos[1]+fheight/2-fdescent);
			g.setColor(oldColor);
			// Moves the lower limit up to this label's top, since later tics have larger y values
			// and lie higher on screen.
			yllbh = pos[1] - fheight/2;
		}
		return width/2;
	}

	void drawZoomRect(Graphics g){
		Color oldColor = g.getColor();
		g.setColor(ZOOMRECTCOLOR);
		// XOR mode means drawing the same rectangle twice restores the original pixels, which the
		// drag handler relies on.
		g.setXORMode(graphbackground);
		g.drawRect(zoomx0,zoomy0,Math.abs(zoomrectw),Math.abs(zoomrecth));
		g.setPaintMode();
		g.setColor(oldColor);
	}

	private double getMaxValue(){
		// With no objects the auto range is -1 to 1.
		if (grapherobjects.isEmpty()) return 1.0;
		double out = - Double.MAX_VALUE;
		double tmp = - Double.MAX_VALUE;
		Enumeration<GrapherObject> objects = grapherobjects.elements();
		while (objects.hasMoreElements()){
			try {
				// If an object throws, its error is reported and the previous tmp is compared
				// again, which leaves out unchanged.
				tmp = objects.nextElement().getMaxValue();
			} catch (Exception e){
				setError(e.getMessage());
			}
			if (tmp>out) out = tmp;
		}
		return out;
	}
	private double getMinValue(){
		if (grapherobjects.isEmpty()) return -1.0;
		double out = Double.MAX_VALUE;
		double tmp = Double.MAX_VALUE;
		Enumeration<GrapherObject> objects = grapherobjects.elements();
		while (objects.hasMoreElements()){
			try {
				tmp = objects.nextElement().getMinValue();
			} catch (Exception e){
				setError(e.getMessage());
			}
			if (tmp<out) out = tmp;
		}
		return out;
	}

	/**
	 * Assumes the parent is a GraphControl; any other parent fails the cast.
	 */
	void setError(String errmsg){
		((GraphControl) getParent()).handleError(errmsg);
	}
	String getError(){
		return ((GraphControl) getParent()).getError();
	}

	// clips the segment to draw_rect with a simple line clip algorithm
	boolean drawLine(int x0, int y0, int x1, int y1, Graphics g){//returns true if drew a line
		// Clips a segment in screen pixels to draw_rect and draws it; objects can call it instead
		// of Graphics.drawLine.
		boolean printDebug = false;

		if (printDebug) {

			System.out.println(x0+"::"+y0+"::"+x1+"::"+y1);

		}
		// Integer.MIN_VALUE is the NaN marker from getScreenCoords, so segments touching an
		// undefined point are skipped.
		if (x0==Integer.MIN_VALUE||y0==Integer.MIN_VALUE||x1==Integer.MIN_VALUE||y1==Integer.MIN_VALUE){
			return false;
		}

		int endy = draw_rect.y+draw_rect.height;
		int endx = draw_rect.x+draw_rect.width;
		// Both endpoints inside, edges included, means the segment is drawn as is.
		if (y0>=draw_rect.y && y1>=draw_rect.y && y0<=endy && y1<=endy && x0>=draw_rect.x && x1>=draw_rect.x && x0<=endx && x1<=endx){
			g.drawLine(x0,y0,x1,y1);			
			if (printDebug) System.out.println(x0+"++"+y0+"++"+x1+"++"+y1);
			return true;
		}
		else if ((x0<draw_rect.x && x1<draw_rect.x) ||
				(x0>endx && x1>endx) ||
				(y0<draw_rect.y && y1<draw_rect.y) ||
				(y0>endy && y1>endy)) return false;
		else {
			// Otherwise up to two edge crossings are collected, top and bottom first and then left
			// and right. The first two found bound the visible part.
			int ninters = 0; // number of intersections
			int[][] newpts = new int[2][2];
			/* array of 2 points,
			   filled in order as intersections are found
			*/
			// check top
			newpts[0] = getSegmentIntersection(x0,y0,x1,y1,draw_rect.x,draw_rect.y,endx,draw_rect.y);
			if (newpts[0] != null) {
				if (printDebug) System.out.print("Top ");
				ninters=1;
			}
			// check bottom
			newpts[ninters] = getSegmentIntersection(x0,y0,x1,y1,draw_rect.x,endy,endx,endy);
			// If the top gave no hit, newpts[0] is still null and this bottom test writes into
			// slot 0.
			if (newpts[ninters] != null) {
				if (printDebug) System.out.print("Bottom ");
				ninters++;
			}

			// if top or bottom had 2 intersections, draw the line
			if (ninters == 2) {
				g.drawLine(newpts[0][0],newpts[0][1],newpts[1][0],newpts[1][1]);
				if (printDebug) System.out.println(newpts[0][0]+"++"+newpts[0][1]+"++"+newpts[1][0]+"++"+newpts[1][1]);
				return true;
			}

			// else, check the sides

			// check left
			newpts[ninters] = getSegmentIntersection(x0,y0,x1,y1,draw_rect.x,draw_rect.y,draw_rect.x,endy);
			if (newpts[ninters] != null) {
				if (printDebug) System.out.print("Left ");
				ninters++;
			}
			// did it find 2 intersections?
			if (ninters == 2) {
				g.drawLine(newpts[0][0],newpts[0][1],newpts[1][0],newpts[1][1]);
				if (printDebug) System.out.println(newpts[0][0]+"++"+newpts[0][1]+"++"+newpts[1][0]+"++"+newpts[1][1]);
				return true;
			}

			// check right
			newpts[ninters] = getSegmentIntersection(x0,y0,x1,y1,endx,draw_rect.y,endx,endy);
			if (newpts[ninters] != null) {
				if (printDebug) System.out.print("Right ");
				ninters++;
			}
			if (printDebug) System.out.println("");
			if (ninters == 2) {
				g.drawLine(newpts[0][0],newpts[0][1],newpts[1][0],newpts[1][1]);
				if (printDebug) System.out.println(newpts[0][0]+"++"+newpts[0][1]+"++"+newpts[1][0]+"++"+newpts[1][1]);
				return true;
			}

			// if there's one intersection, check whether the other end is in draw_rect
			// clip and draw

			if (ninters == 1){
				// the line is always drawn with the point that is in newpts[0]
				if (y0>=draw_rect.y&&y0<=endy&&x0>=draw_rect.x&&x0<=endx){
					// With a single crossing, the visible part runs from whichever endpoint lies
					// inside to that crossing.
					g.drawLine(x0,y0,newpts[0][0],newpts[0][1]);
					if (printDebug) System.out.println(x0+"++"+y0+"++"+newpts[0][0]+"++"+newpts[0][1]);
				}
				else {
					g.drawLine(x1,y1,newpts[0][0],newpts[0][1]);
					if (printDebug) System.out.println(x1+"++"+y1+"++"+newpts[0][0]+"++"+newpts[0][1]);
				}
				return true;
			}

			// no segment intersections; all points are outside graph rectangle
			else return false;
		}//else at least one end is outside

	}

	private int[] getSegmentIntersection (int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy){
		int[] out = null;
		// Solves A + r(B-A) = C + s(D-C) with cross products; both r/den and s/den must lie in
		// [0,1] for the segments to meet. For AB from (0,5) to (10,5) and CD from (4,0) to (4,10),
		// den = 100, r = 40 and s = 50, giving (4,5).
		int den = (bx-ax)*(dy-cy)-(by-ay)*(dx-cx);
		if (den==0) return null; //parallel
		int r = (ay-cy)*(dx-cx)-(ax-cx)*(dy-cy);
		int s = (ay-cy)*(bx-ax)-(ax-cx)*(by-ay);
		// Each range test allows den of either sign, so the checks avoid dividing before the hit
		// is confirmed.
		if (((r>=0&&r<=den)||(r<=0&&r>=den)) && ((s>=0&&s<=den)||(s<=0&&s>=den))){
			out = new int[2];
			// Only r is needed to place the point on AB; it is rounded to the nearest pixel.
			double newr = (double) r/den;
			out[0] = (int) Math.round( ax+newr*(bx-ax));
			out[1] = (int) Math.round( ay+newr*(by-ay));
			return out;
		}
		return null;
	}
}//end of GrapherCanvas class
