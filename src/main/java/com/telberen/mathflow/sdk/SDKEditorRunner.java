/*
 * Runs a structure editor as a standalone program. A static initializer installs the NimROD
 * look-and-feel from a theme file before any Swing component exists. The constructor then builds
 * the editor frame and shows it. showEditor tries to create the frame again if the field is still
 * null, and returns without showing anything when creation reports false.
 */
package com.telberen.mathflow.sdk;

import com.telberen.mathflow.sdk.editor.StructureEditorFrame;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import javax.swing.JFrame;
import javax.swing.UIManager;

import welmefen.app.StructureConfigurationInfo;

public class SDKEditorRunner {

	JFrame editorFrame;
	
    static {
        // Before creating the MathFlow component,
        // set the NimROD look-and-feel.
        try {
		    // Any exception while loading the theme or installing the look-and-feel is only
		    // printed, and Swing keeps its current look-and-feel.
		    NimRODTheme nt = new NimRODTheme(
		    		"c:/tmp/DarkTobacco.theme");
			NimRODLookAndFeel nf = new NimRODLookAndFeel();
		        NimRODLookAndFeel.setCurrentTheme(nt);
 		    UIManager.setLookAndFeel(nf);	
        } catch (Exception e) {
            System.out.println("Could not set System L&F: " + e);
        }    	
     }

    public SDKEditorRunner() {

		createEditor();
		showEditor();
		return;
	}
    
    private boolean createEditor() {
		StructureConfigurationInfo config = new StructureConfigurationInfo();
		config.setHelp(0);

		try {
			// The frame constructor checks the license; if it throws, editorFrame stays null. Code
			// 1 is reported as expired and code 0 as invalid.
			editorFrame = new StructureEditorFrame(this, "YOUR-LICENSE-KEY", 
					1, config);
			editorFrame.setDefaultCloseOperation(
					JFrame.EXIT_ON_CLOSE);
		} catch (LicenseException lex) {
			if (lex.getCode() == 1) {
				String msg = "Your MathFlow SDK license has expired.";
				System.out.println(msg);
				return false;
			}
			else if (lex.getCode() == 0) {
				String msg = "Your MathFlow SDK license is not valid.";
				System.out.println(msg);
				return false;
			}
		}
			return true;
    }

     private void showEditor() {

		boolean editorCreated = true;
		if ( editorFrame == null )
			editorCreated = createEditor();

		if (!editorCreated)
			return;
		// The fixed position puts the frame's top-left corner 250 pixels from the left and 300
		// from the top of the screen.
		editorFrame.setLocation(250,300);
		editorFrame.setVisible(true);
		return;
	}
     
	public static void main(String[] args) {
        new SDKEditorRunner();
    }
}
