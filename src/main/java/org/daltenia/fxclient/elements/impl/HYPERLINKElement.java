/*
 * Link element that opens its url property in the system browser through java.awt.Desktop when its
 * component is enabled.
 */
package org.daltenia.fxclient.elements.impl;

import java.awt.Desktop;
import java.net.URI;

import org.daltenia.client.util.log.CLog;

public class HYPERLINKElement extends LINKElement
{

    String m_url;

    public void setUrl( String value )
    {
        m_url = value;
    }

    public String getUrl()
    {
        return m_url;
    }

    protected void triggerServer()
    {
        if ( getComponent().getCCEnabled() )
        {
            openPage();
        }
    }

    private void openPage()
    {
        CLog.L.log( CLog.LL_INF, "Using desktop for opening page: " + m_url );
        // Any failure, such as a malformed URI or a platform without desktop support, is logged
        // and not rethrown.
        try
        {
            Desktop.getDesktop().browse( new URI( m_url ) );
        }
        catch ( Throwable t )
        {
            CLog.L.log( CLog.LL_ERR, "Problem when opening page " + m_url, t );
        }
    }

}
