package welmefen.gif;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Encodes a java.awt.Image as a GIF89a file: one image, a global colour table made of the
 * image's own colours (at most 256), LZW-compressed pixel data, and optionally a transparent
 * colour and an application extension carrying text (the equation's MathML).
 */
public class GIFEncoder {
	private static final int MAX_BITS = 12;
	private static final int MAX_CODES = 1 << MAX_BITS;
	private static final int HASH_SIZE = 5003;

	private int width_, height_;
	/** Index into the colour table, one per pixel, row by row. */
	private byte[] pixels_;
	/** Colour table as RGB triples; its length is a power of two, 2 to 256 entries. */
	private byte[] colors_;
	/** log2 of the colour table's entry count. */
	private int color_bits_;
	/** The transparent colour is entry 0 of the colour table, as PictureModifier writes it. */
	private boolean transparent_ = false;
	private String[] app_data_ = null;

	// LZW state
	private BitFile bit_file_;
	private int code_size_;
	private int clear_code_;
	private int next_code_;
	private int[] hash_keys_ = new int[HASH_SIZE];
	private int[] hash_codes_ = new int[HASH_SIZE];

	/**
	 * Grabs the image's pixels and builds the colour table.
	 * @param image Image to encode
	 * @throws AWTException if the pixels cannot be grabbed or the image has more than 256 colours
	 */
	public GIFEncoder(Image image) throws AWTException {
		this(image, -1);
	}

	/**
	 * As GIFEncoder(Image), and marks the colour R, G, B as transparent.
	 */
	public GIFEncoder(Image image, byte R, byte G, byte B) throws AWTException {
		this(image, ((R & 0xFF) << 16) | ((G & 0xFF) << 8) | (B & 0xFF));
	}

	private GIFEncoder(Image image, int transparent_rgb) throws AWTException {
		width_ = image.getWidth(null);
		height_ = image.getHeight(null);
		int[] rgb = new int[width_ * height_];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width_, height_, rgb, 0, width_);
		try {
			if (!grabber.grabPixels()) {
				throw new AWTException("Grabber returned false: " + grabber.getStatus());
			}
		}
		catch (InterruptedException e) {
			throw new AWTException("Interrupted while grabbing the pixels");
		}

		HashMap<Integer, Integer> index_of = new HashMap<Integer, Integer>();
		int[] table = new int[256];
		int num_colors = 0;
		if (transparent_rgb >= 0) {
			transparent_ = true;
			table[num_colors] = transparent_rgb;
			index_of.put(transparent_rgb, num_colors++);
		}
		pixels_ = new byte[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			Integer color = rgb[i] & 0xFFFFFF;
			Integer index = index_of.get(color);
			if (index == null) {
				if (num_colors == 256) {
					throw new AWTException("Too many colors for a GIF");
				}
				table[num_colors] = color;
				index = num_colors++;
				index_of.put(color, index);
			}
			pixels_[i] = (byte) (int) index;
		}

		color_bits_ = 1;
		while ((1 << color_bits_) < num_colors) {
			color_bits_++;
		}
		colors_ = new byte[3 * (1 << color_bits_)];
		for (int i = 0; i < num_colors; i++) {
			colors_[3 * i] = (byte) (table[i] >> 16);
			colors_[3 * i + 1] = (byte) (table[i] >> 8);
			colors_[3 * i + 2] = (byte) table[i];
		}
	}

	/**
	 * Text to store in an application extension block.
	 * @param app_id application identifier (8 bytes used); null for the default
	 * @param auth_code authentication code (3 bytes used); null for the default
	 * @param data the text itself
	 */
	public void setApplicationData(byte[] app_id, String auth_code, String data) {
		app_data_ = new String[] { app_id == null ? null : new String(app_id), auth_code, data };
	}

	/**
	 * Writes the whole GIF file to output, then closes it.
	 */
	public void Write(OutputStream output) throws IOException {
		output.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a' });

		// Logical screen descriptor: global colour table present, 8 bits per primary.
		writeShort(output, width_);
		writeShort(output, height_);
		output.write(0x80 | 0x70 | (color_bits_ - 1));
		output.write(0);	// background colour index
		output.write(0);	// no aspect ratio given
		output.write(colors_);

		if (app_data_ != null) {
			new ApplicationExtension().Write(output, app_data_);
		}
		if (transparent_) {
			new PictureModifier().Write(output);
		}

		// Image descriptor: whole screen, no local colour table, not interlaced.
		output.write(',');
		writeShort(output, 0);
		writeShort(output, 0);
		writeShort(output, width_);
		writeShort(output, height_);
		output.write(0);

		int min_code_size = Math.max(2, color_bits_);
		output.write(min_code_size);
		bit_file_ = new BitFile(output);
		compress(min_code_size);
		bit_file_.Flush();
		output.write(0);	// end of the image data

		output.write(';');	// trailer
		output.flush();
		output.close();
	}

	private static void writeShort(OutputStream output, int value) throws IOException {
		output.write(value & 0xFF);
		output.write((value >> 8) & 0xFF);
	}

	/**
	 * LZW-compresses pixels_ into bit_file_: a clear code first, variable-width codes that grow
	 * up to 12 bits, a new clear code whenever the table fills, and the end code last.
	 */
	private void compress(int min_code_size) throws IOException {
		clear_code_ = 1 << min_code_size;
		int end_code = clear_code_ + 1;
		resetTable(min_code_size);
		output(clear_code_);
		if (pixels_.length == 0) {
			output(end_code);
			return;
		}

		int prefix = pixels_[0] & 0xFF;
		for (int i = 1; i < pixels_.length; i++) {
			int c = pixels_[i] & 0xFF;
			int key = (prefix << 8) | c;
			int h = key % HASH_SIZE;
			while (hash_keys_[h] != -1 && hash_keys_[h] != key) {
				h = (h + 1) % HASH_SIZE;
			}
			if (hash_keys_[h] == key) {
				prefix = hash_codes_[h];
				continue;
			}
			output(prefix);
			if (next_code_ < MAX_CODES) {
				hash_keys_[h] = key;
				hash_codes_[h] = next_code_++;
			}
			else {
				output(clear_code_);
				resetTable(min_code_size);
			}
			prefix = c;
		}
		output(prefix);
		output(end_code);
	}

	private void resetTable(int min_code_size) {
		Arrays.fill(hash_keys_, -1);
		code_size_ = min_code_size + 1;
		next_code_ = clear_code_ + 2;
	}

	/**
	 * Writes one code at the current width. The width grows once the next code to be assigned
	 * no longer fits, since the reader, one entry behind, widens at the same point.
	 */
	private void output(int code) throws IOException {
		bit_file_.WriteBits(code, code_size_);
		if (next_code_ >= (1 << code_size_) && code_size_ < MAX_BITS) {
			code_size_++;
		}
	}
}
