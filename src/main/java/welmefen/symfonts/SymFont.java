package welmefen.symfonts;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

import welmefen.fonts.CharInfo;
import welmefen.fonts.ExtendedChar;
import welmefen.fonts.ExtendedFontMetrics;
import welmefen.fonts.FontBroker;

/**
Keeps track of the chars for each font
*/
public class SymFont
{
	protected SymChar[] characters;
	protected Hashtable<Character, SymChar> charHash;
	String[][] fontinfo;

    public Image getCharImage(  ExtendedChar c)
	{
		// A character with no entry leaves symChar null, and the next line throws
		// NullPointerException.
		SymChar symChar = charHash.get( new Character ( c.getChar( ) ) );
		return symChar.getImage();
	}

	public ExtendedFontMetrics getFontMetric(int p_size) {
		// get pt to px conversion factor
		int em = FontBroker.getMWidth(Toolkit.getDefaultToolkit().getFontMetrics( new Font( "Times", Font.PLAIN, p_size)));

		Enumeration<Character> en = charHash.keys();
		Hashtable<Character, CharInfo> tbl = new Hashtable<Character, CharInfo>();

		while(en.hasMoreElements()) {
			Character c = en.nextElement();

			SymChar symc = charHash.get(c);
			CharInfo d = new CharInfo();

			// scale metrics from srcFontMeasure to em
			double src_px_size = symc.getSrcFontMeasure();
			// Metrics are stored at srcFontMeasure pixels. With em 12 and srcFontMeasure 48, scale
			// is 0.25: ascent 30 truncates to 7, and width 30 rounds to 8.
			double scale = em/src_px_size; 

			d.ascent = (int) (scale*symc.getAscent());
			d.descent = (int) (scale*symc.getDescent());

			// don't let symbols with non-zero heights get heights of 0
			if (d.getHeight()== 0 && symc.getHeight() != 0) 
				d.ascent = 1;

			// set width and advance by scaling raw metrics
			d.w = (int) Math.round(scale*symc.getWidth());
			d.aw = (int) Math.round(scale*symc.getAdvance());

			tbl.put(c, d);
		}

		// create and return a new ExtendedFontMetrics
		return new ExtendedFontMetrics(tbl);
	}

}
