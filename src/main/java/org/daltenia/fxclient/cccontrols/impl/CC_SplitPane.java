/*
 * Lays out two controls side by side or stacked, separated by a divider pane that the user can
 * drag. Controls passed to addSplit are kept in m_splits. Once there are exactly two, the pane's
 * children become first split, divider, second split. layoutCCChildren turns the configured
 * divider location (pixels, a percentage or a distance from the far edge) into pixels and stores
 * it in m_actualDividerLocation. The inner DividerPane starts each drag from that value, writes
 * new pixel locations while dragging, asks for a relayout, and reports the final location to the
 * listener on release.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_SplitPane extends CC_Pane {

	/**
	 * Shared by all instances; each new split pane takes the next value for its m_dragDropId, so
	 * the ids differ per instance.
	 */
	static int s_dragDropCounter = 0;

	/**
	 * Lets DividerPane code reach the outer pane, since plain this inside DividerPane names the
	 * divider itself.
	 */
	CC_SplitPane m_this = this;

	public interface IListener {
		void reactOnDividerLocationChanged(CC_SplitPane splitPane,
				int newDividerLocation);
	}

	/**
	 * Its bounds are set by layoutCCChildren. Its background is taken from m_dividerBgpaint at
	 * construction, and later changes arrive through setDividerBackground.
	 */
	class DividerPane extends CC_Pane {

		public DividerPane(IImageLoader imageLoader) {
			super(imageLoader);
			getBgpaint().updateBgpaint(m_dividerBgpaint);
		}

		protected void reactOnEvent(CC_Event ccEvent,
				Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			switch (ccEvent.getId()) {
			case EVENT_mousePressed: // mouse button down
				// Captures the screen coordinate along the split axis and the pixel location from
				// the last layout, so drags are measured from where the divider sits, even when
				// the configured value is a percentage.
				m_resizing = true;
				if (m_orientationHorizontal)
					m_clickPosition = ccEvent.getMouseEvent().getScreenX();
				else
					m_clickPosition = ccEvent.getMouseEvent().getScreenY();
				m_clickDividerLocation = m_actualDividerLocation;
				break;
			case EVENT_mouseReleasedAlways: // mouse button up, also when the pressed bgpaint node was replaced while dragging
				m_resizing = false;
				// The listener hears only the final location, once per release, not each drag
				// step.
				if (m_listener != null) {
					m_listener.reactOnDividerLocationChanged(m_this,
							m_dividerLocation);
				}
				// Removes the shading that is added while dragging.
				getBgpaint().removePostBgpaintCommand("dividerpane");
				break;
			case EVENT_mouseDragged: // mouse dragged
				MouseEvent me = ccEvent.getMouseEvent();
				// Example: pressed at screen x 500 with the divider at 200, then dragged to 540,
				// gives a delta of -40 and a new location of 240.
				double deltaPosition = m_clickPosition - me.getScreenX();
				if (!m_orientationHorizontal)
					deltaPosition = m_clickPosition - me.getScreenY();
				System.out.println(deltaPosition + "//" + me.getScreenY() + "//" + m_clickPosition);
				// From here m_dividerLocation holds plain pixels, so a percentage or far-edge
				// setting is replaced once the user drags.
				m_dividerLocation = m_clickDividerLocation
						- (int) deltaPosition;
				if (m_orientationHorizontal) {
					// Keeps each child at or above its minimum size. Example: width 800, divider
					// 10 and a second child minimum of 100 cap the location at 690. Each clamp
					// relayouts and returns at once.
					if (m_node0() != null && m_node0().getMinimumSize().width > m_dividerLocation) {
						m_dividerLocation = m_node0().getMinimumSize().width;
						notifyChangeOfControlSize();
						return;
					} else if (m_node1() != null && m_dividerLocation + m_dividerSize + m_node1().getMinimumSize().width > m_this.getWidth()) {
						m_dividerLocation = (int)m_this.getWidth() - m_dividerSize - m_node1().getMinimumSize().width;
						notifyChangeOfControlSize();
						return;
					}
				} else {
					if (m_node0() != null && m_node0().getMinimumSize().height > m_dividerLocation) {
						m_dividerLocation = m_node0().getMinimumSize().height;
						notifyChangeOfControlSize();
						return;
					} else if (m_node1() != null && m_dividerLocation + m_dividerSize + m_node1().getMinimumSize().height > m_this.getHeight()) {
						m_dividerLocation = (int)m_this.getHeight() - m_dividerSize - m_node1().getMinimumSize().height;
						notifyChangeOfControlSize();
						return;
					}
				}
				// Keeps the divider inside the pane along the split axis.
				if (m_dividerLocation < 0) {
					m_dividerLocation = 0;
					notifyChangeOfControlSize();
					return;
				}
				if (m_orientationHorizontal) {
					if (m_dividerLocation > m_this.getWidth() - m_dividerSize)
						m_dividerLocation = (int) m_this.getWidth()
								- m_dividerSize;
				} else {
					if (m_dividerLocation > m_this.getHeight() - m_dividerSize)
						m_dividerLocation = (int) m_this.getHeight()
								- m_dividerSize;
				}
				// Shades the divider while it is dragged, under a named command so that the
				// release can remove it.
				getBgpaint()
						.addPostBgpaintCommand("dividerpane",
								"rectangle(0,0,100%,100%,#00000030)");
				notifyChangeOfControlSize();
				break;
			}
		}

	}

	DividerPane m_divider;

	/**
	 * Returns the first split once the pane has at least one child, otherwise null; every caller
	 * checks for null.
	 */
	CC_Control m_node0() {
		if (getCCChildren().size() > 0)
			return m_splits.get(0);
		else
			return null;
	}

	/**
	 * Returns the second split once the pane has at least two children, otherwise null.
	 */
	CC_Control m_node1() {
		if (getCCChildren().size() > 1)
			return m_splits.get(1);
		else
			return null;
	}

	/**
	 * Thickness of the divider in pixels along the split axis.
	 */
	int m_dividerSize = 10;

	/**
	 * Configured location, in the encoding described in layoutCCChildren; defaults to 200 pixels
	 * from the near edge.
	 */
	int m_dividerLocation = 200;

	/**
	 * Pixel location used by the last layout, -1 before any layout.
	 */
	int m_actualDividerLocation = -1;

	String m_dividerBgpaint = "rectangle(0,0,100%,100%,#00000000)";

	boolean m_nodesUpdated = true;

	boolean m_orientationHorizontal = true;

	String m_dragDropId = "Divider_" + s_dragDropCounter++;

	List<CC_Control> m_splits = new ArrayList<CC_Control>();

	/**
	 * Screen coordinate captured at mouse press, the baseline for every drag step.
	 */
	double m_clickPosition = -1.0;

	int m_clickDividerLocation = -1;

	boolean m_resizing = false;

	IListener m_listener;

	public CC_SplitPane(IImageLoader imageLoader) {
		super(imageLoader);
		applyStyleSequence("cc_splitpane");
		m_divider = new DividerPane(imageLoader);
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	/**
	 * Children are rebuilt only when the list holds exactly two splits, so a third split stays in
	 * m_splits but is not added as a child.
	 */
	public void addSplit(CC_Control n) {
		m_splits.add(n);
		m_nodesUpdated = true;
		updateNodes();
	}

	/**
	 * Dropping below two splits removes every child, the divider included, so nothing shows until
	 * there are two splits again.
	 */
	public void removeSplit(CC_Control n) {
		m_splits.remove(n);
		m_nodesUpdated = true;
		if (m_splits.size() < 2)
			removeAllCCControls();
		updateNodes();
	}

	public int getDividerSize() {
		return m_dividerSize;
	}

	public void setDividerSize(int dividerSize) {
		// Skips the relayout when the value is unchanged.
		if (m_dividerSize == dividerSize)
			return;
		m_dividerSize = dividerSize;
		notifyChangeOfControlSize();
	}

	public int getDividerLocation() {
		return m_dividerLocation;
	}

	public void setDividerLocation(int dividerLocation) {
		if (m_dividerLocation == dividerLocation)
			return;
		m_dividerLocation = dividerLocation;
		notifyChangeOfControlSize();
	}

	public boolean getOrientationHorizontal() {
		return m_orientationHorizontal;
	}

	public void setDividerBackground(String colorString) {
		// Null is passed on to the divider's bgpaint as is; otherwise the colour fills the whole
		// divider.
		if (colorString == null) {
			m_dividerBgpaint = null;
		} else {
			m_dividerBgpaint = "rectangle(0,0,100%,100%," + colorString + ")";
		}
		m_divider.getBgpaint().updateBgpaint(m_dividerBgpaint);
	}

	public void setOrientationHorizontal(boolean orientationHorizontal) {
		m_orientationHorizontal = orientationHorizontal;
		// A horizontal split gets a left-right resize cursor, a vertical one an up-down cursor.
		if (m_orientationHorizontal)
			m_divider.setCursor(Cursor.H_RESIZE);
		else
			m_divider.setCursor(Cursor.V_RESIZE);
		notifyChangeOfControlSize();
	}

	protected void layoutCCChildren(int width, int height) {
		CLog.L.log(CLog.LL_DBG,
				"layoutCCChildren() in CC_SplitPane begin: " + width + "/"
						+ height);

		super.layoutCCChildren(width, height);

		// Work on a local copy so that m_dividerLocation keeps the configured value.
		// Negative values above -10000 are percentages, values of -10000 and
		// below are distances from the far edge.
		int dividerLocation = m_dividerLocation;
		if (m_orientationHorizontal) {
			// Example: width 800 and -25 give 25 percent, which is 200; -10150 gives 800 - 150 =
			// 650.
			if (dividerLocation < 0) {
				if (dividerLocation > -10000)
					dividerLocation = -1 * (m_dividerLocation * width / 100);
				else
					dividerLocation = width + (m_dividerLocation + 10000);

			}
			double n0Size = dividerLocation;
			// The second child gets what remains; for example, width 800, location 200 and divider
			// 10 leave 590.
			double n1Size = width - dividerLocation - m_dividerSize;
			if (m_node0() != null) {
				m_node0().setBounds(0, 0, (int) n0Size, height);
			}
			m_divider.setBounds(dividerLocation, 0, m_dividerSize, height);
			if (m_node1() != null) {
				m_node1().setBounds(dividerLocation + m_dividerSize, 0,
						(int) n1Size, height);
			}
		} else {
			if (dividerLocation < 0) {
				if (dividerLocation > -10000)
					dividerLocation = -1 * (m_dividerLocation * height / 100);
				else
					dividerLocation = height + (m_dividerLocation + 10000);
			}
			double n0Size = dividerLocation;
			double n1Size = height - dividerLocation - m_dividerSize;
			if (m_node0() != null) {
				m_node0().setBounds(0, 0, width, (int) n0Size);
			}
			m_divider.setBounds(0, dividerLocation, width, m_dividerSize);
			if (m_node1() != null) {
				m_node1().setBounds(0, dividerLocation + m_dividerSize, width,
						(int) n1Size);
			}
		}
		// Stored so that the next mouse press starts the drag from where the divider actually
		// sits.
		m_actualDividerLocation = dividerLocation;
		CLog.L.log(CLog.LL_DBG, "layoutCCChildren() in CC_SplitPane end");
	}

	/**
	 * Along the split axis, the minimum is the fixed part before the divider plus the second
	 * child's minimum; a percentage location adds nothing for the first part. Across the axis, it
	 * is the larger child minimum. Example: -10150 with divider 10 gives 150 + 10 = 160, plus the
	 * second child's minimum.
	 */
	public CCDimension calculateMinimumSize() {

		int width = 0;
		int height = 0;
		if (m_orientationHorizontal) {
			if (m_dividerLocation > 0)
				width = m_dividerLocation + m_dividerSize;
			else
			if (m_dividerLocation <= -10000) {
				width = -1 * (m_dividerLocation + 10000) + m_dividerSize;
			}
			if (m_node1() != null)
				width += m_node1().getMinimumSize().width;
			int height0 = 0;
			int height1 = 0;
			if (m_node0() != null)
				height0 = m_node0().getMinimumSize().height;
			if (m_node1() != null)
				height1 = m_node1().getMinimumSize().height;
			if (height0 > height1)
				height = height0;
			else
				height = height1;
		} else {
			if (m_dividerLocation > 0)
				height = m_dividerLocation + m_dividerSize;
			else
			if (m_dividerLocation <= -10000) {
				height = -1 * (m_dividerLocation + 10000) + m_dividerSize;
			}
			if (m_node1() != null)
				height += m_node1().getMinimumSize().height;
			int width0 = 0;
			int width1 = 0;
			if (m_node0() != null)
				width0 = m_node0().getMinimumSize().width;
			if (m_node1() != null)
				width1 = m_node1().getMinimumSize().width;
			if (width0 > width1)
				width = width0;
			else
				width = width1;
		}

		return new CCDimension(width, height);
	}

	/**
	 * Rebuilds the children in the order first split, divider, second split; with any other split
	 * count the existing children are left as they are.
	 */
	private void updateNodes() {
		if (m_nodesUpdated && m_splits.size() == 2) {
			removeAllCCControls();
			addCCControl(m_splits.get(0));
			addCCControl(m_divider);
			addCCControl(m_splits.get(1));
		}
	}
}
