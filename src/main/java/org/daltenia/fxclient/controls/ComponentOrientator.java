package org.daltenia.fxclient.controls;

import javafx.geometry.NodeOrientation;
import javafx.scene.Node;

import org.daltenia.client.context.impl.CCStaticContext;

/**
 * Applies the orientation of the client (left to right or right to left) to nodes.
 */
public class ComponentOrientator {

	/**
	 * Reads the client setting on each call; nodes oriented earlier keep their orientation if it
	 * changes.
	 */
	public static void orientate(Node n) {
		if (isLeftToRight())
			n.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
		else
			n.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
	}

	public static boolean isLeftToRight() {
		return CCStaticContext.getInstance().isLeftToRight();
	}

}
