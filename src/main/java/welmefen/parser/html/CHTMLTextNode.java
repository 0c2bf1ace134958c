/*
 * Leaf node holding parsed text, which the parser grows one character at a time and Write emits
 * unchanged; tree walks report it only when no name filter is given.
 */
package welmefen.parser.html;

import java.io.IOException;
import java.io.Writer;

//////////////////////////////////////////////////

public class CHTMLTextNode extends CHTMLNode
{
  public CHTMLTextNode()
  {
  }

  public CHTMLTextNode(String text)
  {
    if (text != null)
      mText = text;
  }

  public String GetText()
  {
    return mText;
  }

  public void GetText(String text)
  {
    text = mText;
  }

  public void SetText(String text)
  {
    assert(text != null);
    mText = text;
  }

  public void AppendChar(char text)
  {
    // Text starts out null, so the first character begins a fresh string rather than appending.
    if (mText == null)
      mText = "" + text; else
      mText += "" + text;
  }
    
  public boolean IsWhiteSpace()
  {
    int i, pos = -1;
    for (i = 0; i < mText.length(); ++i)
    {
      if (!Character.isWhitespace(mText.charAt(i)))
      {
        pos = i;
        break;
      }
    }
    // Empty text counts as whitespace, because pos stays at -1.
    return pos < 0;
  }

  @Override
  public void Write(Writer out)
    throws IOException
  {
    out.write(mText);
  }

  @Override
  public CHTMLNode DoForAll(CVisitor visitor, String name)
  {
    // The next sibling is read before the visitor runs, so the walk goes on even if the visitor
    // moves or removes this node.
    CHTMLNode next = GetNext();

    // Text nodes are only visited when no name is given
    if (name == null)
      visitor.DoTextNode(this, next);

    return next;
  }

  private String mText;
}
