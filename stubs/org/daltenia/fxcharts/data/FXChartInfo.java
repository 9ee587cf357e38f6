package org.daltenia.fxcharts.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart model of the fxcharts library, which can't be had here. It holds what
 * ChartImExporter reads from the chart XML: the chart type ("bar", "line", "area" or "pie"), the
 * title, the axis labels and the series of data items.
 */
public class FXChartInfo {

    /**
     * One data item: the id reported on a click, the category (the slice name in a pie) and the
     * value.
     */
    public static class Item {
        String m_id;
        String m_x;
        double m_y;

        public Item(String id, String x, double y) {
            m_id = id;
            m_x = x;
            m_y = y;
        }

        public String getId() {
            return m_id;
        }

        public String getX() {
            return m_x;
        }

        public double getY() {
            return m_y;
        }
    }

    public static class Series {
        String m_name;
        List<Item> m_items = new ArrayList<Item>();

        public Series(String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }

        public List<Item> getItems() {
            return m_items;
        }
    }

    String m_type;
    String m_title;
    String m_xLabel;
    String m_yLabel;
    List<Series> m_series = new ArrayList<Series>();

    public FXChartInfo(String type, String title, String xLabel, String yLabel) {
        m_type = type;
        m_title = title;
        m_xLabel = xLabel;
        m_yLabel = yLabel;
    }

    public String getType() {
        return m_type;
    }

    public String getTitle() {
        return m_title;
    }

    public String getXLabel() {
        return m_xLabel;
    }

    public String getYLabel() {
        return m_yLabel;
    }

    public List<Series> getSeries() {
        return m_series;
    }
}
