/*
 * Modal dialog that asks how many postscripts and prescripts to place, then inserts a multiscripts
 * template at the caret of the editor panel's equation. initUI builds two label/field rows above a
 * row of four buttons and fills the fields with 2 and 0. Each button is wired to the same handler
 * through both the shared ActionListener and its own Enter key listener. OK reads both fields,
 * builds the template under the cursor's parent element, inserts it and hides the dialog. Cancel
 * and the close box only hide it, so the same instance keeps its typed values for the next
 * showing.
 */
package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.EEquation;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;

public class InsertMMultiscriptsDialog extends JDialog implements
	ActionListener
{
	private static final long serialVersionUID = 1L;
	private JPanel mainPanel = new JPanel();
    private JLabel post_label = new JLabel(Messages.getString("Number of postscripts:")); //$NON-NLS-1$
    private JTextField post_size = new JTextField(2);
    private JLabel pre_label = new JLabel(Messages.getString("Number of prescripts:")); //$NON-NLS-1$
    private JTextField pre_size = new JTextField(2);
    private JPanel buttonPanel = new JPanel();
    private JButton ok = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
    private JButton cancel = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
    private JButton defaults = new FixedSizeButton(Messages.getString("Restore Defaults")); //$NON-NLS-1$
    private JButton help = new FixedSizeButton(Messages.getString("Help")); //$NON-NLS-1$
    /**
     * Set by either constructor; okButtonClicked reads its document and inserts into it, so it
     * must be non-null by the time OK is pressed.
     */
    private StyleEditorPanel editorPanel = null;

    /**
     * Receives keyboard focus each time the window is activated, so typing starts in the
     * postscript count.
     */
    private JComponent firstFocusable = post_size;


    public InsertMMultiscriptsDialog(StyleEditorPanel ep, Frame owner)
    {
	// The true flag makes the dialog modal, so setVisible(true) blocks the caller until a button
	// or the close box hides it.
	super(owner, Messages.getString("Insert Multiscripts"), true); //$NON-NLS-1$
	editorPanel = ep;
	initUI();
    }

    public InsertMMultiscriptsDialog(StyleEditorPanel ep, Dialog owner)
    {
	super(owner, Messages.getString("Insert Multiscripts"), true); //$NON-NLS-1$
	editorPanel = ep;
	initUI();
    }

    private void initUI()
    {
	setFont(UIConstants.DIALOG_FONT);
	Container contentpane = this.getContentPane();
	contentpane.setLayout(new GridBagLayout());

	mainPanel.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	// One constraints object is reused for every add, so each block must reset whatever it relies
	// on; values left from the block before carry into the next.
	c.insets = new Insets(8, 8, 3, 0);

	c.weightx = 0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.NONE;
	// RELATIVE makes the label the second-to-last cell and REMAINDER on the field ends the row,
	// giving one label/field pair per row.
	c.gridwidth = GridBagConstraints.RELATIVE;
	mainPanel.add(post_label, c);

	c.insets = new Insets(8, 0, 3, 8);
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(post_size, c);
	// Starting counts of 2 postscripts and 0 prescripts, matching what defaultsButtonClicked
	// restores and what okButtonClicked falls back on.
	post_size.setText("2"); //$NON-NLS-1$

	c.insets = new Insets(3, 8, 3, 0);
	c.weightx = 0;
	c.fill = GridBagConstraints.NONE;
	c.gridwidth = GridBagConstraints.RELATIVE;
	mainPanel.add(pre_label, c);

	c.insets = new Insets(3, 0, 3, 8);
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(pre_size, c);
	pre_size.setText("0"); //$NON-NLS-1$

	buttonPanel.setLayout(new GridBagLayout());
	c.insets = new Insets(3, 0, 0, 3);
	c.weightx = 0;
	c.weighty = 0;
	c.gridwidth = 1;
	c.anchor = GridBagConstraints.CENTER;
	buttonPanel.add(ok, c);
	c.insets = new Insets(3, 3, 0, 3);
	buttonPanel.add(cancel, c);
	buttonPanel.add(defaults, c);
	c.insets = new Insets(3, 3, 0, 0);
	// REMAINDER with weightx 1 and an EAST anchor gives the help cell all spare width and pins the
	// button at the far right.
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.anchor = GridBagConstraints.EAST;
	c.weightx = 1;
	c.weighty = 1;
	buttonPanel.add(help, c);

	c.insets = new Insets(0, 0, 0, 0);
	c.weightx = 1;
	c.weighty = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	// gridwidth is still REMAINDER from the help button, so mainPanel takes a row of its own and
	// buttonPanel lands below it.
	contentpane.add(mainPanel, c);

	c.insets = new Insets(3, 8, 6, 8);
	c.weightx = 0;
	c.weighty = 0;
	c.anchor = GridBagConstraints.WEST;
	contentpane.add(buttonPanel, c);

	// pack runs after every component is added, so the fixed, non-resizable size fits their
	// preferred sizes.
	this.pack();
	this.setResizable(false);

	ok.addActionListener(this);
	cancel.addActionListener(this);
	defaults.addActionListener(this);
	help.addActionListener(this);

	// Enter on a focused button runs the same handler a click would.
	ok.addKeyListener(new KeyAdapter()
	{
	    public void keyPressed(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		    okButtonClicked();
	    }
	});
	cancel.addKeyListener(new KeyAdapter()
	{
	    public void keyPressed(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		    setVisible(false);
	    }
	});
	defaults.addKeyListener(new KeyAdapter()
	{
	    public void keyPressed(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		    defaultsButtonClicked();
	    }
	});
	help.addKeyListener(new KeyAdapter()
	{
	    public void keyPressed(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		    helpButtonClicked();
	    }
	});
	addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent e)
	    {
		setVisible(false);
	    }

	    public void windowActivated(WindowEvent e)
	    {
		// Runs on every activation, not only the first showing, so focus returns to the first
		// field each time.
		renewFocus();
	    }
	});

    }


    public void actionPerformed(ActionEvent e)
    {
	// All four buttons share this listener, so the source is matched by identity.
	if (e.getSource() == ok)
	    okButtonClicked();
	else if (e.getSource() == cancel)
	    this.setVisible(false);
	else if (e.getSource() == defaults)
	    defaultsButtonClicked();
	else if (e.getSource() == help)
	    helpButtonClicked();
    }


    void okButtonClicked()
    {
	int post = 2;
	int pre = 0;
	try
	{
	    // Both parses share one try block. If the postscript text is not an integer, the prescript
	    // text is never read and pre stays 0. If only the prescript text fails, post keeps its
	    // parsed value. Any integer that parses, including zero or a negative one, is passed on
	    // unchanged.
	    post = Integer.parseInt(post_size.getText());
	    pre = Integer.parseInt(pre_size.getText());
	}
	catch (NumberFormatException nfe)
	{
	    /*
	     * Ignore this and keep the default count for whatever
	     * did not parse.
	     */
	}
	// The cast requires the panel's document to be an EEquation; otherwise ClassCastException is
	// thrown before anything is inserted.
	EEquation eq= (EEquation)editorPanel.getMathMLDocument();
	// For example, fields 3 and 1 give makeMMultiscripts(parent, eq, 3, 1), where parent is the
	// element that currently holds the cursor.
	editorPanel.insertBoxFromToolbar(Template.makeMMultiscripts(
		eq.getECursor().getParent(), eq,
		post, pre), true);
	// Hiding comes last, so if insertion throws, the dialog stays open.
	this.setVisible(false);
    }


    void defaultsButtonClicked()
    {
	// Only the field text changes; nothing is inserted until OK.
	post_size.setText("2"); //$NON-NLS-1$
	pre_size.setText("0"); //$NON-NLS-1$
    }


    void helpButtonClicked()
    {
	HelpInfo.launchHelp(this, "O375", "InsertMMultiscripts"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    void renewFocus()
    {
	firstFocusable.requestFocusInWindow();
    }
}
