/*
 * Small AWT window that steps an ImageMaker: "Do Next" calls loop(true) to handle one more image,
 * and "Do All" calls loop(false) to handle the rest and exit. Closing it closes the maker's output
 * writer, ignoring any failure, and ends the JVM.
 */
package welmefen.priv.templatemaker;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class IMControl extends Frame
  implements ActionListener {
    
    private static final long serialVersionUID = 1L;

  public IMControl(ImageMaker t) {

    super();

    tm = t;

    // all of the "this." are added for clarity
    this.setLocation(200,200);
    this.setLayout(new FlowLayout());
    this.button1 = new Button("Do Next");
    this.button2 = new Button("Do All");
    this.button1.addActionListener(this);
    this.button2.addActionListener(this);
    this.add(this.button1);
    this.add(this.button2);
    this.pack();

    this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent we) {
            try {
                tm.fw.close();
            } catch (Exception ex) {
                // ignore
            }
            System.exit(0);
        }
    });

    this.setVisible(true);
  }


  ImageMaker tm=null;
  Button button1=null,button2=null;
  
   public void actionPerformed( ActionEvent event ) {
    // Any source other than button1 counts as Do All; only the two buttons register this listener.
    if( event.getSource()==button1 )
        tm.loop(true);
    else
      tm.loop(false);

  }
}
