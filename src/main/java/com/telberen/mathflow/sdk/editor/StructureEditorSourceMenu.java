package com.telberen.mathflow.sdk.editor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import welmefen.resources.Messages;
import welmefen.sourceeditor.SourceEditorMenu;
import welmefen.sourceeditor.SourceEditorUtil;

/**
 * A menu that extends SourceEditorMenu in order to override the creation of the File menu,
 * replacing the "Exit" menu item with a functional one.
 * <p>
 * This class ensures that an "Exit" menu item properly executes the same functionality as the "OK" button.
 *
 */
public class StructureEditorSourceMenu extends SourceEditorMenu
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each constructor sets exactly one of these three owners; the other two stay null.
	 */
	protected StructureEditorFrame ownerFrame;
	protected StructureEditorDialog ownerDialog;
	protected StructureEditorApplet ownerApplet;

    public StructureEditorSourceMenu(SourceEditorUtil util, StructureEditorFrame ownerFrame)
    {
    	super(util);
    	this.ownerFrame = ownerFrame;
    }

    public StructureEditorSourceMenu(SourceEditorUtil util, StructureEditorDialog ownerDialog)
    {
    	super(util);
    	this.ownerDialog = ownerDialog;
    }

    public StructureEditorSourceMenu(SourceEditorUtil util, StructureEditorApplet ownerApplet)
    {
    	super(util);
    	this.ownerApplet = ownerApplet;
    	// The applet has no OK handler for Exit to run and, as in its design menu, no Exit:
    	// the separator and Exit are taken off, leaving New.
    	fileMenu.remove(2);
    	fileMenu.remove(1);
    }

    @Override
    protected void makeFileMenu()
    {
        // Builds the File menu from scratch, so it holds only New, a separator and Exit.
        fileMenu = new JMenu(Messages.getString("File"));
        fileMenu.setMnemonic(KeyEvent.VK_F);
        JMenuItem jmi = new JMenuItem(editorUtil.getActionByName("New"));
        jmi.setText(Messages.getString("New"));
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        jmi.setMnemonic(KeyEvent.VK_N);
        fileMenu.add(jmi);
        fileMenu.addSeparator();
        jmi = new JMenuItem(new AbstractAction()
        {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Exit runs the owner's OK handler, so leaving through the menu behaves like
				// pressing OK. The frame owner takes precedence, and the dialog owner is used
				// whenever no frame owner was set.
				if (ownerFrame != null)
				{
					ownerFrame.okButtonActionPerformed();
				}
				else
				{
					ownerDialog.okButtonActionPerformed();
				}
			}
        });
        jmi.setText(Messages.getString("Exit"));
        // Ctrl+Q triggers Exit from the keyboard, while X is its mnemonic inside the open menu.
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        jmi.setMnemonic(KeyEvent.VK_X);
        fileMenu.add(jmi);
    }
}
