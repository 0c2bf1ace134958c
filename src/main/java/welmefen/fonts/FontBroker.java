package welmefen.fonts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

import welmefen.constants.FontMapper;
import welmefen.resources.Messages;
import welmefen.symfonts.SymFont;
import welmefen.util.BoxUtilities;
import welmefen.util.GraphicsUtilities;
import welmefen.util.OptionsInfo;

/**
 * This class handles font info: retreiving fonts, char info and drawing.
 */
public final class FontBroker
{
   /**
    * Table used to store the fonts
    *
    */
   private static final Hashtable<String, Font> FontTable;
   /**
    * Object used to store the symfonts
    *
    */
   private static final Hashtable<String, SymFont> SymFontTable;
   /**
    * Hashtable to store the metrics
    *
    */
   private static final Hashtable<String, Object> MetricsTable;
   /**
    * Font mapping file name.
    */
   public static final String FONT_MAPPING_FILE_NAME = "FontMapping.opt";
   /**
    * Hashtable for mapping font types to font names.
    */
   private static final Hashtable<String, String> FontMappingTable;
   /**
    * Hashtable for mapping characters to font names.
    */
   private static final Hashtable<Character, String> CharFontTable;
   /**
    * Alphanumeric font to use in symbolic font set.
    */
   private final static String ALPHA_NUMERIC_FONT;
   /**
    * Symbolic font to use in symbolic font set.
    */
   private final static String SYMBOL_FONT;
   /**
    * Extra symbolic font to use in symbolic font set.
    */
   private final static String EXTRA_SYMBOL_FONT;
   /**
    * Greek font to use in symbolic font set.
    */
   private final static String GREEK_FONT;
   /**
    * Hashtables for replacing glyphs with similar ones, keyed by the original
    * char and then by font name.
    */
   private static final Hashtable<Character, Hashtable<String, Character>> CharReplaceTables;

   /**
    * Font precedence: prefer the symbol fonts.
    */
   public static final int PREFER_SYMFONTS = 1;
   /**
    * Font precedence: prefer the system's default font.
    */
   public static final int PREFER_SYSTEM = 2;
   /**
    * Font precedence: prefer the per char font.
    */
   public static final int PREFER_PER_CHAR_FONT = 3;
   /**
    * Font precedence: use the per char font only.
    */
   public static final int PER_CHAR_FONT_ONLY = 4;

   /**
    * These reuse the values 1 to 3 of the precedence constants above. register's switch tests
    * PREFER_SYSTEM_FONTS, which equals PREFER_SYSTEM.
    */
   public static final int PREFER_INTERNAL_FONTS = 1;
   public static final int PREFER_SYSTEM_FONTS = 2;
   public static final int SYSTEM_FONTS_ONLY = 3;

   /**
    * Boolean variable to choose font model.
    * true = the system will prefer system fonts over symbol fonts
    * false = the system will use SymbolFonts
    */
   private static boolean useNewFontSystem = false;
   /**
    * Boolean variable to determine whether stored gifs of symbols are loaded
    * (from SymbolFont) when used.
    *
    **/
   private static boolean loadGifs = false;
   /**
    * Flag used to disable or enable anti-aliasing for rendering.
    */
   private static boolean antiAliasingEnabled = true;
   /**
    * Font which is used as default.
    */
   private static Font defaultFont = null;
   /**
    * Custom font which can be used instead of font mapping table.
    */
   private static Font customFont = null;

   // static init.
   static {
      // Hashtable synchronizes each call, but sequences such as check-then-put are atomic only
      // inside the synchronized methods.
      FontTable = new Hashtable<String, Font>();
      SymFontTable = new Hashtable<String, SymFont>();
      // Values are Object because system keys hold toolkit FontMetrics and sym keys hold
      // ExtendedFontMetrics. The key format keeps the two apart.
      MetricsTable = new Hashtable<String, Object>();

      // Default font mappings for various fonts.
      FontMappingTable = new Hashtable<String, String>();
      // Keys are the string forms of FontMapper types. "100" also follows setDefaultFont.
      FontMappingTable.put("100", "Times New Roman");
      FontMappingTable.put("101", "Euclid Symbol");
      FontMappingTable.put("102", "Code2000");
      FontMappingTable.put("103", "Euclid Symbol");

      CharFontTable = new Hashtable<Character, String>();

      // Default font mappings for internal symbol fonts.
      ALPHA_NUMERIC_FONT = "Times New Roman";
      SYMBOL_FONT = "Euclid Symbol";
      EXTRA_SYMBOL_FONT = "Code2000";
      GREEK_FONT = "Euclid Symbol";

      CharReplaceTables = new Hashtable<Character, Hashtable<String, Character>>();

      // Simple replace tables.
      Character phi = new Character('\u03D5');
      Character phiv = new Character('\u03C6');
      Character unknown = new Character('\uFFFD');// unknown symbol char

      // table for substituting for phiv char.
      Hashtable<String, Character> PhivTable = new Hashtable<String, Character>();
      PhivTable.put("Berling Antiqua", phi);
      PhivTable.put("Code2000", phi);
      PhivTable.put("Euclid Symbol", phi);
      PhivTable.put("Euclid Symbol Bold", phi);
      PhivTable.put("Euclid Symbol Bold Italic", phi);
      PhivTable.put("Euclid Symbol Italic", phi);
      PhivTable.put("Lucida Sans Unicode", phi);
      PhivTable.put("MT Symbol", phi);
      PhivTable.put("Palatino Linotype", phi);
      PhivTable.put("Palatino Linotype Italic", phi);
      PhivTable.put("Palatino Linotype Bold", phi);
      PhivTable.put("Palatino Linotype Bold Italic", phi);
      PhivTable.put("Symbol", phi);
      PhivTable.put("Batang", unknown);
      PhivTable.put("BatangChe", unknown);
      PhivTable.put("Calibri", unknown);
      PhivTable.put("Calibri Bold", unknown);
      PhivTable.put("cm-roman", unknown);
      PhivTable.put("Consolas", unknown);
      PhivTable.put("Consolas Bold", unknown);
      PhivTable.put("Consolas Bold Italic", unknown);
      PhivTable.put("Constantia", unknown);
      PhivTable.put("Constantia Bold", unknown);
      PhivTable.put("Corbel", unknown);
      PhivTable.put("Corbel Bold", unknown);
      PhivTable.put("Dark Crystal Script", unknown);
      PhivTable.put("Dotum", unknown);
      PhivTable.put("DotumChe", unknown);
      PhivTable.put("Durango-Normal", unknown);
      PhivTable.put("Gulim", unknown);
      PhivTable.put("GulimChe", unknown);
      PhivTable.put("Gungsuh", unknown);
      PhivTable.put("GungsuhChe", unknown);
      PhivTable.put("Infty Font 5", unknown);
      PhivTable.put("Infty Font 6", unknown);
      PhivTable.put("Lucida Console", unknown);
      PhivTable.put("MS Gothic", unknown);
      PhivTable.put("MS Mincho", unknown);
      PhivTable.put("MS PGothic", unknown);
      PhivTable.put("MS PMincho", unknown);
      PhivTable.put("MS UI Gothic", unknown);
      PhivTable.put("NSimSun", unknown);
      PhivTable.put("SimHei", unknown);
      PhivTable.put("SimSun", unknown);
      PhivTable.put("Terminator Two", unknown);
      PhivTable.put("Tiger", unknown);

      CharReplaceTables.put(phiv, PhivTable);

      // table for substting for phi char.
      Hashtable<String, Character> PhiTable = new Hashtable<String, Character>();
      PhiTable.put("Berling Antiqua", phiv);
      PhiTable.put("Calibri", phiv);
      PhiTable.put("Calibri Bold", phiv);
      PhiTable.put("Code2000", phiv);
      PhiTable.put("cm-roman", phiv);
      PhiTable.put("Consolas", phiv);
      PhiTable.put("Consolas Bold", phiv);
      PhiTable.put("Consolas Bold Italic", phiv);
      PhiTable.put("Constantia", phiv);
      PhiTable.put("Constantia Bold", phiv);
      PhiTable.put("Corbel", phiv);
      PhiTable.put("Corbel Bold", phiv);
      PhiTable.put("Euclid Symbol", phiv);
      PhiTable.put("Euclid Symbol Bold", phiv);
      PhiTable.put("Euclid Symbol Bold Italic", phiv);
      PhiTable.put("Euclid Symbol Italic", phiv);
      PhiTable.put("Lucida Console", phiv);
      PhiTable.put("Lucida Sans Unicode", phiv);
      PhiTable.put("MS Reference Sans Serif", phiv);
      PhiTable.put("MT Symbol", phiv);
      PhiTable.put("Palatino Linotype", phiv);
      PhiTable.put("Palatino Linotype Italic", phiv);
      PhiTable.put("Palatino Linotype Bold", phiv);
      PhiTable.put("Palatino Linotype Bold Italic", phiv);
      PhiTable.put("Symbol", phiv);
      PhiTable.put("Tiger", phiv);
      PhiTable.put("Batang", unknown);
      PhiTable.put("BatangChe", unknown);
      PhiTable.put("Dotum", unknown);
      PhiTable.put("DotumChe", unknown);
      PhiTable.put("Georgia Ref", unknown);
      PhiTable.put("Gulim", unknown);
      PhiTable.put("GulimChe", unknown);
      PhiTable.put("Gungsuh", unknown);
      PhiTable.put("GungsuhChe", unknown);
      PhiTable.put("MS Gothic", unknown);
      PhiTable.put("MS Mincho", unknown);
      PhiTable.put("MS PGothic", unknown);
      PhiTable.put("MS PMincho", unknown);
      PhiTable.put("MS Reference Serif", unknown);
      PhiTable.put("MS UI Gothic", unknown);
      PhiTable.put("NSimSun", unknown);
      PhiTable.put("SimHei", unknown);
      PhiTable.put("SimSun", unknown);
      PhiTable.put("Everson Mono Unicode", unknown);
      PhiTable.put("TITUS Cyberbit Basic", unknown);
      PhiTable.put("Verdana Ref", unknown);
      // logical Java font names.
      PhiTable.put("dialog.plain", unknown);
      PhiTable.put("dialog.bold", unknown);
      PhiTable.put("dialog.bolditalic", unknown);
      PhiTable.put("dialog.italic", unknown);
      PhiTable.put("dialoginput.plain", unknown);
      PhiTable.put("dialoginput.bold", unknown);
      PhiTable.put("dialoginput.bolditalic", unknown);
      PhiTable.put("dialoginput.italic", unknown);
      PhiTable.put("monospaced.plain", unknown);
      PhiTable.put("monospaced.bold", unknown);
      PhiTable.put("monospaced.bolditalic", unknown);
      PhiTable.put("monospaced.italic", unknown);
      PhiTable.put("sansserif.plain", unknown);
      PhiTable.put("sansserif.bold", unknown);
      PhiTable.put("sansserif.bolditalic", unknown);
      PhiTable.put("sansserif.italic", unknown);
      PhiTable.put("serif.plain", unknown);
      PhiTable.put("serif.bold", unknown);
      PhiTable.put("serif.bolditalic", unknown);
      PhiTable.put("serif.italic", unknown);

      CharReplaceTables.put(phi, PhiTable);
   } // static init

   /**
    * Sets whether stored symbol images are loaded.
    *
    * @param lg boolean flag.
    */
   public static synchronized void initialize(final boolean lg)
   {
      // This is read only for sym-font chars whose block is not -1.
      loadGifs = lg;
   } // initialize

   public static synchronized void register(final ExtendedChar c)
   {
      // Under PREFER_SYMFONTS the block is recomputed from FontMapper unless it is -1 or in the
      // private range.
      register(c, PREFER_SYMFONTS);
   }

   /**
    * Does all processing and initializing of a character. This should be called
    * first for a character before use.
    *
    * @param c         ExtendedChar to register
    * @param fontPrec  flag
    */
   public static synchronized void register(final ExtendedChar c, int fontPrec)
   {
      // Only modify the value if it already has a fontBlock assigned.
      if (c.getFontBlock() != -1) {

         // Chars in the private area keep their font block.
         if (c.getChar() < 0xE800 || c.getChar() > 0xFAFF) {
            // Chars in 0xE800..0xFAFF inclusive skip this switch. PREFER_SYSTEM (also 2) selects
            // the second case. PREFER_PER_CHAR_FONT, PER_CHAR_FONT_ONLY and unknown values leave
            // the block unchanged.
            switch (fontPrec) {
            case PREFER_SYMFONTS:
               c.setFontBlock(FontMapper.getFontBlock(c.getChar()));
               break;
            // The block is set to 0 only when the char or its replacement is displayable.
            // Otherwise the old block stays.
            case PREFER_SYSTEM_FONTS:
               // Will the new default font display this char?
               if (FontBroker.isCharDisplayable(c.getFont(), c.getChar()))
                  c.setFontBlock(0);
               break;
            default:
               break;
            }
         }
      } // if (fontBlock not -1)

      // The key is built from the font block, so it must be computed after the switch above.
      // Moving this line earlier would look up metrics under the old block.
      String key = getKey(c);
      // retrieve metrics. Start by checking to see if already there...
      if (!MetricsTable.containsKey(key)) {
         // The first Font stored under a key is kept. The toolkit metrics come from the char's own
         // font.
         if (c.isSystemFont()) {
            Font fn = c.getFont();
            // Store the font so we can always get it back if needed.
            if (FontTable.get(key) == null) {
               FontTable.put(key, fn);
            }
            // Create font metrics for the toolkit.
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(fn);
            MetricsTable.put(key, fm);
         }
         else {
            loadMetric(key);
         }
      }

      // If the SymFont class could not be loaded, no metrics exist for the key. A char of an image
      // block then falls back to its system font. A char drawn from shapes (block -1) keeps its
      // block and takes the size of its glyph in its font, when the font has one outside the
      // private use area; any other char gets no CharInfo or image.
      if (!MetricsTable.containsKey(key)) { // error
         if (c.getFontBlock() > 0) {
            c.setFontBlock(0);
            // A private-use char (a large operator, a letter of a math alphabet) is measured and
            // drawn as the standard char it stands for: what a system font holds there is not it.
            Font fn = c.getFont();
            if (getStandIn(c.getChar()) != c.getChar()) {
               Hashtable<String, Character> ht = CharReplaceTables.get(new Character(c.getChar()));
               if (ht == null) {
                  ht = new Hashtable<String, Character>();
                  CharReplaceTables.put(new Character(c.getChar()), ht);
               }
               ht.put(fn.getName(), new Character(getStandIn(c.getChar())));
               ht.put(fn.getFontName(), new Character(getStandIn(c.getChar())));
            }
            register(c, PER_CHAR_FONT_ONLY);
         }
         else if (c.getFontBlock() == -1 && getStandIn(c.getChar()) != c.getChar()) {
            // A private-use shape takes the size of the standard char it is drawn for.
            ExtendedChar standIn = new ExtendedChar(getStandIn(c.getChar()), -1);
            standIn.setFont(c.getFont(), PER_CHAR_FONT_ONLY);
            c.setCharInfo(standIn.getCharInfo());
         }
         else if (c.getFontBlock() == -1 && (c.getChar() < '\uE000' || c.getChar() > '\uF8FF')
                  && isCharDisplayable(c.getFont(), c.getChar())) {
            setFontInfo(c);
            // The shapes of accents and arrows, whose glyphs float above the baseline, are drawn
            // at the baseline: up to the glyph's height above it (hats, arrows) or around it
            // (bars, dots, tildes), so such a char takes the glyph's height as ascent and half of
            // it as descent. The horizontal braces are drawn centred on the baseline.
            CharInfo d = c.getCharInfo();
            if (d.ascent > 0 && d.descent < 0) {
               d.ascent += d.descent;
               d.descent = d.ascent / 2;
               if (c.getChar() == '\uFE37' || c.getChar() == '\uFE38') {
                  d.ascent -= d.descent;
               }
            }
         }
         return;
      }

      if (c.isSystemFont())
         setFontInfo(c);
      else {
         // get character bounding box
         ExtendedFontMetrics efm = (ExtendedFontMetrics) MetricsTable.get(key);
         CharInfo ci = efm.getInfo(c);
         // The point size always comes from the char's font, whatever the metrics object reported.
         ci.p = c.getFont().getSize();
         c.setCharInfo(ci);

         // if we are loading gifs, get a rendered char for display
         if ((c.getFontBlock() != -1) && loadGifs) {
            // The SymFont was cached by loadMetric under the same class name when its metrics were
            // loaded.
            SymFont sfn = SymFontTable.get(getSymFontKey(key));
            c.setCharImage(sfn.getCharImage(c));
         }
      }
   } // register

   /**
    * The standard char a private-use char stands for: the shapes drawn for the stretched
    * circumflex, harpoon, vertical arrows and horizontal brackets, and the large operators, as MO
    * and CharRender pair them, and the letters of the script, fraktur and double-struck alphabets
    * (Box.fixRunHoles); any other char stands for itself.
    *
    * @param c the char
    * @return the standard char
    */
   private static char getStandIn(final char c)
   {
      if (c >= '\uF000' && c <= '\uF019' || c >= '\uF080' && c <= '\uF099' || c >= '\uF100' && c <= '\uF119')
         return (char) ('A' + (c & 0x1F));
      if (c >= '\uF01A' && c <= '\uF033')
         return (char) ('a' + c - '\uF01A');
      switch (c) {
      case '\uE20F':
         return '\u220F';
      case '\uE210':
         return '\u2210';
      case '\uE211':
         return '\u2211';
      case '\uE22B':
         return '\u222B';
      case '\uE22C':
         return '\u222C';
      case '\uE22D':
         return '\u222D';
      case '\uE22E':
         return '\u222E';
      case '\uEE5E':
         return '^';
      case '\uE1C0':
         return '\u21C0';
      case '\uE191':
         return '\u2191';
      case '\uE193':
         return '\u2193';
      case '\uE195':
         return '\u2195';
      case '\uE504':
         return '\u23B5';
      case '\uE505':
         return '\u23B4';
      default:
         return c;
      }
   } // getStandIn

   /**
    * Gets the font metrics for a system font
    *
    * @param c ExtendedChar to get metrics for.
    */
   private static void setFontInfo(final ExtendedChar c)
   {
      CharInfo d = new CharInfo();
      char cval = c.getChar();
      // This uses the identity transform with anti-aliasing and fractional metrics on.
      FontRenderContext frc = new FontRenderContext(null, true, true);
      Font font = c.getFont();
      char[] chArr = new char[] { c.getChar() };
      // The lookup uses the face name, e.g. "Euclid Symbol Bold", not the family. The replace
      // tables are keyed the same way.
      Character newChar = FontBroker.getReplaceChar(chArr[0], font.getFontName());
      // Use the replacement char for this font if one is defined.
      if (newChar != null)
         chArr[0] = newChar;

      GlyphVector gv = font.createGlyphVector(frc, chArr);
      GlyphMetrics gm = gv.getGlyphMetrics(0);
      Rectangle2D vRect = gm.getBounds2D();
      float width = (float) vRect.getWidth();
      float height = (float) vRect.getHeight();
      float y = (float) vRect.getY();
      float advance = gm.getAdvance();
      float leftSideBearing = gm.getLSB();
      float rightSideBearing = gm.getRSB();
      // Round glyph dimensions away from zero.
      int glyphWidth = roundUp(width);
      int glyphHeight = roundUp(height);
      int glyphY = roundUp(y);
      int aw = Math.round(advance);
      int lsb = Math.round(leftSideBearing);
      int rsb = Math.round(rightSideBearing);

      // Glyph bounds use y growing downward from the baseline, so the top edge is negative above
      // it.
      d.ascent = -glyphY;
      d.descent = glyphHeight - d.ascent;
      // A negative descent for '=' is clamped to zero.
      if ((cval == '=') && (d.descent < 0))
         d.descent = 0;

      d.w = glyphWidth;
      d.aw = aw;
      d.origAW = aw;
      d.lsb = lsb;
      d.rsb = rsb;
      // The bearing is negated here. A stored lsb below -(size * 0.033) is then cut to 75%: at
      // size 30 the threshold is -0.99, so -4 becomes -3.
      d.lsb = -d.lsb;
      // if negative left side bearing is too big, then we take only
      // 75% of it in order to get rid of some gap between the char and
      // previous char.
      if (d.lsb < -(c.getSize() * 0.033))
         d.lsb = (int) (d.lsb * 0.75);

      // 'D' gains 1 and 'Q' gains 2 over the rounded glyph width.
      if (cval == 'D') {
         d.w++;
      }
      else if (cval == 'Q') {
         d.w += 2;
      }
      // for combining characters (accents) use lsb instead of aw.
      if (BoxUtilities.isCombining(cval)) {
         // This uses the local rounded lsb with its original sign, not the negated and possibly
         // scaled d.lsb.
         d.aw = lsb;
      }

      d.p = c.getFont().getSize();
      c.setCharInfo(d);
   } // setFontInfo


   /**
    * Rounds a float value away from zero.
    *
    * @param x float value to round.
    * @return rounded value.
    */
   private static int roundUp(final float x)
   {
      // For example, -0.5 gives -1, 0.5 gives 1 and 0 stays 0.
      if (x < 0) {
         return (int) Math.floor(x);
      }

      return (int) Math.ceil(x);
   } // roundUp


   /**
    * Tries to load SymFont metrics which will give all the info needed to layout
    * a character.
    *
    * @param key
    */
   private static void loadMetric(final String key)
   {
      // "sym3-p24" resolves to class welmefen.symfonts.sym3. A block of -1 gives "sym-1-p24", whose
      // prefix "sym" is mapped to symm1.
      String class_name = getSymFontKey(key);
      SymFont s_fnt = SymFontTable.get(class_name);

      // get or instantiate the font itself
      if (s_fnt == null) {
         try {
            // This needs a public no-arg constructor. A failed load caches nothing, so each later
            // register of that key tries again.
            s_fnt = (SymFont) Class.forName(class_name).newInstance();
            SymFontTable.put(class_name, s_fnt);
         }
         catch (Exception e) {
            System.out.println("Couldn't instantiate symfont for " + key);
         }
      }

      if (s_fnt != null) {
         // In a sym key the first 'p' is the one after the dash, e.g. "sym3-p24" gives 24. The
         // block number is digits only, so it never holds a 'p'.
         int p_size = Integer.parseInt(key.substring(key.indexOf("p") + 1));
         ExtendedFontMetrics efm = s_fnt.getFontMetric(p_size);
         MetricsTable.put(key, efm);
      }
   } // loadMetric


   /**
    * Creates a key for a font to be used in metrics and font tables.
    *
    * @param c   ExtendedChar to get key for.
    * @return  String "key" for looking up font metrics and info in hashtables.
    */
   static String getKey(final ExtendedChar c)
   {
      Font fn = c.getFont();
      String key;
      if (c.isSystemFont()) {
         // For example, "Serif-p12-s1" uses the logical name, point size and style bits.
         // getFontByKey parses this exact layout back.
         key = fn.getName() + "-p" + fn.getSize() + "-s" + fn.getStyle();
      }
      else {
         // Sym keys carry no style, so all styles of one block and size share metrics.
         key = "sym" + c.getFontBlock() + "-p" + fn.getSize();
      }

      return key;
   } // getKey


   /**
    * Gets a SymFont key from the regular font key.
    *
    * @param key    String key for the font metrics hashtables.
    * @return SymFont class name
    */
   private static String getSymFontKey(final String key)
   {
      // The class is named after the key part before the first '-',
      // e.g. symm2-p24 gives welmefen.symfonts.symm2
      String class_name = "welmefen.symfonts." + key.substring(0, key.indexOf("-"));

      // A key without a font block number maps to symm1.
      if (class_name.equals("welmefen.symfonts.sym"))
         class_name = "welmefen.symfonts.symm1";
      return class_name;
   }

   /**
    * Recreates the font from a String key.
    * @param key key representing font
    * @return   font
    */
   public static synchronized Font getFontByKey(final String key)
   {
      // first see if it's already in the table
      Font fn = FontTable.get(key);
      if (fn == null) {
         int p = key.indexOf("-p");
         int s = key.indexOf("-s");
         String name = key.substring(0, p);
         int point = 0;
         int style = 0;

         try {
            // With bad numbers, point and style stay 0. The font is still created and cached under
            // the key.
            point = Integer.parseInt(key.substring(p + 2, s));
            style = Integer.parseInt(key.substring(s + 2));
         }
         catch (NumberFormatException ee) {
            System.out.println(Messages.getString("invalid number format in font key"));
         }

         fn = new Font(name, style, point);
         FontTable.put(key, fn);
      }

      return fn;
   } // getFontByKey


   /**
    * Gets a names of font that should be used for displaying given character. How
    * the guessing is done depends on given parameter value and use of FontMapper.
    * Please note that if custom font has been defined, it will be used.
    *
    * @param c           char to be displayed.
    * @param useCharFont flag, true = use per char font, false = use font mapping.
    * @return String name of font family to be used
    */
   public static String getFontFamily(final char c, final boolean useCharFont)
   {
      // If we have defined a custom font, use it always.
      if (customFont != null)
         return customFont.getFamily();

      // The per-char table is consulted only without a custom font. A char with no entry falls
      // through to the block mapping.
      if (useCharFont) {
         // Here we always ask for default char font based on char number.
         final String charFont = getDefaultFontForChar(c);
         if (charFont != null) {
            return charFont;
         }
      }

      // Only types 100 to 103 have entries. Any other type yields null.
      int type = FontMapper.getFontBlock(c, true);
      return FontMappingTable.get(String.valueOf(type));
   } // getFontFamily


   /**
    * Stores the requested size as the point size.
    *
    * @param size_request      requested size
    * @param pts               point sizes array
    * @param com               Graphics Component to draw on
    */
   public static void findPointSizes(final int size_request, final int[] pts, final Component com)
   {
      // Only pts[0] is written, so pts needs at least one slot.
      pts[0] = size_request;
   }

   /**
    * Gets a font metric for the given key.
    *
    * @param key  String Key for finding font metrics.
    * @return FontMetrics object or null, if one doesn't exist.
    */
   public static synchronized FontMetrics getFontMetrics(final String key)
   {
      return (FontMetrics) MetricsTable.get(key);
   }

   /**
    * Save font metrics to Hashtable.
    *
    * @param key  key used in lookup.
    * @param fm FontMetrics to put in hashtable.
    */
   public static synchronized void registerFontMetrics(final String key, final FontMetrics fm)
   {
      // An entry put here stops register from computing metrics for that key.
      MetricsTable.put(key, fm);
   }

   /**
    * Get the ascent for the given FontMetrics
    *
    * @param fm
    * @return ascent
    */
   public static int getAscent(final FontMetrics fm)
   {
      return fm.getAscent();
   }

   /**
    * Get the descent for the given FontMetrics
    *
    * @param fm
    * @return descent
    */
   public static int getDescent(final FontMetrics fm)
   {
      return fm.getDescent();
   }

   /**
    * Get the width of a upper case M for a font metric.
    *
    * @param fm FontMetric to get width for.
    * @return width  (approximate for non Latin fonts)
    */
   public static int getMWidth(final FontMetrics fm)
   {
      Font fn = fm.getFont();

      // Fonts without an 'M' glyph fall back to their point size.
      if (GraphicsUtilities.canDisplay(fn, 'M'))
         return fm.charWidth('M');

      return fn.getSize();
   }

   /**
    * Gets the bounding box for an ExtendedChar by rendering it and scanning
    * the pixels.
    *
    * @param c ExtendedChar
    * @param com Component to use as "Image Observer"
    *
    * @return CharInfo bounding box
    */
   public static synchronized CharInfo getBoundingBox(final ExtendedChar c, final Component com)
   {
      final Image offscreen = CharRender.getCharImage(c, Color.black, Color.white);
      final int h = offscreen.getHeight(com);
      final int w = offscreen.getWidth(com);
      final int[] pix = new int[h * w];
      final PixelGrabber pg = new PixelGrabber(offscreen, 0, 0, w, h, pix, 0, w);

      try {
         // If interrupted, the scan still runs. Pixels left at 0 have zero RGB and count as black.
         pg.grabPixels();
      }
      catch (InterruptedException e) {
         System.err.println(Messages.getString("interrupted waiting for pixels!"));
      }

      // calculate bounding box of the character
      int i;
      int j;
      int pixel;
      // With no dark pixel, top stays h and bottom 0.
      int top = h;
      int bottom = 0;
      int right = 0;
      int left = w;
      for (j = 0; j < h; j++) {
         for (i = 0; i < w; i++) {
            // do NOT invert b/w
            pixel = pix[j * w + i];
            if (isBlack(pixel)) {
               if (j < top)
                  top = j;
               if (j > bottom)
                  bottom = j;
               if (i < left)
                  left = i;
               if (i > right)
                  right = i;
            }
         }
      }

      // Data for the bounding box
      CharInfo ci = new CharInfo();
      // The baseline is taken to lie on image row c.getAscent(). With ascent 20, top row 5 and
      // bottom row 24, ascent is 15 and descent 4.
      ci.ascent = c.getAscent() - top;
      ci.descent = bottom - c.getAscent();
      ci.w = right - left;

      return ci;
   } // getBoundingBox


   /**
    * Gets whether a pixel is black.
    *
    * @param pixel pixel color
    * @return true = black, false = otherwise.
    */
   private static boolean isBlack(final int pixel)
   {
      // See if pixel is 'black'.
      final int red = (pixel >> 16) & 0xff;
      final int green = (pixel >> 8) & 0xff;
      final int blue = pixel & 0xff;
      if ((red < 10) && (green < 10) && (blue < 10))
         return true;

      return false;
   }

   /**
    * Method which is used to query whether the new font system is enabled.
    * @return boolean value, true = use new font system
    */
   public static boolean isNewFontSystemEnabled()
   {
      return useNewFontSystem;
   }

   /**
    * Method which is used to enable or disable new fonts system.
    * @param b boolean value, true = use new font system
    */
   public static void setNewFontSystemEnabled(final boolean b)
   {
      useNewFontSystem = b;
   }

   /**
    * Sets name of preferred font model to be used.
    * @param model model to be used
    */
   public static void setFontModel(final int model)
   {
      // Any value other than 1, including SYSTEM_FONTS_ONLY and unknown ones, turns the new system
      // on.
      if (model == PREFER_INTERNAL_FONTS)
         useNewFontSystem = false;
      else
         useNewFontSystem = true;
   }

   /**
    * Replaces font mapping table with the one given file name. Note that mapping
    * is added to table only in case something is specified for given font type.
    * Absence of any font type keys in file means that old mappings are kept.
    * @param file font mapping file (=property type file).
    */
   public final static void setFontMappingFile(final String file)
   {
      OptionsInfo fontInfo = new OptionsInfo(file);
      fontInfo.readOptions();
      // Only keys 100 to 103 are read. Missing or empty values keep the current mapping.
      if (fontInfo.isEmpty() == false) {
         String value = fontInfo.getOption("100");
         if (value != null && value.length() > 0)
            FontMappingTable.put("100", value);
         value = fontInfo.getOption("101");
         if (value != null && value.length() > 0)
            FontMappingTable.put("101", value);
         value = fontInfo.getOption("102");
         if (value != null && value.length() > 0)
            FontMappingTable.put("102", value);
         value = fontInfo.getOption("103");
         if (value != null && value.length() > 0)
            FontMappingTable.put("103", value);
      }
   } // setFontMappingFile

   /**
    * Checks whether given font can display given character. Also the replacement
    * shapes are tested if available.
    *
    * @param f    font to be tested
    * @param c    character to be displayed
    * @return boolean value, true = character can be displayed
    */
   public static boolean isCharDisplayable(final Font f, final char c)
   {
      if (f != null) {
         Character newChar = getReplaceChar(c, f.getFontName());
         // We return true if can display original char or the replacement char if any.
         if ((newChar == null && GraphicsUtilities.canDisplay(f, c))
            || (newChar != null && GraphicsUtilities.canDisplay(f, newChar)))
            return true;
      }

      return false;
   } // isCharDisplayable

   /**
    * Gets the replacement char for given char and font. If no replacement is
    * needed, then null is returned.
    * @param origchar original char to replace
    * @param fontname name of font used
    * @return replacement char, null if none
    */
   public static Character getReplaceChar(final char origchar, final String fontname)
   {
      // Only the two phi forms have tables, so any other char returns null at once. Font names
      // must match exactly, case included.
      final Hashtable<String, Character> ht = CharReplaceTables.get(new Character(origchar));
      if (ht == null)
         return null;

      return ht.get(fontname);
   } // getReplaceChar

   /**
    * Method which is used to enable or disable anti-aliasing in rendering.
    * Anti-aliasing is used as default behavior.
    *
    * @param b boolean flag, true = anti-aliasing on
    */
   public static void setAntialiasingEnabled(final boolean b)
   {
      antiAliasingEnabled = b;
   }

   /**
    * Method which is used to query anti-aliasing status.
    *
    * @return boolean value, true = anti-aliasing on
    */
   public static boolean isAntialiasingEnabled()
   {
      return antiAliasingEnabled;
   }

   /**
    * Method which is used to set default font for the whole program.
    * Its family is also used as the alphanumeric font mapping.
    *
    * @param f font to be used
    */
   public static void setDefaultFont(final Font f)
   {
      defaultFont = f;
      // also put value in font mapping table
      if (f != null)
         FontMappingTable.put("100", f.getFamily());
      else
         FontMappingTable.put("100", "Times New Roman");
   } // setDefaultFont

   /**
    * Method which is used to get default font of the WebEq.
    * @return Font object representing default font
    */
   public static Font getDefaultFont()
   {
      return defaultFont;
   }

   /**
    * Method used to set a name of default font which should be used with given
    * character.
    * @param fontFamily name of font family to be used
    * @param c          character which requires this font
    */
   public static void setDefaultFontForChar(final String fontFamily, final char c)
   {
      // A later call for the same char replaces the family. A null family throws
      // NullPointerException.
      CharFontTable.put(c, fontFamily);
   }

   /**
    * Method to retrieve the font family name for given char from internal
    * default font table. If nothing is found, null is returned.
    * @param c char to get default font name for
    *
    * @return   font family name or null
    */
   public static String getDefaultFontForChar(final char c)
   {
      // Hashtable rejects null values, so a stored family is never null. Null here always means no
      // entry.
      if (CharFontTable.containsKey(c))
         return CharFontTable.get(c);

      return null;
   } // getDefaultFontForChar

   /**
    * Method which is used to set custom font for the whole program.
    * This custom font can override font mapping when it is used.
    * @param f font to be used
    */
   public static void setCustomFont(final Font f)
   {
      customFont = f;
   }

   /**
    * Method which is used to get custom font of the WebEq.
    * @return Font object representing custom font
    */
   public static Font getCustomFont()
   {
      return customFont;
   }

} // class FontBroker
