package welmefen.jpeg;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import welmefen.resources.Messages;

/**
 * Writes a java.awt.Image as a baseline JPEG (JFIF) file: YCbCr colour with no subsampling, or
 * grayscale; the forward DCT; quantisation by the standard tables scaled to a quality factor; and
 * Huffman tables made for the image by Huffman. Everything happens in the constructor.
 */
public class Jpeg
{
    /** Quality used when the caller gives none. */
    private static final int DEFAULT_QUALITY = 75;

    /** Luminance quantisation table of the JPEG standard (Annex K), natural order. */
    private static final int[] LUMINANCE_TABLE = {
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99 };

    /** Chrominance quantisation table of the JPEG standard (Annex K), natural order. */
    private static final int[] CHROMINANCE_TABLE = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99 };

    /** ZIGZAG[k] is the natural (row-major) index of the k-th coefficient in zigzag order. */
    private static final int[] ZIGZAG = new int[64];

    /** COS[u][x] = C(u)/2 * cos((2x+1)u pi/16), so that F = COS f COS^T. */
    private static final double[][] COS = new double[8][8];

    static
    {
        int k = 0;
        for (int d = 0; d < 15; d++)
        {
            for (int i = 0; i <= d; i++)
            {
                int row = (d % 2 == 0) ? d - i : i;
                int col = d - row;
                if (row < 8 && col < 8)
                    ZIGZAG[k++] = row * 8 + col;
            }
        }
        for (int u = 0; u < 8; u++)
        {
            double cu = (u == 0) ? Math.sqrt(0.5) : 1.0;
            for (int x = 0; x < 8; x++)
                COS[u][x] = cu / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
        }
    }

    private int width;
    private int height;
    /** Number of components: 3 for YCbCr, 1 for grayscale. */
    private int ncomp;
    /** quant[t] is quantisation table t (0 luminance, 1 chrominance), natural order. */
    private int[][] quant = new int[2][64];
    /** coef[b][c] holds the 64 quantised coefficients, zigzag order, of component c of block b. */
    private int[][][] coef;

    private Huffman[] dcTables;
    private Huffman[] acTables;

    private OutputStream out;
    private int bitBuffer;
    private int bitCount;

    /**
     * Writes the image to the named file in colour at the default quality.
     * @throws IOException if the file cannot be created or written
     */
    public Jpeg(Image image, String filename) throws IOException
    {
        this(image, filename, DEFAULT_QUALITY, 1);
    }

    /**
     * Writes the image to the stream in colour at the default quality, then closes the stream.
     * @throws IOException if the stream cannot be written
     */
    public Jpeg(Image image, OutputStream os) throws IOException
    {
        encode(image, os, DEFAULT_QUALITY, 1);
    }

    /**
     * Writes the image to the named file.
     * @param quality 1 (smallest file) to 100 (best image)
     * @param colorspace 1 for colour, 0 for grayscale
     * @throws IOException if the file cannot be created or written
     */
    public Jpeg(Image image, String filename, int quality, int colorspace) throws IOException
    {
        OutputStream os;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(filename));
        } catch (IOException e)
        {
            System.out.println(Messages.getString("Couldn't open JPEG file for output: skipping"));
            System.out.println(e);
            throw e;
        }
        encode(image, os, quality, colorspace);
    }

    private void encode(Image image, OutputStream os, int quality, int colorspace) throws IOException
    {
        width = image.getWidth(null);
        height = image.getHeight(null);
        int[] pixels = new int[width * height];
        PixelGrabber grab = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try
        {
            grab.grabPixels();
        } catch (InterruptedException e)
        {
            System.out.println("InterruptedException " + e);
            System.out.println(Messages.getString("Cannot continue"));
        }
        ncomp = (colorspace == 0) ? 1 : 3;
        setQuality(quality);
        transform(pixels);
        makeTables();

        out = os;
        IOException failure = null;
        try
        {
            writeHeaders();
            writeScan();
            writeMarker(0xD9); // EOI
            out.flush();
        } catch (IOException e)
        {
            System.out.println(Messages.getString("Problems writing the JPEG file"));
            System.out.println(e);
            failure = e;
        }
        try
        {
            out.close();
        } catch (IOException e)
        {
            System.out.println(Messages.getString("Problems closing the JPEG file!"));
            System.out.println(e);
            if (failure == null)
                failure = e;
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Scales the standard tables: quality 50 keeps them, lower qualities divide coarser, 100 makes
     * every step 1.
     */
    private void setQuality(int quality)
    {
        if (quality < 1)
            quality = 1;
        if (quality > 100)
            quality = 100;
        int scale = (quality < 50) ? 5000 / quality : 200 - 2 * quality;
        for (int i = 0; i < 64; i++)
        {
            quant[0][i] = scaled(LUMINANCE_TABLE[i], scale);
            quant[1][i] = scaled(CHROMINANCE_TABLE[i], scale);
        }
    }

    private static int scaled(int value, int scale)
    {
        int q = (value * scale + 50) / 100;
        return q < 1 ? 1 : (q > 255 ? 255 : q);
    }

    /**
     * Converts the pixels to Y (and Cb, Cr), cuts them into 8x8 blocks (edge pixels repeated to
     * fill the last ones), and stores each block's quantised DCT coefficients.
     */
    private void transform(int[] pixels)
    {
        int bw = (width + 7) / 8;
        int bh = (height + 7) / 8;
        coef = new int[bw * bh][ncomp][];
        double[] block = new double[64];
        double[][] planes = new double[ncomp][width * height];
        for (int i = 0; i < pixels.length; i++)
        {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            planes[0][i] = 0.299 * r + 0.587 * g + 0.114 * b;
            if (ncomp == 3)
            {
                planes[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b + 128;
                planes[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b + 128;
            }
        }
        for (int by = 0; by < bh; by++)
        {
            for (int bx = 0; bx < bw; bx++)
            {
                for (int c = 0; c < ncomp; c++)
                {
                    for (int y = 0; y < 8; y++)
                    {
                        int py = Math.min(by * 8 + y, height - 1);
                        for (int x = 0; x < 8; x++)
                        {
                            int px = Math.min(bx * 8 + x, width - 1);
                            block[y * 8 + x] = planes[c][py * width + px] - 128;
                        }
                    }
                    coef[by * bw + bx][c] = forwardDCT(block, quant[c == 0 ? 0 : 1]);
                }
            }
        }
    }

    /**
     * Returns the quantised DCT of the level-shifted block, in zigzag order.
     */
    private static int[] forwardDCT(double[] block, int[] q)
    {
        double[] tmp = new double[64];
        // rows: tmp = f COS^T
        for (int y = 0; y < 8; y++)
            for (int v = 0; v < 8; v++)
            {
                double s = 0;
                for (int x = 0; x < 8; x++)
                    s += block[y * 8 + x] * COS[v][x];
                tmp[y * 8 + v] = s;
            }
        int[] result = new int[64];
        // columns: F = COS tmp
        for (int u = 0; u < 8; u++)
            for (int v = 0; v < 8; v++)
            {
                double s = 0;
                for (int y = 0; y < 8; y++)
                    s += COS[u][y] * tmp[y * 8 + v];
                int n = u * 8 + v;
                result[n] = (int) Math.round(s / q[n]);
            }
        int[] zz = new int[64];
        for (int k = 0; k < 64; k++)
        {
            int value = result[ZIGZAG[k]];
            // Baseline AC coefficients take at most 10 bits.
            if (k > 0)
                value = Math.max(-1023, Math.min(1023, value));
            zz[k] = value;
        }
        return zz;
    }

    /**
     * Counts the symbols every block will need and lets Huffman build the code tables: table 0
     * for luminance, table 1 for chrominance.
     */
    private void makeTables()
    {
        int ntables = (ncomp == 1) ? 1 : 2;
        dcTables = new Huffman[ntables];
        acTables = new Huffman[ntables];
        for (int t = 0; t < ntables; t++)
        {
            dcTables[t] = new Huffman();
            acTables[t] = new Huffman();
        }
        int[] pred = new int[ncomp];
        for (int b = 0; b < coef.length; b++)
        {
            for (int c = 0; c < ncomp; c++)
            {
                int t = (c == 0) ? 0 : 1;
                int[] zz = coef[b][c];
                dcTables[t].countFrequencies(category(zz[0] - pred[c]));
                pred[c] = zz[0];
                int run = 0;
                for (int k = 1; k < 64; k++)
                {
                    if (zz[k] == 0)
                    {
                        run++;
                        continue;
                    }
                    while (run > 15)
                    {
                        acTables[t].countFrequencies(acIndex(15, 0));
                        run -= 16;
                    }
                    acTables[t].countFrequencies(acIndex(run, category(zz[k])));
                    run = 0;
                }
                if (run > 0)
                    acTables[t].countFrequencies(acIndex(0, 0));
            }
        }
        for (int t = 0; t < ntables; t++)
        {
            dcTables[t].generateTables();
            acTables[t].generateTables();
        }
    }

    /**
     * Huffman counts symbols 0 to 161; AC symbols are numbered EOB 0, run r with size s
     * r * 10 + s, ZRL 161.
     */
    private static int acIndex(int run, int size)
    {
        if (size == 0)
            return (run == 0) ? 0 : 161;
        return run * 10 + size;
    }

    /** The run/size byte written in the file for an AC symbol number. */
    private static int acSymbol(int index)
    {
        if (index == 0)
            return 0x00;
        if (index == 161)
            return 0xF0;
        return (((index - 1) / 10) << 4) | ((index - 1) % 10 + 1);
    }

    /** Number of bits needed for the magnitude of value. */
    private static int category(int value)
    {
        if (value < 0)
            value = -value;
        int n = 0;
        while (value > 0)
        {
            n++;
            value >>= 1;
        }
        return n;
    }

    private void writeHeaders() throws IOException
    {
        writeMarker(0xD8); // SOI

        // APP0: JFIF 1.01, no units, aspect 1:1, no thumbnail
        writeMarker(0xE0);
        writeShort(16);
        out.write(new byte[] { 'J', 'F', 'I', 'F', 0, 1, 1, 0 });
        writeShort(1);
        writeShort(1);
        out.write(0);
        out.write(0);

        // DQT: 8-bit tables in zigzag order
        int ntables = (ncomp == 1) ? 1 : 2;
        writeMarker(0xDB);
        writeShort(2 + 65 * ntables);
        for (int t = 0; t < ntables; t++)
        {
            out.write(t);
            for (int k = 0; k < 64; k++)
                out.write(quant[t][ZIGZAG[k]]);
        }

        // SOF0: baseline, 8 bits, every component sampled 1x1
        writeMarker(0xC0);
        writeShort(8 + 3 * ncomp);
        out.write(8);
        writeShort(height);
        writeShort(width);
        out.write(ncomp);
        for (int c = 0; c < ncomp; c++)
        {
            out.write(c + 1);
            out.write(0x11);
            out.write(c == 0 ? 0 : 1);
        }

        // DHT
        int length = 2;
        for (int t = 0; t < ntables; t++)
            length += 2 * 17 + dcTables[t].numberOfCodes() + acTables[t].numberOfCodes();
        writeMarker(0xC4);
        writeShort(length);
        for (int t = 0; t < ntables; t++)
        {
            writeTable(0x00 | t, dcTables[t], false);
            writeTable(0x10 | t, acTables[t], true);
        }

        // SOS: all components interleaved, full spectrum
        writeMarker(0xDA);
        writeShort(6 + 2 * ncomp);
        out.write(ncomp);
        for (int c = 0; c < ncomp; c++)
        {
            out.write(c + 1);
            int t = (c == 0) ? 0 : 1;
            out.write((t << 4) | t);
        }
        out.write(0);
        out.write(63);
        out.write(0);
    }

    private void writeTable(int classAndId, Huffman table, boolean ac) throws IOException
    {
        out.write(classAndId);
        for (int i = 1; i <= 16; i++)
            out.write(table.numberOfCodes(i));
        int[] symbols = table.getSymbols();
        for (int i = 0; i < symbols.length; i++)
            out.write(ac ? acSymbol(symbols[i]) : symbols[i]);
    }

    private void writeScan() throws IOException
    {
        bitBuffer = 0;
        bitCount = 0;
        int[] pred = new int[ncomp];
        for (int b = 0; b < coef.length; b++)
        {
            for (int c = 0; c < ncomp; c++)
            {
                int t = (c == 0) ? 0 : 1;
                Huffman dc = dcTables[t];
                Huffman ac = acTables[t];
                int[] zz = coef[b][c];
                int diff = zz[0] - pred[c];
                pred[c] = zz[0];
                int size = category(diff);
                writeCode(dc, size);
                writeValue(diff, size);
                int run = 0;
                for (int k = 1; k < 64; k++)
                {
                    if (zz[k] == 0)
                    {
                        run++;
                        continue;
                    }
                    while (run > 15)
                    {
                        writeCode(ac, acIndex(15, 0));
                        run -= 16;
                    }
                    size = category(zz[k]);
                    writeCode(ac, acIndex(run, size));
                    writeValue(zz[k], size);
                    run = 0;
                }
                if (run > 0)
                    writeCode(ac, acIndex(0, 0));
            }
        }
        // pad the last byte with 1 bits
        if (bitCount > 0)
            writeBits(0x7F, 8 - bitCount);
    }

    private void writeCode(Huffman table, int symbol) throws IOException
    {
        writeBits(table.getCode(symbol), table.getCodeLength(symbol));
    }

    /** The size low bits of value; negative values are written minus one, as JPEG wants. */
    private void writeValue(int value, int size) throws IOException
    {
        if (value < 0)
            value--;
        writeBits(value & ((1 << size) - 1), size);
    }

    /** Writes bits, most significant first, with a 0 byte stuffed after every 0xFF. */
    private void writeBits(int bits, int count) throws IOException
    {
        for (int i = count - 1; i >= 0; i--)
        {
            bitBuffer = (bitBuffer << 1) | ((bits >> i) & 1);
            bitCount++;
            if (bitCount == 8)
            {
                out.write(bitBuffer);
                if (bitBuffer == 0xFF)
                    out.write(0);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    private void writeMarker(int marker) throws IOException
    {
        out.write(0xFF);
        out.write(marker);
    }

    private void writeShort(int value) throws IOException
    {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
