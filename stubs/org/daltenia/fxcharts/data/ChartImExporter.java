package org.daltenia.fxcharts.data;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the chart XML import of the fxcharts library, which can't be had here. It reads
 * this format (attributes that are left out are null; type defaults to "bar"):
 *
 * <pre>
 * &lt;fxchart type="bar" title="Sales" xlabel="Month" ylabel="Amount"&gt;
 *   &lt;series name="2024"&gt;
 *     &lt;item id="jan" x="Jan" y="12.5"/&gt;
 *   &lt;/series&gt;
 * &lt;/fxchart&gt;
 * </pre>
 */
public class ChartImExporter {

    public static FXChartInfo importXML(String chartXML) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(chartXML))).getDocumentElement();
        String type = root.hasAttribute("type") ? root.getAttribute("type") : "bar";
        FXChartInfo result = new FXChartInfo(type, attribute(root, "title"), attribute(root, "xlabel"), attribute(root, "ylabel"));
        NodeList seriesElements = root.getElementsByTagName("series");
        for (int i = 0; i < seriesElements.getLength(); i++) {
            Element seriesElement = (Element) seriesElements.item(i);
            FXChartInfo.Series series = new FXChartInfo.Series(attribute(seriesElement, "name"));
            NodeList itemElements = seriesElement.getElementsByTagName("item");
            for (int j = 0; j < itemElements.getLength(); j++) {
                Element itemElement = (Element) itemElements.item(j);
                // A missing or malformed value throws, so the caller shows no chart.
                series.getItems().add(new FXChartInfo.Item(attribute(itemElement, "id"), attribute(itemElement, "x"), Double.parseDouble(itemElement.getAttribute("y"))));
            }
            result.getSeries().add(series);
        }
        return result;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
