package org.daltenia.fxclient.controls;

/**
 * Lets callers ask a component whether the mouse is over it.
 */
public interface IRolloverAware
{
	/**
	 * return true if the mouse is currently over the component
	 */
	public boolean checkIfMouseIsOverComponent();
	
}
