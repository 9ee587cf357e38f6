/*
 * Captures a pointer-drawn signature as a list of coarse grid points and draws it as JavaFX lines
 * on the pane. Press and drag positions are divided by m_factor into grid cells and appended to
 * m_pixels. A release appends a negative marker that breaks the stroke, and each accepted point
 * triggers a redraw through PixelDrawer and a listener call. The same list is written to and read
 * from a semicolon-separated CSV of x;y pairs, where negative pairs again mark segment ends.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.scene.shape.Line;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_TouchSignature extends CC_Pane {

	public static interface IListener {
		public void reactOnSignatureChange();
	}

	class Pixel {
		int i_x;
		int i_y;

		public Pixel(int x, int y) {
			i_x = x;
			i_y = y;
		}

	}

	class PixelDrawer {
		Pixel i_lastPixel = null;

		public PixelDrawer() {

		}

		public void draw() {
			// Lines from the previous draw are removed first, so each call rebuilds the whole
			// drawing from m_pixels.
			for (Line line : m_ownLines) {
				getChildren().remove(line);
			}
			m_ownLines.clear();
			for (Pixel pixel : m_pixels) {
				if (pixel.i_x >= 0 && pixel.i_y >= 0) {
					if (i_lastPixel == null) {
						// A segment's first point has no predecessor, so a start one cell up and
						// left is invented and a lone tap shows as a short diagonal; e.g. cell
						// (4,9) at factor 5 draws from (15,40) to (20,45).
						i_lastPixel = new Pixel(pixel.i_x - 1, pixel.i_y - 1);
					}
					Line l = new Line(i_lastPixel.i_x * m_factor, i_lastPixel.i_y * m_factor, pixel.i_x * m_factor, pixel.i_y * m_factor);
					l.setStyle("-fx-fill: #000000; -fx-stroke-width: " + m_factor);
					getChildren().add(l);
					m_ownLines.add(l);
					i_lastPixel = pixel;
				} else {
					i_lastPixel = null;
				}
			}
			// Reset so the next draw does not join its first point to this draw's last one.
			i_lastPixel = null;
		}
	}

	List<Line> m_ownLines = new ArrayList<>();

	List<Pixel> m_pixels = new ArrayList<>();

	IListener m_listener = null;

	int m_factor = 5;

	PixelDrawer m_pixelDrawer = new PixelDrawer();

	public CC_TouchSignature(IImageLoader imageLoader) {
		super(imageLoader);
	}

	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		m_pixelDrawer.draw();
	}

	public IListener getListener() {
		return m_listener;
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	public int getFactor() {
		return m_factor;
	}

	public void setFactor(int factor) {
		m_factor = factor;
	}

	public void importCSV(String csv) {
		m_pixels.clear();
		if (csv != null) {
			int[] values = ValueManager.decodeStraighIntCSV(csv);
			for (int i = 0; i < values.length; i += 2) {
				try {
					// With an odd count the last value has no partner; the index error is
					// swallowed and that value is dropped.
					Pixel p = new Pixel(values[i], values[i + 1]);
					m_pixels.add(p);
				} catch (Throwable t) {

				}
			}
		}
		m_pixelDrawer.draw();
	}

	public String exportCSV() {
		StringBuffer sb = new StringBuffer();
		for (Pixel pixel : m_pixels) {
			sb.append(pixel.i_x + ";" + pixel.i_y + ";");
		}
		sb.append("-100;-100"); // one Pixel outside the visible area - to
								// signal that a segment has ended
		return sb.toString();
	}

	long m_lastEvent = 0;

	@Override
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {

		super.reactOnEvent(ccEvent, controlStack);

		switch (ccEvent.getId()) {
		case EVENT_mousePressed:
			registerPixel((int) ccEvent.getMouseEvent().getX(), (int) ccEvent.getMouseEvent().getY());
			break;
		case EVENT_mouseDragged:
			registerPixel((int) ccEvent.getMouseEvent().getX(), (int) ccEvent.getMouseEvent().getY());
			break;
		case EVENT_mouseReleased:
			registerPixel(-100, -100);
			break;
		}

	}

	int m_lastPixelX;
	int m_lastPixelY;

	private void registerPixel(int x, int y) {
		System.out.println("x: " + x + ", y: " + y);
		if (!getCCEnabled()) {
			return;
		}
		long diffFromLastEvent = System.currentTimeMillis() - m_lastEvent;
		// More than three seconds without input starts a new signature by clearing the old points;
		// the timestamp is refreshed even for points skipped below.
		if (diffFromLastEvent > 3000) {
			m_pixels.clear();
		}
		m_lastEvent = System.currentTimeMillis();
		// Integer division truncates toward zero, so with factor 5 any x from -4 to 4 lands in
		// cell 0, while the release marker -100 becomes -20 and stays negative.
		x = x / m_factor;
		y = y / m_factor;
		// Moves within the same cell add nothing, so there is no redraw and no listener call.
		if (x == m_lastPixelX && y == m_lastPixelY) {
			return;
		}
		m_lastPixelX = x;
		m_lastPixelY = y;
		Pixel p = new Pixel(x, y);
		m_pixels.add(p);
		m_pixelDrawer.draw();
		if (m_listener != null) {
			m_listener.reactOnSignatureChange();
		}
	}

}
