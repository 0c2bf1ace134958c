/*
 * Hosts a simple equation editor panel in a centered frame, above a read-only MathML source view
 * and a button that copies the editor's current formatted MathML into that view. The constructor
 * selects the Windows look and feel when the OS name matches and builds the panel stack in initUI.
 * It then wires frame events so that the editor panel is told when the window is shown and when it
 * is closing. If the license check fails, createEditorPanel warns and returns null, and initUI
 * ends the process. main loads an initial equation before showing the frame.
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

import welmefen.constants.UIConstants;

public class SampleSimpleEditorPanelApp extends JFrame
{
	private static final long serialVersionUID = 1L;
	private SimpleEditorPanel editorPanel;
	/**
	 * Shared by createSrcPanel, which fills it with sample markup, and by the update button, which
	 * overwrites it. The 8 rows by 5 columns only set its preferred size.
	 */
	private JTextArea srcDisplay = new JTextArea(8,5);

	public SampleSimpleEditorPanelApp()
	{
	    try {
            // The look and feel is chosen before initUI so that every component built there uses
            // it. A failure is printed and the default look and feel stays.
            if (SystemInfo.OS_NAME.startsWith("windows"))
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } 
	    catch (Exception e) {
	        System.out.println("Could not set System L&F: " + e);
        }

		initUI();

		setSize(750, 700);
		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension md = getSize();
		// Centers the frame. For example, on a 1920x1080 screen a 750x700 frame lands at
		// ((1920-750)/2, (1080-700)/2) = (585, 190).
		setLocation((sd.width-md.width)/2,(sd.height-md.height)/2);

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
			// The close operation is DO_NOTHING_ON_CLOSE, so this listener alone decides what
			// closing does: it notifies the editor first and then exits.
			public void windowClosing(WindowEvent e)
			{
				if (editorPanel != null)
					editorPanel.notifyEditorClosed();
				System.exit(0);
			}
		});

		setDefaultCloseOperation ( JFrame.DO_NOTHING_ON_CLOSE);
	}

	private void initUI()
	{
		setFont(UIConstants.EDITOR_FONT);
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		editorPanel = createEditorPanel();
		// Exiting here lets the rest of initUI assume a live editor panel.
		if (editorPanel == null)
			System.exit(0);

		JPanel srcPanel = createSrcPanel();
		JPanel buttonPanel = createButtonPanel();

		// add subcomponents to the main application/frame
		c.insets = new Insets(5, 5, 10, 5);
		// Rows 0 and 1 both have weighty 1, so the editor and the source view split extra height
		// equally, while the button row keeps its preferred height.
		c.weightx = 1;
		c.weighty = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(editorPanel, c);

		// The constraints object is reused without reset, so fill stays BOTH from the editor row.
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
            // Assigns the field as well as returning it; initUI stores the same reference again.
            editorPanel = new SimpleEditorPanel( "YOUR-LICENSE-KEY", 1 );
            editorPanel.initialize(this);
            
            // Toolbar markup with a single button whose cue attribute is 'degree'.
            String toolbarMarkup = "<tb><btn cue='degree'>deg</btn></tb>";
            editorPanel.setToolbarMarkup (toolbarMarkup);
        
            editorPanel.setDefaultCursorColor (Color.black);
        }
		catch (LicenseException le) {
            // Could not create editor component because we did not pass MathFlow licensing.
            String msg = le.getMessage();
            // You could display the warning below to your users via 
            // a dialog, a log file, etc.
            JOptionPane.showMessageDialog(this,
                    msg,
                    "MathFlow SDK Warning",
                    JOptionPane.WARNING_MESSAGE);
            // A null result is the license-failure signal that initUI turns into an exit.
            return null;
        }
		return editorPanel;
	}

    private JPanel createSrcPanel()
	{
        JPanel srcPanel = new JPanel();
        srcPanel.setLayout(new BorderLayout());
        // Sample markup shown until the update button replaces it with the editor's real MathML.
        String mml = "<math>\n   <mi>x</mi>\n   <mo>+</mo>\n   <mi>y</mi>\n</math>"; 
        srcDisplay.setFont(new Font("Dialog", Font.PLAIN, 12));
        srcDisplay.setText(mml);
        srcDisplay.setEditable(false);
        JScrollPane srcPane = new JScrollPane(srcDisplay);
        srcPanel.add(srcPane, BorderLayout.CENTER);
		return srcPanel;
	}

	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(2, 10, 2, 10);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;		
		JButton updateButton = new JButton("Update MathML Source");
		updateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Pulls the editor's current markup on demand; the view does not track edits as
				// they happen.
				String src = getEquationMarkup();
				srcDisplay.setText(src);
			}
		});
		buttonPanel.add(updateButton, c);

		return buttonPanel;
	}

	private String getEquationMarkup()
	{
		if (editorPanel != null)
            return editorPanel.getFormattedMathML(0, 0, 0, "", 0);
		// Returns "" when there is no editor panel, so the source view is cleared rather than
		// failing.
		return "";
	}

	private void setMathML(String mml)
	{
		if (editorPanel != null)
			editorPanel.setMathML(mml);
	}

	public static void main(String[] args)
	{
		SampleSimpleEditorPanelApp frame = new SampleSimpleEditorPanelApp();

		// Loaded after construction, so it replaces whatever the editor panel starts with.
		String mml = "<math><mi>x</mi><mo>=</mo><mi>y</mi></math>"; 
		frame.setMathML(mml);

		frame.setVisible(true);
	}
}
