/*
 * Starts a separate JVM that runs the server script on a free port, then opens a fresh applet
 * before each test with that server as its code base. The tests drive context menus, drags and the
 * Apply Changes dialog, and check the request texts the server sends back. The process and its
 * base URL are static, shared by every test and stopped once after the last.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 and 10, against the stand-in server from stubs/ and its sample data.
 */
public class ServerJobsTest extends AppletTest {

	private static Process server = null;
	private static URL base = null;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed so the child process can
		// bind that same port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// The same JDK's launcher runs the server straight from its source file, and merged error
		// output lets the loop below read everything through one stream.
		server = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
			"stubs/DatacenterServer.java", String.valueOf(port) }).redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String s = null;

		// Skips lines until the server reports that it is listening, so no test sends a request
		// before it can be answered.
		while ((s = br.readLine()) != null && s.indexOf("listening") < 0)
			;

		// A null line means the output ended, so the process stopped before it began listening.
		assertNotNull("the stand-in server did not start", s);
		base = new URL("http://localhost:" + port + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void open() throws Exception {
		// These four panel names are the ones the server's own launch file passes, so the sample
		// data lands in its intended columns.
		start(base, "datacenter.txt", "Devices;Ports;Vlans;Network");
	}

	/**
	 * Opens the node's context menu, chooses the item, waits for the dialog and returns its
	 * message parts.
	 */
	private Object[] operation(String nodeId, String item) throws Exception {
		choose(menu(o(nodeId)), item);
		return messages(dialog());
	}

	@Test
	public void deviceOperationsShowTheAnswerAndItsNote() throws Exception {
		Object[] m = operation("switchPort_6_", "Turn Port On");
		// Request numbers grow across tests, hence the \d+; the parameters print in key order
		// because the server keeps them in a sorted map.
		assertTrue(((String)m[0]).matches("Request #\\d+: Switch.Turn Port ON on node switchPort_6_\nParameters: \\{param2=2, param3=15\\}\n"));
		// The third part is the note's check box; the next step unticks it so the note is shown
		// again on the following operation.
		assertEquals(3, m.length);
		((JCheckBox)m[2]).setSelected(false);
		answer(showing(), JOptionPane.OK_OPTION);

		m = operation("switchPort_5_", "Turn Port Off");
		// The reply starts with "Request #", so a match always lies past index 0.
		assertTrue(((String)m[0]).indexOf("Switch.Turn Port OFF on node switchPort_5_\nParameters: {param2=2, param3=14}") > 0);
		assertEquals(3, m.length);
		answer(showing(), JOptionPane.OK_OPTION);

		// The note, left ticked, shows no more.
		m = operation("server_7_", "Hardware Reboot");
		assertTrue(((String)m[0]).indexOf("Device.Hardware Reboot on node server_7_") > 0);
		assertEquals(1, m.length);
		answer(showing(), JOptionPane.OK_OPTION);

		// A node that acts for another sends the other's id.
		m = operation("loadBalancer_3_", "Initialize Device");
		assertTrue(((String)m[0]).indexOf("Device.Initialize Device on node loadBalancer_2_") > 0);
		answer(showing(), JOptionPane.OK_OPTION);
	}

	@Test
	public void applySendsTheSelectedLinksOnly() throws Exception {
		drag(o("server_7_"), o("vlan_9_"));
		drag(o("server_8_"), o("vlan_10_"));
		// The newest link is last in the list, so link(0) is the drag onto vlan_10_.
		Link older = link(1), newer = link(0);
		later(new Runnable() { public void run() { applet.applyButton.doClick(); } });
		JOptionPane p = dialog();
		// The second message part is a scroll pane around the list of new links.
		final JList list = (JList)((JScrollPane)messages(p)[1]).getViewport().getView();
		// The list puts the newest link first, and every entry starts selected.
		assertSame(newer, list.getModel().getElementAt(0));
		assertTrue(list.isSelectedIndex(0) && list.isSelectedIndex(1));
		// Index 1 holds the older link, which is deselected so that only the newer one is sent.
		onScreen(new Runnable() { public void run() { list.removeSelectionInterval(1, 1); } });
		answer(p, JOptionPane.OK_OPTION);

		p = dialog();
		// The reply holds a single numbered line, so the batch carried one link.
		assertTrue(((String)messages(p)[0]).matches("Request #\\d+: link from server_8_ to vlan_10_\n"));
		answer(p, JOptionPane.OK_OPTION);
		// The sent link becomes applied, the unsent one is dropped, and with no new links left
		// Apply Changes turns off.
		assertEquals(Link.TYPE_APPLIED_LINK, newer.type);
		assertFalse(layer.links.contains(older));
		assertFalse(applet.applyButton.isEnabled());
	}

	@Test
	public void closingApplyChangesSendsNothing() throws Exception {
		drag(o("server_7_"), o("vlan_9_"));
		later(new Runnable() { public void run() { applet.applyButton.doClick(); } });
		// Closing the window sends nothing and leaves the link new, with Apply Changes still on.
		close(dialog());
		assertNull(showing());
		assertEquals(Link.TYPE_NEW_LINK, link(0).type);
		assertTrue(applet.applyButton.isEnabled());
	}
}
