/*
 * Shows a page element's children in a separate popup window, which is created lazily the first
 * time its component, container or data is needed. String property setters decode server values
 * into fields and raise change flags, and applyComponentData consumes those flags to apply title,
 * icon, size, position and the sticky-position observer. Placement runs through
 * positionAndSizePopup: a base position from left/top, the popup positioner or centring, an
 * optional reference component, clamping to the screen, and an optional shift that depends on
 * which side of the caller the popup lies. Close requests from the popup window, ESC or mouse exit
 * go to the server as actions; destroyElement then closes the window, hands focus back to the
 * opener and drops its references. notifyCallServer reports the popup geometry relative to its
 * owner, and that report lets a later identical sizing be skipped.
 */
package org.daltenia.fxclient.elements;

import java.util.Stack;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFocusTracker;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.CCPopupLightWeight;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.CCPopupPositioner;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.ICCPopup;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Subclasses only decide modality through isModal. That choice is passed to CCPopup and decides
 * whether an open-as-frame popup gets an owner window.
 */
abstract public class PageElementPopup extends PageElementContainer
{
    /**
     * Added to the packed content size of decorated popups, 16 to the width and 36 to the height,
     * whenever a width or height of zero or less has to be derived from the content.
     */
    static CCDimension DECORATEDPOPUPINSETS = new CCDimension(16, 36);

    /**
     * Bundles the popup window with the window and node it is taken to have been opened from.
     * positionAndSizePopup and propagateScrolling keep the popup near that caller, and destroy
     * detaches everything again.
     */
    public class MyPopupInfo
    {
        ICCPopup i_popup;

        /**
         * Used as the reference for left/top offsets, for centring and for the geometry reported
         * to the server. getProbableCaller also falls back to its scene root.
         */
        Window i_probableOwner; // the surrounding window in which the popup is opened
                                // (direct owner if not openasframe)

        Node i_probableCaller; // the component, where it is assumed that the call for
                               // the opening of the popup has been done the last

        CC_Control i_probableCallerCCC;

        /**
         * Popup screen X minus the caller's screen X, recorded at the end of positionAndSizePopup.
         * It is null when that could not be computed, and propagateScrolling does nothing while it
         * is null.
         */
        Integer i_probableCallerScreenShiftX;

        Integer i_probableCallerScreenShiftY;

        public MyPopupInfo(ICCPopup popup)
        {
            i_popup = popup;
        }

        public ICCPopup getPopup()
        {
            return i_popup;
        }

        public Window getProbableOwner()
        {
            return i_probableOwner;
        }

        public void setProbableOwner(Window probableOwner)
        {
            i_probableOwner = probableOwner;
        }

        /**
         * With no caller node set, the owner's scene root stands in for it. The owner must then
         * already be set, because its scene is read.
         */
        public Node getProbableCaller()
        {
            if (i_probableCaller != null)
                return i_probableCaller;
            return i_probableOwner.getScene().getRoot();
        }

        public CC_Control getProbableCallerCCC()
        {
            return i_probableCallerCCC;
        }

        /**
         * Also resolves the caller's CC control through CCFxUtil and caches it. Popup association,
         * click-outside exceptions, shifting and sticky positioning all work on that control
         * rather than on the raw node.
         */
        public void setProbableCaller(Node probableCaller)
        {
            i_probableCaller = probableCaller;
            i_probableCallerCCC = CCFxUtil.findeFirstCCControlParent(i_probableCaller);
        }

        public boolean checkIfCanBeClosedByClickOutside()
        {
            return PageElementPopup.this.checkIfCanBeClosedByClickOutside();
        }

        /**
         * Stopping the observer only clears its loop flag, so the thread leaves its loop after its
         * current 50 ms sleep. Associations on the caller control are cleared only when they still
         * point at this popup, which leaves a popup associated later in place.
         */
        public void destroy()
        {
            if (m_positionObserver != null)
            {
                m_positionObserver.i_continue = false;
                m_positionObserver = null;
            }
            if (i_probableCallerCCC != null)
            {
                if (i_probableCallerCCC.getAssociatedPopup() == i_popup)
                    i_probableCallerCCC.setAssociatedPopup(null);
                if (i_probableCallerCCC.getAssociatedPopupKeepFocus() == i_popup)
                    i_probableCallerCCC.setAssociatedPopupKeepFocus(null);
            }
            i_popup = null;
            i_probableOwner = null;
            i_probableCaller = null;
            i_probableCallerCCC = null;
        }
    }

    /**
     * Runnable queued by destroyElement to hand focus back to the component that opened the popup,
     * provided that component still lives in the window it was captured with.
     */
    class FocusSetter implements Runnable
    {
        Window i_window; // the component is only focused if it still belongs to this window

        Node i_component;

        public FocusSetter(Node component, Window window)
        {
            i_component = component;
            i_window = window;
        }

        public void run()
        {
            // The flag is read when the runnable executes, not when it is created, so a change
            // made after closing still takes effect.
            if (m_avoidfocussingofopener)
                return;
            try
            {
                if (i_component != null)
                {
                    Window componentWindow = CCFxUtil.findWindowOfComponent(i_component);
                    // A component that has since moved to another window, or has no window any
                    // more, is not focused.
                    if (componentWindow == i_window)
                    {
                        try
                        {
                            // If the current focus owner is already in the window of the
                            // component that should be focussed, do not set the focus
                            Scene s = i_component.getScene();
                            // If focus already sits somewhere in the component's window, the focus
                            // is left where it is. Any failure here, for example a component
                            // without a scene, just falls through to requesting focus.
                            Node focusOwner = s.getFocusOwner();
                            Window w1 = CCFxUtil.findWindowOfComponent(focusOwner);
                            Window w2 = CCFxUtil.findWindowOfComponent(i_component);
                            if (w1 == w2)
                                return;
                        } catch (Throwable t)
                        {
                            // may happen - then simply go on ...
                        }
                        CLog.L.log(CLog.LL_INF, "Requesting focus for component that started popup " + i_component.getClass());
                        CCFocusSetter.requestFocus(i_component, this);
                    }
                }
            } catch (Throwable t)
            {

            }
        }

    }

    /**
     * Wraps the content table and lets it reach past the pane's own bounds by the configured
     * shifts. The pane is sized smaller by positionAndSizePopup, and this pane places the content
     * at negative offsets and enlarges it again, depending on the side of the caller recorded in
     * i_relPosition.
     */
    public class PopupShiftPane extends CC_Pane implements CCFocusSetter.ICanReceiveFocus
    {
        /**
         * The -1 start values never match a real size, so the first layoutChildren call always
         * runs the full pass.
         */
        int i_lastLayoutWidth = -1;

        int i_lastLayoutHeight = -1;

        CC_FlexTable i_content;
        
        double i_shiftTop = 0;

        double i_shiftBottom = 0;

        double i_shiftLeft = 0;

        double i_shiftRight = 0;

        /**
         * 0x04 is the overlapping case, which findRelativePosition also returns. It cannot equal
         * any of the four REL_POPUP_POSITION constants, because they share a switch in
         * layoutCCChildren.
         */
        Integer i_relPosition = 0x04;

        public PopupShiftPane(IImageLoader imageLoader, CC_FlexTable content, String positionShift)
        {
            super(imageLoader);
            this.setTopLayout(true);
            i_content = content;
            addCCControl(i_content);
            setShift(positionShift); 
        }
        
        /**
         * Focus requests on the pane are redirected to the popup window itself.
         */
        public void requestFocus()
        {
            Window w = PageElementPopup.this.getWindow();
            w.requestFocus();
        }

        @Override
        protected CCDimension calculateMinimumSize()
        {
            return i_content.getMinimumSize();
        }

        @Override
        protected void layoutChildren()
        {
            super.layoutChildren();
            // Sizes are compared as truncated ints, so layout passes that change the size by less
            // than a pixel skip the size propagation and setBounds.
            if (i_lastLayoutWidth == (int) this.getWidth() && i_lastLayoutHeight == (int) this.getHeight())
                return;
            i_lastLayoutWidth = (int) this.getWidth();
            i_lastLayoutHeight = (int) this.getHeight();

            drillDownChangeOfControlSize();

            setBounds(0, 0, (int) this.getWidth(), (int) this.getHeight());
        }

        @Override
        protected void layoutCCChildren(int width, int height)
        {
            super.layoutCCChildren(width, height);
            switch (i_relPosition)
            {
                // The content's top edge stays at the pane's top and reaches below by the bottom
                // shift, and it starts left of the pane by the left shift. Example: pane 200x100,
                // left 10, bottom 8 gives content bounds (-10, 0, 210, 108), so the right edge
                // stays at 200.
                case REL_POPUP_POSITION_BOTTOM:
                    i_content.setBounds((int) -i_shiftLeft, 0, (int) (width + i_shiftLeft), (int) (height+i_shiftBottom));
                    break;
                // Shifted up and left, and grown by the same amounts, so the content's bottom and
                // right edges stay where the pane's edges are.
                case REL_POPUP_POSITION_TOP:
                    i_content.setBounds((int) -i_shiftLeft, (int) -i_shiftTop, (int) (width + i_shiftLeft), (int) (height + i_shiftTop));
                    break;
                // The content reaches past the top, the left and the bottom of the pane; the right
                // edge stays aligned.
                case REL_POPUP_POSITION_LEFT:
                    i_content.setBounds((int) -i_shiftLeft, (int) -i_shiftTop, (int) (width + i_shiftLeft), (int) (height + i_shiftTop+i_shiftBottom));
                    break;
                // The content starts at the pane's left edge and reaches past the right, the top
                // and the bottom.
                case REL_POPUP_POSITION_RIGHT:
                    i_content.setBounds(0, (int) -i_shiftTop, (int) (width + i_shiftRight), (int) (height + i_shiftTop+i_shiftBottom));
                    break;
                // Overlapping: shifted up and left with the width unchanged, so the content ends
                // left of the pane's right edge by the left shift.
                case 0x04:
                    i_content.setBounds((int) -i_shiftLeft, (int) -i_shiftTop, width, (int) (height + i_shiftTop+i_shiftBottom));
                    break;
                default:
                    i_content.setBounds(0, 0, width, height);
                    break;
            }
        }

        /**
         * Unlike the other shift getters, the top shift is returned multiplied by the current
         * CCScalePane scale.
         */
        public double getShiftTop()
        {
            return i_shiftTop * CCScalePane.getScale();
        }

        public void setShiftTop(int shiftTop)
        {
            i_shiftTop = shiftTop;
        }

        public double getShiftBottom()
        {
            return i_shiftBottom;
        }

        public void setShiftBottom(int shiftBottom)
        {
            i_shiftBottom = shiftBottom;
        }

        public double getShiftLeft()
        {
            return i_shiftLeft;
        }

        public void setShiftLeft(int shiftLeft)
        {
            i_shiftLeft = shiftLeft;
        }

        public double getShiftRight()
        {
            return i_shiftRight;
        }

        public void setShiftRight(int shiftRight)
        {
            i_shiftRight = shiftRight;
        }

        /**
         * Expects "top,right,bottom,left". For example "4,0,8,2" gives top 4, right 0, bottom 8
         * and left 2. Any exception, for instance from a list with fewer than four values, is
         * swallowed, so shifts set before the failure are kept and the rest stay as they were.
         */
        public void setShift(String shiftCSV)
        {
            try
            {
                int[] shifts = ValueManager.decodeStraighIntCSV(shiftCSV);
                setShiftTop(shifts[0]);
                setShiftRight(shifts[1]);
                setShiftBottom(shifts[2]);
                setShiftLeft(shifts[3]);
            } catch (Throwable t)
            {
                
            }
        }

    }

    /**
     * Root content table of the popup. ESC is registered as its activation hot key, and activation
     * or a mouse exit turns into a close request to the server.
     */
    class PopupFlexTable extends CC_FlexTable
    {
        public PopupFlexTable(IImageLoader imageLoader)
        {
            super(imageLoader);
            applyStyleSequence("cc_popuppane");
            init();
        }

        private void init()
        {
            setCCBackground("#00000000");
            // ESC fires triggerActivation, which closes non-frame popups.
            addActivationHotKey(new FXValueManager.CCHotKeyInfo(KeyCode.ESCAPE));
        }

        @Override
        protected void triggerActivation()
        {
            super.triggerActivation();
            // Popups opened as frames are not closed by activation, so ESC leaves them open.
            if (m_openasframe == false)
                processWindowClosing();
        }

        @Override
        protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
        {
            super.reactOnEvent(ccEvent, controlStack);

            // Only events whose control stack is empty are considered here; a mouse exit among
            // them requests closing when closeonmouseexit is set.
            if (controlStack.size() == 0)
            {
                switch (ccEvent.getId())
                {
                    case EVENT_mouseExited: // mouse exit
                        if (m_closeonmouseexit)
                            processWindowClosing();
                        break;
                }
            }

        }

        @Override
        public void setBounds(int left, int top, int width, int height)
        {
            super.setBounds(left, top, width, height);
        }

    }

    String m_popupid;

    String m_popupowner;

    String m_title;

    boolean m_changeTitle;

    String m_width;

    boolean m_changeWidth = false;

    String m_height;

    boolean m_changeHeight = false;

    /**
     * Only the sign matters here: values greater than 0 make positionAndSizePopup maximize the
     * popup.
     */
    int m_windowstate = 0; // values > 0 maximize the popup
    
    /**
     * Sentinel for left or top that requests centring over the owner window. setLeft and setTop
     * exclude it from scaling so it survives unchanged.
     */
    static int POS_CENTER = 999999;

    /**
     * Integer.MIN_VALUE means no left was given, and the popup positioner then computes the
     * position. The same sentinel is used for m_top.
     */
    int m_left = Integer.MIN_VALUE;

    boolean m_changeLeft = false;

    int m_top = Integer.MIN_VALUE;

    boolean m_changeTop = false;

    /**
     * Integer.MIN_VALUE or any value of 0 or less makes animateOpacity fade to 100 instead.
     */
    int m_opacity = Integer.MIN_VALUE; // a value is assumed to be between 1 and 100

    boolean m_changeOpacity;

    boolean m_withanimation = false;

    /**
     * Also accepts "centered:xyz", which centres the popup over the window of the referenced
     * component. The bare value "this" without a colon matches no prefix in
     * findLefttopReferencePoint, so it keeps the computed position.
     */
    String m_lefttopreference = null; // to be applied relative to the caller 
                                        // default  (null) -> screen-based
                                        // this        -> caller based
                                        // id:xyz      -> component-based
                                        // idleft:xyz  -> component-based to the left of comp
                                        // idright:xyz -> component-based to the right of comp
                                        // idbottom:xyz      -> component-based below the component
                                        // idtop:xyz       -> component-based above the component
    
    boolean m_undecorated; // affects the calculation of the required size and the added insets

    String m_image; // Icon for the popup

    /**
     * Starts true so the default icon from the constructor is applied on the first
     * applyComponentData call.
     */
    boolean m_changeImage = true;

    String m_background;

    boolean m_changeBackground;

    boolean m_openasframe = false;

    boolean m_ismaximized = false;

    boolean m_changeIsmaximized;

    boolean m_closeonclickoutside = false;
    
    boolean m_closeonmouseexit = false;

    boolean m_startfromrootwindow = true;

    boolean m_avoidfocussingofopener = false;
    
    boolean m_avoidfocussingofpopup = false;

    boolean m_avoidFocusSettingWhenClosing = false;

    /**
     * Set first in destroyElement so a makeDialogVisible call that is still pending does not show
     * a closed popup.
     */
    boolean m_isDestroyed = false;

    String m_positionShift = null;
    
    boolean m_stickyposition = false;
    
    boolean m_changeStickyposition = false;

    MyPopupInfo m_popupInfo;

    CCScalePane m_scalePane;
    
    CCGlassedPane m_glassedPane;

    PopupShiftPane m_shiftContent;

    PopupFlexTable m_content;

    /**
     * Window whose location and size the popup positioner uses as its base; it is the owner chosen
     * in createDialogIfNotExists.
     */
    Window m_sizingBaseWindow = null;

    /**
     * Becomes true only after the second, deferred positioning pass. From then on size changes no
     * longer move the popup.
     */
    boolean m_alreadySized = false;

    boolean m_isNewlyCreated = true;

    /**
     * Geometry last reported by notifyCallServer, relative to the owner window.
     * positionAndSizePopup skips sizing when the scaled request equals it.
     */
    RectangleData m_lastSentRectangle = new RectangleData(-1, -1, -1, -1);

    RectangleData m_lastRectangleBeforeMaximize;
    
    PositionObserver m_positionObserver = null;
    
    /**
     * Size saved while the caller is hidden and the popup is shrunk to 1x1; both fields are null
     * whenever nothing is saved.
     */
    Double m_bufferedWidth;
    
    Double m_bufferedHeight;

    public PageElementPopup()
    {
        m_image = LocalClientConfiguration.s_icon;
        m_changeImage = true;
    }

    /**
     * Needs the popup to have been created already, because m_popupInfo is dereferenced directly.
     */
    public Window getDialog()
    {
        return (Window) m_popupInfo.getPopup();
    }

    //============================================================================
    //============================================================================
    // 
    // Property set/get methods
    //
    //============================================================================
    //============================================================================
    /**
     * Represents the window state as integer value. Values greater than 0 maximize the popup.
     */
    public void setWindowstate(String value)
    {
        // Values that cannot be decoded fall back to 0, which means not maximized.
        m_windowstate = ValueManager.decodeInt(value, 0);
    }

    public String getWindowstate()
    {
        return "" + m_windowstate;
    }

    public void setPopupid(String value)
    {
        m_popupid = value;
    }

    public String getPopupid()
    {
        return m_popupid;
    }

    /**
     * Allows definition of another popup that is the owning window for this one.
     */
    public void setPopupowner(String value)
    {
        m_popupowner = value;
    }

    public String getPopupowner()
    {
        return m_popupowner;
    }

    public void setTitle(String value)
    {
        m_title = value;
        m_changeTitle = true;
    }
    
    public String getTitle()
    {
        return m_title;
    }
    
    public void setIsmaximized(String value)
    {
        m_ismaximized = ValueManager.decodeBoolean(value, false);
        m_changeIsmaximized = true;
    }

    public String getIsmaximized()
    {
        return "" + m_ismaximized;
    }

    public void setStartfromrootwindow(String value)
    {
        m_startfromrootwindow = ValueManager.decodeBoolean(value, true);
    }

    public String getStartfromrootwindow()
    {
        return "" + m_startfromrootwindow;
    }

    // to be applied relative to the caller 
    // default  (null) -> screen-based
    // this        -> caller based
    // id:xyz      -> component-based
    // idleft:xyz  -> component-based to the left of comp
    // idright:xyz -> component-based to the right of comp
    // idbottom:xyz      -> component-based below the component
    // idtop:xyz       -> component-based above the component
    public void setLefttopreference(String value)
    {
        m_lefttopreference = value;
    }

    public String getLefttopreference()
    {
        return m_lefttopreference;
    }

    /**
     * When set to true, the component that triggered the popup is NOT focussed again when the popup is closed.
     * 
     */
    public void setAvoidfocussingofopener(String value)
    {
        m_avoidfocussingofopener = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidfocussingofopener()
    {
        return "" + m_avoidfocussingofopener;
    }
    
    /**
     * When set to true, the popup is NOT focussed when it is shown.
     * 
     */
    public void setAvoidfocussingofpopup(String value)
    {
        m_avoidfocussingofpopup = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidfocussingofpopup()
    {
        return "" + m_avoidfocussingofpopup;
    }
    
    public void setOpacity(String value)
    {
        // Values that cannot be decoded become Integer.MIN_VALUE, which animateOpacity treats as a
        // full-opacity target.
        m_opacity = ValueManager.decodeInt(value, Integer.MIN_VALUE);
        m_changeOpacity = true;
    }
    
    public String getOpacity()
    {
        return "" + m_opacity;
    }
    
    public void setWithanimation(String value)
    {
        m_withanimation = ValueManager.decodeBoolean(value, false);
    }

    public String getWithanimation()
    {
        return "" + m_withanimation;
    }

    public void setStickyposition(String value)
    {
        m_stickyposition = ValueManager.decodeBoolean(value, false);
        m_changeStickyposition = true;
    }

    public String getStickyposition()
    {
        return "" + m_stickyposition;
    }

    public Window getWindow()
    {
        return m_popupInfo.getPopup().getWindow();
    }

    public void setWidth(String value)
    {
        m_width = value;
        m_changeWidth = true;
    }

    public String getWidth()
    {
        return m_width;
    }

    public String getHeight()
    {
        return m_height;
    }

    public void setHeight(String height)
    {
        m_height = height;
        m_changeHeight = true;
    }

    public String getLeft()
    {
        return "" + m_left;
    }

    public void setLeft(String left)
    {
        // Values that cannot be decoded become 0. Other values are scaled, negative values
        // included, while POS_CENTER stays unscaled so it is still recognised later.
        m_left = ValueManager.decodeInt(left, 0);
        if (m_left != POS_CENTER)
            m_left = Scale.calculateScaledSizeAllowingNegativeValues(m_left);
        m_changeLeft = true;
    }

    public String getTop()
    {
        return "" + m_top;
    }

    public void setTop(String top)
    {
        // Same rules as setLeft: 0 when undecodable, scaled unless it is the POS_CENTER sentinel.
        m_top = ValueManager.decodeInt(top, 0);
        if (m_top != POS_CENTER)
            m_top = Scale.calculateScaledSizeAllowingNegativeValues(m_top);
        m_changeTop = true;
    }

    public void setUndecorated(String value)
    {
        m_undecorated = ValueManager.decodeBoolean(value, false);
    }

    public String getUndecorated()
    {
        return "" + m_undecorated;
    }

    public void setImage(String value)
    {
        m_image = value;
        // A null value restores the configured default icon instead of removing the icon.
        if (m_image == null)
            m_image = LocalClientConfiguration.s_icon;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setOpened(String value)
    {
        // ignored
    }

    public void setOpenasframe(String value)
    {
        m_openasframe = ValueManager.decodeBoolean(value, false);
    }

    public String getOpenasframe()
    {
        return "" + m_openasframe;
    }

    public void setCloseonclickoutside(String value)
    {
        m_closeonclickoutside = ValueManager.decodeBoolean(value, false);
    }

    public String getCloseonclickoutside()
    {
        return "" + m_closeonclickoutside;
    }

    public boolean getCloseonclickoutsideBoolean()
    {
        return m_closeonclickoutside;
    }
    public void setCloseonmouseexit(String value)
    {
        m_closeonmouseexit = ValueManager.decodeBoolean(value, false);
    }

    public String getCloseonmouseexit()
    {
        return "" + m_closeonmouseexit;
    }

    public boolean getCloseonmouseexitBoolean()
    {
        return m_closeonmouseexit;
    }
    
    public boolean checkIfCanBeClosedByClickOutside()
    {
        return m_closeonclickoutside;
    }

    /**
     * csv value with "top,right,bottom,left" values. When this value is set, then the shift defines the inset
     * regarding surrounding area, depending on the position of the popup relative to the calling component.
     * Default is no shift.
     */
    public void setPositionshift(String csv)
    {
        m_positionShift = csv;
    }

    public String getPositionshift()
    {
        return m_positionShift;
    }

    //============================================================================
    //============================================================================
    // 
    // Sync and refresh of components
    //
    //============================================================================
    //============================================================================
    public void createComponent()
    {
        // do not create the dialog here - it is created lazily in createDialogIfNotExists()
    }

    /**
     * Returns the shift pane, which is the control that wraps the content table, and creates the
     * whole dialog first if needed.
     */
    public CC_Control getComponent()
    {
        createDialogIfNotExists();
        return (CC_Control) m_shiftContent;
    }

    /**
     * Returns the inner table that receives the child elements, again creating the dialog on first
     * use.
     */
    public CC_FlexTable getContainer()
    {
        createDialogIfNotExists();
        return m_content;
    }

    public void applyComponentOrientation()
    {
    }

    /**
     * The order matters: the dialog must exist before title and icon can be set, and the change
     * flags are cleared before the initial sizing so later calls only see new changes.
     */
    public void applyComponentData()
    {
        super.applyComponentData();
        createDialogIfNotExists();

        // apply title and icon
        if (m_changeTitle == true)
        {
            m_changeTitle = false;
            // A null title is shown as an empty title.
            if (m_title == null)
                m_title = "";
            m_popupInfo.getPopup().setTitle(m_title);
        }
        if (m_changeImage == true)
        {
            m_changeImage = false;
            if (m_image != null)
            {
                // The icon is loaded through the page's image loader from the stored name.
                Image image = getPage().loadImageIcon(m_image);
                m_popupInfo.getPopup().setImage(image);
            }
            else
                m_popupInfo.getPopup().setImage(null);
        }

        // set the location of the dialog
        int height = ValueManager.decodeSize(m_height, 200);
        // Width and height that cannot be decoded default to 200. A value of 0 later means sizing
        // from the content.
        int width = ValueManager.decodeSize(m_width, 200);
        // Once the popup has been sized, size changes are deferred until much later. The values
        // and flags go into finals because the fields are cleared right below.
        if (m_alreadySized && (m_changeWidth || m_changeHeight))
        {
            final int fWidth = width;

            final int fHeight = height;
            
            final boolean fChangeWidth = m_changeWidth;
            
            final boolean fChangeHeight = m_changeHeight;
            
            CCFxUtil.invokeMuchLater(new Runnable()
            {
                public void run()
                {
                    applyPopupWidthHeightWhenAlreadySized(fWidth, fHeight, fChangeWidth, fChangeHeight);
                }
            });
        }
        // Left and top changes are not acted on separately; positionAndSizePopup only moves the
        // popup while it is not yet sized.
        m_changeLeft = false;
        m_changeTop = false;
        m_changeWidth = false;
        m_changeHeight = false;
        if (m_alreadySized == false)
        {
            final int popupWidth = width;
            final int popupHeight = height;
            // Sizing runs now and again after pending UI work, when the content layout and minimum
            // size are more settled. Only the second pass marks the popup as sized, so both passes
            // still place it.
            positionAndSizePopup(popupWidth, popupHeight);
            CCFxUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    positionAndSizePopup(popupWidth, popupHeight);
                    m_alreadySized = true;
                }
            });
        }
        // The observer is started only when sticky positioning is switched on. Switching it off
        // does not stop a running observer here; MyPopupInfo.destroy does.
        if (m_changeStickyposition == true)
        {
            m_changeStickyposition = false;
            if (m_stickyposition == true)
            {
                if (m_positionObserver == null)
                {
                    m_positionObserver = new PositionObserver();
                    m_positionObserver.start();
                }
            }
        }
        m_isNewlyCreated = false;

    }
    
    /**
     * Background thread that polls every 50 ms and hands each check to the FX thread.
     * propagateScrolling runs whenever i_lastScreenPosition is null or differs from the caller's
     * current screen position.
     */
    class PositionObserver extends Thread
    {
        boolean i_continue = true;
        
        Point2D i_lastScreenPosition;
        
        @Override
        public void run()
        {
            while (i_continue)
            {
                try
                {
                    // Any throwable, including an interruption, is caught and the loop goes on;
                    // only clearing i_continue ends it.
                    sleep(50);
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            Point2D p = CCFxUtil.getScreenPosition(m_popupInfo.getProbableCallerCCC());
                            if (i_lastScreenPosition == null ||
                                i_lastScreenPosition.equals(p) == false)
                            {
                                propagateScrolling();
                            }
                        }
                    });
                } catch (Throwable t)
                {
                    
                }
            }
        }
    }
    
    /**
     * Keeps the popup at the fixed offset from its caller recorded by positionAndSizePopup.
     * Example: caller at (300, 200) with offset (0, 25) puts the popup at (300, 225).
     */
    private void propagateScrolling()
    {
        if (m_positionObserver != null &&
            m_popupInfo.i_probableCallerScreenShiftX != null)
        {
            try
            {
                Point2D ppc = CCFxUtil.getScreenPosition(m_popupInfo.getProbableCallerCCC());
                m_popupInfo.i_popup.setX(ppc.getX() + m_popupInfo.i_probableCallerScreenShiftX);
                m_popupInfo.i_popup.setY(ppc.getY() + m_popupInfo.i_probableCallerScreenShiftY);
                // as soon as the caller cannot be seen, shrink the popup to 1x1 and move it
                // off screen; its size is restored once the caller is visible again
                if (CCFxUtil.checkIfNodeIsVisibleToUser(m_popupInfo.getProbableCallerCCC()) == false)
                {
                    // The real size is saved only on the first hidden tick, so later ticks do not
                    // overwrite it with the 1x1 size.
                    if (m_bufferedWidth == null)
                    {
                        m_bufferedWidth = (Double) m_popupInfo.getPopup().getWidth();
                        m_bufferedHeight = (Double) m_popupInfo.getPopup().getHeight();
                    }
                    m_popupInfo.i_popup.setCCPopupWidth(1);
                    m_popupInfo.i_popup.setCCPopupHeight(1);
                    m_popupInfo.i_popup.setX(-1000);
                    m_popupInfo.i_popup.setY(-1000);
                }
                else if (m_bufferedWidth != null)
                {
                    // When the caller is visible again, the saved size is rounded back to ints,
                    // restored and then forgotten.
                    m_popupInfo.i_popup.setCCPopupWidth((int) Math.round(m_bufferedWidth));
                    m_popupInfo.i_popup.setCCPopupHeight((int) Math.round(m_bufferedHeight));
                    m_bufferedWidth = null;
                    m_bufferedHeight = null;
                }
            } catch (Throwable t)
            {
                // Failures, for example when the caller no longer has a screen position, are
                // logged and the popup stays where it is.
                CLog.L.log(CLog.LL_INF, "Problem when moving popup", t);
            }
        }
            
    }

    /**
     * Applies late size changes to a popup that is already placed. A requested width or height of
     * zero or less is replaced by the packed size plus the decorated insets. Example: width 0,
     * packed width 300, decorated gives 316. The call to positionAndSizePopup then resizes but
     * does not move.
     */
    private void applyPopupWidthHeightWhenAlreadySized(int width, int height, boolean changeWidth, boolean changeHeight)
    {
        CCDimension dim = null;
        // The packed size is computed only when one of the dimensions needs it, and it is only
        // read in exactly those branches.
        if (width <= 0 || height <= 0)
        {
            dim = getPackedPopupSize();
        }
        if (changeWidth)
        {
            if (width <= 0)
            {
                width = dim.width;
                if (m_undecorated == false)
                    width += DECORATEDPOPUPINSETS.width;
            }
            m_popupInfo.getPopup().setCCPopupWidth(width);
        }
        if (changeHeight)
        {
            if (height <= 0)
            {
                height = dim.height;
                if (m_undecorated == false)
                    height += DECORATEDPOPUPINSETS.height;
            }
            m_popupInfo.getPopup().setCCPopupHeight(height);
        }
        final int popupWidth = width;
        final int popupHeight = height;
        positionAndSizePopup(popupWidth, popupHeight);
    }

    /**
     * Computes the popup's screen rectangle and applies it. The order of steps is: base position,
     * positioner or centring, reference component, screen clamp, and finally the shift relative to
     * the caller. The caller offset is recorded at the end even when sizing is skipped.
     */
    private void positionAndSizePopup(int width, int height)
    {
        try
        {
            // CSS is applied first so that the minimum size used for packing reflects the styles.
            m_content.applyCss();
        } catch (Throwable t)
        {
            // may happen in the initial phase
        }
        // Only an exact 0 falls back to the packed size here. Example: packed 300x200 on a
        // decorated popup becomes 316x236.
        if (width == 0 || height == 0)
        {
            CCDimension dim = getPackedPopupSize();
            width = dim.width;
            height = dim.height;
            if (m_undecorated == false)
            {
                width += DECORATEDPOPUPINSETS.width;
                height += DECORATEDPOPUPINSETS.height;
            }
        }

        // Requested geometry equal to what was last reported to the server means the popup already
        // has it, so it is neither moved nor resized.
        if (m_lastSentRectangle.x == Scale.calculateSize(m_left)
                && m_lastSentRectangle.y == Scale.calculateSize(m_top)
                && m_lastSentRectangle.width == Scale.calculateSize(width)
                && m_lastSentRectangle.height == Scale.calculateSize(height))
        {
            CLog.L.log(CLog.LL_INF, "Sizing not executed - same size as transferred to server");
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Sizing to be executed");

            // shift lefttop to global coordinates (if required)
            int directLeft = m_left;
            int directTop = m_top;
            // Left and top are given relative to the owner window. Example: owner at (100, 50)
            // with left 20 and top 30 gives (120, 80).
            if (directLeft != Integer.MIN_VALUE)
            {
                directLeft = (int) (m_popupInfo.getProbableOwner().getX()) + directLeft;
                directTop = (int) (m_popupInfo.getProbableOwner().getY()) + directTop;
            }

            // try to find location on screen with found location of owner dialog
            CCPopupPositioner.LeftTop lt = new CCPopupPositioner.LeftTop(directLeft, directTop);
            CLog.L.log(CLog.LL_INF, "********** Finding the x,y posiiton to start popup...");
            if (m_sizingBaseWindow != null)
            {
                CLog.L.log(CLog.LL_INF, "Sizing Based Window: " + m_sizingBaseWindow);
                CLog.L.log(CLog.LL_INF, "Sizing Based Window screen location: " + m_sizingBaseWindow.getX() + "/" + m_sizingBaseWindow.getY());
            }

            // if lefttop is specified, do not use the sizingbasewindow
            if (m_left == Integer.MIN_VALUE || m_top == Integer.MIN_VALUE)
            {
                lt = CCPopupPositioner.calculateLeftTop(m_sizingBaseWindow, m_popupInfo.getProbableCaller(), width, height);
                CLog.L.log(CLog.LL_INF, "Lefttop calculation result: " + lt.getLeft() + "/" + lt.getTop());
                CLog.L.log(CLog.LL_INF, "Problable caller is: " + m_popupInfo.getProbableCaller());
            }

            // apply center
            if (m_left == POS_CENTER || m_top == POS_CENTER)
            {
                Window w = m_popupInfo.getProbableOwner();
                int left = (int) w.getX() + (int) w.getWidth() / 2 - width / 2;
                int top = (int) w.getY() + (int) w.getHeight() / 2 - height / 2;
                left = Scale.calculateSize(left);
                top = Scale.calculateSize(top);
                lt = new CCPopupPositioner.LeftTop(left, top);
                CLog.L.log(CLog.LL_INF, "Lefttop after apply CENTER: " + lt.getLeft() + "/" + lt.getTop());
            }

            // if there is a lefttop reference then this must be taken into account...
            int posX = lt.getLeft();
            int posY = lt.getTop();
            // A reference component overrides the position found so far. When it cannot be
            // resolved, the current position is kept.
            if (m_lefttopreference != null) // this or id:...
            {
                CLog.L.log(CLog.LL_INF, "Left top reference was passed: " + m_lefttopreference);
                Point2D op = findLefttopReferencePoint(new Point2D(posX, posY), width, height);
                CLog.L.log(CLog.LL_INF, "XY Position of left top reference: " + op.getX() + "/" + op.getY());
                posX = (int) op.getX();
                posY = (int) op.getY();
            }

            // make sure that popup is not out of sight on screen
            RectangleData gdRect = CCFxUtil.findScreen(posX, posY);
            if (posX > gdRect.x + gdRect.width - width)
            {
                posX = gdRect.x + gdRect.width - width;
                CLog.L.log(CLog.LL_INF, "posX adjustment (>): " + posX);
            }
            if (posY > gdRect.y + gdRect.height - height)
            {
                posY = gdRect.y + gdRect.height - height;
                CLog.L.log(CLog.LL_INF, "posY adjustment (>): " + posY);
            }
            if (posX < gdRect.x)
            {
                posX = gdRect.x;
                CLog.L.log(CLog.LL_INF, "posX adjustment (<): " + posX);
            }
            if (posY < gdRect.y)
            {
                posY = gdRect.y;
                CLog.L.log(CLog.LL_INF, "posY adjustment (<): " + posY);
            }

            // the position is only applied if this is not an update of the already sized popup
            if (m_alreadySized == false)
            {
                m_popupInfo.getPopup().setX(posX);
                m_popupInfo.getPopup().setY(posY);
            }
            m_popupInfo.getPopup().setCCPopupWidth(width);
            m_popupInfo.getPopup().setCCPopupHeight(height);
            CLog.L.log(CLog.LL_INF, "Popup Location was set to: " + posX + "/" + posY + "/" + width + "/" + height);
            if (m_windowstate > 0)
                m_popupInfo.getPopup().setMaximized(true);

            // apply shift
            if (m_positionShift != null && m_popupInfo.getProbableCallerCCC() != null)
            {
                // find out where the popup is located relative to the component
                int relPosition = findRelativePosition(posX, posY, width, height, m_popupInfo.getProbableCallerCCC());

                switch (relPosition)
                {

                    case REL_POPUP_POSITION_BOTTOM: // bottom
                        width -= (m_shiftContent.getShiftLeft() + m_shiftContent.getShiftRight());
                        height -= m_shiftContent.getShiftBottom();
                        break;
                    // The top shift also moves the popup down by the same amount, so its bottom
                    // edge stays next to the caller.
                    case REL_POPUP_POSITION_TOP: // top
                        width -= (m_shiftContent.getShiftLeft() + m_shiftContent.getShiftRight());
                        height -= m_shiftContent.getShiftTop();
                        posY += m_shiftContent.getShiftTop();
                        break;
                    // The left shift moves the popup right by the same amount, so its right edge
                    // stays next to the caller.
                    case REL_POPUP_POSITION_LEFT: // left
                        width -= m_shiftContent.getShiftLeft();
                        height -= (m_shiftContent.getShiftTop() + m_shiftContent.getShiftBottom());
                        posX += m_shiftContent.getShiftLeft();
                        break;
                    case REL_POPUP_POSITION_RIGHT: // right
                        width -= m_shiftContent.getShiftRight();
                        height -= (m_shiftContent.getShiftTop() + m_shiftContent.getShiftBottom());
                        break;
                    default: // overlapping
                        width -= (m_shiftContent.getShiftLeft() + m_shiftContent.getShiftRight());
                        height -= (m_shiftContent.getShiftTop() + m_shiftContent.getShiftBottom());
                        break;
                }
                if (m_alreadySized == false)
                {
                    m_popupInfo.getPopup().setX(posX);
                    m_popupInfo.getPopup().setY(posY);
                }
                m_popupInfo.getPopup().setCCPopupWidth(width);
                m_popupInfo.getPopup().setCCPopupHeight(height);
                CLog.L.log(CLog.LL_INF, "Popup Location was shifted to: " + posX + "/" + posY + "/" + width + "/" + height);
                // The side is handed to the shift pane, and the explicit relayout is needed
                // because the pane's size alone may not change.
                m_shiftContent.i_relPosition = relPosition;
                m_shiftContent.relayoutCCChildren();
            }
        }
        
        // Records the popup's offset from the caller node for propagateScrolling. If positions
        // cannot be read, the offset is set to null, which turns sticky repositioning into a
        // no-op.
        if (this.m_popupInfo.getProbableCallerCCC() != null)
        {
            try
            {
                this.m_popupInfo.i_probableCallerScreenShiftX = (int) Math.round(this.m_popupInfo.getPopup().getX()) - (int) Math.round(CCFxUtil.getScreenPosition(this.m_popupInfo.getProbableCaller()).getX());
                this.m_popupInfo.i_probableCallerScreenShiftY = (int) Math.round(this.m_popupInfo.getPopup().getY()) - (int) Math.round(CCFxUtil.getScreenPosition(this.m_popupInfo.getProbableCaller()).getY());
            } catch (Throwable t)
            {
                this.m_popupInfo.i_probableCallerScreenShiftX = null;
                this.m_popupInfo.i_probableCallerScreenShiftY = null;
            }
        }

    }

    /**
     * The sides are tested in a fixed order: bottom, top, right, left. The 5-pixel tolerance
     * applies only to the vertical tests. Example: caller y 100 with height 20 and popup y 118
     * gives 115 <= 118, so bottom. If no side matches, the popup overlaps and 0x04 is returned.
     */
    private int findRelativePosition(double px, double py, double pw, double ph, CC_Control caller)
    {
        double cx = CCFxUtil.getScreenPosition(caller).getX();
        double cy = CCFxUtil.getScreenPosition(caller).getY();
        double cw = CCFxUtil.getScreenWidth(caller);
        double ch = CCFxUtil.getScreenHeight(caller);

        int tolerance = 5;

        // bottom
        if (cy + ch - tolerance <= py)
        {
            return REL_POPUP_POSITION_BOTTOM;
        }

        // top
        if (py + ph - tolerance <= cy)
        {
            return REL_POPUP_POSITION_TOP;
        }

        // right
        if (cx + cw <= px)
        {
            return REL_POPUP_POSITION_RIGHT;
        }

        // left
        if (px + pw <= cx)
        {
            return REL_POPUP_POSITION_LEFT;
        }

        return 0x04;

    }

    public void updateComponentAfterCreation()
    {
    }

    public void updateComponentAfterChildUpdate()
    {
    }

    /**
     * Showing is deferred so the registration and the current UI pass finish before the popup
     * appears.
     */
    public void registerComponent()
    {
        super.registerComponent();

        CCFxUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                makeDialogVisible();
            }
        });
    }

    /**
     * Needs a created dialog. The caller and owner are read before MyPopupInfo.destroy clears
     * them, and the flag that suppresses focus return is read before it is reset at the end.
     */
    public void destroyElement()
    {
        CLog.L.log(CLog.LL_INF, "PageElemenetPopup processes destroyElement - begin");

        // be sure not to make the dialog visible after closing...
        m_isDestroyed = true;
        
        CLog.L.log(CLog.LL_INF, "PageElemenetPopup processes destroyElement - unregistering from page");
        // The focus tracker is told about the window while it still exists, before the popup is
        // closed.
        CCFocusTracker.notifyWindowDestroyed(getWindow());
        getPage().removeBlockingGlassPane(m_glassedPane);
        getPage().removePopup(this);
        super.destroyElement();
        Node probableCaller = m_popupInfo.getProbableCaller();
        Window probableOwner = m_popupInfo.getProbableOwner();
        if (probableCaller != null)
        {
            if (m_avoidFocusSettingWhenClosing == false)
                CCFxUtil.invokeLater(new FocusSetter(probableCaller, probableOwner));
        }

        m_sizingBaseWindow = null;

        CLog.L.log(CLog.LL_INF, "PageElemenetPopup processes destroyElement - closing dialog");
        m_popupInfo.getPopup().close();
        m_glassedPane.getChildren().clear();
        m_content.getChildren().clear();
        m_glassedPane = null;
        m_content = null;
        m_shiftContent = null;
        m_popupInfo.destroy();
        m_popupInfo = null;

        m_avoidFocusSettingWhenClosing = false;
        CLog.L.log(CLog.LL_INF, "PageElemenetPopup processes destroyElement - end");

    }

    /**
     * Does nothing once the popup exists. The owner is the page's owning dialog by default; it is
     * replaced by the popupowner's dialog when that one exists, showing or not, or by the
     * triggering window when startfromrootwindow is false and no popupowner is given. The nesting
     * is content table, then shift pane, then glassed pane, then scale pane.
     */
    public void createDialogIfNotExists()
    {
        Window owner = null;
        if (m_popupInfo != null)
            return;

        getPage().addNotifiedByPageUpdateElements(this);

        owner = getPage().getOwningDialog();

        CLog.L.log(CLog.LL_INF, "Finding owner for popup (" + getId() + "," + getClass().getSimpleName() + ")");
        CLog.L.log(CLog.LL_INF, "    startfromrootwindow = " + m_startfromrootwindow);
        CLog.L.log(CLog.LL_INF, "    popupowner = " + m_popupowner);
        CLog.L.log(CLog.LL_INF, "    default owner = " + owner);
        if (m_popupowner != null)
        {
            PageElementPopup pep = getPage().getPopupForId(m_popupowner);
            if (pep != null)
            {
                CLog.L.log(CLog.LL_INF, "    found owner");
                Window pepOwner = pep.getDialog();
                if (pepOwner != null && pepOwner.isShowing())
                {
                    owner = pepOwner;
                    // as the owner is not the "normal" popup-triggering window but another
                    // popup: if the triggering component is not part of the owner, the
                    // focus is not set back when closing
                    try
                    {
                        // When the element that caused the server call is not inside the owning
                        // popup, closing does not move focus back to it.
                        if (checkIfComponentIsContainedInWindow(getPage().getCausingPageElementCallServer().getComponent(), owner) == false)
                        {
                            m_avoidFocusSettingWhenClosing = true;
                        }
                    } catch (Throwable t)
                    {

                    }
                }
                else
                {
                    // A popupowner that exists but is not showing yet is still used as the owner.
                    if (pepOwner != null && pepOwner.isShowing() == false)
                    {
                        // the owner exists but is not showing yet - it is used anyway
                        owner = pepOwner;
                        CLog.L.log(CLog.LL_INF, "    the owner exists but is not showing yet");
                    }
                    else
                    {
                        CLog.L.log(CLog.LL_WAR,
                                "The popup owner is either null or not showing yet: "
                                        + pepOwner);
                    }
                }
            }
            else
            {
                CLog.L.log(CLog.LL_INF, "    NO owner found");
            }
        }
        // This applies only without a popupowner, so an explicit popupowner is never overridden.
        if (m_startfromrootwindow == false && this.m_popupowner == null)
        {
            CLog.L.log(CLog.LL_INF, "Trying to find window from which the popup was opened");
            owner = findWindowTriggeringPopup(getPage().getOwningDialog());
            CLog.L.log(CLog.LL_INF, "...now the owner is: " + owner);
        }

        StageStyle stageStyle = null;
        // Undecorated popups get a transparent stage; otherwise null is passed and CCPopup picks
        // its own style.
        if (m_undecorated)
            stageStyle = StageStyle.TRANSPARENT;

        // A non-modal popup opened as a frame gets no owner window; modal ones keep the owner.
        if (m_openasframe && isModal() == false)
        {
            CCPopup popup = new CCPopup(null, isModal(), stageStyle, getPage().getCurrentXMLResponseProcessingId());
            m_popupInfo = new MyPopupInfo(popup);
        }
        else
        {
            CCPopup popup = new CCPopup(owner, isModal(), stageStyle, getPage().getCurrentXMLResponseProcessingId());
            m_popupInfo = new MyPopupInfo(popup);
        }
        m_popupInfo.getPopup().setCloseOnClickOutside(m_closeonclickoutside);
        m_popupInfo.getPopup().setCloseOnMouseExit(m_closeonmouseexit);
        m_popupInfo.getPopup().setListener(new CCPopup.IListener() {

            @Override
            public void reactOnRequestClose()
            {
                // A close request from the window only asks the server; the actual closing happens
                // in destroyElement.
                processWindowClosing();
            }

            @Override
            public void reactOnClosed()
            {
                // do nothing - this was handled with destroyElement()
            }
            
        });

        m_content = new PopupFlexTable(getPage());
        // The shift pane reads m_positionShift only here, so a later setPositionshift does not
        // reach an existing pane.
        m_shiftContent = new PopupShiftPane(getPage(), m_content, m_positionShift);
        m_content.setCCBackground("#00000000");

        m_glassedPane = new CCGlassedPane((Window) m_popupInfo.getPopup(), (CC_Pane) m_shiftContent, "Application Popup");
        if (this.m_undecorated)
            this.m_glassedPane.setSizeable(false);
        m_scalePane = new CCScalePane(m_glassedPane);
        CCFxUtil.initializeStyle(m_glassedPane, getStyleExtensionManager().getStyle(), getPage().getFullRootUrlNS());
        getPage().addGlassedPane(m_glassedPane);

        // Heavyweight popups get their own scene with a transparent fill; lightweight ones take
        // the scale pane into their content list.
        if (this.m_popupInfo.getPopup().isLightWeight() == false)
        {
            Scene dialogScene = new Scene(m_scalePane);

            CCFxUtil.initializeStyle(m_scalePane, getStyleExtensionManager().getStyle(), getPage().getFullRootUrlNS());
            dialogScene.setFill(Color.TRANSPARENT);
            m_popupInfo.getPopup().setCCScene(dialogScene);
        }
        else
        {
            m_popupInfo.getPopup().getLightWeightContent().add(m_scalePane);
        }
        m_sizingBaseWindow = owner;
        m_popupInfo.setProbableOwner(owner);
        Node probableCaller = null;
        // The owner must be non-null here because its scene root is the fallback when no
        // triggering component is found.
        probableCaller = findComponentTriggeringPopup(owner.getScene().getRoot());
        CLog.L.log(CLog.LL_INF, "The probable caller of this popup is: " + probableCaller);
        m_popupInfo.setProbableCaller(probableCaller);

        getPage().addNotifiedByCallServerElements(this);
        getPage().addNotifiedByPageUpdateElements(this);
        m_glassedPane.unblock();

        getPage().addPopup(this);
    }

    protected abstract boolean isModal();

    /**
     * Does nothing once the popup is destroyed or already showing. Showing, associating the caller
     * and the focus decision are all deferred to a later FX pulse. The popup gets focus unless its
     * caller keeps focus or avoidfocussingofpopup is set; in that case the caller is focused again
     * much later with its caret restored.
     */
    public void makeDialogVisible()
    {
        try
        {
            if (m_isDestroyed == false && m_popupInfo.getPopup().isShowing() == false)
            {
                m_glassedPane.requestLayout();
                boolean topWindowIsVisible = true;
                if (topWindowIsVisible == true)
                {
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                Node tempProbableCaller = m_popupInfo.getProbableCaller();
                                CC_Control tempProbableCCC = m_popupInfo.getProbableCallerCCC();
                                // Falls back to the current focus owner when no caller is known.
                                if (tempProbableCaller == null)
                                    tempProbableCaller = CCFocusSetter.getFocusOwner();
                                // When the popup must not take focus, the last focused CC control,
                                // if any, replaces the caller, so that focus and caret go back to
                                // it.
                                if (m_avoidfocussingofpopup)
                                {
                                    CLog.L.log(CLog.LL_INF, "tempProbableCCC is null - checking for focus owner");
                                    Object o = CCFocusTracker.getLastFocusedControl();
                                    if (o != null)
                                    {
                                        CLog.L.log(CLog.LL_INF, "tempProbableCCC is null - focus owner is: " + o);
                                        if (o instanceof CC_Control)
                                        {
                                            tempProbableCCC = (CC_Control) o;
                                            tempProbableCaller = tempProbableCCC;
                                        }
                                    }
                                }
                                final Node probableCaller = tempProbableCaller;
                                final CC_Control probableCCC = tempProbableCCC;
                                // The caret is captured before showing, since showing the popup
                                // can move focus away from the caller.
                                int caretPosition = CCFxUtil.getCaretPosition(probableCaller);
                                if (m_avoidfocussingofpopup == false)
                                    m_popupInfo.getPopup().ccShow(m_content);
                                else
                                    m_popupInfo.getPopup().ccShow(null);
                                // Associating the popup with the caller lets MyPopupInfo.destroy
                                // clear that link again when the popup closes.
                                if (probableCCC != null)
                                    probableCCC.setAssociatedPopup(m_popupInfo.getPopup());

                                // handle focussing
                                boolean focusPopup = true;
                                if (probableCCC != null && probableCCC.getKeepfocus())
                                    focusPopup = false;
                                if (m_avoidfocussingofpopup)
                                    focusPopup = false;
                                CLog.L.log(CLog.LL_INF, "Focussing of popup? focusPopup = " + focusPopup);
                                if (focusPopup)
                                {
                                    CLog.L.log(CLog.LL_INF, "Triggering focussing of popup...");
                                    // further postponed so that other pending UI actions
                                    // are done before the popup grabs the focus
                                    CCFxUtil.invokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            CCFocusSetter.ensureThatComponentOrSubComponentIsFocused(
                                                    m_content, this);
                                        }
                                    });
                                }
                                else
                                {
                                    CLog.L.log(CLog.LL_INF, "Focussing the caller of the popup (1)... " + probableCaller + "/" + probableCCC);
                                    if (probableCCC != null)
                                    {
                                        probableCCC.setAssociatedPopupKeepFocus(m_popupInfo.getPopup());
                                        CLog.L.log(CLog.LL_INF, "Focussing the caller of the popup (2)...");
                                        // Clicks on the caller do not count as clicks outside, so
                                        // typing or clicking in it keeps the popup open.
                                        m_popupInfo.getPopup().addCloseOnClickOutsideException(probableCCC);
                                        CLog.L.log(CLog.LL_INF, "Focussing the caller of the popup (3)...");
                                        // delay focussing of the caller
                                        CCFxUtil.invokeMuchLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                CLog.L.log(CLog.LL_INF, "Focussing the caller of popup... - execution (1)");
                                                Window w = probableCaller.getScene().getWindow();
                                                CLog.L.log(CLog.LL_INF, "Focussing the caller of popup... - execution (2)");
                                                // Closing on click outside is blocked in
                                                // CCPopupManager before focus moves back to the
                                                // caller's window.
                                                CCPopupManager.blockClosingOnClickOutside();
                                                CLog.L.log(CLog.LL_INF, "Focussing the caller of popup... - execution (3)");
                                                CCFocusSetter.requestFocus(w);
                                                CLog.L.log(CLog.LL_INF, "Focussing the caller of popup... - execution (4)");
                                                CCFocusSetter.requestFocus(probableCaller, this);
                                                CLog.L.log(CLog.LL_INF, "Focussing the caller of popup... - execution (5)");
                                                CCFxUtil.setCaretPosition(probableCaller, caretPosition);
                                            }
                                        });
                                    }
                                }
                                if (probableCCC != null)
                                    probableCCC.notifyPopupOpenedForThisComponent();
                            } catch (Throwable t)
                            {
                                CLog.L.log(CLog.LL_INF, "Problem when showing popup", t);
                            }
                        }
                    });
                }
                else
                {
                    try
                    {
                        m_popupInfo.getPopup().toFront();
                    } catch (Throwable t)
                    {
                        CLog.L.log(CLog.LL_ERR, "", t);
                    }
                }
            }
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error occurred when making dialog visible", t);
        }
    }

    /**
     * Reports left and top relative to the owner window, plus width and height. Example: popup at
     * (420, 330) with owner at (400, 300) sends left 20 and top 30. Nothing is reported before the
     * popup exists or without a page or owning dialog.
     */
    public boolean notifyCallServer()
    {
        super.notifyCallServer();
        if (this.m_popupInfo == null)
            return true;
        if (getPage() == null)
            return true;
        if (getPage().getOwningDialog() == null)
            return true;
        ICCPopup p = m_popupInfo.getPopup();
        Window w = m_popupInfo.getProbableOwner();
        double wx = w.getX();
        double wy = w.getY();
        m_lastSentRectangle = new RectangleData((int) (p.getX() - wx), (int) (p.getY() - wy), (int) p.getWidth(), (int) p.getHeight());
        registerDirtyInformation(getId() + ".left", "" + m_lastSentRectangle.x);
        registerDirtyInformation(getId() + ".top", "" + m_lastSentRectangle.y);
        registerDirtyInformation(getId() + ".width", "" + m_lastSentRectangle.width);
        registerDirtyInformation(getId() + ".height", "" + m_lastSentRectangle.height);
        try
        {
            if (m_popupInfo.i_popup.isMaximized())
            {
                // A maximized popup additionally reports windowstate "6"; failures reading the
                // state are ignored.
                registerDirtyInformation(getId() + ".windowstate", "6"); // maximized
            }
        } catch (Throwable t)
        {

        }
        return true;
    }

    /**
     * Fades from 0 through 25 at 50 ms to the target at 250 ms. The property override forwards
     * each value divided by 100 to the popup, so m_opacity 80 ends at 0.8. The null check keeps a
     * popup destroyed during the animation from being touched.
     */
    private void animateOpacity()
    {
        // start with opacity 0
        m_popupInfo.getPopup().setOpacity(0);

        // animate
        IntegerProperty stepShow = new SimpleIntegerProperty()
        {
            public void set(int value)
            {
                if (m_popupInfo != null)
                    m_popupInfo.getPopup().setOpacity(value / 100.0);
                super.set(value);
            }
        };
        int toOpacity = 100;
        if (m_opacity > 0)
            toOpacity = m_opacity;
        Timeline tl = new Timeline(
                        new KeyFrame(Duration.millis(0), new KeyValue(stepShow, 0)),
                        new KeyFrame(Duration.millis(50), new KeyValue(stepShow,
                                25)),
                        new KeyFrame(Duration.millis(250), new KeyValue(stepShow, toOpacity))
                        );
        tl.setAutoReverse(false);
        tl.setCycleCount(1);
        tl.play();

    }

    /**
     * Starts from the content's minimum size, but a dimension whose configured value decodes to
     * more than 0 keeps the popup's current size instead. Example: width "0" uses the minimum
     * width, while width "400" keeps the current window width. A value that decodes to the default
     * 1 also keeps the current size.
     */
    private CCDimension getPackedPopupSize()
    {
        CCDimension sizedDim = new CCDimension((int) m_popupInfo.getPopup().getWidth(), (int) m_popupInfo.getPopup().getHeight());
        CCDimension result = m_content.getMinimumSize();
        int width = ValueManager.decodeInt(m_width, 1);
        int height = ValueManager.decodeInt(m_height, 1);
        if (width > 0)
            result.width = sizedDim.width;
        if (height > 0)
            result.height = sizedDim.height;
        return result;
    }

    /**
     * Returns the window of the triggering component; a lightweight popup is replaced by its owner
     * window. With no trigger, no window or any failure, the given default is returned.
     */
    private Window findWindowTriggeringPopup(Window defaultResult)
    {
        try
        {
            Node trigger = findComponentTriggeringPopup(null);
            if (trigger == null)
                return defaultResult;
            Window result = trigger.getScene().getWindow();
            if (result instanceof CCPopupLightWeight)
                result = ((CCPopupLightWeight) result).getOwnerWindow();
            if (result == null)
                return defaultResult;
            return result;
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Problem when finding currently active dialog:" + t);
            return defaultResult;
        }
    }

    /**
     * Uses the element that caused the server call, or the causing popup if that element is
     * missing or destroyed. Its component is returned only when the chosen element is not
     * destroyed; otherwise the given default is.
     */
    private Node findComponentTriggeringPopup(Node defaultComponent)
    {
        // prefer the element that caused the server call - fall back to the
        // causing popup if that element is missing or destroyed
        PageElement pe = getPage().getCausingPageElementCallServer();
        CLog.L.log(CLog.LL_INF, "getPage().getCausingPageElementCallServer() = " + getPage().getCausingPageElementCallServer());
        boolean flagSelectedPopupForDestoryedComponent = false;
        if (pe == null || pe.isDestroyed())
        {
            pe = getPage().getCausingPageElementCallServerPopup();
            flagSelectedPopupForDestoryedComponent = true;
        }
        if (pe != null && pe.isDestroyed() == false)
        {
            Node result = pe.getComponent();
            return result;
        }
        return defaultComponent;
    }

    /**
     * Walks the parent chain up to the window's scene root. Reaching null means the component is
     * outside the window, and a component that is the root itself counts as contained.
     */
    private boolean checkIfComponentIsContainedInWindow(Node component, Window window)
    {
        Node current = component;
        while (current != window.getScene().getRoot())
        {
            if (current == null)
                return false;
            current = current.getParent();
        }
        return true;

    }

    /**
     * Only sends a "close(normal)" action; the server decides, and the popup closes later through
     * destroyElement.
     */
    public void processWindowClosing()
    {
        if (getPage() != null)
            getPage().callServerWhenPossible(this, getId() + ".action", "close(normal)", null);
    }

    /**
     * Sends "close(forced)"; the flag controls whether this popup is recorded as the element
     * causing the call.
     */
    public void processWindowClosed(boolean withSettingCausingPageElement)
    {
        if (getPage() != null)
            getPage().callServerWhenPossible(this, getId() + ".action", "close(forced)", withSettingCausingPageElement, null);
    }

    public void processWindowClosedWithoutSettingFocus(boolean withSettingCausingPageElement)
    {
        try
        {
            // The flag is set before the request and is read and reset in destroyElement, so focus
            // is not handed back to the opener for this close.
            m_avoidFocusSettingWhenClosing = true;
            processWindowClosed(withSettingCausingPageElement);
        } catch (Throwable t)
        {

        }
    }

    /**
     * The id is the text after the first colon, and an empty id means "this", the element that
     * caused the server call. The prefix then picks a corner. Example: "idbottom:btn" with btn at
     * (200, 300) and height 25 gives (200, 325), and left 10 makes it (210, 325). Any failure,
     * such as an unknown id, returns the default point.
     */
    private Point2D findLefttopReferencePoint(Point2D defaultPoint, int width, int height)
    {
        try
        {
            if (m_lefttopreference.startsWith("id:") ||
                    m_lefttopreference.startsWith("idbottom:") ||
                    m_lefttopreference.startsWith("idtop:") ||
                    m_lefttopreference.startsWith("idright:") ||
                    m_lefttopreference.startsWith("idleft:") ||
                    m_lefttopreference.startsWith("centered:"))
            {
                int colonIndex = m_lefttopreference.indexOf(':');
                String referencedId = m_lefttopreference.substring(colonIndex + 1);
                if (referencedId.length() == 0)
                    referencedId = "this";
                PageElement referencedPageElement = null;
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else if (getPage().getCausingPageElementCallServer() != null)
                    referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                else
                    referencedPageElement = findPageElementById(referencedId);
                CC_Control referencedComponent = referencedPageElement.getComponent();
                Point2D result = CCFxUtil.getScreenPosition(referencedComponent);
                if (m_lefttopreference.startsWith("id:"))
                {
                    // nothing to be done
                }
                else if (m_lefttopreference.startsWith("idbottom:"))
                {
                    result = new Point2D(result.getX(), result.getY() + CCFxUtil.getScreenHeight(referencedComponent));
                }
                else if (m_lefttopreference.startsWith("idtop:"))
                {
                    // Above the component: the popup's own height is subtracted so its bottom edge
                    // meets the component's top.
                    result = new Point2D(result.getX(), result.getY() - height);
                }
                else if (m_lefttopreference.startsWith("idright:"))
                {
                    result = new Point2D(result.getX() + CCFxUtil.getScreenWidth(referencedComponent), result.getY());
                }
                else if (m_lefttopreference.startsWith("idleft:"))
                {
                    result = new Point2D(result.getX() - width, result.getY());
                }
                else if (m_lefttopreference.startsWith("centered:"))
                {
                    // Centres the popup over the referenced component's window, then converts the
                    // point with CCFxUtil.getScaledSceneXY.
                    Window w = CCFxUtil.findWindowOfComponent(referencedComponent);
                    result = new Point2D(w.getX()+ w.getWidth() / 2, w.getY() + w.getHeight() / 2);
                    result = new Point2D(result.getX() - width/2, result.getY() - height/2);
                    result = CCFxUtil.getScaledSceneXY(result.getX(), result.getY());
                }
                // Set left and top values act as extra offsets from the reference point.
                if (m_left != Integer.MIN_VALUE)
                    result = new Point2D(result.getX() + m_left, result.getY());
                if (m_top != Integer.MIN_VALUE)
                    result = new Point2D(result.getX(), result.getY() + m_top);
                return result;
            }
            else
                return defaultPoint;
        } catch (Throwable t)
        {
            return defaultPoint;
        }
    }

    /**
     * Failures are ignored, for example when no popup has been created yet.
     */
    protected void applyClientName(String clientname)
    {
        try
        {
            m_popupInfo.i_popup.setClientName(clientname);
        } catch (Throwable t)
        {

        }
    }
}
