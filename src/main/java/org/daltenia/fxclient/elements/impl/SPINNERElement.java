package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_Spinner;

/**
 * Each setter stores the decoded value and raises its change flag; applyComponentData pushes only
 * the flagged values to the spinner and clears each flag before pushing it.
 */
public class SPINNERElement extends FORMATTEDFIELDElement
{
	private CC_Spinner m_spinner()
	{
		return (CC_Spinner) m_field;
	}

	Double m_value;
	boolean m_changeValue = false;

	@Override
	public void setValue(String p)
	{

		if (p == null)
		{
			m_value = null;
		}
		else
		{
			m_value = ValueManager.decodeDouble(p, 0);
		}
		;
		m_changeValue = true;
	};

	@Override
	public String getValue()
	{
		// With no value this returns the text "null", because Java string concatenation renders a
		// null Double that way.
		return m_value + "";
	};

	double m_minvalue;
	boolean m_changeMinvalue = false;

	public void setMinvalue(String p)
	{
		m_minvalue = ValueManager.decodeDouble(p, 0);
		m_changeMinvalue = true;
	};

	public String getMinvalue()
	{
		return m_minvalue + "";
	};

	double m_maxvalue;
	boolean m_changeMaxvalue = false;

	public void setMaxvalue(String p)
	{
		m_maxvalue = ValueManager.decodeDouble(p, 0);
		m_changeMaxvalue = true;
	};

	public String getMaxvalue()
	{
		return m_maxvalue + "";
	};

	double m_increment;
	boolean m_changeIncrement = false;

	public void setIncrement(String p)
	{
		m_increment = ValueManager.decodeDouble(p, 1);
		m_changeIncrement = true;
	};

	public String getIncrement()
	{
		return m_increment + "";
	};

	boolean m_editable;
	boolean m_changeEditable = false;

	public void setEditable(String p)
	{
		m_editable = ValueManager.decodeBoolean(p, false);
		m_changeEditable = true;
	};

	public String getEditable()
	{
		return m_editable + "";
	};

	protected void createFieldComponent(Map<String, String> properties)
	{
		m_field = new CC_Spinner(getPage());
	};

	public void applyComponentData()
	{
		super.applyComponentData();
		// The range goes to the spinner before the value in the same pass, so a value and its new
		// bounds set together arrive bounds first.
		if (m_changeMinvalue)
		{
			m_changeMinvalue = false;
			m_spinner().setMinValue(m_minvalue);
		}
		;
		if (m_changeMaxvalue)
		{
			m_changeMaxvalue = false;
			m_spinner().setMaxValue(m_maxvalue);
		}
		;
		if (m_changeValue)
		{
			m_changeValue = false;
			// The spinner shows and sends the value as it steps it ("5", not "5.0"); it also counts
			// as the server's text, so an unchanged value is not sent back.
			if (m_value != null)
			{
				m_text = FXValueManager.updateStringDouble2Int(m_value + "");
			}
			else
			{
				m_text = null;
			}
			m_spinner().setValue(m_text);
			;
		}
		;
		if (m_changeEditable)
		{
			m_changeEditable = false;
			m_spinner().setCCEditable(m_editable);
		}
		;
		if (m_changeIncrement)
		{
			m_changeIncrement = false;
			m_spinner().setIncrement(m_increment);
		}
		;

	}
}
