package welmefen.png;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.Deflater;

import welmefen.resources.Messages;

/**
 * This class encodes a java.awt.Image, or an array of RGB pixels, as a PNG
 * image and writes it to a file or an OutputStream.
 */

public class PNGEncoder {
	/**
	 * Constants for the bit depth of the image.
	 */
	public static final byte DEPTH_1 = 1;
	public static final byte DEPTH_2 = 2;
	public static final byte DEPTH_4 = 4;
	public static final byte DEPTH_8 = 8;
	public static final byte DEPTH_16 = 16;

	/**
	 * Constants describing the type of image, used with bit depth to interpret
	 * chunks. Colour type 0; Allowed bit depths: 1, 2, 4, 8, 16 Colour
	 * type 2; Allowed bit depths: 8, 16 Colour type 3; Allowed bit depths: 1,
	 * 2, 4, 8 Colour type 4; Allowed bit depths: 8, 16 Colour type 6; Allowed
	 * bit depths: 8, 16
	 */

	public static final byte TYPE_PLTE = 1;
	public static final byte TYPE_COLOR = 2;
	public static final byte TYPE_ALPHA = 4;

	/*
	 * Compression method 0: deflate.
	 */
	public static final byte COMPRESSION_BASIC = 0;

	/*
	 * Filter method 0: adaptive filtering with five basic filter types.
	 */
	public static final byte FILTER_BASIC = 0;

	/*
	 * Interlace methods.
	 */

	public static final byte INTERLACING_NONE = 0;
	public static final byte INTERLACING_ADAM7 = 1;

	private static final int MAX_SIZE = Integer.MAX_VALUE;

	/**
	 * Names of chunks, converted to bytes. IHDR - the image header and always
	 * the first chunk.
	 */
	private static final byte IHDR[] = { (byte) 'I', (byte) 'H', (byte) 'D',
			(byte) 'R' };

	/**
	 * IDAT - the image data.
	 */
	private static final byte IDAT[] = { (byte) 'I', (byte) 'D', (byte) 'A',
			(byte) 'T' };

	/**
	 * IEND - marker for the end of the image.
	 */
	private static final byte IEND[] = { (byte) 'I', (byte) 'E', (byte) 'N',
			(byte) 'D' };

	/**
	 * Transparency - which RGB = transparent. 
	 */
	private static final byte tRNS[] = { (byte) 't', (byte) 'R',
			(byte) 'N', (byte) 'S' };

	/**
	 * pHYs - pixels per unit (resolution)
	 */
	private static final byte pHYs[] = { (byte) 'p', (byte) 'H', (byte) 'Y',
			(byte) 's' };

	/**
	 * tEXt - textual data.
	 */
	private static final byte tEXt[] = { (byte) 't', (byte) 'E', (byte) 'X',
			(byte) 't' };

	/**
	 * dimensions of the image
	 */
	private int h, w;

	/**
	 * the pixels in the image
	 */
	private int[] pixs;

	/**
	 * use transparency in this image?
	 */
	private boolean hasTransparency = false;

	/**
	 * the byte array containing the transparency chunk data for this image
	 */
	private byte tRNSRGB[];

	/**
	 * use resolution information in this image?
	 */
	private boolean hasResolution = false;

	/**
	 * resolution of image
	 */
	private int ppux, ppuy;

	/**
	 * data for tEXt chunks - keyword/text pairs of Strings
	 */
	private Vector<String[]> appData = null;

	/**
	 * Get everything set up to make the image. Pass the pixel data as an int[]
	 * or a java.awt.Image. Can specify a transparent colour, and/or a
	 * resolution in dpi.
	 */
	public PNGEncoder(int[] arr, int width, int height, int dpi) {
		// The array is used as given. It must hold at least width*height pixels, row by row, with
		// RGB in the low 24 bits.
		pixs = arr;
		w = width;
		h = height;
		// This constructor always sets a resolution, so a pHYs chunk is written even for dpi 0.
		setResolution(dpi);
	}

	public PNGEncoder(Image image) {
		h = image.getHeight(null);
		w = image.getWidth(null);
		pixs = new int[h * w];
		PixelGrabber grab = new PixelGrabber(image, 0, 0, w, h, pixs, 0, w);
		try {
			grab.grabPixels();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException " + e);
			System.out.println(Messages.getString("Cannot continue"));
		}
	}

	public PNGEncoder(Image image, byte R, byte G, byte B) {
		this(image);
		setTransparentColor(R, G, B);
	}

	public PNGEncoder(Image image, int dpi) {
		this(image);
		setResolution(dpi);
	}

	public PNGEncoder(Image image, byte R, byte G, byte B, int dpi) {
		this(image, R, G, B);
		setResolution(dpi);
	}

	/**
	 * Write the image to the named file.
	 */
	public void write(String filename) {
		FileOutputStream imgout;
		try {
			imgout = new FileOutputStream(filename);
		} catch (IOException e) {
			System.out
					.println(Messages
							.getString("Couldn't open PNG file for output: skipping"));
			System.out.println(e);
			return;
		}
		write(imgout);
	}

	public void write(File file) {
		FileOutputStream imgout;
		try {
			imgout = new FileOutputStream(file);
		} catch (IOException e) {
			System.out
					.println(Messages
							.getString("Couldn't open PNG file for output: skipping"));
			System.out.println(e);
			return;
		}
		write(imgout);
	}

	/**
	 * build the image up from the elements, write it out and close the stream.
	 */
	public void write(OutputStream imgout) {
		try {
			writeSIG(imgout);
			writeIHDR(imgout);
			// Chunk order follows PNG: IHDR first, then tRNS, pHYs and tEXt before the image data,
			// and IEND last.
			if (hasTransparency)
				writetRNS(imgout);
			if (hasResolution)
				writepHYs(imgout);
			if (appData != null)
				while (!appData.isEmpty())
					writetEXt(imgout, appData.remove(0));
			writeIDAT(imgout);
			writeIEND(imgout);
		} catch (IOException e) {
			System.out
					.println(Messages.getString("Problems writing the PNG file"));
			System.out.println(e);
		}
		// The stream is closed whether or not writing failed. Errors are printed and never thrown
		// to the caller.
		try {
			imgout.close();
		} catch (IOException e) {
			System.out
					.println(Messages.getString("Problems closing the PNG file!"));
			System.out.println(e);
		}
	}

	/**
	 * Set an RGB triple to be 'transparent' in the image, as described in the
	 * specification (tRNS section).
	 */
	public void setTransparentColor(byte R, byte G, byte B) {
		hasTransparency = true;
		// For colour type 2, each sample of the transparent colour takes two bytes; at depth 8 the
		// high bytes are zero.
		tRNSRGB = new byte[6];
		tRNSRGB[0] = 0;
		tRNSRGB[1] = R;
		tRNSRGB[2] = 0;
		tRNSRGB[3] = G;
		tRNSRGB[4] = 0;
		tRNSRGB[5] = B;
	}

	/**
	 * Set the resolution of the image in dots per inch; it is stored as pixels
	 * per metre.
	 */
	public void setResolution(int dpi) {
		hasResolution = true;
		// An inch is 0.0254 metres, so 96 dpi gives round(3779.53) = 3780 pixels per metre and 72
		// dpi gives 2835.
		ppux = (int) Math.round(dpi / 0.0254);
		ppuy = ppux;
	}

	/**
	 * Add a keyword,text pair to be written as a tEXt chunk.
	 */
	public void setApplicationData(String keyword, String text) {
		if (appData == null)
			appData = new Vector<String[]>();
		String strings[] = { keyword, text };
		appData.add(strings);
	}

	/**
	 * PNG Files all start with the same 8-byte signature.
	 */
	private void writeSIG(OutputStream imgout) throws IOException {
		byte sig[] = { (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47,
				(byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a };
		imgout.write(sig);
	}

	/**
	 * Always a header. I provide a TYPE_COLOR picture with 8 bits per sample,
	 * deflate compression, basic filtering and no interlacing.
	 */
	private void writeIHDR(OutputStream imgout) throws IOException {
		Chunk ihdr = new Chunk(IHDR);
		ihdr.add(w);
		ihdr.add(h);
		// These constants are bytes, so add(byte) writes one byte each, while w and h go through
		// add(int) as four bytes each.
		ihdr.add(DEPTH_8);
		ihdr.add(TYPE_COLOR);
		ihdr.add(COMPRESSION_BASIC);
		ihdr.add(FILTER_BASIC);
		ihdr.add(INTERLACING_NONE);
		ihdr.write(imgout);
	}

	/**
	 * Transparency information: the RGB value to be treated as transparent.
	 */
	private void writetRNS(OutputStream imgout) throws IOException {
		Chunk trns = new Chunk(tRNS);
		trns.add(tRNSRGB);
		trns.write(imgout);
	}

	/**
	 * Resolution information: pixels per unit in x and y, unit is the metre.
	 */
	private void writepHYs(OutputStream imgout) throws IOException {
		Chunk phys = new Chunk(pHYs);
		phys.add(ppux);
		phys.add(ppuy);
		// The cast keeps this a single unit byte (1 = metre); an int would add four bytes.
		phys.add((byte) 1);
		phys.write(imgout);
	}

	/**
	 * Application-specific data. Data come in pairs of Strings (keyword, text);
	 * incomplete pairs are skipped.
	 */
	private void writetEXt(OutputStream imgout, String[] textData)
			throws IOException {
		if (textData == null)
			return;
		if (textData.length < 2)
			return;
		if (textData[0] == null)
			return;
		if (textData[1] == null)
			return;

		Chunk text = new Chunk(tEXt);
		// getBytes() uses the platform default charset. The zero byte separates the keyword from
		// the text.
		text.add(textData[0].getBytes());
		text.add((byte) 0);
		text.add(textData[1].getBytes());
		text.write(imgout);
	}

	/**
	 * End of the line...
	 */
	private void writeIEND(OutputStream imgout) throws IOException {
		Chunk iend = new Chunk(IEND);
		iend.write(imgout);

	}

	/**
	 * The pixel data.
	 */
	private void writeIDAT(OutputStream imgout) throws IOException {
		int startrow = 0;
		int colix = 0;

		/*
		 * Add filter type to beginning of each scanline (in this case, 0).
		 * Each pixel consists of R, G, and B bytes.
		 */
		byte filtData[] = new byte[pixs.length * 3 + h];
		for (int i = 0; i < h; i++) {
			filtData[startrow] = (byte) 0;
			for (int j = 0; j < w; j++) {
				// Pixels are read as 0xAARRGGBB and the alpha byte is dropped.
				filtData[startrow + 3 * j + 1] = (byte) ((pixs[colix] >> 16) & (0xff));
				filtData[startrow + 3 * j + 2] = (byte) ((pixs[colix] >> 8) & (0xff));
				filtData[startrow + 3 * j + 3] = (byte) ((pixs[colix]) & (0xff));
				colix++;
			}
			// Skip this row's filter byte and its RGB bytes to reach the next row's filter byte.
			startrow += 3 * w + 1;
		}

		/**
		 * Send that off to compression
		 */
		Deflater zipper = new Deflater();

		/*
		 * Each chunk holds at most MAX_SIZE bytes of input, compressed
		 * before the chunk is written.
		 */
		int nidats = filtData.length / MAX_SIZE;
		for (int i = 0; i <= nidats; i++) {
			Chunk idat = new Chunk(IDAT);
			int l = Math.min(MAX_SIZE, filtData.length - i * MAX_SIZE);

			// reset() clears earlier state, so each chunk's slice is compressed as its own stream.
			zipper.reset();
			zipper.setInput(filtData, i * MAX_SIZE, l);
			zipper.finish();
			int compL = 300;
			byte compData[] = new byte[compL];
			// Keep draining while deflate fills the whole 300-byte buffer. The loop stops at the
			// first call that returns fewer bytes.
			while (compL == compData.length) {
				compL = zipper.deflate(compData);
				idat.add(compData, 0, compL);
			}
			idat.write(imgout);
		}
	}
}
