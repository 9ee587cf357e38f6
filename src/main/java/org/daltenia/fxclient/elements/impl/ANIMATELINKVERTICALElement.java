/*
 * Implements a vertical link that toggles attributes of other page elements between parallel
 * comma-separated "from" and "to" lists. Unlike the icon variant, it reads each target's current
 * attribute by reflection and flips that target to the opposite list entry. Server values are
 * received through setValue and are acted on in notifyPageUpdate, which createComponent registers
 * for. That happens only when the targets' current CSV still shows the opposite state. A user
 * click runs the same toggle, then reports the resulting value as dirty and may call the server.
 */
package org.daltenia.fxclient.elements.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.PageElement;

public class ANIMATELINKVERTICALElement extends LINKVERTICALElement {

	boolean m_currentValue = false;
	String m_currentValueStr;

	String m_referredid;

	public void setReferredid(String referredid) {
		m_referredid = referredid;
	}

	public String getReferredid() {
		return m_referredid;
	}

	String m_referredattribute;

	public void setReferredattribute(String referredattribute) {
		m_referredattribute = referredattribute;
	}

	public String getReferredattribute() {
		return m_referredattribute;
	}

	String m_from;
	boolean m_changeFrom = false;

	public void setFrom(String from) {
		m_from = from;
		m_changeFrom = true;
	}

	public String getFrom() {
		return m_from;
	}

	String m_to;
	boolean m_changeTo = false;

	public void setTo(String to) {
		m_to = to;
		m_changeTo = true;
	}

	public String getTo() {
		return m_to;
	}

	boolean m_firstSetValue = true;
	boolean m_value = false;
	boolean m_changeValue = false;

	public void setValue(String value) {
		if (value == null)
			return;
		if( m_lastServerValue.equals( value ))
			return;
		m_lastServerValue = value;
		boolean newValue = ValueManager.decodeBoolean(value, false);
		if ((m_value != newValue) || m_firstSetValue) {
			m_value = newValue;
			m_changeValue = true;
			m_firstSetValue = false;
		}
	}

	public String getValue() {
		return "" + m_value;
	}

	@Override
	public void createComponent() {
		super.createComponent();
		getPage().addNotifiedByPageUpdateElements(this);
	}

	@Override
	public void applyComponentData() {
		if (m_changeFrom) {
			m_changeFrom = false;
			// A new from list resets the tracked state to "from", so m_value is derived against
			// the current lists.
			m_currentValueStr = m_from;
		}
		super.applyComponentData();
	}

	@Override
	public void notifyPageUpdate() {
		if (m_changeValue) {
			m_changeValue = false;
			// The targets are read back as one encoded string and compared with m_from or m_to as
			// a whole. For a true value, the toggle runs only if every target still holds its
			// "from" entry. Targets already at "to", or in a mixed state, are left alone.
			String currentValueStr = buildCurrentValueString();
			
			if( m_value )
			{
				if( currentValueStr.equals( m_from ))
				{
					processAction( true );
				}
			}
			else
			{
				if( currentValueStr.equals( m_to ))
				{
					processAction( true );
				}
			}
		}
		// The subclass check runs first, so super.notifyPageUpdate sees targets already toggled.
		super.notifyPageUpdate();
	}

	@Override
	protected void triggerServer() {
		processAction( false );
	}
	
	private void processAction( boolean internalCall )
	{
		if (m_referredid == null)
			return;
		String[] referredIds = ValueManager.decodeStraightCSV(m_referredid);
		String[] referredAttributes = ValueManager
				.decodeStraightCSV(m_referredattribute);
		String[] froms = ValueManager.decodeStraightCSV(m_from);
		String[] tos = ValueManager.decodeStraightCSV(m_to);
		for (int i = 0; i < referredIds.length; i++) {
			try {
				PageElement pe = findPageElementById(referredIds[i]);

				String fromValue = froms[i];
				String toValue = tos[i];

				// A null actual value, from a failed getter, is treated as "from", so such a
				// target is switched to "to".
				String actualValue = getAttributeValue(pe, referredAttributes[i]);
				if (actualValue == null) {
					actualValue = fromValue;
				}
				// Each target is flipped on its own. A target currently at "to", or at any other
				// value, is set back to "from".
				if (fromValue.equals(actualValue)) {
					setAttributeValue(pe, referredAttributes[i], toValue);
					// Only the last processed target decides the value of m_currentValueStr, and
					// through it m_value below.
					m_currentValueStr = m_to;
				} else {
					setAttributeValue(pe, referredAttributes[i], fromValue);
					m_currentValueStr = m_from;
				}
				pe.applyComponentData();
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR,
						"Error during processing of ANIMATEICON", t);
			}
		}
		m_currentValue = !m_currentValue;
		
		// The value is false exactly when the last target was set to "from", and true in every
		// other case.
		if( m_currentValueStr.equals( m_from ))
		{
			m_value = false;
		}
		else
		{
			m_value = true;
		}
		if( ! internalCall )
		{
			registerDirtyInformation(getId(), "" + m_value );
			// For user actions the reported value is remembered, so the server's echo of it is
			// ignored by setValue.
			m_lastServerValue = "" + m_value;
			boolean flushServer = ValueManager.decodeBoolean(getFlush(), false);
			// The server action is invoked only when flush is set; getFlush is decoded with false
			// as the value passed for a missing setting.
			if (flushServer)
				getPage().callServer(this, getId() + ".action", "invoke");
		}
	}
	
	String m_lastServerValue = "inittini";

	private String getAttributeValue(PageElement pe, String attribute) {
		try {
			String methodName = "get"
					+ ValueManager.toUpperCaseId(attribute.substring(0, 1))
					+ attribute.substring(1);
			Method m = pe.getClass().getMethod(methodName, new Class[] {});
			String result = (String) m.invoke(pe, new String[] {});
			return result;
		} catch (Throwable t) {
			// Unlike in the icon variant, a failed read here is logged at error level; callers
			// then treat the null as "from".
			CLog.L.log(CLog.LL_ERR, "", t);
			return null;
		}
	}

	private void setAttributeValue(PageElement pe, String attribute,
			String value) {
		try {
			CLog.L.log(CLog.LL_INF, "Setting attribute " + attribute
					+ " with " + value);
			String methodName = "set"
					+ ValueManager.toUpperCaseId(attribute.substring(0, 1))
					+ attribute.substring(1);
			Method m = pe.getClass().getMethod(methodName,
					new Class[] { String.class });
			m.invoke(pe, new String[] { value });
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "", t);
		}
	}

	private String buildCurrentValueString() {
		String[] referredIds = ValueManager.decodeStraightCSV(m_referredid);
		String[] referredAttributes = ValueManager
				.decodeStraightCSV(m_referredattribute);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < referredIds.length; i++) {
			PageElement pe = findPageElementById(referredIds[i]);
			String value = getAttributeValue(pe, referredAttributes[i]);
			values.add(value);
		}
		return ValueManager.encodeCSV(values);
	}

}
