package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.resources.Messages;
import welmefen.util.AttributeLinkList;
import welmefen.util.BoxUtilities;

/** The MATHML style tag element <code>&lt;mstyle&gt;</code>.
* <p>See the w3c spec (<a target="_top" href="http://www.w3.org/1999/07/REC-MathML-19990707/math.html#id.3.4.4">http://www.w3.org/1999/07/REC-MathML-19990707/math.html#id.3.4.4</a>)
*/
public class MStyle extends Box
{
  /**
  * Boolean to determine if <BR> forced breaks should honored, or
  * overridden by the built in auto-linebreaking algorithms
  **/
  public static boolean allowForcedBreaks = true;

  /** Constructor */
  public MStyle(Box b)
  {
      super(b);
      type = 68;
      kind = 6;
  }

  /** Constructor */
  public MStyle(Equation b)
  {
      super(b);
      type = 68;
  }

  /** Constructor */
  public MStyle()
  {
      type = 68;
  }

  /** Lay out children and resovle attribute properties. */
  public void size()
  {
      // The exact class-name test means only a plain MStyle opens a new attribute environment from
      // its own attributes; subclasses skip this and keep whatever environment they set.
      if (getClass().getName().equals("welmefen.schema.MStyle")) {
        //Create an attribute environment for this construct
        attributeEnvironment = new AttributeLinkList(attributeList);
      }
      addDisplayTextNodeAsChild();

      fgcolor = resolveColor((short)4);
      bgcolor = resolveColor((short)17);

      setFontDepth(depth);
      int myChild, mydepth, num_children;
      Box child;
      // first layout all children
      num_children = children.size();

      // Starting descent at -1000 lets the first child's descent win the max in the loop below;
      // with no children descent is left as it was.
      if (num_children > 0)
          descent = -1000;

      // Override current scriptlevel depth if specified
      String scriptLevel = attributeList.getAttribute((short)20);
      // Children inherit this box's depth unless the script level attribute parses. A parse
      // failure leaves mydepth at depth. For example, with depth 1, "+2" gives 3, "-1" gives 0 and
      // "2" gives 2.
      mydepth = depth;
      if (scriptLevel != null && scriptLevel.trim().length()>0) {
        char firstChar = scriptLevel.trim().charAt(0);
        try {
          if (firstChar == '+' || firstChar == '-') {
            // indexOf runs on the untrimmed string, so leading spaces before the sign are skipped.
            // The remainder is trimmed before parsing, so " + 2" parses as 2.
            int value = Integer.parseInt(scriptLevel.substring(scriptLevel.indexOf(firstChar)+1).trim());
            int sign = firstChar=='-'?-1:1;
            mydepth = depth + (sign*value);
          } else {
            // Without a sign the value is an absolute depth, not an offset.
            mydepth = Integer.parseInt(scriptLevel.substring(scriptLevel.indexOf(firstChar)).trim());
          }
        } catch (Exception e) {
          // A bad value is only reported; layout goes on with the inherited depth.
          System.out.println(Messages.getString("MStyle Error: SCRIPTLEVEL attribute not specified correctly."));
        }
      }

      for (myChild = 0; myChild < num_children; myChild++)
      {
        child = getChild(myChild);
        child.depth = mydepth;
        child.layout();
        if (ascent < child.getAscent())
          ascent = child.getAscent();
        if (descent < child.getDescent())
          descent = child.getDescent();
        width += child.getWidth();
      }

      // All children share one baseline, so height is the tallest ascent plus the deepest descent.
      height = ascent + descent;
      // Index 0 is the space-like flag here; isEmbellishedOp reads index 1 of the same result.
      boolean [] val = BoxUtilities.resolveRowProperties(this);
      is_spacelike = val[0];

      // An empty style counts as atomic. A single child passes its italic and atomic state
      // through. Two or more children are never atomic.
      switch (num_children)
      {
        case 0:
        {
          atomic = true;
          break;
        }
        case 1:
        {
          child = getChild(0);
          italic = child.isItalic();
          atomic = child.isAtomic();
          break;
        }
        default:
        {
          atomic = false;
          break;
        }
      }
  }

  /** Draw elements within <code>&lt;mstyle&gt;</code> tags. */ 
  public void paintOld(Graphics g, int baseleft, int basetop)
  {
      // See if this <mstyle> is not inline... might be something's parent!
      if ((allowForcedBreaks || my_view.autoLinebreakEnabled) && getParent() != null)
      {
          Box child=null;
          Box pchild=null;
          Box lchild=null;
          Box tchild=null;
          // myLeft is this box's left edge on the current output line. It must be recomputed
          // whenever the view's x offset changes after a break.
          int myLeft=baseleft + left + my_view.offsetx;
          int displayWidth=my_view.getDisplayWidth();
          int indent = my_view.indent;
          int rvleft=0, rvwidth=0;
          int goodbreak    = 0;
          int startpaint   = 0;
          boolean breakHere = false;
          int breakWeight = 0;
          // One score per child, all starting at 0. A higher score makes the position of that
          // child a better place to break the line.
          int[] breakWeights = new int[children.size()];
          boolean didBreak=false;
          int  marginTweak=0;
          int bgTop = basetop + top + my_view.offsety;

          // Score each child as a place to break: operators, fences, separators
          // and explicit linebreak characters add or remove points, and once a
          // break is needed, the heaviest position since the last break is used.
          for (int i=0; i<children.size(); i++) {
              lchild=child;
              child=getChild(i);
              breakHere=false;

              // If we're looking at all the parts of the equation in order to
              // find good break points
              if (my_view.autoLinebreakEnabled)
              {
                  if (child instanceof MO)
                  {
                      int opchar;

                      // An operator with empty text is read as character 0, which takes the
                      // left-hand branch below.
                      opchar = (child.udata.length() > 0)?child.udata.charAt(0):0;

                      // **** Left hand breaking ****
                      if (opchar != ',' && opchar != ']' && opchar != ')' && opchar != '}' && opchar != ';'
                          && opchar != '!' && opchar != '\u232A' && opchar != '\u2309'
                          && opchar != '\u230B')
                      {
                          // Left fences: try to keep attached to what is on your right by default
                          if (opchar == '[' || opchar == '(' || opchar == '{'
                              || opchar == '\u2329'
                              || opchar == '\u2308'
                              || opchar == '\u230A'
                             )
                          {
                              // encourage yourself to be broke off
                              breakWeights[i]+=1;

                              // look ahead and see if our right neighbor is atomic
                              if (i+1 < children.size() && getChild(i+1).isAtomic())
                              {
                                  // An atomic token right after an opening fence is pulled toward
                                  // staying on the fence's line.
                                  breakWeights[i+1]-=2;
                              }
                          }
                          else
                          {
                              // Two operators in a row: discourage a break between them
                              if (lchild instanceof MO)
                              {
                                  // At the first child lchild is still null, so this test is false
                                  // there.
                                  breakWeights[i]-=1;
                              }
                              else if ( ((MO)child).isBinary() )
                              {
                                  // A binary operator lowers both its own position and the next
                                  // one, keeping it between its operands.
                                  breakWeights[i]-=1;

                                  if (i+1 < children.size())
                                  {
                                      breakWeights[i+1]-=1;
                                  }
                              }
                              else
                              {
                                  // function application
                                  if ( opchar == '\u2061' )
                                  {
                                      if (i > 0)
                                      {
                                          // Function application raises the child before it, so a
                                          // break lands ahead of the function name rather than
                                          // inside the call.
                                          breakWeights[i-1]+=3;
                                      }
                                  }
                                  else
                                  {
                                      breakWeights[i]+=2;
                                  }
                              }
                          }
                      }
                      else
                      {
                          // **** Right hand side breaking ****
                          // Right fences and separators encourage a break after them,
                          //  if we're NOT the last token
                          if (i<children.size()-1)
                          {
                              // Points go to the next position, so the break comes after the fence
                              // or separator. A comma or semicolon adds 3 in total.
                              breakWeights[i+1]+=1;

                              // add more stress if you're a ',' or ';'
                              if (opchar == ',' || opchar == ';')
                              {
                                  breakWeights[i+1]+=2;
                              }
                          }

                          // If the previous child is atomic, discourage breaking here
                          if (i>0 && getChild(i-1).isAtomic())
                          {
                              breakWeights[i]-=2;
                          }
                      }
                  }

                  // This raises a non-positive score by 1 and leaves a positive one alone. For
                  // example, -2 becomes -1, 0 becomes 1 and 3 stays 3.
                  if (!child.isAtomic())
                      // Make sure we always have an encouraged value 1,
                      //   so that we won't default-break at 0 points
                      breakWeights[i] = (breakWeights[i] > 0)?breakWeights[i]:breakWeights[i]+1;

                  // Two identifiers in a row encourage a break
                  if (child instanceof MI && lchild instanceof MI)
                      breakWeights[i]++;
              }

              if (child instanceof MI ||
                  child instanceof MText ||
                  child instanceof MSpace) {

                  int adj = 0;
                  char opchar = BoxUtilities.getLinebreakChar(child);

                  // if this is a breakme character, add points
                  if (opchar == '\n' || opchar == '\uf386') {
                      adj = 10;
                  }

                  if (my_view.autoLinebreakEnabled) {
                      // These adjustments apply only in auto-breaking mode. A negative one
                      // discourages breaking at this child and at the next.
                      if (opchar == '\u2060') {
                          adj = -10;
                      }
                      if (opchar == '\uf388') {
                          adj = 3;
                      }
                      if (opchar == '\uf389') {
                          adj = -2;
                      }
                  }

                  // User-added breakpoints are good
                  if (adj >= 0) {
                      if (i<children.size() - 1)
                      {
                          Box next = getChild(i+1);
                          // If the next child is itself a forced linebreak, the points stay on
                          // this position instead of being stacked onto that child.
                          if (BoxUtilities.isForcedLinebreak(next)) {
                              breakWeights[i]+=adj;
                          } else {
                              breakWeights[i+1]+=adj;
                          }
                      } else {
                          breakWeights[i]+=adj;
                      }
                  } else {
                      // a discouraged break pushes both positions negatively
                      if (i<children.size() - 1)
                      {
                          breakWeights[i+1]+=adj;
                      }
                      breakWeights[i]+=adj;
                  }
              }

              // Step 2: Figure out where to break in children[]

              // If the current weight is a good place to break
              if (breakWeights[i] > 7)
              {
                  breakHere=true;
              }

              if (my_view.autoLinebreakEnabled)
              {
                  // If the element would finish later on us than before
                  if (breakLookAhead > 0 && child.getLeft()+child.getWidth()+breakLookAhead > width)
                  {
                      // and it was going to go through the edge
                      if (myLeft+child.getLeft()+child.getWidth()+breakLookAhead > displayWidth)
                      {
                          breakHere=true;
                      }
                  }

                  // If it's outside the displayable area, then definitely break here!
                  if (myLeft+child.getLeft()+child.getWidth() > displayWidth)
                  {
                      breakHere=true;
                  }
              }

              // If we have a break opportunity
              if (breakHere)
              {
                  didBreak=true;
                  breakWeight = 0;

                  // Search for the biggest weight from the last break up to me
                  for (int t=startpaint; t<=i; t++)
                  {
                      // Use >= so that ties go to the later position
                      if (breakWeights[t] >= breakWeight)
                      {
                          breakWeight = breakWeights[t];
                          goodbreak = t;
                      }
                  }

                  // If no good breaks, prefer the current location
                  if (breakWeight < 3 && !child.isAtomic())
                  {
                      goodbreak = i;
                  }

                  // The chosen position is zeroed so a later search cannot pick it again.
                  breakWeights[goodbreak]=0;

                  // If we have a "good break", and it's where it should be
                  if (goodbreak >= startpaint && goodbreak < i)
                  {
                      // child now refers to the break child, so the atomic test below decides how
                      // that child is handled.
                      child=getChild(goodbreak);
                  }
                  else
                  {
                      goodbreak = i;
                  }

                  // Check whether this break point is a forced linebreak
                  boolean clearIndent = false;
                  boolean forcedBreak = false;
                  // The indent is restored at every break. A newline sets it to 0; the other
                  // forced character keeps the indent but clears the indent area.
                  indent = my_view.indent;
                  if (goodbreak > 0)
                  {
                      Box curbox = getChild(goodbreak);
                      Box prvbox = getChild(goodbreak-1);
                      // This placeholder matches neither forced-break character, so a normal break
                      // falls to the else branch.
                      char opchar = 0xFFFD;
                      if (BoxUtilities.isForcedLinebreak(curbox))
                          opchar = BoxUtilities.getLinebreakChar(curbox);
                      else if (BoxUtilities.isForcedLinebreak(prvbox))
                          opchar = BoxUtilities.getLinebreakChar(prvbox);

                      // If this break is caused by a forced linebreak, then set the flags accordingly
                      if (opchar == '\n' || opchar == '\uf386')
                      {
                          forcedBreak = true;
                          if (opchar == '\n') {
                              indent=0;
                          } else {
                              clearIndent = true;
                          }
                      }
                      else
                      {
                          // If the break lies beyond the indent level,
                          // make sure we don't leave the indent around
                          if (baseleft+left+getChild(goodbreak).getLeft()>my_view.indent)
                          {
                              clearIndent = true;
                          }
                      }
                  }
                  else
                  {
                      // See if goodbreak is a forced break
                      Box curbox = getChild(goodbreak);
                      char opchar = 0xFFFD;
                      if (BoxUtilities.isForcedLinebreak(curbox))
                          opchar = BoxUtilities.getLinebreakChar(curbox);

                      // If this break is caused by a forced linebreak, then set the flags accordingly
                      if (opchar == '\n' || opchar == '\uf386')
                      {
                          forcedBreak = true;
                          if (opchar == '\n') {
                              indent=0;
                          } else {
                              clearIndent = true;
                          }
                      }
                  }

                  // If this token is atomic
                  if (child.isAtomic())
                  {
                      // If the rest fits comfortably on the next line, drop the lookahead
                      if (breakLookAhead > 0
                          && width - getChild(goodbreak).getLeft() < 0.80*displayWidth)
                      {
                          my_view.root.setLookAhead( 0 );
                      }

                      // Reverse video the range startpaint to goodbreak
                      pchild = getChild(startpaint);

                      // Only keep the margin tweak if the line starts with a tweaked operator
                      if (pchild instanceof MO) {
                          if (((MO)pchild).marginTweak && startpaint < goodbreak) {
                              marginTweak = ((MO)pchild).op.lspace;
                          } else {
                              marginTweak = 0;
                          }
                      }
                      rvleft = pchild.getLeft()+baseleft+left+my_view.offsetx+marginTweak;
                      rvPaint(g,rvleft,basetop+top+my_view.offsety,displayWidth-rvleft,height);

                      // If painting the children moves offsety, a nested element has already
                      // started a new line. That case is checked below so the line is not advanced
                      // twice.
                      int old_ofy = my_view.offsety;
                      paintBreakingChildren(g, baseleft, basetop, startpaint, goodbreak,basetop+top+my_view.offsety);

                      pchild=getChild(goodbreak);
                      marginTweak = 0;

                      // Remove the leading space of an operator starting the new line
                      if (pchild instanceof MO) {
                          // The operator starting the next line drops its leading space.
                          // marginTweak shifts the offset by that lspace.
                          MO newpchild = (MO)pchild;
                          marginTweak = newpchild.op.lspace;
                          newpchild.setMarginTweak(true);
                      }

                      if (clearIndent)
                      {
                          // Clear the indent area of the next line
                          g.setColor(my_view.root.bgcolor);
                          // This blanks a strip from x 0, indent wide, one line below the current
                          // one.
                          g.fillRect(0,my_view.offsety+5+my_view.root.getHeight(),my_view.indent,my_view.root.getHeight());
                      }

                      // If a newline was already triggered and this is not a forced break,
                      // don't tweak the margin of the first operator on the new line
                      if (old_ofy != my_view.offsety && forcedBreak == false)
                      {
                          if (getChild(goodbreak) instanceof MO)
                          {
                              MO newpchild = (MO)getChild(goodbreak);
                              newpchild.setMarginTweak(false);
                          }
                      }
                      else
                      {
                          // set the desired indent
                          pchild = getChild(goodbreak);
                          // The x offset is chosen so the break child's glyph lands at indent. For
                          // example, with indent 20, baseleft+left 10, child left 300 and lspace
                          // 4, offsetx is -294. The child then starts at 16 and its glyph, after
                          // the lspace, sits at 20.
                          my_view.offsetx = indent-(baseleft+left+pchild.getLeft()+marginTweak);
                          // Each new line moves down by the root height plus a 5-pixel gap.
                          my_view.offsety += 5+my_view.root.getHeight();

                          // The sign of the recorded position marks a line that starts at zero
                          // indent.
                          if (indent==0) {
                              my_view.breaks.addElement(new Integer(-(baseleft+left+pchild.getLeft()+marginTweak)));
                          } else {
                              my_view.breaks.addElement(new Integer(baseleft+left+pchild.getLeft()+marginTweak));
                          }
                      }
                      startpaint = goodbreak;
                      myLeft = baseleft + left + my_view.offsetx;
                  }
                  else
                  {
                      // Reverse video the range startpaint to goodbreak
                      pchild = getChild(startpaint);
                      rvleft = pchild.getLeft()+baseleft+left+my_view.offsetx;
                      // If you already had a tweak before, then reverse video it!
                      if (pchild instanceof MO) {
                          if (((MO)pchild).marginTweak) {
                              marginTweak = ((MO)pchild).op.lspace;
                          } else {
                              marginTweak = 0;
                          }
                      }
                      rvPaint(g,rvleft+marginTweak,basetop+top+my_view.offsety,displayWidth-rvleft,height);

                      pchild=getChild(goodbreak);
                      rvleft = pchild.getLeft()+baseleft+left+my_view.offsetx;

                      int bgWidth=pchild.getWidth()-(displayWidth-rvleft);

                      // Number of lines the broken child spills over
                      int bgBlocks=bgWidth/displayWidth+1;

                      bgTop = basetop+top+my_view.offsety;
                      bgWidth = displayWidth-my_view.indent;

                      // Move down the length of 1 line until we definitely
                      //    covered our ranges
                      for (int t=0; t<bgBlocks; t++)
                      {
                          bgTop += 5+my_view.root.getHeight();
                          rvPaint(g,0,bgTop,displayWidth,height);
                      }

                      int gb_right=baseleft+left+my_view.offsetx+pchild.getLeft()+pchild.getWidth();
                      // This is the gap from the child's right edge to the display edge, plus 2.
                      // It is applied only when positive.
                      int bla_inc = (displayWidth-gb_right)+2;
                      if (bla_inc > 0) {
                          pchild.setLookAhead( bla_inc );  // So that Box.paint() does not under-rv
                      }

                      // A forced break paints up to the break child, starts a new line, then
                      // paints the break child alone. Otherwise the break child is painted here
                      // and does its own breaking.
                      if (forcedBreak)
                      {
                          paintBreakingChildren(g,baseleft, basetop, startpaint, goodbreak, bgTop);

                          // start the new line at the break child
                          tchild=getChild(goodbreak);
                          my_view.offsetx = indent-(baseleft+left+tchild.getLeft()+marginTweak);
                          my_view.offsety += 5+my_view.root.getHeight();

                          if (indent==0) {
                              my_view.breaks.addElement(new Integer(-(baseleft+left+tchild.getLeft()+marginTweak)));
                          } else {
                              my_view.breaks.addElement(new Integer(baseleft+left+tchild.getLeft()+marginTweak));
                          }
                          paintBreakingChildren(g,baseleft, basetop, goodbreak, goodbreak+1, bgTop); // throw in the last
                      }
                      else
                      {
                          paintBreakingChildren(g,baseleft, basetop, startpaint, goodbreak+1, bgTop); // throw in the last
                      }

                      // Clean up the rest of the line
                      pchild = getChild(goodbreak);
                      rvleft = baseleft + left + pchild.getLeft() + pchild.getWidth()+my_view.offsetx;
                      bgWidth = displayWidth-rvleft;

                      paintCleanup(g,rvleft,basetop+top+my_view.offsety,bgWidth,height);

                      // The break child is already painted, so the next line starts after it.
                      startpaint = goodbreak+1;
                      myLeft = baseleft + left + my_view.offsetx;
                  }
              }
          }

          // Paint the children remaining after the last break
          if (startpaint < children.size())
          {
              pchild=getChild(startpaint);            
              rvleft = pchild.getLeft()+baseleft+left+my_view.offsetx;
              rvwidth = baseleft + left + my_view.offsetx + width - rvleft;

              if (pchild instanceof MO) {
                  if (((MO)pchild).marginTweak) {
                      marginTweak = ((MO)pchild).op.lspace;
                  } else {
                      marginTweak=0;
                  }
              }

              rvPaint(g,rvleft+marginTweak,basetop+top+my_view.offsety,rvwidth-marginTweak,height);

              bgTop = basetop+top+my_view.offsety;

              // The children can break lines too; their result also enables the final cleanup.
              didBreak|=paintBreakingChildren(g,baseleft, basetop, startpaint, children.size(), bgTop);

              // Clean up the rest of the line
              pchild = getChild(children.size()-1);
              rvleft=baseleft + left + pchild.getLeft() + pchild.getWidth()+my_view.offsetx;
              int bgWidth=baseleft + left + my_view.offsetx + width - rvleft-marginTweak;

              bgTop = basetop+top+my_view.offsety;

              paintCleanup(g, rvleft, bgTop, bgWidth, height);
          }

          //
          // Finish out by drawing until the end of the line
          //    only if we encountered some goodbreak above
          //
          if (didBreak)
          {
              // Fill from this box's right edge to the display edge on the last line.
              int fclLeft = baseleft + left + width+my_view.offsetx;
              int fclTop = basetop + top+my_view.offsety;
              int fclWidth = displayWidth - fclLeft;
              paintCleanup(g, fclLeft, fclTop, fclWidth, height);
          }
      }
      else
      {
          paintBackground(g,baseleft,basetop);
          // pass paint action on to all the children
          for (int i=0; i<children.size(); i++)
          {
              Box child = getChild(i);
              child.paint(g,baseleft+left,basetop+top);
          }
      }
      // The absolute position is recorded on both paths.
      absleft = baseleft+left;
      abstop = basetop+top;
  }

  /** Paint. */
  public void paint(Graphics g, int baseleft, int basetop)
  {
      // Paint the background first so the children draw over it.
      paintBackground(g,baseleft,basetop);

      // pass paint action on to all the children
      for (int i=0; i<children.size(); i++)
      {
          Box child = getChild(i);
          child.paint(g,baseleft+left,basetop+top);
      }
      absleft = baseleft+left;
      abstop = basetop+top;
  }


    /** Determine if the element is an embellished operator. */
  public boolean isEmbellishedOp() {
    // The result is recomputed on every call and cached in embellished_op.
    boolean [] val = BoxUtilities.resolveRowProperties(this);
    embellished_op = val[1];
    return (embellished_op);
  }
}
