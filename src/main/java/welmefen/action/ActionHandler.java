package welmefen.action;

import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.app.Equation;
import welmefen.constants.ActionConstants;
import welmefen.constants.AttributeConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;

public class ActionHandler implements ActionConstants, AttributeConstants {
	/**
	 * Logger for this class
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(ActionHandler.class);


	private Equation eq=null;
	
	//all the pieces that have an action
	private MAction boxes[]=new MAction[4];
	/**
	 * Indexed by MAction.type, so every registered type must lie in 0..6. All slots are cleared at
	 * the end of each handleAction, so hits never carry over to the next mouse event.
	 */
	private MAction found_boxes[] = new MAction[7];

	//all the pieces that have msgs
	private Message[] messages=new Message[4];
	private Box found_msg_box=null;
	private Message found_msg=null;
	
	private int numActions=0;
	private int numMsgs=0;
	
	/**
	 * Boxes with a pushed temporary highlight attribute. Membership blocks a second push while the
	 * mouse stays inside, and is removed together with the matching pop.
	 */
	private Vector<MAction> extraFGhighlights=new Vector<MAction>(); //only for temp hi-lites
	private Vector<MAction> extraBGhighlights=new Vector<MAction>(); //only for temp hi-lites

	
	public ActionHandler() {
		super();
	}
	
	
	public ActionHandler(Equation e) {
		
		eq=e;
	}
		
	public void registerAction(MAction ma) {
		// Capacity doubles when full (4, 8, 16 ...); numActions is both the fill count and the
		// next free slot.
		if (numActions >= this.boxes.length)
		{
			MAction[] newboxes = new MAction[this.boxes.length * 2];
			for (int i = 0; i < this.boxes.length; i++)
				newboxes[i] = this.boxes[i];
			
			this.boxes = newboxes;
		}
		this.boxes[numActions] = ma;
		numActions++;
	}


	public void registerMessage(Message msg) {
		if (numMsgs >= this.messages.length)
		{
			Message[] newmsgs = new Message[this.messages.length * 2];
			for (int i = 0; i < this.messages.length; i++)
				newmsgs[i] = this.messages[i];
			
			this.messages = newmsgs;
		}
		this.messages[numMsgs] = msg;
		numMsgs++;
	}
	
	
	/**
	 *
	 * does not clear highlighted pieces (which should be reset anyway), only clearing arrays
	 *
	 */
	public void reset() {
		//set the boxes in the array to null, but don't release the array
		int tt;
		
		// Only the used slots are nulled and the array capacity is kept. Pushed highlight
		// attributes and the highlight lists are left as they are.
		for (tt=0; tt<numActions; tt++)
			boxes[tt]=null;
		for (tt=0; tt<numMsgs; tt++)
			messages[tt]=null;
		numMsgs=0;
		numActions=0;
	}


	/**
	 * finds the innermost action and message boxes under the mouse,
	 * updates their temporary highlights and the status text
	 */
	public void  handleAction(MouseEvent e) {
			MAction tt;
			MAction b;

			//traverse the boxes, and mark any objects in need of highlight
			
			for (int i=0; i<this.numActions; i++) {
				tt=boxes[i];
				
				int uy=tt.abstop;
				int ly=uy+tt.getHeight();
				int lx=tt.absleft;
				int rx=lx+tt.getWidth();
				
				// Mouse coordinates are mapped into the view's virtual space before being compared
				// with absolute bounds. Both edges are inclusive: a box at left 5 with width 10
				// accepts x from 5 through 15.
				int coords[]=tt.my_view.normalVirtualCoords(e.getX(), e.getY());


				if (coords[0]>=lx && coords[0]<=rx && coords[1]>=uy && coords[1]<=ly) {
					//got a hit
					//but it is only valid if it is the smallest-dimension hit
					//which will be the "deeper" hit in the parse tree
					if (found_boxes[tt.type]==null) {
						//hasn't been any hits, so just log it
						found_boxes[tt.type]=tt;
					} else if (tt.absleft<found_boxes[tt.type].absleft ||
								tt.abstop<found_boxes[tt.type].abstop) {
									
						//tt starts outside the last found thing, so ignore it
						
					} else {
						
						//current found thing is either (a) at the same x,y as tt, or (b) inside tt

						b=found_boxes[tt.type];
					
						//create alternating -back and -fore attributes if certain preconds are met
						if (tt.type==6 || tt.type==0) {
							
							//do not highlight uncolored text
							if (!extraFGhighlights.contains(b) && b.getAttributeByKey((short) 68).length()>0) {
								b.pushAttribute((short) 4, b.getAttributeByKey((short) 68));
								extraFGhighlights.addElement(b);
								
							}
							
							//do not highlight unfilled background
							if (!extraBGhighlights.contains(b) && b.getAttributeByKey((short) 69).length()>0) {
								b.pushAttribute((short) 17, b.getAttributeByKey((short) 69));
								extraBGhighlights.addElement(b);						
							}
						}
						
						b=found_boxes[4];
						if (tt.type==4 
								&& !extraFGhighlights.contains(b)) {
							b.pushAttribute((short) 4, b.getAttributeByKey((short) 45));
							extraFGhighlights.addElement(found_boxes[4]);
						}
						
						b=found_boxes[5];
						if (tt.type==5 
								&& !extraBGhighlights.contains(b)) {
							b.pushAttribute((short) 17, b.getAttributeByKey((short) 45));
							extraBGhighlights.addElement(b);
						}
						
						found_boxes[tt.type]=tt;
					}
				} else {
					
					//is out of bounds of our current box tt

					//need to make sure that this really doesn't have something which requires a temp-hilite
					if (tt.type==6 || tt.type==0) {
						
						// Leaving the box pops exactly the attribute pushed on entry. The list
						// membership check ensures a pop only ever follows a push, which keeps the
						// attribute stack balanced.
						if (extraFGhighlights.contains(tt)) {
							tt.popAttribute((short) 4);
							extraFGhighlights.removeElement(tt);
						}
						
						if (extraBGhighlights.contains(tt)) {
							tt.popAttribute((short) 17);
							extraBGhighlights.removeElement(tt);
						}
					}
					if (tt.type==4 && extraFGhighlights.contains(tt)) {
						tt.popAttribute((short) 4); 
						extraFGhighlights.removeElement(tt);
					}

					if (tt.type==5 && extraBGhighlights.contains(tt)) {
						tt.popAttribute((short) 17); 
						extraBGhighlights.removeElement(tt);
					}
					
					

				}
			}
			
			
			for (int i=0; i<this.numMsgs; i++) {
				Box msg=messages[i].box;

				int uy=msg.abstop;
				int ly=uy+msg.getHeight();
				int lx=msg.absleft;
				int rx=lx+msg.getWidth();
				
				int coords[]=msg.my_view.normalVirtualCoords(e.getX(), e.getY());
				if (coords[0]>=lx && coords[0]<=rx && coords[1]>=uy && coords[1]<=ly) {
					if (found_msg==null) {
						found_msg=messages[i];
						found_msg_box=msg;
					} else if (msg.absleft<found_msg_box.absleft ||
						msg.abstop<found_msg_box.abstop) {
										
					} else {
						
						found_msg=messages[i];
						found_msg_box=msg;
					}
				}
			}
			
			// When no message lies under the mouse, the last registered one is shown, so a status
			// message always appears while any message exists.
			if (found_msg==null && numMsgs>0) {
				found_msg=messages[numMsgs-1];
				found_msg_box=messages[numMsgs-1].box;
			}
			
			//and. if NONE were found, then fire up the default statusbar msgs
			if (found_boxes[0]==null 
					&& found_boxes[1]==null 
					&& found_boxes[2]==null 
					&& found_boxes[3]==null 
					&& found_boxes[4]==null 
					&& found_boxes[5]==null 
					&& found_boxes[6]==null
					&& found_msg_box==null) {
				//showdefaults!
				eq.getHandler().showDefaultStatus();
			}
			
			// The status text uses attribute 70 when non-empty, otherwise 45. The same rule
			// applies to found_boxes[1] below.
			b=found_boxes[0];
			if (b!=null) {
				
				//show status info
				if (b.getAttributeByKey((short) 70).length()>0) {
					eq.getHandler().showStatus(b.getAttributeByKey((short) 70));
				} else {
					eq.getHandler().showStatus(b.getAttributeByKey((short) 45));
				}
				
				//add fore/back color hilites to active object
				if (!extraFGhighlights.contains(b) && b.getAttributeByKey((short) 68).length()>0) {
					b.pushAttribute((short) 4, b.getAttributeByKey((short) 68));
					extraFGhighlights.addElement(b);
				}
				
				
				if (!extraBGhighlights.contains(b) && b.getAttributeByKey((short) 69).length()>0) {
					b.pushAttribute((short) 17, b.getAttributeByKey((short) 69));
					extraBGhighlights.addElement(b);						
				}
				
				
				// Only a click navigates. Attribute 72 is used if non-empty, else 45, and is
				// resolved against the document base so relative targets work. A malformed URL is
				// logged and the click is otherwise ignored.
				if (e.getID()==MouseEvent.MOUSE_CLICKED) {
					try {
						String tail="";
						
						if (b.getAttributeByKey((short) 72).length()>0)
							tail=b.getAttributeByKey((short) 72);
						else
							tail=b.getAttributeByKey((short) 45);
						
						URL u = new URL(eq.getHandler().getDocumentBase(),tail);
						eq.getHandler().showDocument(u);
										
					} catch (MalformedURLException x) {
						logger.error("invalid URL: {}", x);
					}
				}
			}
			
			b=found_boxes[2];
			if (b!=null) {
				//is a toggle
				eq.getHandler().showStatus( Messages.getString("Click to toggle expression"));
				eq.getHandler().showStatus(b.active_text);
				
				if (e.getID()==MouseEvent.MOUSE_CLICKED) {
					// The equation is redrawn before repainting so the toggled layout is what gets
					// painted.
					b.toggle();
					eq.redraw();
					eq.getHandler().repaint();
				}
			}
		
			b=found_boxes[1];
			if (b!=null) {
				String statusbarname="";
				
				if (b.getAttributeByKey((short) 70).length()>0) {
					statusbarname=b.getAttributeByKey((short) 70);
				} else {
					statusbarname=b.getAttributeByKey((short) 45);
				}
					eq.getHandler().showStatus(statusbarname);
				
			}	

			
			//if we DO have fg mouseover in the box, and it is already highlighted, ignore	
			//we only have a single mouseover hit here:
			b=found_boxes[6];
			if (b!=null) {
				//add fore/back color hilites to active object
				if (!extraFGhighlights.contains(b) && b.getAttributeByKey((short) 68).length()>0) {
					b.pushAttribute((short) 4, b.getAttributeByKey((short) 68));
					extraFGhighlights.addElement(b);
				}
				
				if (!extraBGhighlights.contains(b) && b.getAttributeByKey((short) 69).length()>0) {
					b.pushAttribute((short) 17, b.getAttributeByKey((short) 69));
					extraBGhighlights.addElement(b);						
				}
				
				//ignoring the other hits...
				if (b.getAttributeByKey((short) 70).length()>0) {
					eq.getHandler().showStatus(b.getAttributeByKey((short) 70));
				}
			}
			
			//and then if we're in foreground or background action pars,
			//need to apply and hold flags for re-render
			
			b=found_boxes[4];
			if (b!=null) {
				if (!extraFGhighlights.contains(b)) {
					b.pushAttribute((short) 4, b.getAttributeByKey((short) 45));
					extraFGhighlights.addElement(b);
				}
			}
			b=found_boxes[5];
			if (b!=null) {
				if (!extraBGhighlights.contains(b)) {
					b.pushAttribute((short) 17, b.getAttributeByKey((short) 45));
					extraBGhighlights.addElement(b);
				}
			}
			
			
			if (found_msg_box!=null) {
				eq.getHandler().showStatus(found_msg.msgText);
			}

			//set everything back to null so we dont false-highlight
			found_boxes[0]=null;
			found_boxes[1]=null;
			found_boxes[2]=null;
			found_boxes[3]=null;
			found_boxes[4]=null;
			found_boxes[5]=null;
			found_boxes[6]=null;
			found_msg_box=null;
			found_msg=null;
	}	

	
	/**
	 * After destroy the arrays are null, so registerAction, registerMessage or handleAction would
	 * throw NullPointerException.
	 */
	public void destroy() {
		boxes=null;
		found_boxes=null;
		messages=null;
		if (!extraFGhighlights.isEmpty()) extraFGhighlights.removeAllElements();
		if (!extraBGhighlights.isEmpty()) extraBGhighlights.removeAllElements();
		extraFGhighlights=null;
		extraBGhighlights=null;
	}

	public int getNumActions() {
		return numActions;
	}


	public int getNumMessages() {
		return numMsgs;
	}
}
