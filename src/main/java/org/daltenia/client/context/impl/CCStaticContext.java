/*
 * Answers the framework's questions about this environment through ICCStaticContext, using one
 * shared instance. Threading calls go to CCFxUtil, dialogs to CC_YesNoDialog and replay content to
 * PageReplay. Orientation, client type and Java type are fixed answers. Two pieces of mutable
 * state are kept: when closing the server session was last blocked, and whether the last response
 * was a client error response.
 */
package org.daltenia.client.context.impl;

import javax.xml.parsers.SAXParserFactory;

import org.daltenia.client.comm.http.ClientHostName;
import org.daltenia.client.comm.http.ClientPerformanceData;
import org.daltenia.client.context.ICCStaticContext;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.page.PageReplay;

/**
 * Static context for this environment ...
 * 
 */
public class CCStaticContext
implements ICCStaticContext {
    
	/**
	 * Public and mutable, and returned by getClientErrorScreen, so assigning a new resource path
	 * changes the error screen for every later call.
	 */
	public static String s_clientErrorScreen = "org/daltenia/client/comm/http/errorscreen.xml";
	
	/**
	 * Created eagerly when the class loads.
	 */
	static CCStaticContext s_instance = new CCStaticContext ();
	
	public static CCStaticContext getInstance ()
	{
		return s_instance;
	}
	
	@Override
    public void invokeLater(Runnable runnable)
    {
    	CCFxUtil.invokeLater(runnable);
    }

    @Override
    public void invokeMuchLater(Runnable runnable)
    {
    	CCFxUtil.invokeMuchLater(runnable);
    }

    @Override
    public String getComponentOrientationAsString()
    {
        return "ltr";
    }

    @Override
    public String getScaleAsString()
    {
        // String concatenation renders the scale, so a scale of 1.5 becomes "1.5".
        return "" + CCScalePane.getScale();
    }

    @Override
    public boolean isLeftToRight()
    {
        return true;
    }

    @Override
    public void overrideBlockedTemporarilyBegin()
    {

    }

    @Override
    public void overrideBlockedTemporarilyEnd()
    {

    }

    @Override
    public String getClientId()
    {
    	// Falls back from the configured id to the host name, then to "undefined", so the result
    	// is never null.
    	String result = LocalClientConfiguration.getClientId();
    	if (result == null)
    		result = ClientHostName.getClientHostName();
    	if (result == null)
    		result = "undefined";
    	return result;
    }

    @Override
    public String getClientType()
    {
        return "webstart";
    }

    @Override
    public String getClientJavaType()
    {
    	return "fx";
    }
	
	@Override
	public String getJsessionidname ()
	{
		return LocalClientConfiguration.getJsessionidname();
	}
	
    @Override
    public boolean checkIfToReloadOnSessionTimeout()
    {
        return false;
    }

    /**
     * Despite the s_ prefix this is an instance field. Its initial value of 0 makes the difference
     * to the current time huge, so closing is not blocked until the first call.
     */
    private long s_timeStampBlockClosingOfServerSession = 0; 
    @Override
    public void blockClosingOfServerSession ()
    {
    	s_timeStampBlockClosingOfServerSession = System.currentTimeMillis();
    }
    
    @Override
    public boolean checkIfClosingOfServerSessionIsBlocked()
    {
    	// The block lasts 500 ms. After blocking at t=1000, a check at 1400 gives 400 and stays
    	// blocked, while a check at 1600 gives 600 and is not blocked. Exactly 500 still counts as
    	// blocked.
    	long diff = System.currentTimeMillis() - s_timeStampBlockClosingOfServerSession;
    	if (diff > 500) // 0.5s
    		return false;
    	// blocked only recently: closing stays blocked
    	return true;
    }
    
    @Override
   	public boolean confirmMessageInPopup(String text, Object baseComponent)
    {
    	// Only a result of 0 counts as confirmation, and baseComponent is not used.
    	int result = CC_YesNoDialog.showAndWait(text, null, null, null, null);
    	if (result == 0)
    		return true;
    	else
    		return false;
    }

    @Override
    public byte[] getPageReplayByteContent (String url)
    {
    	return PageReplay.getByteContent(url);
    }
    
    @Override
    public String getPageReplayNextResponse (String url)
    {
    	return PageReplay.getNextResponse(url);
    }
	
	public String getClientErrorScreen ()
	{
		return s_clientErrorScreen;
	}
	
    @Override
    public boolean isRunningInTouchMode ()
    {
    	return false;
    }

    @Override
    public String getPreferredSAXParserFactoryClassName()
    {
        // Returns the name of the JDK's abstract SAXParserFactory class itself.
        return SAXParserFactory.class.getName();
    }

    @Override
    public String peekClientPerformanceData() 
    {
    	return ClientPerformanceData.peekRoundtripInfo();
    }

    /**
     * A plain flag with no timing, so it keeps its value until the setter changes it.
     */
    private boolean m_lastResponeWasClientErrorResponse = false;

    @Override
	public void setLastResponeWasClientErrorResponse(boolean b)
	{
		m_lastResponeWasClientErrorResponse = b;
	}

	@Override
	public boolean getLastResponeWasClientErrorResponse()
	{
		return m_lastResponeWasClientErrorResponse;
	}

}
