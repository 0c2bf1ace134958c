/*
 * Builds trees of math layout boxes and supplies Template, a childless Box that marks an empty
 * slot with a square the size of one x-height. Each static factory creates an element and, in most
 * cases, wraps each slot in an MRow holding a Template. It attaches the children in positional
 * order and passes every placeholder to the EEquation's addTemplate, often choosing one with
 * setCurrentTemplate. Composite builders for sums, products and integrals reuse the script
 * builders. They then strip the base slot with removeChildAt(0) and removeTemplate and insert an
 * operator MO at child 0. The factories make no addChild call on the parent they receive, so
 * callers attach the returned box.
 */
package welmefen.editor;

import java.awt.Graphics;

import welmefen.app.EEquation;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MEnclose;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MPhantom;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;
import welmefen.schema.MSqrt;
import welmefen.schema.MStyle;
import welmefen.schema.MSub;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnder;
import welmefen.schema.MUnderover;

/**
 * Childless box that fills a slot the factories leave open. Its size and paint depend only on font
 * metrics, colors and position, never on any content.
 */
public class Template extends Box {


  /**
   * Read only by paint. When true, the marker is filled solid with the current color. Otherwise
   * only its outline is drawn.
   */
  private boolean cursor_on = false;

  /**
   * type and kind are assigned after super() runs, so the values 1 and 4 replace whatever the Box
   * constructor set.
   */
  public Template() {
    super();
    type = 1;
    kind = 4;
  }
  
  /**
   * Same fixed type and kind, with parent passed to the Box(Box) constructor. Every factory in
   * this file creates Templates through this form.
   */
  public Template(Box parent) {
    super(parent);
    type = 1;
    kind = 4;
  }

  /**
   * Sizes the marker as a square one x-height on a side, standing wholly above the baseline:
   * ascent equals height and descent is 0. setFontDepth(depth) runs before xheight is read, and
   * colors are resolved from codes 4 and 17.
   */
  public void size() {
    setFontDepth(depth);
    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);
    height = xheight;
    width = xheight;
    ascent = xheight;
    descent = 0;
  }

  /**
   * The absolute position is the caller's base offset plus this box's own left and top. Each
   * rectangle below adds the painting offsets and my_view's offsetx and offsety on top of it.
   */
  public void paint(Graphics g, int baseleft, int basetop) {
    absleft = baseleft + left;
    abstop  = basetop  + top;

    // In reverse video, a rectangle one pixel larger on each side is filled first. It starts at -1
    // and spans width+2 by height+2. The color then switches to bgcolor, so the marker drawn next
    // contrasts with that fill.
    if (reverse_video) {
      g.setColor(fgcolor);
      g.fillRect(absleft + getPaintingHOffset() + my_view.offsetx - 1, 
                 abstop + getPaintingVOffset() + my_view.offsety - 1, 
                 width + 2, height + 2);
      g.setColor(bgcolor);
    }
    else {
      g.setColor(fgcolor);
    }

    // fillRect covers exactly width by height pixels from the computed corner.
    if (cursor_on) {
      g.fillRect(absleft + getPaintingHOffset() + my_view.offsetx, 
		 abstop + getPaintingVOffset() + my_view.offsety, 
		 width, height);
    } else {
      // drawRect spans width+1 by height+1 pixels, so passing width-1 keeps the outline inside the
      // same area the filled form uses. For example, width 8 gives drawRect(x, y, 7, 7), an
      // 8-pixel square.
      g.drawRect(absleft + getPaintingHOffset() + my_view.offsetx, 
		 abstop + getPaintingVOffset() + my_view.offsety, 
		 width - 1, height - 1);
    }
  }

  /**
   * Static Creation Methods
   * these initialize new Boxes 
   */

  // Token boxes holding the given data
  public static MI makeMI(Box parent, char ident) {
    // Every char overload converts with ident+"" and delegates to its String form, so both forms
    // build the same one-character token.
    return makeMI(parent, ident+"");
  }
  public static MI makeMI(Box parent, String ident) {
    // The token is given its data but no addChild is made on parent; the caller attaches it.
    MI mi = new MI(parent);
    mi.addData(ident);
    return mi;
  }
  public static MN makeMN(Box parent, char ident) {
    return makeMN(parent, ident+"");
  }
  public static MN makeMN(Box parent, String ident) {
    MN mn = new MN(parent);
    mn.addData(ident);
    return mn;
  }
  public static MO makeMO(Box parent, char op) {
    return makeMO(parent, op+"");
  }
  public static MO makeMO(Box parent, String op) {
    MO mo = new MO(parent);
    mo.addData(op);
    return mo;
  }
  /**
   * Unlike the other two makeMText overloads, no data is added.
   */
  public static MText makeMText(Box parent) {
    return new MText(parent);
  }
  public static MText makeMText(Box parent, char op) {
    return makeMText(parent, op+"");
  }
  public static MText makeMText(Box parent, String op) {
    MText mtext = new MText(parent);
    mtext.addData(op);
    return mtext;
  } 
  
  // MRow wrapping a template
  public static MRow makeMRow(Box parent, EEquation ef) {
    // One-slot operand used by the composite builders. It calls addTemplate but not
    // setCurrentTemplate, so the caller picks the current slot.
    MRow mrow = new MRow(parent);

    Template id = new Template(mrow);
    mrow.addChild(id);
    ef.addTemplate(id);
    return mrow;
  }
  
  // MPhantom with template wrapped in MRow
  public static MPhantom makeMPhantom(Box parent, EEquation ef) {
    // The nesting is MPhantom, then MRow, then Template; one template goes to ef and the current
    // template is left unchanged.
    MPhantom mphantom = new MPhantom(parent);

    MRow mrow = new MRow(mphantom);
    mphantom.addChild(mrow);

    Template id = new Template(mrow);
    mrow.addChild(id);
    ef.addTemplate(id);
    return mphantom;
  }

  // MStyle wrapping a template
  public static MStyle makeMStyle(Box parent, EEquation ef) {
    // Same nesting as makeMPhantom. The row is attached to the style before the template is added
    // to the row, which yields the same tree.
    MStyle mstyle = new MStyle(parent);

    MRow mrow = new MRow(mstyle);
    Template id = new Template(mrow);
    mstyle.addChild(mrow);
    mrow.addChild(id);
    ef.addTemplate(id);
    return mstyle;
  }
  
  // MFrac (2 templates)
  public static MFrac makeMFrac(Box parent, EEquation ef) {
    // Child 0 is the numerator row and child 1 the denominator row. Both templates go to ef in
    // that order, and the numerator is made current.
    MFrac mfrac = new MFrac(parent);
    MRow  one = new MRow(mfrac), two = new MRow(mfrac);

    Template num = new Template(one);
    Template denom  = new Template(two);
    one.addChild(num);
    two.addChild(denom);
    mfrac.addChild(one);
    mfrac.addChild(two);
    
    ef.addTemplate(num);
    ef.addTemplate(denom);
    ef.setCurrentTemplate(num);
    
    return mfrac;
  }

  // MSqrt (1 template)
  public static MSqrt makeMSqrt(Box parent, EEquation ef) {
    // A single radicand row. This method does not call setCurrentTemplate.
    MSqrt msqrt = new MSqrt(parent);
    MRow  mrow  = new MRow(msqrt);

    Template radicand = new Template(mrow);
    mrow.addChild(radicand);
    msqrt.addChild(mrow);
    
    ef.addTemplate(radicand);

    return msqrt;
  }

  // MRoot (2 Templates)
  public static MRoot makeMRoot(Box parent, EEquation ef) {
    // Child 0 holds the radicand row and child 1 the radix row. Their templates are added in that
    // order and the radicand is made current.
    MRoot mroot = new MRoot(parent);
    MRow one = new MRow(mroot), two = new MRow(mroot);

    Template radicand = new Template(one);
    Template radix = new Template(two);
    one.addChild(radicand);
    two.addChild(radix);
    mroot.addChild(one);
    mroot.addChild(two);
    
    ef.addTemplate(radicand);
    ef.addTemplate(radix);
    ef.setCurrentTemplate(radicand);
    
    return mroot;
  }

  // MSub (2 Template)
  public static MSub makeMSub(Box parent, EEquation ef) {
    // Shape shared by the two-slot script builders: base row at child 0, script row at child 1,
    // base template added first and made current.
    MSub msub = new MSub(parent);
    MRow one = new MRow(msub);
    MRow two = new MRow(msub);

    Template base = new Template(one);
    Template sub  = new Template(two);
    one.addChild(base);
    two.addChild(sub);
    msub.addChild(one);
    msub.addChild(two);

    ef.addTemplate(base);
    ef.addTemplate(sub);
    ef.setCurrentTemplate(base);

    return msub;
  }

  // MSup (2 Templates)
  public static MSup makeMSup(Box parent, EEquation ef) {
    MSup msup = new MSup(parent);
    MRow one = new MRow(msup);
    MRow two = new MRow(msup);

    Template base = new Template(one);
    Template sup  = new Template(two);
    one.addChild(base);
    two.addChild(sup);
    msup.addChild(one);
    msup.addChild(two);

    ef.addTemplate(base);
    ef.addTemplate(sup);
    ef.setCurrentTemplate(base);

    return msup;
  }

  // MSubsup (3 Templates)
  public static MSubsup makeMSubsup(Box parent, EEquation ef) {
    // Rows in child order base, sub, sup, with templates added in the same order. The integral
    // builders below depend on child 0 being a row whose first child is the base Template.
    MSubsup msubsup = new MSubsup(parent);
    MRow one = new MRow(msubsup);
    MRow two = new MRow(msubsup);
    MRow three = new MRow(msubsup);

    Template base = new Template(one);
    Template sub  = new Template(two);
    Template sup  = new Template(three);
    
    one.addChild(base);
    two.addChild(sub);
    three.addChild(sup);
    msubsup.addChild(one);
    msubsup.addChild(two);
    msubsup.addChild(three);

    ef.addTemplate(base);
    ef.addTemplate(sub);
    ef.addTemplate(sup);
    ef.setCurrentTemplate(base);

    return msubsup;
  }
  
  // MUnder (2 Templates)
  public static MUnder makeMUnder(Box parent, EEquation ef) {
    // The second template is the one in child 1, the under position, whatever its local name.
    MUnder munder = new MUnder(parent);
    MRow one = new MRow(munder);
    MRow two = new MRow(munder);

    Template base = new Template(one);
    Template sup  = new Template(two);
    one.addChild(base);
    two.addChild(sup);
    munder.addChild(one);
    munder.addChild(two);

    ef.addTemplate(base);
    ef.addTemplate(sup);
    ef.setCurrentTemplate(base);

    return munder;
  }
  
  // MOver (2 Templates)
  public static MOver makeMOver(Box parent, EEquation ef) {
    MOver mover = new MOver(parent);
    MRow one = new MRow(mover);
    MRow two = new MRow(mover);

    Template base = new Template(one);
    Template sup  = new Template(two);
    one.addChild(base);
    two.addChild(sup);
    mover.addChild(one);
    mover.addChild(two);

    ef.addTemplate(base);
    ef.addTemplate(sup);
    ef.setCurrentTemplate(base);

    return mover;
  }

  // MUnderover (3 Templates)
  public static MUnderover makeMUnderover(Box parent, EEquation ef) {
    // Three rows in child order base, under, over, each with one Template. The summation and
    // product builders cast child 0's first child to Template, so this layout must keep a Template
    // there.
    MUnderover munderover = new MUnderover(parent);
    MRow one = new MRow(munderover);
    MRow two = new MRow(munderover);
    MRow three = new MRow(munderover);

    Template base = new Template(one);
    Template sub  = new Template(two);
    Template sup  = new Template(three);
    one.addChild(base);
    two.addChild(sub);
    three.addChild(sup);
    munderover.addChild(one);
    munderover.addChild(two);
    munderover.addChild(three);
    
    ef.addTemplate(base);
    ef.addTemplate(sub);
    ef.addTemplate(sup);
    ef.setCurrentTemplate(base);

    return munderover;
  }

  // MMultiscripts with a base and the given number of
  // postscript and prescript columns (2 Templates per column)
  public static MMultiscripts makeMMultiscripts(Box parent, EEquation ef,
                                                   int npostcols, int nprecols) {
    // The children are the base row, then npostcols pairs of rows, then npostcols... more
    // precisely: after the postscript pairs comes the postscripts_done() call, then nprecols
    // pairs. Every row adds one template in child order. For example, npostcols=1 and nprecols=2
    // give 1+2+4 = 7 rows and 7 templates. A count of zero or less skips its loop and leaves just
    // the base.
    MMultiscripts mmultiscripts = new MMultiscripts(parent);

    MRow mr = new MRow(mmultiscripts);
    Template base = new Template(mr);
    mr.addChild(base);
    mmultiscripts.addChild(mr);
    ef.addTemplate(base);
    
    // Each pass appends two rows with one Template each. mr and post are simply rebound to the new
    // boxes.
    for (int i = 0; i < npostcols; i++) {
      mr = new MRow(mmultiscripts);
      Template post  = new Template(mr);
      mr.addChild(post);
      mmultiscripts.addChild(mr);

      ef.addTemplate(post);
      
      mr = new MRow(mmultiscripts);
      post  = new Template(mr);
      mr.addChild(post);
      mmultiscripts.addChild(mr);

      ef.addTemplate(post);
    }
    // This call sits between the two loops. Every postscript row is added before it and every
    // prescript row after it.
    mmultiscripts.postscripts_done();

    for (int i = 0; i < nprecols; i++) {
      mr = new MRow(mmultiscripts);
      Template pre = new Template(mr);
      mr.addChild(pre);
      mmultiscripts.addChild(mr);

      ef.addTemplate(pre);

      mr = new MRow(mmultiscripts);
      pre  = new Template(mr);
      mr.addChild(pre);
      mmultiscripts.addChild(mr);

      ef.addTemplate(pre);
    }

    // The base is made current only after every script template has been added.
    ef.setCurrentTemplate(base);

    return mmultiscripts;
  }

  // MMultiScripts (2 Templates)  prescript is sup
  public static MMultiscripts makePreSup(Box parent, EEquation ef) {

    // No postscript pair precedes postscripts_done(), so the element holds the base plus one
    // prescript pair, and only two templates reach ef.
    MMultiscripts mmultiscripts = new MMultiscripts(parent);
    MRow mr = new MRow(mmultiscripts);

    Template base = new Template(mr);
    mr.addChild(base);
    mmultiscripts.addChild(mr);
    ef.addTemplate(base);

    mmultiscripts.postscripts_done();
    
    // empty prescript sub, then the prescript sup template
    Box sub_pre = new Box(mmultiscripts);
    // This plain Box gets no addTemplate call, so ef sees only base and pre. It keeps the sup
    // template in the second prescript position.
    mmultiscripts.addChild(sub_pre);

    mr = new MRow(mmultiscripts);
    Template pre = new Template(mr);
    mr.addChild(pre);
    mmultiscripts.addChild(mr);
    ef.addTemplate(pre);

    ef.setCurrentTemplate(base);

    return mmultiscripts;
  }

  // MMultiscripts (2 Templates) prescript is sub
  public static MMultiscripts makePreSub(Box parent, EEquation ef) {
    MMultiscripts mmultiscripts = new MMultiscripts(parent);

    MRow mr = new MRow(mmultiscripts);
    Template base = new Template(mr);
    mr.addChild(base);
    mmultiscripts.addChild(mr);
    ef.addTemplate(base);

    mmultiscripts.postscripts_done();

    // prescript sub template, then an empty prescript sup
    mr = new MRow(mmultiscripts);
    Template pre = new Template(mr);
    mr.addChild(pre);
    mmultiscripts.addChild(mr);
    ef.addTemplate(pre);

    // As in makePreSup, the filler Box is not a Template and is never passed to ef.
    Box sup_pre = new Box(mmultiscripts);
    mmultiscripts.addChild(sup_pre);

    ef.setCurrentTemplate(base);

    return mmultiscripts;
  }

  // MMultiScripts (3 Templates)
  public static MMultiscripts makePreSubSup(Box parent, EEquation ef) {
    // Zero postscript columns and one prescript column give the base plus a prescript pair: three
    // templates, with the base current.
    return makeMMultiscripts(parent, ef, 0, 1);
  }
  
  // MTable (4 Templates)
  public static MTable makeMTable(Box parent, EEquation ef) {
    return makeMTable(parent, ef, 2, 2);
  }

  // makeMTable (rows*columns Templates)
  public static MTable makeMTable(Box parent, EEquation ef, 
				  int rows, int columns) {
    // The template count is read before any cell exists and is passed to setCurrentTemplateIndex
    // afterwards. For example, with 5 templates already present, a 2x2 table passes index 5 after
    // four addTemplate calls, made row by row and left to right.
    int last_template = ef.getNumTemplates();
    MTable mtable = new MTable(parent);

    // Rows are built and attached in order. rows or columns of 0 add no cells and no templates,
    // yet setCurrentTemplateIndex still receives the earlier count.
    for (int i = 0; i < rows; i++) {
      MTr mtr = makeMTr(mtable, ef, columns);
      mtable.addChild(mtr);
    }

    ef.setCurrentTemplateIndex(last_template);
    return mtable;
  }

  // MTr (2 Templates)
  public static MTr makeMTr(Box parent, EEquation ef) {
    return makeMTr(parent, ef, 2);
  }

  // MTr (columns Templates)
  public static MTr makeMTr(Box parent, EEquation ef, int columns) {
    // Each cell comes from makeMTd and is attached in column order. The current template is not
    // changed here.
    MTr mtr = new MTr(parent);

    for (int i = 0; i < columns; i++) {
      MTd mtd = makeMTd(mtr, ef);
      mtr.addChild(mtd);
    }

    return mtr;
  }

  // MTd
  public static MTd makeMTd(Box parent, EEquation ef) {
    // The Template is a direct child of the MTd, with no MRow wrapper, unlike most builders here.
    MTd mtd = new MTd(parent);
    Template base = new Template(mtd);
    mtd.addChild(base);
    ef.addTemplate(base);

    return mtd;
  }

  // MActionToggle (2 Templates)
  public static MAction makeToggle(Box parent, EEquation ef) {
    // Attribute key 46 gets "toggle", and keys 70 and 71 both get the same localized message.
    // init() and setEditMode(true) run after those attributes are set and before any child is
    // added.
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "toggle");
    maction.setAttributeByKey((short) 70, Messages.getString("click to toggle expression"));
    maction.setAttributeByKey((short) 71, Messages.getString("click to toggle expression"));
    maction.init();
    maction.setEditMode(true);
    
    MRow one = new MRow(maction);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    maction.addChild(one);

    MRow two = new MRow(maction);
    Template tg2 = new Template(two);
    two.addChild(tg2);
    maction.addChild(two);

    // Templates go to ef in reverse child order, second row first, and no current template is set.
    ef.addTemplate(tg2);
    ef.addTemplate(tg1);

    return maction;
  }

  // MActionStatusline (1 Template)
  public static MAction makeStatusline(Box parent, EEquation ef) {
    // Child 0 is the template row and child 1 an MText with no data. Only the row's template goes
    // to ef, and none is made current.
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "statusline");  

    MRow one = new MRow(maction);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    maction.addChild(one);

    MText cue = new MText(maction);
    maction.addChild(cue);
    
    ef.addTemplate(tg1);

    return maction;
  }

  // MActionHighlight (1 Template)
  public static MAction makeHighlight(Box parent, EEquation ef) {
    // One template row under an MAction whose key-46 attribute is "highlight"; no current template
    // is set.
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "highlight");
    MRow one = new MRow(maction);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    maction.addChild(one);
    
    ef.addTemplate(tg1);

    return maction;
  }

  // MActionLink
  public static MAction makeLink(Box parent, EEquation ef) {
    // Same shape as makeHighlight with key 46 set to "link".
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "link");
    MRow one = new MRow(maction);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    maction.addChild(one);
    
    ef.addTemplate(tg1);

    return maction;    
  }

  // MActionMouseover (1 Template)
  public static MAction makeMouseover(Box parent, EEquation ef) {
    // Same shape as makeHighlight with key 46 set to "mouseover".
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "mouseover");
    MRow one = new MRow(maction);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    maction.addChild(one);
    
    ef.addTemplate(tg1);

    return maction;        
  }

  // MActionNestedAction
  public static MAction makeNestedAction(Box parent, EEquation ef) {
    // The nesting is statusline action, highlight action, link action, MRow, Template, plus an
    // empty MText as the outer action's second child. Children are attached from the inside out,
    // and only the innermost template reaches ef.
    MAction maction = new MAction(parent);
    maction.setAttributeByKey((short) 46, "statusline");

    MAction highlight = new MAction(maction);
    highlight.setAttributeByKey((short) 46, "highlight");

    MAction link = new MAction(highlight);
    link.setAttributeByKey((short) 46, "link");

    MRow one = new MRow(link);
    Template tg1 = new Template(one);
    one.addChild(tg1);
    link.addChild(one);
    highlight.addChild(link);
    maction.addChild(highlight);

    MText cue = new MText(maction);
    maction.addChild(cue);
    
    ef.addTemplate(tg1);

    return maction;            
  }

  // makeAccent (1 Template)
  // base with the accent over it, or as a superscript
  public static Box makeAccent(Box parent, EEquation ef,
                                        char accent, boolean over){
    // The char is converted with accent+"" and the String overload does the work.
    return makeAccent(parent, ef, accent+"", over);
  }

  /**
   * With over true, the result is an MOver. Attribute key 28 is set to "false" for "&cub;" and to
   * "true" for "&rarr;" or "&harr;"; any other data leaves it unset. With over false, the result
   * is an MSup. Either way, child 0 is the base row and child 1 a row holding an MO with data; the
   * base is added and made current.
   */
  public static Box makeAccent(Box parent, EEquation ef,
                                        String data, boolean over) {
    Box box = null;
    if (over) {
      box = new MOver(parent);
      if (data.equals("&cub;")) {
        box.setAttributeByKey((short) 28, "false");
      }
      else if (data.equals("&rarr;")|| data.equals("&harr;")) {
	box.setAttributeByKey((short) 28, "true");
      }
    }
    else {
      box = new MSup(parent);
    }

    MRow baseRow = new MRow(box);
    Template base = new Template(baseRow);
    baseRow.addChild(base);
    
    MRow accentRow = new MRow(box);
    MO accent = new MO(accentRow);
    accent.addData(data);
    accentRow.addChild(accent);
    
    box.addChild(baseRow);
    box.addChild(accentRow);
    
    ef.addTemplate(base);
    ef.setCurrentTemplate(base);
    
    return box;
  }

  // makeTrig (1 Template)
  // box with op 
  public static Box makeTrig(Box parent, EEquation ef, String trigop) {
    // Produces the function name as an MI, followed by a row of "(", the argument Template and
    // ")". The argument is added and made current.
    Box box = new MRow(parent);

    MI func = new MI(box);
    func.addData(trigop);
    box.addChild(func);

    MRow argrow = new MRow(box);
    box.addChild(argrow);
    
    MO op = new MO(argrow);
    op.addData("(");
    argrow.addChild(op);
    
    Template arg = new Template(argrow);
    argrow.addChild(arg);
    
    op = new MO(argrow);
    op.addData(")");
    argrow.addChild(op);
        
    ef.addTemplate(arg);
    ef.setCurrentTemplate(arg);

    return box;
  }

  // makeInverseTrig (1 Template)
  // box with op raised to -1
  public static Box makeInverseTrig(Box parent, EEquation ef, String trigop) {
    // The function name sits in an MSup with an MN holding "-1" as its script. Both are added
    // directly, without MRow wrappers. The argument row matches makeTrig.
    Box box = new MRow(parent);

    MSup funcsup = new MSup(box);
    box.addChild(funcsup);

    MI func = new MI(funcsup);
    func.addData(trigop);
    funcsup.addChild(func);

    MN inv = new MN(funcsup);
    inv.addData("-1");
    funcsup.addChild(inv);


    MRow argrow = new MRow(box);
    box.addChild(argrow);
    
    MO op = new MO(argrow);
    op.addData("(");
    argrow.addChild(op);
    
    Template arg = new Template(argrow);
    argrow.addChild(arg);
    
    op = new MO(argrow);
    op.addData(")");
    argrow.addChild(op);
        
    ef.addTemplate(arg);
    ef.setCurrentTemplate(arg);

    return box;
  }

  // makeUnderAccent (1 Templates)
  public static Box makeUnderAccent(Box parent, EEquation ef,
				    char accent) {
    return makeUnderAccent(parent, ef, accent+"");
  }

  public static Box makeUnderAccent(Box parent, EEquation ef,
				    String accent) {    
    // The MO is constructed with box as its parent and attached directly as child 1. makeAccent
    // uses an MRow wrapper for this slot instead.
    Box box = new MUnder(parent);
    MRow  one = new MRow(box);
    MO    two = new MO(box);
    two.addData(accent);

    Template base = new Template(one);
    one.addChild(base);
    
    box.addChild(one);
    box.addChild(two);
    
    ef.addTemplate(base);
    ef.setCurrentTemplate(base);
    
    return box;
  }

  // makeParen (1 Template)
  public static MRow makeParen(Box parent, EEquation ef) {
    return makeParen(parent, ef, "(", ")");
  }

  // makeParen (1 Templates)
  public static MRow makeParen(Box parent, EEquation ef, 
			       String fence_open, String fence_close) {
    // The fences are arbitrary strings, so any open and close pair works. The middle Template is
    // added and made current.
    MRow mrow = new MRow(parent);

    MO open = new MO(mrow);
    open.addData(fence_open);
    mrow.addChild(open);

    Template stuff = new Template(mrow);
    mrow.addChild(stuff);

    MO close = new MO(mrow);
    close.addData(fence_close);
    mrow.addChild(close);
    
    ef.addTemplate(stuff);
    ef.setCurrentTemplate(stuff);

    return mrow;
  }

  // makeDerivative (1 Template)
  public static MRow makeDerivative(Box parent, EEquation ef) {
    return makeDerivative(parent, ef, false);
  }
  
  // makeDerivative (1 Templates)
  public static MRow makeDerivative(Box parent, EEquation ef, boolean partial) {
    // partial chooses "&part;" for both d symbols; otherwise "&DifferentialD;" is used for both.
    final String dsymbol;
    
    if (partial) {
      dsymbol = "&part;";
    }
    else {
      dsymbol = "&DifferentialD;";
    }
    
    MRow row = new MRow(parent);
    MFrac der = new MFrac(row);

    MRow top = new MRow(der);
    MO top_d = new MO(top);
    top_d.addData(dsymbol);
    top.addChild(top_d);

    MRow bottom = new MRow(der);
    MO bottom_d = new MO(bottom);
    bottom_d.addData(dsymbol);
    bottom.addChild(bottom_d);
    // Only the denominator gets a template, placed after its d symbol. The numerator row holds
    // just the symbol, and no current template is set.
    Template bvar = new Template(bottom);
    ef.addTemplate(bvar);
    bottom.addChild(bvar);

    der.addChild(top);
    der.addChild(bottom);
    row.addChild(der);

    return row;
  }

  // makeLimit (2 Templates)
  public static MUnder makeLimit(Box parent, EEquation ef) {
    // The under-script row holds bvar, an "&rarr;" MO and val. val reaches ef before bvar, the
    // reverse of their child order, and no current template is set.
    MUnder munder = new MUnder(parent);
    
    MRow limwrapper = new MRow(munder);
    MI lim = new MI(limwrapper);
    lim.addData("lim");
    limwrapper.addChild(lim);
    
    MRow bound_ex = new MRow(munder);
    Template bvar = new Template(bound_ex);
    bound_ex.addChild(bvar);
    MO tendsto = new MO(bound_ex);
    tendsto.addData("&rarr;");
    bound_ex.addChild(tendsto);
    Template val = new Template(bound_ex);
    bound_ex.addChild(val);

    munder.addChild(limwrapper);
    munder.addChild(bound_ex);

    ef.addTemplate(val);
    ef.addTemplate(bvar);

    return munder;
  }
  
  // makeVectorDerivatives (1 Template)
  // which: 0 gradient, 1 divergence, 2 curl
  public static MRow makeVecDer(Box parent, EEquation ef, int which) {
    // A which value outside 0 to 2 falls to default and leaves the MO without data. That MO is
    // still added before the function template.
    MRow top = new MRow(parent);
    MO grad = new MO(top);
    switch (which) {
    case 0:
      grad.addData("&nabla;");
      break;
    case 1:
      grad.addData("&nabla;&sdot;");
      break;
    case 2:
      grad.addData("&nabla;&times;");
      break;
    default:
      break;
    }
    top.addChild(grad);

    Template fn = new Template(top);
    ef.addTemplate(fn);
    top.addChild(fn);

    return top;
  }
  
  // makeSummation (3 Templates)
  // the base template of the underover is replaced by the sum operator
  public static MRow makeSummation(Box parent, EEquation ef) {
    // makeMUnderover adds three templates and makes its base current. The base row is then removed
    // with removeChildAt(0), and its first child is cast and passed to removeTemplate. The sum MO
    // takes child 0. Net result: the under and over templates plus the operand template, with the
    // operand made current last, overriding the base.
    MRow mrow = new MRow(parent);
    MUnderover munderover = makeMUnderover(mrow, ef);
    MRow operand = makeMRow(parent, ef);
    MO sigma = new MO(munderover);
    sigma.addData("&sum;");

    // The cast holds only while makeMUnderover puts a Template first in child 0. If that layout
    // changes, this line throws ClassCastException.
    ef.removeTemplate((Template)munderover.removeChildAt(0).getChild(0));
    munderover.insertChildAt(sigma, 0);
    mrow.addChild(munderover);
    mrow.addChild(operand);
    
    ef.setCurrentTemplate((Template)operand.getChild(0));

    return mrow;
  }

  // makeShortSummation (3 or 2 Templates)
  // sum inside a non-display style wrapper
  public static MStyle makeShortSum(Box parent, EEquation ef) {
    return makeShortSum(parent, ef, true);
  }

  /**
   * The MStyle gets attribute key 21 set to "false" and holds one MRow. With underover true, the
   * sum keeps its under and over templates: 3 - 1 + 1 operand = 3. With false, makeMUnder is used:
   * 2 - 1 + 1 = 2. In both cases the operand is added last and made current.
   */
  public static MStyle makeShortSum(Box parent, EEquation ef, boolean underover) {
    MStyle wrapper = new MStyle(parent);
    MRow mrow = new MRow(wrapper);
    wrapper.addChild(mrow);
    wrapper.setAttributeByKey((short) 21, "false");
        
    if (underover) {
      MUnderover munderover = makeMUnderover(mrow, ef);
      MO sigma = new MO(munderover);
      sigma.addData("&sum;");
      
      ef.removeTemplate((Template)munderover.removeChildAt(0).getChild(0));
      munderover.insertChildAt(sigma, 0);
      mrow.addChild(munderover);
      
      MRow operand = makeMRow(parent, ef);
      mrow.addChild(operand);
      ef.setCurrentTemplate((Template)operand.getChild(0));
    }
    else {
      MUnder munder = makeMUnder(mrow, ef);
      MO sigma = new MO(munder);
      sigma.addData("&sum;");

      ef.removeTemplate((Template)munder.removeChildAt(0).getChild(0));
      munder.insertChildAt(sigma, 0);
      mrow.addChild(munder);

      MRow operand = makeMRow(parent, ef);
      mrow.addChild(operand);

      ef.setCurrentTemplate((Template)operand.getChild(0));
    }
    return wrapper;
  }

  // makeProduct (3 Templates)
  public static MRow makeProduct(Box parent, EEquation ef) {
    // Same steps as makeSummation with "&prod;" as the operator, giving three templates with the
    // operand current.
    MRow mrow = new MRow(parent);
    MUnderover munderover = makeMUnderover(mrow, ef);
    MRow operand = makeMRow(parent, ef);
    MO prod = new MO(munderover);
    prod.addData("&prod;");

    ef.removeTemplate((Template)munderover.removeChildAt(0).getChild(0));
    munderover.insertChildAt(prod, 0);
    mrow.addChild(munderover);
    mrow.addChild(operand);
    ef.setCurrentTemplate((Template)operand.getChild(0));

    return mrow;
  }
  
  // makeShortProduct (3 Templates)
  public static MRow makeShortProduct(Box parent, EEquation ef) {
    return makeShortProduct(parent, ef, true);
  }

  /**
   * Here the operand is built before the branch, so its template reaches ef before the script
   * templates. There is no MStyle wrapper, unlike makeShortSum.
   */
  public static MRow makeShortProduct(Box parent, EEquation ef, boolean underover) {
    MRow mrow = new MRow(parent);
    MRow operand = makeMRow(parent, ef);
    
    if (underover) {
      MUnderover munderover = makeMUnderover(mrow, ef);
      MO prod = new MO(munderover);
      prod.addData("&prod;");
      
      ef.removeTemplate((Template)munderover.removeChildAt(0).getChild(0));
      munderover.insertChildAt(prod, 0);
      mrow.addChild(munderover);
      mrow.addChild(operand);
      ef.setCurrentTemplate((Template)operand.getChild(0));
    }
    else {
      MUnder munder = makeMUnder(mrow, ef);
      MO prod = new MO(munder);
      prod.addData("&prod;");

      ef.removeTemplate((Template)munder.removeChildAt(0).getChild(0));
      munder.insertChildAt(prod, 0);
      mrow.addChild(munder);
      mrow.addChild(operand);
      ef.setCurrentTemplate((Template)operand.getChild(0));
    }
    return mrow;
  }

  // makeDefiniteIntegral (4 Templates)
  public static MRow makeDefiniteIntegral(Box parent, EEquation ef) {
    // The addTemplate order is base, sub, sup (from makeMSubsup), then operand, then differ, after
    // which the base is removed. That leaves four templates. mrow's children end up as the
    // scripted integral, the operand, the d MO and the differential row.
    MRow mrow = new MRow(parent);
    MSubsup msubsup = makeMSubsup(mrow, ef);
    MRow operand = makeMRow(parent, ef);
    MO intg = new MO(msubsup);
    MRow differ = makeMRow(parent, ef);

    intg.addData("&int;");
    MO d = new MO(mrow);
    d.addData("&DifferentialD;");

    ef.removeTemplate((Template)msubsup.removeChildAt(0).getChild(0));
    msubsup.insertChildAt(intg, 0);

    mrow.addChild(msubsup);
    mrow.addChild(operand);
    mrow.addChild(d);
    mrow.addChild(differ);

    ef.setCurrentTemplate((Template)operand.getChild(0));

    return mrow;
  }

  // makeShortIntegral (2 Templates)
  public static MRow makeShortIntegral(Box parent, EEquation ef) {
    // There is no operand row. After the base is removed, the sub and sup templates remain. The
    // sub one is made current through getChild(1).getChild(0), because child 1 is the sub row once
    // the MO fills child 0.
    MRow mrow = new MRow(parent);
    MSubsup msubsup = makeMSubsup(mrow, ef);
    MO intg = new MO(msubsup);

    intg.addData("&int;");

    ef.removeTemplate((Template)msubsup.removeChildAt(0).getChild(0));
    msubsup.insertChildAt(intg, 0);
    mrow.addChild(msubsup);

    ef.setCurrentTemplate((Template)
    (msubsup.getChild(1)).getChild(0));

    return mrow;
  }
  
  // makeIndefiniteIntegral (2 Templates)
  public static MRow makeIndefiniteIntegral(Box parent, EEquation ef) {
    // The children are the integral MO, the operand row, the d MO and the differential row. The
    // two templates come from makeMRow, and the operand is made current.
    MRow mrow = new MRow(parent);
    MO intg = new MO(mrow);
    MRow operand = makeMRow(parent, ef);
    MRow differ = makeMRow(parent, ef);
    MO d = new MO(mrow);
    d.addData("&DifferentialD;");

    intg.addData("&int;");
    mrow.addChild(intg);
    mrow.addChild(operand);
    mrow.addChild(d);
    mrow.addChild(differ);
    ef.setCurrentTemplate((Template)operand.getChild(0));
    return mrow;
  }

  // makeLogicConstruct (2 Templates)
  // symbol, bound variable, colon, expression
  public static MRow makeLogicConstruct(Box parent, EEquation ef, String symbol) {
    // The children are the symbol, the bound-variable row, a colon and the expression row. The
    // bound variable's template is added first and made current.
    MRow mrow = new MRow(parent);
    MO sign = new MO(mrow);
    sign.addData(symbol);
    MRow bvar = makeMRow(mrow, ef);
    MO colon = new MO(mrow);
    colon.addData(":");
    MRow expr = makeMRow(mrow, ef);

    mrow.addChild(sign);
    mrow.addChild(bvar);
    mrow.addChild(colon);
    mrow.addChild(expr);

    ef.setCurrentTemplate((Template)bvar.getChild(0));

    return mrow;
  }

  // makeLog (1 or 2 Templates)
  public static MRow makeLog(Box parent, EEquation ef, boolean hasBase) {
    // With hasBase true, "log" goes in an MSub whose script row holds a template, and that
    // template is added before the argument's. With false, a plain MI is used. The argument row is
    // always appended last, and no current template is set.
    MRow top = new MRow(parent);
    
    if (hasBase) {
      MSub logop = new MSub(top);
      MI log = new MI(logop);
      log.addData("log");
      logop.addChild(log);

      MRow wrapper = new MRow(logop);
      Template fn = new Template(wrapper);
      ef.addTemplate(fn);
      wrapper.addChild(fn);

      logop.addChild(wrapper);
      top.addChild(logop);
    }
    else {
      MI log = new MI(top);
      log.addData("log");
      top.addChild(log);
    }
    MRow wrapper = new MRow(top);
    Template fn = new Template(wrapper);
    ef.addTemplate(fn);
    wrapper.addChild(fn);
    top.addChild(wrapper);

    return top;
  }

  // makeMixedNumber (3 Templates)
  public static MRow makeMixedNumber(Box parent, EEquation ef) {
    // The whole-part Template sits directly in row, followed by a fraction with two template rows.
    // Templates are added in the order whole, numerator, denominator, and the whole part is made
    // current.
    MRow row = new MRow(parent);
    Template num1 = new Template(row);
    row.addChild(num1);

    MFrac mfrac = new MFrac(row);
    MRow  one = new MRow(mfrac), two = new MRow(mfrac);

    Template num2 = new Template(one);
    Template num3  = new Template(two);
    one.addChild(num2);
    two.addChild(num3);
    mfrac.addChild(one);
    mfrac.addChild(two);
    
    row.addChild(mfrac);
    
    ef.addTemplate(num1);
    ef.addTemplate(num2);
    ef.addTemplate(num3);
    ef.setCurrentTemplate(num1);
    
    return row;
  }

  // makeOverbarAsMean || makeOverbarAsConjugate (1 Template)
  public static Box makeOverbarAsMean(Box parent, EEquation ef) {
    // An MOver with attribute key 45 set to the mean-rule string, holding a base row and then a
    // row with an "&OverBar;" MO. It matches makeOverbarAsConjugate except for that string.
    Box mover = new MOver(parent);
    mover.setAttributeByKey((short) 45, "conjugate-mean-rule: mean");

    MRow baseRow = new MRow(mover);
    Template base = new Template(baseRow);
    baseRow.addChild(base);
    mover.addChild(baseRow);

    MRow accentRow = new MRow(mover);
    MO overbar = new MO(accentRow);
    overbar.addData("&OverBar;");
    accentRow.addChild(overbar);
    mover.addChild(accentRow);
    
    ef.addTemplate(base);
    ef.setCurrentTemplate(base);
    
    return mover;
  }
  
  /**
   * Same tree as makeOverbarAsMean; only the key-45 string differs.
   */
  public static Box makeOverbarAsConjugate(Box parent, EEquation ef) {
    Box mover = new MOver(parent);
    mover.setAttributeByKey((short) 45, "conjugate-mean-rule: conjugate");

    MRow baseRow = new MRow(mover);
    Template base = new Template(baseRow);
    baseRow.addChild(base);
    mover.addChild(baseRow);

    MRow accentRow = new MRow(mover);
    MO overbar = new MO(accentRow);
    overbar.addData("&OverBar;");
    accentRow.addChild(overbar);
    mover.addChild(accentRow);
    
    ef.addTemplate(base);
    ef.setCurrentTemplate(base);
    
    return mover;
  }

  // makeMEnclose (1 Template)
  public static Box makeMEnclose(Box parent, EEquation ef) {
    // The attribute is set by name through setAttribute, not by numeric key as elsewhere. One
    // template is added, and none is made current.
    Box menclose = new MEnclose(parent);
    menclose.setAttribute("notation", "box");

    MRow wrapper = new MRow(menclose);
    Template id = new Template(wrapper);
    menclose.addChild(wrapper);
    wrapper.addChild(id);
    ef.addTemplate(id);

    return menclose;
  }
  
  // makeAlignmentMark (no Templates)
  public static MSpace makeAlignmentMark(Box parent) {
    // Adds no template and takes no EEquation; attribute key 45 is set to "alignmark".
    MSpace am = new MSpace(parent);
    am.setAttributeByKey((short) 45, "alignmark");
    return am;
  }
  
}
