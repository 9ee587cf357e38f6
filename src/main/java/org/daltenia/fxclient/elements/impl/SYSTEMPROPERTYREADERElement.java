/*
 * Sends the client's environment to the server once and has no visible component. After the
 * element is first set up, a deferred task gathers Java system properties, environment variables,
 * client directories, start parameters and printers into one CSV list of alternating keys and
 * values, then registers it under the element's id.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.print.PrintServiceLookup;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.print.ImagePrinter;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class SYSTEMPROPERTYREADERElement extends PageElement {

    /**
     * Guards the transfer so that repeated updates after creation send the data only once.
     */
    boolean m_dataTransferred = false;

    @Override
    public void createComponent() {

    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void updateComponentAfterCreation() {
        super.updateComponentAfterCreation();
        if (!m_dataTransferred) {
            m_dataTransferred = true;
            CCFxUtil.invokeMuchLater(new Runnable() {
                @Override
                public void run() {
                    registerDirtyInformation(getId(), buildSystemPropertyString());
                }
            });
        }
    }

    private String buildSystemPropertyString() {
        try {
            Properties ps = System.getProperties();
            List<String> ls = new ArrayList<String>();
            for (Object key : ps.keySet()) {
                ls.add(key.toString());
                ls.add(ps.getProperty(key.toString()));
            }
            Map<String, String> envs = System.getenv();
            for (String key : envs.keySet()) {
                // Entries with a null key are skipped; values are added as they are.
                if (key == null) continue;
                String value = envs.get(key);
                ls.add(key);
                ls.add(value);
            }
            try
            {
                String s = FileUtil.getClientTempDirectory();
                ls.add("daltenia-tempdirectory");
                ls.add(s);
            }
            catch (Throwable t) {}
            try
            {
                String s = LocalClientConfiguration.getLocalDirectory();
                ls.add("daltenia-localdirectory");
                ls.add(s);
            }
            catch (Throwable t) {}
            
            Map<String,String> startClientParameters = LocalClientConfiguration.getStartClientParameters();
            // Only parameters that have a value are added, under keys prefixed with
            // cc.clientparameter.
            if (startClientParameters != null)
            {
                for (String key: startClientParameters.keySet())
                {
                    String value = startClientParameters.get(key);
                    if (value != null)
                    {
                        ls.add("cc.clientparameter." + key);
                        ls.add(value);
                    }
                }
            }
            
            List<String> localPrinterNames = ImagePrinter.findLocalPrinterNames();
            // Printers get numbered keys in list order; printers A and B give cc.localprinter.0,
            // A, cc.localprinter.1, B.
            int counter = 0;
            for (String localPrinterName : localPrinterNames)
            {
                ls.add("cc.localprinter." + counter);
                ls.add(localPrinterName);
                counter++;
            }
            String defaultPrinterName = findDefaultLocalPrinterName();
            if (defaultPrinterName != null)
            {
                ls.add("cc.defaultlocalprinter");
                ls.add(defaultPrinterName);
            } 
            
            return ValueManager.encodeCSV(ls);
        } catch (Throwable t) {
            // On any failure the error is logged and null is returned, so null is registered
            // instead of a partial list.
            CLog.L.log(CLog.LL_ERR, "Problem when building system property string", t);
        }
        return null;
    }

    public static String findDefaultLocalPrinterName() {
        try {
            // lookupDefaultPrintService returns null when there is no default printer, and the
            // exception from getName on it is caught so null is returned.
            return PrintServiceLookup.lookupDefaultPrintService().getName();
        } catch (Throwable t) {
            return null;
        }
    }

}
