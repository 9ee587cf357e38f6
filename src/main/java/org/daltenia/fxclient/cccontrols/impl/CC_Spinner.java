/*
 * A numeric text field with up and down buttons on its right edge. Clicking a button, pressing the
 * Up or Down arrow key, or scrolling the mouse wheel changes the value by the increment. The new
 * value is clamped to the minimum and maximum and then written back as text. Typed input is read
 * as a number after the inherited input rules run, and an out-of-range number stops processing
 * with an Error.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_Spinner extends CC_FormattedField
{

    Button m_iconUp;

    Button m_iconDown;

    private IListener m_listener;

    /**
     * Until the setters are called, the range is the int range held as doubles.
     */
    double m_minValue = Integer.MIN_VALUE;

    double m_maxValue = Integer.MAX_VALUE;

    /**
     * Added on an up step and subtracted on a down step; with zero, clicks and keys do nothing.
     */
    double m_increment = 1.0D;

    public CC_Spinner(IImageLoader imageLoader)
    {
        super(imageLoader);
        applyStyleSequence("cc_spinner");
        // The value is parsed and formatted as a double, so getValueObject in
        // processCurrentInputSpecialRules can yield a Number.
        setFormat("double", null, null, null, null);

        m_iconUp = new Button();
        m_iconUp.getStyleClass().add("cc_spinnericonup");
        getChildren().add(m_iconUp);
        registerTransferEventHandlers(m_iconUp);
        m_iconDown = new Button();
        m_iconDown.getStyleClass().add("cc_spinnericondown");
        getChildren().add(m_iconDown);
        registerTransferEventHandlers(m_iconDown);

    }

    public static interface IListener
    {
        public void reactOnComboRequest();
    }

    public void setListener(IListener listener)
    {
        m_listener = listener;
    }

    public double getMinValue()
    {
        return m_minValue;
    }

    public void setMinValue(double minValue)
    {
        m_minValue = minValue;
    }

    public double getMaxValue()
    {
        return m_maxValue;
    }

    public void setMaxValue(double maxValue)
    {
        m_maxValue = maxValue;
    }

    public double getIncrement()
    {
        return m_increment;
    }

    public void setIncrement(double increment)
    {
        m_increment = increment;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Handle event
    // ////////////////////////////////////////////////////////////////////////
    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
    {
        super.reactOnEvent(ccEvent, controlStack);

        // Button events are told apart by their original source; everything else is treated as key
        // or scroll input on the field itself.
        if ((ccEvent.getOriginalEvent() != null) && ((ccEvent.getOriginalEvent().getSource() == m_iconUp) || (ccEvent.getOriginalEvent().getSource() == m_iconDown)))
        {
            switch (ccEvent.getId())
            {
                // A press only moves focus to the field; the step happens on the click, so one
                // press and release steps once.
                case EVENT_mousePressed:
                    CCFocusSetter.requestFocus(getNode(), this);
                    break;
                case EVENT_mouseClicked:
                    reactOnIcon(ccEvent.getOriginalEvent().getSource());
                    break;
            }
        }
        else if (ccEvent.getId() == EVENT_keyPressed)
        {
            KeyCode keyCode = ccEvent.getKeyEvent().getCode();
            // Other keys are left to the inherited handling.
            switch (keyCode)
            {
                case UP:
                    reactOnIcon(m_iconUp);
                    break;
                case DOWN:
                    reactOnIcon(m_iconDown);
                    break;
            }
        }
        else if (ccEvent.getId() == EVENT_scrollUp)
        {
            updateSlider(m_increment);
            // The scroll is consumed so an enclosing scrollable parent does not scroll as well.
            ccEvent.getScrollEvent().consume();
        }
        else if (ccEvent.getId() == EVENT_scrollDown)
        {
            updateSlider(-m_increment);
            ccEvent.getScrollEvent().consume();
        }

    }

    /**
     * Returns early when the control is disabled. An object that is neither button, or a zero
     * increment, gives a delta of 0 and changes nothing.
     */
    protected void reactOnIcon(Object icon)
    {
        if (!getCCEnabled())
        {
            return;
        }
        double delta = 0.00D;
        if (icon == m_iconUp)
        {
            delta = m_increment;
        }
        else if (icon == m_iconDown)
        {
            delta = -m_increment;
        }
        if (delta == 0.0D)
        {
            return;
        }
        updateSlider(delta);

    }

    /**
     * If the current text does not decode, stepping starts from 0. Example: the value "7" with
     * increment 1 and maximum 7 becomes 8 and is clamped back to 7.
     */
    private void updateSlider(double delta)
    {
        double value = ValueManager.decodeDouble(getValue(), 0.0D);
        value = value + delta;
        if (value < m_minValue)
        {
            value = m_minValue;
        }
        if (value > m_maxValue)
        {
            value = m_maxValue;
        }
        // Concatenating a double gives Java's text form, such as "8.0", which is then passed
        // through updateStringDouble2Int before being stored.
        String valueString = FXValueManager.updateStringDouble2Int(value + "");
        CLog.L.log(CLog.LL_INF, "Spinner: new value " + value + "/" + valueString);
        setValue(valueString, true);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Layout children
    // ////////////////////////////////////////////////////////////////////////
    @Override
    protected void layoutCCChildren(int width, int height)
    {
        super.layoutCCChildren(width, height);

        // Each button takes half the control height at the right edge, 13 pixels wide; at height
        // 24, up spans y 0 to 12 and down spans y 12 to 24.
        m_iconUp.setMinHeight(getHeight() / 2.0D);
        m_iconUp.setMinWidth(10.0D);
        m_iconUp.setPrefHeight(getHeight() / 2.0D);
        m_iconUp.setPrefWidth(10.0D);
        m_iconUp.resizeRelocate(getWidth() - 13.0D, 0.0D, 13.0D, getHeight() / 2.0D);
        // Tab skips the buttons, so keyboard focus stays on the field.
        m_iconUp.setFocusTraversable(false);

        m_iconDown.setMinHeight(getHeight() / 2.0D);
        m_iconDown.setMinWidth(10.0D);
        m_iconDown.setPrefHeight(getHeight() / 2.0D);
        m_iconDown.setPrefWidth(10.0D);
        m_iconDown.resizeRelocate(getWidth() - 13.0D, getHeight() / 2.0D, 13.0D, getHeight() / 2.0D);
        m_iconDown.setFocusTraversable(false);
    }

    @Override
    protected CCDimension calculateMinimumSize()
    {
        CCDimension result = super.calculateMinimumSize();
        // Keeps at least 25 pixels of width so the 13-pixel buttons leave some room for text.
        if (result.width < 25)
        {
            result = new CCDimension(25, result.height);
        }
        return result;
    }

    @Override
    protected void processCurrentInputSpecialRules()
    {
        super.processCurrentInputSpecialRules();

        // ////////////////////////////////////////////////////////////////////
        // convert value into number
        // ////////////////////////////////////////////////////////////////////
        Number num = null;
        // A failed conversion, including a failed cast, is treated like an empty value and skips
        // the range check.
        try
        {
            num = (Number) getValueObject();
        }
        catch (Throwable e)
        {
            // value not convertible: treated as no value
        }
        if (num == null)
        {
            // empty numeric value -> null -> ignore
            return;
        }

        // ////////////////////////////////////////////////////////////////////
        // check constraints
        // ////////////////////////////////////////////////////////////////////
        double numValue = num.doubleValue();
        // The same bounds that clamp stepping reject typed values; equal to a bound passes.
        if (numValue > m_maxValue)
        {
            throw new Error();
        }
        if (numValue < m_minValue)
        {
            throw new Error();
        }

    }
}
