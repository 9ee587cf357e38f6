/*
 * Exercises the client's file elements end to end: each test writes a page definition through
 * PageTestSupport, lets the client show it, then acts as a user by clicking, dragging or calling
 * reactOnDrop. It then checks the strings the client posts, the dialogs it shows and the files
 * under the temporary directory. start fills a data directory with a.txt and b.bin before every
 * test, and close waits for outstanding calls before shutting the support down. Elements that act
 * on a trigger are brought in by roundTrip, and the page is then usually rewritten without them.
 * Reads of scene nodes go through onFx.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.click;
import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.impl.CC_DownloadInfoDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_UploadInfoDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.cccontrols.impl.filechooser.CC_FileList;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file elements on pages of the stand-in server: choosing, uploading and downloading files
 * and the client file operations, each run as a user runs it.
 */
public class FileElementsTest
{
    /**
     * Content of a.txt; tests compare the upload and poll action strings with hex(A), and the
     * bytes on disk with A itself.
     */
    static final byte[] A = "Hello A".getBytes();

    /**
     * JUnit's per-test temporary directory, on which PageTestSupport is built; files placed here
     * are fetched by url (dl.bin), and uploads are expected under its upload subdirectory.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    /** the user's files: a.txt and b.bin */
    Path m_data;

    /**
     * Content of b.bin: 3000 bytes holding the low eight bits of their index, so the values cycle
     * every 256 bytes. Its size of 3000 is what the upload limits of 2000 and 1000 bytes refuse,
     * reported as 3 kB.
     */
    byte[] m_b = new byte[3000];

    @BeforeEach
    void start() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_data = Files.createDirectory(m_root.resolve("data"));
        Files.write(m_data.resolve("a.txt"), A);
        // The array is filled before the file is written, so the file and m_b hold the same bytes
        // for the later comparisons.
        for (int i = 0; i < m_b.length; i++)
            m_b[i] = (byte) i;
        Files.write(m_data.resolve("b.bin"), m_b);
    }

    @AfterEach
    void close()
    {
        // a test ends once its calls are answered
        try
        {
            // Waits until the client's pending calls are answered before closing; the finally
            // block still closes the support if settle throws, so a failing wait does not leave
            // the client open.
            m_support.settle();
        }
        finally
        {
            m_support.close();
        }
    }

    /**
     * Writes the page: the button go and the body; the server reads it on the next request (in
     * one step, as the server may be reading it for a round trip of a trigger).
     */
    void write(String body) throws Exception
    {
        // Every page keeps the button go in row r ahead of the body, so roundTrip can always click
        // it; the page id f is the one open requests.
        m_support.replacePage("f", "<page id='page'><row id='r'><button id='go' text='Go'/></row>" + body + "</page>");
    }

    void open(String body) throws Exception
    {
        // The page is written first so that it exists when open requests f.
        write(body);
        m_support.open("f");
    }

    /**
     * Writes the page anew and makes a round trip with the button go.
     */
    void roundTrip(String body) throws Exception
    {
        write(body);
        // Waits for the client to be idle so the click below does not land during a running
        // request.
        m_support.waitForIdle();
        // a click soon after one at the same place (e.g. in a dialog) counts as a double click
        PageTestSupport.sleep(500);
        // Number of posts before the click; waitForRoundTrip looks only at posts from this index
        // on, so an earlier go.action cannot satisfy it.
        int skip = m_support.getPosted().size();
        click(node("go"));
        m_support.waitForRoundTrip(skip, "go.action=");
    }

    /**
     * The node of the element's control a user clicks (for a combo field its button).
     */
    Node node(String id)
    {
        PageElement pe = m_support.element(id);
        return onFx(() -> {
            Node n = pe.getComponent();
            // A combo field is clicked at its icon; any other element must be a
            // CC_ControlHoldingInnerControl, whose inner node is returned, or the cast fails.
            Node combo = n.lookup(".cc_combofield_icon");
            return combo != null ? combo : ((CC_ControlHoldingInnerControl<?>) n).getNode();
        });
    }

    String fieldText(String id)
    {
        FIELDElement pe = (FIELDElement) m_support.element(id);
        // The element must be a FIELDElement; its field value is read on the FX thread.
        return onFx(() -> pe.m_field.getValue());
    }

    static String hex(byte[] bytes)
    {
        // Upper-case hex without separators, e.g. the bytes 10 and 255 give "0AFF"; this is the
        // form in which posted upload and poll strings carry file content.
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    String path(String name)
    {
        return m_data.resolve(name).toString();
    }

    /**
     * The shown dialog of the type (its content control), or null.
     */
    static <T> T dialog(Class<T> type)
    {
        return onFx(() -> {
            // Only the first child of a showing window's scene root is checked, and the first
            // window that matches is returned.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene().getRoot().getChildrenUnmodifiable().size() > 0
                        && type.isInstance(w.getScene().getRoot().getChildrenUnmodifiable().get(0)))
                    return type.cast(w.getScene().getRoot().getChildrenUnmodifiable().get(0));
            return null;
        });
    }

    /**
     * The texts of the labels and buttons in the node (FX thread).
     */
    static List<String> texts(Node node)
    {
        // Every node with style class label is cast to Labeled, and its text is collected in
        // lookup order.
        return node.lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
    }

    /**
     * Waits for the dialog of the type and clicks its button with the text.
     */
    static void answer(Class<?> type, String button)
    {
        // Waits first because dialogs open asynchronously; findFirst().get() throws
        // NoSuchElementException when no button of the dialog carries the text.
        waitUntil(type.getSimpleName(), () -> dialog(type) != null);
        Node dialog = (Node) dialog(type);
        click(onFx(() -> dialog.lookupAll(".button").stream().filter(n -> button.equals(((Labeled) n).getText())).findFirst().get()));
    }

    //------------------------------------------------------------------------
    // explorer and drag and drop
    //------------------------------------------------------------------------

    static final String EXPLORER = "<row id='r2'><clientfileexplorer id='fx' width='600' height='200'/></row>";

    /**
     * Opens the directory in the explorer's tree (as a user expands and selects the nodes).
     */
    @SuppressWarnings("unchecked")
    void showInExplorer(Path dir)
    {
        Node explorer = m_support.element("fx").getComponent();
        onFx(() -> {
            TreeView<String> tree = (TreeView<String>) explorer.lookup(".cc_filetree_treeview");
            // The walk starts at the first child of the tree's root and follows the name elements
            // of dir, which for an absolute path leave out the root (/tmp/j/data gives tmp, j,
            // data). Each item is expanded before its children are searched, and get() fails if a
            // name is not found.
            TreeItem<String> item = tree.getRoot().getChildren().get(0);
            for (Path name : dir)
            {
                item.setExpanded(true);
                item = item.getChildren().stream().filter(i -> name.toString().equals(i.getValue())).findFirst().get();
            }
            // The item reached for the last name of dir is selected.
            tree.getSelectionModel().select(item);
            return null;
        });
    }

    /**
     * The names the explorer's file list shows.
     */
    List<String> listedFiles()
    {
        TableView<?> list = (TableView<?>) m_support.element("fx").getComponent().lookup(".cc_filelist_tableview");
        // Every item of the table is cast to CC_FileList.ItemData; the names keep the table's
        // order.
        return onFx(() -> list.getItems().stream().map(i -> ((CC_FileList.ItemData) i).getName()).collect(Collectors.toList()));
    }

    /**
     * The row of the explorer's file list that shows the file, once it is shown.
     */
    Node listRow(String name)
    {
        Node list = m_support.element("fx").getComponent().lookup(".cc_filelist_tableview");
        // The lambda cannot assign a local variable, so the found row goes through an
        // AtomicReference. waitUntil retries until a row cell shows the name; cells with a null
        // item are empty rows and are skipped.
        AtomicReference<Node> row = new AtomicReference<Node>();
        waitUntil("row " + name, () -> {
            list.lookupAll(".table-row-cell").stream()
                    .filter(r -> ((TableRow<?>) r).getItem() != null && name.equals(((CC_FileList.ItemData) ((TableRow<?>) r).getItem()).getName()))
                    .findFirst().ifPresent(row::set);
            return row.get() != null;
        });
        return row.get();
    }

    /**
     * Drags the node onto the target with the mouse.
     */
    static void dragOnto(Node node, Node target)
    {
        // The drag is relative: it moves by the distance between the two screen centers. For
        // example, a node centered at (100, 50) and a target centered at (300, 80) give a drag of
        // (200, 30).
        Bounds from = onFx(() -> node.localToScreen(node.getBoundsInLocal()));
        Bounds to = onFx(() -> target.localToScreen(target.getBoundsInLocal()));
        PageTestSupport.drag(node, to.getCenterX() - from.getCenterX(), to.getCenterY() - from.getCenterY());
    }

    //------------------------------------------------------------------------
    // jobs
    //------------------------------------------------------------------------

    @Test
    void explorerListsFilesAndOneDraggedOntoTheChooserGoesToTheServer() throws Exception
    {
        open("<row id='r1'><filechooser id='fc' text='' width='300'/></row>" + EXPLORER);
        showInExplorer(m_data);
        waitUntil("directory listed", () -> listedFiles().equals(List.of("a.txt", "b.bin")));
        // The click selects the row before it is dragged.
        click(listRow("a.txt"));
        dragOnto(listRow("a.txt"), m_support.element("fc").getComponent());
        // Dropping on the chooser fills its field with the file's full path.
        waitUntil("path in the field", () -> path("a.txt").equals(fieldText("fc")));
        int skip = m_support.getPosted().size();
        click(node("go"));
        // The click on go posts the chooser's value as fc=path, and the field still shows it after
        // the reply.
        assertTrue(m_support.waitForRoundTrip(skip, "go.action=").contains("fc=" + path("a.txt")));
        assertEquals(path("a.txt"), fieldText("fc"));
    }

    @Test
    void synchronousUploadSendsTheFileInTheServerCall() throws Exception
    {
        // Both elements get the same file and mode darkapproved, so each click uploads at once.
        String attributes = " filename='" + path("a.txt") + "' localfilemode='darkapproved'";
        open("<row id='r1'><fileupload id='fu' text='' width='300'" + attributes + "/><fileuploadlink id='ful' text='Up'" + attributes + "/></row>");
        click(node("fu"));
        // A synchronous upload carries the file in its action string as upload(hex content, path),
        // and the field element also posts its value fu=path; for the link only the action is
        // awaited.
        m_support.waitForPosted("fu.action=upload(" + hex(A) + "," + path("a.txt") + ")");
        m_support.waitForPosted("fu=" + path("a.txt"));
        click(node("ful"));
        m_support.waitForPosted("ful.action=upload(" + hex(A) + "," + path("a.txt") + ")");
        assertEquals(path("a.txt"), fieldText("fu"));
    }

    @Test
    void asynchronousUploadPostsTheFileWithProgressDialog() throws Exception
    {
        open("<row id='r1'><fileuploadbutton id='fub' text='Up' asynchronous='true' asynchronousuploadurl='in.ccupload'/></row>" + EXPLORER);
        showInExplorer(m_data);
        waitUntil("directory listed", () -> listedFiles().size() == 2);
        click(listRow("b.bin"));
        dragOnto(listRow("b.bin"), node("fub"));
        // The dialog must reach "Upload finished." before the finished action is awaited.
        waitUntil("upload dialog finished", () -> dialog(CC_UploadInfoDialog.class) != null && texts(dialog(CC_UploadInfoDialog.class)).contains("Upload finished."));
        m_support.waitForPosted("fub.action=uploadasynchronousfinished(");
        // The server stores the posted file under upload with its own name, and the request
        // carries FILENAME0 with the client path.
        assertArrayEquals(m_b, Files.readAllBytes(m_root.resolve("upload/b.bin")));
        assertTrue(m_support.getPosted().contains("FILENAME0=" + path("b.bin")));
        waitUntil("dialog closed", () -> dialog(CC_UploadInfoDialog.class) == null);
        // the invisible element uploads when its trigger is set, in mode darkapproved without asking
        roundTrip("<fileuploadasynchronous id='fua' asynchronousuploadurl='in.ccupload' filename='" + path("a.txt")
                + "' localfilemode='darkapproved' trigger='1'/>");
        // The page is rewritten without fua after the round trip that brought it in; the upload
        // still finishes and posts.
        write("");
        m_support.waitForPosted("fua.action=uploadasynchronousfinished(");
        assertArrayEquals(A, Files.readAllBytes(m_root.resolve("upload/a.txt")));
    }

    @Test
    void downloadFetchesTheUrlWithProgressAndTellsTheServer() throws Exception
    {
        // The server serves this copy of b.bin at url dl.bin.
        Files.write(m_root.resolve("dl.bin"), m_b);
        File local = new File(LocalClientConfiguration.getLocalDirectory(), "v10test.bin");
        // Removes a file left in the local directory so the byte checks read only this download;
        // ${local} in the filename resolves to this directory, as the checks of local show.
        local.delete();
        open("<row id='r1'><filedownloadbutton id='fdb' text='Down' url='dl.bin' filename='${local}/v10test.bin' localfilemode='dark'"
                + " withcallback='true' withcontentsize='true'/><filedownloadlink id='fdl' text='Down' url='dl.bin' filename='${local}/v10test.bin'"
                + " localfilemode='dark' withcallback='true'/></row>");
        // The finally block deletes the local file even when a check fails, since it lies outside
        // the temporary directory.
        try
        {
            click(node("fdb"));
            waitUntil("download dialog finished", () -> dialog(CC_DownloadInfoDialog.class) != null && texts(dialog(CC_DownloadInfoDialog.class)).contains("Download finished."));
            CC_DownloadInfoDialog dialog = dialog(CC_DownloadInfoDialog.class);
            // The progress bar must reach 1, i.e. complete, in the finished dialog.
            waitUntil("progress complete", () -> ((ProgressBar) dialog.lookup(".progress-bar")).getProgress() >= 1);
            m_support.waitForPosted("fdb.action=downloadfinished(");
            assertArrayEquals(m_b, Files.readAllBytes(local.toPath()));
            // Deleted between downloads, so each byte check proves that its own download wrote the
            // file.
            local.delete();
            waitUntil("dialog closed", () -> dialog(CC_DownloadInfoDialog.class) == null);
            click(node("fdl"));
            m_support.waitForPosted("fdl.action=downloadfinished(");
            assertArrayEquals(m_b, Files.readAllBytes(local.toPath()));
            local.delete();
            // the invisible element downloads when its trigger is set
            roundTrip("<filedownload id='fd' url='dl.bin' filename='${local}/v10test.bin' localfilemode='dark' withcallback='true' trigger='1'/>");
            // As for the upload, the triggered element is dropped from the page and still posts.
            write("");
            m_support.waitForPosted("fd.action=downloadfinished(");
            assertArrayEquals(m_b, Files.readAllBytes(local.toPath()));
        }
        finally
        {
            local.delete();
        }
    }

    @Test
    void pollerSendsTheFilesOfItsDirectoryAndRemovesThem() throws Exception
    {
        Path dir = Files.createDirectory(m_root.resolve("poll"));
        Files.write(dir.resolve("p.txt"), A);
        Files.write(dir.resolve("q.dat"), A);
        // Only .txt is listed in fileextensions, so p.txt is sent and q.dat must stay.
        open("<clientfilepoller id='cp' filedirectory='" + dir + "' scanduration='300' fileextensions='.txt'/>");
        // The poll action carries the path and the hex content, separated by a semicolon.
        m_support.waitForPosted("cp.action=clientfilepoll(" + dir.resolve("p.txt") + ";" + hex(A) + ")");
        // After sending, p.txt is deleted, and the directory holds only q.dat.
        waitUntil("sent file removed", () -> List.of("q.dat").equals(List.of(dir.toFile().list())));
    }

    @Test
    void transferUploadsBacksUpAndRemovesTheFiles() throws Exception
    {
        Path dir = Files.createDirectory(m_root.resolve("transfer"));
        Path backup = Files.createDirectory(m_root.resolve("backup"));
        Files.write(dir.resolve("t.bin"), m_b);
        open("<clientfiletransfer id='ct' transferdirectory='" + dir + "' transferbackupdirectory='" + backup
                + "' scanduration='300' asynchronousuploadurl='in.ccupload'/>");
        m_support.waitForPosted("ct.action=uploadasynchronousfinished(");
        assertArrayEquals(m_b, Files.readAllBytes(m_root.resolve("upload/t.bin")));
        // The file counts as backed up only once the copy has all 3000 bytes, and the transfer
        // directory must then be empty.
        waitUntil("file backed up and removed", () -> dir.toFile().list().length == 0 && backup.resolve("t.bin").toFile().length() == m_b.length);
        assertArrayEquals(m_b, Files.readAllBytes(backup.resolve("t.bin")));
    }

    @Test
    void pusherWritesTheServersBytesToTheLocalFile() throws Exception
    {
        // The test does not create the directory out, so the pusher has to create it to write the
        // file.
        Path target = m_root.resolve("out/pushed.bin");
        open("<clientfilepusher id='cp' filename='" + target + "' hexcontent='" + hex(m_b) + "' trigger='1'/>");
        waitUntil("file written", () -> target.toFile().length() == m_b.length);
        assertArrayEquals(m_b, Files.readAllBytes(target));
    }

    /**
     * Opens a page whose remover is set to remove a.txt and answers its question.
     */
    void removeAnswering(String button) throws Exception
    {
        // The opened page carries the trigger and the rewritten one drops it, so later requests
        // get the remover without a trigger.
        open(remover() + " trigger='1'/>");
        write(remover() + "/>");
        answer(CC_YesNoDialog.class, button);
    }

    String remover()
    {
        // Returns the element unclosed, so callers append attributes and the closing "/>".
        return "<clientfileremover id='crm' filename='" + path("a.txt") + "'";
    }

    @Test
    void removerAsksAndReportsTheRemoval() throws Exception
    {
        removeAnswering("Yes");
        // The message carries success, the path and an empty error text.
        m_support.waitForPosted("crm.action=clientfileremovalmessage(true," + path("a.txt") + ",)");
        assertFalse(Files.exists(m_data.resolve("a.txt")));
    }

    @Test
    void createDirectoryAsksAndReportsTheResult() throws Exception
    {
        // Neither new nor sub exists, so the element asks before creating both levels.
        Path dir = m_root.resolve("new/sub");
        open("");
        // The page at first holds only the go button, which roundTrip then uses to bring in the
        // element.
        roundTrip("<filecreatedirectory id='fcd' directory='" + dir + "' withcallback='true'/>");
        write("");
        waitUntil("question", () -> dialog(CC_YesNoDialog.class) != null);
        // The question names the full directory path.
        assertTrue(onFx(() -> texts(dialog(CC_YesNoDialog.class))).contains("The directory " + dir + " does not exist. Do you want to create it?"));
        answer(CC_YesNoDialog.class, "Yes");
        m_support.waitForPosted("fcd.action=filecreatedirectory(true)");
        assertTrue(Files.isDirectory(dir));
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    /**
     * Drops the files on the element as a drag from the explorer does; without waiting, as a
     * refusal opens a modal message.
     */
    void drop(String id, String... names)
    {
        PageElement pe = m_support.element(id);
        String[] paths = Arrays.stream(names).map(this::path).toArray(String[]::new);
        // One file is matched as ccfilename:path, several as ccfilenames: followed by the paths
        // encoded by ValueManager.encodeCSV; path makes every name absolute under m_data, even for
        // files that do not exist.
        String match = names.length == 1 ? "ccfilename:" + paths[0] : "ccfilenames:" + ValueManager.encodeCSV(paths);
        // reactOnDrop is queued onto the FX thread by runLater; drop returns without waiting for
        // it.
        Platform.runLater(() -> pe.reactOnDrop(true, new DragDropUtil.MatchInfo(match, null), 0, 0));
    }

    /**
     * Waits for the message, checks that it starts with the text and closes it.
     */
    static void refused(String text)
    {
        waitUntil("message " + text, () -> dialog(CC_OKDialog.class) != null);
        List<String> texts = onFx(() -> texts(dialog(CC_OKDialog.class)));
        // A message matches when one of its label texts starts with text, so the end of the
        // message need not be given; on failure the assertion shows all texts.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith(text)), texts.toString());
        answer(CC_OKDialog.class, "OK");
        // Waits until the message is gone, so the next drop does not find this dialog.
        waitUntil("message closed", () -> dialog(CC_OKDialog.class) == null);
    }

    /**
     * Template without an id or an end: tests append " id='...'", any limits and "/>". Every such
     * button uploads asynchronously to in.ccupload in mode dark, with multiselect.
     */
    static final String UPLOAD = "<fileuploadbutton text='Up' asynchronous='true' asynchronousuploadurl='in.ccupload' localfilemode='dark' multiselect='true'";

    @Test
    void explorerListsOnlyTheFilesOfItsExtensions() throws Exception
    {
        // Inserts fileextensions='txt' into the explorer element, so the listing of data leaves
        // out b.bin.
        open(EXPLORER.replace("<clientfileexplorer id='fx'", "<clientfileexplorer id='fx' fileextensions='txt'"));
        showInExplorer(m_data);
        waitUntil("directory listed", () -> listedFiles().equals(List.of("a.txt")));
    }

    @Test
    void uploadLimitsRefuseTheFilesAndImagesAreReduced() throws Exception
    {
        // A 100 by 50 image. With imagereduction 20;20;80 it must arrive as 20 by 20 per the check
        // below, although its file is larger than maxfilesize 10.
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", m_data.resolve("pic.png").toFile());
        open("<row id='r1'>" + UPLOAD + " id='n' maxnumberoffiles='2'/>" + UPLOAD + " id='s' maxfilesize='2000'/>" + UPLOAD
                + " id='s1' maxsinglefilesize='1000'/>" + UPLOAD + " id='img' maxfilesize='10' imagereduction='20;20;80'/></row>");
        drop("n", "a.txt", "b.bin", "pic.png");
        // Three dropped files against maxnumberoffiles 2.
        refused("You selected 3 files.\nAt most 2 files can be uploaded.");
        drop("s", "a.txt", "b.bin");
        // 7 bytes of a.txt plus 3000 bytes of b.bin make 3007, shown as 3 kB against the limit
        // 2000, shown as 2 kB.
        refused("The selected files have a size of 3 kB.\nAt most 2 kB can be uploaded.");
        drop("s1", "b.bin");
        // The single-file limit of 1000 bytes (1 kB) refuses the 3000 bytes (3 kB) of b.bin.
        refused("A selected file has a size of 3 kB.\nA single file may have at most 1 kB.");
        drop("s1", "x.txt");
        // A path that does not exist is refused, and the message names the full path.
        refused("The file " + path("x.txt") + " does not exist.");
        // an image that can be reduced does not count against the size limit
        drop("img", "pic.png");
        m_support.waitForPosted("img.action=uploadasynchronousfinished(");
        BufferedImage reduced = ImageIO.read(m_root.resolve("upload/pic.png").toFile());
        assertEquals(List.of(20, 20), List.of(reduced.getWidth(), reduced.getHeight()));
        // The whole test holds only one FILENAME post, so none of the refused drops sent a file.
        assertEquals(List.of("FILENAME0=" + path("pic.png")), m_support.getPosted().stream().filter(p -> p.startsWith("FILENAME")).collect(Collectors.toList()));
    }

    @Test
    void severalFilesFromTheExplorerGoInOneRequestOrOnePerFile() throws Exception
    {
        open("<row id='r1'>" + UPLOAD + " id='one'/>" + UPLOAD + " id='per' onerequestperfile='true'/></row>" + EXPLORER);
        showInExplorer(m_data);
        waitUntil("directory listed", () -> listedFiles().size() == 2);
        click(listRow("a.txt"));
        // A control-click adds b.bin to the selection, so both files are dragged together below.
        PageTestSupport.clickWith(KeyCode.CONTROL, listRow("b.bin"), 1);
        for (String id : new String[] { "one", "per" })
        {
            int skip = m_support.getPosted().size();
            // Dragging the row of b.bin carries the whole selection.
            dragOnto(listRow("b.bin"), node(id));
            List<String> files = m_support.waitForRoundTrip(skip, id + ".action=uploadasynchronousfinished(").stream()
                    .filter(p -> p.startsWith("FILENAME")).collect(Collectors.toList());
            // In one request the files are FILENAME0 and FILENAME1 of one post. With
            // onerequestperfile each request numbers from FILENAME0, and the posts collected over
            // the round trip hold both.
            assertEquals(List.of("FILENAME0=" + path("a.txt"), (id.equals("one") ? "FILENAME1=" : "FILENAME0=") + path("b.bin")), files);
        }
    }

    @Test
    void downloadOfAMissingFileShowsTheErrorAndLeavesNoFile() throws Exception
    {
        File local = new File(LocalClientConfiguration.getLocalDirectory(), "v10missing.bin");
        // The root holds no missing.bin, so the download fails.
        open("<row id='r1'><filedownloadbutton id='fdb' text='Down' url='missing.bin' filename='${local}/v10missing.bin' localfilemode='dark' withcallback='true'/></row>");
        click(node("fdb"));
        waitUntil("error shown", () -> dialog(CC_DownloadInfoDialog.class) != null
                && texts(dialog(CC_DownloadInfoDialog.class)).stream().anyMatch(t -> t.startsWith("An error occurred:")));
        // A failed download leaves no local file.
        assertFalse(local.exists());
        answer(CC_DownloadInfoDialog.class, "Cancel");
        waitUntil("dialog closed", () -> dialog(CC_DownloadInfoDialog.class) == null);
        // Although withcallback is set, no download action is posted after the failure and the
        // cancel.
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("fdb.action")));
    }

    @Test
    void removerAndCreateDirectoryReportRefusalsAndMissingFiles() throws Exception
    {
        // Answering No keeps the file and reports false with the reason Cancelled by user.
        removeAnswering("No");
        m_support.waitForPosted("crm.action=clientfileremovalmessage(false," + path("a.txt") + ",Cancelled by user)");
        assertTrue(Files.exists(m_data.resolve("a.txt")));
        // in mode darkapproved without asking; set again, the file is reported missing
        roundTrip(remover() + " localfilemode='darkapproved' trigger='2'/>");
        // Mode darkapproved removes without a dialog; the expected posts are one successful
        // removal followed by one that finds the file missing.
        m_support.waitForPosted("crm.action=clientfileremovalmessage(true," + path("a.txt") + ",)");
        m_support.waitForPosted("crm.action=clientfileremovalmessage(false," + path("a.txt") + ",The file does not exsit in the client file system)");
        write("");
        // Lets the remover's calls finish before the next element comes in.
        m_support.settle();
        Path dir = m_root.resolve("no");
        roundTrip("<filecreatedirectory id='fcd' directory='" + dir + "' withcallback='true'/>");
        write("");
        // Answering No posts false and creates nothing.
        answer(CC_YesNoDialog.class, "No");
        m_support.waitForPosted("fcd.action=filecreatedirectory(false)");
        assertFalse(Files.exists(dir));
        // an existing directory is reported without asking
        roundTrip("<filecreatedirectory id='fcd2' directory='" + m_data + "' withcallback='true'/>");
        write("");
        m_support.waitForPosted("fcd2.action=filecreatedirectory(true)");
        // No question was opened for the existing directory.
        assertEquals(null, dialog(CC_YesNoDialog.class));
    }

    @Test
    void pusherKeepsAnExistingFileIfToldAndRemovesItsFileWithTheElement() throws Exception
    {
        Path pushed = m_root.resolve("pushed.bin");
        // keep targets the existing a.txt with fileoverwrite and fileremoveondestroy false; cp
        // writes a new pushed.bin with the default settings.
        open("<clientfilepusher id='keep' filename='" + path("a.txt") + "' hexcontent='" + hex(m_b) + "' fileoverwrite='false' fileremoveondestroy='false' trigger='1'/>"
                + "<clientfilepusher id='cp' filename='" + pushed + "' hexcontent='" + hex(m_b) + "' trigger='1'/>");
        waitUntil("file written", () -> pushed.toFile().length() == m_b.length);
        // An empty body removes both pushers from the page: pushed.bin goes with its element,
        // while a.txt keeps its content A, neither overwritten nor removed.
        roundTrip("");
        assertFalse(Files.exists(pushed));
        assertArrayEquals(A, Files.readAllBytes(m_data.resolve("a.txt")));
    }
}
