/*
 * Shows a modal dialog with a message in a scrollable, centred text pane above a single OK button.
 * The result is RESPONSE_OK only when the button fires or Enter is released, and RESPONSE_CANCEL
 * otherwise. showAndWait picks the thread: on the FX worker thread it calls showInFXThread
 * directly, and from any other thread it queues that call and polls the shared static fields.
 * showInFXThread builds the dialog, installs a listener that records OK and closes the dialog's
 * stage, then opens it modally.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_OKDialog
    extends CC_FlexTable
{

    //================================================================================
    // Interface for listener
    //================================================================================
    interface IListener
    {
        public void reactOnOK();
    }

    //================================================================================
    // Static part for execution
    //================================================================================
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_CANCEL = 2;
    static int s_wtResult;
    static boolean s_wtInprogress = false;

    /**
     * Other threads block here until the queued FX work finishes, checking every 200 ms.
     */
    public static int showAndWait(final Window owner, final String message, final IImageLoader imageLoader, final CC_Control invokingNode)
    {
        if (Thread.currentThread() == CCFxUtil.getFxWorkerThread())
            return showInFXThread(owner, message, imageLoader, true, invokingNode);

        // Run on FX thread with waiting
        s_wtInprogress = true;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                // The result is preset to cancel so that if showInFXThread throws, the waiting
                // thread gets RESPONSE_CANCEL; the finally block clears the flag in that case too,
                // so the loop still ends.
                s_wtResult = RESPONSE_CANCEL;
                try
                {
                    s_wtResult = showInFXThread(owner, message, imageLoader, true, invokingNode);
                }
                finally
                {
                    s_wtInprogress = false;
                }
            }
        });

        // Interruptions of the sleep are swallowed, and the caller always sleeps at least once
        // before returning.
        do
        {
            try
            {
                Thread.currentThread().sleep(200);
            }
            catch (Throwable t)
            {

            }
        } while (s_wtInprogress);

        return s_wtResult;
    }

    public static int showInFXThread(Window owner, String message, IImageLoader imageLoader, boolean wait, CC_Control invokingNode)
    {
        // Uses a default preferred size of 400 by 250.
        return showInFXThread(owner, message, imageLoader, wait, invokingNode, 400, 250); // default size of the dialog
    }

    public static int showInFXThread(Window owner, String message, IImageLoader imageLoader, boolean wait, CC_Control invokingNode, int width, int height)
    {
        try
        {
            final CC_OKDialog d = new CC_OKDialog(imageLoader, message, null);
            // A width or height of zero or less leaves that preferred size at whatever the
            // constructor set.
            if (width > 0)
                d.setPreferredSizeWidth(width);
            if (height > 0)
                d.setPreferredSizeHeight(height);
            // The listener is attached after construction because it must refer to the dialog
            // instance d itself.
            IListener listener = new IListener() {
                @Override
                public void reactOnOK()
                {
                    d.m_response = RESPONSE_OK;
                    ((Stage) d.getScene().getWindow()).close();
                }
            };
            d.setListener(listener);

            CCFxUtil.showModalDialog(owner, d, wait, invokingNode, null, null);
            // m_response is read as soon as showModalDialog returns; it is RESPONSE_OK only if the
            // listener ran before then, otherwise RESPONSE_CANCEL.
            return d.m_response;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Could not open yes no dialog", t);
            throw new Error(t);
        }

    }

    IListener m_listener;
    /**
     * Starts as cancel; only the listener installed by showInFXThread sets it to OK, so closing
     * the window any other way keeps cancel.
     */
    int m_response = RESPONSE_CANCEL;

    /**
     * The listener may be null; the OK button and Enter key then do nothing until setListener is
     * called.
     */
    public CC_OKDialog(IImageLoader imageLoader, String message, IListener listener)
    {
        super(imageLoader);
        m_listener = listener;
        m_isTopLayout = true; // distances etc as expected at top component
        setPadding(new Insets(10, 10, 10, 10));
        setRowdistance(30);
        setIsWindowMover(true);
        applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_okdialog", "cc_pane"));
        getBgpaint().updateBgpaint(CCStyleExtensionManager.getOneInstance().getStyleValue("bgpaint_okdialog", "roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));
        CCFxUtil.initializeStyle(this);

        CC_FlexTableRow ftr = createRow("");
        ftr.setColdistance(5);
        // The first row holds only the scroll pane, whose content is the message pane, so long
        // messages scroll instead of growing the dialog.
        CC_ScrollPane sp = new CC_ScrollPane(getImageLoader());
        sp.setPreferredSizeWidth(-100);
        sp.setPreferredSizeHeight(-100);
        ftr.addCCControl(sp);

        CC_TextPane ta = new CC_TextPane(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(ta);
        ta.applyStyleSequence("cc_textpane_centered");
        ta.setPreferredSizeWidth(-100);
        ta.setText(message);
        sp.setRealContent(ta);

        ftr = createRow("");
        ftr.setColdistance(5);
        // Two equal spacer panes flank the OK button so it sits midway across the second row.
        CC_Pane dist = new CC_Pane(imageLoader);
        dist.setPreferredSizeWidth(-50);
        ftr.addCCControl(dist);

        final CC_Button buttonYes = new CC_Button(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(buttonYes);
        buttonYes.setText(ClientLiterals.getLit("optionpane_ok"));
        buttonYes.setPreferredSizeWidth(100);
        ftr.addCCControl(buttonYes);
        buttonYes.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
                reactOnOK();
            }
        });

        // Focus is requested in a later FX pass instead of during construction.
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                CCFocusSetter.requestFocus(buttonYes, this);
            }
        });

        dist = new CC_Pane(imageLoader);
        dist.setPreferredSizeWidth(-50);
        ftr.addCCControl(dist);

    }

    public IListener getListener()
    {
        return m_listener;
    }

    public void setListener(IListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
    {
        super.reactOnEvent(ccEvent, controlStack);
        // The superclass handles the event first; then a released Enter key is treated like
        // pressing OK.
        if (ccEvent.getId() == EVENT_keyReleased && ccEvent.getKeyEvent().getCode() == KeyCode.ENTER)
        {
            reactOnOK();
        }
    }

    /**
     * With no listener, OK is a no-op and the dialog stays open.
     */
    private void reactOnOK()
    {
        if (m_listener != null)
            m_listener.reactOnOK();
    }

}
