package welmefen.editor;

import java.util.ArrayList;
import java.util.List;

import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MS;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MTr;
import welmefen.schema.MUnder;

/**
 * Class for storing information about a box's selection state. This class
 * was designed to quickly classify the kinds of elements contained within a
 * selection.
 * 
 */
public class SelectionAttributes implements Cloneable
{
    /** All of the MI, MN and MS items in the current selection. */
    private ArrayList<Box> textElements = new ArrayList<Box>();

    /** All of the MO items in the current selection. */
    private ArrayList<Box> opElements = new ArrayList<Box>();

    /** All of the MStyle items in the current selection. */
    private ArrayList<Box> rowElements = new ArrayList<Box>();

    /** All of the MFrac items in the current selection. */
    private ArrayList<Box> fracElements = new ArrayList<Box>();

    /** All of the MUnder and MUnderover items in the current selection. */
    private ArrayList<Box> underElements = new ArrayList<Box>();

    /** All of the MOver and MUnderover items in the current selection. */
    private ArrayList<Box> overElements = new ArrayList<Box>();

    /** All of the MTable items in the current selection. */
    private ArrayList<Box> matrixElements = new ArrayList<Box>();

    /** All of the MTr and MTd items in the current selection. */
    private ArrayList<Box> mtrElements = new ArrayList<Box>();

    /** All of the MAction items in the current selection. */
    private ArrayList<Box> actionElements = new ArrayList<Box>();

    /**
     * Does the current selection contain any reverse video items?
     */
    public boolean hasSelection = false;

    /**
     * Does the current selection contain any MStyle items?
     */
    public boolean hasRow = false;

    /**
     * Does the current selection contain any MO items?
     */
    public boolean hasOp = false;

    /**
     * Does the current selection contain any MI, MN or MS items?
     */
    public boolean hasText = false;

    /**
     * Does the current selection contain any MFrac items?
     */
    public boolean hasFrac = false;

    /**
     * Does the current selection contain any MUnder or MUnderover items?
     */
    public boolean hasUnder = false;

    /**
     * Does the current selection contain any MOver or MUnderover items?
     */
    public boolean hasOver = false;

    /**
     * Does the current selection contain any MTable items?
     */
    public boolean hasMatrix = false;

    /**
     * Does the current selection contain any MTr or MTd items?
     */
    public boolean hasMTr = false;

    /**
     * Does the current selection contain any MAction items?
     */
    public boolean hasAction = false;

    /** Is there only one top? */
    private boolean isAlone;

    /** Is there only one top at its level? */
    private boolean singleTop;

    /**
     * Is the whole expression in the current selection?
     */
    private boolean selectedWhole;

    /**
     * The topmost box of the current selection.
     */
    public Box top;

    /**
     * The closest ancestor action container
     */
    public Box actionContainer = null;

    /**
     * Scans and sets the flags and elements for the current selection.
     * 
     * @param b
     *            the top box to scan
     */
    public void scan(Box b)
    {
        hasSelection = false;
        hasRow = false;
        hasOp = false;
        hasText = false;
        hasFrac = false;
        hasUnder = false;
        hasOver = false;
        hasMatrix = false;
        hasMTr = false;
        hasAction = false;
        selectedWhole = false;
        // This also clears actionContainer, which scan does not recompute; only setBox looks it up
        // again.
        reset();
        top = null;
        isAlone = true;
        recursive_scan(b);

        if (!isAlone)
            top = null;
        else if (top != null && top.getClass().getName().equals("welmefen.schema.Box"))
        {
            if (top.getNumChildren() == 1)
            {
                selectedWhole = true;
                top = top.getChild(0);
            }
            else
                top = null;
        }
    }

    /**
     * Sets the current <code>SelectionAttribute</code> to the Box supplied.
     * This method resets the flags, calls determineTypes() on the box
     * supplied and looks up its action container.
     * 
     * @param b
     *            the box to use
     */
    public void setBox(Box b)
    {
        // setBox does not touch selectedWhole or singleTop, which keep the values from the last
        // scan.
        hasSelection = false;
        hasRow = false;
        hasOp = false;
        hasText = false;
        hasFrac = false;
        hasUnder = false;
        hasOver = false;
        hasMatrix = false;
        hasMTr = false;
        hasAction = false;
        reset();
        // top is taken as given, without a reverse-video check, so hasSelection stays false here.
        top = b;
        determineTypes(b);
        findActionContainer(b);
    }

    /**
     * Recursively descends a box and determines if it has a particular
     * attribute. If so, the proper flag is set. It is important to note that
     * the flags are only set to true here; non-reverse video elements
     * encountered are ignored.
     * 
     * @param b
     *            the element to scan
     */
    private void recursive_scan(Box b)
    {
        // The first reverse-video box in pre-order becomes top. Recursion continues below selected
        // boxes, so selected descendants are classified too.
        if (b.isReverseVideo())
        {
            hasSelection = true;
            if (top == null)
            {
                top = b;
                singleTop = true; // also only one at this level
            }
            else if (b.getParent() == top.getParent())
                singleTop = false; // same level as existing top

            determineTypes(b);
        }
        for (int i = 0; i < b.children.size(); i++)
        {
            recursive_scan(b.getChild(i));
        }
    }

    /**
     * Determines the type of a <code>Box</code> and sets the corresponding
     * flags. This method does not recurse through a <code>Box</code>
     * Hierarchy.
     * 
     * @param b
     *            the <code>Box</code> to examine
     */
    public void determineTypes(Box b)
    {
        // These checks are independent, not else-if, so one box can be added to several lists.
        if (b instanceof MStyle)
        {
            hasRow = true;
            rowElements.add(b);
        }

        if (b instanceof MI || b instanceof MN || b instanceof MS)
        {
            textElements.add(b);
            hasText = true;
        }

        // MUnderover is matched by its exact class name and is added to both the under and over
        // lists.
        if (b instanceof MUnder || b.getClass().getName().equals("welmefen.schema.MUnderover"))
        {
            hasUnder = true;
            underElements.add(b);
        }

        if (b instanceof MOver || b.getClass().getName().equals("welmefen.schema.MUnderover"))
        {
            hasOver = true;
            overElements.add(b);
        }

        if (b instanceof MO)
        {
            hasOp = true;
            opElements.add(b);
        }

        if (b instanceof MFrac)
        {
            hasFrac = true;
            fracElements.add(b);
        }

        if (b instanceof MTable)
        {
            hasMatrix = true;
            matrixElements.add(b);
        }

        if (b instanceof MTr || b instanceof MTd)
        {
            hasMTr = true;
            mtrElements.add(b);
        }

        if (b instanceof MAction)
        {
            hasAction = true;
            actionElements.add(b);
        }
    }

    /**
     * Gets the results of the current scan as a <code>String</code>.
     * 
     * @return the current results
     */
    @Override
    public String toString()
    {
        return " hasSelection =" + hasSelection + " hasRow=" + hasRow + " hasOp=" + hasOp + " hasText=" + hasText
                + " hasFrac=" + hasFrac + " hasUnder=" + hasUnder + " hasOver=" + hasOver + " hasMatrix=" + hasMatrix
                + " hasAction=" + hasAction + " top=" + top + "\n";
    }

    /**
     * Gets the MI, MN and MS elements that were determined to be in the last
     * selection scan.
     * 
     * @return the list of MI, MN and MS elements
     */
    public List<Box> getText()
    {
        // The live internal list is returned; the next scan, setBox or reset clears it.
        return textElements;
    }

    /**
     * Gets the MO elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MO elements
     */
    public List<Box> getOp()
    {
        return opElements;
    }

    /**
     * Gets the {@link welmefen.schema.MI}, {@link welmefen.schema.MN},
     * {@link welmefen.schema.MS} and {@link welmefen.schema.MO} elements that were
     * determined to be in the last selection scan.
     */
    public List<Box>[] getTokens()
    {
        // Index 0 holds the text elements and index 1 the operator elements, both live lists. The
        // generic array creation is unchecked.
        List<Box>[] out = new List[] { textElements, opElements };
        return out;
    }

    /**
     * Gets the MStyle elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MStyle elements
     */
    public List<Box> getRow()
    {
        return rowElements;
    }

    /**
     * Gets the MFrac elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MFrac elements
     */
    public List<Box> getFrac()
    {
        return fracElements;
    }

    /**
     * Gets the MUnder elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MUnder elements
     */
    public List<Box> getUnder()
    {
        return underElements;
    }

    public List<Box> getOver()
    {
        return overElements;
    }

    /**
     * Gets the MTable elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MTable elements
     */
    public List<Box> getMatrix()
    {
        return matrixElements;
    }

    /**
     * Gets the MTr elements that were determined to be in the last selection
     * scan.
     * 
     * @return the list of MTr elements
     */
    public List<Box> getMTr()
    {
        return mtrElements;
    }

    /**
     * Gets the MAction elements that were determined to be in the last
     * selection scan.
     * 
     * @return the list of MAction elements
     */
    public List<Box> getAction()
    {
        return actionElements;
    }

    /**
     * Adds a box to the MStyle elements.
     * 
     * @param b
     *            the box to add
     */
    public void addRow(Box b)
    {
        // This does not set hasRow.
        rowElements.add(b);
    }

    /**
     * Clears out the element lists and the action container.
     */
    public void reset()
    {
        textElements.clear();
        opElements.clear();
        rowElements.clear();
        fracElements.clear();
        underElements.clear();
        overElements.clear();
        matrixElements.clear();
        mtrElements.clear();
        actionElements.clear();
        actionContainer = null;
    }

    /**
     * Is the closest MTable ancestor of the box one of the selected tables?
     */
    public boolean hasTableAncestor(Box b)
    {
        Box ancestor = b;
        // The box itself is checked first, then its ancestors; the nearest MTable is compared by
        // identity against the selected tables.
        while (!(ancestor instanceof MTable) && ancestor != null)
            ancestor = ancestor.getParent();
        if (ancestor == null)
            return false;
        for (Box matrix : getMatrix())
            if (ancestor == matrix)
                return true;
        return false;
    }

    /**
     * The box itself is not checked. The first MAction found going up, the closest one, is kept
     * even though the walk continues to the root. If none is found, actionContainer is left
     * unchanged.
     */
    public void findActionContainer(Box b)
    {
        boolean inActionBox = false;
        while (b.getParent() != null)
        {
            b = b.getParent();
            if (b instanceof MAction)
            {
                if (!inActionBox)
                    actionContainer = b;
                inActionBox = true;
            }
        }
    }

    /**
     * Return the number of tokens in the current selection: textElements and
     * opElements.
     */
    public int getNumTokens()
    {
        return (textElements.size() + opElements.size());
    }

    /**
     * Is there only one top at this level?
     */
    public boolean hasSingleTop()
    {
        return singleTop;
    }

    /**
     * Is the whole expression selected?
     */
    public boolean isWholeSelected()
    {
        return selectedWhole;
    }

    /** Return a copy of this object. */
    public SelectionAttributes getCopy()
    {
        SelectionAttributes copy = null;
        try
        {
            // Object.clone copies fields shallowly, so the copy shares the element lists and top
            // with this object.
            copy = (SelectionAttributes) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this path is not expected; if it runs, the caller
            // gets this object itself.
            copy = this;
        }
        return copy;
    }
}
