/*
 * Adapts the SDK style editor dialog to the stand-alone application that owns it. Showing the
 * dialog clears the application's wait cursor, and closing it may hand the edited MathML and image
 * back before the dialog hides.
 */
package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.StyleEditorAboutBox;
import com.telberen.mathflow.sdk.editor.StyleEditorDialog;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import welmefen.app.StyleConfigurationInfo;

public class StandaloneStyleEditorDialog extends StyleEditorDialog
{
	private static final long serialVersionUID = 1L;
   private StandaloneStyleEditorApplication ownerApp;
   
   public StandaloneStyleEditorDialog(StandaloneStyleEditorApplication app, String lic, int type, StyleConfigurationInfo config) throws LicenseException
	{
      super(app, app, lic, type, config);
      ownerApp = app;
      setTitle("Style Editor");

      addComponentListener(new ComponentAdapter()
                           {
                              public void componentShown(ComponentEvent e)
                              {
                                 // The application sets a wait cursor before showing this dialog;
                                 // this resets it once the dialog is actually on screen.
                                 ownerApp.notifyEditorShown();
                              }
                           });
	}

   public String getMathML()
   {
      return getFormattedMathML(1,0,0,"",0);
   }

	/* Override the parent version of this method, in order to clear the undo stack. */
   public void setMathML(String mathml)
   {
      super.setMathML(mathml);
      // Clearing here stops undo from stepping back into the previously loaded equation.
      clearUndoStack();
   }
   
   protected void showAboutBox()
   {
      StyleEditorAboutBox aboutBox = new StyleEditorAboutBox(this);
      Rectangle r1 = getBounds();
      Rectangle r2 = aboutBox.getBounds();
      // Centres the box over the dialog, e.g. a 600-wide dialog at x=100 with a 200-wide box gives
      // 100+(600-200)/2=300.
      aboutBox.setLocation(r1.x+(r1.width-r2.width)/2, r1.y+(r1.height-r2.height)/2);      
      aboutBox.setVisible(true);
   }   

   protected void closeEditorWindow()
   {
      // Only a callback value of 1 refreshes the application's source and image; export options
      // are written and the dialog hidden either way.
      if( getCallbackInfo() == 1 )
      {
         ownerApp.updateSrcAndImage();      
      }
      writeExportOptions();
      setVisible(false);
   }
}
