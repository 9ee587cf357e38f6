/*
 * Element without a visible control that makes sure a directory named by the server exists. When a
 * new, non-blank directory is applied and does not exist, a runner posted with invokeLater asks
 * the user in a yes/no dialog and creates the directory on answer 0. With withcallback, the server
 * then gets "filecreatedirectory(true)" or "(false)", depending on whether the directory exists
 * afterwards. If it already exists, "true" is sent straight away.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Element that creates the specified directory after asking the user.
 */
public class FILECREATEDIRECTORYElement
        extends PageElement
{
    String m_directory;

    /**
     * Cleared on the first apply after a set, so each setDirectory call is handled at most once.
     */
    boolean m_changeDirectory = false;

    public void setDirectory(String value)
    {
        m_directory = value;
        m_changeDirectory = true;
    }

    public String getDirectory()
    {
        return m_directory;
    }

    /**
     * When true, the outcome is sent to the id plus ".action".
     */
    boolean m_withcallback;

    public void setWithcallback(String value)
    {
        m_withcallback = ValueManager.decodeBoolean(value, false);
    }

    public String getWithcallback()
    {
        return m_withcallback + "";
    }

    class CreateDirectoryRunner
            implements
                Runnable
    {
        @Override
        public void run()
        {
            Object[] options = new Object[]
                { ClientLiterals.getLit("filecreatedirectory_btnoverwrite"),
                        ClientLiterals.getLit("filecreatedirectory_btncancel") };
            // The "$1$" placeholder in the literal is replaced by the directory path.
            String message = ClientLiterals.getLit("filecreatedirectory_overwritequestion").replace("$1$", m_directory);
            int n = CC_YesNoDialog.showAndWait(message,
                getPage(),
                null,
                getPage().getStyle(),
                getPage().getFullRootUrlNS());
            // Any answer other than 0 skips creation, but the callback below still runs.
            if (n == 0)
            {
                // here we create the directory by passing some dummy file below it
                FileManager.ensureDirectoryForFileExists(m_directory + "/dummy");
            }
            if (m_withcallback)
            {
                // Existence is checked again after the dialog, so a declined or failed creation
                // reports false.
                if (FileManager.checkIfFileExists(m_directory))
                {
                    getPage().callServerWhenPossible(
                            m_this,
                            getId() + ".action",
                            "filecreatedirectory(true)",
                            null);
                }
                else
                {
                    getPage().callServerWhenPossible(
                            m_this,
                            getId() + ".action",
                            "filecreatedirectory(false)",
                            null);
                }
            }
        }
    }

    /**
     * No control is created, and getComponent returns null.
     */
    @Override
    public void createComponent()
    {
    }

    @Override
    public CC_Control getComponent()
    {
        return null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeDirectory)
        {
            // The flag is cleared before the blank checks, so a null or blank directory is not
            // looked at again.
            m_changeDirectory = false;
            if (m_directory == null)
                return;
            if (m_directory.trim().length() == 0)
                return;
            // Creation runs later through CCFxUtil.invokeLater rather than inside
            // applyComponentData.
            if (FileManager.checkIfFileExists(m_directory) == false)
            {
                // trigger the directory creation now
                CCFxUtil.invokeLater(new CreateDirectoryRunner());
            }
            else
            {
                // The directory is already there, so true is reported at once, without a dialog.
                if (m_withcallback)
                    getPage().callServerWhenPossible(this, getId() + ".action", "filecreatedirectory(true)", null);
            }
        }
    }

}
