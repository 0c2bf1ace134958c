package welmefen.parser.html;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

//////////////////////////////////////////////////

public class CHTMLNode 
  implements ParserConstants
{
  //////////////////////////////////////////////////
  // Siblings

  public CHTMLNode GetParent() 
  {
    return mParent;
  } 

  public CHTMLNode GetPrevious() 
  {
    return mPrev;
  } 

  public CHTMLNode GetNext() 
  {
    return mNext;
  } 

  //////////////////////////////////////////////////
  // Child nodes

  public CHTMLNode GetFirst() 
  {
    return mFirst;
  } 

  public CHTMLNode GetLast() 
  {
    return mLast;
  } 

  public boolean HasChildren()
  {
    return mFirst != null ? true : false;
  }

  //////////////////////////////////////////////////
  // Manipulate child nodes

  public void InsertBefore(int mode, String docContent, CHTMLNode refChild) 
  {
    InsertBefore(new CHTMLDocumentNode(mode, docContent), refChild);
  }

  /**
   * Document nodes are never linked in themselves. Their children are moved here in order, each
   * going before refChild.
   */
  public CHTMLNode InsertBefore(CHTMLNode newChild, CHTMLNode refChild) 
  {
    if (newChild instanceof CHTMLDocumentNode)
    {
      CHTMLNode    child;
      // The loop ends because each insert takes the child out of doc, so GetFirst moves on to the
      // next one.
      CHTMLDocumentNode doc = (CHTMLDocumentNode)newChild;

      // Insert the children of a document
      while ((child = doc.GetFirst()) != null)
        InsertBefore(child, refChild);
    }
    else
    {
      // Add the new node
      newChild.Remove();
      // The Remove above comes first so that a node already in a list, even this one, is not
      // linked in twice.
      newChild.mParent = this;
      // prev is read only after the removal, because removing newChild changes refChild.mPrev when
      // the two were neighbours. A null refChild appends at the end.
      CHTMLNode prev = 
        (refChild != null) ? refChild.mPrev : mLast;
      newChild.mNext   = refChild;
      newChild.mPrev   = prev;
      if (prev != null)
        prev.mNext = newChild; else
        mFirst = newChild;
      if (refChild != null)
        refChild.mPrev = newChild; else
        mLast = newChild;
    }
    return newChild;
  }

  public void InsertAfter(int mode, String docContent, CHTMLNode refChild) 
  {
    InsertAfter(new CHTMLDocumentNode(mode, docContent), refChild);
  }

  /**
   * A null refChild inserts at the front, not at the end.
   */
  public CHTMLNode InsertAfter(CHTMLNode newChild, CHTMLNode refChild) 
  {
    return InsertBefore(newChild, 
      (refChild != null) ? refChild.GetNext() : GetFirst());
  }

  public CHTMLNode Append(CHTMLNode newChild)
  {
    return InsertBefore(newChild, null);
  }

  /**
   * oldChild must be a child of this node; this is not checked.
   */
  public CHTMLNode RemoveChild(CHTMLNode oldChild) 
  {
    oldChild.mParent = null;
    
    CHTMLNode prev = oldChild.mPrev;
    CHTMLNode next = oldChild.mNext;
    oldChild.mNext = null;
    oldChild.mPrev = null;

    // Unlink from prev
    if (prev != null)
      prev.mNext = next; else
      mFirst = next;

    // Unlink from next
    if (next != null)
      next.mPrev = prev; else
      mLast = prev;

    return oldChild;
  }

  public void Remove()
  {
    if (mParent != null)
      mParent.RemoveChild(this);
  }

  /**
   * The next sibling is saved first because RemoveChild clears oldChild's links. A document node
   * newChild puts all its children in that position.
   */
  public CHTMLNode ReplaceChild(CHTMLNode newChild, CHTMLNode oldChild) 
  {
    // Save the next child
    CHTMLNode next = oldChild.mNext;

    // Do the replacement
    RemoveChild(oldChild);
    InsertBefore(newChild, next);

    return oldChild;
  }

  public CHTMLNode ReplaceChild(int mode, String docContent, CHTMLNode oldChild) 
  {
    return ReplaceChild(
      new CHTMLDocumentNode(mode, docContent), oldChild);
  }

  /**
   * This node must have a parent.
   */
  public void Replace(CHTMLNode newChild)
  {
    // Remove newChild from its current parent
    newChild.Remove();
    
    // Replace with this node
    CHTMLNode parent = GetParent();
    parent.ReplaceChild(newChild, this);
  }

  public void Replace(int mode, String docContent)
  {
    CHTMLNode parent = GetParent();
    parent.ReplaceChild(mode, docContent, this);
  }

  /**
   * Moves all children in front of this node in its parent. This node stays in place with no
   * children. Returns the former first child, or null if there was none. A parent must exist when
   * there are children.
   */
  public CHTMLNode Merge()
  {
    CHTMLNode firstChild = mFirst;

    // Move the children of this node in front of it
    while (mFirst != null)
    {
      // Save the next node
      CHTMLNode next = mFirst.mNext;

      // Insert into the parent before this node
      mParent.InsertBefore(mFirst, this);

      // Next
      mFirst = next;
    }

    return firstChild;
  }

  /**
   * Children keep their order and follow any children the wrapper already has. The wrapper then
   * becomes this node's only child.
   */
  public CHTMLNode WrapChildren(CHTMLNode wrapper)
  {
    CHTMLNode firstchild = GetFirst();

    // Wrap all child nodes with the wrapper node
    while (firstchild != null)
    {
      RemoveChild(firstchild);
      wrapper.Append(firstchild);
      firstchild = GetFirst();
    }

    return Append(wrapper);
  }

  //////////////////////////////////////////////////

  // Replace this node with the node structure parsed from 'wrappedHTML',
  // putting this node where the empty element 'placeHolder' was, then
  // move this node's children in front of it. Returns the first of
  // those children.

  public CHTMLNode Enclose(
    int mode,
    String wrappedHTML, // Contains encloser node structure
    String placeHolder, // Name of the empty node inside wrappedHTML
                        // where this node will go
    boolean ignoreNamespace)
  {
    // The placeholder is looked up before ReplaceChild moves docNode's children into the tree.
    // wrappedHTML must contain placeHolder, otherwise empty is null.
    CHTMLNode parent = GetParent();
    CHTMLDocumentNode docNode = new CHTMLDocumentNode(mode, wrappedHTML);
    CHTMLElementNode empty = 
      docNode.FindChild(true, placeHolder, ignoreNamespace);
    // This node leaves the tree here, so Replace below finds it without a parent.
    parent.ReplaceChild(docNode, this);   // Place the node in the tree
    empty.Replace(this);
    return Merge();
  }

  /**
   * Depth-first in document order: a matching child wins before its own descendants are searched.
   * Only element children are tested.
   */
  public CHTMLElementNode FindChild(
    boolean deep,
    String name,
    boolean ignoreNamespace)
  {
    for (CHTMLNode childNode = mFirst; 
         childNode != null; childNode = childNode.mNext)
    if (childNode instanceof CHTMLElementNode)
    {
      CHTMLElementNode childElem = (CHTMLElementNode)childNode;
      if (childElem.MatchName(name, ignoreNamespace)) 
      {
        return childElem;
      }
      CHTMLElementNode el;
      if (deep &&
          (el = childElem.FindChild(deep, name, ignoreNamespace)) != null)
        return el;
    }
    return null;
  }

  public CHTMLElementNode FindNextElement()
  {
    for (CHTMLNode node = mNext; node != null; node = node.mNext)
    if (node instanceof CHTMLElementNode)
    {
      CHTMLElementNode elem = (CHTMLElementNode)node;
      return elem;
    }
    return null;
  }

  /**
   * Searches following siblings only. A null name matches the first element.
   */
  public CHTMLElementNode FindNextElement(String name, boolean ignoreNamespace)
  {
    for (CHTMLNode node = mNext; node != null; node = node.mNext)
    if (node instanceof CHTMLElementNode)
    {
      CHTMLElementNode elem = (CHTMLElementNode)node;
      if (name == null || elem.MatchName(name, ignoreNamespace))
        return elem;
    }
    return null;
  }

  //////////////////////////////////////////////////

  public CHTMLNode CloneNode(boolean deep)
  {
    CHTMLNode copy = CopyNode();

    if (deep)
    {
      for (CHTMLNode node = mFirst; node != null; node = node.mNext)
        copy.Append(node.CloneNode(true));
    }

    return copy;
  }

  //////////////////////////////////////////////////

  public int GetNodeCount()
  {
    int count = 0;

    for (CHTMLNode node = mFirst; node != null; node = node.mNext)
      ++count;

    return count;
  }

  /**
   * Zero-based. An out-of-range or negative i returns null, since i-- never reaches 0 again.
   */
  public CHTMLNode GetIthNode(int i)
  {
    for (CHTMLNode node = mFirst; node != null; node = node.mNext)
    {
      if (i-- == 0)
        return node;
    }

    return null;
  }

  /**
   * Like GetIthNode, but i counts element children only; text nodes are skipped.
   */
  public CHTMLElementNode GetIthElementNode(int i)
  {
    for (CHTMLNode node = mFirst; node != null; node = node.mNext)
    if (node instanceof CHTMLElementNode)
    {
      CHTMLElementNode elem = (CHTMLElementNode)node;
      if (i-- == 0)
        return elem;
    }
    return null;
  }

  //////////////////////////////////////////////////

  public void Write(Writer out) 
    throws IOException
  {
    // Dump all the children
    for (CHTMLNode child = mFirst; child != null; child = child.mNext)
      child.Write(out);
  }

  public void XMLNormalize()
  {
  	// XML normalize this tree's child nodes
  	for (CHTMLNode child = mFirst; child != null; child = child.mNext)
  	  child.XMLNormalize();
  }

  //////////////////////////////////////////////////

  public CHTMLNode DoForAll(CVisitor visitor, String name)
  {
    // Advancing by the value each child returns, not by reading child.mNext afterwards, keeps the
    // walk going when a visitor removes that child.
    CHTMLNode next, child = mFirst;
    while (child != null)
    {
      next = child.DoForAll(visitor, name);
      child = next;
    }
    // Returns the next sibling so the caller's loop can continue.
    return mNext;
  }

  public CHTMLNode DoForAllChildren(CVisitor visitor, String name)
  {
    return DoForAll(visitor, name);
  }

  //////////////////////////////////////////////////
  // Protected default constructor

  protected CHTMLNode() 
  {
  }

  //////////////////////////////////////////////////
  
  // Read the content of an element, up to its end 
  // tag, into this node.
  protected void ReadContent(
    int mode,
    Reader in,
    String[] endTag)
    throws IOException, 
           E_BadSyntax,
           E_HTMLUnexpectedEndTag
  {
    // in must support mark and reset. Each read is preceded by mark(1) so that one character can
    // be pushed back.
    int stat = 0;                                    // The character to read
    String dsTagMatch = "[!DSTAG";                   // Special kind of tag
    // Counts how many characters of dsTagMatch have matched so far.
    int dsTagMatchPosition = 0;                      // Where we are in it
    // Collects consecutive characters. It is set to null after each tag, so text on either side of
    // a child element goes into separate nodes.
    CHTMLTextNode textNode = null;                   // The node the text is in

    while (true)
    {
      // Start a new scope in the loop for more complex parsing
      {
        boolean gotDSTag = false;

        // Get the character
        in.mark(1);                      // Set the start
        char ch;
        stat = in.read();                // Read the next character
        // End of input ends the content without an error, even if no end tag was seen.
        if (stat == -1)
        {
          // Write out any characters held back by a partial DSTAG match
          for (int i = 0; i < dsTagMatchPosition; ++i)
          {
            if (textNode == null)
              Append(textNode = new CHTMLTextNode());
            textNode.AppendChar(dsTagMatch.charAt(i));
          }
          break;
        }
        ch = (char)stat;

        // Check for the start of a DSTAG tag '[!DSTAG'
        if (ch == dsTagMatch.charAt(dsTagMatchPosition))
        {
          // Matches so far, check if it's the last one
          if (++dsTagMatchPosition == dsTagMatch.length())
          {
            // Valid DS tag
            dsTagMatchPosition = 0;
            gotDSTag = true;

      	    // Skip any white space
	        SkipWhiteSpace(in);
            in.mark(1);
            stat = in.read();
            ch = (char)stat;

            // Check for an end tag
            if (ch == '/')
            {
              // Read through to the end of the tag
      	      char endChar = gotDSTag ? ']' : '>';
			  // gotDSTag is always true here, so this end tag must close with ']'.
			  ReadName(in, endChar, endTag);
              SkipWhiteSpace(in);
              in.mark(1);
              stat = in.read();
              ch = (char)stat;
              if (ch == endChar)
              {
                // Terminate the loop if we have just closed this object OR
                // there is an unexpected end tag
                if (IsMatchingEndTag(endTag) ||
                    IsClosingEndTag(mode, endTag))
                  break;
                // continue the loop;
              }
              else throw new E_BadSyntax("Expected > or ]");
            }
            else
            {
              // A new element, recursively parse it
              in.reset();
              // The child element parses from the rewound character and shares the endTag array.
              new CHTMLElementNode(this, mode, in, endTag, gotDSTag);
              // A non-empty endTag[0] after the child returns is an end tag it did not consume.
              // Stop here when it belongs to this node.
              if (endTag[0].length() > 0 &&
                  IsMatchingEndTag(endTag))
                break;
            }

            textNode = null;
          }
          // While matching, characters are held back rather than written as text.
          continue;
        }
        else if (dsTagMatchPosition > 0)
        {
          // We were matching the special DSTAG tag beginning but failed
          // Write out everything we have matched so far
          for (int i = 0; i < dsTagMatchPosition; ++i)
          {
            if (textNode == null)
              Append(textNode = new CHTMLTextNode());
            textNode.AppendChar(dsTagMatch.charAt(i));
          }
          // Set the position back after the failed DSTAG match attempt
          in.reset();
          // reset rewinds only the mismatching character, so it is read again with matching
          // restarted. For "[!x", "[!" is written out and then 'x' is processed.
          dsTagMatchPosition = 0;
        }
        else if (ch == '<')
        {
          // We have a tag

	  // Skip any white space
	  SkipWhiteSpace(in);
          in.mark(1);

          // If not, then check if it is the ending of this node
          // (or parent node) so we'll return after processing this character
          stat = in.read();
          ch = (char)stat;

          if (ch == '/')
          {
            // This may be the closing tag for this node, 
            // check for a match
      	    char endChar = gotDSTag ? ']' : '>';
			// gotDSTag is always false in this branch, so this end tag must close with '>'.
			ReadName(in, endChar, endTag);
            SkipWhiteSpace(in);
            in.mark(1);
            stat = in.read();
            ch = (char)stat;
            // In this class both checks always throw, so any end tag read here raises
            // E_HTMLUnexpectedEndTag. A missing end character raises E_BadSyntax.
            if (ch == endChar)
            {
              // Terminate the loop if we have just closed this object OR
              // there is an unexpected end tag
              if (IsMatchingEndTag(endTag) || 
                  IsClosingEndTag(mode, endTag))
                break;
              // continue the loop;
            }
            else throw new E_BadSyntax("Expected > or ]");
          }
          else 
          {
            // It is not a match, so process a new element 
            // with that first '<' character
            in.reset();
            new CHTMLElementNode(this, mode, in, endTag, gotDSTag);
            if (endTag[0].length() > 0 && IsMatchingEndTag(endTag))
              break;
          }

          textNode = null;
        }
        else
        {
          // It's nothing special, so just output the char and continue
          if (textNode == null)
            Append(textNode = new CHTMLTextNode());
          textNode.AppendChar(ch);
        }
        dsTagMatch = "[!DSTAG";
      }
    }
  }

  //////////////////////////////////////////////////
  
  private void SkipWhiteSpace(Reader r)
  {
    // Leaves the first non-whitespace character unread for the caller. Read errors are ignored
    // here.
    try
    {
      while (true)
      {
        r.mark(1);
        int stat = r.read();
        if (stat == -1)
          break;
        char ch = (char)stat;
        if (!Character.isWhitespace(ch))
        {
          r.reset();
          break;
        }
      }
    }
    catch (IOException e)
    {
    }
  }

  //////////////////////////////////////////////////
  
  static protected void ReadName(
    Reader in,
    int    endChar, 
    String[] name)
    throws IOException,
           E_BadSyntax
  {
    // Read the tag name
    // It has to be the first non-whitespace thing found
    int stat = 0;
    // name is a one-element array used as an output parameter; it starts empty.
    name[0] = "";
    while (true)
    {
      in.mark(1);        // Set the start
      stat = in.read();  // Read the next character
      char ch = (char)stat;
      // Whitespace, endChar and '/' end the name and are pushed back unread.
      if (stat == -1 || Character.isWhitespace(ch) || ch == endChar || ch == '/')
      {
        in.reset();
        break;
      }
      name[0] += ch;

      // Check for comments, which look like this:
      // <!-- abc -->
      if (ch == '!')
      {
        // A '!' ends the name, taking up to two following '-'. "!--abc" gives "!--", and
        // "!DOCTYPE" gives "!" with 'D' left unread.
        in.mark(1);
        stat = in.read();
        ch = (char)stat;
        if (ch != '-')
        {
          in.reset();
          break;
        }

        name[0] += ch;
        in.mark(1);
        stat = in.read();
        ch = (char)stat;
        if (ch != '-')
        {
          in.reset();
          break;
        }

        name[0] += ch;
        break;
      }

    }
    // An empty name, as in "</>", is a syntax error.
    if (name[0].length() == 0)
      throw new E_BadSyntax("");
  }

  //////////////////////////////////////////////////
  
  protected boolean IsMatchingEndTag(String[] endTag) throws E_HTMLUnexpectedEndTag
  {
    // Always throw an exception
    ThrowUnexpectedEndTag(endTag);
    // Unreachable, since the call above always throws.
    return false;
  }

  //////////////////////////////////////////////////
  
  protected boolean IsClosingEndTag(int mode, String[] endTag) throws E_HTMLUnexpectedEndTag
  {
    // Always throw an exception
    ThrowUnexpectedEndTag(endTag);
    return false;
  }

  //////////////////////////////////////////////////
  
  protected CHTMLNode FindMatchingOpenTag(String name)
  {
    // Starts at the parent, not at this node, and returns the nearest matching ancestor, or null.
    // In this class no node matches.
    for (CHTMLNode elem = GetParent(); elem != null; 
         elem = elem.GetParent())
      if (elem.IsMatchingOpenTag(name))
        return elem;
    return null;
  }

  protected boolean IsMatchingOpenTag(String name)
  {
    return false;
  }

  //////////////////////////////////////////////////
  
  static protected void ThrowUnexpectedEndTag(String[] endTag) throws E_HTMLUnexpectedEndTag
  {
    throw new E_HTMLUnexpectedEndTag(String.format("Unexpected end tag: '%s'", 
      endTag[0]));
  }

  //////////////////////////////////////////////////
  
  private CHTMLNode CopyNode()
  {
    return null;
  }

  //////////////////////////////////////////////////

  private CHTMLNode mParent;
  /**
   * Children form a doubly linked list. mFirst.mPrev and mLast.mNext are null.
   */
  private CHTMLNode mPrev;
  private CHTMLNode mNext;
  private CHTMLNode mFirst;
  private CHTMLNode mLast;
}

//////////////////////////////////////////////////
