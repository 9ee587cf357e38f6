/*
 * Shows upload progress in a rounded panel: a progress bar, a sender label, a cancel button, a
 * message label and an initially disabled close button, each on its own flex-table row built in
 * that order. The cancel and close buttons forward to the IListener, which show leaves null, so
 * callers set it afterwards. As an IMessageOutput it can be fed from other threads: message and
 * error updates are posted to the FX thread with CCFxUtil.invokeLater. switchToFinished then swaps
 * the cancel button for the close button once the upload ends.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.geometry.Insets;

import org.daltenia.client.context.IMessageOutput;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_UploadInfoDialog extends CC_FlexTable implements IMessageOutput {

	public static interface IListener {
		public void reactOnAbortUpload();

		public void reactOnCloseUpload();
	}

	IListener m_listener;

	CC_Label m_fromAddressLabel;

	CC_Label m_messageLabel;

	CC_Button m_closeButton;

	CC_Button m_cancelButton;

	CC_ProgressBar m_progressBar;

	public CC_UploadInfoDialog(IImageLoader imageLoader, IListener listener) {

		super(imageLoader);

		m_listener = listener;
		m_isTopLayout = true;

		setPadding(new Insets(10, 10, 10, 10));
		setRowdistance(10);
		setIsWindowMover(true);

		applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_uploadinfodialog", "cc_pane"));
		getBgpaint().updateBgpaint(CCStyleExtensionManager.getOneInstance().getStyleValue("bgpaint_uploadinfodialog",
				"roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);" + "roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));

		{
			CC_FlexTableRow ftr = createRow("");
			m_progressBar = new CC_ProgressBar(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(m_progressBar);
			m_progressBar.setPreferredSizeWidth(-100);
			m_progressBar.setProgress(0.0);
			ftr.addCCControl(m_progressBar);
		}

		{
			CC_FlexTableRow ftr = createRow("");
			m_fromAddressLabel = new CC_Label(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(m_fromAddressLabel);
			m_fromAddressLabel.setPreferredSizeWidth(400);
			m_fromAddressLabel.setText("");
			ftr.addCCControl(m_fromAddressLabel);
		}

		{
			// A fixed 100-wide empty pane sits before the cancel button, the same indent the close
			// row starts with.
			CC_FlexTableRow ftr = createRow("");
			CC_Pane d = new CC_Pane(imageLoader);
			d.setPreferredSizeWidth(100);
			ftr.addCCControl(d);
			m_cancelButton = new CC_Button(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(m_cancelButton);
			m_cancelButton.setPreferredSizeWidth(100);
			m_cancelButton.setListener(new CC_Button.IListener() {
				@Override
				public void reactOnAction(CC_Event event) {
					if (m_listener != null) {
						m_listener.reactOnAbortUpload();
					}
				}
			});
			m_cancelButton.setText(ClientLiterals.getLit("upload_btncancel"));
			ftr.addCCControl(m_cancelButton);
		}

		{
			CC_FlexTableRow ftr = createRow("");
			m_messageLabel = new CC_Label(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(m_messageLabel);
			m_messageLabel.setPreferredSizeWidth(400);
			m_messageLabel.setText("");
			m_messageLabel.setPopupTextOnClick(true);
			ftr.addCCControl(m_messageLabel);
		}

		{
			CC_FlexTableRow ftr = createRow("");
			CC_Pane d = new CC_Pane(imageLoader);
			d.setPreferredSizeWidth(100);
			ftr.addCCControl(d);

			d = new CC_Pane(imageLoader);
			d.setPreferredSizeWidth(-100);
			ftr.addCCControl(d);

			m_closeButton = new CC_Button(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(m_closeButton);
			m_closeButton.setPreferredSizeWidth(100);
			m_closeButton.setListener(new CC_Button.IListener() {
				@Override
				public void reactOnAction(CC_Event event) {
					if (m_listener != null) {
						m_listener.reactOnCloseUpload();
					}
				}
			});
			// Close stays disabled until switchToFinishedExecute enables it, so during the upload
			// the only action offered is abort.
			m_closeButton.setDisable(true);
			m_closeButton.setText(ClientLiterals.getLit("download_btnclose"));
			ftr.addCCControl(m_closeButton);

		}

	}

	/**
	 * Builds the dialog with no listener and opens it modal or modeless; any failure is logged and
	 * rethrown as an Error, so a caller never receives null.
	 */
	public static CC_UploadInfoDialog show(IImageLoader imageLoader, boolean modal, CC_Control invokingNode, String style, String webAppUrlNS) {
		try {

			CC_UploadInfoDialog d = new CC_UploadInfoDialog(imageLoader, null);

			if (modal) {
				CCFxUtil.showModalDialog(null, d, false, 0, 0, invokingNode, style, webAppUrlNS);
			} else {
				CCFxUtil.showModelessDialog(null, d, 0, 0, invokingNode, style, webAppUrlNS);
			}

			return d;

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Could not open yes no dialog", t);
			throw new Error(t);
		}
	}

	public IListener getListener() {
		return m_listener;
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	public void setFromAddress(String value) {
		m_fromAddressLabel.setText(value);
	}

	/**
	 * Only the message text reaches the label; the tooltip argument is not displayed.
	 */
	public void setMessage(String message, String tooltip) {
		m_messageLabel.setText(message);
	}

	public void setInfoMessage(String message, String tooltip) {
		m_messageLabel.setText(message);
	}

	public void setInfoMessage(String message, String tooltip, int percentage) {
		m_messageLabel.setText(message);
		// Dividing by the double 100. keeps the fraction: 45 becomes 0.45, where int division
		// would give 0.
		m_progressBar.setProgress(percentage / 100.);
	}

	/**
	 * Carries one message onto the FX thread, where setMessage changes the label.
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
	public void outputMessage(String message, boolean asSuccess) {
		CLog.L.log(CLog.LL_INF, "Upload Info: " + message);
		// The log entry is written at once, but the label update is deferred through invokeLater
		// even when already on the FX thread.
		CCFxUtil.invokeLater(new MessageOutputRunner(message));
	}

	/**
	 * Callable from a worker thread; the button changes run later on the FX thread.
	 */
	public void switchToFinished() {
		CCFxUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				switchToFinishedExecute();
			}
		});
	}

	/**
	 * Changes controls directly, so it belongs on the FX thread; it finishes through
	 * outputMessage, which logs the success text and posts it to the label as one more deferred
	 * step.
	 */
	public void switchToFinishedExecute() {
		m_cancelButton.setDisable(true);
		m_cancelButton.setVisible(false);
		if (m_closeButton != null) {
			m_closeButton.setDisable(false);
		}
		outputMessage(ClientLiterals.getLit("upload_success"), true);
	}

	class ErrorOutputRunner implements Runnable {
		Throwable m_t;

		public ErrorOutputRunner(Throwable t) {
			m_t = t;
		}

		@Override
		public void run() {
			// The exception's text goes only into the tooltip argument, which setMessage does not
			// show, so the label displays just the generic error literal.
			setMessage(ClientLiterals.getLit("errorwithdetail"), m_t.getMessage());
		}

	}

	public void outputError(Throwable t) {
		CCFxUtil.invokeLater(new ErrorOutputRunner(t));
	}

	@Override
	public void outputLog(String message) {
		// Log-only channel: nothing appears in the dialog.
		CLog.L.log(CLog.LL_INF, "Upload Info: " + message);
	}

}
