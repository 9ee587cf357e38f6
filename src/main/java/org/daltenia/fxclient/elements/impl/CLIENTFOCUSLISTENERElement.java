/*
 * Reports changes of the application's focus state to the server. createComponent adds a listener
 * to CCPopupManager.appFocusedProperty; each change sends clientfocuschange(true) or
 * clientfocuschange(false) to "<id>.action" through callServerWhenPossible. destroyElement removes
 * the same listener. The element has no control of its own.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTFOCUSLISTENERElement extends PageElement {

    class MyPropertyListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            getPage().callServerWhenPossible(
                    CLIENTFOCUSLISTENERElement.this,
                    getId() + ".action",
                    "clientfocuschange(" + newValue + ")",
                    null);
        }

    }

    /**
     * A single instance is kept, so destroyElement removes exactly the listener that
     * createComponent added.
     */
    MyPropertyListener m_listener = new MyPropertyListener();

    @Override
    public void createComponent() {
        // monitor the focus state of the application via the popup manager
        CCPopupManager.appFocusedProperty().addListener(m_listener);
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        CCPopupManager.appFocusedProperty().removeListener(m_listener);
    }
}
