/*
 * Reports the width and height of the component of the element found by
 * findPageElementWithComponent, as pixels or size categories, in one "width;height" string under
 * this element's id. It listens to that component's width and height properties and debounces
 * changes. It also reports on every server call through notifyCallServer. Both paths end in
 * transferSizeExecute, which skips the send when the value equals the last one kept in
 * m_sizevalue.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.util.valuemgmt.SizeCategories;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Transfers the size of the component of the element above ("width;height", either in pixels
 * or as size categories) to the server. The size is transferred with each server call and - if
 * flushing is enabled - shortly after the size of the component has changed.
 */
public class SIZETRANSFERElement extends PageElement {

    PageElement m_pageElementAbove = null;

    /**
     * One listener instance serves both properties, so destroyElement can remove it from each.
     */
    ChangeListener<Number> m_sizeChangeListener = new ChangeListener<Number>() {

        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            transferSizeDuringChange();
        }
    };

    /**
     * Holds the last value registered and is the baseline for skipping unchanged sizes; a value
     * set from outside counts as already sent.
     */
    String m_sizevalue;

    public void setSizevalue(String s) {
        m_sizevalue = s;
    }

    public String getSizevalue() {
        return m_sizevalue;
    }

    String m_horizontalcategories;

    public void setHorizontalcategories(String s) {
        m_horizontalcategories = s;
        // Each call builds new categories from the text. While an axis has no categories,
        // transferSizeExecute sends raw pixels for it.
        m_hcs = new SizeCategories(s);
    }

    public String getHorizontalcategories() {
        return m_horizontalcategories;
    }

    String m_verticalcategories;

    public void setVerticalcategories(String s) {
        m_verticalcategories = s;
        m_vcs = new SizeCategories(s);
    }

    public String getVerticalcategories() {
        return m_verticalcategories;
    }

    SizeCategories m_hcs = null;
    SizeCategories m_vcs = null;

    @Override
    public void createComponent() {
        // Registering here makes the page call notifyCallServer on server calls, which sends the
        // current size.
        getPage().addNotifiedByCallServerElements(this);
        m_pageElementAbove = findPageElementWithComponent();
        // Assumes the element found has a component. Both listeners come off again in
        // destroyElement, which therefore needs createComponent to have run.
        m_pageElementAbove.getComponent().widthProperty().addListener(m_sizeChangeListener);
        m_pageElementAbove.getComponent().heightProperty().addListener(m_sizeChangeListener);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_pageElementAbove.getComponent().widthProperty().removeListener(m_sizeChangeListener);
        m_pageElementAbove.getComponent().heightProperty().removeListener(m_sizeChangeListener);
        m_pageElementAbove = null;
        m_hcs = null;
        m_vcs = null;
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public boolean notifyCallServer() {
        super.notifyCallServer();
        transferSizeExecute();
        return true;
    }

    /**
     * Counts size changes; each scheduled runner compares it with the count it captured when it
     * was scheduled.
     */
    long m_currentStatusCount = 0;

    protected void transferSizeDuringChange() {
        if (!getFlushAsBoolen())
            return;
        // transfer only if no further size change happened within the next 500ms
        m_currentStatusCount++;
        long execAt = System.currentTimeMillis() + 500;
        class TransferSizeRunner implements Runnable {
            long i_startStatus;
            public TransferSizeRunner(long startStatus) {
                i_startStatus = startStatus;
            }
            public void run() {
                if (m_currentStatusCount == i_startStatus)
                    transferSizeExecute();
            }
        }
        // E.g. three quick changes raise the count to 1, 2 and 3. The runners holding 1 and 2 find
        // 3 and do nothing, so only the last sends, 500 ms after the final change.
        ClientMessageGenerator.getInstance().invokeRunnableAt(new TransferSizeRunner(m_currentStatusCount),
                new Date(execAt));
    }

    protected void transferSizeExecute() {
        if (m_pageElementAbove == null)
            return;
        CC_Control pc = m_pageElementAbove.getComponent();
        if (pc == null)
            return;
        // Sizes are truncated to int, so a width of 812.7 and a height of 400 with no categories
        // give "812;400".
        String h = "" + (int) pc.getWidth();
        if (m_hcs != null) {
            h = m_hcs.getCategory((int) pc.getWidth());
            // A size that getCategory maps to null is sent as the text "null".
            if (h == null)
                h = "null";
        }
        String v = "" + (int) pc.getHeight();
        if (m_vcs != null) {
            v = m_vcs.getCategory((int) pc.getHeight());
            if (v == null)
                v = "null";
        }
        String newsizevalue = h + ";" + v;
        // An unchanged value registers nothing, so repeated server calls with the same size stay
        // silent.
        if (ValueManager.checkIfStringsAreEqual(newsizevalue, m_sizevalue))
            return;
        m_sizevalue = newsizevalue;
        registerDirtyInformation(getId(), newsizevalue);
    }
}
