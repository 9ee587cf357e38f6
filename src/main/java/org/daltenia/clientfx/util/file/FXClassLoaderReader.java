package org.daltenia.clientfx.util.file;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.file.ClassloaderReader;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Reads JavaFX images from the class path.
 */
public class FXClassLoaderReader extends ClassloaderReader {

	/**
	 * The name may carry the markers of ValueManager.decodeImageName, e.g. "icon.png&mirrorrtl"
	 * reads "icon_rtl.png" in right-to-left layout. Returns null if the image is not found, or
	 * throws an Error when withError is set.
	 */
	public Image readFXImage(String resourceName, boolean withError) {
		// Only the decoded file name is used. The layout direction is read at each call, so the
		// same name can read another file after the direction changes.
		String fileName = ValueManager.decodeImageName(resourceName, CCStaticContext.getInstance().isLeftToRight()).imageName;
		byte[] content = readFile(fileName, withError);
		if (content == null)
			return null;
		// The bytes are already in memory, so the image is loaded synchronously from the stream.
		return new Image(new ByteArrayInputStream(content));
	}

}
