package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Arranges the controls in columns inside the first row of the outest flex
 * table; a new column is started when the current column would exceed the
 * available height.
 */
public class CC_FlexColumnContainer extends CC_FlexArrangementContainer {

	/**
	 * Fingerprint of the last column split; an identical split skips rebuilding.
	 */
	String m_lastContent = "";

	public CC_FlexColumnContainer(IImageLoader imageLoader) {
		super(imageLoader);
	}

	@Override
	protected void initPreferredSizeOfOutestContainer(CC_FlexTable outestFlexTable) {
		setPreferredSizeHeight(-100);
	}

	@Override
	protected CCDimension calculateMinimumSize() {
		CCDimension result = getOutestFlexTable().calculateMinimumSize();
		// we let the minimum height be 0, to make room for adjusting the layout to
		// small heights
		return new CCDimension(result.width, 0);
	}

	@Override
	protected boolean arrange(int width, int height) {
		return shiftContentToFitHeight(height);
	}

	@Override
	protected boolean checkIfActualSizeExceeedsAssignedSize(int actualWidth, int actualHeight, int assignedWidth,
			int assignedHeight) {
		if (actualHeight > assignedHeight)
			return true;
		else
			return false;
	}

	@Override
	protected void arrangeDefaultExecute(int width, int height) {
		m_lastContent = "";
		getOutestFlexTable().removeAllCCControls();
		CC_FlexTableRow row = getOutestFlexTable().createRow("first");
		row.setColdistance(getColdistance());
		CC_FlexTable pane = new CC_FlexTable(getImageLoader());
		getOutestFlexTable().addComponentToRow(row, pane);
		pane.setRowdistance(getRowdistance());
		// Row alignment value as passed to CC_FlexTable; the same value is set on each pane in
		// shiftContentToFitHeight.
		pane.setRowAlignmentY(ROWALIGNMENTY_TOP);

		for (CC_Control ccc : getContainedControls()) {
			CC_FlexTableRow paneRow = pane.createRow("paneRow");
			pane.addComponentToRow(paneRow, ccc);
		}
	}

	@Override
	protected void appendToLast(CC_Control control) {
		// Assumes the first child is the single row holding column panes and that its last child
		// is a CC_FlexTable.
		CC_FlexTableRow row = (CC_FlexTableRow) getOutestFlexTable().getCCChildren().get(0);
		CC_FlexTable lastPane = (CC_FlexTable) row.getCCChildren().get(row.getCCChildren().size() - 1);
		CC_FlexTableRow paneRow = lastPane.createRow("paneRow");
		lastPane.addComponentToRow(paneRow, control);
	}

	private boolean shiftContentToFitHeight(int height) {
		if (CLog.L.isLoggable(CLog.LL_DBG)) {
			CLog.L.log(CLog.LL_INF, new StringBuilder("########## shift to fit height: ").append(height).toString());
		}
		List<List<CC_Control>> controlsPerCol = arrangeControls(height);

		// now we dump the current content to come to an optimization for the case where
		// this is repeatedly
		// called with exactly the same parameters!
		StringBuffer contentSB = new StringBuffer();
		for (List<CC_Control> row : controlsPerCol) {
			contentSB.append("COL");
			for (CC_Control ccc : row) {
				contentSB.append(ccc.getCCId());
			}
		}
		String content = contentSB.toString();
		// Unchanged column split returns false so the container does not rearrange or notify
		// again.
		if (m_lastContent.equals(content))
			return false;
		m_lastContent = content;

		// now we really need to bring up the arrangement
		getOutestFlexTable().removeAllCCControls();
		CC_FlexTableRow row = getOutestFlexTable().createRow("first");
		row.setColdistance(getColdistance());

		for (List<CC_Control> col : controlsPerCol) {
			CC_FlexTable pane = new CC_FlexTable(getImageLoader());
			pane.setRowdistance(getRowdistance());
			pane.setRowAlignmentY(ROWALIGNMENTY_TOP);
			getOutestFlexTable().addComponentToRow(row, pane);
			for (CC_Control ccc : col) {
				CC_FlexTableRow paneRow = pane.createRow("flexCol");
				pane.addComponentToRow(paneRow, ccc);
			}
		}

		return true;
	}

	/**
	 * Here we really determine the items in the column based on our reference
	 * height
	 */
	protected List<List<CC_Control>> arrangeControls(int height) {
		int currentColHeight = 0;
		List<List<CC_Control>> result = new ArrayList();
		List<CC_Control> currentCol = new ArrayList();
		result.add(currentCol);
		for (CC_Control ccc : getContainedControls()) {
			if (currentCol.size() == 0) {
				currentCol.add(ccc);
				currentColHeight = ccc.getMinimumSize().height;
			} else {
				currentColHeight = currentColHeight + ccc.getMinimumSize().height + getRowdistance();
				if (currentColHeight <= height) {
					currentCol.add(ccc);
				} else {
					currentCol = new ArrayList();
					result.add(currentCol);
					currentCol.add(ccc);
					currentColHeight = ccc.getMinimumSize().height;
				}
			}
		}
		return result;
	}

}
