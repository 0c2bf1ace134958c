package welmefen.util;

import javax.swing.JButton;
import javax.swing.JToolTip;

public class DecoratedJButton extends JButton {
	
	private static final long serialVersionUID = 1L;

	@Override
	public JToolTip createToolTip() {
	    JToolTip result = super.createToolTip();
	    // UIManager is the welmefen.util class. Without a decorator the plain Swing tooltip is
	    // returned.
	    if (UIManager.getToolTipDecorator() != null){
	    	UIManager.getToolTipDecorator().decorate(result);
	    } 
	    return result;
	}

}
