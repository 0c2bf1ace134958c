package welmefen.schema;

import java.awt.Rectangle;
import java.util.Stack;
import java.util.Vector;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;
import welmefen.util.BoxUtilities;

/**
 *
 * <p>Discription: This is to support fancy line breaking</p>
 */

public class LineBreakManager implements AttributeConstants {

  /**
   * Defaults only: handleLineBreak always replaces the ratio and may replace the weighting.
   */
  private double fillLineRatio = 0.9;
  private double fillLineWeighting = 0.2;

  // Largest indent, as a fraction of the line break width.
  private static final float MAX_INDENT = (float) 0.5;
  private static final float MAX_INDENT_ID = (float) 0.4;

  // constants controling the line breaking:
  private static final double UNSET_PENALTY = 1e30;

  private static final String DEFAULT_LINEBREAKOP_ID = "%%dsi-linebreakop";
  private String mDSILineBreakId = DEFAULT_LINEBREAKOP_ID;

  private static final int NUM_DEPTH_PRECOMPUTED_VALS = 16;
  /**
   * Penalties for depths below NUM_DEPTH_PRECOMPUTED_VALS; deeper nodes use the formula in
   * getDepthPenalty. Values rise with depth, so shallow breaks are preferred.
   */
  private static final double[] DEPTH_PENALTY  = {
      0.05,  // for heap height 0
      0.0909091, // for heap height 1
      0.173554, // for heap height 2
      0.248685, // for heap height 3
      0.316987, // for heap height 4
      0.379079, // for heap height 5
      0.435526, // for heap height 6
      0.486842, // for heap height 7
      0.533493, // for heap height 8
      0.575902, // for heap height 9
      0.614457, // for heap height 10
      0.649506, // for heap height 11
      0.681369, // for heap height 12
      0.710336, // for heap height 13
      0.736669, // for heap height 14
      0.760608 // for heap height 15
  };


  private boolean ignoreWidthForIndent;
  private boolean hasLineBreakOp = false;
  private Box lineBreakNode;
  private Equation eq;
  private int lineBreakWidth;
  private int defaultIndent;

  // placeholder vectors
  private Vector<Box> mNodes = new Vector<Box>();
  private Vector<Integer>  mDepths = new Vector<Integer>();
  private Vector<Box> mRowNodes = new Vector<Box>();  // list with all mtd and mrows
  private Vector<Integer> mLineBreaks = new Vector<Integer>(); // indexes into mNodes where line breaks occur
  private Vector<Integer> mIndents = new Vector<Integer>(); // line indents


  public LineBreakManager(Box lbNode, int lbWidth, int indent) {

    lineBreakNode = lbNode;
    // The equation is taken from the node's view, so lbNode must already belong to one.
    eq = lineBreakNode.my_view;
    lineBreakWidth = lbWidth;
    defaultIndent = indent;
  }

  public boolean handleLineBreak(){

    return handleLineBreak(false);
  }

  // set forcedOnly to true to adjust node positions instead of offsets
  // return true if we broke the line, false otherwise
  public boolean handleLineBreak(boolean forcedOnly){

     // begin
    if (lineBreakNode instanceof MTd || lineBreakNode instanceof MStyle) {}
    else return false;

    // clear the internal states on each calling of handlelinebreak.
    this.clearAllStates();

    if(eq instanceof EEquation){
      fillLineRatio = 1.0;
    }
    else{
      // charsPerLine is clamped to 40..100, giving a ratio from 1.0 at 40 down to 0.85 at 100.
      // Example: width 600 at point size 12 is 50 chars and a ratio of 0.975.
      int charsPerLine = lineBreakWidth / eq.getPointSize();
      charsPerLine = Math.min(100, Math.max(40,charsPerLine));
      fillLineRatio = 1.1 - 0.0025*charsPerLine;
    }
    try{
      String fillw = lineBreakNode.getAttributeByKey((short) 118);
      // If the attribute is missing or not a number, the weighting keeps its current value. That
      // value may come from an earlier call, since clearAllStates does not reset it.
      fillLineWeighting = Double.parseDouble(fillw);
    }
    catch(Exception e){}

    // At the top level or directly in a table, center and right alignment use the line length;
    // elsewhere they indent by 0.
    if( lineBreakNode.getParent() == eq.root || lineBreakNode.getParent() instanceof MTable){
      ignoreWidthForIndent = false;
    }
    else{
      ignoreWidthForIndent = true; // accessories included in the bounds (sup/subscript) screws up centered alignment
      }

    gatherLineBreakNodes(lineBreakNode,0);

    // check for auto breaks on operator nodes
    if(lineBreakNode.getWidth() >= lineBreakWidth)
      handleAutoBreaksOnOps();

    computeLineBreaks();

    if (mLineBreaks.size() == 0) {
      return false;
    }

    if (forcedOnly) {
      // adjustPositions adds to left and top, so running it twice on the same nodes shifts them
      // twice. adjustOffsets sets offsets instead.
      adjustPositions();
    }
    else {
      adjustOffsets();
    }

    return true;
  }


  //   Recursive function to gather up all the line break nodes in order and
  //   prepare a list with their depth values
  //   Here we can deal with the phantom mode
  //   The main routine for computing the depth is here

  private void gatherLineBreakNodes(Box startNode, int nestingDepth) {
    assert(mNodes.size() == mDepths.size());

    if (startNode instanceof MTd || startNode instanceof MStyle) {
      mRowNodes.add(startNode);

      if (startNode instanceof MRow && startNode.getNumChildren() > 1) {
        nestingDepth++;
      }
    }

    boolean inferDepth = BoxUtilities.shouldInferDepth(startNode);
    Stack<Integer> precedenceStack = new Stack<Integer>();
    if (inferDepth) {
      // The row starts one level down with 0 on the stack, so the first operator of positive
      // precedence pushes and brings the depth back to the level the row was entered at.
      nestingDepth--;
      precedenceStack.push(0);
    }
    Stack<Integer> fenceStack = new Stack<Integer>();
    Box node;
    Box baseNode; // after going through mstyle, skip over style and accessor nodes
    for (int i = 0; i < startNode.getNumChildren(); i++) {
      node = startNode.getChild(i);
      if (node instanceof MRow || node instanceof MStyle) {
        gatherLineBreakNodes(node, nestingDepth);
      }
      else if(node instanceof MPhantom && ((MPhantom)node).isPhantomMode()){
        gatherLineBreakNodes(node, nestingDepth); // use the phantom's children for line breaking
      }
      else {// mo elements may be embellished by a group of accessors/superscripts
        baseNode = BoxUtilities.getEmbellishedNodeBase(node);

        // do the first part of depth determination if we were to infer the depth
        // baseNode is the operator (one or more levels of embellished)
        if (inferDepth && baseNode instanceof MO) {
          OperatorProperty otp = ((MO)baseNode).getOperatorProperty();

          if (otp.isLFence()) {
            fenceStack.push(1);
            nestingDepth++;
          }
          else if (otp.isRFence()) {
            // A right fence lowers the depth only if this row opened a left fence; unmatched
            // closers are ignored. Both stacks are local to one row and nestingDepth is passed by
            // value, so depth changes never leak out of a recursive call.
            if (fenceStack.size() > 0) {
              nestingDepth--;
              fenceStack.pop();
            }
          }
          else {
            int currentPrec = BoxUtilities.getOperatorPrecedence((MO)baseNode);
            int prevPrec = precedenceStack.peek().intValue();
            // pop the top of the stack until you find a value that is <= current
            if (currentPrec < prevPrec) {
              // Lower precedence closes deeper subexpressions. Each popped level lowers the depth
              // by one, until the stack top is no higher than this operator. An equal precedence
              // leaves depth and stack unchanged, so in a chain like a+b+c all operators stay at
              // one level.
              do {
                nestingDepth--;
                precedenceStack.pop();
                prevPrec = (precedenceStack.size() == 0) ? currentPrec : precedenceStack.peek().intValue();
              } while (currentPrec < prevPrec);
            }

            if (currentPrec > prevPrec) {
              nestingDepth++;
              precedenceStack.push(currentPrec);

              String op = baseNode.getUData(); // get operator
              Box prevNode = (mNodes.size() > 0) ? (Box)mNodes.elementAt(mNodes.size() - 1) : null;
              // A relational or binary operator that follows an operand lifts that operand to the
              // operator's new depth, so both are scored alike as break candidates.
              if ( (OperatorDictionary.isRelationalOp(op) || ((MO)baseNode).isBinary()) &&
                  !(BoxUtilities.getEmbellishedNodeBase(prevNode) instanceof MO)) {
                if (mDepths.size() > 0) {
                  mDepths.setElementAt(nestingDepth, mDepths.size() - 1);
                }
              }
            }
          }
        } // end inferDepth.

        mNodes.add(node);
        mDepths.add( Integer.valueOf(nestingDepth) );
      } // end general case.

      // mark nodes that start or end a function call
      if (BoxUtilities.shouldInferFunctionCallBefore(node)) {
        BoxUtilities.markAsFunctionCall(node,false);
      }
      else if (BoxUtilities.shouldInferFunctionCallAfter(node)) {
        BoxUtilities.markAsFunctionCall(node,true);
      }
    } // end for loop




  }

  //   Handle line break operators:
  //   1) The 1st line break operator keeps the user-defined id, if there is one,
  //      otherwise it gets the default id.
  //   2) The rest are turned into newlines (if they are dsi-linebreakop) and,
  //      if their alignment is auto, aligned to the id of the first one.

  private void handleAutoBreaksOnOps() {
    boolean firstTime = true;
    Box node;
    for (int i = 0; i < mNodes.size(); i++) {
      node = BoxUtilities.getEmbellishedNodeBase((Box)mNodes.elementAt(i));
      if (node instanceof MO && ((MO)node).getOperatorProperty().isLineBreakOp()) {

        if (firstTime) {
          firstTime = false;
          String nodeID = node.getAttributeByKey((short) 66);
          if (nodeID.length() > 0) {
            mDSILineBreakId = nodeID;
          }
          else {
            node.setInternalAttributeByKey((short) 66, mDSILineBreakId);
          }
          hasLineBreakOp = true;
        }
        else {
          if (node.getAttributeByKey((short) 73).equals("dsi-linebreakop")) {
            node.setInternalAttributeByKey((short) 73, "newline");
          }
          if (node.getAttributeByKey((short) 110).equals("auto")) {
            node.setInternalAttributeByKey((short) 110, "id");
            node.setInternalAttributeByKey((short) 112, mDSILineBreakId);
          }
        }
      }
    }
  }


  // Uses mNodes and mDepths - computes the mLineBreaks and mIndents vectors
  private void computeLineBreaks() {

    assert(mNodes.size() == mDepths.size());

    int end  = mNodes.size();
    // set up the variables
    int iBest = -1;  // Keeps track of the end of the last line
    int iBestOperator = 0; // Keeps track of the last line break operator.
    int iStartOfLine = 0; // first node on the current line
    int iIndentOperator = 0;
    int i = 0; // start at node 0, i index tells where to start looking for linebreaks.
    int indent ;
    Box startNode;
    String align;
    String offset;

    while (i < end) {
      // The indent of the new line is taken from the operator that ended the
      // previous line; the line starts right after the end of the previous line.
      iIndentOperator = iBestOperator;
      iStartOfLine = iBest + 1;
      String[] alignAndOffset = getAlignmentAndOffset(iIndentOperator, false);
      align = alignAndOffset[0];
      offset = alignAndOffset[1];

      indent = getIndentation(iStartOfLine, 0, iIndentOperator, align, offset);
      mIndents.add(Integer.valueOf(indent));
      // Special Case.
      // If the previous line ended before its break operator, continue
      // after the operator for a newline, otherwise after the end of that line.
      startNode = mNodes.elementAt(iBestOperator);
      // After a "before" break, the next search restarts at the operator itself, which now opens
      // this line. A newline operator is skipped instead.
      if ( iBest > 0 && iBest < iBestOperator && startNode.getWidth() > 0) {
        if (startNode.getAttributeByKey((short) 73).equals("newline")) {
          i = iBestOperator + 1;
        }
        else {
          i = iBest+1;
        }
      }

      int[] results = findBestLineBreakStartingAtIthNode(iStartOfLine, i, indent, lineBreakWidth);
      iBest = results[0];
      iBestOperator = results[1];

      // Center and right need the line length, which is known only once iBest is found. The indent
      // added before the search is therefore replaced.
      if(align.equals("center") || align.equals("right")){
        int newIndent = getIndentation(iStartOfLine, iBest, iIndentOperator, align, offset);
        mIndents.setElementAt( Integer.valueOf(newIndent), mIndents.size()-1);
      }

      assert(iBest <= end);

      // everything fits on a single line without a forced break,
      // so no line breaking is needed.
      if (mLineBreaks.size() == 0 && iBest == end-1 && !BoxUtilities.isForcedLinebreak(mNodes.elementAt(iBest))) {
        mIndents.removeAllElements();
      }
      else {
        mLineBreaks.add(Integer.valueOf(iBest));
      }

      i = iBestOperator + 1;
    }


    // With two or more lines, the last one is indented again using the last-line attributes of its
    // break operator.
    if(mLineBreaks.size() > 1){
      // The last line may have a different alignment/shift than the others
      String[] alignAndOffset = getAlignmentAndOffset(iIndentOperator, true);
      align = alignAndOffset[0];
      offset = alignAndOffset[1];
      int newIndent = getIndentation(iStartOfLine, iBest, iIndentOperator, align, offset);
      mIndents.setElementAt( Integer.valueOf(newIndent), mIndents.size()-1);
    }
  }

  // loop through mLineBreaks, adjusting positions of all nodes in mNodes

  private void adjustPositions() {
    int xLine, yLine;
    int iStartLine, iEndLine;
    int i, iNode, indent, lineLength;

    assert(mLineBreaks.size() == mIndents.size());
    int numLineBreaks = mLineBreaks.size();
    int lineHeight = lineBreakNode.getHeight();
    Rectangle bounds = new Rectangle();
    int xStart = lineBreakNode.getLeft();
    int yStart = lineBreakNode.getTop();
    bounds.x = xStart;
    bounds.y = yStart;

    yLine = 0;
    iStartLine = 0;
    Box startNode, endNode;

    for (i = 0; i < numLineBreaks; i++){

      iEndLine = ((Integer)mLineBreaks.elementAt(i)).intValue();
      indent = ((Integer)mIndents.elementAt(i)).intValue();
      startNode = mNodes.elementAt(iStartLine);
      endNode = mNodes.elementAt(iEndLine);

      lineLength = endNode.getLeft() + endNode.getWidth() - startNode.getLeft() + indent;
      if (lineLength > bounds.x + bounds.width) {
        bounds.width = lineLength - bounds.x;
      }

      // Height is set once, from the top of the last line.
      if (i == numLineBreaks - 1) {
        bounds.height = yLine + lineHeight - bounds.y;
      }
      // Shifts the line so its first node sits indent to the right of the container's start. Each
      // later line is lineHeight + 5 lower.
      xLine = xStart + indent;
      // justify, these are the formulas
      xLine -= startNode.getLeft();
      for (iNode = iStartLine; iNode <= iEndLine; iNode++) {
        mNodes.elementAt(iNode).left += xLine;
        mNodes.elementAt(iNode).top += yLine;
      }
      yLine += lineHeight + 5;  // line spacing of 5
      iStartLine = iEndLine + 1;

    }

    lineBreakNode.updateLineBreakInfo(bounds);

  }

  // loop through mLineBreaks, adjusting offsets of all nodes in mNodes

  private void adjustOffsets() {
    int xLine, yLine;
    int iStartLine, iEndLine;
    int i, iNode, indent, lineLength;

    assert(mLineBreaks.size() == mIndents.size());
    int numLineBreaks = mLineBreaks.size();
    Equation eq = lineBreakNode.my_view;

    int lineHeight = eq.root.getHeight();
    Rectangle bounds = new Rectangle();
    int xStart = lineBreakNode.getHPos();
    int yStart = lineBreakNode.getVPos();
    bounds.x = xStart;
    bounds.y = yStart;

    yLine = 0;
    iStartLine = 0;
    Box startNode, endNode;

    for (i = 0; i < numLineBreaks; i++){

      iEndLine = ((Integer)mLineBreaks.elementAt(i)).intValue();
      indent = ((Integer)mIndents.elementAt(i)).intValue();
      startNode = mNodes.elementAt(iStartLine);
      endNode = mNodes.elementAt(iEndLine);

      // These lists are appended to and not cleared here, so each call adds one entry per line.
      eq.breaks.add(Integer.valueOf(endNode.getRight()));
      eq.indents.add(Integer.valueOf(indent));

      lineLength = endNode.getRight() - startNode.getHPos() + indent;
      if (lineLength > bounds.x + bounds.width) {
        bounds.width = lineLength - bounds.x;
      }

      if (i == numLineBreaks - 1) {
        bounds.height = yLine + lineHeight - bounds.y;
      }
      xLine = xStart + indent;
      // justify, these are the formulas
      xLine -= startNode.getHPos();
      for (iNode = iStartLine; iNode <= iEndLine; iNode++) {
        mNodes.elementAt(iNode).setHOffset(xLine);
        mNodes.elementAt(iNode).setVOffset(yLine);
      }
      yLine += lineHeight + 5; // line spacing of 5
      iStartLine = iEndLine + 1;

    }

    eq.setTrueBoundingBox(bounds);

  }



  // Get the alignment and shift.
  // These properties are read from specific attributes dependent on if this
  // is the first, middle, or last line.
  private String[] getAlignmentAndOffset(int iBreakNode, boolean isOnLastLine) {

    String[] result = new String[2];

    // if iBreakNode is not an operator, then getEmbellishedNodeBase is a no-op.
    Box lbNode = BoxUtilities.getEmbellishedNodeBase(mNodes.elementAt(iBreakNode));
    String align;
    String offset;
    // Index 0 marks the first line, because computeLineBreaks starts with iBestOperator at 0.
    if (iBreakNode == 0) {
      align = (lbNode.getAttributeByKey((short) 113)).toString();
      if (align.equals("indentalign")) {
        // fall back to the general indent alignment
        align = lbNode.getAttributeByKey((short) 110);
      }
      offset = (lbNode.getAttributeByKey((short) 114)).toString();
      if (offset.equals("indentshift")) {
        offset = lbNode.getAttributeByKey((short) 111);
      }
    }
    else if (isOnLastLine) {
      align = (lbNode.getAttributeByKey((short) 115)).toString();
      if (align.equals("indentalign")) {
        // fall back to the general indent alignment
        align = lbNode.getAttributeByKey((short) 110);
      }
      offset = (lbNode.getAttributeByKey((short) 116)).toString();
      if (offset.equals("indentshift")) {
        offset = lbNode.getAttributeByKey((short) 111);
      }
    }
    else {
      align = (lbNode.getAttributeByKey((short) 110)).toString();
      offset = (lbNode.getAttributeByKey((short) 111)).toString();
    }

    // Side effect: a break operator left on auto is rewritten to align by id to mDSILineBreakId,
    // so later reads of the node see "id".
    if ( align.equals("auto") &&
         lbNode.getAttributeByKey((short) 73).equals("dsi-linebreakop") ) {
      align = "id";
      lbNode.setInternalAttributeByKey((short) 110, "id");
      lbNode.setInternalAttributeByKey((short) 112, mDSILineBreakId);
    }

    result[0] = align;
    result[1] = offset;
    return result;

  }


  // Compute amount to indent the current line
  // iStart is the first node on the current line
  // iEnd is the last node on the current line
  // iBreakNode is the line break operator that ended the previous line (we
  //            use this for indent positioning)
  // return the distance to indent

  private int getIndentation(int iStart, int iEnd, int iBreakNode, String align, String offset) {

    // iStart equals iBreakNode after a "before" break, where the operator opens the line, and
    // iBreakNode + 1 otherwise.
    assert(iStart == iBreakNode || iStart == iBreakNode + 1);

    Box breakNode = (Box)mNodes.elementAt(iBreakNode);
    int lineLength = mNodes.elementAt(iEnd).getHPos() + mNodes.elementAt(iEnd).getWidth() - mNodes.elementAt(iStart).getHPos(); // default length
    int indentPerLevel = defaultIndent;

    if (breakNode.hasAttribute("dsi:indentamount")) {
      try{ indentPerLevel = Integer.parseInt(breakNode.getAttributeByKey((short) 119)); }
      catch(NumberFormatException nfe){ }
    }


    // Example: depth 3 at 20 per level gives 60. With a width of 400 the cap is 200.
    int indentAmount = ((Integer)mDepths.elementAt(iBreakNode)).intValue() * indentPerLevel;

    if (indentAmount > MAX_INDENT * lineBreakWidth) {
      indentAmount = Math.round(MAX_INDENT * lineBreakWidth);
    }

    // "auto" implies no indent if on the first line
    if (align.equals("auto")) {
      if (iStart == 0) {
        indentAmount = 0;
      }
    }
    else if(align.equals("left")) {
      indentAmount = 0;
    }
    else if(align.equals("center")) {
      // Center and right give 0 for a one-node line, and on any call with iEnd of 0.
      indentAmount = (iEnd > iStart && !ignoreWidthForIndent)? (lineBreakWidth - lineLength) / 2 : 0;
    }
    else if(align.equals("right")) {
      indentAmount = (iEnd > iStart && !ignoreWidthForIndent)? lineBreakWidth - lineLength : 0;
    }
    else if(align.equals("id")) {
      if(isOnFirstLine(iStart)){
        indentAmount = 0;
      }
      else {
        assert(mLineBreaks.size() > 0);
        assert(iBreakNode >= ((Integer)mLineBreaks.elementAt(0)).intValue()); // calling it on first line makes no sense
        Box indentNode = BoxUtilities.getEmbellishedNodeBase(breakNode);
        String id = indentNode.getAttributeByKey((short) 112);
        indentAmount = getIndentToID(indentNode, id, iBreakNode, indentAmount, indentPerLevel);
        if (indentAmount > MAX_INDENT_ID * lineBreakWidth) {
          indentAmount = Math.round(MAX_INDENT_ID * lineBreakWidth);
        }
      }
    }

    // add the indent shift to the indent amount

    try{
      indentAmount += Integer.parseInt(offset);
    }
    catch(NumberFormatException e){
      // An unparsable shift is printed and ignored; the indent computed so far is kept.
      System.out.println(e);
    }

    // The result stays within 0..lineBreakWidth - lineLength. It is never negative, even when the
    // line alone is wider than the width.
    if (indentAmount < 0) {
      indentAmount = 0;
    }
    else if (indentAmount + lineLength > lineBreakWidth) {
      // keep the line within the line break width if possible
      indentAmount = Math.max(0, lineBreakWidth - lineLength);
    }

    return indentAmount;
  }

  private boolean isOnFirstLine(int iNode){
    // mLineBreaks should already be gathered...
    if(mLineBreaks.size() != 0 && iNode > ((Integer)mLineBreaks.elementAt(0)).intValue()){
      return false;
    }
    return true;
  }


  // Compute the distance to indent so that we align with the node carrying the given id.
  private int getIndentToID(Box indentNode, String id, int iOperator, int defaultValue, int indentPerLevel){
    if(mLineBreaks.size() == 0){
      return defaultValue;
   }

   // check for that string in earlier lines, the operator tag is not necessarily a sibling.
    int indentAmount;

    // check if the indent operator is on the current line or on previous line of breaks
    for(int i=0; i<=iOperator; i++){
      indentAmount = getIndentToIDRecursive(mNodes.elementAt(i), id, i);
      if(indentAmount >= 0){
       // if indent node is dsi-linebreakop, make sure we are moved over w.r.t previous line
       // this is because indentalign="id" is queued off dsi-linebreakop,
       // which is rendered on the previous line.
       if(indentNode.getAttributeByKey((short) 73).equals("dsi-linebreakop")){
         if(BoxUtilities.isRootLevelLineBreak(lineBreakNode)){
           // If the id is found on the break operator itself or on the last node, the indent is
           // one level. It is two levels when a break operator was seen and this node is not one.
           // Otherwise it is one level past the found position. Outside a root-level break it is
           // 0.
           if( !(i < iOperator && i < mNodes.size()-1) ){ // move over on indent operator lines
             if(indentNode instanceof MO && ((MO)indentNode).getOperatorProperty().isLineBreakOp()){
               indentAmount = indentPerLevel;
             }
             else indentAmount = (hasLineBreakOp)? 2*indentPerLevel : indentPerLevel;
           }
           else indentAmount += indentPerLevel;
         }
         else{
           indentAmount = 0;
         }
       }
       return indentAmount; // found it
      }
    }

    // if not found on current line take it from the nodes before
    // the line breaking node and its ancestors.
    Box parentNode = lineBreakNode;
    Box prevNode;
    while(parentNode != null){
      prevNode = (Box)parentNode.getPreviousSibling(false);
      while(prevNode != null){
        indentAmount = getIndentToIDRecursive(prevNode, id, mNodes.size());
        if(indentAmount >= 0){
          return indentAmount;
        }
        prevNode = (Box)prevNode.getPreviousSibling(false);
      }
      parentNode = parentNode.getParent();
    }

    // no siblings found
    return defaultValue;
  }


  // check for that string in this node and its children.
  // node is the current node under examination
  // id is the id we are looking for
  // iNode is the index of the node in mNodes, or mNodes.size() for nodes outside of it
  private int getIndentToIDRecursive(Box node, String id, int iNode){

    String nodeID = node.getAttributeByKey((short) 66);
    // An empty id never matches.
    if(nodeID.length() > 0 && nodeID.equals(id)){
      if(iNode == mNodes.size()){
        return node.getHPos(); // node lies outside of the broken nodes
      }

      // check if it is after the last line break
      if(iNode > ((Integer)mLineBreaks.elementAt(mLineBreaks.size()-1)).intValue()){
        return -1;
      }

      // find the line that contains the node and compute its position on that line

      for(int i=0; i<mLineBreaks.size(); i++){
        if(iNode <= ((Integer)mLineBreaks.elementAt(i)).intValue()){
          int startPos = 0;
          if(i>0){
            int prevLineBreakID = ((Integer)mLineBreaks.elementAt(i-1)).intValue();
            startPos = ((Box)mNodes.elementAt(prevLineBreakID+1)).getHPos();
          }
          // The position is the line's indent plus the node's distance from the first node of that
          // line.
          return ((Integer)mIndents.elementAt(i)).intValue() + node.getHPos() - startPos;
        }
      }
      return -1; // last node has no indent info

    }

    // node doesn't have the id, check all the children
    int indent;
    for(int i=0; i<node.getNumChildren(); i++){
      indent = getIndentToIDRecursive(node.getChild(i), id, iNode);
      if(indent >= 0){
        // found it
        return indent;
      }
    }

    return -1;  // node didn't have the id, no indent found here
  }


  // Here we pick the best line breaking location in a line, minimizing
  // the penalty value by looping though the nodes linearly
  // if we can't fit the whole line, it might be just 1 really long node
  private int[] findBestLineBreakStartingAtIthNode(int iStart, int i, int indent, int lineBreakWidth) {

    // initialize the fall back iBestSoFar to i, if there is ever a problem, we will still have a
    // return value that works.
    //

    int[] results = new int[2];

    int initialNode = i;
    int iBest = i;
    int iBestOperator = i;
    double best = UNSET_PENALTY;
    double penalty = UNSET_PENALTY;
    Box lineBreakNode;
    String lineBreakStyle;
    Box prevNode;
    Box nextNode;

    int xLineStart = mNodes.elementAt(i).getHPos();
    int lineWidth = indent + mNodes.elementAt(i).getRight() - xLineStart;
    int iLastDitchBreak = iStart;
    boolean useMaxPenalty;

    // only continue while best is greater than zero
    // if we have exceeded our line width, just quit
    while (best > 0 && (lineWidth <= lineBreakWidth * fillLineRatio || iLastDitchBreak == iStart)) {
        // test all nodes for a valid breaking point.

      lineBreakNode = mNodes.elementAt(i);

      lineBreakStyle = BoxUtilities.getLineBreakStyle(lineBreakNode);

      useMaxPenalty = false;

      // for nodes that are neither operators nor spaces:
      // if the prev node or the next node is set to nobreak, set useMaxPenalty to true.
      if (!(lineBreakNode instanceof MO) && !(lineBreakNode instanceof MSpace)) {
        if (i > 0) {
          prevNode = mNodes.elementAt(i-1);
          String lineBreakType = prevNode.getAttributeByKey((short) 73);
          if (lineBreakType.equals("nobreak")) {
            useMaxPenalty = true;
          }
        }
        if (!useMaxPenalty && i < mNodes.size() - 1) {
          nextNode = mNodes.elementAt(i+1);
          String lineBreakType = nextNode.getAttributeByKey((short) 73);
          if (lineBreakType.equals("nobreak")) {
            useMaxPenalty = true;
          }
        }
      }
      // make sure that the lineBreakStyle is not null
      if (lineBreakStyle != null) {
        if (useMaxPenalty) {
          penalty = UNSET_PENALTY;
        }
        else {
          prevNode = (i > iStart) ? mNodes.elementAt(i-1) : null;
          nextNode = (i < mNodes.size() - 1) ? mNodes.elementAt(i+1) : null;

          penalty = computePenalty(prevNode, lineBreakNode, nextNode, mDepths.elementAt(i).intValue(), lineWidth, lineBreakStyle);

        }

        if (penalty != UNSET_PENALTY) {
          iLastDitchBreak = i;
        }

        // Using <= lets a later node with an equal penalty win, so ties favour the longer line.
        if (penalty <= best) {
          if (i == iStart && lineBreakStyle.equals("before")) {
            // don't change best and don't reset last good operator
          }
          else {

          // for those nodes with lb=before, the line ends on the previous node.

            best = penalty;
            iBestOperator = i;  // Best operator should be this node

            if (lineBreakStyle.equals("before")) {
              // With style "before" the operator starts the next line, so the line ends on the
              // node before it. iBestOperator still records the operator, because indenting reads
              // its attributes.
              iBest = i - 1;
            }
            else {
              iBest = i;
            }
          }
        }
      }

        // Move up the list and try again.
      i++;
      if (i < mNodes.size()) {
        // the line width includes either node(i) or node(i-1), depending on
        // whether style=before
        lineBreakStyle = BoxUtilities.getLineBreakStyle(mNodes.elementAt(i));
        if (lineBreakStyle.equals("before")) {
          lineWidth = indent + mNodes.elementAt(i-1).getRight() - xLineStart;
        }
        else {
          lineWidth = indent + mNodes.elementAt(i).getRight() - xLineStart;
        }
      }
      else {
        // we are at the end of our list.
        lineWidth = indent + mNodes.elementAt(i-1).getRight() - xLineStart;

        // At the end of the list the full width is used rather than the fill ratio, so a remainder
        // that fits ends the line with zero penalty.
        if (lineWidth <= lineBreakWidth) {
          // the rest fits: end the line at the last node with zero penalty
          best = 0;
          iBestOperator = iBest = mNodes.size()-1;
        }
        break; // whether or not we found a fit, we are out of the loop
      }
    }

    // Nothing scored below the unset penalty and the line overflows, so fall back to the last node
    // that had a finite penalty.
    if (best == UNSET_PENALTY && lineWidth > lineBreakWidth && iLastDitchBreak != iStart) {

      iBestOperator = iLastDitchBreak;
      iBest = iLastDitchBreak;

    }

    // The line never ends before the node the search began at. The caller's next start of
    // iBestOperator + 1 therefore always moves forward.
    if (iBest < initialNode) {
      iBest = initialNode;  // Best should be >= the initial node
    }

    results[0] = iBest;
    results[1] = iBestOperator;
    return results;
  }


  private double computePenalty(Box prevNode, Box currentNode, Box nextNode, int depth, int lineWidth, String lbStyle) {

    String lineBreakType;

    prevNode = BoxUtilities.getEmbellishedNodeBase(prevNode);
    currentNode = BoxUtilities.getEmbellishedNodeBase(currentNode);
    nextNode = BoxUtilities.getEmbellishedNodeBase(nextNode);

    lineBreakType = currentNode.getAttributeByKey((short) 73);

    // With the default weighting 0.2, a break at depth 0 on a line exactly at the fill ratio
    // scores 0.8*0.05 + 0.2*0 = 0.04. An unset style later raises it to 0.05.
    double penalty = (1.0 - fillLineWeighting)* getDepthPenalty(depth) +
                       fillLineWeighting * getLineFillPenalty(lineWidth);

    // The order sets precedence: a forced break beats the invisible-times and apply-function
    // rules. The neighbour nobreak/badbreak checks apply only when none of these matched.
    if (BoxUtilities.isForcedLinebreak(currentNode)) {
      lineBreakType = "newline";
    }
    else if (BoxUtilities.isInvisibleTimesBreak(lbStyle, prevNode, nextNode)) {
      lineBreakType = "nobreak";
    }
    else if (BoxUtilities.isApplyFunctionPenalty(lbStyle, prevNode, currentNode, nextNode)) {
      lineBreakType = "badbreak";
    }

    else {

      if(BoxUtilities.isOpenClosePenalty(prevNode, nextNode)){
        penalty *= 1.4;
      }
      else if(BoxUtilities.isConsequetiveLargeOpPenalty(prevNode, currentNode)){
        penalty *= 1.7;
      }

      // check dsi-linebreakop nodes.
      // if we are over 40% full and the whole row is wider than the line, then it is necessarily a point to break
      if( (lineWidth > MAX_INDENT_ID * lineBreakWidth) &&
          ( mNodes.elementAt(mNodes.size()-1).getRight() - mNodes.elementAt(0).getLeft() > lineBreakWidth ) &&
          (currentNode.getAttributeByKey((short) 73).equals("dsi-linebreakop")) &&
          currentNode.hasAttribute("id")){
       String nodeID = currentNode.getAttribute("id");
       if(nodeID.equals(mDSILineBreakId)){
         lineBreakType = "newline";
       }
      }

      if (lbStyle.equals("unset")) {
        String prevBreakType = "";
        String nextBreakType = "";

        if (prevNode != null) {
          prevBreakType = prevNode.getAttributeByKey((short) 73);
        }
        if (nextNode != null) {
          nextBreakType = nextNode.getAttributeByKey((short) 73);
        }

        // Check the next and previous nodes for nobreak conditions.
        if (prevBreakType.equals("nobreak") || nextBreakType.equals("nobreak")) {
          lineBreakType = "nobreak";
        }
        else if (prevBreakType.equals("badbreak") || nextBreakType.equals("badbreak")) {
          lineBreakType = "badbreak";
        }
      }

    }


    // adjust the linebreak penalty based on the node type (lineBreakType)
    if (lineBreakType.equals("newline") || lineBreakType.equals("indentingnewline")) {
      penalty = 0;
    }
    else if (lineBreakType.equals("goodbreak")) {
      penalty *= .25;
    }
    else if (lineBreakType.equals("badbreak")) {
      penalty *= 4;
    }
    else if (lineBreakType.equals("nobreak")) {
      penalty = UNSET_PENALTY;
    }
    else if (lineBreakType.length() == 0) {
    }


    // An unset style costs 25% more than an explicit one; a nobreak stays at UNSET_PENALTY.
    if( lbStyle.equals("unset") && penalty != UNSET_PENALTY){
      penalty *= 1.25; // just a little more for level than ids since this is unspecified
    }

    return penalty;
  }


  // precomputed values for small depths, a formula for larger ones
  private double getDepthPenalty(int depth) {

    if (depth >= NUM_DEPTH_PRECOMPUTED_VALS) {
      // Example: depth 20 gives 1 - 3.482066/20 ≈ 0.826; the value approaches 1 as depth grows.
      return 1.0 - (3.482066/depth);
    }
    else {
      return DEPTH_PENALTY[depth];
    }
  }

  // use the linewidth as a parameter for a penalty as a function = (width / ideal - 1)^2
  // this function is 0 at the filled line ratio and increases
  // for shorter and greater lines.
  private double getLineFillPenalty(int lineWidth) {
    // Example: width 600 and ratio 0.9 give an ideal of 540. A 540-wide line scores 0, and lines
    // 270 or 810 wide both score (0.5)^2 = 0.25.
    double penalty = (lineWidth / (lineBreakWidth * fillLineRatio) - 1);
    return penalty*penalty;
  }

  /**
   * Everything a previous call built is dropped, including the line-break id, so one manager can
   * be reused. fillLineRatio is recomputed by handleLineBreak.
   */
  private void clearAllStates(){
    mNodes.removeAllElements();
    mDepths.removeAllElements();
    mRowNodes.removeAllElements();
    mLineBreaks.removeAllElements();
    mIndents.removeAllElements();
    hasLineBreakOp = false;
    mDSILineBreakId = DEFAULT_LINEBREAKOP_ID;
  }
}
