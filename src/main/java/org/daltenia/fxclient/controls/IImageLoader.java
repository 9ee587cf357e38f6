package org.daltenia.fxclient.controls;

import javafx.scene.image.Image;

/**
 * Source of images and style information for the controls; a page is the image loader of all the
 * controls it creates.
 */
public interface IImageLoader {

	/**
	 * Returns the image of a reference as used in the page XML; never null.
	 */
	public Image loadImageIcon(String relURL);

	/**
	 * Name of the style of the page, e.g. "defaultfx".
	 */
	public String getStyle();

	/**
	 * Server and web application part of the page address, e.g. "http://host:8080/demo".
	 */
	public String getWebAppUrlNS();

	/**
	 * Forgets the images loaded so far.
	 */
	public void clearImageBuffer();

}
