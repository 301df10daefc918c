package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Drag and drop between on-screen objects: dropping an object on another adds a new link from the
 * dragged object, and from every other selected object when the dragged one is selected, to the
 * object dropped on.
 */
class TransferHandler extends javax.swing.TransferHandler {

	/**
	 * The carried objects never leave the applet, so they travel as a list local to this JVM.
	 */
	private static final DataFlavor OBJECTS_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType +
		";class=java.util.ArrayList", "On-screen objects");

	private PresentationLayer presentationLayer = null;

	TransferHandler(PresentationLayer presentationLayer) {
		this.presentationLayer = presentationLayer;
	}

	/**
	 * Only MOVE is offered; a drop adds links and leaves the dragged objects where they are.
	 */
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	/**
	 * The dragged object comes first, then the other selected objects if it is selected itself.
	 */
	protected Transferable createTransferable(JComponent c) {
		// The list is built once, when the drag starts, so it keeps the selection of that moment.
		// The dragged component must be an OnScreenObject, or the cast below throws.
		final ArrayList carried = new ArrayList();
		carried.add(c);

		if (((OnScreenObject)c).selected) {
			for (Iterator i = presentationLayer.objects.values().iterator(); i.hasNext(); ) {
				OnScreenObject o = (OnScreenObject)i.next();

				// Skipping c keeps the dragged object from being carried twice, which would add
				// its link twice.
				if (o.selected && o != c)
					carried.add(o);
			}
		}

		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { OBJECTS_FLAVOR };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return OBJECTS_FLAVOR.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);

				// Every call returns the same list, not a copy.
				return carried;
			}
		};
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// A drop is accepted only on an OnScreenObject, and only if this flavour is offered.
		for (int i = flavors.length - 1; i >= 0; i--) {
			if (OBJECTS_FLAVOR.equals(flavors[i]))
				return c instanceof OnScreenObject;
		}

		return false;
	}

	/**
	 * Links each carried object but the one dropped on to it, so an object dropped on itself adds
	 * nothing; the repaint enables Apply Changes and Undo.
	 */
	public boolean importData(JComponent c, Transferable t) {
		try {
			ArrayList carried = (ArrayList)t.getTransferData(OBJECTS_FLAVOR);

			for (int i = 0; i < carried.size(); i++) {
				// Three carried objects dropped on one of them add two links, one from each of the
				// others.
				if (carried.get(i) != c)
					presentationLayer.links.add(new Link((OnScreenObject)carried.get(i), (OnScreenObject)c, Link.TYPE_NEW_LINK, null, true));
			}
		} catch (Exception e) {
			// Any failure returns false and skips the repaint.
			e.printStackTrace();
			return false;
		}

		presentationLayer.forceRepaint();
		return true;
	}
}
