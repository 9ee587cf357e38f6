/*
 * Shows a PDF held in memory one page at a time as a zoomable image, with a footer of navigation
 * buttons, a page combo box and two zoom buttons. loadPdf opens the bytes with a PdfDecoderFX,
 * fills the combo box with one entry per page and calls showCurrentPage. showCurrentPage renders
 * m_currentPage at scale 2 and sets which buttons are enabled by comparing that page with
 * m_currentPageCount. Each navigation listener only changes m_currentPage and then calls
 * showCurrentPage, so that field and the decoder are the state they share. print uses the same
 * decoder to render each page at a scale the caller gives, writes the pages as PNG files under the
 * local directory and passes them to an ImagePrinter, checking a cancel flag set from an info
 * dialog before each page.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.print.ImagePrinter;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.IImageLoader;
import org.jpedal.PdfDecoderFX;

/**
 * Two flex-table rows: "pdf" holds the zoomer, "footer" holds the controls in the order they are
 * added.
 */
public class CC_PdfViewer extends CC_FlexTable
{
    CC_Button m_btnPrevious;
    CC_Button m_btnNext;
    CC_Button m_btnFirst;
    CC_Button m_btnLast;

    CC_ComboBox m_cbPage;

    CC_Button m_btnFit;
    CC_Button m_btnFitWidth;

    /**
     * Wraps m_image, so zoom changes act on the rendered page image and not on the decoder.
     */
    CC_ZoomContent<CC_Image> m_zoomer;
    CC_Image m_image;

    /**
     * Stays null until loadPdf gets non-empty bytes, and is set back to null when it gets empty or
     * null bytes.
     */
    PdfDecoderFX m_pdfDecoder;
    /**
     * 1-based page number in the decoder's numbering, or 0 when no document is loaded.
     */
    int m_currentPage;
    /**
     * Page count from the decoder, which sets the last page and the number of combo box entries.
     */
    int m_currentPageCount;
    boolean m_iconsEnabled = true;

    /**
     * Builds the whole control right away, so every field is ready once the constructor returns.
     */
    public CC_PdfViewer(IImageLoader imageLoader) {
        super(imageLoader);
        init();
    }

    private void init() {

        setRowdistance(2);

        // Rows are created in display order, so the page area sits above the footer.
        CC_FlexTableRow pdfRow = createRow("pdf");
        m_image = new CC_Image(getImageLoader());
        // Keeps the page's aspect ratio when the zoomer resizes the image.
        m_image.setKeepRatio(true);
        m_zoomer = new CC_ZoomContent<>(getImageLoader(), m_image);
        m_zoomer.setZoomingEnabled(true);
        m_zoomer.setPreferredSizeWidth(-100);
        m_zoomer.setPreferredSizeHeight(-100);
        pdfRow.addCCControl(m_zoomer);

        CC_FlexTableRow footerRow = createRow("footer");

        // The footer is filled left to right as controls are added: spacer, first, spacer,
        // previous, spacer, page combo box, spacer, next, spacer, last, two spacers, fit, spacer,
        // fit width, spacer.
        CC_Pane leftSpacer = new CC_Pane(getImageLoader());
        leftSpacer.setPreferredSizeWidth(-50);
        footerRow.addCCControl(leftSpacer);

        m_btnFirst = new CC_Button(getImageLoader());
        m_btnFirst.setContentAreaFilled(false);
        m_btnFirst.setTooltip(ClientLiterals.getLit("pdf_first"));
        CCImageViewWrapper iconFirst = new CCImageViewWrapper();
        iconFirst.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_rewind.png", true));
        m_btnFirst.setGraphic(iconFirst);

        footerRow.addCCControl(m_btnFirst);

        CC_Pane spacerAfterFirst = new CC_Pane(getImageLoader());
        spacerAfterFirst.setPreferredSizeWidth(5);
        footerRow.addCCControl(spacerAfterFirst);

        m_btnPrevious = new CC_Button(getImageLoader());
        m_btnPrevious.setContentAreaFilled(false);
        m_btnPrevious.setTooltip(ClientLiterals.getLit("pdf_previous"));
        CCImageViewWrapper iconPrevious = new CCImageViewWrapper();
        iconPrevious.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_playbackwards.png", true));
        m_btnPrevious.setGraphic(iconPrevious);

        footerRow.addCCControl(m_btnPrevious);

        CC_Pane spacerAfterPrevious = new CC_Pane(getImageLoader());
        spacerAfterPrevious.setPreferredSizeWidth(5);
        footerRow.addCCControl(spacerAfterPrevious);

        m_cbPage = new CC_ComboBox(getImageLoader());
        footerRow.addCCControl(m_cbPage);
        m_cbPage.applyStyleSequence("cc_combobox");
        m_cbPage.setPreferredSizeWidth(60);
        // The list is fixed: entries come only from loadPdf, one per page.
        m_cbPage.setEditable(false);
        m_cbPage.setListener(new CC_ComboBox.IListener() {
            @Override
            public void reactOnValueUnchanged() {
            }

            @Override
            public void reactOnValueChanging() {
            }

            // Each entry id is the 1-based page number as text, as set in loadPdf, so decoding it
            // gives the page to show. Text that cannot be decoded falls back to 0, and
            // showCurrentPage then disables first and previous.
            @Override
            public void reactOnValueChanged() {
                String id = m_cbPage.getSelectionAsString();
                int page = ValueManager.decodeInt(id, 0);
                m_currentPage = page;
                showCurrentPage();
            }
        });

        CC_Pane spacerAfterPage = new CC_Pane(getImageLoader());
        spacerAfterPage.setPreferredSizeWidth(5);
        footerRow.addCCControl(spacerAfterPage);

        m_btnNext = new CC_Button(getImageLoader());
        m_btnNext.setContentAreaFilled(false);
        m_btnNext.setTooltip(ClientLiterals.getLit("pdf_next"));
        CCImageViewWrapper iconNext = new CCImageViewWrapper();
        iconNext.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_play.png", true));
        m_btnNext.setGraphic(iconNext);

        footerRow.addCCControl(m_btnNext);

        CC_Pane spacerAfterNext = new CC_Pane(getImageLoader());
        spacerAfterNext.setPreferredSizeWidth(10);
        footerRow.addCCControl(spacerAfterNext);

        m_btnLast = new CC_Button(getImageLoader());
        m_btnLast.setContentAreaFilled(false);
        m_btnLast.setTooltip(ClientLiterals.getLit("pdf_last"));
        CCImageViewWrapper iconLast = new CCImageViewWrapper();
        iconLast.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_fastforward.png", true));
        m_btnLast.setGraphic(iconLast);

        footerRow.addCCControl(m_btnLast);

        CC_Pane spacerAfterLast = new CC_Pane(getImageLoader());
        spacerAfterLast.setPreferredSizeWidth(10);
        footerRow.addCCControl(spacerAfterLast);

        CC_Pane spacerBeforeFit = new CC_Pane(getImageLoader());
        spacerBeforeFit.setPreferredSizeWidth(-50);
        footerRow.addCCControl(spacerBeforeFit);

        m_btnFit = new CC_Button(getImageLoader());
        m_btnFit.setContentAreaFilled(false);
        m_btnFit.setTooltip(ClientLiterals.getLit("pdf_full"));
        CCImageViewWrapper iconFit = new CCImageViewWrapper();
        iconFit.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_out.png", true));
        m_btnFit.setGraphic(iconFit);

        footerRow.addCCControl(m_btnFit);

        CC_Pane spacerAfterFit = new CC_Pane(getImageLoader());
        spacerAfterFit.setPreferredSizeWidth(10);
        footerRow.addCCControl(spacerAfterFit);

        m_btnFitWidth = new CC_Button(getImageLoader());
        m_btnFitWidth.setContentAreaFilled(false);
        m_btnFitWidth.setTooltip(ClientLiterals.getLit("pdf_fullwidth"));
        CCImageViewWrapper iconFitWidth = new CCImageViewWrapper();
        iconFitWidth.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_outwidth.png", true));
        m_btnFitWidth.setGraphic(iconFitWidth);

        footerRow.addCCControl(m_btnFitWidth);

        CC_Pane spacerAfterFitWidth = new CC_Pane(getImageLoader());
        spacerAfterFitWidth.setPreferredSizeWidth(10);
        footerRow.addCCControl(spacerAfterFitWidth);

        m_btnFirst.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // Pages are 1-based, so the first page is 1 and not 0.
                m_currentPage = 1;
                showCurrentPage();
            }

        });

        m_btnLast.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // The last page number equals the page count because numbering starts at 1.
                m_currentPage = m_currentPageCount;
                showCurrentPage();
            }

        });

        m_btnPrevious.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // There is no bound check here. The range holds because showCurrentPage disables
                // this button whenever m_currentPage is 1 or less.
                m_currentPage--;
                showCurrentPage();
            }

        });

        m_btnNext.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // Bounded the same way: showCurrentPage disables next once m_currentPage reaches
                // m_currentPageCount.
                m_currentPage++;
                showCurrentPage();
            }

        });

        m_btnFit.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // Sets the zoomer's default level and then lays it out again so the page is shown
                // at that level at once.
                m_zoomer.setDefaultZoomLevel(CC_ZoomContent.ZoomLevel.FILL);
                m_zoomer.relayoutCCChildren();
            }

        });

        m_btnFitWidth.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event event) {
                // Same as the fit button, but uses the WIDTH level.
                m_zoomer.setDefaultZoomLevel(CC_ZoomContent.ZoomLevel.WIDTH);
                m_zoomer.relayoutCCChildren();
            }

        });

    }

    /**
     * Passes the level straight to the zoomer.
     */
    public void setDefaultZoomLevel(CC_ZoomContent.ZoomLevel defaultZoomLevel) {
        m_zoomer.setDefaultZoomLevel(defaultZoomLevel);
    }

    /**
     * Only stores the flag; it returns early when the value is the same, and no button is changed
     * here.
     */
    public void setIconsEnabled(boolean value) {
        if (m_iconsEnabled == value) {
            return;
        }
        m_iconsEnabled = value;
        return;
    }

    /**
     * Loads the same icon resources that init uses, with a new wrapper for each button.
     */
    public void switchToSmallIcons() {
        CCImageViewWrapper iv;
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_playbackwards.png", true));
        m_btnPrevious.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_play.png", true));
        m_btnNext.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_rewind.png", true));
        m_btnFirst.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_fastforward.png", true));
        m_btnLast.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_out.png", true));
        m_btnFit.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_outwidth.png", true));
        m_btnFitWidth.setGraphic(iv);

    }

    /**
     * Same buttons as switchToSmallIcons, but loads the "_big" variant of each icon.
     */
    public void switchToBigIcons() {
        CCImageViewWrapper iv;
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_playbackwards_big.png", true));
        m_btnPrevious.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_play_big.png", true));
        m_btnNext.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_rewind_big.png", true));
        m_btnFirst.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_fastforward_big.png", true));
        m_btnLast.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_out_big.png", true));
        m_btnFit.setGraphic(iv);
        iv = new CCImageViewWrapper();
        iv.setImage(new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/zoom_outwidth_big.png", true));
        m_btnFitWidth.setGraphic(iv);

    }

    public void loadPdf(byte[] pdf) {
        try {
            // Clearing first means entries from an earlier document never remain, on the empty
            // path as well as on the failure path.
            m_cbPage.clearAllItems();
            // With no bytes the viewer is reset: image, decoder and page fields are cleared and
            // all four navigation buttons are disabled. showCurrentPage is not called, and the
            // combo box keeps its enabled state.
            if (pdf == null || pdf.length == 0) {
                m_image.setImage(null);
                m_pdfDecoder = null;
                m_currentPage = 0;
                m_currentPageCount = 0;
                m_btnPrevious.setDisable(true);
                m_btnFirst.setDisable(true);
                m_btnNext.setDisable(true);
                m_btnLast.setDisable(true);
                return;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(pdf);
            m_pdfDecoder = new PdfDecoderFX();
            m_pdfDecoder.openPdfFileFromInputStream(bis, true);

            // Always starts at page 1 of a new document.
            m_currentPage = 1;
            m_currentPageCount = m_pdfDecoder.getPageCount();
            // For a 3-page document this adds ids "1", "2", "3" with labels "1 / 3", "2 / 3", "3 /
            // 3".
            for (int i = 0; i < m_currentPageCount; i++) {
                CC_ComboBox.ComboBoxValue item = new CC_ComboBox.ComboBoxValue(i + 1 + "", (i + 1) + " / " + m_currentPageCount, null, null);
                m_cbPage.addItem(item);
            }
            // Choosing a page only makes sense with more than one page, so the combo box is
            // enabled only for two pages or more.
            if (m_currentPageCount > 1) {
                m_cbPage.setCCEnabled(true);
            } else {
                m_cbPage.setCCEnabled(false);
            }
            // load the image
            showCurrentPage();
        } catch (Throwable t) {
            // Any failure, including errors that are not Exceptions, is logged at info level and
            // leaves an empty, disabled combo box. Fields already set before the failure, such as
            // the new decoder, keep their values.
            CLog.L.log(CLog.LL_INF, "Problem when loading pdf", t);
            m_cbPage.clearAllItems();
            m_cbPage.setCCEnabled(false);
        }
    }

    /**
     * Set by the info dialog's cancel listener and read in print before each page and once after
     * the loop. It is reset at the start of each print.
     */
    boolean m_printCancelled = false;

    /**
     * Renders every page of the loaded document at scale, queues the results on a new ImagePrinter
     * set up with the given printer options, and reports the outcome through callBack. On cancel
     * it reports CANCELLED itself and does not print.
     */
    public void print(String clientprintername, String clientprintertrayname, int numberofcopies, boolean withPrintDialog, boolean abortOnWrongPrinterName, double paperWidth, double paperHeight, double paperMargin, float scale, Window w, ImagePrinter.ICallBack callBack) {

        m_printCancelled = false;

        CLog.L.log(CLog.LL_INF, "printing started, creating ImagePrinter instance");

        ImagePrinter printer = new ImagePrinter(paperWidth, paperHeight, paperMargin, this);

        printer.setPrinterName(clientprintername);
        printer.setPrinterTrayName(clientprintertrayname);
        printer.setNumberOfCopies(numberofcopies);
        printer.setWithUserDialog(withPrintDialog);
        printer.setAbortOnWrongPrinterName(abortOnWrongPrinterName);
        // Each run gets its own base name from the local directory, the current time in
        // milliseconds and a random number from 0 to 99999. Page index 2 then becomes that base
        // plus "_2.png".
        String fileNameBase = LocalClientConfiguration.getLocalDirectory() + "/pdfprint/" + System.currentTimeMillis() + "_" + new Random().nextInt(100000);

        List<String> fileNamesToBeRemoved = new ArrayList<String>();

        // The dialog is opened before rendering starts so the user can cancel between pages.
        CC_InfoDialog.show(this, w, ClientLiterals.getLit("print_started"), getImageLoader(), null, new CC_InfoDialog.IListener() {
            @Override
            public void reactOnCancel() {
                m_printCancelled = true;
            }
        });

        CLog.L.log(CLog.LL_INF, "processing pages");

        // i is 0-based. The decoder gets i + 1, the dialog message shows i + 1, and the log and
        // file names use i.
        for (int i = 0; i < m_currentPageCount; i++) {

            CLog.L.log(CLog.LL_INF, "processing page " + i);

            // Checked before each page, so a cancel made while a page renders takes effect before
            // the next one.
            if (m_printCancelled) {
                CLog.L.log(CLog.LL_INF, "processing cancelled");
                CC_InfoDialog.close(this);
                callBack.callBack(new ImagePrinter.PrintResult(ImagePrinter.RESULTCODE.CANCELLED, null));
                return;
            }

            // "$1$" in the literal is replaced with the 1-based page number.
            CC_InfoDialog.appendMessage(this, ClientLiterals.getLit("print_processingpage").replace("$1$", (i + 1) + ""));

            // A null result means rendering failed and was logged. That page is left out of the
            // print without further notice.
            BufferedImage image = getPageAsSwingImage(m_pdfDecoder, i + 1, scale);
            if (image != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", baos);
                    byte[] imageBytes = baos.toByteArray();
                    String fileName = fileNameBase + "_" + i + ".png";
                    // Creates the pdfprint directory if needed before the first file is written
                    // there.
                    FileManager.ensureDirectoryForFileExists(fileName);
                    FileManager.writeFile(fileName, imageBytes, true);
                    // On success the printer gets the file path, and the path is also recorded in
                    // fileNamesToBeRemoved.
                    printer.addImageFileName(fileName);
                    fileNamesToBeRemoved.add(fileName);
                    CLog.L.log(CLog.LL_INF, "Added image for printing: " + fileName);
                } catch (Throwable t) {
                    // If encoding or writing the PNG fails, the in-memory image is queued instead,
                    // so the page is still printed.
                    CLog.L.log(CLog.LL_WAR, "Conversion of image in file failed - adding buffered image into printing", t);
                    printer.addImage(image);
                }
            }
        }

        CC_InfoDialog.appendMessage(this, ClientLiterals.getLit("print_callingprinter"));

        // A last check catches a cancel made during the final page, before anything is sent to the
        // printer.
        if (m_printCancelled) {
            CLog.L.log(CLog.LL_INF, "processing cancelled");
            CC_InfoDialog.close(this);
            callBack.callBack(new ImagePrinter.PrintResult(ImagePrinter.RESULTCODE.CANCELLED, null));
            return;
        }

        // Past this point cancelling is turned off in the dialog, since the pages are handed to
        // the printer next.
        CC_InfoDialog.setCancelEnabled(this, false);

        CLog.L.log(CLog.LL_INF, "now passing images to actual printing");
        printImages(printer, callBack, w);

    }

    /**
     * Delegates to the printer's printImages, which reports its result through callBack.
     */
    private void printImages(ImagePrinter printer, ImagePrinter.ICallBack callBack, Window w) {
        CLog.L.log(CLog.LL_INF, "using AWT-based printing");
        printer.printImages(callBack);
    }

    /**
     * Renders the page, resets the zoom, selects the matching combo box entry and sets the
     * buttons. With 3 pages, page 1 disables first and previous and enables next and last; page 3
     * does the reverse; a 1-page document disables all four.
     */
    private void showCurrentPage() {
        Image image = getPageAsImage(m_pdfDecoder, m_currentPage);
        m_image.setImage(image);
        // Resets the zoom so a new page does not keep the zoom of the page shown before it.
        m_zoomer.resetCurrentZoom();
        m_cbPage.setSelectionAsString(m_currentPage + "");
        if (m_currentPage <= 1) {
            m_btnPrevious.setDisable(true);
            m_btnFirst.setDisable(true);
        } else {
            m_btnPrevious.setDisable(false);
            m_btnFirst.setDisable(false);
        }
        if (m_currentPage >= m_currentPageCount) {
            m_btnNext.setDisable(true);
            m_btnLast.setDisable(true);
        } else {
            m_btnNext.setDisable(false);
            m_btnLast.setDisable(false);
        }
    }

    /**
     * The screen always uses a fixed scale of 2; print passes its own scale to getPageAsSwingImage
     * instead.
     */
    private static Image getPageAsImage(PdfDecoderFX pdf, int page) {
        try {
            float scale = 2;

            BufferedImage img = getPageAsSwingImage(pdf, page, scale);

            return SwingFXUtils.toFXImage(img, null);
        } catch (Exception e) {
            // A failure is logged as an error and gives null, which clears the shown image.
            CLog.L.log(CLog.LL_ERR, "Problem when creating image", e);
        }
        return null;
    }

    /**
     * Page parameters must be set before the page is fetched, because the decoder renders with the
     * scale and page set last. Any Exception is logged at info level and gives null.
     */
    private static BufferedImage getPageAsSwingImage(PdfDecoderFX pdf, int page, float scale) {
        try {
            pdf.setPageParameters(scale, page);
            return pdf.getPageAsImage(page);
        } catch (Exception e) {
            CLog.L.log(CLog.LL_INF, "Problem when loading pdf page as image", e);
        }
        return null;
    }

    /**
     * Adds nothing to the superclass layout.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);

    }

}
