/*
 * Builds an alert dialog with one extra checkbox below the alert's content, which shows an option
 * message or is hidden when there is none; callers then set or read the checkbox's ticked state.
 */
package welmefen.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;

public class OptionDialog extends AlertBox {
	private static final long serialVersionUID = 1L;
	/**
	 * Has no initializer, so a value assigned during the superclass constructor is not cleared
	 * when this class's own field initialization runs.
	 */
	private JCheckBox checkbox;

	public OptionDialog(Frame parent, String title, String message, String optionMessage, boolean needChoose) {
		super(parent, title, message, needChoose);
		// The checkbox must already exist here, because subinit() has to have run before the super
		// call returns.
		if(optionMessage != null)
			checkbox.setText(optionMessage);
		else
			checkbox.setVisible(false);
		pack();
	}

	public OptionDialog(Dialog parent, String title, String message, String optionMessage, boolean needChoose) {
		super(parent, title, message, needChoose);
		if(optionMessage != null)
			checkbox.setText(optionMessage);
		else
			checkbox.setVisible(false);
		pack();
	}

	/**
	 * Adds the checkbox with gridwidth REMAINDER, so it ends its grid row and sits alone on that
	 * row.
	 */
	protected void subinit() {
		GridBagConstraints c = new GridBagConstraints();
		checkbox = new JCheckBox("", false);
		c.insets = new Insets(3,5,3,5);
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(checkbox,c);
	}

	public void setOptionSelected(boolean b) {
		checkbox.setSelected(b);
	}

	public boolean isOptionSelected() {
		return checkbox.isSelected();
	}
}
