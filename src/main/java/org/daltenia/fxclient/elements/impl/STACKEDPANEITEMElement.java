package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PaneWithShade;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * The element's component is the shaded pane wrapping a flex table. Style handling and
 * getContainer use the inner table.
 */
public class STACKEDPANEITEMElement extends PageElementContainer
{

	CC_PaneWithShade<CC_FlexTable> m_paneWithShade;

	CC_FlexTable m_container;

	String m_trigger;

	boolean m_changeTrigger;

	public void setTrigger(String p)
	{
		m_trigger = p;
		m_changeTrigger = true;
	}

	public String getTrigger()
	{
		return m_trigger;
	}

	public void createComponent()
	{
		m_container = new CC_FlexTable(getPage());
		m_container.applyStyleSequence("cc_stackedpaneitem");
		m_paneWithShade = new CC_PaneWithShade<CC_FlexTable>(getPage(), m_container);

	}

	public void destroyElement()
	{
		super.destroyElement();
		m_paneWithShade = null;
		m_container = null;
	}

	public CC_Control getComponent()
	{
		return m_paneWithShade;
	}

	@Override
	protected CC_Control getComponentForStyleMgmt()
	{
		return m_container;
	}

	public CC_FlexTable getContainer()
	{
		return m_container;
	}

	public void applyComponentData()
	{
		super.applyComponentData();

		if (m_changeTrigger)
		{
			m_changeTrigger = false;
			// Any non-null trigger brings this item to the front, even if it repeats the previous
			// value. The parent must be a STACKEDPANEElement, or the cast fails.
			if (m_trigger != null)
			{
				((STACKEDPANEElement) getParent()).bringToFront(this);
			}
		}

	}

	public void notifyServerBroughtToFront()
	{
		// This calls "invoke" on the id plus ".action", e.g. id "item1" gives "item1.action".
		getPage().callServerWhenPossible(this, getId() + ".action", "invoke", null);
	}

}
