/*
 * Base for page elements that keep server-sent attribute values as strings and flags and push them
 * onto a CC_Control. Most setters decode their value into a field and raise a matching change
 * flag; applyComponentData later walks the flags in a fixed order, clears each one, forwards the
 * value to the component and wraps the whole pass in blockStyleApply/unblockStyleApply. The inner
 * ControlListener is attached once a component exists and turns clicks, focus, key, tooltip and
 * help events into server calls through the page. The flush, hotkey, popup-menu and drop helpers
 * also route user input back to the server. updateComponentAfterCreation ends the creation phase,
 * and destroy/destroyElement detach the element from its component, parent and page in a set
 * order.
 */
package org.daltenia.fxclient.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.ICC_ControlOwner;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_TextInputControl;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.cccontrols.impl.ICC_EditText;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.elements.impl.FIXGRIDROWElement;
import org.daltenia.fxclient.elements.impl.POPUPMENUElement;
import org.daltenia.fxclient.page.GlobalEventHandler;
import org.daltenia.fxclient.page.IEventConstants;
import org.daltenia.fxclient.page.Page_GlobalHotkeys;

/**
 * Base class of page elements that are represented by a CC_Control. Attribute
 * values are kept as strings/flags and are transferred to the component in
 * applyComponentData.
 */
public abstract class PageElement extends PageElementBase implements IEventConstants, ICCConstants, ICC_ControlOwner {

    /**
     * When false, processFlushing returns at once, so user changes are only registered as dirty
     * and no flush(...) call is sent.
     */
    boolean m_flush = false;

    /**
     * Read directly by the listener at event time, so it has no change flag: value changes and
     * focus gains are reported to the page's flush area only while this is true.
     */
    boolean m_flusharea = false;

    /**
     * Decoded with default 0 and forwarded only to components that implement ICC_EditText.
     */
    int m_flushtimer = 0;
    boolean m_changeFlushtimer = false;

    boolean m_statusbarneutral = false;

    boolean m_avoidvalidations = false;

    /**
     * Most attributes follow this pattern: the field holds the last decoded value, and the
     * m_change... flag tells applyComponentData it still has to push it. The flag is cleared on
     * that pass even when there is no component, so the value is not retried until it is set
     * again.
     */
    String m_background;
    boolean m_changeBackground = false;

    String m_foreground;
    boolean m_changeForeground = false;

    String m_bgpaint;
    boolean m_changeBgpaint = false;

    /**
     * Has no flag of its own: setPlaceholder raises m_changeBgpaint, because the placeholder is
     * drawn as an extra bgpaint command.
     */
    String m_placeholder;

    String m_rounding;
    boolean m_changeRounding = false;

    private String m_font;
    private boolean m_changeFont = false;

    /**
     * Starts as true, so an element that is created enabled never raises m_changeEnabled.
     * applyComponentData therefore enables the component explicitly during creation.
     */
    protected boolean m_enabled = true;
    protected boolean m_changeEnabled = false;

    boolean m_doubleclickenabled = false;
    boolean m_keepcaret = false;

    String m_padding;
    boolean m_changePadding = false;

    /**
     * Horizontal and vertical alignment share one flag, so setting either pushes both through a
     * single setCCAlign call. A value that is not set stays null.
     */
    ALIGN m_align;
    VALIGN m_valign;
    boolean m_changeAlign = false;

    boolean m_iswindowmover = false;
    boolean m_changeIswindowmover = false;

    /**
     * Id of a POPUPMENUElement. It is resolved through findPopupMenuPageElement both when a menu
     * is opened and when processHotKey walks up the parent chain.
     */
    String m_popupmenu;
    boolean m_changePopupmenu = false;
    boolean m_popupmenuloadroundtrip = false;
    String m_dragsend;
    boolean m_changeDragsend = false;
    String mm_dropreceive;
    protected boolean m_changeDropreceive = false;
    protected String m_invokeevent;
    boolean m_changeInvokeevent = false;
    protected String m_hotkey;
    boolean m_changeHotkey = false;
    /**
     * Derived in applyComponentData from the decoded hotkey, or set to null when the hotkey is
     * removed. Only its flag is raised here; this class does not consume it further.
     */
    protected String m_hotkeyTooltipAddon = null;
    protected boolean m_changeHotkeyTooltipAddon = false;

    protected String m_activationhotkey;
    boolean m_changeActivationhotkey = false;

    boolean m_hotkeyisolation = false;
    private String m_requestfocus;
    private boolean m_changeRequestfocus = false;
    private String m_tooltip;
    private boolean m_changeTooltip = false;
    private String m_userhint;
    private boolean m_changeUserhint = false;
    private String m_userhinttrigger;
    private boolean m_changeUserhinttrigger = false;

    /**
     * Decoded with default 1, so a missing or undecodable value keeps the natural size.
     */
    double m_scale = 1;
    boolean m_changeScale = false;
    String m_reference;

    int m_colspan = 1;
    boolean m_changeColspan = false;
    String m_helpid = null;
    boolean m_changeHelpid = false;
    String m_fxstyleseq = null;
    boolean m_changeFxstyleseq = false;

    boolean m_keysensitive = false;
    boolean m_changeKeysensitive = false;

    boolean m_linewrap = false;
    boolean m_changeLinewrap = false;

    boolean m_focussensitive = false;
    boolean m_changeFocussensitive = false;

    /**
     * When true, focus changes are reported to the server as focusgained()/focuslost() after a
     * delay. The listener reads it at event time, so it has no change flag.
     */
    boolean m_withfocusevent = false;

    /**
     * Enter only triggers a flush when this, m_tabonenteralwaysflush and m_flush are all true.
     * Only this one is also pushed to the component.
     */
    private boolean m_tabonenter = false;
    boolean m_changeTabonenter = false;
    private boolean m_tabonenteralwaysflush = false;
    private String m_actioneventsnoblocking = null;

    private String m_textimage;
    boolean m_changeTextimage = false;

    protected boolean m_focusable = true;
    private boolean m_changeFocusable = false;
    private boolean m_focusableIsManaged = false;

    /**
     * Self reference captured by the inner listener's server calls. destroy sets it to null after
     * the superclass teardown.
     */
    protected PageElement m_this = this;

    /**
     * True until updateComponentAfterCreation runs. While it is true, applyComponentData
     * force-enables the component, and the requestfocus check is told the element is still being
     * created.
     */
    private boolean m_isInCreation = true;

    private boolean m_eventManagementEnabled = true;

    boolean m_avoidselection = false;

    /**
     * One-entry cache mapping the last popup menu id to its element. findPopupMenuPageElement
     * refreshes it when the cached element is destroyed or the id changes.
     */
    private String m_popupmenuBufferedId = null;
    private POPUPMENUElement m_popupmenuBufferedPageElement = null;

    public static long s_instances = 0;

    /**
     * Created at most once per element by setControlListener, and only after getComponent returns
     * a component.
     */
    ControlListener m_controlListener = null;

    boolean m_touchsupport = false;
    boolean m_changeTouch = false;
    protected String m_touchlayout = null;
    boolean m_touchopenonfocus = false;

    String m_clientname;
    boolean m_changeClientname = false;

    /**
     * Milliseconds between a focus gain and the delayed focusgained() check. It is also the
     * minimum age a focus gain must reach before that check reports it.
     */
    int m_focuseventDuration = 500;

    /**
     * Set only after focusgained() was sent, so focuslost() is sent only for a focus that the
     * server was told about.
     */
    boolean m_focusGainedWasCalled = false;

    /**
     * Time of the latest focus gain. A delayed check compares it with the current time to detect a
     * newer gain.
     */
    long m_stampFocusGained = 0;

    long m_stampFocusLost = 0;

    /**
     * Kept so that the previous activation hotkey can be removed from the component before a new
     * one is added.
     */
    protected FXValueManager.CCHotKeyInfo m_activationHotkeyInfo = null;

    /**
     * Counts constructions and logs once the count passes 200, that is on the 201st call since the
     * last reset, and then starts again at 0.
     */
    public PageElement() {
        s_counterConstructor++;
        if (s_counterConstructor > 200) {
            CLog.L.log(CLog.LL_INF, "PageElement.new()                - 200");
            s_counterConstructor = 0;
        }
    }

    /**
     * Bridges component events to this element. Most callbacks send an action string to the server
     * as "<id>.action" through callServerWhenPossible, with this element as the source.
     */
    class ControlListener implements CC_Control.IListener {
        @Override
        public void reactOnInvokeRequest(int xClick, int yClick, int compWidth, int compHeight, int clickCount,
                boolean altKeyPressed, boolean shiftKeyPressed, boolean controlKeyPressed, int mouseButton) {
            // Passes the click geometry, modifiers and button as nine comma-separated arguments.
            // For example, a single left click at 10,5 on a 100x20 control without modifiers
            // yields invoke(10,5,100,20,1,false,false,false,<button>).
            PageElement.this.getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke(" + xClick + "," + yClick + "," + compWidth + "," + compHeight + ","
                    + clickCount + "," + altKeyPressed + "," + shiftKeyPressed + "," + controlKeyPressed + "," + mouseButton + ")", null);
        }

        @Override
        public void reactOnValueChange(CC_Event event) {
            // Only marks the flush area as dirty, and only when m_flusharea is set. Exceptions
            // from the flush area are swallowed so that a value change is never interrupted.
            try {
                if (m_flusharea) {
                    getPage().getPage_FlushArea().registerDirtyFlushArea(m_this);
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void reactOnFocusGained(CC_Event event) {
            // The time stamp is taken first, so a delayed processFocusEventFocusGained from an
            // earlier gain can see that a newer gain has happened.
            m_stampFocusGained = System.currentTimeMillis();
            getPage().setCurrentlyFocusedPageElement(m_this);
            try {
                getPage().getPage_FlushArea().processFocusGained(m_this);
            } catch (Throwable t) {

            }
            // Scheduled m_focuseventDuration ms later, so the server hears only about focus that
            // stays on the component at least that long.
            if (m_withfocusevent) {
                CCFxUtil.invokeWithDelay(new Runnable() {
                    public void run() {
                        processFocusEventFocusGained();
                    }
                }, m_focuseventDuration);
            }
        }

        @Override
        public void reactOnFocusLost(CC_Event event) {
        }

        @Override
        public void reactOnFocusLostToComponentInSameWindow() {
            // Scheduled with delay 0: it runs after the current event, so the check sees the focus
            // state that results from the change.
            m_stampFocusLost = System.currentTimeMillis();
            if (m_withfocusevent) {
                CCFxUtil.invokeWithDelay(new Runnable() {
                    public void run() {
                        processFocusEventFocusLost();
                    }
                }, 0);
            }
        }

        @Override
        public void reactOnKeyPressed(CC_Event event) {
            // Enter flushing runs before hotkey handling, so dirty values are flushed before a
            // hotkey action is dispatched.
            processEnterKey(event.getKeyEvent());
            processHotKey(event.getKeyEvent());
        }

        @Override
        public void reactOnOnlineHelpRequest(String helpId, CC_Control callingComponent) {
            processOnlineHelp(helpId, callingComponent);
        }

        @Override
        public void reactOnTooltipStarted() {
            // Tooltip start and end are sent as parameterless actions, with no data about the
            // tooltip text.
            PageElement.this.getPage().callServerWhenPossible(m_this, getId() + ".action", "tooltipstarted()", null);
        }

        @Override
        public void reactOnTooltipEnded() {
            PageElement.this.getPage().callServerWhenPossible(m_this, getId() + ".action", "tooltipended()", null);
        }

        @Override
        public void reactOnKeySequence(String keySequence) {
            // The key sequence goes through encodeMethod as an argument instead of being
            // concatenated into the call string.
            PageElement.this.getPage().callServerWhenPossible(m_this, getId() + ".action", ValueManager.encodeMethod("keysequence", new String[] { keySequence }), null);
        }

        @Override
        public void reactOnAreaFocusGained(CC_Event event) {
            // The focus area decides whether the server is notified. A focus move that
            // processFocusIn reports as false stays local.
            boolean notifyServer = getPage().getPage_FocusArea().processFocusIn(getId());
            if (notifyServer) {
                PageElement.this.getPage().callServerWhenPossible(m_this, getId() + ".action", "areafocusgained()", null);
            }
        }

    }

    /**
     * Left empty; subclasses create their own component here.
     */
    @Override
    public void createComponent() {

    }

    public void setActioneventsnoblocking(String value) {
        m_actioneventsnoblocking = value;
    }

    public String getActioneventsnoblocking() {
        return m_actioneventsnoblocking;
    }

    public void setWithfocusevent(String value) {
        // Has no change flag; the value is only read by the listener when focus changes.
        m_withfocusevent = ValueManager.decodeBoolean(value, false);
    }

    public String getWithfocusevent() {
        return m_withfocusevent + "";
    }

    public void setClientname(String value) {
        m_clientname = value;
        this.m_changeClientname = true;
    }

    public String getClientname() {
        return m_clientname;
    }

    /**
     * Read only in processEnterKey; nothing is pushed to the component.
     */
    public void setTabonenteralwaysflush(String value) {
        m_tabonenteralwaysflush = ValueManager.decodeBoolean(value, false);
    }

    public String getTabonenteralwaysflush() {
        return m_tabonenteralwaysflush + "";
    }

    public void setTabonenter(String value) {
        m_tabonenter = ValueManager.decodeBoolean(value, false);
        m_changeTabonenter = true;
    }

    public String getTabonenter() {
        return m_tabonenter + "";
    }

    public void setTextimage(String value) {
        m_textimage = value;
        m_changeTextimage = true;
    }

    public String getTextimage() {
        return m_textimage;
    }

    public void setFocussensitive(String value) {
        m_focussensitive = ValueManager.decodeBoolean(value, false);
        m_changeFocussensitive = true;
    }

    public String getFocussensitive() {
        return m_focussensitive + "";
    }

    public void setUserhint(String value) {
        m_userhint = value;
        m_changeUserhint = true;
    }

    public String getUserhint() {
        return m_userhint;
    }

    public void setUserhinttrigger(String value) {
        m_userhinttrigger = value;
        m_changeUserhinttrigger = true;
    }

    public String getUserhinttrigger() {
        return m_userhinttrigger;
    }

    public void setLinewrap(String value) {
        m_linewrap = ValueManager.decodeBoolean(value, false);
        m_changeLinewrap = true;
    }

    public String getLinewrap() {
        return m_linewrap + "";
    }

    public void setKeysensitive(String value) {
        m_keysensitive = ValueManager.decodeBoolean(value, false);
        m_changeKeysensitive = true;
    }

    public String getKeysensitive() {
        return m_keysensitive + "";
    }

    public void setFxstyleseq(String value) {
        m_fxstyleseq = value;
        m_changeFxstyleseq = true;
    }

    public String getFxstyleseq() {
        return m_fxstyleseq;
    }

    public void setRounding(String value) {
        m_rounding = value;
        m_changeRounding = true;
    }

    public String getRounding() {
        return m_rounding;
    }

    public void setHelpid(String value) {
        m_helpid = value;
        m_changeHelpid = true;
    }

    public String getHelpid() {
        return m_helpid;
    }

    public void setScale(String value) {
        m_scale = ValueManager.decodeDouble(value, 1);
        m_changeScale = true;
    }

    public String getScale() {
        return m_scale + "";
    }

    public void setTooltip(String value) {
        m_tooltip = value;
        m_changeTooltip = true;
    }

    public String getTooltip() {
        return m_tooltip;
    }

    public void setRequestfocus(String value) {
        m_requestfocus = value;
        m_changeRequestfocus = true;
    }

    public String getRequestfocus() {
        return m_requestfocus;
    }

    public void setFlusharea(String value) {
        m_flusharea = ValueManager.decodeBoolean(value, false);
    }

    public String getFlusharea() {
        return m_flusharea + "";
    }

    public void setTouchsupport(String value) {
        m_touchsupport = ValueManager.decodeBoolean(value, false);
        m_changeTouch = true;
    }

    public String getTouchsupport() {
        return m_touchsupport + "";
    }

    /**
     * The three touch setters share m_changeTouch, so changing any one of them re-applies support,
     * layout URL and layout together.
     */
    public void setTouchopenonfocus(String value) {
        m_touchopenonfocus = ValueManager.decodeBoolean(value, false);
        m_changeTouch = true;
    }

    public String getTouchopenonfocus() {
        return m_touchopenonfocus + "";
    }

    public void setTouchlayout(String value) {
        m_touchlayout = value;
        m_changeTouch = true;
    }

    public String getTouchlayout() {
        return m_touchlayout;
    }

    public void setFlushtimer(String value) {
        m_flushtimer = ValueManager.decodeInt(value, 0);
        m_changeFlushtimer = true;
    }

    public String getFlushtimer() {
        return m_flushtimer + "";
    }

    public int getFlushtimerInt() {
        return m_flushtimer;
    }

    public void setInvokeevent(String value) {
        m_invokeevent = value;
        m_changeInvokeevent = true;
    }

    public String getInvokeevent() {
        return m_invokeevent;
    }

    public void setPopupmenu(String value) {
        m_popupmenu = value;
        m_changePopupmenu = true;
    }

    public String getPopupmenu() {
        return m_popupmenu;
    }

    /**
     * Read by loadPopupMenu. When false, opening a menu does not trigger a popupmenuload server
     * call.
     */
    public void setPopupmenuloadroundtrip(String value) {
        m_popupmenuloadroundtrip = ValueManager.decodeBoolean(value, false);
    }

    public String getPopupmenuloadroundtrip() {
        return m_popupmenuloadroundtrip + "";
    }

    public boolean getPopupmenuloadroundtripBoolean() {
        return m_popupmenuloadroundtrip;
    }

    public void setDragsend(String value) {
        m_dragsend = value;
        m_changeDragsend = true;
    }

    public String getDragsend() {
        return m_dragsend;
    }

    public void setDropreceive(String value) {
        mm_dropreceive = value;
        m_changeDropreceive = true;
    }

    public String getDropreceive() {
        return mm_dropreceive;
    }

    public void setIswindowmover(String value) {
        m_iswindowmover = ValueManager.decodeBoolean(value, false);
        m_changeIswindowmover = true;
    }

    public String getIswindowmover() {
        return m_iswindowmover + "";
    }

    public void setAlign(String value) {
        // An undecodable value becomes null; getAlign then returns the string "null".
        m_align = FXValueManager.decodeAlign(value, null);
        m_changeAlign = true;
    }

    public String getAlign() {
        return m_align + "";
    }

    public void setValign(String value) {
        m_valign = FXValueManager.decodeValign(value, null);
        m_changeAlign = true;
    }

    public String getValign() {
        return m_valign + "";
    }

    public void setKeepcaret(String value) {
        m_keepcaret = ValueManager.decodeBoolean(value, false);
    }

    public String getKeepcaret() {
        return m_keepcaret + "";
    }

    public boolean getKeepcaretBoolean() {
        return m_keepcaret;
    }

    public void setStatusbarneutral(String value) {
        m_statusbarneutral = ValueManager.decodeBoolean(value, false);
    }

    public String getStatusbarneutral() {
        return m_statusbarneutral + "";
    }

    public boolean getStatusbarneutralAsBoolean() {
        return m_statusbarneutral;
    }

    public void setAvoidvalidations(String value) {
        m_avoidvalidations = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidvalidations() {
        return m_avoidvalidations + "";
    }

    public boolean getAvoidvalidationsAsBoolean() {
        return m_avoidvalidations;
    }

    public void setFlush(String flush) {
        m_flush = ValueManager.decodeBoolean(flush, false);
    }

    public String getFlush() {
        return m_flush + "";
    }

    public boolean getFlushAsBoolen() {
        return m_flush;
    }

    public void setBgpaint(String value) {
        m_bgpaint = value;
        m_changeBgpaint = true;
    }

    public String getBgpaint() {
        return m_bgpaint;
    }

    /**
     * Raises the bgpaint flag, because applyComponentData appends the placeholder to the bgpaint
     * string.
     */
    public void setPlaceholder(String value) {
        m_placeholder = value;
        m_changeBgpaint = true;
    }

    public String getPlaceholder() {
        return m_placeholder;
    }

    public void setBackground(String value) {
        m_background = value;
        m_changeBackground = true;
    }

    public String getBackground() {
        return m_background;
    }

    public void setForeground(String value) {
        m_foreground = value;
        m_changeForeground = true;
    }

    public String getForeground() {
        return m_foreground;
    }
    
    public void setPadding(String padding) {
        m_padding = padding;
        m_changePadding = true;
    }

    public String getPadding() {
        return m_padding;
    }

    public void setFont(String value) {
        m_font = value;
        m_changeFont = true;
    }

    public String getFont() {
        return m_font;
    }

    public void setReference(String value) {
        m_reference = value;
    }

    public String getReference() {
        return m_reference;
    }

    public void setColspan(String value) {
        // Decoded with default 1, so an empty or invalid value spans a single column.
        m_colspan = ValueManager.decodeInt(value, 1);
        m_changeColspan = true;
    }

    public String getColspan() {
        return m_colspan + "";
    }

    public int getColspanInt() {
        return m_colspan;
    }

    public void setEnabled(String value) {
        // Returns early on an unchanged value, so repeated identical updates do not re-apply
        // enabling or shading.
        boolean enabled = ValueManager.decodeBoolean(value, true);
        if (m_enabled == enabled)
            return;
        m_enabled = enabled;
        m_changeEnabled = true;
    }

    public String getEnabled() {
        return m_enabled + "";
    }

    public boolean getEnabledBoolean() {
        return m_enabled;
    }

    /**
     * May return null. Every use in this class checks for null or relies on instanceof, except the
     * focus, drop and popup paths, which assume a component exists.
     */
    public abstract CC_Control getComponent(); // defines the component which

    // the PageElement is for

    protected CC_Control getComponentForStyleMgmt() {
        // Style attributes (align, background, foreground, padding, font) are sent to this
        // control, so subclasses can redirect them to an inner control.
        return getComponent();
    }

    protected CC_Control getComponentForBgpaintMgmt() {
        // Falls back to the style control unless a subclass paints its background on a different
        // control.
        return getComponentForStyleMgmt();
    }

    public void setAvoidselection(String value) {
        m_avoidselection = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidselection() {
        return m_avoidselection + "";
    }

    public boolean getAvoidselectionBoolean() {
        return m_avoidselection;
    }

    public void setDoubleclickenabled(String value) {
        m_doubleclickenabled = ValueManager.decodeBoolean(value, false);
    }

    public String getDoubleclickenabled() {
        return m_doubleclickenabled + "";
    }

    public boolean getDoubleclickenabledAsBoolean() {
        return m_doubleclickenabled;
    }

    public void setHotkeyisolation(String value) {
        m_hotkeyisolation = ValueManager.decodeBoolean(value, false);
    }

    public String getHotkeyisolation() {
        return m_hotkeyisolation + "";
    }

    public boolean getHotkeyisolationBoolean() {
        return m_hotkeyisolation;
    }

    public void setHotkey(String value) {
        m_hotkey = value;
        m_changeHotkey = true;
    }

    public String getHotkey() {
        return m_hotkey;
    }

    public void setFocusable(String value) {
        // Defaults to true on an invalid value, so a bad attribute leaves the element reachable by
        // focus.
        m_focusable = ValueManager.decodeBoolean(value, true);
        m_changeFocusable = true;
        m_focusableIsManaged = true;
    }

    public String getFocusable() {
        return m_focusable + "";
    }

    public boolean getFocusableAsBoolean() {
        return m_focusable;
    }

    public void setActivationhotkey(String value) {
        m_activationhotkey = value;
        m_changeActivationhotkey = true;
    }

    public String getActivationhotkey() {
        return m_activationhotkey;
    }

    /**
     * Final entry point that delegates to applyComponentData, which is the
     * method specializing classes override.
     */
    public final void applyComponentDataIC() {
        // Callers that use this entry point cannot be redirected by an override, because the
        // method is final; specialization happens only in applyComponentData.
        applyComponentData();
    }

    /**
     * Count constructor and applyComponentData calls, logging once per 201 calls each.
     */
    static int s_counterConstructor = 0;
    static int s_counterApplyComponentData = 0;

    @Override
    public void applyComponentData() {

        // Style application on the component is suspended for the whole pass and resumed at its
        // end. An exception in between skips the unblock.
        if (getComponent() != null)
            getComponent().blockStyleApply();

        // Superclass data is applied before any flag handled here.
        super.applyComponentData();

        s_counterApplyComponentData++;
        if (s_counterApplyComponentData > 200) {
            CLog.L.log(CLog.LL_INF, "PageElement.applyComponentData() - 200");
            s_counterApplyComponentData = 0;
        }

        // Needed because m_enabled starts as true and so never produces a change flag for an
        // enabled element on its first pass.
        if (m_isInCreation && m_enabled) {
            // explicitly enable the component while the element is being created
            if (getComponent() != null)
                getComponent().setCCEnabled(true);
        }

        // set the control listener if not set

        setControlListener();

        // The hint is applied before the trigger block below, so a hint and a trigger that arrive
        // in the same update are shown with the new text.
        if (m_changeUserhint) {
            m_changeUserhint = false;
            if (getComponent() != null)
                getComponent().setUserhint(m_userhint);
        }
        // The hint is shown only when both a trigger and a hint are set and a component exists. It
        // is deferred with invokeMuchLater, so it appears after the current layout work.
        if (m_changeUserhinttrigger) {
            m_changeUserhinttrigger = false;
            if (m_userhinttrigger != null) {
                if (m_userhint != null) {
                    if (getComponent() != null) {
                        CCFxUtil.invokeMuchLater(new Runnable() {
                            public void run() {
                                getComponent().showUserhint();
                            }
                        });
                    }
                }
            }
        }
        if (m_changeLinewrap) {
            m_changeLinewrap = false;
            if (getComponent() != null)
                getComponent().setCCLinewrap(m_linewrap);
        }
        if (m_changeKeysensitive) {
            m_changeKeysensitive = false;
            if (getComponent() != null)
                getComponent().setKeysensitive(m_keysensitive);
        }
        if (m_changeHelpid) {
            m_changeHelpid = false;
            if (getComponent() != null)
                getComponent().setHelpid(m_helpid);
        }
        if (m_changeScale) {
            m_changeScale = false;
            if (getComponent() != null)
                getComponent().setCCScale(m_scale);
        }
        if (m_changeFocusable) {
            m_changeFocusable = false;
            if (getComponent() != null)
                getComponent().setCCFocusable(m_focusable);
        }
        // Touch attributes only matter for CC_TextInputControl. Other component types clear the
        // flag without effect.
        if (m_changeTouch) {
            m_changeTouch = false;
            if (getComponent() != null) {
                if (getComponent() instanceof CC_TextInputControl) {
                    CC_TextInputControl tic = (CC_TextInputControl) getComponent();
                    tic.setTouchsupport(m_touchsupport);
                    tic.setTouchLayoutURL(getPage().getTouchLayoutURL());
                    tic.setTouchlayout(m_touchlayout);
                }
            }
        }
        if (m_changePopupmenu) {
            m_changePopupmenu = false;
            if (getComponent() != null)
                getComponent().setPopupmenu(m_popupmenu);
        }
        if (m_changeIswindowmover) {
            m_changeIswindowmover = false;
            if (getComponent() != null)
                getComponent().setIsWindowMover(m_iswindowmover);
        }
        // The style sequence is applied before align, colours, padding and font, so those explicit
        // attributes are set after it within this pass.
        if (m_changeFxstyleseq) {
            m_changeFxstyleseq = false;
            applyFxStyleSequence();
        }
        if (m_changeAlign) {
            m_changeAlign = false;
            if (getComponent() != null)
                getComponentForStyleMgmt().setCCAlign(m_align, m_valign);
        }
        if (m_changeBackground) {
            m_changeBackground = false;
            CC_Control c = getComponentForStyleMgmt();
            if (c != null)
                c.setCCBackground(m_background);
        }
        // The placeholder is appended as a write_empty command. For example, bgpaint "A" with
        // placeholder "Name" becomes "A;" followed by the encoded write_empty(…Name…) call; with
        // no bgpaint, only the write_empty command is used.
        if (m_changeBgpaint) {
            m_changeBgpaint = false;
            CC_Control c = getComponentForBgpaintMgmt();
            if (c != null) {
                String bgpaint = m_bgpaint;
                if (m_placeholder != null) {
                    String placeholderBgpaint = ValueManager.encodeMethod("write_empty", new String[] { "5", "50%", m_placeholder, "12", "#808080", "leftmiddle" });
                    if (bgpaint == null) {
                        bgpaint = placeholderBgpaint;
                    } else {
                        bgpaint = bgpaint + ";" + placeholderBgpaint;
                    }
                }
                c.getBgpaint().updateBgpaint(bgpaint);
            }
        }
        if (m_changeForeground) {
            m_changeForeground = false;
            if (getComponent() != null)
                getComponentForStyleMgmt().setCCForeground(m_foreground);
        }
        if (m_changePadding) {
            m_changePadding = false;
            if (getComponent() != null)
                getComponentForStyleMgmt().setCCPadding(m_padding);
        }
        if (m_changeFont) {
            m_changeFont = false;
            if (getComponent() != null)
                getComponentForStyleMgmt().setCCFont(m_font);
        }
        if (m_changeRounding) {
            m_changeRounding = false;
            if (getComponent() != null)
                getComponent().setCcRounding(m_rounding);
        }
        // Enabling is sent to the component, and shading is then added or removed as a post
        // bgpaint command.
        if (m_changeEnabled) {
            m_changeEnabled = false;
            boolean enabled = getEnabledBoolean();
            CC_Control node = this.getComponent();
            if (node != null) {
                node.setCCEnabled(m_enabled);

                // when we have a component we can also decide with the
                // background paint whether we will show a shade ...

                if (getComponent() != null)
                {
                    // The base class returns false here, so only subclasses that opt in get the
                    // "disabled" shade. Re-enabling removes the shade by the same key.
                    if (checkIfShadedWhenDisabled()) {
                        if (enabled)
                            getComponent().getBgpaint().removePostBgpaintCommand("disabled");
                        else
                            getComponent().getBgpaint().addPostBgpaintCommand("disabled", "disabled()");
                    }

                }
            }
        }
        if (m_changeDragsend) {
            m_changeDragsend = false;
            if (getComponent() != null)
                getComponent().setDragsend(m_dragsend);
        }
        if (m_changeDropreceive) {
            m_changeDropreceive = false;
            if (getComponent() != null)
                getComponent().setDropreceive(getDropreceive());
        }
        if (m_changeInvokeevent) {
            m_changeInvokeevent = false;
            if (getComponent() != null)
                getComponent().setInvokeevent(m_invokeevent);
        }
        // instanceof is false for a null component, so no separate null check is needed.
        if (m_changeFlushtimer) {
            m_changeFlushtimer = false;
            if (getComponent() instanceof ICC_EditText)
                ((ICC_EditText) getComponent()).setFlushtimer(m_flushtimer);
        }
        if (m_changeTooltip) {
            m_changeTooltip = false;
            if (getComponent() != null) {
                getComponent().setTooltip(m_tooltip);
            }
        }
        // The old global registration is removed first, so re-setting replaces it. A new one is
        // added only when createHotkeyCallBack returns a callback, and the base class returns
        // null. The tooltip addon is set only when the hotkey decodes.
        if (m_changeHotkey) {
            m_changeHotkey = false;
            Page_GlobalHotkeys phk = this.getPage().getPage_GlobalHotKeys();
            phk.removeHotKeyInfo(this);
            if (m_hotkey != null) {
                Runnable callBack = createHotkeyCallBack();
                if (callBack != null) {
                    phk.addHotKeyInfo(this, m_hotkey, callBack);
                    ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(m_hotkey);
                    if (hki != null) {
                        m_hotkeyTooltipAddon = ValueManager.createHotKeyString(hki);
                        m_changeHotkeyTooltipAddon = true;
                    }
                }
            } else {
                m_hotkeyTooltipAddon = null;
                m_changeHotkeyTooltipAddon = true;
            }
        }
        // The previously decoded info is removed before the new one is added, so at most one
        // activation hotkey from this element is on the component.
        if (m_changeActivationhotkey) {
            m_changeActivationhotkey = false;
            if (getComponent() != null) {
                if (m_activationHotkeyInfo != null) {
                    getComponent().removeActivationHotKey(m_activationHotkeyInfo);
                }
                if (m_activationhotkey != null) {
                    m_activationHotkeyInfo = FXValueManager.decodeHotKey(m_activationhotkey);
                    getComponent().addActivationHotKey(m_activationHotkeyInfo);
                }
            }
        }
        // Skipped entirely when the page blocks focus management for the current update. The flag
        // is still cleared, so the request is not retried later.
        if (m_changeRequestfocus) {
            m_changeRequestfocus = false;
            if (getPage().getFocusManagementIsBlockedForCurrentUpdate() == false) {
                // A numeric value is a focus counter. Anything undecodable becomes -1, and the
                // literal "creation" is mapped to -100 so the page can treat it apart from an
                // invalid value.
                long focusCounter = ValueManager.decodeLong(m_requestfocus, -1);
                if (focusCounter == -1 && "creation".equals(m_requestfocus))
                    focusCounter = -100L;
                // The element is registered for page-update notification before any focus is set.
                if (getPage().checkIfFocussed(focusCounter, checkIfElementIsInCreation())) {
                    CLog.L.log(CLog.LL_INF, "***** Focus is requested for component: " + this.getClass().getName());
                    CLog.L.log(CLog.LL_INF, "***** ....Id of the component: " + this.getId());
                    CLog.L.log(CLog.LL_INF, "***** ....Value of requestfocus: " + m_requestfocus);
                    getPage().addNotifiedByPageUpdateElements(this);

                    // The request counter is captured now. Each deferred attempt is dropped if a
                    // server call has been started since, so stale focus requests do not steal
                    // focus.
                    if (getToBeFocusedComponent() != null) {
                        int currentReqCounter = this.getPage().getCallServerRequestCounter();
                        CCFxUtil.invokeLater(new Runnable() {
                            public void run() {
                                if (currentReqCounter != getPage().getCallServerRequestCounter())
                                    return;
                                CCFocusSetter.requestFocusInComponentOrSubcomponent(getToBeFocusedComponent(), this);
                            }
                        });
                        // Repeats the attempt after the later queue, because the component may not
                        // accept focus yet when the first attempt runs.
                        CCFxUtil.invokeMuchLater(new Runnable() {
                            public void run() {
                                if (currentReqCounter != getPage().getCallServerRequestCounter())
                                    return;
                                CCFocusSetter.requestFocusInComponentOrSubcomponent(getToBeFocusedComponent(), this);
                            }
                        }); // second, later attempt to set the focus
                    }
                }
            }

        }
        if (m_changeColspan) {
            m_changeColspan = false;
            if (getComponent() != null)
                getComponent().setColspan(m_colspan);
        }
        if (m_changeFocussensitive) {
            m_changeFocussensitive = false;
            if (getComponent() != null)
                getComponent().setFocussenstive(m_focussensitive);
        }
        if (m_changeTextimage) {
            m_changeTextimage = false;
            if (getComponent() != null)
                getComponent().setTextimage(m_textimage);
        }
        if (m_changeTabonenter) {
            m_changeTabonenter = false;
            if (getComponent() != null)
                getComponent().setTabonenter(m_tabonenter);
        }

        // Routed through the overridable applyClientName instead of the component directly, so
        // subclasses can apply the name elsewhere.
        if (m_changeClientname) {
            m_changeClientname = false;
            applyClientName(m_clientname);
        }
        
        // Matches the blockStyleApply at the start of the pass.
        if (getComponent() != null)
            getComponent().unblockStyleApply();
    }

    @Override
    public void updateComponentAfterCreation() {
        // Registers global event filters and links the component back to this element. That
        // back-reference is what getReference-based lookups such as drops and help use.
        if (getComponent() != null) {
            GlobalEventHandler.addGlobalEventFilters(getComponent());
            getComponent().setReference(this);
            getComponent().setCCId(getId());
        }
        // From here on, applyComponentData no longer force-enables the component, and focus
        // requests are checked as non-creation.
        m_isInCreation = false;
    }

    @Override
    public void updateComponentAfterChildUpdate() {
    }

    @Override
    public void applyComponentOrientation() {
    }

    /**
     * Searches the whole tree from the top element, not only this element's subtree.
     */
    public PageElementColumn findPageElementOwningComponent(Node comp) {
        PageElement topElement = findTopPageElement();
        return findPageElementOwningComponent(topElement, comp);
    }

    /**
     * Depth-first, parent before children. The first PageElementColumn whose component is the same
     * node instance wins.
     */
    private PageElementColumn findPageElementOwningComponent(PageElement pe, Node comp) {
        if (pe instanceof PageElementColumn)
            if (((PageElementColumn) pe).getComponent() == comp)
                return (PageElementColumn) pe;
        for (PageElement child : pe.getChildren()) {
            PageElementColumn foundElement = findPageElementOwningComponent(child, comp);
            if (foundElement != null)
                return foundElement;
        }
        return null;
    }

    /**
     * Compares the two root-first ancestor lists position by position and returns the last index
     * where they match. For example, [root,A,B] and [root,A,C] give 1; lists that share nothing or
     * are empty give 0.
     */
    public int findPageElementSharedHierarchyLevel(PageElement otherPE) {
        List<PageElement> ownParents = findParentPageElements();
        List<PageElement> otherParents = otherPE.findParentPageElements();
        int result = 0;
        for (int i = 0; i < ownParents.size(); i++) {
            if (i >= otherParents.size())
                break;
            if (ownParents.get(i) == otherParents.get(i)) {
                result = i;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Each parent is inserted at index 0, so the list runs from the root down to the direct
     * parent. The element itself is excluded, and a root gives an empty list.
     */
    public List<PageElement> findParentPageElements() {
        List<PageElement> result = new ArrayList();
        PageElement current = this;
        while (current.getParent() != null) {
            current = current.getParent();
            result.add(0, current);
        }
        return result;
    }

    /**
     * Returns the nearest component on the way from pe up to the root, or null when no element on
     * the chain has one.
     */
    public static CC_Control findNextComponent(PageElement pe) {
        while (true) {
            if (pe.getComponent() != null)
                return pe.getComponent();
            pe = pe.getParent();
            if (pe == null)
                return null;
        }
    }

    @Override
    public void registerComponent() {
        // Only registers with the parent; a root element does nothing.
        if (this.getParent() != null) {
            this.getParent().registerChild(this);
        }
    }

    public void registerChild(PageElement child) {
    }

    public boolean checkIfElementIsInCreation() {
        return m_isInCreation;
    }

    /**
     * All three flags must be true and the key must be ENTER. Any other key or flag combination
     * leaves flushing to registerDirtyInformation.
     */
    private void processEnterKey(KeyEvent event) {
        if (!m_tabonenter)
            return;
        if (!m_tabonenteralwaysflush)
            return;
        if (!m_flush)
            return;
        if (event.getCode() == KeyCode.ENTER) {
            processFlushing(false);
        }

    }

    /**
     * Global hotkeys take priority. Only if none handles the key are the popup menus of this
     * element and its ancestors asked, nearest first.
     */
    private void processHotKey(KeyEvent event) {
        boolean hotkeyProcessed = false;
        // global hotkeys first, then the popup menus of this element and its parents
        hotkeyProcessed = getPage().getPage_GlobalHotKeys().processKey(this, event);
        if (hotkeyProcessed)
            return;
        PageElement pe = this;
        do {
            String popupmenu = pe.getPopupmenu();
            if (popupmenu != null) {
                POPUPMENUElement popupMenuPE = findPopupMenuPageElement(popupmenu);
                if (popupMenuPE != null) {
                    hotkeyProcessed = popupMenuPE.processHotkey(this, event);
                    if (hotkeyProcessed)
                        return;
                }
            }
            // The loop stops at the root or at a PageElementPopup ancestor, which is not checked.
            // The element that started the walk is checked even if it is a popup.
            pe = pe.getParent();
        } while (pe != null && !(pe instanceof PageElementPopup));
    }

    /**
     * The hook runs before the server call, so subclasses can prepare state that the flush should
     * carry.
     */
    private void processFlushing(boolean byTimer) {
        // if flush is not set then there is no flushing
        if (m_flush == false)
            return;
        notifyFlushing(byTimer);
        CLog.L.log(CLog.LL_INF, "Flushing to server is executed");
        // The boolean tells the server whether the flush came from the flush timer (flush(true))
        // or from a direct action (flush(false)).
        if (byTimer == false)
            getPage().callServerWhenPossible(this, getId() + ".action", "flush(false)", null);
        else
            getPage().callServerWhenPossible(this, getId() + ".action", "flush(true)", null);

    }

    /**
     * This is a hook method that is called when the actual flushing is going to
     * be executed.
     */
    protected void notifyFlushing(boolean byTimer) {

    }

    /**
     * Registers dirty information at the page. Call this method when you get any
     * information that something was changed by the user.
     */
    public void registerDirtyInformation(String id, String value) {
        CLog.L.log(CLog.LL_INF, "Received dirty information: " + id + " // " + value);
        registerDirtyInformation(id, value, false, true, null, false);
    }

    /**
     * Dirty information is always registered with the page. Flushing follows only for user actions
     * outside XML processing, so server-driven updates do not echo back as flushes.
     */
    public void registerDirtyInformation(String id, String value, boolean byTimer, boolean byUserAction, String group, boolean forced) {
        // The one-argument form passes byTimer=false, byUserAction=true, group=null and
        // forced=false.
        m_page.registerDirtyInformation(id, value, forced, group);

        // no flushing while the XML is processed or when the change was not
        // caused by a user action - then only the dirty information is
        // registered
        if (!getPage().isJustProcessingXML() && byUserAction)
            processFlushing(byTimer);
    }

    @Override
    public final void destroy() {
        // The back-reference is cleared before the superclass teardown, so reference lookups on
        // the component stop resolving to this element.
        if (getComponent() != null)
            getComponent().setReference(null);
        super.destroy();
        m_this = null;
    }

    @Override
    public void destroyElement() {

        // unregister hotkey if needed

        if (m_hotkey != null) {
            // Only needed when a hotkey was set, because applyComponentData registers global
            // hotkey info only then.
            getPage().getPage_GlobalHotKeys().removeHotKeyInfo(this);
        }

        // unregister from parent

        if (m_parent != null) {
            m_parent.removeChild(this);
        }
        m_children = null;
        m_childrenById = null;

        // the page related elements

        if (m_page != null) {
            // Page registrations are removed before m_page is set to null below, since these calls
            // need the page.
            m_page.removeNotifiedByCallServerElements(this);
            m_page.removeNotifiedByProcessResponseElement(this);
            m_page.removeNotifiedByPageUpdateElements(this);
            m_page.removeVetoCallServerElements(this);
            m_page.getPage_FlushArea().unregisterDirtyFlushArea(this);
        }

        // destroy the corresponding component

        if (getComponent() != null) {
            // The component is destroyed before the page and parent references are dropped at the
            // very end.
            getComponent().destroy();
        }

        // at the very end: tear down the references itself

        m_page = null;
        m_parent = null;

        m_popupmenuBufferedPageElement = null;

    }

    /**
     * Default answer of the call-server notification; subclasses may return false.
     */
    public boolean notifyCallServer() {
        return true;
    }

    public void unnotifyCallServer() {
    }

    public void notifyProcessResponse() {
    }

    public void notifyPageUpdate() {
    }

    @Override
    public void reactOnDrop(boolean isCopy, DragDropUtil.MatchInfo matchInfo, double mouseSceneX, double mouseSceneY) {

        // relocate the drop coordinates

        String match = matchInfo.getMatch();
        CCFxUtil.getScaledScenePosition(getComponent());
        // The scene coordinates of the drop are converted into the component's local space.
        Point2D inControlPos = getComponent().sceneToLocal(mouseSceneX, mouseSceneY);
        double deltaX = inControlPos.getX();
        double deltaY = inControlPos.getY();
        // The position is expressed as a percentage of the component size. For example, a drop 50
        // px from the left of a 200 px wide control gives percX 25.0.
        double percX = 100.0d * (deltaX / getComponent().getWidth());
        double percY = 100.0d * (deltaY / getComponent().getHeight());
        int index = getRowIndex();
        String id = getIdForDrop();

        String action = "drop";
        if (isCopy) {
            action = "dropcopy";
        }

        // Arguments are the match, percent position, pixel position truncated to int, two zeros,
        // the row index (-1 unless a subclass overrides getRowIndex) and two more zeros.
        String actionMethod = ValueManager.encodeMethod(action, new String[] { match, percX + "", percY + "", ((int) deltaX) + "", ((int) deltaY) + "", "0", "0", index + "", "0", "0" });
        getPage().callServerWhenPossible(this, id + ".action", actionMethod, null);

        // additionally pass the drop information to the message bus

        // the format of the event is
        // ccDrop_typeOfDropReceive(targetid, match, percX, percY, completeX,
        // completeY, "0", "0", percX, percY)

        try {
            String messagePrefix = "ccDrop_";
            if (isCopy) {
                messagePrefix = "ccDropCopy_";
            }
            // The part of the match before the first colon names the message. A match without a
            // colon makes substring throw, which the catch swallows, so only the message bus
            // notification is skipped.
            int indexColon = match.indexOf(':');
            String dropReceive = match.substring(0, indexColon);
            String message = ValueManager.encodeMethod(messagePrefix + dropReceive,
                    new String[] { getId(), match, (percX + ""), (percY + ""), ((int) deltaX) + "", ((int) deltaY) + "", "0", "0", (percX + ""), (percY + "") });
            MessageBusFactory.getInstance().sendMessage(message);
        } catch (Throwable t) {
            // errors of the message bus notification are ignored
        }
    }

    /**
     * Under some circumstances the id of a drop receive object is different.
     */
    protected String getIdForDrop() {
        return getId();
    }

    @Override
    public void openPopupMenu(String popupmenu, final CC_Control sourceControl, final CC_Event event) {
        // Falls back to the basic clipboard menu when the id names no element. A null id opens
        // nothing.
        if (popupmenu != null) {
            final POPUPMENUElement pe = findPopupMenuPageElement(popupmenu);
            if (pe != null) {
                PageElement sourcePe = (PageElement) sourceControl.getReference();
                MouseEvent me = (MouseEvent) event.getOriginalEvent();
                pe.showPopup(sourcePe, event);
            } else {
                // standard popups like clipboard copying
                openBasicPopupMenu(event);
            }
        }
    }

    @Override
    public void openBasicPopupMenu(CC_Event event) {
        // The basic menu is shown only when the local configuration enables popup clipboard
        // copying.
        if (LocalClientConfiguration.getPopupmenucopyclipboard() == false)
            return;
        PageElement sourcePe = (PageElement) event.getSource().getReferenceAndDrillUp();
        POPUPMENUElement pe = new POPUPMENUElement();
        // The temporary menu gets this element as parent without being registered as its child, so
        // it does not show up in getChildren.
        pe.setParentWithoutViceVersaChildRegistration(this, getPage());
        pe.createComponent();
        pe.showPopup(sourcePe, event);
    }

    @Override
    public void loadPopupMenu(String popupmenu) {
        // Without the roundtrip flag, the menu is shown from its current content and the server is
        // not asked to load it.
        if (m_popupmenuloadroundtrip) {
            int index = -1;
            String id = this.getId();
            // For a grid row, the call goes to the parent grid's id together with the row index.
            // Other elements send their own id with index -1.
            if (this instanceof FIXGRIDROWElement) {
                index = ((FIXGRIDROWElement) this).getIndexInt();
                id = this.getParent().getId();
            }
            getPage().callServerWhenPossible(this, id + ".action", "popupmenuload(" + popupmenu + "," + index + ")", null);
        }
    }

    protected Node getToBeFocusedComponent() {
        return this.getComponent();
    }

    /**
     * The base class does not shade disabled components; subclasses opt in by returning true.
     */
    protected boolean checkIfShadedWhenDisabled() {
        return false;
    }

    protected void disableEventManagement() {
        m_eventManagementEnabled = false;
    }

    protected void enableEventManagement() {
        m_eventManagementEnabled = true;
    }

    protected PageElement findFirstPageElementInControlStack(Stack<CC_Control> controlStack) {
        // Scans from index 0, the bottom of the Stack, and returns the first control whose
        // reference is a PageElement.
        for (int i = 0; i < controlStack.size(); i++) {
            CC_Control ccc = controlStack.get(i);
            if (ccc.getReference() != null)
                if (ccc.getReference() instanceof PageElement)
                    return (PageElement) ccc.getReference();
        }
        return null;
    }

    public PageElement findPageElementWithComponent() {
        // Recurses up the parent chain. It requires some ancestor to own a component, because a
        // null parent is dereferenced.
        if (getComponent() == null) {
            return getParent().findPageElementWithComponent();
        }
        return this;
    }

    private POPUPMENUElement findPopupMenuPageElement(String popupmenu) {
        if (popupmenu == null)
            return null;
        POPUPMENUElement pe = null;

        // cache handling
        if (popupmenu.equals(m_popupmenuBufferedId)) {
            // A cached element is reused only while it is not destroyed; otherwise it is looked up
            // again by id.
            pe = m_popupmenuBufferedPageElement;
            if (pe != null && !pe.isDestroyed()) {
                return pe;
            }
            pe = null;
        }

        // no cache -- do find
        if (pe == null) {
            // The lookup result is cast to POPUPMENUElement and cached even when null. A cached
            // null is looked up again on the next call, because pe is null.
            pe = (POPUPMENUElement) findPageElementById(popupmenu);
            m_popupmenuBufferedId = popupmenu;
            m_popupmenuBufferedPageElement = pe;
        }
        return pe;
    }

    protected int getRowIndex() {
        return -1;
    }

    public final void notifyChangeOfControlSize(PageElement pe) {
        // The page lays the element out again once the XML of the current update is applied.
        getPage().registerControlForResizeAfterXMLProcessing(pe);
    }

    /**
     * Runs on every applyComponentData pass. A component that appears later still gets the
     * listener, and an existing listener is not replaced.
     */
    private void setControlListener() {
        if (m_controlListener != null)
            return;
        if (getComponent() == null)
            return;
        m_controlListener = new ControlListener();
        getComponent().setListener(m_controlListener);
    }

    /**
     * Base implementation offers no action, so the hotkey block in applyComponentData registers
     * nothing for plain elements.
     */
    protected Runnable createHotkeyCallBack() {
        return null;
    }

    public Node getComponentForHotKeyDistanceCalculation() {
        return null;
    }

    protected void outputMessageInPopup(String message) {
        if (message == null)
            return;
        // The dialog is built on a later run of the event queue. The owner window comes from the
        // nearest element that has a component.
        CCFxUtil.invokeLater(new Runnable() {
            public void run() {
                CC_Control comp = findPageElementWithComponent().getComponent();
                CC_OKDialog.showAndWait(comp.getScene().getWindow(), message, getPage(), comp);
            }
        });
    }

    protected CCStyleExtensionManager getStyleExtensionManager() {
        return CCStyleExtensionManager.getInstance(getPage());
    }

    protected void processOnlineHelp(String helpId, CC_Control callingComponent) {
        // The help id "ccnof1help" suppresses the help request.
        if (helpId.equals("ccnof1help"))
            return;

        // find calling page element
        PageElement callingPageElement = this;
        if (callingComponent != null)
            if (callingComponent.getReference() != null)
                if (callingComponent.getReference() instanceof PageElement) {
                    callingPageElement = (PageElement) callingComponent.getReference();
                }

        // prepare flag for to be used by server component
        boolean refersToComponent = false;
        // The flag is true when the request comes from this element's own component or from a
        // control with no PageElement reference, and false when a nested element's control asked.
        if (callingPageElement == this)
            refersToComponent = true;

        // call server
        getPage().callServerWhenPossible(callingPageElement, this.getId() + ".action", "help(" + helpId + "," + refersToComponent + ")", null);
    }

    public Window findWindow() {
        // Without its own component, the element asks its parent. A root without a component uses
        // the page's owning dialog.
        Node c = getComponent();
        if (c == null) {
            if (this.getParent() != null) {
                return getParent().findWindow();
            }
            return getPage().getOwningDialog();
        }
        return CCFxUtil.findWindowOfComponent(c);
    }

    public List<PageElement> findChildElementsOfClass(Class clazz) {
        List<PageElement> result = new ArrayList();
        for (PageElement child : getChildren()) {
            // Compares exact classes, so instances of subclasses are not collected. Only direct
            // children are checked.
            if (child.getClass() == clazz) {
                result.add(child);
            }
        }
        return result;
    }

    protected void applyFxStyleSequence() {
        // Null values are passed through to the component unchanged.
        if (getComponent() != null)
            getComponent().applyStyleSequence(m_fxstyleseq);
    }

    /**
     * Default for all elements; subclasses can return false to keep popups open on their server
     * calls.
     */
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return true;
    }

    protected void applyClientName(String clientname) {
        if (getComponent() != null)
            getComponent().setCCClientname(clientname);
    }

    protected void processFocusEventFocusGained() {

        // Example: a gain at t=1000 schedules this check for about t=1500. If another gain
        // happened at t=1300, this run sees 1500-1300=200<500 and returns, and the run for the
        // later gain reports it instead.
        long now = System.currentTimeMillis();

        // focus gained events that happened less than focuseventDuration
        // milliseconds ago are not processed - fast focus changes (e.g. when
        // windows are replaced) are ignored this way.

        if (now - m_stampFocusGained < m_focuseventDuration)
            return;

        // Reported only if the component still has focus when the delay has passed.
        if (getComponent().getCCFocused()) {
            m_focusGainedWasCalled = true;
            getPage().callServerWhenPossible(this, this.getId() + ".action", "focusgained()", null);
        }

    }

    protected void processFocusEventFocusLost() {
        // The flag is reset on every call, so one reported gain yields at most one focuslost().
        if (m_focusGainedWasCalled && !getComponent().getCCFocused()) {
            getPage().callServerWhenPossible(this, this.getId() + ".action", "focuslost()", null);
        }
        m_focusGainedWasCalled = false;
    }

}
