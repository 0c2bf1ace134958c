/*
 * Writes one GIF application extension block to a stream: the extension introducer and application
 * label, an 11-byte block of an 8-byte application identifier plus a 3-byte authentication code,
 * the payload text written through BitFile, and a zero terminator. Write calls setAppInfo first,
 * so the identifier fields are filled before they are emitted.
 */
package welmefen.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class ApplicationExtension {
	private static final byte ext_intro_ = 0x21;
	private static final byte ext_label_ = -1;	// 0xFF
	/**
	 * Equals the 8 identifier bytes plus the 3 authentication-code bytes written after it.
	 */
	private static final byte block_size_ = 0xB;	// 11 bytes
	private static final byte terminator_ = 0x0;
	private byte[] app_id_ = new byte[] {0, 0 ,0, 0, 0, 0, 0, 0};
	private byte[] auth_code_ = new byte[] {0, 0, 0 };
	private static final byte[] def_app_id_ =
		new byte[] { 0x4D, 0x61, 0x74, 0x68, 0x54, 0x79, 0x70, 0x65 } ;
	private static final byte[] def_auth_code_ =
		new byte[] { 0x30, 0x30, 0x33 } ;

	private void setAppInfo(String app_id, String auth_code) {
		if (app_id == null)
			app_id_ = def_app_id_ ;
		else {
			Arrays.fill(app_id_,(byte) 0) ;
			byte[] my_app_id = app_id.getBytes();
			// Copies at most the field length, so longer strings are cut and shorter ones are zero
			// padded; for example "AB" gives 'A','B' and six zeros.
			int iend = my_app_id.length < app_id_.length ? my_app_id.length : app_id_.length;
			for (int i = 0 ; i < iend ; i++) {
				app_id_[i] = my_app_id[i] ;
			}
		}
		if (auth_code == null)
			auth_code_ = def_auth_code_ ;
		else {
			Arrays.fill(auth_code_, (byte) 0);
			byte[] my_auth_code = auth_code.getBytes();
			int iend = my_auth_code.length < auth_code_.length ? my_auth_code.length : auth_code_.length;
			for (int i = 0 ; i < iend ; i++) {
				auth_code_[i] = my_auth_code[i];
			}
		}
	}

	/**
	 * app_data needs at least three entries; a null at index 0 or 1 selects the default bytes.
	 */
	public void Write(OutputStream output, String [] app_data) throws IOException {
        output.write(ext_intro_) ;
        output.write(ext_label_) ;
		setAppInfo(app_data[0], app_data[1]) ;
		output.write(block_size_) ;
		output.write(app_id_) ;
		output.write(auth_code_) ;
		output.flush() ;
		BitFile bit_file = new BitFile(output);
		bit_file.WriteString(app_data[2]);
		bit_file.Flush();
		output.write(terminator_) ;
		output.flush() ;
	}

}
