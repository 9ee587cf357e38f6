package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.web.HTMLEditor;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Wrapper for the JavaFX HTMLEditor (formatting tool bars plus an editable HTML area).
 */
public class CC_HTMLEditor extends CC_ControlHoldingInnerControl<HTMLEditor> {

    public CC_HTMLEditor(IImageLoader imageLoader) {
        // The HTMLEditor is the inner node returned by getNode.
        super(new HTMLEditor(), imageLoader);
    }

    public void setHtmlText(String html) {
        // the editor does not accept null
        getNode().setHtmlText(html == null ? "" : html);
    }

    /**
     * Returns the edited content as a full HTML document.
     */
    public String getHtmlText() {
        // The editor wraps the content in its own markup, so a text given to setHtmlText does not
        // come back unchanged. Compare content, not strings.
        return getNode().getHtmlText();
    }

}
