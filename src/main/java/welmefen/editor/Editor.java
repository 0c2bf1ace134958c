package welmefen.editor;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import welmefen.license.ExpiredFrame;
import welmefen.license.Key;
import welmefen.license.KeyInputDialog;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.VersionInfo;

/**
 * The main service program that controls the process of producing a new editor
 * window, or opening a file in an existing editor window. There is only one
 * instance of an Editor object in VM.
 * </p>
 * <p>
 * This class is a standalone java application.
 */

public class Editor {

    private int licenseStatus;
    private Key k = new Key();
    private int openFrames = 0;

    /**
     * port on which this service program, <i>Editor</i>, is listening
     * */
    public static int port = 5782;

    /**
     * The main entry point.
     * 
     * @param argv
     *            The command line arguments.
     */
    public static void main(String[] argv) {
        new Editor(argv);
    }

    /**
     * Constructor.
     * 
     * @param argv
     *            The command line arguments.
     */
    public Editor(String[] argv) {
        VersionInfo.setWebEQVersionInfo(0); // Define WebEQ version for internal use

        // Only status 2 starts the editor; any other value from the key shows the expired-license
        // frame instead.
        licenseStatus = k.getLicenseStatus();
        switch (licenseStatus) {
            case 2:
                // If another instance already listens on the port, it has been handed the
                // arguments, so this process exits without opening a window.
                if (findExistingInstance(argv)) {
                    System.exit(0);
                    return;
                }
                else {
                    // inform the ApplicationInfo class about the key information.
                    if (k.isEvalEdition()) {
                        ApplicationInfo.setEvalEdition(true);
                        ApplicationInfo.setExpirationDate(k.getEvalString());
                    }
                    else {
                        // open a dialog to ask license information
                        if (k.getNameString().length() == 0
                                && k.getOrgString().length() == 0) {
                            // The key dialog is shown only when both licensee name and
                            // organization are empty; the values below are read from the key after
                            // it has been shown.
                            Dialog kid = new KeyInputDialog(new Frame(), k,
                                    k.getKeyString());
                            kid.setLocation(200, 200);
                            kid.setVisible(true);
                        }
                        ApplicationInfo.setLicenseeName(k.getNameString());
                        ApplicationInfo.setLicenseeOrg(k.getOrgString());
                        ApplicationInfo.setRegistrationKey(k.getKeyString());
                    }
                    EditorFrame ef = new EditorFrame(argv);
                    ef.setVisible(true);
                    // Count of open frames; each "notifyShutdown" message lowers it, and the
                    // process exits when it reaches zero.
                    openFrames++;
                    // This call loops until the process exits, so the constructor does not return
                    // on this path.
                    listenForConnections();
                }
                break;
            default:
                ExpiredFrame ef = new ExpiredFrame();
                ef.setVisible(true);
                break;
        }
    }

    private boolean findExistingInstance(String[] argv) {
        // Returns true if a prior instance of Editor is running and requests
        // that the instance handle the arguments. False otherwise.
        
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            // A ConnectException here means nothing listens on the port, so this process becomes
            // the listening instance.
            Socket theClient = new Socket(localHost, port);
            PrintWriter pw = new PrintWriter(theClient.getOutputStream());
            // One argument per line; an argument containing a line break reaches the other
            // instance as several arguments.
            for (int i = 0; i < argv.length; i++)
                pw.println(argv[i]);
            pw.close();
            theClient.close();
            return true;
        } catch (ConnectException e) {
            return false;
        } catch (Exception ee) {
            // Any other failure is also treated as no running instance.
            return false;
        }
    }

    private void listenForConnections() {
        try {
            // Backlog of 2 pending connections; if the port cannot be bound, the catch below ends
            // the process.
            ServerSocket theServer = new ServerSocket(port, 2);
            while (true) {
                Socket theConnection = theServer.accept();
                // Connections from addresses not on this machine are closed without reading
                // anything.
                if (!isLocalAddress(theConnection.getInetAddress())) {
                    theConnection.close();
                    continue;
                }
                LineNumberReader lnr = new LineNumberReader(
                        new InputStreamReader(theConnection.getInputStream()));
                try {
                    String arg = lnr.readLine();
                    // A first line of "notifyShutdown" is a control message; any other first line
                    // is the first argument. A first argument equal to that word is therefore
                    // taken as the message.
                    if ("notifyShutdown".equals(arg)) { 
                        openFrames--;
                        if (openFrames <= 0) {
                            // System.exit(0) will automatically close socket connections.
                            lnr.close(); 
                            System.exit(0);
                        }
                    }
                    else {
                        Vector<String> v = new Vector<String>();
                        // Reads until the sender closes its stream, as findExistingInstance does
                        // after the last line.
                        for (; arg != null; arg = lnr.readLine())
                            v.addElement(arg);
                        lnr.close();
                        String args[] = new String[v.size()];
                        for (int i = 0; i < v.size(); i++)
                            args[i] = v.elementAt(i);
                        new EditorFrame(args).setVisible(true);
                        openFrames++;
                    }
                } catch (Exception ex) {
                    System.out.println(Messages.getString("unexpected network error:") + ex); //$NON-NLS-1$
                } finally {
                    // The reader may already be closed above; closing it again has no further
                    // effect.
                    lnr.close();
                }
            }
        } catch (Exception e) {
            System.out.println(Messages.getString("unexpected network error:") + e); //$NON-NLS-1$
            System.exit(0);
        }
    }

    // true if the address belongs to this machine
    private static boolean isLocalAddress(InetAddress addr) {
        if (addr == null)
            return false;
        // Loopback and wildcard addresses count as local without querying the network interfaces.
        if (addr.isLoopbackAddress() || addr.isAnyLocalAddress())
            return true;
        try {
            // Any other address is local only if some interface on this machine is bound to it.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
