package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/****************************************************************
 * Flex table whose rows (CC_ColSynchedRow) share their column
 * widths: column i is as wide as the widest cell i of all rows.
 * The rows stay containers of their own; they ask the pane for
 * the column widths when they are sized and laid out.
 */
public class CC_ColSynchedPane
	extends CC_FlexTable
{

	public CC_ColSynchedPane(IImageLoader imageLoader)
	{
		super(imageLoader);
	}

	/**
	 * Width of a cell: its fixed preferred width, otherwise its
	 * minimum width.
	 */
	public int[] calculateColumnWidths()
	{
		// Rows may have different numbers of cells; the list grows to the longest row, and a short
		// row only affects the columns it has.
		List<Integer> widths = new ArrayList<Integer>();
		for (CC_Control row : getCCChildren())
		{
			for (int i = 0; i < row.getCCChildren().size(); i++)
			{
				CC_Control cell = row.getCCChildren().get(i);
				int width = cell.getPreferredSize().width;
				// A negative preferred width means no fixed width, so the minimum width counts.
				// Example: cells of 80 (fixed) and 120 (minimum) in one column make it 120.
				if (width < 0)
					width = cell.getMinimumSize().width;
				if (i >= widths.size())
					widths.add(width);
				else if (width > widths.get(i))
					widths.set(i, width);
			}
		}
		int[] result = new int[widths.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = widths.get(i);
		return result;
	}

	protected void layoutCCChildren(int width, int height)
	{
		super.layoutCCChildren(width, height);
		// a change in one row may have changed the columns of all
		// rows, also of those whose bounds stayed the same
		for (CC_Control row : getCCChildren())
			row.relayoutCCChildren();
	}

}
