/*
 * Hosts a single AncestorLabel in a GridBagLayout row, anchored west, stretched horizontally and
 * given a 6-pixel right inset. getAncestry exposes the label so the editor can push cursor
 * ancestry into it.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import welmefen.app.StyleEditorPanel;

/** AncestryPanel displays the MathML ancestry which contains all
 * other box ancestor labels.
 */
public class AncestryPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private AncestorLabel ltree;

    private StyleEditorPanel editorPanel;

    /** Constructs the Ancestry part of the GUI.
     */
    public AncestryPanel(StyleEditorPanel ep,Color bgcolor) {
        editorPanel=ep;
        GridBagLayout gbl=new GridBagLayout();
        GridBagConstraints c=new GridBagConstraints();
        setLayout(gbl);

        // The label gets the same editor panel, which it uses for status lines, prompts and
        // highlighting when a label is clicked.
        ltree=new AncestorLabel(editorPanel);
        ltree.setForeground(Color.black);
        c.insets=new Insets(0,0,0,6);
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.gridx=GridBagConstraints.RELATIVE;
        c.weightx=1.0;
        gbl.setConstraints(ltree,c);
        add(ltree);
    }

    public AncestorLabel getAncestry() {
        return ltree;
    }
}
