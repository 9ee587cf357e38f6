/*
 * Turns a button into a popup opener. The component of a registered child element becomes the
 * popup content. Pressing the button, or the extra hot key, shows that content in a modeless popup
 * anchored to the button. The open popup is held in m_popupWindow. That reference is cleared by
 * the popup's own close callbacks, by a server roundtrip when closeonroundtrip holds, and by
 * destroyElement.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.elements.PageElement;

public class BUTTONPOPUPElement extends BUTTONElement {

    String m_verticalmenuposition;

    public void setVerticalmenuposition(String value) {
        m_verticalmenuposition = value;
    }

    public String getVerticalmenuposition() {
        return m_verticalmenuposition;
    }

    String m_popupborder;
    /**
     * Dirty flag that setPopupborder raises and applyComponentData consumes, so the border reaches
     * the popup content only after it has changed.
     */
    boolean m_changePopupborder = false;

    public void setPopupborder(String value) {
        m_popupborder = value;
        m_changePopupborder = true;
    }

    public String getPopupborder() {
        return m_popupborder;
    }

    /**
     * Defaults to true, and the setter passes true as the decodeBoolean fallback, so the popup is
     * closed on roundtrips unless false is given.
     */
    boolean m_closeonroundtrip = true;

    public void setCloseonroundtrip(String value) {
        m_closeonroundtrip = ValueManager.decodeBoolean(value, true);
    }

    public String getCloseonroundtrip() {
        return "" + m_closeonroundtrip;
    }

    @Override
    public void createComponent() {
        super.createComponent();
        // key code 40: arrow down also opens the popup
        m_button.addAdditionalHotKey(new ValueManager.HotKeyInfo(40));
        // Going through the setter raises the dirty flag, so the next applyComponentData passes
        // this border to the popup content if content is registered by then.
        setPopupborder("left:1;top:1;right:1;bottom:1;color:#808080");
        // Registers for the notifyCallServer hook below, which is where an open popup gets closed
        // on a server roundtrip.
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_popupContent = null;
        m_popupWindow = null;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changePopupborder) {
            m_changePopupborder = false;
            if (m_popupContent != null) {
                m_popupContent.setCCBorder(m_popupborder);
            }
        }
    }

    CC_Control m_popupContent;

    @Override
    public void registerChild(PageElement child) {
        super.registerChild(child);
        // Children without a component are ignored; if several children have one, the last
        // registered becomes the popup content.
        if (child.getComponent() != null) {
            m_popupContent = child.getComponent();
        }
    }

    @Override
    public boolean notifyCallServer() {
        super.notifyCallServer();
        // With closeonroundtrip false, the popup stays open and its reference is kept across the
        // roundtrip.
        if (m_popupWindow != null && m_closeonroundtrip) {
            m_popupWindow.close();
            m_popupWindow = null;
        }
        return true;
    }

    CCPopup m_popupWindow;

    @Override
    protected void triggerServer(CC_Event event) {
        try {
            // Without registered content, a button press silently does nothing.
            if (m_popupContent == null)
                return;
            Window owner = getComponent().getScene().getWindow();
            // create a popup dialog
            m_popupWindow = CCFxUtil.showModelessDialog(owner, m_popupContent, getComponent(), getPage().getStyle(), getPage().getFullRootUrlNS());
            // Clicking anywhere outside the popup closes it, which then reaches the listener
            // below.
            m_popupWindow.setCloseOnClickOutside(true);
            m_popupWindow.setListener(new CCPopup.IListener() {
                @Override
                public void reactOnRequestClose() {
                    // The null check covers the popup having already been closed and forgotten,
                    // for example by notifyCallServer.
                    if (m_popupWindow != null) {
                        m_popupWindow.close();
                        m_popupWindow = null;
                    }
                }

                @Override
                public void reactOnClosed() {
                    // The window is already closed at this point, so only the reference is
                    // dropped.
                    m_popupWindow = null;
                }
            });
            // For right alignment, the popup is moved so that its right edge lines up with the
            // button's right edge.
            if (ICCConstants.ALIGN.RIGHT.toString().equals(getAlign())) {
                // Runs on a later pass of the FX thread, after the popup has been shown, so its
                // width is read then.
                CCFxUtil.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a button 120 wide and a popup 200 wide give widthShift -80,
                        // moving the popup 80 pixels left.
                        double widthShift = getComponent().getWidth() - m_popupWindow.getWidth();
                        m_popupWindow.setX(m_popupWindow.getX() + widthShift);
                    }
                });
            }
        } catch (Throwable t) {
            // Any failure while opening the popup is only logged; the button keeps working.
            CLog.L.log(CLog.LL_ERR, "Could not open popup", t);
        }
    }
}
