/*
 * Mirrors a numeric slider. String properties from the page are decoded into doubles, booleans or
 * strings, each with its own change flag. applyComponentData pushes only the flagged ones to the
 * CC_Slider and clears their flags. Moving the slider calls processChangeByUser through the
 * listener set in createComponent. That method stores the new value and registers it as dirty
 * information, except while the page is processing XML or when the value has not changed.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Slider;
import org.daltenia.fxclient.elements.PageElementColumn;

public class SLIDERElement extends PageElementColumn {

    CC_Slider m_slider;
    
    /**
     * Fallbacks when decodeDouble cannot read the text: value and min 0, max 100, minor tick
     * spacing 10, major tick spacing 50.
     */
    double m_value;
    boolean m_changeValue = false;
    public void setValue(String s) {
        m_value = ValueManager.decodeDouble(s, 0);
        m_changeValue = true;
    }
    /**
     * Returned as Java double text, e.g. "0.0" or "42.5"; the other numeric getters use the same
     * form.
     */
    public String getValue() {
        return ""+m_value;
    }
    
    double m_minvalue;
    boolean m_changeMinvalue = false;
    public void setMinvalue(String s) {
        m_minvalue = ValueManager.decodeDouble(s, 0);
        m_changeMinvalue = true;
    }
    public String getMinvalue() {
        return ""+m_minvalue;
    }
    
    double m_maxvalue;
    boolean m_changeMaxvalue = false;
    public void setMaxvalue(String s) {
        m_maxvalue = ValueManager.decodeDouble(s, 100);
        m_changeMaxvalue = true;
    }
    public String getMaxvalue() {
        return ""+m_maxvalue;
    }
    
    double m_minortickspacing;
    boolean m_changeMinortickspacing = false;
    public void setMinortickspacing(String s) {
        m_minortickspacing = ValueManager.decodeDouble(s, 10);
        m_changeMinortickspacing = true;
    }
    public String getMinortickspacing() {
        return ""+m_minortickspacing;
    }
    
    double m_majortickspacing;
    boolean m_changeMajortickspacing = false;
    public void setMajortickspacing(String s) {
        m_majortickspacing = ValueManager.decodeDouble(s, 50);
        m_changeMajortickspacing = true;
    }
    public String getMajortickspacing() {
        return ""+m_majortickspacing;
    }
    
    boolean m_snaptoticks = false;
    boolean m_changeSnaptoticks = false;
    public void setSnaptoticks(String s) {
        m_snaptoticks = ValueManager.decodeBoolean(s, false);
        m_changeSnaptoticks = true;
    }
    public String getSnaptoticks() {
        return ""+m_snaptoticks;
    }
    
    boolean m_paintlabels = true;
    boolean m_changePaintlabels = false;
    public void setPaintlabels(String s) {
        m_paintlabels = ValueManager.decodeBoolean(s, true);
        m_changePaintlabels = true;
    }
    public String getPaintlabels() {
        return ""+m_paintlabels;
    }
    
    String m_valuestringconversion = null;
    boolean m_changeValuestringconversion = false;
    public void setValuestringconversion(String s) {
        m_valuestringconversion = s;
        m_changeValuestringconversion = true;
    }
    public String getValuestringconversion() {
        return m_valuestringconversion;
    }
    
    String m_orientation = "horizontal";
    boolean m_changeOrientation = false;
    /**
     * Stored as given, with no decoding or equality check; every call flags a re-send.
     */
    public void setOrientation(String s) {
    	m_orientation = s;
    	m_changeOrientation = true;
    }
    public String getOrientation() {
    	return m_orientation;
    }

    boolean m_showcurrentvalue = true;
    boolean m_changeShowcurrentvalue = false;
    public void setShowcurrentvalue(String s) {
        m_showcurrentvalue = ValueManager.decodeBoolean(s, true);
        m_changeShowcurrentvalue = true;
    }
    public String getShowcurrentvalue() {
        return ""+m_showcurrentvalue;
    }
    
    @Override
    public void createComponent() {
        m_slider = new CC_Slider(getPage());
        // Every reported change goes through processChangeByUser, which decides whether it is
        // sent.
        m_slider.setListener(new CC_Slider.IListener() {
            public void reactOnValueChanged(double newValue) {
                processChangeByUser();
            }
        });
    }
    
    @Override
    public void destroyElement() {
        super.destroyElement();
        m_slider = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_slider;
    }
    
    @Override
    public void applyComponentData() {
        super.applyComponentData();
        
        if (m_changeShowcurrentvalue) {
            m_changeShowcurrentvalue = false;
            m_slider.setShowCurrentValue(m_showcurrentvalue);
        }
        if (m_changeValuestringconversion) {
            m_changeValuestringconversion = false;
            // Null or empty text clears the conversion by passing null.
            if (m_valuestringconversion != null && m_valuestringconversion.length() != 0) {
                // Keys are decoded to doubles so they match slider values. A key decodeDouble
                // cannot read becomes 0. Keys that decode to the same number, such as "5" and
                // "5.0", collapse so that only one of their labels survives.
                Map<String, String> vss = ValueManager.decodeComplexValue(m_valuestringconversion);
                Map<Number, String> dss = new HashMap<Number, String>();
                for (String key : vss.keySet()) {
                    double d = ValueManager.decodeDouble(key, 0);
                    String s = vss.get(key);
                    dss.put(d, s);
                }
                m_slider.setValueStringConversion(dss);;
            } else {
                m_slider.setValueStringConversion(null);
            }
        }
        // Range and tick settings are pushed before the value further down, so a value and a new
        // range sent together reach the slider range first.
        if (m_changeMinvalue) {
            m_changeMinvalue = false;
    		m_slider.setMin(m_minvalue);
        }
        if (m_changeMaxvalue) {
            m_changeMaxvalue = false;
    		m_slider.setMax(m_maxvalue);
        }
        if (m_changeMajortickspacing) {
            m_changeMajortickspacing = false;
    		m_slider.setMajorTickSpacing(m_majortickspacing);;
        }
        if (m_changeMinortickspacing) {
            m_changeMinortickspacing = false;
    		m_slider.setMinorTickSpacing(m_minortickspacing);
        }
        if (m_changeSnaptoticks) {
            m_changeSnaptoticks = false;
    		m_slider.setSnapToTicks(m_snaptoticks);
        }
        if (m_changePaintlabels) {
            m_changePaintlabels = false;
    		m_slider.setShowTickLabels(m_paintlabels);
        }
        if (m_changeValue) {
            m_changeValue = false;
    		m_slider.setValue(m_value);
        }
        if (m_changeOrientation) {
        	m_changeOrientation = false;
        	m_slider.setOrientation(m_orientation);
        }
    }    
    
    protected void processChangeByUser() {
        if (getPage() == null)
            return;
        // Skipping changes during XML processing keeps values applied from the server from being
        // sent straight back as user input.
        if (getPage().isJustProcessingXML())
            return;
        // Also drops reports where the slider already holds the stored value, e.g. the value
        // applyComponentData just set.
        if (m_value == m_slider.getValue())
            return;
        m_value = m_slider.getValue();
        // The number text, e.g. "42.0", goes through FXValueManager.updateStringDouble2Int before
        // it is registered.
        registerDirtyInformation(getId(), FXValueManager.updateStringDouble2Int("" + m_value));
    }

}
