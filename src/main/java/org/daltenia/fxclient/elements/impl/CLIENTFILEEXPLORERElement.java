/*
 * Wraps a file-explorer control as a page column element and holds its limits on file count and
 * size, its extensions and its start directory. createComponent(Map) reads these from the client
 * properties through the setters, then builds the explorer and hands it the extensions.
 * applyComponentData later pushes a raised maximum-number-of-files value to the explorer. The
 * no-argument createComponent throws, so the map variant must be used to create the control.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.filechooser.CC_FileExplorer;
import org.daltenia.fxclient.elements.PageElementColumn;

public class CLIENTFILEEXPLORERElement extends PageElementColumn {

    CC_FileExplorer m_explorer;

    /**
     * Zero is both the start value and the decode fallback.
     */
    long m_maxfilesize = 0;

    public void setMaxfilesize(String value) {
        m_maxfilesize = ValueManager.decodeLong(value, 0);
    }

    public String getMaxfilesize() {
        return "" + m_maxfilesize;
    }

    long m_maxsinglefilesize = 0;

    public void setMaxsinglefilesize(String value) {
        m_maxsinglefilesize = ValueManager.decodeLong(value, 0);
    }

    public String getMaxsinglefilesize() {
        return "" + m_maxsinglefilesize;
    }

    int m_maxnumberoffiles = 0;
    boolean m_changeMaxnumberoffiles = false;

    /**
     * Raises the flag on every call, so the value is pushed to the explorer on the next apply,
     * including the call made from createComponent(Map).
     */
    public void setMaxnumberoffiles(String value) {
        m_maxnumberoffiles = ValueManager.decodeInt(value, 0);
        m_changeMaxnumberoffiles = true;
    }

    public String getMaxnumberoffiles() {
        return "" + m_maxnumberoffiles;
    }

    String m_filenamesexcludedfromselection;
    boolean m_changeFilenamesexcludedfromselection;

    public void setFilenamesexcludedfromselection(String value) {
        m_filenamesexcludedfromselection = value;
        m_changeFilenamesexcludedfromselection = true;
    }

    public String getFilenamesexcludedfromselection() {
        return m_filenamesexcludedfromselection;
    }

    String m_fileextensions;

    public void setFileextensions(String value) {
        m_fileextensions = value;
    }

    public String getFileextensions() {
        return m_fileextensions;
    }

    String m_startdirectory;

    public void setStartdirectory(String value) {
        m_startdirectory = value;
    }

    public String getStartdirectory() {
        return m_startdirectory;
    }

    /**
     * Setters run before the explorer exists; the file extensions are handed to it here, and the
     * max-number-of-files flag raised here is later pushed to it in applyComponentData.
     */
    @Override
    public void createComponent(Map<String, String> clientprops) {
        // A missing key yields null. The string fields then stay null, and the numeric setters use
        // their fallback of 0.
        setStartdirectory(clientprops.get("startdirectory"));
        setFileextensions(clientprops.get("fileextensions"));
        setMaxnumberoffiles(clientprops.get("maxnumberoffiles"));
        setMaxfilesize(clientprops.get("maxfilesize"));
        setMaxsinglefilesize(clientprops.get("maxsinglefilesize"));
        // Built only after the setters run, so the extensions handed over below are already set.
        m_explorer = new CC_FileExplorer(getPage());
        m_explorer.setFileExtensions(m_fileextensions);
    }

    @Override
    public void createComponent() {
        // Throws Error on every call; creation goes through createComponent(Map).
        throw new Error("Never called!");
    }

    @Override
    public void destroyElement() {
        // The base cleanup runs first, then the reference is dropped, so getComponent returns null
        // afterwards.
        super.destroyElement();
        m_explorer = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_explorer;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeFilenamesexcludedfromselection) {
            m_changeFilenamesexcludedfromselection = false;
        }
        // Requires m_explorer to exist, so createComponent(Map) must run before the first apply.
        // The value is pushed only when the setter ran since the last apply.
        if (m_changeMaxnumberoffiles) {
            m_changeMaxnumberoffiles = false;
            m_explorer.setMaxNumberOfFiles(m_maxnumberoffiles);
        }
    }

}
