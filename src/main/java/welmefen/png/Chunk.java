package welmefen.png;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * A PNG file is made up of 'chunks' which consist of a length of data, the data
 * itself and a CRC32 checksum.
 */

class Chunk {
	/**
	 * Build up the Chunk before writing.
	 */
	ByteArrayOutputStream data = new ByteArrayOutputStream(4);

	/**
	 * Provide the chunk of data needed by chunks, minus length. Minimum is a
	 * four byte chunk name.
	 */
	Chunk(byte[] code) {
		// Only the first four bytes of code become the chunk type; a shorter array throws.
		data.write(code, 0, 4);
	}

	/**
	 * add an array of bytes to those already in the chunk
	 */
	void add(byte[] append, int off, int len) {
		data.write(append, off, len);
	}

	/**
	 * add an array of bytes to those already in the chunk
	 */
	void add(byte[] append) {
		add(append, 0, append.length);
	}

	/**
	 * add a single byte to those already in the chunk
	 */
	void add(byte append) {
		data.write(append);
	}

	/**
	 * add an integer to those already in the chunk - as 4 bytes
	 */
	void add(int size) {
		add(getBytes(size));
	}

	/**
	 * write out the built chunk to the OutputStream passed.
	 */
	void write(OutputStream imgout) throws IOException {
		byte[] bdata = data.toByteArray();
		// The length field counts the data only, not the four-byte type, so an empty chunk such as
		// IEND gets length 0.
		int l = bdata.length - 4; // subtract the name
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data but not the length field.
		crc.update(bdata, 0, bdata.length);
		imgout.write(getBytes(l));
		imgout.write(bdata);
		// The cast keeps the low 32 bits, which hold the whole CRC value.
		imgout.write(getBytes((int) (crc.getValue())));
	}

	/**
	 * Convert an int to 4 bytes, most significant byte first.
	 */
	private byte[] getBytes(int size) {
		byte[] bsize = new byte[4];
		bsize[0] = (byte) ((size >> 24) & 0xff);
		bsize[1] = (byte) ((size >> 16) & 0xff);
		bsize[2] = (byte) ((size >> 8) & 0xff);
		bsize[3] = (byte) (size & 0xff);
		return bsize;
	}
}
