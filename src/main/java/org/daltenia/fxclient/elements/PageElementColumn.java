/*
 * Holds a column's layout attributes (size, position, row alignment, cut flags, border, key
 * restriction and size animation) and pushes them into the control returned by getComponent. Each
 * setter stores a decoded value and raises a change flag. applyComponentData first lets the
 * superclass do its work, then applies only the flagged values and clears their flags. A width or
 * height change is either set at once or, after the first apply and when both the element flag and
 * the client configuration allow it, animated over 200 ms by a Timeline driving a
 * SizeAnimationProperty from 0 to 100.
 */
package org.daltenia.fxclient.elements;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.util.Duration;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TextInputControl;

/*
 * Columns are embedded in rows
 * 
 */
public abstract class PageElementColumn extends PageElement
{
    // columns can be resized and they have a width
    String m_width;
    /**
     * Each change flag is set by its setter and cleared in applyComponentData, so several sets
     * before one apply lead to a single update of the control.
     */
    boolean m_changeWidth = false;

    // columns can be resized and they have a height
    String m_height;
    boolean m_changeHeight = false;

    // x
    int m_x;
    boolean m_changeX = false;

    // y
    int m_y;
    boolean m_changeY = false;

    // vertical alignment within row
    int m_rowalignmenty;
    boolean m_changeRowaligmenty = false;

    // flag for cutting width (means component can be smaller than minimum size)
    boolean m_cutwidth = false;
    boolean m_changeCutwidth = false;

    // flag for cutting height (means component can be smaller than minimum size)
    boolean m_cutheight = false;
    boolean m_changeCutheight = false;

    // border
    String m_border;
    boolean m_changeBorder = false;

    // keys the input is restricted to
    String m_restricttokeys;
    boolean m_changeRestricttokeys = false;

    // flag for animating change of size
    boolean m_animatechangeofsize = false;
    boolean m_changeAnimatechangeofsize = false;

    // inner flags for moving into animation
    private boolean m_firstApplyCalled = true;

    /**
     * Last decoded width and height handed to the control, which may be negative. They become the
     * start of the next animation and are 0 before the first size change.
     */
    private int m_previousWidth = 0;
    private int m_previousHeight = 0;

    /**
     * Set the flag for animating change of size
     */
    public void setAnimatechangeofsize(String value)
    {
        m_animatechangeofsize = ValueManager.decodeBoolean(value, false);
        m_changeAnimatechangeofsize = true;
    }

    public String getAnimatechangeofsize()
    {
        // Getters return String, matching the reflective getter lookup in dumpToXml, which casts
        // each getter result to String.
        return "" + m_animatechangeofsize;
    }

    /**
     * Set width.
     */
    public void setWidth(String value)
    {
        m_width = value;
        m_changeWidth = true;
    }

    public String getWidth()
    {
        return m_width;
    }

    /**
     * Set height
     */
    public void setHeight(String value)
    {
        m_height = value;
        m_changeHeight = true;
    }

    public String getHeight()
    {
        return m_height;
    }

    /**
     * Return vertical alignment
     */
    public String getRowalignmenty()
    {
        return "" + m_rowalignmenty;
    }

    /**
     * Set vertical alignment
     */
    public void setRowalignmenty(String rowalignmenty)
    {
        m_rowalignmenty = ValueManager.decodeValign(rowalignmenty);
        m_changeRowaligmenty = true;
    }

    /**
     * Set cutwidth flag
     */
    public void setCutwidth(String currentValue)
    {
        m_cutwidth = ValueManager.decodeBoolean(currentValue, false);
        m_changeCutwidth = true;
    }

    public String getCutwidth()
    {
        return "" + m_cutwidth;
    }

    /**
     * Set cutheight flag
     */
    public void setCutheight(String currentValue)
    {
        m_cutheight = ValueManager.decodeBoolean(currentValue, false);
        m_changeCutheight = true;
    }

    public String getCutheight()
    {
        return "" + m_cutheight;
    }

    /**
     * Setc border
     */
    public void setBorder(String value)
    {
        m_border = value;
        m_changeBorder = true;
    }

    public String getBorder()
    {
        return m_border;
    }

    /**
     * Set x property
     */
    public void setX(String value)
    {
        m_x = ValueManager.decodeInt(value, 0);
        m_changeX = true;
    }

    public String getX()
    {
        return "" + m_x;
    }

    /**
     * Set y property
     */
    public void setY(String value)
    {
        m_y = ValueManager.decodeInt(value, 0);
        m_changeY = true;
    }

    public String getY()
    {
        return "" + m_y;
    }

    /**
     * Set restrict to keys
     */
    public void setRestricttokeys(String value)
    {
        m_restricttokeys = value;
        m_changeRestricttokeys = true;
    }

    public String getRestricttokeys()
    {
        return m_restricttokeys;
    }

    /**
     * Apply component data into components via client components
     */
    @Override
    public void applyComponentData()
    {
        // Superclass processing runs before this element's own flags are handled.
        super.applyComponentData();

        if (m_changeBorder)
        {
            m_changeBorder = false;
            // Border updates go through getComponentForBorderMgmt so a subclass can direct them to
            // another control. When that method returns null, the border change is dropped but its
            // flag is still cleared.
            if (getComponentForBorderMgmt() != null)
                getComponentForBorderMgmt().setCCBorder(m_border);
        }
        // width and height adjustments
        if (m_changeWidth || m_changeHeight || m_changeCutwidth || m_changeCutheight)
        {
            // All four flags are cleared together because any one of them recomputes both sizes
            // and both cut flags.
            m_changeWidth = false;
            m_changeHeight = false;
            m_changeCutwidth = false;
            m_changeCutheight = false;

            // Integer.MIN_VALUE is the fallback given to decodeSize. Because it is negative,
            // SizeAnimationProperty treats it like any other negative size.
            int widthVal = ValueManager.decodeSize(m_width, Integer.MIN_VALUE);
            int heightVal = ValueManager.decodeSize(m_height, Integer.MIN_VALUE);
            getComponent().setCutWidth(m_cutwidth);
            getComponent().setCutHeight(m_cutheight);
            int minWidthVal = ValueManager.decodeMinSize(m_width);
            int minHeightVal = ValueManager.decodeMinSize(m_height);
            getComponent().setPercentageMinWidth(minWidthVal);
            getComponent().setPercentageMinHeight(minHeightVal);

            // m_firstApplyCalled stays true until the end of the first apply, so the initial
            // sizing is never animated.
            if (m_animatechangeofsize && (m_firstApplyCalled == false) && LocalClientConfiguration.getAnimate())
            {
                animateSizeChange(widthVal, heightVal);
            }
            else
            {
                getComponent().setPreferredSizeWidth(widthVal);
                getComponent().setPreferredSizeHeight(heightVal);
            }

            // These are updated only after animateSizeChange has read the old values. If a new
            // size arrives while an animation is running, the next animation starts from the
            // previous target rather than the size currently shown.
            m_previousWidth = widthVal;
            m_previousHeight = heightVal;
        }

        if (m_changeRowaligmenty)
        {
            m_changeRowaligmenty = false;
            if (getComponent() != null)
                getComponent().setRowAlignmentY(m_rowalignmenty);
        }

        if (m_changeRestricttokeys)
        {
            m_changeRestricttokeys = false;
            if ((getComponent() != null) && (getComponent() instanceof CC_TextInputControl))
                ((CC_TextInputControl) getComponent()).setRestrictToKeys(m_restricttokeys);
        }

        // Cleared on every apply, even if no size changed, so later size changes may animate.
        m_firstApplyCalled = false;
    }

    protected CC_Control getComponentForBorderMgmt()
    {
        return getComponent();
    }

    /**
     * Get rectangle of the column.
     */
    public CCRectangle getAbsRectangle()
    {
        // Uses the preferred size but falls back to the minimum size for any dimension with no
        // attribute. For example, with m_width null, a preferred width of 300 and a minimum width
        // of 80, the rectangle is 80 wide.
        CCDimension dim = getComponent().getPreferredSize();
        int width = dim.width;
        int height = dim.height;
        dim = getComponent().getMinimumSize();
        if (m_width == null)
            width = dim.width;
        if (m_height == null)
            height = dim.height;
        return new CCRectangle(m_x, m_y, width, height);
    }

    /**
     * Integer property used as animation progress from 0 to 100. Each set recomputes the control's
     * preferred size between the start and end values.
     */
    class SizeAnimationProperty extends SimpleIntegerProperty
    {
        double i_widthStart;
        double i_heightStart;
        double i_widthEnd;
        double i_heightEnd;

        public SizeAnimationProperty(double widthStart, double heightStart, int widthEnd, int heightEnd)
        {
            i_widthStart = widthStart;
            i_heightStart = heightStart;
            i_widthEnd = widthEnd;
            i_heightEnd = heightEnd;

            // When the start is negative (unset or a percentage) but the end is absolute, the
            // start becomes the control's current pixel size so the animation begins at what is
            // shown.
            if (((i_widthStart < 0) && (i_widthEnd >= 0)))
            {
                i_widthStart = getComponent().getWidth();
            }
            if (((i_heightStart < 0) && (i_heightEnd >= 0)))
            {
                i_heightStart = getComponent().getHeight();
            }

            // negative end value is a percentage: convert the start value into a (negative) percentage of the parent size
            if (((i_widthStart >= 0) && (i_widthEnd < 0)))
            {
                // Example: the control is 150 wide and the parent is 620 wide with insets of 10 on
                // each side, so the content width is 600 and the start becomes round(-100 × 150 /
                // 600) = -25. Without a parent the start keeps its old value.
                double tWidth = getComponent().getWidth();
                CC_Control parent = getComponent().getCCParent();
                if (parent != null)
                {
                    double pWidth = parent.getWidth() - parent.getInsets().getLeft() - parent.getInsets().getRight();
                    i_widthStart = Math.round(-100 * (tWidth / pWidth));
                }
            }
            if (((i_heightStart >= 0) && (i_heightEnd < 0)))
            {
                double tHeight = getComponent().getHeight();
                CC_Control parent = getComponent().getCCParent();
                if (parent != null)
                {
                    double pHeight = parent.getHeight() - parent.getInsets().getTop() - parent.getInsets().getBottom();
                    i_heightStart = Math.round(-100 * (tHeight / pHeight));
                }
            }
        }

        @Override
        public void set(int value)
        {
            super.set(value);
            // Example: start width 100, end width 300, value 50 gives factor 0.5 and delta 100, so
            // the preferred width is 200. At 100 or more the exact end values are set, so rounding
            // cannot leave the final size off.
            double factor = value / 100.0;
            int widthDelta = (int) Math.round((i_widthEnd - i_widthStart) * factor);
            int heightDelta = (int) Math.round((i_heightEnd - i_heightStart) * factor);
            if (value < 100)
            {
                getComponent().setPreferredSizeWidth((int) i_widthStart + widthDelta);
                getComponent().setPreferredSizeHeight((int) i_heightStart + heightDelta);
            }
            else
            {
                getComponent().setPreferredSizeWidth((int) i_widthEnd);
                getComponent().setPreferredSizeHeight((int) i_heightEnd);
            }
        }
    }

    public void animateSizeChange(int width, int height)
    {
        Timeline tl = new Timeline();
        tl.setAutoReverse(false);
        tl.setCycleCount(0);

        // m_previousWidth and m_previousHeight still hold the old sizes here, because
        // applyComponentData overwrites them only after this call.
        SizeAnimationProperty p = new SizeAnimationProperty(m_previousWidth, m_previousHeight, width, height);

        // The property is interpolated from 0 at 0 ms to 100 at 200 ms. Each animation pulse calls
        // the overridden set, which resizes the control step by step.
        tl.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(p, 0)));

        tl.getKeyFrames().add(new KeyFrame(Duration.millis(200), new KeyValue(p, 100)));
        tl.play();
    }
}
