/*
 * A Swing control strip for choosing a magnification step and a display font size, editing a
 * hexadecimal Unicode value and a character name, and triggering a stamp. Choosing a magstep
 * parses the selected string and passes the integer to app.setMagstep, and the Stamp button calls
 * app.stamp. Other code reads the inputs back through getDisplayFontSize, getCharName and
 * getUnicode, and pushes the current character in through setChar and setCharName.
 */
package welmefen.priv.fontstealer;

import java.awt.Component;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CharPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	FontStealer app;
  
  JLabel magstepLabel;
  JComboBox magstepBox;

  JLabel unicodeLabel;
  TextField unicodeText;
  
  JLabel fontLabel;

  JLabel fontSizeLabel;
  JComboBox fontSizeBox;

  JLabel charNameLabel;
  TextField charNameText;
  
  JButton stampButton;

  /**
   * Each entry is parsed back with Integer.parseInt, so each must stay a decimal integer string.
   */
  String []magsteps = {"1","2","3","4","5","10","15","20"};
  String []fontSizes = {"24","36","48","72"};

  class StampListener implements ActionListener {
    @Override
    public void actionPerformed( ActionEvent e ) {
      app.stamp();
    }
  }
  
  class MagstepListener implements ActionListener {
    @Override
    public void actionPerformed( ActionEvent e ) {
      String s = (String) magstepBox.getSelectedItem();
      // This cannot fail while every entry in magsteps is a decimal string, since the box is not
      // editable.
      int newStep = Integer.parseInt(s);
      app.setMagstep(newStep);
    }
  }

  /**
   * Example: with "72" selected this returns 72.
   */
  int getDisplayFontSize() {
    String s = (String) fontSizeBox.getSelectedItem();
    return Integer.parseInt(s);
  }
  
  public CharPanel( FontStealer app, int initialMagstep ) {
    this.app = app;
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    magstepLabel = new JLabel("Magstep");
    magstepBox   = new JComboBox(magsteps);
    
    fontSizeLabel = new JLabel("Font Size");		
    fontSizeBox   = new JComboBox(fontSizes);

    unicodeLabel = new JLabel("Unicode Value:");
    unicodeText  = new TextField("2201");
    
    fontLabel    = new JLabel("Helvetica Plain 72");

    charNameLabel = new JLabel("Char Name");
    charNameText  = new TextField("NABLA");
    
    charNameText.setFont(new Font("Helvetica",Font.PLAIN,16));
    stampButton  = new JButton("Stamp");

    // Attempt to select the initial magnification step.
    for( int i=0; i<magsteps.length; i++ ) {
      if( magsteps[i].equals(Integer.toString(initialMagstep)) )
	magstepBox.setSelectedIndex(i);
    }
    fontSizeBox.setSelectedItem("72");
    
    stampButton.addActionListener( new StampListener() );
    // The listener is attached only after the initial selection, so selecting the initial step
    // does not call app.setMagstep during construction.
    magstepBox.addActionListener( new MagstepListener() );

    unicodeLabel.setLabelFor(unicodeText);
    HPanel unicodePanel = new HPanel(unicodeLabel,unicodeText);
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.Y_AXIS));
    labelPanel.add(unicodePanel);
    labelPanel.add(fontLabel);

    magstepLabel.setLabelFor(magstepBox);
    VCenteredPanel magstepPanel =
      new VCenteredPanel(magstepLabel,magstepBox);

    fontSizeLabel.setLabelFor(fontSizeBox);
    VCenteredPanel fontSizePanel =
      new VCenteredPanel(fontSizeLabel,fontSizeBox);

    charNameLabel.setLabelFor(charNameText);
    VCenteredPanel charNamePanel =
      new VCenteredPanel(charNameLabel,charNameText);
    
    setLayout( new BoxLayout( this, BoxLayout.X_AXIS));
    add(magstepPanel);
    add(fontSizePanel);
    add(charNamePanel);
    add(labelPanel);
    // Five columns are laid out left to right: magstep, font size, character name, the Unicode
    // value over the font label, and the Stamp button.
    add(stampButton);
  }

  class VCenteredPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public VCenteredPanel( Component top, Component bottom ) {
      setLayout( new BoxLayout( this, BoxLayout.Y_AXIS));
      add(top);
      add(bottom);
    }
  }

  class HPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public HPanel( Component left, Component right ) {
      setLayout( new BoxLayout( this, BoxLayout.X_AXIS));
      add(left);
      add(right);
    }
  }

  /*
   * Set dialog box label for character that the user selected.
   */
  public void setChar( char c, Font font ) {
    // The hex text is not padded, so char 0x41 shows as "41"; getUnicode reads it back as the same
    // value.
    unicodeText.setText(Integer.toHexString(c));
    // The style is shown as its numeric constant, so plain Helvetica at 72 reads "Helvetica-0-72".
    fontLabel.setText(font.getFamily()+"-"+font.getStyle()+"-"+font.getSize());
  }
  public void setCharName( String name ) {
    charNameText.setText(name);
  }
  public String getCharName() {
    return charNameText.getText();
  }
  public int getUnicode() {
    // The text must be hex without a "0x" prefix: "2201" gives 8705, and anything else throws
    // NumberFormatException.
    return Integer.parseInt(unicodeText.getText(),16);
  }
}
