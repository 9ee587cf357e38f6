/*
 * Builds a month-calendar picker on a flex table. It has a month row, a weekday header, a 40-cell
 * day grid with a today button and a year row, plus an optional grid for the following month and
 * an optional time section with a clock, hour, minute and second fields and an OK button. Every
 * clickable cell is a DateButton whose integer code sets what a click does: 1 to 31 picks that
 * day, -1 is an empty cell, and the negative constants step month, year, hour, minute or second or
 * jump to today. Clicks and the public setters all end in showDate, which records the selection,
 * refreshes labels and time fields and repaints each grid through updateDisplayedMonth. State is
 * shared through m_selectedDateCalendar (the chosen instant, possibly null) and m_firstDayCalendar
 * (day 1 of the shown month), so showDate must run once before any cell is clicked.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.clientfx.util.valuemgmt.CCCalendarStyle;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.impl.FORMATTEDFIELDElement;

public class CC_DateSelection extends CC_FlexTable {

    /**
     * Callback for the owner. dateChanged receives the live selection object, which is null when
     * Enter is pressed before anything is selected, and reactOnCancel fires on a bare Escape.
     */
    public interface IListener {
        public void dateChanged(Calendar newDate);

        public void reactOnCancel();
    }

    /**
     * Supplies per-day data for an external calendar id. updateDisplayedMonth calls getComment for
     * each shown day that is not the selected one, and a null result paints that day with the
     * weekend background. The constructor calls clearBuffer when buffering is switched off.
     */
    public static interface IExtCalendarProvider {
        ExtCalendarDayInfo getComment(String calendarId, Date date, String timezone);

        void clearBuffer();
    }

    /**
     * Result of getComment for one day. The field initializers are only defaults, because the
     * single constructor overwrites all four. Within this class only isSelectable and
     * getBackground are read.
     */
    public static class ExtCalendarDayInfo {

        String i_comment;

        boolean i_selectable = true;

        String i_background = null;

        boolean i_warningOnSelection = true;

        public ExtCalendarDayInfo(String comment, boolean selectable, String background, boolean warningOnSelection) {
            i_comment = comment;
            i_selectable = selectable;
            i_background = background;
            i_warningOnSelection = warningOnSelection;
        }

        public String getComment() {
            return i_comment;
        }

        public boolean isSelectable() {
            return i_selectable;
        }

        public String getBackground() {
            return i_background;
        }

        public boolean getWarnginOnSelection() {
            return i_warningOnSelection;
        }

    }

    static String BORDER_TODAY = "#c0c0c0";

    static String BORDER_TOP = "top:1;color:#c0c0c0";

    static String BORDER_BOTTOM = "bottom:1;color:#c0c0c0";

    /**
     * Side of one grid cell after scaling. The month and year labels are 5 cells wide, so prev,
     * label and next together span the same 7 widths as a week row.
     */
    static int BUT_WIDTH = Scale.calculateScaledSize(22);

    static int BUT_HEIGHT = Scale.calculateScaledSize(22);

    static String COL_MONTH = "#F8F8F8";

    static String COL_YEAR = "#F8F8F8";

    static String COL_OK = "#C0FFC0";

    /**
     * Loaded once when the class is initialised and shared by every instance and by all the prev
     * and next steppers.
     */
    static Image II_NEXT = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/next.png", true);

    static Image II_PREVIOUS = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/previous.png", true);

    static Image II_TODAY = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/today.png", true);

    /**
     * Action codes stored in DateButton.i_monthDay. They are all negative, so they never collide
     * with day numbers 1 to 31 or with -1, which marks an empty cell and matches no branch in
     * handleMouseClick.
     */
    static int NEXT_MONTH = -10;

    static int PREV_MONTH = -11;

    static int NEXT_YEAR = -20;

    static int PREV_YEAR = -21;

    static int NEXT_HOUR = -30;

    static int PREV_HOUR = -31;

    static int NEXT_MINUTE = -40;

    static int PREV_MINUTE = -41;

    static int NEXT_SECOND = -50;

    static int PREV_SECOND = -51;

    static int TODAY = -60;

    /**
     * Replaced in the constructor by a style parsed from the style string, so this initializer is
     * only a default.
     */
    CCCalendarStyle m_style = new CCCalendarStyle();

    /**
     * Main-grid day cells keyed 0 to 39 by position, row by row with Monday in column 0. Rows 0 to
     * 4 hold 7 cells and row 5 holds 5, because the today button fills its last two columns. Forty
     * cells suffice: the latest start is a Sunday at index 6, and adding 31 days ends at index 36.
     */
    Map<Integer, DateButton> m_dateButtons = new HashMap<Integer, DateButton>();

    /**
     * One week-number cell per grid row, six in all, created only with showweeknumber.
     * updateDisplayedMonth picks the cell by day index divided by 7.
     */
    List<DateButton> m_weekButtons = new ArrayList<DateButton>();

    /**
     * Same 40-cell layout for the following-month grid. Each of its cells carries month correction
     * 1.
     */
    Map<Integer, DateButton> m_additionalDateButtons = new HashMap<Integer, DateButton>();

    List<DateButton> m_additionalWeekButtons = new ArrayList<DateButton>();

    DateButton m_yearButton;

    DateButton m_yearPrevButton;

    DateButton m_yearNextButton;

    DateButton m_monthButton;

    DateButton m_monthPrevButton;

    DateButton m_monthNextButton;

    DateButton m_additionalMonthButton;

    DateButton m_todayButton;

    CC_AnalogClock m_analogClock;

    CC_Label m_hourLabel;

    CC_Label m_minuteLabel;

    CC_Label m_secondLabel;

    DateField m_hourField;

    DateButton m_hourPrevButton;

    DateButton m_hourNextButton;

    DateField m_minuteField;

    DateButton m_minutePrevButton;

    DateButton m_minuteNextButton;

    DateField m_secondField;

    DateButton m_secondPrevButton;

    DateButton m_secondNextButton;

    CC_Button m_okButton;

    /**
     * Chosen instant, or null when nothing is selected. Day clicks, the time steppers and the time
     * fields change this object in place, and getSelectedDate and the listener hand out the same
     * object.
     */
    Calendar m_selectedDateCalendar;

    /**
     * Day 1 of the month shown in the main grid. showDate replaces it with a new calendar on every
     * call. The month and year buttons change it in place just before they call showDate.
     */
    Calendar m_firstDayCalendar;

    /**
     * Today in m_timezone. It is computed on the first showDate call only and then reused for the
     * today border.
     */
    Calendar m_todayCalendar;

    IListener m_listener;

    String m_timezone = null;

    /**
     * Lets DateButton reach the picker's own isDisabled, because inside the inner class an
     * unqualified isDisabled() resolves to the button's method.
     */
    CC_DateSelection m_this = this;

    /**
     * Epoch-millisecond bounds for the range check in updateDisplayedMonth. The defaults span
     * every long value, so no day is greyed until setFromdate or setTodate narrows them.
     */
    long m_fromdate = Long.MIN_VALUE;

    long m_todate = Long.MAX_VALUE;

    /**
     * m_withDate decides whether the month grids and their rows are built. m_withTime and
     * m_withSeconds pick the format and mask that buildExactTime passes on.
     */
    boolean m_withDate = true;

    boolean m_withTime = false;

    boolean m_withSeconds = false;

    /**
     * When set, the selection and today's instant are passed through buildExactTime after each
     * change, together with m_exactTimeHHMMSSMMM.
     */
    boolean m_exactTime = false;

    String m_exactTimeHHMMSSMMM = null;

    /**
     * While non-null, day colours and enabled state come from m_extCalendarProvider. Changing it
     * through setExtcalendarid does not clear the buffer the way the constructor does.
     */
    String m_extCalendarId = null;

    IExtCalendarProvider m_extCalendarProvider = null;

    /**
     * Mode 1 disables every day the provider returns data for. Any other value disables only days
     * whose data is not selectable.
     */
    int m_extCalendarMode = 0;

    boolean m_extCalendarBuffer = true;

    /**
     * Date-only picker: delegates to the main constructor with time, seconds and exact time
     * switched off.
     */
    public CC_DateSelection(String id, IExtCalendarProvider extCalendarProvider, String extCalendarId, int extCalendarMode,
            boolean extCalendarBuffer, String style) {
        this(id, true, false, false, false, null, extCalendarProvider, extCalendarId, extCalendarMode, extCalendarBuffer, style);
    }

    /**
     * Builds every row from top to bottom in one pass. Which blocks run depends on showDate, the
     * style's showadditionalmonth, and showTime and showSeconds. Fields of skipped blocks stay
     * null, and later code tests them before use. The grid shows no days until setDate or showDate
     * is called.
     */
    public CC_DateSelection(String comment, boolean showDate, boolean showTime, boolean showSeconds, boolean exactTime,
            String exactTimeHHMMSSMMM, IExtCalendarProvider extCalendarProvider, String extCalendarId, int extCalendarMode,
            boolean extCalendarBuffer, String style) {
        super(null);
        applyStyleSequence("cc_panedateselection");
        getStyleMgmt().setStylePadding("-fx-padding: 5 5 5 5"); // on calendar display
        // we always want a
        // distance around from
        // the border to the
        // buttons
        m_extCalendarProvider = extCalendarProvider;
        m_extCalendarId = extCalendarId;
        m_extCalendarMode = extCalendarMode;
        m_extCalendarBuffer = extCalendarBuffer;

        m_withDate = showDate;
        m_withTime = showTime;
        m_withSeconds = showSeconds;
        m_exactTime = exactTime;
        m_exactTimeHHMMSSMMM = exactTimeHHMMSSMMM;
        m_style = new CCCalendarStyle(style);

        // The provider is dereferenced here, so a non-null calendar id with buffering off needs a
        // non-null provider.
        if (m_extCalendarId != null && !m_extCalendarBuffer) {
            m_extCalendarProvider.clearBuffer();
        }
        // month & year lines
        if (m_withDate) {
            {
                m_monthPrevButton = new DateButton();
                m_monthPrevButton.setMonthDay(PREV_MONTH);
                m_monthPrevButton.setGraphic(new ImageView(II_PREVIOUS));
                m_monthButton = new DateButton();
                // Width of 5 cells, so that prev, this label and next line up with the 7 day
                // columns.
                m_monthButton.setPreferredSizeWidth(5 * BUT_WIDTH);
                m_monthNextButton = new DateButton();
                m_monthNextButton.setMonthDay(NEXT_MONTH);
                m_monthNextButton.setGraphic(new ImageView(II_NEXT));
                // With week numbers on, a blank leading cell keeps this row aligned with the extra
                // week column of the grid rows.
                CC_FlexTableRow row = createRow("");
                if (m_style.showweeknumber) {
                    DateButton db = new DateButton();
                    row.addCCControl(db);
                }
                row.addCCControl(m_monthPrevButton);
                row.addCCControl(m_monthButton);
                row.addCCControl(m_monthNextButton);
            }

            //
            // name of the days
            //
            {
                CC_FlexTableRow row = createRow("Dateselection");
                if (m_style.showdayheader && m_style.showweeknumber) {
                    DateButton db = new DateButton();
                    row.addCCControl(db);
                }
                // Header buttons are always created and labelled, but they are added to the row
                // only when showdayheader is set.
                for (int i = 0; i < 7; i++) {
                    DateButton db = new DateButton();
                    if (m_style.showdayheader) {
                        row.addCCControl(db);
                    }
                    // Column i reads getShortWeekdays at index 1 + (i + 1) % 7. For i=0 that is
                    // index 2 (Monday) and for i=6 index 1 (Sunday), which matches the
                    // Monday-first grid. Longer names are cut to two characters.
                    String dayText = DateFormatSymbols.getInstance().getShortWeekdays()[1 + ((i + 1) % 7)];
                    if (dayText.length() > 2) {
                        dayText = dayText.substring(0, 2);
                    }
                    db.setText(dayText);
                    // Columns 5 and 6 are Saturday and Sunday, so they take the weekend header
                    // colour.
                    if (i >= 5) {
                        db.getStyleMgmt().setStyleBackgroundColor(m_style.weekendheaderbackground);
                    } else {
                        db.getStyleMgmt().setStyleBackgroundColor(m_style.workdayheaderbackground);
                    }
                }
            }
            //
            // day buttons
            //
            {
                // counter numbers the day cells 0 to 39 in row order, and those are the keys that
                // updateDisplayedMonth looks up.
                int counter = 0;
                for (int i = 0; i < 6; i++) {
                    CC_FlexTableRow row = createRow("Dateselection");
                    if (m_style.showweeknumber) {
                        DateButton db = new DateButton();
                        db.getStyleMgmt().setStyleFontCCSTYLE("size:9");
                        db.getStyleMgmt().setStyleForegroundColor("#00000080");
                        m_weekButtons.add(db);
                        row.addCCControl(db);
                    }
                    for (int j = 0; j < 7; j++) {
                        // Rows 0 to 4 get 7 day cells and row 5 gets cells for columns 0 to 4. At
                        // column 5 of the last row the today button, 2 cells wide, is added and
                        // the loop breaks, so the row still spans 7 widths.
                        if ((i <= 4) || ((i == 5) && (j <= 4))) {
                            DateButton db = new DateButton();
                            m_dateButtons.put(new Integer(counter), db);
                            row.addCCControl(db);
                            if (j >= 5) {
                                db.getStyleMgmt().setStyleBackground("-fx-background-color: #FFFFC0");
                            }
                            counter++;
                        } else {
                            m_todayButton = new DateButton();
                            m_todayButton.setGraphic(new ImageView(II_TODAY));
                            m_todayButton.setTooltip(ClientLiterals.getLit("cal_today"));
                            m_todayButton.setPreferredSizeWidth(2 * BUT_WIDTH);
                            m_todayButton.getStyleMgmt().setStyleBackground("-fx-background-color: " + m_style.todaybackground);
                            // Tagged TODAY, so a click goes to the today branch of
                            // handleMouseClick.
                            m_todayButton.setMonthDay(TODAY);
                            row.addCCControl(m_todayButton);
                            break;
                        }
                    }
                }
            }
            {
                // Year row, laid out like the month row: a blank week cell when needed, then prev,
                // a 5-cell label, then next.
                CC_FlexTableRow row = createRow("Dateselection");
                if (m_style.showweeknumber) {
                    DateButton db = new DateButton();
                    row.addCCControl(db);
                }
                m_yearPrevButton = new DateButton();
                m_yearPrevButton.setMonthDay(PREV_YEAR);
                m_yearPrevButton.setGraphic(new ImageView(II_PREVIOUS));
                row.addCCControl(m_yearPrevButton);
                m_yearButton = new DateButton();
                m_yearButton.setPreferredSizeWidth(5 * BUT_WIDTH);
                row.addCCControl(m_yearButton);
                m_yearNextButton = new DateButton();
                m_yearNextButton.setMonthDay(NEXT_YEAR);
                m_yearNextButton.setGraphic(new ImageView(II_NEXT));
                row.addCCControl(m_yearNextButton);
            }
        }
        // additional month
        if (m_style.showadditionalmonth) {
            {
                // Starts with a spacer row holding one blank cell, then adds the title row for the
                // following month.
                CC_FlexTableRow row = createRow("");
                DateButton dummy = new DateButton();
                row.addCCControl(dummy);
                DateButton monthPrevButton = new DateButton();
                m_additionalMonthButton = new DateButton();
                m_additionalMonthButton.setPreferredSizeWidth(5 * BUT_WIDTH);
                DateButton monthNextButton = new DateButton();
                row = createRow("");
                if (m_style.showweeknumber) {
                    DateButton db = new DateButton();
                    row.addCCControl(db);
                }
                row.addCCControl(monthPrevButton);
                row.addCCControl(m_additionalMonthButton);
                row.addCCControl(monthNextButton);
            }

            //
            // name of the days
            //
            {
                // Unlike the main grid, this header keeps the full short weekday names and uses
                // fixed header colours rather than style values.
                CC_FlexTableRow row = createRow("Dateselection");
                if (m_style.showdayheader && m_style.showweeknumber) {
                    DateButton db = new DateButton();
                    row.addCCControl(db);
                }
                for (int i = 0; i < 7; i++) {
                    DateButton db = new DateButton();
                    if (m_style.showdayheader) {
                        row.addCCControl(db);
                    }
                    db.setText(DateFormatSymbols.getInstance().getShortWeekdays()[1 + ((i + 1) % 7)]);
                    if (i >= 5) {
                        db.getStyleMgmt().setStyleBackgroundColor("#DFDFB0");
                    } else {
                        db.getStyleMgmt().setStyleBackgroundColor("#DFDFDF");
                    }
                }
            }
            //
            // day buttons
            //
            {
                int counter = 0;
                for (int i = 0; i < 6; i++) {
                    CC_FlexTableRow row = createRow("DateselectionAdditional");
                    if (m_style.showweeknumber) {
                        DateButton db = new DateButton();
                        db.getStyleMgmt().setStyleFontCCSTYLE("size:9");
                        db.getStyleMgmt().setStyleForegroundColor("#00000080");
                        m_additionalWeekButtons.add(db);
                        row.addCCControl(db);
                    }
                    for (int j = 0; j < 7; j++) {
                        // Same 40-cell split as the main grid, but the slot where the main grid
                        // has the today button stays empty.
                        if ((i <= 4) || ((i == 5) && (j <= 4))) {
                            DateButton db = new DateButton();
                            // A correction of 1 makes handleMouseClick add one month to the shown
                            // first day, so these cells select dates in the following month.
                            db.setMonthCorrection(1);
                            m_additionalDateButtons.put(new Integer(counter), db);
                            row.addCCControl(db);
                            if (j >= 5) {
                                db.getStyleMgmt().setStyleBackground("-fx-background-color: #FFFFC0");
                            }
                            counter++;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // time line
        if (showTime) {
            // add 10 pixels
            {
                // The time section exists only with showTime. This pane and the later ones with a
                // fixed preferred height add vertical space between parts.
                CC_FlexTableRow row = createRow("");
                CC_Pane p = new CC_Pane(null);
                p.setPreferredSizeHeight(10);
                row.addCCControl(p);
            }
            //
            // analog clock
            //
            {
                CC_FlexTableRow row = createRow("");
                CC_Pane d1 = new CC_Pane(getImageLoader());
                d1.setPreferredSizeWidth(-50);
                m_analogClock = new CC_AnalogClock(getImageLoader());
                CC_Pane d2 = new CC_Pane(getImageLoader());
                d2.setPreferredSizeWidth(-50);
                // The clock has a fixed preferred size of 100 by 100 between the two flanking
                // panes.
                m_analogClock.setPreferredSizeHeight(100);
                m_analogClock.setPreferredSizeWidth(100);
                row.addCCControl(d1);
                row.addCCControl(m_analogClock);
                row.addCCControl(d2);
            }
            // add 10 pixels
            {
                CC_FlexTableRow row = createRow("");
                CC_Pane p = new CC_Pane(null);
                p.setPreferredSizeHeight(10);
                row.addCCControl(p);
            }
            //
            // hour
            //
            {
                CC_FlexTableRow row = createRow("hour row");
                m_hourLabel = new CC_Label(null);
                m_hourLabel.setText(" " + ClientLiterals.getLit("cal_hour") + " ");
                m_hourLabel.setPreferredSizeWidth(60);
                m_hourPrevButton = new DateButton();
                m_hourPrevButton.setMonthDay(PREV_HOUR);
                m_hourPrevButton.setGraphic(new ImageView(II_PREVIOUS));
                m_hourNextButton = new DateButton();
                m_hourNextButton.setMonthDay(NEXT_HOUR);
                m_hourNextButton.setGraphic(new ImageView(II_NEXT));
                // The anonymous subclass stores a changed value into the selection through
                // updateSelectedHour.
                m_hourField = new DateField(Calendar.HOUR_OF_DAY) {
                    @Override
                    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                        super.reactOnEvent(ccEvent, controlStack);
                        // m_hourField is assigned only after this anonymous object has been built,
                        // so any event raised while it is being constructed finds the field null
                        // and is ignored.
                        if (m_hourField == null) {
                            return;
                        }
                        if (ccEvent.getId() == EVENT_valueUpdate) {
                            // The text is decoded with ValueManager.decodeInt with 0 as the second
                            // argument, and the result is then clamped to 0..23 in
                            // updateSelectedHour.
                            updateSelectedHour(ValueManager.decodeInt(m_hourField.getText(), 0));
                        }

                    }
                };
                m_hourField.setPreferredSizeWidth(-100);
                m_hourField.setPreferredSizeHeight(-1000);
                m_hourField.setAlignment(Pos.CENTER);
                row.addCCControl(m_hourLabel);
                row.addCCControl(m_hourPrevButton);
                row.addCCControl(m_hourField);
                row.addCCControl(m_hourNextButton);
                // The field stays blank until showDate fills it from a selection.
                m_hourField.setValue(" ");
            }
            //
            // minute
            //
            {

                CC_FlexTableRow row = createRow("minute row");
                m_minuteLabel = new CC_Label(null);
                m_minuteLabel.setText(" " + ClientLiterals.getLit("cal_minute") + " ");
                m_minuteLabel.setPreferredSizeWidth(60);
                m_minutePrevButton = new DateButton();
                m_minutePrevButton.setMonthDay(PREV_MINUTE);
                m_minutePrevButton.setGraphic(new ImageView(II_PREVIOUS));
                m_minuteNextButton = new DateButton();
                m_minuteNextButton.setMonthDay(NEXT_MINUTE);
                m_minuteNextButton.setGraphic(new ImageView(II_NEXT));
                m_minuteField = new DateField(Calendar.MINUTE) {
                    @Override
                    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                        super.reactOnEvent(ccEvent, controlStack);
                        if (m_minuteField == null) {
                            return;
                        }
                        if (ccEvent.getId() == EVENT_valueUpdate) {
                            updateSelectedMinute(ValueManager.decodeInt(m_minuteField.getText(), 0));
                        }
                    }
                };
                m_minuteField.setPreferredSizeWidth(-100);
                m_minuteField.setPreferredSizeHeight(-1000);
                m_minuteField.setAlignment(Pos.CENTER);
                // The minute field also updates on every key release, so typed digits reach the
                // selection and the clock before the field's own value update. The hour and second
                // fields react only to the value update event.
                m_minuteField.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        updateSelectedMinute(ValueManager.decodeInt(m_minuteField.getText(), 0));
                    }
                });
                row.addCCControl(m_minuteLabel);
                row.addCCControl(m_minutePrevButton);
                row.addCCControl(m_minuteField);
                row.addCCControl(m_minuteNextButton);
                m_minuteField.setValue(" ");
            }
            //
            // second
            //
            if (showSeconds) {

                // Built only with showSeconds. When it is skipped m_secondField stays null, and
                // showDate leaves seconds out.
                CC_FlexTableRow row = createRow("second row");
                m_secondLabel = new CC_Label(null);
                m_secondLabel.setText(" " + ClientLiterals.getLit("cal_second") + " ");
                m_secondLabel.setPreferredSizeWidth(60);
                m_secondPrevButton = new DateButton();
                m_secondPrevButton.setMonthDay(PREV_SECOND);
                m_secondPrevButton.setGraphic(new ImageView(II_PREVIOUS));
                m_secondNextButton = new DateButton();
                m_secondNextButton.setMonthDay(NEXT_SECOND);
                m_secondNextButton.setGraphic(new ImageView(II_NEXT));
                m_secondField = new DateField(Calendar.SECOND) {
                    @Override
                    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                        super.reactOnEvent(ccEvent, controlStack);
                        if (m_secondField == null) {
                            return;
                        }
                        if (ccEvent.getId() == EVENT_valueUpdate) {
                            updateSelectedSecond(ValueManager.decodeInt(m_secondField.getText(), 0));
                        }
                    }
                };
                m_secondField.setPreferredSizeWidth(-100);
                m_secondField.setPreferredSizeHeight(-1000);
                m_secondField.setAlignment(Pos.CENTER);
                row.addCCControl(m_secondLabel);
                row.addCCControl(m_secondPrevButton);
                row.addCCControl(m_secondField);
                row.addCCControl(m_secondNextButton);
                m_secondField.setValue(" ");
            }
            // add 5 pixels
            {
                CC_FlexTableRow row = createRow("");
                CC_Pane p = new CC_Pane(null);
                p.setPreferredSizeHeight(5);
                row.addCCControl(p);
            }

            //
            // ok line
            //
            {
                CC_FlexTableRow row = createRow("ok row");
                // A click confirms: showDate is called on the current selection with select and
                // userSelection set, so the listener gets dateChanged after the repaint.
                m_okButton = new CC_Button(null) {
                    @Override
                    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                        super.reactOnEvent(ccEvent, controlStack);
                        if (ccEvent.getId() == EVENT_mouseClicked) {
                            {
                                showDate(m_selectedDateCalendar, true, true);
                            }
                        }
                    }
                };
                m_okButton.setText(ClientLiterals.getLit("cal_ok"));
                m_okButton.setPreferredSizeWidth(-100);
                m_okButton.getStyleMgmt().setStyleBackgroundColor(COL_OK);
                m_okButton.setCCFocusable(true);
                CC_Pane dist1 = new CC_Pane(null);
                dist1.setPreferredSizeWidth(3);
                CC_Pane dist2 = new CC_Pane(null);
                dist2.setPreferredSizeWidth(3);
                row.addCCControl(dist1);
                row.addCCControl(m_okButton);
                row.addCCControl(dist2);
                {
                    // Focus is requested from a runnable posted with CCFxUtil.invokeLater, so the
                    // request runs after the constructor has returned.
                    CCFxUtil.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            CCFocusSetter.requestFocus(m_okButton, this);
                        }
                    });
                }
            }
        }

        // Makes the picker focusable so it can receive the key presses handled in reactOnEvent.
        setFocusTraversable(true);

    }

    /**
     * Handles only bare key presses; with Alt, Ctrl or Shift held nothing happens. Escape calls
     * reactOnCancel, and Enter passes the current selection, possibly null, to dateChanged.
     * Neither key goes through showDate, so the display is not refreshed.
     */
    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        if (ccEvent.getId() == EVENT_keyPressed) {
            KeyEvent ke = ccEvent.getKeyEvent();
            if (ke.isAltDown())
                return;
            if (ke.isControlDown())
                return;
            if (ke.isShiftDown())
                return;
            if (ke.getCode() == KeyCode.ESCAPE) {
                if (m_listener != null) {
                    m_listener.reactOnCancel();
                }
            } else if (ke.getCode() == KeyCode.ENTER) {
                {
                    if (m_listener != null) {
                        m_listener.dateChanged(m_selectedDateCalendar);
                    }
                }
            }
        }
    }

    public void setExtcalendarid(String extcalendarid) {
        m_extCalendarId = extcalendarid;
    }

    /**
     * Used by every later calendar that showDate creates. m_todayCalendar keeps the zone of the
     * first showDate call, since it is built only once.
     */
    public void setTimezone(String timezone) {
        m_timezone = timezone;
    }

    /**
     * Epoch milliseconds compared with each day's instant in updateDisplayedMonth. Like the other
     * setters here, it repaints nothing until the next showDate.
     */
    public void setFromdate(long value) {
        m_fromdate = value;
    }

    public void setTodate(long value) {
        m_todate = value;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Selects cal and repaints without notifying the listener. cal itself becomes the selection,
     * so later time steps and day clicks change the caller's calendar object.
     */
    public void setDate(Calendar cal) {
        showDate(cal, true, false);
    }

    /**
     * Repaints the month that contains cal, leaving the selection unchanged and the listener
     * unnotified.
     */
    public void showDate(Calendar cal) {
        showDate(cal, false, false);
    }

    /**
     * Clears the selection first, so no day is highlighted. The time fields keep their last text
     * because showDate fills them only when a selection exists.
     */
    public void showDateAndDeselect(Calendar cal) {
        m_selectedDateCalendar = null;
        showDate(cal);
    }

    /**
     * Central refresh. select stores cal as the selection, and userSelection reports the selection
     * to the listener after repainting. cal only decides the month that is shown. calFirst is a
     * new calendar in m_timezone that replaces m_firstDayCalendar, so a calendar passed in here,
     * even the old m_firstDayCalendar, does not stay shared with the new first-day object.
     */
    private void showDate(Calendar cal, boolean select, boolean userSelection) {
        if (m_analogClock != null) {
            m_analogClock.setCalendar(cal);
        }
        // Built lazily on the first call. In exact-time mode the current instant first goes
        // through buildExactTime.
        if (m_todayCalendar == null) {
            m_todayCalendar = ValueManager.getCalendar(m_timezone);
            {
                Date date = new Date();
                if (m_exactTime) {
                    date = buildExactTime(date);
                }
                m_todayCalendar.setTime(date);
            }
        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        if (m_yearButton != null) {
            m_yearButton.setText("" + year);
        }
        if (m_monthButton != null) {
            m_monthButton.setText(DateFormatSymbols.getInstance().getMonths()[month]);
        }
        if (m_additionalMonthButton != null) {
            // The following month's name wraps from December (11) to January (0). Its grid gets
            // the month through Calendar.add, which also moves the year forward.
            int additionalMonth = month + 1;
            if (additionalMonth == 12) {
                additionalMonth = 0;
            }
            m_additionalMonthButton.setText(DateFormatSymbols.getInstance().getMonths()[additionalMonth]);
        }
        Calendar calFirst = ValueManager.getCalendar(m_timezone);
        if (select) {
            m_selectedDateCalendar = cal;
        }

        // The fields are filled only when there is a selection and a time section. The minute
        // field is always built together with the hour field, so only the second field needs its
        // own test.
        if (m_selectedDateCalendar != null && m_hourField != null) {
            int hour = m_selectedDateCalendar.get(Calendar.HOUR_OF_DAY);
            m_hourField.setValue("" + hour);
            int minute = m_selectedDateCalendar.get(Calendar.MINUTE);
            m_minuteField.setValue("" + minute);
            if (m_secondField != null) {
                int second = m_selectedDateCalendar.get(Calendar.SECOND);
                m_secondField.setValue("" + second);
            }
        }

        // For a cal on the 17th at 14:30, calFirst becomes the 1st of that month at 14:30 in
        // m_timezone. The time of day is kept and later reaches the range check and the provider.
        calFirst.setTime(cal.getTime());
        calFirst.set(Calendar.DAY_OF_MONTH, 1);
        m_firstDayCalendar = calFirst;
        if (m_withDate) {
            updateDisplayedMonth(calFirst, m_dateButtons, m_weekButtons);
        }
        if (m_style.showadditionalmonth) {
            // Cloned so that m_firstDayCalendar, which now holds calFirst, is not moved forward a
            // month.
            calFirst = (Calendar) calFirst.clone();
            calFirst.add(Calendar.MONTH, 1);
            updateDisplayedMonth(calFirst, m_additionalDateButtons, m_additionalWeekButtons);
        }

        if (m_listener != null) {
            if (userSelection) {
                m_listener.dateChanged(m_selectedDateCalendar);
            }
        }

    }

    /**
     * Paints one 40-cell grid for the month that starts at calFirst: blanks before day 1, then the
     * days, then blanks to index 39. Each cell gets text, an action code, colours and an enabled
     * state.
     */
    private void updateDisplayedMonth(Calendar calFirst, Map<Integer, DateButton> dateButtons, List<DateButton> weekButtons) {
        // Converts Calendar's Sunday=1..Saturday=7 into a Monday-first column: Monday (2) gives 0,
        // Wednesday (4) gives 2, Sunday (1) gives 6. A 31-day month starting on a Wednesday fills
        // indices 2 to 32 and leaves 0, 1 and 33 to 39 blank.
        int dayIndex = (calFirst.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int daysInMonth = calFirst.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Week cells are blanked first, so rows that hold no day of this month stay empty.
        if (m_style.showweeknumber) {
            for (DateButton db : weekButtons) {
                db.setText("");

            }
        }

        // Leading cells get -1, which no click branch acts on, and their column colour. Because i
        // is below dayIndex, which is at most 6, i is already the column.
        for (int i = 0; i < dayIndex; i++) {
            DateButton db = dateButtons.get(new Integer(i));
            db.setText("");
            db.setMonthDay(-1);
            db.getStyleMgmt().setStyleBackgroundColor(getColorForDayIndex(i));
            db.getStyleMgmt().setStyleBorderCCSTYLE("color:#00000000;top:0;bottom:0;left:0;right:0");
            db.setDisable(false);
        }
        for (int i = 0; i < daysInMonth; i++) {
            {
                // A new calendar for each day, in calFirst's zone. It keeps calFirst's time of
                // day, so the provider and the range check see that time rather than midnight.
                Calendar dayCal = Calendar.getInstance(calFirst.getTimeZone());
                dayCal.setTime(calFirst.getTime());
                dayCal.set(Calendar.DAY_OF_MONTH, i + 1);
                int index = i + dayIndex;
                if (m_style.showweeknumber) {
                    // Each day in a row writes the same week cell, so the last day of this month
                    // in that row sets its text. Index 9, for example, writes the cell of row 1.
                    int weekIndex = index / 7;
                    weekButtons.get(weekIndex).setText("" + dayCal.get(Calendar.WEEK_OF_YEAR));
                }

                DateButton db = dateButtons.get(new Integer(index));
                db.setText((i + 1) + "");
                db.getStyleMgmt().setStyleForegroundColor("#000000");

                // default disabling is false
                db.setDisable(false);

                // Day, month and year are all compared because the selection may lie in a
                // different month or year. The selected day's background takes priority over
                // column and provider colours.
                if (m_selectedDateCalendar != null && (i + 1) == m_selectedDateCalendar.get(Calendar.DAY_OF_MONTH)
                        && calFirst.get(Calendar.MONTH) == m_selectedDateCalendar.get(Calendar.MONTH)
                        && calFirst.get(Calendar.YEAR) == m_selectedDateCalendar.get(Calendar.YEAR)) {
                    db.getStyleMgmt().setStyleBackgroundColor(m_style.selecteddaybackground);
                } else if (m_extCalendarId == null) {
                    db.getStyleMgmt().setStyleBackgroundColor(getColorForDayIndex(index % 7));
                } else {
                    // With an external calendar the provider is asked once per unselected day.
                    // Null gives the weekend background. Returned data gives the workday
                    // background unless it names its own, and mode 1 or a non-selectable day
                    // disables the cell.
                    ExtCalendarDayInfo ecdi = m_extCalendarProvider.getComment(m_extCalendarId, dayCal.getTime(), m_timezone);
                    String col = m_style.workdaybackground;
                    if (ecdi == null) {
                        col = m_style.weekendbackground;
                    }
                    db.getStyleMgmt().setStyleBackgroundColor(col);
                    if (ecdi != null) {
                        if (m_extCalendarMode == 1 || !ecdi.isSelectable()) {
                            db.setDisable(true);
                        }
                        if (ecdi.getBackground() != null) {
                            db.getStyleMgmt().setStyleBackgroundColor(ecdi.getBackground());
                        }
                    }
                }
                // Days outside m_fromdate..m_todate get grey text and are set enabled, after any
                // disable from the provider branch. The enabled state is what handleMouseClick
                // checks.
                if (dayCal.getTime().getTime() < m_fromdate || dayCal.getTime().getTime() > m_todate) {
                    db.getStyleMgmt().setStyleForegroundColor("#b0b0b0");
                    db.setDisable(false);
                }
                // The action code is the day number itself, so a click selects day i + 1 of this
                // grid's month.
                db.setMonthDay(i + 1);

                // Today gets a 2-pixel border in the style's current-day colour, and every other
                // day gets a transparent zero-width border.
                if (dayCal.get(Calendar.YEAR) == m_todayCalendar.get(Calendar.YEAR) && dayCal.get(Calendar.MONTH) == m_todayCalendar.get(Calendar.MONTH)
                        && (i + 1) == m_todayCalendar.get(Calendar.DAY_OF_MONTH)) {
                    db.getStyleMgmt().setStyleBorderCCSTYLE("color:" + m_style.currentdaybordercolor + ";top:2;bottom:2;left:2;right:2");
                } else {
                    db.getStyleMgmt().setStyleBorderCCSTYLE("color:#00000000;top:0;bottom:0;left:0;right:0");
                }
            }
        }
        // Trailing cells run to index 39, get -1 and their column colour through i % 7. Index 33,
        // for example, is column 5, a Saturday.
        for (int i = dayIndex + daysInMonth; i < 40; i++) {
            DateButton db = dateButtons.get(new Integer(i));
            db.setText("");
            db.setMonthDay(-1);
            db.getStyleMgmt().setStyleBackgroundColor(getColorForDayIndex(i % 7));
            db.setDisable(false);
        }

    }

    /**
     * Returns the live selection object, or null, and not a copy.
     */
    public Calendar getSelectedDate() {
        return m_selectedDateCalendar;
    }

    /**
     * Integer-formatted entry field for one time part. showDate writes the selection into it, and
     * the constructor's anonymous subclasses read it back.
     */
    class DateField extends CC_FormattedField {

        int i_field;

        DateField i_thisDateField = this;

        public DateField(int field) {
            super(null);
            applyStyleSequence("cc_formattedfield");
            setFormat("int", null, null, null, null);
            setValue("" + i_field);
        }

        /**
         * Keeps the height computed by the superclass but fixes the minimum width at 50.
         */
        protected CCDimension calculateMinimumSize() {
            CCDimension result = super.calculateMinimumSize();
            result = new CCDimension(50, result.height);
            return result;
        }

    }

    /**
     * Label used as a clickable cell. i_monthDay decides what a click does, and i_monthCorrection
     * shifts day clicks by whole months. Cells are made non-focusable, so the focus request in
     * handleMouseClick does not run for them.
     */
    class DateButton extends CC_Label {

        int i_monthDay;

        int i_monthCorrection = 0;

        public DateButton() {
            super(null);
            applyStyleSequence("cc_buttondateselection");

            setPreferredSizeWidth(BUT_WIDTH);
            setPreferredSizeHeight(BUT_HEIGHT);
            setAlignment(Pos.CENTER);
            setCCFocusable(false);
        }

        protected boolean checkIfControlSupportsRollover() {
            return true;
        }

        protected boolean checkIfControlSupportsMouseOrKeyAction() {
            return true;
        }

        public void setMonthDay(int i) {
            i_monthDay = i;
        }

        public void setMonthCorrection(int i) {
            i_monthCorrection = i;
        }

        /**
         * Mouse clicks are forwarded to handleMouseClick. The original event is cast to MouseEvent
         * so the click count can be read.
         */
        protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
            super.reactOnEvent(ccEvent, controlStack);
            if (ccEvent.getId() == EVENT_mouseClicked) {
                handleMouseClick((MouseEvent) ccEvent.getOriginalEvent());
            }
        }

        /**
         * Dispatches on i_monthDay. Clicks on a disabled cell or a disabled picker are ignored.
         * Day codes build the selection, the step codes move m_firstDayCalendar or the selection
         * and repaint without selecting, and the today code jumps to the current date.
         */
        public void handleMouseClick(MouseEvent e) {
            if (getCCFocusable()) {
                CCFocusSetter.requestFocus(this, this);
            }
            if (isDisabled()) {
                return;
            }
            if (m_this.isDisabled()) {
                return;
            }
            if (i_monthDay >= 1) {
                {
                    // With no selection yet, the shown first day is cloned as the starting point,
                    // carrying its time of day. In exact-time mode it first goes through
                    // cutExactTime.
                    if (m_selectedDateCalendar == null) {
                        m_selectedDateCalendar = (Calendar) m_firstDayCalendar.clone();
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(cutExactTime(m_selectedDateCalendar.getTime()));
                        }

                    }
                    // The first of the displayed month gets the month correction added, so a click
                    // in the additional grid (correction 1) lands in the following month, of the
                    // next year after December; the day is set last, so it can't overflow into
                    // the month after.
                    m_selectedDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    m_selectedDateCalendar.set(Calendar.MONTH, m_firstDayCalendar.get(Calendar.MONTH));
                    m_selectedDateCalendar.set(Calendar.YEAR, m_firstDayCalendar.get(Calendar.YEAR));
                    m_selectedDateCalendar.add(Calendar.MONTH, i_monthCorrection);
                    m_selectedDateCalendar.set(Calendar.DAY_OF_MONTH, i_monthDay);

                    // The exact time is applied again after the date fields change, so the chosen
                    // day keeps the configured time.
                    if (m_exactTime && m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }

                    // Without an OK button, which happens when there is no time section, a single
                    // click confirms and notifies. With an OK button a single click only selects,
                    // and a double click confirms.
                    if (m_okButton == null) {
                        showDate(m_selectedDateCalendar, true, true);
                    } else {
                        if (e.getClickCount() <= 1) {

                            {
                                showDate(m_selectedDateCalendar, true, false);
                            }
                        } else {

                            {
                                showDate(m_selectedDateCalendar, true, true);
                            }
                        }
                    }
                }
            } else if (i_monthDay == NEXT_MONTH) {
                {
                    // Month and year steps move only the shown first day. The selection keeps its
                    // date, and the repaint highlights it only if it falls in the month now shown.
                    m_firstDayCalendar.add(Calendar.MONTH, 1);
                    if (m_exactTime && m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
            } else if (i_monthDay == PREV_MONTH) {
                {
                    m_firstDayCalendar.add(Calendar.MONTH, -1);
                    if (m_exactTime && m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
            } else if (i_monthDay == NEXT_HOUR) {
                {
                    // Time steps need a selection and change it in place with Calendar.add, so
                    // 23:00 plus one hour becomes 00:00 of the next day. The grid stays on the
                    // month already shown.
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.HOUR_OF_DAY, 1);

                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == PREV_HOUR) {
                {
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == NEXT_MINUTE) {
                {
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.MINUTE, 1);
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == PREV_MINUTE) {
                {
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.MINUTE, -1);
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == NEXT_SECOND) {
                {
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.SECOND, 1);
                        // Only the second steps clear the milliseconds.
                        m_selectedDateCalendar.set(Calendar.MILLISECOND, 0);
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == PREV_SECOND) {
                {
                    if (m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.add(Calendar.SECOND, -1);
                        m_selectedDateCalendar.set(Calendar.MILLISECOND, 0);
                        if (m_exactTime) {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
            } else if (i_monthDay == NEXT_YEAR) {
                {
                    m_firstDayCalendar.add(Calendar.YEAR, 1);
                    if (m_exactTime && m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
            } else if (i_monthDay == PREV_YEAR) {
                {
                    m_firstDayCalendar.add(Calendar.YEAR, -1);
                    if (m_exactTime && m_selectedDateCalendar != null) {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
            } else if (i_monthDay == TODAY) {
                // Jumps to the current date. When a selection exists, its hour, minute, second and
                // millisecond are copied onto now, so only the date changes. The zone comes from
                // TimeZone.getTimeZone, or the default zone when m_timezone is null.
                Date now = new Date();

                if (m_selectedDateCalendar != null) {
                    {
                        Calendar calNow;
                        if (m_timezone != null) {
                            calNow = Calendar.getInstance(TimeZone.getTimeZone(m_timezone));
                        } else {
                            calNow = Calendar.getInstance();
                        }
                        calNow.setTime(now);
                        calNow.set(Calendar.HOUR_OF_DAY, m_selectedDateCalendar.get(Calendar.HOUR_OF_DAY));
                        calNow.set(Calendar.MINUTE, m_selectedDateCalendar.get(Calendar.MINUTE));
                        calNow.set(Calendar.SECOND, m_selectedDateCalendar.get(Calendar.SECOND));
                        calNow.set(Calendar.MILLISECOND, m_selectedDateCalendar.get(Calendar.MILLISECOND));
                        now = calNow.getTime();
                    }
                }
                // m_firstDayCalendar receives the full instant and is passed in with select set.
                // showDate stores that object as the selection and then replaces
                // m_firstDayCalendar with a new first-day calendar, so the two end up as separate
                // objects.
                m_firstDayCalendar.setTime(now);
                if (m_exactTime) {
                    m_firstDayCalendar.setTime(buildExactTime(now));
                }

                // Same confirmation rule as for day cells, except that the click count is not
                // checked: without an OK button the jump notifies the listener, and with one it
                // only selects.
                if (m_okButton == null) {
                    showDate(m_firstDayCalendar, true, true);
                } else {
                    showDate(m_firstDayCalendar, true, false);
                }
            }
        }

    }

    protected CCDimension calculateMinimumSize() {
        return super.calculateMinimumSize();
    }

    @Override
    protected String findFocusBgpaint() {
        return null;
    }

    /**
     * Columns 5 and 6, Saturday and Sunday in the Monday-first grid, get the weekend colour.
     * Callers pass either a column or a cell index reduced with % 7.
     */
    private String getColorForDayIndex(int i) {
        if (i >= 5) {
            return m_style.weekendbackground;
        }
        return m_style.workdaybackground;
    }

    /**
     * Always passes the date format with the short mask, whatever the time settings are, unlike
     * buildExactTime.
     */
    private Date cutExactTime(Date date) {
        String format = "date";
        String formatmask = "short";
        return FORMATTEDFIELDElement.buildExactTime(date, m_timezone, format, formatmask, m_exactTimeHHMMSSMMM);
    }

    /**
     * The format follows the time section: datetime when time is shown, and the medium mask when
     * seconds are shown. The exact-time string given to the constructor is passed along unchanged.
     */
    private Date buildExactTime(Date date) {
        String format = "date";
        if (m_withTime) {
            format = "datetime";
        }
        String formatmask = "short";
        if (m_withSeconds) {
            formatmask = "medium";
        }
        return FORMATTEDFIELDElement.buildExactTime(date, m_timezone, format, formatmask, m_exactTimeHHMMSSMMM);
    }

    /**
     * Clamps the hour to 0..23 and writes a clamped value back to the field, so 27 becomes 23.
     * With no selection the field is blanked, because there is nothing to set. Only the calendar
     * and the clock change; the grid is not repainted.
     */
    private void updateSelectedHour(int value) {
        if (m_selectedDateCalendar != null) {
            if (value > 23) {
                value = 23;
                m_hourField.setText("" + value);
            }
            if (value < 0) {
                value = 0;
                m_hourField.setText("" + value);
            }
            m_selectedDateCalendar.set(Calendar.HOUR_OF_DAY, value);

            updateAnalogClock();
        } else {
            m_hourField.setText("");
        }
    }

    /**
     * Same rule as updateSelectedHour with the range 0..59, so 75 becomes 59, and the field is
     * blanked when there is no selection.
     */
    private void updateSelectedMinute(int value) {
        if (m_selectedDateCalendar != null) {
            if (value > 59) {
                value = 59;
                m_minuteField.setText("" + value);
            }
            if (value < 0) {
                value = 0;
                m_minuteField.setText("" + value);
            }
            m_selectedDateCalendar.set(Calendar.MINUTE, value);

            updateAnalogClock();
        } else {
            m_minuteField.setText("");
        }
    }

    /**
     * Same clamping to 0..59 for seconds. It can be reached only when the seconds row exists,
     * since only that field calls it.
     */
    private void updateSelectedSecond(int value) {
        if (m_selectedDateCalendar != null) {
            if (value > 59) {
                value = 59;
                m_secondField.setText("" + value);
            }
            if (value < 0) {
                value = 0;
                m_secondField.setText("" + value);
            }
            m_selectedDateCalendar.set(Calendar.SECOND, value);

            updateAnalogClock();
        } else {
            m_secondField.setText("");
        }
    }

    /**
     * Returns at once when there is no time section. Otherwise the clock shows the selection,
     * which may be null.
     */
    private void updateAnalogClock() {
        if (m_analogClock == null) {
            return;
        }
        m_analogClock.setCalendar(m_selectedDateCalendar);
    }

}
