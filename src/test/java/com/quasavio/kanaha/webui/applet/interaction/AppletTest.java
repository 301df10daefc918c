package com.quasavio.kanaha.webui.applet.interaction;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Runs the applet as its host does, with init() and start() in a frame on the screen, and acts on
 * it as a person would: mouse events, context menus, drag and drop, and answers to its dialogs.
 */
public abstract class AppletTest {

	protected InteractionApplet applet = null;
	protected PresentationLayer layer = null;
	protected URL codeBase = null;

	/**
	 * The URLs that the applet asked the host to show.
	 */
	protected ArrayList shown = new ArrayList();

	protected void start(URL codeBase, String data, String panels) throws Exception {
		this.codeBase = codeBase;
		final HashMap params = new HashMap();
		params.put(InteractionApplet.PARAM_DATA, data);
		params.put(InteractionApplet.PARAM_IMAGES, "images/");
		params.put(InteractionApplet.PARAM_INTERACTION, "interaction");
		params.put(InteractionApplet.PARAM_PANELS, panels);

		// One object stands for the host: its stub and its context.
		final Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { AppletStub.class, AppletContext.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					// Both bases are the given URL, so the relative data and image paths resolve
					// against it.
					if (m.getName().equals("getCodeBase") || m.getName().equals("getDocumentBase"))
						return AppletTest.this.codeBase;
					if (m.getName().equals("getParameter"))
						return params.get(args[0]);
					if (m.getName().equals("getAppletContext"))
						return proxy;
					// The URL is recorded as text, so tests compare it against strings.
					if (m.getName().equals("showDocument"))
						shown.add(args[0].toString());
					return m.getName().equals("isActive") ? Boolean.TRUE : null;
				}
			});

		// The applet is created, started and shown on the event thread, as Swing requires.
		onScreen(new Runnable() {
			public void run() {
				applet = new InteractionApplet();
				applet.setStub((AppletStub)host);
				applet.init();
				applet.start();
				JFrame frame = new JFrame();
				frame.getContentPane().add(applet);
				frame.setSize(800, 400);
				frame.setVisible(true);
			}
		});
		// This lets the work that init() and start() queued finish before the layer is read.
		flush();
		layer = applet.presentationLayer;
	}

	@After
	public void closeWindows() throws Exception {
		onScreen(new Runnable() {
			public void run() {
				// Dialogs are disposed as well, so one left open by a failed test does not reach
				// the next.
				Window[] w = Window.getWindows();

				for (int i = 0; i < w.length; i++)
					w[i].dispose();
			}
		});
	}

	protected OnScreenObject o(String nodeId) {
		return (OnScreenObject)layer.objects.get(nodeId);
	}

	/**
	 * link(0) is the newest link, and link(1) is the one before it.
	 */
	protected Link link(int fromEnd) {
		return (Link)layer.links.get(layer.links.size() - 1 - fromEnd);
	}

	/**
	 * Waits until the events queued so far, and what they started, have been handled.
	 */
	protected void flush() throws Exception {
		// The first empty task waits for events already queued. Events that those post land behind
		// it, so the second pass waits for them too. Deeper chains are not waited for.
		for (int i = 0; i < 2; i++)
			onScreen(new Runnable() { public void run() { } });
	}

	protected void onScreen(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	protected void mouse(final Component c, final int id, final int modifiers, final boolean popupTrigger) throws Exception {
		onScreen(new Runnable() {
			public void run() {
				// Every event hits the point 5,5 with a click count of 1. A popup trigger uses the
				// right button.
				c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, 5, 5, 1, popupTrigger,
					popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
			}
		});
	}

	protected void click(Component c, int modifiers) throws Exception {
		mouse(c, MouseEvent.MOUSE_CLICKED, modifiers | InputEvent.BUTTON1_MASK, false);
	}

	/**
	 * Right-clicks the object and returns the context menu that it shows.
	 */
	protected JPopupMenu menu(OnScreenObject o) throws Exception {
		// The press must show the menu at once; its popup is then the first element of the
		// selected path.
		mouse(o, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, true);
		return (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
	}

	protected ArrayList texts(JPopupMenu menu) {
		ArrayList texts = new ArrayList();

		for (int i = 0; i < menu.getComponentCount(); i++) {
			if (menu.getComponent(i) instanceof JMenuItem)
				texts.add(((JMenuItem)menu.getComponent(i)).getText());
		}

		return texts;
	}

	/**
	 * Chooses the item named text; a dialog that it opens is left to dialog().
	 */
	protected void choose(final JPopupMenu menu, String text) throws Exception {
		for (int i = 0; i < menu.getComponentCount(); i++) {
			final Component c = menu.getComponent(i);

			if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) {
				// The click goes through invokeLater because a modal dialog it opens would hold
				// invokeAndWait until answered.
				onScreen(new Runnable() { public void run() { menu.setVisible(false); } });
				later(new Runnable() { public void run() { ((JMenuItem)c).doClick(); } });
				flush();
				return;
			}
		}

		// The message lists the items that are there.
		throw new AssertionError("no menu item " + text + " in " + texts(menu));
	}

	protected void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Drags one object onto another through the handlers that the layer installed, as a drop does.
	 */
	protected void drag(final OnScreenObject from, final OnScreenObject to) throws Exception {
		onScreen(new Runnable() {
			public void run() {
				TransferHandler h = (TransferHandler)from.getTransferHandler();
				Transferable t = h.createTransferable(from);

				if ((h.getSourceActions(from) & TransferHandler.MOVE) != 0 &&
					to.getTransferHandler().canImport(to, t.getTransferDataFlavors()))
					to.getTransferHandler().importData(to, t);
			}
		});
	}

	/**
	 * The option pane of the dialog showing now, or null.
	 */
	protected JOptionPane showing() {
		Window[] w = Window.getWindows();

		for (int i = 0; i < w.length; i++) {
			// The first showing JDialog is taken. Its content pane must hold a JOptionPane first,
			// as a dialog made by JOptionPane does.
			if (w[i] instanceof JDialog && w[i].isShowing())
				return (JOptionPane)((JDialog)w[i]).getContentPane().getComponent(0);
		}

		return null;
	}

	/**
	 * Waits for a dialog to show and returns its option pane.
	 */
	protected JOptionPane dialog() throws Exception {
		// This polls up to 200 times, 50 ms apart, which is 10 seconds.
		for (int i = 0; i < 200; i++) {
			JOptionPane p = showing();

			if (p != null)
				return p;

			Thread.sleep(50);
		}

		throw new AssertionError("no dialog showed");
	}

	protected void answer(final JOptionPane p, final int option) throws Exception {
		// Setting the value closes a JOptionPane dialog as if that button had been pressed.
		onScreen(new Runnable() { public void run() { p.setValue(new Integer(option)); } });
		flush();
	}

	/**
	 * Closes the dialog with its window's close button.
	 */
	protected void close(final JOptionPane p) throws Exception {
		onScreen(new Runnable() {
			public void run() {
				Window w = SwingUtilities.getWindowAncestor(p);
				// This is the event the close button sends. The dialog then ends with no option
				// chosen.
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
		flush();
	}

	protected Object[] messages(JOptionPane p) {
		// The message must be an Object[], or the cast throws.
		return (Object[])p.getMessage();
	}
}
