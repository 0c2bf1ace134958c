/*
 * Parses dash-prefixed command-line options, applies one of three Synthetica skins chosen by the
 * "theme" option, then builds a structure editor frame preloaded with a small equation and shows
 * it. main sets the look and feel before it constructs the app, because Swing components take
 * their UI delegates from the look and feel current when they are created. The constructor builds
 * the frame, and showEditor displays it only if construction got past the license check. The
 * nested frame subclass overrides window closing so that, unless the host asked to be notified,
 * closing disposes the frame and ends the process.
 */
package com.yourcompany.samplecode.editor;

import com.telberen.mathflow.sdk.editor.StructureEditorFrame;
import com.telberen.mathflow.sdk.license.LicenseException;

import de.javasoft.plaf.synthetica.SyntheticaOrangeMetallicLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaSkyMetallicLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel;

import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class MathFlowSkinDemoApp {
    /**
     * Stays null when the license check throws, and showEditor relies on that to skip display.
     */
    StructureEditorFrame frame;

    public MathFlowSkinDemoApp() {
        createEditor();
    }

    /*
     * create MathFlow's StructureEditorFrame using the product license string
     * Using license type 1 since this demo app is only using the editor features of MathFlow
     */
    private void createEditor() {
        try {
            frame = new DemoStructureEditorFrame(this, "YOUR-LICENSE-KEY", 1);
            // Initial content is the namespace-prefixed MathML for y = 5.
            String mml = "<m:math xmlns:m='http://www.w3.org/1998/Math/MathML'><m:mi>y</m:mi><m:mo>=</m:mo><m:mn>5</m:mn></m:math>";
            frame.setMathML(mml);
            frame.setSize(700, 600);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        catch (LicenseException e) {
            e.printStackTrace();
        }
    }
    
    public void showEditor() {
        if(frame != null)
            frame.setVisible(true);
    }
    
    public static void main( String args[] )
    {     
        Hashtable<String,String> cmdlineOpts = new Hashtable<String,String>();

        String key, value;

        for ( int i=0; i < args.length ; i++ )
        {
            // Each argument starting with '-' becomes a lowercase key. The next argument is its
            // value unless there is none or it also starts with '-', in which case the value is ""
            // and nothing is consumed. For example, "-Theme sky -x" gives theme=sky and x="".
            // Empty arguments and stray non-option words are ignored.
            if (args[i].length() > 0 && args[i].charAt(0) == '-')
            {
                key = args[i].substring(1).toLowerCase();
                value = (i+1) < args.length ? args[i+1] : null;
                if (value == null) {
                    cmdlineOpts.put(key, "");
                }
                else if (value.length() > 0 && (value.charAt(0) == '-') ) {
                    cmdlineOpts.put(key, "");
                }
                else {
                    cmdlineOpts.put(key, value);
                    // Skips the consumed value so the next loop pass does not read it as an
                    // option.
                    i++;
                }
            }
        }

        try {        	
            String theme = "";
            if(cmdlineOpts.containsKey("theme")) {
                theme = cmdlineOpts.get("theme");
            }

            // Any other value, including the "" default, keeps the default look and feel. A
            // failure here is only printed, and the editor still starts.
            if(theme.equals("standard")){
                UIManager.setLookAndFeel( new SyntheticaStandardLookAndFeel());
            }
            else if(theme.equals("sky")){
                UIManager.setLookAndFeel( new SyntheticaSkyMetallicLookAndFeel());
            }
            else if(theme.equals("orange")){
                UIManager.setLookAndFeel( new SyntheticaOrangeMetallicLookAndFeel());
            }
        }
        catch ( Exception e ) { e.printStackTrace(); }

        // Created only after the look and feel is chosen, so the editor's components pick it up.
        MathFlowSkinDemoApp app = new MathFlowSkinDemoApp();	
        app.showEditor();
    }
 
    private class DemoStructureEditorFrame extends StructureEditorFrame {

        private static final long serialVersionUID = 1L;

        public DemoStructureEditorFrame(Object host, String licenseString, int licenseType) throws LicenseException {
            super(host, licenseString, licenseType);
        }        
        
        @Override
        protected void closeEditorWindow()
        {
            // if shouldCallNotify is set, then the application is responsible
            // for what to do next.  in this case, do nothing.
            if (shouldCallNotify)
                return;
            
            // Releases the frame and then ends the whole JVM, so closing the editor ends the demo.
            dispose();
            System.exit(0);
        }
    }
}
