/*
 * Shows an image in a CC_Image control, sized by imagewidth and imageheight and placed by vertical
 * and horizontal alignment. Setters store values with change flags. applyComponentData first runs
 * the LABELElement steps, then pushes the ratio, the image and the alignments. An image name
 * starting with /clientimagestore: is also watched through a ClientImageStore listener, which
 * flags the image and reapplies the component data when the store reports a change. The listener
 * is replaced when the id changes, dropped when the image is cleared, and unregistered in
 * destroyElement.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_Image;
import org.daltenia.fxclient.controls.ClientImageStore;

/**
 * Element surrounding a CC_Image control.
 */
public class IMAGEElement extends LABELElement
{

    /**
     * Listener bound to one store id. i_id is kept so this same listener can later be unregistered
     * under that id.
     */
    class MyImageListener implements ClientImageStore.IImageListener
    {
        String i_id;

        public MyImageListener( String id )
        {
            i_id = id;
        }

        public void reactOnChanged( Image image )
        {
            try
            {
                // Raising the flag makes applyComponentData reload the picture. Any Throwable from
                // that reapply is caught and ignored.
                m_changeImage = true;
                applyComponentData();
            }
            catch ( Throwable t )
            {
            }
        }
    }

    CC_Image                      m_ccImage;

    String                        m_image;
    boolean                       m_changeImage = false;

    ICCConstants.VALIGN           m_valign;
    boolean                       m_changeValign;

    ICCConstants.ALIGN            m_halign;
    boolean                       m_changeHalign;

    boolean                       m_keepratio         = true;
    boolean                       m_changeKeepratio   = false;

    /**
     * Both sizes are 0 until set and are passed along with the image on every reload.
     */
    int                           m_imagewidth        = 0;
    int                           m_imageheight       = 0;

    MyImageListener               m_imageListener     = null;

    //--------------------------------------------------------------
    // Getters and setters
    //--------------------------------------------------------------

    public void setImage( String value )
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    /**
     * Width to be used for the image.
     */
    public void setImagewidth( String value )
    {
        m_imagewidth = ValueManager.decodeSize( value, 0 );
        // A new size also flags the image, because the size reaches the control only together with
        // the image.
        m_changeImage = true;
    }

    public String getImagewidth()
    {
        return "" + m_imagewidth;
    }

    /**
     * Height to be used for the image.
     */
    public void setImageheight( String value )
    {
        m_imageheight = ValueManager.decodeSize( value, 0 );
        m_changeImage = true;
    }

    public String getImageheight()
    {
        return "" + m_imageheight;
    }

    /**
     * True means that the images are drawn always with correct ratio between width and height.
     */
    public void setKeepratio( String value )
    {
        m_keepratio = ValueManager.decodeBoolean( value, true );
        m_changeKeepratio = true;
    }

    public String getKeepratio()
    {
        return "" + m_keepratio;
    }

    public void setValign( String value )
    {
        m_valign = FXValueManager.decodeValign( value, ICCConstants.VALIGN.MIDDLE );
        m_changeValign = true;
    }

    public String getValign()
    {
        return "" + m_valign;
    }

    /**
     * The raw value also goes to the superclass, while the image keeps its own decoded alignment,
     * CENTER by default. getAlign returns that decoded value as text.
     */
    public void setAlign( String value )
    {
        super.setAlign( value );
        m_halign = FXValueManager.decodeAlign( value, ICCConstants.ALIGN.CENTER );
        m_changeHalign = true;
    }

    public String getAlign()
    {
        return "" + m_halign;
    }

    //--------------------------------------------------------------
    // Super implementation
    //--------------------------------------------------------------

    public void createComponent()
    {
        m_ccImage = new CC_Image( getPage() );
    }

    public CC_Control getComponent()
    {
        return m_ccImage;
    }

    public void applyComponentData()
    {
        super.applyComponentData();

        if ( m_changeKeepratio )
        {
            m_changeKeepratio = false;
            m_ccImage.setKeepRatio( m_keepratio );
        }
        if ( m_changeImage )
        {
            m_changeImage = false;
            // A null name clears the image but still passes the current size.
            if ( m_image == null )
            {
                m_ccImage.setImage( null, m_imagewidth, m_imageheight );
            }
            else
            {
                Image image = getPage().loadImageIcon( m_image );
                m_ccImage.setImage( image, m_imagewidth, m_imageheight );
            }
            // Runs after every image change so the store listener follows the current image name.
            registerToClientImageStoreIfRequired();
        }
        if ( m_changeValign )
        {
            m_changeValign = false;
            m_ccImage.setValign( m_valign );
        }
        if ( m_changeHalign )
        {
            m_changeHalign = false;
            m_ccImage.setHalign( m_halign );
        }
    }

    public void destroyElement()
    {
        if ( m_imageListener != null )
        {
            // Unregisters from the singleton store so that no change callback reaches a destroyed
            // element.
            ClientImageStore.getInstance().unregisterListener( m_imageListener.i_id, m_imageListener );
            m_imageListener = null;
        }
        super.destroyElement();
    }

    //--------------------------------------------------------------
    // members
    //--------------------------------------------------------------

    private void registerToClientImageStoreIfRequired()
    {
        // With no image any listener is dropped. A name without the store prefix leaves an
        // existing listener as it is.
        if ( m_image == null )
        {
            if ( m_imageListener == null )
                return;
            ClientImageStore.getInstance().unregisterListener( m_imageListener.i_id, m_imageListener );
            m_imageListener = null;
        }
        else if ( m_image.startsWith( "/clientimagestore:" ) )
        {
            // Example: /clientimagestore:logo yields the id logo.
            String id = m_image.substring( "/clientimagestore:".length() );
            if ( m_imageListener == null )
            {
                // no listener existing, create for new ID
                m_imageListener = new MyImageListener( id );
                ClientImageStore.getInstance().registerListener( id, m_imageListener );
            }
            else
            {
                // listener exists, deregister and register if ID does not match
                if ( !m_imageListener.i_id.equals( id ) )
                {
                    // A changed id swaps the listener, so only the current id is watched.
                    ClientImageStore.getInstance().unregisterListener( m_imageListener.i_id, m_imageListener );
                    m_imageListener = new MyImageListener( id );
                    ClientImageStore.getInstance().registerListener( id, m_imageListener );
                }
            }
        }
    }

}
