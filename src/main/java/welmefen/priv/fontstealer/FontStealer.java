package welmefen.priv.fontstealer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import welmefen.fonts.FontBroker;
import welmefen.symfonts.GIFData;

/**
 * Internal tool that copies glyphs of installed fonts into a symbol font block.
 * <p>
 * Pick a character in the symbol chooser window; it is shown magnified with its inked box (red),
 * baseline (blue) and advance (green), which can be dragged to adjust the metrics. "Stamp" adds
 * the glyph, under the Unicode value and name typed in, to the font block listed on the right.
 * "Write" saves the block as Java source of the symbol font class symN (FontBlock.writeFile);
 * names come from a character table (see CharTable).
 * <p>
 * Usage: FontStealer &lt;character table file&gt; &lt;font block number&gt;
 *
 * @see CharTable
 * @see FontBlock
 */
public class FontStealer extends JFrame {
  private static final long serialVersionUID = 1L;

  // Magnification the display starts with; DisplayPanel starts with the same.
  static final int INITIAL_MAGSTEP = 5;

  CharTable charTable;
  int blockNumber;
  FontBlock fontBlock;
  FontBlockCanvas fontBlockCanvas;
  DisplayPanel displayPanel;
  CharPanel charPanel;
  SymbolChooser symbolChooser;

  // Font of the character on display, at the display size.
  Font currentFont;

  public FontStealer( CharTable charTable, int blockNumber ) {
    super("Font Stealer");
    this.charTable = charTable;
    this.blockNumber = blockNumber;

    fontBlock = new FontBlock();
    fontBlockCanvas = new FontBlockCanvas(fontBlock, charTable);
    fontBlockCanvas.setPreferredSize(new Dimension(300, 800));
    ScrollPane blockPane = new ScrollPane();
    blockPane.add(fontBlockCanvas);
    blockPane.setPreferredSize(new Dimension(320, 500));

    charPanel = new CharPanel(this, INITIAL_MAGSTEP);
    displayPanel = new DisplayPanel();

    // Start on the character and size the char panel shows at first.
    currentFont = new Font("Helvetica", Font.PLAIN, charPanel.getDisplayFontSize());
    displayPanel.setChar((char) charPanel.getUnicode(), currentFont);

    JButton writeButton = new JButton("Write");
    writeButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        String fileName = fontBlock.writeFile(FontStealer.this.blockNumber, FontStealer.this.charTable);
        if( fileName != null )
          System.out.println("wrote "+fileName);
      }
    });
    JButton clearButton = new JButton("Clear");
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        fontBlock.clear();
        fontBlockCanvas.repaint();
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(writeButton);
    buttonPanel.add(clearButton);

    Container container = getContentPane();
    container.setLayout(new BorderLayout());
    container.add("North", charPanel);
    container.add("Center", displayPanel);
    container.add("East", blockPane);
    container.add("South", buttonPanel);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing( WindowEvent e ) {
        System.exit(0);
      }
    });

    pack();
    setLocation(720, 50);
    setVisible(true);

    symbolChooser = new SymbolChooser(this);
  }

  /**
   * Shows character c of font (picked in the symbol chooser) at the display size, with its name
   * from the character table, if any.
   */
  public void setChar( char c, Font font ) {
    currentFont = font.deriveFont((float) charPanel.getDisplayFontSize());
    charPanel.setChar(c, currentFont);
    String name = charTable.getKey(c);
    charPanel.setCharName(name != null ? name : "");
    displayPanel.setChar(c, currentFont);
  }

  /** Sets the magnification of the display. */
  public void setMagstep( int n ) {
    displayPanel.setMagstep(n);
  }

  /**
   * Adds the character on display, with the metrics of its boxes, to the font block under the
   * Unicode value typed in. A name typed in is entered in the character table for that value.
   */
  public void stamp() {
    int unicode;
    try {
      unicode = charPanel.getUnicode();
    } catch( NumberFormatException e ) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    GIFData gifData = displayPanel.getGIFData();
    int ascent = displayPanel.getCharAscent();
    int descent = displayPanel.getCharDescent();
    // The font measure is the one symbol fonts are scaled by: the width of 'M' in pixels.
    int fontMeasure = FontBroker.getMWidth(getFontMetrics(currentFont));

    CharStamp cs = new CharStamp(ascent, descent,
                                 displayPanel.getCharAdvance(),
                                 displayPanel.getCharWidth(),
                                 ascent + descent,
                                 displayPanel.getFontCharIndex(), unicode,
                                 fontMeasure, currentFont,
                                 gifData.getNBytes(), gifData.getInts());

    String name = charPanel.getCharName().trim();
    if( name.length() > 0 )
      charTable.put(name, charTable.new Info(unicode, blockNumber));

    fontBlock.add(cs, fontBlockCanvas);
    fontBlockCanvas.repaint();
  }

  public static void main( String args[] ) {
    if( args.length < 2 ) {
      System.out.println("Usage: FontStealer <character table file> <font block number>");
      System.exit(1);
    }
    new FontStealer(new CharTable(args[0]), Integer.parseInt(args[1]));
  }
}
