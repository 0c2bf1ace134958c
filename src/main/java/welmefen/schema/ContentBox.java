/*
 * Represents a MathML element as a box that carries a tag name, a numeric element type and a
 * content type, and writes itself out as markup. The constructors keep name and type in step
 * through MathMLDictionary, getCopy duplicates the box with its whole subtree, and printSelected
 * builds the output from makeHead, the text or child nodes, and makeTail. A null name stands for
 * the root math element, which is the only case that gets a namespace declaration.
 */
package welmefen.schema;

import welmefen.app.Equation;
import welmefen.parser.mathml.MathMLDictionary;
import welmefen.util.OutputHandlerInterface;

/**
 * Special class for handling content boxes.
 *
 * These elements hold a tag name, an element type and a content type,
 * and print themselves as MathML markup with that tag name
 * (or "math" when no name is set).
 */

public class ContentBox extends Box {

    /**
     * A null name makes makeTag emit "math" and lets makeHead add the xmlns declaration.
     */
    public String name = null;                 // for customize tag name
    public int type = 0;
    public int content_type = 0;
    /**
     * When true and the box has no children or text nodes, the element is written as one
     * self-closing tag.
     */
    public boolean empty = true;

    public ContentBox(Equation view) {
      super(view);
    }

    /**
     * Derives the tag name from the type code, whereas the next constructor derives the type code
     * from the name.
     */
    public ContentBox(Box b,short tp,int cn_tp) {
      super(b);
      type = tp;
      name = MathMLDictionary.getElementName(tp);
      content_type = cn_tp;
    }

    public ContentBox(Box b, String name, int cn_tp) {
      super(b);
      type = MathMLDictionary.getKeyword(name);
      this.name = name;
      content_type = cn_tp;
    }

    public ContentBox() { }

    public Box getCopy() {
        Box tt=null;
        ContentBox tmp = null;

        try {
          // Instantiates the runtime class, so a subclass is copied as its own class; this needs a
          // no-argument constructor.
          tmp = (ContentBox) this.getClass().newInstance();
        } catch(Exception e) { e.printStackTrace(); }
        tmp.parent = parent;
        tmp.my_view = my_view;
        tmp.ppeer = ppeer;
        tmp.cpeer = cpeer;
        tmp.setAttributeList(attributeList);
        tmp.udata = udata;
        tmp.adata = adata;
        // Each child is copied in turn and re-parented to the new box, so the copy holds its own
        // subtree.
        for (int i=0;i<getNumChildren();i++) {
           tt = getChild(i).getCopy();
           tt.setParent(tmp);
           tmp.addChild(tt);
        }
        tmp.type = this.type;
        tmp.content_type = content_type;
        tmp.name = name;
        tmp.empty = empty;
        return tmp;
    }

  public String makeHead(boolean namespace, String prefix) {
    String tag = "<" + makeTag(prefix);
    // With prefix "m" this adds an xmlns:m declaration; with a null or empty prefix it adds a
    // plain xmlns.
    if(name == null && namespace) {
         if(prefix != null && !"".equals(prefix)) {
              tag += " " + ("xmlns" + ":" + prefix) +
                     "='http://www.w3.org/1998/Math/MathML'";
         } else {
              tag += " xmlns='http://www.w3.org/1998/Math/MathML'";
         }
    }
    String infos[][] = attributeList.getAttributeInfos();
    for(int i = 0; i < attributeList.size(); i++) {
      tag += " " + infos[0][i] + "='" + infos[1][i] + "'";
    }
    // The tag self-closes only when empty is set and there are no children or text nodes.
    if(empty && getNumChildren() == 0 && getNumTextNodes() == 0)
      tag += "/>";
    else
      tag += ">";
    return tag;
  }

  public String makeTag(String prefix) {
    if(prefix == null) prefix = "";
    // Appends a colon unless one is already there: "m" and "m:" both give "m:", and null gives no
    // prefix.
    if(!"".equals(prefix) && prefix.charAt(prefix.length() - 1) != ':') {
      prefix += ":";
    }
    if(name == null)
      return prefix + "math";
    else
      return prefix + name;
  }

  public void printSelected(String indent, OutputHandlerInterface ps, boolean doSelection,
            boolean doNamespace, String prefix, boolean doContent, int unicode,
            int escapePref, boolean outputCursor) {

       // A box without children prints on one line: a bare head when empty with no text, otherwise
       // head, text data and tail.
       if(children.size() == 0) {
            if(empty && getNumTextNodes() == 0 )
                 ps.println(indent + makeHead(doNamespace,prefix)) ;
            else
                 ps.println(indent + makeHead(doNamespace,prefix) +
                            unicodeData(unicode,escapePref,outputCursor) +
                            makeTail(prefix,outputCursor));
       } else {
            ps.println(indent + makeHead(doNamespace,prefix));
            // Children are printed two spaces further in, between a head line and a tail line of
            // their own.
            printSelectedNodes(indent + "  ", ps, false, doNamespace, prefix, doContent,
                               unicode, escapePref, outputCursor, 1, 0,
                               getNumChildren(), true, true);
            ps.println(indent + makeTail(prefix,outputCursor));
       }

  }

}
