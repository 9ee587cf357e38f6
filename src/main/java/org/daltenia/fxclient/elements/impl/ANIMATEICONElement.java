/*
 * Implements a toggle icon button that, when switched, writes values into attributes of other page
 * elements addressed by id, calling their String setters by reflection. referredid,
 * referredattribute, from and to are parallel comma-separated lists: a true value writes the "to"
 * entries and a false value writes the "from" entries. Server values arrive through setValue and
 * are applied in applyComponentData as internal calls. User clicks go through triggerServer, which
 * flips the value, reports it as dirty and may invoke the server action. m_value and
 * m_lastServerValue are shared by both paths, so the echo of a locally made change is ignored.
 */
package org.daltenia.fxclient.elements.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElement;

public class ANIMATEICONElement extends ICONElement {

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

	Image m_imageIcon;

	@Override
	public void setImage(String image) {
		super.setImage(image);
		// m_image is the field that super.setImage has just filled, so the base icon is loaded
		// from the new image reference. The page must already be reachable when this setter runs.
		m_imageIcon = getPage().loadImageIcon( m_image ); 
	}

	String m_imageto;
	Image m_imagetoIcon;
	boolean m_changeImageto = false;

	public void setImageto(String imageto) {
		m_imageto = imageto;
		m_imagetoIcon = getPage().loadImageIcon( m_imageto );
		m_changeImageto = true;
	}

	public String getImageto() {
		return m_imageto;
	}

	
	boolean m_firstSetValue = true;
	boolean m_value = true;
	boolean m_changeValue = false;
	public void setValue( String value )
	{
		if( value == null )
			return;
		// Repeating the last seen string is a no-op. This also drops the server's echo of "true"
		// or "false" after a local toggle, because processAction records that string.
		if( m_lastServerValue.equals( value ))
			return;
		m_lastServerValue = value;
		boolean newValue = ValueManager.decodeBoolean( value, false );
		// The first accepted value always raises the flag, even when it equals the initial true,
		// so the targets are synchronised once.
		if( ( m_value != newValue ) || m_firstSetValue )
		{
			m_value = newValue;
			m_changeValue = true;
			m_firstSetValue = false;
		}
	}
	public String getValue()
	{
		return "" + m_value;
	}

	public String getTriggerFromOutside() {
		return "";
	}

	public void setTriggerFromOutside(String triggerFromOutside) {
		// Whatever value is passed, setting this attribute acts like a click and toggles the
		// element.
		triggerServer(null);
	}

	@Override
	public void createComponent() {
		super.createComponent();
		super.setDoubleclickenabled("true");
		getPage().addNotifiedByPageUpdateElements(this);

		m_button.getStyleMgmt().setStyleOpacity( 1 ); // always 1 here

	}

	@Override
	public void applyComponentData() {
		// The flag is only cleared here; the from list is read directly by processAction.
		if (m_changeFrom) {
			m_changeFrom = false;
		}
		super.applyComponentData();
		
		// This runs after super.applyComponentData, so the button is fully configured before
		// targets and the icon are updated.
		if (m_changeValue) {
			m_changeValue = false;
			processAction( m_value, true );
		}
	}

	@Override
	public void notifyPageUpdate() {
		super.notifyPageUpdate();
	}

	@Override
	protected void triggerServer( CC_Event event )
	{
		processAction( ! m_value, false );
	}
	
	private void processAction( boolean valueToSet, boolean internalCall )
	{
		if( internalCall )
		{
			// When the referred attribute is exactly "triggerFromOutside", server-driven values
			// stop here. m_value keeps what setValue stored, and no target is written, which keeps
			// the external trigger from firing again.
			if( m_referredattribute.equals( "triggerFromOutside" ))
			{
				return;
			}
		}
		// m_value is updated before the referredid check, so without targets the value still
		// toggles, but the icon and m_lastServerValue stay untouched.
		m_value = valueToSet;
		if( m_referredid == null )
			return;
		String[] referredIds = ValueManager.decodeStraightCSV(m_referredid);
		String[] referredAttributes = ValueManager
				.decodeStraightCSV(m_referredattribute);
		String[] froms = ValueManager.decodeStraightCSV(m_from);
		String[] tos = ValueManager.decodeStraightCSV(m_to);
		// Index i picks the i-th entry of each list. With ids "a,b", attributes "visible,text",
		// from "false,x" and to "true,y", a true value sets a.visible to "true" and b.text to "y".
		// A missing entry throws for that target only; the error is logged and the loop continues.
		for (int i = 0; i < referredIds.length; i++) {
			try {
				PageElement pe = findPageElementById(referredIds[i]);
				if (pe != null) {
					String fromValue = froms[i];
					String toValue = tos[i];
					if (m_value) {
						setAttributeValue(pe, referredAttributes[i], toValue);
					} else {
						setAttributeValue(pe, referredAttributes[i], fromValue);
					}
					// The change is applied at once, so the target shows the new attribute without
					// waiting for the next apply cycle.
					pe.applyComponentData();
				}
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR,
						"Error during processing of ANIMATEICON", t);
			}
		}
		updateIcon();
		
		m_lastServerValue = "" + m_value;
		if( ! internalCall )
		{
			// Only user-initiated toggles are reported; internal calls come from the server and
			// must not be sent back.
			registerDirtyInformation(getId(), "" + m_value );
			boolean flushServer = getFlushAsBoolen();
			if( flushServer )
			{
				getPage().callServerWhenPossible( this, getId() + ".action", "invoke", null );
				
			}
		}
	}
	
	private void updateIcon() {
		// The icon is only swapped when an imageto image is configured: true shows the base image
		// and false shows the imageto image.
		if (m_imagetoIcon != null) {
			if (m_value) {
				CCImageViewWrapper imageView = new CCImageViewWrapper();
				imageView.setImage(m_imageIcon);
				m_button.setGraphic(imageView);
			} else {
				CCImageViewWrapper imageView = new CCImageViewWrapper();
				imageView.setImage(m_imagetoIcon);
				m_button.setGraphic(imageView);
			}
		}

	}

	
	/**
	 * This sentinel differs from "true" and "false", so the first real value passed to setValue is
	 * never mistaken for a repeat.
	 */
	String m_lastServerValue = "inittini";
	
	private String getAttributeValue(PageElement pe, String attribute) {
		try {
			// The getter name is "get" plus the attribute with its first character passed through
			// ValueManager.toUpperCaseId, in the same way as setAttributeValue builds the setter
			// name.
			String methodName = "get"
					+ ValueManager.toUpperCaseId(attribute.substring(0, 1))
					+ attribute.substring(1);
			Method m = pe.getClass().getMethod(methodName );
			String result = (String) m.invoke(pe, new String[] {});
			return result;
		} catch (Throwable t) {
			// Any failure, such as a null element, a missing getter or a non-String result, is
			// logged at info level and yields null.
			CLog.L.log(CLog.LL_INF, "Could not get attribute value: "
					+ attribute);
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
			// getMethod only finds public methods, so a target needs a public setter taking one
			// String.
			Method m = pe.getClass().getMethod(methodName,
					new Class[] { String.class });
			m.invoke(pe, new String[] { value });
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "", t);
		}
	}

	/**
	 * Produces the current values of all referenced attributes as one encoded CSV string. Targets
	 * whose getter fails contribute a null entry.
	 */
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
