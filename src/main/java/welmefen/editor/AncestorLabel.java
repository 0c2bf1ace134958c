package welmefen.editor;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;

import welmefen.app.StyleEditorPanel;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MEnclose;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MRoot;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MSubsup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MTr;
import welmefen.schema.MUnderover;
import welmefen.schema.TextNode;
import welmefen.util.EquationUtilities;

/** This class displays MathML ancestry and all other MathML ancestor labels
 * to be used as interactive cursor selection.
*/
public class AncestorLabel extends JComponent
                           implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 1L;

    private StyleEditorPanel editorPanel;

    private FontMetrics fm;

    /**
     * The five arrays below are parallel and indexed by the same slot. Slot 0 is the box passed to
     * setAncestry, slot 1 its parent, and so on.
     */
    private final int max_anscestors=5;
    private Box ancestor[]=new Box[max_anscestors];  //keeps track of the box ancestors
    private String label[]=new String[max_anscestors];//label of each MathML ancestor
    private int start[]=new int[max_anscestors]; //start coord of each ancestor's label
    private int end[]  =new int[max_anscestors]; //end coord of each ancestor's label
    private String leftDots=null,rightDots=null; //stores the trailing "..." if needed
    /**
     * Stack of boxes hidden by clicking the left "...". Each click pushes the closest shown box,
     * and the right "..." pops it back.
     */
    private Vector<Box> rightEnd=new Vector<Box>();  //used to keep track of which ancestor to show at right "..."

    private Color color[]=new Color[max_anscestors];
    private Color hilight=Color.red;

    private static Color invisibleCharColor = new Color(57, 97, 223);

    /**
     * Order must match the indices returned by isInvisibleChar.
     */
    private static String[] invisibleCharMsg = {"Apply Function",  //U+2061
                                                "Invisible Times",  //U+2062
                                                "Negative Thin Space",  //U+EF22
                                                "Thin Space"};  //U+2009

    private long lastClickTime = 0;
    private boolean isLinux = false;
    private static final int MAXIMUM_WIDTH = 400;

    /** AncestorLabel constructor, it is the GUI panel for showing ancestors
     *  of the Equation Tree elements of MathML. */
    public AncestorLabel(StyleEditorPanel ep) {
        editorPanel = ep;

        if (SystemInfo.OS_NAME.startsWith("linux")) {
            isLinux = true;
        }

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /** Sets highlight color for current selected ancestor. */
    public void setHighlight(Color c) {
        hilight = c;
    }

    /** Lets box b's ancestors to save in array ancestor[],
     * and update label, color to correspond to the MathML it contains. */
    public void setAncestry(Box b) {
        int count=0;
        // b must be non-null, since its parent is read before the loop.
        Box par=b.getParent();
        int idx;

        // Cleared first so a message shows only if a new ancestor is an invisible character. If
        // several are, the last one found wins.
        editorPanel.showStatusline("");

        while(count<max_anscestors && b!=null) {
            ancestor[count]=b;
            label[count]="<"+b.makeTag()+">";  //for now use same label as Tree
            if ((idx = isInvisibleChar(b)) >= 0) {
                color[count] = invisibleCharColor;
                editorPanel.showStatusline(Messages.getString("Cursor on invisible character:") + invisibleCharMsg[idx]);
            }
            else
                color[count]=getForeground();

            count++;
            b=par;
            if(b!=null)
                par=b.getParent();
        }
        // Drawing and hit-testing stop at the first null slot, so stale boxes from a deeper
        // previous ancestry would otherwise still be shown. Labels and colors in those slots are
        // left as they were.
        if(count<max_anscestors)
            for(int i=count;i<max_anscestors;i++)
                ancestor[i]=null;  //make sure each part is initially null

        repaint();
    }

    private int isInvisibleChar(Box b) {
        int rval = -1;
        // Only type 2 boxes holding exactly one character qualify. Returns an index into
        // invisibleCharMsg, or -1.
        if (b.type == 2 && b.getDataLength() == 1) {
            char c = b.getUData().charAt(0);
            switch (c) {
            case '\u2061':
                rval = 0;
                break; // APPLY_FUNCTION
            case '\u2062':
                rval = 1;
                break; // INVISIBLE_TIMES
            case '\uef22':
                rval = 2;
                break; // NEGATIVE_THIN_SPACE
            case '\u2009':
                rval = 3;
                break; // THIN_SPACE
            }
        }
        return rval;
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        // Fixed size. getMinimumSize returns the same value.
        return new Dimension(MAXIMUM_WIDTH,25);
    }

    /** Displays the MathML ancestry of the region in which the cursor is been set.
     * Note that index 0 of ancestor is the closest ancestor parent
     * and index 1 is the grandparent and so on.
     */
    protected void paintComponent(Graphics g) {
        // Works on a copy so font and color changes do not leak to the caller's Graphics. The copy
        // is disposed at the end.
        Graphics2D g2=(Graphics2D)g.create();
        g2.setFont(getFont());

        // Measured once from the font in effect at the first paint, and reused afterwards, also by
        // mouseClicked.
        if(fm==null)
            fm=getFontMetrics(getFont());

        int topPadding=2;
        if (SystemInfo.OS_NAME.startsWith("sun") ||
                SystemInfo.OS_NAME.startsWith("mac")) topPadding=6;
        int leftPadding=5;
        int leftOffSet=leftPadding+fm.stringWidth(
                            Messages.getString("MathML ancestry"))+6;
        int height=fm.getHeight();
        int sepWidth=fm.stringWidth(" : ");  //width of separator

        // Labels are laid out right to left, with slot 0 rightmost. The first pass finds the right
        // edge and the second walks back. Example: leftOffSet 100, label widths 40 and 30,
        // separator 10 gives rightEdge 190. Slot 0 spans 150 to 190 and slot 1 spans 110 to 140.
        int rightEdge=leftOffSet;
        int count=0;

        //calculate start and end points required for drawing ancestry labels
        //p.e., end1   end2         end3
        //     Mfrac : number : mathml ...
        //   start1  start2    start3
        while(count<max_anscestors && ancestor[count]!=null) {
            // With all five slots filled, the farthest label reserves room for the left "..."
            // instead of a separator.
            if(count==max_anscestors-1)  //makes room for "..." if needed
                rightEdge+=fm.stringWidth(label[count])+ fm.stringWidth("... ");
            else
                rightEdge+=fm.stringWidth(label[count])+sepWidth;
            count++;
        }

        count=0;
        while(count<max_anscestors && ancestor[count]!=null) {
            end[count]=rightEdge;
            start[count]=rightEdge-fm.stringWidth(label[count]);
            rightEdge=start[count]-sepWidth;
            count++;
        }

        g2.setColor(getBackground());
        g2.fillRect(0,0,getBounds().width,getBounds().height);

        g2.setColor(Color.black);
        g2.drawString(Messages.getString("MathML ancestry"),leftPadding,height+topPadding);

        //display the MathML ancestry one at a time
        count=0;
        while(count<max_anscestors && ancestor[count]!=null) {
            g2.setColor(color[count]);
            g2.drawString(label[count],start[count],height+topPadding);

            //now draw the separators ":"
            g2.setColor(getForeground());
            // The separator goes between the farther label count+1 and label count.
            if(count<max_anscestors-1 && ancestor[count+1]!=null)
                g2.drawString(" : ",end[count+1],height+topPadding);
            count++;
        }

        //check to see if need to display "..." to the left
        if(count==max_anscestors&&ancestor[max_anscestors-1].getParent()!=null) {
            leftDots="... ";
            g2.setColor(getForeground());
            g2.drawString(leftDots,start[max_anscestors-1]-fm.stringWidth(leftDots),height+topPadding);
        }
        else
            leftDots=null;

        //check to see if need to display "..." to the right
        if(rightEnd.size()!=0) {
            rightDots=" ...";
            g2.setColor(getForeground());
            g2.drawString(rightDots,end[0],height+topPadding);
        }
        else
            rightDots=null;

        g2.dispose();
    }

    public void mousePressed(MouseEvent evt) {}

    public void mouseReleased(MouseEvent evt) {}

    public void mouseEntered(MouseEvent evt) {
        editorPanel.setPromptString(Messages.getString("MathML Ancestry: click to highlight parts of equation."));
    }

    public void mouseExited(MouseEvent evt) {
        // All slots return to the foreground color, including the color set for invisible
        // characters.
        for(int i=0;i<max_anscestors;i++)
            color[i]=getForeground();  //change back to foreground color

        editorPanel.setPromptString("");
        repaint();
    }

    /** Mouse click action on the Ancestry panel. */
    public void mouseClicked(MouseEvent evt) {
        Box a;
        int count=0;

        // Clicking the left dots shifts the view one level up. Bounds are strict, so a click
        // exactly on an edge does nothing.
        if(leftDots!=null&&evt.getX()>start[max_anscestors-1]-fm.stringWidth(leftDots)&&evt.getX()<start[max_anscestors-1]){
            rightEnd.addElement(ancestor[0]);
            setAncestry(ancestor[1]);
        }
        else if(rightDots!=null&&evt.getX()>end[0]&&evt.getX()<end[0]+fm.stringWidth(rightDots)) {
            Box b=rightEnd.lastElement();
            rightEnd.removeElementAt(rightEnd.size()-1);
            setAncestry(b);
        }
        else {   //check to see if coordinate is part of parent labels, and highlight it

            boolean processMouseDoubleClickFlag = false;
            while(count<max_anscestors&&ancestor[count]!=null) {
                if(evt.getX()>start[count]&&evt.getX()<end[count]) {

                    // On Linux a second click within 400 ms of the reference click also counts as
                    // a double click. The reference time is reset only by a click more than 400 ms
                    // after it.
                    if (isLinux) {
                        if (evt.getWhen() - lastClickTime > 400) {
                            lastClickTime = evt.getWhen();
                        } else {
                            processMouseDoubleClickFlag = true;
                        }
                    }
                    // Normal mode is restored before highlighting, for both single and double
                    // clicks.
                    editorPanel.returnToNormalMode();

                    // A double click also issues a command chosen by the element's type. Text
                    // nodes get none. Unlike a single click, it does not call updateMenu.
                    if(evt.getClickCount()>1 || processMouseDoubleClickFlag)  {
                        if(EquationUtilities.isEquationSelectable(editorPanel.getMathMLDocument())){
                            editorPanel.highlight(ancestor[count]);
                            editorPanel.repaintEquation();

                            editorPanel.updateProperties();
                            editorPanel.updateStyleToolbar();
                        }

                        a=ancestor[count];
                        if(a instanceof MI||a instanceof MN)
                            editorPanel.processCommandID(152);
                        else if (a instanceof MEnclose) {
                            editorPanel.processCommandID(164);
                        }
                        else if (a instanceof MO) {
                            editorPanel.processCommandID(153);
                        }
                        else if(a instanceof MAction)
                            editorPanel.processCommandID(156);
                        else if(a instanceof MTable||a instanceof MTr||a instanceof MTd)
                            editorPanel.processCommandID(154);
                        else if(a instanceof MUnderover||a instanceof MFrac||a instanceof MStyle
                                    ||a instanceof MSubsup||a instanceof MRoot)
                            editorPanel.processCommandID(155);
                        else if(a instanceof MSpace)
                            editorPanel.processCommandID(161);
                        else if (!(a instanceof TextNode)) // text nodes get no command
                            editorPanel.processCommandID(162);
                    }
                    else  {
                        if(EquationUtilities.isEquationSelectable(editorPanel.getMathMLDocument())){
                            editorPanel.highlight(ancestor[count]);
                            editorPanel.repaintEquation();
                            editorPanel.updateProperties();
                            editorPanel.updateMenu();
                            editorPanel.updateStyleToolbar();
                        }
                    }

                    // Labels do not overlap, so the first hit is the only one.
                    return;
                }
                count++;
            }
        }
    }

    public void mouseDragged(MouseEvent evt) {}

    /**
     * Repaints only when some color actually changed, not on every mouse move.
     */
    public void mouseMoved(MouseEvent evt) {
        Color fg = getForeground();
        boolean needsRepaint = false;

        for(int count=0;count<max_anscestors&&ancestor[count]!=null;count++) {
            if(evt.getX()>start[count]&&evt.getX()<end[count]) {
                if(color[count]!=hilight) {
                    color[count]=hilight;
                        needsRepaint = true;
                }
            }
            else {
                if(color[count]!=fg) {
                    color[count]=fg;
                    needsRepaint = true;
                }
            }
        }

        if (needsRepaint) repaint();
    }

    /** This is used to highlight the MathML ancestor <mi>,<mtable>...
        of the current box. */
    public void highlightAncestor(Box b) {
        // Matching is by reference. Every other slot is reset to the foreground color.
        for(int i=0;i<max_anscestors;i++) {
            if(ancestor[i]==b)
                color[i]=hilight;
            else
                color[i]=getForeground();
        }
        repaint();
    }

    /**
     * The right dots disappear at the next paint.
     */
    public void clearRightDots() {
        rightEnd.removeAllElements();
    }
}
