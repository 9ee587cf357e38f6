/*
 * A grid row pane that keeps per-column child controls and shows activation, selection, rollover
 * and odd/even striping by adding or removing keyed post-background paint commands on each direct
 * child. Selection has two layers: select and deselect set the logical flag, while
 * drawSelectColors and drawDeselectColors apply or remove the "select" paint and notify registered
 * ISelectionPaintListeners. deactivate hides the children and deselects. activate shows them again
 * and reselects only if setSelected(true) was recorded. Hit testing by screen x walks down the
 * children to the first focusable control.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.HashSet;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.util.Duration;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FlexGridRow extends CC_Pane
{
    /**
     * -1 means no height has been set; the value is only stored and returned here.
     */
    private int m_rowheight = -1;

    boolean m_isActive = true;

    /**
     * m_selected is the flag activate() reads to restore selection, while m_isSelected is set and
     * cleared by select() and deselect().
     */
    boolean m_selected = false;
    boolean m_isSelected = false;
    boolean m_isDrawnAsSelected = false;

    /**
     * null means no stripe state is recorded, so the early return in setDrawnOdd cannot match.
     */
    Boolean m_isDrawnOdd = null;

    boolean m_isRolledOver = false;

    int m_gridIndex = -1;

    /**
     * Supplies the selection and rollover paints, so it must be non-null before drawSelectColors
     * or rolloverStart run.
     */
    CC_FlexGrid m_grid;

    public CC_FlexGridRow(IImageLoader imageloader, CC_FlexGrid grid)
    {
        super(imageloader);

        applyStyleSequence("cc_flexgridrow");

        m_grid = grid;

    }

    public boolean isSelected()
    {
        return m_selected;
    }

    public void setSelected(boolean selected)
    {
        m_selected = selected;
    }

    public CC_Control getChildAt(int n)
    {
        return getCCChildren().get(n);
    }

    public int getChildCount()
    {
        return getCCChildren().size();
    }

    public int getRowheight()
    {
        return m_rowheight;
    }

    public void setRowheight(int rowheight)
    {
        m_rowheight = rowheight;
    }

    public void setVisibilityOfAllChilderen(boolean value)
    {
        for (CC_Control child : getCCChildren())
        {
            child.setVisible(value);
        }
    }

    public boolean isDrawnAsSelected()
    {
        return m_isDrawnAsSelected;
    }

    public boolean getIsActive()
    {
        return m_isActive;
    }

    public boolean getIsSelected()
    {
        return m_isSelected;
    }

    // ************************************************************************
    // Listener
    // ************************************************************************
    Set<ISelectionPaintListener> m_selectionPaintListeners = new HashSet();

    public interface ISelectionPaintListener
    {
        public void reactOnSelect();

        public void reactOnDeselect();
    }

    public void addSelectionPaintListener(ISelectionPaintListener spl)
    {
        m_selectionPaintListeners.add(spl);
    }

    public void removeSelectionPaintListener(ISelectionPaintListener spl)
    {
        m_selectionPaintListeners.remove(spl);
    }

    // ************************************************************************
    // Actions
    // ************************************************************************
    public void deactivate()
    {
        // The guard makes repeated calls do nothing, so hiding and deselecting run once per change
        // from active to inactive.
        if (!m_isActive)
            return;
        m_isActive = false;
        setEnabledInColumns(false);
        setVisibleInColumns(false);
        deselect();
    }

    public void activate()
    {
        if (m_isActive)
            return;
        m_isActive = true;
        setVisibleInColumns(true);
        setEnabledInColumns(true);
        // deselect() during deactivate cleared m_isSelected, so only the separately stored
        // m_selected can bring the selection back.
        if (m_selected)
            select();
    }

    private void setEnabledInColumns(boolean value)
    {
        // no-op: columns are not enabled or disabled individually
        for (CC_Control control : getCCChildren())
        {
        }
    }

    private void setVisibleInColumns(boolean value)
    {
        for (CC_Control c : getCCChildren())
        {
            c.setVisible(value);
        }
    }

    public void drawSelectColors()
    {
        // Repeated select() calls return here, so listeners are not notified again and the row
        // does not animate twice.
        if (m_isDrawnAsSelected)
            return;
        m_isDrawnAsSelected = true;

        // Precedence is the grid's full paint string, then both colors, then a default. For
        // example, colors A and B give "select(A,B)".
        if (m_grid.getSelectionBgpaint() != null)
        {
            addBgpaintInSubcomponents("select", m_grid.getSelectionBgpaint());
        }
        else if (m_grid.getSelectionColor1() != null && m_grid.getSelectionColor2() != null)
        {
            addBgpaintInSubcomponents("select", "select(" + m_grid.getSelectionColor1() + "," + m_grid.getSelectionColor2() + ")");
        }
        else
        {
            addBgpaintInSubcomponents("select", "select()");
        }

        // inform listeners
        for (ISelectionPaintListener spl : m_selectionPaintListeners)
        {
            spl.reactOnSelect();
        }
        // The row animates only while it or its parent is processing events. Any Throwable, such
        // as one from a null parent, is swallowed so painting still completes.
        try
        {
            if (isJustProcessingEvents() || getCCParent().isJustProcessingEvents())
            {
                animateRow();
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    public void drawDeselectColors()
    {
        // This has no guard, so listeners get reactOnDeselect on every call. deselect() calls it
        // only when the row is drawn as selected.
        m_isDrawnAsSelected = false;
        removeBgpaintInSubcomponents("select");

        // inform listeners
        for (ISelectionPaintListener spl : m_selectionPaintListeners)
        {
            spl.reactOnDeselect();
        }
    }

    public void select()
    {
        m_isSelected = true;
        drawSelectColors();
    }

    public void deselect()
    {
        if (m_isDrawnAsSelected)
            drawDeselectColors();
        m_isSelected = false;
    }

    /**
     * Only direct children are painted. The key lets removeBgpaintInSubcomponents take off exactly
     * this layer while others such as "oddeven" stay.
     */
    public void addBgpaintInSubcomponents(String key, String bgpaint)
    {
        for (CC_Control c : getCCChildren())
        {
            c.getBgpaint().addPostBgpaintCommand(key, bgpaint);
        }
    }

    public void removeBgpaintInSubcomponents(String key)
    {
        for (CC_Control c : getCCChildren())
        {
            c.getBgpaint().removePostBgpaintCommand(key);
        }
    }

    public void rolloverStart()
    {
        CLog.L.log(CLog.LL_DBG, "rolloverStart() called");
        // Repeated rollover starts return here, so the rollover layer is added only once per
        // rollover.
        if (m_isRolledOver)
            return;
        m_isRolledOver = true;
        CLog.L.log(CLog.LL_DBG, "rolloverStart() executed");
        if (m_grid.getRolloverBgpaint() == null)
        {
            // Fallback tint used when the grid defines no rollover paint.
            addBgpaintInSubcomponents("rollover", "background(#FFFF0010)");
        }
        else
        {
            addBgpaintInSubcomponents("rollover", m_grid.getRolloverBgpaint());
        }
    }

    public void rolloverEnd()
    {
        CLog.L.log(CLog.LL_INF, "rolloverEnd() called");
        if (!m_isRolledOver)
            return;
        m_isRolledOver = false;
        CLog.L.log(CLog.LL_INF, "rolloverEnd() executed");
        removeBgpaintInSubcomponents("rollover");
    }

    /**
     * x is a screen coordinate, checked against each child's screen x plus its layout width. Both
     * bounds are inclusive, so a point on a shared edge matches the earlier child. The result is
     * null if no child spans x, or if the matching child has no focusable control at x.
     */
    public Node findComponentAtXPosition(double x)
    {
        for (CC_Control c : getCCChildren())
        {
            Point2D cp2d = CCFxUtil.getScreenPosition(c);
            if (cp2d.getX() <= x && cp2d.getX() + c.getLayoutBounds().getWidth() >= x)
            {
                return findFocusableComponentAtXPosition(c, x);
            }
        }
        return null;
    }

    /**
     * Depth-first: c is returned if it is focusable, otherwise the search goes into the first
     * child covering x.
     */
    private Node findFocusableComponentAtXPosition(CC_Control c, double x)
    {
        if (c.getCCFocusable())
        {
            return c;
        }
        for (CC_Control cc : c.getCCChildren())
        {
            double xStart = CCFxUtil.getScreenPosition(cc).getX();
            if (xStart <= x && xStart + cc.getLayoutBounds().getWidth() >= x)
            {
                return findFocusableComponentAtXPosition(cc, x);
            }
        }
        return null;
    }

    @Override
    public void notifyChangeOfControlSize()
    {
        super.notifyChangeOfControlSize(true);
    }

    public void animateRow()
    {
        // A global configuration switch turns off every row animation.
        if (!LocalClientConfiguration.getAnimate())
            return;
        // The row moves 3 px right over 200 ms. Two cycles with auto-reverse bring it back to 0,
        // which is 400 ms in total.
        TranslateTransition tt = new TranslateTransition(Duration.millis(200.0), this);
        tt.setFromX(0.0);
        tt.setToX(3.0);
        tt.setCycleCount(2);
        tt.setAutoReverse(true);
        Animation anim = new ParallelTransition(tt);
        anim.play();
    }

    public void setDrawnOdd(boolean value, String oddcolor, String evencolor)
    {
        // The null check runs first, so unboxing m_isDrawnOdd for the comparison cannot throw.
        if (m_isDrawnOdd != null && m_isDrawnOdd == value)
            return;

        // true selects oddcolor. For example, value false with evencolor E adds
        // "rectangle(0,0,100%,100%,E)" under the "oddeven" key.
        String color = oddcolor;
        if (!value)
            color = evencolor;
        for (CC_Control ccc : getCCChildren())
        {
            ccc.getBgpaint().addPostBgpaintCommand("oddeven", "rectangle(0,0,100%,100%," + color + ")");
        }
    }

    public void reapplyDrawnOdd(boolean value, String oddcolor, String evencolor)
    {
        // Clearing the recorded state means the early return in setDrawnOdd cannot match, so the
        // stripe is always painted again, for example after the colors change.
        m_isDrawnOdd = null;
        setDrawnOdd(value, oddcolor, evencolor);
    }
}
