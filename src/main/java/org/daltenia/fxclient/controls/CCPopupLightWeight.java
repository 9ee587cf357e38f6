package org.daltenia.fxclient.controls;

import javafx.stage.Popup;

/**
 * Popup that is drawn above its owner window without a stage of its own. The client opens its
 * popups as CCPopup; for a lightweight one the owner window stands in (PageElementPopup).
 */
public class CCPopupLightWeight extends Popup {

}
