package org.daltenia.fxclient.elements.impl;

/**
 * Image-only push button: a BUTTON without button chrome. It keeps the click protocol of BUTTON
 * ("invoke(...)" on the action of its id).
 */
public class ICONElement extends BUTTONElement
{

    @Override
    public void createComponent()
    {
        // Keeps all the BUTTON setup; only the default for contentareafilled differs.
        super.createComponent();
        // Only the default: an explicit contentareafilled attribute is set after creation and wins.
        setContentareafilled("false");
    }

}
