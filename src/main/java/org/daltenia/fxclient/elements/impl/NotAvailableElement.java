/*
 * Shows a pane with an orange background and one row holding a label that states the element's
 * concrete class is not available, e.g. "Element of type FOOElement is not available."; subclasses
 * may override getMessageText to change the label.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;

public class NotAvailableElement extends PANEElement {

	@Override
	public void createComponent() {
		super.createComponent();
		getContainer().setCCBackground("#FFC080");
		CC_FlexTableRow row = getContainer().createRow("row4actives");
		CC_Label label = new CC_Label(getPage());
		row.addCCControl(label);
		label.setText(getMessageText());
	}

	public String getMessageText() {
		return "Element of type " + this.getClass().getSimpleName() + " is not available.";
	}

}
