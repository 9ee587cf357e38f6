package org.daltenia.fxclient.controls;

/**
 * Marker for classes that work with the int key codes of hot key definitions (see CCFxKeyUtil).
 */
public interface IKeyCodes {

}
