package welmefen.editor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.FixedSizeButton;

/**
 *  This dialog is used when saving or copying the equation as an applet,
 *  as MathML or as an image.  It shows the current export preferences for
 *  the chosen type and lets the user save/copy, cancel, or edit the
 *  export preferences.
 */
public class SaveAs extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

	private EditTopWindow editorWindow;
    private JPanel options;

    private JButton save;
    private JButton cancel;
    private JButton edit;
    
    /**
     * One of APPLET, MATHML or IMAGE. Any other value gets a MathML title, an empty options panel,
     * and a save button that only closes the dialog.
     */
    private int file_type;
    private boolean isCopy;

    // some contants
    public static final int APPLET = 0;
    public static final int MATHML = 1;
    public static final int IMAGE = 2;

    // Applet Options
    private JLabel app_pt_size_label;
    private JLabel codebase_url_label;
    private JLabel backcolor_label;
    private JLabel forecolor_label;
    
    // MathML Options
    private JLabel markup_type_label;
    private JLabel char_encoding_label;
    private JLabel strip_whitespace_label;
    private JLabel use_declaration_label;
    private JLabel use_prefix_label;
    private JLabel namespace_label;
    
    // Image Options
    private JLabel image_type_label;
    private JLabel image_base_label;
    private JLabel image_width_label;
    private JLabel image_height_label;
    private JLabel image_url_label;
    private JLabel image_name_label;
    private JLabel preserve_scr_label;

    
    /** 
     * Create a new SaveAs dialog box with a frame as the parent.
     * @param owner the owner
     * @param file_type type of file
     * @param isCopy true to copy instead of save
     */
    public SaveAs(Frame owner, int file_type, boolean isCopy) {
        super(owner);

        // The owner must be an EditTopWindow, or the constructor throws ClassCastException. isCopy
        // is set before initUI because the title and the button label depend on it.
        editorWindow = (EditTopWindow) owner;
        this.isCopy = isCopy;

        initUI(file_type);
    }

    /** 
     * Create a new SaveAs dialog box with a dialog as the parent.
     * @param owner the owner
     * @param file_type type of file
     * @param isCopy true to copy instead of save
     */
    public SaveAs(Dialog owner, int file_type, boolean isCopy) {
	// Same rule as the Frame constructor: the owner must be an EditTopWindow, and isCopy must be
	// set before initUI.
	super(owner);
	editorWindow = (EditTopWindow) owner;
        this.isCopy = isCopy;

	initUI(file_type);
    }


    /**
     * Initialize the User Interface.
     * @param file_type the type of file to save
     */
    private void initUI(int file_type) {
	setBackground(editorWindow.getSchemeColor());
	setFont(UIConstants.DIALOG_FONT);

        // set the title appropriate for the file type and copy mode
	if (isCopy) {
	    switch (file_type) {
	    case APPLET:
	        setTitle(Messages.getString("Copy As Applet"));  //$NON-NLS-1$
		break;
	    case IMAGE:
	        setTitle(Messages.getString("Copy As Image"));  //$NON-NLS-1$
		break;
	    case MATHML:
            // MATHML shares the default case, so an unrecognized file type is titled as MathML.
            default:
	        setTitle(Messages.getString("Copy As MathML"));  //$NON-NLS-1$
	    }
	} else {
	    switch (file_type) {
	    case APPLET:
	        setTitle(Messages.getString("Save As Applet"));  //$NON-NLS-1$
		break;
	    case IMAGE:
	        setTitle(Messages.getString("Save As Image"));  //$NON-NLS-1$
		break;
	    case MATHML:
            default:
	        setTitle(Messages.getString("Save As MathML"));  //$NON-NLS-1$
	    }
	}
	// set the file type
	this.file_type = file_type;

	// create the button panel
	JPanel p = new JPanel();

	p.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	if (isCopy) {
            save = new FixedSizeButton(Messages.getString("Copy")); //$NON-NLS-1$      
	} else {
            save = new FixedSizeButton(Messages.getString("Save...")); //$NON-NLS-1$
	}
        // Pressing Enter on a focused button runs the same action as clicking it; Cancel and Edit
        // below do the same.
        save.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { 
	        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    saveButtonClicked();
                }
            }
	});
	cancel = new FixedSizeButton(Messages.getString("Cancel")); //$NON-NLS-1$
        cancel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { 
	        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		   	dispose();
		}
            }
	});
        edit = new FixedSizeButton(Messages.getString("Edit Export Preferences...")); //$NON-NLS-1$
        edit.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { 
	        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    editButtonClicked();
                }
            }
	});
	
	c.insets = new Insets(3, 3, 3, 3);
	c.weightx = 0;
	c.weighty = 0;
	c.gridwidth = 1;
	c.anchor = GridBagConstraints.CENTER;

	p.add(save, c);
	p.add(cancel, c);
        p.add(edit, c);

	// Reads the field assigned above; refresh rebuilds this panel from the same field.
	options = makeOptions(this.file_type);

	// add options panel and button panel to the
	// container
	Container contentPane = getContentPane();
	contentPane.add(options, "Center");              //$NON-NLS-1$
	contentPane.add(p, "South");                     //$NON-NLS-1$

	// size this dialog box
	pack();
	// pack runs first so the fixed size fits the contents.
	setResizable(false);

	// add the listeners
	save.addActionListener(this);
	cancel.addActionListener(this);
	edit.addActionListener(this);

	// when window closes, just remove it from view
	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);


    }

    /**
     * Performs an action when a button in the SaveAs dlg is clicked.
     * @param e the ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        try {
    	    if (e.getSource() == cancel) {
	        dispose();
	    } else if (e.getSource() == save) {
                saveButtonClicked();
	    } else if (e.getSource() == edit) {
                editButtonClicked();
            }
        } catch (ClassCastException cce) {
            System.err.println(Messages.getString("Operation not supported:") + cce.toString());  //$NON-NLS-1$
            JOptionPane.showMessageDialog(this, 
                Messages.getString("The operation requested is not supported."),  //$NON-NLS-1$
                Messages.getString("Error"),  //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Refresh the dialog.
     */
    public void refresh() {
        Container contenPane = getContentPane();
	// Replaces the options panel with a freshly built one so it shows preferences changed after
	// the dialog opened. validate is needed after changing the component tree.
	contenPane.remove(options);
	options = makeOptions(file_type);
	contenPane.add(options, "Center"); //$NON-NLS-1$
	validate();
	repaint();
    }


    /**
     * Creates the options panel appropriate for the type of file.
     * @param file_type the type of file to use
     * @return JPanel the options panel
     */
    private JPanel makeOptions(int file_type) {

	JPanel p = new JPanel();

	p.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
	// One column with as many rows as there are labels and a 3 px vertical gap.
	p.setLayout(new GridLayout(0, 1, 0, 3));

        try {
	    switch (file_type) {
	    case APPLET: {
	        EditAppletExporter applet_exporter = (EditAppletExporter) editorWindow;
		app_pt_size_label = new JLabel(Messages.getString("Default point size:           {0}",  //$NON-NLS-1$
                        "" + applet_exporter.getAppletPtSize(false))); //$NON-NLS-1$
                codebase_url_label = new JLabel(Messages.getString("Codebase URL:                 {0}", applet_exporter.getCodebaseURL(false))); //$NON-NLS-1$
                backcolor_label = new JLabel(Messages.getString("Background color:             {0}", applet_exporter.getBackgroundColor(false))); //$NON-NLS-1$
                forecolor_label = new JLabel(Messages.getString("Foreground color:             {0}", applet_exporter.getForegroundColor(false))); //$NON-NLS-1$
		p.add(app_pt_size_label);
		p.add(codebase_url_label);
		p.add(backcolor_label);
		p.add(forecolor_label);
		break;
	    }
	    case MATHML: {
	        EditMathMLExporter mathml_exporter = (EditMathMLExporter) editorWindow;

                switch (mathml_exporter.getMarkupType(false)) {
		    case 1: // presentation
                        markup_type_label = new JLabel(Messages.getString("Markup type: presentation")); //$NON-NLS-1$
                        break;
                    case 2: // content
                        markup_type_label = new JLabel(Messages.getString("Markup type: content")); //$NON-NLS-1$
                        break;
                    case 3: // normalized presentation
			markup_type_label = new JLabel(Messages.getString("Markup type: normalized presentation")); //$NON-NLS-1$
                        break;
                }
                p.add(markup_type_label);
		
		switch (mathml_exporter.getCharEncoding(false)) {
		    case 0: // entity names
			char_encoding_label = new JLabel(Messages.getString("Character encoding:  entity names")); //$NON-NLS-1$
			break;
		    case 1: // numerical references
			char_encoding_label = new JLabel(Messages.getString("Character encoding:  numerical references")); //$NON-NLS-1$
			break;
		    case 2: // UTF-8
			char_encoding_label = new JLabel(Messages.getString("Character encoding:  UTF8")); //$NON-NLS-1$
			break;
                }
                p.add(char_encoding_label);
		
		if (mathml_exporter.getStripWhitespace(false)) {
		    strip_whitespace_label = new JLabel(Messages.getString("Strip extra whitespace:  true")); //$NON-NLS-1$
		} else {
		    strip_whitespace_label = new JLabel(Messages.getString("Strip extra whitespace:  false")); //$NON-NLS-1$
		}
                p.add(strip_whitespace_label);
		
		if (mathml_exporter.getUseNSDeclaration(false)) {
		    use_declaration_label = new JLabel(Messages.getString("Include namespace declaration:  true")); //$NON-NLS-1$
		} else {
		    use_declaration_label = new JLabel(Messages.getString("Include namespace declaration:  false")); //$NON-NLS-1$
		}
                p.add(use_declaration_label);

		if (mathml_exporter.getUseNSPrefix(false)) {
		    use_prefix_label = new JLabel(Messages.getString("Use namespace prefix:  true")); //$NON-NLS-1$
		    // The prefix label is added only when a namespace prefix is used.
		    namespace_label = new JLabel(Messages.getString("Namespace prefix:")+mathml_exporter.getNamespacePrefix(false));  //$NON-NLS-1$
		    p.add(use_prefix_label);
		    p.add(namespace_label);
		} else {
		    use_prefix_label = new JLabel(Messages.getString("Use namespace prefix:  false")); //$NON-NLS-1$
		    p.add(use_prefix_label);
		}
		break;
		
	    }
	    case IMAGE: {
	        EditImageExporter image_exporter = (EditImageExporter) editorWindow;
	        
	        // Copy mode shows width, height, URL and name; save mode shows type, base name and
	        // screen magnification.
	        if (isCopy)  {
                    image_width_label = new JLabel(Messages.getString("Image width:    {0}", image_exporter.getImageWidth(false))); //$NON-NLS-1$
                    image_height_label = new JLabel(Messages.getString("Image height:    {0}", image_exporter.getImageHeight(false))); //$NON-NLS-1$
		    image_url_label = new JLabel(Messages.getString("Image URL:    {0}", image_exporter.getImageURL(false))); //$NON-NLS-1$
                    image_name_label = new JLabel(Messages.getString("Image name:    {0}", image_exporter.getImageName())); //$NON-NLS-1$
                    p.add(image_width_label);
                    p.add(image_height_label);
		    p.add(image_url_label);
                    p.add(image_name_label);
                } else {
                    image_type_label  = new JLabel(Messages.getString("Type of image:        {0}", image_exporter.getImageType(false))); //$NON-NLS-1$
                    image_base_label  = new JLabel(Messages.getString("Image base name:      {0}", image_exporter.getImageBase(false))); //$NON-NLS-1$
                    preserve_scr_label = new JLabel(Messages.getString("Preserve screen magnification:        {0}", "" + image_exporter.getScreenPreserved(false))); //$NON-NLS-1$
                    p.add(image_type_label);
                    p.add(image_base_label);
		    p.add(preserve_scr_label);
                }
		break;
            }
	    }
        } catch (ClassCastException cce) {
            System.err.println(Messages.getString("Operation not supported:") + cce.toString());  //$NON-NLS-1$
            JOptionPane.showMessageDialog(this, 
                Messages.getString("The operation requested is not supported."),  //$NON-NLS-1$
                Messages.getString("Error"),  //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
        }
        return p;
    }


    /**
     * Dispatch save or copy by calling dialog's correct save method.
     */
    void saveButtonClicked() {
      // A failed cast throws before dispose and leaves the dialog open. When called from
      // actionPerformed, the error is reported there; from the Enter key handler it is not caught.
      if (isCopy) {
        switch (file_type) {
            case APPLET:
                ((EditAppletExporter) editorWindow).eqCopyAsApplet();
                break;
            case MATHML:
                ((EditMathMLExporter) editorWindow).eqCopyAsMathML();
                break;
            case IMAGE:
                ((EditImageExporter) editorWindow).eqCopyAsImage();
                break;
        }
      } else {
        switch (file_type) {
            case APPLET:
                ((EditAppletExporter) editorWindow).eqSaveAsApplet();
                break;
            case MATHML:
                ((EditMathMLExporter) editorWindow).eqSaveAsMathML();
                break;
            case IMAGE:
                ((EditImageExporter) editorWindow).eqSaveAsImage();
                break;
        } 
      }
      // Closes the dialog after any dispatch, including for an unrecognized file type, where
      // nothing is dispatched.
      dispose();
    }


    /**
     * Dispatch to the appropriate export menu dialog.
     */
    void editButtonClicked() {
      // Opens the matching export preferences through the owner's command IDs; images use
      // different IDs for copy and save. The dialog stays open, and unrecognized types do nothing.
      switch(file_type) {
            case APPLET: 
                editorWindow.processCommandID(141);
		break;
            case MATHML:
                editorWindow.processCommandID(144);
                break;
            case IMAGE:
                if (isCopy) 
                    editorWindow.processCommandID(159);
                else
                    editorWindow.processCommandID(143);
                break;
      }
    }


}
