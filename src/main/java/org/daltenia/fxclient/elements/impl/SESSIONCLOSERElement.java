/*
 * Has no visible component and exists to close the server session when it is destroyed.
 * destroyElement skips the request when session closing is blocked centrally or when the page
 * browser is just reloading the same session. Otherwise it requests the session-close URL, built
 * from the page's session id, through DataTransfer.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * SESSIONCLOSER custom element (based on PageElement, not really a component)
 *
 *
 */
public class SESSIONCLOSERElement extends PageElement
{
	@Override
	public void createComponent() 
	{
	}

	@Override
	public CC_Control getComponent()
	{
		return null;
	}
	
	@Override
	public void destroyElement ()
	{
		String ccSessionCheckId = getPage().getCcSessionCheckId();
		
		// check if explicitly blocked
		if (CCStaticContext.getInstance().checkIfClosingOfServerSessionIsBlocked())
		{
			CLog.L.log(CLog.LL_INF, "No closing of session - session closing is blocked centrally");
			return;
		}
		
		// log the thing
		CLog.L.log(CLog.LL_INF, "Sending invalidation of session signal to server");
		
		// invalidate session
		String pageSessionId = getPage().getJSessionId();	
		
		// if is just reloading, then nothing is done here
		if (getPage().getPageBrowser().checkIfJustReloadingSameSession())
			return;
			
		// With a session id name of jsessionid and an id of A1, the reference is
		// "sessionclose.ccinvalidatesession;jsessionid=A1" before the page turns it into a full
		// URL.
		String url = "sessionclose.ccinvalidatesession;" + LocalClientConfiguration.getJsessionidname() + "=" + getPage().getJSessionId();
		url = getPage().convertWebappReferenceToURL(url);
		try
		{
			new DataTransfer(null, pageSessionId, ccSessionCheckId).readBytesFromURL(url);
		} catch (Throwable t)
		{
			// A failed request is only logged, so destruction continues to the base class.
			CLog.L.log(CLog.LL_ERR, "Problems when sending session invalidation signal to server", t);
		}
		super.destroyElement();
	}

}
