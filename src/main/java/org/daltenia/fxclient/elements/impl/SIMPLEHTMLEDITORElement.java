/*
 * Connects an HTML text property to a CC_HTMLEditor. Text set by the server is pushed into the
 * editor on the next applyComponentData. Before each server call, notifyCallServer reports the
 * editor's current HTML if it differs from that text.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_HTMLEditor;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * SIMPLEHTMLEDITOR custom element (based on CC_HTMLEditor)
 *
 *
 */
public class SIMPLEHTMLEDITORElement extends PageElementColumn
{
	CC_HTMLEditor m_editor;	
	public void setText(String value)
	{
		m_text = value;
		m_changeText = true;
	}
	public String getText() { return m_text; }
	String m_text;
	boolean m_changeText = false;	



	@Override
	public void createComponent() 
	{
		m_editor = new CC_HTMLEditor(getPage());
		getPage().addNotifiedByCallServerElements(this);
	}
	
	@Override
	public void applyComponentData() 
	{
		super.applyComponentData();
		if (m_changeText)
		{
			m_changeText = false;
			m_editor.setHtmlText(m_text);
		}
	}

	
	@Override
	public void destroyElement()
	{
		super.destroyElement();		
		m_editor = null;
		m_text = null;
	}

	@Override
	public CC_Control getComponent() 
	{
		return m_editor;
	}
	
	@Override
	public boolean notifyCallServer() 
	{
		super.notifyCallServer();
		String text = m_editor.getHtmlText();
		// A difference from the last server-set text registers the editor's HTML under the element
		// id; the comparison runs again on every server call.
		if ((m_text == null && text != null) || (!m_text.equals(text)))
		{
			registerDirtyInformation(getId(), text, false, true, null, false);
		}
		// Returns true whatever the base class returned.
		return true;
	}

}
