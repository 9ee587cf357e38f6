package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/****************************************************************
 * Flex table is like a table or panel - i.e. it is a component
 * which is a rectangular container.
 * 
 * In grid panel the colums are all aligned. In flex panel they
 * may vary.
 * 
 * The flextable is based on rows - i.e. the flex table is a list
 * of rows.
 * 
 * Rows provide their own layout - especially handle the different
 * size of their different colums.
 *
 */
public class CC_FlexTable
	extends CC_Control
{

	/**
	 * Buffer switch for the sizes buffered below.
	 */
	public static final boolean USE_BUFFER = true;

	/********************************************************
	 * Buffered sizes
	 */
	CCDimension m_bufPreferredSize;
	CCDimension m_bufMinimumSize;
	CCDimension m_bufLastLayoutedSize;

	/********************************************************
	 * Layouting members
	 */
	int m_paddingTop = 0;
	int m_paddingBottom = 0;
	int m_paddingLeft = 0;
	int m_paddingRight = 0;
	int m_rowdistance = 0;

	String m_comment;
	/**
	 * When set, the minimum size is reported as 0x0 regardless of rows or padding.
	 */
	boolean m_minimumSizeIs0 = false;

	public CC_FlexTable(IImageLoader imageLoader)
	{
		super(imageLoader);
		init();
	}

	private void init()
	{
		// Focus on the table itself is handed on by TransferFocusListener.
		focusedProperty().addListener(new TransferFocusListener());
	}

	public void setPadding(
			int left,
			int top,
			int right,
			int bottom)
	{
		setPaddingLeft(left);
		setPaddingTop(top);
		setPaddingRight(right);
		setPaddingBottom(bottom);
	}

	public void setPaddingBottom(int paddingBottom)
	{
		m_paddingBottom = paddingBottom;
		notifyChangeOfControlSize();
	}

	public void setPaddingLeft(int paddingLeft)
	{
		m_paddingLeft = paddingLeft;
		notifyChangeOfControlSize();
	}

	public void setPaddingRight(int paddingRight)
	{
		m_paddingRight = paddingRight;
		notifyChangeOfControlSize();
	}

	public void setPaddingTop(int paddingTop)
	{
		m_paddingTop = paddingTop;
		notifyChangeOfControlSize();
	}

	public void setRowdistance(int rowdistance)
	{
		m_rowdistance = rowdistance;
		notifyChangeOfControlSize();
	}

	public int getPaddingTop()
	{
		return m_paddingTop;
	}

	public int getPaddingBottom()
	{
		return m_paddingBottom;
	}

	public int getPaddingLeft()
	{
		return m_paddingLeft;
	}

	public int getPaddingRight()
	{
		return m_paddingRight;
	}

	public CC_FlexTableRow createRow(String comment)
	{
		CC_FlexTableRow result = new CC_FlexTableRow(getImageLoader());
		addCCControl(result);
		result.setComment(comment);
		return result;
	}

	public void removeRow(CC_FlexTableRow row)
	{
		removeCCControl(row);
	}

	public void addRow(CC_FlexTableRow row, int index)
	{
		addCCControl(index, row);
	}

	public int indexOfRow(CC_FlexTableRow row)
	{
		return getCCChildren().indexOf(row);
	}

	public CC_FlexTableRow getRowAt(int index)
	{
		return (CC_FlexTableRow) getCCChildren().get(index);
	}

	public void addComponentToRow(CC_FlexTableRow row, CC_Control component)
	{
		row.addCCControl(component);
	}

	public void moveComponentInRow(CC_FlexTableRow row, CC_Control component, int toIndex)
	{
		row.moveCCControl(toIndex, component);
	}

	public void removeComponentFromRow(CC_FlexTableRow row, CC_Control component)
	{
		row.removeCCControl(component);
	}

	public List<CC_FlexTableRow> getRows()
	{
		List<CC_FlexTableRow> result = new ArrayList<CC_FlexTableRow>();
		for (CC_Control child : getCCChildren())
			result.add((CC_FlexTableRow) child);
		return result;
	}

	protected void layoutCCChildren(int width, int height)
	{
		// we transfere the padding right from the CC_Control
		// into the flex table
		transferPadding();

		int maxWidth = 0;
		// Padding and the gaps between rows are subtracted first; only the rest is shared among
		// the rows.
		int availableHeight = height - m_paddingTop - m_paddingBottom - calculateWholeRowDistance();
		int remainingPercHeight = availableHeight;
		int availablePercHeight = availableHeight;
		int totalPercentage = 0;

		int rows999Counter = 0;
		// the dimensions for width and height are queried from the rows
		// on each layout run - rows may have been added or removed
		CCDimension[] minDims = new CCDimension[getCCChildren().size()];
		CCDimension[] prefDims = new CCDimension[getCCChildren().size()];
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexTableRow row = (CC_FlexTableRow) getCCChildren().get(i);
			CCDimension minDim = row.getMinimumSize();
			CCDimension prefDim = row.getPreferredSize();
			minDims[i] = minDim;
			prefDims[i] = prefDim;
			// A negative preferred height is a percentage, e.g. -30 means 30%. -999 means "share
			// the rest" and is counted separately.
			if (prefDim.height < 0 && prefDim.height != -999)
			{
				totalPercentage += -1 * prefDim.height;
			}
			else if (prefDim.height == -999)
			{
				rows999Counter++;
			}
		}

		// rows with height -999 share the percentage not yet used by other rows
		int rows999Replace = 0;
		if (totalPercentage < 100 && rows999Counter > 0)
		{
			// Integer division, e.g. 40% left for 3 rows gives 13% each; the 1% left over is
			// dropped from totalPercentage.
			rows999Replace = (100 - totalPercentage) / rows999Counter;
			totalPercentage += rows999Replace * rows999Counter;
			rows999Replace *= -1;
		}

		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexTableRow row = (CC_FlexTableRow) getCCChildren().get(i);
			CCDimension minDim = minDims[i];
			CCDimension prefDim = prefDims[i];
			if (prefDim.height == -999)
				prefDim.height = rows999Replace;
			int rowWidth = minDim.width;
			// remember the maximum width over all rows
			// so that all rows have the same width even
			// if just one of them consumes that complete
			// width
			if (rowWidth > maxWidth)
				maxWidth = rowWidth;

			// calculate the remaining height
			if (prefDim.height >= 0)
			{
				// remainingPercHeight also subtracts minimum heights of percentage rows;
				// availablePercHeight only subtracts fixed rows and is the base the percentages
				// are taken of.
				remainingPercHeight -= prefDim.height;
				availablePercHeight -= prefDim.height;
			}
			else
				remainingPercHeight -= minDim.height;
		}
		if (remainingPercHeight < 0)
			remainingPercHeight = 0;
		if (availablePercHeight < 0)
			availablePercHeight = 0;
		double heightPercentageFactor = 1.0;
		// Percentages summing above 100 are scaled down, e.g. a total of 150 gives a factor of
		// 2/3.
		if (totalPercentage > 100)
			heightPercentageFactor = 100 / ((float) totalPercentage);

		// special treatment: if percent size is too small we need to set to the minimum height
		int subtractPercentage = 0;
		for (int i = 0; i < minDims.length; i++)
		{
			CCDimension minDim = minDims[i];
			CCDimension prefDim = prefDims[i];
			// A row whose percentage share would not exceed its minimum height is fixed at that
			// minimum and drops out of the percentage total; the factor below is raised so the
			// remaining rows still fill the space.
			if (prefDim.height < 0 && minDim.height > 0)
			{
				int percHeight = Math.round(-1 * ((availablePercHeight * prefDim.height) / 100));
				if (percHeight <= minDim.height)
				{
					subtractPercentage += -1 * prefDim.height;
					prefDim.height = minDim.height;
					availablePercHeight -= minDim.height;
				}
			}
		}
		if (availablePercHeight < 0)
			availablePercHeight = 0;
		if (subtractPercentage > 0)
			heightPercentageFactor *= (((double) totalPercentage) / (((double) totalPercentage) - ((double) subtractPercentage)));

		// a flex table always fills at least its current width
		if (getWidth() > maxWidth)
			maxWidth = (int) getWidth();

		// ok, now everything is prepared: we have found the minimum height and width
		// and we can now start with laying out the controls - just one by one
		int topOffset = m_paddingTop;
		int remainingHeight = remainingPercHeight;
		int accumPercentages = 0;
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexTableRow row = (CC_FlexTableRow) getCCChildren().get(i);
			CCDimension minDim = minDims[i];
			CCDimension prefDim = prefDims[i];
			int rowHeight = prefDim.height;
			if (rowHeight < 0)
			{
				// if the percentages sum up to more than 100 we correct the
				// percentage so that the sum of the percentages does not overflow
				accumPercentages += -1 * rowHeight;
				if (totalPercentage > 100)
					rowHeight = (int) Math.round(rowHeight * heightPercentageFactor);
				int minHeight = minDim.height;
				// Rows before the last percentage row get their share, minus what their minimum
				// height already covers, capped by what is left.
				if (accumPercentages < totalPercentage - subtractPercentage)
				{
					int missingHeight = Math.round(-1 * ((availablePercHeight * rowHeight) / 100)) - minDim.height;
					if (missingHeight < 0)
						missingHeight = 0;
					if (missingHeight > remainingHeight)
						missingHeight = remainingHeight;
					rowHeight = minHeight;
					if (missingHeight > 0)
					{
						rowHeight = rowHeight + missingHeight;
						remainingHeight -= missingHeight;
					}
				}
				else
				{
					// the last percentage based row receives the whole
					// remaining height
					int missingHeight = remainingHeight;
					rowHeight = minHeight;
					if (missingHeight > 0)
					{
						rowHeight = rowHeight + missingHeight;
						remainingHeight -= missingHeight;
					}
				}
			}
			// Every row gets the same width: the widest minimum row or the table's current width,
			// less left and right padding.
			row.setBounds(m_paddingLeft, topOffset, maxWidth - m_paddingLeft - m_paddingRight, rowHeight);
			topOffset = topOffset + rowHeight;
			topOffset = topOffset + m_rowdistance;
		}
	}

	protected CCDimension calculateMinimumSize()
	{
		// we transfere the padding right from the CC_Control
		// into the flex table
		transferPadding();

		// since flex panel is just a rectangular
		// element containing the rows itself
		// it simply sums up all the heights and just
		// uses the width of the widest row
		if (m_minimumSizeIs0)
		{
			return new CCDimension(0, 0);
		}
		int totWidth = 0;
		int totHeight = m_paddingTop + m_paddingBottom + calculateWholeRowDistance();
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexTableRow row = (CC_FlexTableRow) getCCChildren().get(i);
			CCDimension dim = row.getMinimumSize();
			totHeight += dim.height;
			if (totWidth < dim.width)
				totWidth = dim.width;
		}
		totWidth += m_paddingLeft + m_paddingRight; // additional padding

		CCDimension result = new CCDimension(totWidth, totHeight);
		// a fixed preferred size overrides the calculated minimum size
		if (getPreferredSize().width >= 0)
			result.width = getPreferredSize().width;
		if (getPreferredSize().height >= 0)
			result.height = getPreferredSize().height;
		return result;
	}

	public boolean checkIfOneComponentIsPercentageBased()
	{
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexTableRow row = (CC_FlexTableRow) getCCChildren().get(i);
			if (row.checkIfOneComponentIsPercentageBased())
				return true;
		}
		return false;
	}

	public int getIndexOfRow(CC_FlexTableRow row)
	{
		return getCCChildren().indexOf(row);
	}

	public void moveRow(CC_FlexTableRow row, int toIndex)
	{
		if (toIndex < 0 || toIndex >= getCCChildren().size())
			throw new Error("Index is wrong");
		getCCChildren().remove(row);
		getCCChildren().add(toIndex, row);
	}

	@Override
	public Node getBorderNode()
	{
		return getBorderPane();
	}

	private void transferPadding()
	{
		Insets paddingInsets = getInsets();
		m_paddingLeft = (int) paddingInsets.getLeft();
		m_paddingRight = (int) paddingInsets.getRight();
		m_paddingTop = (int) paddingInsets.getTop();
		m_paddingBottom = (int) paddingInsets.getBottom();
	}

	private int calculateWholeRowDistance()
	{
		// n rows have n-1 gaps; no rows have none.
		if (getCCChildren().size() == 0)
			return 0;
		return (getCCChildren().size() - 1) * m_rowdistance;
	}

	public void layoutChild(Node child, int x, int y, int width, int height)
	{
		child.resizeRelocate(x, y, width, height);
	}

}
