/*
 * Mirrors a scroll bar's settings between the page and a CC_ScrollBar. Each setter decodes its
 * string into a field and raises a matching change flag. applyComponentData later pushes only the
 * flagged values into the control and clears their flags, so createComponent must have run first.
 * When the user moves the bar, the control's listener calls processChangeByUser, which stores the
 * new value and registers it as dirty information under the element id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollBar;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * SCROLLBAR custom element (based on CC_ScrollBar)
 *
 *
 */
public class SCROLLBARElement extends PageElementColumn
{
	CC_ScrollBar m_scrollBar;	
	public void setOrientation(String value)
	{
		m_orientation = value;
		m_changeOrientation = true;
	}
	public String getOrientation() { return m_orientation; }
	String m_orientation = "horizontal";
	/**
	 * Change flags start true, so the first applyComponentData pushes orientation, min 0, max 100,
	 * value 0 and size 20 even if no setter was called.
	 */
	boolean m_changeOrientation = true;	
	public void setSbminvalue(String value)
	{
		// Passes 0 as the default to ValueManager.decodeLong; the max and size setters pass 100
		// and 20, matching the field initialisers.
		m_sbminvalue = ValueManager.decodeLong(value, 0);
		m_changeSbminvalue = true;
	}
	public String getSbminvalue() { return "" + m_sbminvalue; }
	long m_sbminvalue = 0;
	boolean m_changeSbminvalue = true;	
	public void setSbmaxvalue(String value)
	{
		m_sbmaxvalue = ValueManager.decodeLong(value, 100);
		m_changeSbmaxvalue = true;
	}
	public String getSbmaxvalue() { return "" + m_sbmaxvalue; }
	long m_sbmaxvalue = 100;
	boolean m_changeSbmaxvalue = true;	
	public void setValue(String value)
	{
		m_value = ValueManager.decodeLong(value, 0);
		m_changeValue = true;
	}
	public String getValue() { return "" + m_value; }
	long m_value = 0;
	boolean m_changeValue = true;	
	public void setSbsize(String value)
	{
		m_sbsize = ValueManager.decodeLong(value, 20);
		m_changeSbsize = true;
	}
	public String getSbsize() { return "" + m_sbsize; }
	long m_sbsize = 20;
	boolean m_changeSbsize = true;
	public void setScrollbartype(String value)
	{
		if (ValueManager.checkIfStringsAreEqual(value, m_scrollbartype))
			return;
		m_scrollbartype = value;
	}
	public String getScrollbartype() { return m_scrollbartype; }
	String m_scrollbartype;

	@Override
	public void createComponent() 
	{
		m_scrollBar = new CC_ScrollBar(getPage());
		m_scrollBar.setListener
		(
			new CC_ScrollBar.IListener() {
				@Override
				public void reactOnValueChanged(long newValue) {
					processChangeByUser();
				}
			}
		);
	}
	
	@Override
	public void destroyElement()
	{
		super.destroyElement();		
		m_scrollBar = null;		
	}

	@Override
	public CC_Control getComponent() 
	{
		return m_scrollBar;
	}

	@Override
	public void applyComponentData() 
	{
		if (m_changeOrientation)
		{
			m_changeOrientation = false;
			m_scrollBar.setOrientation(m_orientation);
		}
		if (m_changeSbminvalue)
		{
			m_changeSbminvalue = false;
			m_scrollBar.setMinValue(m_sbminvalue);
		}
		if (m_changeSbmaxvalue)
		{
			m_changeSbmaxvalue = false;
			m_scrollBar.setMaxValue(m_sbmaxvalue);
		}
		// The value is pushed after min and max, so when all three change in one pass the control
		// already has the new range when it receives the value.
		if (m_changeValue)
		{
			m_changeValue = false;
			m_scrollBar.setValue(m_value);
		}
		if (m_changeSbsize)
		{
			m_changeSbsize = false;
			m_scrollBar.setSbsize(m_sbsize);
		}
		super.applyComponentData();
	}
	
	protected void processChangeByUser ()
	{
		// Comparing first keeps an unchanged value from being reported, e.g. when the control
		// reports 40 and m_value already holds 40; a drag from 40 to 55 stores 55 and registers
		// "55".
		if (m_value == m_scrollBar.getValue())
			return;
		m_value = m_scrollBar.getValue();	
		registerDirtyInformation(getId(), ""+m_value);
	}

}
