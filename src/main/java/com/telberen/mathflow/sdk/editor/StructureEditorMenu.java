package com.telberen.mathflow.sdk.editor;

import java.awt.Font;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import welmefen.app.StructureEditorPanel;
import welmefen.editor.StructureEditorJMenu;
import welmefen.resources.Messages;

/**
 * A menu that extends StructureEditorJMenu in order to replace the items in the "Help" menu.
 * <p>
 * Currently, the only changes in this class are to the Help menu. That menu has these items only.
 * <pre>
 * MathFlow SDK Help
 * --------------------
 * About MathFlow SDK
 * </pre>
 * Basically, this class eliminates all but the above items from the Help menu.
 *
 */
public class StructureEditorMenu extends StructureEditorJMenu
{
    /**
     * There is one constructor per owner type, and each only delegates to the superclass.
     */
    public StructureEditorMenu(JFrame owner, StructureEditorPanel editorPanel)
    {
    	super(owner, editorPanel);
    }

    public StructureEditorMenu(JDialog owner, StructureEditorPanel editorPanel)
    {
    	super(owner, editorPanel);
    }

    public StructureEditorMenu(JApplet owner, StructureEditorPanel editorPanel)
    {
    	super(owner, editorPanel);
    }

    @Override
    protected void makeHelpMenu(Font font)
    {
        // Top-menu styling is applied before the items are added. Sub-menu styling is applied
        // afterwards over all 3 entries (two items plus the separator), as counted by
        // getItemCount.
        setupTopMenu(helpMenu, font);
        helpMenu.add(new JMenuItem(Messages.getString("{0} Help", "MathFlow SDK"))).setActionCommand("119");
        helpMenu.addSeparator();
        helpMenu.add(new JMenuItem(Messages.getString("About {0}", "MathFlow SDK"))).setActionCommand("140");
        setupSubMenu(helpMenu, font, helpMenu.getItemCount());
    }
}
