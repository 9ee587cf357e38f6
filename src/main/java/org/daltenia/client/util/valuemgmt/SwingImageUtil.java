package org.daltenia.client.util.valuemgmt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Helpers for AWT images.
 */
public class SwingImageUtil {

	/**
	 * Returns the image as the bytes of a PNG file.
	 */
	public static byte[] convertBufferedImageToByteArrayPNG(BufferedImage image) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		// The stream lives only in memory, so it needs no closing.
		return bos.toByteArray();
	}

}
