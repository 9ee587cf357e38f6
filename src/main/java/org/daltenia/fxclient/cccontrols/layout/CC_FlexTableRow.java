package org.daltenia.fxclient.cccontrols.layout;

import javafx.scene.Node;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FlexTableRow
	extends CC_Control
{
	int m_coldistance = 0;
	String m_comment;

	public CC_FlexTableRow(IImageLoader imageLoader)
	{
		super(imageLoader);
	}

	public int getColdistance()
	{
		return m_coldistance;
	}

	public void setColdistance(int coldistance)
	{
		m_coldistance = coldistance;
	}

	public String getComment()
	{
		return m_comment;
	}

	public void setComment(String comment)
	{
		m_comment = comment;
	}

	public boolean checkIfOneComponentIsPercentageBased()
	{
		// a child is percentage based if its preferred height is negative
		// (Integer.MIN_VALUE means "not set" and is ignored)
		for (CC_Control ccc : getCCChildren())
		{
			int prefHeight = ccc.getPreferredSize().height;
			if (prefHeight == Integer.MIN_VALUE)
				continue;
			if (prefHeight < 0)
				return true;
		}
		return false;
	}

	@Override
	protected void registerTransferEventHandlers(Node node)
	{
		// do nothing, flex table rows do not get any transfer event handlers
	}

	protected CCDimension calculateMinimumSize()
	{
		int maxHeight = 0;
		int totWidth = 0;
		for (CC_Control comp : getCCChildren())
		{
			CCDimension minDim = comp.getMinimumSize();
			CCDimension prefDim = comp.getPreferredSize();
			if (minDim.height > maxHeight)
				maxHeight = minDim.height;
			// A fixed preferred height above the minimum raises the minimum row height; percentage
			// heights are negative and never win here.
			if (prefDim.height > maxHeight)
				maxHeight = prefDim.height;
			if (prefDim.width >= 0)
				totWidth += prefDim.width;
			else
				totWidth += minDim.width;
		}
		if (getCCChildren().size() > 1)
			totWidth += (getCCChildren().size() - 1) * m_coldistance;
		CCDimension result = new CCDimension(totWidth, maxHeight);
		return result;
	}

	protected CCDimension calculatePreferredSize()
	{
		int maxHeight = 0;
		int minHeight = 0; // will be != 0 if percentage available
		boolean percentageOccurredWithWidth = false;
		int totWidth = 0;
		for (CC_Control comp : getCCChildren())
		{
			CCDimension dimMin = comp.getMinimumSize();
			CCDimension dim = comp.getPreferredSize();
			// sizes that are not set (or -1000) are replaced by the minimum size
			if (dim.height == -1000 || dim.height == Integer.MIN_VALUE)
				dim.height = dimMin.height;
			if (dim.width == -1000 || dim.width == Integer.MIN_VALUE)
				dim.width = dimMin.width;
			if (dim.height > maxHeight)
				maxHeight = dim.height;
			if (dim.height < minHeight)
				minHeight = dim.height;
			if (dim.width >= 0)
				totWidth += dim.width;
			else
				percentageOccurredWithWidth = true;
		}
		// row has a fixed height if it has no percental component, otherwise the height
		// is the (negative) percentage value
		int resultHeight = 0;
		// The smallest (most negative) percentage height wins, so the row asks for the largest
		// percentage among its children.
		if (minHeight < 0)
			resultHeight = minHeight;
		else
			resultHeight = maxHeight;

		// width is calculated by summing up the fixed widths if no percentage values
		// have occurred, otherwise the row takes 100% of the available width
		int resultWidth = 0;
		if (!percentageOccurredWithWidth)
			resultWidth = totWidth;
		else
			resultWidth = -100;

		CCDimension result = new CCDimension(resultWidth, resultHeight);
		return result;
	}

	protected void layoutCCChildren(int width, int height)
	{
		// this assigned space is available for the row
		int availableWidth = width;
		if (getCCChildren().size() > 1)
			availableWidth -= (getCCChildren().size() - 1) * m_coldistance;
		int remainingPercWidth = availableWidth;
		int availablePercWidth = availableWidth;
		int totalPercentage = 0;

		int counter = 0;
		// the dimensions for width and height are queried from the components
		// on each layout run - components may have been added or removed
		CCDimension[] minDims = new CCDimension[getCCChildren().size()];
		CCDimension[] prefDims = new CCDimension[getCCChildren().size()];
		for (CC_Control comp : getCCChildren())
		{
			CCDimension minDim = comp.getMinimumSize();
			CCDimension prefDim = comp.getPreferredSize();
			// Unset preferred sizes are replaced in place by the minimum size.
			if (prefDim.width == Integer.MIN_VALUE)
				prefDim.width = minDim.width;
			if (prefDim.height == Integer.MIN_VALUE)
				prefDim.height = minDim.height;
			// -1000 is treated as 100%.
			if (prefDim.width == -1000)
				prefDim.width = -100;
			minDims[counter] = minDim;
			prefDims[counter] = prefDim;
			if (prefDim.width >= 0)
			{
				remainingPercWidth -= prefDim.width;
				availablePercWidth -= prefDim.width;
			}
			else
			{
				remainingPercWidth -= minDim.width;
				totalPercentage += -1 * prefDim.width;
			}
			counter++;
		}
		if (remainingPercWidth < 0)
			remainingPercWidth = 0;
		if (availablePercWidth < 0)
			availablePercWidth = 0;
		double widthPercentageFactor = 1.0;
		if (totalPercentage > 100)
			widthPercentageFactor = 100 / ((float) totalPercentage);

		// special treatment: if percent size is too small we need to set to the minimum width
		int subtractPercentage = 0;
		for (int i = 0; i < minDims.length; i++)
		{
			CCDimension minDim = minDims[i];
			CCDimension prefDim = prefDims[i];
			// A percentage column whose share would not exceed its minimum width is fixed at that
			// minimum, and the factor is scaled up for the others.
			if (prefDim.width < 0 && minDim.width > 0)
			{
				int percWidth = Math.round(-1 * ((availablePercWidth * prefDim.width) / 100));
				if (percWidth <= minDim.width)
				{
					subtractPercentage += -1 * prefDim.width;
					prefDim.width = minDim.width;
					availablePercWidth -= minDim.width;
				}
			}
		}
		if (availablePercWidth < 0)
			availablePercWidth = 0;
		if (subtractPercentage > 0)
			widthPercentageFactor *= (((double) totalPercentage) / (((double) totalPercentage) - ((double) subtractPercentage)));

		int leftOffset = 0;
		int remainingWidth = remainingPercWidth;
		float accumPercentages = 0f; // to ensure, that the percentage range used is between 0 and 100, we must keep track of the sum 
		float accumRoundingDifferences = 0;
		counter = 0;
		for (CC_Control comp : getCCChildren())
		{

			CCDimension minDim = minDims[counter];
			CCDimension prefDim = prefDims[counter];

			// a fixed height is at least the minimum height,
			// a percentage height takes the whole row height
			int controlWidth = 0;
			int controlHeight = prefDim.height;
			if (prefDim.height >= 0 && minDim.height > controlHeight)
				controlHeight = minDim.height;
			// A percentage height fills the whole row height.
			if (controlHeight < 0)
				controlHeight = height;
			if (prefDim.width >= 0)
				controlWidth = prefDim.width;
			else
			{
				double prefDimWidth = (float) prefDim.width;
				if (widthPercentageFactor != 1.0)
				{
					prefDimWidth *= widthPercentageFactor;
				}
				accumPercentages += -1.0 * prefDimWidth;
				int minWidth = minDim.width;
				// 99.5 rather than 100 allows for float error; the column reaching the total takes
				// the remaining width.
				if (accumPercentages < 99.5)
				{
					double missingWidthFloat = (-1.0 * (availablePercWidth * prefDimWidth)) / 100.0 - ((double) minDim.width);
					int missingWidth = (int) Math.round(missingWidthFloat);
					if (missingWidth < 0)
						missingWidth = 0;
					// Rounding errors are accumulated and paid back once they pass one pixel, e.g.
					// three columns of 33.4 px each round to 33 and the third gets 34.
					accumRoundingDifferences += (missingWidthFloat - missingWidth);
					if (accumRoundingDifferences > 1.0 || accumRoundingDifferences < -1.0)
					{
						missingWidth += Math.round(accumRoundingDifferences);
						accumRoundingDifferences = accumRoundingDifferences - Math.round(accumRoundingDifferences);
					}
					if (missingWidth > remainingWidth)
						missingWidth = remainingWidth;
					controlWidth = minWidth;
					if (missingWidth > 0)
					{
						controlWidth = controlWidth + missingWidth;
						remainingWidth -= missingWidth;
					}
				}
				else
				{
					// the last percentage based component receives the whole
					// remaining width
					int missingWidth = remainingWidth;
					controlWidth = minWidth;
					if (missingWidth > 0)
					{
						controlWidth = controlWidth + missingWidth;
						remainingWidth -= missingWidth;
					}
				}
			}
			// Centered by default; alignment 1 means top and 3 means bottom.
			int controlTopDelta = (height - controlHeight) / 2;
			int rowAlignmentY = comp.getRowAlignmentY();
			if (rowAlignmentY != ROWALIGNMENTY_CENTER)
			{
				// 1 = top, 3 = bottom, otherwise centered
				if (rowAlignmentY == ROWALIGNMENTY_TOP)
					controlTopDelta = 0;
				else if (rowAlignmentY == ROWALIGNMENTY_BOTTOM)
					controlTopDelta = height - controlHeight;
			}
			comp.setBounds(leftOffset, controlTopDelta, controlWidth, controlHeight);

			leftOffset += controlWidth;
			leftOffset += m_coldistance;
			counter++;
		}

	}

	public int getCurrentMaxAvailableWidthForSubcomponent(CC_Control subComponent)
	{
		int totalMinWidth = 0;
		for (CC_Control ccc : getCCChildren())
		{
			if (ccc != subComponent)
				totalMinWidth += ccc.getMinimumSize().width;
		}
		// The row's current width less the minimum widths of all other children; column gaps are
		// not subtracted, and the result can be negative.
		int result = ((int) getWidth()) - totalMinWidth;
		return result;
	}

}
