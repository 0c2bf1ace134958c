package welmefen.util;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;
import welmefen.editor.Template;
import welmefen.fonts.CharInfo;
import welmefen.fonts.ExtendedChar;
import welmefen.parser.mathml.PrimaryRuleSet;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MEnclose;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MPadded;
import welmefen.schema.MPhantom;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MScripts;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.TextNode;

public class BoxUtilities implements AttributeConstants {
    /**
     * The C* values serve as horizontal (0 to 4) and vertical (0, 5, 6) alignment codes. The
     * private getCombiningHAlign and getCombiningVAlign return them as literal numbers, so
     * renumbering must update those too.
     */
    public final static int 
      CCENTERED = 0,
      CLEFTONRIGHT = 1,
      CLEFTONLEFT = 2,
      CRIGHTONRIGHT = 3,
      CRIGHTONLEFT = 4,
      CTOP = 5,
      CBOTTOM = 6;

    /**
     * This is the horizontal shift per unit of height that combining-mark placement uses to follow
     * an italic slant.
     */
    private final static float TANGLE = .285f;

    /**
     * Default list of function names that should be rendered using
     * upright letters.
     */
    public final static String[] DEFAULT_FUNCTION_NAMES = { 
      "Pr", "Re", "arccos", "arccot", "arccsc", "arcsec", "arcsin", "arctan", "arg",
      "cos", "cosh", "cot", "coth", "cov", "csc", "deg", "det", "dim", "exp", 
      "gcd", "glb", "hom", "inf", "int", "ker", "lg", "lim", "lm", "ln", 
      "log", "lub", "max", "min", "mod", "sec", "sgn", "sin", "sinh", "sup", "tan", "tanh", "var" 
    };

    /**
     * Starts as DEFAULT_FUNCTION_NAMES, which is already in String.compareTo order (capitalised
     * names first), as isAutoFunctionName requires.
     */
    private static String[] functionList = DEFAULT_FUNCTION_NAMES;

    private static Hashtable<String, String[]> styleLabelsTable = new Hashtable<String, String[]>();

    /**
     * Sizes are in descending order, and convertPointSize returns only values from this table.
     */
    public final static int[] SIZES = { 72, 48, 36, 30, 24, 18, 16, 14, 12, 10, 8 };

    /**
     * Convert point size to appropriate attribute size
     * @param size the point size
     * @return the converted point size
     */
    public static int convertPointSize(int size) {
        int index = 0;

        if (size >= 72) {
            index = 0;
        } else if (size >= 48) {
            // Each size snaps to the lower neighbouring SIZES entry only within a fixed margin,
            // otherwise to the upper one. Examples: 60 gives 48 but 61 gives 72; 42 gives 36 but
            // 43 gives 48.
            if (size - 48 <= 12) {
                index = 1;
            } else 
                index = 0;
        } else if (size >= 36) {
            if (size - 36 <= 6) {
                index = 2;
            } else 
                index = 1;
        } else if (size >= 30) {
            if (size - 30 <= 3) {
                index = 3;
            } else 
                index = 2;
        } else if (size >= 24) {
            if (size - 24 <= 3) {
                index = 4;
            } else 
                index = 3;
        } else if (size >= 18) {
            if (size - 18 <= 3) {
                index = 5;
            } else
                index = 4;
        } else if (size >= 16) {
            index = 6;
        } else if (size >= 14) {
            index = 7;
        } else if (size >= 12) {
            index = 8;
        } else if (size >= 10) {
            index = 9;
        } else {
            index = 10;
        }

        return SIZES[index];
    }

    public static void main(String[] args) {
        // Needs one argument, and prints its conversion for four attribute keys.
        System.out.println(args[0]);

        System.out.println("for columnspacing: ");
        System.out.println(fixNumbersWithUnitList(args[0], (short) 33));
        System.out.println("for rowspacing: ");
        System.out.println(fixNumbersWithUnitList(args[0], (short) 32));
        System.out.println("for framespacing: ");
        System.out.println(fixNumbersWithUnitList(args[0], (short) 37));
        System.out.println("for minsize: ");
        System.out.println(fixNumbersWithUnitList(args[0], (short) 10));
    }

    /**
     * Return the equivalent of the size based on the screen density.
     * @param screenSize the point size to be scaled
     * @return the scaled font size
     */
    public static int screenToInternalDPI(int screenSize) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        int res = 0;
        if( GraphicsUtilities.isHeadless() ) {
            res = 72;
        } else {
            res = tk.getScreenResolution();
        }
        
        // Adding .5 before truncation rounds to nearest for positive sizes. At 96 dpi a size of 12
        // becomes 16.
        return (int) ((res * screenSize / 72.0) + .5);
    }

    /**
     * Return the internal dpi size (72dpi normal) to a screen dpi
     * @param internalSize the internal point size
     * @return the external screen dpi
     */
    public static int internalToScreenDPI(int internalSize) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        int res = 0;
        if( GraphicsUtilities.isHeadless() ) {
            res = 72;
        } else {
            res = tk.getScreenResolution();
        }
        if (res == 0) res = 72; // Hedge against not being able to obtain screen resolution
        
        // At 96 dpi an internal size of 16 gives 12.
        return (int) ((72 *(double) internalSize / res) + .5);
    }
    
    /**
     * Tests whether or not the given box is a top-level embellished operator.
     * This is done by inspecting the node's parent hierarchy. The rule is that 
     * there should be a non-embellished operator parent along with a direct 
     * lineage with any embellished operator children in scope.
     * 
     * @param b the box object
     * @return true if node is top-level embellished operator, false otherwise
     */
    public static boolean isTopLevelEmbellishedOp(Box b) {
        Box parent = b.getParent();
        
        if ( parent == null )
            // boxes with no parent are top-most embellishers
            return true;
        
        boolean toplevel = false;
        
        if (!parent.isEmbellishedOp()) {
            toplevel = true;
        } else if ((parent instanceof MStyle ||
                    parent instanceof MPadded ||
                    parent instanceof MPhantom ||
                    parent instanceof MAction) == false &&
                   b.getBoxID() > 0) {
            // If parent is a scripted node or some other non-transparent
            // container and this node is not its first child, then this
            // object is the top-level.
            toplevel = true;
        } else if ( parent instanceof MAction && ((MAction) parent).active_toggle != b.getBoxID() ) {
            // If node is currently a non-toggle action node, then 
            // mark as top-level as well
            toplevel = true;
        }
        
        return toplevel;
    }
    
    /**
     * Gets the embellished operator.
     * @param embellishedOp the outermost embellished operator
     * @return the core operator itself
     */
    public static Box getCoreOperator(Box embellishedOp) {
        Box core = embellishedOp;
        
        // Walks down through embellishing containers until checkBase fails. The result may be a
        // non-operator when the base of a script or fraction is not an MO.
        while( checkBase(core) ) {
            if (core instanceof MStyle ||
                core instanceof MPadded ||
                core instanceof MPhantom ||
                core instanceof MAction ) {
                if (core instanceof MAction)
                    core = (Box)((MAction)core).getActiveChild();
                else {
                    // Transparent containers descend into their first child that is an embellished
                    // operator. Scripts and fractions always descend into child 0.
                    int i = 0;
                    for(; i < core.getNumChildren() && 
                          core.getChild(i).isEmbellishedOp() == false; i++) 
                    { ; }
                    core = core.getChild(i);
                }
            } else {
                core = core.getChild(0);
            }
        }
        
        return core;
    }

    /**
     * Tests whether the box qualifies as a possible embellished base node
     * @param b the box to test
     * @return true if box is in the direct lineage to an operator token, false otherwise
     */
    public static boolean checkBase(Box b) {
        return checkBase(b, false);
    }

    /**
     * Tests whether the box qualifies as a possible embellished base node
     * @param b the box to test
     * @param preLayout if true marks as an embellished node even though no base op found
     * @return true if box is in the direct lineage to an operator token, false otherwise
     */
    public static boolean checkBase(Box b, boolean preLayout) {
        if ( b == null ) {
            return false;
        } else if ( b instanceof MScripts ||
                    b instanceof MMultiscripts ||
                    b instanceof MFrac) {
            // Scripts and fractions qualify whatever their base is.
            return true;
        } else if ( b instanceof MAction ) {
            Box child = (Box)((MAction) b).getActiveChild();
            return checkBase(child, preLayout);
        } else if ( b instanceof MStyle ||
                    b instanceof MPadded ||
                    b instanceof MPhantom) {
            // With preLayout the isEmbellishedOp flag is not consulted. A transparent container
            // then qualifies only when it has exactly one child.
            if (preLayout)
                return b.getNumChildren() == 1;
            else
                return b.isEmbellishedOp();
        }
        
        return false; // Default    
    }

    /** 
     * Get the embellished-expression node's base
     * @param b the box of the root
     * @return the base op in the expression, otherwise the root
     */
    public static Box getEmbellishedNodeBase(Box b) {
        Box baseNode = b;
        
        // Only scripts and fractions are unwrapped, always through child 0. MStyle, MPadded,
        // MPhantom and MAction are returned as they are.
        while( isEmbellishedNode(baseNode) ) {
            baseNode = baseNode.getChild(0);
        } 

        return baseNode;
    }

    /**
     * Indicates whether the box is a possible embellished node
     * @param b the box to test
     * @return true if box is in the direct lineage to an operator token, false otherwise
     */
    private static boolean isEmbellishedNode(Box b) {
        if ( b instanceof MScripts ||
             b instanceof MMultiscripts ||
             b instanceof MFrac) {
            return true;           
        }

        return false;
    }

    /**
     * Indicates if box may qualify as a possible embellished base node, based on its parent
     * @param b the box to test
     * @return true if box is in the direct lineage to an operator token, false otherwise
     */
    public static boolean parentCheck(Box b, boolean preLayout) {
        // This mirrors checkBase from the child's side. The child must be the base (ID 0) of a
        // script or fraction, or the active child of an MAction.
        if ( b == null ) {
            return false;
        } else if ( b.getParent() instanceof MScripts ||
                    b.getParent() instanceof MMultiscripts ||
                    b.getParent() instanceof MFrac) {
            // Only base nodes can be top nodes in scope for embellished ops
            if (b.getBoxID() == 0) {
                return true;   
            } else 
                return false;
        } else if ( b.getParent() instanceof MAction ) {
            if (b.getBoxID() == ((MAction)b.getParent()).active_toggle)
                return true;
            else 
                return false;
        } else if ( b.getParent() instanceof MStyle ||
                    b.getParent() instanceof MPadded ||
                    b.getParent() instanceof MPhantom) {
            if (preLayout)
                return b.getParent().getNumChildren() == 1;
            else
                return b.getParent().isEmbellishedOp();
        }
        
        return false; // Default    
    }

    /**
     * Evaluates whether the given subtree is space-like (contains
     * nothing but space and space-like characters).
     * @param b the sub tree root to test
     * @return true if subtree is space-like, false
     * otherwise
     */
    public static boolean isAllSpace(Box b) {
        // A leaf counts if it is an MSpace or its udata is a single space-like character. A box
        // with children counts only if every descendant leaf does.
        int num_children = b.getNumChildren();
        if (num_children == 0) 
        {
            if (b instanceof MSpace) {
                return true;
            } else {
                return hasWhitespaceUdata(b);
            }
        } else {
            for (int i = 0; i < num_children; i++) {
                Box child = (Box) b.getChild(i);
                if (!isAllSpace(child)) {
                    return false;
                }
             }
         }    
        return true;
    }


    public static final boolean hasWhitespaceUdata(Box child) {

       // udata must be exactly one of these characters, so a plain ASCII space or a run of several
       // spaces does not match. The break characters here are the same ones getLinebreakChar
       // produces.
       String udata = child.getUData();
       return EquationUtilities.stringEqualsChar(udata, '\u2009') ||   //  &thinsp;
                              EquationUtilities.stringEqualsChar(udata, '\u00a0') ||   //  &nbsp;
                              EquationUtilities.stringEqualsChar(udata, '\u2003') ||   //  &emsp;
                              EquationUtilities.stringEqualsChar(udata, '\uef04') ||   //  &negativethinsp;
                              EquationUtilities.stringEqualsChar(udata, '\uef29') ||   //  &invisibletab;
                              EquationUtilities.stringEqualsChar(udata, '\uef22') ||   //  &zerospace;
                              EquationUtilities.stringEqualsChar(udata, '\uef23') ||   //  &zeroxspace;
                              EquationUtilities.stringEqualsChar(udata, '\uef24') ||   //  &zeroyspace;
                              EquationUtilities.stringEqualsChar(udata, '\n') ||       //  &newline;
                              EquationUtilities.stringEqualsChar(udata, '\uf386') ||   //  &indentingnewline;
                              EquationUtilities.stringEqualsChar(udata, '\u2060') ||   //  &nobreak;
                              EquationUtilities.stringEqualsChar(udata, '\uf388') ||   //  &goodbreak;
                              EquationUtilities.stringEqualsChar(udata, '\uf389') ||   //  &badbreak;
                              EquationUtilities.stringEqualsChar(udata, '\u200b');     //  &ZeroWidthSpace;
    }                          

    /**
     * Scans the subtree for embellished operator and whitespace nodes to
     * form the logic table for one-child subtree evaluation.
     * @param b the sub tree root to test
     * @return element 0 is true if all children are space-like; element 1 is
     * true if all children but one embellished operator are space-like
     */
    public static boolean[] resolveRowProperties(Box b) {
        int num_children = b.getNumChildren();
        int num_spacelike = 0;
        int num_embellished = 0;
        boolean[] ret = new boolean[2];
        ret[0] = ret[1] = false;

        for (int i = 0; i < num_children; i++) {
            Box child = (Box) b.getChild(i);

            if ( child.isSpaceLike() ) {
                num_spacelike++;
            }

            if ( child.isEmbellishedOp() ) {
                num_embellished++;
            }
        }

        // An empty row gives ret[0] true and ret[1] false. A child can be counted as both
        // space-like and embellished.
        if (num_spacelike == num_children) {
            ret[0] = true;
        }
        
        /*
         * A row composed of one embellished operator node and otherwise
         * spacelike nodes is treated as a transparent node with the
         * property of its content child.
         */
        if ( num_spacelike == num_children - 1 && num_embellished == 1 ) {
            ret[1] = true;
        }
       
        return ret;
    }

    /**
     * Finds the "twin", i.e. the corresponding tree node, in two 
     * identical subtrees. A recursive approach is used to follow each 
     * branch of the Source tree.
     *
     * @param stree the source tree
     * @param ttree the target tree
     * @param bpointer the source tree node
     * @return the twin box object if found, otherwise null
     */
    public static Box findPeerInTree(Box stree, Box ttree, Box bpointer) {
        /*
         * If found return value
         */
        if ( bpointer == stree ) {
            // Matching is by identity, and the target is walked with the same child indices as the
            // source, so both trees must have the same shape.
            return ttree;
        }
        
        /*
         * Map a text node of the source tree to the target tree
         */      
        if ( bpointer instanceof TextNode ) {
            // Text nodes are matched by their index within stree.
            int index = stree.getTextNodeIndex(bpointer);
            if ( index >= 0 ) {
                return ttree.getTextNode(index);
            }            
        }
        
        /*
         * Keep looking in the Source tree
         */
        for(int i = 0; i < stree.getNumChildren(); i++) {
            /*
             * This will be the recursive approach to the search for the 
             * peer.
             */
            Box stmp = stree.getChild(i);

            Box ttmp;
            // A missing target child becomes null, and the source branch is still searched.
            try {
                     ttmp = ttree.getChild(i);
            } catch (NullPointerException e) {
                     ttmp = null;
            }

            Box tmp = findPeerInTree(stmp, ttmp, bpointer);
            
            /*
             * If the 'twin' is found return 
             */
            if ( tmp != null ) {
              return tmp;
            }
            
            /*
             * Otherwise keep searching
             */
        }
        
        /*
         * If the pointer is not found in this subtree return null
         */
        return null;
    }

    /**
     * Finds the nearest ancestor whose class name matches the given
     * node type (uses a recursive approach).
     *
     * @param b  the target position
     * @param nodeType the fully qualified class name of the ancestor
     */
    public static Box findAncestor(Box b, String nodeType) {
        Box parent = b.getParent();

        if ( parent != null ) {
            // get name  
            if ( parent.getClass().getName().equals(nodeType) ) {
                    return parent;
            } else {
                return findAncestor(parent, nodeType);
            }
        } else {
          return null;
        }
    }

    /**
     * Tests for peer in a data tree.  A recursive approach is used.
     *
     * @param rootnode the rootnode
     * @param child the child pointer
     * @return true if found in data tree, false otherwise
     */
    public static boolean hasChildInTree(Box rootnode, Box child) {
        boolean found;

        /*
         * If found return value
         */
        if ( rootnode == child ) {
            return true;
        }

        /*
         * If not found and the Data tree has children checking them
         */
        if ( rootnode.getNumChildren() > 0 ) {

            for(int i = 0; i < rootnode.getNumChildren(); i++) {

                found = hasChildInTree(rootnode.getChild(i), child);
                if ( found ) {
                    return true;
                }

            }
            
        }

        return false;
    }

    /**
     * Returns the char representation of the default line break
     * property (if any) of an operator. This should only be
     * consulted for operators that are, by default, line breakable
     * (e.g. * - + etc.). Invisible operators or others that are not
     * break-friendly should not be tried to resolve a line break
     * value.
     * @param b the operator to resolve
     * @return the default line breaking property, defined as a \n character
     */
    public static char getLinebreakChar(Box b) {
        char lbchar = (char) 0;
        
        if ( b instanceof MSpace ) {
            // The MSpace attribute value must match one of these names exactly. Unknown or empty
            // values leave 0, meaning no break character.
            String tmp = b.getAttributeByKey((short) 73);
            
            if ( tmp != null && tmp.length() > 0 ) {
                if ( tmp.equals("newline") ) {
                    lbchar = '\n';
                } else if ( tmp.equals("indentingnewline") ) {
                    lbchar = '\uf386';                
                } else if ( tmp.equals("nobreak") ) {
                    lbchar = '\u2060';                
                } else if ( tmp.equals("goodbreak") ) {
                    lbchar = '\uf388';                
                } else if ( tmp.equals("badbreak") ) {
                    lbchar = '\uf389';                
                }
            }
        } else if ( b instanceof MI || b instanceof MText ) {
            // For MI and MText the first character of the content is returned. An MO always gives
            // 0.
            lbchar = b.getUData().length() > 0 ? b.getUData().charAt(0) : ((char) 0);
        }

        return lbchar;
    }

    /**
     * Indicates whether a linebreaking character is a forced linebreak
     * @param b the leading box to resolve
     * @return true for linebreak characters, false otherwise
     */
    public static boolean isForcedLinebreak(Box b) {
        if ( b == null ) {
            return false;
        } else {
            char lbchar = getLinebreakChar(b);

            // Only newline and indentingnewline force a break, not nobreak, goodbreak or badbreak.
            // An MI or MText whose content starts with '\n' also counts.
            if ( lbchar == '\n' || lbchar == '\uf386' ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets all the content pointers (cpeer) to null.
     * @param b the box object to reset
     */
    public static void resetContentPeers(Box b) {
        b.cpeer = null;

        // Walks data children, not display children.
        for(int i=0; i < b.getNumChildren(); i++) {
            resetContentPeers(b.getChild(i));
        }
    }

    /**
     * Indicates whether this subtree contains templates
     *
     * @param  b box object
     * @return     true if the subtree contains a template, false otherwise
     */
    public static boolean hasTemplate(Box b) {

        boolean found;

        /*
         * If found return value
         */
        if ( b instanceof Template ) {
            return true;
        }

        /*
         * If not found and the Data tree has children checking them
         */

        for(int i = 0; i < b.getNumChildren(); i++) {
            found = hasTemplate(b.getChild(i));
            if ( found ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns on the highlighter for the given box
     *
     * @param b box to highlight
     */
    public static void highlightChildren(Box b) {
        Box tmp = null;

        // Walks display children and marks only descendants; b itself is left unchanged.
        for(int i = 0; i < b.getNumDisplayChildren(); i++) {
            tmp = b.getDisplayChild(i);
            tmp.setReverseVideo(true);
            highlightChildren(tmp);
        }
    }

   /**
     * Indicates whether a spacing value is a named space
     * @param value the attribute value
     * @return true for named space keys, false otherwise
     */
     public static boolean isNamedSpace( String value ) {
       // The match is exact and case-sensitive, and value must not be null.
       if ( value.equals("veryverythinmathspace") ||
            value.equals("verythinmathspace") ||
            value.equals("thinmathspace") ||
            value.equals("mediummathspace") ||
            value.equals("thickmathspace") ||
            value.equals("verythickmathspace") ||
            value.equals("veryverythickmathspace") ) {
          return true;
       }

       return false;
   }

   /**
    * Returns the advance width for the specified character, accounting
    * for combining characters.
    * @param data the mathematical operator
    * @param position offset from start of string
    */
   public static int getAdvance(ExtendedChar[] data, int position) {
      if ( position >= data.length || position < 0) {
         return 0;
      }

      // A mark at position 0 has no base, so it is measured like an ordinary character.
      if ( isCombining(data[position]) && position > 0 ) {
         // For a mark after its base, this returns the base's advance minus the mark's offset. The
         // base itself returned that offset, so base plus mark together advance exactly the base's
         // own advance and the mark adds no width. Example: base advance 500 and offset 150 give
         // 150 for the base and 350 for the mark.
         return data[position - 1].getAdvance() - getCombiningAdjustedAdvance(data, position);
      } else if ( position == data.length - 1 || !isCombining(data[position + 1]) ) {
         return data[position].getAdvance();
      } else {
         // A base followed by a mark advances only as far as the mark's offset, so the mark is
         // drawn from there.
         return getCombiningAdjustedAdvance(data, position + 1);
      }
   }

   /**
    * Returns the left side bearing (LSB) for the specified character. Overwrites
    * the ExtendedChar.getLSB method to include combining character support
    * @param data the ExtendedChar array in question
    * @param position offset from start of string
    */
   public static int getLSB(ExtendedChar[] data, int position) {
      /* If position contains a valid character */
      if ( position < data.length && position >= 0 ) {
         /* get its LSB and account for endpoints */
         int lsb = 0;

         if ( position == data.length - 1 || !isCombining(data[position + 1]) ) {
            lsb = data[position].getLSB();
            // The bearing is clamped to 0 only when no mark follows. With a following mark, the
            // base bearing is compared against the negated mark offset and is not clamped.
            if ( lsb < 0 ) {
               lsb = 0;
            }
         } else {
            int adjust = getCombiningAdjustedAdvance(data, position + 1) + data[position + 1].getAdvance();
            lsb = Math.max(data[position].getLSB(), -adjust);
         }

         return lsb;
      } else {
         return 0;
      }
   }

   /**
    * Returns the combined width of the location in question.
    * @param data the string in question
    * @param position offset from start of string
    */
    public static int getCombinedWidth(ExtendedChar[] data, int position) {
      if ( position >= data.length || position < 0) {
         return 0;
      }

      if ( isCombining(data[position]) && position > 0 ) {
         // tmp is the mark's offset from the base origin. The result spans the union of both
         // glyphs, from the leftmost ink start to the rightmost ink end.
         int tmp = getAdvance(data,position-1) + data[position].getAdvance();
         int LEP = Math.min(tmp, -data[position-1].getLSB());
         int REP = Math.max(tmp + data[position].getWidth(), data[position-1].getWidth() - data[position - 1].getLSB() + 0);
         return REP-LEP;
      } else if ( position == data.length - 1 ) {
           // Only the last character adds its right side bearing.
           return data[position].getWidth() + data[position].getRSB();
      } else {
         return data[position].getWidth();
      }
    }

   /**
    * For a single character, indicates whether it is a combining character or
    * not.
    * @param c the character in question
    */
    public static boolean isCombining(char c) {
      // These are the Unicode Combining Diacritical Marks block and the combining marks for
      // symbols range.
      if ( (c >= 0x0300 && c <= 0x036f) ||
           (c >= 0x20d0 && c <= 0x20f0) ) {
         return true;
      }

      return false;
    }
    
    /**
     * For a single character, indicates whether it is a combining character or
     * not.
     * @param echar the character in question
     */
    public static boolean isCombining(ExtendedChar echar) {
      if (echar == null) return false;

      return isCombining(echar.getChar());
    }
    
    /**
     * The literal returns are the C* constants: 1 CLEFTONRIGHT, 2 CLEFTONLEFT, 3 CRIGHTONRIGHT, 4
     * CRIGHTONLEFT, and 0 CCENTERED for everything else.
     */
    private static int getCombiningHAlign(char c) {
       switch (c) {
           case 0x0315:
           case 0x031a:
           case 0x031b: // horn
           case 0x0322:
           case 0x0341:
           case 0x0358:
               return 1;

           case 0x0321:
               return 3;

           case 0x0340:
               return 4;

           case 0x035c:
           case 0x035d:
           case 0x035e:
           case 0x035f:
           case 0x0360:
           case 0x0361:
           case 0x0362:
               return 2;
      }

      return 0;
    }
    
    /**
     * Returns the horizontal alignment of a combining character.
     * 
     * @return one of the C* alignment constants, or -1 for a null character.
     */
    public static int getCombiningHAlign(ExtendedChar echar) {
      if (echar == null) return -1;

      return getCombiningHAlign(echar.getChar());
    }
    
    private static int getCombiningVAlign(char c) {
        // The default 5 is CTOP. The first list gives 6 (CBOTTOM) and the second gives 0
        // (CCENTERED).
        int out = 5;
 
           if ((c >= 0x0316 && c <= 0x0319 ||
            c >= 0x031c && c <= 0x0333 ||
            c >= 0x0339 && c <= 0x033c ||
            c == 0x0345 ||
            c >= 0x0347 && c <= 0x0349 ||
            c == 0x034d || c == 0x034e ||
            c >= 0x0353 && c <= 0x0356 ||
            c == 0x0359 || c == 0x035a ||
            c == 0x035c || c == 0x035f ||
            c == 0x0362 ||
            c == 0x20e8 ||
            c >= 0x20ec && c <= 0x20ef)) {
            out = 6;
        } else if (c >= 0x0334 && c <= 0x0338
                || c == 0x034f
                || c == 0x20d2 || c == 0x20d3
                || c >= 0x20d8 && c <= 0x20da
                || c >= 0x20dd && c <= 0x20e0
                || c >= 0x20e2 && c <= 0x20e7
                || c == 0x20ea || c == 0x20eb
                ) {
            out = 0;
        }
        return out;
    }
    
    /**
     * Returns the vertical alignment of a combining character.
     * 
     * @return 0 if char is vertically centered, 6 if below, 5 if
     * above, and -1 for a null character.
     */
    public static int getCombiningVAlign(ExtendedChar echar) {
      if (echar == null) return -1;

      return getCombiningVAlign(echar.getChar());
    }

    
   /**
    * Calculates the adjusted starting point for elements beginning with
    * an italic, whether it is a repositioned combining character or not.
    */
    public static int getCombiningAdjustedAdvance(ExtendedChar[] data, int pos) {
      // Requires pos >= 1, because it reads the preceding base at pos - 1. The result is the
      // mark's horizontal offset from the base origin, minus the mark's own advance.
      int adjust = 0;

      /* Get the preceding advance point. */
      int basewidth = data[pos - 1].getWidth();

      /* If the preceding character is italic, account for the shift. */
      if (data[pos - 1].getFont().isItalic()) {
        /* Compensate for the italic slant of the base */
        basewidth = Math.round(basewidth - data[pos - 1].getHeight() * TANGLE);
        /* Account for the accent's height, though. */
        int tmp = 0;
        // tmp is the mark's vertical offset. It is the lower edge when the mark is wholly above
        // the baseline, the upper edge when wholly below, and the midpoint when it straddles the
        // baseline. Scaled by TANGLE, it follows the slant.
        if ( data[pos].getAscent() > 0 && data[pos].getDescent() < 0 ) {
          tmp = Math.min(data[pos].getAscent(), -data[pos].getDescent());
        } else if ( data[pos].getAscent() < 0 && data[pos].getDescent() > 0 ) {
          tmp = Math.max(data[pos].getAscent(), -data[pos].getDescent());
        } else {
          tmp = Math.round((data[pos].getAscent() - data[pos].getDescent())/2f);
        }
        adjust = adjust + Math.round (tmp * TANGLE);
      }

      int align = BoxUtilities.getCombiningHAlign(data[pos]);
      // CLEFTONLEFT has no case here, so such a mark gets only the italic shift and starts at the
      // base origin. Example for CCENTERED: base width 500 and mark width 200 give round(300 / 2)
      // = 150.
      switch (align) {
         case CCENTERED: adjust += Math.round((basewidth - data[pos].getWidth()) / 2f); break; 
             case CLEFTONRIGHT:
             adjust += basewidth;
            break;
         case CRIGHTONRIGHT:
            adjust += basewidth - data[pos].getWidth();
            break;
         case CRIGHTONLEFT:
            adjust -= data[pos].getWidth();
            break;
      }

      return adjust - data[pos].getAdvance();
    }

   /**
    * Calculates vertical position of a combining character based on custom
    * baseline addresses.
    */
    public static void adjustCombiningVPosition(ExtendedChar[] data, int i) {
      // Marks are moved only relative to the character before them, and data[i] is changed in
      // place.
      if ( i > 0 && BoxUtilities.isCombining(data[i]) ) {
          int desiredAscent;
          if (data[i].getChar() == 0x031b || /* Horn */
              data[i].getChar() == 0x20e7)  {
            // The horn and U+20E7 get their top set to the base's ascent, at least 1, instead of
            // being stacked above the base.
            desiredAscent = Math.max(1, (int) Math.floor(data[i - 1].getAscent() * 1.0f));
          } else if (data[i].getChar() == 0x0321 ||
                     data[i].getChar() == 0x0322)  {
              desiredAscent = -data[i - 1].getDescent(); // align with baseline
          } else {
              switch (BoxUtilities.getCombiningVAlign(data[i])) {
              case CCENTERED: //match ascent based on real heights
                  // Centers the mark on the base. Example: base ascent 700, base height 900 and
                  // mark height 100 give 700 + (100 - 900) / 2 = 300, so both centers sit at 250.
                  desiredAscent = Math.round(data[i - 1].getAscent() + ((data[i].getHeight() - data[i-1].getHeight()) / 2f));
                  break;
              case CBOTTOM:
                   // Puts the mark's top at least 5% of the base height below the base's bottom,
                   // and never above -1. Example: descent 200 and height 900 give -200 - 45 =
                   // -245.
                   desiredAscent = Math.min(-1, -data[i-1].getDescent() - (int) Math.ceil(0.05 * data[i-1].getHeight()));
                   break;
              case CTOP:
              default:
                  // The mark's bottom lands at the base ascent, but at least 1, so the mark sits
                  // on top of the base.
                  desiredAscent = (int) data[i].getHeight() + Math.max(1, (int) Math.floor(data[i - 1].getAscent() * 1.0f));
               break;
             }
          }

          // vadjust must read the old ascent before setAscent overwrites it. The descent is
          // derived from the height so the mark keeps its height.
          data[i].vadjust = desiredAscent - data[i].getAscent();
          data[i].setDescent(data[i].getHeight() - desiredAscent);
          data[i].setAscent(desiredAscent);
      } else if ( i == 0 && BoxUtilities.isCombining(data[i]) ) {
          CharInfo d = data[i].getCharInfo();
          // A leading mark has no base, so its advance is restored from origAW.
          d.aw = d.origAW;
      }
    }

    /**
     * Indicates whether this Box object contains a single character for an MI or
     * not. Useful for skipping optimizations on such types.
     * @param b the Box object
     * @param data the array of extended characters
     * @returns true if this object's data is represented by one character
     * only , false otherwise.
     */
     public static boolean isSingleCharVariable(Box b, ExtendedChar[] data) {
        if ( b instanceof MI && data != null ) {
            // A base followed by one combining mark still counts as a single character.
            if ( data.length == 1 ) {
                  return true;
            } else if ( data.length == 2 && isCombining(data[1]) ) {
                  return true;
            }
        }

        return false;
    }              

    /**
     * Indicates whether this string contains a number 
     * and one of the valid units.
     * @param value the attribute value
     * @return true if both are present, false otherwise
     */
    public static boolean isNumberWithUnit(String value) {
       float num = getNumberWithUnit(value);
       return !Float.isNaN(num);       
    }
    
    /**
     * Returns the number as a float value ( x float)
     * @param value the attribute value
     * @return return value as a number, or float.NaN if impossible
     */
    public static float getNumberWithUnit(String value) {
        // Trailing letters and '%' are taken as the unit after lowercasing and trimming. Examples:
        // "2EM" gives 2.0, "-0.5ex" gives -0.5, "0" gives 0, "3" gives NaN and "2q" gives NaN.
        String tvalue = value.toLowerCase().trim();
        int i = tvalue.length();
        
        while (i > 0 && 
               ((Character.isLetter(tvalue.charAt(i-1)) || tvalue.charAt(i-1) == '%')))
            {--i;}
        
        if (i == tvalue.length())
        {
            // no unit of measurement - check if it is 0
            float fvalue; 
            try {
               fvalue = Float.parseFloat(tvalue);
            } catch (NumberFormatException nfe) {
                // it is not even a valid number
                return Float.NaN;
            }
            
            // A unitless value is accepted only when it is zero.
            if (fvalue == 0)
                return fvalue;
            
            return Float.NaN;            
        }

        String units = tvalue.substring(i);

        if (isUnit(units))
        {
            try {
               float fvalue = Float.parseFloat(tvalue.substring(0,i));
               return fvalue;
            } catch (NumberFormatException nfe) {
               return Float.NaN;
            }
        }

        return Float.NaN;
    }

    /**
     * Indicates whether this string a valid number that could include a unit.
     * @param value the attribute value
     * @return true a valid number, false otherwise
     */
    public static boolean isNumberWithOptionalUnit(String value) {
        String tvalue = value.toLowerCase().trim();
        int i = tvalue.length();
        
        while (i > 0 && 
               ((Character.isLetter(tvalue.charAt(i-1)) || tvalue.charAt(i-1) == '%')))
            {--i;}
        
        // Unlike getNumberWithUnit, any unitless number is accepted here. An empty string gives
        // false.
        if (i == tvalue.length())
        {
            // no unit of measurement - check it is a plain number
            try {
               Float.parseFloat(tvalue);
               return true;
            } catch (NumberFormatException nfe) {
                // it is not even a valid number
                return false;
            }
            
        }

        String units = tvalue.substring(i);
        
        if (isUnit(units))
        {
            try {
               Float.parseFloat(tvalue.substring(0,i));
               return true;
            } catch (NumberFormatException nfe) {
               return false;
            }
        } 

        return false;
    }

    /**
     * Indicates whether this string contains a number 
     * only without a unit value.
     * @param value the attribute value
     * @return true if present, false otherwise
     */
    public static boolean isNumber(String value) {
        // Float.parseFloat also accepts forms such as "1e3", "NaN", "Infinity" and a trailing f or
        // d, so these count as numbers. A null value throws NullPointerException, because only
        // NumberFormatException is caught.
        try {
           Float.parseFloat(value);
           return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Indicates whether this string contains a whole number (int) 
     * value.
     * @param value the attribute value
     * @return true if present, false otherwise
     */
    public static boolean isInteger(String value) {
        // Values outside the int range give false.
        try {
           Integer.parseInt(value);
           return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Indicates whether this string contains a number, 
     * that has a decimal portion, without a unit value.
     * @param value the attribute value
     * @return true if present, false otherwise
     */
    public static boolean isDecimal(String value) {
        // Returns true for any string containing '.', whether or not it is a number.
        if ( value.indexOf('.') > -1 ) {
            return true;
        }

        return false;
    }

   /**
    * Transform loosely entered unit handling for MathML attributes
    * that may or may not have units specified. If a unit
    * is not specified an appropriate unit is added depending on 
    * what kind of unit the property should take.
    * @param list of numbers with or without units
    * @param attribute the MathML attribute that this list will be applied to
    * @return converted list - with sensible units added where necessary
    */
    public static String fixNumbersWithUnitList ( String list, short attribute ) {
       StringBuffer sb = new StringBuffer();
       StringTokenizer st = new StringTokenizer(list);
       String temp1 = null;
       String temp2 = null;
       boolean isH = false;
       boolean lookatnext = true;

       // The loop keeps running while a pushed-back token is pending, even after the tokenizer is
       // empty. This way a non-unit lookahead token is still processed.
       while ( !lookatnext || st.hasMoreTokens() ) {
          // isH flips on every token processed, whether it is a number or not, so defaults
          // alternate by token position. Example for an attribute whose unit letter is 'b': "1 2"
          // gives "1em 2ex", and "1 em 2" gives "1em 2ex".
          isH = !isH;

          temp1 = lookatnext ? st.nextToken() : temp2; // get the token from stream or use the old one

          if ( isNumber(temp1) ) {
             sb.append(temp1);

             if ( st.hasMoreTokens() ) {
                temp2 = st.nextToken();

                // A unit given as a separate token is joined to its number. Any other lookahead
                // token is pushed back for the next pass.
                if ( isUnit(temp2) ) {
                   sb.append(temp2 + " ");
                   lookatnext = true;
                } else {
                   lookatnext = false;
                   sb.append(getDefaultUnit(attribute,isH) + " ");
                }
             } else {
                lookatnext = true;
                sb.append(getDefaultUnit(attribute,isH) + " ");
             }

          } else {
             // default handling of non-number token
             sb.append(temp1 + " ");
             lookatnext = true;
          }
       }

       return sb.toString().trim();
    }

    /**
     * Indicates whether this string is a valid CSS unit
     * @param units the unit string
     * @return true if it is a valid unit, false otherwise
     */
    private static boolean isUnit(String units) {
        // The match is case-sensitive, so "EM" is a unit only if the caller lowercased it.
        if ( units.equals("em") ||
             units.equals("ex") ||
             units.equals("px") ||
             units.equals("in") ||
             units.equals("cm") ||
             units.equals("mm") ||
             units.equals("pt") ||
             units.equals("pc") ||
             units.equals("%")
           ) {
               return true;
        }

        return false;
     }

     /**
      * Indicates whether this number or number w/CSS unit string is relative to its parent's
      * properties.
      * @param value the attribute string to evaluate
      * @param key the attribute key
      * @return true if is relative, false otherwise
      */
     public static boolean isRelativeUnit(String value, short key) {
        int pos = 0;

        // The unit is everything from the first letter or '%' onward.
        while ( pos < value.length() && !Character.isLetter(value.charAt(pos)) && value.charAt(pos) != '%') {
           pos++;
        }

        String unit;
        if ( pos == value.length() ) {
           // " " marks a value with no unit. For keys 9, 10 and 24 such a bare number counts as
           // relative.
           unit = " ";
        } else {
           unit = value.substring(pos).toLowerCase();
        }

        if ( unit.equals(" ") && (key == 9 || key == 10 || key == 24) ) {
           return true;
        } else if ( unit.equals("%") || unit.equals("em") || unit.equals("ex") || unit.equals("px") ) {
           return true;
        } else {
           return false;
        }
     }

     /**
      * Returns the default unit for numbers without specified units
      *
      * @param attribute the attribute key
      * @param isH whether the value is horizontal
      * @return the default unit string, or empty if none applies
      */
     public static String getDefaultUnit(short attribute, boolean isH) {
         // Keys 9, 10 and 24 never get a default unit, matching the unitless case in
         // isRelativeUnit.
         if ( (attribute == 10) || (attribute == 9) || (attribute == 24) ) {
             return "";
         }

         // The key indexes ATTRIBUTE_UNITS directly, so it must lie within that array. The letters
         // map as 'h' to em, 'v' to ex, 'b' to em or ex by direction, and 'p' to pt; anything else
         // gives no unit.
         char unit = (char) AttributeConstants.ATTRIBUTE_UNITS[attribute];

         switch (unit) {
          case 'h':
               return "em"; 
          case 'v':
               return "ex";
          case 'b':
               return (isH ? "em" : "ex");
          case 'p':
               return "pt";
        }

        return "";
    }

    /**
     * Checks whether the value is a single Greek capital letter
     * @param value the attribute value
     * @return true if it is a Greek capital letter, false otherwise
     */
    public static boolean isGreekCapitalLetter(String value) {
        if ( value.length() == 1 ) {
            char c = value.charAt(0);

            // Covers the basic, accented and some archaic capitals, and skips code points that are
            // not capitals, such as unassigned U+03A2. Strings of more than one character give
            // false.
            if ( c == 0x0386 || (c >= 0x0388 && c <= 0x038a) ||
                 c == 0x038c || (c >= 0x038e && c <= 0x038f) ||
                 (c >= 0x0391 && c <= 0x03a1) ||
                 (c >= 0x03a3 && c <= 0x03ab) ||
                 (c >= 0x03d2 && c <= 0x03d4) ||
                 c == 0x03f4 || c == 0x03f7 || c == 0x03f9 || c == 0x03fa ) {
               return true;
            }
        }

        return false;
    }

    /**
     * Approves or disapproves of a cursor position.
     * @param b the box object
     * @return true if acceptable, false otherwise
     */
    public static boolean isValidInsertionPoint(Box b) {
        Box parent = b.getParent();

        // Exact class names are compared, so subclasses of MRow are not treated as MRow. b must
        // have a parent.
        if ( parent.getClass().getName().equals("welmefen.schema.MRow") == true ) {
            if ( b.getClass().getName().equals("welmefen.schema.MRow") == true 
                  && b.getNumChildren() > 0 ) {
               // Check for trailing postion on MRows
               EEquation eq = (EEquation) b.my_view;
               // A non-empty MRow inside an MRow is accepted only as the last child and only when
               // the cursor is not at its beginning. Its view must be an EEquation.
               if ( eq.getECursor().isAtBegin() == false && b.getBoxID() == (parent.getNumChildren() - 1) ) {
                   return true;               
               }
               return false;
            } 
            return true;
        } else if ( parent instanceof MTd ) {
           // In a table cell, a leading MAlignGroup, a non-empty MRow and an MEnclose are
           // rejected. Parents other than MRow and MTd reject every position.
           if ( b instanceof MAlignGroup && b.getBoxID() == 0) {
             return false;
           } else if ( b.getClass().getName().equals("welmefen.schema.MRow") == true && b.getNumChildren() > 0) {
             return false;
           } else if ( b instanceof MEnclose ) {
             return false;
           } else {
             return true;
           }
        } 

        return false;
    }

    /**
     * Approves or disapproves of the content of an MO character.
     * For contextual browsing, evaluates if the leaf is whitespace as well.
     * @param b an MO operator Box object
     * @return true if whitespace, false otherwise
     */
    public static boolean isWhiteSpace(Box b) {
        String c = b.getUData();

        // U+00A0 is listed because Character.isWhitespace excludes non-breaking spaces.
        if ( EquationUtilities.stringEqualsChar(c, '\u2009') || // thinspace
             EquationUtilities.stringEqualsChar(c, '\u00a0') || // nbsp
             EquationUtilities.stringEqualsChar(c, '\u2003') || // emsp
             EquationUtilities.stringEqualsChar(c, '\uef04') || // negativethinmathspace;
             EquationUtilities.stringEqualsChar(c, '\uef29') || // invisibletab
             EquationUtilities.stringEqualsChar(c, '\uef22') || // zerospace
             EquationUtilities.stringEqualsChar(c, '\uef23') || // zeroxspace
             EquationUtilities.stringEqualsChar(c, '\uef24') ) { // zeroyspace
            return true;
        } else { // e.g. <mtext> whitespace
           // Otherwise every character must be whitespace. An empty string counts as whitespace; a
           // string mixing spaces with U+00A0 does not.
           boolean bb = true;

           for(int i = 0; i < c.length(); i++) {
               bb &= Character.isWhitespace(c.charAt(i));
               if ( !bb ) {
                   break;
               }
           }

           return bb;
        }
    }

    /**
     * Approves or disapproves of the content of an MO character
     * @param b an MO operator Box object
     * @return true if invisible char, false otherwise
     */
    public static boolean isInvisibleCharacter(Box b) {
       String c = b.getUData();

       if ( EquationUtilities.stringEqualsChar(c, '\u2062') || // invisibletimes
            EquationUtilities.stringEqualsChar(c, '\u2061') ){ // applyfunction
          return true;
       }

       return false;
    }
    
    /**
     * Approves or disapproves of the content of an MO character
     * @param b an MO operator Box object
     * @return true if invisible times, false otherwise
     */
    public static boolean isInvisibleTimes(Box b) {
       // This accepts null, so callers may pass a missing neighbour; isInvisibleCharacter does
       // not.
       if (b == null) return false;

       String c = b.getUData();

       if ( EquationUtilities.stringEqualsChar(c, '\u2062')){ // invisibletimes
          return true;
       }

       return false;
    }

    /**
     * Approves or disapproves of the content of an MO character
     * @param b an MO operator Box object
     * @return true if applyFunction, false otherwise
     */
    public static boolean isApplyFunction(Box b) {
       if (b == null) return false;

       String c = b.getUData();

       if (EquationUtilities.stringEqualsChar(c, '\u2061')){ // applyfunction
          return true;
       }

       return false;
    }

    /**
     * Determines whether this operator represents a LargeOp parsing token
     * @param b the Box object
     * @return true for LargeOp token, false otherwise
     */
    public static boolean isLargeOperator(Box b) {
        // The embellishment is stripped first, so a scripted sum still counts. A null box gives
        // false, so neighbours passed to isConsequetiveLargeOpPenalty may be null.
        b = getCoreOperator(b);

       if ( b instanceof MO && ((MO) b).getOperatorProperty().isLargeOp() ) {
          return true;
       }

       return false;
    }

    /**
     * Set the array of auto function names; the array is sorted in place
     * @param list set of Name strings
     */
    public static void setAutoFunctionNameList (String[] list) {
        functionList = list;
        // The caller's array is sorted in place and kept by reference. Later changes to that array
        // affect lookups and can break the required order.
        Arrays.sort(functionList);
    }

    /** 
     * Returns whether the Name string should be rendered in upright style
     * @param name   the Name of the function to be rendered
     * @return boolean      true if there is in fact an upright style for the named function, false otherwise
     */
    public static boolean isAutoFunctionName (String name) {

        // Binary search over functionList, which must be sorted by String.compareTo. Matching is
        // exact and case-sensitive, so "Sin" is not found. An empty list gives false.
        int bottom = 0;
        int top = functionList.length;
        int middle = top / 2;
        int sgn;

        // binary search with bottom and top
        while ( bottom < top ) {
             // determine middle
             sgn = functionList[middle].compareTo(name);

             if ( sgn == 0) {
                 // found a match
                 return true;
             } else if ( sgn < 0 ) {
               // target is in upper half
              bottom = middle;
              middle = (top + bottom) / 2;
              // easy fix to prevent an infinite loop
              if ( middle == bottom ) {
                  // When the midpoint stops moving upward, bottom and middle both step one further
                  // so the range keeps shrinking.
                  middle++;
                  bottom++;
              }
            } else {
              // target is in lower half
             top = middle;
             middle = (top + bottom) / 2;
           }
        }

        return false;
    }

    /**
     * Indicates whether the data subtree contains any non-MathML leafs
     * @param b the subtree root
     * @return true if there are non-MathML constructs, false otherwise
     */
    public static boolean hasNonMathMLElementInTree(Box b) {
      if ( b == null ) {
          return false;
      }

      if ( b.getNumDisplayTextNodes() > 0 ) {
          return true;
      } else if ( b.getNumChildren() > 0 ) {
             boolean found = false;
             for (int i = 0; i < b.getNumChildren(); i++) {
                 found = hasNonMathMLElementInTree(b.getChild(i));

                 if ( found ) {
                     return true;
                 }
           }

           return false;
      }

      return false;
    }

    /**
     * Indicates whether the data subtree contains any text nodes selected
     * @param b the subtree root
     * @return true if the renderables within the subtree root are text nodes
     * and are selected, false otherwise
     */
     public static boolean hasNonMathMLElementSelected(Box b) {
       if ( b == null ) {
          return false;
       }

       if ( b instanceof TextNode ) {
          return true;
       } else if ( b.getNumDisplayTextNodes() == 0 ) {
          for (int i = 0; i < b.getNumChildren(); i++) {
             if ( b.getChild(i) instanceof TextNode ) {
                return true;
             }
          }
       }

       return false;
     }

     /**
      * Sets the default style mapping for the style label string
      * 
      * @param label the defined style label (e.g. TN)
      * @param spec the 3-element font spec object
      *
      */
     public static void setFontSpecByStyleLabel( String label, String[] spec ) {
         // Hashtable rejects null keys and values. Lookups trim the label but storing does not, so
         // a label stored with surrounding spaces is never found.
         styleLabelsTable.put(label, spec);
     }

     /**
      * Gets the default font style mapping for the style label string
      * 
      * @param label the defined style label (e.g. TN)
      * @return the 3-element font spec object, null if not found
      *
      */
     public static String[] getFontSpecByStyleLabel( String label ) {
         return styleLabelsTable.get(label.trim());
     }
     
     /**
      * Reinitializes all the data arrays right after loading a box
      * from XML.
      * @param b the Box object to reset. This should be a subtree root.
      */
     public static void resetUdata(Box b) {
         /* Make a temp. buffer variable to stuff the udata
            and adata fields. */
         String aaa = b.getAData();
         /* Set the two temp variables to empty. */
         b.setAData("");
         // While both fields are empty, the adata content exists only in aaa; addData then
         // rebuilds both fields from it.
         b.setUData("");
         /* Repopulate the adata and udata fields. */
         b.addData(aaa);
     }

     /**
      * Recursively propagates a reset through a subtree.
      * @param b the Box object to reset.
      */
     public static void resetAllUdata(Box b) {
         resetUdata(b);

         for(int i = 0; i < b.getNumChildren(); i++) {
             resetAllUdata(b.getChild(i));
        }
     }

     /**
      * Chooses a color that stays visible against red or blue
      * backgrounds and foregrounds: blue is used with red, and green
      * where red and blue meet.
      *
      * @param bg the background color that will be painted to screen
      * @param fg the foreground color that will be painted to the screen
      * @param defaultColor the default color to return if no overrides are needed
      */
     public static Color pickGoodColor(Color bg, Color fg, Color defaultColor) {
       if ( bg == null || fg == null ) {
         return defaultColor;
       }

       int bgr = bg.getRed(); // bg red 
       int fgr = fg.getRed(); // fg red
       int bgg = bg.getGreen(); // bg green
       int fgg = fg.getGreen(); // fg green
       int bgb = bg.getBlue(); // bg blue
       int fgb = fg.getBlue(); // fg blue

       boolean bgCloseToRed = false;
       boolean bgCloseToBlue = false;
       boolean fgCloseToRed = false;
       boolean fgCloseToBlue = false;

       // "Close to" means that one channel is above 200 and the other two are below 100. Examples:
       // a red background with black text gives blue, a red background with blue text gives green,
       // and two blues give defaultColor.
       if ( (bgr > 200) && (bgg < 100) && (bgb < 100) ) {
         bgCloseToRed = true;
       }

       if ( (fgr > 200) && (fgg < 100) && (fgb < 100) ) {
         fgCloseToRed = true;
       }

       if ( (bgb > 200) && (bgr < 100) && (bgg < 100) ) {
         bgCloseToBlue = true;
       }

       if ( (fgb > 200) && (fgr < 100) && (fgg < 100) ) {
         fgCloseToBlue = true;
       }

       if ( bgCloseToRed ) {
         if ( fgCloseToBlue ) {
           return Color.green;
         } else { 
           return Color.blue;
         }
       } else if ( fgCloseToRed ) {
         if ( bgCloseToBlue ) {
            return Color.green;
         } else { 
            return Color.blue;
         }
       }

       return defaultColor;
     }

   /**
    * Appends a debug string to the local file mf_debug.txt.
    * @param msg string to write to a file.
    */
   public static void debugLogToFile(String msg) {
      PrintWriter debugLogStream = null;

      try {
         // The path is relative, so the file lands in the process working directory. A failure to
         // open it is ignored.
         debugLogStream = new PrintWriter( new FileOutputStream("mf_debug.txt", true /* append */));
         debugLogStream.println(msg);
         debugLogStream.close();
      } catch ( FileNotFoundException e ) {
      }
   }

     /**
      * Convience method - feel free to extend for custom character getters
      * 
      * @param b the box to traverse
      */
     public static int getCharacterCount(Box b) {
         int num = 0;

         // MI and MN count their characters, and a visible MO counts 1 whatever its length.
         // Invisible operators and leaves of other types count 0.
         if ( b instanceof MN || b instanceof MI ) {
             num += b.getUData().length();
         } else if ( b instanceof MO && isInvisibleCharacter(b) == false ) {
             num ++;
         } else if ( b instanceof MSpace ) { 
            // special case for newlines
            if ( b.getAttributeByKey((short) 73).equals("newline") ) {
                num += 1;
            } else {
                num += b.getUData().length();
            }
         } else if ( b instanceof MFrac ) {
             num += processFractionCharacterCount(b);
         } else if ( b instanceof MRoot ) {
             num += processRootCharacterCount(b);
         } else if ( b instanceof MOver ) {
             num += processOverCharacterCount(b);
         } else if ( b.getNumChildren() > 0 ) {
            for(int i = 0; i < b.getNumChildren(); i++) {
                 num += getCharacterCount(b.getChild(i));
            }
         }

         return num;
     }

     /**
      * Convience method for measuring fractions
      *
      * @param b the fraction node to be measured
      */
     private static int processFractionCharacterCount(Box b) {
         int n1 = getCharacterCount(b.getChild(0));
         int n2 = getCharacterCount(b.getChild(1));

         // A fraction counts as its wider part, so x over yz gives 2.
         return Math.max(n1, n2);
     }

     /**
      * Convience method for measuring roots
      *
      * @param b the root node to be measured
      */
     private static int processRootCharacterCount(Box b) {
         int n1 = getCharacterCount(b.getChild(0));

         // Only the radicand in child 0 is counted, plus one for the radical sign.
         return n1 + 1;
     }

     /**
      * Convience method for measuring overs or unders
      *
      * @param b the over node to measure
      */
     private static int processOverCharacterCount(Box b) {
        Box base = b.getChild(0);

        Box over = null;

        // With three children, child 2 is the over part; the under part is never counted.
        if ( b.getNumChildren() == 2 ) {
            // Note: Under is not measured for now
            over = b.getChild(1);
        } else {
            // Note: Under is not measured for now
            over = b.getChild(2);
        }

        int n1 = getCharacterCount(base);
        int n2 = getCharacterCount(over);

        // walk down in the children and ascertain stretchiness - just for overs
        Box mrow = over;
        while ( mrow instanceof MRow && mrow.getNumChildren() == 1 ) {
            mrow = mrow.getChild(0);
        }

        if ( mrow instanceof MO ) {
            if ( ((MO) mrow).isHorizontalStretchyChar() ) {
                // A horizontally stretchy over operator spans the base, so it adds nothing.
                n2 = 0;
            }
        }

        return n1 + n2;
     }
     
     /**
      * Indicates whether this box is the root node.
      * @param b the candidate box
      * @return true if box is root node, false otherwise
      */
    public static boolean isRootNode(Box b){
        if (b == b.my_view.root)
            return true;
        return false;
    }

     /**
      * Indicates whether this box is the first character
      * on a drawn line.
      * @param b the candidate box
      * @return true if box is first char on drawn line, false otherwise
      */
     public static boolean isStartOfLine(Box b) {
        Equation eq = b.my_view;

        if (eq.breaks.size() > 0) {
            for(int i=0; i < eq.breaks.size(); i++ ) {
                // breaks holds Integer positions, which are compared with the box's absleft.
                if ( b.absleft == ((Integer) eq.breaks.elementAt(i)).intValue() ) {
                    return true;
                }
            }
        }

        return false;
     }

    /**
     * Placeholder for splitting multi-character tokens; currently does nothing.
     * @param b the Renderable object to do this to
     */
    public static void splitTokens (Box b) {
        if ((b instanceof MI) || (b instanceof MN)) { 
            if (b.getDataLength() > 1) {
            }
        } 
    }

    public static int convertPtToPxs(int pt) {
        int res = GraphicsUtilities.isHeadless() ? 72 : Toolkit.getDefaultToolkit().getScreenResolution();

        // Integer division truncates: 10 pt at 96 dpi is 960 / 72 = 13, not 13.33.
        return (pt * res / 72);
    }

    /**
     * Indicates whether a function call breaking
     * penalty should be indicated
     * @param node a Box object to evaluate
     * @return true if a breaking penalty is preferred, false otherwise
     */
    public static boolean shouldInferFunctionCallBefore(Box node) {
        if ( node instanceof MO && node.getUData().equals("(")) {
            // When "(" has no previous sibling, the sibling before the enclosing row is taken as
            // the candidate function.
            Box prevNode = (Box) node.getPreviousSibling(false);

            if ( prevNode == null ) {
                // check parent
                if ( node.getParent() == null ) return false;

                prevNode = (Box) node.getParent().getPreviousSibling(false);
            }
             
            if ( prevNode == null ) return false;

            prevNode = getEmbellishedNodeBase(prevNode);
    
            // Box must already be a sequence to inspect more than one token at a time
            if ( prevNode instanceof MI && prevNode.getUData().length() > 1) {
                return true;
            } else {
                node = (Box) node.getNextSibling(false);
    
                if ( node == null ) return false;
    
                // Otherwise the first MO after "(" decides. ")" means a call, as in "f ( x )"; any
                // other operator, as in "f ( x + y )", means none. No MO at all gives false.
                while ( node != null ) {
                    if ( node instanceof MO ) {
                        if ( node.getUData().equals(")") ) {
                            return true;
                        } else {
                            return false;
                        }
                    }
    
                    node = (Box) node.getNextSibling(false);
                }
            }
        }
    
          
        return false;
    }

    /**
     * Indicates whether a multi-character <mi> node is followed (optionally
     * after an <mspace/>) by a parenthesized <mrow>, or by an <mi> or
     * <mn> argument, so that a function call should be inferred.
     *
     * @param node the function name node to check
     * @return true if function call inference is warranted
     */
    public static boolean shouldInferFunctionCallAfter(Box node) {

      Box functionNode, argNode;
  
      functionNode = getEmbellishedNodeBase(node);
      argNode = (Box) node.getNextSibling(false);

      // One MSpace between the name and the argument is skipped.
      if ( argNode instanceof MSpace ) {
          argNode = (Box) argNode.getNextSibling(false);
      }

      if ( argNode == null ) {
         return false;
      }
  
      // Single-character names never infer a call.
      if (functionNode instanceof MI && functionNode.getUData().length() > 1) {
          // A parenthesized MRow needs at least two children, the first "(" and the last ")".
          if ( argNode instanceof MRow && argNode.getNumChildren() > 1 ) {
            Box firstNode = (Box) argNode.getChild(0);
            Box lastNode = (Box) argNode.getChild(argNode.getNumChildren() - 1);

            if ( firstNode instanceof MO && firstNode.getUData().equals("(") &&
                 lastNode instanceof MO && lastNode.getUData().equals(")") ) {
                 return true;
            }
          }

          // the argument is allowed to materialize as <mi> or <mn> content
          argNode = getEmbellishedNodeBase(argNode);
          if ( argNode instanceof MI || argNode instanceof MN ) {
              return true;
          }
      }
  
      return false;
    }
    
    /**
     * Annotates the function node, an optional following space and the
     * argument with non-breaking line break attributes.
     *
     * @param node the node to process
     * @param addAfter if true the node is the function and the argument follows,
     * otherwise the node is the argument and the function precedes it
     */
    public static void markAsFunctionCall(Box node, boolean addAfter) {
        Box functionNode, argNode;
        
        functionNode = addAfter ? node : (Box) node.getPreviousSibling(false); 
        argNode = addAfter ? (Box) node.getNextSibling(false) : node;
        
        // When there is no previous sibling, the function is taken from before the enclosing row,
        // and only if that node's base is an MI.
        if (functionNode == null && node.getParent() != null) {
            Box tempNode = (Box) node.getParent().getPreviousSibling(false);

            if ( tempNode != null && getEmbellishedNodeBase(tempNode) instanceof MI ) {
                functionNode = tempNode;
            }
        }
        
        if ( functionNode == null ) return;
        if ( argNode == null ) return;

        Box spaceNode = null;
        // Account for the space
        if ( argNode instanceof MSpace ) {
            spaceNode = argNode;
            argNode = (Box) argNode.getNextSibling(false);
        }
        
        // Account for surrounding parentheses
        if ( argNode instanceof MRow ) {
            // For an MRow argument the mark goes on its first child, such as the opening
            // parenthesis, not on the row itself.
            argNode = argNode.getChild(0);
        }
        
        if ( argNode == null ) return;
    
        // Finally make the tags
        functionNode = getEmbellishedNodeBase(functionNode);
        // The function base and the argument get "badbreak", and a space between them gets
        // "nobreak".
        functionNode.setInternalAttributeByKey((short) 73, "badbreak");

        if ( spaceNode != null )
            spaceNode.setInternalAttributeByKey((short) 73, "nobreak");

        argNode.setInternalAttributeByKey((short) 73, "badbreak");
    }

    /**
     * Consults OperatorDictionary and OperatorProperty 
     * @param op an MO representing an operator
     * @return the relative precedence of the operator as a number (lower == higher precedence)
     */
    public static int getOperatorPrecedence( MO op ) {
        String opChar = op.getUData();
        
        // The tests run in this order, so a fence that is also punctuation or relational gets 0.
        if ( op.getOperatorProperty().isLFence() || op.getOperatorProperty().isRFence() )
            return 0;
        else if (OperatorDictionary.isPunctuationOp(opChar))
            return 1;
        else if (OperatorDictionary.isRelationalOp(opChar))
            return 2;
        else if (opChar.equals("+")||
                 opChar.equals("-")||
                 EquationUtilities.stringEqualsChar(opChar, '\u2212'))
            return 3; // add-sub precedence
        else if (op.isBinary())
            return 4;
        else {
            if (opChar.length() == 1) {
                char c = opChar.charAt(0);
                // d, D, partial, sum, product and invisible times share 5; everything else gets 8.
                if (c == '\u2146' || // d
                    c == '\u2145' || // D
                    c == '\u2202' || // ∂
                    c == '\u2211' || // & sum;
                    c == '\u220f' || // & prod;
                    c == '\u2062' )  // & invisibletimes;
                    return 5;
            } 
        }

        return 8;
    }

    /**
     * Determines whether this row may qualify for an inferred delimiter before
     * applying to layout code
     * @param rowNode the row to inspect
     * @return true if inference is deemed truthful, false otherwise
     */
    public static boolean shouldInferDepth( Box rowNode ) {
        // Rows of up to two children never infer depth.
        if ( rowNode instanceof MRow && rowNode.getNumChildren() > 2 ) {
            boolean inferDepth = false;
            int numLFence = 0;
            int numRFence = 0;
            char firstChar = (char) 0;

            for (Box node = (Box) rowNode.getChild(0); node != null; node = (Box) node.getNextSibling(false)) {
                Box baseNode = getEmbellishedNodeBase(node);

                if ( baseNode instanceof MO && baseNode.getUData().length() == 1 ) {
                    OperatorProperty otp = ((MO) baseNode).getOperatorProperty();

                    char opChar = baseNode.getUData().charAt(0);

                    // firstChar records the first +, - or U+2212 in the row.
                    if ( (opChar == '+' || opChar == '-' || opChar == '\u2212' ) && firstChar == (char) 0  ) {
                        firstChar = opChar;
                    }
    
                    // Fences at the row's two ends are ignored, so a row fully wrapped in
                    // parentheses does not count as nesting.
                    if ( otp.isLFence() && !node.isFirstChild() ) {
                        numLFence++;
    
                    } else if ( otp.isRFence() && !node.isLastChild() ) {
    
                        // Depth is inferred once the inner closing fences balance the inner
                        // opening ones.
                        if ( numLFence > 0 && numLFence == ++numRFence ) {
                           // positively prove this HAS balanced fence!
                           inferDepth = true;   
                        }

                    } else if ( firstChar != opChar ) {
                           // Each later operator overwrites the decision. Mixing + and - clears
                           // it, a binary operator at either end clears it, and any other operator
                           // that differs from firstChar sets it. An operator equal to firstChar
                           // leaves it unchanged. Example: "a + b - c" gives false, and "a + b ×
                           // c" gives true.
                           if (( firstChar == '+' && opChar == '-') ||
                                      ( firstChar == '+' && opChar == '\u2212')  ||
                                      ( firstChar == '-' && opChar == '+')  ||
                                      ( firstChar == '\u2212' && opChar == '+') ) {
                                       inferDepth = false;
    
                           } else if ( otp.binaryop && node.isFirstChild() ) {
                                       inferDepth = false;
    
                           } else if ( otp.binaryop && node.isLastChild() ) {
                              inferDepth = false;
    
                           } else { // different ops
                              inferDepth = true;
                           }
    
                     }
    
    
                }
            }


            // Unbalanced inner fences clear the result whatever the operators said.
            if ( numLFence != numRFence ) {
              // there were unbalanced fences already
              inferDepth = false;
            }

            return inferDepth;
        }

        return false;
    }

    /**
     * Indicates whether this line break node is of the root level.
     */
    public static boolean isRootLevelLineBreak(Box lbNode) {
        Box rootNode = lbNode.my_view.root;

        // Only the chain of single children under the root is searched. The root itself and any
        // node below a box with several children give false.
        while( rootNode.getNumChildren() == 1 ) {
            rootNode = (Box) rootNode.getChild(0);
            if ( lbNode == rootNode ) return true;
        }

        return false;
    }

    /**
     * Examines the node for linebreaking characteristics and returns
     * a string representing the breaking state.
     *
     * @param b the candidate node to get the styling from
     * @returns the explicit line break style if set, otherwise "unset" for
     * unspecified characteristics, "before" for breaking before this node,
     * or "after" for breaking before the next node.
     */
    public static String getLineBreakStyle(Box b) {
      // Embellished handling code
      b = BoxUtilities.getEmbellishedNodeBase((Box) b);
      // An explicit value wins. The base is taken first, so a scripted operator uses its core's
      // style.
      String lbStyle = (String) b.getExplicitAttribute((short) 108);

      if ( lbStyle == null || lbStyle.length() == 0 ) {
          // Forced breaks always give "after".
          if ( BoxUtilities.isForcedLinebreak(b) ) {
              return "after";
          // internal sense is opposite to spacing sense for beforeafter
          } else if ( b.getAttributeByKey((short) 73).equals("newline") ) {
              if ( b instanceof MO ) {
                  return "before";
              } else {
                  return "after";
              }
          } else if ( b instanceof MO ) {
              char opchar = b.getUData().length() > 0 ? b.getUData().charAt(0) : (char) 0;

              // Closing fences, ',', ';', '!' and operators that PrimaryRuleSet reports as unary
              // postfix break after. Other operators break before, and non-operators without a
              // newline are "unset".
              if ( ((MO) b).getOperatorProperty().isRFence() ) {
                  return "after";
              } else if ( opchar == ',' || opchar == ';' || opchar == '!' ) {
                  return "after";
              } else {
                  if ( PrimaryRuleSet.isUnaryPostfixOp(b) ) {
                      return "after";
                  }

                  return "before";
              }
          }

          return "unset";
      } else {
          return lbStyle;
      }
    }
    
    /**
     * Indicates whether the break falls next to an invisible times operator.
     */
    public static boolean isInvisibleTimesBreak(String lbStyle, Box prevNode, Box nextNode) {
    
      // lbStyle must not be null. "before" checks the previous node and "after" checks the next
      // one.
      if ( lbStyle.equals("before") && isInvisibleTimes(prevNode) ) {
          return true;
      } else if ( lbStyle.equals("after") && isInvisibleTimes(nextNode) ) {
          return true;
      }
      
      return false;
    }

    /**
     * Indicates whether the break touches an apply function operator,
     * either at the current node or on the side given by the break style.
     */
    public static boolean isApplyFunctionPenalty(String lbStyle, Box prevNode, Box currentNode, Box nextNode) {
      if ( isApplyFunction(currentNode) ) {
          return true;
      } else if ( lbStyle.equals("before") && isApplyFunction(prevNode) ) {
          return true;
      } else if ( lbStyle.equals("after") && isApplyFunction(nextNode) ) {
          return true;
      }
      
      return false;
    }

    /**
     * Prefers open/close grouping over breaking like <pre>e \2061 ( x )</pre>
     */
    public static boolean isOpenClosePenalty(Box prevNode, Box nextNode) {
      // Penalizes a break just after an opening fence or just before a closing fence.
      if ( prevNode instanceof MO && ((MO) prevNode).getOperatorProperty().isLFence() ) {
         return true;
      } else if ( nextNode instanceof MO && ((MO) nextNode).getOperatorProperty().isRFence() ) {
         return true;
      }

      return false;
    }
    
    /**
     * Indicates whether two large operators (e.g. ∫ ∫) appear in sequence
     */
    public static boolean isConsequetiveLargeOpPenalty( Box prevNode, Box currentNode ) {
       if ( isLargeOperator(prevNode) && isLargeOperator(currentNode) ) {
          return true;
       }

       return false;
    }
    
    /**
     * Returns the size, in points, for a given eq desc size and depth
     *
     *
     * @param baseSize The base font size 
     * @param depth The font depth
     */
    public static int getFontSize(int baseSize, int depth)
    {
        // clamp depth to the range 0..2
        if (depth > 2) depth = 2;
        // Depth is clamped, so nesting deeper than 2 stops shrinking.
        if (depth < 0) depth = 0;
        
        double ratio;
        if ( baseSize >= 24 ) {
            ratio = 0.68;
        } else if ( baseSize >= 16 ) {
            ratio = 0.71;
        } else if ( baseSize >= 11 ) {
            ratio = 0.85;
        } else {
            ratio = 0.92;
        }

        // The result truncates. Base 12 gives 10 at depth 1 (10.2) and 8 at depth 2 (8.67); base
        // 24 gives 11 at depth 2.
        return (int) (baseSize * Math.pow(ratio, depth));
    }
    
    /*
     * Indicates whether the core token of the base is italic
     */
    public static boolean isBaseItalic( Box base )
    {
        base = getCoreBase(base);

        // Only token elements can be italic; any other core gives false.
        if ( !(base instanceof MI) &&
             !(base instanceof MO) &&
             !(base instanceof MN)) {
            return false;
        }
        
        return base.isItalic();
    }

    /**
     * The right side bearing of the last glyph of the base's right-most child
     */
    public static int getBaseRSB( Box base ) 
    {
       int dataLength;

       base = getCoreBase(base);
       Box core = base.getBoxObjectOfRightMostChild();

       if ( (dataLength = core.getDataLength()) > 0 ) {
          ExtendedChar lastChar = core.getData(dataLength - 1);
            // A missing last glyph gives 0.
            return lastChar != null ? lastChar.getRSB() : 0;
        }

        return 0;
    }
    
    /**
     * Outwards from base
     */
    private static Box getCoreBase( Box base ) {
        // Unlike getCoreOperator, this uses the preLayout rules. Transparent containers are
        // entered only when they have one child, and always through child 0.
        Box core = base;
        
        while( checkBase(core, true) ) {
            if ( core instanceof MAction ) {
                core = (Box)((MAction) core).getActiveChild();
            } else {
                core = core.getChild(0);
            }
        }
        
        return core;
    }
}
