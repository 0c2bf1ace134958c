/*
 * Turns toolbar button configurations into TemplateImage objects, each holding a cue, width,
 * ascent, height and a picture whose background is made transparent. createButtonImage picks the
 * source from the button: a numbered slot of built-in image data decoded by getImage, a MathML
 * rendering, or one or more glyphs drawn by CharRender. getUnscaledButtonImage caches each result
 * under the button's MathML text or entity label. getButtonImage scales the cached image to the
 * button's inner box, or returns a red-crossed placeholder when no image can be made. The slot
 * tables, the cache and the MathML options are all static and shared by every caller.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import welmefen.app.DEquation;
import welmefen.app.DEquationFactory;
import welmefen.app.EquationOptions;
import welmefen.constants.CommandIDConstants;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.resources.Messages;
import welmefen.symfonts.ArrayData;
import welmefen.util.GraphicsUtilities;

public class TemplateImageFactory implements CommandIDConstants {
    /**
     * Per-slot cue text handed to each slot's TemplateImage; entries stay null unless
     * resetCuesForACS sets them, which it does only for slots 1 and 52.
     */
    static String[] cue = new String[122];
    /**
     * Per-slot value passed to TemplateImage as the width, with a and h passed as ascent and
     * height; every slot starts at 24, 12 and 24.
     */
    static int[] w = new int[122];
    static int[] a = new int[122];
    static int[] h = new int[122];
    /**
     * Passed with the slot's int data to ArrayData.setInts when decoding; set to 55 for every
     * slot.
     */
    static int[] b = new int[122];

    /**
     * Packed image data per slot, indexed by the value imgID returns, so valid slots run from 0 to
     * 121.
     */
    static int[][] images = new int[122][];

    /**
     * The generated image data of the slots (written by the templatemaker tools, TemplateMaker for
     * 0 to 110 and ImageMaker for 111 to 121) is not in the repo. Every slot holds this blank 24x24
     * GIF in the templates' background colour, which createButtonImage makes transparent.
     */
    static final int[] BLANK_IMAGE = {
        0xc7c9c6b8, 0xb9e19880, 0x98807080, 0x806c6958, 0x808080ac, 0x80808080,
        0x98809880, 0x80829604, 0x0f294b6d, 0x8f231c34, 0x5a0b335e, 0x3c7b8f06,
        0x62c816d3, 0x8180bb80
        };

    static {
        // Gives all 122 slots the same defaults, so every slot decodes to the same picture and
        // measures alike.
        for (int i = 0; i < images.length; i++) {
            w[i] = 24;
            a[i] = 12;
            h[i] = 24;
            b[i] = 55;
            images[i] = BLANK_IMAGE;
        }
    }

    /**
     * Cache of unscaled images keyed by MathML text or entity label; only non-null results are
     * stored, so a failing button is rebuilt on every lookup.
     */
    static final Hashtable<String, TemplateImage> TemplateImageTable = new Hashtable<String, TemplateImage>();

    /**
     * Shared renderer settings; createRawMathMLButtonImage overwrites point size, DPI and
     * background on each call before using them.
     */
    static final EquationOptions options = new EquationOptions();

    /**
     * Decodes one slot with ImageIO; the index must lie in 0..121 or the array access throws, and
     * an IOException while reading yields null.
     */
    public static BufferedImage getImage(int index) {

        ArrayData ad = new ArrayData();
        ad.setInts(images[index], b[index]);

        ByteArrayInputStream bais = new ByteArrayInputStream(ad.getBytes());
        BufferedImage img;

        try {
            img = ImageIO.read(bais);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // copy
        BufferedImage ret = (BufferedImage) GraphicsUtilities.createImage(img.getWidth(), img.getHeight());
        // Drawing into a new image from GraphicsUtilities gives the caller a copy at the decoded
        // size, which applyFilter then edits pixel by pixel.
        Graphics2D g = (Graphics2D) ret.getGraphics();
        g.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();

        return ret;
    }

    /**
     * Maps a command ID to an image slot: 208 shares slot 53, IDs below 122 map to themselves, and
     * all others give -1. A negative ID is returned unchanged, and createButtonImage treats any
     * negative result as having no slot.
     */
    public static int imgID(int commandID) {
        if (commandID == 208) {
            return 53;
        } else if (commandID < 122) {
            return commandID;
        } else
            return -1;
    }

    /**
     * Returns {ascent, height, width} of the unscaled image, in that order, or null when no image
     * can be made.
     */
    public static int[] getImageDimension(ConfigButton cb) {
        int dims[] = new int[3];
        TemplateImage ti = getUnscaledButtonImage(cb);
        if (ti != null) {
            dims[0] = ti.ascent;
            dims[1] = ti.height;
            dims[2] = ti.width;
        } else {
            dims = null;
        }

        return dims;
    }

    /**
     * The key must not be null, since Hashtable throws NullPointerException for a null key.
     * Buttons with equal keys share one image, whatever their command IDs.
     */
    public static TemplateImage getUnscaledButtonImage(ConfigButton cb) {
        String key;
        if (cb.getType().equals("MATHML")) {
            key = cb.getDisplayMathML();
        } else {
            key = cb.getEntityLabel();
        }

        TemplateImage ti;
        if (TemplateImageTable.containsKey(key)) {
            ti = TemplateImageTable.get(key);
        } else {
            ti = TemplateImageFactory.createButtonImage(cb);
            // Null is never stored, because Hashtable rejects null values; the next call for this
            // key simply tries again.
            if (ti != null) {
                TemplateImageTable.put(key, ti);
            }
        }

        return ti;
    }

    /**
     * Fits the cached image into the button's inner box, which is rtWidth and rtHeight less an
     * inset on each side. Without a usable image it returns a placeholder of that box size with an
     * error cue, its ascent taken from the toolbar's maximum ascent times cb.factor.
     */
    public static TemplateImage getButtonImage(ConfigButton cb) {
        TemplateImage ti = getUnscaledButtonImage(cb);
        if (ti == null) {
            return new TemplateImage(Messages.getString("Error in toolbar configuration"),
                    cb.rtWidth - 2 * cb.inset, (int) (cb.getToolbar().getMaxAscent() * cb.factor), cb.rtHeight - 2
                            * cb.inset, noButtonImage(ConfigButton.mycolor, cb.rtWidth - 2 * cb.inset, cb.rtHeight - 2
                            * cb.inset));
        } else if (ti.image == null) {
            return new TemplateImage(Messages.getString("Can't instantiate toolbar button image"),
                    cb.rtWidth - 2 * cb.inset, (int) (cb.getToolbar().getMaxAscent() * cb.factor), cb.rtHeight - 2
                            * cb.inset, noButtonImage(ConfigButton.mycolor, cb.rtWidth - 2 * cb.inset, cb.rtHeight - 2
                            * cb.inset));
        } else {

            int ww, hh, aa;
            if (cb.shouldTreatAsImage()) {
                // Image-style buttons are fitted to the box with their proportions kept: for a
                // 24x24 inner box and a 48x24 image, xfactor is 0.5 and yfactor 1.0, so the
                // smaller 0.5 gives 24x12 and halves the ascent.
                float xfactor = (float) (cb.rtWidth - 2 * cb.inset) / ti.width;
                float yfactor = (float) (cb.rtHeight - 2 * cb.inset) / ti.height;
                float factor = xfactor < yfactor ? xfactor : yfactor;
                // Any factor above 0.95, including one above 1, becomes 1, so near fits keep their
                // size and images are never enlarged here.
                if (factor > 0.95)
                    factor = (float) 1.0;

                ww = (int) (ti.width * factor);
                hh = (int) (ti.height * factor);
                aa = (int) (ti.ascent * factor);
            } else {
                // Other buttons scale all three measures by the button's own factor, with no
                // fitting to the box.
                ww = (int) (ti.width * cb.factor);
                hh = (int) (ti.height * cb.factor);
                aa = (int) (ti.ascent * cb.factor);
            }

            // getScaledInstance() rejects sizes <= 0
            if (ww <= 0)
                ww = 1;
            if (hh <= 0)
                hh = 1;

            // The SCALE_SMOOTH result is redrawn into a fresh image so the caller gets a
            // BufferedImage of exactly ww by hh.
            Image scaledImage = ti.image.getScaledInstance(ww, hh, Image.SCALE_SMOOTH);
            BufferedImage img = (BufferedImage) GraphicsUtilities.createImage(ww, hh);
            Graphics g = img.getGraphics();
            g.drawImage(scaledImage, 0, 0, ww, hh, null);
            g.dispose();

            return new TemplateImage(ti.cue, ww, aa, hh, img);
        }
    }

    /**
     * The order of the tests matters: a command ID with an image slot wins even for a MathML-type
     * button, and only then are MathML, a missing character list, one character and several
     * characters tried.
     */
    public static TemplateImage createButtonImage(ConfigButton cb) {
        TemplateImage t;
        int index = imgID(cb.getCommandID());
        if (index >= 0) {
            BufferedImage returnImg = getImage(index);
            // Slot images lose this fixed background colour rather than the button's own colour.
            applyFilter(returnImg, 0xffece9d8);

            t = new TemplateImage(cue[index], w[index], a[index], h[index], returnImg);
        } else if (cb.getType().equals("MATHML")) {
            t = createRawMathMLButtonImage(cb);
        } else if (cb.getExtendedChar() == null) {
            // The label names no known character: no image, and getButtonImage shows the
            // configuration error.
            t = null;
        } else if (cb.getExtendedChar().length == 1) {
            t = createSingleCharButtonImage(cb);
        } else {
            t = createMultiCharButtonImage(cb);
        }
        return t;
    }

    /**
     * Renders the button's display MathML as an equation image. Any exception while setting up the
     * renderer is printed and yields null, which getButtonImage turns into the configuration-error
     * placeholder.
     */
    private static TemplateImage createRawMathMLButtonImage(ConfigButton cb) {
        DEquation eq = null;
        java.awt.Color bgColor = cb.getParent().getBackground();
        try {
            // Small-sized buttons get the larger 36-point rendering and all others get 24 points,
            // both at 72 DPI.
            if (cb.isSmallSizedButton()) {
                options.setPointsize(3 * 12);
            } else {
                options.setPointsize(2 * 12);
            }
            options.setDPI(72);
            options.setBackgroundColor(bgColor);
            eq = (DEquation) DEquationFactory.instantiateEquationProvider(cb.getDisplayMathML(), options, null);
            eq.setIgnoreLineBreak(true);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

        BufferedImage returnImg = (BufferedImage) eq.instantiateImage();
        // The renderer was given the parent's background, so that is the colour made transparent.
        applyFilter(returnImg, bgColor.getRGB());

        int origW = eq.getEquationSize().width;
        int origH = eq.getEquationSize().height;
        int origA = eq.getEquationAscent();
        return new TemplateImage(cb.getCue(), origW, origA, origH, returnImg);
    }

    /**
     * Draws one glyph in black on ConfigButton.mycolor, then clears that colour. For a few labels
     * the glyph's measures are padded before drawing; the changes go to the ExtendedChar object
     * itself, and when reached through getUnscaledButtonImage this runs once per cached key.
     */
    private static TemplateImage createSingleCharButtonImage(ConfigButton cb) {
        ExtendedChar c = cb.getExtendedChar()[0];
        String label = cb.getLabel();

        // adjust the bounding box of certain glyphs
        if (label.equals("hat")) {
            // The hat gains 4 pixels of ascent and 2 of width; the labels below are padded the
            // same way.
            c.setAscent(c.getAscent() + 4);
            c.setWidth(c.getWidth() + 2);
        }
        if (label.equals("check")) {
            c.setDescent(c.getDescent() + 1);
            c.setAscent(c.getAscent() + 3);
            c.setWidth(c.getWidth() + 1);
        }
        if (label.equals("clb") || label.equals("cub")) {
            c.setAscent(c.getAscent() + 2);
            c.setWidth(c.getWidth() + 3);
        }
        if (label.equals("tilde")) {
            c.setDescent(c.getDescent() + 2);
            c.setAscent(c.getAscent() + 2);
            c.setWidth(c.getWidth() + 3);
        }

        if (label.equals("rangle") || label.equals("langle")) {
            c.setWidth(c.getWidth() + 3);
        }

        if (label.equals("deg")) {
            c.setWidth(c.getWidth() + 1);
            c.setDescent(c.getDescent() + 4);
            c.setAscent(c.getAscent() + 2);
        }

        if (label.equals("%")) {
            c.setWidth(c.getWidth() + 1);
        }

        int ww = c.getWidth();
        int hh = c.getHeight();
        int aa = c.getAscent();
        // The measures are read after the padding, so the drawn area includes the extra room.
        BufferedImage tempImg = (BufferedImage) CharRender.getCharImage(c, java.awt.Color.black, ConfigButton.mycolor, ww, hh);
        // A glyph whose stored image is not in the repo gets a blank placeholder of its size.
        if (tempImg == null) {
            tempImg = (BufferedImage) GraphicsUtilities.createImage(ww > 0 ? ww : 1, hh > 0 ? hh : 1);
        }
        applyFilter(tempImg, ConfigButton.mycolor.getRGB());
        return new TemplateImage(cb.getCue(), ww, aa, hh, tempImg);
    }

    /**
     * Lays the glyphs side by side on one shared baseline: width is the sum of the widths, ascent
     * the largest ascent and descent the largest descent. Glyphs of width 8, ascent 10, descent 3
     * and of width 5, ascent 6, descent 5 give an image 13 wide and 15 high with ascent 10.
     */
    private static TemplateImage createMultiCharButtonImage(ConfigButton cb) {
        ExtendedChar c[] = cb.getExtendedChar();
        int totalHeight = 0;
        int totalWidth = 0;
        int totalAscent = 0;
        int totalDescent = 0;
        for (int i = 0; i < c.length; i++) {
            totalWidth += c[i].getWidth();
            int dd = c[i].getDescent();
            if (dd > totalDescent) {
                totalDescent = dd;
            }

            int aa = c[i].getAscent();
            if (aa > totalAscent) {
                totalAscent = aa;
            }
        }
        totalHeight = totalAscent + totalDescent;
        BufferedImage tmpImg = (BufferedImage) GraphicsUtilities.createImage(totalWidth, totalHeight);
        Graphics g = tmpImg.getGraphics();
        g.setColor(ConfigButton.mycolor);
        // The canvas is filled with the button colour first, so the gaps around shorter glyphs
        // also turn transparent in applyFilter.
        g.fillRect(0, 0, totalWidth, totalHeight);
        int pp = 0;
        for (int i = 0; i < c.length; i++) {
            int ww = c[i].getWidth();
            int hh = c[i].getHeight();
            int aa = c[i].getAscent();

            java.awt.Image charImg = CharRender.getCharImage(c[i], java.awt.Color.black, ConfigButton.mycolor, ww, hh);
            // Each glyph's top is placed at totalAscent minus its own ascent so the baselines line
            // up; in the example the second glyph lands at x 8, y 4.
            g.drawImage(charImg, pp, totalAscent - aa, null);
            pp += ww;
        }
        g.dispose();
        applyFilter(tmpImg, ConfigButton.mycolor.getRGB());
        return new TemplateImage(cb.getCue(), totalWidth, totalAscent, totalHeight, tmpImg);
    }

    /**
     * Fills the box with the given colour and crosses it with two red diagonals, each made three
     * lines wide by one-pixel offsets.
     */
    private static BufferedImage noButtonImage(Color mycolor, int width, int height) {
        BufferedImage img = (BufferedImage) GraphicsUtilities.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(mycolor);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.red);
        g.drawLine(0, 0, width, height);
        g.drawLine(1, 0, width, height - 1);
        g.drawLine(0, 1, width - 1, height);
        g.drawLine(0, height, width, 0);
        g.drawLine(0, height - 1, width - 1, 0);
        g.drawLine(1, height, width, 1);
        g.dispose();
        return img;
    }

    /**
     * Makes every pixel whose RGB matches the given color fully transparent.
     */
    private static void applyFilter(BufferedImage image, int rgb) {
        int markColor = rgb | 0xff000000; // the color to be set transparent
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int col = image.getRGB(x, y);
                // Alpha is ignored in the match: for rgb 0xece9d8 the mark is 0xffece9d8, so a
                // pixel 0x80ece9d8 also matches and becomes 0x00ece9d8, keeping its colour but
                // fully transparent.
                if ((col | 0xff000000) == markColor) {
                    image.setRGB(x, y, (0xffffff & col)); // set the alpha
                    // component to 0
                }
            }
        }
    }

    /**
     * Sets cue text with shortcut hints for slots 1 and 52 only. Images already cached keep the
     * cue string they were built with.
     */
    public static void resetCuesForACS() {
        cue[1] = Messages.getString("Subscript") + " (Ctrl+Shift+B)";
        cue[52] = Messages.getString("Definite integral") + " (Ctrl+Shift+I)";
    }
}
