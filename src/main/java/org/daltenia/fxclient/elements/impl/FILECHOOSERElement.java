/*
 * Field with a combo button that lets the user pick a local file or directory and writes the
 * chosen absolute path into the field. Combo requests, and an openpopuptrigger set by the server,
 * both lead to triggerServer. That method checks the enabled state and builds a FileChooser or
 * DirectoryChooser from the selection mode. It seeds the chooser with the extensions and the
 * current text, shows it over the component's window and registers a chosen path through
 * processChangeByUser. Dropped items of the "ccfilename" type, which is prepended to the inherited
 * drop types, take the same path into the field.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;
import java.util.Map;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboField;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.controls.CCFxUtil;

/**
 * Field with a combo button that opens a file or directory chooser.
 */
public class FILECHOOSERElement
        extends FIELDElement
{
    /**
     * triggerServer compares only against this value, so any mode other than 0, not just 1, opens
     * a directory chooser.
     */
    static final int FILES_ONLY = 0;

    static final int DIRECTORIES_ONLY = 1;

    int m_fileselectionmode = FILES_ONLY;

    public void setFileselectionmode(String value)
    {
        // A value that cannot be decoded falls back to FILES_ONLY.
        m_fileselectionmode = ValueManager.decodeInt(value, FILES_ONLY);
    }

    public String getFileselectionmode()
    {
        return m_fileselectionmode + "";
    }

    /**
     * Handed only to a FileChooser; directory mode ignores it.
     */
    String m_fileextensions;

    public void setFileextensions(String value)
    {
        m_fileextensions = value;
    }

    public String getFileextensions()
    {
        return m_fileextensions;
    }

    String m_openpopuptrigger;

    /**
     * The trigger's content is never read; only whether it is non-null matters.
     */
    boolean m_changeOpenpopuptrigger = false;

    public void setOpenpopuptrigger(String value)
    {
        m_openpopuptrigger = value;
        m_changeOpenpopuptrigger = true;
    }

    public String getOpenpopuptrigger()
    {
        return m_openpopuptrigger;
    }

    /**
     * The combo button opens the chooser locally, whereas the combo listener in COMBOFIELDElement
     * sends a "valuehelp" request to the server.
     */
    class MyComboFieldListener
            implements
                CC_ComboField.IListener
    {
        @Override
        public void reactOnComboRequest()
        {
            triggerServer();
        }
    }

    public FILECHOOSERElement()
    {
        // The drop-receive flag is raised even when no drop-receive attribute is set, since
        // getDropreceive always contributes the file name type.
        m_changeDropreceive = true;
    }

    @Override
    protected void createFieldComponent(Map<String, String> renderAttributes)
    {
        // The creationhint is ignored here, so this element always gets a plain combo field.
        m_field = new CC_ComboField(getPage());
        ((CC_ComboField) m_field).setListener(new MyComboFieldListener());
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeOpenpopuptrigger)
        {
            m_changeOpenpopuptrigger = false;
            // A null trigger opens nothing; otherwise the chooser is opened through
            // CCFxUtil.invokeMuchLater rather than inside applyComponentData.
            if (m_openpopuptrigger != null)
                CCFxUtil.invokeMuchLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        triggerServer();
                    }
                });
        }
    }

    /**
     * Opens the chooser locally without a server call of its own; the server learns the choice
     * only through the dirty information that processChangeByUser registers.
     */
    protected void triggerServer()
    {
        if (!getEnabledBoolean())
        {
            CLog.L.log(CLog.LL_INF, "File chooser not opened - it is disabled!");
            return;
        }
        Object fc;
        if (m_fileselectionmode == FILES_ONLY)
            fc = new FileChooser();
        else
            fc = new DirectoryChooser();

        // The extensions go only to a FileChooser; directory mode ignores them.
        if (fc instanceof FileChooser)
            CCFxUtil.passFileExtensionsToFileChooser((FileChooser) fc, m_fileextensions);

        // The field's current text serves as the chooser's initial proposal.
        CCFxUtil.passFileProposalToChooser(fc, m_text);

        // Both JavaFX dialogs block until closed and return null when the user cancels.
        File result = null;
        if (fc instanceof FileChooser)
            result = ((FileChooser) fc).showOpenDialog(getComponent().getScene().getWindow());
        else if (fc instanceof DirectoryChooser)
            result = ((DirectoryChooser) fc).showDialog(getComponent().getScene().getWindow());

        // On cancel the field and m_text stay unchanged.
        if (result != null)
        {
            String text = result.getAbsolutePath();
            m_field.setValue(text);
            processChangeByUser(false);
        }

    }

    @Override
    public String getDropreceive()
    {
        // A null base value gives "ccfilename"; a base of "abc" gives "ccfilename;abc".
        String original = super.getDropreceive();
        if (original == null)
            return "ccfilename";
        return "ccfilename;" + original;
    }

    @Override
    public void reactOnDrop(boolean wasCopy, DragDropUtil.MatchInfo matchInfo, double mouseSceneX, double mouseSceneY)
    {
        String match = matchInfo.getMatch();
        // A match of "ccfilename:/tmp/a.txt" puts "/tmp/a.txt" into the field; any other match
        // goes to the inherited drop handling.
        if (match.startsWith("ccfilename:"))
        {
            String fileName = match.substring("ccfilename:".length());
            m_field.setValue(fileName);
            processChangeByUser(false);
        }
        else
        {
            super.reactOnDrop(wasCopy, matchInfo, mouseSceneX, mouseSceneY);
        }
    }

}
