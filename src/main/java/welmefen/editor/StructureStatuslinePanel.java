/*
 * Status bar for the structure editor that adds a ruler-unit label and a zoom label to the
 * inherited status line, each opening a popup of check-box menu items on right-click. Picking a
 * unit forwards the unit name to the host StructureEditTopWindow, or to the editor panel when it
 * is hosted elsewhere. Picking a zoom level sets the panel's zoom index and repaints. Outside code
 * keeps the labels and checks in step through setUnitText and setZoomIndex, which need the labels
 * and menus that initUI builds. At most one item per menu is checked at a time, tracked by
 * selectedUnitMenu and selectedZoomMenu.
 */
package welmefen.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import welmefen.app.StructureEditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;

public class StructureStatuslinePanel extends StyleStatuslinePanel implements ActionListener, MouseListener {
	private static final long serialVersionUID = 1L;
	private StructureEditorPanel eEditorPanel;
    private JLabel zoomLabel, unitLabel;
    private JPopupMenu unitPopup, zoomPopup;
    private JCheckBoxMenuItem inMenu, cmMenu, ptMenu, pcMenu,
            selectedUnitMenu, selectedZoomMenu;
    /**
     * Short unit abbreviation shown in the unit label.
     */
    private String rulerUnit;
    /**
     * Position of the checked zoom item in zoomPopup, which is also its index into zoomTable; it
     * stays -1 until setZoomIndex is called.
     */
    private int zoomIndex = -1;
    /**
     * Zoom percentages fetched once from the editor panel when the popup is built; item i of
     * zoomPopup shows zoomTable[i].
     */
    private int zoomTable[];

    public StructureStatuslinePanel(StructureEditorPanel ep) {
        super(ep);
        eEditorPanel = ep;
    }
    
    /**
     * unitStr is one of the four names that follow "unit:" in the menu action commands; it sets
     * the abbreviation and moves the check to the matching item. A name outside those four leaves
     * rulerUnit and selectedUnitMenu as they were.
     */
    public void setUnitText(String unitStr) {
        JCheckBoxMenuItem oldSelectedMenu = selectedUnitMenu;
        
        if (unitStr.equals("Inches")) {
            rulerUnit = Ruler.U_IN;
            selectedUnitMenu = inMenu;
        } else if (unitStr.equals("Centimeters")) {
            rulerUnit = Ruler.U_CM;
            selectedUnitMenu = cmMenu;
        } else if (unitStr.equals("Points")) {
            rulerUnit = Ruler.U_PT;
            selectedUnitMenu = ptMenu;
        } else if (unitStr.equals("Picas")) {
            rulerUnit = Ruler.U_PC;
            selectedUnitMenu = pcMenu;
        }

        selectedUnitMenu.setState(true);

        // The old item is cleared only when it differs from the new one, so repeating the same
        // unit does not uncheck it.
        if (oldSelectedMenu != null && oldSelectedMenu != selectedUnitMenu) {
            oldSelectedMenu.setState(false);
        }

        unitLabel.setText(Messages.getString("Unit: {0}", rulerUnit));
    }

    /**
     * The index addresses zoomPopup children directly, relying on addZoomMenu having added one
     * item per zoomTable entry in order. For example, if zoomTable[2] is 150, index 2 checks the
     * third item and formats the label with 150.
     */
    public void setZoomIndex(int index) {
        zoomIndex = index;
        
        JCheckBoxMenuItem oldSelectedMenu = selectedZoomMenu;
        selectedZoomMenu = (JCheckBoxMenuItem) zoomPopup.getComponent(zoomIndex);
        selectedZoomMenu.setState(true);

        if (oldSelectedMenu != null && oldSelectedMenu != selectedZoomMenu) {
	        oldSelectedMenu.setState(false);
	    }

        zoomLabel.setText(Messages.getString("Zoom: {0}%", zoomTable[zoomIndex] + ""));
    }
    public int getZoomIndex() {
        return zoomIndex;
    }

    public void setUnitEnabled(boolean b){
        unitLabel.setEnabled(b);
    }

    public void setZoomEnabled(boolean b){
        zoomLabel.setEnabled(b);
    }

    public void setUnitLabelEnabled(boolean b) {
        unitLabel.setEnabled(b);
    }

    /**
     * Exposes the inherited cueLabel.
     */
    public JLabel getStatusLabel(){
        return cueLabel;
    }

    /**
     * Opens the popup just under the clicked label, at x 1 and y equal to the label's height, on a
     * platform popup trigger or when the modifiers are exactly BUTTON3_MASK.
     */
    public void mouseClicked(MouseEvent e) {
        if ( e.isPopupTrigger() || e.getModifiers() == MouseEvent.BUTTON3_MASK ) {
            if ( e.getSource() ==  unitLabel ) {
                unitPopup.show(unitLabel, 1, (unitLabel.getHeight()));
            } else if ( e.getSource() == zoomLabel ) {
                zoomPopup.show(zoomLabel, 1,(zoomLabel.getHeight()) );
            }
        }
    }

    public void mouseEntered(MouseEvent e) {};
    public void mouseExited(MouseEvent e) {};
    public void mousePressed(MouseEvent e) {};
    public void mouseReleased(MouseEvent e) {};

    public void actionPerformed(ActionEvent e) {
        JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
        String label = source.getActionCommand();
        // Both prefixes "unit:" and "zoom:" are five characters, so substring(5) yields the
        // payload: "unit:Points" gives "Points", and "zoom:3" gives "3" for parseInt.
        String value = label.substring(5);
        if (label.startsWith("unit")) {
            // Clicking an item toggles its check; setting it true afterwards keeps the clicked
            // item checked even when it was already selected, and in that case no change is
            // forwarded.
            if (selectedUnitMenu != source) {
                selectedUnitMenu.setState(false);
                // The unit goes to the top window when it hosts the panel, otherwise straight to
                // the editor panel.
                if(editorPanel.getHostWindow() instanceof StructureEditTopWindow) {
                    ((StructureEditTopWindow)editorPanel.getHostWindow()).setRulerUnit(value);
                } else {
                    eEditorPanel.setRulerUnit(value);
                }
            }
            source.setState(true);
            selectedUnitMenu = source;
        } else if (label.startsWith("zoom")) {
            if (selectedZoomMenu != source) {
                selectedZoomMenu.setState(false);
                // After the new zoom index is applied, the equation is repainted and the panel's
                // zoom menu is updated to match.
                editorPanel.setZoomIndex(Integer.parseInt(value));
                editorPanel.repaintEquation();
                ((StructureEditorPanel)editorPanel).updateZoomMenu();
            }
            source.setState(true);
            selectedZoomMenu = source;
        }
    }

    /**
     * Adds the unit label and then the zoom label after the inherited components, both placed
     * through the shared gbc constraints.
     */
    protected void initUI() {
        super.initUI(); 
        initUnitLabel(gbc);
        initZoomLabel(gbc);
    }

    private void initUnitLabel(GridBagConstraints c) {
        // Shows inches until setUnitText replaces the text.
        unitLabel = new StructureStatuslinePanel.BorderedLabel(Messages.getString("Unit: in"), SwingConstants.CENTER);
        unitLabel.setFont(UIConstants.FRAME_FONT);
        unitLabel.setForeground(Color.black);
        unitLabel.addMouseListener(this);

        initUnitPopup();

        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;

        c.weightx =0.0;
        c.insets = new Insets(0,0,0,0);

        // Internal padding of 10 pixels in each direction makes the bordered label larger than its
        // text.
        c.ipadx = 10; 
        c.ipady = 10;
        
        add(unitLabel, c); 

    }

    private void  initUnitPopup() {
        inMenu = new JCheckBoxMenuItem(Ruler.U_INCHES);
        inMenu.setActionCommand("unit:Inches");
        inMenu.addActionListener(this);
        cmMenu= new JCheckBoxMenuItem(Ruler.U_CENTIMETERS);
        cmMenu.setActionCommand("unit:Centimeters");
        cmMenu.addActionListener(this);
        ptMenu= new JCheckBoxMenuItem(Ruler.U_POINTS);
        ptMenu.setActionCommand("unit:Points");
        ptMenu.addActionListener(this);
        pcMenu = new JCheckBoxMenuItem(Ruler.U_PICAS);
        pcMenu.setActionCommand("unit:Picas");
        pcMenu.addActionListener(this);

        unitPopup = new JPopupMenu();
        unitPopup.add(inMenu);
        unitPopup.add(cmMenu);
        unitPopup.add(ptMenu);
        unitPopup.add(pcMenu);

        unitLabel.add(unitPopup);
    }

    private void  initZoomLabel(GridBagConstraints c) {
        // Placeholder text until setZoomIndex formats the real percentage.
        zoomLabel = new StructureStatuslinePanel.BorderedLabel(Messages.getString("Zoom: 150%"), SwingConstants.CENTER);
        zoomLabel.setFont(UIConstants.FRAME_FONT);
        zoomLabel.setForeground(Color.black);
        zoomLabel.addMouseListener(this);

        initZoomPopup();
        
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;

        c.weightx =0.0;
        c.insets = new Insets(0,0,0,0);

        c.ipadx = 10; 
        c.ipady = 10;
        
        add(zoomLabel, c); 
    }

    private void initZoomPopup() {
        zoomPopup = new JPopupMenu();
        zoomTable = editorPanel.getZoomTable();
        
        // One item per zoomTable entry in table order, so item positions equal zoom indices.
        for (int i = 0; i < zoomTable.length; i++) {
            addZoomMenu(i);
        }
        
        zoomLabel.add(zoomPopup);
    }

    private void addZoomMenu(int index) {
        JCheckBoxMenuItem zoomMenu = new JCheckBoxMenuItem();
        zoomMenu.setText(Messages.getString("Zoom: {0}%", zoomTable[index] + ""));
        // The action command carries the index, for example "zoom:0", which actionPerformed parses
        // back.
        zoomMenu.setActionCommand("zoom:" + index);
        zoomMenu.addActionListener(this);
        zoomPopup.add(zoomMenu);
    }
    
    /**
     * Label whose paintComponent draws a beveled frame over the normal text, using lighter and
     * darker shades of its background.
     */
    private class BorderedLabel extends JLabel {
		private static final long serialVersionUID = 1L;

		public BorderedLabel(String label, int orient) {
            super(label, orient);
        }
        /**
         * Draws a light top line with a dark line under it, a light line near the bottom, a light
         * left edge with a dark line just inside it and a light right edge, then restores the
         * caller's color.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Color origColor = g.getColor();            
            g.setColor(this.getBackground().brighter() );
            g.drawLine(0,0,this.getSize().width,0);
    
            g.setColor(this.getBackground().darker());
            g.drawLine(0,1,this.getSize().width,1);            

            g.setColor(this.getBackground().brighter() );
            g.drawLine(1,this.getSize().height-2,this.getSize().width-1,
                    this.getSize().height-2);

            g.setColor(this.getBackground().brighter() );
            g.drawLine(0,1,0,this.getSize().height - 2);

            g.setColor(this.getBackground().darker());
            g.drawLine(1,1,1,this.getSize().height-2);            

            g.setColor(this.getBackground().brighter() );
            g.drawLine(this.getSize().width-1,1,this.getSize().width-1,
                    this.getSize().height-1);

            g.setColor(origColor);
        }

    }
}
