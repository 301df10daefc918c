/*
 * A vertical Box of OnScreenObjects, with glue added by the constructor above them and glue added
 * by close below them, so that the contents sit in the vertical middle. The panel can report
 * whether all its OnScreenObjects are visible and can show or hide all of them at once.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

class ObjectPanel extends Box {

    public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n" +
		"5724-F75\n" +
		"(C) Copyright IBM Corp.  2003\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights -Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp." ;

	ObjectPanel(String title) {
		super(BoxLayout.Y_AXIS);
		setOpaque(false);
		setToolTipText(title);
		open();
	}

	void open() {
		add(Box.createVerticalGlue());
	}

	/**
	 * Must be called after the last object is added, so that the glue ends up below the objects.
	 */
	void close() {
		add(Box.createVerticalGlue());
	}

    /**
     * Components other than OnScreenObjects, such as the glue, are skipped; a panel with no
     * objects counts as all visible.
     */
    boolean areAllObjectsVisible() {

        Component[] c = getComponents();

        for (int i = c.length - 1; i >= 0; i--) {
            if (c[i] instanceof OnScreenObject && !((OnScreenObject)c[i]).isVisible())
            	return false;
        }

    	return true;
    }

	void setGlobalObjectVisibility(boolean b) {

        Component[] c = getComponents();

        for (int i = c.length - 1; i >= 0; i--) {
            if (c[i] instanceof OnScreenObject)
            	((OnScreenObject)c[i]).setVisible(b);
        }
    }
}
