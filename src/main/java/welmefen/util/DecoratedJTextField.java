package welmefen.util;

import javax.swing.JTextField;
import javax.swing.JToolTip;

public class DecoratedJTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public DecoratedJTextField(int columns) {
		super(columns);
	}
	
	@Override
	public JToolTip createToolTip() {
	    JToolTip result = super.createToolTip();
	    // UIManager is the welmefen.util class. With no decorator set, the undecorated Swing tooltip
	    // is returned.
	    if (UIManager.getToolTipDecorator() != null){
	    	UIManager.getToolTipDecorator().decorate(result);
	    } 
	    return result;
	}
}
