/*
 * Wraps a CC_ScrollPane whose content is a CC_FlexTable, and that flex table is the container
 * child elements are placed into. Setters store values and raise change flags. After the base
 * class has applied its data, applyComponentData turns those flags into scroll bar policies,
 * padding, and scrolling to the top or to a saved position. Because createComponent registers the
 * element with the page, notifyCallServer reports the current position as "x;y". A scroll
 * reference links one axis to another SCROLLPANEElement found by id: a ReferenceListener on that
 * pane's value copies its body shift into this pane.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ScrollPane;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollPane;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * SCROLLPANE custom element (based on CC_ScrollPane)
 *
 *
 */
public class SCROLLPANEElement extends PageElementContainer
{
	CC_ScrollPane m_scrollPane;	
		
	/**
	 * Every call raises the flag, even with the same value. applyComponentData scrolls to 0,0 only
	 * for a non-null value; otherwise the flag stays raised until a non-null value arrives.
	 */
	public void setScrolltotoptrigger(String value)
	{
		m_scrolltotoptrigger = value;
		m_changeScrolltotoptrigger = true;
	}
	public String getScrolltotoptrigger() { return m_scrolltotoptrigger; }
	String m_scrolltotoptrigger = null;
	boolean m_changeScrolltotoptrigger = false;
	
	public void setScrollposition(String value)
	{
		// Repeating the current string, such as the "x;y" this element itself reported, does not
		// trigger another scroll.
		if (ValueManager.checkIfStringsAreEqual(value, m_scrollposition))
			return;
		m_scrollposition = value;
		m_changeScrollposition = true;
	}
	public String getScrollposition() { return m_scrollposition; }
	String m_scrollposition;
	boolean m_changeScrollposition = false;

	/**
	 * Holds the id of another SCROLLPANEElement whose horizontal scrolling this pane follows; the
	 * vertical counterpart below works the same way.
	 */
	public void setScrollreferencehorizontal(String value)
	{
		m_scrollreferencehorizontal = value;
		m_changeScrollreferencehorizontal = true;
	}
	public String getScrollreferencehorizontal() { return m_scrollreferencehorizontal; }
	String m_scrollreferencehorizontal;
	boolean m_changeScrollreferencehorizontal;

	public void setScrollreferencevertical(String value)
	{
		m_scrollreferencevertical = value;
		m_changeScrollreferencevertical = true;
	}
	public String getScrollreferencevertical() { return m_scrollreferencevertical; }
	String m_scrollreferencevertical;
	boolean m_changeScrollreferencevertical;

	public void setFixscrollbarsizing(String value)
	{
		m_fixscrollbarsizing = ValueManager.decodeBoolean(value,false);
		m_changeFixscrollbarsizing = true;
	}
	public String getFixscrollbarsizing() { return "" + m_fixscrollbarsizing; }
	boolean m_fixscrollbarsizing = false;
	boolean m_changeFixscrollbarsizing = false;
	
	ScrollPane.ScrollBarPolicy m_horizontalscrollmode = ScrollPane.ScrollBarPolicy.AS_NEEDED;
	boolean m_changeHorizontalscrollmode = false;	
	public void setHorizontalscrollmode(String value)
	{
		m_changeHorizontalscrollmode = true;
		// "always" maps to ALWAYS and "hidden" to NEVER; any other value, null included, maps to
		// AS_NEEDED. The vertical setter uses the same mapping.
		if ("always".equals(value))
			m_horizontalscrollmode = ScrollPane.ScrollBarPolicy.ALWAYS;
		else if ("hidden".equals(value))
			m_horizontalscrollmode = ScrollPane.ScrollBarPolicy.NEVER;
		else
			m_horizontalscrollmode = ScrollPane.ScrollBarPolicy.AS_NEEDED;
	}
	ScrollPane.ScrollBarPolicy m_verticalscrollmode = ScrollPane.ScrollBarPolicy.AS_NEEDED;
	boolean m_changeVerticalscrollmode = false;	
	public void setVerticalscrollmode(String value)
	{
		m_changeVerticalscrollmode = true;
		if ("always".equals(value))
			m_verticalscrollmode = ScrollPane.ScrollBarPolicy.ALWAYS;
		else if ("hidden".equals(value))
			m_verticalscrollmode = ScrollPane.ScrollBarPolicy.NEVER;
		else
			m_verticalscrollmode = ScrollPane.ScrollBarPolicy.AS_NEEDED;
	}

	private String m_myPadding;
	boolean m_changeMyPadding = false;
	/**
	 * Padding is kept here and applied to the inner flex table in applyComponentData instead of
	 * being passed to the base class.
	 */
	@Override
	public void setPadding(String padding)
	{
		m_myPadding = padding;
		m_changeMyPadding = true;
	}
	@Override
	public String getPadding() { return m_myPadding; }

	// make reference to the container that has been put into the scrollpane
	CC_FlexTable m_flexTable;

	@Override
	public void createComponent() 
	{
		m_scrollPane = new CC_ScrollPane(getPage());
		m_flexTable = new CC_FlexTable(getPage());
		m_scrollPane.setRealContent(m_flexTable);	
	
		// Registers this element with the page's list of elements notified on server calls; its
		// hook here is notifyCallServer.
		getPage().addNotifiedByCallServerElements(this);
	}
	
	@Override
	public void destroyElement()
	{
		super.destroyElement();	
		
		// Clearing the id and then rebinding detaches this pane's listener from the referenced
		// pane. Without that, the referenced pane's value changes would keep calling into this
		// element after m_scrollPane is set to null.
		if (m_referenceListenerHorizontal != null)
		{
			m_scrollreferencehorizontal = null;
			bindOwnScrolling(true);
		}
		if (m_referenceListenerVertical != null)
		{
			m_scrollreferencevertical = null;
			bindOwnScrolling(false);
		}
		
		m_scrollPane = null;
		m_flexTable = null;
		m_referenceListenerHorizontal = null;
		m_referenceListenerVertical = null;
	}
	
	@Override
	public CC_Control getComponent() 
	{
		return m_scrollPane;
	}
	
	public CC_ScrollPane getComponentScrollPane ()
	{
		return m_scrollPane;
	}
	
	@Override
	public CC_FlexTable getContainer() 
	{
		return m_flexTable;
	}

	
	@Override
	public void applyComponentData() 
	{
		super.applyComponentData();
		
		if (m_changeFixscrollbarsizing)
		{
			m_scrollPane.setFixScrollbarSizing(m_fixscrollbarsizing);
			m_changeFixscrollbarsizing = false;
		}
		
		if (m_changeScrollreferencehorizontal)
		{
			m_changeScrollreferencehorizontal = false;
			// Binding is deferred with CCFxUtil.invokeLater instead of running inside this apply
			// pass.
			CCFxUtil.invokeLater
			(
				new Runnable()
				{
					public void run ()
					{
						bindOwnScrolling(true);
					}
				}
			);
		}
		if (m_changeScrollreferencevertical)
		{
			m_changeScrollreferencevertical = false;
			CCFxUtil.invokeLater
			(
				new Runnable()
				{
					public void run ()
					{
						bindOwnScrolling(false);
					}
				}
			);
		}
		
		if (m_changeMyPadding)
		{
			m_changeMyPadding = false;
			if (getComponent() != null)
				m_flexTable.getStyleMgmt().setStylePaddingCCSTYLE(m_myPadding);
		}
		
		if (m_changeHorizontalscrollmode)
		{
			m_changeHorizontalscrollmode = false;
			m_scrollPane.setHbarPolicy(m_horizontalscrollmode);
		}
		if (m_changeVerticalscrollmode)
		{
			m_changeVerticalscrollmode = false;
			m_scrollPane.setVbarPolicy(m_verticalscrollmode);
		}
		
		if (m_changeScrolltotoptrigger)
		{
			if (m_scrolltotoptrigger != null)
			{
				m_changeScrolltotoptrigger = false;
				scrollTo(0,0);
			}
		}
		
		if (m_changeScrollposition)
		{
			m_changeScrollposition = false;
			scrollToScrollPosition();
		}
		
	}
	
	@Override
	public boolean notifyCallServer() 
	{
		try
		{
			// Positions are truncated to int, e.g. 120.7 and 35.2 give "120;35". The result is
			// stored in m_scrollposition too, so setScrollposition ignores a server echo of it.
			// Any failure is ignored and the base result is still returned.
			double x = m_scrollPane.getScrollPositionX();
			double y = m_scrollPane.getScrollPositionY();
			m_scrollposition = "" + (int)x + ";" + (int)y;
			registerDirtyInformation(getId(), m_scrollposition);
		} catch (Throwable t)
		{
		}
		
		return super.notifyCallServer();
	}
	
	private void scrollToScrollPosition ()
	{
		try
		{
			if (m_scrollposition == null)
				return;
			// The first two decoded numbers are used as x and y. Any exception, including one from
			// getting fewer than two numbers, is swallowed and the pane stays where it is.
			int[] xy = ValueManager.decodeStraighIntCSV(m_scrollposition);
			scrollTo (xy[0], xy[1]);
		}catch (Throwable t)
		{
			
		}
	}
	
	private void scrollTo (int x, int y)
	{
		// The same target is applied twice: once now, with any failure ignored, and once more
		// through CCFxUtil.invokeMuchLater.
		Runnable r = new Runnable () { public void run () { m_scrollPane.scrollToPosition(x, y, true); } };						
		
		// first scroll directly
		try
		{
			r.run();
		} catch (Throwable t)
		{}
		
		// then scroll again much later
		CCFxUtil.invokeMuchLater(r);						
	}
	
	// holding the listeners
	
	ReferenceListener m_referenceListenerHorizontal;
	ReferenceListener m_referenceListenerVertical;
	
	/**
	 * The axis's old listener is removed first, so rebinding never leaves two listeners on a pane.
	 * If the id finds no element, or one that is not a SCROLLPANEElement, the axis stays unbound.
	 * Any exception is logged at info level.
	 */
	private void bindOwnScrolling (boolean horizontal)
	{
		try
		{
			if (horizontal && m_referenceListenerHorizontal != null)
			{
				m_referenceListenerHorizontal.i_scrollPane.hvalueProperty().removeListener(m_referenceListenerHorizontal);
				m_referenceListenerHorizontal = null;
			}
			if (!horizontal && m_referenceListenerVertical != null)
			{
				m_referenceListenerVertical.i_scrollPane.vvalueProperty().removeListener(m_referenceListenerVertical);
				m_referenceListenerVertical = null;
			}
			PageElement pe;
			if (horizontal)
				pe = findPageElementById(m_scrollreferencehorizontal);
			else
				pe = findPageElementById(m_scrollreferencevertical);
			if (pe == null)
				return;
			if (!(pe instanceof SCROLLPANEElement))
				return;
			
			SCROLLPANEElement spe = (SCROLLPANEElement) pe;
			CC_ScrollPane sp = spe.getComponentScrollPane();
			if (horizontal)
			{
				m_referenceListenerHorizontal = new ReferenceListener(true, sp);
				sp.hvalueProperty().addListener(m_referenceListenerHorizontal);
			}
			else
			{
				m_referenceListenerVertical = new ReferenceListener(false, sp);
				sp.vvalueProperty().addListener(m_referenceListenerVertical);
			}
		} catch (Throwable t)
		{
			CLog.L.log(CLog.LL_INF, "", t);
		}
	}
	
	/**
	 * Reacts to each value change of the referenced pane by copying that pane's body shift on its
	 * axis into this pane; the old and new values passed in are not used.
	 */
	class ReferenceListener implements ChangeListener<Number>
	{
		boolean i_horizontal;
		CC_ScrollPane i_scrollPane;
		public ReferenceListener (boolean horizontal, CC_ScrollPane scrollPane)
		{
			i_horizontal = horizontal;
			i_scrollPane = scrollPane;
		}
		@Override
		public void changed(
			ObservableValue<? extends Number> paramObservableValue,
			Number from,
			Number to) 
		{
			if (i_horizontal)
			{
				int bodyShift = i_scrollPane.getBodyShiftX();
				m_scrollPane.updateBodyShiftX(bodyShift);
			}
			else
			{				
				int bodyShift = i_scrollPane.getBodyShiftY();
				m_scrollPane.updateBodyShiftY(bodyShift);
			}
		}
	}

}
