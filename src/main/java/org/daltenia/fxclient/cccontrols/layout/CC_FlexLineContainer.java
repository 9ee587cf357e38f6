package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Flow layout that wraps the contained controls into rows of the outest flex table, so that each
 * row's summed minimum widths fit the assigned width.
 */
public class CC_FlexLineContainer
	extends CC_FlexArrangementContainer
{
	public CC_FlexLineContainer(IImageLoader imageLoader)
	{
		super(imageLoader);
	}

	protected void initPreferredSizeOfOutestContainer(CC_FlexTable outestFlexTable)
	{
		// the outest container always takes the full width (100%)
		setPreferredSizeWidth(-100);
	}

	protected CCDimension calculateMinimumSize()
	{
		// the line container as the smallest size needs only to have the
		// smallest possible height - the width can just wrap
		CCDimension result = getOutestFlexTable().calculateMinimumSize();
		return new CCDimension(0, result.height);
	}

	protected boolean arrange(int width, int height)
	{
		// Returns true only when the row split differs from the previous call; an unchanged split
		// leaves the table untouched.
		return shiftContentToFitWidth(width);
	}

	protected boolean checkIfActualSizeExceeedsAssignedSize(
			int actualWidth,
			int actualHeight,
			int assignedWidth,
			int assigendHeight)
	{
		// Only width counts: the rows wrap horizontally, so extra height never triggers a
		// rearrangement.
		if (actualWidth > assignedWidth)
			return true;
		return false;
	}

	protected void arrangeDefaultExecute(int width, int height)
	{
		// default arrangement: all controls in one single row
		m_lastContent = "";
		getOutestFlexTable().removeAllCCControls();
		CC_FlexTableRow row = getOutestFlexTable().createRow("first");
		row.setColdistance(getColdistance());
		for (CC_Control ccc : getContainedControls())
		{
			getOutestFlexTable().addComponentToRow(row, ccc);
		}
	}

	protected void appendToLast(CC_Control control)
	{
		// Assumes at least one row exists; an empty outest table makes get(-1) throw.
		CC_Control lastRow = getOutestFlexTable().getCCChildren().get(getOutestFlexTable().getCCChildren().size() - 1);
		lastRow.addCCControl(control);
	}

	/**
	 * Signature of the last applied row split; starts empty so the first non-trivial arrangement
	 * always rebuilds the table.
	 */
	String m_lastContent = "";

	private boolean shiftContentToFitWidth(int width)
	{
		if (CLog.L.isLoggable(CLog.LL_DBG))
		{
			// Guarded by the debug level but written at info level, so it only shows when debug
			// logging is enabled.
			CLog.L.log(CLog.LL_INF, "########## shift to fit width: " + width);
		}

		// arrange all controls per row
		List<List<CC_Control>> controlsPerRow = arrangeControls(width);

		// string buffer to create a unique string out of
		// all the controls per row in order to detect whether the
		// arrangement has changed since the last call
		StringBuffer contentSB = new StringBuffer();
		for (List<CC_Control> row : controlsPerRow)
		{
			// The "ROW" marker keeps splits with the same control order apart, e.g. [a,b][c]
			// versus [a][b,c].
			contentSB.append("ROW");
			for (CC_Control ccc : row)
				contentSB.append(ccc.getCCId());
		}
		String content = contentSB.toString();
		// Identical signature means the same controls in the same rows, so rebuilding is skipped
		// and the caller sees no change.
		if (m_lastContent.equals(content))
			return false;
		m_lastContent = content;

		// Rows are rebuilt from scratch; the row objects of the previous split are discarded.
		getOutestFlexTable().removeAllCCControls();
		for (List<CC_Control> row : controlsPerRow)
		{
			CC_FlexTableRow r = getOutestFlexTable().createRow("");
			r.setColdistance(getColdistance());
			for (CC_Control ccc : row)
			{
				r.addCCControl(ccc);
			}
		}

		return true;
	}

	/**
	 * Greedy wrap: each row width is the sum of minimum widths plus coldistance between
	 * neighbours. Example with width 100, coldistance 5 and minimum widths 40, 40, 30: 40, then 85
	 * fits, then 120 exceeds, giving rows [40,40] and [30]. With no controls the result is one
	 * empty row.
	 */
	protected List<List<CC_Control>> arrangeControls(int width)
	{
		int currentRowWidth = 0;
		List<List<CC_Control>> controlsPerRow = new ArrayList<List<CC_Control>>();
		List<CC_Control> currentRow = new ArrayList<CC_Control>();
		controlsPerRow.add(currentRow);
		for (CC_Control ccc : getContainedControls())
		{
			if (currentRow.size() == 0)
			{
				// the first control will always go into the current row,
				// even if the width is smaller than the control's minimum width
				currentRow.add(ccc);
				currentRowWidth = ccc.getMinimumSize().width;
			}
			else
			{
				// we add each control to the width
				currentRowWidth = currentRowWidth + ccc.getMinimumSize().width + getColdistance();

				// if the control can fit into the current width it goes into the current line
				// otherwise it will be put in a new line
				if (currentRowWidth <= width)
				{
					currentRow.add(ccc);
				}
				else
				{
					currentRow = new ArrayList<CC_Control>();
					controlsPerRow.add(currentRow);
					currentRow.add(ccc);
					// The new row starts with just this control's width, without coldistance.
					currentRowWidth = ccc.getMinimumSize().width;
				}
			}
		}
		return controlsPerRow;
	}

}
