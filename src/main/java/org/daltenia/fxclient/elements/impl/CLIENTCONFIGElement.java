/*
 * Holds client-wide settings that arrive as strings and applies them to the running client. Most
 * setters store the value and raise a matching change flag. Language, country and scale skip the
 * flag when the value is unchanged. applyComponentData consumes each raised flag once and pushes
 * the value to DataTransfer, LocalClientConfiguration, the scale pane or the window title. If a
 * language/country update executes, or the scale really changes, it schedules a delayed reload of
 * the client, unless reloads have been turned off.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.stage.Stage;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;

public class CLIENTCONFIGElement extends DUMMYElement {

    /**
     * Starts at 1, and the setter passes 1 as the decode fallback. Any call raises the flag, even
     * with an unchanged value.
     */
    int m_numberofreconnects = 1;

    public void setNumberofreconnects(String value) {
        m_numberofreconnects = ValueManager.decodeInt(value, 1);
        m_changeNumberofreconnects = true;
    }

    public String getNumberofreconnects() {
        return "" + m_numberofreconnects;
    }

    String m_connectionproblemmessage;

    public void setConnectionproblemmessage(String value) {
        m_connectionproblemmessage = value;
        m_changeConnectionproblemmessage = true;
    }

    public String getConnectionproblemmessage() {
        return m_connectionproblemmessage;
    }

    boolean m_connectionproblempopup;

    public void setConnectionproblempopup(String value) {
        // Decoding falls back to true, so an unreadable value turns the reconnect popup on.
        m_connectionproblempopup = ValueManager.decodeBoolean(value, true);
        m_changeConnectionproblempopup = true;
    }

    public String getConnectionproblempopup() {
        return "" + m_connectionproblempopup;
    }

    /**
     * Read only by the final reload check in applyComponentData. It has no change flag, so setting
     * it alone triggers nothing.
     */
    boolean m_avoidclientreload = false;

    public void setAvoidclientreload(String value) {
        m_avoidclientreload = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidclientreload() {
        return "" + m_avoidclientreload;
    }

    String m_language;
    boolean m_changeLanguage;

    /**
     * An equal value returns early without raising the flag, so re-sending the same language
     * causes no re-initialisation and no reload.
     */
    public void setLanguage(String value) {
        if (ValueManager.checkIfStringsAreEqual(value, m_language))
            return;
        m_language = value;
        m_changeLanguage = true;
    }

    public String getLanguage() {
        return m_language;
    }

    String m_country;
    boolean m_changeCountry;

    public void setCountry(String value) {
        if (ValueManager.checkIfStringsAreEqual(value, m_country))
            return;
        m_country = value;
        m_changeCountry = true;
    }

    public String getCountry() {
        return m_country;
    }

    String m_clearbuffertrigger;
    boolean m_changeClearbuffertrigger;

    /**
     * Unlike language and country, the flag is raised on every call. Re-sending the same non-null
     * value therefore clears the buffers again.
     */
    public void setClearbuffertrigger(String value) {
        m_clearbuffertrigger = value;
        m_changeClearbuffertrigger = true;
    }

    public String getClearbuffertrigger() {
        return m_clearbuffertrigger;
    }

    String m_scale;
    boolean m_changeScale;

    @Override
    public void setScale(String value) {
        // Same early return as language: re-sending the current scale string never reaches the
        // scale check in applyComponentData.
        if (ValueManager.checkIfStringsAreEqual(value, m_scale))
            return;
        m_scale = value;
        m_changeScale = true;
    }

    @Override
    public String getScale() {
        return m_scale;
    }

    String m_animate;
    boolean m_changeAnimate;

    public void setAnimate(String value) {
        m_animate = value;
        m_changeAnimate = true;
    }

    public String getAnimate() {
        return m_animate;
    }

    String m_title;
    boolean m_changeTitle;

    public void setTitle(String value) {
        m_title = value;
        m_changeTitle = true;
    }

    public String getTitle() {
        return m_title;
    }


    String m_tooltipfont;
    boolean m_changeTooltipfont;

    public void setTooltipfont(String value) {
        m_tooltipfont = value;
        m_changeTooltipfont = true;
    }

    public String getTooltipfont() {
        return m_tooltipfont;
    }

    boolean m_changeNumberofreconnects = false;
    boolean m_changeConnectionproblemmessage = false;
    boolean m_changeConnectionproblempopup = false;

    @Override
    public void applyComponentData() {
        // Base-class data is applied first, then the client-wide settings below.
        super.applyComponentData();

        // Set by the language/country step only when initLanguageCountry reports that it updated
        // something, and by the scale step only when the scale actually moves.
        boolean reapplyRequired = false;

        /*
         * Reconnect behaviour
         */
        if (m_changeNumberofreconnects) {
            // Each flag is lowered before its call, so a call that throws is not retried on a
            // later apply unless the setter runs again.
            m_changeNumberofreconnects = false;
            DataTransfer.initializeNumberOfReconnects(m_numberofreconnects);
        }
        if (m_changeConnectionproblempopup) {
            m_changeConnectionproblempopup = false;
            DataTransfer.initializeReconnectPopup(m_connectionproblempopup);
        }
        if (m_changeConnectionproblemmessage) {
            m_changeConnectionproblemmessage = false;
            DataTransfer.initializeReconnectMessage(m_connectionproblemmessage);
        }

        /*
         * Local settings for country/language (affect UI and, therefore, require reload of UI)
         */
        if (m_changeCountry || m_changeLanguage) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of country/language settings: " + m_country
                    + "/" + m_language);
            m_changeCountry = false;
            m_changeLanguage = false;
            // The boolean result decides whether a reload is needed; an unchanged configuration
            // leaves reapplyRequired false.
            boolean updateExecuted = LocalClientConfiguration.initLanguageCountry( //
                    m_language, //
                    m_country);
            if (updateExecuted) {
                reapplyRequired = true;
            }
        }

        /*
         * Clear buffer
         */
        if (m_changeClearbuffertrigger) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of clearbuffertrigger");
            m_changeClearbuffertrigger = false;

            // A null trigger only lowers the flag. Any non-null value empties the image,
            // style-extension and XML caches, then resets the page's style sheets.
            if (m_clearbuffertrigger != null) {
                getPage().clearImageBuffer();
                CCStyleExtensionManager.clearBuffer();
                DataTransfer.clearXMLBuffer();
                getPage().resetStyleSheets();
            }
        }

        /*
         * Scale
         */
        if (m_changeScale) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of scale: " + m_scale);
            m_changeScale = false;

            // An unreadable or null scale decodes to the current scale, so the delta below is 0
            // and nothing changes.
            double newScale = ValueManager.decodeDouble(m_scale, CCScalePane.getScale());

            // Example: current 1.0, new "1.004" gives delta 0.004, which is ignored. New "1.25"
            // gives delta 0.25, which updates the pane and requests a reload.
            double deltaScale = newScale - CCScalePane.getScale();
            if (deltaScale < 0)
                deltaScale = -deltaScale;
            if (deltaScale > 0.005) {
                CCScalePane.updateScale(newScale);
                reapplyRequired = true;
            }
        }

        /*
         * Animate
         */
        if (m_changeAnimate) {
            m_changeAnimate = false;
            LocalClientConfiguration.initAnimate(ValueManager.decodeBoolean(m_animate, true));
        }

        /*
         * Title
         */
        if (m_changeTitle) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of title: " + m_title);
            m_changeTitle = false;

            if (m_title != null) {
                // Only a Stage owner gets the title; any other owning frame is left untouched.
                Object owningFrame = getPage().getOwningFrame();
                if (owningFrame instanceof Stage) {
                    ((Stage) owningFrame).setTitle(m_title);
                }
            }
        }

        /*
         * tooltip font
         */
        if (m_changeTooltipfont) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of tooltipfont: " + m_tooltipfont);
            m_changeTooltipfont = false;

            if (m_tooltipfont != null) {
                LocalClientConfiguration.initTooltipFont(m_tooltipfont);
            }
        }

        /*
         * reload client if necessary (in case of scale/countries/language)
         */
        if (reapplyRequired && !m_avoidclientreload) {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: Reload of client is required.");
            reapplyRequired = false;
            /* make delayed call */
            CCFxUtil.invokeWithDelay(new Runnable() {
                public void run() {
                    getPage().getPageBrowser().reapplyClientParametersAndReloadHeaderURL(true);
                }
            }, 250);
        }
    }

}
