/*
 * Blocks and unblocks user input on the page through its glass panes, driven by the blocked
 * property, and shows no control of its own. setBlocked ignores a value equal to the current
 * state, so the flag is raised only on a real switch, and applyComponentData passes that switch to
 * the page once.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

public class BLOCKERElement extends PageElement
{

    boolean m_blocked = false;
    boolean m_changeBlocked = false;

    public void setBlocked(
        String value)
    {
        boolean bValue = ValueManager.decodeBoolean(value, false);
        if (bValue == m_blocked)
            return;
        m_blocked = bValue;
        m_changeBlocked = true;
    }

    public String getBlocked()
    {
        return m_blocked + "";
    }

    @Override
    public void createComponent()
    {
    }

    @Override
    public CC_Control getComponent()
    {
        return null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeBlocked)
        {
            m_changeBlocked = false;
            if (m_blocked)
            {
                CLog.L.log(CLog.LL_INF, "Blocking screen...");
                getPage().blockBlockingGlassPanesOnlyUI(true);
            } else
            {
                CLog.L.log(CLog.LL_INF, "Blocking screen finished...");
                getPage().blockBlockingGlassPanesOnlyUI(false);
            }
        }
    }

    @Override
    public void destroyElement()
    {
        // Releases a block that is still in force when the element goes away, so the page does not
        // stay locked.
        if (m_blocked)
        {
            getPage().blockBlockingGlassPanesOnlyUI(false);
        }
        super.destroyElement();
    }

}
