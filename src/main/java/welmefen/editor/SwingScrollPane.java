/*
 * Adapts one JScrollPane to the WebEQScrollPane calls, with each method delegating to the pane or
 * its viewport. add replaces the viewport view, so the pane shows one component at a time.
 */
package welmefen.editor;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JScrollPane;

/**
 * Simple adaptor of JScrollPane to the ScrollPane interface.
 */
public class SwingScrollPane implements WebEQScrollPane {
	JScrollPane pane = new JScrollPane();

	public Point getScrollPosition() {
		return pane.getViewport().getViewPosition();
	}

	public Dimension getViewportSize() {
		// This is the size of the content in the viewport, not of the visible area.
		return pane.getViewport().getViewSize();
	}

	public Adjustable getHAdjustable() {
		return pane.getHorizontalScrollBar();
	}

	public Adjustable getVAdjustable() {
		return pane.getVerticalScrollBar();
	}

	public Insets getInsets() {
		return pane.getInsets();
	}

	public void doLayout() {
		// Revalidates the viewport, which queues a layout rather than doing it immediately.
		pane.getViewport().revalidate();
	}
	
	public void repaint() {
		pane.repaint();
	}

    public void add(Component comp) {
        pane.setViewportView(comp);
    }

	public Container getScrollPane() {
	    return pane;	
    }

    /**
     * Set the scroll bar policy for the scroll pane.
     */
    public void setScrollBarPolicy(int scrollBarPolicy) {
		// 1 always shows both scroll bars, 2 shows them as needed and 3 never shows them. Any
		// other value leaves the current policies unchanged.
		switch(scrollBarPolicy) {
            case 1 :
				pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				break;
            case 2 :
				pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				break;
            case 3 :
				pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				break;
		}
    }

    /**
     * Sets the preferred size of the scroll pane.
     */
    public void setPreferredSize(int w, int h) {
        pane.setPreferredSize(new Dimension(w,h));
    }
}
