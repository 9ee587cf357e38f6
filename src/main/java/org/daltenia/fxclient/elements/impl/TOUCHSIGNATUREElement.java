/*
 * Captures a signature drawn on a touch pad and sends it as CSV pixel values. Strokes only set a
 * changed flag; because createComponent registers the element with the page to be notified on
 * server calls, notifyCallServer exports the pixels and registers them as dirty information once
 * per change. applyComponentData pushes the pixel factor and any server-supplied pixel values into
 * the control.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TouchSignature;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * The <TOUCHSIGNATURE> element allows to capture signatures. A changed signature is
 * transferred as pixel values when the page calls the server.
 * 
 */
public class TOUCHSIGNATUREElement extends PageElementColumn
{
    String               m_pixelvalues;
    boolean              m_changePixelvalues = false;

    int                  m_pixelresolution   = 5;
    /**
     * Starts true so the first apply sets the default factor of 5 on the control.
     */
    boolean              m_changePixelresolution = true;

    CC_TouchSignature    m_signature;

    boolean              m_signatureHasChanged = false;

    public void setPixelvalues(String value)
    {
        m_pixelvalues = value;
        m_changePixelvalues = true;
    }

    public String getPixelvalues()
    {
        return m_pixelvalues;
    }

    public void setPixelresolution(String value)
    {
        // 5 is passed as decodeInt's fallback argument, matching the field's initial value.
        m_pixelresolution = ValueManager.decodeInt(value, 5);
        m_changePixelresolution = true;
    }

    public String getPixelresolution()
    {
        return "" + m_pixelresolution;
    }

    @Override
    public void createComponent()
    {
        m_signature = new CC_TouchSignature(getPage());
        m_signature.setListener(new CC_TouchSignature.IListener() {
			@Override
			public void reactOnSignatureChange() {
				m_signatureHasChanged = true;
			}
        });
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_signature = null;
        m_pixelvalues = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_signature;
    }

    @Override
    public boolean notifyCallServer()
    {
    	if (m_signatureHasChanged)
    	{
    		// The flag is cleared before exporting, so an unchanged signature is not sent again on
    		// the next server call.
    		m_signatureHasChanged = false;
    		m_pixelvalues = m_signature.exportCSV();
    		registerDirtyInformation(getId(), m_pixelvalues);
    	}
    	return super.notifyCallServer();
    }
    
    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changePixelresolution)
        {
        	m_changePixelresolution = false;
        	// The factor is applied before any pixel values are imported.
        	m_signature.setFactor(m_pixelresolution);
        }
        if (m_changePixelvalues)
        {
        	m_changePixelvalues = false;
        	m_signature.importCSV(m_pixelvalues);
        }
    }

}
