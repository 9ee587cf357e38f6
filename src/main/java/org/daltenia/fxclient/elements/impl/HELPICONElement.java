/*
 * Icon button that, when enabled, asks the server to run help for this element's help id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Event;

public class HELPICONElement extends ICONElement
{

    protected void triggerServer( CC_Event event )
    {
        if ( m_button.getCCEnabled() )
            getPage().callServer( this, getId() + ".action", "help(" + getHelpid() + ",true)" );
    }

}
