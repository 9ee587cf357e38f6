/*
 * Shows a modal info box holding an image, a read-only message and a cancel link. Code outside the
 * dialog drives it through static methods, keyed by a reference object the caller chooses. show
 * builds the dialog through CCFxUtil.invokeLater and registers it in a static map under that
 * reference. appendMessage, updateMessage, setCancelEnabled and close post their work the same
 * way; they look the dialog up when the work runs and do nothing if none is registered. close also
 * removes the map entry. When the style value hide_infodialog decodes as true, every static method
 * returns at once and no dialog is created.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Info dialog with cancel link.
 */
public class CC_InfoDialog extends CC_FlexTable {

    /**
     * Read only when the cancel link fires, so calling setListener after construction changes who
     * is notified.
     */
    IListener m_listener;

    CC_TextArea m_textArea;

    CC_Link m_cancel;

    /**
     * Registry of open dialogs by reference. It is read and changed inside the runnables passed to
     * CCFxUtil.invokeLater, and read directly by getInstanceForReference. A second show with the
     * same reference replaces the entry, and the earlier dialog can then no longer be reached
     * through the static methods.
     */
    static Map<Object, CC_InfoDialog> s_instances = new HashMap<Object, CC_InfoDialog>();

    interface IListener {
        public void reactOnCancel();
    }

    /**
     * Private, so dialogs are created only through show. The layout has two rows: the first holds
     * the image and the message, the second the cancel link.
     */
    private CC_InfoDialog(IImageLoader imageLoader, String message, IListener listener) {
        super(imageLoader);
        m_listener = listener;
        m_isTopLayout = true;
        setPadding(new Insets(10, 10, 10, 10));
        setRowdistance(10);
        setIsWindowMover(true);

        // standard styling
        CCFxUtil.initializeStyle(this);
        applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_infodialog",
                "cc_pane"));
        // The pane background is cleared, so the visible shape comes from the rounded rectangle
        // and border painted through bgpaint. Both can be replaced through the bgpaint_infodialog
        // style value.
        getStyleMgmt().setStyleBackground("-fx-background-color: transparent");
        getBgpaint().updateBgpaint(CCStyleExtensionManager
                .getOneInstance()
                .getStyleValue(
                        "bgpaint_infodialog",
                        "roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));

        //---- first row: image and message text
        CC_FlexTableRow ftr = createRow("");
        ftr.setColdistance(15);

        {
            //---- put a nice image in the first cell
            try {
                // If the image cannot be loaded, the error is logged and the first row keeps only
                // the message.
                CC_Image image = new CC_Image(getImageLoader());
                image.setRowAlignmentY(ROWALIGNMENTY_TOP);
                Image img = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/printer64.png",
                        false);
                image.setImage(img);
                ftr.addCCControl(image);
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "", t);
            }
        }

        m_textArea = new CC_TextArea(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(m_textArea);
        m_textArea.setPreferredSizeWidth(-100);
        m_textArea.setPreferredSizeHeight(-100);
        m_textArea.setText(message);
        // The message is display-only; updateMessage and appendMessage are the ways to change it.
        m_textArea.setCCEditable(false);
        m_textArea.getStyleMgmt().setStyleOpacity(1);
        ftr.addCCControl(m_textArea);

        //---- second row: the cancel link
        CC_FlexTableRow ftr1 = createRow("");
        ftr1.setColdistance(15);

        // cancel button as link
        try {
            m_cancel = new CC_Link(getImageLoader());
            CCFxUtil.applyDefaultstyleToControl(m_cancel);
            m_cancel.setText(ClientLiterals.getLit("print_cancel"));
            ftr1.addCCControl(m_cancel);
            m_cancel.setListener(new CC_Link.IListener() {
                @Override
                public void reactOnAction(CC_Event ccEvent) {
                    // Clicking cancel only notifies the listener. Closing the dialog is left to
                    // whoever handles reactOnCancel.
                    if (m_listener != null) {
                        m_listener.reactOnCancel();
                    }
                }
            });
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "", t);
        }

    }

    /**
     * Creating info dialog in modal way.
     */
    public static void show(final Object reference, final Window owner, final String message,
            final IImageLoader imageLoader, final CC_Control invokingNode, final IListener listener) {
        if (checkIfInfoDialogIsHidden())
            return;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Construction and display run inside the posted runnable. Any failure is
                    // logged and rethrown as an Error from that runnable, and the reference is
                    // then never registered.
                    CC_InfoDialog d = new CC_InfoDialog(imageLoader, message, listener);
                    d.setPreferredSizeWidth(400);
                    d.setPreferredSizeHeight(150);
                    CCFxUtil.showModalDialog(owner, d, false, invokingNode, null, null);
                    // Registration happens only after showModalDialog returns. Until then, lookups
                    // by this reference find nothing.
                    s_instances.put(reference, d);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "Could not open info dialog", t);
                    throw new Error(t);
                }
            }
        });
    }

    public static void appendMessage(final Object reference, final String message) {
        if (checkIfInfoDialogIsHidden())
            return;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                CC_InfoDialog d = s_instances.get(reference);
                if (d != null) {
                    d.appendMessage(message);
                }
            }
        });
    }

    public static void updateMessage(final Object reference, final String message) {
        if (checkIfInfoDialogIsHidden())
            return;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                CC_InfoDialog d = s_instances.get(reference);
                if (d != null) {
                    d.updateMessage(message);
                }
            }
        });
    }

    public static void close(final Object reference) {
        if (checkIfInfoDialogIsHidden())
            return;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                CC_InfoDialog d = s_instances.get(reference);
                if (d != null) {
                    d.close();
                    s_instances.remove(reference);
                }
            }
        });
    }

    public static void setCancelEnabled(final Object reference, final boolean value) {
        if (checkIfInfoDialogIsHidden())
            return;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                CC_InfoDialog d = s_instances.get(reference);
                if (d != null) {
                    d.setCancelEnabled(value);
                }
            }
        });
    }

    /**
     * Unlike the other static methods, this reads the map directly on the calling thread. It
     * returns null when the dialog is hidden by style and also when no dialog is registered yet,
     * which can still be the case just after show, because show registers later.
     */
    public static CC_InfoDialog getInstanceForReference(final Object reference) {
        if (checkIfInfoDialogIsHidden())
            return null;
        return s_instances.get(reference);
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void updateMessage(String message) {
        m_textArea.setText(message);
    }

    public void appendMessage(String message) {
        // Adds the message on a new line. With current content "Step 1" and message "Step 2", the
        // text becomes "Step 1\nStep 2".
        String current = "" + m_textArea.getControlContent() + "\n" + message;
        m_textArea.setText(current);
    }

    public void setCancelEnabled(boolean value) {
        // Disabling also hides the link, so cancel disappears rather than just becoming inactive.
        m_cancel.setCCEnabled(value);
        m_cancel.setVisible(value);
    }

    public void close() {
        // The dialog must already be shown in a Stage. Before showing, getScene() gives no window
        // to close, and the cast requires the window to be a Stage.
        Stage s = (Stage) getScene().getWindow();
        s.close();
    }

    private static boolean checkIfInfoDialogIsHidden() {
        // The default "false" keeps dialogs visible when the style value is not set.
        String hidden = CCStyleExtensionManager.getOneInstance().getStyleValue("hide_infodialog", "false");
        return ValueManager.decodeBoolean(hidden, false);
    }
}
