package welmefen.eval;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import welmefen.app.Handler;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/**
 * 
 * The ServiceProvider class is used to extract a service that
 * evaluates or compares input mathml.
 * 
 * Example:
 * 
 * webeq1 = new ServiceProvider(); 
 * webeq1.init(); 
 * inveval = (welmefen.eval.Evaluator) webeq1.getService("evaluator");
 * inveval.setSimpleMathML(someMathML); 
 * double val = inveval.eval();
 * 
 *  
 */
public class ServiceProvider extends JApplet {

    /** Default serial version id */
    private static final long serialVersionUID = 1L;

    /** Key string to ask for an evaluator */
    final static String EVALUATOR = "evaluator";

    /** Key string to ask for a comparator */
    final static String COMPARATOR = "comparator";

    /** Stores a string message for the last error encountered */
    static String errorMsg = Messages.getString("ok");

    /** The WebEQ handler */
    private Handler handler;

    /** Initialize the WebEQ handler and the applet parameters. */
    public void init() {
        super.init();
        if (VersionInfo.getEvaluationFlag()
                        && (getCodeBase() != null)
                        && (getCodeBase().toString() != null)
                        && !getCodeBase().toString().startsWith("file")
                        && !getCodeBase().toString().startsWith("http://localhost")) {
            String message = Messages.getString("This evaluation version of the browser controls can only be run locally. The control will not work.");
            JOptionPane.showMessageDialog(this, message, 
                            Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            // After this early return, handler stays null, and services built later receive that
            // null handler.
            stop();
            return;
        }
        handler = new Handler();
        handler.setParameters(this);
        VersionInfo.setWebEQVersionInfo(0);
    }

    /**
     * Return the service that matches the given string
     * 
     * @param service a string of the service object to return
     * 
     * @return the evaluator or comparator
     */
    public Object getService(String service) {
        // The key is trimmed and lower-cased, so " Evaluator " matches. A null key throws
        // NullPointerException. Each call returns a new instance.
        if (service.trim().toLowerCase().equals(EVALUATOR))
            return new Evaluator(handler);

        else if (service.trim().toLowerCase().equals(COMPARATOR))
            return new Comparator(handler);

        // errorMsg is static, so the message is shared by all instances, and a later successful
        // request does not clear it.
        errorMsg = Messages.getString("Service requested was none of evaluator|comparator");
        return null;
    }

    /**
     * Return the latest error message of the ServiceProvider
     * 
     * @return the latest error message of the ServiceProvider
     */
    public String getError() {
        // Starts as the "ok" message and is the same for every instance.
        return errorMsg;
    }

    /**
     * Returns the version of WebEQ applet
     * 
     * @return String indicating the version of the WebEQ applet
     */
    public String getVersion() {
        return VersionInfo.getVersion();
    }

} // ServiceProvider
