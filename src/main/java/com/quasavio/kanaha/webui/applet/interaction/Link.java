/*
 * Holds a typed link between two OnScreenObjects and paints it onto the parent's Graphics. The
 * link type picks the colour, and highlight and isA status pick the stroke. Ends in different
 * columns are joined by a straight line; ends in the same column are joined by a half-ellipse that
 * bulges to the left. An optional linkObject label is moved to the middle of the link. When either
 * end is hidden, no link is drawn and the label is hidden too. toString gives the text for each
 * entry of the Apply Changes list.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.HashMap;

class Link {

    public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n" +
		"5724-F75\n" +
		"(C) Copyright IBM Corp.  2003\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights -Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp." ;

	/**
	 * draw checks for isA by prefix, so "isARouter" also starts with TYPE_IS_A and is drawn dotted
	 * as well.
	 */
	static final String TYPE_IS_A = "isA";
	static final String TYPE_SWITCH_VLAN = "switchVlan";
	static final String TYPE_BELONGS_TO_VLAN = "belongsToVlan";
	static final String TYPE_ROUTER = "router";
	static final String TYPE_IS_A_ROUTER = "isARouter";
	static final String TYPE_CONNECTED_TO_PORT = "connectedToPort";
	static final String TYPE_NEW_LINK = "newLink";
	static final String TYPE_APPLIED_LINK = "appliedLink";

	/**
	 * TYPE_IS_A has no colour here, so such links keep whatever colour g already had.
	 */
	private static HashMap colors = new HashMap();

    static {
		colors.put(TYPE_SWITCH_VLAN, new Color(0x808080));
		colors.put(TYPE_BELONGS_TO_VLAN, new Color(0x80a080));
		colors.put(TYPE_ROUTER, new Color(0x808cc0));
		colors.put(TYPE_IS_A_ROUTER, new Color(0x808cc0));
		colors.put(TYPE_CONNECTED_TO_PORT, new Color(0xa08040));
		colors.put(TYPE_NEW_LINK, Color.red);
		colors.put(TYPE_APPLIED_LINK, new Color(0x600000));
    }

    /**
     * GAP is the space in pixels between an object's edge and the line; ARC is the smallest width
     * of a same-column arc.
     */
    protected static final int GAP = 3;
    protected static final int ARC = 10;

    OnScreenObject o1 = null;
    OnScreenObject o2 = null;
    String type = null;
    /**
     * When false, the link is drawn in PresentationLayer.INVISIBLE_COLOR with the default stroke
     * and its label is hidden.
     */
    boolean visible = false;
	OnScreenObject linkObject = null;

    Link(OnScreenObject o1, OnScreenObject o2, String type, OnScreenObject linkObject, boolean visible) {
        this.o1 = o1;
        this.o2 = o2;
        this.type = type;
        this.visible = visible;
        this.linkObject = linkObject;
    }

    /**
     * Adds the offset of each ancestor below parent to c's bounds, which gives c's position in
     * parent's coordinates; if parent is not an ancestor, it adds offsets all the way to the root.
     */
    protected static Rectangle getRelativeBounds(Component c, Component parent) {

        Rectangle r = c.getBounds();

        while ((c = c.getParent()) != null && !c.equals(parent)) {
            Rectangle r2 = c.getBounds();
            r.x += r2.x;
            r.y += r2.y;
        }

        return r;
    }

    void draw(Graphics g, Component parent) {

        if (!o1.isVisible() || !o2.isVisible()) {
			if (linkObject != null && linkObject.isVisible())
				linkObject.setVisible(false);

            return;
        }

        Rectangle r1 = getRelativeBounds(o1, parent);
        Rectangle r2 = getRelativeBounds(o2, parent);

		boolean isGraphics2D = g instanceof Graphics2D;
		Stroke oldStroke = null;

	    // The stroke is 2 wide when highlighted and 1 wide otherwise, dashed {1,3} for isA types,
	    // and the old stroke is put back at the end.
	    if (isGraphics2D && visible) {
			boolean highlighted = o1.highlighted || o2.highlighted ||
				                  (linkObject != null && linkObject.highlighted);
			boolean isALink = type.startsWith(TYPE_IS_A);

			if (highlighted || isALink) {
				oldStroke = ((Graphics2D)g).getStroke();
	        ((Graphics2D)g).setStroke(new BasicStroke(highlighted ? 2.0F : 1.0F, BasicStroke.CAP_ROUND,
		    		                                             BasicStroke.JOIN_ROUND, 1.0F,
					                                             isALink ? new float[] {1, 3} : null , 0));
	        }
		}

        Color c = visible ? (Color)colors.get(type) : PresentationLayer.INVISIBLE_COLOR;

        if (c != null)
            g.setColor(c);

        // Two ends count as being in the same column only when their x positions are exactly
        // equal.
        boolean sameColumn = r1.x == r2.x;
        int arc = 0;

        if (sameColumn) {
            // The points are in the same column

            if (r1.y > r2.y) {
                Rectangle r = r1;
                r1 = r2;
                r2 = r;
            }

            // The arc width grows with the square root of the vertical distance: tops 100 apart
            // give 10 + 4*10 = 50. Sweeping 180 degrees from 90 draws the left half, so both ends
            // meet at x = r1.x - GAP.
            arc = ARC + (int)(4 * Math.sqrt(r2.y - r1.y));
            g.drawArc(r1.x - GAP - arc / 2, r1.y + r1.height / 2, arc, r2.y - r1.y, 90, 180);
        } else {
            // The points are in the different columns

            if (r1.x > r2.x) {
                Rectangle r = r1;
                r1 = r2;
                r2 = r;
            }

            // Joins the right edge of the left object to the left edge of the right object, at
            // each object's vertical centre.
            g.drawLine(r1.x + r1.width + GAP, r1.y + r1.height / 2, r2.x - GAP, r2.y + r2.height / 2);
        }

        if (linkObject != null) {
            Rectangle r = new Rectangle(linkObject.getPreferredSize());

            // The label is centred on the arc's leftmost point, or on the middle of the gap
            // between the columns, and placed halfway between the two tops.
            r.x = (sameColumn ? r1.x - GAP - arc / 2 : r2.x - (r2.x - r1.x - r1.width) / 2) - r.width / 2;
            r.y = r1.y + (r2.y - r1.y) / 2;

            // setBounds is called only when the position has changed.
            if (linkObject.getX() != r.x || linkObject.getY() != r.y)
				linkObject.setBounds(r);

            if (linkObject.isVisible() != visible)
                linkObject.setVisible(visible);
        }

		if (isGraphics2D && oldStroke != null)
	        ((Graphics2D)g).setStroke(oldStroke);
    }

	public String toString() {
		return o1.typeTitle + " " + o1.name + " to " + o2.typeTitle + " " + o2.name;
	}
}
