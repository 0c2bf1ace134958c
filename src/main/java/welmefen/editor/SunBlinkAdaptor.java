package welmefen.editor;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import welmefen.app.EditorPanel;

/**
 * Implements BlinkAdaptor using java.util.Timer.
 */
public class SunBlinkAdaptor implements BlinkAdaptor {

    /** Reference to the editorPanel which owns this adaptor. */
    EditorPanel editorPanel;

    /** The timer object */
    Timer myGlobalTimer;

    /** 
	 * Runnable for updating cursor state, run on the AWT event queue.
     */
    final Runnable doUpdateCursor = new Runnable() {
            // Flips on each tick. At a 600 ms period the cursor is drawn for 600 ms and erased for
            // 600 ms, a 1.2 s cycle.
            private boolean shouldDraw = false;

            public void run() {
                if (SunBlinkAdaptor.this.editorPanel == null) {
                    return;
                } else {
                    shouldDraw = !shouldDraw;
                    if (shouldDraw) {
                        SunBlinkAdaptor.this.editorPanel.drawCursor();
                    } else {
                        SunBlinkAdaptor.this.editorPanel.eraseCursor();
                    }
                }
            }
        };


    /** Task for updating cursor state. */
    TimerTask updateCursorTask = new TimerTask() {
            public void run() {
                try {
                    // Runs on the timer thread, so the Swing drawing is handed to the event queue.
                    EventQueue.invokeLater(doUpdateCursor);
                } catch (Exception e) { 
					// ignored
				} 
            }
        };

	/**
	 *  Start the blink timer
	 */
	public SunBlinkAdaptor() {
		myGlobalTimer = new Timer();
		// The first tick fires at once, then every 600 ms. Ticks start before setOwner is called.
		myGlobalTimer.schedule(updateCursorTask, 0L, 600L);
	}

	/**
	 *  Set object owning the adaptor
	 */
	public void setOwner(EditorPanel ep) {
		editorPanel = ep;
	}

	/**
	 *  Destroy the timer
	 */
	public void destroy() {
		if (myGlobalTimer != null) {
			myGlobalTimer.cancel();
		}
		myGlobalTimer = null;
	}

}
