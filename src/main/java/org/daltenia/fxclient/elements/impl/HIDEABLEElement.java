/*
 * Wraps its child component in a CC_Hideable control whose hidden state comes from the hidden
 * property. The setter decodes the value and flags it, and applyComponentData passes it to the
 * control after the superclass has run. A registered child becomes the content of the hideable
 * after the normal superclass registration. On removal it is taken out of the hideable before the
 * superclass removes it.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Hideable;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class HIDEABLEElement extends PageElementColumn
{
    boolean        m_hidden       = false;
    boolean        m_changeHidden = false;

    /**
     * Held as a raw type, which is why unchecked and rawtypes warnings are suppressed where it is
     * created and filled.
     */
    @SuppressWarnings( "rawtypes" )
    CC_Hideable    m_hideable;

    //-----------------------------------------------------
    // setters and getters
    //-----------------------------------------------------

    public void setHidden( String value )
    {
        // false is handed to decodeBoolean as the default.
        m_hidden = ValueManager.decodeBoolean( value, false );
        m_changeHidden = true;
    }

    public String getHidden()
    {
        return "" + m_hidden;
    }

    //-----------------------------------------------------
    // super implementation
    //-----------------------------------------------------

    public CC_Control getComponent()
    {
        return m_hideable;
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public void createComponent()
    {
        m_hideable = new CC_Hideable( getPage() );
    }

    public void destroyElement()
    {
        super.destroyElement();
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if ( m_changeHidden )
        {
            // The control receives the decoded value on every apply after hidden has been set
            // once.
            m_hideable.setHidden( m_hidden );
        }
    }

    //-----------------------------------------------------
    // container implementation
    //-----------------------------------------------------

    @SuppressWarnings( "unchecked" )
    @Override
    public void registerChild( PageElement child )
    {
        super.registerChild( child );
        // The child's component is handed to the hideable only after superclass registration has
        // finished.
        m_hideable.setContent( child.getComponent() );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void removeChild( PageElement child )
    {
        // Content is detached from the hideable before the superclass removes the child.
        m_hideable.removeContent( child.getComponent() );
        super.removeChild( child );
    }

    @Override
    public void moveChildElement( PageElement child, int toIndex )
    {
        super.moveChildElement( child, toIndex );
    }

}
