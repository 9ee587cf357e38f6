package org.daltenia.fxclient.cccontrols.impl;

import javafx.event.EventHandler;
import javafx.scene.web.WebEvent;

import org.daltenia.client.util.file.ClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.SmartText;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * HTML viewer that allows editing of its content while enabled.
 * <p>
 * The content is embedded into an HTML template; the edited content is read back by
 * calling the template's script function createHTML().
 */
public class CC_HTMLViewerEditor extends CC_HTMLViewer {

    /**
     * The editor always passes null as second argument; alerts raised by the template's script are
     * written to the log at info level.
     */
    public CC_HTMLViewerEditor(IImageLoader imageLoader) {
        super(imageLoader, null);
        getNode().getEngine().setOnAlert(new EventHandler<WebEvent<String>>() {
            @Override
            public void handle(WebEvent<String> event) {
                for (int i = 0; i < 20; i++) {
                    CLog.L.log(CLog.LL_INF, "ALERT: " + event.getData());
                }
            }
        });
    }

    /**
     * Whatever enabled state is requested, the web node stays enabled so it keeps receiving input
     * and scrolling; editability is decided by contentEditable in upgradeHTML instead.
     */
    @Override
    public void setCCEnabled(boolean ccEnabled) {
        // has to be enabled by definition!
        super.setCCEnabled(ccEnabled);
        getNode().setDisable(false);
    }

    /**
     * A null SmartText shows an empty body rather than failing.
     */
    public void showSmartText(SmartText smartText) {
        if (smartText == null) {
            showHtml("");
        } else {
            String html = smartText.toHTMLString();
            showHtml(html);
        }
    }

    /**
     * Here the surrounding html code is added (also removing <html>, as the content is
     * placed into the template's body)
     */
    @Override
    protected String upgradeHTML(String html) {

        // Null content is treated as empty so the template still loads with an empty body.
        if (html == null) {
            html = "";
        }

        // Only the exact lowercase tags are removed; other casings or tags with attributes stay
        // inside the body.
        html = html.replace("<html>", "");
        html = html.replace("</html>", "");

        // The enabled state is read when the HTML is built, so changing it later only takes effect
        // on the next showHtml.
        if (getCCEnabled()) {
            html = "<body contentEditable=\"true\">" + html + "</body>";
        } else {
            html = "<body>" + html + "</body>";
        }

        // read the template content (full HTML)
        String result = new ClassloaderReader()
                .readUTF8File("org/daltenia/fxclient/cccontrols/impl/CC_HTMLViewerEditorTemplate.html", true);

        // replace the dummy with our body string
        result = result.replace("@@body@@", html);

        // The template is read from the classpath on every call; every occurrence of the
        // placeholder receives the body.
        return result;
    }

    @Override
    public int getPreferredSizeHeight() {
        int result = super.getPreferredSizeHeight();
        // Integer.MIN_VALUE means no preferred height is set; a height of 100 is used in that
        // case.
        if (result == Integer.MIN_VALUE) {
            result = 100;
        }
        return result;
    }

    /**
     * Returns the HTML content of the edit control
     */
    public String getHtml() {
        // Requires the template to be loaded and to define createHTML(); the result is cast
        // straight to String.
        return (String) getNode().getEngine().executeScript("createHTML()");
    }

    public SmartText getSmartText() {
        String html = getHtml();
        return SmartText.createSmartTextByHTML(html);
    }

    /**
     * Scrolling to the anchor via the template's script function.
     */
    public void scrollToAnchor() {
        // Delayed by 25 ms so the scroll runs after the newly loaded page is available; script
        // errors are only logged.
        CCFxUtil.invokeWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    getNode().getEngine().executeScript("ccScrollToAnchor()");
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_INF, "", t);
                }
            }
        }, 25);
    }

}
