package welmefen.fonts;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

/**
 * Scales a glyph image, drawn black on white, to a given size and colours it: black becomes the
 * foreground, white the background and grey a blend of the two. Scaling averages the covered
 * source area, so edges stay smooth. Transparent source pixels count as white.
 */
public class ScaleColorFilter extends ImageFilter {

    private int destWidth;
    private int destHeight;
    private Color fg;
    private Color bg;

    private int srcWidth;
    private int srcHeight;
    /** Coverage of each source pixel: 0 for white, 1 for black. */
    private float[] coverage;

    /**
     * @param w width of the result
     * @param h height of the result
     * @param fgColor colour for black
     * @param bgColor colour for white
     */
    public ScaleColorFilter(int w, int h, Color fgColor, Color bgColor) {
        destWidth = w;
        destHeight = h;
        fg = fgColor;
        bg = bgColor;
    }

    public void setDimensions(int width, int height) {
        srcWidth = width;
        srcHeight = height;
        coverage = new float[Math.max(0, width * height)];
        consumer.setDimensions(destWidth, destHeight);
    }

    public void setColorModel(ColorModel model) {
        consumer.setColorModel(ColorModel.getRGBdefault());
    }

    public void setHints(int hints) {
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | (hints & ImageConsumer.SINGLEFRAME));
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                store(x + i, y + j, model.getRGB(pixels[off + j * scansize + i] & 0xff));
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                store(x + i, y + j, model.getRGB(pixels[off + j * scansize + i]));
            }
        }
    }

    private void store(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= srcWidth || y >= srcHeight) {
            return;
        }
        float alpha = ((argb >>> 24) & 0xff) / 255f;
        float r = (argb >> 16) & 0xff;
        float g = (argb >> 8) & 0xff;
        float b = argb & 0xff;
        float darkness = 1f - (r + g + b) / (3f * 255f);
        coverage[y * srcWidth + x] = darkness * alpha;
    }

    public void imageComplete(int status) {
        if (status == IMAGEERROR || status == IMAGEABORTED || srcWidth <= 0 || srcHeight <= 0) {
            consumer.imageComplete(status);
            return;
        }
        int[] out = new int[destWidth * destHeight];
        double sx = (double) srcWidth / destWidth;
        double sy = (double) srcHeight / destHeight;
        for (int dy = 0; dy < destHeight; dy++) {
            double y0 = dy * sy;
            double y1 = y0 + sy;
            for (int dx = 0; dx < destWidth; dx++) {
                double x0 = dx * sx;
                double x1 = x0 + sx;
                out[dy * destWidth + dx] = blend(average(x0, x1, y0, y1));
            }
        }
        consumer.setPixels(0, 0, destWidth, destHeight, ColorModel.getRGBdefault(), out, 0, destWidth);
        consumer.imageComplete(status);
    }

    /**
     * Mean coverage of the source area [x0, x1) by [y0, y1), each pixel weighted by the part of
     * it inside.
     */
    private float average(double x0, double x1, double y0, double y1) {
        double sum = 0;
        double area = 0;
        int ys = (int) Math.floor(y0);
        int ye = Math.min(srcHeight, (int) Math.ceil(y1));
        int xs = (int) Math.floor(x0);
        int xe = Math.min(srcWidth, (int) Math.ceil(x1));
        for (int y = ys; y < ye; y++) {
            double wy = Math.min(y + 1, y1) - Math.max(y, y0);
            if (wy <= 0) {
                continue;
            }
            for (int x = xs; x < xe; x++) {
                double wx = Math.min(x + 1, x1) - Math.max(x, x0);
                if (wx <= 0) {
                    continue;
                }
                sum += coverage[y * srcWidth + x] * wx * wy;
                area += wx * wy;
            }
        }
        return (area > 0) ? (float) (sum / area) : 0f;
    }

    private int blend(float c) {
        int r = Math.round(bg.getRed() + (fg.getRed() - bg.getRed()) * c);
        int g = Math.round(bg.getGreen() + (fg.getGreen() - bg.getGreen()) * c);
        int b = Math.round(bg.getBlue() + (fg.getBlue() - bg.getBlue()) * c);
        int a = Math.round(bg.getAlpha() + (fg.getAlpha() - bg.getAlpha()) * c);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
