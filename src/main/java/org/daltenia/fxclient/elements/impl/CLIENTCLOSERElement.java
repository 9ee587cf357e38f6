/*
 * Lets the server close the client and tells the server when the client is closing. On creation,
 * it registers with the page browser as close listener, and reactOnClosing then calls this
 * element's server action. A new non-null closeclienttrigger makes applyComponentData close the
 * client, either at once or after closeclientdelay. destroyElement removes the listener again.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.IPageBrowser;

public class CLIENTCLOSERElement extends PageElement implements IPageBrowser.IClientCloseListener {

    String m_closeclienttrigger;
    boolean m_changeCloseclienttrigger = false;

    public void setCloseclienttrigger(String value) {
        m_closeclienttrigger = value;
        m_changeCloseclienttrigger = true;
    }

    public String getCloseclienttrigger() {
        return m_closeclienttrigger;
    }

    /**
     * A value of 0 or below closes immediately; any positive value is passed to invokeWithDelay as
     * the delay.
     */
    int m_closeclientdelay = 0;

    public void setCloseclientdelay(String value) {
        m_closeclientdelay = ValueManager.decodeInt(value, 0);
    }

    public String getCloseclientdelay() {
        return "" + m_closeclientdelay;
    }

    @Override
    public void createComponent() {
        IPageBrowser pageBrowser = getPage().getPageBrowser();
        pageBrowser.registerClientCloseListener(this);
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeCloseclienttrigger) {
            m_changeCloseclienttrigger = false;
            // Only a non-null trigger closes the client; a null one just clears the flag.
            if (m_closeclienttrigger != null) {
                closeClient();
            }
        }
    }

    @Override
    public void destroyElement() {
        // Deregistering stops reactOnClosing from calling the server for a destroyed element.
        getPage().getPageBrowser().deregisterClientCloseListener(this);
        super.destroyElement();
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void reactOnClosing() {
        // The server is notified through this element's action whenever the page browser reports
        // the client closing.
        getPage().callServerWhenPossible(this, getId() + ".action", "invoke", null);
    }

    private void closeClient() {
        if (m_closeclientdelay <= 0) {
            closeClientExecute();
        } else {
            CCFxUtil.invokeWithDelay(new Runnable() {
                @Override
                public void run() {
                    closeClientExecute();
                }
            }, m_closeclientdelay);
        }
    }

    private void closeClientExecute() {
        getPage().getPageBrowser().closeClient();
    }
}
