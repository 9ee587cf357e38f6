/*
 * Represents one tab of a tabbed pane. Its component is a ContentPane created by the parent's
 * CC_TabPane, and that same pane is the container for the tab's own child elements. The setters
 * store text, image, close icon and collapsed height together with change flags, and
 * applyComponentData pushes flagged values to the tab and its button. A close click reaches
 * reactOnClose through the parent, which sends a "tabclose" action to the server.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TabPane;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElementContainer;

public class TABBEDPANETABElement extends PageElementContainer
{
    String m_text;

    boolean m_changeText;
    
    String m_image;
    
    boolean m_changeImage = false;
    
    String m_tooltip4tab;
    
    boolean m_withcloseicon = false;

    boolean m_changeWithcloseicon = false;
    
    /**
     * Integer.MIN_VALUE is both the initial value and the fallback when decodeSize cannot read the
     * text.
     */
    int m_heightifunselected = Integer.MIN_VALUE;
    
    boolean m_changeHeightifunselected = false;
    
    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }
    
    public void setWithcloseicon(String value)
    {
        m_withcloseicon = ValueManager.decodeBoolean(value, false);
        m_changeWithcloseicon = true;
    }

    public String getWithcloseicon()
    {
        return m_withcloseicon + "";
    }

    public boolean getWithcloseiconAsBoolean()
    {
        return m_withcloseicon;
    }

    public void setHeightifunselected(String value)
    {
        m_heightifunselected = ValueManager.decodeSize(value, Integer.MIN_VALUE);
        m_changeHeightifunselected = true;
    }

    public String getHeightifunselected()
    {
        return m_heightifunselected + "";
    }

    public int getHeightifunselectedAsInt()
    {
        return m_heightifunselected;
    }

    CC_TabPane.ContentPane m_tab;

    @Override
    public CC_FlexTable getContainer()
    {
        return m_tab;
    }

    public CC_TabPane.ContentPane getTab()
    {
        return m_tab;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_tab;
    }

    @Override
    public void createComponent()
    {
        // Requires the parent's component to be a CC_TabPane. A TABBEDPANEElement parent creates
        // that pane during this call if it does not exist yet.
        CC_TabPane tp = (CC_TabPane) getParent().getComponent();
        m_tab = tp.createTab(this);
    }

    @Override
    public void destroyElement()
    {

        // remove the tab from the tab pane when destroyed
        CC_TabPane tp = (CC_TabPane) getParent().getComponent();
        // Removes the tab from the pane before the superclass teardown and before m_tab is
        // cleared.
        tp.removeTab(m_tab);

        super.destroyElement();
        m_tab = null;
    }

    @Override
    public void applyComponentData()
    {
        // Superclass data is applied first. m_tab must already exist, because every flagged branch
        // below uses it.
        super.applyComponentData();

        if (m_changeText)
        {
            m_changeText = false;
            m_tab.setText(m_text);
        }

        if (m_changeImage)
        {
            m_changeImage = false;
            // A null image clears the tab button's graphic. Otherwise the page loads the icon, and
            // a new image view replaces any previous graphic.
            if (m_image == null)
            {
                m_tab.getTabButton().setGraphic(null);
            }
            else
            {
                Image image = getPage().loadImageIcon(m_image);
                CCImageViewWrapper imageView = new CCImageViewWrapper();
                imageView.setImage(image);
                m_tab.getTabButton().setGraphic(imageView);
            }
        }
        
        if( m_changeWithcloseicon )
        {
            m_changeWithcloseicon = false;
            m_tab.getTabButton().setWithCloseIcon(m_withcloseicon);
        }

        if( m_changeHeightifunselected )
        {
            m_changeHeightifunselected = false;
            m_tab.setHeightifunselected(m_heightifunselected);
        }
    }

    public void reactOnClose()
    {
        // Sent as the action "tabclose" on the id plus ".action". The tab itself is not removed
        // here.
        getPage().callServer(this, getId() + ".action", "tabclose");
    }

}
