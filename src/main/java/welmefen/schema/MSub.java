package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.OutputHandlerInterface;

/**
 *
 *  The MATHML subscript tag <code>&lt;msub&gt;</code>.
 */
public class MSub extends MSubsup
{
  /** Constructor */
  public MSub(Box b)
  {
      super(b);
      type = 8;
  }

  /** Constructor */
  public MSub()
  {
      type = 8;
  }

  /** Constructor */
  public MSub(Equation view)
  {
      super(view);
      type = 8;
  }

  /**
   * since <msub> has the same structure as <msubsup> efter a dummy empty
   * superscript it can reuse methods of the superclass.
   */
  public void size()
  {
    // An empty Box is added as a third child in the superscript slot, so the msubsup sizing sees
    // base, subscript and superscript. The guard stops another dummy from being added on relayout.
    if (children.size() < 3) {
      // Construct a dummy superscript and add to create msub
      // this allows us to use the algorithims of msubsup
      Box dummy_sup = new Box(this);
      addChild(dummy_sup);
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
          // In canonical output, when a canonical peer is set, printing is handed to that peer
          // instead.
          cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix, canonical,
                              unicode, escape, doCursorCounter);
      } else {
          ps.println(indent+makeHead(false, prefix, doCursorCounter));

          // Only the base and the subscript, children 0 and 1, are written, so the added dummy
          // superscript never appears in the output.
          printSelectedNodes(indent+"  ", ps, doSelection, doNamespace,
                             prefix, canonical, unicode, escape, doCursorCounter,
                             1,
                             0,1, true, false);
          printSelectedNodes(indent+"  ", ps, doSelection, doNamespace,
                             prefix, canonical, unicode, escape, doCursorCounter,
                             1,
                             1,2, false, true);

          ps.println(indent+makeTail(prefix, doCursorCounter));
      }
  }
}
