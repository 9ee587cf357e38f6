/*
 * Wraps one JavaFX node as the child of a CC control and forwards focus, enablement, focusability,
 * tooltips, style classes and the client name to it. Minimum size comes from the node's preferred
 * or minimum size, swapped when the node is rotated. During layout the node's min and pref sizes
 * are pinned to the cell size on the first pass. The node is then placed according to
 * findNodePosition or, when rotated, moved so that it fills the cell once rotated. Size-change
 * notifications clear the pinned sizes through resetInternalNodeSizing before the base class
 * handles them.
 */
package org.daltenia.fxclient.cccontrols;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * The CC control that acts as a simple container around the actual control
 */
public class CC_ControlHoldingInnerControl<CLASS extends Node> extends CC_Control {

	CLASS m_node;
	
	boolean m_calledImplProcessCSS = false;
	
	boolean m_rotated = false;
	
	// flags controlling whether prefWidth / prefHeight are used for the
	// minimum size calculation
	protected boolean m_usePrefWidthForMinWidthCalculation = true;
	protected boolean m_usePrefWidthForMinHeightCalculation = true;

	// flag is used by pane container controls that set their own sizing and do
	// not want that the control is adapting this 
	protected boolean m_avoidNodeSizeing = false;
	
	/**
	 * Constructor taking the control that is "hidden" behind the ControlContainer
	 */
	public CC_ControlHoldingInnerControl(CLASS node, IImageLoader imageLoader) {
		super(imageLoader);
		construct(node);
	}
	
	private void construct(CLASS node) {
		
		m_node = node;
		
		// Handlers are registered on the node before it joins the children, and focus changes of
		// the node are reported through TransferFocusListener.
		registerTransferEventHandlers(m_node);
		
		getChildren().add(node);
		
		node.focusedProperty().addListener(new TransferFocusListener());
		
	}
	/**
	 * Retrieve the control node that is behind the ControlContainer
	 */
	@Override
	public CLASS getNode() {
		return m_node;
	}
	
	/**
	 * Indicates whether the node is rotated
	 */
	public boolean isRotated() {
		return m_rotated;
	}
	public void initRotation() {
		// The node turns a quarter turn counter-clockwise, and from then on layout and minimum
		// size swap width and height.
		m_rotated = true;
		getNode().setRotate(-90d);
	}

	/**
	 * Returns whether this control or its node is focused
	 */
	@Override
	public boolean getCCFocused() {
		// Focus counts if either the wrapper or the inner node holds it.
		boolean result = super.getCCFocused();
		if (result == false) {
			result = getNode().isFocused();
		}
		return result;
	}
	
	@Override
    public void setCCEnabled(boolean value) {
    	super.setCCEnabled(value);
    	getNode().setDisable(value == false);
    }

	/**
	 * Pinned min and pref sizes are cleared first (-1 asks JavaFX to compute them), so the
	 * measurement reflects the content rather than a size set by an earlier layout.
	 */
	@Override
	protected CCDimension calculateMinimumSize() {
		
		// reset the min / pref sizing of the node
		if (m_node instanceof Control) {
			((Control)m_node).setMinWidth(-1d);
			((Control)m_node).setMinHeight(-1d);
			((Control)m_node).setPrefWidth(-1d);
			((Control)m_node).setPrefHeight(-1d);
		}
		int minWidth = 0;
		int minHeight = 0;
		// The flags choose preferred or minimum size for each axis; the 0 passed in is only a size
		// hint, and the doubles are truncated to int.
		if (m_usePrefWidthForMinWidthCalculation) {
			minWidth = (int)m_node.prefWidth(0d);
		} else {
			minWidth = (int)m_node.minWidth(0d);
		}
		if (m_usePrefWidthForMinHeightCalculation) {
			minHeight = (int)m_node.prefHeight(0d);
		} else {
			minHeight = (int)m_node.minHeight(0d);
		}
		// A rotated node's dimensions are swapped: a node measuring 100 by 20 needs a cell 20 wide
		// and 100 tall.
		if (m_rotated == false) {
	  	return new CCDimension(minWidth, minHeight);
		} else {
	  	return new CCDimension(minHeight, minWidth);
		}
	}	

	@Override
	public void notifyChangeOfControlSize() {
		resetInternalNodeSizing();
    super.notifyChangeOfControlSize();
	}
	@Override
	public void drillDownChangeOfControlSize() {
		resetInternalNodeSizing();
	  super.drillDownChangeOfControlSize();
	}
		
	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		
		// A rotated node is sized in its own unrotated frame, so width and height trade places.
		if (m_rotated) {
			int dummy = width;
			width = height;
			height = dummy;
		}
		
		if (!m_avoidNodeSizeing) {

			// set the min / pref sizing of the node only once
      if (m_node instanceof Control && m_calledImplProcessCSS == false) {
			    ((Control)m_node).setMinWidth(width);
					((Control)m_node).setMinHeight(height);
			    ((Control)m_node).setPrefWidth(width);
			    ((Control)m_node).setPrefHeight(height);
			    m_calledImplProcessCSS = true;
			  }
			// update the size
			if (m_rotated == false) {
				positionNode(width, height);
			} else {
	    	m_node.resize(width, height);
	      // For a cell 20 wide and 100 tall the swapped size is 100 by 20. Relocating to (-40, 40)
	      // puts the node's centre at (10, 50), the cell centre, and the -90 degree rotation about
	      // that centre makes it fill the cell.
	      m_node.relocate(-width/2 + height/2,width/2 - height/2);
			}
		}
	}
	
	/**
	 * CENTER and RIGHT shrink the node to the computed minimum width when the cell is wider and
	 * shift it horizontally; otherwise, and for null, the node fills the cell. With width 200 and
	 * a minimum of 60, CENTER puts the node at x 70 and RIGHT at x 140, using integer division.
	 */
	protected void positionNode(int width, int height) {
		ICCConstants.ALIGN pos = findNodePosition();
		if (pos == null) {
			m_node.resizeRelocate(0d, 0d, width, height);
		} else if (pos == ICCConstants.ALIGN.CENTER) {
			CCDimension minDim = getCalculatedMinimumSize();
			if (minDim.width < width) {
        m_node.resizeRelocate(width/2 - minDim.width/2, 0d, minDim.width, height);
			} else {
				m_node.resizeRelocate(0d, 0d, width, height);
			}
		} else if (pos == ICCConstants.ALIGN.RIGHT) {
			CCDimension minDim = getCalculatedMinimumSize();
			if (minDim.width < width) {
        m_node.resizeRelocate((double)width - (double)minDim.width, 0d, minDim.width, height);
			} else {
				m_node.resizeRelocate(0d, 0d, width, height);
			}
		} else {
	    m_node.resizeRelocate(0d, 0d, width, height);
		}
	}
	
	/**
	 * Returns the horizontal alignment
	 */
	protected ICCConstants.ALIGN findNodePosition() {
		// Returning null makes positionNode fill the cell, and subclasses can override this to
		// align the node.
		return null;
	}

	@Override
	protected Pane findNodeForChildManagement() {
		return super.findNodeForChildManagement();
	}
		
	@Override
	protected Node[] findNodesForTooltip() {
		return new Node[]{this, getNode()};
	}
	
	@Override
	protected void updateStyleSequence(String styleSequence) {
		// Classes derived from the old sequence and appendix are removed from the node before
		// super runs. The fields are read again afterwards, so the classes added reflect what
		// super left in them. The appendix is the additional appendix followed by "-disabled" when
		// the control is disabled.
		String additionalAppendix = "";
	  String enabledAppendix = ""; 
		if (m_currentStyleAdditionalAppendix != null) additionalAppendix = m_currentStyleAdditionalAppendix;
		if (m_currentStyleEnabledStatus == false) enabledAppendix = "-disabled";
		if (m_currentStyleSequence != null) {
			String[] styleSequenceArray = ValueManager.decodeCSV(m_currentStyleSequence);
  		CCFxUtil.removeStylesFromNode(styleSequenceArray, additionalAppendix + enabledAppendix, getNode());
		}
		super.updateStyleSequence(styleSequence);
  	additionalAppendix = "";
  	enabledAppendix = ""; 
  	if (m_currentStyleAdditionalAppendix != null) additionalAppendix = m_currentStyleAdditionalAppendix;
  	if (m_currentStyleEnabledStatus == false) enabledAppendix = "-disabled";
  	if (m_currentStyleSequence != null) {
  		String[] styleSequenceArray = ValueManager.decodeCSV(m_currentStyleSequence);
  		CCFxUtil.addStylesToNode(styleSequenceArray, additionalAppendix + enabledAppendix, getNode());
  	}
	}
	
	@Override
  public void setCCFocusable(boolean value) {
    // Focusability is kept only on the inner node, and the wrapper's own setting is left
    // untouched.
    getNode().setFocusTraversable(value);
	}
	
	@Override
	public boolean getCCFocusable() {
		return getNode().isFocusTraversable();
	}
	
	@Override
	public void requestFocus() {
		CCFocusSetter.requestFocus(getNode(), this);
	}

	private boolean m_updateStyleProcessed = false;
	protected void resetInternalNodeSizing() {
		// Both Control and Pane nodes go back to computed sizing, while other node types are left
		// alone.
		if (m_node instanceof Control) {
			((Control)m_node).setMinWidth(-1d);
			((Control)m_node).setMinHeight(-1d);
			((Control)m_node).setPrefWidth(-1d);
			((Control)m_node).setPrefHeight(-1d);
		} else if (m_node instanceof Pane) {
			((Pane)m_node).setMinWidth(-1d);
			((Pane)m_node).setMinHeight(-1d);
			((Pane)m_node).setPrefWidth(-1d);
			((Pane)m_node).setPrefHeight(-1d);
		}
	}
	
	@Override
	protected void registerTransferEventHandlersForBgpaint(Node node) {
	}
	
	/**
	 * The clientname is also stored in the properties of the node
	 */
	@Override
	public void setCCClientname(String value) {
		// The wrapper gets the name with an "_sp" suffix, while the node's properties keep the
		// plain name under "CCClientName"; null clears both.
		if (value != null) { 
		  super.setCCClientname(value + "_sp");
		  getNode().getProperties().put("CCClientName", value);
		} else {
		  super.setCCClientname(null);
		  getNode().getProperties().put("CCClientName", null);
		}
	}
}
