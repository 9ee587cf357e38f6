package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_SplitPane;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Divider size, location and color are kept here and pushed to the CC_SplitPane only when their
 * change flag is set. Orientation is pushed on every pass.
 */
public class SPLITPANEElement extends PageElementColumn
{
	static public final String ORIENTATION_HORIZONTAL = "horizontal";
	static public final String ORIENTATION_VERTICAL = "vertical";

	class DividerLocationRunner implements Runnable
	{
		public void run()
		{

		}
	}

	SPLITPANEElement m_this = this;

	String m_orientation = ORIENTATION_HORIZONTAL;

	int m_dividerlocation = 100;

	String m_dividerlocationSet = null;

	String m_dividercolor = null;

	int m_dividersize;

	boolean m_withwritebackdividerlocation = false;

	String m_dividersizeSet = null;

	boolean m_onetouchexpandable = false;

	String m_onetouchexpandablebackground = null;

	boolean m_changeDividercolor = false;

	boolean m_changeDividersize = false;

	boolean m_changeDividerlocation = false;

	boolean m_changeOnetouchexpandable = false;

	boolean m_changeOnetouchexpandablebackground = false;

	int m_addCounter = 0;

	CC_SplitPane m_splitPane;

	public void setOrientation(String p)
	{
		m_orientation = p;
	}

	public String getOrientation()
	{
		return m_orientation;
	}

	public void setDividerlocation(String p)
	{
		// A value equal to the last one set is ignored. processNewDiverLocation stores the
		// written-back location here, so when the server echoes that same value the divider is not
		// moved again.
		if (ValueManager.checkIfStringsAreEqual(p, m_dividerlocationSet))
		{
			return;
		}
		;
		m_dividerlocationSet = p;
		m_dividerlocation = ValueManager.decodeSize(p, 100);
		m_changeDividerlocation = true;
	}

	public String getDividerlocation()
	{
		// returns the value as it was set, not the decoded size
		return m_dividerlocationSet;
	}

	public void setDividersize(String p)
	{
		if (ValueManager.checkIfStringsAreEqual(p, m_dividersizeSet))
		{
			return;
		}
		;
		m_dividersizeSet = p;
		m_dividersize = ValueManager.decodeSize(p, 4);
		m_changeDividersize = true;
	}

	/**
	 * Unlike getDividerlocation, this returns the decoded size rather than the text that was set.
	 */
	public String getDividersize()
	{
		return m_dividersize + "";
	}

	public void setDividercolor(String p)
	{
		m_dividercolor = p;
		m_changeDividercolor = true;
	}

	public String getDividercolor()
	{
		return m_dividercolor;
	}

	public void setWithwritebackdividerlocation(String p)
	{
		m_withwritebackdividerlocation = ValueManager.decodeBoolean(p, false);
	}

	public String getWithwritebackdividerlocation()
	{
		return m_withwritebackdividerlocation + "";
	}

	public void setOnetouchexpandable(String p)
	{
		m_onetouchexpandable = ValueManager.decodeBoolean(p, false);
		m_changeOnetouchexpandable = true;
	}

	public String getOnetouchexpandable()
	{
		return m_onetouchexpandable + "";
	}

	public void setOnetouchexpandablebackground(String p)
	{
		m_onetouchexpandablebackground = p;
		m_changeOnetouchexpandablebackground = true;
	}

	public String getOnetouchexpandablebackground()
	{
		return m_onetouchexpandablebackground;
	}

	public void createComponent()
	{
		m_splitPane = new CC_SplitPane(getPage());

		// coordinate splittpane orientation with localization
		ComponentOrientator.orientate(m_splitPane);

		// The pane keeps 200 until a divider location or size is set. The field default of 100 is
		// only pushed once one of those raises the location flag.
		m_splitPane.setDividerLocation(200);
		m_splitPane.setListener(new CC_SplitPane.IListener()
		{
			@Override
			public void reactOnDividerLocationChanged(
					CC_SplitPane source,
					int newLocation)
			{
				processNewDiverLocation();
			}
		});
	}

	public void destroyElement()
	{
		super.destroyElement();
		// The listener is detached before the pane is dropped. A later divider callback would
		// otherwise reach processNewDiverLocation with m_splitPane already null.
		m_splitPane.setListener((CC_SplitPane.IListener) null);
		m_splitPane = null;
		m_this = null;
	}

	public CC_Control getComponent()
	{
		return m_splitPane;
	}

	public void applyComponentData()
	{

		super.applyComponentData();

		// m_orientation must not be null here. Any value other than "horizontal" gives a vertical
		// split.
		if (m_orientation.equals(ORIENTATION_HORIZONTAL))
		{
			m_splitPane.setOrientationHorizontal(true);
		}
		else
		{
			m_splitPane.setOrientationHorizontal(false);
		}
		;

		if (m_changeDividersize)
		{
			m_changeDividersize = false;
			m_splitPane.setDividerSize(m_dividersize);
			// Every size change also re-applies the stored location in the same pass.
			m_changeDividerlocation = true;
		}
		;

		if (m_changeDividerlocation)
		{
			m_changeDividerlocation = false;
			m_splitPane.setDividerLocation(m_dividerlocation);
		}
		;

		if (m_changeDividercolor)
		{
			m_changeDividercolor = false;
			m_splitPane.setDividerBackground(m_dividercolor);
		}
		;

	}

	public void addSplitPaneSplit(SPLITPANESPLITElement pe)
	{
		m_splitPane.addSplit(pe.getComponent());
	}

	public void removeSplitPaneSplit(SPLITPANESPLITElement pe)
	{
		m_splitPane.removeSplit(pe.getComponent());
	}

	@Override
	public void moveChildElement(PageElement pe, int index)
	{
		super.moveChildElement(pe, index);
	}

	boolean m_avoidLocatingDivider = false;

	boolean m_avoidResizing = false;

	int m_lastDividerLocationWidth = 0;

	int m_lastDividerLocationHeight = 0;

	int m_lastDividerLocation = -1;

	boolean m_justUpdatingSplitPane = false;

	/**
	 * This does nothing unless write-back is enabled. It reads the location from the pane itself,
	 * records it as the last set text, and reports it as dirty. m_dividerlocation is left
	 * unchanged.
	 */
	private void processNewDiverLocation()
	{
		if (!m_withwritebackdividerlocation)
		{
			return;
		}
		;
		int dl = m_splitPane.getDividerLocation();
		m_dividerlocationSet = dl + "";
		CLog.L.log(CLog.LL_INF, "New divider location was registered: " + dl);
		registerDirtyInformation(getId(), dl + "");
	}
}
