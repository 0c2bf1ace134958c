/*
 * A Swing equation component that listens to its own key, mouse and motion events. Ctrl+A selects
 * everything, and Ctrl+C, Ctrl+Insert or a Ctrl-click copies the MathML. A drag marks a rectangle
 * for highlighting, and a meta-click opens the shared Controls panel once setControls has enabled
 * it. Copying uses the system clipboard when one is available and otherwise opens a text window.
 * redraw wraps the root's children in one MRow when automatic line breaking is on.
 */
package welmefen.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MRow;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 *
 *  The default implementation of a java equation.
 *
 */

public class PEquation extends Equation implements KeyListener,MouseListener,MouseMotionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Becomes true through setControls(true), which also fetches the shared controls instance; the
     * register methods do nothing while this is false.
     */
    public boolean useControls = false;
    public Controls controls = null;

    public PEquation() {
    }

    /**
     *
     *@param h        Handler to set for this equation.
     */
    public PEquation(Handler h) {
	handler=h;
	setRoot(new Box(this), new ContentBox(this));

	tainted=false;
	this.addKeyListener(this);
	this.addMouseListener(this);
	this.addMouseMotionListener(this);
    }
	
    public void keyPressed(KeyEvent e){
        // Every shortcut requires allow_cut; without it, key presses are ignored.
        if (allow_cut && e.isControlDown()) {
            if (e.getKeyCode() == KeyEvent.VK_A) {
                highlightAll();
                // The highlight becomes visible only after redraw; the applet, if present, is then
                // repainted and given focus back.
                redraw();
                if (applet != null) {
                    applet.repaint();
						applet.requestFocusInWindow();
                }
            }
            else if ((e.getKeyCode() == KeyEvent.VK_C) || (e.getKeyCode()==KeyEvent.VK_INSERT)) {
							if (haveClipboard())
							{
								// Copies formatted MathML text, and passing this as the owner
								// means the equation is notified when it loses clipboard
								// ownership.
								String cp_str = EquationUtilities.getFormattedMathML(this, 0, 0, false, "", 0, true);
								StringSelection sSelection = new StringSelection(cp_str);
		            systemClipboard.setContents(sSelection, this);
							}
							else
							{
								// Without clipboard access, the selected MathML is printed into a
								// 400 by 300 window at 200,150 so it can be copied by hand.
								OutputHandler oh = new OutputHandler(Color.lightGray, Messages.getString("{0} MathML Output",VersionInfo.getProduct()));
								root.printSelected("",oh);
								oh.setSize(400,300);
								oh.setLocation(200,150);
								oh.setVisible(true);
							}
							
	    	}
        }
    }

    public void keyReleased(KeyEvent e){
    }

    public void keyTyped(KeyEvent e){
    }

    public void mousePressed(MouseEvent e){
	// Ctrl is checked before meta, so a Ctrl-meta press copies instead of opening the controls.
	if (allow_cut && e.isControlDown()) {
		if (haveClipboard())
		{
        String cp_str = EquationUtilities.getFormattedMathML(this, 0, 0, false, "", 0, true);
        StringSelection sSelection = new StringSelection(cp_str);
	    systemClipboard.setContents(sSelection, this);	    
		}
		else
		{
		    OutputHandler oh = new OutputHandler(Color.lightGray, Messages.getString("{0} MathML Output",VersionInfo.getProduct()));
				root.printSelected("",oh);
				oh.setSize(400,300);
				oh.setLocation(200,150);
				oh.setVisible(true);
		}
	}
	else if (useControls && e.isMetaDown()) {
	    // The point size is converted from internal to screen DPI before it is passed to the
	    // controls.
	    controls.reset(BoxUtilities.internalToScreenDPI(ptSize));
	    controls.openedFrom(this);
	    controls.setVisible(true);
	}
	else if (allow_cut) {
	    // Records the drag anchor that mouseDragged measures the selection rectangle from.
	    cutstartx = e.getX();
	    cutstarty = e.getY();
	}
    }

    public void mouseClicked(MouseEvent e) {
	if (e.isMetaDown() && useControls) {
	    controls.reset(BoxUtilities.internalToScreenDPI(ptSize));
	    controls.openedFrom(this);
	    controls.setVisible(true);
	    // Returns early, so a meta-click that opens the controls neither reaches the action
	    // handler nor clears the selection.
	    return;
	}
	if (ah != null) {
	    ah.handleAction(e);
	}
	
	// A plain click drops any existing selection after the action handler has run.
	if (haveSelection) {
	    root.clearSelection();
	}
	
    }

    public void mouseReleased(MouseEvent e){
    }

    public void mouseEntered(MouseEvent e){
    }

    public void mouseExited(MouseEvent e){
    }

    public void mouseDragged(MouseEvent e) {
	if (allow_cut && !e.isMetaDown()) {
	    cutendx = e.getX();
	    cutendy = e.getY();
	    
	    hilightChange = false;
	    int coords[] = normalVirtualCoords(cutstartx, cutstarty);
	    rectleft = coords[0];
	    recttop = coords[1];
	    coords = normalVirtualCoords(cutendx, cutendy);
	    rectright = coords[0];
	    rectbottom = coords[1];
	    // The swaps make left <= right and top <= bottom whatever the drag direction; for example,
	    // converted x values of 50 then 10 become left 10 and right 50.
	    if (rectright < rectleft) {
		int tmp = rectleft;
		rectleft = rectright;
		rectright = tmp;
	    }
	    if (rectbottom < recttop) {
		int tmp = rectbottom;
		rectbottom = recttop;
		recttop = tmp;
	    }
	    
	    highlight(root);
	    // Repaints only if highlight(root) set hilightChange, which was cleared before the call.
	    if (hilightChange) { 
		redraw();
		repaint();
		handler.getComponent().repaint();
	    }
	}
    }

    public void mouseMoved(MouseEvent e){
	if (ah != null) {
	    ah.handleAction(e);
	}
    }

    /**
     *  Register these equation with a <i>Controls</i> object.
     *
     */
    public void registerControls(){
	if(useControls){
	    controls.registerEquation(this,BoxUtilities.internalToScreenDPI(ptSize));
	}
    }

    /**
     *  Register these equation with a <i>Controls</i> object.
     *
     *@param     firstTime passed on to the <i>Controls</i> object.
     */
    public void registerControls(boolean firstTime){
	if(useControls){
	    controls.registerEquation(this,BoxUtilities.internalToScreenDPI(ptSize),firstTime);
	}
    }

    public void setControls(boolean b){
		useControls = b;
		if(useControls){
			// All callers share the single instance returned by Controls.getControls, and it is
			// sized to 300 by 180.
			controls = Controls.getControls();
			if(controls.getSize() != new Dimension(300,180)){
				controls.setSize(300,180);
			}
		}
    }

    public void unregisterControls(){
	if(useControls){
	    controls.unregisterEquation(this);
	}
    }

    public void destroy(){
	// Disposes the shared controls and clears the shared static reference as well.
	if(controls!=null){
	    controls.dispose();
 	    controls=null;
	    Controls.setControls(null);
	}
	super.destroy();
    }
    
    /**
     * Overridden to wrap the root's children in a single MRow when automatic
     * line breaking is enabled.
     *
     */
    public void redraw() {
        // Wraps when there are several children or a single child other than an MRow, so a lone
        // MRow is not wrapped again on every redraw.
        if(autoLinebreakEnabled &&
                (root.getNumChildren() > 0 && 
                ((root.getNumChildren() == 1 && 
                  !root.getChild(0).getClass().getName().equals("welmefen.schema.MRow")
                 ) || 
                   (root.getNumChildren() != 1)))){
            Box temp;
            MRow row =new MRow(root);
            int size = root.getNumChildren();
            // Always removing index 0 keeps the order: children a, b, c end up as MRow(a, b, c),
            // which becomes the root's only child.
            for (int i = 0;i<size;i++) {
                temp = (Box) root.removeChildAt(0);
                row.addChild(temp);
            }
            root.addChild(row);
        }
        super.redraw();
    }
}
