package org.daltenia.fxclient.cccontrols;

import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;

/**
 * Back reference from a control to the object (the page element) that owns it: receives drops and
 * opens popup menus for the control.
 */
public interface ICC_ControlOwner {

	/** a drag that matched the control's drop receive was dropped onto it (scene coordinates) */
	public void reactOnDrop(boolean isDropCopy, DragDropUtil.MatchInfo matchInfo, double sceneX, double sceneY);

	/** loads the content of the named popup menu before it is opened */
	public void loadPopupMenu(String popupmenu);

	/**
	 * Opens the named popup menu for the control; ccEvent is the event that asked for it.
	 */
	public void openPopupMenu(String popupmenu, CC_Control control, CC_Event ccEvent);

	/** opens the basic popup menu (e.g. copying the text to the clipboard) */
	public void openBasicPopupMenu(CC_Event ccEvent);
}
