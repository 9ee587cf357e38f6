package org.daltenia.fxclient.controls;

import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.scene.traversal.TraversalEngine;

import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Traversal engine that ignores the UP and DOWN directions and passes
 * all other directions on to the default traversal.
 */
public class CCTraversalEngine
	extends TraversalEngine
{
	public CCTraversalEngine(Parent parent, boolean isScene)
	{
		super(parent, isScene);
	}

	@Override
	public void trav(Node owner, Direction dir)
	{
		// UP and DOWN end here, so focus does not move for them; every other direction goes to the
		// default traversal.
		if (dir == Direction.DOWN)
			return;
		if (dir == Direction.UP)
			return;
		super.trav(owner, dir);
	}

}
