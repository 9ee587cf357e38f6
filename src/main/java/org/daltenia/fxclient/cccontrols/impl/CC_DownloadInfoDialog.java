/*
 * Shows the progress of a download as a small window-movable panel and lets the user cancel, open,
 * print or close it. The constructor stacks the rows: recipient text, a cancel button, a message
 * label, an optional progress bar, and a bottom row with open, print and close buttons. The
 * download side drives it through the progress-output methods, and every visible change is queued
 * with CCFxUtil.invokeLater rather than applied in the caller's thread. Button clicks go to an
 * IListener, which show() leaves null until setListener is called. Open, print and close stay
 * disabled, and cancel stays visible, until switchToFinished runs.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.text.NumberFormat;

import javafx.geometry.Insets;

import org.daltenia.client.context.IMessageOutputWithProgress;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_DownloadInfoDialog extends CC_FlexTable implements IMessageOutputWithProgress {

    /**
     * Receives the clicks of the four buttons, one callback per button; each button handler skips
     * the call while no listener is set.
     */
    public interface IListener {

        public void reactOnAbortDownload();

        public void reactOnOpenDownload();

        public void reactOnPrintDownload();

        public void reactOnCloseDownload();

    }

    /**
     * Null when the dialog comes from show(), so clicks do nothing until setListener assigns a
     * listener.
     */
    IListener m_listener;

    CC_Label m_toAddressLabel;

    CC_Label m_messageLabel;

    CC_Button m_openButton;

    CC_Button m_printButton;

    CC_Button m_closeButton;

    CC_Button m_cancelButton;

    /**
     * Created only when progress is supported; otherwise it stays null and updateProgressExecute
     * returns without doing anything.
     */
    CC_ProgressBar m_progressBar;

    String m_style;

    String m_webAppUrlNS;

    /**
     * Builds each row with createRow in display order. The optional open and print buttons are
     * created only when supported, so their fields stay null otherwise.
     */
    @SuppressWarnings("unused")
    public CC_DownloadInfoDialog(IImageLoader imageLoader, boolean isOpenSupported, boolean isPrintSupported, boolean progressSupported, IListener listener) {
        super(imageLoader);

        // This must be set before the rows are built because it decides whether the progress row
        // exists. The field's "= false" initializer runs before this body, so it does not
        // overwrite the value.
        m_progressSupported = progressSupported;

        m_listener = listener;
        m_isTopLayout = true;
        // general style for layout
        //
        setPadding(new Insets(10, 10, 10, 10));
        setRowdistance(10);
        setIsWindowMover(true);
        applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_downloadinfodialog", "cc_pane"));
        getBgpaint().updateBgpaint(CCStyleExtensionManager.getOneInstance().getStyleValue("bgpaint_downloadinfodialog", "roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));
        {
            CC_FlexTableRow row = createRow("");
            m_toAddressLabel = new CC_Label(imageLoader);
            CCFxUtil.applyDefaultstyleToControl(m_toAddressLabel);
            m_toAddressLabel.setPreferredSizeWidth(-100);
            m_toAddressLabel.setText("");
            row.addCCControl(m_toAddressLabel);
        }
        {
            // The 100-wide empty pane in front of the button pushes the cancel button away from
            // the left edge.
            CC_FlexTableRow row = createRow("");
            CC_Pane pane = new CC_Pane(imageLoader);
            pane.setPreferredSizeWidth(100);
            row.addCCControl(pane);
            m_cancelButton = new CC_Button(imageLoader);
            CCFxUtil.applyDefaultstyleToControl(m_cancelButton);
            m_cancelButton.setPreferredSizeWidth(100);
            m_cancelButton.setListener(new CC_Button.IListener() {

                @Override
                public void reactOnAction(CC_Event ccEvent) {
                    if (m_listener != null)
                        m_listener.reactOnAbortDownload();
                }

            });
            m_cancelButton.setText(ClientLiterals.getLit("download_btncancel"));
            row.addCCControl(m_cancelButton);
        }
        {
            CC_FlexTableRow row = createRow("");
            m_messageLabel = new CC_Label(imageLoader);
            CCFxUtil.applyDefaultstyleToControl(m_messageLabel);
            m_messageLabel.setPreferredSizeWidth(400);
            m_messageLabel.setText("");
            m_messageLabel.setPopupTextOnClick(true);
            row.addCCControl(m_messageLabel);
        }
        if (m_progressSupported) {
            CC_FlexTableRow row = createRow("");
            m_progressBar = new CC_ProgressBar(getImageLoader());
            CCFxUtil.applyDefaultstyleToControl(m_progressBar);
            m_progressBar.setPreferredSizeWidth(-100);
            row.addCCControl(m_progressBar);
        }
        {
            // Bottom button row, with empty panes as spacers between the buttons.
            CC_FlexTableRow row = createRow("");
            CC_Pane pane = new CC_Pane(imageLoader);
            pane.setPreferredSizeWidth(100);
            row.addCCControl(pane);
            if (isOpenSupported) {
                m_openButton = new CC_Button(imageLoader);
                CCFxUtil.applyDefaultstyleToControl(m_openButton);
                m_openButton.setPreferredSizeWidth(100);
                m_openButton.setListener(new CC_Button.IListener() {

                    @Override
                    public void reactOnAction(CC_Event ccEvent) {
                        if (m_listener != null)
                            m_listener.reactOnOpenDownload();
                    }

                });
                // Enabled only by switchToFinishedExecute, once the download is complete.
                m_openButton.setDisable(true);
                m_openButton.setText(ClientLiterals.getLit("download_btnopen"));
                row.addCCControl(m_openButton);
            }
            {
                pane = new CC_Pane(imageLoader);
                pane.setPreferredSizeWidth(10);
                row.addCCControl(pane);
            }
            if (isPrintSupported) {
                m_printButton = new CC_Button(imageLoader);
                CCFxUtil.applyDefaultstyleToControl(m_printButton);
                m_printButton.setPreferredSizeWidth(100);
                m_printButton.setListener(new CC_Button.IListener() {

                    @Override
                    public void reactOnAction(CC_Event ccEvent) {
                        if (m_listener != null)
                            m_listener.reactOnPrintDownload();
                    }

                });
                m_printButton.setDisable(true);
                m_printButton.setText(ClientLiterals.getLit("download_btnprint"));
                row.addCCControl(m_printButton);
            }
            {
                pane = new CC_Pane(imageLoader);
                pane.setPreferredSizeWidth(100);
                row.addCCControl(pane);
            }
            {
                pane = new CC_Pane(imageLoader);
                pane.setPreferredSizeWidth(-100);
                row.addCCControl(pane);
            }
            // Always created, unlike open and print, but disabled until the download finishes.
            m_closeButton = new CC_Button(imageLoader);
            CCFxUtil.applyDefaultstyleToControl(m_closeButton);
            m_closeButton.setPreferredSizeWidth(100);
            m_closeButton.setListener(new CC_Button.IListener() {

                @Override
                public void reactOnAction(CC_Event ccEvent) {
                    if (m_listener != null)
                        m_listener.reactOnCloseDownload();
                }

            });
            m_closeButton.setDisable(true);
            m_closeButton.setText(ClientLiterals.getLit("download_btnclose"));
            row.addCCControl(m_closeButton);
        }

    }

    /**
     * Creates the dialog with no listener and opens it either modally or modelessly through
     * CCFxUtil at position 0,0. It returns the dialog so the caller can attach a listener and feed
     * it progress. Any Throwable is logged and rethrown wrapped in an Error.
     */
    public static CC_DownloadInfoDialog show(IImageLoader imageLoader, boolean isOpenSupported, boolean isPrintSupported, boolean progressSupported, boolean modal, CC_Control invokingControl, String style, String webAppUrlNS) {
        try {
            CC_DownloadInfoDialog dialog = new CC_DownloadInfoDialog(imageLoader, isOpenSupported, isPrintSupported, progressSupported, null);
            if (modal) {
                CCFxUtil.showModalDialog(null, dialog, false, 0, 0, invokingControl, style, webAppUrlNS);
            }
            else {
                CCFxUtil.showModelessDialog(null, dialog, 0, 0, invokingControl, style, webAppUrlNS);
            }
            return dialog;
        }
        catch (Throwable e) {
            CLog.L.log(CLog.LL_ERR, "Could not open yes no dialog", e);
            throw new Error(e);
        }
    }

    /**
     * -1 means the total size is unknown. In that state the progress bar is disabled and
     * outputMessage leaves out the size text.
     */
    long m_contentSize = -1;

    /**
     * Sets the same total as setMaxProgress, so the two calls are interchangeable.
     */
    public void setContentSize(long contentSize) {
        m_contentSize = contentSize;
        updateProgress();
    }

    @Override
    public void setMaxProgress(long max) {
        m_contentSize = max;
        updateProgress();
    }

    /**
     * Progress reached so far, in the same unit as m_contentSize; it is divided by that total to
     * get the bar fraction.
     */
    long m_currentContentSize = -1;

    boolean m_progressSupported = false;

    /**
     * Integer format for the default locale, so the size text gets that locale's digit grouping.
     */
    NumberFormat m_intFormat = NumberFormat.getIntegerInstance();

    @Override
    public void setCurrentProgress(long progress) {
        m_currentContentSize = progress;
        updateProgress();
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void setToAddress(String toAddress) {
        m_toAddressLabel.setText(toAddress);
    }

    public void setMessage(String messageText, String messageType) {
        m_messageLabel.setText(messageText);
    }

    /**
     * Carries the text into the queued runnable, which then calls setMessage when it runs.
     */
    class MessageOutputRunner implements Runnable {
        String i_message;

        public MessageOutputRunner(String message) {
            i_message = message;
        }

        @Override
        public void run() {
            setMessage(i_message, null);
        }

    }

    @Override
    public void outputMessage(String message, boolean asStatus) {
        CLog.L.log(CLog.LL_INF, "Download Info: " + message);
        if (message != null) {
            String sizeText = "";
            if (m_contentSize >= 0) {
                sizeText = " / " + m_intFormat.format(m_contentSize / 1000);
            }
            message = message.replace("${contentsize}", sizeText);
        }
        CCFxUtil.invokeLater(new MessageOutputRunner(message));
    }

    /**
     * Only writes to the log; the dialog text is left unchanged.
     */
    @Override
    public void outputLog(String message) {
        CLog.L.log(CLog.LL_INF, "Download Info: " + message);
    }

    public void switchToFinished() {
        CCFxUtil.invokeLater(new Runnable() {

            @Override
            public void run() {
                switchToFinishedExecute();
            }

        });
    }

    /**
     * Touches the controls directly, so it is meant to run from the queued call in
     * switchToFinished. The success text goes through outputMessage, which queues it again and
     * fills in the size placeholder.
     */
    public void switchToFinishedExecute() {
        m_cancelButton.setVisible(false);
        if (m_openButton != null)
            m_openButton.setDisable(false);
        if (m_printButton != null)
            m_printButton.setDisable(false);
        m_closeButton.setDisable(false);
        outputMessage(ClientLiterals.getLit("download_success"), true);
    }

    /**
     * Builds the error text as the "errorwithdetail" literal, the exception message and the stack
     * trace, separated by blank lines.
     */
    class ErrorOutputRunner implements Runnable {
        Throwable m_t;

        public ErrorOutputRunner(Throwable t) {
            m_t = t;
        }

        @Override
        public void run() {
            String st = ValueManager.getStackstraceString(m_t);
            setMessage(ClientLiterals.getLit("errorwithdetail") + "\n\n" + m_t.getMessage() + "\n\n" + st, null);
        }

    }

    public void outputError(Throwable t) {
        CCFxUtil.invokeLater(new ErrorOutputRunner(t));
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
    }

    /**
     * The queued call reads the fields only when it runs, so several quick updates before it runs
     * all show the latest values.
     */
    private void updateProgress() {
        CCFxUtil.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateProgressExecute();
            }

        });

    }

    private void updateProgressExecute() {
        if (m_progressBar == null)
            return;
        // For example, a total of 1000 and a current value of 250 set the bar to 0.25.
        if (m_contentSize == -1) {
            m_progressBar.setDisable(true);
            m_progressBar.setProgress(0.0);
        }
        else {
            m_progressBar.setDisable(false);
            double newProgress = ((double) m_currentContentSize) / ((double) m_contentSize);
            m_progressBar.setProgress(newProgress);
        }
    }

}
