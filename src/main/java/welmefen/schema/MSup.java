package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.OutputHandlerInterface;

/**
 * The MATHML superscript tag <code>&lt;msup&gt;</code>.
 */
public class MSup extends MSubsup
{
  /** Constructor. */
  public MSup(Box b)
  {
      super(b);
      type = 8;
  }

  /** Constructor. */
  public MSup()
  {
      type = 8;
  }

  /** Constructor. */
  public MSup(Equation view)
  {
      super(view);
      type = 8;
  }

  /**
   * Size. 
   * since <msup> and <msubsup> are using the same sizing algorithms
   * move these algorithms to new method and let each class can use
   * them as appropriate
   */
  public void size()
  {
    // An empty Box is inserted as the subscript before the superscript, giving the order base,
    // dummy, superscript that the msubsup sizing expects. With three children this is skipped, so
    // relayout does not insert again.
    if (children.size() < 3) {
      // move the superscript to place 3 and insert a dummy subscript 
      // at place 2 this allows us to use the algorithims of superclass
      // (msubsup)
      Box sup = removeChild();
      Box dummy_sub = new Box(this);
      addChild(dummy_sub);
      addChild(sup);
    }
    super.size();
    
  }

  /** Make well-formed element. */
  public void printSelected(String indent, OutputHandlerInterface ps,
                            boolean doSelection, boolean doNamespace,
                            String prefix, boolean canonical,
                            int unicode, int escape, boolean doCursorCounter)
  {
      // When printing subTrees, follow notation and ignore subTree and continue down the tree
      if (doSelection && !reverse_video) {
          printSelectedNodes(indent, ps, doSelection, doNamespace,
                             prefix, canonical, unicode, escape, doCursorCounter,
                             1,
                             0, getNumChildren(), true, true);
      } else if (canonical && cpeer != null) {
          cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix, canonical,
                              unicode, escape, doCursorCounter);
      } else {

          ps.println(indent+makeHead(false, prefix, doCursorCounter));

          // Children 0 and 2, the base and the superscript, are written. The dummy subscript at
          // index 1 is left out of the output.
          printSelectedNodes(indent+"  ", ps, doSelection, doNamespace,
                             prefix, canonical, unicode, escape, doCursorCounter,
                             1,
                             0,1, true, false);
          printSelectedNodes(indent+"  ", ps, doSelection, doNamespace,
                             prefix, canonical, unicode, escape, doCursorCounter,
                             1,
                             2,3, false, true);
          
          
          ps.println(indent+makeTail(prefix, doCursorCounter));
      }
  }
}
