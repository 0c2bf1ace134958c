package welmefen.symfonts;

/**
 * Class that handles conversion between arrays of bytes and arrays of ints.
 * Holds a byte array, the matching int array, and the number of bytes stored.
 */

public class ArrayData
{

	// a couple of member variables
	int nbytes = 0;

	byte[] bytes = null;

	int[] ints = null;

	public int getNBytes()
	{
		return nbytes;
	}

	public int[] getInts()
	{
		return ints;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		nbytes = bytes.length;
		this.bytes = bytes;
		ints = bytes_to_ints(bytes);
	}

	public void setInts(int[] ints, int nbytes)
	{
		this.nbytes = nbytes;
		this.ints = ints;
		bytes = ints_to_bytes(ints, nbytes);
	}

	// copy a small byte array (4 bytes) into an integer, shifting each byte by 128
	static int packbytes(byte a, byte b, byte c, byte d)
	{
		// Adding 128 maps a byte from -128..127 to 0..255, so the ORs below never see sign
		// extension. For example, byte -1 becomes 0x7f and -128 becomes 0.
		int _a = (int) a;
		_a += 128;
		int _b = (int) b;
		_b += 128;
		int _c = (int) c;
		_c += 128;
		int _d = (int) d;
		_d += 128;

		return (_a << 24) | (_b << 16) | (_c << 8) | _d;
	}

	// copy an int into a small byte array
	static byte[] unpackbytes(int val)
	{
		byte[] b = new byte[4];
		// This is the inverse of packbytes: 128 is subtracted from each 8-bit field.
		b[0] = (byte) (((val >>> 24) & 0xff) - 128);
		b[1] = (byte) (((val >>> 16) & 0xff) - 128);
		b[2] = (byte) (((val >>> 8) & 0xff) - 128);
		b[3] = (byte) ((val & 0xff) - 128);
		return b;
	}

	// user passes in number of bytes to copy over
	static byte[] ints_to_bytes(int[] ints, int nbytes)
	{

		// nbytes drops the padding of the last int. If it exceeds four bytes per int, the
		// remaining bytes stay 0.
		byte[] bytes = new byte[nbytes];
		int j = 0;

		for (int i = 0; i < ints.length; i++)
		{
			byte b[] = unpackbytes(ints[i]);

			if (j < nbytes)
				bytes[j++] = b[0];

			if (j < nbytes)
				bytes[j++] = b[1];

			if (j < nbytes)
				bytes[j++] = b[2];

			if (j < nbytes)
				bytes[j++] = b[3];
		}

		return bytes;
	}

	static int[] bytes_to_ints(byte[] bytes)
	{
		// This rounds up, so 5 bytes give 2 ints.
		int nints = bytes.length / 4;
		int nextras = bytes.length % 4;

		if (nextras > 0)
			++nints;

		int[] ints = new int[nints];

		for (int i = 0; i < bytes.length / 4; i++)
		{
			int offset = 4 * i;

			ints[i] =
					packbytes(bytes[offset], bytes[offset + 1], bytes[offset + 2],
							bytes[offset + 3]);

		}

		// there may be 1-3 extra bytes at the end; pad the last int with zero bytes.
		int lastIndex = bytes.length / 4;
		int offset;

		// Padding passes (byte) 0, which packbytes stores as 0x80. With 5 bytes, the last int's
		// low three bytes are 0x80, and only nbytes separates them from real data.
		switch (nextras)
		{
		case 1:

			offset = 4 * lastIndex;

			ints[lastIndex] =
					packbytes(bytes[offset], (byte) 0, (byte) 0, (byte) 0);
			break;

		case 2:

			offset = 4 * lastIndex;

			ints[lastIndex] =
					packbytes(bytes[offset], bytes[offset + 1], (byte) 0, (byte) 0);
			break;

		case 3:

			offset = 4 * lastIndex;

			ints[lastIndex] =
					packbytes(bytes[offset], bytes[offset + 1], bytes[offset + 2], (byte) 0);
			break;

		}
		return ints;
	}
}
