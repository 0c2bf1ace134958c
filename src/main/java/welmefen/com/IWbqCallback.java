package welmefen.com;

import com.ms.com.IUnknown;
import com.ms.com._Guid;

/**
 * IWbqCallback interface.
 *
 * Receives notifications from the editor.
 */
public interface IWbqCallback extends IUnknown {

     /** Portable GUID used to identify the interface. */
    _Guid iid = new _Guid(9036353, (short) 2785, (short) 4562,
		    (byte) -101, (byte) -99, (byte) 0, (byte) -64, (byte) 79, (byte) -116, (byte) -108, (byte) -48);

    /** The Notify method is invoked with a message, e.g. when the editor window is closing. */
    void Notify(String mml);
   
}
