/*
 * initialize registers an instance as the direct-update client. updateElement searches the root of
 * every page for the component id and updates each match, not only the first. An exception during
 * the search is logged and skips the remaining pages.
 */
package org.daltenia.client.util.directupdate;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageParserInit;
import org.daltenia.fxclient.page.Page;

public class FXDirectUpdateClient implements IDirectUpdateClient {
		
	public static void initialize () {
		DirectUpdateClient.initInstance(new FXDirectUpdateClient ());
	}

	@Override
	public void updateElement(String componentId, String attributeName, String attributeValue) {
		try {
			for (Page p : Page.getPageInstances()) {
				PageElement root = p.getPageRoot();
				if (root == null)
					continue;
				PageElement pe = root.findPageElementById(componentId);
				if (pe == null)
					continue;
				updatePageElementAttribute(pe, attributeName, attributeValue);
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Direct update failure: " + t.toString());
		}
	}
	
	public void updatePageElementAttribute(PageElement pe, String attributeName, String attributeValue) {
		// Setting the property and calling applyComponentData run later on the FX thread.
		// updateElement therefore returns before the UI changes, and its catch does not see errors
		// thrown there.
		CCFxUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				PageParserInit.setStringProperty(pe, attributeName, attributeValue);	
				pe.applyComponentData();
			}
		});
	}
	
}
