package welmefen.app;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;

/**
 * The window in which a reader changes the font size of the displayed equations, shared by all
 * equations of a page. Sizes shown are in screen points. A size chosen with "all equations"
 * checked applies to every registered equation, and to equations registered later.
 */
public class Controls extends Frame implements ItemListener, ActionListener {
    private static final long serialVersionUID = 1L;

    private static Controls controls = null;

    private Vector<PEquation> equations = new Vector<PEquation>();
    /** The equation the window was last opened from. */
    private PEquation current = null;
    /** Size chosen for all equations, in internal units; 0 while none was chosen. */
    private int allSize = 0;

    private Choice sizeChoice = new Choice();
    private Checkbox allCheckbox = new Checkbox(Messages.getString("Apply to all equations"));
    private Button closeButton = new Button(Messages.getString("Close"));

    /**
     * The shared controls, created on first use.
     */
    public static Controls getControls() {
        if (controls == null) {
            controls = new Controls();
        }
        return controls;
    }

    public static void setControls(Controls c) {
        controls = c;
    }

    public Controls() {
        super(Messages.getString("Equation Controls"));
        // Sizes from largest to smallest, as in BoxUtilities.SIZES.
        for (int i = 0; i < BoxUtilities.SIZES.length; i++) {
            sizeChoice.add(String.valueOf(BoxUtilities.SIZES[i]));
        }
        Panel sizePanel = new Panel(new FlowLayout(FlowLayout.LEFT));
        sizePanel.add(new Label(Messages.getString("Font size:")));
        sizePanel.add(sizeChoice);
        Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);

        setLayout(new BorderLayout());
        add(sizePanel, BorderLayout.NORTH);
        add(allCheckbox, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        sizeChoice.addItemListener(this);
        closeButton.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    public void registerEquation(PEquation eq, int size) {
        registerEquation(eq, size, false);
    }

    /**
     * Adds an equation of the given size (screen points). Unless firstTime is set, which keeps a
     * size the page gave, a size chosen for all equations is applied to it.
     */
    public void registerEquation(PEquation eq, int size, boolean firstTime) {
        if (!equations.contains(eq)) {
            equations.addElement(eq);
        }
        if (!firstTime && allSize > 0 && allSize != eq.getPointSize()) {
            applySize(eq, allSize);
        } else if (current == null) {
            reset(size);
        }
    }

    public void unregisterEquation(PEquation eq) {
        equations.removeElement(eq);
        if (current == eq) {
            current = null;
        }
    }

    /**
     * Shows a size (screen points): the listed size closest to it is selected.
     */
    public void reset(int size) {
        int best = 0;
        for (int i = 1; i < BoxUtilities.SIZES.length; i++) {
            if (Math.abs(BoxUtilities.SIZES[i] - size) < Math.abs(BoxUtilities.SIZES[best] - size)) {
                best = i;
            }
        }
        sizeChoice.select(best);
    }

    public void openedFrom(PEquation eq) {
        current = eq;
    }

    /**
     * Applies a size in internal units to every registered equation.
     */
    public void setAllSizes(int size) {
        allSize = size;
        for (int i = 0; i < equations.size(); i++) {
            applySize(equations.elementAt(i), size);
        }
    }

    private void applySize(PEquation eq, int size) {
        eq.setPointSize(size);
        eq.redraw();
        if (eq.getHandler() != null) {
            eq.getHandler().repaint();
        } else {
            eq.repaint();
        }
    }

    public void itemStateChanged(ItemEvent e) {
        int size = BoxUtilities.screenToInternalDPI(Integer.parseInt(sizeChoice.getSelectedItem()));
        if (allCheckbox.getState()) {
            setAllSizes(size);
        } else if (current != null) {
            applySize(current, size);
        }
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }
}
