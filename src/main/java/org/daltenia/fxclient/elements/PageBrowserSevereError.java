package org.daltenia.fxclient.elements;

import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

/**
 * Replaces the page when processing failed severely: shows the message, whose text the user can
 * select and copy.
 */
public class PageBrowserSevereError extends BorderPane {

    public PageBrowserSevereError(String message) {
        TextArea text = new TextArea(message);
        // Read-only, yet the user can still select and copy the message.
        text.setEditable(false);
        setCenter(text);
    }

}
