/*
 * Builds a modal dialog as a flex table of caption and field rows, each filled from
 * LocalClientConfiguration when the dialog is constructed. showAndWait creates the table and
 * passes it to CCFxUtil.showModalDialog. The OK button hands all seven values to update, then
 * calls initProxy, then closes the window. Cancel only closes the window, so nothing is written.
 * Both buttons close the dialog through the Stage that holds its scene.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Modal dialog that edits the local client configuration (client id, local directory, automatic
 * file functions, proxy) and writes it with LocalClientConfiguration.update.
 */
public class CC_ConfigurationDialog extends CC_FlexTable {

    /**
     * Shows the dialog and returns when it is closed. Must be called on the FX thread.
     */
    public static void showAndWait(Window owner) {
        // Any failure while building or showing the dialog is logged at error level and not
        // rethrown, so the caller just returns.
        try {
            // The image loader is null here, and the constructor passes it on to every label,
            // pane, check box, button and field it creates directly.
            CC_ConfigurationDialog d = new CC_ConfigurationDialog(null);
            d.setPreferredSizeWidth(500);
            CCFxUtil.showModalDialog(owner, d, true, null, null, null);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Could not open configuration dialog", t);
        }
    }

    CC_Field m_clientId;
    CC_Field m_localDirectory;
    CC_CheckBox m_suppressAutoFileFunctions;
    CC_Field m_proxyName;
    CC_Field m_proxyPort;
    CC_Field m_proxyUser;
    CC_Field m_proxyPassword;

    public CC_ConfigurationDialog(IImageLoader imageLoader) {
        super(imageLoader);
        m_isTopLayout = true;
        setPadding(new Insets(20, 20, 20, 20));
        setRowdistance(5);
        setIsWindowMover(true);
        applyStyleSequence("cc_pane");
        getBgpaint().updateBgpaint(BGPAINT_DEFAULTSYSTEMDIALOG);
        CCFxUtil.initializeStyle(this);

        // Each row is created under a name; createFieldRow uses the caption text itself as the row
        // name.
        CC_FlexTableRow ftr = createRow("title");
        CC_Label title = new CC_Label(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(title);
        title.setText("Client configuration");
        ftr.addCCControl(title);

        m_clientId = createFieldRow("Client id", LocalClientConfiguration.getClientId(), new CC_Field(imageLoader));
        m_localDirectory = createFieldRow("Local directory", LocalClientConfiguration.getLocalDirectory(), new CC_Field(imageLoader));

        ftr = createRow("suppressautofilefunctions");
        // This empty pane is 150 wide, the same width as the captions in createFieldRow, so the
        // check box lines up with the input fields.
        CC_Pane dist = new CC_Pane(imageLoader);
        dist.setPreferredSizeWidth(150);
        ftr.addCCControl(dist);
        m_suppressAutoFileFunctions = new CC_CheckBox(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(m_suppressAutoFileFunctions);
        m_suppressAutoFileFunctions.setText("Suppress automatic file functions");
        m_suppressAutoFileFunctions.setSelected(LocalClientConfiguration.getSuppressAutoFileFunctions());
        ftr.addCCControl(m_suppressAutoFileFunctions);

        m_proxyName = createFieldRow("Proxy host", LocalClientConfiguration.getProxyName(), new CC_Field(imageLoader));
        m_proxyPort = createFieldRow("Proxy port", LocalClientConfiguration.getProxyPort(), new CC_Field(imageLoader));
        m_proxyUser = createFieldRow("Proxy user", LocalClientConfiguration.getProxyUser(), new CC_Field(imageLoader));
        // The password row wraps a JavaFX PasswordField, so typed characters are masked, while
        // getValue still returns the plain text to update.
        m_proxyPassword = createFieldRow("Proxy password", LocalClientConfiguration.getProxyPassword(),
                new CC_Field(new PasswordField(), imageLoader));

        //---- buttons, centered by the distance panes on both sides
        ftr = createRow("buttons");
        ftr.setColdistance(5);
        dist = new CC_Pane(imageLoader);
        // The distance panes on both sides of the buttons get the same width value (-50), and that
        // equality is what keeps the two 100-wide buttons in the middle.
        dist.setPreferredSizeWidth(-50);
        ftr.addCCControl(dist);
        CC_Button buttonOK = new CC_Button(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(buttonOK);
        buttonOK.setText(ClientLiterals.getLit("optionpane_ok"));
        buttonOK.setPreferredSizeWidth(100);
        ftr.addCCControl(buttonOK);
        buttonOK.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                reactOnOK();
            }
        });
        CC_Button buttonCancel = new CC_Button(imageLoader);
        CCFxUtil.applyDefaultstyleToControl(buttonCancel);
        buttonCancel.setText(ClientLiterals.getLit("optionpane_cancel"));
        buttonCancel.setPreferredSizeWidth(100);
        ftr.addCCControl(buttonCancel);
        buttonCancel.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Cancel only closes the window: the fields are dropped and neither update nor
                // initProxy is called.
                close();
            }
        });
        dist = new CC_Pane(imageLoader);
        dist.setPreferredSizeWidth(-50);
        ftr.addCCControl(dist);
    }

    /**
     * Row with a caption and the field, which is returned.
     */
    private CC_Field createFieldRow(String text, String value, CC_Field field) {
        CC_FlexTableRow ftr = createRow(text);
        ftr.setColdistance(5);
        CC_Label label = new CC_Label(getImageLoader());
        CCFxUtil.applyDefaultstyleToControl(label);
        label.setText(text);
        // The fixed caption width of 150 matches the distance pane of the check box row, so all
        // inputs start at the same x position.
        label.setPreferredSizeWidth(150);
        ftr.addCCControl(label);
        CCFxUtil.applyDefaultstyleToControl(field);
        field.setPreferredSizeWidth(-100);
        // The field is filled with the current configuration value, so the dialog opens showing
        // what is stored now.
        field.setValue(value);
        ftr.addCCControl(field);
        return field;
    }

    /**
     * Writes the configuration file and applies the proxy settings.
     */
    private void reactOnOK() {
        // Boolean.TRUE.equals gives false for an unselected check box and does not throw if the
        // check box reports null.
        LocalClientConfiguration.update(m_clientId.getValue(), m_localDirectory.getValue(),
                Boolean.TRUE.equals(m_suppressAutoFileFunctions.isSelected()), m_proxyName.getValue(), m_proxyPort.getValue(),
                m_proxyUser.getValue(), m_proxyPassword.getValue());
        // initProxy is called only after update, so it runs once the new proxy host, port, user
        // and password have been handed over.
        LocalClientConfiguration.initProxy();
        close();
    }

    /**
     * The cast works only while the dialog is shown in a Stage; before it is shown getScene is
     * null and this call throws.
     */
    private void close() {
        ((Stage) getScene().getWindow()).close();
    }
}
