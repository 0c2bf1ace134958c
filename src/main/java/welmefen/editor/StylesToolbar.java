/*
 * Builds a toolbar with a labelled combo box of style names and, when configurable, a configure
 * button. The combo lists StylesManager's math variants first; in configurable mode a separator
 * entry and the font labels follow. Picking an entry sends the label to the editor panel.
 * selectionO holds the last accepted label, so a separator pick is undone and a repeat pick sends
 * nothing. updateSelected lets the editor set the combo without echoing a command back, because it
 * turns listenItemChange off around the change.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

import welmefen.app.StyleEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.util.DecoratedJButton;
import welmefen.util.DecoratedJToggleButton;

/**
 * Math styles toolbar.  Provides a drop-down menu to update the style of
 * selected symbols or elements.  When the math editor configuration file
 * allows for font adjustment, a button is provided to configure the styles.
 */
public class StylesToolbar extends JToolBar
	implements ActionListener, MouseListener, ItemListener, 
	CommandIDConstants, AttributeConstants
{
	private static final long serialVersionUID = 1L;
    /**
     * Receives the style commands, the configure command and the hover prompt strings.
     */
    private StyleEditorPanel editorPanel;
    private static final int DEFAULT_FONTSIZE = 24;
    /**
     * Last label accepted or set through updateSelected. itemStateChanged compares against it to
     * drop repeat picks and to restore the combo after a separator pick.
     */
    private Object selectionO;
    
    private Font toolbarFont = new Font("TimesRoman", Font.PLAIN, DEFAULT_FONTSIZE);
	/**
	 * Base colour for the etched hover border; mouseEntered uses its brighter and darker shades.
	 */
	private Color myColor = null;

	JLabel styleLabel = new JLabel(Messages.getString("Style:"));
	JComboBox styleCombo = new JComboBox();  // uses default model

	// a pseudo separator entry in the combo box
	private static final String LIST_SEPARATOR = "----------------";
	private boolean isStyleConfigurable = false;
	/**
	 * False only while updateSelected changes the combo, so the item event that change raises is
	 * ignored.
	 */
	private boolean listenItemChange = true;

	public StylesToolbar(StyleEditorPanel ep, Color mycol, boolean isConfigurable) {
		this.editorPanel = ep;
		this.myColor = mycol;
		isStyleConfigurable = isConfigurable;
		initUI();
	}

	/**
	 * Create math style fonts combo box and add to toolbar.  If font styles
	 * are configurable, a configurations button is added.
	 */
    private void initUI() {
        // Placeholder size; the end of initUI replaces it with a size measured from the children.
        this.setPreferredSize(new Dimension(180, 20));
        this.setFloatable(false);
		this.setFont(toolbarFont);
    
		String[] styles = StylesManager.getMathVariants(); 
		for (int i = 0; i < styles.length; i++) {
			this.styleCombo.addItem(styles[i]);
		}
		// A default combo model selects the first item added, so this matches the combo's current
		// selection.
		this.selectionO = this.styleCombo.getItemAt(0);
		// The listeners are attached after the variants are added, so the automatic first
		// selection sends no command. The items added later do not change the selection.
		this.styleCombo.addItemListener(this);
		this.styleCombo.addMouseListener(this);

		// insert font labels if they are configurable
		if (isStyleConfigurable) {
			// a pseudo separator entry between variants and font labels
			this.styleCombo.addItem(LIST_SEPARATOR);
			// The labels are added in the Set's iteration order.
			java.util.Set<String> fontLabels = StylesManager.getFontLabels();
			for (String fontLabel : fontLabels) {
				this.styleCombo.addItem(fontLabel);
			}
		}

		this.add(this.styleLabel);
		this.add(this.styleCombo);

		// The width starts from the label and combo; the height is fixed at 18 pixels.
		int totalW = this.styleLabel.getPreferredSize().width +
				this.styleCombo.getPreferredSize().width;
		int totalH = 18;

		if (isStyleConfigurable) {
			// add configure fonts button
			this.add(new ToolbarSeparator(2, this));	
			// A plain button rather than a toggle. Its clicks reach actionPerformed, and its hover
			// events reach mouseEntered and mouseExited.
			JButton configButton =
				(JButton)makeImageButton(false, "wrench.gif", "cut",
					Messages.getString("Configure Styles"), Messages.getString("Configure"));
			
			this.add(configButton);
			totalW += 20;
		}

		this.add(new ToolbarSeparator(4, this));
		totalW += 4;
    
        // The insets are added so the size also covers the toolbar border. For example, a 40 px
        // label, a 120 px combo, the button's 20 and the separator's 4 give 184. With left and
        // right insets of 2 each, the width is 188, and the height is 18 + 2 + 2 = 22.
        totalW += this.getInsets().left + this.getInsets().right;
        totalH += this.getInsets().top + this.getInsets().bottom;

        this.setPreferredSize(new Dimension(totalW, totalH));
        // The maximum size equals the preferred size, so the layout will not stretch the toolbar.
        this.setMaximumSize(new Dimension(totalW, totalH));
    }

	/*
	 * Event handler for font style combo box.
	 */
	public void itemStateChanged(ItemEvent ie) {
		// Set to false by updateSelected.
		if (!this.listenItemChange) {
			return;
		}
		// return if this is a deselected move
		if (ie.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		Object source = ie.getSource();
        if (source instanceof JComboBox) {
            JComboBox jcbsource = (JComboBox)source;
            String selection = jcbsource.getSelectedItem().toString();
            if (selection.equals(LIST_SEPARATOR)) {  // restore selection if in separator
            	// Restoring the old item fires another SELECTED event. That event reaches the
            	// equality check below and returns, so no command is sent.
            	jcbsource.setSelectedItem(this.selectionO);
            	return;
            }
            // do nothing if nothing has changed
            if (this.selectionO.equals(jcbsource.getSelectedItem())) {
            	return;
            }
            this.selectionO = jcbsource.getSelectedItem();  // update current
            // Sends command ID 225 with the new label's string form.
            editorPanel.processCommandID(225, this.selectionO.toString());
        }
	}
    
    /**
     * Event handler for the configuration button.
     */
    public void actionPerformed(ActionEvent e) {
        // The border is lowered when the button model reports selected and raised otherwise.
        // Command 163 is then sent in either case.
        AbstractButton ab = (AbstractButton)e.getSource();
        boolean selected = ab.getModel().isSelected();
        if (selected) {
            ab.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        } 
        else if (!selected) {
            ab.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        }
        editorPanel.processCommandID(163);
    }



    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) { }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
        // For a button, its tooltip becomes the editor prompt and an etched border marks the
        // hover; mouseExited puts the raised border back. The combo gets a fixed prompt instead.
        Component comp = e.getComponent();

        if (comp instanceof AbstractButton) {
            AbstractButton ab = (AbstractButton)comp;
            String ttt = ab.getToolTipText();
            this.editorPanel.setPromptString(ttt);

            ab.setBorder(new EtchedBorder(EtchedBorder.LOWERED, 
                                          this.myColor.brighter(), 
                                          this.myColor.darker()));
        }
		else if (comp instanceof JComboBox) {
			this.editorPanel.setPromptString(Messages.getString("Font Style"));
		}
    }  
    
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
        Component comp = e.getComponent();
        if (comp instanceof AbstractButton) {
            AbstractButton ab = (AbstractButton)comp;
            ab.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {}
    
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {}

	/**
	 * Only names that StylesManager accepts as font labels, and not as math variant labels, are
	 * added. Existing entries are not checked, so the same name can appear twice.
	 */
	public void addStyleEntry(String name) {
		if (!StylesManager.isMathVariantLabel(name) && 
				StylesManager.isFontLabel(name)) {
			this.styleCombo.addItem(name);
		}			
	}
	public void removeStyleEntry(String name) {
		// If the removed name is the current selection, the model moves the selection to a
		// neighbouring item. That change reaches itemStateChanged with listening on, so it can
		// send a style command.
		this.styleCombo.removeItem(name);
	}
	public void updateSelected(String label) {
		if (this.selectionO.equals(label)) {  // same so do nothing
			return;
		}
		if (StylesManager.isMathVariantLabel(label) ||
				StylesManager.isFontLabel(label)) {

			// Muted around setSelectedItem so this change is not sent back to the editor panel as
			// a command.
			this.listenItemChange = false;
			this.styleCombo.setSelectedItem(label);
			this.listenItemChange = true;
			// Read back from the combo. If the label is not among the combo items, selectionO
			// takes the combo's current item instead.
			this.selectionO = this.styleCombo.getSelectedItem();
		}
	}

	protected AbstractButton makeImageButton(boolean toggle,
			String imgFile,
			String actionCommand,
			String toolTipText,
			String altText) {

		URL imageURL = null;
		// The image is resolved relative to ButtonToolbar's class location, not this class's.
		imageURL = ButtonToolbar.class.getResource(imgFile);

		AbstractButton button;
		if (toggle) {
			button = new DecoratedJToggleButton();
		} 
		else {
			button = new DecoratedJButton();
		}

		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);

		if (imageURL != null) {
			button.setIcon(new ImageIcon(imageURL, altText));
		} 
		else {
			// If the image is missing, the alternate text is shown and the missing name is printed
			// to standard error.
			button.setText(altText);
			System.err.println(Messages.getString("Resource not found:") + imgFile);
		}
		// A fixed 18 by 18 size, also used as the maximum, so the icon is never stretched.
		button.setPreferredSize(new Dimension(18, 18));
		button.setMaximumSize(button.getPreferredSize());
		button.setFont(this.toolbarFont);
		button.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

		// event handling
		button.addActionListener(this);
		button.addMouseListener(this);

		return button;
	} 
}
