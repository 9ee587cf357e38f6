/*
 * Builds a mailto URL from receiver, subject, body, cc and bcc and hands it to the local mail
 * client whenever the trigger property is set. The element creates no component and getComponent
 * returns null. Only setTrigger raises a change flag, so changing the other fields alone opens
 * nothing. applyComponentData consumes that flag, assembles the query string through append, then
 * opens the URL through java.awt.Desktop, or, when the call type is "os", through a Windows shell
 * handler with Desktop as fallback.
 */
package org.daltenia.fxclient.elements.impl;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

public class MAILTOElement extends PageElement {

	String m_receiver;

	public void setReceiver(String value) {
		m_receiver = value;
	}

	public String getReceiver() {
		return m_receiver;
	}

	String m_subject;

	public void setSubject(String value) {
		m_subject = value;
	}

	public String getSubject() {
		return m_subject;
	}

	String m_body;

	public void setBody(String value) {
		m_body = value;
	}

	public String getBody() {
		return m_body;
	}

	String m_trigger;

	boolean m_changeTrigger = false;

	public void setTrigger(String value) {
		m_trigger = value;
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
	}

	String m_cc;

	public void setCc(String value) {
		m_cc = value;
	}

	public String getCc() {
		return m_cc;
	}

	String m_bcc;

	public void setBcc(String value) {
		m_bcc = value;
	}

	public String getBcc() {
		return m_bcc;
	}

	String m_mailtocalltype = "desktop";

	public void setMailtocalltype(String value) {
		m_mailtocalltype = value;
	}

	public String getMailtocalltype() {
		return m_mailtocalltype;
	}

	@Override
	public void createComponent() {
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeTrigger) {
			m_changeTrigger = false;
			// Both trigger and receiver must be non-null; otherwise the flag is still cleared and
			// nothing is opened.
			if (m_trigger != null && m_receiver != null) {
				String url = "mailto:" + m_receiver;
				StringBuffer addons = new StringBuffer();
				if (m_subject != null && m_subject.length() > 0)
					append(addons, "subject", m_subject);
				if (m_body != null && m_body.length() > 0)
					append(addons, "body", m_body);
				if (m_cc != null && m_cc.length() > 0)
					append(addons, "cc", m_cc);
				if (m_bcc != null && m_bcc.length() > 0)
					append(addons, "bcc", m_bcc);
				url = url + addons.toString();
				CLog.L.log(CLog.LL_INF, "Opening: " + url);
				// Any call type other than exactly "os", including null, takes the Desktop path.
				if (!"os".equals(m_mailtocalltype))
					openMailViaDesktop(url);
				else
					openMailViaOS(url);
			}
		}
	}

	/**
	 * Joins parameters as ?k=v&k=v, e.g. subject "Hi you" then body "a" give
	 * ?subject=Hi%20you&body=a.
	 */
	private void append(StringBuffer sb, String key, String content) {
		try {
			if (sb.length() == 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			// Line breaks are first reduced to \n and then every \n becomes \r\n, so both lone \n
			// and \r\n end up as a single CRLF (%0D%0A after encoding).
			content = content.replace("\r\n", "\n");
			content = content.replace("\n", "\r\n");
			content = URLEncoder.encode(content, "UTF-8");
			// URLEncoder writes spaces as +, which a mailto URI does not read as a space, so they
			// are rewritten to %20.
			content = content.replace("+", "%20");
			sb.append(content);

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Error when creating URL parameter string", t);
		}
	}

	private void openMailViaDesktop(final String url) {
		try {

			Desktop.getDesktop().mail(new URI(url));

		} catch (Throwable tt) {
			CLog.L.log(CLog.LL_ERR, "Problem when opening mail " + url, tt);
		}
	}

	private void openMailViaOS(final String url) {
		String osName = ValueManager.toLowerCaseId(System.getProperty("os.name"));
		if (osName.contains("windows")) {
			try {
				Runtime rt = Runtime.getRuntime();
				// Double quotes are escaped before the URL is passed as one argument to the
				// url.dll FileProtocolHandler; if the process cannot be started, Desktop is tried
				// instead.
				String target = url.replace("\"", "%22");
				rt.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", target });
			} catch (Throwable t) {
				openMailViaDesktop(url);
			}
		} else {
			openMailViaDesktop(url);
		}
	}

}
