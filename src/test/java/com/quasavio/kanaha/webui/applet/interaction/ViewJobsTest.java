/*
 * Opens the applet on the classpath folder holding data.txt, with two panels and no server behind
 * the code base, and checks what a user sees and does locally: loading, hovering, page links,
 * selection, menus, the column table, drags, undo and failed requests. Each test starts from a
 * freshly loaded applet, so counts such as the three loaded links hold at the start of each.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1 to 5 and 7 to 9, with the test data folder as the code base: two columns, bad lines among
 * the good ones, and no server behind it.
 */
public class ViewJobsTest extends AppletTest {

	@Before
	public void open() throws Exception {
		// Resolving "." against the data file's URL gives the folder that contains it, used as
		// code base.
		start(new URL(getClass().getResource("/data.txt"), "."), "data.txt", "Left;Right");
	}

	@Test
	public void opensTheViewAndSkipsBadLines() throws Exception {
		// The table's columns follow the order of the panel names given to the applet.
		assertEquals("Right", applet.tableControl.getColumnName(1));
		assertEquals(new HashSet(Arrays.asList(new String[] { "server_1_", "switchPort_2_", "router_3_", "vlan_4_", "server_7_", "server_8_" })),
			layer.objects.keySet());
		// Six objects come from the good lines; server_8_ lies in the second panel.
		assertSame(layer.panels[1], o("server_8_").getParent());
		assertEquals("Server(1): Running", o("server_1_").getToolTipText());
		// server_7_ acts for server_1_, which decides the page its click opens.
		assertEquals("server_1_", o("server_7_").realNodeId);

		// The connectedToPort link, the label's isARouter link to the router, and the labelled link.
		assertEquals(3, layer.links.size());
		// Loaded links are appended in file order, so the labelled link is newest and its
		// isARouter link comes just before it.
		Link labelled = link(0);
		assertEquals("router", labelled.type);
		assertEquals("router_3_", labelled.linkObject.realNodeId);
		assertEquals("isARouter", link(1).type);
		assertSame(labelled.linkObject, link(1).o1);
		assertSame(o("router_3_"), link(1).o2);
		// Links read from the data are not changes, so neither button starts enabled.
		assertFalse(applet.applyButton.isEnabled() || applet.undoButton.isEnabled());

		// Drawing puts the label object between the two columns that its link joins.
		onScreen(new Runnable() {
			public void run() {
				// Painting into an off-screen image is enough to place the label object between
				// the columns.
				layer.paint(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		});
		// The label's centre is tested against the right edge of the left end and the left edge of
		// the right end, both in layer coordinates.
		int x = labelled.linkObject.getX() + labelled.linkObject.getWidth() / 2;
		assertTrue(labelled.linkObject.isVisible());
		OnScreenObject left = o("switchPort_2_"), right = o("vlan_4_");
		// Panel x plus object x converts each end's position into the layer's coordinates.
		assertTrue(x > layer.panels[0].getX() + left.getX() + left.getWidth() && x < layer.panels[1].getX() + right.getX());
	}

	@Test
	public void hoverHighlights() throws Exception {
		// Entering sets the highlight and exiting clears it.
		mouse(o("vlan_4_"), MouseEvent.MOUSE_ENTERED, 0, false);
		assertTrue(o("vlan_4_").highlighted);
		mouse(o("vlan_4_"), MouseEvent.MOUSE_EXITED, 0, false);
		assertFalse(o("vlan_4_").highlighted);
	}

	@Test
	public void clickOpensTheObjectsPage() throws Exception {
		// The pages use the real node id, so server_7_ opens server_1_'s page, and the router's
		// page adds view=routing.
		click(o("server_7_"), 0);
		click(o("router_3_"), 0);
		assertEquals(Arrays.asList(new String[] { codeBase + "interaction?actionId=view&nodeId=server_1_",
			codeBase + "interaction?actionId=view&nodeId=router_3_&view=routing" }), shown);
	}

	@Test
	public void selects() throws Exception {
		// Ctrl-click selects one object; a shift-click in the same column then selects the run up
		// to it, taking switchPort_2_ as well.
		click(o("server_1_"), InputEvent.CTRL_MASK);
		click(o("server_7_"), InputEvent.SHIFT_MASK);
		assertTrue(o("server_1_").selected && o("switchPort_2_").selected && o("server_7_").selected);

		// Ctrl-click on a selected object deselects it.
		click(o("switchPort_2_"), InputEvent.CTRL_MASK);
		assertFalse(o("switchPort_2_").selected);

		// With the last selected object in another column a shift-click selects only the object.
		click(o("router_3_"), InputEvent.CTRL_MASK);
		// router_3_ was the last object selected and lies in the right column.
		click(o("server_1_"), InputEvent.SHIFT_MASK);
		assertFalse(o("server_1_").selected || o("switchPort_2_").selected);

		// A click on empty panel space clears the selection, and none of these clicks opened a
		// page.
		click(layer.panels[0], 0);
		assertFalse(o("router_3_").selected || o("server_7_").selected);
		assertEquals(0, shown.size());
	}

	@Test
	public void menuHidesAndShowsLinksAndObjects() throws Exception {
		// The menu lists hide actions for the object and its links, then the object's device
		// operation.
		JPopupMenu menu = menu(o("server_1_"));
		assertEquals(Arrays.asList(new String[] { "Hide Server", "Hide All Links", "Hide All Linked Objects",
			"Show Linked Objects Only", "Hardware Reboot" }), texts(menu));

		choose(menu, "Hide All Links");
		// link(2) is the oldest loaded link, which ends at server_1_; once hidden, the menu offers
		// Show All Links.
		assertFalse(link(2).visible);
		choose(menu(o("server_1_")), "Show All Links");
		assertTrue(link(2).visible);

		choose(menu(o("server_1_")), "Hide All Linked Objects");
		// router_3_ is linked to server_1_, so it hides, and the menu swaps in the Show item.
		assertFalse(o("router_3_").isVisible());
		assertTrue(texts(menu(o("server_1_"))).contains("Show All Linked Objects"));

		// Reached across links and the label object: the router shows again, the rest hides.
		choose(menu(o("vlan_4_")), "Show Linked Objects Only");
		assertTrue(o("router_3_").isVisible() && o("server_1_").isVisible() && o("switchPort_2_").isVisible());
		assertFalse(o("server_7_").isVisible() || o("server_8_").isVisible());

		// From the label object alone, both ends of its link show.
		choose(menu(o("router_3_")), "Show Linked Objects Only");
		assertTrue(o("vlan_4_").isVisible() && o("switchPort_2_").isVisible());

		choose(menu(o("vlan_4_")), "Hide Vlan");
		assertFalse(o("vlan_4_").isVisible());
	}

	@Test
	public void showAllPerColumn() throws Exception {
		final JTable table = applet.tableControl;
		// Row 0 holds each column's show-all box; clearing column 0 hides every object in the left
		// panel.
		onScreen(new Runnable() { public void run() { table.setValueAt(Boolean.FALSE, 0, 0); } });
		assertFalse(o("server_1_").isVisible() || o("switchPort_2_").isVisible() || o("server_7_").isVisible());
		assertEquals(Boolean.FALSE, table.getValueAt(0, 0));
		// The right column's box stays ticked.
		assertEquals(Boolean.TRUE, table.getValueAt(0, 1));

		onScreen(new Runnable() { public void run() { table.setValueAt(Boolean.TRUE, 0, 0); } });
		assertTrue(o("server_1_").isVisible() && o("server_7_").isVisible());

		choose(menu(o("router_3_")), "Hide Router");
		// Hiding one object in the right column clears that column's box.
		assertEquals(Boolean.FALSE, table.getValueAt(0, 1));

		// A header column dragged to the right takes its panel with it.
		onScreen(new Runnable() { public void run() { table.getColumnModel().moveColumn(0, 1); } });
		assertTrue(layer.panels[0].getX() > layer.panels[1].getX());

		// Stopped and started again, the table acts on the new layer.
		onScreen(new Runnable() { public void run() { applet.stop(); applet.start(); } });
		// start() built a new layer, so the test refetches it while keeping the same table.
		layer = applet.presentationLayer;
		onScreen(new Runnable() { public void run() { table.setValueAt(Boolean.FALSE, 0, 0); } });
		assertFalse(o("server_1_").isVisible());
	}

	@Test
	public void dragDrawsNewLink() throws Exception {
		drag(o("server_1_"), o("vlan_4_"));
		// One new link joins the three loaded ones and enables both buttons.
		assertEquals(4, layer.links.size());
		assertSame(o("server_1_"), link(0).o1);
		assertSame(o("vlan_4_"), link(0).o2);
		assertEquals(Link.TYPE_NEW_LINK, link(0).type);
		assertTrue(applet.applyButton.isEnabled() && applet.undoButton.isEnabled());

		// Dropping an object on itself adds nothing.
		drag(o("vlan_4_"), o("vlan_4_"));
		assertEquals(4, layer.links.size());
	}

	@Test
	public void dragCarriesTheSelectionOnlyFromASelectedObject() throws Exception {
		click(o("server_1_"), InputEvent.CTRL_MASK);
		click(o("switchPort_2_"), InputEvent.CTRL_MASK);
		click(o("router_3_"), InputEvent.CTRL_MASK);
		// The dragged object is selected, so the selection travels: switchPort_2_ first, then
		// server_1_, while router_3_ is skipped as the drop target, giving 3 + 2 = 5 links.
		drag(o("switchPort_2_"), o("router_3_"));
		assertEquals(5, layer.links.size());
		assertSame(o("switchPort_2_"), link(1).o1);
		assertSame(o("server_1_"), link(0).o1);
		assertSame(o("router_3_"), link(0).o2);

		// server_7_ is not selected, so it carries only itself.
		drag(o("server_7_"), o("vlan_4_"));
		assertEquals(6, layer.links.size());
		assertSame(o("server_7_"), link(0).o1);
	}

	@Test
	public void undoRemovesTheNewestNewLink() throws Exception {
		drag(o("server_1_"), o("vlan_4_"));
		drag(o("server_7_"), o("router_3_"));
		// Undo removes the newest new link and stays enabled while one remains.
		applet.undoButton.doClick();
		assertEquals(4, layer.links.size());
		assertSame(o("server_1_"), link(0).o1);
		assertTrue(applet.undoButton.isEnabled());

		applet.undoButton.doClick();
		assertEquals(3, layer.links.size());
		// With no new links left, both buttons turn off.
		assertFalse(applet.applyButton.isEnabled() || applet.undoButton.isEnabled());
		// Undo with no new links leaves the loaded links alone.
		layer.undo();
		assertEquals(3, layer.links.size());
	}

	@Test
	public void failedRequestShowsTheErrorAndChangesNothing() throws Exception {
		// No server answers behind this code base, so the operation ends in an error dialog.
		choose(menu(o("server_1_")), "Hardware Reboot");
		JOptionPane p = dialog();
		assertEquals(JOptionPane.ERROR_MESSAGE, p.getMessageType());
		answer(p, JOptionPane.OK_OPTION);

		drag(o("server_1_"), o("vlan_4_"));
		later(new Runnable() { public void run() { applet.applyButton.doClick(); } });
		// The first dialog confirms the links to send; the failure shows next and leaves the link
		// new.
		answer(dialog(), JOptionPane.OK_OPTION);
		p = dialog();
		assertEquals(JOptionPane.ERROR_MESSAGE, p.getMessageType());
		answer(p, JOptionPane.OK_OPTION);
		assertNull(showing());
		assertEquals(Link.TYPE_NEW_LINK, link(0).type);
	}
}
