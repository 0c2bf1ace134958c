package welmefen.parser.html;

// Callbacks used when walking a node tree with DoForAll.

public class CVisitor
{
  /**
   * By default nothing is done and DoElementNode returns true.
   */
  public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next)
  {
    return true;
  }

  public void DoTextNode(CHTMLTextNode node, CHTMLNode next)
  {
  }
}
