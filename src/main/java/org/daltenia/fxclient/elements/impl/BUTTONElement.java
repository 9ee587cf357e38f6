/*
 * Turns a CC_Button into a page element whose clicks and hotkey presses become server calls
 * carrying the click position, button size, click count, modifier keys and mouse button. Each
 * property setter only stores its value and raises a change flag. applyComponentData later pushes
 * every flagged value to the control once and clears the flag, so repeated sets between passes
 * cost one update. createComponent must run before applyComponentData or triggerServer, and after
 * destroyElement m_button is null, so neither may run again.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElementColumn;
import org.daltenia.fxclient.page.GlobalEventHandler;

public class BUTTONElement extends PageElementColumn
{

    protected CC_Button m_button;

    /**
     * Routes every button action from the control to triggerServer.
     */
    class MyListener implements CC_Button.IListener
    {
        @Override
        public void reactOnAction(
                CC_Event event)
        {
            triggerServer(event);
        }
    };

    boolean m_contentareafilled = true;
    boolean m_changeContentareafilled = false;

    String m_text;
    boolean m_changeText = false;

    String m_image;
    boolean m_changeImage = false;

    int m_imagewidth = 0;
    int m_imageheight = 0;

    boolean m_iconrollover = false;

    protected String m_horizontaltextposition;
    protected String m_verticaltextposition;

    /**
     * Both text position setters share this flag, since setTextPosition always takes the
     * horizontal and the vertical value together.
     */
    boolean m_changeTextposition = false;

    boolean m_doubleclickenabled = false;
    boolean m_changeDoubleclickenabled = false;

    public void setHorizontaltextposition(
            String value)
    {
        m_horizontaltextposition = value;
        m_changeTextposition = true;
    }

    public String getHorizontaltextposition()
    {
        return m_horizontaltextposition;
    }

    public void setVerticaltextposition(
            String value)
    {
        m_verticaltextposition = value;
        m_changeTextposition = true;
    }

    public String getVerticaltextposition()
    {
        return m_verticaltextposition;
    }

    public void setContentareafilled(
            String value)
    {
        m_contentareafilled = ValueManager.decodeBoolean(value, true);
        m_changeContentareafilled = true;
    }

    public String getContentareafilled()
    {
        return m_contentareafilled + "";
    }

    public void setText(
            String text)
    {
        m_text = text;
        m_changeText = true;

    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(
            String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImagewidth(
            String value)
    {
        // Sizes go through decodeSize with 0 as the fallback, and 0 means the image's own size.
        // Changing either size rebuilds the image view.
        m_imagewidth = ValueManager.decodeSize(value, 0);
        m_changeImage = true;
    }

    public String getImagewidth()
    {
        return m_imagewidth + "";
    }

    public void setImageheight(
            String value)
    {
        m_imageheight = ValueManager.decodeSize(value, 0);
        m_changeImage = true;
    }

    public String getImageheight()
    {
        return m_imageheight + "";
    }

    public void setIconrollover(
            String value)
    {
        m_iconrollover = ValueManager.decodeBoolean(value, false);
    }

    public String getIconrollover()
    {
        return m_iconrollover + "";
    }

    @Override
    public void setDoubleclickenabled(
            String value)
    {
        m_doubleclickenabled = ValueManager.decodeBoolean(value, false);
        m_changeDoubleclickenabled = true;
    }

    @Override
    public String getDoubleclickenabled()
    {
        return m_doubleclickenabled + "";
    }

    @Override
    public void createComponent()
    {
        m_button = new CC_Button(getPage());
        m_button.setListener(new MyListener());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        // Detaches the listener after the parent teardown so that late control events no longer
        // reach triggerServer. Any failure here is ignored, so the reference is still dropped.
        try
        {
            m_button.setListener((CC_Button.IListener) null);
        } catch (Throwable t)
        {
        }
        m_button = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_button;
    }

    @Override
    public void applyComponentData()
    {

        super.applyComponentData();

        if (m_changeContentareafilled == true)
        {
            m_changeContentareafilled = false;
            m_button.setContentAreaFilled(m_contentareafilled);
        }

        if (m_changeText == true)
        {
            m_changeText = false;
            m_button.setText(m_text);
        }

        if (m_changeImage == true)
        {
            m_changeImage = false;

            // A null image removes the graphic. Otherwise the icon is loaded through the page and
            // sized per axis, with each explicit value taking precedence over the natural one: a
            // 32 x 16 image with imagewidth 24 and no height shows as 24 x 16.
            if (m_image == null)
            {
                m_button.setGraphic(null);
            } else
            {
                Image image = getPage().loadImageIcon(m_image);
                CCImageViewWrapper imageView = new CCImageViewWrapper(false);
                imageView.setImage(image);

                if (m_imagewidth != 0)
                {
                    imageView.setExplicitWidth(m_imagewidth);
                } else
                {
                    imageView.setExplicitWidth((int) image.getWidth());
                }

                if (m_imageheight != 0)
                {
                    imageView.setExplicitHeight(m_imageheight);
                } else
                {
                    imageView.setExplicitHeight((int) image.getHeight());
                }

                m_button.setGraphic(imageView);
            }
        }

        if (m_changeTextposition == true)
        {
            m_changeTextposition = false;
            m_button.setTextPosition(m_horizontaltextposition, m_verticaltextposition);
        }

        if (m_changeDoubleclickenabled == true)
        {
            m_changeDoubleclickenabled = false;
            m_button.setDoubleclickenabled(m_doubleclickenabled);
        }

    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        // Hotkeys reuse the click path with no event, so the server sees the same action as for a
        // click. Errors are logged rather than passed up to the key handling.
        return new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        triggerServer(null);
                    } catch (Throwable t)
                    {
                        CLog.L.log(CLog.LL_ERR, "Error when processing hotkey callback", t);
                    }
                }
            };

    }

    protected void triggerServer(
            CC_Event event)
    {
        // A disabled control sends nothing, whether the trigger came from a click or a hotkey.
        if (m_button.getCCEnabled() == false)
            return;
        int clickCount = -1;
        int xClick = -1;
        int yClick = -1;
        int widthClick = (int) m_button.getWidth();
        int heightClick = (int) m_button.getHeight();
        int mouseButton = 0;

        // Without a mouse event the coordinates and click count stay -1 and the mouse button stays
        // 0. For a hotkey the event itself is null, and the catch below keeps those defaults.
        try
        {
            if (event.getMouseEvent() != null)
            {
                MouseEvent me = event.getMouseEvent();
                clickCount = me.getClickCount();
                xClick = (int) me.getX();
                yClick = (int) me.getY();
                mouseButton = FXValueManager.getMouseButtonIntFromMouseEvent(me);
            }
        } catch (Throwable t)
        {
        }

        // Sends the action as an invoke call with x, y, width, height, click count, the Alt, Shift
        // and Control states and the mouse button, in that order. A click at 10.7, 5.2 on an 80 x
        // 24 button yields x 10 and y 5, because the casts truncate.
        getPage()
                .callServerWhenPossible(
                        this,
                        getId() + ".action",
                        "invoke(" + xClick + "," + yClick + "," + widthClick + "," + heightClick + "," + clickCount + ","
                                + GlobalEventHandler.getAltKeyIsPressed() + ","
                                + GlobalEventHandler.getShiftKeyIsPressed() + ","
                                + GlobalEventHandler.getControlKeyIsPressed() + "," + mouseButton + ")", null);
    }

}
