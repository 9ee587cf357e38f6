package org.daltenia.client.util.valuemgmt;

/**
 * Mutable counter that is passed through a tree of calls, e.g. to count text highlights.
 */
public class Counter {

	/**
	 * Starts at zero and has no reset, so use a new Counter per count.
	 */
	int m_count = 0;

	public Counter() {
	}

	public void incremnent() {
		m_count++;
	}

	public int getCount() {
		return m_count;
	}

}
