/*
 * Wraps a JavaFX TextInputControl so that text typed by the user runs through a chain of checks
 * and is reported to an IListener. Each text change reaches a property listener which, unless
 * m_justSettingText marks it as set by code, passes a valueUpdate event on through transferEvent
 * and then enforces the maximum length and the allowed characters. The valueUpdate case in
 * reactOnEvent applies the input mask, upper or lower case and the regex, and can schedule a
 * delayed flush. processChangeByUser runs on focus loss, after the flush delay or after a rejected
 * keystroke; it compares the text with the value captured at focus gain and tells the listener
 * whether it changed. Right-button mouse events are consumed at dispatch and turned into control
 * events, and an optional touch keyboard popup edits the same value.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.GlobalEventHandler;
import org.daltenia.fxclient.page.Page;

/**
 * Generic over the concrete JavaFX field so that subclasses keep their own node type, while this
 * class reaches the node only through the TextInputControl API. Subclasses must implement
 * setTextExecute and may override getFormat, findTouchLayout, createTouchField, processFieldChecks
 * and resetWrongInput.
 */
public abstract class CC_TextInputControl<FIELDCLASS extends TextInputControl> extends CC_ControlHoldingInnerControl<FIELDCLASS>
        implements ICC_EditText {

    /**
     * Regex mode in which a value that fails the regex stays in the field, with only an error
     * background and the regex hint shown.
     */
    public static final int REGEXMODE_KEEPWRONGVALUE = 0;

    /**
     * Regex mode in which a value that fails the regex on commit brings up a dialog, after which
     * the field is reset to m_regexLastValidValue.
     */
    public static final int REGEXMODE_RESETTOLASTVALUE = 1;

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // construction and so on
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    public CC_TextInputControl(FIELDCLASS node, IImageLoader imageLoader) {
        // init must run after super so that getNode already returns the wrapped field when the
        // dispatcher and the text listener are installed.
        super(node, imageLoader);
        init();
    }

    /**
     * Installs the right-button dispatcher and the one text listener that drives all change
     * processing for the field.
     */
    private void init() {
        initPopupMenuManagement();
        ((TextInputControl) getNode()).textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String from, String to) {
                // Text written through the final setText, or through setValue when fromInside is
                // false, sets this flag, so code-made changes never count as user input and the
                // restores below cannot recurse.
                if (m_justSettingText) {
                    // text set by program => no change processing
                    return;
                }
                // The valueUpdate event goes out before the length and key checks, so mask, case
                // and regex processing see the raw text first, and any restore made by the checks
                // comes after it.
                transferEvent(null, EVENT_valueUpdate);
                observeMaxLength(from, to);
                observeRestrictToKeys(from, to);
            }
        });
    }

    @Override
    protected boolean checkIfControlSupportsRollover() {
        return true;
    }

    @Override
    protected boolean checkIfControlSupportsMouseOrKeyAction() {
        return false;
    }

    /**
     * Rejects the whole change if any character of the new text is missing from m_restrictToKeys.
     * For example, with restrictToKeys "0123456789", pasting "12a" into "12" restores "12". A null
     * restriction disables the check.
     */
    private void observeRestrictToKeys(String from, String to) {
        if (m_restrictToKeys == null) {
            return;
        }
        if (m_justSettingText) {
            return;
        }
        if (to == null) {
            return;
        }
        boolean problemInText = false;
        for (int i = 0; i < to.length(); i++) {
            char c = to.charAt(i);
            if (m_restrictToKeys.indexOf(c) < 0) {
                problemInText = true;
                break;
            }
        }
        if (problemInText) {
            // The caret is read before setText, because replacing the text moves it.
            int caretPosition = getCaretPosition();
            setText(from);
            // After the restore the text matches the value from before the keystroke, so this
            // commit run usually reports an unchanged value to the listener.
            processChangeByUser(false);
            // The caret is set again in a later pulse, after JavaFX has finished its own caret
            // update for the rejected edit; otherwise that update would override the saved
            // position.
            CCFxUtil.invokeMuchLater(new Runnable() {
                public void run() {
                    setCaretPosition(caretPosition);
                }
            });
        }
    }

    /**
     * Enforces m_maxlength as measured by ValueManager with the subclass format. A value of zero
     * or below means no limit. A surplus of one character counts as a typed key and is undone
     * silently. A larger surplus counts as a paste and is cut, with a dialog.
     */
    private void observeMaxLength(String from, String to) {
        if (m_maxlength <= 0) {
            return;
        }
        if (m_justSettingText) {
            return;
        }
        // tooMany is the number of characters beyond the limit. For example, with maxlength 5, if
        // ValueManager reports 2 for "abcdefg", the cut below keeps "abcde".
        int tooMany = ValueManager.calculateIfStringExceedsMaxLength(to, getFormat(), m_maxlength);
        if (tooMany > 0) {
            int caretPosition = getCaretPosition();
            // Typing one key too many restores the previous text and keeps the caret where the
            // keystroke left it. Nothing else is shown to the user.
            if (tooMany == 1) {
                // just a character too much typed => reset original value of control
                setText(from);
                CCFxUtil.invokeMuchLater(new Runnable() {
                    public void run() {
                        setCaretPosition(caretPosition);
                    }
                });
            } else if (tooMany >= 2) {
                // more too much => cut
                setText(to.substring(0, to.length() - tooMany));
                // The literal's $1$ placeholder is replaced with the limit. The dialog blocks
                // until it is confirmed, and then focus goes back to this field.
                String messageString = ClientLiterals.getLit("maxlength_exceeded");
                messageString = messageString.replace("$1$", "" + m_maxlength);
                CC_OKDialog.showAndWait(((TextInputControl) getNode()).getScene().getWindow(), messageString, getImageLoader(),
                        this);
                requestFocus();
            }
        }
    }

    /**
     * Wraps the dispatcher already on the node, so this wrapper sees every event first and then
     * always hands it on to the original dispatcher, with secondary-button events already
     * consumed.
     */
    private void initPopupMenuManagement() {
        // secondary mouse events are consumed and passed on as control events
        EventDispatcher initial = ((TextInputControl) getNode()).getEventDispatcher();
        ((TextInputControl) getNode()).setEventDispatcher(new EventDispatcher() {
            public Event dispatchEvent(Event event, EventDispatchChain tail) {
                if (event instanceof MouseEvent) {
                    MouseEvent mouseEvent = (MouseEvent) event;
                    if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                        // Consuming the event stops JavaFX's own handling of the right button,
                        // which would otherwise show the default text context menu. Only pressed,
                        // released and clicked are forwarded as control events.
                        event.consume();
                        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                            transferEvent(event, EVENT_mouseRightPressed);
                        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                            transferEvent(event, EVENT_mouseRightReleased);
                        } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
                            if (getCCEnabled()) {
                                CCFocusSetter.requestFocus(getNode(), this);
                            }
                            transferEvent(event, EVENT_mouseRightClicked);
                        }
                    }
                }
                // The original dispatcher gets every event, consumed or not, so normal mouse and
                // key handling for the field stays in place.
                return initial.dispatchEvent(event, tail);
            }
        });
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // language and country
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    String m_language;

    /**
     * Language and country are not read here except in processRegex, where they are passed along
     * with the text to ValueManager's regex check.
     */
    public String getLanguage() {
        return m_language;
    }

    @Override
    public void setLanguage(String language) {
        m_language = language;
    }

    String m_country;

    public String getCountry() {
        return m_country;
    }

    @Override
    public void setCountry(String country) {
        m_country = country;
    }
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // drag and drop
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************

    @Override
    protected boolean checkIfComponentOccupiesDragDrop() {
        // Returning true tells the base class that this control handles drag and drop on its own
        // node.
        return true;
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // text
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************

    private String m_textWhenFocused = "inittini";

    /**
     * Counts user interactions (value updates and focus losses). MyFlushRunner compares its
     * snapshot of this counter to tell whether a newer edit has come in since it was scheduled.
     */
    int m_changeIndex = 0;

    /**
     * Delay in milliseconds, added to the current time, after which a pending change is committed
     * by timer. Zero or below means no timed commit.
     */
    private int m_flushtimer = 0;

    boolean m_touchsupport = false;

    protected String m_touchlayout = null;

    private CCPopup m_touchPopup;

    private CC_TouchFieldGeneric m_touchField;

    private String m_touchLayoutURL;

    /**
     * Maximum length checked by observeMaxLength. Zero or below disables the check.
     */
    int m_maxlength;

    String m_regex;

    /**
     * One of the REGEXMODE_ constants. It only takes effect on commit, because processRegex forces
     * keep mode while the user is editing.
     */
    int m_regexmode = REGEXMODE_KEEPWRONGVALUE;

    String m_regexhint;

    /**
     * Last text accepted on commit (or set through setValue). A match with it skips the regex
     * check, and reset mode restores it.
     */
    private String m_regexLastValidValue = null;

    /**
     * Editability requested by the server side. It only takes effect while the control is also
     * enabled; see updateEnabledEditable.
     */
    boolean m_ccEditable = true;

    /**
     * Characters allowed in the text. null means any character is allowed.
     */
    String m_restrictToKeys;

    /**
     * Pattern in which each underscore is a slot for one typed character, and every other
     * character is a fixed literal placed by processInputMask.
     */
    String m_inputmask = null;

    /**
     * Uppercase and lowercase are applied one after the other. If both are set, lowercase wins,
     * because it runs second.
     */
    boolean m_uppercase = false;

    boolean m_lowercase = false;

    /**
     * The flag wraps setTextExecute so the text listener ignores the change. Any Throwable from
     * the subclass is swallowed, so the flag is always cleared again afterwards.
     */
    public final void setText(String text) {
        m_justSettingText = true;
        try {
            setTextExecute(text);
        } catch (Throwable e) {

        }
        m_justSettingText = false;
    }

    /**
     * Subclasses put the text into their concrete node. This is called only with m_justSettingText
     * set.
     */
    protected abstract void setTextExecute(String text);

    /**
     * Runnable for a timed commit. It takes its snapshot of m_changeIndex when it is created. For
     * example, with flushtimer 500, edits at 0 ms (index 1) and 200 ms (index 2) schedule two
     * runners. The one at 500 ms sees 2 and not 1, so it does nothing. The one at 700 ms commits.
     */
    class MyFlushRunner implements Runnable {

        int i_currentChangeIndex;

        MyFlushRunner() {
            i_currentChangeIndex = m_changeIndex;
        }

        public void run() {
            // A later value update or a focus loss has increased the counter, so that event is
            // responsible for committing, and this runner does nothing.
            if (i_currentChangeIndex != m_changeIndex) {
                // if change index is different it means that there was a user interaction in between
                return;
            }
            processChangeByUser(true);
        }

    }

    /**
     * Single receiver of change notifications. Each notify call checks it for null, so a control
     * without a listener still runs its checks.
     */
    private IListener m_listener;

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public boolean isTouchsupport() {
        return m_touchsupport;
    }

    public void setTouchsupport(boolean touchsupport) {
        m_touchsupport = touchsupport;
    }

    /**
     * An explicit layout wins. Otherwise the subclass hook findTouchLayout supplies the default.
     */
    public final String getTouchlayout() {
        if (m_touchlayout != null) {
            return m_touchlayout;
        }
        return findTouchLayout();
    }

    public void setTouchlayout(String touchlayout) {
        m_touchlayout = touchlayout;
    }

    /**
     * Default touch keyboard layout. Subclasses can override it to suggest another layout.
     */
    protected String findTouchLayout() {
        return "qwert";
    }

    @Override
    public void setValue(String value) {
        setValue(value, false);
    }

    /**
     * Sets the node text only when it really differs. With fromInside true the text listener is
     * not muted, so the new value goes through the same processing as typed input. With fromInside
     * false it counts as a program change.
     */
    public void setValue(String value, boolean fromInside) {
        if (!ValueManager.checkIfStringsAreEqual(value, ((TextInputControl) getNode()).getText())) {
            CaretInfo ci = null;
            // The caret is saved only while the field has focus, because only then does the user
            // see a jump.
            if (((TextInputControl) getNode()).isFocused()) {
                ci = extractCaretInfo();
            }
            // The flag is first cleared and then set only for outside calls, so a leftover true
            // value never mutes an inside update.
            m_justSettingText = false;
            if (!fromInside) {
                m_justSettingText = true;
            }
            ((TextInputControl) getNode()).setText(value);
            m_justSettingText = false;
            if (ci != null) {
                applyCaretInfo(ci);
            }
            if (getBgpaintWithoutCreation() != null) {
                getBgpaintWithoutCreation().repaint();
            }
        }
        // The value is stored as the last valid regex value even when the text did not change. A
        // value set from outside therefore counts as accepted, and the regex check skips it later.
        m_regexLastValidValue = value;
    }

    @Override
    public String getValue() {
        return ((TextInputControl) getNode()).getText();
    }

    public String getTouchLayoutURL() {
        return m_touchLayoutURL;
    }

    public void setTouchLayoutURL(String touchLayoutURL) {
        m_touchLayoutURL = touchLayoutURL;
    }

    public String getRestrictToKeys() {
        return m_restrictToKeys;
    }

    public void setRestrictToKeys(String restrictToKeys) {
        m_restrictToKeys = restrictToKeys;
    }

    public int getMaxlength() {
        return m_maxlength;
    }

    @Override
    public void setMaxlength(int maxlength) {
        m_maxlength = maxlength;
    }

    public int getFlushtimer() {
        return m_flushtimer;
    }

    @Override
    public void setFlushtimer(int flushtimer) {
        m_flushtimer = flushtimer;
    }

    public String getRegex() {
        return m_regex;
    }

    @Override
    public void setRegex(String regex) {
        m_regex = regex;
    }

    public int getRegexmode() {
        return m_regexmode;
    }

    @Override
    public void setRegexmode(int regexmode) {
        m_regexmode = regexmode;
    }

    public String getRegexhint() {
        return m_regexhint;
    }

    @Override
    public void setRegexhint(String regexhint) {
        m_regexhint = regexhint;
    }

    public String getInputmask() {
        return m_inputmask;
    }

    /**
     * The mask is applied to the current text at once, so existing content gets its fixed literals
     * and padding right away.
     */
    @Override
    public void setInputmask(String inputmask) {
        m_inputmask = inputmask;
        processInputMask();
    }

    public boolean isUppercase() {
        return m_uppercase;
    }

    @Override
    public void setUppercase(boolean uppercase) {
        m_uppercase = uppercase;
    }

    public boolean isLowercase() {
        return m_lowercase;
    }

    @Override
    public void setLowercase(boolean lowercase) {
        m_lowercase = lowercase;
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // control content
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    @Override
    public String getControlContent() {
        return ((TextInputControl) getNode()).getText();
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // access methods
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    public void setCCEditable(boolean value) {
        m_ccEditable = value;
        updateEnabledEditable();
    }

    public boolean getCCEditable() {
        return m_ccEditable;
    }

    public void setCCEnabled(boolean value) {
        super.setCCEnabled(value);
        updateEnabledEditable();
    }

    /**
     * The node is never disabled, so it keeps its normal look and its events. Instead it is
     * editable only when it is both enabled and m_ccEditable, and it is focus-traversable only
     * when enabled.
     */
    protected void updateEnabledEditable() {
        ((TextInputControl) getNode()).setDisable(false);
        if (!getCCEnabled()) {
            ((TextInputControl) getNode()).setEditable(false);
        } else {
            ((TextInputControl) getNode()).setEditable(m_ccEditable);
        }
        ((TextInputControl) getNode()).setFocusTraversable(getCCEnabled());
    }

    protected boolean checkIfToAddDisabledBackground() {
        return true;
    }

    /**
     * Width is fixed at 10, so the text itself never widens the layout. Height comes from the base
     * class, minus 2 on Java 8.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension result = super.calculateMinimumSize();
        // overwrite the X part with the size needed by text input control
        result.width = 10;
        // correct height in case of java version 8
        if (JavaVersion.isJava8()) {
            if (result.height > 2) {
                result.height = result.height - 2;
            }
        }
        // A height of zero or less means the node has not been laid out yet. Up to nine retries
        // are queued through notifyChangeOfControlSize, and the tenth and later zero results are
        // only logged. Any positive height resets the counter.
        if (result.height <= 0) {
            m_height0Counter++;
            if (m_height0Counter < 10) {
                // we notify the change; will create a new call to calculate the size
                CCFxUtil.invokeLater(new Runnable() {
                    public void run() {
                        notifyChangeOfControlSize();
                    }
                });
            } else {
                CLog.L.log(CLog.LL_INF, "Problem with finding height for TextInputControl, the height is always 0", new Error());
            }
        } else {
            m_height0Counter = 0;
        }
        return result;
    }

    /**
     * Counts zero-height results in a row for calculateMinimumSize.
     */
    private int m_height0Counter = 0;

    @Override
    public void setBounds(int left, int top, int width, int height) {
        super.setBounds(left, top, width, height);
    }

    public String getSelectedText() {
        return ((TextInputControl) getNode()).getSelectedText();
    }

    public int getCaretPosition() {
        return ((TextInputControl) getNode()).getCaretPosition();
    }

    /**
     * Deselecting first makes positionCaret leave a plain caret and not extend an existing
     * selection.
     */
    public void setCaretPosition(int value) {
        ((TextInputControl) getNode()).deselect();
        ((TextInputControl) getNode()).positionCaret(value);
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // focus
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************

    boolean m_justSettingText = false;

    /**
     * Format passed to ValueManager when length is measured. null here; subclasses with formatted
     * values override it.
     */
    protected String getFormat() {
        return null;
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // events
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // The base class handles the event first. Text processing is then skipped entirely while
        // GlobalEventHandler is blocked.
        super.reactOnEvent(ccEvent, controlStack);
        if (GlobalEventHandler.isBlocked()) {
            return;
        }
        switch (ccEvent.getId()) {
        case EVENT_focusGained: {
            if (!getCCEnabled()) {
                return;
            }
            // The text at focus gain is the baseline that processChangeByUser compares against to
            // decide between changed and unchanged. Selecting all lets the first keystroke replace
            // the content.
            m_textWhenFocused = ((TextInputControl) getNode()).getText();
            ((TextInputControl) getNode()).selectAll();
            break;
        }
        case EVENT_focusLost: {
            // Raising the counter makes any pending MyFlushRunner skip, so focus loss commits once
            // and at once.
            m_changeIndex++;
            processChangeByUser(false);
            break;
        }
        case EVENT_keyPressed: {
            if (getCCEnabled()) {
                KeyEvent ke = ccEvent.getKeyEvent();
                // Ctrl+C, Ctrl+V and Ctrl+A without Shift or Alt are marked as processed hotkeys,
                // so they stay copy, paste and select-all and are not taken over by other key
                // bindings on the page.
                if (ke.isControlDown() && !ke.isShiftDown() && !ke.isAltDown()) {
                    if (ke.getCode() == KeyCode.C || ke.getCode() == KeyCode.V || ke.getCode() == KeyCode.A) {
                        ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_HOTKEY); // these basic key combinations should always work. Otherwise certain
                                                           // special buttons could disturb
                    }
                }
            }
            break;
        }
        case EVENT_mouseClicked: {
            // A click opens the touch keyboard only when touch support is on and the control is
            // enabled; see openTouchPopupIfTouchActive.
            openTouchPopupIfTouchActive();
            break;
        }
        case EVENT_valueUpdate: {
            // The counter is raised even when the control is disabled, so a disabled edit still
            // cancels older flush runners.
            m_changeIndex++;
            if (!getCCEnabled()) {
                return;
            }
            // Each update schedules its own runner. Only the runner of the last update before the
            // delay ends gets through its index check.
            if (m_flushtimer > 0) {
                // schedule flush
                MyFlushRunner runner = new MyFlushRunner();
                Date at = new Date();
                at = new Date(at.getTime() + (long) m_flushtimer);
                CLog.L.log(CLog.LL_INF, "Starting MyFlushRunner, " + runner.i_currentChangeIndex);
                ClientMessageGenerator.getInstance().invokeRunnableAt(runner, at);
            }
            // Sent on every keystroke-level change, before any reformatting below.
            if (m_listener != null) {
                m_listener.reactOnValueChanging();
            }
            // do formatting of local string
            processInputMask();
            processUpperLowerCase();
            // The regex runs with duringEdit true, on the text as reformatted by the mask and case
            // steps, so it only marks errors and never resets or opens a dialog while typing.
            processRegex(((TextInputControl) getNode()).getText(), true);
            processFieldChecks();
            break;
        }
        }
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // for overwriting in child classes
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    public interface IListener {
        /**
         * Called on each user text change before formatting, so the listener can react to typing
         * in progress.
         */
        public void reactOnValueChanging();

        /**
         * Called on commit when the text differs from the last baseline. byTimer is true when the
         * commit comes from the flush delay and not from focus loss.
         */
        public void reactOnValueChanged(boolean byTimer);

        /**
         * Called on commit when the text equals the baseline, for example after focus loss without
         * edits.
         */
        public void reactOnValueUnchanged(boolean byTimer);

        /**
         * Called when focus moves to another component in the same window; see
         * notifyFocusLostToComponentInSameWindow.
         */
        public void reactOnFocusLostToComponentInSameWindow();
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // processing of entered data
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    protected void processChangeByUser(boolean byTimer) {
        // Controls whose id contains BLOCKLOGGING have their value hidden in the log.
        if (getCCId() != null && getCCId().contains("BLOCKLOGGING")) {
            CLog.L.log(CLog.LL_INF, "processChangeByUser, current getValue(): ***** blocked *****");
        } else {
            CLog.L.log(CLog.LL_INF, "processChangeByUser, current getValue(): " + getValue());
        }
        // Disabled controls commit nothing, and they keep their old baseline.
        if (!getCCEnabled()) {
            return;
        }
        String textNow = ((TextInputControl) getNode()).getText();
        boolean regexOK = processRegex(textNow, false);
        // A false result comes from reset mode, after the dialog has already restored the last
        // valid value (or while that dialog is still open). The listener is not told, and the
        // baseline stays as it was.
        if (!regexOK) {
            if (m_regexmode == REGEXMODE_RESETTOLASTVALUE) {
                return;
            }
        }
        // Comparison is against the text at focus gain or at the previous commit. For example, if
        // the baseline is "abc", a timer commit of "abcd" reports changed, and a later focus loss
        // with "abcd" reports unchanged.
        if (!ValueManager.checkIfStringsAreEqual(textNow, m_textWhenFocused)) {
            CLog.L.log(CLog.LL_INF, "processChangeByUser, calling reactOnValueChanged");
            if (m_listener != null) {
                m_listener.reactOnValueChanged(byTimer);
            }
        } else {
            CLog.L.log(CLog.LL_INF, "processChangeByUser, calling reactOnValueUnchanged");
            if (m_listener != null) {
                m_listener.reactOnValueUnchanged(byTimer);
            }
        }
        // The baseline moves to the committed text, so each edit is reported as changed only once.
        m_textWhenFocused = textNow;
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // regular expression
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    boolean m_waitingForRegexResponse = false;

    /**
     * Returns true when the text may be committed. Each call first clears the previous error
     * background and hint. duringEdit true only marks the problem; on commit, reset mode shows a
     * dialog and restores m_regexLastValidValue.
     */
    protected boolean processRegex(String text, boolean duringEdit) {
        getBgpaint().removePostBgpaintCommand("regex");
        setUserhintRegex(null);
        // Empty or null text always passes. On commit it also becomes the last valid value, so a
        // later reset can clear the field.
        if (text == null || text.length() == 0) {
            if (!duringEdit) {
                // save the null or empty text as last valid value
                m_regexLastValidValue = text;
            }
            return true;
        }
        if (m_regex == null || m_regex.length() == 0) {
            return true;
        }
        // compare to last valid value!
        if (ValueManager.checkIfStringsAreEqual(m_regexLastValidValue, text)) {
            // A text equal to the last accepted one is not checked again. This also stops the
            // reset below from failing its own restored value.
            return true;
        }
        // The check also receives language and country, so locale-dependent patterns use the
        // control's locale.
        boolean result = ValueManager.checkIfStringMatchesRegularExpression(text, m_regex, m_language, m_country);
        if (!result) {
            getBgpaint().addPostBgpaintCommand("regex", "error()");
            int regexmode = m_regexmode;
            // Typing through an intermediate value must not bring up a dialog, so while editing
            // only the error background is shown.
            if (duringEdit) {
                // if we are editing, force to only show the error and never to reset!
                regexmode = REGEXMODE_KEEPWRONGVALUE;
            }
            if (regexmode == REGEXMODE_RESETTOLASTVALUE) {
                String messageString = ClientLiterals.getLit("valuenotaccepted");
                messageString = messageString.replace("$value$", text);
                messageString = messageString.replace("$regex$", m_regex);
                if (m_regexhint != null) {
                    messageString = messageString + "\n\n" + m_regexhint;
                }
                // Showing the dialog blocks, and focus changes during it can call this method
                // again, so this flag stops a second dialog for the same input.
                if (m_waitingForRegexResponse) {
                    // the "wrong regex" dialog is already shown => repeated call, do not show again
                    return false;
                }
                m_waitingForRegexResponse = true;
                CC_OKDialog.showAndWait(((TextInputControl) getNode()).getScene().getWindow(), messageString, getImageLoader(),
                        this);
                // After confirmation the last valid value is restored through resetWrongInput, and
                // the error background set above is removed again. The result stays false, so the
                // caller skips the commit.
                m_waitingForRegexResponse = false;
                resetWrongInput(m_regexLastValidValue);
                getBgpaint().removePostBgpaintCommand("regex");
                requestFocus();
            } else {
                // In keep mode the text counts as acceptable and is not stored as last valid. Only
                // the error background and the hint remain.
                String messageString = m_regexhint;
                setUserhintRegex(messageString);
                // wrong value is kept, only a hint is shown
                return true;
            }
        } else {
            // Only committed values become the new reference. Intermediate values while typing
            // never replace it.
            if (!duringEdit) {
                // if ok we memorize the value as accepted
                m_regexLastValidValue = text;
            }
        }
        return result;
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // touch support
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    public void destroy() {
        // Closing the popup may fail if it is already gone. The error is ignored so the base-class
        // cleanup still runs.
        try {
            if (m_touchPopup != null) {
                m_touchPopup.close();
            }
        } catch (Throwable e) {

        }
        super.destroy();
    }

    /**
     * Opens a modeless on-screen keyboard next to the field. The touch field is created once and
     * then reused, and it is loaded with the current value each time.
     */
    protected void openTouchPopupIfTouchActive() {
        if (!m_touchsupport) {
            return;
        }
        if (!getCCEnabled()) {
            return;
        }
        // create touch field
        if (m_touchField == null) {
            // The listener copies the touch field's value into this control on each key and again
            // on OK. Because setValue is called without fromInside, these copies count as program
            // changes and fire no valueUpdate.
            m_touchField = createTouchField();
            m_touchField.setListener(new CC_TouchFieldGeneric.IListener() {
                // OK copies the final value and closes the popup that is open at that moment, held
                // in m_touchPopup.
                public void reactOnOKPressed() {
                    setValue(m_touchField.getValue());
                    m_touchPopup.close();
                }

                // Copying on each key press shows the typed value in the field behind the popup at
                // once.
                public void reactOnKeyPressed() {
                    setValue(m_touchField.getValue());
                }
            });
        }
        // set to current value
        m_touchField.setValue(getValue());
        // start display
        PageElement pe = (PageElement) getReference();
        // The page provides the style and the root URL for the popup. getReference is expected to
        // be a PageElement here, since it is cast without a check.
        Page pg = pe.getPage();
        m_touchPopup = CCFxUtil.showModelessDialog(getScene().getWindow(), m_touchField, this, pg.getStyle(), pg.getFullRootUrlNS());
        // The popup closes on a click outside it. The popup manager is then told to block its own
        // outside-click closing.
        m_touchPopup.setCloseOnClickOutside(true);
        m_touchPopup.setListener(new CCPopup.IListener() {
            public void reactOnClosed() {
            }

            public void reactOnRequestClose() {
                m_touchPopup.close();
            }
        });
        CCPopupManager.blockClosingOnClickOutside();
    }

    /**
     * The touch field receives the layout URL and the allowed keys, so its keys follow the same
     * restriction as typing. It reads m_touchlayout directly, so findTouchLayout has no effect on
     * this default.
     */
    protected CC_TouchFieldGeneric createTouchField() {
        CC_TouchFieldGeneric result = new CC_TouchFieldGeneric(getImageLoader(), "touch screen dialog", true, m_touchLayoutURL, false,
                false, m_restrictToKeys);
        String layout = "qwert";
        if (m_touchlayout != null) {
            layout = m_touchlayout;
        }
        result.displayLayout(layout);
        return result;
    }

    /**
     * Empty hook, called last in value-update processing. Subclasses add their own checks here.
     */
    protected void processFieldChecks() {

    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // special field modes
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    protected void processUpperLowerCase() {
        // Writes to the node directly, so the text listener sees the case change as another user
        // change. Because the converted text is already upper case, the second pass changes
        // nothing, and so the chain stops there.
        if (m_uppercase) {
            String text = ((TextInputControl) getNode()).getText();
            String newText = ValueManager.toUpperCaseText(text);
            if (!ValueManager.checkIfStringsAreEqual(text, newText)) {
                ((TextInputControl) getNode()).setText(newText);
            }
        }
        // Runs after the uppercase step, so with both flags set the final text is lower case.
        if (m_lowercase) {
            String text = ((TextInputControl) getNode()).getText();
            String newText = ValueManager.toLowerCaseText(text);
            if (!ValueManager.checkIfStringsAreEqual(text, newText)) {
                ((TextInputControl) getNode()).setText(newText);
            }
        }
    }

    /**
     * Rebuilds the text from the mask: the typed characters fill the underscore slots in order,
     * and the literals are put back. For example, with mask "__/__" and text "12", the typed
     * characters are "12", padded to "12__", and then '/' goes in at index 2, which gives "12/__".
     */
    protected void processInputMask() {
        if (m_inputmask == null || m_inputmask.length() == 0) {
            return;
        }
        // the current text can contain characters not matching the input mask
        String text = ((TextInputControl) getNode()).getText();
        // A null text is treated as empty, so an empty field is shown as the bare mask.
        if (text == null) {
            text = "";
        }
        // Every character that occurs anywhere in the mask is dropped, the old literals and '_'
        // included. This also means the user cannot type a character that is a mask literal.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!m_inputmask.contains("" + c)) {
                sb.append(c);
            }
        }
        String newText = sb.toString();
        // No typed content is left, so the caret moves to the start of the mask once JavaFX has
        // finished its update.
        if (newText.length() == 0) {
            CCFxUtil.invokeMuchLater(new Runnable() {
                @Override
                public void run() {
                    ((TextInputControl) getNode()).positionCaret(0);
                }
            });
        }
        // generate a string having TARGETLENGTH (number of underscores) and where the input mask characters are inserted
        int[] occurancesUnderscore = findOccurrancesOfChar(m_inputmask, '_');
        // Underscore positions give the number of slots. For "__/__" they are [0,1,3,4]; the other
        // positions are the literal positions, here [2].
        int[] occurancesSpaces = findNoOccurrancesOfChar(m_inputmask, '_');
        // Missing slots are padded with underscores. The result has as many characters as the mask
        // has underscores, or more if the user typed extra.
        for (int i = newText.length(); i < occurancesUnderscore.length; i++) {
            newText = newText + "_";
        }
        // Literals go in at their mask index in ascending order. Each earlier insert shifts the
        // text, so later indexes still line up with the mask.
        for (int i = 0; i < occurancesSpaces.length; i++) {
            newText = newText.substring(0, occurancesSpaces[i]) + m_inputmask.charAt(occurancesSpaces[i])
                    + newText.substring(occurancesSpaces[i]);
        }
        // it can be that the text is longer than allowed => cut
        if (newText.length() > m_inputmask.length()) {
            // Extra typed characters push past the mask length and are cut off at the end.
            newText = newText.substring(0, m_inputmask.length());
        }
        // Writing only when the text differs keeps the mask pass from looping, because the text
        // listener sees this set as another change. On the second pass the text is already masked,
        // so nothing is written.
        if (newText.equals(text)) {
            // fine then
        } else {
            ((TextInputControl) getNode()).setText(newText);
            // After reformatting, a caret left on a fixed literal is moved one step forward, so
            // the next typed character goes into a slot. Index errors at the end of the text are
            // caught and ignored.
            CCFxUtil.invokeMuchLater(new Runnable() {
                public void run() {
                    try {
                        int caretPosition = ((TextInputControl) getNode()).getCaretPosition();
                        // Caret 0 is left alone. A caret at the end makes charAt throw, and the
                        // outer catch handles that.
                        if (caretPosition > 0) {
                            char atCaret = ((TextInputControl) getNode()).getText().charAt(caretPosition);
                            if (atCaret != '_') {
                                // Underscores are open slots, so the caret stays on them. Any
                                // other mask character is a literal, so the caret moves past it.
                                if (m_inputmask.contains("" + atCaret)) {
                                    // hit static character in input mask => need to get one further then!
                                    try {
                                        ((TextInputControl) getNode()).positionCaret(caretPosition + 1);
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {

                    }
                }
            });

        }
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // highlighting
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    protected boolean highlighTextInControl(String text) {
        // When the base class reports a match, the first match of the text, ignoring case, is
        // selected in the field. Without a match any selection is cleared.
        boolean result = super.highlighTextInControl(text);
        if (result) {
            int currentIndex = 0;
            // The search always starts at index 0, so only the first match is selected. For
            // example, searching "AB" in "xabyab" selects index 1 to 3.
            int index = ValueManager.toLowerCaseText(getControlContent()).indexOf(ValueManager.toLowerCaseText(text), currentIndex);
            ((TextInputControl) getNode()).positionCaret(index);
            ((TextInputControl) getNode()).selectPositionCaret(index + text.length());
        } else {
            ((TextInputControl) getNode()).deselect();
        }
        return result;
    }

    /**
     * Returns the ascending indexes in s where c occurs. For example, "__/__" with '_' gives
     * [0,1,3,4], and a string without c gives an empty array.
     */
    private static int[] findOccurrancesOfChar(String s, char c) {
        List<Integer> resultInts = new ArrayList();
        for (int i = 0; i < s.length(); i++) {
            char ci = s.charAt(i);
            if (ci == c) {
                resultInts.add(i);
            }
        }
        int[] result = new int[resultInts.size()];
        for (int i = 0; i < resultInts.size(); i++) {
            result[i] = resultInts.get(i);
        }
        return result;
    }

    /**
     * Complement of findOccurrancesOfChar: the ascending indexes where s does not have c. For
     * example, "__/__" with '_' gives [2].
     */
    private static int[] findNoOccurrancesOfChar(String s, char c) {
        List<Integer> resultInts = new ArrayList();
        for (int i = 0; i < s.length(); i++) {
            char ci = s.charAt(i);
            if (ci != c) {
                resultInts.add(i);
            }
        }
        int[] result = new int[resultInts.size()];
        for (int i = 0; i < resultInts.size(); i++) {
            result[i] = resultInts.get(i);
        }
        return result;
    }

    /**
     * Baseline text from focus gain or from the last commit, for subclasses that compare against
     * it.
     */
    protected String getTextWhenFocused() {
        return m_textWhenFocused;
    }

    /**
     * Used after a rejected regex value. It calls setValue without fromInside, so the restore
     * fires no change processing.
     */
    protected void resetWrongInput(String text) {
        setValue(text);
    }

    /**
     * Returns the first index where s1 and s2 differ, or s1's length if s1 is a prefix of s2. For
     * example, "abc" and "abd" give 2. Any exception, such as a shorter s2, gives -1.
     */
    private static int compareStrings(String s1, String s2) {
        try {
            int result = -1;
            for (int i = 0; i < s1.length(); i++) {
                if (s1.charAt(i) == s2.charAt(i)) {

                } else {
                    result = i;
                    break;
                }
            }
            if (result == -1) {
                result = s1.length();
            }
            return result;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Forwards to the listener after the base class has done its handling.
     */
    @Override
    public void notifyFocusLostToComponentInSameWindow() {
        super.notifyFocusLostToComponentInSameWindow();
        if (m_listener != null) {
            m_listener.reactOnFocusLostToComponentInSameWindow();
        }
    }

    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    // caret info
    // ****************************************************************************************************************************
    // ****************************************************************************************************************************
    class CaretInfo {
        /**
         * Caret index saved before a text replacement.
         */
        int i_caretPostion = 0;

        /**
         * True when the caret was at the end of the text. On restore it then goes to the new end
         * and not to the old index.
         */
        boolean i_isEndPosition = false;
    }

    /**
     * For example, with text "abc" and the caret at 3, the end flag is set. After the text is
     * replaced by "abcdef", applyCaretInfo puts the caret at 6.
     */
    private CaretInfo extractCaretInfo() {
        CaretInfo result = new CaretInfo();
        result.i_caretPostion = ((TextInputControl) getNode()).getCaretPosition();
        if (((TextInputControl) getNode()).getText() != null) {
            if (result.i_caretPostion == ((TextInputControl) getNode()).getText().length()) {
                result.i_isEndPosition = true;
            }
        }
        return result;
    }

    /**
     * Errors, such as an index beyond a shorter new text, are swallowed, and the caret stays where
     * setText left it.
     */
    private void applyCaretInfo(CaretInfo ci) {
        try {
            int caretPosition = ci.i_caretPostion;
            // An end caret follows the new length, so typing at the end continues smoothly after a
            // text update.
            if (ci.i_isEndPosition) {
                caretPosition = ((TextInputControl) getNode()).getText().length();
            }
            ((TextInputControl) getNode()).positionCaret(caretPosition);
        } catch (Throwable e) {

        }
    }

    /**
     * After the base drag handling, the whole text is selected, so a drag from this field carries
     * its full content.
     */
    @Override
    protected void reactOnDragStarted() {
        super.reactOnDragStarted();
        ((TextInputControl) getNode()).selectAll();
    }
}
