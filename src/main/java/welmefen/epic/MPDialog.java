/*
 * A modal dialog that collects preview-save options: output file, whether to open it in a browser,
 * how equations are rendered (PNG images, MathPlayer or UMSS), the MathZoom flag and, in the
 * longer bringUp, a stylesheet and an encoding. The constructor builds every widget once through
 * uiInit. bringUp loads the starting values, shows the dialog and blocks until it is hidden. It
 * then returns the array that only the OK handler fills. Widget callbacks keep filename, ssname
 * and the file-chooser filter in step with the current choices, and fixExtension keeps the file
 * extension matched to the rendering mode.
 */
package welmefen.epic;

import com.arbortext.epic.Application;
import com.arbortext.epic.ui.Window;
import com.telberen.koij.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.resources.Messages;
import welmefen.util.UIManager;

/**
 * Prompts user for preview options.
 */
public class MPDialog extends JDialog {
  
    private static final Logger logger = LoggerFactory.getLogger(MPDialog.class);

    private static final long serialVersionUID = 1L;

    // document panel
    JPanel jPanelD;
    JPanel docPN;
    JPanel docPS;
    JTextField filenameTF;
    JLabel filenameL;
    JCheckBox displayChB;
    JButton browseB;

    // equations panel
    JPanel jPanelE;
    JPanel eqPC;
    JPanel eqPS;
    ButtonGroup eqBG;
    JRadioButton mathmlRB;
    JRadioButton imagesRB;
    JCheckBox zoomChB;
    JComboBox mathmlCB;
    JLabel helpL;
    /**
     * Help texts indexed by rendering mode: 0 for images, 1 for MathPlayer, 2 for UMSS. Indices 1
     * and 2 match mathmlCB's selected index plus one.
     */
    String[] helpLS = { "<html><font size=-1>"  //$NON-NLS-1$
        + Messages.getString("Uses PNG images for equations. Supported in all platforms.") + "<br></font></html>", //$NON-NLS-1$ //$NON-NLS-2$
          "<html><font size=-1>" + Messages.getString("Uses MathPlayer as an IE6 behavior on Windows. IE6.0 or later only.") + "<br></font></html>", //$NON-NLS-1$ //$NON-NLS-2$
          "<html><font size=-1>" + Messages.getString("XHTML document with embedded MathML for all browsers.") //$NON-NLS-1$ //$NON-NLS-2$
              + "<br>" + Messages.getString("Uses the Universal MathML StyleSheet (UMSS).")+"</font></html>" //$NON-NLS-1$ //$NON-NLS-2$
        };
  
    // stylesheet panel
    JPanel jPanelSS;
    JPanel ssPN;
    JPanel ssPS;
    JPanel ssPSC;
    JPanel ssPSE;
    JComboBox ssnameCB;
    JComboBox encodingsCB;
    JLabel ssnameL;
    JLabel encodingsL;
    JButton browsessB;
  
    // main panel
    JPanel mainP;
  
    // control buttons
    JPanel jPanelOC;
    JPanel buttonsP;
    JButton cancelB;
    JButton okB;

    // file browser
    JFileChooser fileBrowser;
    htmlFileFilter htmlff;
    xmlFileFilter xmlff;
    xslFileFilter xslff;

    // initialization variables
    String filename = ""; //$NON-NLS-1$
    String htmlext = "html"; //$NON-NLS-1$
    String ssname = ""; //$NON-NLS-1$
    String ssextra = ""; //$NON-NLS-1$
    int    sscbidx; // index of the extra (browsed) stylesheet entry
    /**
     * Length of the longest stylesheet label passed to bringUp. It is never reset, so it holds the
     * largest length seen over all calls, and it caps the width of a browsed stylesheet's label.
     */
    int    maxlabellength;

    /**
     * Six answers written by OK: path, display flag, mode, zoom flag, stylesheet path, encoding.
     * bringUp allocates a new array each time, so Cancel or closing the window returns all nulls.
     */
    String response[];
    /**
     * Stylesheet paths, parallel to the labels shown in ssnameCB.
     */
    String sspath[];

    /**
     * Window that was active when the dialog opened. windowHide brings it back to the front.
     */
    private Window epicwindow;

    public MPDialog() {
      // The owner is a new, unseen frame. uiInit sets that frame's icon by casting getParent to
      // JFrame.
      super(new JFrame(), Messages.getString("HTML options")); //$NON-NLS-1$
      try {
        uiInit();
      }
      catch(Exception e) {
          // The failure is only logged, so the dialog may be returned partly built.
          logger.error("error creating MPDialog", e); //$NON-NLS-1$
      }
    }


    // brings up and updates the dialog
    public String[] bringUp(String initFileName, int zoom) {

      response = new String[6];

      // set the file and mode
      filename = fixExtension(initFileName, imagesRB.isSelected() ? 1 : mathmlCB.getSelectedIndex()+1);
      // Remembers whether the caller used "htm" or "html" so that later mode switches restore the
      // same spelling.
      String tmpext = getExtension(filename);
      if (tmpext.equals("html") || tmpext.equals("htm")) { //$NON-NLS-1$ //$NON-NLS-2$
    	  htmlext = tmpext;
      }
      filenameTF.setText(filename);

      // set the state of the zoom checkbox
      zoomChB.setSelected((zoom==1)?true:false);

      // Bring this dialog to the front if the platform doesn't do it.
      if (!SystemInfo.OS_NAME.startsWith("sun")) { //$NON-NLS-1$
          // Skipped when the reported OS name starts with "sun".
          toFront();
      }

      // Captured before showing, because setVisible blocks until windowHide runs, and windowHide
      // uses it.
      epicwindow = Application.getActiveWindow();
      // Modal, so this call returns only after OK, Cancel or the close box has hidden the dialog.
      setVisible(true); // modal

      // Still all nulls unless OK was pressed.
      return response;
    }


    // brings up and updates the dialog
    // simplified version with stylesheet info
    public String[] bringUp(String initFileName, int zoom, int ssidx,
                            String ss_path[], String ss_label[], String encodings[]) {

      // ss_path must have an entry for every label and ssidx must be a valid index, or the next
      // line throws.
      sspath = ss_path;
      ssname = ss_path[ssidx];

      // the label for the extra stylesheet field (hardcoded to 
      // index of ComboBox label array
      sscbidx = ss_label.length;

      // Combo boxes are refilled on each call, so entries from an earlier call do not linger.
      ssnameCB.removeAllItems();
      for (int i=0; i<sscbidx; i++) {
        ssnameCB.addItem(ss_label[i]);
        // The browsed stylesheet entry will sit at index sscbidx, just past these labels.
        maxlabellength = Math.max(ss_label[i].length(), maxlabellength);
      }
      // Selecting fires ssnameCB_actionPerformed, which sets ssname from sspath for this index.
      ssnameCB.setSelectedIndex(ssidx);

      encodingsCB.removeAllItems();
      for (int i=0; i<encodings.length; i++) {
        encodingsCB.addItem(encodings[i]);
      }
      // A non-editable JComboBox ignores an item it does not contain, so the first encoding stays
      // selected when this one is missing.
      encodingsCB.setSelectedItem("ISO-8859-1"); //$NON-NLS-1$

      // The stylesheet panel is shown only for this call and hidden again afterwards; repacking
      // resizes the dialog both times.
      jPanelSS.setVisible(true);
      pack();

      // Blocks here until the dialog is hidden.
      bringUp(initFileName, zoom);

      jPanelSS.setVisible(false);
      pack();

      return response;
    }


    // initialization of the dialog
    private void uiInit() throws Exception {

        try {
            // Look-and-feel or icon failures are logged and construction continues.
            UIManager.initMathFlowLookAndFeel();
            
            ImageIcon icon = new ImageIcon(this.getClass().getResource("MF-icon.gif")); //$NON-NLS-1$
            ((JFrame)this.getParent()).setIconImage(icon.getImage());
        }
        catch (Exception e) {
            logger.error("error setting icon", e); //$NON-NLS-1$
        }

        // Replaces the font defaults before any component is created, so every widget below starts
        // with an 11-point plain font.
        this.setUIFont(new FontUIResource("Dialog", Font.PLAIN, 11)); //$NON-NLS-1$
    
        filenameL = new JLabel(Messages.getString("Save as:")); //$NON-NLS-1$
        filenameL.setPreferredSize(new Dimension(65, 17));
        filenameL.setHorizontalAlignment(SwingConstants.LEFT);
    
        filenameTF = new JTextField();
        filenameTF.setPreferredSize(new Dimension(145, 20));
    
        // Both Enter and loss of focus copy the typed text into filename, so OK and the mode
        // callbacks see hand edits.
        filenameTF.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            filenameTF_actionPerformed(e);
            }
          });
    
        filenameTF.addFocusListener(new java.awt.event.FocusListener() {
          public void focusGained(FocusEvent e) {}
          public void focusLost(FocusEvent e) {
            filenameTF_focusLost(e);
            }
          });
    
        docPN = new JPanel();
        docPN.setLayout(new BorderLayout());
        docPN.add(filenameL, BorderLayout.WEST);
        docPN.add(filenameTF, BorderLayout.CENTER);
    
        displayChB = new JCheckBox();
        // Checked by default, so response[1] is "1" unless the user unchecks it.
        displayChB.setSelected(true);
        displayChB.setText(Messages.getString("Display in default browser")); //$NON-NLS-1$
    
        browseB = new JButton();
        browseB.setText(Messages.getString("Browse...")); //$NON-NLS-1$
        browseB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            browseB_actionPerformed(e);
            }
          });
    
        docPS = new JPanel();
        docPS.add(displayChB, null);
        docPS.add(browseB, null);
    
        jPanelD = new JPanel();
    
        jPanelD.setPreferredSize(new Dimension(260, 95));
        jPanelD.setLayout(new BorderLayout());
        jPanelD.setBorder(BorderFactory.createCompoundBorder(
            new TitledBorder(
                BorderFactory.createEtchedBorder(Color.white, new Color(156, 156, 158)),
                " " + Messages.getString("Document:")+ " "),  //$NON-NLS-1$ //$NON-NLS-2$
            BorderFactory.createEmptyBorder(0,3,0,3)));
    
        jPanelD.add(docPN, BorderLayout.NORTH);
        jPanelD.add(docPS, BorderLayout.SOUTH);
    
        // RadioButtons for choosing between MathML, and PNG
    
        mathmlRB = new JRadioButton();
        mathmlRB.setText(Messages.getString("MathML using:")); //$NON-NLS-1$
        mathmlRB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            mathmlRB_actionPerformed(e);
            }
          });
    
        imagesRB = new JRadioButton();
        // Images are the starting mode, so mathmlCB starts disabled, helpL shows helpLS[0] and the
        // file filter is HTML.
        imagesRB.setSelected(true);
        imagesRB.setText(Messages.getString("Use images (PNGs)")); //$NON-NLS-1$
        imagesRB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            imagesRB_actionPerformed(e);
            }
          });
    
        eqBG = new ButtonGroup();
        eqBG.add(imagesRB);
        eqBG.add(mathmlRB);
    
        zoomChB = new JCheckBox();
        zoomChB.setText(Messages.getString("MathZoom")); //$NON-NLS-1$
        
        mathmlCB = new JComboBox();
        // Items are added before the listener is attached, so mathmlCB_actionPerformed does not
        // run while helpL and fileBrowser are still null.
        mathmlCB.setEnabled(false);
        mathmlCB.addItem(new String(Messages.getString("MathPlayer (IE6.0)"))); //$NON-NLS-1$
        mathmlCB.addItem(new String(Messages.getString("Multi-browser (UMSS)"))); //$NON-NLS-1$
        mathmlCB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            mathmlCB_actionPerformed(e);
            }
          });
    
        eqPC = new JPanel();
        eqPC.setLayout(new GridBagLayout());
        eqPC.add(mathmlRB, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        eqPC.add(mathmlCB, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 17, 0, 0), 0, 0));
        eqPC.add(imagesRB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
        eqPC.add(zoomChB, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 17, 0, 0), 0, 0));
    
        helpL = new JLabel(helpLS[0]);
    
        eqPS = new JPanel();
        eqPS.add(helpL, null);
    
        jPanelE = new JPanel();
    
        jPanelE.setBorder(BorderFactory.createCompoundBorder(
            new TitledBorder(
                BorderFactory.createEtchedBorder(Color.white, new Color(156, 156, 158)),
                " "+Messages.getString("Equations:")+" "),  //$NON-NLS-1$ //$NON-NLS-2$
            BorderFactory.createEmptyBorder(0,3,0,3)));
        jPanelE.setPreferredSize(new Dimension(420, 130));
        jPanelE.setLayout(new BorderLayout());
        jPanelE.add(eqPC, BorderLayout.CENTER);
        jPanelE.add(eqPS, BorderLayout.SOUTH);
    
        // Stylesheet panel
    
        ssnameCB = new JComboBox();
        ssnameL = new JLabel();
        ssnameL.setPreferredSize(new Dimension(75, 17));
        ssnameL.setHorizontalAlignment(SwingConstants.LEFT);
        ssnameL.setText(Messages.getString("Stylesheet:")); //$NON-NLS-1$
        ssnameCB.setPreferredSize(new Dimension(145, 21));
        // Runs on every selection change, including those made programmatically in bringUp and
        // browsessB.
        ssnameCB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ssnameCB_actionPerformed(e);
            }
          });
    
        ssPN = new JPanel();
        ssPN.setLayout(new BorderLayout());
        ssPN.add(ssnameL, BorderLayout.WEST);
        ssPN.add(ssnameCB, BorderLayout.CENTER);
    
        encodingsCB = new JComboBox();
        encodingsL = new JLabel(Messages.getString("Encoding:")); //$NON-NLS-1$
        ssPSC = new JPanel();
        ssPSC.add(encodingsL);
        ssPSC.add(encodingsCB);
    
        browsessB = new JButton();
        browsessB.setText(Messages.getString("Browse...")); //$NON-NLS-1$
        browsessB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            browsessB_actionPerformed(e);
            }
          });
    
        ssPSE = new JPanel();
        ssPSE.add(browsessB);
    
        ssPS = new JPanel();
        ssPS.setLayout(new BorderLayout());
        ssPS.add(ssPSC, BorderLayout.CENTER);
        ssPS.add(ssPSE, BorderLayout.EAST);
    
        // jPanelSS is the complete panel, initialized
        //  as invisible. If a MathML stylesheet is
        //  defined it gets unhidden
    
        jPanelSS = new JPanel();
    
        // Hidden at the end of uiInit; only the stylesheet form of bringUp shows it.
        jPanelSS.setBorder(BorderFactory.createCompoundBorder(
            new TitledBorder(
                BorderFactory.createEtchedBorder(Color.white, new Color(156, 156, 158)),
                Messages.getString("Stylesheet")),  //$NON-NLS-1$
            BorderFactory.createEmptyBorder(0,3,0,3)));
        jPanelSS.setLayout(new BorderLayout());
        jPanelSS.setPreferredSize(new Dimension(260, 95));
        jPanelSS.add(ssPN, BorderLayout.NORTH);
        jPanelSS.add(ssPS, BorderLayout.SOUTH);
    
        // the panel containing all
    
        mainP = new JPanel();
        mainP.setLayout(new BorderLayout());
        mainP.add(jPanelD, BorderLayout.NORTH);
        mainP.add(jPanelSS, BorderLayout.CENTER);
        mainP.add(jPanelE, BorderLayout.SOUTH);
    
        // control buttons
        // ---------------------------------------------------------------
    
        cancelB = new JButton();
    
        cancelB.setText(Messages.getString("Cancel")); //$NON-NLS-1$
        cancelB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            cancelB_actionPerformed(e);
            }
          });
    
        okB = new JButton();
    
        okB.setText(Messages.getString("OK")); //$NON-NLS-1$
        okB.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            okB_actionPerformed(e);
              }
          });
    
        buttonsP = new JPanel();
        GridLayout buttonsPLayout = new GridLayout();
        buttonsPLayout.setColumns(1);
        buttonsPLayout.setRows(2);
        buttonsPLayout.setVgap(5);
    
        buttonsP.setLayout(buttonsPLayout);
        buttonsP.add(okB, null);
        buttonsP.add(cancelB, null);
    
        jPanelOC = new JPanel();
    
        jPanelOC.setLayout(new BorderLayout());
        jPanelOC.add(buttonsP, BorderLayout.NORTH);
    
        // ---------------------------------------------------------------
    
        // file browser
    
        fileBrowser = new JFileChooser(filename);
        // One filter of each kind is shared. The chooser switches between them according to mode,
        // and browsessB uses the XSL filter for a moment.
        htmlff = new htmlFileFilter();
        xmlff = new xmlFileFilter();
        xslff = new xslFileFilter();
        fileBrowser.setFileFilter(htmlff);
    
        getContentPane().add(jPanelOC, BorderLayout.EAST);
        getContentPane().add(mainP, BorderLayout.CENTER);
    
        // initUI standard placement
    
        this.setModal(true);
        // Reapplies the current look and feel and the replaced fonts to the whole component tree
        // of this dialog.
        SwingUtilities.updateComponentTreeUI(this);
    
        // Hidden before pack, so the first size leaves out the stylesheet panel.
        jPanelSS.setVisible(false);
        this.pack();
        this.setResizable(false);
    
        // Centers the dialog on the screen using its packed size, e.g. a 1920x1080 screen and a
        // 500x300 dialog give location (710, 390).
        Dimension screend = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension thisd = this.getSize();
    
        this.setLocation((int)((screend.getWidth()-thisd.getWidth())/2),
                         (int)((screend.getHeight()-thisd.getHeight())/2));

        // Closing from the title bar takes the same path as Cancel: response stays null and the
        // active window is brought back.
        this.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            windowHide();
          }
        });

        // With this setting, only windowHide hides the dialog when its close box is used.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
  
  
    // Callback for mathml/images radiobutton
    void imagesRB_actionPerformed(ActionEvent e) {
      // Zoom is only offered with image equations.
      zoomChB.setEnabled(true);
      mathmlCB.setEnabled(false);
      helpL.setText(helpLS[0]);

      // set extension to html, change text in filename field
      filename = fixExtension(filename, 1);
      // Example: "a.xml" becomes "a.html", or "a.htm" if htmlext holds "htm".
      filenameTF.setText(filename);
    }

  
    // Callback for mathml/images radiobutton
    // extension follows the mode selected in the MathML comboBox
    void mathmlRB_actionPerformed(ActionEvent e) {
    	// Disabling the zoom box keeps its check mark, and OK still reports that state in
    	// response[3].
    	zoomChB.setEnabled(false);
    	mathmlCB.setEnabled(true);
    	helpL.setText(helpLS[mathmlCB.getSelectedIndex()+1]);

      // The combo index plus one gives mode 1 (MathPlayer, HTML) or 2 (UMSS, XML).
      filename = fixExtension(filename, mathmlCB.getSelectedIndex()+1);
      filenameTF.setText(filename);
    }


    // Callback for MathML/MathPlayer-or-UMSS comboBox
    // extension defaults to "html" (MathPlayer) or "xml" (UMSS)
    void mathmlCB_actionPerformed(ActionEvent e) {

      // 1 for MathPlayer, 2 for UMSS; it chooses both the file extension and the help text.
      int selidx = mathmlCB.getSelectedIndex()+1;

      filename = fixExtension(filename, selidx);

      // swap the display filter
      if (selidx == 1) {
        // The Browse chooser then lists files that fit the output type.
        fileBrowser.setFileFilter(htmlff);
      }
      else {
        fileBrowser.setFileFilter(xmlff);
      }

      filenameTF.setText(filename);
      helpL.setText(helpLS[selidx]);	
    }


    // Callback for cancel button
    void cancelB_actionPerformed(ActionEvent e) {
      windowHide();
    }


    // Callback for OK button
    void okB_actionPerformed(ActionEvent e) {

      // filename holds the value synced from the text field or the chooser, which may differ from
      // the text field if neither listener has run since the last edit.
      response[0] = filename;
      response[1] = displayChB.isSelected()?"1":"0";  //$NON-NLS-1$ //$NON-NLS-2$
      // The rendering mode is encoded as "images", "mathplayer" or "umss". The MathML combo is
      // consulted only when images are not selected.
      if (imagesRB.isSelected()) { 
    	  response[2] = "images"; //$NON-NLS-1$
      } else if (mathmlCB.getSelectedIndex()==0) {
    	  response[2] = "mathplayer";//$NON-NLS-1$
      } else {
    	  response[2] = "umss"; //$NON-NLS-1$
      }
      response[3] = zoomChB.isSelected()?"1":"0"; //$NON-NLS-1$ //$NON-NLS-2$
      // Also filled by the short bringUp, from whatever ssname holds: "" at first, or the value
      // left by an earlier call.
      response[4] = ssname;
      // Null when no encodings have been loaded.
      response[5] = (String) encodingsCB.getSelectedItem();

      windowHide();
    }


    void browseB_actionPerformed(ActionEvent e) {
      // Opens the chooser on the current name; an approved choice is kept as is and its extension
      // is not fitted to the mode.
      fileBrowser.setSelectedFile(new File(filename));
      int retval = fileBrowser.showSaveDialog(this);
      if (retval==JFileChooser.APPROVE_OPTION) {
        File chosenFile = fileBrowser.getSelectedFile();
        if (chosenFile.getName()!=null) {
          filename = chosenFile.getAbsolutePath();
          filenameTF.setText(filename);
        }
      }
    }


    // just handles browsing for extra stylesheet
    void browsessB_actionPerformed(ActionEvent e) {

        // Starts at the current stylesheet and shows only .xsl files. The previous filter is saved
        // and put back afterwards, whatever the outcome.
        fileBrowser.setSelectedFile(new File(ssname));
        FileFilter tmp = fileBrowser.getFileFilter();
        fileBrowser.setFileFilter(xslff);

        int retval = fileBrowser.showOpenDialog(this);
        if (retval==JFileChooser.APPROVE_OPTION) {
            File chosenSS = fileBrowser.getSelectedFile();
            if (chosenSS.getName()!= null) {
                ssname = chosenSS.getAbsolutePath();
                // Must be set before the selection below, because the selection callback reads
                // ssextra for the extra index.
                ssextra = ssname;

                // At most one browsed entry exists, always at sscbidx, so a new choice replaces
                // the earlier one.
                if (ssnameCB.getItemAt(sscbidx)!=null) {
                    ssnameCB.removeItemAt(sscbidx);
                }

                // Only the label is shortened; ssname and ssextra keep the full path.
                ssnameCB.addItem(shortenLabel(ssname, maxlabellength));
                ssnameCB.setSelectedIndex(sscbidx);
            }
        }

        // Restores the filter saved above.
        fileBrowser.setFileFilter(tmp);
    }


    // handling manual input of preview filename
    void filenameTF_actionPerformed(ActionEvent e) { 
      // Enter in the field commits the typed name.
      filename = filenameTF.getText();
    }

    void filenameTF_focusLost(FocusEvent e) { 
      // Leaving the field also commits it, so a name typed without pressing Enter is still picked
      // up.
      filename = filenameTF.getText();
    }


    // handling changes if stylesheet name is handled manually
    void ssnameCB_actionPerformed(ActionEvent e) {
      
      // Indices below sscbidx are supplied stylesheets. Any other index, including -1 for no
      // selection, falls back to the browsed path in ssextra.
      int selidx = ssnameCB.getSelectedIndex();

      if (selidx >= 0 && selidx < sscbidx) {
        ssname = sspath[selidx];
      }
      else {
        ssname = ssextra;
      }

    }


    void windowHide() {
      // Hiding the dialog ends the modal setVisible call in bringUp.
      setVisible(false);
      // The reference is cleared after use, so the window is brought forward only once per
      // showing.
      if (epicwindow != null) {
    	epicwindow.bringToFront(); 
    	epicwindow = null;
      }
    }
 
 
  /***********************************
   ** File filter helper class/fcns **
   ***********************************/
  private class htmlFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
      // Directories are accepted so the user can move through folders. Extensions are compared
      // lower-cased, so "A.HTM" matches.
      if (f != null) {
        if (f.isDirectory()) return true;
        String extension = getExtension(f);
        if (extension.equals("html") || extension.equals("htm")) return true; //$NON-NLS-1$ //$NON-NLS-2$
      }
      return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("HTML files") + " (*.html, *.htm)";  //$NON-NLS-1$ //$NON-NLS-2$
    }
  }


  private class xmlFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
      if (f != null) {
        if (f.isDirectory()) return true;
        // Matches only the lower-cased extension "xml"; directories are accepted for navigation.
        String extension = getExtension(f);
        if (extension.equals("xml")) return true; //$NON-NLS-1$
      }
      return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("XML files")+" (*.xml)";  //$NON-NLS-1$ //$NON-NLS-2$
    }
  }


  private class xslFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
      if (f != null) {
        if (f.isDirectory()) return true;
        // Used only while browsing for a stylesheet.
        String extension = getExtension(f);
        if (extension.equals("xsl")) return true; //$NON-NLS-1$
      }
      return false;
    }
    
    @Override
    public String getDescription() {
        return Messages.getString("XSL stylesheets")+" (*.xsl)";  //$NON-NLS-1$ //$NON-NLS-2$
    }
  }


  /**
   * Returns the lower-cased text after the last dot. It returns "" when there is no dot, the dot
   * is first (".profile") or the dot is last ("a."). Example: "Report.HTM" gives "htm".
   */
  private String getExtension(String s) {
      String ext = null;
      int i = s.lastIndexOf('.');
  
      if (i>0 && i<s.length()-1) {
          ext = s.substring(i+1).toLowerCase();
      }
      return (ext != null) ? ext : ""; //$NON-NLS-1$
  }
  
  
  String getExtension(File f) {
      // Uses only the name part, so dots in directory names are ignored.
      return getExtension(f.getName());
  }
  

  // fixes extension of file ('fname') according to preview mode ('idx')
  private String fixExtension(String fname, int idx) {

      // Mode 1 means an HTML file (images or MathPlayer) and mode 2 an XML file (UMSS). Other
      // values return fname unchanged.
      String extst = getExtension(new File(fname));
      // a name without an extension gets the dot before the one it is given
      if ((idx==1 || idx==2) && new File(fname).getName().lastIndexOf('.') < 0) fname += ".";

      // check to see if need to update extension
      // and whether it is HTML or XHTML+MathML
      if (idx==1 && !(extst.equals("html")||extst.equals("htm")) ) {    //$NON-NLS-1$ //$NON-NLS-2$
        // Keeps everything up to the last dot and appends htmlext. Because the name is sure to
        // contain a dot, the last dot in the full path falls in the name. Example: "report"
        // becomes "report." and then "report.html".
        fname = fname.
          substring(0, fname.lastIndexOf('.')+1)+htmlext;
      }
      else if (idx==2 && !extst.equals("xml")) {
        // Saves the html/htm spelling before switching to xml, so returning to mode 1 restores it.
        // Example: "a.htm" with mode 2 gives "a.xml" and sets htmlext to "htm"; mode 1 then gives
        // "a.htm".
        if (extst.equals("html") || extst.equals("htm")) { //$NON-NLS-1$ //$NON-NLS-2$
          htmlext = extst;
        }
        fname = fname.
          substring(0, fname.lastIndexOf('.')+1)+"xml"; //$NON-NLS-1$
      }

      return fname;
  }


  // shortens label if too long, cuts from the start
  private String shortenLabel(String orig, int maxlength) {

    // A result always has maxlength-3 characters; a shorter label is returned as is, e.g. length
    // 10 with maxlength 20 gives diff -7.
    int diff = orig.length() - maxlength + 3;

    if (diff<0) {
      return orig;
    }
    else {
      // Short limits keep only the tail. Example: length 30, maxlength 10 gives diff 23, so the
      // last 7 characters remain.
      if (maxlength < 20) {
        return orig.substring(diff);
      }
      else {
        // Longer limits keep the first 8 characters, "..." and a tail of maxlength-14 characters.
        // Example: length 50, maxlength 25 gives diff 28; the tail starts at 39, so 8+3+11 = 22
        // characters.
        return (orig.substring(0,8)+"..."+orig.substring(diff+11)); //$NON-NLS-1$
      }
    }

  }


    /** Set all UI fonts to the specified font */
    private void setUIFont(FontUIResource f) {
        // Changes the process-wide Swing defaults, so components created later outside this dialog
        // get the font too.
        Enumeration<Object> keys = javax.swing.UIManager.getDefaults().keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = javax.swing.UIManager.get(key);
            // Only font entries are replaced; every other default is left alone.
            if (value instanceof FontUIResource) {
                javax.swing.UIManager.put(key, f);
            }
        }
    }


   // main to test dialog

   public static void main(String[] args) {

      // Manual test: shows the dialog with placeholder stylesheet and encoding lists and prints
      // the six answers. After Cancel, each answer prints as "null".
      MPDialog MPDialog1 = new MPDialog();

      String[] stylesheetPath = { "foo", "bar" }, 
               stylesheetLabel = { "foo", "bar" },
               encodings = { "foo", "bar" };

      // Index 0 preselects "foo" as the stylesheet.
      String[] values = MPDialog1.bringUp("C:\\temp\\testPI.html", 0, 0,
                                          stylesheetPath, stylesheetLabel, encodings);

      System.out.println(values[0]);
      System.out.println(values[1]);
      System.out.println(values[2]);
      System.out.println(values[3]);
      System.out.println(values[4]);
      System.out.println(values[5]);
  
   }

}
