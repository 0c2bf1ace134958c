/*
 * Builds a Swing window for browsing a font's glyphs by Unicode block. A top panel holds a font
 * family combo, a size field and a hex base field with step buttons, above a scrolling
 * SymbolCanvas. Font changes from the combo or from Enter in the size field go through setNewFont,
 * which builds a plain Font from the selected family and the typed size and passes it to the
 * canvas. Base changes from Enter in the base field or from the step buttons parse hex text and
 * call setBase on the canvas.
 */
package welmefen.priv.fontstealer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SymbolChooser extends JFrame
  implements ActionListener, ItemListener {


  private static final long serialVersionUID = 1L;
  SymbolCanvas symbolCanvas;  // location of all the symbols and the drawing
  TextField baseText;
  TextField fontSize;
  String fonts[];
  FontStealer app;
  JComboBox fontBox;
  
  String defaultFontName = "Helvetica";
  int defaultFontSize = 16;

    static final int SYMBOL_BASE 	= 0x2200;	// math symbols base
    static final int DINGBAT_BASE 	= 0x2700;	// dingbats base
    static final int GREEK_BASE 	= 0x0370;

  // Steps the unicode base up or down by a fixed offset
  class BaseButtonHandler implements ActionListener {
     /**
      * Signed step added to the base on each click, e.g. 256 moves the base from 0x2200 to 0x2300.
      */
     int offset;
     public BaseButtonHandler(int offset) { this.offset = offset; }
     public void actionPerformed(ActionEvent e) {
	int base;
	try {
	  // Starts from the field's text, not the canvas, so a hex value typed without pressing Enter
	  // becomes the starting point; bad text beeps and is selected for retyping.
	  base = Integer.valueOf(baseText.getText(), 16).intValue();
	} catch (NumberFormatException nfe) {
	  Toolkit.getDefaultToolkit().beep();
	  baseText.selectAll();
	  return;
	}
	base += offset;
	baseText.setText(Integer.toHexString(base));
	symbolCanvas.setBase(base);
     }
  }

  class FontBoxListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      setNewFont();
    }
  }

  public SymbolChooser(FontStealer app) {

    this.app = app;


    fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    JPanel panel = new JPanel();

    panel.add(new JLabel("Font Family:"));
    fontBox = new JComboBox<Object>(fonts);
    fontBox.setMaximumRowCount(20);
    for (int i = 0; i < fonts.length; i++) {
      if (fonts[i].equals(defaultFontName)) {
        fontBox.setSelectedIndex(i);
      }
    }
    // Added after the default selection so that setSelectedIndex fires no event; setNewFont would
    // otherwise reach symbolCanvas, which is only created further down.
    fontBox.addActionListener(new FontBoxListener());
    panel.add(fontBox);


    panel.add(new JLabel("Font size:"));
    fontSize = new TextField(Integer.toString(defaultFontSize), 2);
    fontSize.setFont(new Font(defaultFontName, 0, 12));
    fontSize.addActionListener(this);
    panel.add(fontSize);

    panel.add(new JLabel("Unicode base:"));
    baseText = new TextField(Integer.toHexString(SYMBOL_BASE), 4);
    baseText.setFont(new Font(defaultFontName, 0, 12));
    baseText.addActionListener(this);
    panel.add(baseText);
    JPanel bPanel = new JPanel();
    bPanel.setLayout(new GridLayout(2,1));
    JButton upButton = new JButton(new ImageIcon("up.gif"));
    JButton dnButton = new JButton(new ImageIcon("dn.gif"));
    // The up button subtracts 0x100 and the down button adds it, so up moves to lower code points.
    upButton.addActionListener(new BaseButtonHandler(-256));
    dnButton.addActionListener(new BaseButtonHandler(256));
    bPanel.add(upButton); bPanel.add(dnButton);
    panel.add(bPanel);


    JScrollPane sp = new JScrollPane();
    symbolCanvas = new SymbolCanvas(new Font(defaultFontName, Font.PLAIN, defaultFontSize), SYMBOL_BASE, app);
    sp.setViewportView(symbolCanvas);

    sp.setBackground(Color.white);

    Container container = getContentPane();
    container.setLayout(new BorderLayout());
    container.add("North", panel);
    container.add("Center", sp);
    container.add("South", new JLabel("Math SymbolCanvas=0x2200, Dingbats=0x2700, Greek=0x0370"));


    setBackground(Color.white);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing this window ends the whole JVM, not just the chooser.
        System.exit(0);
      }
    });

    pack();
    this.setSize(650, 500);
    upperLeft();
    setVisible(true);
  }


  /**
  * Place window in upper left corner of screen
  */

  public void upperLeft() {
    setLocation(50, 50);
  }

  public void itemStateChanged(ItemEvent e) {
    // Reacts only to SELECTED, so the DESELECTED event for the old item does not trigger a second
    // rebuild.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      setNewFont();
    }
  }

  public void setNewFont() {
    String fontName = (String)fontBox.getSelectedItem();
    // A non-numeric size throws NumberFormatException to the caller; actionPerformed catches it
    // for the size field.
    int size = Integer.parseInt(fontSize.getText());
    symbolCanvas.setFont(new Font(fontName, Font.PLAIN, size));
  }

  /**
  * Handle all the text field events
  */

  public void actionPerformed(ActionEvent e) {
     // Only fontSize and baseText register this listener, so the cast holds for every event it
     // receives.
     TextField changed = (TextField)e.getSource();

     try {
      if (changed.equals(fontSize)) {
	 setNewFont();
      }

      if (changed.equals(baseText)) {
         // For a TextField the action command is its text, parsed as hex, e.g. "370" gives 0x370.
         int newBase = Integer.valueOf(e.getActionCommand(),16).intValue();
         symbolCanvas.setBase(newBase);
      }

     } catch (NumberFormatException nfe) {
           Toolkit.getDefaultToolkit().beep();
           changed.selectAll();
     }
  }
}
