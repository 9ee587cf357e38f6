package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.fxclient.elements.PageElementPopup;

/**
 * Modal popup window: blocks its owner window while it is open. The client parameter
 * avoidmodalpopupdialogs=true opens it as a modeless popup instead.
 */
public class MODALPOPUPElement extends PageElementPopup
{

    @Override
    protected boolean isModal()
    {
        // The static setting is read on each call and not cached here.
        return !LocalClientConfiguration.s_avoidmodalpopupdialogs;
    }

}
