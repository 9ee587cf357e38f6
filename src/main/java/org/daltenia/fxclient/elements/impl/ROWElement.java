/*
 * Row element holding a column distance decoded from a size string; the value reaches the row
 * control in the setter and again in applyComponentData, after the superclass applies its data.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.PageElementRow;

/**
 * Specific sub section of table (within table layout tag: "row")
 */
public class ROWElement extends PageElementRow {

	int m_coldistance = 0;
	boolean m_changeColdistance;

	public void setColdistance(String p) {
		m_coldistance = ValueManager.decodeSize(p, 0);
		m_changeColdistance = true;
		m_row.setColdistance(m_coldistance);
	}

	public String getColdistance() {
		return "" + m_coldistance;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeColdistance) {
			m_changeColdistance = false;
			m_row.setColdistance(m_coldistance);
		}
	}
}
