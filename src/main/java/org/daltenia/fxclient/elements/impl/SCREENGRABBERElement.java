package org.daltenia.fxclient.elements.impl;

import java.awt.image.BufferedImage;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.SwingImageUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.ClientImageStore;
import org.daltenia.fxclient.elements.PageElement;

/**
 * <cc:screengrabber grabtype="window" grabondestroy="false"/>
 * 
 * the component grabs the image of the parent screen. It does not display anything on the screen itself.
 * 
 * The grab may occur either: on destroy or via trigger.
 * 
 * xmlns_ui_begin: screengrabber component attributes
 * 
 * grabtype (key) - "window" or "screen" grab the glassed pane around the parent, otherwise only the parent component
 * is grabbed; if not given then "pane"
 * 
 * grabtoclientid (clientid) - if given then the grabbed image is put into the client image store under this id instead
 * of being sent to the server
 * 
 * grabondestroy (boolean) - if ist true the grabbing is done on component destruction
 * 
 * grabimmediately (boolean) - grab directly instead of grabbing later
 * 
 * trigger - whenever a new value is set the component starts the screen grabbing...
 * 
 * xmlns_ui_end: /screengrabber component attributes
 * 
 */
public class SCREENGRABBERElement extends PageElement {

	/**
	 * Width and height both above 0 trigger a resize before sending; -1 means keep the grabbed
	 * size.
	 */
	int m_grabbedimageheight = -1;

	public void setGrabbedimageheight(String p) {
		m_grabbedimageheight = ValueManager.decodeInt(p, -1);
	}

	public String getGrabbedimageheight() {
		return "" + m_grabbedimageheight;
	}

	int m_grabbedimagewidth = -1;

	public void setGrabbedimagewidth(String p) {
		m_grabbedimagewidth = ValueManager.decodeInt(p, -1);
	}

	public String getGrabbedimagewidth() {
		return "" + m_grabbedimagewidth;
	}

	/**
	 * Only "window" and "screen" widen the grab to the glassed pane; any other value grabs the
	 * parent.
	 */
	String m_grabtype = "pane";

	public void setGrabtype(String p) {
		m_grabtype = p;
	}

	public String getGrabtype() {
		return m_grabtype;
	}

	String m_trigger;
	/**
	 * Each setTrigger call arms one grab, even when the value is unchanged.
	 */
	boolean m_changeTrigger = false;

	public void setTrigger(String p) {
		m_trigger = p;
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
	}

	boolean m_grabviadialog = false;

	public void setGrabviadialog(String p) {
		m_grabviadialog = ValueManager.decodeBoolean(p, false);
	}

	public String getGrabviadialog() {
		return "" + m_grabviadialog;
	}

	boolean m_grabondestroy = false;

	public void setGrabondestroy(String p) {
		m_grabondestroy = ValueManager.decodeBoolean(p, false);
	}

	public String getGrabondestroy() {
		return "" + m_grabondestroy;
	}

	String m_grabtoclientid = null;

	public void setGrabtoclientid(String p) {
		m_grabtoclientid = p;
	}

	public String getGrabtoclientid() {
		return m_grabtoclientid;
	}

	boolean m_grabimmediately = false;

	public void setGrabimmediately(String p) {
		m_grabimmediately = ValueManager.decodeBoolean(p, false);
	}

	public String getGrabimmediately() {
		return "" + m_grabimmediately;
	}

	/**
	 * Delay in milliseconds; 0 or less means no timer.
	 */
	int m_delay = 0;

	public void setDelay(String p) {
		m_delay = ValueManager.decodeInt(p, 0);
	}

	public String getDelay() {
		return "" + m_delay;
	}

	@Override
	public void createComponent() {
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeTrigger) {
			m_changeTrigger = false;
			// A null trigger clears the flag without grabbing.
			if (m_trigger != null) {
				if (!m_grabimmediately) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							processGrab();
						}
					};
					if (m_delay <= 0)

					{
						// Deferred well after the current cycle so the parent is laid out and
						// painted before capture.
						CCFxUtil.invokeMuchLater(r);
					} else {
						// The timer fires outside the FX thread, so the grab is handed back via
						// invokeLater.
						ClientMessageGenerator.getInstance().invokeRunnableAt(new Runnable() {
							@Override
							public void run() {
								CCFxUtil.invokeLater(r);
							}
						}, new Date(System.currentTimeMillis() + m_delay));
					}
				}

				else {
					// Immediate grabs capture the current state, which may be before layout
					// finishes.
					processGrab();
				}
			}
		}
	}

	public void processGrab() {
		// grab image
		Image image = grabImage();

		// send to server
		if (image != null) {
			// Without a client id the image goes to the server; otherwise it stays in the client
			// image store.
			if (m_grabtoclientid == null)
				sendImage(image);

			// or put into image store
			else
				ClientImageStore.getInstance().addImage(m_grabtoclientid, image);
		}
	}

	public Image grabImage() {
		try {
			// The parent's component must be a Pane; any other type throws and is caught,
			// returning null.
			Pane pc = (Pane) getParent().getComponent();
			if (pc != null)
				if ("window".equals(m_grabtype) || "screen".equals(m_grabtype)) {
					pc = CCFxUtil.findGlassedPane(pc);
				}
			if (pc == null)
				return null;

			CLog.L.log(CLog.LL_INF, "Grabbing image...");

			Image image = CCFxUtil.captureView(pc);

			CLog.L.log(CLog.LL_INF, "Grabbing image ...finished!");

			return image;

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Error occurred during screengrabbing: " + t.toString());
			return null;
		}
	}

	public void sendImage(Image image) {
		try {
			if (m_grabbedimagewidth > 0 && m_grabbedimageheight > 0) {
				CLog.L.log(CLog.LL_INF, "Adapting image size");

				image = CCFxUtil.adaptImageSizeKeepingRatioAndSize(image, m_grabbedimagewidth, m_grabbedimageheight);
			}

			// convert to buffered image
			BufferedImage bim = SwingFXUtils.fromFXImage(image, null);

			// convert into PNG byte array
			CLog.L.log(CLog.LL_INF, "Converting to PNG");
			// The PNG bytes are hex encoded, so the text sent is twice the byte count, e.g. 5000
			// bytes become 10000 characters.
			byte[] imageBytes = SwingImageUtil.convertBufferedImageToByteArrayPNG(bim);

			CLog.L.log(CLog.LL_INF, "Number of bytes: " + imageBytes.length);

			// convert to hex string
			CLog.L.log(CLog.LL_INF, "Encoding byte array into hex string");
			String imageString = ValueManager.encodeHexString(imageBytes);

			// and send it to server

			CLog.L.log(CLog.LL_INF, "Size of image byte array: " + imageBytes.length);

			// Queued until the page can call the server, so it may run after this element is gone.
			getPage().callServerWhenPossible(SCREENGRABBERElement.this, getId() + ".action", "sendImage(" + imageString + ")", null);

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Error occurred during image sending: " + t.toString());
		}
	}

	@Override
	public void destroyElement() {
		// A grab on destroy happens only when a client id is set, so it goes to the image store,
		// never to the server.
		if (m_grabondestroy) {
			if (m_grabtoclientid != null) {
				CLog.L.log(CLog.LL_INF, "Grabbing image: " + m_grabtoclientid);
				try {
					// Runs before the base teardown while the parent component still exists;
					// errors are swallowed so destruction always completes.
					processGrab();
				} catch (Throwable t) {

				}
			}
		}
		super.destroyElement();
	}

}
