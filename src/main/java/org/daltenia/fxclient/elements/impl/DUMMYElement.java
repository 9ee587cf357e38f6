package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Invisible element without a component. It stands in for tags that have no implementation and
 * is the base of invisible elements such as TIMER.
 */
public class DUMMYElement extends PageElement
{

    @Override
    public CC_Control getComponent()
    {
        // No component, so no container places anything for this element.
        return null;
    }

    @Override
    public void registerComponent()
    {
        // a plain DUMMY stands for a tag that has no implementation
        if (getClass() == DUMMYElement.class)
            CLog.L.log(CLog.LL_ERR, "Element " + getId() + " has no implementation and is not shown");
        // Subclasses such as TIMER skip the log but still register normally.
        super.registerComponent();
    }

}
