/*
 * Blinks the editor caret from a background thread that alternately draws and erases it every 600
 * ms. The thread starts in the constructor and loops while cursorBlinker still refers to it.
 * destroy clears that field, which ends the loop after the current sleep.
 */
package welmefen.editor;

import welmefen.app.EditorPanel;

/**
 * <p>Title: Microsoft style caret (cursor) blinker</p>
 */

public class MSBlinkAdaptor implements BlinkAdaptor {
    EditorPanel editorPanel;

    CursorBlinker cursorBlinker = new CursorBlinker();

    private class CursorBlinker extends Thread {


        /**
         * Thread run method to do the blink.
         */
        @Override
        public void run() {
            boolean shouldDraw = false;
            while (cursorBlinker == Thread.currentThread()) {
                if (editorPanel==null) {
                    cursorBlinker = null;
                    return;
                }
                // The assignment flips shouldDraw before it is tested, so the first pass draws and
                // later passes alternate.
                if (shouldDraw =! shouldDraw ) {
                    editorPanel.drawCursor();
                } else {
                    editorPanel.eraseCursor();
                }
                try {
                    //this could be abstracted out to another property
                    sleep(600);
                } catch (Exception e) { }
            }
        }
    }


    public MSBlinkAdaptor() {
        cursorBlinker.start();
    }


    @Override
    public void setOwner (EditorPanel ep) {
        editorPanel = ep;
    }

    @Override
    public void destroy() {
        cursorBlinker=null;
    }


}
