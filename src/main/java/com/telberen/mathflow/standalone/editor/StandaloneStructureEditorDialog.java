/*
 * Adapts the SDK structure editor dialog to the standalone structure application: it keeps that
 * application as its owner, clears its wait cursor once the dialog is shown, and hands the edited
 * MathML back through updateSrcAndImage when the dialog closes with exit code 1.
 */
package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.StructureEditorAboutBox;
import com.telberen.mathflow.sdk.editor.StructureEditorDialog;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import welmefen.app.StructureConfigurationInfo;
import welmefen.util.JAboutBox;

public class StandaloneStructureEditorDialog extends StructureEditorDialog
{
    private static final long serialVersionUID = 1L;
    private StandaloneStructureEditorApplication ownerApp;


    public StandaloneStructureEditorDialog
    (
        StandaloneStructureEditorApplication ctx,
        String sKey,
        int nModality,
        StructureConfigurationInfo cfg
    )
        throws LicenseException
    {
        /*
        Create StructureEditorDialog object, giving the required parameters.
        */

        super( ctx, ctx, sKey, nModality, cfg );

        // Kept so the show listener and closeEditorWindow can call back into the application.
        ownerApp = ctx;

        setTitle( "Structure Editor" );

        addComponentListener( new ComponentAdapter()
        {
            public void componentShown( ComponentEvent evt )
            {
                ownerApp.notifyEditorShown();
            }
        } );
    }

    /**
     * Unlike the simple dialog, passes 0 as the first formatting argument; indent and the two
     * remaining values stay fixed.
     */
    public String getMathML()
    {
        int nIndent = 0;
        String szRBNWS = "";
        int nRBNWSAt = 0;

        return getFormattedMathML(
                0,
                0,
                nIndent,
                szRBNWS,
                nRBNWSAt);
    }

    protected void showAboutBox()
    {
        JAboutBox ab = new StructureEditorAboutBox( this );

        Rectangle r1 = getBounds();
        Rectangle r2 = ab.getBounds();

        ab.setLocation(
            r1.x + (r1.width - r2.width) / 2,
            r1.y + (r1.height - r2.height) / 2);

        ab.setVisible( true );
    }

    protected void closeEditorWindow()
    {
        // Get the exit code.
        int nExitCode = getCallbackInfo();

        // Any other exit code leaves the application's source and preview untouched, but export
        // options are still written and the dialog is hidden either way.
        if( nExitCode == 1 )
        {
            // Update the source area and the image area.
            ownerApp.updateSrcAndImage();
        }

        writeExportOptions();
        setVisible( false );
    }

}
