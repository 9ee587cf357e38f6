package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.elements.PageElementPopup;

/**
 * Popup window that does not block its owner window.
 */
public class MODELESSPOPUPElement extends PageElementPopup
{

    @Override
    protected boolean isModal()
    {
        // Returning false leaves the owner window usable while this popup is open.
        return false;
    }

}
