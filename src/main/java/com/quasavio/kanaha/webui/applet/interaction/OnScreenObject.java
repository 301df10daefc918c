/*
 * A Swing label stands for one device or switch port on screen, showing its name, an icon chosen
 * by type and status, and a tooltip. The constructor builds a node id from the type and id, and
 * the popup actions send that id to the applet's callInteraction. Highlighting changes only the
 * text color, while selection toggles opacity so the translucent background shows. updateMenu adds
 * actions picked by type from a shared static table, and hiding the label clears its selection.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class OnScreenObject extends JLabel {
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5724-F75\n" + "(C) Copyright Example Vendor  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

	private static final Color NORMAL_TEXT = Color.black;

	private static final Color HIGHLIGHTED_TEXT = new Color(0x200080);

	/**
	 * An alpha of 0xC0 out of 255 makes the fill partly transparent, and it is painted only while
	 * the label is opaque, that is, while it is selected.
	 */
	private static final Color BACKGROUND = new Color(0xC0808CD0, true);

	private static final String TYPE_LOAD_BALANCER = "loadBalancer"; //$NON-NLS-1$

	private static final String TYPE_SERVER = "server"; //$NON-NLS-1$

	private static final String TYPE_SWITCH = "switch"; //$NON-NLS-1$

	private static final String TYPE_SWITCH_PORT = "switchPort"; //$NON-NLS-1$

	private static final String STATUS_OFF = "off"; //$NON-NLS-1$

	private static final int ACTION_HARDWARE_REBOOT = 0;

	private static final int ACTION_DEVICE_INITIALIZE = 1;

	private static final int ACTION_PORT_TOGGLE = 2;

	/**
	 * Maps a type string to the action codes its popup offers; a type with no entry, such as
	 * switch, gets neither actions nor a separator.
	 */
	private static HashMap availableActions;

	static {
		availableActions = new HashMap();
		availableActions.put(TYPE_LOAD_BALANCER, new int[] {
			ACTION_DEVICE_INITIALIZE
		});
		availableActions.put(TYPE_SERVER, new int[] {
			ACTION_HARDWARE_REBOOT
		});
		availableActions.put(TYPE_SWITCH_PORT, new int[] {
			ACTION_PORT_TOGGLE
		});
	}

	String id = null;

	String type = null;

	String typeTitle = null;

	String name = null;

	String status = null;

	String statusText = null;

	String nodeId = null;

	String realNodeId = null;

	boolean highlighted = false;

	boolean selected = false;

	OnScreenObject(URL baseURL, String id, String type, String name, String status, String statusText) {
		super(name);
		this.id = id;
		this.name = name;
		this.type = type;
		this.status = status;
		this.statusText = statusText;
		// For example, type "server" and id "7" give "server_7_", and both fields start out equal.
		this.realNodeId = this.nodeId = type + '_' + id + '_';
		// Upper-cases the first letter, so "switchPort" becomes "SwitchPort"; an empty type string
		// would throw here.
		this.typeTitle = Character.toUpperCase(type.charAt(0)) + type.substring(1);
		StringBuffer sb = new StringBuffer().append(typeTitle).append('(').append(id).append(')');
		if (statusText != null) {
			sb.append(": ").append(statusText); //$NON-NLS-1$
		}
		setToolTipText(sb.toString());
		setForeground(NORMAL_TEXT);
		setBackground(BACKGROUND);
		try {
            // The icon file is resolved against baseURL, for example "switchPort_off.gif", or
            // "server.gif" when the status is null.
            setIcon(new ImageIcon(new URL(baseURL,
						type + (status == null ? "" : "_" + status) + ".gif"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		setForeground(highlighted ? HIGHLIGHTED_TEXT : NORMAL_TEXT);
	}

	void setSelected(boolean selected) {
		// Skips the setOpaque call when the state is unchanged.
		if (selected != this.selected) {
			this.selected = selected;
			setOpaque(selected);
		}
	}

	void updateMenu(JPopupMenu menu, final PresentationLayer presentationLayer) {
		// Hardware Reboot/Initialize Device/Turn Port On.../Turn Port Off...

		int[] actions = (int[]) availableActions.get(this.type);
        if (actions != null) {
		menu.addSeparator();
        for (int i = 0; i < actions.length; i++)
			switch (actions[i]) {
			case ACTION_HARDWARE_REBOOT:
				menu.add(new AbstractAction("Hardware Reboot") { //$NON-NLS-1$
					public void actionPerformed(ActionEvent e) {
						presentationLayer.applet.callInteraction("interaction", realNodeId, "logicalOperation=Device.Hardware%20Reboot"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
				break;
			case ACTION_DEVICE_INITIALIZE:
				menu.add(new AbstractAction("Initialize Device") { //$NON-NLS-1$
					public void actionPerformed(ActionEvent e) {
						presentationLayer.applet.callInteraction("interaction", realNodeId, "logicalOperation=Device.Initialize%20Device"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
				break;
			case ACTION_PORT_TOGGLE:
				// The status is captured when the menu is built, so both the item label and the
				// operation it sends follow the status at that moment, not at click time.
				final boolean off = STATUS_OFF.equals(this.status);
				menu.add(new AbstractAction("Turn Port O" + (off ? "n" : "ff"))   //$NON-NLS-1$ //$NON-NLS-2$
				{
					public void actionPerformed(ActionEvent e) {
						String moduleName = "", portNumber = name; //$NON-NLS-1$
						// The name is split at its first slash, so "3/12" gives module "3" and
						// port "12"; without a slash the module is empty and the whole name
						// becomes the port.
						int index = name.indexOf('/');
						if (index >= 0) {
							moduleName = name.substring(0, index);
							portNumber = name.substring(index + 1);
						}
						// A status of "off" sends Turn Port ON; any other status, including null,
						// sends Turn Port OFF.
						presentationLayer.applet.callInteraction("interaction", realNodeId, "logicalOperation=Switch.Turn%20Port%20O" + (off ? "N" : "FF") + "&param2=" + moduleName + "&param3=" + portNumber);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$  
					}
				});
				break;
			}
        }
		if (TYPE_LOAD_BALANCER.equals(this.type) || TYPE_SERVER.equals(this.type) || TYPE_SWITCH.equals(this.type)) {

		}
	}

    public void setVisible(boolean aFlag) {
		// Selection is cleared before hiding so the label does not stay opaque and selected when
		// it is shown again.
		if (!aFlag)
			setSelected(false);
		super.setVisible(aFlag);
	}
}
