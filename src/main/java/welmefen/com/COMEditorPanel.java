/*
 * Editor panel for the COM-hosted editor: it reuses the style editor panel with a grey background
 * and a monospaced font, and a full refresh only redraws the ancestry label for the box under the
 * cursor.
 */
package welmefen.com;

import java.awt.Color;
import java.awt.Font;

import welmefen.app.Handler;
import welmefen.app.StyleEditorPanel;
import welmefen.editor.AncestorLabel;
import welmefen.editor.AncestryPanel;

public class COMEditorPanel extends StyleEditorPanel {

	private static final long serialVersionUID = 1L;

	public COMEditorPanel(Handler hl, int type) {
		super(hl, type, new Color(0xD4D0C8), null);
		setFont(new Font("Courier", Font.PLAIN, 12));
	}

	@Override
	public void updateAll() {
		updateAncestry();
	}
	
	@Override
	public void updateAncestry() {
		// This method updates the AncestryPanel
		AncestryPanel ancestryPanel = mfToolbar.getMathMLAncestry();
		if (ancestryPanel != null) {
			// The ancestry label is left untouched until a cursor exists.
			if (eq.getECursor() != null) {
				AncestorLabel al = ancestryPanel.getAncestry();
				al.setAncestry(eq.getECursor().getBox());
			}
		}
	}

}
