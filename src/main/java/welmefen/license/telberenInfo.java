package welmefen.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

/**
 * Vendor data for FlexLM license checks: the vendor name, a public key per encryption strength,
 * and the seed and key arrays.
 */
public class telberenInfo extends VendorInfo
	implements FlexlmConstants 
{
	public telberenInfo()  throws FlexlmException {
		super();
	}

	public String getVendorName()  {
		return "telberen";
	}

	/*
		getPublicKey(int level) returns the vendor's public key for the
	requested encryption strength (2, 3 or 4), or null for any other
	strength.
	*/
	public PublicKey getPublicKey(int level) {
		// Only strengths 2, 3 and 4 have a key, and each key is built with the name from
		// getVendorName.
		switch ( level ) {
			case 2:
				return new FlexlmPublicKey( 
					getVendorName(),
					"669BD4385F7140EBC2D06A2D7731EC96" );
			case 3:
				return new FlexlmPublicKey(
					getVendorName(),
					"669CE4F94AF159A3D429C4FFE9EF4E20FA81DDBE056B" );
			case 4:
				return new FlexlmPublicKey(
					getVendorName(),
					"6608E01BD4FC683DA806598DB9474FC612ED31C7ACB2A4F0B64E55BE414E93" );
		}
		return null;
	}

	/*
		getEncryptionSeeds() - the values used to seed the encryption
	components.
	*/
	public int[] getEncryptionSeeds() {
		return new int[] { 
				0x00000000, 	// Seed 1
				0x00000000	// Seed 2
			  } ;
	}

	/*
		getVendorKeys() - the vendor key codes.
	*/
	public int[] getVendorKeys() {
		return new int[] {
				0x00000000,
				0x00000000,
				0x00000000,
				0x00000000
			};
	}

	/*
		CRO Keys
	*/

	public int[] getCroKeys() {
		return new int[] {
				0x00000000,
				0x00000000
			} ;
	}

	/**
	 * Strength 4 has a key in getPublicKey, so the default strength never yields null.
	 */
	public int getDefaultStrength() {
		return (4);
	}
}
