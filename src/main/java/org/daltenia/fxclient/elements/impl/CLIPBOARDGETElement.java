/*
 * Reads the system clipboard on a server trigger and sends its text back. createComponent
 * registers the element for call-server notifications. On a non-null trigger, applyComponentData
 * marks a read as pending and queues a "clipboardget()" server call. Before that call goes out,
 * notifyCallServer reads the clipboard text and registers it as dirty information under the
 * element id.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.input.Clipboard;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * This element copies the clipboard to the runtime object.
 * 
 * When the trigger is set, a server call is requested and the current clipboard
 * content is registered as dirty information with the next server call.
 * 
 */
public class CLIPBOARDGETElement extends PageElement {

    String m_value;
    String m_trigger;
    boolean m_changeTrigger;

    /**
     * Set by the trigger and cleared in notifyCallServer, so the clipboard text is attached to one
     * server call only.
     */
    boolean m_sendClipboardWithNextCallServer = false;

    public void setValue(String _value) {
        m_value = _value;
    }

    public String getValue() {
        return m_value;
    }

    public void setTrigger(String _value) {
        m_trigger = _value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    @Override
    public void createComponent() {
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeTrigger) {
            m_changeTrigger = false;
            // A null trigger clears the change flag without requesting anything.
            if (m_trigger != null) {
                m_sendClipboardWithNextCallServer = true;
                getPage().callServerWhenPossible(this, "" + getId() + ".action", "clipboardget()", null);
            }
        }
    }

    @Override
    public boolean notifyCallServer() {
        super.notifyCallServer();

        if (m_sendClipboardWithNextCallServer) {
            m_sendClipboardWithNextCallServer = false;

            try {
                Clipboard clipBoard = Clipboard.getSystemClipboard();
                String s = clipBoard.getString();
                // If the clipboard holds no text, getString gives null, and an empty string is
                // sent instead.
                if (s == null) {
                    s = "";
                }
                registerDirtyInformation(getId(), s);
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_WAR, "Copying from clipboard was not successful:", t);
            }
        }

        // Always returns true.
        return true;
    }

}
