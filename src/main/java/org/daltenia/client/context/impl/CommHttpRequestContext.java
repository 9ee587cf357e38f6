package org.daltenia.client.context.impl;

import org.daltenia.client.context.ICommHttpRequestContext;
import org.daltenia.fxclient.page.Page;

/**
 * Request context of a page: the page browser of the page shows errors (releasing the blocking
 * of the page) and reloads, always on the FX thread.
 */
public class CommHttpRequestContext
implements ICommHttpRequestContext {

	Page m_page;

	public CommHttpRequestContext (Page page)
	{
		m_page = page;
	}

	@Override
	public String getUrl()
	{
		return m_page.getUrl();
	}

	@Override
	public void outputThrowable(final Throwable t)
	{
		// The page is touched only inside invokeLater, i.e. on the UI thread, whatever thread
		// reports the throwable.
		CCStaticContext.getInstance().invokeLater(new Runnable()
		{
			public void run()
			{
				// the transfer ends here without its listeners, which would release the blocking
				m_page.releaseBlockingGlassPanes();
				m_page.getPageBrowser().outputThrowable(t);
			}
		});
	}

	@Override
	public void reloadCurrentURL()
	{
		// Deferred like outputThrowable; the reload runs on the UI thread after this call has
		// returned.
		CCStaticContext.getInstance().invokeLater(new Runnable()
		{
			public void run()
			{
				m_page.getPageBrowser().reloadCurrentURL();
			}
		});
	}
}
