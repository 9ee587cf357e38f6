/*
 * Wraps a JavaFX Slider whose effective maximum is the requested maximum cut down to the last
 * whole minor-tick step above the minimum. Each value change forwards a value-update event and may
 * call the optional listener: at once when no mouse press is active, during a drag only if
 * enabled, and on release when the value differs from the one captured at press time. While the
 * mouse is held, the current value can be shown as text in a glassed pane, clamped to the axis
 * extent. Tick labels can come from a number-to-text map, and tick label font and colour come from
 * the control's font and foreground. Both are applied to the NumberAxis found in the slider's
 * skin, with work retried or deferred via invokeLater while that axis is not reachable.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.text.NumberFormat;
import java.util.Map;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Control;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * javafx slider.
 */
public class CC_Slider extends CC_ControlHoldingInnerControl<Slider>
{
	public interface IListener
	{
		public void reactOnValueChanged(double newValue);
	}

	/**
	 * Tick-label formatter for the skin's axis that looks each tick number up in the conversion
	 * map, giving null when no map is set.
	 */
	class ValueStringConverter extends StringConverter<Number>
	{

		@Override
		public String toString(Number object)
		{
			if (m_valueStringConversion == null)
				return null;
			String result = m_valueStringConversion.get(object);
			return result;
		}

		@Override
		public Double fromString(String string)
		{
			return 1.0;
		}

	}

	class ValueStringConverter2 extends StringConverter<Double>
	{

		@Override
		public Double fromString(String string)
		{
			return 1.0;
		}

		@Override
		public String toString(Double object)
		{
			if (m_valueStringConversion == null)
				return null;
			String result = m_valueStringConversion.get(object);
			return null;
		}

	}

	private IListener m_listener;

	private boolean m_mousePressed = false;

	/**
	 * Value at the last mouse press; compared on release to decide whether the listener gets a
	 * final call.
	 */
	private double m_mousePressedValue;

	/**
	 * Maps tick values to label text; null keeps numeric labels and the numeric glass pane text.
	 */
	private Map<Number, String> m_valueStringConversion = null;

	private boolean m_showCurrentValue = false;

	private boolean m_glassedPaneTextShown = false;

	private boolean m_callListenerDuringMouseMove = false;

	/**
	 * Step used to trim the maximum and to snap the displayed value; stays -1 until
	 * setMinorTickSpacing runs.
	 */
	private double m_minorTickSpacing = -1;

	/**
	 * Requested maximum; the slider's real maximum may be lower, see adjustMaxValue.
	 */
	private double m_max = 100;

	private ValueStringConverter m_valueStringConverter = new ValueStringConverter();

	public CC_Slider(IImageLoader imageLoader)
	{
		super(new Slider(), imageLoader);

		init();
	}

	private void init()
	{
		getNode().setShowTickLabels(true);
		getNode().setShowTickMarks(true);

		// initial values
		setMin(0);
		// In init, setMin runs while the spacing is still -1: 100 / -1 = -100 has no fraction, so
		// the max stays 100.
		setMax(100);
		setMajorTickSpacing(10);
		// Must follow the major spacing, because the minor tick count is derived from it: 10 / 1
		// gives 9 minor ticks.
		setMinorTickSpacing(1);
		getNode().setSnapToTicks(true);

		// listener

		getNode().valueProperty().addListener(new ChangeListener<Number>()
		{

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{

				// While pressed, the listener is silent unless calling during mouse moves is
				// enabled; the release handler then reports the final value.
				if (m_listener != null)
				{
					if (!m_mousePressed)
					{
						m_listener.reactOnValueChanged(getNode().getValue());
					}
					else
					{
						if (m_callListenerDuringMouseMove)
							m_listener.reactOnValueChanged(getNode().getValue());
					}
				}
				// Sent on every change, whether or not a listener is set or the mouse is pressed.
				transferEvent(null, EVENT_valueUpdate);
			}

		});
	}

	protected boolean checkIfComponentOccupiesDragDrop()
	{
		if (getCCEnabled())
			return true;
		return super.checkIfComponentOccupiesDragDrop();
	}

	public void setListener(IListener listener)
	{
		m_listener = listener;
	}

	public void setCallListenerDuringMouseMove(boolean callListenerDuringMouseMove)
	{
		m_callListenerDuringMouseMove = callListenerDuringMouseMove;
	}

	/**
	 * Min, max and both tick spacings all re-run adjustMaxValue, since the effective maximum
	 * depends on each of them.
	 */
	public void setMin(double value)
	{
		getNode().setMin(value);
		adjustMaxValue();
	}

	public void setMax(double value)
	{
		m_max = value;
		adjustMaxValue();
	}

	public void setMajorTickSpacing(double value)
	{
		getNode().setMajorTickUnit(value);
		adjustMaxValue();
	}

	/**
	 * Converts a spacing into JavaFX's minor tick count between majors: major 10 and minor 2.5
	 * give round(4) - 1 = 3. The major unit is cast to int first, so a major of 2.5 counts as 2. A
	 * spacing of 0 falls back to 5 minor ticks.
	 */
	public void setMinorTickSpacing(double value)
	{
		m_minorTickSpacing = value;

		int mts = (int) getNode().getMajorTickUnit();
		if (value != 0)
		{
			int minorTickCount = ((int) Math.round((double) mts / value)) - 1;
			getNode().setMinorTickCount(minorTickCount);
		}
		else
		{
			getNode().setMinorTickCount(5);
		}
		adjustMaxValue();
	}

	public void setValue(double value)
	{
		getNode().setValue(value);
	}

	public double getValue()
	{
		return getNode().getValue();
	}

	public void setSnapToTicks(boolean value)
	{
		getNode().setSnapToTicks(value);
	}

	/**
	 * Tick labels change the needed size, so layout is told.
	 */
	public void setShowTickLabels(boolean value)
	{
		getNode().setShowTickLabels(value);
		notifyChangeOfControlSize();
	}

	public void setShowCurrentValue(boolean showCurrentValue)
	{
		m_showCurrentValue = showCurrentValue;
	}

	public void setValueStringConversion(Map<Number, String> valueStringConversion)
	{
		m_valueStringConversion = valueStringConversion;
		notifyChangeOfControlSize();
	}

	public void setOrientation(String orientation)
	{
		// Any other text, null included, gives a horizontal slider.
		if ("vertical".equalsIgnoreCase(orientation))
			getNode().setOrientation(Orientation.VERTICAL);
		else
			getNode().setOrientation(Orientation.HORIZONTAL);
	}

	@Override
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
	{
		super.reactOnEvent(ccEvent, controlStack);

		if (ccEvent.getId() == EVENT_mousePressed)
		{
			m_mousePressed = true;
			m_mousePressedValue = getNode().getValue();

			outputCurrentValueInGlassPane(ccEvent.getMouseEvent());
			// Set even when no text was shown; later drag events call
			// outputCurrentValueInGlassPane, which checks the show-value setting again.
			m_glassedPaneTextShown = true;
		}
		else if (ccEvent.getId() == EVENT_mouseDragged)
		{
			if (m_glassedPaneTextShown == true)
			{
				outputCurrentValueInGlassPane(ccEvent.getMouseEvent());
			}
		}
		else if (ccEvent.getId() == EVENT_mouseReleased)
		{
			m_mousePressed = false;

			// Fires only if the value moved since the press, so a drag with mouse-move calls off
			// gives one listener call.
			if (m_mousePressedValue != getNode().getValue())
			{
				if (m_listener != null)
					m_listener.reactOnValueChanged(getNode().getValue());
			}

			CCGlassedPane gp = CCFxUtil.findGlassedPane(this);
			if (gp != null)
				gp.hideText();
			m_glassedPaneTextShown = false;
		}
	}

	@Override
	protected CCDimension calculateMinimumSize()
	{
		// Formatter and tick font are refreshed before measuring, because tick labels affect the
		// minimum size.
		updateSliderLabelFormatter();
		updateTickLabelFont();
		CCDimension result = super.calculateMinimumSize();
		return result;
	}

	@Override
	public void setBounds(int left, int top, int width, int height)
	{
		super.setBounds(left, top, width, height);
	}

	@Override
	protected void prepareForLayouting()
	{
		updateSliderLabelFormatter();
	}

	/**
	 * Installs a label formatter on the Slider and, on the skin's axis, the map-based formatter or
	 * null for the default. Any throwable is logged and the method reschedules itself via
	 * invokeLater, repeating until it runs without error.
	 */
	protected void updateSliderLabelFormatter()
	{
		try
		{
			getNode().setLabelFormatter(new ValueStringConverter2());
			NumberAxis na = getNumberAxis();
			if (na != null)
			{
				na.setAnimated(false);

				if (m_valueStringConversion != null)
				{
					na.setTickLabelFormatter(new ValueStringConverter());
				}
				else
				{
					na.setTickLabelFormatter(null);
				}
			}
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "Problem within slider label management", t);
			CCFxUtil.invokeLater(new Runnable()
			{
				public void run()
				{
					updateSliderLabelFormatter(); // repeat on error case
				}
			});
		}
	}

	/**
	 * Before Java 8 the first child is a skin parent whose children are searched; otherwise the
	 * first child is taken as the axis itself. Any exception, such as no children yet or a cast
	 * failure, yields null.
	 */
	private NumberAxis getNumberAxis()
	{
		try
		{
			if (JavaVersion.isBeforeJava8())
			{
				Parent skin = (Parent) getNode().getChildrenUnmodifiable().get(0);
				for (Node n : skin.getChildrenUnmodifiable())
				{
					if (n instanceof NumberAxis)
					{
						return (NumberAxis) n;
					}
				}
			}
			else
			{
				return (NumberAxis) getNode().getChildrenUnmodifiable().get(0);
			}
		}
		catch (Throwable e)
		{
		}
		return null;
	}

	/**
	 * Clamps the pointer to the axis span, then places the text 40 px right of the axis for
	 * vertical sliders or 40 px below it for horizontal ones. Example: axis at x=100, width 200,
	 * mouse at x=350 puts the text at x=300.
	 */
	protected void outputCurrentValueInGlassPane(MouseEvent me)
	{
		if (!m_showCurrentValue) // mechanism not activated
			return;
		CCGlassedPane gp = CCFxUtil.findGlassedPane(this);
		if (gp == null)
			return;
		Point2D mp = CCFxUtil.getScaledSceneXY(me.getSceneX(), me.getSceneY());
		Node refNode = findRefNode();
		Point2D cp = CCFxUtil.getScaledScenePosition(refNode);
		double x = mp.getX();
		double y = mp.getY();
		if (getNode().getOrientation() == Orientation.VERTICAL)
		{
			if (y < cp.getY())
			{
				y = cp.getY();
			}
			if (refNode instanceof Control)
			{
				double height = ((Control) refNode).getHeight();
				if (y > cp.getY() + height)
				{
					y = cp.getY() + height;
				}
			}
			gp.showText(getValueAsString(true), cp.getX() + 40, y);
		}
		else
		{
			if (x < cp.getX())
			{
				x = cp.getX();
			}
			if (refNode instanceof Control)
			{
				double width = ((Control) refNode).getWidth();
				if (x > cp.getX() + width)
				{
					x = cp.getX() + width;
				}
			}
			gp.showText(getValueAsString(true), x, cp.getY() + 40);
		}

	}

	/**
	 * Searches one skin level for the NumberAxis regardless of Java version, falling back to the
	 * slider itself.
	 */
	protected Node findRefNode()
	{
		try
		{
			Parent skin = (Parent) getNode().getChildrenUnmodifiable().get(0);
			for (Node n : skin.getChildrenUnmodifiable())
			{
				if (n instanceof NumberAxis)
				{
					return n;
				}
			}
		}
		catch (Throwable t)
		{
		}
		return ((Slider) getNode());
	}

	/**
	 * The map is looked up with the rounded value, and integer formatting is used when no entry
	 * matches. With snapping, the value is put on the minor-tick grid: min 0, spacing 2.5, value
	 * 6.2 gives round(2.48) = 2, so 5.0, shown as "5".
	 */
	protected String getValueAsString(boolean withMinorTickCalculation)
	{
		if (m_valueStringConversion != null)
		{
			double value = Math.round(getValue());
			String s = m_valueStringConversion.get(value);
			if (s != null)
				return s;
		}
		NumberFormat nf = NumberFormat.getIntegerInstance();
		double value = getValue();

		// scale the value so that it represents exactly the position within the ticks
		if (getNode().isSnapToTicks())
		{
			double diff = value - getNode().getMin();
			diff = Math.round(diff / m_minorTickSpacing) * m_minorTickSpacing;
			value = getNode().getMin() + diff;
		}
		return nf.format(value);
	}

	@Override
	protected void applyCCFont()
	{
		super.applyCCFont();
		updateTickLabelFont();
	}

	@Override
	protected void applyCCForeground()
	{
		super.applyCCForeground();
		updateCCForeground();
	}

	private void updateTickLabelFont()
	{
		updateAxisStyle();
	}

	private void updateCCForeground()
	{
		updateAxisStyle();
	}

	/**
	 * Builds one inline style from the foreground and the compact font style, joined by ";". For
	 * example, a foreground of #FF0000 gives "-fx-tick-label-fill:#FF0000" followed by the font
	 * part.
	 */
	private void updateAxisStyle()
	{
		getNumberAxis();

		String styleFont = null;
		String ccFont = calculateFullCCFont();
		styleFont = FontValueManager.decodeFontIntoCompactStyle(ccFont);
		if (styleFont != null)
		{
			// Replaces every occurrence, so "-fx-font-size" also becomes
			// "-fx-tick-label-font-size".
			styleFont = styleFont.replace("-fx-font", "-fx-tick-label-font"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String styleColor = null;
		String ccForeground = getCCForeground();
		if (ccForeground != null)
		{
			styleColor = "-fx-tick-label-fill:" + ccForeground; //$NON-NLS-1$
		}
		// Final so the deferred Runnable can read it.
		final StringBuffer wholeStyle = new StringBuffer();
		if (styleColor != null)
			wholeStyle.append(styleColor);
		if (styleFont != null)
		{
			if (wholeStyle.length() != 0)
				wholeStyle.append(";");
			wholeStyle.append(styleFont);
		}

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (getNumberAxis() != null)
				{
					if (wholeStyle.length() == 0)
					{
						// An empty style clears the axis's inline style.
						getNumberAxis().setStyle(null);
					}
					else
					{
						getNumberAxis().setStyle(wholeStyle.toString());
					}
				}
			}
		};

		// If the axis is not yet in the skin, the style is applied once later. The Runnable looks
		// the axis up again and does nothing if it is still absent.
		if (getNumberAxis() != null)
			r.run();
		else
			org.daltenia.fxclient.controls.CCFxUtil.invokeLater(r);
	}

	@Override
	public void destroy()
	{
		// Drops map references before the superclass teardown.
		m_valueStringConverter = null;
		m_valueStringConversion = null;
		super.destroy();
	}

	/**
	 * Keeps max - min a whole number of minor steps. With min 0, max 100 and spacing 3, d = 33.33,
	 * which floors to 33, so max becomes 99. The 0.0001 tolerance absorbs floating error, such as
	 * a 0.1 spacing.
	 */
	protected void adjustMaxValue()
	{
		try
		{
			double diff = m_max - getNode().getMin();
			double d = diff / m_minorTickSpacing;
			double db = Math.floor(d);
			if (d - db > 0.0001)
			{
				getNode().setMax(getNode().getMin() + db * m_minorTickSpacing);
			}
			else
			{
				getNode().setMax(m_max);
			}
		}
		catch (Throwable t)
		{
			// On any failure the requested maximum is used unchanged.
			getNode().setMax(m_max);
		}
	}

}
