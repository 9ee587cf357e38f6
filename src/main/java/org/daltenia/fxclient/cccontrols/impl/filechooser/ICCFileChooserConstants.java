package org.daltenia.fxclient.cccontrols.impl.filechooser;

/**
 * Constants of the file chooser controls.
 */
public interface ICCFileChooserConstants
{
    /**
     * Lowercased extensions of the files that JavaFX can show as images.
     */
    String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp" };
}
