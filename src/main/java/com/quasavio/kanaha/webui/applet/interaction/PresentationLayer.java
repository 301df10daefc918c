/*
 * Builds a white panel that reads a tab-separated data file into node objects placed in column
 * panels and links between them, paints the links behind the nodes and handles selection,
 * dragging, popup menus and visibility changes. The constructor creates the columns first, because
 * loadData files nodes under a column index and closes every column. Links are drawn into an
 * offscreen buffer only while repaintNeeded is set, and the links touching the hovered object are
 * drawn again over the buffer on each paint. Visibility changes walk the links list or the objects
 * map, then notify the visibility table model and ask the applet to lay out again.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;

/**
 * The presentation layer container object.  This class loads the data
 * file, creates the ObjectPanels and OnScreenObjects, and paints the 
 * Link objects behind the OnScreenObjects.  It also implements the
 * undo function.
 */
class PresentationLayer extends JPanel implements MouseListener, MouseMotionListener
{

    public static final String IBM_COPYRIGHT =
    		"Licensed Materials - Property of Example Corp\n"
    		+ "5724-F75\n"
    		+ "(C) Copyright Example Corp.  2003\n"
    		+ "All Rights Reserved\n"
    		+ "US Government Users Restricted Rights -Use, duplication or \n"
    		+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    protected static final Color INVISIBLE_COLOR = new Color(0x60c0c0c0, true);
    
    /**
     * The applet panel this belongs to.
     */
    InteractionApplet applet = null;
    
    /**
     * Columns in the order of the applet's name list; a node line's last field is an index into
     * this array.
     */
    ObjectPanel[] panels = null;
    /**
     * Maps nodeId to node object, for nodes read from the data file only; label objects made for
     * links are never stored here, so lookups, popups and deselectAll skip them.
     */
    HashMap objects = null;
    /**
     * Object under the mouse, set on enter and cleared on exit; paintComponent draws its visible
     * links over the buffer.
     */
    private OnScreenObject currentObject = null;
    /**
     * Anchor for shift-click range selection; reset to null whenever the clicked object ends up
     * unselected or a plain click opens a view.
     */
    private OnScreenObject lastSelected = null;
    /**
     * Ordered list of Link objects; undo looks only at the last entry, and paintComponent draws
     * from last to first, so earlier links end up on top.
     */
    ArrayList links = null;
    private JPopupMenu popup = null;
    private TransferHandler transferHandler = null;
    
    /**
     * When true, the next paint redraws every link into bufferImage; set by forceRepaint and
     * whenever the buffer is recreated.
     */
    protected boolean repaintNeeded = true;
    /**
     * Offscreen image the size of this panel holding the drawn links; bg is its graphics and
     * bufferSize the size it was made for.
     */
    protected BufferedImage bufferImage = null;
    protected Dimension bufferSize = null;
    protected Graphics2D bg = null;
    
    private RenderingHints rh;
    
    /**
     * One row with one column per panel; its cells read and write the panel state directly.
     */
    DefaultTableModel visibilityTableModel = null;
    
    
    /**
     * Constructor.  Creates the panels and populates them with 
     * OnScreenObjects.
     */
    PresentationLayer (InteractionApplet applet)
    {
        // No layout manager, so the column panels and label objects are not placed by a layout.
        super(null);
        this.applet = applet;
        objects = new HashMap();
        links = new ArrayList();
        rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        setBackground(Color.WHITE);
        
        transferHandler = new TransferHandler(this);
        
        // Must run before loadData, which indexes into panels and closes each of them after
        // reading.
        createPanels(applet.panelNames);
        loadData(applet.dataURL);
        // Only the layer itself is registered here; columns and nodes get this listener in
        // createPanels and loadData.
        addMouseListener(this);
        
        int n = panels.length;
        String[] header = new String[n];
        // Column headers come from each panel's tooltip text.
        for (int i = n - 1; i >= 0; i--) {
            header[i] = panels[i].getToolTipText();
        }
        visibilityTableModel = new DefaultTableModel(header, 1)
        {
            public Object getValueAt(int row, int column)
            {
                // Values are computed from the panels on each read, so the model's stored cell
                // values are never used.
                return new Boolean(panels[column].areAllObjectsVisible());
            }
            public void setValueAt(Object value, int row, int column)
            {
                // Applies to every object in that column, then the applet lays out the panels
                // again because widths may change.
                panels[column].setGlobalObjectVisibility(((Boolean)value).booleanValue());
                PresentationLayer.this.applet.updatePanelBounds();
            }
        };
        
    }
    
    
    /**
     * Load the data file.
     */
    protected void loadData(URL dataURL)
    {
        BufferedReader br = null;
        try {
            String s = null;
            int n;
            // Node lines are type, id, two further fields, name, optional two fields for
            // realNodeId, then the column index; link lines start with the word link.
            br = new BufferedReader(new InputStreamReader(dataURL.openStream()));
            while ((s=br.readLine()) != null) {
                // StringTokenizer merges consecutive delimiters, so an empty field is dropped and
                // every later field moves one place left.
                StringTokenizer st = new StringTokenizer(s,"\t\r\n");
                n = st.countTokens();
                // Lines with fewer than six tab-separated fields, the fewest a node or a link line
                // has, are skipped.
                if (n < 6) continue;
                try {
                    s = st.nextToken();
                    // Each end is found by joining two fields with a trailing underscore, e.g.
                    // fields A and B give key A_B_; with six fields the sixth is the link type.
                    if ("link".equals(s)) {
                        OnScreenObject o1 = (OnScreenObject)objects.get(st.nextToken()+'_'+st.nextToken()+'_');
                        // A link whose end is not yet in objects is skipped silently, so nodes
                        // must come before the links that name them in the file.
                        if (o1 == null) continue;
                        OnScreenObject o2 = (OnScreenObject)objects.get(st.nextToken()+'_'+st.nextToken()+'_');
                        if (o2 == null) continue;
                        String type = st.nextToken();
                        OnScreenObject linkObject = null;
                        // Eight or more fields add a label object for the link, put straight on
                        // this layer rather than in a column or in objects; field seven is its id
                        // and field eight is joined before it to find the node it stands for.
                        if (n >= 8) {
                        	String objectId = st.nextToken();
                        	OnScreenObject ooo = (OnScreenObject)objects.get(st.nextToken()+'_'+objectId+'_');
                        	linkObject = new OnScreenObject(applet.imageURL,objectId,type,null,null,(ooo==null?null:ooo.name));
                        	add(linkObject);
                        	if (ooo != null) {
                        		linkObject.realNodeId = ooo.realNodeId;
                            	// The extra link type joins TYPE_IS_A with the link type
                            	// capitalised, so type owns gives TYPE_IS_A followed by Owns;
                            	// tokens are never empty, so charAt(0) has a character.
                            	links.add(new Link(linkObject,ooo,Link.TYPE_IS_A+Character.toUpperCase(type.charAt(0))+type.substring(1),null,true));
                        	}
                        	linkObject.addMouseListener(this);
                        }
                        links.add(new Link(o1,o2,type,linkObject,true));
                    } else {
                        // The first field is used as the node type and the second as its id;
                        // fields three to five are passed to the constructor as they stand.
                        OnScreenObject ooo = new OnScreenObject(applet.imageURL,st.nextToken(),s,st.nextToken(),st.nextToken(),st.nextToken());
                        if (n >= 8) {
                            // With eight or more fields, fields six and seven form realNodeId in
                            // the same A_B_ key form used for lookups.
                            ooo.realNodeId = st.nextToken()+'_'+st.nextToken()+'_';
                        }
                        // A non-numeric index throws NumberFormatException, which the inner catch
                        // turns into skipping this line.
                        n = Integer.parseInt(st.nextToken());
                        if (n < 0 || n >= panels.length) continue;
                        panels[n].add(ooo);
                        // A repeated nodeId replaces the map entry, but the earlier object stays
                        // in its column.
                        objects.put(ooo.nodeId, ooo);
                        ooo.addMouseListener(this);
                        ooo.addMouseMotionListener(this);
                        ooo.setTransferHandler(transferHandler);
                    }
                } catch (NumberFormatException e) {
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an unreadable URL, stops reading and keeps whatever was
            // loaded before it.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try { br.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        
        // Runs even after a read failure, so every column is closed exactly once.
        for (int i = panels.length-1; i >= 0; i--) {
        	panels[i].close();
        }
    }
    
    
    /**
     * Create the vertical panels; one for every name in the
     * semicolon-separated panelNames list.
     */
    protected void createPanels(String panelNames)
    {
        // Name list separated by semicolons; consecutive or trailing semicolons make no empty
        // panel, and an empty list gives zero panels.
        StringTokenizer st = new StringTokenizer(panelNames,";");
        panels = new ObjectPanel[st.countTokens()];
        for (int i = 0; i < panels.length; i++) {
        	panels[i] = new ObjectPanel(st.nextToken());
            add(panels[i]);
            panels[i].addMouseListener(this);
        }
    }
    
    
    /**
     * Columns sit side by side: widths add up and height is the tallest, e.g. 100x300 and 120x250
     * give 220x300.
     */
    public Dimension getPreferredSize()
    {
        Dimension d = new Dimension(0,0);
        Dimension d2;
        for (int i = 0; i < panels.length; i++) {
            d2 = panels[i].getPreferredSize();
            d.width += d2.width;
            if (d2.height > d.height) {
                d.height = d2.height;
            }
        }
        return d;
    }
    
    
    /**
     * Synchronized so that the image, its size and its graphics are replaced together.
     */
    protected synchronized void createBufferImage()
    {
        bufferSize = getSize();
        bufferImage = new BufferedImage(bufferSize.width, bufferSize.height, BufferedImage.TYPE_INT_RGB);
        // The old graphics context is released before the new image's context replaces it.
        if (bg != null) bg.dispose();
        bg = bufferImage.createGraphics();
        bg.setRenderingHints(rh);
        // A new image starts black, so links must be drawn into it before it is shown.
        repaintNeeded = true;
    }
    
    
    /**
     * Used after the link list or link flags change, since a plain repaint would reuse the stale
     * buffer; it also refreshes the undo buttons.
     */
    void forceRepaint()
    {
        repaintNeeded = true;
        applet.enableButtons(isUndoPossible());
        repaint();
    }
    
    
    protected void paintComponent(Graphics g)
    {
        if (g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHints(rh);
        }
        super.paintComponent(g);
        // A resize makes the buffer the wrong size, so it is rebuilt and the links redrawn.
        if (!getSize().equals(bufferSize)) {
            createBufferImage();
        }
        if (repaintNeeded) {
            bg.setColor(Color.WHITE);
            bg.fillRect(0,0,getSize().width,getSize().height);
            for (int i = links.size()-1; i >= 0; i--) {
                ((Link)links.get(i)).draw(bg,this);
            }
            repaintNeeded = false;
        }
        g.drawImage(bufferImage, 0, 0, this);
        // Hover highlighting only draws on top of the buffer each paint, so entering and leaving
        // an object never needs a full redraw.
        if (currentObject != null) {
            for (int i = links.size()-1; i >= 0; i--) {
                Link l = (Link)links.get(i);
                if (l.visible && (l.o1 == currentObject || l.o2 == currentObject || l.linkObject == currentObject)) {
                    l.draw(g,this);
                }
            }
        }
    }


    /**
     * Only nodes from the data file have this motion listener; dragging one starts a move through
     * its transfer handler.
     */
    public void mouseDragged(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof OnScreenObject) {
            OnScreenObject ooo = (OnScreenObject)source;
            if (ooo.getTransferHandler() != null) {
                ooo.getTransferHandler().exportAsDrag(ooo,e,TransferHandler.MOVE);        
            }
        }
    }
    
    
    public void mouseMoved(MouseEvent e) { }

    
    public void mouseClicked(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof OnScreenObject) {
            OnScreenObject ooo = (OnScreenObject)source;
            // Ctrl toggles just this object and makes it the anchor if it is now selected.
            if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) { 
                ooo.setSelected(!ooo.selected);
                lastSelected = ooo.selected ? ooo : null;
                repaint();
            } else if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) { 
                // A range needs an anchor other than the clicked object in the same column;
                // otherwise shift acts like ctrl.
                if (lastSelected != null && lastSelected != ooo && lastSelected.getParent().equals(ooo.getParent())) {
                    Component[] c = ooo.getParent().getComponents();
                    boolean found = false;
                    // Walks the column's components from last to first, turning selection on from
                    // the first of the two ends met until the second. With components a, b, c, d,
                    // anchor b and click on d: d and c are selected, then b stops the loop.
                    for (int i = c.length-1; i >= 0; i--) {
                        if (c[i].equals(ooo) || c[i].equals(lastSelected)) {
                            if (found) break;
                            found = true;
                        }
                        if (found && c[i] instanceof OnScreenObject) {
                            ((OnScreenObject)c[i]).setSelected(true);
                        }
                    }
                    if (!ooo.selected) ooo.setSelected(true);
                } else {
                    ooo.setSelected(!ooo.selected);
                }
                lastSelected = ooo.selected ? ooo : null;
                repaint();
            } else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                applet.callInteraction("view", ooo.realNodeId, "router".equals(ooo.type) ? "view=routing" : null);
                lastSelected = null;
            }
            e.consume();
        } else if (source instanceof ObjectPanel || source.equals(this)) {
            deselectAll();
        }
    }
    
    
    public void mouseEntered(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof OnScreenObject) {
            currentObject = (OnScreenObject)source;
            currentObject.setHighlighted(true);
            repaint();
        }
    }
    
    
    public void mouseExited(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof OnScreenObject) {
            ((OnScreenObject)source).setHighlighted(false);
            currentObject = null;
            repaint();
        }
    }
    
    
    /**
     * Both press and release are checked because platforms differ in which of them is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e)
    {
        showPopup(e);
    }
    
    
    public void mouseReleased(MouseEvent e)
    {
        showPopup(e);
    }
    
    
    private void showPopup(MouseEvent e)
    {
        if (e.isPopupTrigger()) {
            // A new menu is built only when none is showing.
            if (popup == null || !popup.isShowing()) {
                Object source = e.getSource();
                if (source instanceof OnScreenObject) {
                    final OnScreenObject ooo = (OnScreenObject)source;
                    // Label objects are not in objects, so they get no menu.
                    if (!objects.containsValue(ooo)) return;
                    popup = new JPopupMenu();
                    popup.add(new AbstractAction("Hide "+ooo.typeTitle) {
                            public void actionPerformed(ActionEvent e)
                            {
                                ooo.setVisible(false);
                                visibilityTableModel.fireTableDataChanged();
                                applet.updatePanelBounds();
                            }
                        }
                    );
                    // The flags decide which show and hide entries appear, so the menu offers only
                    // changes that would have an effect.
                    LinkReport linkReport = reportLinks(ooo, null);
                    if (linkReport.hasVisibleLinks) {
                        popup.add(new AbstractAction("Hide All Links") {
                                public void actionPerformed(ActionEvent e)
                                {
                                    setLinkVisibility(ooo, null, false);
                                }
                            }
                        );
                    }
                    if (linkReport.hasHiddenLinks) {
                        popup.add(new AbstractAction("Show All Links") {
                                public void actionPerformed(ActionEvent e)
                                {
                                    setLinkVisibility(ooo, null, true);
                                }
                            }
                        );
                    }
                    if (linkReport.hasVisibleLinkedObjects) {
                        popup.add(new AbstractAction("Hide All Linked Objects") {
                                public void actionPerformed(ActionEvent e)
                                {
                                    setLinkedObjectVisibility(ooo, null, false);
                                }
                            }
                        );
                    }
                    if (linkReport.hasHiddenLinkedObjects) {
                        popup.add(new AbstractAction("Show All Linked Objects") {
                                public void actionPerformed(ActionEvent e)
                                {
                                    setLinkedObjectVisibility(ooo, null, true);
                                }
                            }
                        );
                    }
                    if (linkReport.hasVisibleLinkedObjects || linkReport.hasHiddenLinkedObjects) {
                        popup.add(new AbstractAction("Show Linked Objects Only") {
                                public void actionPerformed(ActionEvent e)
                                {
                                    setGlobalLinkedObjectVisibility(ooo, null, true);
                                }
                            }
                        );
                    }
                    // The object may add its own entries before the menu is shown at the click
                    // point.
                    ooo.updateMenu(popup, this);
                    ooo.add(popup);
                    popup.show(ooo, e.getX(), e.getY());
                    e.consume();
                }
            }
        }
    }

    
    final void setLinkVisibility(OnScreenObject o, String type, boolean show)
    {
        for (int i = links.size()-1; i >= 0; i--) {
            Link l = (Link)links.get(i);
            // A null type matches links of every type; only the two ends are compared, so a label
            // object matches none of its link.
            if ((l.o1 == o || l.o2 == o) && (type == null || type.equals(l.type))) {
                l.visible = show;
            }
        }
        forceRepaint();
    }
    
    
    /**
     * Hides or shows the far end of each matching link, leaving link flags alone, then refreshes
     * the table and the layout.
     */
    final void setLinkedObjectVisibility(OnScreenObject o, String type, boolean show)
    {
        for (int i = links.size()-1; i >= 0; i--) {
            Link l = (Link)links.get(i);
            if ((l.o1 == o || l.o2 == o) && (type == null || type.equals(l.type))) {
            	(l.o1 == o ? l.o2 : l.o1).setVisible(show);
            }
        }
        visibilityTableModel.fireTableDataChanged();
        applet.updatePanelBounds();
    }
    
    
    /**
     * Does a flood fill across links from o: each pass takes every remaining link that touches the
     * reached set, shows its far end (both ends when only its label object was reached) and the
     * link, and marks it used; passes repeat until one adds nothing. The type argument is not used.
     */
    final void setGlobalLinkedObjectVisibility(OnScreenObject o, String type, boolean show)
    {
        // Copied to an array so used links can be marked by setting their slot to null without
        // changing the list.
        Link[] linkArray = new Link[links.size()];
        links.toArray(linkArray);
        
        int n = 0;
        int i;
        int l = linkArray.length;
        HashSet linkedObjects = new HashSet();
        linkedObjects.add(o);
        
        // Each pass nulls every link it uses, so the loop ends once a pass finds none. With links
        // A-B, B-C and D-E from A, the first pass reaches B, the second C, and the third adds
        // nothing.
        do {
            n = 0;
            for (i = l-1; i >= 0; i--) {
                if (linkArray[i] == null) continue;
                OnScreenObject otherObject = null;
                if (linkedObjects.contains(linkArray[i].o1)) {
                    otherObject = linkArray[i].o2;
                } else if (linkedObjects.contains(linkArray[i].o2) || linkedObjects.contains(linkArray[i].linkObject)) {
                    otherObject = linkArray[i].o1;
                    // Reached through its label object alone, the link shows its second end too.
                    if (linkedObjects.add(linkArray[i].o2)) linkArray[i].o2.setVisible(true);
                } else {
                    continue;
                }
                // Reached ends and label objects join the set so later passes can spread from
                // them.
                linkedObjects.add(otherObject);
                if (!otherObject.isVisible()) otherObject.setVisible(true);
                if (!linkArray[i].visible) linkArray[i].visible = true;
                if (linkArray[i].linkObject != null) linkedObjects.add(linkArray[i].linkObject);
                linkArray[i] = null;
                n++;
            }
        } while (n > 0);
        
        // Links never reached have neither end in the set, so both ends are hidden.
        for (i = l-1; i >= 0; i--) {
            if (linkArray[i] == null) continue;
            if (linkArray[i].o1.isVisible()) linkArray[i].o1.setVisible(false);
            if (linkArray[i].o2.isVisible()) linkArray[i].o2.setVisible(false);
        }

        // Then every node in objects outside the set is hidden too, including nodes with no links
        // at all.
        for (Iterator it = objects.values().iterator(); it.hasNext(); ) {
            OnScreenObject object = (OnScreenObject)it.next();
            if (!linkedObjects.contains(object) && object.isVisible()) {
                object.setVisible(false);
            }
        }
        
        visibilityTableModel.fireTableDataChanged();
        applet.updatePanelBounds();
    }
    
    
    /**
     * Only objects in the map are cleared; lastSelected keeps its value.
     */
    void deselectAll()
    {
        for (Iterator i = objects.values().iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof OnScreenObject) {
                ((OnScreenObject)o).setSelected(false);
            }
        }
        repaint();
    }
    
    
    /**
     * Summary of one object's links, filled by reportLinks to choose popup entries.
     */
    private class LinkReport
    {
        boolean hasHiddenLinks = false;
        boolean hasVisibleLinks = false;
        boolean hasHiddenLinkedObjects = false;
        boolean hasVisibleLinkedObjects = false;
    }
    

    /**
     * A null linkType counts links of every type; each flag turns true at the first matching link
     * and never goes back.
     */
    private LinkReport reportLinks(OnScreenObject o, String linkType)
    {
        LinkReport report = new LinkReport();
        for (int i = links.size()-1; i >= 0; i--) {
            Link l = (Link)links.get(i);
            if (linkType != null && !linkType.equals(l.type)) continue;
            boolean equals1 = l.o1 == o;
            if (equals1 || l.o2 == o) {
                if (l.visible) {
                    report.hasVisibleLinks |= true;
                } else {
                    report.hasHiddenLinks |= true;
                }
                OnScreenObject object = equals1 ? l.o2 : l.o1;
                if (object.isVisible()) {
                    report.hasVisibleLinkedObjects |= true;
                } else {
                    report.hasHiddenLinkedObjects |= true;
                }
            }
        }
        return report;
    }


    /**
     * Undo is offered only while the last link in the list has the new-link type.
     */
    boolean isUndoPossible()
    {
        if (links.size() > 0 && Link.TYPE_NEW_LINK.equals(((Link)links.get(links.size()-1)).type)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Removes one link per call; repeated calls go on only while the link now last also has the
     * new-link type.
     */
    void undo()
    {
        if (isUndoPossible()) {
            links.remove(links.size()-1);
            forceRepaint();
        }
    }
    
}
