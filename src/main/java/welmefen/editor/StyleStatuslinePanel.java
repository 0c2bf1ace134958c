package welmefen.editor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.UIConstants;

/**
 * The status line under the style editor. It shows cues: the prompt of the button under the
 * mouse, messages of the editor. A persistent cue stays up for a given time, during which
 * ordinary cues wait; the last of them is shown when the time is over.
 */
public class StyleStatuslinePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The editor panel the status line belongs to. */
    protected StyleEditorPanel editorPanel;

    /** The label showing the cue text. */
    protected JLabel cueLabel;

    /** Constraints of the layout; subclasses add their own labels after the cue with them. */
    protected GridBagConstraints gbc;

    /** The last ordinary cue, shown once a persistent cue has timed out. */
    private String cueText = "";

    /** Runs while a persistent cue is shown. */
    private Timer persistTimer = null;

    /**
     * Creates the status line of an editor panel.
     *
     * @param ep the editor panel
     */
    public StyleStatuslinePanel(StyleEditorPanel ep) {
        editorPanel = ep;
        initUI();
    }

    /**
     * Builds the status line: the cue label on the left, taking all spare width. Subclasses that
     * add labels call this first; it runs from the constructor, before their own fields are set.
     */
    protected void initUI() {
        setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();

        cueLabel = new JLabel(" ", SwingConstants.LEFT);
        cueLabel.setFont(UIConstants.FRAME_FONT);
        cueLabel.setForeground(Color.black);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 6, 0, 6);
        gbc.ipady = 10;
        add(cueLabel, gbc);
    }

    /**
     * Shows a cue. While a persistent cue is up, the cue is kept and shown when that one times
     * out.
     *
     * @param text the cue
     */
    public void setCueText(String text) {
        cueText = text;
        if (persistTimer == null) {
            showText(text);
        }
    }

    /**
     * Shows a cue that ordinary cues do not replace for the given time.
     *
     * @param text the cue
     * @param msec how long the cue stays, in milliseconds
     */
    public void setPersistantCueText(String text, int msec) {
        if (persistTimer != null) {
            persistTimer.stop();
        }
        showText(text);
        persistTimer = new Timer(msec, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the timer of the cue still shown ends it; one replaced meanwhile is stale.
                if (e.getSource() == persistTimer) {
                    persistTimer = null;
                    showText(cueText);
                }
            }
        });
        persistTimer.setRepeats(false);
        persistTimer.start();
    }

    /**
     * Puts the text on the label. An empty text is shown as a blank, so the line keeps its
     * height.
     */
    private void showText(String text) {
        if (text == null || text.length() == 0) {
            cueLabel.setText(" ");
        } else {
            cueLabel.setText(text);
        }
    }
}
