/*
 * Shared constants for the custom controls: event codes, processing markers, alignment and
 * placement codes, style-value keys, scroll modes, paper defaults and one drag-and-drop data
 * format. Every field of an interface is implicitly public, static and final, including those
 * declared here with only "static", so none of them can be reassigned. Each group is its own
 * numbering space and values repeat across groups (1 is both ALREADYPROCESSED_HOTKEY and
 * EVENT_mousePressed), so a value must only be compared with constants of its own group.
 */
package org.daltenia.fxclient.cccontrols;

import javafx.scene.input.DataFormat;

public interface ICCConstants 
{
    /**
     * The markers use 1 to 16 with no gap or repeat; this one holds 15 although it is declared
     * first, so a new marker should take 17 rather than follow source order.
     */
    static final int ALREADYPROCESSED_POPUPMENU = 15;
    
    static final int ALREADYPROCESSED_HOTKEY = 1;
    static final int ALREADYPROCESSED_ROLLOVER = 2;
    static final int ALREADYPROCESSED_DRAGDROP = 3;
    static final int ALREADYPROCESSED_FOCUSAFTERCLICK = 4;
    static final int ALREADYPROCESSED_FOCUSBGPAINTAPPLIED = 5;
    static final int ALREADYPROCESSED_WINDOWMOVER = 6;
    static final int ALREADYPROCESSED_INVOKE = 7;
    static final int ALREADYPROCESSED_ONLINEHELP = 8;
    static final int ALREADYPROCESSED_TOOLTIP = 9;
    static final int ALREADYPROCESSED_SCROLL = 10;
    static final int ALREADYPROCESSED_KEYNAVIGATION = 11;
    static final int ALREADYPROCESSED_WHEELSCROLL = 12;
    static final int ALREADYPROCESSED_KEYSENSITIVE = 13;
    static final int ALREADYPROCESSED_FOCUSSENSITIVE = 14;
    static final int ALREADYPROCESSED_FOCUSLOST = 16;
    
    
    /**
     * Row vertical alignment uses 0, 1 and 3 with 2 unused, so callers must compare against these
     * names rather than assume a continuous range.
     */
    static final int ROWALIGNMENTY_CENTER = 0;
    static final int ROWALIGNMENTY_TOP = 1;
    static final int ROWALIGNMENTY_BOTTOM = 3; 

    enum VALIGN
    {
        TOP,
        MIDDLE,
        BOTTOM
    }
    
    enum ALIGN
    {
        LEFT,
        CENTER,
        RIGHT
    }

    enum USERHINTDIRECTION
    {
        BOTTOM,
        TOP
    }
    
    /**
     * The event codes use every value from 1 to 34 exactly once, so a code identifies one event
     * type; they are not in declaration order (mouseClicked is 15, mouseReleasedAlways is 34), so
     * a new code should take 35.
     */
    static final int EVENT_mousePressed = 1;
    static final int EVENT_mouseRightPressed = 6;
    static final int EVENT_mouseClicked = 15;
    static final int EVENT_mouseRightClicked = 26;
    static final int EVENT_mouseRightReleased = 20;
    static final int EVENT_mouseReleased = 2;
    static final int EVENT_mouseReleasedAlways = 34;
    static final int EVENT_mouseDoubleClicked = 27;
    static final int EVENT_focusGained = 3;
    static final int EVENT_focusLost = 4;
    static final int EVENT_contentChanged = 5;
    static final int EVENT_keyPressed = 7;
    static final int EVENT_keyReleased = 8;
    static final int EVENT_actionPerformed = 9;
    static final int EVENT_mouseEntered = 10;
    static final int EVENT_mouseExited = 11;
    static final int EVENT_f1request = 12;
    static final int EVENT_mouseMoved = 13;
    static final int EVENT_mouseReleasedAndNotMoved = 14;
    static final int EVENT_mouseDragged = 16;
    static final int EVENT_valueUpdate = 17;
    static final int EVENT_serverCalled = 29;
    
    // combo and list
    static final int EVENT_comboClosed = 18;
    static final int EVENT_comboOpened = 19;
    
    static final int EVENT_dragDetected = 21;
    static final int EVENT_dragOver = 22;
    static final int EVENT_dragEntered = 23;
    static final int EVENT_dragExited = 24;
    static final int EVENT_dropped = 25;
    static final int EVENT_dragDone = 28;
    
    static final int EVENT_scrollUp = 30;
    static final int EVENT_scrollDown = 31;
    static final int EVENT_wheelUp = 32;
    static final int EVENT_wheelDown = 33;

    static final int MULTISELECTMODE_CTRLCLICK = 0;
    static final int MULTISELECTMODE_MULTICLICKS = 1;
    
    static final int AVOIDROUNDTRIPS_OFF = 0;
    static final int AVOIDROUNDTRIPS_ROWCHANGE = 1;
    static final int AVOIDROUNDTRIPS_ALWAYS = 2;
    
    static final String DROPZONE_horizontalsplit = "horizontalsplit";
    static final String DROPZONE_verticalsplit = "verticalsplit";
    static final String DROPZONE_edges = "edges";
    static final String DROPZONE_sides = "sides";
    static final String DROPZONE_sidesandcenter = "sidesandcenter";
    static final String DROPZONE_grid = "grid";

    /**
     * Row-selection timing codes start at 10, apart from the 0 to 2 values of the round-trip codes
     * above.
     */
    static final int ROWSELECT_IMMEDIATE = 10;
    static final int ROWSELECT_NEXTROUNDTRIP = 11;
    
    /**
     * Created once when the interface is initialised; JavaFX rejects a second DataFormat with the
     * same identifier, so other code must reuse this constant instead of constructing its own.
     */
    static final DataFormat DATAFORMAT_CC = new DataFormat("org.daltenia.dragsenddropreceive");

    static final String SV_styleSequence = "styleSequence";
    static final String SV_gridselectioncolor1 = "gridselectioncolor1";
    static final String SV_gridselectioncolor2 = "gridselectioncolor2";
    /**
     * Unlike their neighbours, these two keys carry the SV_ prefix inside the string, so the
     * stored and looked-up text is SV_gridrollovercolor1 and SV_gridrollovercolor2.
     */
    static final String SV_gridrollovercolor1 = "SV_gridrollovercolor1";
    static final String SV_gridrollovercolor2 = "SV_gridrollovercolor2";
    static final String SV_focusbgpaint = "focusbgpaint";
    static final String SV_rolloverbgpaint = "rolloverbgpaint";
    static final String SV_mousepressedbgpaint = "mousepressedbgpaint";
    static final String SV_keypressedbgpaint = "keypressedbgpaint";
    static final String SV_highlightbgpaint = "highlightbgpaint";
    static final String SV_bgpaint_error = "bgpaint_error";
    static final String SV_bgpaint_mandatory = "bgpaint_mandatory";
    static final String SV_bgpaint_errorcombo = "bgpaint_errorcombo";
    static final String SV_bgpaint_mandatorycombo = "bgpaint_mandatorycombo";
    static final String SV_tooltipfont = "tooltipfont";
    /**
     * The key text differs from the constant name: lookups use "gridMouseWheelSteps".
     */
    static final String SV_fixgrid_mousewheelsteps = "gridMouseWheelSteps";
    static final String SV_scrollpane_mousewheeldelta = "scrollPaneMouseWheelDelta";
    static final String SV_paintarea_animationduration = "paintarea_animationduration";
    static final String SV_pdfprintimagescale = "pdfprintimagescale";
    
    /**
     * Two paint commands joined by ";": a filled rounded rectangle and then its rounded border,
     * both inset by 2 with a size of 100%-4.
     */
    static final String  BGPAINT_DEFAULTSYSTEMDIALOG = "roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)";
    
    /**
     * Vertical and horizontal modes use the same four strings, so a value valid for one axis is
     * also valid for the other.
     */
    static final String VSCROLLMODE_AUTO = "auto";
    static final String VSCROLLMODE_AUTOWITHRESIZE = "autowithresize";
    static final String VSCROLLMODE_ALWAYS = "always";
    static final String VSCROLLMODE_HIDDEN = "hidden";

    static final String HSCROLLMODE_AUTO = "auto";
    static final String HSCROLLMODE_ALWAYS = "always";
    static final String HSCROLLMODE_HIDDEN = "hidden";
    static final String HSCROLLMODE_AUTOWITHRESIZE = "autowithresize";
    
    
    enum HIDDENMODE { HIDE, SIZE }
    
    static final String XSTYLE_GRIDSCROLLBARWIDTH = "gridScrollBarWidth";
    
    /**
     * Placement codes are not in declaration order: top 1, left 2, bottom 3, right 4.
     */
    static final int TABPLACEMENT_TOP = 1;
    static final int TABPLACEMENT_BOTTOM = 3;
    static final int TABPLACEMENT_LEFT = 2;
    static final int TABPLACEMENT_RIGHT = 4;
    
    static final double PAPERWIDTH_DEFAULT = 8.267;
    static final double PAPERHEIGHT_DEFAULT = 11.692;
    static final double PAPER_PRINTMARGIN_DEFAULT = 0.1;
    
    // alignment in paper
    static int ALIGN_CENTER = 0;
    /**
     * Implicitly final despite the missing keyword; with center at 0 above, the codes run top 1,
     * left 2, bottom 3, right 4.
     */
    static int ALIGN_TOP = 1;
    static int ALIGN_LEFT = 2;
    static int ALIGN_BOTTOM = 3;
    static int ALIGN_RIGHT = 4;
    
    // position relative to a control
    static int REL_POPUP_POSITION_BOTTOM = 0;
    /**
     * With bottom at 0 above, the positions run top 1, left 2, right 3, and UNDEFINED takes 4.
     */
    static int REL_POPUP_POSITION_TOP = 1;
    static int REL_POPUP_POSITION_LEFT = 2;
    static int REL_POPUP_POSITION_RIGHT = 3;
    static int REL_POPUP_POSITION_UNDEFINED = 4;
    
    // special properties
    static String PROP_CLIENTNAME = "CCClientName";
    
}
