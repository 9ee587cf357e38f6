package org.daltenia.fxclient.controls;

import java.util.LinkedHashSet;
import java.util.Set;

import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Registry of listeners that are told about every focus change between CC controls of the
 * client.
 */
public class CCGlobalFocusListeners {

	public interface IFocusListener {
		public void reactOnFocusGained(CC_Control c);

		public void reactOnFocusLost(CC_Control c);
	}

	/**
	 * LinkedHashSet: listeners are told in the order they registered, and adding the same listener
	 * twice has no effect. The set is static and shared by the whole client.
	 */
	static Set<IFocusListener> s_listeners = new LinkedHashSet<IFocusListener>();

	public static void addFocusListener(IFocusListener listener) {
		s_listeners.add(listener);
	}

	public static void removeFocusListener(IFocusListener listener) {
		s_listeners.remove(listener);
	}

	public static void notifyFocusGained(CC_Control c) {
		// a copy, so that listeners may deregister while being notified
		for (IFocusListener listener : s_listeners.toArray(new IFocusListener[0]))
			listener.reactOnFocusGained(c);
	}

	public static void notifyFocusLost(CC_Control c) {
		// Iterates over a copy for the same reason as notifyFocusGained.
		for (IFocusListener listener : s_listeners.toArray(new IFocusListener[0]))
			listener.reactOnFocusLost(c);
	}

}
