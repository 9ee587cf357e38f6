/*
 * Reports client monitoring figures with each server call. It registers with the page for
 * call-server notification. On each notification it builds a string such as
 * "roundtrip:…;uiupdate:…;maxmemory:…;freememory:…;totalmemory:…" from the page's static figures
 * and the JVM memory values. That string is registered as dirty information under the element's
 * id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.Page;

public class CLIENTMONITORElement extends PageElement {

	@Override
	public void createComponent() {
		getPage().addNotifiedByCallServerElements(this);
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}
	
	@Override
	public boolean notifyCallServer() {
		Runtime rt = Runtime.getRuntime();
		String s = "roundtrip:" + Page.s_monitoringServerRoundtrip + ";" + 
		           "uiupdate:" + Page.s_monitoringUIRefresh  + ";" +
				   "maxmemory:" + rt.maxMemory() + ";" +
		           "freememory:" + rt.freeMemory() + ";" +
				   "totalmemory:" + rt.totalMemory() + "";
		
		
		registerDirtyInformation(getId(), s);
		return super.notifyCallServer();
	}
}
