/*
 * A background thread that makes message boxes blink. registerMessage queues a Message and also
 * passes it to the equation's action handler. About once a second, run flips blink_on on each
 * queued box's SyntaxInfo, recomputes its colors, and redraws and repaints the view when any box
 * blinks. startIfNecessary starts the thread only once, and dispose clears the run flag and wakes
 * the wait so the loop ends.
 */
package welmefen.action;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.app.Equation;

public class MessageHandler extends Thread {
	/**
	 * Logger for this class
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(MessageHandler.class);

	private Vector<Message> queue;
	private volatile boolean running = false;
	public Equation view;
	

	
	public MessageHandler(Equation e) {
		super();
		
		view=e;
		queue=new Vector<Message>();
	}
	
	
	/**
	 * Stops the blink loop: clears the run flag and wakes the waiting thread.
	 */
	public synchronized void dispose() {
		this.startIfNecessary();
		
		this.running=false;
		this.notify();
	}

	
	public void registerMessage(Message m) {

		
		queue.addElement(m);

		view.ah.registerMessage(m);
	}
	
	public void startIfNecessary() {
		if (!running) {
			running=true;
			start();
		}
	}
	

	@Override
	public void run() {
		Enumeration<Message> en=null;
		Message m=null;
		SyntaxInfo si=null;
		boolean needsRefresh=false;
		
		while (running) {
			
			en=queue.elements();
			
			needsRefresh=false;
			
			while(en.hasMoreElements()) {

				m=en.nextElement();
					
				
				si=m.box.getSyntaxInfo();
			
				//switch blink for syntaxinfo, and then signal refresh
				
				if (si.blink) {
					needsRefresh=true;
					if (si.blink_on) {
						si.blink_on=false;
					} else {
						si.blink_on=true;
					}
				}
				si.refresh();
			}
			
			//refresh
			
			if (needsRefresh) {
				view.redraw();
				
				view.repaint();
				view.getHandler().repaint();
			}
			
			// Waiting on this object's monitor lets dispose's notify end the one-second pause
			// early, so the loop sees running as false straight away.
			synchronized(this) {
				try {
					//wait a second
					this.wait(1000);
				} catch (InterruptedException e) {
					logger.debug("interrupted", e);
				}
			}
		}

	}


	public boolean hasMessages() {
		return !queue.isEmpty();
	}

	public int getMessageCount() {
		return queue.size();
	}
}
