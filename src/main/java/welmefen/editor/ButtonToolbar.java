package welmefen.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

import welmefen.app.EditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.resources.Messages;
import welmefen.util.DecoratedJButton;
import welmefen.util.DecoratedJToggleButton;

/**
 * This class implements an application toolbar consisting of 8 buttons. Upon each user click,
 * button toolbar does the following: (a) it fires an event for the respective button; 
 * (b) it calls the relevant method in the underlying EditorPanel object, to process the event.
 * 
 */
public class ButtonToolbar extends JToolBar implements ActionListener, CommandIDConstants, MouseListener {

	private static final long serialVersionUID = 1L;

	/**
      * Editor panel object that should process the events initiated from the buttons of the given toolbar.
      */
    public EditorPanel editorPanel;
    public Window mainFrame;
    public static final int DEFAULT_FONTSIZE = 24;
    
    //provisions for programmatical 'disablement' of buttons
    protected int UNDO_BUTTON;
    protected int CUT_BUTTON;
    protected int COPY_BUTTON;
    protected int PASTE_BUTTON;

    Font toolbarFont = new Font("TimesRoman",Font.PLAIN,DEFAULT_FONTSIZE);

    private Color myColor=null;
    
    /**
      * Constructor for the class.
      * 
      * @param ef object that implements all event processing logic for this toolbar.
      * @param mf main window of this toolbar.
      * @param backgroundColor the color used to draw the highlight border of buttons.
      */
    public ButtonToolbar(EditorPanel ef, Window mf,Color backgroundColor) {
        editorPanel = ef;
        mainFrame = mf;
        myColor=backgroundColor;
        initUI();
    }
    
    /**
     * Builds the fixed button row and sizes the toolbar to exactly fit it, so it does not stretch
     * when its container honours the maximum size.
     */
    private void initUI() {
        setFloatable(false);
        setFont(toolbarFont);
        setRollover(false);
        // Width grows by 18 per button, matching the 18x18 size set in makeImageButton, plus each
        // separator's width; height starts at one button. Example: 7 buttons give 126, separators
        // 4+4+4+2 give 14, so 140 plus the left and right insets.
        int totalW=0,totalH=18;
        
        JButton b = (JButton)makeImageButton(false,
        		"undo.gif",
                "undo",
                Messages.getString("Undo"),
                Messages.getString("Undo"));        
        // The count before add() is the index this button will occupy: undo 0, cut 1, copy 2,
        // paste 3. The enable/disable methods look buttons up by these indices, so adding any
        // component ahead of them shifts which component those methods change.
        UNDO_BUTTON=getComponentCount();
        add(b);
        totalW+=18;
        
        b = (JButton)makeImageButton(false,
        		"cut.gif",
                "cut",
                Messages.getString("Cut"),
                Messages.getString("Cut"));        
        CUT_BUTTON=getComponentCount();
        add(b);
        totalW+=18;
        
        b =(JButton) makeImageButton(false,
        		"copy.gif",
                "copy",
                Messages.getString("Copy"),
                Messages.getString("Copy"));
        COPY_BUTTON=getComponentCount();
        add(b);
        totalW+=18;
        
        b = (JButton)makeImageButton(false,
        		"paste.gif",
                "paste",
                Messages.getString("Paste"),
                Messages.getString("Paste"));
        PASTE_BUTTON=getComponentCount();
        add(b);
        totalW+=18;
        
        // Separators are components and take indices too. The buttons after the first separator
        // are not tracked, so they cannot be enabled or disabled through this class.
        add(new ToolbarSeparator(4,this));
        totalW+=4;

        b = (JButton)makeImageButton(false,
        		"check.gif",
        		"checksyntax",
                Messages.getString("Verify"),
                Messages.getString("Verify"));
        add(b);
        totalW+=18;
                
        add(new ToolbarSeparator(4,this));
        totalW+=4;
        
        b =(JButton) makeImageButton(false,
        		"magnify.gif",
        		"bigger",
                Messages.getString("Magnify"),
                Messages.getString("Magnify"));
        add(b);
        totalW+=18;
        
        b = (JButton)makeImageButton(false,
        		"shrink.gif",
                "smaller",
                Messages.getString("Shrink"),
                Messages.getString("Shrink"));
        add(b);
        totalW+=18;
        
        add(new ToolbarSeparator(4,this));
        totalW+=4;
        
        b = (JButton)makeImageButton(false,
        		"help.gif",
        		"showeditorhelp",
                Messages.getString("Help"),
                Messages.getString("Help"));
        add(b);
        totalW+=18;
        
        add(new ToolbarSeparator(2,this));
        totalW+=2; //separator 2
        
        // Insets are added once, after all children, so both sizes equal the content plus the
        // toolbar border.
        totalW+=getInsets().left+getInsets().right;
        totalH+=getInsets().top+getInsets().bottom;
        
        setPreferredSize(new Dimension(totalW,totalH));
    	setMaximumSize(new Dimension(totalW,totalH));
    }
    
    public void mouseClicked(MouseEvent e) {
    }
    
    /**
     * Shows the button's tool tip as prompt and highlights the button.
     */
    public void mouseEntered(MouseEvent e) {  
		Component src=e.getComponent();
		if(src instanceof AbstractButton){
			AbstractButton ab=(AbstractButton)src;
			String toolTip=ab.getToolTipText();
			editorPanel.setPromptString(toolTip);
			// The background colour given to the constructor must not be null, because every hover
			// calls brighter() and darker() on it.
			ab.setBorder(new javax.swing.border.EtchedBorder(javax.swing.border.EtchedBorder.LOWERED,myColor.brighter(),myColor.darker()));
		}
     }

    /**
     * Restores the normal border of the button.
     */
	public void mouseExited(MouseEvent e) {

		Component src=e.getComponent();
		if(src instanceof AbstractButton){
			AbstractButton ab=(AbstractButton)src;
			// Puts back the same raised bevel that makeImageButton sets, undoing the etched hover
			// border.
			ab.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		}
    }
	
	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

    /**
     * Interface method which is part of the ActionListener interface. Invoked
     * when the user pushes a particular button on the toolbar.
     * 
     * @param e event object that represents the initiated action.
     */
    public void actionPerformed(ActionEvent e)
    {


        AbstractButton button = (AbstractButton)e.getSource();
        String actionCommand = button.getActionCommand();
        // Only toggle-style buttons normally stay selected, so they show lowered while selected;
        // every other button is given the raised border again.
        boolean selected = button.getModel().isSelected();
        if (selected) {
   			button.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		} else if (!selected) {
            button.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        }

			
        // Matching is case-insensitive against the action commands set in initUI. A command with
        // no match dispatches nothing, but renewFocus is still called.
        if (actionCommand.equalsIgnoreCase("cut")) {
            editorPanel.processCommandID(112);
        } else if (actionCommand.equalsIgnoreCase("copy")) {
            editorPanel.processCommandID(113);
        } else if (actionCommand.equalsIgnoreCase("paste")) {
            editorPanel.processCommandID(114);
        } else if (actionCommand.equalsIgnoreCase("undo")) {
            editorPanel.processCommandID(115);
        } else if (actionCommand.equalsIgnoreCase("bigger")) {
            editorPanel.processCommandID(116);
        } else if (actionCommand.equalsIgnoreCase("smaller")) {
            editorPanel.processCommandID(117);
        } else if (actionCommand.equalsIgnoreCase("checksyntax")) {
            editorPanel.processCommandID(118);
        } else if (actionCommand.equalsIgnoreCase("showeditorhelp")) {
            editorPanel.processCommandID(119);
        }
		editorPanel.renewFocus();
	}

    /**
     * Utility method that is used by the constructor in order to create
     * each particular button on the toolbar.
     * 
     * @param toggle true, if the button should be toggle-style. False, otherwise.
     * @param imgFile name of the icon for this button.
     * @param actionCommand command string representing this menu/event.
     * @param toolTipText text of the tool tip to be associated with this button.
     * @param altText alternative text to be used, if particular icon is unavailable.
     */
    protected AbstractButton makeImageButton(boolean toggle,
			String imgFile,
			String actionCommand,
			String toolTipText,
			String altText) {

        URL imageURL=null;
        // getResource resolves a bare file name against this class's package, so icons must sit
        // beside the class. It returns null when the file is absent.
        imageURL=ButtonToolbar.class.getResource(imgFile);
        
        AbstractButton b=null;
        if(toggle){
            b=new DecoratedJToggleButton();
        }
        else{
            b=new DecoratedJButton();
        }

        b.setActionCommand(actionCommand);
        b.setToolTipText(toolTipText);
        // The name equals the action command, so the button can be found by the same string.
        b.setName(actionCommand);

        if(imageURL != null) {
            b.setIcon(new ImageIcon(imageURL, altText));
        }
        else {
            // When the icon is missing, the button shows its alternative text and a message goes
            // to standard error. The button is still created and still fires its command.
            b.setText(altText);
            System.err.println(Messages.getString("Resource not found:") + imgFile);
        }

        // This 18x18 size must agree with the 18 added per button in initUI, or the computed
        // toolbar size will not fit the buttons.
        b.setPreferredSize(new Dimension(18,18));
    	b.setMaximumSize(b.getPreferredSize());
    	
        b.setFont(toolbarFont);
        b.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        b.addActionListener(this);
        b.addMouseListener(this);

        return b;
    }
    
    /**
     * Renders the paste button unavailable. 
     */
    public void disablePasteButton(){
        // Relies on the index recorded in initUI. If the component at that index changes, a
        // different component is disabled.
        getComponentAtIndex(PASTE_BUTTON).setEnabled(false);
    }
    
    /**
     * Brings the paste button back to life.  
     */
    public void enablePasteButton(){
        getComponentAtIndex(PASTE_BUTTON).setEnabled(true);
    }
    
    /**
     * Renders the undo button unavailable. 
     */
    public void disableUndoButton(){
        getComponentAtIndex(UNDO_BUTTON).setEnabled(false);
    }
    
    /**
     * Brings the undo button back to life.  
     */
    public void enableUndoButton(){
        getComponentAtIndex(UNDO_BUTTON).setEnabled(true);
    }
    
    /**
     * Renders the cut button unavailable. 
     */
    public void disableCutButton(){
        getComponentAtIndex(CUT_BUTTON).setEnabled(false);
    }
    
    /**
     * Brings the cut button back to life.  
     */
    public void enableCutButton(){
        getComponentAtIndex(CUT_BUTTON).setEnabled(true);
    }

    /**
     * Renders the copy button unavailable. 
     */
    public void disableCopyButton(){
        getComponentAtIndex(COPY_BUTTON).setEnabled(false);
    }
    
    /**
     * Brings the copy button back to life.  
     */
    public void enableCopyButton(){
        getComponentAtIndex(COPY_BUTTON).setEnabled(true);
    }
}
