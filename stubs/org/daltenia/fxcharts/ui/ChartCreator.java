package org.daltenia.fxcharts.ui;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;

import org.daltenia.fxcharts.data.FXChartInfo;

/**
 * Stand-in for the chart builder of the fxcharts library, which can't be had here. It builds the
 * JavaFX chart an FXChartInfo describes: a pie chart of all items, or a bar (the default), line or
 * area chart with one series each. A click on the node of an item reports the item's id.
 */
public class ChartCreator {

    public static interface IListener {
        public void reactOnSelection(String id);
    }

    public static Node createChart(FXChartInfo info, IListener listener) {
        Chart chart;
        if ("pie".equals(info.getType())) {
            PieChart pieChart = new PieChart();
            for (FXChartInfo.Series series : info.getSeries()) {
                for (FXChartInfo.Item item : series.getItems()) {
                    PieChart.Data data = new PieChart.Data(item.getX(), item.getY());
                    // The chart creates the node of a slice when the slice is added.
                    pieChart.getData().add(data);
                    reportClicks(data.getNode(), item.getId(), listener);
                }
            }
            chart = pieChart;
        } else {
            CategoryAxis xAxis = new CategoryAxis();
            xAxis.setLabel(info.getXLabel());
            NumberAxis yAxis = new NumberAxis();
            yAxis.setLabel(info.getYLabel());
            XYChart<String, Number> xyChart;
            if ("line".equals(info.getType())) {
                xyChart = new LineChart<String, Number>(xAxis, yAxis);
            } else if ("area".equals(info.getType())) {
                xyChart = new AreaChart<String, Number>(xAxis, yAxis);
            } else {
                xyChart = new BarChart<String, Number>(xAxis, yAxis);
            }
            for (FXChartInfo.Series series : info.getSeries()) {
                XYChart.Series<String, Number> xySeries = new XYChart.Series<String, Number>();
                xySeries.setName(series.getName());
                for (FXChartInfo.Item item : series.getItems()) {
                    xySeries.getData().add(new XYChart.Data<String, Number>(item.getX(), item.getY()));
                }
                // The chart creates the bar or symbol nodes when the series is added.
                xyChart.getData().add(xySeries);
                for (int i = 0; i < series.getItems().size(); i++) {
                    reportClicks(xySeries.getData().get(i).getNode(), series.getItems().get(i).getId(), listener);
                }
            }
            chart = xyChart;
        }
        chart.setTitle(info.getTitle());
        return chart;
    }

    private static void reportClicks(Node node, String id, IListener listener) {
        if (node == null || id == null) {
            return;
        }
        node.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                listener.reactOnSelection(id);
            }
        });
    }
}
