/*
 * Sends an HTTP request from the client when its trigger property is set, and can report the
 * outcome back to the server as an event. Setting the trigger marks a send as pending. The next
 * applyComponentData resolves the URL through the page and schedules the send after the configured
 * delay. The request runs on a new thread. If the callback flag is on, a ResponseReactor is queued
 * through CCFxUtil.invokeLater with the hex-encoded response or error text, and it calls the
 * element's server action.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTHTTPSENDERElement extends PageElement {

	String m_url;
	String m_trigger;
	String m_urlpostdata;
	boolean m_urlcallback;
	String m_httpheaderparams;
	
	public void setUrl(String url) {
		m_url = url;
	}

	public String getUrl() {
		return m_url;
	}
	
	public void setUrlpostdata(String urlpostdata) {
		m_urlpostdata = urlpostdata;
	}

	public String getUrlpostdata() {
		return m_urlpostdata;
	}

	public void setHttpheaderparams(String httpheaderparams) {
		m_httpheaderparams = httpheaderparams;
	}

	public String getHttpheaderparams() {
		return m_httpheaderparams;
	}
	
	public void setTrigger(String trigger) {
		m_trigger = trigger;
		// Any call marks a send as pending, even one that repeats the same trigger value;
		// applyComponentData consumes the flag.
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
	}
	
	public void setUrlcallback(String urlcallback) {
		// Decoded with a default of false, so an unreadable value turns the callback off.
		m_urlcallback = ValueManager.decodeBoolean(urlcallback, false);
	}

	public String getUrlcallback() {
		return "" + m_urlcallback;
	}

	int m_senddelay = 0;

	public void setSenddelay(String senddelay) {
		// Delay handed to CCFxUtil.invokeWithDelay before the request starts; an unreadable value
		// falls back to 0.
		m_senddelay = ValueManager.decodeInt(senddelay, 0);
	}

	public String getSenddelay() {
		return "" + m_senddelay;
	}

	@Override
	public void createComponent() {
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}
	
	boolean m_changeTrigger = false;
	
	@Override
	public void applyComponentData() {
		super.applyComponentData();
		// The flag is cleared before sending, so a later apply without a new trigger does not
		// repeat the request; a null trigger consumes the flag without sending anything.
		if (m_changeTrigger) {
			m_changeTrigger = false;
			if (m_trigger != null) {
				String targetUrl = getPage().convertWebappReferenceToURL(m_url);
				sendUrl(targetUrl);
			}
		}
	}

	@Override
	public void destroyElement() {
		super.destroyElement();
	}
	
	private void sendUrl(String url) {
		CCFxUtil.invokeWithDelay(new Runnable() {
			public void run() {
				sendUrl_execute(url);
			}
		}, m_senddelay);
	}

	private void sendUrl_execute(String url) {
		// The blocking HTTP exchange runs on its own thread rather than on the thread that ran the
		// delayed runnable.
		new Thread(new Runnable() {
			public void run() {
				sendUrl_executeInSepThread(url);
			}
		}).start();
	}
	private void sendUrl_executeInSepThread(String url) {
		try {
			CLog.L.log(CLog.LL_INF, "Starting to communicate to " + url);
			DataTransfer dt = new DataTransfer(null, null, null);
			// Without post data the variant without a body is used; otherwise the post data is
			// passed along with the header parameters.
			if (m_urlpostdata == null)
				dt.readBytesFromURL(url, m_httpheaderparams);
			else
				dt.readBytesFromURL(url, m_urlpostdata, m_httpheaderparams);
			CLog.L.log(CLog.LL_INF, "Finished communication");
			if (m_urlcallback) {
				// Both outcomes are reported: the response bytes, or the exception text as UTF-8
				// bytes, are hex-encoded so that the event argument holds only the hex form.
				if (dt.getDataTransferException() == null) {
					byte[] result = dt.getResponseBytes();
					// Handed back through CCFxUtil.invokeLater instead of calling the page from
					// this worker thread.
					CCFxUtil.invokeLater(new ResponseReactor(true, ValueManager.encodeHexString(result)));
				}
				else {
					String s = dt.getDataTransferException().toString();
					s = ValueManager.encodeHexString(s.getBytes("UTF-8"));
					CCFxUtil.invokeLater(new ResponseReactor(false, s));
				}
			}
		}
		catch (Throwable t) {
			// Any failure here, including one while building the callback, is only logged and no
			// callback is sent.
			CLog.L.log(CLog.LL_ERR, "Problem when opening " + url, t);
		}
	}
	
    class ResponseReactor implements Runnable {
		public ResponseReactor(boolean success, String result) {
			super();
			i_success = success;
			i_result = result;
			if (i_result == null)
				i_result = "";
		}
		boolean i_success;
		String i_result;
		public void run() {
			if (getPage() != null) {
				// While the page is processing XML or update elements, the reactor requeues itself
				// and tries again on a later turn instead of calling the server.
				if (getPage().isJustProcessingXML() || getPage().isJustProcessingPageUpdateElements()) {
					CCFxUtil.invokeLater(this);
					return;
				}
				// Example: a successful call produces the method clienthttpsend with the arguments
				// "true" and the hex string of the response bytes.
				String eventString =
				    ValueManager.encodeMethod("clienthttpsend", new String[] { i_success + "", i_result });
				getPage().callServer(m_this, getId() + ".action", eventString);
			}
		}
	}
}
