package welmefen.com;

import com.ms.com.IUnknown;
import com.ms.com._Guid;

/**
 * IWbqImageWriter interface.
 *
 * COM interface for writing the equation to an image file.
 */
public interface IWbqImageWriter extends IUnknown{
     /** Portable GUID used to identify the interface. */
       _Guid iid = new _Guid(269298192, (short) -10315, (short) 20094,
		    (byte) -92, (byte) 83, (byte) 66, (byte) -41, (byte) 125, (byte) 85, (byte) -56, (byte) -67);
	
	/** Write equation to image file in the format selected by filetype */
	void
	SaveEquationImage(String filename, int filetype, int pointsize,
					  int dpi, String bgcolor, String fgcolor,
					  String halign, String valign, int border,
					  int breakwidth, int width, int height );

}
