/*
 * Shows a PresentationLayer in a scroll pane under a table of "Show All" check boxes, and sends
 * the user's actions to a server page. init resolves the image and data URLs against the code base
 * and keeps the interaction path and panel names. Each start builds a new PresentationLayer; the
 * controls are built on the first pass only and reused after that. The table's column widths set
 * where the layer's panels sit, through updatePanelBounds. The Apply button gathers the new links,
 * lets the user deselect some, sends them as one "batch" request through callInteraction, and then
 * marks or drops the links to match.
 */
package com.quasavio.kanaha.webui.applet.interaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class InteractionApplet extends JApplet implements Runnable {

    public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n" +
		"5724-F75\n" +
		"(C) Copyright IBM Corp.  2003\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights -Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp." ;

	/**
	 * Applet parameter names: images and data become URLs relative to the code base, while
	 * interaction and panels are kept as raw strings.
	 */
	protected static final String PARAM_DATA = "data";
	protected static final String PARAM_INTERACTION = "interaction";
	protected static final String PARAM_IMAGES = "images";
	protected static final String PARAM_PANELS = "panels";

    private static final Color BUTTON_COLOR = new Color(0xb0bcf0);
	private static final Color BUTTON_PANEL_COLOR = new Color(0x808cc0);

    /**
     * presentationLayer is replaced on every start, but tableControl and scrollPane are created
     * once and then reused.
     */
    protected PresentationLayer presentationLayer = null;
    protected JTable tableControl = null;
    protected JScrollPane scrollPane = null;

    protected JButton applyButton = null;
    protected JButton undoButton = null;

    /**
     * start sets this and run clears it after one pass, so the loop in run body executes once per
     * start unless stop has already cleared it.
     */
    protected boolean doRun = true;
	/**
	 * Only ever reset to null, when run finishes.
	 */
	protected Thread dataCollector = null;

    /**
     * Cleared for the rest of this applet instance once the user leaves the "Don't show this note
     * again" box ticked.
     */
    private boolean showInteractionNote = true;
    protected URL imageURL = null;
	protected URL dataURL = null;
	protected String interaction = null;
	protected String panelNames = null;

	public void init() {

		// A malformed parameter only prints a trace; if the images URL fails, the data URL is not
		// built and stays null.
		try {
			imageURL = new URL(getCodeBase(), getParameter(PARAM_IMAGES));
			dataURL = new URL(getCodeBase(), getParameter(PARAM_DATA));
        } catch (MalformedURLException me) {
            me.printStackTrace();
        }

		interaction = getParameter(PARAM_INTERACTION);
		panelNames = getParameter(PARAM_PANELS);

        getContentPane().setBackground(Color.white);
    }

    public void destroy() {
    }

	/**
	 * run is called directly on the calling thread, so the layer and the controls are built before
	 * start returns.
	 */
	public void start() {
		doRun = true;
		run();
	}

	public void stop() {
		doRun = false;
	}

	public void run() {

		while (doRun) {
			presentationLayer = new PresentationLayer(this);

			// Controls are created only on the first pass; later starts reuse them, point the table
			// at the new layer's visibility model and swap the viewport view to the new layer.
			if (tableControl == null)
				createControls();
			else
				tableControl.setModel(presentationLayer.visibilityTableModel);

			// Set on every pass so the scroll pane shows the layer that was just built rather than
			// the old one.
			scrollPane.setViewportView(presentationLayer);

			doRun = false;
		}

		dataCollector = null;
	}

    /**
     * Builds the request from the code base and the interaction path, e.g. action "batch", nodeId
     * null and params "from0=a&to0=b" give interaction +
     * "?actionId=batch&nodeId=null&from0=a&to0=b"; returns true when the request was handed over
     * or its reply was shown.
     */
    boolean callInteraction(String action, String nodeId, String params) {

        try {
            URL url = new URL(getCodeBase(), interaction + "?actionId=" + action + "&nodeId=" + nodeId + (params == null ? "" : ('&' + params)));

            // A "view" action moves the browser to the URL in the same frame and reads no reply.
            if ("view".equals(action)) {
                getAppletContext().showDocument(url, "_self");
                return true;
            }

            BufferedReader br = null;

            try {
                StringBuffer sb = new StringBuffer();
                br = new BufferedReader(new InputStreamReader(url.openStream()));

                String s = null;

                // The whole reply is kept, with each line ending in '\n', and shown as the dialog
                // text.
                while ((s = br.readLine()) != null)
                    sb.append(s).append('\n');

                String result = sb.toString();
                // The follow-up note is added only while notes are enabled and the reply contains
                // a '#' character.
                boolean showNote = showInteractionNote && result.indexOf("#") != -1;
                Object[] messages = new Object[showNote ? 3 : 1];
                messages[0] = result;

                if (showNote) {
                	messages[1] = "\nNOTE: An execution of your request has been initiated successfully." +
                	        "\nHowever, as certain operations take considerable time to perform, you" +
							"\nmay have to refresh this page at a later time to see the result.";
                	// The box starts ticked, so closing the dialog without unticking it turns the
                	// note off from then on.
                	messages[2] = new JCheckBox("Don't show this note again", true);
                }

                JOptionPane.showMessageDialog(this, messages,
                                              "Datacenter Interaction", JOptionPane.INFORMATION_MESSAGE);

                // A length of 3 happens only when showNote was true, so the cast to JCheckBox is
                // always valid here.
                if (messages.length == 3 && ((JCheckBox)messages[2]).isSelected()) {
                	showInteractionNote = false;
                }

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this,
											  "Error: " + e.getMessage() + "\nSee Java console for more detail.",
                                              "Datacenter Interaction Error", JOptionPane.ERROR_MESSAGE);
            } finally {
                // The reader is closed in every case, including after a failed read.
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (java.net.MalformedURLException me) {
            me.printStackTrace();
        }

		return false;
    }

	/**
	 * Needs presentationLayer to be set first, because the table takes its model from
	 * presentationLayer.visibilityTableModel.
	 */
	protected void createControls() {

		tableControl = new JTable(presentationLayer.visibilityTableModel);

		// One check box is shared for drawing every cell; each cell value is cast to Boolean, so
		// the model must hold Boolean values.
		tableControl.setDefaultRenderer(Object.class,
			new TableCellRenderer() {
				private JCheckBox checkBox = null;
				{
					checkBox = new JCheckBox("Show All");
					checkBox.setBackground(Color.white);
					checkBox.setForeground(Color.darkGray);
				}

				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					checkBox.setSelected(((Boolean)value).booleanValue());
					return checkBox;
			    }
		   }
		);

		// The editor gets its own check box, so an edit in progress does not change the one used
		// for drawing.
		JCheckBox checkBox = new JCheckBox("Show All");
		checkBox.setBackground(Color.white);
		checkBox.setForeground(Color.darkGray);

		tableControl.setDefaultEditor(Object.class, new DefaultCellEditor(checkBox));
		tableControl.setSelectionBackground(Color.white);
		tableControl.setSelectionForeground(Color.darkGray);
		tableControl.setShowGrid(false);
		tableControl.setOpaque(false);

		JTableHeader h = tableControl.getTableHeader();
		// When columns are resized or moved, the panels are laid out again so each one stays
		// centred under its column.
		h.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
				updatePanelBounds();
			}

			public void columnMoved(TableColumnModelEvent e) {
				updatePanelBounds();
			}
		});

		// The header is added by hand because the table is not inside a scroll pane, which would
		// otherwise show it.
		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.setBackground(Color.white);
		panel.add(h);
		panel.add(tableControl);
		getContentPane().add(panel, BorderLayout.NORTH);

		scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		panel.setBackground(BUTTON_PANEL_COLOR);

		applyButton = new JButton(new AbstractAction("Apply Changes") {
			public void actionPerformed(ActionEvent e) {

				Vector links = new Vector();

				// Only TYPE_NEW_LINK links are collected, walking backwards, so the dialog lists
				// them in reverse order of presentationLayer.links.
				for (int i = presentationLayer.links.size() - 1; i >= 0; i--) {
					Link link = (Link)presentationLayer.links.get(i);

					if (Link.TYPE_NEW_LINK.equals(link.type))
						links.add(link);
				}

				JList list = new JList(links);
				// Every entry starts selected, so pressing OK at once sends them all.
				list.addSelectionInterval(0, links.size() - 1);
				Object[] messages = new Object[2];

				messages[0] = "Please deselect the actions you don't want to perform and click OK to continue.";
				messages[1] = new JScrollPane(list);

				// Only OK goes on: Cancel and closing the dialog (CLOSED_OPTION) send nothing.
				if (JOptionPane.showConfirmDialog(InteractionApplet.this, messages, "Apply Changes",
					                              JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;

                // Numbers the pairs only over the selected links: with A, B and C where B is
                // deselected, the result is from0=A.o1&to0=A.o2&from1=C.o1&to1=C.o2, since j grows
                // only after the "to" part.
                StringBuffer sb = new StringBuffer();
                int j = 0;

				for (int i = 0; i < links.size(); i++) {
					Link link = (Link)links.get(i);

					if (list.isSelectedIndex(i)) {
                        if (j > 0)
                            sb.append('&');

						sb.append("from").append(j).append('=').append(link.o1.nodeId)
                          .append("&to").append(j++).append('=').append(link.o2.nodeId);
					}
				}

				// Only after a successful call are the selected links set to TYPE_APPLIED_LINK and
				// the deselected ones removed from the layer; if it fails, nothing changes.
				if (callInteraction("batch", null, sb.toString())) {

					for (int i = 0; i < links.size(); i++) {
						Link link = (Link)links.get(i);

						if (list.isSelectedIndex(i))
							link.type = Link.TYPE_APPLIED_LINK;
						else
							presentationLayer.links.remove(link);
					}

					presentationLayer.forceRepaint();
				}
			}
		});

		applyButton.setBackground(BUTTON_COLOR);

		panel.add(applyButton);
		undoButton =  new JButton(new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent e) {
				presentationLayer.undo();
			}
		});

		undoButton.setBackground(BUTTON_COLOR);

		panel.add(undoButton);

		// Both buttons start disabled and stay so until enableButtons(true) is called.
		enableButtons(false);
		getContentPane().add(panel, BorderLayout.SOUTH);
	}

	void enableButtons(boolean b) {
		applyButton.setEnabled(b);
		undoButton.setEnabled(b);
	}

	/**
	 * Walks the columns in view order and places the panel at each column's model index centred
	 * inside that column. The panel gets the full height, which is the larger of the scroll pane
	 * height and the layer's preferred height. For example, a 200-wide column and a panel 120 wide
	 * give an offset of (200-120)/2 = 40, and the next column starts 200 further right.
	 */
	protected void updatePanelBounds() {
		TableColumnModel model = tableControl.getColumnModel();
		Rectangle r = presentationLayer.getBounds();
		r.height = Math.max(scrollPane.getHeight(), presentationLayer.getPreferredSize().height);
		r.y = 0;

		for (int i = 0, n = model.getColumnCount(); i < n; i++) {
			TableColumn c = model.getColumn(i);
			int j = c.getModelIndex();
			int columnWidth = c.getWidth();
			Dimension d = presentationLayer.panels[j].getPreferredSize();

			presentationLayer.panels[j].setBounds(r.x + (columnWidth - d.width) / 2, r.y, d.width, r.height);
			r.x += columnWidth;
		}

		presentationLayer.forceRepaint();
	}
}
