/*
 * Shows a PDF in a CC_PdfViewer and prints it on the client. The bytes come either inline as a hex
 * string through setPdf or, when the render trigger changes, from a web-application URL read by
 * loadPdf. applyComponentData hands the latest bytes to the viewer. A print trigger starts
 * printing on a separate thread with the paper, printer and copy settings held in the fields, and
 * the result can be reported to the server as a pdfprinternotification call. The static block
 * makes class loading fail when the JPedal decoder class is unavailable.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.stage.Window;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.print.ImagePrinter;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PdfViewer;
import org.daltenia.fxclient.cccontrols.impl.CC_ZoomContent;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.elements.PageElementColumn;
import org.jpedal.PdfDecoderFX;

public class PDFRENDERERElement extends PageElementColumn {

  /**
   * trying jpedal
   */
  static {
    // Referencing the class fails here if the library is absent; that failure is logged and
    // rethrown as an Error, so this element class cannot be initialized.
    try {
      Class c = PdfDecoderFX.class;
    } catch (Throwable t) {
      CLog.L.log(CLog.LL_INF, "PdfDecoder (JPedal) is not available", t);
      throw new Error("PdfDecoder (JPedal) is not available", t);
    }
  }

  PDFRENDERERElement m_this = this;

  /**
   * Starts null; setPdf and loadPdf both leave it non-null, with an empty array standing for no
   * content or failed content.
   */
  byte[] m_pdf = null;
  String m_triggerprint;
  String m_triggerrenderpdf;
  String m_pdfurl;
  boolean m_withprintdialog = true;
  String m_clientprintername;
  String m_clientprintertrayname;
  int m_numberofcopies = 1;
  boolean m_changePdf = false;
  boolean m_changeTriggerprint = false;
  boolean m_changeTriggerrenderpdf = false;
  boolean m_withserverprintnotification = false;
  String m_filename;
  boolean m_changeFilename = false;
  /**
   * Paper settings, printer names, copies and the dialog choice have no change flags because they
   * are only read when a print runs.
   */
  double m_paperwidth = PAPERWIDTH_DEFAULT;
  double m_paperheight = PAPERHEIGHT_DEFAULT;
  double m_papermargin = PAPER_PRINTMARGIN_DEFAULT;
  boolean m_bigicons = false;
  boolean m_changeBigicons = false;
  boolean m_abortonwrongprintername = false;
  /**
   * "width" and "height" select the matching zoom level; any other value, including null, gives
   * FILL.
   */
  String m_defaultzoomlevel = null;
  boolean m_changeDefaultzoomlevel = false;

  CC_PdfViewer m_pdfViewer;

  public void setDefaultzoomlevel(String value) {
    m_defaultzoomlevel = value;
    m_changeDefaultzoomlevel = true;
  }

  public String getDefaultzoomlevel() {
    return m_defaultzoomlevel;
  }

  public void setBigicons(String value) {
    m_bigicons = ValueManager.decodeBoolean(value, false);
    m_changeBigicons = true;
  }

  public String getBigicons() {
    return "" + m_bigicons;
  }

  public void setPaperheight(String value) {
    m_paperheight = ValueManager.decodeDouble(value, PAPERHEIGHT_DEFAULT);
  }

  public String getPaperheight() {
    return "" + m_paperheight;
  }

  public void setPaperwidth(String value) {
    m_paperwidth = ValueManager.decodeDouble(value, PAPERWIDTH_DEFAULT);
  }

  public String getPaperwidth() {
    return "" + m_paperwidth;
  }

  public void setPapermargin(String value) {
    m_papermargin = ValueManager.decodeDouble(value, PAPER_PRINTMARGIN_DEFAULT);
  }

  public String getPapermargin() {
    return "" + m_papermargin;
  }

  public void setTriggerrenderpdf(String value) {
    m_triggerrenderpdf = value;
    m_changeTriggerrenderpdf = true;
  }

  public String getTriggerrenderpdf() {
    return m_triggerrenderpdf;
  }

  public void setPdfurl(String value) {
    m_pdfurl = value;
  }

  public String getPdfurl() {
    return m_pdfurl;
  }

  public void setPdf(String value) {
    if (value != null) {
      CLog.L.log(CLog.LL_INF, "New PDF to be rendered: length of hexstring: " + value.length());
    }
    // A null or undecodable hex string ends as an empty array, so the viewer always receives an
    // array.
    m_pdf = ValueManager.decodeHexString(value);
    if (m_pdf == null)
      m_pdf = new byte[0];
    if (value != null) {
      CLog.L.log(CLog.LL_INF, "New PDF to be rendered: number of bytes: " + m_pdf.length);
    }
    m_changePdf = true;
  }

  public String getPdf() {
    // The PDF bytes are never returned; the getter always answers an empty string.
    return "";
  }

  public void setTriggerprint(String value) {
    m_triggerprint = value;
    m_changeTriggerprint = true;
  }

  public String getTriggerprint() {
    return m_triggerprint;
  }

  public void setWithprintdialog(String value) {
    m_withprintdialog = ValueManager.decodeBoolean(value, true);
  }

  public String getWithprintdialog() {
    return "" + m_withprintdialog;
  }

  public void setClientprintername(String value) {
    m_clientprintername = value;
  }

  public String getClientprintername() {
    return m_clientprintername;
  }

  public void setClientprintertrayname(String value) {
    m_clientprintertrayname = value;
  }

  public String getClientprintertrayname() {
    return m_clientprintertrayname;
  }

  public void setNumberofcopies(String value) {
    m_numberofcopies = ValueManager.decodeInt(value, 1);
  }

  public String getNumberofcopies() {
    return "" + m_numberofcopies;
  }

  public void setWithserverprintnotification(String value) {
    m_withserverprintnotification = ValueManager.decodeBoolean(value, false);
  }

  public String getWithserverprintnotification() {
    return "" + m_withserverprintnotification;
  }

  public void setFilename(String value) {
    m_filename = value;
    m_changeFilename = true;
  }

  public String getFilename() {
    return m_filename;
  }

  public void setAbortonwrongprintername(String value) {
    m_abortonwrongprintername = ValueManager.decodeBoolean(value, false);
  }

  public String getAbortonwrongprintername() {
    return "" + m_abortonwrongprintername;
  }

  @Override
  public void createComponent() {
    // create the PDF viewer
    m_pdfViewer = new CC_PdfViewer(getPage());
  }

  @Override
  public void destroyElement() {
    super.destroyElement();
    m_pdfViewer = null;
  }

  @Override
  public CC_Control getComponent() {
    return m_pdfViewer;
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();

    if (m_changeTriggerrenderpdf) {
      m_changeTriggerrenderpdf = false;
      // A null trigger value loads nothing. Loading happens before the m_changePdf check below, so
      // the freshly read bytes reach the viewer in the same pass.
      if (m_triggerrenderpdf != null) {
        loadPdf();
        m_changePdf = true;
      }
    }

    if (m_changePdf) {
      m_changePdf = false;
      m_pdfViewer.loadPdf(m_pdf);
    }

    if (m_changeTriggerprint) {
      m_changeTriggerprint = false;
      // Printing needs some PDF to have been set or loaded; while m_pdf is still its initial null,
      // nothing is printed.
      if (m_triggerprint != null && m_pdf != null) {
        // print process
        Runnable printRunner = new Runnable() {
          public void run() {
            printExecuteInPrintThread();
          }
        };

        // Printing runs off the calling thread, and its result comes back through processCallBack.
        new Thread(printRunner).start();
      }
    }

    if (m_changeBigicons) {
      m_changeBigicons = false;
      if (m_bigicons)
        m_pdfViewer.switchToBigIcons();
      else
        m_pdfViewer.switchToSmallIcons();
    }
    
    if (m_changeDefaultzoomlevel) {
      m_changeDefaultzoomlevel = false;
      if ("width".equals(m_defaultzoomlevel))
        m_pdfViewer.setDefaultZoomLevel(CC_ZoomContent.ZoomLevel.WIDTH);
      else if ("height".equals(m_defaultzoomlevel))
        m_pdfViewer.setDefaultZoomLevel(CC_ZoomContent.ZoomLevel.HEIGHT);
      else 
        m_pdfViewer.setDefaultZoomLevel(CC_ZoomContent.ZoomLevel.FILL);
    }
    
    // apply button enablement
    m_pdfViewer.setIconsEnabled(getEnabledBoolean());
  }

  public void notifyServer(String result, String detail) {
    // Null arguments become empty strings, so the encoded method always carries two parameters.
    if (result == null)
      result = "";
    if (detail == null)
      detail = "";
    String method = ValueManager.encodeMethod("pdfprinternotification", new String[] {
      result,
      detail
    });
    getPage().callServerWhenPossible(this, "" + getId() + ".action", method, null);
  }

  /**
   * executing the print - that way it can run in an own thread
   */
  private void printExecuteInPrintThread() {
    // The image scale comes from the "pdfprintimagescale" style value and falls back to 7.0 when
    // that value is missing or unparseable.
    String scaleStr = CCStyleExtensionManager.getInstance(getPage()).getStyleValue("pdfprintimagescale", null);
    float scale = ValueManager.decodeFloat(scaleStr, 7.0f);
    Window w = getPage().getOwningFrame();

    ImagePrinter.ICallBack printCallBack = new ImagePrinter.ICallBack() {
      @Override
      public void callBack(ImagePrinter.PrintResult printResult) {
        processCallBack(printResult);
      }
    };

    m_pdfViewer.print(m_clientprintername, m_clientprintertrayname, m_numberofcopies, m_withprintdialog, m_abortonwrongprintername, m_paperwidth, m_paperheight, m_papermargin, scale, w, printCallBack);

  }

  public void processCallBack(final ImagePrinter.PrintResult printResult) {
    // Without server notification the print result is dropped. The server call is posted through
    // CCFxUtil.invokeLater instead of being made on the print thread.
    if (m_withserverprintnotification) {
      CLog.L.log(CLog.LL_INF, "Sending print notification to server: " + printResult);
      CCFxUtil.invokeLater(new Runnable() {
        @Override
        public void run() {
          notifyServer(printResult.getResult().toString(), printResult.getDetail());
        }
      });
    }
  }

  private void loadPdf() {
    try {
      CLog.L.log(CLog.LL_INF, "Loading pdf via URL " + m_pdfurl);
      // The request carries the page's session ids, so the URL is read within the current session.
      DataTransfer dt = new DataTransfer(null, getPage().getJSessionId(), getPage().getCcSessionCheckId());
      String url = getPage().convertWebappReferenceToURL(m_pdfurl);
      CLog.L.log(CLog.LL_INF, "Full URL is " + url);
      dt.readBytesFromURL(url);
      // readBytesFromURL reports errors through getDataTransferException rather than throwing;
      // rethrowing sends them to the catch, which logs them and leaves an empty array.
      if (dt.getDataTransferException() != null) {
        throw dt.getDataTransferException();
      }
      m_pdf = dt.getResponseBytes();
    } catch (Throwable t) {
      CLog.L.log(CLog.LL_INF, "Error occurred when loading url", t);
      m_pdf = new byte [0];
    }

  }

}
