package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Client-wide timing of tooltips: the delay before a tooltip opens, how long it stays visible
 * and the delay before it closes after the mouse left. The values are set once at start and
 * applied to each tooltip where it is created.
 */
public class BRUTEFORCE_UpdateTooltip {

    /** negative: the JavaFX default is kept */
    static int s_openDelay = -1;
    /**
     * Static values, shared by every tooltip of the client.
     */
    static int s_visibleDuration = -1;
    static int s_closeDelay = -1;

    /**
     * All values in milliseconds.
     */
    public static void updateCustomTooltipBehavior(int openDelay, int visibleDuration, int closeDelay) {
        // Values are read only when applyCustomTooltipBehavior runs, so tooltips set up before
        // this call keep their old timing.
        s_openDelay = openDelay;
        s_visibleDuration = visibleDuration;
        s_closeDelay = closeDelay;
    }

    /**
     * Applies the values passed to updateCustomTooltipBehavior to a newly created tooltip.
     */
    public static void applyCustomTooltipBehavior(Tooltip tooltip) {
        // Zero is applied, e.g. an open delay of 0; only negative values keep the JavaFX default.
        if (s_openDelay >= 0) {
            tooltip.setShowDelay(Duration.millis(s_openDelay));
        }
        if (s_visibleDuration >= 0) {
            tooltip.setShowDuration(Duration.millis(s_visibleDuration));
        }
        if (s_closeDelay >= 0) {
            tooltip.setHideDelay(Duration.millis(s_closeDelay));
        }
    }
}
