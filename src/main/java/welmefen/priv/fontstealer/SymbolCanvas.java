package welmefen.priv.fontstealer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows 256 characters of a font, from a Unicode base, in a grid of 16 by 16 cells. Clicking a
 * cell hands its character and the font to the FontStealer. Characters the font cannot display
 * leave their cell empty.
 */
class SymbolCanvas extends Canvas {
  private static final long serialVersionUID = 1L;

  static final int COLUMNS = 16;
  static final int ROWS = 16;

  private int base;
  private FontStealer app;

  // Side of a cell: twice the point size.
  private int cellSize;

  /**
   * Creates the grid for font starting at base; clicks go to app.
   */
  public SymbolCanvas( Font font, int base, FontStealer app ) {
    this.base = base;
    this.app = app;
    setBackground(Color.white);
    setFont(font);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed( MouseEvent e ) {
        int col = e.getX() / cellSize;
        int row = e.getY() / cellSize;
        if( col < COLUMNS && row < ROWS )
          SymbolCanvas.this.app.setChar((char) (SymbolCanvas.this.base + row*COLUMNS + col), getFont());
      }
    });
  }

  /** Shows the 256 characters from base on. */
  public void setBase( int base ) {
    this.base = base;
    repaint();
  }

  /**
   * Shows the characters in font; the canvas takes the size of the grid.
   */
  @Override
  public void setFont( Font font ) {
    super.setFont(font);
    cellSize = 2 * font.getSize();
    Dimension d = new Dimension(COLUMNS * cellSize, ROWS * cellSize);
    setPreferredSize(d);
    setSize(d);
    repaint();
  }

  @Override
  public void paint( Graphics g ) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Font font = getFont();
    g2.setFont(font);
    FontMetrics fm = g2.getFontMetrics(font);

    for( int row=0; row<ROWS; row++ ) {
      for( int col=0; col<COLUMNS; col++ ) {
        int x = col * cellSize;
        int y = row * cellSize;
        g2.setColor(Color.lightGray);
        g2.drawRect(x, y, cellSize, cellSize);

        char c = (char) (base + row*COLUMNS + col);
        if( font.canDisplay(c) ) {
          // Centred in the cell by advance and line height.
          g2.setColor(Color.black);
          g2.drawString(String.valueOf(c),
                        x + (cellSize - fm.charWidth(c)) / 2,
                        y + (cellSize - fm.getHeight()) / 2 + fm.getAscent());
        }
      }
    }
  }
}
