/*
 * Displays SVG content in an embedded web browser wrapped by a zoom control and, when element
 * selection is on, reports clicks on SVG elements to the server. Setters raise change flags that
 * applyComponentData consumes: size changes switch zooming on or off, and a content change writes
 * the SVG, with click handlers added and wrapped into an HTML page, to a temporary file that the
 * browser loads. Once the page has loaded, a Java callback object is placed into its script
 * window, and its calls move to the UI thread and become server actions. The temporary files are
 * deleted when the element is destroyed.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Browser;
import org.daltenia.fxclient.cccontrols.impl.CC_ZoomContent;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElementColumn;

public class SVGVIEWERElement extends PageElementColumn {

    String m_svg;
    boolean m_changeSvg = false;

    public void setWithelementselection(String value) {
        m_withelementselection = ValueManager.decodeBoolean(value, false);
    }

    public String getWithelementselection() {
        return "" + m_withelementselection;
    }

    public void setSvg(String value) {
        m_svg = value;
        m_changeSvg = true;
    }

    public String getSvg() {
        return m_svg;
    }

    String m_svgwidth;
    /**
     * Starts true so the first apply sets the zoom state even when no size was ever given.
     */
    boolean m_changeSvgSize = true;

    public void setSvgwidth(String value) {
        m_svgwidth = value;
        m_changeSvgSize = true;
    }

    public String getSvgwidth() {
        return m_svgwidth;
    }

    String m_svgheight;

    public void setSvgheight(String value) {
        m_svgheight = value;
        m_changeSvgSize = true;
    }

    public String getSvgheight() {
        return m_svgheight;
    }

    boolean m_withelementselection;

    CC_ZoomContent<CC_Browser> m_zoomer;
    CC_Browser m_browser;

    /**
     * Static and shared by all instances, so temporary file names stay distinct even when two are
     * created in the same millisecond.
     */
    static long m_uniqueCounter = 0;

    /**
     * Every temporary file written by loadSVG is listed here and deleted in destroyElement.
     */
    List<String> m_fileNamesToBeRemoved = new ArrayList<String>();

    /**
     * The page's script holds the callback only weakly, so the element keeps it.
     */
    CCApp m_ccApp = new CCApp();

    @Override
    public void createComponent() {
        m_browser = new CC_Browser(getPage());
        m_zoomer = new CC_ZoomContent<CC_Browser>(getPage(), m_browser);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        for (String fileName : m_fileNamesToBeRemoved) {
            FileManager.deleteFile(fileName, false);
        }
        m_browser = null;
        m_zoomer = null;
        m_fileNamesToBeRemoved = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_zoomer;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeSvgSize) {
            m_changeSvgSize = false;
            // Zooming is enabled only when both sizes are given; -1 is passed to decodeInt as the
            // fallback for a value that cannot be decoded.
            if (m_svgwidth != null && m_svgheight != null) {
                m_browser.setSvgWidthHeight(ValueManager.decodeInt(m_svgwidth, -1), ValueManager.decodeInt(m_svgheight, -1));
                m_zoomer.setZoomingEnabled(true);
            } else {
                m_zoomer.setZoomingEnabled(false);
            }
        }

        if (m_changeSvg) {
            m_changeSvg = false;
            loadSVG();
        }

    }

    private void loadSVG() {
        // Null or empty content shows a blank page instead of writing a file.
        if (m_svg == null || m_svg.length() == 0) {
            m_browser.showURL("about:blank");
            return;
        }
        try {
            m_uniqueCounter++;
            String tempFileName = FileUtil.getClientTempDirectory() + "/" + "SVG" + "_" + System.currentTimeMillis() + "_"
                    + m_uniqueCounter + ".html";
            tempFileName = ValueManager.encodeIntoValidFileName(tempFileName, false);
            m_fileNamesToBeRemoved.add(tempFileName);
            // Order matters: click handlers are added to the raw SVG before it is wrapped, and the
            // wrapped text replaces m_svg, which is then written as UTF-8.
            updateSVG();
            embedSVGIntoHTML();
            FileManager.ensureDirectoryForFileExists(tempFileName);
            FileManager.writeFile(tempFileName, m_svg.getBytes("UTF-8"), true);
            File f = new File(tempFileName);
            String url = f.toURI().toURL().toExternalForm();
            m_browser.showURL(url, new Runnable() {
                @Override
                public void run() {
                    addScriptingToLoadedPage();
                }
            });
        } catch (Throwable t) {
        }
    }

    private void addScriptingToLoadedPage() {
        try {
            // Exposes m_ccApp as window.ccApp, the object that the ccCallback script function
            // defined in embedSVGIntoHTML calls.
            JSObject window = (JSObject) m_browser.getNode().getEngine().executeScript("window");
            window.setMember("ccApp", m_ccApp);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem occurred during communication to web view");
        }
    }

    public class CCApp {
        /**
         * Called from the page's script; the work goes to the UI thread through invokeLater before
         * the server is called.
         */
        public void callback(String id) {
            CLog.L.log(CLog.LL_INF, "Callback received from SVG web page for id " + id);
            CCFxUtil.invokeLater(new Runnable() {
                @Override
                public void run() {
                    processElementSelection(id);
                }
            });
        }
    }

    public void processElementSelection(String elementData) {
        // Clicks are sent only when element selection is on, and the element data is passed as the
        // single argument of svgelementselection.
        if (m_withelementselection) {
            String method = ValueManager.encodeMethod("svgelementselection", new String[] {
                elementData
            });
            getPage().callServerWhenPossible(this, getId() + ".action", method, null);
        }
    }

    private void embedSVGIntoHTML() {
        if (m_svg == null) {
            return;
        }
        // Everything before the first '<svg ', such as an XML prolog, is dropped; content without
        // that tag stays as it is.
        int index = m_svg.indexOf("<svg ");
        if (index < 0) {
            return;
        }
        m_svg = "<!DOCTYPE html style=\"margin:0;padding:0\">\n" + "<html>\n" + "<script>\n" + "function ccCallback(pId)\n" + "{\n"
                + "  ccApp.callback(pId);\n" + "}\n" + "</script>\n" + "<body topmargin=\"0\" leftmargin=\"0\" rightmargin=\"0\" bottommargin=\"0\" style=\"margin:0;padding:0\">\n" + m_svg.substring(index) + "\n" + "</body>\n"
                + "</html>";
    }

    // adds an onclick handler behind every cc_id attribute
    private void updateSVG() {
        if (!m_withelementselection) {
            return;
        }
        if (m_svg == null) {
            return;
        }
        int index;
        int index1;
        int index2;
        int lastIndex = -1;
        // Example: <rect cc_id="r1"/> becomes <rect cc_id="r1" onclick="ccCallback('r1')"/>. The
        // character right after cc_id= is taken as the quote and the id ends at its next
        // occurrence, so single and double quotes both work.
        while ((index = m_svg.indexOf(" cc_id=", lastIndex)) >= 0) {
            index1 = index + " cc_id=".length();
            char c = m_svg.charAt(index1);
            index2 = m_svg.indexOf(c, index1 + 1);
            if (index < 0 || index1 < 0 || index2 < 0) {
                break;
            }
            String id = m_svg.substring(index1 + 1, index2);
            String updated = m_svg.substring(0, index2 + 1) + " onclick=\"ccCallback('" + id + "')\"" + m_svg.substring(index2 + 1);
            m_svg = updated;
            // The inserted text lies after index, so searching on from just past cc_id= skips the
            // attribute just handled and reaches the next one.
            lastIndex = index + " cc_id=".length();
        }
    }

}
