package org.daltenia.fxclient.page;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Shear;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.controls.ClientImageStore;

/**
 * Loads the images of the pages and keeps them: images whose name carries the marker "&buffer"
 * in a persistent buffer, all others in a buffer that is cleared when the page is loaded anew.
 * Full addresses (http, https, embedded, replay, mini) are read through DataTransfer with the
 * session id of the page. These references are resolved locally (parameters are separated by
 * commas as in ValueManager.encodeMethod; "ref" is any image reference of the page):
 * <ul>
 * <li>/classpath:name - resource of the class path</li>
 * <li>/clientimagestore:id - image of the ClientImageStore (not buffered, it may change)</li>
 * <li>/hex(bytes) - image from its bytes written as hex string</li>
 * <li>/mirror:ref - image with its reflection below, twice as high</li>
 * <li>/mirrored:ref or /mirrored(ref) - image flipped horizontally</li>
 * <li>/resize(ref,width,height) - image scaled into the size, keeping its ratio</li>
 * <li>/stretch(ref,width,height) - image scaled to the size</li>
 * <li>/shear(ref,x,y) - image sheared by the factors</li>
 * <li>/bgpaint(width,height,bgpaint) - bgpaint commands painted into an image of the size</li>
 * <li>/awesomefont(hexcode,size,color) - glyph of the FontAwesome font</li>
 * </ul>
 * An image that cannot be loaded is replaced by a blank 1x1 image, so null is never returned.
 */
public class ImageLoader {

    /**
     * Class path resource used as the blank fallback image.
     */
    static final String NOTHING = "org/daltenia/client/resources/nothing.png";

    static Map<String, Image> s_buffer = new HashMap<String, Image>();

    static Map<String, Image> s_persistentBuffer = new HashMap<String, Image>();

    static Image s_nothing;

    public static Image loadImageIcon(String imageURL, Page page, String sessionId) {
        // Checked before the buffers and never buffered, so a changed image in the store is shown
        // at once. An unknown id gives the blank image.
        if (imageURL.startsWith("/clientimagestore:")) {
            Image stored = ClientImageStore.getInstance().getImage(imageURL.substring("/clientimagestore:".length()));
            return stored != null ? stored : getNothing();
        }
        // An image in the persistent buffer survives clearBuffer.
        Image result = s_persistentBuffer.get(imageURL);
        if (result == null)
            result = s_buffer.get(imageURL);
        if (result != null)
            return result;
        // The key of both buffers is the full imageURL as given, so the same image with and
        // without "&buffer" gives two entries.
        ValueManager.ImageData imageData = ValueManager.decodeImageName(imageURL, CCStaticContext.getInstance().isLeftToRight());
        try {
            result = readImage(imageData.imageName, page, sessionId);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "Image could not be loaded: " + imageURL + " - " + t);
        }
        // a failed image is buffered as well, so that it is not requested again and again
        if (result == null || result.isError()) {
            result = getNothing();
            s_buffer.put(imageURL, result);
        } else if (imageData.buffer) {
            s_persistentBuffer.put(imageURL, result);
        } else {
            s_buffer.put(imageURL, result);
        }
        return result;
    }

    public static void clearBuffer() {
        s_buffer.clear();
    }

    public static void clearPersistentImageBuffer() {
        s_persistentBuffer.clear();
    }

    // ------------------------------------------------------------------------
    // reading and generating
    // ------------------------------------------------------------------------

    private static Image readImage(String name, Page page, String sessionId) throws Throwable {
        if (name.startsWith("/classpath:")) {
            return new FXClassLoaderReader().readFXImage(name.substring("/classpath:".length()), false);
        }
        if (name.startsWith("/mirror:")) {
            // Nested references go through page.loadImageIcon, so the inner image is buffered
            // itself, and a failed one arrives as the blank image rather than null.
            Image image = page.loadImageIcon(name.substring("/mirror:".length()), sessionId);
            ImageView reflection = new ImageView(image);
            reflection.setScaleY(-1);
            // scaleY -1 flips the view around its centre, and layoutY moves it below the original.
            // Example: a 40x30 image gives a 40x60 result.
            reflection.setLayoutY(image.getHeight());
            return snapshot(new ImageView(image), reflection);
        }
        if (name.startsWith("/mirrored:")) {
            return flip(page.loadImageIcon(name.substring("/mirrored:".length()), sessionId));
        }
        // Decoded only after the colon forms, which carry their reference without parentheses.
        String[] params = ValueManager.decodeMethodParams(name);
        if (name.startsWith("/hex(")) {
            return new Image(new ByteArrayInputStream(ValueManager.decodeHexString(params[0])));
        }
        if (name.startsWith("/mirrored(")) {
            return flip(page.loadImageIcon(params[0], sessionId));
        }
        if (name.startsWith("/resize(") || name.startsWith("/stretch(")) {
            ImageView iv = new ImageView(page.loadImageIcon(params[0], sessionId));
            // An unreadable number gives 0, and a fit size of 0 leaves that direction at the
            // image's own size. For example, /resize(ref,100,0) scales to width 100 and keeps the
            // ratio.
            iv.setFitWidth(ValueManager.decodeInt(params[1], 0));
            iv.setFitHeight(ValueManager.decodeInt(params[2], 0));
            // Example: a 200x100 image with 50,50 becomes 50x25 with resize and 50x50 with
            // stretch.
            iv.setPreserveRatio(name.startsWith("/resize("));
            iv.setSmooth(true);
            return snapshot(iv);
        }
        if (name.startsWith("/shear(")) {
            ImageView iv = new ImageView(page.loadImageIcon(params[0], sessionId));
            iv.getTransforms().add(new Shear(ValueManager.decodeDouble(params[1], 0), ValueManager.decodeDouble(params[2], 0)));
            return snapshot(iv);
        }
        if (name.startsWith("/bgpaint(")) {
            CC_Pane pane = new CC_Pane(page);
            // The parameters are width, height, bgpaint. A missing one throws, and the caller then
            // turns the failure into the blank image.
            pane.getBgpaint().updateBgpaint(params[2]);
            pane.setBounds(0, 0, ValueManager.decodeInt(params[0], 0), ValueManager.decodeInt(params[1], 0));
            return snapshot(pane);
        }
        if (name.startsWith("/awesomefont(")) {
            Text text = new Text("" + ValueManager.convertHexCodeToChar(params[0]));
            // Size and color are optional: 16 and black by default.
            text.setFont(Font.font("FontAwesome", ValueManager.decodeInt(params.length > 1 ? params[1] : null, 16)));
            text.setFill(FXValueManager.decodeColor(params.length > 2 ? params[2] : null, "#000000"));
            return snapshot(text);
        }
        // a full address
        DataTransfer dt = new DataTransfer(null, sessionId, null);
        dt.readBytesFromURL(name);
        if (dt.getDataTransferException() != null)
            throw dt.getDataTransferException();
        return new Image(new ByteArrayInputStream(dt.getResponseBytes()));
    }

    private static Image flip(Image image) {
        ImageView iv = new ImageView(image);
        iv.setScaleX(-1);
        return snapshot(iv);
    }

    /**
     * Renders the nodes with a transparent background (FX thread only).
     */
    private static Image snapshot(Node... nodes) {
        SnapshotParameters sps = new SnapshotParameters();
        sps.setFill(Color.TRANSPARENT);
        // With a null image, snapshot creates a new image sized to the group's bounds. Adding the
        // nodes to the group takes them out of any former parent.
        return new Group(nodes).snapshot(sps, null);
    }

    private static Image getNothing() {
        if (s_nothing == null) {
            s_nothing = new FXClassLoaderReader().readFXImage(NOTHING, false);
            // A blank 1x1 image in case even the resource cannot be read, so null is never
            // returned.
            if (s_nothing == null)
                s_nothing = new WritableImage(1, 1);
        }
        return s_nothing;
    }

}
