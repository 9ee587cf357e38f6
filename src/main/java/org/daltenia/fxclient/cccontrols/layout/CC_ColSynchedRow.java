package org.daltenia.fxclient.cccontrols.layout;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/****************************************************************
 * Row of a CC_ColSynchedPane: its cells are placed in the column
 * widths the pane calculates over all its rows. Outside such a
 * pane it behaves like a normal flex table row.
 */
public class CC_ColSynchedRow
	extends CC_FlexTableRow
{

	public CC_ColSynchedRow(IImageLoader imageLoader)
	{
		super(imageLoader);
	}

	private int[] findColumnWidths()
	{
		// Computed again over all rows on every call and never cached, so each row always sees the
		// current widths.
		if (getCCParent() instanceof CC_ColSynchedPane)
			return ((CC_ColSynchedPane) getCCParent()).calculateColumnWidths();
		return null;
	}

	protected CCDimension calculateMinimumSize()
	{
		CCDimension result = super.calculateMinimumSize();
		int[] widths = findColumnWidths();
		if (widths == null)
			return result;
		// The row's own width is replaced by the column widths plus the gaps; the height stays
		// that of the flex table row. Example: columns 50, 80 and 30 with coldistance 5 give 170.
		result.width = 0;
		for (int width : widths)
			result.width += width;
		if (widths.length > 1)
			result.width += (widths.length - 1) * m_coldistance;
		return result;
	}

	/**
	 * Each cell gets the width of its column. The height follows the
	 * rules of the flex table row: a percentage height fills the row,
	 * otherwise the cell keeps its size and is aligned vertically.
	 */
	protected void layoutCCChildren(int width, int height)
	{
		int[] widths = findColumnWidths();
		if (widths == null)
		{
			super.layoutCCChildren(width, height);
			return;
		}
		int leftOffset = 0;
		for (int i = 0; i < getCCChildren().size() && i < widths.length; i++)
		{
			CC_Control cell = getCCChildren().get(i);
			int cellHeight = cell.getPreferredSize().height;
			// Any negative preferred height except Integer.MIN_VALUE fills the row;
			// Integer.MIN_VALUE and heights below the minimum fall back to the minimum height.
			if (cellHeight < 0 && cellHeight != Integer.MIN_VALUE)
				cellHeight = height;
			else if (cellHeight < cell.getMinimumSize().height)
				cellHeight = cell.getMinimumSize().height;
			// Centred unless aligned otherwise. Example: row 30, cell 20 gives top 5; a cell
			// taller than the row gets a negative top.
			int top = (height - cellHeight) / 2;
			if (cell.getRowAlignmentY() == ROWALIGNMENTY_TOP)
				top = 0;
			else if (cell.getRowAlignmentY() == ROWALIGNMENTY_BOTTOM)
				top = height - cellHeight;
			cell.setBounds(leftOffset, top, widths[i], cellHeight);
			leftOffset += widths[i] + m_coldistance;
		}
	}

}
