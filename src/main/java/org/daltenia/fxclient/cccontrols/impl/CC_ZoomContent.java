package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Viewport that shows one content control scaled. The content's minimum size counts as its natural
 * size; the default zoom level fits it to the width, to the height, or as a whole (FILL) into the
 * viewport. From there the mouse wheel zooms in and out, and dragging with the mouse moves content
 * that is larger than the viewport. With zooming disabled the content simply fills the viewport.
 */
public class CC_ZoomContent<T extends CC_Control> extends CC_Pane {

    public enum ZoomLevel {
        WIDTH, HEIGHT, FILL
    }

    /**
     * One wheel step multiplies or divides the user zoom by 1.2; the result stays between 0.1 and
     * 10 times the default zoom.
     */
    static final double ZOOM_STEP = 1.2;
    static final double ZOOM_MIN = 0.1;
    static final double ZOOM_MAX = 10;

    T m_content;

    /**
     * While zooming is off, the content fills the viewport and the pane's minimum size is the
     * content's.
     */
    boolean m_zoomingEnabled = false;

    ZoomLevel m_defaultZoomLevel = ZoomLevel.FILL;

    /**
     * Factor the user zoomed by, on top of the default zoom level.
     */
    double m_currentZoom = 1;

    /**
     * Offset of the viewport into the zoomed content, in pixels.
     */
    double m_shiftX = 0;
    double m_shiftY = 0;

    double m_dragStartX;
    double m_dragStartY;
    double m_dragStartShiftX;
    double m_dragStartShiftY;

    public CC_ZoomContent(IImageLoader imageLoader, T content) {
        super(imageLoader);
        m_content = content;
        addCCControl(content);
    }

    public void setZoomingEnabled(boolean value) {
        m_zoomingEnabled = value;
        // Switching the mode discards the user's zoom and shift; the minimum size depends on the
        // mode, so the container sizes again.
        resetCurrentZoom();
        notifyChangeOfControlSize();
    }

    /**
     * Also resets the user's zoom; the new level shows with the next layout of the children.
     */
    public void setDefaultZoomLevel(ZoomLevel defaultZoomLevel) {
        m_defaultZoomLevel = defaultZoomLevel;
        resetCurrentZoom();
    }

    /**
     * Back to the default zoom level, showing the top left corner of the content.
     */
    public void resetCurrentZoom() {
        m_currentZoom = 1;
        m_shiftX = 0;
        m_shiftY = 0;
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        if (!m_zoomingEnabled) {
            return m_content.getMinimumSize();
        }
        // When zooming is on, the pane may be as small as 20 x 20, because the content is scaled
        // instead of needing its natural size.
        return new CCDimension(20, 20);
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        if (!m_zoomingEnabled) {
            return;
        }
        MouseEvent mouseEvent = ccEvent.getMouseEvent();
        switch (ccEvent.getId()) {
        case EVENT_wheelUp:
        case EVENT_wheelDown:
            // Marked, so that an enclosing scroll pane does not scroll as well.
            if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_WHEELSCROLL)) {
                break;
            }
            ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_WHEELSCROLL);
            // Dividing by the same step means one step up and one step down return to the previous
            // zoom, unless a limit was hit.
            zoomBy(ccEvent.getId() == EVENT_wheelUp ? ZOOM_STEP : 1 / ZOOM_STEP);
            break;
        case EVENT_mousePressed:
            // Screen coordinates do not depend on where the content is currently laid out, so the
            // drag distance stays right while the content moves.
            m_dragStartX = mouseEvent.getScreenX();
            m_dragStartY = mouseEvent.getScreenY();
            m_dragStartShiftX = m_shiftX;
            m_dragStartShiftY = m_shiftY;
            break;
        case EVENT_mouseDragged:
            // The content follows the mouse, so the shift moves the other way.
            m_shiftX = m_dragStartShiftX - (mouseEvent.getScreenX() - m_dragStartX);
            m_shiftY = m_dragStartShiftY - (mouseEvent.getScreenY() - m_dragStartY);
            // The shift is not bounded here; layoutCCChildren clamps it to the content.
            relayoutCCChildren();
            break;
        }
    }

    /**
     * Keeps the point in the middle of the viewport in the middle.
     */
    private void zoomBy(double factor) {
        double previousZoom = m_currentZoom;
        // At a limit the applied factor becomes 1, and the shift below then stays unchanged.
        m_currentZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, m_currentZoom * factor));
        double appliedFactor = m_currentZoom / previousZoom;
        // Example: viewport width 200, shift 0, factor 1.2: the centre at 100 moves to 120, so the
        // new shift is 20.
        m_shiftX = (m_shiftX + getWidth() / 2) * appliedFactor - getWidth() / 2;
        m_shiftY = (m_shiftY + getHeight() / 2) * appliedFactor - getHeight() / 2;
        relayoutCCChildren();
    }

    /**
     * The content keeps its natural size and is scaled as a node. Content smaller than the
     * viewport is centred; larger content is moved by the shift, which is kept within the content.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
        if (!m_zoomingEnabled) {
            m_content.setScaleX(1);
            m_content.setScaleY(1);
            // The scale is reset because a previous zoomed layout leaves its scale on the node.
            m_content.setBounds(0, 0, width, height);
            return;
        }
        CCDimension natural = m_content.getMinimumSize();
        double zoom = calculateDefaultZoom(width, height, natural) * m_currentZoom;
        double zoomedWidth = natural.width * zoom;
        double zoomedHeight = natural.height * zoom;
        // When the zoomed content is narrower than the viewport the upper bound is negative and
        // the shift becomes 0, so the stored shift is corrected as well.
        m_shiftX = Math.max(0, Math.min(m_shiftX, zoomedWidth - width));
        m_shiftY = Math.max(0, Math.min(m_shiftY, zoomedHeight - height));
        // Example: a viewport 300 wide with content zoomed to 200 puts the content at left 50.
        double left = zoomedWidth < width ? (width - zoomedWidth) / 2 : -m_shiftX;
        double top = zoomedHeight < height ? (height - zoomedHeight) / 2 : -m_shiftY;
        m_content.setScaleX(zoom);
        m_content.setScaleY(zoom);
        // Scaling pivots on the centre of the node, so the unscaled node is moved by half of what
        // the scaling adds. Example: natural width 100 at zoom 2 is placed 50 further right.
        m_content.setBounds((int) Math.round(left + (zoomedWidth - natural.width) / 2), (int) Math.round(top + (zoomedHeight - natural.height) / 2), natural.width, natural.height);
    }

    private double calculateDefaultZoom(int width, int height, CCDimension natural) {
        // Content without natural extent keeps zoom 1, avoiding a division by zero.
        if (natural.width <= 0 || natural.height <= 0) {
            return 1;
        }
        double zoomWidth = (double) width / natural.width;
        double zoomHeight = (double) height / natural.height;
        if (m_defaultZoomLevel == ZoomLevel.WIDTH) {
            return zoomWidth;
        }
        if (m_defaultZoomLevel == ZoomLevel.HEIGHT) {
            return zoomHeight;
        }
        // FILL takes the smaller factor so that all of the content fits. Example: viewport 400 x
        // 300, natural 200 x 200 gives min(2, 1.5) = 1.5.
        return Math.min(zoomWidth, zoomHeight);
    }
}
