/*
 * Shows a content control through a body pane with its own horizontal and vertical scroll bars,
 * and tracks the scroll offset as m_bodyShiftX/Y. The scroll pane's layout decides which bars
 * appear from the policies and the content's minimum size, then sizes the body and configures the
 * bars. The body's layout clamps the shift and places the content at the negative shift. Bar value
 * changes, wheel events and scrollTo calls all write the shift and trigger relayout, and bar
 * changes also notify registered scroll listeners. setRealContent must be called before layout or
 * minimum-size calculation, since both dereference the content.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.util.Duration;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * The scroll pane provides scrollbars for a given control which is then managed as "real content".
 * <p>
 * In order to deliver scroll pane functionality the following steps have to taken: The control which
 * shall be put into the scroll pane (e.g. a gridPane) is put into the real content via setRealContent
 * method ({@link #setRealContent(CC_Control)}.
 */
public class CC_ScrollPane extends CC_Control {
  CC_ScrollPane m_this = this;

  /**
   * Pane with the body content, being taken care of by the ScrollPane.
   */
  public class BodyPane extends CC_Pane {

    public BodyPane(IImageLoader imageLoader) {
      super(imageLoader);
      getStyleMgmt().setStyleOpacity(1.0);
    }

    /**
     * When the scroll pane drives the height, the body reports its current height, so tall content
     * cannot raise it. Otherwise the body needs the content's minimum height, or 0 when no content
     * is set.
     */
    @Override
    protected double computeMinHeight(double width) {
      CLog.L.log(CLog.LL_INF, "########## ScrollPaneContent.computeMinHeight()");
      if (m_contentHeightDrivenByScrollPane) {
        return getHeight();
      }
      if (m_realContent == null) {
        return 0;
      }
      double result = m_realContent.getMinimumSize().height;
      return result;
    }

    @Override
    protected double computeMinWidth(double height) {
      CLog.L.log(CLog.LL_INF, "########## ScrollPaneContent.computeMinWidth()");
      if (m_realContent == null) {
        return 0;
      }
      double result = m_realContent.getMinimumSize().width;
      return result;
    }

    /**
     * The base layout runs first, and then the content is placed over it using the current shift.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
      super.layoutCCChildren(width, height);
      // layout real content
      layoutRealContent(width, height);
    }

    /**
     * The content gets at least the body size and at least its own minimum size, and it is placed
     * at the negative shift. The shift is clamped so that no empty space shows past the content's
     * end: a content minimum of 300x800 in a 200x500 body with shift Y 400 gives content 300x800
     * and shift Y clamped to 300. Because the content is never smaller than the body, a
     * non-negative shift never clamps below zero.
     */
    private void layoutRealContent(int width, int height) {
      if (m_realContent != null) {
        CLog.L.log(CLog.LL_INF, "layoutRealContent() begin: width: " + width + "/ height: " + height);
        CCDimension minDim = m_realContent.getMinimumSize();
        int realContentWidth = minDim.width;
        int realContentHeight = minDim.height;
        if (realContentWidth < width) {
          realContentWidth = width;
        }
        if (realContentHeight < height) {
          realContentHeight = height;
        }
        // In this mode the content is exactly as tall as the body, so any positive vertical shift
        // clamps to 0.
        if (m_contentHeightDrivenByScrollPane) {
          realContentHeight = height;
        }

        // check bodyshift
        if (m_bodyShiftX + width > realContentWidth) {
          m_bodyShiftX = realContentWidth - width;
        }
        if (m_bodyShiftY + height > realContentHeight) {
          m_bodyShiftY = realContentHeight - height;
        }

        // size the content
        m_realContent.setBounds(-m_bodyShiftX, -m_bodyShiftY, realContentWidth, realContentHeight);

        CLog.L.log(CLog.LL_INF, "layoutRealContent() end");
      }
    }

    @Override
    public void relayoutCCChildren() {
      // Layout is skipped while the pane is detached or while either dimension is 0.
      if (getCCParent() == null) {
        return;
      }
      if (getWidth() == 0) {
        return; // currently invisible!
      }
      if (getHeight() == 0) {
        return;
      }

      super.relayoutCCChildren();
    }

  }

  BodyPane m_body;

  /**
   * The real content of the scroll pane.
   */
  CC_Control m_realContent = null;

  /**
   * When true, the content's height is pinned to the body height instead of its minimum height.
   */
  boolean m_contentHeightDrivenByScrollPane = false;

  /**
   * Scroll bar size is adapted to the scaling of the environment.
   */
  boolean m_fixScrollbarSizing = false;

  static double s_scrollbarSize = -1;

  boolean m_changeListenerApplied = false;

  /**
   * Horizontal scrollbar.
   */
  ScrollBar m_hbar;

  /**
   * Vertical scrollbar.
   */
  ScrollBar m_vbar;

  /**
   * The horizontal scroll bar policy.
   */
  ScrollPane.ScrollBarPolicy m_hbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED;

  /**
   * The vertical scroll bar policy.
   */
  ScrollPane.ScrollBarPolicy m_vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED;

  /**
   * Default font size for scrollbar definitions.
   * 
   */
  final double DEFAUTLSCROLLBARFONTSIZE = 12;
  /**
   * The default bar thickness comes from the style value gridScrollBarWidth, with 13 as the given
   * default, and it is also the initial m_scrollBarSize.
   */
  final double DEFAUTLSCROLLBARSIZE = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("gridScrollBarWidth", 13);

  /**
   * The real scrollbar size (might be different depending on the scaling of the environment).
   */
  double m_scrollBarSize = DEFAUTLSCROLLBARSIZE;

  /**
   * The font size (might be different of the scaling of the environment).
   */
  int m_scrollBarFontSize = 12;

  /**
   * Pixel offset of the visible area's top-left corner inside the content. It is written by the
   * bar listeners, the scrollTo methods, ensureThatContainedComponentIsShown and the animation
   * steps, and it is clamped during body layout.
   */
  int m_bodyShiftX = 0;
  int m_bodyShiftY = 0;

  /**
   * Listener on the scrollpane.
   * 
   */
  public interface IListener {
    public void reactOnScroll(CC_ScrollPane scrollPane);
  }

  /**
   * Because this is a set, adding the same listener twice registers it once, and the notification
   * order is unspecified.
   */
  Set<IListener> m_listeners = new HashSet<IListener>();

  /**
   * The bars are plain JavaFX children while the body is a CC child. The content is added to the
   * body later via setRealContent.
   */
  public CC_ScrollPane(IImageLoader imageLoader) {
    super(imageLoader);
    getStyleMgmt().setStyleOpacity(1.0);
    m_body = new BodyPane(imageLoader);
    m_hbar = new ScrollBar();
    m_hbar.setOrientation(Orientation.HORIZONTAL);
    getChildren().add(m_hbar);
    m_vbar = new ScrollBar();
    m_vbar.setOrientation(Orientation.VERTICAL);
    getChildren().add(m_vbar);
    addCCControl(m_body);

    m_vbar.valueProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // The bar value is truncated to whole pixels, e.g. 12.7 becomes a shift of 12. The body is
        // then relaid out and the listeners are told.
        m_bodyShiftY = newValue.intValue();
        m_body.relayoutCCChildren();
        notifyScrollListeners();
      }
    });
    m_hbar.valueProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        m_bodyShiftX = newValue.intValue();
        m_body.relayoutCCChildren();
        notifyScrollListeners();
      }
    });

    registerTransferMouseEventFilter(m_vbar);
    registerTransferMouseEventFilter(m_hbar);

    // adjust the mouse wheel event size
    try {
      // Only a positive decoded value replaces the default wheel step of 20. Anything thrown
      // during lookup or decoding is ignored and leaves 20.
      String s = getStyleExtensionManager().getStyleValue("scrollPaneMouseWheelDelta", "20");
      int i = ValueManager.decodeInt(s, 20);
      if (i > 0) {
        m_scrollPaneWheelDelta = i;
      }
    } catch (Throwable t) {

    }
  }

  public void addListener(IListener listener) {
    m_listeners.add(listener);
  }

  public void removeListener(IListener listener) {
    m_listeners.remove(listener);
  }

  public boolean getFixScrollbarSizing() {
    return m_fixScrollbarSizing;
  }

  public void setFixScrollbarSizing(boolean fixScrollbarSizing) {
    // The bar thickness, and with it the minimum size, may change, so a size notification follows.
    this.m_fixScrollbarSizing = fixScrollbarSizing;
    notifyChangeOfControlSize();
  }

  public boolean isContentHeightDrivenByScrollPane() {
    return m_contentHeightDrivenByScrollPane;
  }

  public void setContentHeightDrivenByScrollPane(boolean contentHeightDrivenFromOutside) {
    // No notification is sent; the new mode takes effect at the next body layout or minimum-height
    // query.
    this.m_contentHeightDrivenByScrollPane = contentHeightDrivenFromOutside;
  }

  /**
   * The minimum size is computed only along axes that have no preferred size (Integer.MIN_VALUE);
   * the other axis stays 0. Bar thickness is added only for a bar that was visible after the last
   * layout, e.g. a content minimum width of 400 with a visible vertical bar of 13 gives 413.
   */
  @Override
  protected CCDimension calculateMinimumSize() {
    recalculateScrollbarSize();
    CCDimension result = new CCDimension(0, 0);
    if (getPreferredSizeWidth() == Integer.MIN_VALUE) {
      result.width = m_realContent.getMinimumSize().width;
      if (m_vbar.isVisible()) {
        result.width += m_scrollBarSize;
      }
    }
    if (getPreferredSizeHeight() == Integer.MIN_VALUE) {
      result.height = m_realContent.getMinimumSize().height;
      if (m_hbar.isVisible()) {
        result.height += m_scrollBarSize;
      }
    }
    return result;
  }

  public void setRealContent(CC_Control contentNode) {
    // The content becomes a child of the body, whose layout sizes and shifts it.
    m_body.addCCControl(contentNode);
    m_realContent = contentNode;
  }

  public CC_Control getRealContent() {
    return m_realContent;
  }

  /**
   * Scroll to the position. The contained control is not modified!
   */
  public void scrollToContainedComponent(CC_Control component, boolean withAnimation) {
    // The component's top-left corner in content coordinates becomes the new shift, truncated to
    // int; the body layout later clamps it to the scrollable range.
    Point2D relativePos = CCFxUtil.getRelativeLayoutPosition(component, m_realContent);
    scrollToPosition((int) relativePos.getX(), (int) relativePos.getY(), withAnimation);
  }

  public void scrollToPosition(int toX, int toY, boolean withAnimation) {
    if (withAnimation == false) {
      scrollToPosition(toX, toY);
    } else {
      // Animates over 200 ms: the timeline drives a ScrollToProperty from 0 to 100, and each value
      // moves the shift that percentage of the way from the shift at call time.
      Timeline tl = new Timeline();
      tl.setAutoReverse(false);
      tl.setCycleCount(0);
      ScrollToProperty p = new ScrollToProperty(m_bodyShiftX, m_bodyShiftY, toX, toY);
      tl.getKeyFrames().add(
          new KeyFrame(Duration.millis(0), new KeyValue[] {
              new KeyValue(p, 0)
          }));
      tl.getKeyFrames().add(
          new KeyFrame(Duration.millis(200), new KeyValue[] {
              new KeyValue(p, 100)
          }));
      tl.play();
    }
  }

  private void scrollToPosition(int bodyShiftX, int bodyShiftY) {
    // An unchanged target returns early. Otherwise both this pane and the body are relaid out so
    // the bars and the content follow the new shift.
    if (m_bodyShiftX == bodyShiftX && m_bodyShiftY == bodyShiftY) {
      return;
    }
    m_bodyShiftX = bodyShiftX;
    m_bodyShiftY = bodyShiftY;
    relayoutCCChildren();
    m_body.relayoutCCChildren();
  }

  /**
   * Integer property used as animation progress in percent; each write recomputes an intermediate
   * shift.
   */
  class ScrollToProperty extends SimpleIntegerProperty {

    int i_shiftXStart;
    int i_shiftYStart;
    int i_shiftXEnd;
    int i_shiftYEnd;

    public ScrollToProperty(int shiftXStart, int shiftYStart, int shiftXEnd, int shiftYEnd) {
      this.i_shiftXStart = shiftXStart;
      this.i_shiftYStart = shiftYStart;
      this.i_shiftXEnd = shiftXEnd;
      this.i_shiftYEnd = shiftYEnd;
    }

    @Override
    public void set(int value) {
      super.set(value);
      // E.g. start X 0, end X 300 and value 50 give factor 0.5, delta 150 and shift X 150; value
      // 100 lands exactly on the end.
      double factor = ((double) value) / 100;
      int deltaX = (int) Math.round(((double) (i_shiftXEnd - i_shiftXStart)) * factor);
      int deltaY = (int) Math.round(((double) (i_shiftYEnd - i_shiftYStart)) * factor);
      scrollToPosition(i_shiftXStart + deltaX, i_shiftYStart + deltaY);
    }
  }

  /**
   * Modifies bodyShiftX/Y to ensure that component is shown.
   */
  public void ensureThatContainedComponentIsShown(CC_Control component) {
    // The shift is recorded as text so the end of the method can tell whether a relayout is
    // needed.
    String previousShift = "" + m_bodyShiftX + "/" + m_bodyShiftY;
    // find relative position of component relative to the real content
    Point2D relativePos = CCFxUtil.getRelativeLayoutPosition(component, m_realContent);
    double componentX = relativePos.getX();
    double componentY = relativePos.getY();
    // A negative relative position leaves the shift unchanged.
    if (componentX < 0) {
      return;
    }
    if (componentY < 0) {
      return;
    }

    // A component wider or taller than the body counts as 10 px in that direction, so its leading
    // part is brought into view.
    double componentWidth = component.getWidth();
    if (component.getWidth() > m_body.getWidth()) {
      componentWidth = 10; // provide some width
    }
    if (componentX + componentWidth > m_bodyShiftX + m_body.getWidth()) {
      // Past the right edge, the component is aligned to the body's right edge: body 200, shift 0,
      // component at 350 with width 40 gives shift 190. Left of the view, its left edge is aligned
      // to the body's left edge. The vertical axis below follows the same rule.
      m_bodyShiftX = (int) (componentX - m_body.getWidth() + componentWidth);
    } else if (componentX < m_bodyShiftX) {
      m_bodyShiftX = (int) componentX;
    }

    double componentHeight = component.getHeight();
    if (component.getHeight() > m_body.getHeight()) {
      componentHeight = 10; // provide some height
    }
    if (componentY + componentHeight > m_bodyShiftY + m_body.getHeight()) {
      m_bodyShiftY = (int) (componentY - m_body.getHeight() + componentHeight);
    } else if (componentY < m_bodyShiftY) {
      m_bodyShiftY = (int) (componentY);
    }

    String nowShift = "" + m_bodyShiftX + "/" + m_bodyShiftY;
    // Relayout happens only when the shift actually changed.
    if (previousShift.equals(nowShift) == false) {
      CLog.L.log(CLog.LL_INF, "ensureThatContainedComponentIsShown: nowShift = " + nowShift);
      relayoutCCChildren();
      m_body.relayoutCCChildren();
    }
  }

  int m_bodyShiftStartX = -1;
  int m_bodyShiftStartY = -1;
  double m_dragStartX = -1;
  double m_dragStartY = -1;
  double m_dragDeltaX = 0;
  double m_dragDeltaY = 0;

  /**
   * A wheel step moves the vertical bar by m_scrollPaneWheelDelta, clamped to 0..max; e.g. value
   * 10 and wheel up by 20 gives 0. The bar's value listener then updates the shift and notifies
   * listeners. The event is marked as processed only when the value changed, so at a limit the
   * same event still counts as unprocessed for others that check the flag.
   */
  @Override
  protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
    super.reactOnEvent(ccEvent, controlStack);

    // support mouse scrolling. The event is dealt with here, but forwarded to the vbar!
    if ((ccEvent.getId() == EVENT_wheelUp || ccEvent.getId() == EVENT_wheelDown) && m_vbar.isVisible() && ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_WHEELSCROLL) == false) {
      double newValue = m_vbar.getValue();
      if (ccEvent.getId() == EVENT_wheelUp) {
        newValue -= m_scrollPaneWheelDelta;
      } else {
        newValue += m_scrollPaneWheelDelta;
      }
      if (newValue < 0) {
        newValue = 0;
      }
      if (newValue > m_vbar.getMax()) {
        newValue = m_vbar.getMax();
      }
      if (newValue != m_vbar.getValue()) {
        ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_WHEELSCROLL);
        m_vbar.setValue(newValue);
      }
    }
  }

  public double getScrollPositionX() {
    return m_bodyShiftX;
  }

  public double getScrollPositionY() {
    return m_bodyShiftY;
  }

  /**
   * Decides bar visibility from the policies and the content's minimum size, then sizes the body
   * to the remaining area and configures and places the bars. Real content must be set.
   */
  @Override
  protected void layoutCCChildren(int width, int height) {
    recalculateScrollbarSize();

    super.layoutCCChildren(width, height);

    // determine whether scrollbars are required or not
    boolean hbarRequired = false;
    boolean vbarRequired = false;
    CCDimension minDimRealContent = m_realContent.getMinimumSize();

    // determine horizontal property 
    if (m_hbarPolicy == ScrollPane.ScrollBarPolicy.NEVER) {
      hbarRequired = false;
    } else if (m_hbarPolicy == ScrollPane.ScrollBarPolicy.ALWAYS) {
      hbarRequired = true;
    } else {
      int minWidth = minDimRealContent.width;
      // Bar need is first judged against the full size; the room taken by the other bar is
      // considered below.
      if (minWidth > width) {
        hbarRequired = true;
      }
    }

    // determine vertical property
    if (m_vbarPolicy == ScrollPane.ScrollBarPolicy.NEVER) {
      vbarRequired = false;
    } else if (m_vbarPolicy == ScrollPane.ScrollBarPolicy.ALWAYS) {
      vbarRequired = true;
    } else {
      int minHeight = minDimRealContent.height;
      if (minHeight > height) {
        vbarRequired = true;
      }
    }

    // One bar's thickness can create the need for the other: body 300x200, bar 13 and content
    // minimum 295x500 need the vertical bar, which leaves 287 px of width, so the horizontal bar
    // is needed too.
    if (m_hbarPolicy == ScrollPane.ScrollBarPolicy.AS_NEEDED && vbarRequired && minDimRealContent.width > width - m_scrollBarSize) {
      hbarRequired = true;
    }
    if (m_vbarPolicy == ScrollPane.ScrollBarPolicy.AS_NEEDED && hbarRequired && minDimRealContent.height > height - m_scrollBarSize) {
      vbarRequired = true;
    }

    // now calculate the width and height of the body
    double hbarHeight = 0;
    if (hbarRequired) {
      hbarHeight = m_scrollBarSize;
    }
    double vbarWidth = 0;
    if (vbarRequired) {
      vbarWidth = m_scrollBarSize;
    }

    // set body (= scrollpane pane) and real content
    m_body.setBounds(0, 0, (int) Math.round(width - vbarWidth), (int) Math.round(height - hbarHeight));

    // scroll bars handle the size
    calculateScrollBar(m_hbar, Math.round(width - vbarWidth), minDimRealContent.width, m_bodyShiftX);
    // Like the horizontal bar, this bar gets the body's extent along its axis, not the full size.
    calculateScrollBar(m_vbar, Math.round(height - hbarHeight), minDimRealContent.height, m_bodyShiftY);

    // A visibility change notifies a size change only along an axis with no preferred size, since
    // only there does calculateMinimumSize add the bar thickness.
    if (hbarRequired) {
      if (!m_hbar.isVisible()) {
        m_hbar.setVisible(true);
        if (getPreferredSizeHeight() == Integer.MIN_VALUE) {
          notifyChangeOfControlSize();
        }
      }
      // The horizontal bar sits along the bottom and stops short of the vertical bar's column; the
      // vertical bar likewise stops above it.
      m_hbar.resizeRelocate(0, height - hbarHeight, width - vbarWidth, m_scrollBarSize);
    } else {
      if (m_hbar.isVisible()) {
        m_hbar.setVisible(false);
        if (getPreferredSizeHeight() == Integer.MIN_VALUE) {
          notifyChangeOfControlSize();
        }
      }
    }

    if (vbarRequired) {
      if (!m_vbar.isVisible()) {
        m_vbar.setVisible(true);
        if (getPreferredSizeWidth() == Integer.MIN_VALUE) {
          notifyChangeOfControlSize();
        }
      }
      m_vbar.resizeRelocate(width - vbarWidth, 0, m_scrollBarSize, height - hbarHeight);
    } else {
      if (m_vbar.isVisible()) {
        m_vbar.setVisible(false);
        if (getPreferredSizeWidth() == Integer.MIN_VALUE) {
          notifyChangeOfControlSize();
        }
      }
    }
  }

  /**
   * The range runs from 0 to content minus body. Content smaller than the body is raised to the
   * body size, which gives max 0 and a disabled bar. E.g. body 200 and content 500 give max 300,
   * visible amount 300 * 0.4 = 120, block step 120 and unit step 24. Setting the value to the
   * shift can fire the value listener.
   */
  private void calculateScrollBar(ScrollBar scrollBar, double sizeBody, double minSizeRealContent, double shift) {
    if (minSizeRealContent < sizeBody) {
      // taking care that min of real content is not less than current body
      minSizeRealContent = sizeBody;
    }
    double max = minSizeRealContent - sizeBody;
    double visAmount = max * (sizeBody / minSizeRealContent);
    scrollBar.setMin(0);
    scrollBar.setMax(max);
    scrollBar.setVisibleAmount(visAmount);
    scrollBar.setValue(shift);
    scrollBar.setBlockIncrement(visAmount);
    scrollBar.setUnitIncrement(visAmount / 5);

    if (scrollBar.getMax() <= 0) {
      scrollBar.setDisable(true);
    } else {
      scrollBar.setDisable(false);
    }
  }

  public DoubleProperty hvalueProperty() {
    // Writes go through the bar's value listener, so they move the shift and notify scroll
    // listeners; setHvalue and setVvalue take the same path.
    return m_hbar.valueProperty();
  }

  public DoubleProperty vvalueProperty() {
    return m_vbar.valueProperty();
  }

  public int getBodyShiftX() {
    return m_bodyShiftX;
  }

  public int getBodyShiftY() {
    return m_bodyShiftY;
  }

  public void updateBodyShiftX(int value) {
    scrollToPosition(value, m_bodyShiftY, true);
  }

  public void updateBodyShiftY(int value) {
    scrollToPosition(m_bodyShiftX, value, true);
  }

  public void setHbarPolicy(ScrollPane.ScrollBarPolicy policy) {
    // A policy change affects bar visibility and the minimum size, so a size notification follows.
    m_hbarPolicy = policy;
    notifyChangeOfControlSize();
  }

  public void setVbarPolicy(ScrollPane.ScrollBarPolicy policy) {
    m_vbarPolicy = policy;
    notifyChangeOfControlSize();
  }

  public CCRectangle getBodyBounds() {
    // The body area in its own coordinates, with its origin at 0,0 and the bar areas excluded.
    return new CCRectangle(0, 0, (int) m_body.getWidth(), (int) m_body.getHeight());
  }

  public void setHvalue(double value) {
    m_hbar.setValue(value);
  }

  public void setVvalue(double value) {
    m_vbar.setValue(value);
  }

  public boolean isHbarVisible() {
    return m_hbar.isVisible();
  }

  public boolean isVbarVisible() {
    return m_vbar.isVisible();
  }

  private void rightSizeBodyShift(double width, double height) {
    double realContentWidth = m_realContent.getWidth();
    double realContentHeight = m_realContent.getWidth();
    if (m_bodyShiftX + width > realContentWidth) {
      m_bodyShiftX = (int) (realContentWidth - width);
    }
    if (m_bodyShiftY + height > realContentHeight) {
      m_bodyShiftY = (int) (realContentHeight - height);
    }
  }

  @Override
  public void relayoutCCChildren() {
    // Same guard as in the body: no layout while detached or with zero width or height.
    if (getCCParent() == null) {
      return;
    }
    if (getWidth() == 0) {
      return; // currently invisible!
    }
    if (getHeight() == 0) {
      return;
    }
    super.relayoutCCChildren();
  }

  /**
   * Checks if node is visible in scroll pane.
   */
  public boolean checkIfContainedComponentIsVisible(Node n) {
    // Checks only the vertical axis: the node's top y must lie within the shown rows, bounds
    // included; e.g. shift 100 and body height 200 accept y from 100 to 300. Horizontal position
    // and node height are ignored.
    Point2D p = CCFxUtil.getRelativeLayoutPosition(n, m_realContent);
    if (m_bodyShiftY <= p.getY()) {
      if (m_bodyShiftY + m_body.getHeight() >= p.getY()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs only with fixed bar sizing: the default thickness is divided by the environment scale,
   * e.g. 13 at scale 1.3 gives 10 and font size 9.
   */
  private void recalculateScrollbarSize() {
    if (!m_fixScrollbarSizing) {
      return;
    }
    double scale = findCCScaleOfEnvironment();
    m_scrollBarSize = DEFAUTLSCROLLBARSIZE / scale;
    m_scrollBarFontSize = (int) Math.round(m_scrollBarSize - 1);
    m_hbar.setStyle("-fx-font-size: " + m_scrollBarFontSize);
    m_vbar.setStyle("-fx-font-size: " + m_scrollBarFontSize);
  }

  private void notifyScrollListeners() {
    // Called only from the bar value listeners.
    for (IListener listener : m_listeners) {
      listener.reactOnScroll(m_this);
    }
  }

  /**
   * Field initializers run before the constructor body, so the style override set there is not
   * reset by this declaration.
   */
  int m_scrollPaneWheelDelta = 20;

}
