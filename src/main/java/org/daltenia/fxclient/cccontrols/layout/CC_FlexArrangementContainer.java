/*
 * Base for containers that keep one outest flex table as their direct child and distribute all
 * other added controls into that table's rows through subclass hooks. Controls are kept in an
 * ordered list; insert, move and remove set a structure-changed flag, and the next layout rebuilds
 * the rows through arrangeDefaultExecute. After each layout the table's minimum size is compared
 * with the assigned size and with the previous layout size, and the subclass arrange hook is asked
 * to rearrange on overflow or growth. Any size notification resets the remembered layout size, so
 * the following layout repeats these checks.
 */
package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Super class for flex arrangement container that can rearrange the flex table
 * based on either size or other conditions (e.g. number of displayed items)
 *
 */
public abstract class CC_FlexArrangementContainer extends CC_Pane {

	private CC_FlexTable m_outestFlexTable;
	private int m_coldistance;
	private int m_rowdistance;
	/**
	 * Set by insert, move and remove; arrangeDefault clears it just before the subclass rebuild.
	 */
	protected boolean m_structureChanged = true;
	private CCDimension m_lastMinDimension = null;
	/**
	 * Size of the previous layout; reset to 0x0 by notifyChangeOfControlSize.
	 */
	private CCDimension m_lastLayoutDimension = new CCDimension(0,0);

	private List<CC_Control> m_containedControls = new ArrayList();

	public CC_FlexArrangementContainer(IImageLoader imageLoader) {
		super(imageLoader);
		// init runs inside the constructor, before subclass field initializers, so overrides of
		// initPreferredSizeOfOutestContainer cannot rely on subclass fields yet.
		init();
	}

	private void init() {
		// The table is assigned before addCCControl so the identity check there hands it to the
		// base pane rather than to the contained list.
		m_outestFlexTable = new CC_FlexTable(getImageLoader());
		initPreferredSizeOfOutestContainer(m_outestFlexTable);
		addCCControl(m_outestFlexTable);
	}

	protected abstract void initPreferredSizeOfOutestContainer(CC_FlexTable outestFlexTable);

	protected abstract void arrangeDefaultExecute(int width, int height);

	protected abstract void appendToLast(CC_Control control);

	protected abstract boolean arrange(int width, int height);

	protected abstract boolean checkIfActualSizeExceeedsAssignedSize(int actualWidth, int actualHeight,
			int assignedWidth, int assignedHeight);

	@Override
	protected CCDimension calculateMinimumSize() {
		CCDimension result = m_outestFlexTable.calculateMinimumSize();
		return result;
	}

	public int getColdistance() {
		return m_coldistance;
	}

	public void setColdistance(int coldistance) {
		m_coldistance = coldistance;
		notifyChangeOfControlSize();
	}

	public void setRowdistance(int value) {
		m_rowdistance = value;
		m_outestFlexTable.setRowdistance(value);
		notifyChangeOfControlSize();
	}

	public int getRowdistance() {
		return m_rowdistance;
	}

	public CC_FlexTable getOutestFlexTable() {
		return m_outestFlexTable;
	}

	public List<CC_Control> getContainedControls() {
		return m_containedControls;
	}

	@Override
	public void addCCControl(CC_Control child) {
		// Other controls never become direct children; a plain append goes to the list and then to
		// a full arrangement or to appendToLast.
		if (child == m_outestFlexTable)
			super.addCCControl(child);
		else
			addComponent(child);
		notifyChangeOfControlSize();
	}

	@Override
	public void addCCControl(int index, CC_Control child) {
		// An insert at an index is not placed in the rows at once; the next layout rebuilds them.
		m_structureChanged = true;
		addComponent(index, child);
		notifyChangeOfControlSize();
	}

	@Override
	public void removeCCControl(CC_Control child) {
		if (child == m_outestFlexTable)
			super.removeCCControl(child);
		else
			removeComponent(child);
		notifyChangeOfControlSize();
	}

	@Override
	public void moveCCControl(int toIndex, CC_Control child) {
		if (child == m_outestFlexTable)
			super.moveCCControl(toIndex, child);
		else
			moveComponent(toIndex, child);
		notifyChangeOfControlSize();
	}

	@Override
	public void notifyChangeOfControlSize() {
		// The next post-layout check then compares against 0x0, so for width-based subclasses any
		// positive width counts as grown and leads to an arrange.
		m_lastLayoutDimension = new CCDimension(0, 0);
		super.notifyChangeOfControlSize();
	}

	@Override
	protected void layoutCCChildren(int width, int height) {
		if (CLog.L.isLoggable(CLog.LL_DBG)) {
			CLog.L.log(CLog.LL_INF, new StringBuilder("########## ").append(width).append("/").append(height)
					.toString());
		}

		if (m_structureChanged) {
			// Without a structure change the existing rows are kept and only resized.
			arrangeDefault(width, height);
		}

		m_outestFlexTable.setBounds(0, 0, width, height);

		checkIfSizeIsAdequateAfterLayout(width, height);
	}

	protected void checkIfSizeIsAdequateAfterLayout(int width, int height) {
		// check if the minimum size of the arrangement exceeds the assigned size
		// (e.g. "too many" rows compared to the height)
		// OR if the assigned size has grown compared to the last layout
		CCDimension minDim = m_outestFlexTable.getMinimumSize();
		// E.g. last layout 300 wide, now 500, table minimum width 400 on a width-based subclass:
		// the first test fails because 400 does not exceed 500, and the second sees 500 exceed 300
		// and rearranges; requiring a changed size stops repeated overflow layouts at one size
		// from rearranging each time.
		if (checkIfActualSizeExceeedsAssignedSize(minDim.width, minDim.height, width, height)
				&& m_lastLayoutDimension != null
				&& (m_lastLayoutDimension.width != width || m_lastLayoutDimension.height != height)) {
			CLog.L.log(CLog.LL_INF, "########## too wide/high !!!");
			// rearrange; arrange returns false if the arrangement did not change
			boolean result = arrange(width, height);
			if (result) {
				// Only a real rearrangement re-bounds and notifies the table, so its new rows get
				// measured.
				m_outestFlexTable.setBounds(0, 0, width, height);
				m_outestFlexTable.notifyChangeOfControlSize();
			}
		} else if (m_lastLayoutDimension != null
				&& checkIfActualSizeExceeedsAssignedSize(width, height,
						m_lastLayoutDimension.width, m_lastLayoutDimension.height)) {
			if (CLog.L.isLoggable(CLog.LL_DBG)) {
				CLog.L.log(CLog.LL_INF, "########## too small ???");
			}
			boolean result = arrange(width, height);
			if (result) {
				m_outestFlexTable.setBounds(0, 0, width, height);
				m_outestFlexTable.notifyChangeOfControlSize();
			}
		}
		// Recorded on every path, so the next layout compares against this size.
		m_lastLayoutDimension = new CCDimension(width, height);
		m_lastMinDimension = new CCDimension(minDim.width, minDim.height);

	}

	private void addComponent(CC_Control ccc) {
		m_containedControls.add(ccc);
		// The first control added to an empty table builds the full arrangement at the table's
		// current size; later ones are only appended.
		if (m_outestFlexTable.getCCChildren().size() == 0)
			arrangeDefault((int) m_outestFlexTable.getWidth(), (int) m_outestFlexTable.getHeight());
		else
			appendToLast(ccc);
	}

	private void arrangeDefault(int width, int height) {
		m_structureChanged = false;
		arrangeDefaultExecute(width, height);
	}

	private void addComponent(int index, CC_Control ccc) {
		m_containedControls.add(index, ccc);
		m_structureChanged = true;
	}

	private void moveComponent(int toIndex, CC_Control ccc) {
		// Removes the first occurrence, then inserts at toIndex in the shortened list.
		m_containedControls.remove(ccc);
		m_containedControls.add(toIndex, ccc);
		m_structureChanged = true;
	}

	private void removeComponent(CC_Control ccc) {
		m_containedControls.remove(ccc);
		m_structureChanged = true;
	}

}
