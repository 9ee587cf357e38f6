/*
 * Shows a chart inside a pane, built from an XML description by ChartImExporter and ChartCreator.
 * A selection in the chart is passed on as an id to the optional IListener. renderChart swaps the
 * chart node in and out, and layout sizes the chart to the pane.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.Node;
import javafx.scene.chart.Chart;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxcharts.data.ChartImExporter;
import org.daltenia.fxcharts.data.FXChartInfo;
import org.daltenia.fxcharts.ui.ChartCreator;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FXChart extends CC_Pane {

    public static interface IListener {
        public void reactOnSelection(String id);
    }

    Node m_chartNode;

    IListener m_listener;

    public CC_FXChart(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Removes the previous chart first, so null, empty or failing input leaves the pane empty.
     * Parse or build errors are logged at info level together with the XML and are not rethrown. A
     * size change is signalled in every case.
     */
    public void renderChart(String chartXML) {

        if (m_chartNode != null) {
            getNode().getChildren().remove(m_chartNode);
            m_chartNode = null;
        }

        if (chartXML != null && chartXML.length() > 0) {

            try {
                FXChartInfo chartInfo = ChartImExporter.importXML(chartXML);
                m_chartNode = ChartCreator.createChart(chartInfo, new ChartCreator.IListener() {

                    @Override
                    public void reactOnSelection(String id) {
                        if (m_listener != null)
                            m_listener.reactOnSelection(id);
                    }

                });
                getNode().getChildren().add(m_chartNode);
            }
            catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problem when rendering chart: " + chartXML, t);
            }
        }

        notifyChangeOfControlSize();
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        return new CCDimension(20, 20);
    }

    /**
     * Casts the node to Chart, so this relies on ChartCreator returning a Chart. The chart's
     * preferred size is set to the full area given to the pane, and it is resized to match.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
        if (m_chartNode != null) {
            ((Chart) m_chartNode).setPrefWidth(width);
            ((Chart) m_chartNode).setPrefHeight(height);
            ((Chart) m_chartNode).resize(width, height);
        }
    }
}
