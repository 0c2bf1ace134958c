package welmefen.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Packs values of any bit width into bytes, least significant bit first as GIF wants, and writes
 * them out as GIF data sub-blocks: a count byte followed by at most 255 data bytes. Flush writes
 * the last, shorter sub-block; the zero-length block that ends the data is left to the caller.
 */
class BitFile {
	private OutputStream output_;
	/** The data bytes of the sub-block being filled. */
	private byte[] buffer_ = new byte[255];
	private int count_ = 0;
	/** The byte being filled, and how many of its bits are used. */
	private int current_ = 0;
	private int used_bits_ = 0;

	public BitFile(OutputStream output) {
		output_ = output;
	}

	/**
	 * Writes the numbits low bits of bits, lowest first.
	 */
	public void WriteBits(int bits, int numbits) throws IOException {
		while (numbits > 0) {
			int take = Math.min(8 - used_bits_, numbits);
			current_ |= (bits & ((1 << take) - 1)) << used_bits_;
			used_bits_ += take;
			bits >>>= take;
			numbits -= take;
			if (used_bits_ == 8) {
				putByte(current_);
				current_ = 0;
				used_bits_ = 0;
			}
		}
	}

	private void putByte(int b) throws IOException {
		buffer_[count_++] = (byte) b;
		if (count_ == buffer_.length) {
			writeBlock();
		}
	}

	private void writeBlock() throws IOException {
		output_.write(count_);
		output_.write(buffer_, 0, count_);
		count_ = 0;
	}

	/**
	 * Writes the bytes of the string (UTF-8), eight bits each.
	 */
	public void WriteString(String str) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			WriteBits(bytes[i] & 0xFF, 8);
		}
	}

	/**
	 * Writes out what is buffered, the partly filled last byte included, as one sub-block.
	 */
	public void Flush() throws IOException {
		if (used_bits_ > 0) {
			putByte(current_);
			current_ = 0;
			used_bits_ = 0;
		}
		if (count_ > 0) {
			writeBlock();
		}
	}
}
