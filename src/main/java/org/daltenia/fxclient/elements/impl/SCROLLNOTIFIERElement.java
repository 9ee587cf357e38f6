/*
 * Places an invisible, zero-sized marker in the page and asks the server to act whenever scrolling
 * brings it into view. After creation, registerScrollListener is deferred with
 * CCFxUtil.invokeLater; it finds the enclosing CC_ScrollPane and attaches one listener to both its
 * horizontal and vertical value. Each scroll change runs reactOnScroll, which checks the marker's
 * visibility and, while it is visible, schedules a server call with "<id>.action" and "invoke".
 * destroyElement detaches that listener before releasing the component.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollPane;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * SCROLLNOTIFIER custom element (based on CC_Pane)
 *
 *
 */
public class SCROLLNOTIFIERElement extends PageElementColumn
{
	/**
	 * Held so the anonymous Runnable in reactOnScroll can pass this element, where a plain this
	 * would mean the Runnable.
	 */
	SCROLLNOTIFIERElement m_this = this;
	
	// pane without any size of its own
	class MyPane extends CC_Pane
	{
		public MyPane(IImageLoader imageLoader)
		{
			super(imageLoader);
			// Zero preferred size, together with the zero minimum size below, keeps the marker
			// from taking up room in the layout.
			setPreferredSizeHeight(0);
			setPreferredSizeWidth(0);
		}
		@Override
		protected CCDimension calculateMinimumSize() 
		{
			return new CCDimension(0,0);
		}
        private int i_rowalignmenty;
	}
	MyPane m_component;
	ChangeListener<Number> m_scrollListener;
	
	boolean m_currentlyVisible = false;

	@Override
	public CC_Control getComponent() 
	{
		return m_component;
	}

	@Override
	public void createComponent() 
	{
		m_component = new MyPane(getPage());
		setRowalignmenty("top");
		
		// register the scroll listener later, when the component is placed within its scroll pane
		CCFxUtil.invokeLater(
			new Runnable() { 
				@Override
				public void run() 
				{
					registerScrollListener();
				}
			}
		);
	}
	
	@Override
	public void destroyElement()
	{
		// Only a registered listener needs removing; any failure while finding the scroll pane or
		// removing the listener is ignored, so the rest of the teardown still runs.
		if (m_scrollListener != null)
		{
			try
			{
				CC_ScrollPane scrollPaneAbove = CCFxUtil.findScrollPaneOfComponent(m_component);
				scrollPaneAbove.hvalueProperty().removeListener(m_scrollListener);
				scrollPaneAbove.vvalueProperty().removeListener(m_scrollListener);
			} catch (Throwable t)
			{
			}
		}
		super.destroyElement();			
		m_component = null;
		m_scrollListener = null;
	}
		
	private void registerScrollListener ()
	{
		CC_ScrollPane scrollPaneAbove = CCFxUtil.findScrollPaneOfComponent(m_component);
		// Without an enclosing scroll pane nothing is registered, m_scrollListener stays null and
		// the element never calls the server.
		if (scrollPaneAbove == null)
			return;
		m_scrollListener = new ChangeListener<Number>() {
			@Override
			public void changed(
				ObservableValue<? extends Number> observable,
				Number oldValue,
				Number newValue) 
			{
				reactOnScroll();
			}
		};
		scrollPaneAbove.hvalueProperty().addListener(m_scrollListener);
		scrollPaneAbove.vvalueProperty().addListener(m_scrollListener);
	}
	
	private void reactOnScroll ()
	{
		CC_ScrollPane scrollPaneAbove = CCFxUtil.findScrollPaneOfComponent(m_component);
		// Every scroll change while the marker is visible schedules another call, e.g. three wheel
		// steps with the marker in view schedule three calls.
		if (scrollPaneAbove.checkIfContainedComponentIsVisible(m_component))
		{
			m_currentlyVisible = true;
			CCFxUtil.invokeMuchLater(
				new Runnable() {public void run() { getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke", null); }}
			);
		}
		else
		{
			m_currentlyVisible = false;
		}
	}
	
}
