/*
 * Wraps a CC_FXChart. The chart is rebuilt from the binding string when the binding has changed,
 * and a selection in the chart is sent to the server as an fxchartselection call carrying the
 * object id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_FXChart;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Chart element that renders its chart from the fxchartbinding and passes
 * chart selections to the server.
 */
public class FXCHARTElement extends PageElementColumn {

    CC_FXChart m_chart;

    String m_fxchartbinding;

    boolean m_changeFxchartbinding = false;

    public void setFxchartbinding(String fxchartbinding) {
        m_fxchartbinding = fxchartbinding;
        m_changeFxchartbinding = true;
    }

    public String getFxchartbinding() {
        return m_fxchartbinding;
    }

    @Override
    public void createComponent() {
        m_chart = new CC_FXChart(getPage());
        m_chart.setListener(new CC_FXChart.IListener() {
            public void reactOnSelection(String objectId) {
                processSelection(objectId);
            }
        });
    }

    @Override
    public CC_Control getComponent() {
        return m_chart;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeFxchartbinding) {
            m_changeFxchartbinding = false;
            // Rendering happens only after a binding change, not on every apply.
            m_chart.renderChart(m_fxchartbinding);
        }
    }

    private void processSelection(String objectId) {
        String methodcall = ValueManager.encodeMethod("fxchartselection", new String[] { objectId });
        // Sent to this element's id with the suffix ".action", as soon as the page can next call
        // the server.
        getPage().callServerWhenPossible(this, getId() + ".action", methodcall, null);
    }

}
