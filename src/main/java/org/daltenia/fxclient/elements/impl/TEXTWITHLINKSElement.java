/*
 * Shows server-supplied HTML in a CC_HTMLViewer and turns link activations in it into server
 * actions. Before display, relative image sources are prefixed with the web application's base
 * URL. Text changes are rendered only when flagged.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_HTMLViewer;
import org.daltenia.fxclient.elements.PageElementColumn;
import org.daltenia.fxclient.page.Page;

public class TEXTWITHLINKSElement extends PageElementColumn
{
    String m_text;
    
    boolean m_changeText;
    
    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }
    
    @Override
    public void createComponent()
    {
        m_viewer = new CC_HTMLViewer(getPage(), new CC_HTMLViewer.IListener() {
            public void reactOnInvoke(String id)
            {
                // Link ids come from the viewer's listener and are passed on unchanged.
                triggerServer(id);
            }
        });
    }
    
     CC_HTMLViewer m_viewer;

    /**
     * destroyElement: clean up reference
     */
    public void destroyElement()
    {
        super.destroyElement();
        m_viewer = null;
        m_text = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_viewer;
    }
    
    public void applyComponentData()
    {
        super.applyComponentData();
        
        if( m_changeText )
        {
            m_changeText = false;
            m_viewer.showHtml(upgradeImages(getPage(), m_text));
        }
    }
    
    protected void triggerServer (String linkId)
    {
        // Disabled elements ignore link clicks. Enabled ones send the action "link(id)"; for
        // example, link id "7" becomes "link(7)".
        if( getEnabledBoolean() )
        {
            getPage().callServerWhenPossible(this, getId() + ".action" , "link(" + linkId + ")", null );
        }
    }

    public static String upgradeImages(Page page, String text)
    {
        if (text == null)
            return null;
        // The base URL comes from converting the web application root "/" through the page.
        String baseUrl = page.convertWebappReferenceToURL("/");
        int index = 0;
        while (true)
        {
            // Scans each "<img" in turn, starting just past the previous one, and rewrites only
            // the first src attribute found after it.
            int imgIndex = text.indexOf("<img", index);
            if (imgIndex < 0)
                return text;
            int srcIndex = text.indexOf("src=\"", imgIndex);
            if (srcIndex > 0)
            {
                int srcIndexEnd = text.indexOf("\"", srcIndex + 5);
                if (srcIndexEnd > 0)
                {
                    String image = text.substring(srcIndex + 5, srcIndexEnd);
                    // Sources containing "//" are treated as absolute and left alone. For
                    // src="pics/a.png", the quotes end up holding the base URL followed by
                    // pics/a.png.
                    if (!image.contains("//"))
                    {
                        image = baseUrl + image;
                        text = text.substring(0, srcIndex + 5) + image + text.substring(srcIndexEnd);
                    }
                }
            }
            // The rewrite only changes text after imgIndex, so advancing by the length of "<img"
            // still makes progress after the text grows.
            index = imgIndex + 4;
        }
    }
}
