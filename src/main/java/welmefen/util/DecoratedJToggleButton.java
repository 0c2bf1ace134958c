package welmefen.util;

import javax.swing.JToggleButton;
import javax.swing.JToolTip;

public class DecoratedJToggleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	@Override
	public JToolTip createToolTip() {
	    JToolTip result = super.createToolTip();
	    // UIManager is the welmefen.util class. With no decorator set, the plain tooltip is
	    // returned.
	    if (UIManager.getToolTipDecorator() != null){
	    	UIManager.getToolTipDecorator().decorate(result);
	    } 
	    return result;
	}
	
}
