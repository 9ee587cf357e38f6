/*
 * Maps server-supplied grid properties onto a scrollable flex grid control, and turns user actions
 * on that grid into server calls. Setters store the string values of the element's properties,
 * decoded where needed, and many of them raise a change flag. applyComponentData pushes the
 * flagged values and a set of always-applied values into the CC_FlexGrid and its
 * CC_FlexGridScrollContainer, clears the flags, and then lets the child row elements apply their
 * own data. Scrolling is driven by the server: the client works out a target scrollbar value and
 * sends a "scroll(n)" action, and the value that comes back is applied on the next run.
 * createComponent must run before any setter that writes straight to the grid.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Date;
import java.util.Stack;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGrid;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGridRow;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGridScrollContainer;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;
import org.daltenia.fxclient.page.GlobalEventHandler;

public class FIXGRIDElement extends PageElementColumn
{
    //
    // PROPERTIES
    //

    int m_rowheight = Scale.calculateScaledSize(24);

    int m_borderwidth;

    int m_borderheight;

    /**
     * Upper end of the scroll range; every scroll request keeps the new value plus the actual
     * visible amount at or below it, clamping the value down where needed.
     */
    int m_sbmaximum;

    /**
     * Row count sent by the server; when the element has no height, applyComponentData uses it as
     * the fixed number of content rows the grid shows.
     */
    int m_sbvisibleamount;

    /**
     * Scroll position as last set by the server; the scroll methods only ask the server for a new
     * value and never write this field themselves.
     */
    int m_sbvalue;

    /**
     * Row index to bring into view after the next apply; a value of 0 or below means nothing to
     * do, and it is reset to -1 once a scroll request has been sent for it.
     */
    int m_indextobevisible = -1;

    /**
     * Starts at 1 here, but setNumberofheaderrows falls back to 0 when its input cannot be
     * decoded.
     */
    int m_numberofheaderrows = 1;

    int m_numberoffooterrows = 0;

    boolean m_multiselect = false;

    int m_multiselectmode = MULTISELECTMODE_CTRLCLICK;

    /**
     * Decoded by setAvoidroundtrips; AVOIDROUNDTRIPS_ALWAYS makes next-round-trip row selections
     * wait even when cell content is dirty.
     */
    int m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;

    String m_emptycolor;

    String m_columnsequence;

    String m_columnwidths;

    String m_mincolumnwidths;

    String m_modcolumnwidths;

    String m_bordercolor = null;

    String m_scrollbartype = null;

    String m_rowbgpaint = null;

    String m_rolloverbgpaint = null;

    boolean m_changeRolloverbgpaint = false;

    String m_selectionbgpaint = null;

    String m_selectioncolor1 = null;

    String m_selectioncolor2 = null;

    boolean m_rowflusharea = false;

    String m_horizontalscrollmode;

    String m_verticalscrollmode;

    boolean m_cellselection = false;

    boolean m_reselectable = false;

    boolean m_changeReselectable = false;

    boolean m_noscrollmode = false;

    boolean m_showemptyrows = true;

    boolean m_withrollover = true;

    /**
     * Kept as the raw CSV; applyComponentData decodes it into an int array only when
     * m_changeDynamicwidthsizing is set.
     */
    String m_dynamicwidthsizing = null;

    boolean m_changeDynamicwidthsizing = false;

    String m_lastColspanSummary = "inittini";

    String m_lastRowheightSummary = "inittini";

    boolean m_flushcolumnupdates = false;

    boolean m_multicolumnsort = true;
    
    String m_borderdashing = null;
    
    boolean m_changeBorderdashing = false;
    
    boolean m_scrollingenabled = true;
    
    boolean m_changeScrollingenabled = false;
    
    boolean m_scrollbydragdrop = false;
    
    boolean m_changeScrollbydragdrop = false;
    
    /**
     * Each m_change... flag is raised by its setter and consumed in applyComponentData, which
     * applies the stored value only while the flag is set and then clears it; properties without a
     * flag are pushed to the grid on every apply instead.
     */
    boolean m_changeSbmaximum = false;
    
    boolean m_changeColumnsequence = false;
    
    boolean m_changeColumnwidths = false;
    
    boolean m_changeModcolumnwidths = false;
    
    boolean m_changeNumberofheaderrows = false;
    
    boolean m_changeNumberoffooterrows = false;
    
    boolean m_drawoddevenrows = false;
    
    String m_drawoddevenbackgroundodd;
    
    String m_drawoddevenbackgroundeven;
    
    boolean m_singleclickexecute = false;
    
    boolean m_changeRowbgpaint = false;
    
    boolean m_changeHorizontalscrollmode = false;
    
    boolean m_changeVerticalscrollmode = false;
    
    boolean m_changeIndextobevisible = false;
    
    public void setScrollbydragdrop(String value)
    {
        // Undecodable input falls back to false, so scrolling by drag and drop stays off unless
        // set explicitly.
        m_scrollbydragdrop = ValueManager.decodeBoolean(value, false);
        m_changeScrollbydragdrop = true;
    }
    
    public String getScrollbydragdrop()
    {
        return "" + m_scrollbydragdrop;
    }
    
    public void setRolloverbgpaint(String value)
    {
        m_rolloverbgpaint = value;
        m_changeRolloverbgpaint = true;
    }

    public String getRolloverbgpaint()
    {
        return m_rolloverbgpaint;
    }
    
    public void setScrollingenabled(String value)
    {
        // Undecodable input falls back to true, unlike most boolean properties here.
        m_scrollingenabled = ValueManager.decodeBoolean(value, true);
        m_changeScrollingenabled = true;
    }
    
    public String getScrollingenabled()
    {
        return "" + m_scrollingenabled;
    }
    
    public void setBorderdashing(String value)
    {
        m_borderdashing = value;
        m_changeBorderdashing = true;
    }

    public String getBorderdashing()
    {
        return m_borderdashing;
    }

    public void setMulticolumnsort(String value)
    {
        m_multicolumnsort = ValueManager.decodeBoolean(value, true);
    }

    public String getMulticolumnsort()
    {
        return "" + m_multicolumnsort;
    }

    public void setFlushcolumnupdates(String value)
    {
        m_flushcolumnupdates = ValueManager.decodeBoolean(value, false);
    }

    public String getFlushcolumnupdates()
    {
        return "" + m_flushcolumnupdates;
    }

    public void setDynamicwidthsizing(String value)
    {
        m_dynamicwidthsizing = value;
        m_changeDynamicwidthsizing = true;
    }

    public String getDynamicwidthsizing()
    {
        return m_dynamicwidthsizing;
    }

    public void setHorizontalscrollmode(String value)
    {
        m_horizontalscrollmode = value;
        m_changeHorizontalscrollmode = true;
    }

    public String getHorizontalscrollmode()
    {
        return m_horizontalscrollmode;
    }

    public void setVerticalscrollmode(String value)
    {
        m_verticalscrollmode = value;
        m_changeVerticalscrollmode = true;
    }

    public String getVerticalscrollmode()
    {
        return m_verticalscrollmode;
    }

    public void setSingleclickexecute(String value)
    {
        m_singleclickexecute = ValueManager.decodeBoolean(value, false);
    }

    public String getSingleclickexecute()
    {
        return "" + m_singleclickexecute;
    }

    /**
     * Maps null and "false" to AVOIDROUNDTRIPS_OFF and "true" to AVOIDROUNDTRIPS_ROWCHANGE; any
     * other text is read as a number, with AVOIDROUNDTRIPS_OFF when it is not numeric.
     */
    public void setAvoidroundtrips(String value)
    {
        if (value == null)
        {
            m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;
        }
        else if ("false".equals(value))
        {
            m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;
        }
        else if ("true".equals(value))
        {
            m_avoidroundtrips = AVOIDROUNDTRIPS_ROWCHANGE;
        }
        else
        {
            m_avoidroundtrips = ValueManager.decodeInt(value, AVOIDROUNDTRIPS_OFF);
        }
    }

    public String getAvoidroundtrips()
    {
        return "" + m_avoidroundtrips;
    }

    public void setIndextobevisible(String value)
    {
        // Undecodable input gives -1, which ensureThatIndextobevisibleIsVisibleExecute treats as
        // nothing to scroll to; the flag still triggers that check after the next apply.
        m_indextobevisible = ValueManager.decodeInt(value, -1);
        m_changeIndextobevisible = true;
    }

    public String getIndextobevisible()
    {
        return "" + m_indextobevisible;
    }

    /**
     * Writes straight to the grid, so it throws if called before createComponent has created
     * m_gridView.
     */
    public void setScrollanimationtype(String value)
    {
        m_gridView.setScrollAnimationType(value);
    }

    public String getScrollanimationtype()
    {
        return m_gridView.getScrollAnimationType();
    }
    
    public void setMultiselect(String value)
    {
        m_multiselect = ValueManager.decodeBoolean(value, false);
    }

    public String getMultiselect()
    {
        return "" + m_multiselect;
    }

    public void setMultiselectmode(String value)
    {
        m_multiselectmode = ValueManager.decodeInt(value, MULTISELECTMODE_CTRLCLICK);
    }

    public String getMultiselectmode()
    {
        return "" + m_multiselectmode;
    }

    public void setRowheight(String value)
    {
        // Undecodable input gives 20; any decoded size below 18 is raised to 18 and logged at info
        // level.
        m_rowheight = ValueManager.decodeSize(value, 20);
        if (m_rowheight < 18)
        {
            CLog.L.log(CLog.LL_INF, "ROWHEIGHT was adjusted from " + value + " to " + m_rowheight);
            m_rowheight = 18;
        }
    }

    public String getRowheight()
    {
        return "" + m_rowheight;
    }

    public void setBorderwidth(String value)
    {
        m_borderwidth = ValueManager.decodeInt(value, 0);
    }

    public String getBorderwidth()
    {
        return "" + m_borderwidth;
    }

    public void setBorderheight(String value)
    {
        m_borderheight = ValueManager.decodeInt(value, 0);
    }

    public String getBorderheight()
    {
        return "" + m_borderheight;
    }

    public void setSbmaximum(String value)
    {
        // The flag makes the next apply push the new maximum to both the grid and the scroll
        // container.
        m_sbmaximum = ValueManager.decodeInt(value, 0);
        m_changeSbmaximum = true;
    }

    public String getSbmaximum()
    {
        return "" + m_sbmaximum;
    }

    public void setSbvisibleamount(String value)
    {
        m_sbvisibleamount = ValueManager.decodeInt(value, 0);
    }

    public String getSbvisibleamount()
    {
        return "" + m_sbvisibleamount;
    }

    public void setSbvalue(String value)
    {
        m_sbvalue = ValueManager.decodeInt(value, 0);
    }

    public String getSbvalue()
    {
        return "" + m_sbvalue;
    }

    public int getSbValueAsInteger()
    {
        return m_sbvalue;
    }

    public void setNumberofheaderrows(String value)
    {
        // The flag is only cleared in applyComponentData; the count itself reaches the grid
        // through passSbData on every apply.
        m_numberofheaderrows = ValueManager.decodeInt(value, 0);
        m_changeNumberofheaderrows = true;
    } // setNumerofheaderrows

    public String getNumberofheaderrows()
    {
        return "" + m_numberofheaderrows;
    }

    public void setNumberoffooterrows(String value)
    {
        m_numberoffooterrows = ValueManager.decodeInt(value, 0);
        m_changeNumberoffooterrows = true;
    }

    public String getNumberoffooterrows()
    {
        return "" + m_numberoffooterrows;
    }

    /**
     * An unchanged sequence returns early without raising the flag, so the next apply does not
     * re-send the same sequence to the grid.
     */
    public void setColumnsequence(String value)
    {
        // this can be in case of scrolling graphically updated ...
        if (ValueManager.checkIfStringsAreEqual(value, m_columnsequence))
            return;

        //
        m_columnsequence = value;
        m_changeColumnsequence = true;
        
    } // setColumnsequence

    public String getColumnsequence()
    {
        return m_columnsequence;
    }

    public void setReselectable(String value)
    {
        m_reselectable = ValueManager.decodeBoolean(value, false);
        m_changeReselectable = true;
    } // setReselectable

    public String getReselectable()
    {
        return "" + m_reselectable;
    }

    public void setDrawoddevenrows(String value)
    {
        m_drawoddevenrows = ValueManager.decodeBoolean(value, false);
    }

    public String getDrawoddevenrows()
    {
        return "" + m_drawoddevenrows;
    }

    public void setDrawoddevenbackgroundodd(String value)
    {
        m_drawoddevenbackgroundodd = value;
    } // setDrawoddevenbackgroundodd

    public String getDrawoddevenbackgroundodd()
    {
        return m_drawoddevenbackgroundodd;
    }

    public void setDrawoddevenbackgroundeven(String value)
    {
        m_drawoddevenbackgroundeven = value;
    } // setDrawoddevenbackgroundeven

    public String getDrawoddevenbackgroundeven()
    {
        return m_drawoddevenbackgroundeven;
    }

    public void setRowbgpaint(String value)
    {
        m_rowbgpaint = value;
        m_changeRowbgpaint = true;
    }

    public String getRowbgpaint()
    {
        return m_rowbgpaint;
    }

    public void setRowflusharea(String value)
    {
        m_rowflusharea = ValueManager.decodeBoolean(value, false);
    }

    public String getRowflusharea()
    {
        return "" + m_rowflusharea;
    }

    /**
     * A non-null value is wrapped as a one-element CSV before it is stored and passed to the grid,
     * so the getter returns the encoded form rather than the raw input.
     */
    public void setSelectionbgpaint(String value)
    {
        m_selectionbgpaint = value;
        if (m_selectionbgpaint != null)
            m_selectionbgpaint = ValueManager.encodeCSV(new String[] { m_selectionbgpaint });
        m_gridView.setSelectionBgpaint(m_selectionbgpaint);
    }

    public String getSelectionbgpaint()
    {
        return m_selectionbgpaint;
    }

    /**
     * Like the other selection setters, this applies to the grid at once instead of waiting for
     * applyComponentData.
     */
    public void setSelectioncolor1(String value)
    {
        m_selectioncolor1 = value;
        m_gridView.setSelectionColor1(m_selectioncolor1);
    }

    public String getSelectioncolor1()
    {
        return m_selectioncolor1;
    }

    public void setSelectioncolor2(String value)
    {
        m_selectioncolor2 = value;
        m_gridView.setSelectionColor2(m_selectioncolor2);
    }

    public String getSelectioncolor2()
    {
        return m_selectioncolor2;
    }

    public void setCellselection(String value)
    {
        m_cellselection = ValueManager.decodeBoolean(value, false);
    }

    public String getCellselection()
    {
        return "" + m_cellselection;
    }

    public void setNoscrollmode(String value)
    {
        m_noscrollmode = ValueManager.decodeBoolean(value, false);
    }

    public String getNoscrollmode()
    {
        return "" + m_noscrollmode;
    }

    public void setShowemptyrows(String value)
    {
        m_showemptyrows = ValueManager.decodeBoolean(value, true);
    }

    public String getShowemptyrows()
    {
        return "" + m_showemptyrows;
    }

    public void setBordercolor(String value)
    {
        m_bordercolor = value;
        // The colour is decoded and applied immediately; null clears the grid's border colour.
        if (value != null)
            m_gridView.setBorderColor(FXValueManager.decodeColor(value));
        else
            m_gridView.setBorderColor(null);
    }

    public String getBordercolor()
    {
        return m_bordercolor;
    }

    public void setEmptycolor(String value)
    {
        m_emptycolor = value;
    }

    public String getEmptycolor()
    {
        return m_emptycolor;
    }

    /**
     * An unchanged value returns early, so widths the grid holds from graphical updates are not
     * reset. Otherwise the CSV is decoded and set as the grid's original widths at once, with no
     * change flag.
     */
    public void setColumnwidths(String value) // this value is always the value from the DOM
    {
        // this can be in case of scrolling graphically updated ...
        if (ValueManager.checkIfStringsAreEqual(value, m_columnwidths))
            return;

        //
        m_columnwidths = value;
        int[] widths = ValueManager.decodeStraightSizeCSV(m_columnwidths);
        m_gridView.setOriginalColumnWidths(widths);
    }

    public String getColumnwidths()
    {
        return m_columnwidths;
    }

    /**
     * Same early return and immediate decoding as setColumnwidths, but for the minimum widths.
     */
    public void setMincolumnwidths(String value)
    {
        // this can be in case of scrolling graphically updated ...
        if (ValueManager.checkIfStringsAreEqual(value, m_mincolumnwidths))
            return;

        //
        m_mincolumnwidths = value;
        int[] widths = ValueManager.decodeStraightSizeCSV(m_mincolumnwidths);
        m_gridView.setOriginalMinColumnWidths(widths);
    }

    public String getMincolumnwidths()
    {
        return m_mincolumnwidths;
    }

    /**
     * Unlike setColumnwidths, this only stores the value and raises a flag; applyComponentData
     * decodes it and prefers it over m_columnwidths.
     */
    public void setModcolumnwidths(String value) // this is transition from graphic updated values to "dom-value"
    {
        // this can be in case of scrolling graphically updated ...
        if (ValueManager.checkIfStringsAreEqual(value, m_modcolumnwidths))
            return;

        //
        m_modcolumnwidths = value;
        m_changeModcolumnwidths = true;
        
    }

    public String getModcolumnwidths()
    {
        return m_modcolumnwidths;
    }

    public void setWithrollover(String withrollover)
    {
        m_withrollover = ValueManager.decodeBoolean(withrollover, true);
    }

    public String getWithrollover()
    {
        return "" + m_withrollover;
    }

    public boolean getWithrolloverAsBoolean()
    {
        return m_withrollover;
    }

    //
    // the implementation
    //

    CC_FlexGridScrollContainer m_scrollContainer;

    /**
     * Null until createComponent runs; every setter and method that calls into it depends on that
     * order.
     */
    CC_FlexGrid m_gridView;

    int m_disabledEOGContentRowIndex = Integer.MAX_VALUE;

    int m_hideFromContentRowIndex = -1;

    int m_lastClientVisibleAmount = -1;
    
    boolean m_notifyPageWasCalledForThisRun = false;
    
    /**
     * True until the end of the first applyComponentData run.
     */
    boolean m_applyComponentDataCalledFirstTime = true;

    FIXGRIDROWElement m_lastSelectedFGR = null;

    FIXGRIDROWElement m_rowWaitingForMouseRelease = null;

    /**
     * Set by the grid listener when a cell value changes outside XML processing, and cleared in
     * notifyPageUpdate; reactOnRowSelect uses it to decide whether a deferred selection must go to
     * the server at once.
     */
    boolean m_innerContentGotDirty = false;

    /**
     * Counts applyComponentData runs; incremented first thing in each run.
     */
    private int m_applyCounter = 0;

    int m_columnIndexOfLastSelection = -1;

    long m_lastNonClickEventWhen = new Date().getTime();

    boolean m_justWaitingForMouseReleased = false;

    public FIXGRIDElement()
    {

    }

    /**
     * Deferred server call that checks the dirty flag only when run, so it does nothing if a page
     * update has cleared the flag in the meantime.
     */
    class CallServerRunnerIfContentDirty implements Runnable
    {
        PageElement i_pageElement;

        String i_callId;

        String i_callValue;

        public CallServerRunnerIfContentDirty(PageElement pageElement, String callId, String callValue)
        {
            i_pageElement = pageElement;
            i_callId = callId;
            i_callValue = callValue;
        }

        public void run()
        {
            if (m_innerContentGotDirty)
                getPage().callServerWhenPossible(i_pageElement, i_callId, i_callValue, null);
        }
    }

    class FlexGridListener implements CC_FlexGrid.IListener
    {

        /**
         * Sends the selection as "rowselect(rowIndex,suffix)" to the "<id>.actionbefore" target.
         * With ROWSELECT_NEXTROUNDTRIP the call waits for the next round trip, unless cell content
         * is dirty and round trips are not set to be avoided always.
         */
        @Override
        public void reactOnRowSelect(int rowIndex, String eventParamsSuffix, Stack<CC_Control> controlStack,
                int serverCallMode)
        {
            // identify the control that has been hit
            PageElement pe = findFirstPageElementInControlStack(controlStack);
            if (pe == null)
                pe = m_this;

            // fire the server call
            String callId = getId() + ".actionbefore";
            String callValue = "rowselect(" + rowIndex + "," + eventParamsSuffix + ")";
            // The selection is registered as dirty before any call. It therefore reaches the
            // server with the next round trip even when serverCallMode is neither 10 nor 11.
            registerDirtyInformation(callId, callValue);
            if (serverCallMode == ROWSELECT_IMMEDIATE)
            {
                getPage().callServerWhenPossible(pe, callId, callValue, null);
            }
            else if (serverCallMode == ROWSELECT_NEXTROUNDTRIP)
            {
                // Dirty cell content forces an immediate call, so the edited values and the
                // selection reach the server together, unless AVOIDROUNDTRIPS_ALWAYS is set.
                if (m_avoidroundtrips == AVOIDROUNDTRIPS_ALWAYS || m_innerContentGotDirty == false)
                {
                    getPage().callServerWithNextRoundTrip(callId, callValue);
                }
                else
                {
                    getPage().callServerWhenPossible(pe, callId, callValue, null);
                }
            }
        }

        @Override
        public void reactOnControlSelect(int rowIndex, String eventParamsSuffix, Stack<CC_Control> controlStack)
        {
            // identify the control that has been hit
            PageElement pe = findFirstPageElementInControlStack(controlStack);
            if (pe == null)
                pe = m_this;

            // fire the server call
            getPage().callServerWhenPossible(pe, getId() + ".action",
                    "rowcontrolselect(" + rowIndex + "," + eventParamsSuffix + ")", null);

        }

        @Override
        public void reactOnShiftSelect(int rowIndex, String eventParamsSuffix, Stack<CC_Control> controlStack)
        {
            // identify the control that has been hit
            PageElement pe = findFirstPageElementInControlStack(controlStack);
            if (pe == null)
                pe = m_this;

            // fire the server call
            getPage().callServerWhenPossible(pe, getId() + ".action",
                    "rowshiftselect(" + rowIndex + "," + eventParamsSuffix + ")", null);

        }

        @Override
        public void reactOnExecute(int rowIndex, CC_FlexGridRow row, int colIndex, String eventParamsSuffix, Stack<CC_Control> controlStack)
        {
            // identify the control that has been hit
            PageElement pe = findFirstPageElementInControlStack(controlStack);
            if (pe == null)
                pe = m_this;

            // fire the server call
            getPage().callServerWhenPossible(pe, getId() + ".action",
                    "rowexecute(" + rowIndex + "," + eventParamsSuffix + ")", null);

        }

        @Override
        public void reactOnMove(int numOfLines, Stack<CC_Control> controlStack)
        {
            // identify the control that has been hit
            PageElement pe = findFirstPageElementInControlStack(controlStack);
            if (pe == null)
                pe = m_this;

            // fire the server call
            getPage().callServerWhenPossible(pe, getId() + ".action",
                    "move(" + numOfLines + "," + GlobalEventHandler.getShiftKeyIsPressed() + ")", null);

            // select all in the currently focussed element
            getPage().callSelectAllInCurrentlyFocussedPageElementDelayed();
        }

        @Override
        public void reactOnInnerValueUpdate()
        {
            // Changes caused by applying server XML must not mark the content dirty, or the next
            // selection would trigger a needless immediate call.
            if (getPage().isJustProcessingXML())
                return;
            m_innerContentGotDirty = true;
        }

        @Override
        public void reactOnLastLineDown()
        {
            getPage().callServerWhenPossible(FIXGRIDElement.this, getId() + ".action", "gridlastlinedown()", null);
        }

        @Override
        public void reactOnFirstLineUp()
        {
            getPage().callServerWhenPossible(FIXGRIDElement.this, getId() + ".action", "gridfirstlineup()", null);
        }

        @Override
        public void reactOnScrollDelta(int delta)
        {
            scrollFixgrid(delta);
        }

        @Override
        public void reactOnColumnWidthUpdate(int[] newColumnWidths)
        {
            sendColumnUpdate(newColumnWidths);
        }

        @Override
        public void reactOnColumnSequenceUpate(int[] newColumnsSequence)
        {
            sendColumnSequenceUpdate(newColumnsSequence);
        }

        @Override
        public void reactOnSort(String sortReference)
        {
            sendSort(sortReference);
        }

        @Override
        public void reactOnSelectAll()
        {
            getPage().callServerWhenPossible(m_this, getId() + ".action", "gridselectall()", null);
        }

    }

    @Override
    public void createComponent()
    {
        m_gridView = new CC_FlexGrid(getPage());
        m_gridView.setListener(new FlexGridListener());
        m_scrollContainer = new CC_FlexGridScrollContainer(getPage(), m_gridView);
        m_scrollContainer.setListener(new CC_FlexGridScrollContainer.IListener()
        {

            @Override
            public void reactOnScrollUp()
            {
                executeFixgridCommand("scrollPageUp");
            }

            @Override
            public void reactOnScrollDown()
            {
                executeFixgridCommand("scrollPageDown");
            }

            @Override
            public void reactOnScrollLongUp()
            {
                executeFixgridCommand("scrollToBegin");
            }

            @Override
            public void reactOnScrollLongDown()
            {
                executeFixgridCommand("scrollToEnd");
            }

            @Override
            public void reactOnScrollDelta(int delta)
            {
                scrollFixgrid(delta);
            }

            @Override
            public void reactOnResize()
            {
            }

        });
        // Registration makes the page call notifyPageUpdate after each server response and
        // notifyCallServer before each server call.
        getPage().addNotifiedByPageUpdateElements(this);
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public CC_Control getComponent()
    {
        return m_scrollContainer;
    }

    public CC_FlexGrid getFlexGrid()
    {
        return m_gridView;
    }

    public CC_FlexGridScrollContainer getScrollContainer()
    {
        return m_scrollContainer;
    }

    @Override
    public void applyComponentData()
    {
        m_applyCounter++;
        m_notifyPageWasCalledForThisRun = false;
        // A set height means variable height, and then empty rows are shown regardless of the
        // showemptyrows property.
        if (getHeight() != null)
        {
            // if height is variable, empty rows are always shown
            m_showemptyrows = true;
        }
        //
        // determine visible amount
        //
        // first of all: we now set the property value in the scrollbarcontainer
        m_scrollContainer.setCurrentSbvisibleamount(m_sbvisibleamount);

        //
        // apply basic data to the gridview
        //
        m_gridView.setScrollByDragDrop(m_scrollbydragdrop);
        m_gridView.setDrawOddEvenRows(m_drawoddevenrows);
        m_gridView.setColorEvenRows(m_drawoddevenbackgroundeven);
        m_gridView.setColorOddRows(m_drawoddevenbackgroundodd);
        m_gridView.setShowemptyrows(m_showemptyrows);

        //
        // selection
        //
        m_gridView.setMultiselect(m_multiselect);
        m_gridView.setMultiselectmode(m_multiselectmode);
        m_gridView.setAvoidroundtrips(m_avoidroundtrips);
        m_gridView.setSingleclickexecute(m_singleclickexecute);

        // Scrolling is switched on or off in both the grid and the scroll container, so that
        // neither mouse wheel nor scrollbar moves the view when disabled.
        if (m_changeScrollingenabled)
        {
            m_changeScrollingenabled = false;
            m_gridView.setScrollingEnabled(m_scrollingenabled);
            m_scrollContainer.setScrollingEnabled(m_scrollingenabled);
        }
        
        if (m_changeBorderdashing)
        {
            m_changeBorderdashing = false;
            // The value is a space-separated list, for example "4 2", which becomes the dash array
            // {4.0, 2.0}; a token decodeDouble cannot read takes its fallback of 1. Any exception
            // keeps the previous dash array, and null or empty input clears it.
            if (m_borderdashing != null && m_borderdashing.length() != 0)
            {
                try
                {
                    String[] dashs = ValueManager.tokenize(m_borderdashing, " ");
                    double[] ddashs = new double[dashs.length];
                    for (int i = 0; i < dashs.length; i++)
                    {
                        ddashs[i] = ValueManager.decodeDouble(dashs[i], 1);
                    }
                    m_gridView.setCellBorderDashArray(ddashs);
                }
                catch (Throwable e)
                {
                    // invalid input is ignored
                }
            }
            else
            {
                m_gridView.setCellBorderDashArray(null);
            }
        }

        if (m_changeRolloverbgpaint)
        {
            m_changeRolloverbgpaint = false;
            m_gridView.setRolloverBgpaint(m_rolloverbgpaint);
        }
        
        if (m_changeReselectable)
        {
            m_changeReselectable = false;
            m_gridView.setReselectable(m_reselectable);
        }
        
        //
        // view
        //
        if (m_changeVerticalscrollmode)
        {
            m_changeVerticalscrollmode = false;
            m_scrollContainer.setVerticalscrollmode(m_verticalscrollmode);
        }
        if (m_changeHorizontalscrollmode)
        {
            m_changeHorizontalscrollmode = false;
            m_scrollContainer.setHorizontalscrollmode(m_horizontalscrollmode);
        }
        if (m_changeDynamicwidthsizing)
        {
            m_changeDynamicwidthsizing = false;
            // Null switches dynamic width sizing off in the grid; otherwise the CSV is decoded
            // into one int per column.
            if (m_dynamicwidthsizing == null)
            {
                m_gridView.setDynamicWidthSizing(null);
            }
            else
            {
                int[] values = ValueManager.decodeStraighIntCSV(m_dynamicwidthsizing);
                m_gridView.setDynamicWidthSizing(values);
            }
        }
        //
        // height of grid
        //
        if (getHeight() == null) // if the fixgrid height is unspecified, we take the statefull visible amount
        {
            // set in gridview
            m_gridView.setFixNumberOfContentRows(m_sbvisibleamount);
            // set in scrollcontainer
            m_scrollContainer.setCurrentSbvisibleamount(m_sbvisibleamount);
        }

        // set scrolling values
        if (m_changeSbmaximum)
        {
            // The new maximum goes to both grid and container. With no height and empty rows
            // hidden, the run is additionally marked in m_notifyPageWasCalledForThisRun.
            m_changeSbmaximum = false;
            m_gridView.setCurrentSbmaximum(m_sbmaximum);
            m_scrollContainer.setCurrentSbmaximum(m_sbmaximum);
            if (!m_showemptyrows && getHeight() == null)
            {
                m_notifyPageWasCalledForThisRun = true;
            }
        }
        if (m_changeRowbgpaint)
        {
            m_changeRowbgpaint = false;
            m_gridView.setRowbgpaint(m_rowbgpaint);
        }

        //
        // header area row
        //
        m_gridView.setRowheight(m_rowheight);

        //
        // layout of rows
        //
        if (m_changeColumnsequence)
        {
            // Null removes a custom sequence from the grid; odd/even striping is redrawn after
            // each sequence change.
            m_changeColumnsequence = false;
            if (m_columnsequence == null)
            {
                m_gridView.setColumnSequence(null);
            }
            else
            {
                int[] sequence = ValueManager.decodeStraighIntCSV(m_columnsequence);
                m_gridView.setColumnSequence(sequence);
            }
            m_gridView.drawOddEvenRows(true);
            

        }
        if (m_changeModcolumnwidths)
        {
            m_changeModcolumnwidths = false;
            // The modified widths win; if they were cleared to null, the grid falls back to the
            // widths from m_columnwidths.
            if (m_modcolumnwidths != null)
            {
                int[] widths = ValueManager.decodeStraightSizeCSV(m_modcolumnwidths);
                m_gridView.setOriginalColumnWidths(widths);
            }
            else if (m_columnwidths != null)
            {
                int[] widths = ValueManager.decodeStraightSizeCSV(m_columnwidths);
                m_gridView.setOriginalColumnWidths(widths);
            }
        }


        if (m_changeNumberoffooterrows || m_changeNumberofheaderrows)
        {
            // Only the flags are reset here; the header and footer counts are passed further down
            // through passSbData.
            m_changeNumberoffooterrows = false;
            m_changeNumberofheaderrows = false;
        }

        //
        // passing the visual bounds to the FlexGrid
        //
        m_gridView.setBorderWidth(m_borderwidth);
        m_gridView.setBorderHeight(m_borderheight);

        //
        // pass the current scroll position
        //
        int sbMaximumToSet = m_sbmaximum;
        int sbValueToSet = m_sbvalue;
        CLog.L.log(CLog.LL_INF, "Setting scrollbar params: " + sbValueToSet);
        // The scroll position is pushed to grid and container on every apply, whether or not it
        // changed.
        m_gridView.setCurrentSbvalue(m_sbvalue);
        m_scrollContainer.setCurrentSbvalue(m_sbvalue);

        //
        // set scrollbar data
        //
        boolean variableHeight = (getHeight() != null);
        m_scrollContainer.setVariableHeight(variableHeight);
        // The grid gets all scrollbar figures in one call, and the container is told afterwards
        // that new data is in place.
        m_gridView.passSbData(variableHeight, m_sbvalue, m_sbmaximum, m_sbvisibleamount, m_numberofheaderrows,
                m_numberoffooterrows);
        m_scrollContainer.passSbDataUpdated();

        //
        // handle children (let all children update the column information)
        //
        super.applyComponentData();

        //
        // scroll to row to be visible
        //
        if (m_changeIndextobevisible)
        {
            // The scroll check runs after super.applyComponentData so the rows are already in
            // place when it is scheduled.
            m_changeIndextobevisible = false;
            ensureThatIndextobevisibleIsVisible();
        }
        
        // 
        // finish
        //
        m_applyComponentDataCalledFirstTime = false;
    }

    /**
     * The real size of the flexgrid may not yet be known when this is called, so the number of visible rows
     * would be wrong. The check is therefore repeated later until the bounds of the grid are set.
     */
    private void ensureThatIndextobevisibleIsVisible()
    {

        CCFxUtil.invokeMuchLater(new Runnable()
        {

            @Override
            public void run()
            {
                // While the grid has no bounds, the check is queued again through invokeMuchLater,
                // and this repeats with no limit until the bounds are set.
                if (m_gridView.getBoundsSet())
                {
                    ensureThatIndextobevisibleIsVisibleExecute();
                }
                else
                {
                    CCFxUtil.invokeMuchLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            ensureThatIndextobevisibleIsVisible();
                        }
                    });
                }
            }
        });
    }
    
    private void ensureThatIndextobevisibleIsVisibleExecute()
    {
        // The actual number of content rows depends on the grid's real height and can differ from
        // m_sbvisibleamount.
        int actualSbvisibleamount = m_gridView.getActualNumberOfContentRows();
        // Nothing is done for indexes of 0 or less, for indexes at or beyond m_sbvisibleamount, or
        // for indexes already among the rows actually shown.
        if (m_indextobevisible <= 0)
            return;
        if (m_indextobevisible >= m_sbvisibleamount)
            return;
        if (m_indextobevisible < actualSbvisibleamount)
        { // the visible amount depends on the maximum/amount filling height of the scrolling area
            return; // within visible rows
        }
        CLog.L.log(CLog.LL_INF, "##############################################################");
        CLog.L.log(CLog.LL_INF, "########## item that should be visible is not visible!");
        CLog.L.log(CLog.LL_INF, "########## ...m_indextobevisible " + m_indextobevisible);
        CLog.L.log(CLog.LL_INF, "########## ...m_sbvisibleamount " + m_sbvisibleamount);
        CLog.L.log(CLog.LL_INF, "########## ...actualSbvisibleamount " + actualSbvisibleamount);
        CLog.L.log(CLog.LL_INF, "########## ...gridView " + m_gridView.getWidth() + "/" + m_gridView.getHeight() + "/" + m_gridView.getBoundsSet());
        CLog.L.log(CLog.LL_INF, "##############################################################");
        // The request scrolls just far enough to make the row the last visible one. Example:
        // m_sbvalue 10, index 12, 8 rows actually shown gives 10 + (12 - 8 + 1) = 15, sent as
        // "scroll(15,12)".
        int newSbvalue = m_sbvalue + (m_indextobevisible - actualSbvisibleamount + 1);
        getPage().callServerWhenPossible(m_this, getId() + ".action", "scroll(" + newSbvalue + ","
                + m_indextobevisible + ")", null);
        // Cleared so a later apply without a new value does not request the same scroll again.
        m_indextobevisible = -1;

    }

    @Override
    public void registerChild(PageElement child)
    {
        // Children must be FIXGRIDROWElement; each one's grid row is appended to the grid after
        // the default registration.
        super.registerChild(child); // default behavior
        // but also add to fixgrid ....
        m_gridView.addRow(((FIXGRIDROWElement) child).getGridRow());
    }

    @Override
    public void removeChild(PageElement child)
    {
        // ask fixgrid to remove the associated row-control
        m_gridView.removeRow(((FIXGRIDROWElement) child).getGridRow());
        // do the default stuff
        super.removeChild(child); // default behavior
    }

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate(); // default behavior
        // After a server response, widths are readjusted for dynamic sizing, cell content counts
        // as clean again, and the container stops waiting for a scroll response.
        m_gridView.adjustWidthsAccordingToDynamicWidthSizing(true);
        m_innerContentGotDirty = false;
        m_scrollContainer.resetWaitingForResponse();
    }

    @Override
    public boolean notifyCallServer()
    {
        super.notifyCallServer(); // default behavior
        // Before every server call, the rows actually visible are sent as "clientvisibleamount"
        // dirty information, so the server can size the row range it sends.
        int actualVisibleAmount = getScrollContainer().getActualSbVisibleAmount();
        registerDirtyInformation(getId() + ".clientvisibleamount", "" + actualVisibleAmount, false, false, null,
                false);
        return true;
    }

    long m_mousePressedStamp = 0;

    float m_mousePressedX;

    float m_mousePressedY;

    FIXGRIDROWElement m_mousePressedRow;

    float m_mouseReleasedX;

    float m_mouseReleasedY;

    FIXGRIDROWElement m_mouseReleasedRow;

    float m_mouseMovedX;

    float m_mouseMovedY;

    FIXGRIDROWElement m_mouseMovedRow;

    /**
     * The column element is expected right before the row on the element stack; its position among
     * the row's children is the column index. Example: stack [cell, column, row] gives column's
     * index within the row. If the row is missing or at index 0, or any other step fails, the
     * result is -1.
     */
    private int calculateColumnIndex(FIXGRIDROWElement fgr, Stack<PageElement> elementStack)
    {
        try
        {
            int thisIndex = elementStack.indexOf(fgr);
            PageElement columnPE = elementStack.get(thisIndex - 1);
            return fgr.getChildren().indexOf(columnPE);
        }
        catch (Throwable t)
        {
            return -1;
        }
    }

    /**
     * Nothing is sent while the page processes XML, since the scroll position then comes from the
     * server.
     */
    private void scrollFixgrid(int byValue)
    {
        if (getPage().isJustProcessingXML())
            return;
        int currentSbvalue = m_sbvalue;
        int newValue = m_sbvalue + byValue;
        // The target is clamped into [0, maximum - visible]. Example: value 90, delta 15, 10 rows
        // visible, maximum 100 gives 105, which is clamped to 90.
        if (newValue + m_scrollContainer.getActualSbVisibleAmount() > m_sbmaximum)
        {
            newValue = m_sbmaximum - m_scrollContainer.getActualSbVisibleAmount();
        }
        if (newValue < 0)
            newValue = 0;
        // A target equal to the current value only stops the animation and resets the container's
        // vertical shift; no server call is made.
        if (newValue == currentSbvalue)
        {
            animateStop();
            m_scrollContainer.resetYShift();
            return;
        }
        if (byValue > 0)
        {
            animate(false);
        }
        else
        {
            animate(true);
        }
        // The new position is only requested here; m_sbvalue changes when the server answers and
        // the element is applied again.
        getPage()
                .callServerWhenPossible(this, getId() + ".action", "scroll(" + newValue + ")", null);
    }

    /**
     * Turns a named scroll command into a "scroll(n)" action based on the current server-given
     * value and the actual visible row count. Each branch returns without a call when the target
     * is out of range or equal to the current value; "selectNextLine" and unknown commands do
     * nothing.
     */
    public void executeFixgridCommand(String command)
    {
        int currentSbvalue = m_sbvalue;
        if ("scrollLineUp".equals(command))
        {
            // At the top, line up does nothing rather than clamping.
            int newValue = m_sbvalue - 1;
            if (newValue < 0)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("scrollLineDown".equals(command))
        {
            int newValue = m_sbvalue + 1;
            // Line down is refused when the next line would push the visible window past
            // m_sbmaximum.
            if (newValue + m_scrollContainer.getActualSbVisibleAmount() > m_sbmaximum)
                return;
            if (newValue == currentSbvalue)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("scrollPageUp".equals(command))
        {
            // Page up moves back by the visible row count, clamped at 0.
            int newValue = m_sbvalue - m_scrollContainer.getActualSbVisibleAmount();
            if (newValue < 0)
                newValue = 0;
            if (newValue == currentSbvalue)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("scrollPageDown".equals(command))
        {
            // Page down moves by the visible row count but stops at the last full page. Example:
            // value 10, 10 visible, maximum 25 gives 20, clamped to 15.
            int newValue = m_sbvalue + m_scrollContainer.getActualSbVisibleAmount();
            if (newValue + m_scrollContainer.getActualSbVisibleAmount() > m_sbmaximum)
            {
                newValue = m_sbmaximum - m_scrollContainer.getActualSbVisibleAmount();
            }
            // A negative target appears only when the maximum is smaller than the visible amount,
            // and then no call is made.
            if (newValue < 0)
                return;
            if (newValue == currentSbvalue)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("scrollToBegin".equals(command))
        {
            int newValue = 0;
            if (newValue == currentSbvalue)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("scrollToEnd".equals(command))
        {
            // The last full page starts at maximum minus visible rows, with 0 when all rows fit.
            int newValue = m_sbmaximum - m_scrollContainer.getActualSbVisibleAmount();
            if (newValue < 0)
                newValue = 0;
            if (newValue == currentSbvalue)
                return;
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "scroll(" + newValue + ")", null);
        }
        else if ("selectNextLine".equals(command))
        {
            // line selection commands are not handled here
        }

    }

    private void animate(boolean toTop)
    {
    }
    
    private void animateStop()
    {
    }

    private FIXGRIDROWElement findRowAtMousePosition(float rawX, float rawY)
    {
      return null;
    }

    public void processSort(String sortInfo)
    {
        // The sort info is sent as the only argument, with no modifier key state, unlike sendSort.
        String methodCall = ValueManager.encodeMethod("sort", new String[] { sortInfo });
        getPage().callServerWhenPossible(this, getId() + ".action", methodCall, null);
    }

    private void setLastNonClickMouseEvent(long l, String reason)
    {
        // Records the time of the last non-click event and ends any wait for a mouse release; the
        // reason argument is not used.
        m_justWaitingForMouseReleased = false;
        m_lastNonClickEventWhen = l;
    }
    
    private void sendColumnSequenceUpdate(int[] newColumnsSequence)
    {

        // we always update the dom node, so that a relayout keeps the new values
        m_columnsequence = ValueManager.encodeStraightIntCSV(newColumnsSequence);
        registerDirtyInformation(getId() + ".columnsequence", m_columnsequence);
        
        if (!m_flushcolumnupdates)
            return;
        String methodCall = ValueManager.encodeMethod("columnupdate", new String[0]);
        getPage().callServerWhenPossible(this, getId() + ".action", methodCall, null);
    }

    private void sendColumnUpdate(int[] newColumnWidths)
    {

        // The grid's widths are encoded and stored as the modified widths, then registered as
        // dirty like the column sequence. An immediate "columnupdate()" follows only with
        // flushcolumnupdates on.
        m_modcolumnwidths = ValueManager.encodeStraightSizeCSV(newColumnWidths);
        CLog.L.log(CLog.LL_INF, "Control sizes now: " + m_modcolumnwidths);

        // we always update the dom node, so that a relayout keeps the new values
        registerDirtyInformation(getId() + ".modcolumnwidths", m_modcolumnwidths);
        
        if (!m_flushcolumnupdates)
            return;
        String methodCall = ValueManager.encodeMethod("columnupdate", new String[0]);
        getPage().callServerWhenPossible(this, getId() + ".action", methodCall, null);
    }

    private void sendSort(String sortReference)
    {
        // The second argument is the control key state, forced to false when multi-column sort is
        // off. This lets the server tell an added sort column from a replacing one.
        boolean shiftKeyPressed = GlobalEventHandler.getControlKeyIsPressed();
        if (!m_multicolumnsort)
            shiftKeyPressed = false;
        String methodCall = ValueManager.encodeMethod("sort", new String[] { sortReference, shiftKeyPressed + "" });
        getPage().callServerWhenPossible(this, getId() + ".action", methodCall, null);
    }

}
