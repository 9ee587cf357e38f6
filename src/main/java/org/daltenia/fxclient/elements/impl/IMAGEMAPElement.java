/*
 * Shows an image with clickable areas in a CC_ImageMap and reports clicks on an area to the
 * server. The picture comes either from an image name loaded through the page or from hex data
 * decoded into bytes. In applyComponentData the hex branch runs second, so when both change in the
 * same round the hex image is the one that stays. Area definitions and the invoke-event setting
 * are passed to the control unchanged. Clicks flow from the control's listener to triggerServer.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ImageMap;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Element surrounding a CC_ImageMap control.
 */
public class IMAGEMAPElement extends PageElementColumn
{
    CC_ImageMap m_imageMap;

    String      m_image;
    /**
     * Each property has a change flag that applyComponentData clears once the value is applied.
     */
    boolean     m_changeImage           = false;

    String      m_imageareas;
    boolean     m_changeImageareas      = false;

    String      m_imageareainvokeevent;
    boolean     m_changeImageareainvokeevent = false;
    
    String      m_hexdata;
    boolean     m_changeHexdata         = false;

    //----------------------------------------------------
    // Methods to set properties
    //----------------------------------------------------

    public void setImage( String value )
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImageareas( String value )
    {
        m_imageareas = value;
        m_changeImageareas = true;
    }

    public String getImageareas()
    {
        return m_imageareas;
    }
    
    public void setImageareainvokeevent( String value )
    {
        m_imageareainvokeevent = value;
        m_changeImageareainvokeevent = true;
    }

    public String getImageareainvokeevent()
    {
        return m_imageareainvokeevent;
    }
        
    public void setHexdata( String value )
    {
        m_hexdata = value;
        m_changeHexdata = true;
    }

    public String getHexdata()
    {
        return m_hexdata;
    }
    
    //----------------------------------------------------
    // super implementation
    //----------------------------------------------------
    public void createComponent()
    {
        m_imageMap = new CC_ImageMap( getPage() );
        // The listener is attached once at creation and forwards the area id and click count of
        // each click.
        m_imageMap.setListener( new CC_ImageMap.IListener()
        {
            public void reactOnClick( CC_ImageMap imageMap, String mapId, int clickCount )
            {
                triggerServer( mapId, clickCount );
            }
        } );
    }

    public CC_Control getComponent()
    {
        return m_imageMap;
    }

    public void applyComponentData()
    {
        super.applyComponentData();
        if ( m_changeImage )
        {
            m_changeImage = false;
            Image ii = getPage().loadImageIcon( m_image );
            m_imageMap.setImage( ii );
        }
        if ( m_changeHexdata )
        {
            m_changeHexdata = false;
            if ( m_hexdata != null )
            {
                // The hex text is decoded to bytes and read by a JavaFX Image from an in-memory
                // stream, and null hex data clears the image.
                byte[] hexis = ValueManager.decodeHexString( m_hexdata );
                ByteArrayInputStream bis = new ByteArrayInputStream( hexis );
                Image image = new Image( bis );
                m_imageMap.setImage( image );
            }
            else
            {
                m_imageMap.setImage( null );
            }
        }            
        if ( m_changeImageareas )
        {
            m_changeImageareas = false;
            // The area text is handed over as is, and parsing it is left to the control.
            m_imageMap.setImageAreas( m_imageareas );
        }
        if ( m_changeImageareainvokeevent )
        {
            m_changeImageareainvokeevent = false;
            m_imageMap.setImageareainvokeevent( m_imageareainvokeevent );
        }
        
    }

    //--------------------------------------------------------------
    // internals
    //--------------------------------------------------------------

    protected void triggerServer( String mapId, int clickCount )
    {
        try
        {
            // Clicks on a disabled element are ignored.
            if ( !getEnabledBoolean() )
                return;
            // Example: area a1 clicked twice sends imagemapareaselected(a1,2) to the action of
            // this element's id.
            getPage().callServer( this, getId() + "." + "action",
                    "imagemapareaselected(" + mapId + "," + clickCount + ")" );
        }
        catch ( Throwable t )
        {
            // Any failure while calling the server is logged and not rethrown into the click
            // listener.
            CLog.L.log( CLog.LL_ERR, "Error occurred in IMAGEMAP", t );
        }
    }

}
