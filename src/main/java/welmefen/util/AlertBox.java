/*
 * Shows a modal message dialog centred over its Frame or Dialog parent, with either a single OK
 * button or a Yes/No pair, as needChoose selects. Every constructor ends in init, which lays out
 * the label, calls the subinit hook, adds the buttons, sets up closing, packs the dialog and then
 * centres it. Each button, and Enter on a focused button, records a response and disposes the
 * dialog. Callers read getResponse after the modal dialog has returned.
 */
package welmefen.util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welmefen.resources.Messages;

public class AlertBox
extends JDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * Starts at 0, which neither option uses, and stays 0 when OK closes the dialog; Yes, No and
     * the window's close box set YES_OPTION or NO_OPTION.
     */
    int response = 0;

    private boolean needChoose;
    public static final int YES_OPTION = 1;
    public static final int NO_OPTION = 2;

    public AlertBox(Frame parent, String message)
    {
        this(parent, null, message, false);
    }

    public AlertBox(Frame parent, String title, String message)
    {
        this(parent, title, message, false);
    }

    public AlertBox(Frame parent, String title, String message,
                           boolean needChoose)
    {
        // The third argument makes the dialog modal. parent must be non-null because init reads
        // its bounds for centring.
        super(parent, title, true);
        this.needChoose = needChoose;
        init(message, parent.getBounds());
    }

    public AlertBox(Dialog parent, String message)
    {
        this(parent, null, message, false);
    }

    public AlertBox(Dialog parent, String title, String message)
    {
        this(parent, title, message, false);
    }

    public AlertBox(Dialog parent, String title, String message,
                           boolean needChoose)
    {
        super(parent, title, true);
        this.needChoose = needChoose;
        init(message, parent.getBounds());
    }

    private void init(String message, Rectangle parentBounds)
    {
        setFont(new Font("Dialog", Font.PLAIN, 12));
        Container contentpane = getContentPane();
        contentpane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.NORTH;
        // Zero is GridBagConstraints.REMAINDER, so the label fills its whole row and the buttons
        // go below it.
        c.gridwidth = 0;

        JLabel label = new JLabel(message);
        contentpane.add(label, c);

        // Runs after the label and before the buttons, so an override can add rows between them.
        // It runs inside the AlertBox constructor, before a subclass's own field initializers.
        subinit();

        if(needChoose)
        {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());

            JButton yesButton = new FixedSizeButton(Messages.getString("YES"));
            yesButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    response = YES_OPTION;
                    dispose();
                }
            });
            // Enter on the focused button acts like a click.
            yesButton.addKeyListener(new KeyAdapter(){
                public void keyPressed(KeyEvent e)
                {
                    if(e.getKeyCode()==KeyEvent.VK_ENTER)
                    {
                        response = YES_OPTION;
                        dispose();
                    }
                }
            });
            c.insets = new Insets(3, 5, 3, 5);
            c.anchor = GridBagConstraints.CENTER;
            // The same constraints object is reused: Yes takes RELATIVE so it sits before No,
            // which takes REMAINDER to end the row, and the panel itself is then added with that
            // REMAINDER setting.
            c.gridwidth = GridBagConstraints.RELATIVE;

            buttonPanel.add(yesButton, c);

            JButton noButton = new FixedSizeButton(Messages.getString("NO"));
            noButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    response = NO_OPTION;
                    dispose();
                }
            });
            noButton.addKeyListener(new KeyAdapter(){
                public void keyPressed(KeyEvent e)
                {
                    if(e.getKeyCode()==KeyEvent.VK_ENTER)
                    {
                        response = NO_OPTION;
                        dispose();
                    }
                }
            });
            c.gridwidth = GridBagConstraints.REMAINDER;

            buttonPanel.add(noButton, c);
            contentpane.add(buttonPanel, c);
        }
        else
        {
            JButton okButton = new FixedSizeButton(Messages.getString("OK"));
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dispose();
                }
            });
            okButton.addKeyListener(new KeyAdapter(){
                public void keyPressed(KeyEvent e)
                {
                    if(e.getKeyCode()==KeyEvent.VK_ENTER)
                    {
                        dispose();
                    }
                }
            });
            // gridwidth is still REMAINDER from above, so the OK button gets its own row under the
            // label.
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.SOUTH;
            contentpane.add(okButton, c);
        }

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                response = NO_OPTION;
                dispose();
            }
        });
        // The window listener above handles closing instead, so dismissing the dialog counts as
        // NO_OPTION in both modes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();

        Rectangle bounds = getBounds();
        // Centring uses the packed size: a 600x400 parent at (100,50) with a 200x100 dialog places
        // it at (300,200).
        setLocation(parentBounds.x + (parentBounds.width - bounds.width )/ 2,
                    parentBounds.y + (parentBounds.height - bounds.height) / 2);
        setResizable(false);
    }

    /**
     * Does nothing here; subclasses override it to add components to the content pane.
     */
    protected void subinit() {
    }

    public int getResponse() {
        return response;
    }
}
