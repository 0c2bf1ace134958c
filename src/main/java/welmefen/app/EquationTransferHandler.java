package welmefen.app;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import welmefen.editor.ConfigButton;
import welmefen.editor.ConfigToolbar;
import welmefen.resources.Messages;

/**
 * Handles the data transfer between EEquation components
 * so the user can drag-and-drop equations
 */

public class EquationTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	
	// This is the type of flavor we will accept
    DataFlavor equationFlavor = DataFlavor.stringFlavor;
    
    // This method is called when the EquationTransferHandler is the TransferHandler of a ConfigToolbar
    // and the source of a drag-and-drop operation can offer a compatible DataFlavor 
    // (in our case, it is a string version of the MathML equation)
    @Override
    public boolean importData(JComponent c, Transferable t) 
    {
        // Only string data offered to a ConfigToolbar or ConfigButton gets past this check, so
        // both branches below can cast the transfer data to String.
        if (canImport(c, t.getTransferDataFlavors())) 
        { 
        	if(c instanceof ConfigToolbar)
        	{
        		ConfigToolbar tb = (ConfigToolbar)c;
	            try {
	                String eqData = (String)t.getTransferData(equationFlavor);
	                // eqData now contains the string version of the equation
	                tb.addEquationToToolbar(eqData);
	                return true;
	            } catch (UnsupportedFlavorException ufe) {
	                System.out.println(Messages.getString("importData: unsupported data flavor"));
	                return false;
	            } catch (IOException ioe) {
	                System.out.println(Messages.getString("importData: I/O exception"));
	                return false;
	            }
        	}
        	else if(c instanceof ConfigButton)
        	{
        		// Dropping on a button goes to that button's toolbar, and the button is passed
        		// along with the equation.
        		ConfigButton cb = (ConfigButton)c;
	            try {
	                String eqData = (String)t.getTransferData(equationFlavor);
	                // eqData now contains the string version of the equation
	                cb.getToolbar().addEquationToToolbar(eqData, cb);
	                return true;
	            } catch (UnsupportedFlavorException ufe) {
	                System.out.println(Messages.getString("importData: unsupported data flavor"));
	                return false;
	            } catch (IOException ioe) {
	                System.out.println(Messages.getString("importData: I/O exception"));
	                return false;
	            }
        	}
        }
        // Also reached when the target is neither a toolbar nor a button, or no string flavor is
        // offered.
        return false;
    }

    // This method is called when the EquationTransferHandler is the TransferHandler of an EEquation,
    // and we are dragging from that source component
    @Override
    protected Transferable createTransferable(JComponent c) {
        // Returning null for any other component means no drag starts from it.
        if (c instanceof EEquation) {
            return new EquationTransferable((EEquation) c);
        }
        return null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
    }

    // This method is called when the EquationTransferHandler is the TransferHandler of a ConfigToolbar
    // and there is an incoming drag-and-drop operation, to test if we can import the incoming data
    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) 
    {
        // Only toolbars and buttons accept drops, and only when a plain string flavor is among
        // those offered.
        if(c instanceof ConfigToolbar || c instanceof ConfigButton)
	        for (int i = 0; i < flavors.length; i++)
	            if (equationFlavor.equals(flavors[i])) 
	                return true;           
        return false;
    }
    
    /** An object that represents the transferable properties of an EEquation
     * 
     */

    class EquationTransferable implements Transferable 
    {
        private EEquation equation;

        EquationTransferable(EEquation eq)
        {
            equation = eq;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            // The selection is read when the data is requested, not when the drag begins.
            return equation.getSelection();
        }

        public DataFlavor[] getTransferDataFlavors() 
        {
            return new DataFlavor[]{equationFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return equationFlavor.equals(flavor);
        }
    }
}
