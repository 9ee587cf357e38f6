/*
 * Scales an encoded image down to fit a maximum box, keeping its aspect ratio, centres it on a
 * canvas exactly the size of the box, and re-encodes it. JPEG output uses an explicit compression
 * quality. shrinkImage first normalizes the format name, returns the input unchanged when it
 * already fits, and wraps any failure in ImageShrinkerException; checkIfShrinkingIsSupported tells
 * callers which extensions the process is meant for.
 */
package org.daltenia.client.util.valuemgmt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;

public class ImageShrinker
{

    /**
     * Checked exception that shrinkImage throws, wrapping whatever went wrong during decoding,
     * drawing or encoding.
     */
    public static class ImageShrinkerException extends Exception
    {

        public ImageShrinkerException()
        {
            super();
        }

        public ImageShrinkerException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public ImageShrinkerException(String message)
        {
            super(message);
        }

        public ImageShrinkerException(Throwable cause)
        {
            super(cause);
        }
    }

    public static boolean checkIfShrinkingIsSupported(String extension)
    {
        if (extension == null)
            return false;
        // Normalized by ValueManager.toLowerCaseId before comparing, so the five spellings below
        // are matched in that normalized form.
        extension = ValueManager.toLowerCaseId(extension);
        if (extension.equals("jpg"))
            return true;
        if (extension.equals("jpeg"))
            return true;
        if (extension.equals("gif"))
            return true;
        if (extension.equals("giff"))
            return true;
        if (extension.equals("png"))
            return true;
        return false;
    }

    /**
     * Shrinks the given image to the maximum size given in parameters using the defined extension (types are limited to
     * values which can be checked with checkIfShrinkingIsSupported).
     * 
     * @param bytes
     *            - input picture as binary byte array
     * @param width
     *            - maximum width in pixels
     * @param height
     *            - maximum height in pixels
     * @param format
     *            - gif, png or jpg usually
     * @return new bytes
     */
    public static byte[] shrinkImage(byte[] bytes, int width, int height, String format) throws ImageShrinkerException
    {
        // The 0.85 quality only has an effect for jpg output; the other formats are written with
        // ImageIO defaults.
        return shrinkImage(bytes, width, height, 0.85f, format);
    }

    public static byte[] shrinkImage(byte[] bytes, int width, int height, float quality, String format) throws ImageShrinkerException
    {
        try
        {
            // The aliases jpeg and giff are mapped to jpg and gif, so that ImageIO and the format
            // checks below see one name each.
            format = ValueManager.toLowerCaseId(format);
            if ("jpeg".equals(format))
            {
                format = "jpg";
            }
            if ("giff".equals(format))
            {
                format = "gif";
            }

            ImageIcon originalImage = new ImageIcon(bytes);
            boolean landscape = true;
            // For a portrait image the box is swapped. A 100x80 limit then becomes 80 wide and 100
            // high, so the longer side of the image gets the larger limit.
            if (originalImage.getIconWidth() < originalImage.getIconHeight())
            {
                int temp = width;
                width = height;
                height = temp;
                landscape = false;
            }
            // An image that already fits is returned as the original bytes, without re-encoding or
            // changing its format.
            if (originalImage.getIconWidth() <= width && originalImage.getIconHeight() <= height)
            {
                return bytes;
            }
            BufferedImage newImage;
            // Formats other than jpg get an alpha channel, so unfilled margins can stay
            // transparent. jpg uses plain RGB.
            if (!"jpg".equals(format))
            {
                newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            else
            {
                newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
            Graphics graphics = newImage.getGraphics();

            int newX = 0;
            int newY = 0;
            int newWidth = width;
            int newHeight = height;
            // scale to full width first
            newHeight = Math.round((float) width / originalImage.getIconWidth() * originalImage.getIconHeight());
            newY = height / 2 - newHeight / 2;
            // Example: a 200x400 image with a 100x80 limit is first swapped to an 80x100 box. The
            // height would be 160, so y would be -30. It is instead scaled to height 100 and width
            // round(100/400*200)=50, placed at x=40-25=15.
            if (newY < 0)
            {
                // not fitting full height: scale to full height instead
                newY = 0;
                newHeight = height;
                newWidth = Math.round((float) height / originalImage.getIconHeight() * originalImage.getIconWidth());
                newX = width / 2 - newWidth / 2;
            }
            // jpg and gif margins are painted white. png keeps the transparent pixels of the new
            // ARGB canvas.
            if ("jpg".equalsIgnoreCase(format) || "gif".equalsIgnoreCase(format))
            {
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, width, height);
            }
            graphics.drawImage(originalImage.getImage(), newX, newY, newWidth, newHeight, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if ("jpg".equalsIgnoreCase(format))
            {

                try
                {
                    //find a jpeg writer
                    Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(format);
                    // If no writer exists for the format, next throws and the catch below falls
                    // back to ImageIO.write.
                    ImageWriter iw = iter.next();
                    ImageWriteParam iwp = iw.getDefaultWriteParam();
                    // Explicit mode is required before setCompressionQuality, which otherwise
                    // throws.
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwp.setCompressionQuality(quality);

                    ImageOutputStream ios = new MemoryCacheImageOutputStream(bos);

                    iw.setOutput(ios);

                    IIOImage image = new IIOImage(newImage, null, null);
                    //create jpeg image
                    iw.write(null, image, iwp);
                    iw.dispose();
                }
                catch (Throwable t)
                {
                    // The fallback writes with the library's default quality, so the requested
                    // quality is lost.
                    CLog.L.log(CLog.LL_INF, "Using default ImageIO.write, exception: " + t.toString());
                    ImageIO.write(newImage, format, bos);
                }

            }
            else
            {
                ImageIO.write(newImage, format, bos);
            }
            bos.close();
            // Closing a ByteArrayOutputStream has no effect on its content, so the bytes are still
            // available here.
            return bos.toByteArray();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Error occurred when shrinking image", t);
            // Logged at info level and then rethrown, so callers must handle the failure.
            throw new ImageShrinkerException(t);
        }
    }

    /**
     * Manual test that shrinks a gif file to a 100x80 box and writes the result to another file.
     */
    public static void main(String[] args)
    {
        try
        {
            byte[] bytes = FileManager.readFile("C:/temp/aaaaademos/images/pictures/adressbuch.gif", true);

            byte[] newBytes = shrinkImage(bytes, 100, 80, 0.8f, "gif");

            FileManager.writeFile("c:/temp/abcdeedcba.gif", newBytes, true);

            System.out.println("OK");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

}
