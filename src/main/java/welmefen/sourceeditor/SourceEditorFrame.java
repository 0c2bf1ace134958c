package welmefen.sourceeditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welmefen.resources.Messages;
import welmefen.util.UIManager;

/**
 * Source editor in a top-level frame. It builds the same panel, buttons and menu as
 * SourceEditorDialog.
 */
public class SourceEditorFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    private String mathml;
    SourceEditorUtil editorUtil;
    private boolean prettyPrint, validate;

    /**
	 * Creates a Frame in the specified GraphicsConfiguration of a screen device
	 * and a blank title.
	 * 
	 * @param gc
	 *            the GraphicsConfiguration to be used
	 * @param mathml
	 *            the mathML source to be used
	 * @param prettyPrint
	 *            whether or not to pretty print
	 * @param validate
	 *            whether or not to validate
	 */
    public SourceEditorFrame(final GraphicsConfiguration gc,
            final String mathml, final boolean prettyPrint,
            final boolean validate) {
        super(gc);
        // These fields must be set before initUI(), which reads them. The title-only constructor
        // leaves mathml null and both flags false.
        this.mathml = mathml;
        this.prettyPrint = prettyPrint;
        this.validate = validate;
        initUI();
    }

    /**
	 * Creates a frame with the specified title and the specified mathML source.
	 * 
	 * @param title
	 *            the title to be used
	 * @param mathml
	 *            the mathML source to be used
	 * @param prettyPrint
	 *            whether or not to pretty print
	 * @param validate
	 *            whether or not to validate
	 * @throws HeadlessException
	 *             if GraphicsEnvironment.isHeadless returns true
	 */
    public SourceEditorFrame(final String title, final String mathml,
            final boolean prettyPrint, final boolean validate)
    throws HeadlessException {
        super(title);
        this.mathml = mathml;
        this.prettyPrint = prettyPrint;
        this.validate = validate;
        initUI();
    }


    /**
	 * Creates a Frame with the specified title and GraphicsConfiguration.
	 * 
	 * @param title
	 *            the title to be used
	 * @param gc
	 *            the GraphicsConfiguration to be used
	 * @param mathml
	 *            the mathML source to be used
	 * @param prettyPrint
	 *            whether or not to pretty print
	 * @param validate
	 *            whether or not to validate
	 */
    public SourceEditorFrame(final String title,
            final GraphicsConfiguration gc, final String mathml,
            final boolean prettyPrint, final boolean validate) {
        super(title, gc);
        this.mathml = mathml;
        this.prettyPrint = prettyPrint;
        this.validate = validate;
        initUI();
    }

    /**
	 * Creates a non-visible frame with the specified title.
	 * 
	 * @param title
	 *            the title to be used
	 * @throws HeadlessException
	 */
    public SourceEditorFrame(final String title) throws HeadlessException {
        super(title);
        initUI();
    }


    /**
     * Builds the editor panel, the button panel and the menu bar, and
     * loads the mathml source into the editor.
     */
    protected void initUI() {
        // The look and feel is applied before the panel is created, so the new components use it.
        UIManager.initMathFlowLookAndFeel();
        SourceEditorPanel editorPanel = new SourceEditorPanel(this, prettyPrint,
                validate);
        editorPanel.setMathML(mathml);
        // editorUtil must be set before the listener is added, since the close handler calls it.
        editorUtil = editorPanel.getEditorUtil();
        JPanel buttonPanel = editorUtil.createButtonPanel();
        buttonPanel.setPreferredSize(new Dimension(500, 40));
        getContentPane().add(editorPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        SourceEditorMenu menubar = new SourceEditorMenu(editorUtil);
        setJMenuBar(menubar);
        addWindowListener(new MyWindowListener());
        // The frame does not close by itself. Closing is left to showConfirm in the listener, so
        // the user can confirm first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

	private class MyWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent evt) {
			editorUtil.showConfirm(SourceEditorFrame.this);
		}
	}

    /**
	 * @param args
	 *            not used
	 */
    public static void main(final String[] args) {
        // Opens an empty editor with no mathml and with pretty printing and validation off.
        SourceEditorFrame frame = new SourceEditorFrame(Messages
                .getString("MathML Source Editor"));
        frame.pack();
        frame.setVisible(true);

    }

}
