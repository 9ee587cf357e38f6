/*
 * Overlays clickable regions on the image shown by CC_Image. The area string passed to
 * setImageAreas is split into entries, and each entry is parsed into an id, a tooltip text and a
 * shape, then turned into a transparent polygon added as a child. Each polygon highlights while
 * hovered. When a click matches the configured invoke event, the polygon reports its area id and
 * click count to the single registered listener. Setting a new area string discards all earlier
 * polygons before the new ones are built.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_ImageMap extends CC_Image {

    /**
     * Receives the id of the clicked area, exactly as given in the area definition, together with
     * the click count of the mouse event.
     */
    public static interface IListener {
        public void reactOnClick(CC_ImageMap source, String mapId, int clickCount);
    }

    /**
     * One clickable area. As an inner class its handler reads the map's current listener and
     * invoke event at click time, so changes made after the areas were built still take effect.
     */
    class MyPolygon extends Polygon {

        String i_mapId;

        String i_mapText;

        public MyPolygon(String mapId, String mapText, double... points) {
            super(points);
            init();

            i_mapId = mapId;
            i_mapText = mapText;
            // Areas whose text is null get no tooltip.
            if (i_mapText != null) {
                Tooltip tt = new Tooltip(i_mapText);
                BRUTEFORCE_UpdateTooltip.applyCustomTooltipBehavior(tt);
                Tooltip.install(this, tt);
            }

        }
        private void init() {
            setStyle("-fx-cursor: hand");
            setFill(Color.TRANSPARENT);
            this.addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
                        setFill(FXValueManager.decodeColor("#FFFF0080"));
                    } else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
                        setFill(Color.TRANSPARENT);
                    } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
                        // A click is forwarded only when CCFxUtil accepts the event for the invoke
                        // event name, which defaults to leftanyclick and can be changed through
                        // setImageareainvokeevent.
                        boolean fits = CCFxUtil.checkIfMouseEventMatchesInvokeevent(
                                CC_ImageMap.this.m_imageareainvokeevent, event);
                        if(fits){
                            if (m_listener != null) {
                                m_listener.reactOnClick(CC_ImageMap.this, i_mapId, event.getClickCount());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Polygons currently added as children. They are kept so the next update removes exactly these
     * and leaves the image and any other children in place.
     */
    List<MyPolygon> m_polies = new ArrayList<MyPolygon>();

    String m_imageareas;
    
    String m_imageareainvokeevent = "leftanyclick";

    IListener m_listener;

    public CC_ImageMap(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void setImageAreas(String imageAreas) {
        m_imageareas = imageAreas;
        updateImageAreas();
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
    }

    public String getImageareainvokeevent() {
        return m_imageareainvokeevent;
    }

    public void setImageareainvokeevent(String imageareainvokeevent) {
        this.m_imageareainvokeevent = imageareainvokeevent;
    }
    
    /**
     * Rebuilds all polygons from m_imageareas. A null or empty string leaves the map with no areas
     * at all.
     */
    private void updateImageAreas() {
        for (MyPolygon poly : m_polies) {
            getChildren().remove(poly);
        }
        m_polies.clear();
        if (m_imageareas == null || m_imageareas.length() == 0)
            return;
        String[] areas = ValueManager.decodeCSV(m_imageareas);
        for(String area : areas){
            // A failure inside one entry skips only that entry. Examples are a poly with fewer
            // than two parameters or a rect with fewer than six. Types other than poly and rect
            // add nothing.
            try{
                String areaTYpe = ValueManager.decodeMethodName(area);
                String[] areaParams = ValueManager.decodeMethodParams(area);
                // For poly, the parameters after id and text are taken in order as alternating x
                // and y polygon points.
                if(areaTYpe.equals("poly") ){
                    String mapId = areaParams[0];
                    String mapText = areaParams[1];
                    double[] coords = new double[areaParams.length-2];
                    for(int j=0;j<coords.length;j++){
                        coords[j] = ValueManager.decodeDouble(areaParams[j+2], 0);
                    }
                    MyPolygon poly = new MyPolygon(mapId, mapText, coords);
                    m_polies.add(poly);
                    getChildren().add(poly);        
                }
                // For rect, the parameters after id and text are x, y, width and height. With 10,
                // 20, 30 and 40 the corners are (10,20), (40,20), (40,60) and (10,60).
                if(areaTYpe.equals("rect") ){
                    String mapId = areaParams[0];
                    String mapText = areaParams[1];
                    double x1 = ValueManager.decodeDouble(areaParams[2], 0);
                    double y1 = ValueManager.decodeDouble(areaParams[3], 0);
                    double x2 = x1 + ValueManager.decodeDouble(areaParams[4], 0);
                    double y2 = y1 + ValueManager.decodeDouble(areaParams[5], 0);
                    MyPolygon poly = new MyPolygon(mapId, mapText, x1, y1, x2, y1, x2, y2, x1, y2);
                    m_polies.add(poly);
                    getChildren().add(poly);   
                }
            }
            catch(Throwable t){
                // areas with invalid syntax are ignored
            }
        }
    }

}
