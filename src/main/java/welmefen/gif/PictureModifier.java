/*
 * Emits a fixed GIF graphic control extension: introducer, label and block size 4, flags 1
 * (transparent colour on), zero delay, transparent index 0, then the terminator.
 */
package welmefen.gif;

import java.io.IOException;
import java.io.OutputStream;

class PictureModifier {
	private byte[] label = new byte[] { 0x21, (byte) 0xF9, 0x4 };
	private byte transp = 1;
	private byte[] pause = new byte[] { 0, 0 };
	private byte transpIdx = 0;
	private static final byte terminator = 0;

	public PictureModifier() {
	}

	public void Write(OutputStream output) throws IOException {
		output.write(label);
		output.write(transp);
		output.write(pause);
		output.write(transpIdx);
		output.write(terminator);
	}

}
