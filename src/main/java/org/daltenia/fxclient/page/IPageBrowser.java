package org.daltenia.fxclient.page;

/**
 * The window that hosts a page: it shows status messages and errors, reloads the page and closes
 * the client.
 */
public interface IPageBrowser {

    /**
     * Listener that takes over when the user closes the client window.
     */
    public interface IClientCloseListener {
        public void reactOnClosing();
    }

    /**
     * The form with progress also passes a progress value along with the message.
     */
    public void outputMessage(String msg, int messageType, int progress);

    public void outputMessage(String msg, int messageType);

    /**
     * Shows a severe error instead of the page.
     */
    public void outputThrowable(Throwable t);

    public void repaint();

    public void reapplyClientParametersAndReloadHeaderURL(boolean keepSession);

    /**
     * Loads the start page again in a new session.
     */
    public void reloadCurrentURL();

    public void blockInput();

    public void enableInput();

    /**
     * Only one listener is registered at a time.
     */
    public void registerClientCloseListener(IClientCloseListener listener);

    /**
     * The listener is passed so that only the currently registered listener is removed.
     */
    public void deregisterClientCloseListener(IClientCloseListener listener);

    public void closeClient();

    /**
     * True while the page is reloaded within the same server session.
     */
    public boolean checkIfJustReloadingSameSession();

}
