package welmefen.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import welmefen.app.EditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.EntityNames;
import welmefen.constants.FontMapper;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;

/**
 * Implement a frame button component that sends the MI, MN or MO command ID
 * together with an HTML entity name to the editor panel.
 * This class fakes a button showing the rendered character.
 */
public class FrameButton extends JComponent
        implements CommandIDConstants, MouseListener
{
	private static final long serialVersionUID = 1L;
   private EditorPanel editorPanel = null; // where the key command is dispatched to be processed
   private String label = ""; //$NON-NLS-1$
   private ExtendedChar c = null;  // the character mapped from the HTML entity
   private int commandID = -1;
   private Image image;
   private static int width = 45;
   private static int height = 40;
   private int rtWidth;
   private int rtHeight;
   private int xoffset=0;
   private int yoffset=0;
   private boolean isDown=false;
   private boolean isHighlighted=false;

   /**
    * Constructs a graphical frame button where a greek symbol in HTML
    * character is displayed as a icon.
    * @param ep The owner panel to process this button clicked event.
    * @param lbl Label to be displayed on the button. This greek symbol
    * label is formatted in an HTML character entity, like &alpha;.
    * @param type The formatting command type in MathML encoding,
    * one of <MI>, <MN>, <MO>, and embodied in a String.
    */
   public FrameButton(EditorPanel ep, String lbl, String type) {
      editorPanel = ep;
      label = lbl;
      // "MI" maps to 205 and "MN" to 206; any other type string, including lower case, gets 207.
      if (type.equals("MI")) //$NON-NLS-1$
        commandID = 205;
      else if (type.equals("MN")) //$NON-NLS-1$
        commandID = 206;
      else
        commandID = 207;// assume <MO>
      // The label is an entity name without "&" and ";", which are added when the command is sent.
      c = FontMapper.get(EntityNames.get(label));
      c.setFont(new Font("TimesRoman", Font.PLAIN, 36)); //$NON-NLS-1$
      image = CharRender.getCharImage(c, Color.black, ConfigButton.mycolor);
      rtWidth = c.getCharInfo().w;
      rtHeight = c.getCharInfo().getHeight();
      // Centers the glyph in the 45x40 button, e.g. a glyph 25 wide gives xoffset (45-25)/2 = 10;
      // a glyph wider than the button gives a negative offset.
      xoffset = (width-rtWidth) / 2;
      yoffset = (height-rtHeight) / 2;
      setSize(width, height);
      addMouseListener(this);
   }

  protected void paintComponent(Graphics g) {
    if (image==null) return;
    Color origColor = g.getColor();
    g.setColor(ConfigButton.mycolor);
    g.fillRect(0, 0, width, height);
    g.drawImage(image, xoffset, yoffset, this);
    // The border is drawn over the background just filled, so it must come after fillRect.
    setHighlight(g);
    g.setColor(origColor);
  }

  /**
   * Draws the 3D-like border for the pressed or highlighted state.
   */
  public void setHighlight() {
    Graphics g = getGraphics();
    setHighlight(g);
    g.dispose();
  }

  private void setHighlight(Graphics g) {
    // Pressed: dark top and left, light bottom and right, for a sunken look; highlighted reverses
    // the colors for a raised look.
    if (isDown) {  // pressing down
      g.setColor(ConfigButton.mycolordark);
      g.drawLine(0, 0, width, 0);
      g.drawLine(1, 1, width-1, 1);
      g.drawLine(0, 0, 0, height);
      g.drawLine(1, 1, 1, height-1);
      g.setColor(ConfigButton.mycolorlight);
      g.drawLine(0, height, width, height);
      g.drawLine(1, height-1, width-1, height-1);
      g.drawLine(width, 0, width, height);
      g.drawLine(width-1, 1, width-1, height-1);
    }
    else if (isHighlighted) {
      g.setColor(ConfigButton.mycolorlight);
      g.drawLine(0, 0, width, 0);
      g.drawLine(0, 0, 0, height);
      g.setColor(ConfigButton.mycolordark);
      g.drawLine(0, height, width, height);
      g.drawLine(1, height-1, width-1, height-1);
      g.drawLine(width, 0, width, height);
      g.drawLine(width-1, 1, width-1, height-1);
    }
  }

  /**
   * Erases either border by redrawing every border line in the background color.
   */
  public void clearHighlight() {
    Graphics g = getGraphics();
    if (g == null) return;
    g.setColor(ConfigButton.mycolor);
    g.drawLine(0, 0, width, 0);
    g.drawLine(1, 1, width-1, 1);
    g.drawLine(0, 0, 0, height);
    g.drawLine(1, 1, 1, height-1);
    g.drawLine(0, height, width, height);
    g.drawLine(1, height-1, width-1, height-1);
    g.drawLine(width, 0, width, height);
    g.drawLine(width-1, 1, width-1, height-1);
    g.dispose();
  }

  public void mousePressed(MouseEvent evt) {
    isDown = true;
    clearHighlight();
    repaint();
  }
  public void mouseReleased(MouseEvent evt) {
    isDown = false;
    repaint();
    // The command is sent on release, not on click, with the label wrapped as an entity reference.
    editorPanel.processCommandID(commandID, "&"+label+";"); //$NON-NLS-1$ //$NON-NLS-2$
    editorPanel.renewFocus(); // give the focus back to the editor panel
  }
  public void mouseEntered(MouseEvent evt) {
    isHighlighted = true;
    setHighlight();
    if (c != null) {
    	editorPanel.setPromptString("&"+label+";");                      //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  public void mouseExited(MouseEvent evt) {
    isHighlighted = false;
    setHighlight();
    // With isHighlighted now false, setHighlight draws nothing unless the button is still pressed,
    // and clearHighlight then erases the border.
    clearHighlight();
    editorPanel.setPromptString("");                      //$NON-NLS-1$
  }
  public void mouseClicked(MouseEvent evt) {}
}
