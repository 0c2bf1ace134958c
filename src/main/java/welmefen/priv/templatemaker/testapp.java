/*
 * Viewer for images from TemplateImageFactory: at construction and on each key press, doit fetches
 * the next numbered image, waits for it to load and repaints it at (100,100) on a blue frame.
 */
package welmefen.priv.templatemaker;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import welmefen.editor.TemplateImageFactory;

public class testapp extends Frame {


	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
        Frame f = new testapp();
        f.setVisible(true);
    }


    public testapp() {
        this.setSize(400,300);
        this.setBackground(Color.blue);
        this.setVisible(true);
        this.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent e) {
               doit(); 
           }
        });
        doit();
    }

    Image img=null;
    int imgno=0;
    void doit() {
        System.out.println("Hello from Chicago-land...");
        // Incremented before the fetch, so the first image requested is number 1.
        imgno++;
        img = TemplateImageFactory.getImage(imgno);
        MediaTracker tracker = new MediaTracker(this);
        try {
            tracker.addImage(img,0);
            // Waiting lets paint draw a loaded image; an interrupted wait is ignored and repaint
            // still runs.
            tracker.waitForID(0);
        } catch (InterruptedException ex) {
            // error loading images
        }
        repaint();
    }

    public void paint(Graphics g){
        g.drawImage(img,100,100,this);
    }

}
