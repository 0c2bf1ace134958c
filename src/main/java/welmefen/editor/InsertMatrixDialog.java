/*
 * Modal dialog that asks for a number of rows and columns, then inserts a table template of that
 * size at the caret of the editor panel's equation. initUI lays out two label/field rows above
 * four buttons and seeds both fields with 2. Every button reaches its handler through both the
 * shared ActionListener and its own Enter key listener. OK parses both fields, builds the table
 * under the cursor's parent element, inserts it and hides the dialog. Cancel and the close box
 * only hide it, so the instance and its typed values are reused when it is shown again.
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

public class InsertMatrixDialog extends JDialog implements
	ActionListener
{
	private static final long serialVersionUID = 1L;
	private JPanel mainPanel = new JPanel();
    private JLabel row_label = new JLabel(Messages.getString("Number of rows:")); //$NON-NLS-1$
    private JTextField row_size = new JTextField(2);
    private JLabel col_label = new JLabel(Messages.getString("Number of columns:")); //$NON-NLS-1$
    private JTextField col_size = new JTextField(2);
    private JPanel buttonPanel = new JPanel();
    private JButton ok = new FixedSizeButton(Messages.getString("OK")); //$NON-NLS-1$
    private JButton cancel = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
    private JButton defaults = new FixedSizeButton(Messages.getString("Restore Defaults")); //$NON-NLS-1$
    private JButton help = new FixedSizeButton(Messages.getString("Help")); //$NON-NLS-1$
    /**
     * Set by either constructor and used only by okButtonClicked, which needs it non-null.
     */
    private StyleEditorPanel editorPanel = null;

    /**
     * Receives focus on every window activation, so typing starts in the row count.
     */
    private JComponent firstFocusable = row_size;


    public InsertMatrixDialog(StyleEditorPanel ep, Frame owner)
    {
	// Modal, so showing the dialog blocks the caller until it is hidden.
	super(owner, Messages.getString("Insert Table"), true); //$NON-NLS-1$
	editorPanel = ep;
	initUI();
    }

    public InsertMatrixDialog(StyleEditorPanel ep, Dialog owner)
    {
	super(owner, Messages.getString("Insert Table"), true); //$NON-NLS-1$
	editorPanel = ep;
	initUI();
    }

    private void initUI()
    {
	setFont(UIConstants.DIALOG_FONT);
	Container contentpane = this.getContentPane();
	contentpane.setLayout(new GridBagLayout());

	mainPanel.setLayout(new GridBagLayout());
	// The single constraints object carries settings from one add to the next, so each block sets
	// what it needs before adding.
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(8, 8, 3, 0);

	c.weightx = 0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.NONE;
	// RELATIVE on the label followed by REMAINDER on the field puts each pair on one row.
	c.gridwidth = GridBagConstraints.RELATIVE;
	mainPanel.add(row_label, c);

	c.insets = new Insets(8, 0, 3, 8);
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(row_size, c);
	row_size.setText("2"); //$NON-NLS-1$

	c.insets = new Insets(3, 8, 3, 0);
	c.weightx = 0;
	c.fill = GridBagConstraints.NONE;
	c.gridwidth = GridBagConstraints.RELATIVE;
	mainPanel.add(col_label, c);

	c.insets = new Insets(3, 0, 3, 8);
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(col_size, c);
	// Both dimensions start at 2, the same values the defaults button restores and the OK handler
	// falls back on.
	col_size.setText("2"); //$NON-NLS-1$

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
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.anchor = GridBagConstraints.EAST;
	c.weightx = 1;
	// Giving the help cell all spare width with an EAST anchor pushes Help to the right edge,
	// apart from the other three.
	c.weighty = 1;
	buttonPanel.add(help, c);

	c.insets = new Insets(0, 0, 0, 0);
	c.weightx = 1;
	c.weighty = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	// gridwidth is still REMAINDER here, so mainPanel and buttonPanel stack on separate rows.
	contentpane.add(mainPanel, c);

	c.insets = new Insets(3, 8, 6, 8);
	c.weightx = 0;
	c.weighty = 0;
	c.anchor = GridBagConstraints.WEST;
	contentpane.add(buttonPanel, c);

	// pack after all adds sizes the window to its contents before resizing is locked.
	this.pack();
	this.setResizable(false);

	ok.addActionListener(this);
	cancel.addActionListener(this);
	defaults.addActionListener(this);
	help.addActionListener(this);

	// Enter on a focused button calls the same handler as a click.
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
		// Focus goes back to the first field every time the window is activated.
		renewFocus();
	    }
	});
	// With the default close action disabled, the windowClosing listener above is what hides the
	// window.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    }


    public void actionPerformed(ActionEvent e)
    {
	// One listener serves all four buttons, matched by source identity.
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
	int r = 2;
	int c = 2;
	try
	{
	    // Both parses share one try block. If the row text fails, the column text is never read
	    // and c stays 2. If only the column text fails, r keeps its parsed value. For example, "3"
	    // and "x" give a 3 by 2 table.
	    r = Integer.parseInt(row_size.getText());
	    c = Integer.parseInt(col_size.getText());
	}
	catch (NumberFormatException nfe)
	{
	    /*
	     * Ignore this and keep the default size of 2 for whatever
	     * did not parse.
	     */
	}
	// The cast requires the panel's document to be an EEquation, or ClassCastException stops the
	// insert.
	EEquation eq= (EEquation)editorPanel.getMathMLDocument();
	// The table is built under the cursor's parent element and then handed to the panel to insert.
	editorPanel.insertBoxFromToolbar(Template.makeMTable(
		eq.getECursor().getParent(), eq,
		r, c));
	// Reached only if insertion returns normally; an exception leaves the dialog showing.
	this.setVisible(false);
    }


    void defaultsButtonClicked()
    {
	// Resets only the text; the table size is read when OK is pressed.
	row_size.setText("2"); //$NON-NLS-1$
	col_size.setText("2"); //$NON-NLS-1$
    }


    void helpButtonClicked()
    {
	// Opens help for this dialog with fixed topic identifiers.
	HelpInfo.launchHelp(this, "O382", "InsertMatrix"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    void renewFocus()
    {
	firstFocusable.requestFocusInWindow();
    }
}
