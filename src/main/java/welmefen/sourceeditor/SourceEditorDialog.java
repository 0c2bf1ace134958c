package welmefen.sourceeditor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welmefen.resources.Messages;
import welmefen.util.UIManager;

/**
 * Source editor in a dialog window. It builds the same editor, buttons and menu as
 * SourceEditorFrame.
 */
public class SourceEditorDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private String mathml;
    SourceEditorUtil editorUtil;
    private boolean prettyPrint, validate;
    /**
     * Creates a dialog with the specified owner dialog, title, modality, and
     * the mathml. If the mathml is not null, then the source of the mathml is
     * displayed, formatted and validated according to the parameters.
     * 
	 * @param owner
     *            the owner Dialog
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            whether or not the dialog should be modal
	 * @param mathml
	 *            the mathml to load.
	 * @param prettyPrint
	 *            whether or not to pretty print the mathml
	 * @param validate
	 *            whether or not to validate the mathml
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner, final String title,
            final boolean modal, final String mathml,
            final boolean prettyPrint, final boolean validate)
    throws HeadlessException {
        super(owner, title, modal);
        // These fields must be set before init(), which reads them. Constructors without a mathml
        // argument leave mathml null and both flags false.
        this.mathml = mathml;
        this.validate = validate;
        this.prettyPrint = prettyPrint;
        // init() is overridable and runs from the constructor. A subclass override therefore runs
        // before the subclass's own field initializers.
        init();
    }

    /**
     * Creates a dialog with the specified owning Dialog, title and
     * modality.
     * 
	 * @param owner
     *            the owner Dialog
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            whether or not the dialog should be modal
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner, final String title,
            final boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    /**
	 * Creates a dialog with the specified owning Frame, title, modality,
	 * and the mathml. If the mathml is not null, then the source of the mathml
	 * is displayed, formatted and validated according to the parameters.
	 * 
	 * @param owner
	 *            the owner Frame
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            whether or not the dialog is modal
	 * @param mathml
	 *            the mathml to load
	 * @param prettyPrint
	 *            whether or not to pretty print the mathml
	 * @param validate
	 *            whether or not to validate the mathml
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Frame owner, final String title,
            final boolean modal, final String mathml,
            final boolean prettyPrint, final boolean validate)
    throws HeadlessException {
        super(owner, title, modal);
        this.mathml = mathml;
        this.validate = validate;
        this.prettyPrint = prettyPrint;
        init();
    }

	/**
	 * Creates a dialog with the specified owning Frame, title and
	 * modality.
	 * 
	 * @param owner
	 *            the owner Frame
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            whether or not the dialog is modal
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Frame owner, final String title,
            final boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    /**
	 * Creates a non-modal dialog without a title and with the specified
	 * Dialog as its owner.
	 * 
	 * @param owner
	 *            the owner Dialog
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner) throws HeadlessException {
        super(owner);
        init();
    }

	/**
	 * Creates a dialog with the specified owning Dialog, modality and with
	 * the empty title.
	 * 
	 * @param owner
	 *            the owner Dialog
	 * @param modal
	 *            the modality of the dialog
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner, final boolean modal)
    throws HeadlessException {
        super(owner, modal);
        init();
    }

	/**
	 * Creates a non-modal dialog without a title and with the specified
	 * Frame as its owner.
	 * 
	 * @param owner
	 *            the owner frame
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Frame owner) throws HeadlessException {
        super(owner);
        init();
    }

	/**
	 * Creates a modal or non-modal dialog without a title and with
	 * the specified owner frame.
	 * 
	 * @param owner
	 *            the owner frame
	 * @param modal
	 *            the modality of the dialog
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Frame owner, final boolean modal)
    throws HeadlessException {
        super(owner, modal);
        init();
    }

	/**
	 * Creates a non-modal dialog with the specified owning Dialog and title.
	 * 
	 * @param owner
	 *            the owner Dialog
	 * @param title
	 *            the title of the dialog
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner, final String title)
    throws HeadlessException {
        super(owner, title);
        init();
    }

	/**
	 * Creates a non-modal dialog with the specified owning Frame and title.
	 * 
	 * @param owner
	 *            the owner frame
	 * @param title
	 *            the title of the dialog
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Frame owner, final String title)
    throws HeadlessException {
        super(owner, title);
        init();
    }

    /**
	 * Creates a dialog with the specified owning Dialog, title, modality,
	 * and the associated GraphicsConfiguration.
	 * 
	 * @param owner
	 *            a dialog from which this dialog is to be spawned
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            the modality of the dialog
	 * @param gc
	 *            the GraphicsConfiguration to draw to.
	 * @throws HeadlessException
	 */
    public SourceEditorDialog(final Dialog owner, final String title,
            final boolean modal, final GraphicsConfiguration gc)
    throws HeadlessException {
        super(owner, title, modal, gc);
        init();
    }

	/**
	 * Creates a dialog with the specified owning Frame, title, modality,
	 * and the associated GraphicsConfiguration.
	 * 
	 * @param owner
	 *            a frame from which this dialog is to be spawned
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            the modality of the dialog
	 * @param gc
	 *            the GraphicsConfiguration to draw on
	 */
    public SourceEditorDialog(final Frame owner, final String title,
            final boolean modal, final GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

	/**
	 * Creates a non-modal, untitled dialog.
	 * 
	 * @throws HeadlessException
	 */
    public SourceEditorDialog() throws HeadlessException {
        init();
    }

    /**
	 * Builds the editor panel, the button panel and the menu bar, and
	 * loads the mathml source into the editor.
	 */
    protected void init() {
        // The look and feel is applied before any editor component is created, so the new
        // components pick it up.
        UIManager.initMathFlowLookAndFeel();
        // The panel receives prettyPrint and validate at construction. Changing these fields after
        // init() does not affect it.
        SourceEditorPanel editorPanel = new SourceEditorPanel(this, prettyPrint, validate);
        editorPanel.setMathML(mathml);
        // editorUtil must be assigned before the window listener is added. The close handler and
        // the menu both go through it.
        editorUtil = editorPanel.getEditorUtil();
        JPanel buttonPanel = editorUtil.createButtonPanel();
        // Only the preferred size is fixed here; pack() and the layout decide the final size.
        buttonPanel.setPreferredSize(new Dimension(500, 40));
        getContentPane().add(editorPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        SourceEditorMenu menubar = new SourceEditorMenu(editorUtil);
        setJMenuBar(menubar);
        addWindowListener(new MyWindowListener());        
        // Closing does nothing by default. The window stays open until showConfirm in the close
        // listener decides, and removing this would close it before the user confirms.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

	private class MyWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent evt) {
			// Called on every close request from the window system. Whether the dialog closes is
			// left entirely to showConfirm.
			editorUtil.showConfirm(SourceEditorDialog.this);
		}
	}

	/**
	 * Displays this dialog without any mathml loaded.
	 * @param args not used
	 * 
	 */
    public static void main(final String[] args) {
        // The owner is a new, never-shown JDialog, and the dialog is non-modal, so main returns
        // right after showing it.
        SourceEditorDialog dialog = new SourceEditorDialog(new JDialog(),
                Messages.getString("{0} Source Editor", "MathFlow"), //$NON-NLS-2$
                false);
        dialog.pack();
        dialog.setVisible(true);
    }

}
