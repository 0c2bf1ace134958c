/*
 * Builds a frame around a configured equation editor panel, with a MathML source view and a row of
 * three buttons below it. The constructor first installs either a Synth skin read from a class
 * resource or, on Windows, the platform look and feel, so that the components built in initUI use
 * it. createEditorPanel sets fonts, a two-row toolbar, a 500-character limit, a line-break width
 * and zoom settings, and registers the frame itself as the character-count listener, so count
 * changes print to the console. The buttons refresh the source view, report the character count in
 * a dialog, and save the equation as a PNG. A license failure warns and exits, as does main's path
 * when the panel is null.
 */
package com.yourcompany.samplecode.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.editor.SimpleEditorPanel;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import welmefen.app.EquationCharacterCountEvent;
import welmefen.app.EquationCharacterCountListener;
import welmefen.png.PNGEncoder;

public class SampleSimpleEditorPanelApp2 extends JFrame implements EquationCharacterCountListener
{
    private static final long serialVersionUID = 1L;
    private SimpleEditorPanel editorPanel;
    private JTextArea srcDisplay = new JTextArea(8, 5);
    /**
     * Resolved by getResourceAsStream relative to this class's package, so the XML must sit beside
     * the compiled class.
     */
    private static String synthFile = "buttonSkin.xml"; // file specifying the Synth button skin
    /**
     * Read only in the constructor, before any components exist, to pick which look-and-feel setup
     * runs.
     */
    private boolean useSynthLAF = true; // true for using Synth button skins, false for using default system look and feel

    public SampleSimpleEditorPanelApp2()
    {
        if (useSynthLAF) {
            initSynthLookAndFeel();
        }
        else {
            initSystemLookAndFeel();
        }

        JFrame.setDefaultLookAndFeelDecorated(true);
        initUI();

        setSize(750, 500);
        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension md = getSize();
        // Centers the frame. For example, on a 1920x1080 screen a 750x500 frame lands at (585,
        // 290).
        setLocation((sd.width - md.width) / 2, (sd.height - md.height) / 2);

        this.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                if (editorPanel != null)
                    editorPanel.notifyEditorShown();
            }
        });

        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (editorPanel != null)
                    editorPanel.notifyEditorClosed();
                // The close operation is DO_NOTHING_ON_CLOSE, so this listener alone ends the
                // process, after the editor has been notified.
                System.exit(0);
            }
        });
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Called when the equation character count has changed; prints the
     * current character count.
     */
    @Override
    public void characterCountChanged(EquationCharacterCountEvent e) {
        // Runs only because createEditorPanel registers this frame as the listener.
        System.out.println("current character count: " + e.getCharacterCount());
    }

    /**
     * Called when the maximum character count has been reached.
     */
    @Override
    public void maxCharacterCountReached(EquationCharacterCountEvent e) {
        System.out.println("Maximum number of character count has been reached");
    }

    /**
     * Static because it only touches the global UIManager state.
     */
    private static void initSystemLookAndFeel()
    {
        try {
            if (SystemInfo.OS_NAME.startsWith("windows"))
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception e) {
            System.out.println("Could not set System L&F: " + e);
        }
    }

    /**
     * Sets the Synth look and feel loaded from the file named by synthFile.
     */
    private static void initSynthLookAndFeel()
    {
        // Synth will override the look and feel for some components in
        // MathFlow, you can look at
        // what it overrides from buttonSkin.xml
        SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();

        try {
            // The second argument is the base class that Synth uses to resolve images and other
            // resources named in the XML. If the resource is missing, the stream is null and load
            // throws. The catch then leaves the previous look and feel in place.
            lookAndFeel.load(SampleSimpleEditorPanelApp2.class.getResourceAsStream(synthFile),
                    SampleSimpleEditorPanelApp2.class);
            UIManager.setLookAndFeel(lookAndFeel);
        }
        catch (Exception e) {
            // Prints the look-and-feel object's toString. No file name is printed.
            System.out.println("Couldn't load specified look and feel (" + lookAndFeel + ").");
            System.out.println("Using the default look and feel.");
            e.printStackTrace();
        }
    }

    private void initUI()
    {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        editorPanel = createEditorPanel();
        // Exiting here lets the button handlers call editorPanel without null checks.
        if (editorPanel == null)
            System.exit(0);

        JPanel srcPanel = createSrcPanel();
        JPanel buttonPanel = createButtonPanel();

        // add subcomponents to the main application/frame
        c.insets = new Insets(5, 5, 10, 5);
        c.weightx = 1;
        // The editor and source rows share extra height equally. The button row, with weighty 0 at
        // its position, keeps its preferred height.
        c.weighty = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(editorPanel, c);

        // Fill is still BOTH from the editor row, because the constraints object is not reset.
        c.insets = new Insets(0, 5, 10, 5);
        c.weightx = 1;
        c.weighty = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(srcPanel, c);

        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1;
        c.weighty = 0;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(buttonPanel, c);
    }

    private SimpleEditorPanel createEditorPanel()
    {
        try {
            editorPanel = new SimpleEditorPanel("YOUR-LICENSE-KEY", 1);
            editorPanel.initialize(this);

            editorPanel.setDefaultCursorColor(Color.black);

            // set the default equation font
            editorPanel.setDefaultEquationFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 24));
            // The first row holds a palette button that opens a three-column sub-panel including
            // the named layout set, then size and script buttons. The second row holds symbol
            // buttons. A final button sits outside both rows and takes its icon from an imagesrc
            // attribute.
            String twoRowToolbar = "<tb><row><btn>LAYOUTPALETTE</btn><sub cols='3'>" +
                                   "<incl name='#layout'/>" +
                                   "</sub>" +
                                   "<btn>BIGGER</btn>"+
                                   "<btn>SMALLER</btn>"+
                                   "<btn cue='superscript'>SUP</btn>" +
                                   "<btn>OVER</btn>" +
                                   "<btn>SUB</btn></row>";
            twoRowToolbar+= "<row><btn>^</btn>"+"<btn cue='Frown'>frown</btn>"+"<btn>rarr</btn>"+"<btn>deg</btn><btn>PARENS</btn></row><btn imagesrc='http://images.example/degree-cap-icon.jpg'>deg</btn></tb>";
            editorPanel.setToolbarMarkup(twoRowToolbar);
            // Sets the limit at which maxCharacterCountReached fires. The registration on the next
            // line routes both count callbacks to this frame.
            editorPanel.setMaximumCharacterCount(500);
            editorPanel.registerEquationCharacterCountListener(this);
            // set the breakwidth of input field
            editorPanel.setLineBreakWidth(604);
            // The zoom index is set before zooming is disabled.
            editorPanel.setZoomIndex(1);
            editorPanel.setZoomingEnabled(false);
            // set the paddings of image inside input field
            editorPanel.setDefaultImagePadding(0, 0);
            editorPanel.setDefaultFontForCharacter("Times New Roman", 'π');
            editorPanel.setDefaultFontForCharacter("Times New Roman", 'i');
            editorPanel.setDefaultFontForCharacter("Times New Roman", 'e');
            editorPanel.setDefaultFontForCharacter("Times New Roman", 'I');
            editorPanel.setDefaultFontForCharacter("Times New Roman", 'ℓ');
        }
        catch (LicenseException le) {
            // Could not create editor component because we did not pass
            // MathFlow licensing.
            String msg = le.getMessage();
            // You could display the warning below to your users via
            // a dialog, a log file, etc.
            JOptionPane.showMessageDialog(this, msg, "MathFlow SDK Warning", JOptionPane.WARNING_MESSAGE);
            // A null result is the license-failure signal that initUI turns into an exit.
            return null;
        }
        return editorPanel;
    }

    private JPanel createSrcPanel()
    {

        JPanel srcPanel = new JPanel();
        srcPanel.setLayout(new BorderLayout());
        String mml = "<math>\n   <mi>x</mi>\n   <mo>+</mo>\n   <mi>y</mi>\n</math>";
        // A 16-point font here, larger than the 12-point one in the simpler sample.
        srcDisplay.setFont(new Font("Dialog", Font.PLAIN, 16));
        srcDisplay.setText(mml);
        srcDisplay.setEditable(false);
        JScrollPane srcPane = new JScrollPane(srcDisplay);
        srcPanel.add(srcPane, BorderLayout.CENTER);
        return srcPanel;
    }

    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(2, 10, 2, 10);
        // RELATIVE on the first two buttons and REMAINDER on the third keep all three in one row,
        // and REMAINDER closes that row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        JButton updateButton = new JButton("Update MathML Source");
        updateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String src = getEquationMarkup();
                srcDisplay.setText(src);
            }
        });
        buttonPanel.add(updateButton, c);
        // Repeats the same values; only gridwidth differs, and only for the last button.
        c.insets = new Insets(2, 10, 2, 10);
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        JButton getButton = new JButton("Get Character Count");
        getButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the live count directly from the panel, independent of the console
                // callbacks.
                String message = "current character count: " + editorPanel.getEquationCharacterCount();
                JOptionPane.showMessageDialog(SampleSimpleEditorPanelApp2.this, message, "MathFlow Message",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });
        buttonPanel.add(getButton, c);

        c.insets = new Insets(2, 10, 2, 10);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        JButton saveButton = new JButton("Save Equation Image");
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                // Encodes the editor's current equation image as PNG and writes it to a fixed file
                // path.
                PNGEncoder pnge = new PNGEncoder(editorPanel.getEquationImage());

                pnge.write("C:\\tmp\\test.png");
                // Logs the panel's preferred ascent and height next to the saved image, for
                // checking baseline alignment.
                System.out.println("asc=" + editorPanel.getPreferredAscent() + " ht=" + editorPanel.getPreferredHeight());
            }
        });
        buttonPanel.add(saveButton, c);

        return buttonPanel;
    }

    private String getEquationMarkup()
    {
        if (editorPanel != null)
            return editorPanel.getFormattedMathML(0, 0, 0, "", 0);
        return "";
    }

    private void setMathML(String mml)
    {
        if (editorPanel != null)
            editorPanel.setMathML(mml);
    }

    public static void main(String[] args)
    {
        SampleSimpleEditorPanelApp2 frame = new SampleSimpleEditorPanelApp2();

        // Uses the &times; entity, so the editor starts with 9 × 9.
        String mml = "<math><mn>9</mn><mo>&times;</mo><mn>9</mn></math>";
        frame.setMathML(mml);

        frame.setVisible(true);
    }
}
