package welmefen.schema;

import welmefen.app.Equation;

/**
 * The MATHML subscript/superscript tag <code>&lt;msubsup&gt;</code>.
 */
public class MSubsup extends MScripts
{
  /** Constructor. */
  public MSubsup(Box b)
  {
      super(b);
      type = 8;
  }

  /** Constructor. */
  public MSubsup()
  {
      type = 8;
  }

  /** Constructor. */
  public MSubsup(Equation view)
  {
      super(view);
      type = 8;
  }

  /** Set the depth of the children. */
  public void setChildDepths()
  {
      base.depth = depth;
      // Both scripts sit one depth level below the base.
      low.depth  = depth+1;
      high.depth = depth+1;
  }

  /** 
   * Set the size of the scripts.
   * since <msub> and <msubsup> are using the same sizing algorithms
   * move these algorithms to new method and let each class can use
   * them as appropriate
   */
  public void sizeScripts()
  {
    sizeSubSup();
  }

  /** Position. */
  public void position()
  {
    positionSubSup();
  }

  /**
   * Stretch chain checks if the base of this obj is embellished operator.
   * If it is ask for stretch and relayout the
   * subscript / superscript according the size of the stretched
   * operator.
   * @param asc The desired ascent of the stretched operator
   * @param desc The desired descent of the stretched operator
   * @return If the operator was really stretched.
   */
  public boolean stretchTo(int asc, int desc)
  {
    Box base = getChild(0);
    boolean didit = false;
    // Only an embellished-operator base can stretch. After it stretches, the scripts are resized
    // and repositioned around its new size. Otherwise nothing is laid out again and false is
    // returned.
    if (base.isEmbellishedOp()) {
      didit = base.stretchTo(asc, desc);
      sizeSubSup();
      positionSubSup();
    }
    return(didit);
  }  
}
