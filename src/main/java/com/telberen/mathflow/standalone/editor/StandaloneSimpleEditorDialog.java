/*
 * Wraps the SDK simple editor dialog for a standalone host application: it titles the window,
 * tells the owning application each time the dialog becomes visible, and on close pushes the
 * edited equation back to that application only when the callback exit code is 1. Loading MathML
 * also empties the undo history, and the about box is centred over the dialog.
 */
package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.SimpleEditorAboutBox;
import com.telberen.mathflow.sdk.editor.SimpleEditorDialog;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import welmefen.app.SimpleConfigurationInfo;

public class StandaloneSimpleEditorDialog extends SimpleEditorDialog
{
    private static final long serialVersionUID = 1L;
    private StandaloneSimpleEditorApplication ownerApp;


    public StandaloneSimpleEditorDialog
    (
        StandaloneSimpleEditorApplication ctx,
        String sKey,
        int type,
        SimpleConfigurationInfo cfg
    )
        throws LicenseException
    {
        super(ctx, ctx, sKey, type, cfg);

        ownerApp = ctx;

        setTitle("Simple Editor");

        addComponentListener(new ComponentAdapter() 
        {
            public void componentShown(ComponentEvent evt) 
            {
                ownerApp.notifyEditorShown();
            }
        });
    }

    /**
     * Always asks for formatted MathML with fixed arguments; the first is 1 here, where the
     * structure dialog passes 0.
     */
    public String getMathML()
    {
        int nIndent = 0;
        String szRBNWS = "";
        int nRBNWSAt = 0;

        return getFormattedMathML(
                1,
                0,
                nIndent,
                szRBNWS,
                nRBNWSAt);
    }

    public void setMathML(String mml)
    {
        super.setMathML(mml);

        // Clear undo stack.
        clearUndoStack();

    }

    protected void showAboutBox()
    {
        SimpleEditorAboutBox ab = new SimpleEditorAboutBox(this);

        // Centres the box on the dialog: for a 700x500 dialog at (100,50) and a 400x300 box, it
        // lands at (250,150).
        Rectangle r1 = getBounds();
        Rectangle r2 = ab.getBounds();

        ab.setLocation(
            r1.x + (r1.width - r2.width) / 2,
            r1.y + (r1.height - r2.height) / 2);
        
        ab.setVisible(true);
    }

    protected void closeEditorWindow()
    {
        // Get the exit code.
        int nExitCode = getCallbackInfo();

        if( nExitCode == 1 )
        {
            // Update the source area and the image area.
            ownerApp.updateSrcAndImage();
        }

        writeExportOptions();
        setVisible(false);
    }

}
