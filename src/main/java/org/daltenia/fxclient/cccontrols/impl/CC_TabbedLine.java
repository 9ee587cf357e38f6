/*
 * Builds a row or column of selectable tab buttons on top of CC_FlexTable, with optional close
 * icons and listener callbacks for selection and closing. In horizontal mode the buttons sit in a
 * ButtonFlexTableContainer inside a CC_ShiftPane, flanked by a left spacer, left/right scroll
 * buttons, a menu button and an end spacer. In vertical mode each button gets its own row of this
 * table. m_buttons holds the tab order; that order gives the indexes passed to ITabbedLineListener
 * and picks the positional paints and style suffixes. selectButton is the one place that restyles
 * every button, so setters that change the style sequence call it again.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_TabbedLine extends CC_FlexTable {

	/**
	 * Gap in pixels between the close icon and the button's right edge, also used to widen a
	 * horizontal button's minimum size; shared by all instances.
	 */
	static int s_closeiconpadding = 6;
	CC_TabbedLine m_this = this;
	
	/**
	 * Currently selected tab, or null when none is selected; removeButton resets it to null when
	 * that button is removed.
	 */
	TabButton m_selectedButton;

	
	/**
	 * Default, hovered-while-enabled and inactive close icon images, loaded once per line and
	 * copied into each TabButton when it is constructed.
	 */
	Image m_closeicon;
	Image m_closeiconactive;
	Image m_closeiconinactive;
	
	/**
	 * Each of the three icons is chosen on its own: a style value names an image for the image
	 * loader, and a missing value falls back to the image bundled on the classpath. Relies on
	 * getImageLoader(), so it may only run after the superclass constructor.
	 */
	private void initializeCloseIcons(){
		CCStyleExtensionManager sem = CCStyleExtensionManager.getInstance(getImageLoader());
		String closeIconName = sem.getStyleValue("tabbedlineCloseIcon", null);
		String closeIconActiveName = sem.getStyleValue("tabbedlineCloseIconActive", null);
		String closeIconInactiveName = sem.getStyleValue("tabbedlineCloseIconInactive", null);
		if(closeIconName == null){			
			m_closeicon = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tabbedpaneclose.png", true);
		} else {
			m_closeicon = getImageLoader().loadImageIcon(closeIconName);
		}
		if(closeIconActiveName == null){			
			m_closeiconactive = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tabbedpanecloseactive.png", true);
		} else {
			m_closeiconactive = getImageLoader().loadImageIcon(closeIconActiveName);
		}
		if(closeIconInactiveName == null){			
			m_closeiconinactive = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tabbedpanecloseinactive.png", true);
		} else {
			m_closeiconinactive = getImageLoader().loadImageIcon(closeIconInactiveName);
		}
	}

	//------------------------------------------------------------------------------
	// HORIZONTAL display with shiftable button line
	//------------------------------------------------------------------------------
	CC_ShiftPane m_horizontalShiftPane;
	/**
	 * Holds the horizontal buttons in the single row m_horizontalLayoutRow and is the content that
	 * m_horizontalShiftPane shifts.
	 */
	ButtonFlexTableContainer m_horizontalButtonListContainer;
	CC_FlexTableRow m_horizontalLayoutRow;
	
	/**
	 * Tells the shift pane how wide the content is by reporting the table's minimum width; that
	 * width is what the pane compares against its visible width when deciding whether shifting is
	 * possible.
	 */
	public class ButtonFlexTableContainer extends CC_FlexTable implements CC_ShiftPane.IShiftPaneContentSizing{

		public ButtonFlexTableContainer(IImageLoader imageLoader){
			super(imageLoader);
		}
		
		public int getContentWidthInShiftPane(){
			int result = super.getMinimumSize().width;
			return result;
		}
	}
	/**
	 * Outer row of this table in horizontal mode, holding the spacers, shift pane and navigation
	 * buttons in display order.
	 */
	CC_FlexTableRow m_horizontalOuterRow;
	/**
	 * Spacer before the shift pane; its width is the indent set by setIndent or setLeftDistance.
	 */
	CC_Pane m_horizontalLeftDistance = new CC_Pane(null);
	/**
	 * Spacer after the menu button; setMenuIconVisible gives it a width of 5 or 0 together with
	 * the menu button.
	 */
	CC_Pane m_horizontalEndDistance = new CC_Pane(null);

	//------------------------------------------------------------------------------
	// VERTICAL display using the normal flextable
	//------------------------------------------------------------------------------
	CC_FlexTable m_verticalOuterPane;
	
	IImageLoader m_imageLoader;
	
	/**
	 * Receives selection and close notifications; null means no notification is sent anywhere.
	 */
	private ITabbedLineListener m_listener;
	
	String m_font = null;
	String m_fontselected = null;
	int m_tabOverlap = 0;
	
	boolean m_vertical = false;
	
	String m_fxStyleSeqTabs = null;
	
	//------------------------------------------------------------------
	// the menu and scroll icons
	//------------------------------------------------------------------
	CC_Button m_menuIcon = new CC_Button (null, "cc_buttontabbedlinemenuicon"){
		protected void reactOnEvent(
				CC_Event ccEvent,
				Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			// Only a click opens the menu; the superclass still handles every other event first.
			if (ccEvent.getId() == EVENT_mouseClicked){
				CC_TabbedLine.this.openMenuButton();
			}
		}
	};
	CC_Button m_leftIcon = new CC_Button (null, "cc_buttontabbedlinelefticon"){
		protected void reactOnEvent(
				CC_Event ccEvent,
				Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			if (ccEvent.getId() == EVENT_mouseClicked){
				// Shifts the content by 150 pixels per click, negative for left.
				m_horizontalShiftPane.shiftBy(-150);
			}
		}
	};
	CC_Button m_rightIcon = new CC_Button (null, "cc_buttontabbedlinerighticon"){
		protected void reactOnEvent(
				CC_Event ccEvent,
				Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			if (ccEvent.getId() == EVENT_mouseClicked){
				m_horizontalShiftPane.shiftBy(150);
			}
		}
	};
	
	//-----------------------------------------------------------------
	// fields backing all properties
	//-----------------------------------------------------------------
	String m_bgpaintdefault = null; 
	/**
	 * Background paints per state: the plain trio applies to any position, while the first, last
	 * and only variants override it by position (see findBgpaintdefault). All are null until set.
	 */
	String m_bgpaintselected = null; 
	String m_bgpaintrollover = null; 
	
	String m_bgpaintdefaultfirst = null; 
	String m_bgpaintselectedfirst = null; 
	String m_bgpaintrolloverfirst = null; 

	String m_bgpaintdefaultlast = null; 
	String m_bgpaintselectedlast = null; 
	String m_bgpaintrolloverlast = null; 

	String m_bgpaintdefaultonly = null; 
	String m_bgpaintselectedonly = null; 
	String m_bgpaintrolloveronly = null;

	/**
	 * Text colors are used as the value of an -fx-text-fill style; a null rollover color means
	 * hovering leaves the text color unchanged.
	 */
	String m_colordefault;
	String m_colorselected;
	String m_colorrollover = null;
	
	/**
	 * When true the shift pane may be narrower than its content, and this control's minimum width
	 * shrinks to 20.
	 */
	boolean m_cutWidth = false; 

	/**
	 * Fixed tab height; a negative value means no override. See setButtonHeight for how 0 is
	 * treated.
	 */
	int m_buttonHeight = -1; 
	
	/**
	 * When true, selecting the already selected tab by user action notifies the listener again.
	 */
	boolean m_reselectable = false;
	
	//------------------------------------------------------------------
	// list of all buttons
	//------------------------------------------------------------------
	List<TabButton> m_buttons = new ArrayList<TabButton> ();

	//------------------------------------------------------------------
	// sizing reference button
	//------------------------------------------------------------------
	TabButton m_sizingReferenceButton; 
	
	//------------------------------------------------------------------
	// TabButton is the extension of the basic button to control the behavior / layout
	// within the line
	//------------------------------------------------------------------
	public class TabButton extends CC_Button {
		/**
		 * Row that holds this button in vertical mode; removeButton and moveButton need it to
		 * remove or move the whole row.
		 */
		private CC_FlexTableRow i_verticalRow; 
		
		/**
		 * Reports a close when the button's action fires while the pointer is flagged as over the
		 * close icon, the button shows a close icon, the line is enabled and a listener is set.
		 * The index is looked up at event time, so it follows moves and removals.
		 */
		class MyActionListener implements EventHandler<ActionEvent> {
			@Override
			public void handle(ActionEvent event){
				if(m_listener != null){
					if(i_withCloseIcon){
						if (!CC_TabbedLine.this.isDisabled()) {
							if (i_isMouseOverCloseIcon) {
								int index = m_buttons.indexOf(TabButton.this);
								m_listener.reactOnCloseAction(index, TabButton.this);
							}
						}
					}
				}
			}
		}
		/**
		 * Set through setWithCloseIcon; decides whether the close icon node exists and whether the
		 * action above may report a close.
		 */
		private boolean i_withCloseIcon = false;
		private boolean i_isMouseOverCloseIcon = false;
		private String i_bgpaintaddon = null;
		/**
		 * Style sequence that replaces the line-wide m_fxStyleSeqTabs for this button only; null
		 * means no override.
		 */
		private String i_fxstyleseqoverride = null; 
		
		/**
		 * Copied from the line's images when the button is built; the hover handler switches
		 * between these copies.
		 */
		Image i_closeicon;
		Image i_closeiconactive;
		Image i_closeiconinactive;
		
		/**
		 * Node showing the close icon; null whenever the button has no close icon.
		 */
		CCImageViewWrapper i_closeIcon;
		
		boolean i_widthIsHintOnly;
		boolean i_heightIsHintOnly;
		 
		/**
		 * m_imageLoader and the line's close images must already be set, so the enclosing
		 * constructor creates its first TabButton only after assigning them. The no-argument
		 * MyActionListener here is the nested close-reporting class, not the outer selection
		 * listener.
		 */
		public TabButton(){
			super(m_imageLoader);
			i_closeicon = m_closeicon;
			i_closeiconactive = m_closeiconactive;
			i_closeiconinactive = m_closeiconinactive;
			
			this.addEventHandler(ActionEvent.ACTION, new MyActionListener());
			setPreferredSizeHeight(-1000);
		}
		public void setVerticalRow(CC_FlexTableRow verticalRow) {
			i_verticalRow = verticalRow;
		}
		public CC_FlexTableRow getVerticalRow() {
			return i_verticalRow;
		}
		public boolean getWithCloseIcon() {
			return i_withCloseIcon;
		}
		/**
		 * Any existing icon node is removed first, so calling this repeatedly never stacks icons,
		 * and passing false leaves the button without one.
		 */
		public void setWithCloseIcon(boolean withCloseIcon) {
			i_withCloseIcon = withCloseIcon;
			if(i_closeIcon != null){
				getChildren().remove(i_closeIcon);
				i_closeIcon = null;
			}
			if(i_withCloseIcon){
				i_closeIcon = new CCImageViewWrapper(m_closeicon);
				i_closeIcon.setCursor(Cursor.HAND);
				getChildren().add(i_closeIcon);

				
				i_closeIcon.addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>(){
					
					@Override
					public void handle(MouseEvent event) {
						// The active image is shown on hover only while the line is enabled; a
						// disabled line keeps the plain image.
						if(event.getEventType() == MouseEvent.MOUSE_ENTERED){			
							if (CC_TabbedLine.this.getCCEnabled()) {
								i_closeIcon.setImage(i_closeiconactive);
							} else {
								i_closeIcon.setImage(i_closeicon);
							}
						} else if(event.getEventType() == MouseEvent.MOUSE_EXITED){			
							i_closeIcon.setImage(i_closeicon);
						} else if(event.getEventType() == MouseEvent.MOUSE_CLICKED){			
							// A single click reports a close; double clicks are ignored, and the
							// index passed is the button's current position in m_buttons.
							if(event.getClickCount() == 1){
								if (CC_TabbedLine.this.getCCEnabled() && m_listener != null) {
									int index = m_buttons.indexOf(TabButton.this);
									m_listener.reactOnCloseAction(index, TabButton.this);
								}
							}
						}
					}
					
				});
			}
		}
	    /**
	     * The paint is registered under the key "addon", so removing that key first keeps at most
	     * one addon; null just removes it.
	     */
	    public void setBgpaintaddon(String value){
	    	i_bgpaintaddon = value;
	    	getBgpaint().removePostBgpaintCommand("addon");
	    	if(value != null){
		    	getBgpaint().addPostBgpaintCommand("addon", value);
	    	}
	    }
	    /**
	     * Reapplies selection styling with byUser false, which restyles every button without
	     * notifying the listener.
	     */
	    public void setFxstyleseqoverride(String value){
	    	i_fxstyleseqoverride = value;
	    	selectButton(m_selectedButton, false);
	    }
	    public String getFxstyleseqoverride(){
	    	return i_fxstyleseqoverride;
	    }	    
	    public boolean checkIfHeightIsHintOnly (){
	    	return i_heightIsHintOnly;
	    }
	    public boolean checkIfWidthIsHintOnly (){
	    	return i_widthIsHintOnly;
	    }
	    public void setHeightIsHintOnly(boolean value){
	    	i_heightIsHintOnly = value;
	    }
	    public void setWidthIsHintOnly(boolean value){
	    	i_widthIsHintOnly = value;
	    }
	    

		/**
		 * Right-aligns and vertically centers the close icon using the size of the plain icon
		 * image. Example: width 100, height 30, a 16x16 icon gives x = 100 - 16 - 6 = 78 and y =
		 * 15 - 8 = 7.
		 */
		@Override
		protected void layoutCCChildren(int width, int height) {
			super.layoutCCChildren(width, height);
			if(i_closeIcon != null){
				double iconWidth = i_closeicon.getWidth();
				double iconHeight = i_closeicon.getHeight();
				i_closeIcon.resizeRelocate(
						width - iconWidth - s_closeiconpadding, 
						height/2-iconHeight/2, 
						iconWidth, 
						iconHeight);
			}
		}

		public String getContentAsPlainText() {
			return getNode().getText();
		}

		/**
		 * Horizontal buttons with a close icon reserve three paddings extra width. Example: a
		 * minimum width of 60 becomes 60 + 18 = 78. Vertical buttons keep the superclass size.
		 */
		@Override
		protected CCDimension calculateMinimumSize() {
			CCDimension result = super.calculateMinimumSize();
			if(!m_vertical)
			{
				if(i_closeIcon != null){
					result = new CCDimension (result.width + (3*s_closeiconpadding), result.height);
				}
			}
			return result;
		}
		
		/**
		 * In vertical mode the preferred width is replaced by -100 and only the height from the
		 * superclass is kept.
		 */
		@Override
		protected CCDimension calculatePreferredSize() {
			CCDimension result = super.calculatePreferredSize();
			if(m_vertical){
				result.width = -100;
			}
			return result;
		}
	
	}
	
	
	//------------------------------------------------------------------
	// setting up the control (in the correct order!!!)
	//------------------------------------------------------------------
	public CC_TabbedLine(IImageLoader imageLoader, ITabbedLineListener listener, String comment, boolean vertical){
		// The steps must run in this order: the superclass constructor supplies the image loader,
		// the close icons must exist before any TabButton copies them, and m_vertical,
		// m_imageLoader and m_listener must be set before the layout and the sizing button are
		// built.
		super(imageLoader);
		initializeCloseIcons();
		m_colordefault = getStyleExtensionManager().getStyleValue("tabbedLineForegroundDefault","#000000");
		m_colorselected = getStyleExtensionManager().getStyleValue("tabbedLineForegroundSelected","#FFFFFF");
		m_font = getStyleExtensionManager().getStyleValue("tabbedLineFontDefault",null);
		m_fontselected = getStyleExtensionManager().getStyleValue("tabbedLineFontSelected",null);
		m_vertical = vertical;
		m_imageLoader = imageLoader;
		m_listener = listener;
		
		//------------------------------------------------------------------
		// horizontal shift pane
		//------------------------------------------------------------------
		{
			//---------------------------------------------------------
			// horizontal button list container
			//---------------------------------------------------------
			m_horizontalButtonListContainer = new ButtonFlexTableContainer(imageLoader);
			// Created in both modes because setTabOverlap uses it; it is only placed into the
			// control in horizontal mode.
			m_horizontalButtonListContainer.setPreferredSizeHeight(-100);
			ComponentOrientator.orientate(m_horizontalButtonListContainer);

			//---------------------------------------------------------
			// horizontal distances
			//---------------------------------------------------------
			m_horizontalLeftDistance.setPreferredSizeWidth(20);
			m_horizontalLeftDistance.setPreferredSizeHeight(-100); 
			
			m_horizontalEndDistance.setPreferredSizeWidth(5);
			m_horizontalEndDistance.setPreferredSizeHeight(-100); 

			//---------------------------------------------------------
			// button to scroll left
			//---------------------------------------------------------
			m_leftIcon.setContentAreaFilled(false);
			m_leftIcon.getStyleMgmt().setStyleBorderNoBorder();
			m_leftIcon.setPreferredSizeWidth(12);
			m_leftIcon.setPreferredSizeHeight(-1000);
			// Without an image loader the three navigation buttons get no graphic; they are still
			// created and placed.
			if (imageLoader != null) {
				String s = getStyleExtensionManager().getStyleValue("tabbedLineLeftIcon","/eclntjsfserver/images/tabbedline_lefticon.png");
				m_leftIcon.setGraphic(new ImageView(imageLoader.loadImageIcon(s)));
			}
			// Starts disabled; layoutCCChildren enables it once the shift pane reports it can
			// shift that way.
			m_leftIcon.setCCEnabled(false);
			m_leftIcon.setCCFocusable(false);

			//---------------------------------------------------------
			// button opening the menu
			//---------------------------------------------------------
			m_menuIcon.setContentAreaFilled(false);
			m_menuIcon.getStyleMgmt().setStyleBorderNoBorder();
			if (imageLoader != null) {
				String s = getStyleExtensionManager().getStyleValue("tabbedLineMenuIcon","/eclntjsfserver/images/tabbedline_icon.png");
				m_menuIcon.setGraphic(new ImageView(imageLoader.loadImageIcon(s)));
			}
			m_menuIcon.setPreferredSizeWidth(20);
			m_menuIcon.setPreferredSizeHeight(-1000);
			m_menuIcon.setCCFocusable(false);
			
			//---------------------------------------------------------
			// button to scroll right
			//---------------------------------------------------------
			m_rightIcon.setContentAreaFilled(false);
			m_rightIcon.getStyleMgmt().setStyleBorderNoBorder();
			m_rightIcon.setPreferredSizeWidth(12);
			m_rightIcon.setPreferredSizeHeight(-1000);
			m_rightIcon.setCCFocusable(false);
			if (imageLoader != null) {
				String s = getStyleExtensionManager().getStyleValue("tabbedLineRightIcon","/eclntjsfserver/images/tabbedline_righticon.png");
				m_rightIcon.setGraphic(new ImageView(imageLoader.loadImageIcon(s)));
			}
			m_rightIcon.setCCEnabled(false);
			
			//---------------------------------------------------------
			// horizontal mode: buttons are placed in a shift pane
			//---------------------------------------------------------
			if(!m_vertical){
				//---------------------------------------------------------
				// shift pane
				//---------------------------------------------------------
				m_horizontalShiftPane = new CC_ShiftPane(m_horizontalButtonListContainer, imageLoader);
				
				m_horizontalShiftPane.setPreferredSizeHeight(-100);
				
				//---------------------------------------------------------
				// horizontal outer row
				//---------------------------------------------------------
				m_horizontalOuterRow = createRow("TabbedLine-outerRow");
				
				//---------------------------------------------------------
				// do not cut horizontally
				//---------------------------------------------------------
				m_horizontalShiftPane.setCutWidth(false);
				
				m_horizontalEndDistance.setPreferredSizeWidth(5);
				
				// Order of addition is display order: indent, shifting buttons, left and right
				// scroll, menu, end spacer.
				addComponentToRow(m_horizontalOuterRow, m_horizontalLeftDistance);
				addComponentToRow(m_horizontalOuterRow, m_horizontalShiftPane);
				addComponentToRow(m_horizontalOuterRow, m_leftIcon);
				addComponentToRow(m_horizontalOuterRow, m_rightIcon);
				addComponentToRow(m_horizontalOuterRow, m_menuIcon);
				addComponentToRow(m_horizontalOuterRow, m_horizontalEndDistance);
				
				//---------------------------------------------------------
				// then the layout row for the button list container
				//---------------------------------------------------------
				m_horizontalLayoutRow = m_horizontalButtonListContainer.createRow("TabbedLinke-LayoutRow");
			}
		}
		
		
		//------------------------------------------------------------------
		// sizing reference
		//------------------------------------------------------------------
		{
			// Added as a JavaFX child so it can be styled and measured; layoutCCChildren parks it
			// off screen at zero size.
			TabButton but = new TabButton();
			ComponentOrientator.orientate(but);
			but.getStyleMgmt().setStyleFontCCSTYLE(m_font);
			but.setText("ABC");
			but.setFocusTraversable(false);
			getChildren().add(but);
			m_sizingReferenceButton = but;
		}
		
		// Sets the scroll buttons visible with a width of 12 each; layout hides them again if
		// nothing can be shifted.
		setNavigationButtonVisible(true);
	}
	public String getFxStyleSeqTabs() {
		return m_fxStyleSeqTabs;
	}
	/**
	 * Restyles all tabs with the new sequence through selectButton without a listener call, and
	 * gives the sizing button the same base sequence so the measured height matches the tabs.
	 */
	public void setFxStyleSeqTabs(String fxStyleSeqTabs) {
		m_fxStyleSeqTabs = fxStyleSeqTabs;
		selectButton(m_selectedButton, false);
		m_sizingReferenceButton.applyStyleSequence(fxStyleSeqTabs);
	}
	public ITabbedLineListener getListener(){
		return m_listener;
	}
	public void setListener(ITabbedLineListener listener){
		m_listener = listener;
	}
	public void setReselectable(boolean value){
		m_reselectable = value;
	}
	public boolean getReselectable(){
		return m_reselectable;
	}

	//------------------------------------------------------------------
	// layout calculation
	//------------------------------------------------------------------
	
	//------------------------------------------------------------------
	// the layout is triggered when the size of the component is changed
	//------------------------------------------------------------------
	@Override
	protected void layoutCCChildren(int width, int height) {
		// Buttons are placed by the superclass first; the shift state checked below depends on
		// that layout.
		super.layoutCCChildren(width, height);
		if(!m_vertical)
		{
			//---------------------------------------------------------
			// ensure that the sizing reference requests no space
			//---------------------------------------------------------
			m_sizingReferenceButton.resizeRelocate(-5, -5, 0, 0);
			
			//---------------------------------------------------------
			// scroll icons are only shown if shifting is possible
			//---------------------------------------------------------
			if(m_horizontalShiftPane.isShiftPossible()){
				m_rightIcon.setCCEnabled(m_horizontalShiftPane.isShiftableToRight());
				m_leftIcon.setCCEnabled(m_horizontalShiftPane.isShiftableToLeft());
				m_leftIcon.setVisible(true);
				m_rightIcon.setVisible(true);
			} else {								
				m_leftIcon.setCCEnabled(false);
				m_rightIcon.setCCEnabled(false);
				m_leftIcon.setVisible(false);
				m_rightIcon.setVisible(false);
			}
		}		
	}
	
	
	
	/**
	 * Changes the width of both the menu button and the end spacer: 20 and 5 when shown, 0 and 0
	 * when hidden, so no gap is left.
	 */
	public void setMenuIconVisible(boolean value){
		m_menuIcon.setVisible(value);
		if(value){
			m_menuIcon.setPreferredSizeWidth(20);
			m_menuIcon.setPreferredSizeHeight(-100);
			
			m_horizontalEndDistance.setPreferredSizeWidth(5);
			m_horizontalEndDistance.setPreferredSizeHeight(-100);
		}else{
			m_menuIcon.setPreferredSizeWidth(0);
			m_menuIcon.setPreferredSizeHeight(-100);
			m_horizontalEndDistance.setPreferredSizeWidth(0);
			m_horizontalEndDistance.setPreferredSizeHeight(-100);		
		}
		
	}
	/**
	 * Only sets visibility and width; in horizontal mode the next layout pass shows or hides the
	 * buttons again depending on whether shifting is possible.
	 */
	public void setNavigationButtonVisible(boolean value){
		m_leftIcon.setVisible(value);
		m_rightIcon.setVisible(value);
		if(value){
			m_leftIcon.setPreferredSizeWidth(12);		
			m_rightIcon.setPreferredSizeWidth(12);		

		}else{
			m_leftIcon.setPreferredSizeWidth(0);		
			m_rightIcon.setPreferredSizeWidth(0);		

		}
	}
	
	/**
	 * The selected button is skipped because it uses m_fontselected. Only TabButtons among this
	 * control's CC children are changed, plus the sizing button, which controls the line height.
	 */
	public void setFont(String font){
		m_font = font;
		m_sizingReferenceButton.getStyleMgmt().setStyleFontCCSTYLE(m_font);
		for(CC_Control ccc: this.getCCChildren()){
			if(ccc instanceof TabButton){
				if(getSelectedButton() != ccc){
					((TabButton)ccc).getStyleMgmt().setStyleFontCCSTYLE(m_font);
				}
			}
		}
	}
	/**
	 * Takes effect at once for the current selection; other buttons get it when they are next
	 * selected.
	 */
	public void setFontselected(String font){
		m_fontselected = font;
		if(getSelectedButton() != null){
			getSelectedButton().getStyleMgmt().setStyleFontCCSTYLE(m_fontselected);
		}
	}
	public String getFontselected(){
		return m_fontselected;
	}
	/**
	 * Applied as padding on the trailing side of the button container: right padding in
	 * left-to-right orientation, left padding otherwise.
	 */
	public void setTabOverlap(int value){
		m_tabOverlap = value;
		if(ComponentOrientator.isLeftToRight()){			
			m_horizontalButtonListContainer.setPaddingRight(m_tabOverlap);		
		} else {
			m_horizontalButtonListContainer.setPaddingLeft(m_tabOverlap);					
		}
	}
	public int getTabOverlap(){
		return m_tabOverlap;
	}
	/**
	 * In vertical mode only the flag is stored. Horizontally the shift pane gets a preferred width
	 * of -100 or Integer.MIN_VALUE, and the size change notification makes the parent lay the line
	 * out again.
	 */
	public void setCutWidth(boolean value){
		m_cutWidth = value;
		if(!m_vertical){
			m_horizontalShiftPane.setCutWidth(value);
			if(value){
				m_horizontalShiftPane.setPreferredSizeWidth(-100);			
			}
			else{
				m_horizontalShiftPane.setPreferredSizeWidth(Integer.MIN_VALUE);			
			}
			notifyChangeOfControlSize();
		}
	}
	public boolean getCutWidth(){
		return m_cutWidth;
	}
	/**
	 * These paint and color setters only store values; buttons show them the next time
	 * selectButton or a hover event restyles them.
	 */
	public void setBgpaintdefault(String value){
		m_bgpaintdefault = value;
	}
	public String getBgpaintdefault(){
		return m_bgpaintdefault;
	}
	public void setBgpaintselected(String value){
		m_bgpaintselected = value;
	}
	public String getBgpaintselected(){
		return m_bgpaintselected;
	}
	public void setBgpaintrollover(String value){
		m_bgpaintrollover = value;
	}
	public String getBgpaintrollover(){
		return m_bgpaintrollover;
	}
	public void setBgpaintdefaultfirst(String value){
		m_bgpaintdefaultfirst = value;
	}
	public String getBgpaintdefaultfirst(){
    	return m_bgpaintdefaultfirst;
    }
	public void setBgpaintselectedfirst(String value){
		m_bgpaintselectedfirst = value;
	}
	public String getBgpaintselectedfirst(){
    	return m_bgpaintselectedfirst;
    }
	public void setBgpaintrolloverfirst(String value){
		m_bgpaintrolloverfirst = value;
	}
	public String getBgpaintrolloverfirst(){
    	return m_bgpaintrolloverfirst;
    }
	public void setBgpaintdefaultlast(String value){
		m_bgpaintdefaultlast = value;
	}
	public String getBgpaintdefaultlast(){
    	return m_bgpaintdefaultlast;
    }
	public void setBgpaintselectedlast(String value){
		m_bgpaintselectedlast = value;
	}
	public String getBgpaintselectedlast(){
    	return m_bgpaintselectedlast;
    }
	public void setBgpaintrolloverlast(String value){
		m_bgpaintrolloverlast = value;
	}
	public String getBgpaintrolloverlast(){
    	return m_bgpaintrolloverlast;
    }
	public void setBgpaintdefaultonly(String value){
		m_bgpaintdefaultonly = value;
	}
	public String getBgpaintdefaultonly(){
    	return m_bgpaintdefaultonly;
    }
	public void setBgpaintselectedonly(String value){
		m_bgpaintselectedonly = value;
	}
	public String getBgpaintselectedonly(){
    	return m_bgpaintselectedonly;
    }
	public void setBgpaintrolloveronly(String value){
		m_bgpaintrolloveronly = value;
	}
	public String getBgpaintrolloveronly(){
    	return m_bgpaintrolloveronly;
    }
	public void setForegrounddefault(String value){
		m_colordefault = value;
	}

	public void setForegroundselected(String value){
		m_colorselected = value;
	}
	public void setForegroundrollover(String value){
		m_colorrollover = value;
	}

	@Override
	protected CCDimension calculateMinimumSize() {
		// Horizontal minimum height is the sizing button's height raised to m_buttonHeight when
		// that is larger. Example: reference 24 and button height 30 give 30; button height 20
		// gives 24. A button height of 0 or less is ignored here.
		CCDimension result = super.calculateMinimumSize();
		if(!m_vertical){
			if(m_cutWidth){
				result.width = 20;
			}
			result.height = m_sizingReferenceButton.calculateMinimumSize().height;
			if(m_buttonHeight > 0){
				if(m_buttonHeight > result.height){
					result.height = m_buttonHeight;
				}
			}
		}
		return result;
		
	}

	/**
	 * Sets the left spacer's width in pixels directly; setLeftDistance does the same from a size
	 * string.
	 */
	public void setIndent(int value){
		m_horizontalLeftDistance.setPreferredSizeWidth(value);		
	}
	/**
	 * Affects buttons that already exist; createButton applies the same value to later ones. Any
	 * value of 0 or more, including 0, is set as the preferred height, while a negative value sets
	 * Integer.MIN_VALUE.
	 */
	public void setButtonHeight(int value){
		m_buttonHeight = value;
		for(TabButton but: m_buttons){
			if(m_buttonHeight >= 0){
				but.setPreferredSizeHeight(m_buttonHeight);
			} else {
				but.setPreferredSizeHeight(Integer.MIN_VALUE);
			}
		}
	}
	// --------------------------------------------------------------------
	// the public methods for instantiating the atomic sub-controls
	// --------------------------------------------------------------------
	public TabButton createButton() {
		// Order matters: the fixed height is applied after the placement that sets -100, so it
		// wins, and the button joins m_buttons last, so its index is the previous size. Two action
		// handlers run: the nested one for closing and the outer MyActionListener for selection.
		TabButton but = new TabButton();
		ComponentOrientator.orientate(but);
		but.addEventHandler(ActionEvent.ACTION, new MyActionListener(but));
		but.addEventHandler(MouseEvent.ANY, new MyMouseListener(but));
		but.getStyleMgmt().setStyleFontCCSTYLE(m_font);
		if(!m_vertical){			
			but.setPreferredSizeHeight(-100);
			m_horizontalButtonListContainer.addComponentToRow(m_horizontalLayoutRow, but);
		}else{
			// Each vertical button gets its own row, remembered on the button for later removal
			// and reordering.
			CC_FlexTableRow r = this.createRow("JoJOJO");
			addComponentToRow(r, but);

			but.setVerticalRow(r);
		}		
		if(m_buttonHeight >= 0){
			but.setPreferredSizeHeight(m_buttonHeight);
		}
		m_buttons.add(but);
		return but;
		
	}
	
	public void clearAllTabButtons(){
		// Works on an array copy because removeButton removes from m_buttons; iterating the list
		// directly while it changes would throw ConcurrentModificationException.
		TabButton[] tbs = new TabButton[m_buttons.size()];
		m_buttons.toArray(tbs);
		for (TabButton tb : tbs) {
			removeButton(tb);
		}
	}
	/**
	 * Remaining buttons are not restyled here, so positional paints keep their old first/last
	 * assignment until the next selectButton.
	 */
	public void removeButton(TabButton but){
		if(!m_vertical){
			m_horizontalButtonListContainer.removeComponentFromRow(m_horizontalLayoutRow, but);
		}else{
			TabButton tbut = but;
			removeComponentFromRow(tbut.getVerticalRow(), but);
			removeRow(tbut.getVerticalRow());
		}
		if (m_selectedButton == but) { 
			m_selectedButton = null; 
		}
		m_buttons.remove(but);		
	}
	/**
	 * In both modes the layout is moved first, then the list is updated. newIndex is applied to
	 * the list after the button has been taken out, so list and layout should end up in the same
	 * order.
	 */
	public void moveButton(CC_Button but, int newIndex){
		if(!m_vertical){			
			m_horizontalLayoutRow.moveCCControl(newIndex, but);
		}else{
			TabButton tbut = (TabButton) but;
			moveRow(tbut.getVerticalRow(), newIndex);
		}
		m_buttons.remove(but);
		m_buttons.add(newIndex, (TabButton)but);		
	}	
	
	
	// index 0 is position of first button in tab collection
	public void selectButton(final int index, boolean byUser){
		// A user-triggered selection is ignored while the line is disabled; program calls go
		// through.
		if(byUser){
			if (isDisabled()) {
				return;
			}
		}
		// Any failure, such as an index out of range, is logged instead of thrown. Example: index
		// 5 with 3 buttons logs an error and leaves the selection unchanged.
		try {
			TabButton b = m_buttons.get(index);
			selectButton(b, byUser);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR,	"Error when selecting tab button: " + index, t);
		}
	}
	
	/**
	 * Restyles every tab, stores the new selection and notifies the listener only for a user
	 * selection that passes the checks below. A null or unknown button leaves every tab in default
	 * styling and clears the selection.
	 */
	public void selectButton(final TabButton but, boolean byUser){
		CLog.L.log(CLog.LL_INF,"CC_TabbedLine - selectButton called, byUser: " + byUser);
		if(but != null){
			CLog.L.log(CLog.LL_INF,"CC_TabbedLine - button text: " + but.getText());
		}else{
			CLog.L.log(CLog.LL_INF,"CC_TabbedLine - button is null");
		}
		if(byUser){
			if (isDisabled()) {
				return;
			}
		}
		boolean callEvent = true;
		if(!m_vertical){
			
			// The runnable reads m_selectedButton when it runs, after the assignment further down,
			// so the shift pane scrolls to the new selection rather than the old one.
			CCFxUtil.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					m_horizontalShiftPane.setComponentToShow(m_selectedButton);
				}
			});
		}
		// With no previous selection only a user selection notifies the listener.
		if(m_selectedButton == null && !byUser){
			callEvent = false;
		}
		// Selecting the same tab again notifies only when m_reselectable is true.
		if (m_selectedButton == but && !m_reselectable) {
			callEvent = false;
		}
		TabButton selBut = but;
		int i = 0;
		// i is the position in m_buttons and chooses the positional paint and style suffix. The
		// selected button gets the selected sequence, paint, color and font, all others the
		// default set.
		for (TabButton ibut: m_buttons) {
			if (but == ibut) {
				String styleseq = findStyleSequence(i, true);
				ibut.applyStyleSequence(styleseq);
				ibut.getBgpaint().updateBgpaint(findBgpaintselected(i));
				ibut.getStyleMgmt().setStyleForeground("-fx-text-fill:"+m_colorselected);
				ibut.getStyleMgmt().setStyleFontCCSTYLE(m_fontselected);
				CLog.L.log(CLog.LL_INF,"CC_TabbedLine - Button style sequence: " + styleseq);
			} else {
				String styleseq = findStyleSequence(i, false);
				ibut.applyStyleSequence(styleseq);
				ibut.getBgpaint().updateBgpaint(findBgpaintdefault(i));
				ibut.getStyleMgmt().setStyleForeground("-fx-text-fill:"+m_colordefault);
				ibut.getStyleMgmt().setStyleFontCCSTYLE(m_font);
				CLog.L.log(CLog.LL_INF,"CC_TabbedLine - Button style sequence: " + styleseq);
			}
			i++;
		}
		m_selectedButton = but;				
		if(m_listener != null){
			if(callEvent && byUser){
				// The index is taken from m_buttons after restyling, so it reflects the current
				// order.
				int index = m_buttons.indexOf(m_selectedButton);
				m_listener.reactOnAction(index, but);
			}	
		}
	}
	
	
	public CC_Button getSelectedButton(){
		return m_selectedButton;
	}
	
	/**
	 * The size string is turned into pixels by ValueManager.decodeSize, then used as the left
	 * spacer width.
	 */
	public void setLeftDistance(String size){
		int width = ValueManager.decodeSize(size);
		m_horizontalLeftDistance.setPreferredSizeWidth(width);		
		m_horizontalLeftDistance.setPreferredSizeHeight(-100);
	}
	
	int m_rowAlignmentY = ROWALIGNMENTY_CENTER; 	
	public int getRowAlignmentY(){
		return m_rowAlignmentY;
	}
	public void setRowAlignmentY(int value){
		m_rowAlignmentY = value;
	}
	
	public void sizeWrappedFlexContainers(){
		// empty implementation as no child containers here
	}
	
	/**
	 * Returns true only in cut-width mode, where the shift pane may hide tabs.
	 */
	public boolean checkIfFocusPositionIsManagedWithinComponent(){
		if(m_cutWidth){
			return true;
		}
		return false;
	}
	/**
	 * Returns the live list, not a copy; changing it directly would bypass the layout updates done
	 * by createButton, removeButton and moveButton.
	 */
	public List<TabButton> getTabButtons(){
		return m_buttons;
	}
	public int getIndexOfTabButton(TabButton button)
	{
		return m_buttons.indexOf(button);
	}
	/**
	 * These overloads find the button's index first; a button not in m_buttons has index -1, which
	 * matches no positional case and gets the general paint.
	 */
	private String findBgpaintdefault(TabButton button)
	{
		return findBgpaintdefault(getIndexOfTabButton(button));
	}
	
	private String findBgpaintselected(TabButton button)
	{
		return findBgpaintselected(getIndexOfTabButton(button));
	}
	private String findBgpaintrollover(TabButton button)
	{
		return findBgpaintrollover(getIndexOfTabButton(button));
	}
	/**
	 * Used when hover ends, so a non-selected button goes back to the default color.
	 */
	private String findForeground(TabButton button)
	{
		if(button == m_selectedButton) {
			return m_colorselected;
		}
		return m_colordefault;
	}
	/**
	 * Priority is only, then first, then last, then the general paint, and each special paint
	 * applies only when set. Example: with one button, only unset but first set gives first. With
	 * one button and only last set, index 0 equals size-1, so last applies.
	 */
	private String findBgpaintdefault(int index)
	{
		String result = m_bgpaintdefault;
		if(index == 0 && m_buttons.size() == 1 && m_bgpaintdefaultonly != null){
			result = m_bgpaintdefaultonly;
		}else if(index == 0 && m_bgpaintdefaultfirst != null){
			result = m_bgpaintdefaultfirst;
		}
		else if(index == m_buttons.size()-1 && m_bgpaintdefaultlast != null ){
			result = m_bgpaintdefaultlast;
		}
		return result;
	}
	
	/**
	 * Same priority as the default paint, applied to the selected state.
	 */
	private String findBgpaintselected(int index)
	{
		String result = m_bgpaintselected;
		if(index == 0  && m_buttons.size() == 1 && m_bgpaintselectedonly  != null){
			result = m_bgpaintselectedonly;
		}else if(index == 0 && m_bgpaintselectedfirst != null){
			result = m_bgpaintselectedfirst;
		}else if(index == m_buttons.size()-1 && m_bgpaintselectedlast != null ){
			result = m_bgpaintselectedlast;
		}
		return result;
	}
	/**
	 * Same priority as the default paint, used on hover over a non-selected button.
	 */
	private String findBgpaintrollover(int index)
	{
		String result = m_bgpaintrollover;
		if(index == 0 && m_buttons.size() == 1 && m_bgpaintrolloveronly != null){
			result = m_bgpaintrolloveronly;
		}else if(index == 0 && m_bgpaintrolloverfirst != null){
			result = m_bgpaintrolloverfirst;
		}
		else if(index == m_buttons.size()-1 && m_bgpaintrolloverlast != null ){
			result = m_bgpaintrolloverlast;
		}
		return result;
	}
	/**
	 * The per-button override wins over m_fxStyleSeqTabs. With simple style management (the
	 * default "true") only the "_selected" suffix is added. Otherwise a positional suffix "_only",
	 * "_first" or "_last" is added before it.
	 */
	private String findStyleSequence(int index, boolean selected)
	{
		String result = m_fxStyleSeqTabs;

		//----------------------------------------------------------
		// button specific style override
		//----------------------------------------------------------
		try{
			TabButton b = m_buttons.get(index);
			if(b.getFxstyleseqoverride() != null){
				result = b.getFxstyleseqoverride(); 
			}
		} catch (Throwable e) {
			//ok, because buttons might be dropped in the outside
		}
		
		
		String appendix = null;
		if (selected)
		{
			appendix = "_selected";
		}
		// The lookup key is built from the line-wide sequence even when a button override is used.
		// Example: with the mode set to anything other than "true", a selected first tab among 3
		// gets its sequence plus "_first", then "_selected".
		String simpleStyleMgmt = getStyleExtensionManager().getStyleValue("simpleStyleManagement:"+m_fxStyleSeqTabs, "true");
		if("true".equals(simpleStyleMgmt))
		{
			result = CCFxUtil.appendToStyleSequence(result, appendix);
			return result;
		}
		if(index == 0 && m_buttons.size() ==1 )
		{
			result = CCFxUtil.appendToStyleSequence(result, "_only");
		}
		else if (index == 0)
		{
			result = CCFxUtil.appendToStyleSequence(result, "_first");
		}
		else if(index == m_buttons.size()-1)
		{
			result = CCFxUtil.appendToStyleSequence(result, "_last");
		}
		result = CCFxUtil.appendToStyleSequence(result, appendix);
		return result;
	}
	
	ContextMenu m_lastContextMenu = null;
	/**
	 * Hides any menu still open so only one exists, then builds a new one from the layout row's
	 * children in display order.
	 */
	private void openMenuButton(){
		if(m_lastContextMenu != null){
			m_lastContextMenu.hide();
			m_lastContextMenu = null;
		}
		ContextMenu pm = new ContextMenu();
		// Each item selects its tab as a user selection; an item built with null gets no handler
		// and is only used as the placeholder for an empty line.
		class MyMenuItem extends MenuItem{
			TabButton i_tabButton;
			public MyMenuItem(TabButton tabButton)
			{
				i_tabButton = tabButton;
				if(i_tabButton != null ){
					this.setText(i_tabButton.getText());
					addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {

						@Override
						public void handle(ActionEvent event) {
							selectButton(i_tabButton, true);
						}
					});
				}
			}
		}
		// m_horizontalLayoutRow exists only in horizontal mode, which is also the only mode that
		// places the menu button.
		if(m_horizontalLayoutRow.getCCChildren().size()>0)
		{
			for(CC_Control ccc : m_horizontalLayoutRow.getCCChildren())
			{
				if(ccc instanceof TabButton == false) continue;
				TabButton but = (TabButton)ccc;
				MyMenuItem mmi = new MyMenuItem(but);
				pm.getItems().add(mmi);
				if(but == m_selectedButton)
				{
					// selected tab is colored
					mmi.setStyle("-fx-text-fill: #400000;");
				}
			}
		}else
		{
			// With no tabs, a single item shows the "tabbedlinezeroitem" literal and does nothing
			// when chosen.
			MyMenuItem mmi = new MyMenuItem(null);
			mmi.setText(ClientLiterals.getLit("tabbedlinezeroitem"));
			pm.getItems().add(mmi);
		}
		// Opens the menu just below the menu button by adding the button's height to its screen y
		// position.
		Point2D p2d = CCFxUtil.getScreenPosition(m_menuIcon);
		pm.show(m_menuIcon, p2d.getX(), p2d.getY()+m_menuIcon.getHeight());
		m_lastContextMenu = pm;
	}
	
	/**
	 * Selects its button as a user selection when the action fires.
	 */
	public class MenuItemActionListener implements EventHandler<ActionEvent> {
		TabButton i_button;
		public MenuItemActionListener(TabButton button){
			i_button = button;
		}
		@Override
		public void handle(ActionEvent event) {
			selectButton(i_button, true);
		}
	}
	
	/**
	 * Outer selection handler added by createButton; each button action counts as a user selection
	 * and so is blocked while the line is disabled.
	 */
	public class MyActionListener implements EventHandler<ActionEvent>{
		TabButton i_button;
		public MyActionListener(TabButton button){
			i_button = button;
		}
		@Override
		public void handle(ActionEvent event){
			selectButton(i_button, true);
		}
	}
	/**
	 * Adds right-click selection and rollover styling for each created button; the selected button
	 * keeps its selected look while hovered.
	 */
	public class MyMouseListener implements EventHandler<MouseEvent>{
		TabButton i_button;
		public MyMouseListener(TabButton button){
			i_button = button;
		}
		@Override
		public void handle(MouseEvent event){
			if(event.getEventType() == MouseEvent.MOUSE_PRESSED){
				// A right mouse press selects the tab as well, before any context handling
				// elsewhere.
				if(event.getButton() == MouseButton.SECONDARY){
					selectButton(i_button, true);
				}
			} else if(event.getEventType() == MouseEvent.MOUSE_ENTERED){			
				if( i_button != m_selectedButton){
					i_button.getBgpaint().updateBgpaint(findBgpaintrollover(i_button));
					if(m_colorrollover != null){
						i_button.getStyleMgmt().setStyleForeground("-fx-text-fill:"+m_colorrollover);
					}
				}
			} else if(event.getEventType() == MouseEvent.MOUSE_EXITED){			
				if( i_button != m_selectedButton){
					i_button.getBgpaint().updateBgpaint(findBgpaintdefault(i_button));
					// The color is reset only when a rollover color is set, since only then did
					// entering change it.
					if(m_colorrollover != null) {
						i_button.getStyleMgmt().setStyleForeground("-fx-text-fill:"+findForeground(i_button));
					}
				}
			}
		}
	}
	/**
	 * Both callbacks receive the button's current index in m_buttons, or -1 if it is no longer in
	 * the list.
	 */
	public interface ITabbedLineListener {
		public void reactOnAction(int index, TabButton button);
		public void reactOnCloseAction(int index, TabButton button);
	}
	

}
