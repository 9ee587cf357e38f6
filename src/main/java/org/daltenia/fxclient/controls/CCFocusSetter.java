/*
 * Routes programmatic focus requests through one set of static methods that a nesting counter can
 * suspend. A request for a node searches its subtree depth-first for the first enabled focus
 * candidate. When there is none, it climbs to the parent, and at the top it makes the root
 * focus-traversable and focuses it. The final step, requestFocus, hands the target node to each
 * registered listener before asking JavaFX to focus it. Static fields hold the listeners, the
 * block counter and a request counter, so every caller shares one state.
 */
package org.daltenia.fxclient.controls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Central place for requesting the focus on nodes. Focus requests can be
 * blocked temporarily, registered IListener implementations are notified about
 * each focus request.
 */
public class CCFocusSetter {

	/**
	 * Called with the target node before that node's own requestFocus runs.
	 */
	public static interface IListener {
		public void reactOnFocusRequest(Node requestedNode);
	}

	/**
	 * A node implementing this is a focus candidate for drillDownFocus even when it is not
	 * focus-traversable.
	 */
	public static interface ICanReceiveFocus {

	}

	/**
	 * This is a HashSet, so adding the same listener twice registers it once, and the notification
	 * order is not defined.
	 */
	static Set<IListener> s_listeners = new HashSet<IListener>();

	static long s_requestStamp = 0;

	static Node s_focusOwner = null;

	/**
	 * Nesting depth of blocks: any value above zero makes each focus-request method return at
	 * once, so each block call needs a matching release.
	 */
	static long s_blockFocus = 0;

	public static synchronized void blockFocusManagement() {
		s_blockFocus++;
	}

	public static synchronized void releaseFocusManagement() {
		// Clamped at zero so that an unmatched release cannot leave a negative depth, which would
		// let the next block call leave focus management unblocked.
		s_blockFocus--;
		if (s_blockFocus < 0)
			s_blockFocus = 0;
	}

	public static void ensureThatComponentOrSubComponentIsFocused(Node n, Object caller) {
		if (s_blockFocus > 0)
			return;
		CLog.L.log(CLog.LL_INF, "########## CCFocusSetter: " + n);
		// n must belong to a scene, since its scene is used without a null check.
		Scene sc = n.getScene();
		Node focusedNode = sc.getFocusOwner();
		// A read-only text input counts as no focus owner, so focus is moved into n even when that
		// input lies inside n.
		if (focusedNode
				instanceof TextInputControl) {
			if (!((TextInputControl) focusedNode).isEditable()) {
				focusedNode = null;
			}
		}
		if (focusedNode == null) {
			// no node is focused
			requestFocusInComponentOrSubcomponent(n, caller);
		} else {
			// find out whether focused node is within node
			if (checkIfNodeIsContainedInNode(focusedNode, n)) {
				// ok, leave this as it is
			} else {
				// drill down focus request in node
				requestFocusInComponentOrSubcomponent(n, caller);
			}
		}
	}

	/**
	 * Walks up the getParent chain from childNode, so a node counts as contained in itself; the
	 * result is false once the scene-graph root has been passed.
	 */
	private static boolean checkIfNodeIsContainedInNode(Node childNode, Node potencialParentNode) {
		Node currentNode = childNode;
		while (currentNode != null) {
			if (currentNode == potencialParentNode) {
				return true;
			}
			currentNode = currentNode.getParent();
		}
		return false;
	}

	public static void requestFocusInComponentOrSubcomponent(Node c, Object caller) {
		if (s_blockFocus > 0)
			return;
		CLog.L.log(CLog.LL_INF, "########## CCFocusSetter: " + c);
		if (c instanceof CC_Control) {
			CLog.L.log(CLog.LL_INF, "########## (RFICOSC) CCFOCUSSETTER: " + ((CC_Control) c).getControlContent());
		}
		// When c's subtree has no candidate, the search repeats on the parent's whole subtree,
		// which includes c's siblings, and keeps climbing.
		boolean result = drillDownFocus(c, caller);
		if (result == false) {
			Node parent = c.getParent();
			// For CC controls, the logical parent from getCCParent replaces the scene-graph parent
			// for the climb.
			if (c instanceof CC_Control)
				parent = ((CC_Control) c).getCCParent();
			if (parent == null) {
				// no parent left: make the node itself focusable and focus it
				c.setFocusTraversable(true);
				// Reached only at the top with no candidate anywhere, so the root itself is made
				// traversable and focused.
				requestFocus(c, caller);
			} else {
				requestFocusInComponentOrSubcomponent(parent, "requestFocusInComponentOrSubcomponent");
			}
		}
	}

	public static void requestFocus(Window stage) {
		if (s_blockFocus > 0)
			return;
		stage.requestFocus();
	}

	public static void requestFocus(Node c, Object caller) {
		if (s_blockFocus > 0)
			return;
		CLog.L.log(CLog.LL_INF, "########## CCFocusSetter: " + c);
		// s_requestStamp counts how often the requestFocus was called
		if (c == null) {
			return;
		}
		// The caller only feeds the log line, and a null caller is logged as unknown.
		if (caller == null)
			caller = "unknown";
		s_requestStamp++;
		CLog.L.log(CLog.LL_INF, "########## (RF) CCFOCUSSETTER: " + c.getClass().getName() + "/" + caller);
		// Listeners run before the real focus request, and an exception thrown by a listener stops
		// that request.
		for (IListener listener : s_listeners) {
			listener.reactOnFocusRequest(c);
		}
		c.requestFocus();
	}

	private static boolean drillDownFocus(Node c, Object caller) {
		// Pre-order search: the node is tried before its children, and the first enabled candidate
		// wins.
		if (c.isFocusTraversable() || c instanceof ICanReceiveFocus) {
			if (c instanceof CC_Control) {
				// CC controls are judged by their own enabled flag instead of the JavaFX disable
				// state.
				if (((CC_Control) c).getCCEnabled()) {
					requestFocus(c, caller);
					return true;
				}
			}
			else {
				if (!c.isDisable()) {
					requestFocus(c, caller);
					return true;
				}
			}
		}
		if (c instanceof Parent) {
			Parent parent = (Parent) c;
			// Children are visited in list order, so a match deep inside the first child beats a
			// directly focusable second child.
			for (Iterator<Node> it = parent.getChildrenUnmodifiable().iterator(); it.hasNext();) {
				Node child = it.next();
				boolean result = drillDownFocus(child, caller);
				if (result == true) {
					return true;
				}
			}
		}
		return false;
	}

	public static void setFocusOwner(Node focusOwner) {
		s_focusOwner = focusOwner;
	}

	public static Node getFocusOwner() {
		return s_focusOwner;
	}

	public static void addListener(IListener listener) {
		s_listeners.add(listener);
	}

	public static void removeListener(IListener listener) {
		s_listeners.remove(listener);
	}

	/**
	 * True when n is the scene's focus owner or is in the list CCFxUtil.findParentNodes returns
	 * for that owner; a node outside any scene is never focused.
	 */
	public static boolean checkIfNodeOrSubNodeIsFocused(Node n) {
		if (n == null)
			return false;
		if (n.getScene() == null)
			return false;
		Node focusOwner = n.getScene().getFocusOwner();
		if (focusOwner == null)
			return false;
		if (n == focusOwner)
			return true;
		List<Node> parents = CCFxUtil.findParentNodes(focusOwner);
		if (parents.contains(n))
			return true;
		return false;
	}

	public static void focusNextComponent(CC_Control control) {
		try {
			// get top node of control
			CC_Control top = CCFxUtil.findTopCCControl(control);

			// create a list of all controls
			List<CC_Control> l = new ArrayList<CC_Control>();
			// The order in which dumpIntoList fills l fixes the order of the focus cycle.
			CCFxUtil.dumpIntoList(top, l);

			// determine current position
			int index = l.indexOf(control);

			// check for the other controls in the list whether they are
			// able to get the focus
			for (int i = 1; i < l.size(); i++) {
				// Wraps around starting after the current control: with 4 controls and index 2 the
				// candidates are 3, 0 and 1, never the control itself. If the control is absent,
				// indexOf gives -1 and the scan starts at index 0.
				int nextIndex = (index + i) % l.size();
				CC_Control nextControl = l.get(nextIndex);
				if (nextControl.getCCFocusable()) {
					// Focus may land inside nextControl's children, or climb to its parents if it
					// has no candidate.
					requestFocusInComponentOrSubcomponent(nextControl, new CallerObject());
					return;
				}
			}
		} catch (Throwable t) {
			// Any error while building or scanning the list ends the method silently.
			return;
		}

	}

	/**
	 * An empty caller object, so log lines show only its default Object.toString text.
	 */
	private static class CallerObject {
	}

}
