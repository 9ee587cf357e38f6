/*
 * Shows a single glyph on a button by taking the FontAwesome font family and turning a hex code
 * into one character of button text. Setters only store values and raise change flags.
 * applyComponentData converts them and then hands over to the button's own apply pass, which
 * pushes the new text to the control.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class AWESOMEFONTICONElement extends BUTTONElement
{
    
    String m_iconhexcode;
    boolean m_changeIconhexcode;

    int    m_iconsize;
    boolean m_changeIconsize;
    
    
    public void setIconhexcode(
        String value)
    {
        m_iconhexcode = value;
        m_changeIconhexcode = true;
    }
    
    public String getIconhexcode()
    {
        return m_iconhexcode;
    }

    public void setIconsize(
        String value)
    {
        // Unparsable input becomes 0, and applyComponentData ignores sizes that are not above 0,
        // so the font set in createComponent stays.
        m_iconsize = ValueManager.decodeInt(value, 0);
        m_changeIconsize = true;
    }
    
    public String getIconsize()
    {
        return m_iconsize + "";
    }

    @Override
    public void createComponent()
    {
        super.createComponent();
        setFont("family:FontAwesome");
    }

    @Override
    public void applyComponentData()
    {
        // This runs before super.applyComponentData because setText only raises the button's text
        // flag, and the parent pass then shows the glyph. A failed conversion is only logged and
        // leaves the previous text in place.
        if (m_changeIconhexcode)
        {
            m_changeIconhexcode = false;
            if (m_iconhexcode != null)
            {
                try
                {
                    char c = ValueManager.convertHexCodeToChar(m_iconhexcode);
                    setText(c + "");
                } catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_INF, "Problem rendering awesomefont icon: " + m_iconhexcode);
                }                
            }
            
        }
        if (m_changeIconsize)
        {
            m_changeIconsize = false;
            if (m_iconsize > 0)
            {
                setFont("family:FontAwesome;size:" + m_iconsize);
            }
        }
        super.applyComponentData();
    }
    
    
    
    
}
