/*
 * Prints a list of images, each given as an AWT image or as a file name, with one page per list
 * entry, using either AWT printing or JavaFX printing, and reports the outcome through an
 * ICallBack. The caller fills the list and sets printer name, tray, copies and dialog flags, then
 * calls printImages or printImagesFX. On the AWT path, ImagePageable builds one page format from
 * the constructor's paper size, and the job creates an ImagePrintable for each page, which loads
 * its image by page index through readImage. On the JavaFX path, pages are sent from a background
 * thread via printImagesFXExecute and printPageFX. Both paths end in finishPrinting, which closes
 * the info dialog and calls the callback.
 */
package org.daltenia.client.print;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_InfoDialog;

/**
 * Helper class for printing images, either to a local client printer (found by
 * name) or via printer selection dialog.
 */
public class ImagePrinter implements ICCConstants {

    /**
     * Call back interface be executed when printing has finished
     */
    public static interface ICallBack {
        /**
         * Receives the PrintResult built by finishPrinting; on the JavaFX path this can run on the
         * background printing thread.
         */
        void callBack(PrintResult result);
    }

    /**
     * Print result code
     */
    public static enum RESULTCODE {
        /**
         * CANCELLED is reported when the user closes the print dialog without printing; ERROR
         * covers any exception thrown while preparing or printing.
         */
        OK, CANCELLED, ERROR
    };

    /**
     * Print result (OK, Cancelled, Error)
     */
    public static class PrintResult {
        /**
         * Set by finishPrinting from the outcome of the print call.
         */
        RESULTCODE i_result;
        /**
         * Null for OK and CANCELLED; for ERROR it holds the stack trace text of the exception.
         */
        String i_detail;

        public PrintResult(RESULTCODE _result, String _detail) {
            i_result = _result;
            i_detail = _detail;
        }

        public RESULTCODE getResult() {
            return i_result;
        }

        public String getDetail() {
            return i_detail;
        }

        /**
         * Yields text such as "CANCELLED//null" when there is no detail.
         */
        public String toString() {
            return i_result + "//" + i_detail;
        }
    }

    public static void main(String[] args) {

    }

    /**
     * implementation of a printable
     */
    public class ImagePrintable implements Printable {

        /**
         * pageCount is the zero-based page index, so it selects the matching entry of m_images;
         * the page count of ImagePageable keeps it within the list, which is why PAGE_EXISTS is
         * returned unconditionally.
         */
        public int print(Graphics g, PageFormat pageFormat, int pageCount) throws PrinterException {

            try {
                // Only the imageable origin and width are used; the image is fitted to the width
                // and its height follows from its aspect ratio.
                double x = pageFormat.getImageableX();
                double y = pageFormat.getImageableY();
                double width = pageFormat.getImageableWidth();
                pageFormat.getImageableHeight();

                pageFormat.getOrientation();

                int pWidth = 0;
                int pHeight = 0;

                Image image = readImage(pageCount);
                // One point is added to the truncated width. For example, an imageable width of
                // 451.3 gives pWidth 452.
                pWidth = (int) width + 1;
                // Integer arithmetic keeps the aspect ratio: an image of 1000 x 1414 with pWidth
                // 452 gives 452 * 1414 / 1000 = 639128 / 1000 = 639.
                pHeight = pWidth * image.getHeight(null) / image.getWidth(null);
                g.drawImage(image, (int) x, (int) y, pWidth, pHeight, null);

                return Printable.PAGE_EXISTS;
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem during printing", t);
                // Any failure, including a file that could not be read, is passed on as a
                // PrinterException, so the job fails instead of ending at this page.
                PrinterException pe = new PrinterException("Problem during printing: " + t);
                pe.initCause(t);
                throw pe;
            }
        }
    }

    /**
     * Implementation of pageable (= document as a whole that is to be printed)
     */
    public class ImagePageable implements Pageable {

        private PageFormat i_pageFormat;

        /**
         * The paper values are multiplied by 72 because java.awt.print.Paper measures in 1/72
         * inch, so they are treated as inches; a width of 8 with margin 0.5 gives an imageable
         * width of (8 - 0.5 - 0.5) * 72 = 504 points. The same margin is used on all four sides.
         */
        public ImagePageable() {
            java.awt.print.Paper paper = new java.awt.print.Paper();
            paper.setSize(m_paperWidth * 72, m_paperHeight * 72);
            double leftMargin = m_paperMargin;
            double rightMargin = m_paperMargin;
            double topMargin = m_paperMargin;
            double bottomMargin = m_paperMargin;
            paper.setImageableArea(leftMargin * 72, topMargin * 72, (m_paperWidth - leftMargin - rightMargin) * 72,
                    (m_paperHeight - topMargin - bottomMargin) * 72);

            i_pageFormat = new PageFormat();
            i_pageFormat.setPaper(paper);

            // With an empty list the orientation stays at the PageFormat default. An image wider
            // than tall gives landscape, and a square one gives portrait. The single format then
            // applies to every page.
            if (m_images.size() > 0) {
                // determine orientation from the first image
                Image image = readImage(0);
                if (image.getWidth(null) > image.getHeight(null))
                    i_pageFormat.setOrientation(PageFormat.LANDSCAPE);
                else
                    i_pageFormat.setOrientation(PageFormat.PORTRAIT);
            }
        }

        /**
         * Each list entry becomes exactly one page.
         */
        public int getNumberOfPages() {
            return m_images.size();
        }

        public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
            return i_pageFormat;
        }

        /**
         * A fresh printable per page is enough, because the page index given to print selects the
         * image.
         */
        public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
            return new ImagePrintable();
        }
    }

    // working variables
    List<Object> m_images = new ArrayList<Object>();
    String m_printerName = null;
    /**
     * Compared with the string form of the Media values of the chosen print service; only the AWT
     * path uses it.
     */
    String m_printerTrayName = null;
    int m_numberOfCopies = 1;
    boolean m_withUserDialog = true;
    /**
     * Only takes effect when m_withUserDialog is false and the named printer is not found.
     */
    boolean m_abortOnWrongPrinterName = false;
    double m_paperWidth = PAPERWIDTH_DEFAULT; // default A4
    double m_paperHeight = PAPERHEIGHT_DEFAULT; // default A4
    double m_paperMargin = PAPER_PRINTMARGIN_DEFAULT;
    /**
     * Passed on to CC_InfoDialog for progress messages and closing; the JavaFX path also uses the
     * window of that dialog as the owner of its print dialog.
     */
    Object m_infoDialogReference = null; // can be null
    /**
     * Created anew by each printImages call.
     */
    PrinterJob m_printerJob;
    /**
     * Created by printImagesFX and read afterwards by the background thread that prints the pages.
     */
    javafx.print.PrinterJob m_printerJobFX;

    /**
     * constructor
     */
    public ImagePrinter(double paperWidth, double paperHeight, double paperMargin,
            Object infoDialogReference) {
        // Only the AWT path uses these paper values; the JavaFX path always uses A4 portrait with
        // the printer's minimum margins.
        m_paperWidth = paperWidth;
        m_paperHeight = paperHeight;
        m_paperMargin = paperMargin;

        m_infoDialogReference = infoDialogReference;
    }

    /**
     * add image to printer image list
     */
    public void addImage(Image image) {
        m_images.add(image);
    }

    /**
     * add image file name to printer image list
     */
    public void addImageFileName(String fileName) {
        m_images.add(fileName);
    }

    /**
     * printer name (to be provided before calling "printImages")
     * <ul>
     * <li>If printer name is provided and being found on client side, it is used
     * as print service
     * <li>If printer name is provided and NOT being found on client side then the
     * printer selection dialog is opened, unless "withUserDialog == false" and
     * "abortOnWrongPrinterName", in which case an error exit is executed
     * </ul>
     */
    public String getPrinterName() {
        return m_printerName;
    }

    /**
     * set printer name
     */
    public void setPrinterName(String value) {
        m_printerName = value;
    }

    /**
     * tray name
     */
    public String getPrinterTrayName() {
        return m_printerTrayName;
    }

    /**
     * set tray name
     * 
     * @param value
     */
    public void setPrinterTrayName(String value) {
        m_printerTrayName = value;
    }

    /**
     * with user dialog - defaults to true (always allow user to override printer
     * name)
     */
    public boolean getWithUserDialog() {
        return m_withUserDialog;
    }

    public void setWithUserDialog(boolean value) {
        m_withUserDialog = value;
    }

    /**
     * number of copies to be printed
     * 
     */
    public int getNumberOfCopies() {
        return m_numberOfCopies;
    }

    public void setNumberOfCopies(int value) {
        m_numberOfCopies = value;
    }

    /**
     * if printer name is provided and NOT being found on client side AND
     * "withUserDialog == false" then this flag determines if an error is thrown or
     * the printer selection dialog is opened - default is "no abort"
     * 
     * @return
     */
    public boolean getAbortOnWrongPrinterName() {
        return m_abortOnWrongPrinterName;
    }

    public void setAbortOnWrongPrinterName(boolean value) {
        m_abortOnWrongPrinterName = value;
    }

    /**
     * printing images
     */
    public void printImages(ICallBack callBack) {
        try {
            CLog.L.log(CLog.LL_INF, "Creating printer job");

            // Everything inside this try, including the Error thrown for an unknown printer, ends
            // in finishPrinting with ERROR.
            m_printerJob = PrinterJob.getPrinterJob();
            m_printerJob.setJobName("CaptainCasa PDF/Image Printing");

            PrintService ps = null;
            // Without a name the job keeps the service chosen by PrinterJob.getPrinterJob, unless
            // the dialog is shown.
            if (m_printerName != null) {
                ps = lookupPrinter(m_printerName);
                if (ps != null) {
                    CLog.L.log(CLog.LL_INF, "Found client printer: " + m_printerName);
                    m_printerJob.setPrintService(ps);
                } else if (m_withUserDialog == false && m_abortOnWrongPrinterName) {
                    CLog.L.log(CLog.LL_ERR, "Error when printing to " + m_printerName + ": the printer does not exist");
                    // Caught by the outer catch, so the caller gets an ERROR result instead of an
                    // exception.
                    throw new Error("The printer " + m_printerName + "does not exist on client side.");
                }
            }

            // The pageable is built here, so its orientation is read from the first image before
            // any dialog is shown; an exception while reading it also ends with ERROR.
            m_printerJob.setCopies(m_numberOfCopies);
            ImagePageable imagePageable = new ImagePageable();
            m_printerJob.setPageable(imagePageable);

            boolean result = true;

            // The dialog opens when requested, and also when a name was given but not found and
            // the abort case above did not apply, so the user can pick a printer.
            if (m_withUserDialog || (m_printerName != null && ps == null)) {
                CLog.L.log(CLog.LL_INF, "Opening print dialog...");
                result = m_printerJob.printDialog();
                CLog.L.log(CLog.LL_INF, "Opening print dialog - dialog result: " + result);
            }

            if (result) {

                // The tray is looked up on the service in effect after the dialog, so a printer
                // chosen in the dialog is respected; if the tray is not found or the lookup fails,
                // printing goes on without a tray attribute.
                PrintRequestAttributeSet pras = null;
                if (m_printerTrayName != null) {
                    try {
                        Attribute trayAttribute = findTrayAttribute(m_printerJob.getPrintService(), m_printerTrayName);
                        if (trayAttribute != null) {
                            pras = new HashPrintRequestAttributeSet();
                            pras.add(trayAttribute);
                        }
                    } catch (Throwable t) {
                        CLog.L.log(CLog.LL_ERR, "Problem during printer tray assignment", t);
                    }
                }

                CLog.L.log(CLog.LL_INF, "Actually printing printer job");
                if (pras != null) {
                    m_printerJob.print(pras);
                } else {
                    m_printerJob.print();
                }
                // OK means the job was handed over by print() without an exception.
                finishPrinting(callBack, RESULTCODE.OK, null);

            } else {
                finishPrinting(callBack, RESULTCODE.CANCELLED, null);
            }
        } catch (Throwable t) {
            finishPrinting(callBack, RESULTCODE.ERROR, ValueManager.getStackstraceString(t));
        }
    }

    /**
     * printing images with JavaFX printing
     */
    public void printImagesFX(Window w, ICallBack callBack) {
        try {

            // find printer
            Printer printer = null;
            // The default printer is always used here; m_printerName, m_printerTrayName and the
            // paper fields play no part on this path.
            printer = Printer.getDefaultPrinter();
            PageLayout pageLayout = printer.createPageLayout(Paper.A4,
                    PageOrientation.PORTRAIT,
                    Printer.MarginType.HARDWARE_MINIMUM);

            CLog.L.log(CLog.LL_INF, "Print layout width: " + pageLayout.getPrintableWidth());
            CLog.L.log(CLog.LL_INF, "Print layout width: " + pageLayout.getPrintableHeight());

            // The layout above is created from the default printer and passed on unchanged to
            // every page, even if another printer is chosen in the dialog.
            m_printerJobFX = javafx.print.PrinterJob.createPrinterJob();
            if (printer != null)
                m_printerJobFX.setPrinter(printer);
            m_printerJobFX.getJobSettings().setCopies(m_numberOfCopies);

            boolean result = true;
            if (m_withUserDialog) {
                CLog.L.log(CLog.LL_INF, "Opening print dialog");
                CC_InfoDialog.appendMessage(m_infoDialogReference, ClientLiterals.getLit("print_printdialogisopened"));
                // Preselects all pages 1..n in the dialog; the user's choice is read back later by
                // isPageSelected.
                m_printerJobFX.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, m_images.size()) });
                // The dialog is owned by the window of the info dialog, not by the window passed
                // in.
                Window win = CC_InfoDialog.getInstanceForReference(m_infoDialogReference).getScene().getWindow();
                result = m_printerJobFX.showPrintDialog(win);
            } else {
                CC_InfoDialog.appendMessage(m_infoDialogReference,
                        ClientLiterals.getLit("print_printnodialogrequired"));
            }

            if (result) {
                // Printing runs on a new thread, so this method returns as soon as it has started;
                // the result then arrives later from that thread through finishPrinting.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        printImagesFXExecute(m_printerJobFX, pageLayout, callBack);
                    }
                };
                (new Thread(r)).start();
            } else {
                finishPrinting(callBack, RESULTCODE.CANCELLED, null);
            }
        } catch (Throwable t) {
            finishPrinting(callBack, RESULTCODE.ERROR, ValueManager.getStackstraceString(t));
        }
    }

    /**
     * print finished - close info dialog etc.
     */
    private void finishPrinting(ICallBack callBack, RESULTCODE resultCode, String text) {
        // Shared end point for all outcomes of both paths; callBack must not be null, since it is
        // called without a check.
        CLog.L.log(CLog.LL_INF, "Printing finished");
        CC_InfoDialog.appendMessage(m_infoDialogReference, ClientLiterals.getLit("print_finished"));
        Runnable r = new Runnable() {
            @Override
            public void run() {
                CC_InfoDialog.close(m_infoDialogReference);
            }
        };
        // Closing is scheduled one second later, so the "finished" message stays visible briefly
        // before the dialog goes away.
        ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis() + 1000));
        CLog.L.log(CLog.LL_INF, "Invoking call back");
        callBack.callBack(new PrintResult(resultCode, text));
    }

    /**
     * printing images with JavaFX printing
     */
    private void printImagesFXExecute(javafx.print.PrinterJob printerJob, PageLayout pageLayout, ICallBack callBack) {
        try {

            CLog.L.log(CLog.LL_INF, "Printing...");
            for (int i = 0; i < m_images.size(); i++) {
                // Page ranges are one-based while i is zero-based; isPageSelected makes up the
                // difference.
                if (!isPageSelected(printerJob.getJobSettings().getPageRanges(), i))
                    continue;
                CLog.L.log(CLog.LL_INF, "Printing page " + i);
                CC_InfoDialog.appendMessage(m_infoDialogReference,
                        ClientLiterals.getLit("print_printingpage").replace("$1$", "" + (i + 1)));

                // The first page that fails reports ERROR and stops the loop, so later pages are
                // not printed.
                try {
                    printPageFX(printerJob, pageLayout, i);
                } catch (Throwable tt) {
                    CLog.L.log(CLog.LL_INF, "Problem when printing page " + i, tt);
                    finishPrinting(callBack, RESULTCODE.ERROR, ValueManager.getStackstraceString(tt));
                    return;
                }
            }
            // Ends the job only after every selected page has been sent to the printer.
            printerJob.endJob();
            CLog.L.log(CLog.LL_INF, "Printing... finished!");
            finishPrinting(callBack, RESULTCODE.OK, null);
        } catch (Throwable t) {
            finishPrinting(callBack, RESULTCODE.ERROR, ValueManager.getStackstraceString(t));
        }

    }

    /**
     * check if the (0-based) page index lies in the selected page ranges
     */
    private static boolean isPageSelected(PageRange[] ranges, int pageIndex) {
        // No selection, or an empty one, means every page is printed. For ranges [2..3], index 1
        // (page 2) is selected and index 0 (page 1) is not.
        if (ranges == null || ranges.length == 0)
            return true;
        for (PageRange range : ranges)
            if (pageIndex + 1 >= range.getStartPage() && pageIndex + 1 <= range.getEndPage())
                return true;
        return false;
    }

    /**
     * print page with JavaFX printing
     */
    private void printPageFX(javafx.print.PrinterJob printerJob, PageLayout pageLayout, int pageIndex) throws Exception {
        javafx.scene.image.Image image = readImageFX(pageIndex);

        // create image view
        ImageView imageView = new ImageView(image);

        // scale to fit into the printable area
        double scaleWidth = pageLayout.getPrintableWidth() / image.getWidth();
        double scaleHeight = pageLayout.getPrintableHeight() / image.getHeight();
        // The smaller of the two ratios makes the whole image fit. For example, a printable area
        // of 523 x 770 and an image of 1000 x 1414 give 0.523 and about 0.545, so 0.523 is used.
        double scale = scaleWidth;
        if (scaleHeight < scaleWidth)
            scale = scaleHeight;

        // The scale is added as a transform on the view, not as a change to the fit size, so the
        // image keeps its pixel size and is scaled when drawn.
        imageView.getTransforms().add(new Scale(scale, scale));

        // add image view to label
        Label label = new Label();
        // Padding and border are removed so the image starts at the origin of the printable area
        // and the scaled size is not exceeded.
        label.setStyle("-fx-border:0;-fx-background-color: transparent;-fx-label-padding:0;-fx-padding:0");
        label.setGraphic(imageView);

        // print label
        printerJob.printPage(pageLayout, label);
    }

    /**
     * find print service by name
     */
    private static PrintService lookupPrinter(String name) {
        PrintService selService = null;
        if (name != null) {

            // The first service whose name matches exactly, case included, is returned; null means
            // there is no match or the name was null.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : services) {
                if (service.getName().equals(name)) {
                    selService = service;
                    break;
                }
            }

        }
        return selService;
    }

    /**
     * find local printer names
     */
    public static List<String> findLocalPrinterNames() {
        List<String> result = new ArrayList<>();
        try {
            // If the lookup fails, the names collected up to that point are returned.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : services)
                result.add(service.getName());
            return result;
        } catch (Throwable e) {
            // ignored: an empty list is returned
        }
        return result;
    }

    /**
     * method reading image for JavaFX
     */
    private javafx.scene.image.Image readImageFX(int index) {
        javafx.scene.image.Image image = null;
        Object o = m_images.get(index);
        // Only BufferedImage entries are converted for JavaFX; any other AWT Image type reaches
        // the Error branch.
        if (o instanceof BufferedImage)
            image = SwingFXUtils.toFXImage((BufferedImage) o, null);
        else if (o instanceof String) {
            try {
                File f = new File(o.toString());
                // The file name is turned into a file URL, so relative names resolve against the
                // working directory; a failure is logged and null is returned.
                image = new javafx.scene.image.Image(f.toURI().toURL().toString());
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "", t);
            }
        } else
            throw new Error("Should never happen: " + o);
        return image;
    }

    /**
     * method reading image for AWT printing
     */
    private Image readImage(int index) {
        Image image = null;
        Object item = m_images.get(index);
        // AWT images are used as they are; file names are read from disk on every call, so the
        // first image is read twice, once for orientation and once for printing.
        if (item instanceof Image)
            image = (Image) item;
        else if (item instanceof String) {
            try {
                // An exception is logged and leaves null; ImageIO.read also returns null when no
                // reader supports the file.
                image = ImageIO.read(new File(item.toString()));
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "", t);
            }
        } else
            throw new Error("Should never happen: " + item);
        return image;
    }

    /**
     * find media attribute from tray name
     */
    public static Attribute findTrayAttribute(PrintService service, String tray) {

        if (tray == null)
            return null;

        CLog.L.log(CLog.LL_INF, "Searching for tray attribute: " + tray);
        // The service must not be null once a tray is given; the match compares the tray name with
        // each Media value's toString, and the first equal one is returned.
        Media[] supportedMedia = (Media[]) service.getSupportedAttributeValues(Media.class,
                null,
                null);
        if (supportedMedia != null) {
            for (Media m : supportedMedia) {
                if (tray.equals(m.toString())) {
                    CLog.L.log(CLog.LL_INF,
                            "Did find tray attribute: " + m.toString() + "//" + m.getClass().getName());
                    return m;
                }
            }

        }
        CLog.L.log(CLog.LL_INF, "Did not find tray attribute");
        return null;
    }

}
