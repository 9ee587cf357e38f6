package org.daltenia.fxclient.cccontrols.impl;

import java.text.DateFormat;
import java.util.Date;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.util.Duration;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Digital clock shown as a text label. It shows the current time plus an offset, or with
 * "start at zero" the time elapsed since the zero date, like a stopwatch. A timer updates the text
 * until the control is destroyed.
 */
public class CC_Clock extends CC_ControlHoldingInnerControl<Label>
{
    /**
     * Time format of the default locale until setDateFormat replaces it.
     */
    DateFormat m_dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    boolean m_startatzero = false;

    /**
     * Taken when the control is created; resetZeroDate sets it again.
     */
    long m_zeroDate = System.currentTimeMillis();

    long m_timeoffset = 0;

    Timeline m_timer;

    public CC_Clock(IImageLoader imageLoader)
    {
        super(new Label(), imageLoader);
        init();
    }

    private void init()
    {
        // Ticking several times a second keeps the shown second close to the real one; the text
        // only changes when the formatted value does.
        m_timer = new Timeline(new KeyFrame(Duration.millis(200), new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                updateText();
            }
        }));
        // Runs until destroy. With a 200 ms tick the shown second is at most 200 ms late.
        m_timer.setCycleCount(Animation.INDEFINITE);
        m_timer.play();
        // The first text is shown at once, not only after the first tick.
        updateText();
    }

    public void setStartatzero(boolean value)
    {
        m_startatzero = value;
        updateText();
    }

    public void setDateFormat(DateFormat dateFormat)
    {
        m_dateFormat = dateFormat;
        updateText();
    }

    /**
     * The elapsed time of "start at zero" is counted from now on.
     */
    public void resetZeroDate()
    {
        m_zeroDate = System.currentTimeMillis();
        updateText();
    }

    /**
     * Milliseconds added to the shown time, in both modes.
     */
    public void setTimeoffset(long value)
    {
        m_timeoffset = value;
        updateText();
    }

    private void updateText()
    {
        long time = System.currentTimeMillis() + m_timeoffset;
        if (m_startatzero)
        {
            // The offset is added before the zero date is subtracted, so it shifts the elapsed
            // time too. Example: an offset of 60000 shows one minute elapsed right after
            // resetZeroDate.
            time = time - m_zeroDate;
        }
        String text = m_dateFormat.format(new Date(time));
        String previousText = getNode().getText();
        // Most ticks give the same text; returning here skips setting the label again.
        if (text.equals(previousText))
        {
            return;
        }
        getNode().setText(text);
        // The size only follows the text when its length changes, so a running clock does not
        // lay out the page every second.
        if (previousText == null || previousText.length() != text.length())
        {
            notifyChangeOfControlSize();
        }
    }

    @Override
    public void destroy()
    {
        // Without stopping it the indefinite timeline keeps updating the label after the control
        // is destroyed.
        m_timer.stop();
        super.destroy();
    }
}
