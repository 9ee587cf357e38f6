/*
 * Asks a yes/no question in a modal rounded panel and returns the answer as RESPONSE_YES,
 * RESPONSE_NO or RESPONSE_CANCEL. The constructor lays out a centered text pane above a row of two
 * buttons flanked by equal spacers, and wires each button's ActionEvent to the private reactOnYes
 * or reactOnNo, which forward to the IListener. showAndWaitInFXThread supplies a listener that
 * records the response and closes the dialog's Stage, then reads the response once showModalDialog
 * returns. showAndWait reaches it from any thread by posting the work to the FX thread and polling
 * shared static fields.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.stage.Stage;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_YesNoDialog extends CC_FlexTable {

	public static final int RESPONSE_YES = 0;
	public static final int RESPONSE_NO = 1;
	public static final int RESPONSE_CANCEL = 2;

	interface IListener {

		public void reactOnYes();

		public void reactOnNo();
	}

	IListener m_listener;

	/**
	 * Stays cancel unless a button's listener sets it, e.g. when the window is closed some other
	 * way.
	 */
	int m_response = RESPONSE_CANCEL;

	public CC_YesNoDialog(IImageLoader imageLoader, String message, IListener listener) {

		super(imageLoader);

		m_listener = listener;
		m_isTopLayout = true;

		setPadding(new Insets(10, 10, 10, 10));
		setRowdistance(30);
		setIsWindowMover(true);

		applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_yesnodialog", "cc_pane"));
		getBgpaint().updateBgpaint(CCStyleExtensionManager.getOneInstance().getStyleValue("bgpaint_yesnodialog",
				"roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);" + "roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));

		{
			CC_FlexTableRow ftr = createRow("");
			ftr.setColdistance(5);
			CC_TextPane ta = new CC_TextPane(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(ta);
			ta.applyStyleSequence("cc_textpane_centered");
			ta.setPreferredSizeWidth(-100);
			ta.setPreferredSizeHeight(-100);
			ta.setText(message);
			ftr.addCCControl(ta);
		}

		{
			CC_FlexTableRow ftr = createRow("");
			ftr.setColdistance(5);
			CC_Pane dist = new CC_Pane(imageLoader);
			dist.setPreferredSizeWidth(-50);
			ftr.addCCControl(dist);
			final CC_Button buttonYes = new CC_Button(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(buttonYes);
			buttonYes.setText(ClientLiterals.getLit("optionpane_yes"));
			buttonYes.setPreferredSizeWidth(100);
			ftr.addCCControl(buttonYes);
			final CC_Button buttonNo = new CC_Button(imageLoader);
			CCFxUtil.applyDefaultstyleToControl(buttonNo);
			buttonNo.setText(ClientLiterals.getLit("optionpane_no"));
			buttonNo.setPreferredSizeWidth(100);
			ftr.addCCControl(buttonNo);

			buttonYes.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					reactOnYes();
				}
			});

			// Requested through invokeLater rather than inline while the controls are still being
			// built; Yes receives the focus.
			CCFxUtil.invokeLater(new Runnable() {
				public void run() {
					CCFocusSetter.requestFocus(buttonYes, this);
				}
			});

			buttonNo.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					reactOnNo();
				}
			});

			dist = new CC_Pane(imageLoader);
			dist.setPreferredSizeWidth(-50);
			ftr.addCCControl(dist);

		}

	}

	/**
	 * Shared by all background-thread calls: the FX task writes the answer here and clears
	 * s_wtInprogress, which the caller polls.
	 */
	static int s_wtResult;

	static boolean s_wtInprogress = false;

	public static int showAndWait(String message, IImageLoader imageLoader, CC_Control invokingNode, String style, String webAppUrlNS) {

		// On the FX worker thread the dialog runs directly, since waiting on this thread for a
		// task queued to it would never end.
		if (Thread.currentThread() == CCFxUtil.getFxWorkerThread()) {
			return showAndWaitInFXThread(message, imageLoader, invokingNode, style, webAppUrlNS);
		} else {
			// Set before posting, so the polling loop cannot see false before the dialog task has
			// run.
			s_wtInprogress = true;
			CCFxUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Preset so that if the dialog throws, the finally still releases the waiting
					// thread and it returns RESPONSE_CANCEL.
					s_wtResult = RESPONSE_CANCEL;
					try {
						s_wtResult = showAndWaitInFXThread(message, imageLoader, invokingNode, style, webAppUrlNS);
					} finally {
						s_wtInprogress = false;
					}
				}
			});
			// Polls every 200 ms; interruptions are swallowed and do not end the wait, so the
			// answer can arrive up to 200 ms late.
			while (true) {
				try {
					Thread.currentThread().sleep(200);
				} catch (Throwable t) {
				}
				if (!s_wtInprogress) {
					break;
				}
			}
			return s_wtResult;
		}
	}

	public static int showAndWaitInFXThread(String message, IImageLoader imageLoader, CC_Control invokingNode, String style, String webAppUrlNS) {
		try {

			final CC_YesNoDialog d = new CC_YesNoDialog(imageLoader, message, null);

			d.setPreferredSizeWidth(400);
			d.setPreferredSizeHeight(250);

			IListener listener = new IListener() {
				@Override
				public void reactOnYes() {
					d.m_response = RESPONSE_YES;
					// Closing the dialog's Stage is how a button answer finishes the modal dialog.
					Stage stage = (Stage) d.getScene().getWindow();
					stage.close();
				}

				@Override
				public void reactOnNo() {
					d.m_response = RESPONSE_NO;
					Stage stage = (Stage) d.getScene().getWindow();
					stage.close();
				}
			};
			d.setListener(listener);
			CCFxUtil.showModalDialog(null, d, true, invokingNode, style, webAppUrlNS);

			return d.m_response;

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

	private void reactOnYes() {
		if (m_listener != null) {
			m_listener.reactOnYes();
		}
	}

	private void reactOnNo() {
		if (m_listener != null) {
			m_listener.reactOnNo();
		}
	}

}
