/*
 * Gives the editor's menu bar a Help menu with two entries named for the SDK, split by a
 * separator. Both constructors pass their owner window and editor panel straight to the parent
 * menu.
 */
package com.telberen.mathflow.sdk.editor;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import welmefen.editor.SimpleEditorJMenu;
import welmefen.resources.Messages;

public class SimpleEditorMenu extends SimpleEditorJMenu {
    
    public SimpleEditorMenu(JFrame owner, welmefen.app.SimpleEditorPanel editorPanel) {
        super(owner, editorPanel);
    }
    
    public SimpleEditorMenu(JDialog owner, welmefen.app.SimpleEditorPanel editorPanel) {
        super(owner, editorPanel);
    }
    
    @Override
    protected void makeHelpMenu(Font font) {
        setupTopMenu(helpMenu, font);

        helpMenu.add( new JMenuItem( Messages.getString("{0} Help", "MathFlow SDK") )).setActionCommand("119");
        helpMenu.addSeparator();
        helpMenu.add( new JMenuItem( Messages.getString("About {0}", "MathFlow SDK") )).setActionCommand("140");
        // Called after all items are added, so the count passed here is 3: both entries plus the
        // separator.
        setupSubMenu(helpMenu, font, helpMenu.getItemCount());
    }
}
