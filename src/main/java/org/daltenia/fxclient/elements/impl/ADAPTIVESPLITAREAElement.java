/*
 * Wraps a CC_AdaptiveSplitArea as a page element. Attribute setters store the decoded value and
 * raise a change flag; applyComponentData later pushes only the flagged values onto the split area
 * and clears each flag, so repeated applies do not re-send unchanged settings. createComponent
 * must run before applyComponentData or registerChild, because both dereference m_splitArea. Each
 * registered child that has a component is added to the split area as content, in registration
 * order.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_AdaptiveSplitArea;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Element around CC_AdaptiveSplitArea
 */
public class ADAPTIVESPLITAREAElement extends PageElementColumn {

	public final static String ORIENTATION_HORIZONTAL = "horizontal";
	public final static String ORIENTATION_VERTICAL = "vertical";

	ADAPTIVESPLITAREAElement m_this = this;

	String m_orientation = ORIENTATION_HORIZONTAL;
	boolean m_changeOrientation = false;
	public void setOrientation( String value )
	{
		m_orientation = value;
		m_changeOrientation = true;
	}
	public String getOrientation()
	{
		return m_orientation;
	}
	
	int m_dividersize = 10;
	boolean m_changeDividersize = false;
	public void setDividersize( String value )
	{
		m_dividersize = ValueManager.decodeSize(value, 10);
		m_changeDividersize = true;
	}
	public String getDividersize()
	{
		return "" + m_dividersize;
	}
	
	int m_splitsize = 10;
	boolean m_changeSplitsize = false;
	public void setSplitsize( String value )
	{
		m_splitsize = ValueManager.decodeInt( value, -1 );
	}
	public String getSplitsize()
	{
		return "" + m_splitsize;
	}
	
	String m_closetrigger = null;
	boolean m_changeClosetrigger = false;
	public void setClosetrigger( String value )
	{
		m_closetrigger = value;
		m_changeClosetrigger = true;
	}
	public String getClosetrigger()
	{
		return m_closetrigger;
	}
	
	
	// ----------------------------------------------------------
	// element standard implementation
	// ----------------------------------------------------------

	CC_AdaptiveSplitArea m_splitArea;

	@Override
	public void createComponent() {
		m_splitArea = new CC_AdaptiveSplitArea( getPage() );
		ComponentOrientator.orientate(m_splitArea);
	}

	@Override
	public void destroyElement() {
		super.destroyElement();

		// super.destroyElement runs first, so the parent's teardown still sees a live split area
		// before these references are dropped.
		m_this = null;
		m_splitArea = null;
		m_closetrigger = null;
		m_orientation = null;
	}

	@Override
	public CC_Control getComponent() {
		return m_splitArea;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if( m_changeOrientation )
		{
			m_changeOrientation = false;
			// The match is exact and case-sensitive, so "vertical", "Horizontal" or any other
			// string selects the vertical layout.
			if( m_orientation.equals( ORIENTATION_HORIZONTAL ))
			{
				m_splitArea.setOrientationHorizontal( true );
			}
			else
			{
				m_splitArea.setOrientationHorizontal( false );
			}
		}
		if( m_changeDividersize )
		{
			m_changeDividersize = false;
			m_splitArea.setDividerSize( m_dividersize );
		}
		if( m_changeClosetrigger )
		{
			m_changeClosetrigger = false;
			// The content of the trigger is never inspected: any non-null value closes the first
			// content. Every setClosetrigger call re-raises the flag, so sending the same value
			// again closes it again.
			if( m_closetrigger != null )
			{
				m_splitArea.closeContent1();
			}
		}
	}
	
	@Override
	public void registerChild(PageElement child) {
		super.registerChild(child);
		// Children without a component are registered with the parent but left out of the split
		// area, which is why they take no split position.
		if( child.getComponent() != null )
		{
			m_splitArea.addContent( child.getComponent() );
		}
	}

}
