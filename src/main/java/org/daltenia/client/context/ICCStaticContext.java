package org.daltenia.client.context;

/**
 * Environment of the client runtime that depends on the UI technology: dispatching to the UI
 * thread, identity of the client, access to a page replay, and flags shared by the communication.
 */
public interface ICCStaticContext {

	/**
	 * Runs the runnable later on the UI thread.
	 */
	public void invokeLater(Runnable runnable);

	/**
	 * Runs the runnable on the UI thread after pending UI work has been done.
	 */
	public void invokeMuchLater(Runnable runnable);

	public String getComponentOrientationAsString();

	public String getScaleAsString();

	public boolean isLeftToRight();

	/**
	 * Expected in pairs with overrideBlockedTemporarilyEnd.
	 */
	public void overrideBlockedTemporarilyBegin();

	public void overrideBlockedTemporarilyEnd();

	public String getClientId();

	public String getClientType();

	public String getClientJavaType();

	public String getJsessionidname();

	public boolean checkIfToReloadOnSessionTimeout();

	/**
	 * Prevents the server session from being closed for a short time.
	 */
	public void blockClosingOfServerSession();

	/**
	 * True while the short blocking started by blockClosingOfServerSession lasts.
	 */
	public boolean checkIfClosingOfServerSessionIsBlocked();

	/**
	 * Asks the user a yes/no question; true means yes.
	 */
	public boolean confirmMessageInPopup(String text, Object baseComponent);

	public byte[] getPageReplayByteContent(String url);

	public String getPageReplayNextResponse(String url);

	public boolean isRunningInTouchMode();

	/**
	 * A null answer or the name of SAXParserFactory itself means the platform default, see
	 * SAXParserCreator.
	 */
	public String getPreferredSAXParserFactoryClassName();

	/**
	 * Returns the performance data of the last round trip once, null if there is none.
	 */
	public String peekClientPerformanceData();

	/**
	 * Set for each round trip, so the getter reflects only the latest response.
	 */
	public void setLastResponeWasClientErrorResponse(boolean b);

	public boolean getLastResponeWasClientErrorResponse();
}
