package welmefen.com;

import com.ms.com.IUnknown;
import com.ms.com._Guid;

/**
 * IWbqMathMLFormatter interface.
 *
 * COM interface for setting and formatting MathML.
 */
public interface IWbqMathMLFormatter extends IUnknown{
     /** Portable GUID used to identify the interface. */
       _Guid iid = new _Guid(1402743296, (short) -3826, (short) 20189,
		    (byte) -112, (byte) 117, (byte) 118, (byte) 89, (byte) 75, (byte) 81, (byte) -69, (byte) 72);
	
	/** Sets the MathML content of the editor. */
	void
	SetMathML(String mathml );

	/** Returns the formatted MathML. */
	String
	GetFormattedMathML(int indentamount, int capslevel,
					   int include_ns, String ns_prefix,
					   int normmode);
}
