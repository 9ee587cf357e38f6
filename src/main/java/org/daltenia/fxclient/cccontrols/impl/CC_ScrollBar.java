package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * javafx scroll bar with long values.
 */
public class CC_ScrollBar extends CC_ControlHoldingInnerControl<ScrollBar>
{
	/**
	 * Receives the scroll bar's value whenever the user moves it.
	 */
	public interface IListener
	{
		public void reactOnValueChanged(long value);
	}

	private IListener m_listener;

	/**
	 * Set while a value is applied from outside, so that the listener only hears about user
	 * changes.
	 */
	private boolean m_justSetting = false;

	public CC_ScrollBar(IImageLoader imageLoader)
	{
		super(new ScrollBar(), imageLoader);

		getNode().valueProperty().addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				// The listener only hears user changes, but the event below is sent for every
				// change, including values set by setValue.
				if (m_listener != null && !m_justSetting)
					m_listener.reactOnValueChanged(getValue());
				// value changing
				transferEvent(null, EVENT_valueUpdate);
			}
		});
	}

	public void setListener(IListener listener)
	{
		m_listener = listener;
	}

	public void setOrientation(String orientation)
	{
		if ("vertical".equalsIgnoreCase(orientation))
			getNode().setOrientation(Orientation.VERTICAL);
		else
			getNode().setOrientation(Orientation.HORIZONTAL);
		notifyChangeOfControlSize();
	}

	public void setMinValue(long value)
	{
		// Longs become doubles here; values beyond 2^53 lose precision.
		getNode().setMin(value);
	}

	public void setMaxValue(long value)
	{
		getNode().setMax(value);
	}

	public void setValue(long value)
	{
		m_justSetting = true;
		// JavaFX calls the change listener synchronously inside setValue, so the flag is still set
		// while it runs. Setting an equal value fires no change at all.
		getNode().setValue(value);
		m_justSetting = false;
	}

	/**
	 * Size of the visible amount, which gives the size of the thumb.
	 */
	public void setSbsize(long value)
	{
		getNode().setVisibleAmount(value);
	}

	/**
	 * Dragging gives fractions; the value is rounded to the next long.
	 */
	public long getValue()
	{
		// Example: 12.5 becomes 13 and 12.49 becomes 12.
		return Math.round(getNode().getValue());
	}
}
