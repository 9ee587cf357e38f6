/*
 * Draws a clock face from a circle, twelve tick lines and hour, minute and second hands.
 * setCalendar stores the time and immediately re-runs layout with the control's current size, and
 * layout positions every shape from the width and height it receives. Without a calendar the hands
 * are hidden and the circle and ticks keep their previous geometry.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Calendar;

import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_AnalogClock extends CC_Control
{
    Circle m_circle;
    
    Line m_hour;
    
    Line m_minute;
    
    Line m_second;
    
    Line[] m_fivers = new Line[12];
    
    Calendar m_cal = null;
    
    public CC_AnalogClock(IImageLoader imageLoader)
    {
        super(imageLoader);
        init();
    }
    
    private void init()
    {
        m_circle = new Circle();
        m_hour = new Line();
        m_minute = new Line();
        m_second = new Line();
        m_circle.getStyleClass().add("cc_analogclock_circle");
        m_hour.getStyleClass().add("cc_analogclock_hour");
        m_minute.getStyleClass().add("cc_analogclock_minute");
        m_second.getStyleClass().add("cc_analogclock_second");
        for (int i = 0; i < 12; i++)
        {
            m_fivers[i] = new Line();
            m_fivers[i].getStyleClass().add("cc_analogclock_fiver");
        }
        getChildren().add(m_circle);
        for (Line fiver: m_fivers)
        {
            getChildren().add(fiver);
        }
        getChildren().add(m_hour);
        getChildren().add(m_minute);
        getChildren().add(m_second);
    }
    
    @Override
    protected CCDimension calculateMinimumSize()
    {
        return new CCDimension(10,10);
    }
    
    public void setCalendar(Calendar cal)
    {
        m_cal = cal;
        // Layout is called directly with the current size cast to int, so the hands move without
        // waiting for a size change.
        layoutCCChildren((int) getWidth(), (int) getHeight());
    }
    
    @Override
    protected void layoutCCChildren(
        int            width,
        int            height
    )
    {
        super.layoutCCChildren(width, height);
        if (m_cal == null)
        {
            m_hour.setVisible(false);
            m_minute.setVisible(false);
            m_second.setVisible(false);
            return;
        }
        else
        {
            m_hour.setVisible(true);
            m_minute.setVisible(true);
            m_second.setVisible(true);
        }
        double centerX = width/2.0;
        double centerY = height/2.0;
        m_circle.setCenterX(centerX);
        m_circle.setCenterY(centerY);
        // The radius comes from the width alone, whatever the height.
        m_circle.setRadius(width/2.0);
        // tick marks for every five minutes
        for (int i = 0; i < 12; i++)
        {
            Line fiver = m_fivers[i];
            // Tick i sits at i/12 of a turn; x uses the sine and y the cosine, so tick 0 lies
            // straight below the center, and each tick runs from 5 to 2 pixels inside the rim.
            double fiverAngle = (((double) i)/12) * 2 * Math.PI;
            double sin = Math.sin(fiverAngle);
            double cos = Math.cos(fiverAngle);
            fiver.setStartX(centerX + sin*(width/2-5));
            fiver.setStartY(centerY + cos*(width/2-5));
            fiver.setEndX(centerX + sin*(width/2-2));
            fiver.setEndY(centerY + cos*(width/2-2));
        }
        int vHour = m_cal.get(Calendar.HOUR); // 0..11
        int vMin = m_cal.get(Calendar.MINUTE); // 0..59
        int vSec = m_cal.get(Calendar.SECOND); // 0..59
        // The hour hand advances with the minutes: at 3:30 the fraction is 3/12 + 30/720, about
        // 0.292 of a turn or 105 degrees from twelve. The hands are 25, 15 and 10 pixels shorter
        // than the radius.
        positionLine(m_hour, ( ((double) vHour)/12 + ((double) vMin)/720) * 2 * Math.PI, width/2-25, centerX, centerY);
        positionLine(m_minute, ( ((double) vMin)/60) * 2 * Math.PI, width/2-15, centerX, centerY);
        positionLine(m_second, ( ((double) vSec)/60) * 2 * Math.PI, width/2-10, centerX, centerY);
    }

    /**
     * Draws l from the center to a point lengthFactor pixels away at angle radians clockwise from
     * twelve; y subtracts the cosine because screen y grows downward, so angle pi/2 ends at
     * (centerX + lengthFactor, centerY).
     */
    private static void positionLine(Line l, double angle, double lengthFactor, double centerX, double centerY)
    {
        l.setStartX(centerX);
        l.setStartY(centerY);
        l.setEndX(centerX + Math.sin(angle) * lengthFactor);
        l.setEndY(centerY - Math.cos(angle) * lengthFactor);
    }
}
