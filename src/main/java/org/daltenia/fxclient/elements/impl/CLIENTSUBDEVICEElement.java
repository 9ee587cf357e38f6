/*
 * Connects a client-side sub device to the server-driven page, and has no visible control. Setters
 * store values and raise change flags, and applyComponentData acts on those flags in a fixed
 * order: close, then init, then send. The current device instance lives in m_subdevice and is
 * handed back to SubDeviceUtil for every init, send and close. Data coming from the device enters
 * through MyCallback, which schedules sendDataToServer with CCFxUtil.invokeLater. There it is
 * encoded as a "clientsubdevice" method call and queued as a server call on "<id>.action".
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.subdevice.ISubDevice;
import org.daltenia.client.util.subdevice.ISubDeviceCallback;
import org.daltenia.client.util.subdevice.SubDeviceUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Element that initializes, feeds and closes a client side sub device, triggered from
 * the server. Data coming from the sub device is passed on to the server.
 * 
 */
public class CLIENTSUBDEVICEElement extends PageElement {

    /**
     * Class name given to SubDeviceUtil.initSubdevice, together with m_initdata as its init value.
     */
    String m_subdeviceclassname;
    String m_initdata;
    String m_inittrigger;
    /**
     * Each m_change* flag is set by its setter and cleared by applyComponentData, so one trigger
     * assignment fires at most one action.
     */
    boolean m_changeInittrigger;
    String m_senddata;
    String m_sendtrigger;
    boolean m_changeSendtrigger;
    String m_closetrigger;
    boolean m_changeClosetrigger;

    ISubDevice m_subdevice;

    /**
     * Callback passed to every initSubdevice call; it forwards device data to the server through
     * CCFxUtil.invokeLater instead of calling sendDataToServer directly.
     */
    class MyCallback implements ISubDeviceCallback {

        @Override
        public void reactOnSendDataToServer(final String sendData) {

            CCFxUtil.invokeLater(new Runnable() {
                public void run() {
                    sendDataToServer(sendData);
                }
            });

        }

    }

    ISubDeviceCallback m_subdeviceCallback = new MyCallback();

    public void setSubdeviceclassname(String _value) {
        m_subdeviceclassname = _value;
    }

    public String getSubdeviceclassname() {
        return m_subdeviceclassname;
    }

    public void setInitvalue(String _value) {
        m_initdata = _value;
    }

    public String getInitvalue() {
        return m_initdata;
    }

    public void setInittrigger(String _value) {
        m_inittrigger = _value;
        m_changeInittrigger = true;
    }

    public String getInittrigger() {
        return m_inittrigger;
    }

    public void setSendvalue(String _value) {
        m_senddata = _value;
    }

    public String getSendvalue() {
        return m_senddata;
    }

    public void setSendtrigger(String _value) {
        m_sendtrigger = _value;
        m_changeSendtrigger = true;
    }

    public String getSendtrigger() {
        return m_sendtrigger;
    }

    public void setClosetrigger(String _value) {
        m_closetrigger = _value;
        m_changeClosetrigger = true;
    }

    public String getClosetrigger() {
        return m_closetrigger;
    }

    @Override
    public void createComponent() {
        // no component to be created;
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    /**
     * Stays true until the end of the first applyComponentData, so the device is started once even
     * if no init trigger arrives.
     */
    boolean m_firstApplyComponentData = true;

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        // Close runs before init, so a close and an init in the same round shut the old device and
        // then start a new one from null.
        if (m_changeClosetrigger) {
            m_changeClosetrigger = false;
            // Setting a trigger to null only clears the flag and causes no action.
            if (m_closetrigger != null) {
                SubDeviceUtil.closeSubdevice(m_subdevice);
                m_subdevice = null;
            }
        }

        if (m_changeInittrigger || m_firstApplyComponentData) {
            // on the first apply the sub device is initialized even without init trigger
            m_changeInittrigger = false;
            // The previous instance and the callback are passed in, and the returned device
            // replaces m_subdevice.
            if (m_inittrigger != null || m_firstApplyComponentData) {
                m_subdevice = SubDeviceUtil.initSubdevice(m_subdeviceclassname, m_subdevice, m_initdata, m_subdeviceCallback);
            }
        }

        if (m_changeSendtrigger) {
            m_changeSendtrigger = false;
            // Send runs after init, so data delivered in the same round as an init goes to the
            // freshly initialised device.
            if (m_sendtrigger != null) {
                SubDeviceUtil.sendData(m_subdevice, m_senddata);
            }
        }

        m_firstApplyComponentData = false;

    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Closes the device when the element is removed from the page.
        SubDeviceUtil.closeSubdevice(m_subdevice);
    }

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        // Server calls from this element do not close open popups.
        return false;
    }

    private void sendDataToServer(String sendData) {
        CLog.L.log(CLog.LL_INF, "Sending data to server:" + sendData);
        // The received text becomes the single parameter of a "clientsubdevice" method call.
        String eventString = ValueManager.encodeMethod("clientsubdevice", new String[] { sendData });
        CLog.L.log(CLog.LL_INF, "Event string is: " + eventString);
        // The call is queued until the page can send it, under the action name "<id>.action"; for
        // example, id 12 gives "12.action".
        getPage().callServerWhenPossible(this, "" + getId() + ".action", eventString, null);
    }

}
