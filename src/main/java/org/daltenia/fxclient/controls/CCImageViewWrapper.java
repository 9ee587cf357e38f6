/*
 * Lays out one ImageView inside a bordered Pane. The compute methods report either an explicit
 * size or the image's natural size plus insets, and layoutChildren places and fits the view in the
 * inner area. Explicit sizes, ratio keeping and alignment are fields that layoutChildren reads on
 * each pass. The ratio and alignment setters request a new layout, while the explicit-size setters
 * only store the value. When withClipping() returns true, the clip is reset to an empty rectangle
 * on image changes and recomputed at the start of each layout.
 */
package org.daltenia.fxclient.controls;

import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.daltenia.fxclient.cccontrols.ICCConstants;

/**
 * Wrapper around ImageView that sets height including the control border etc.
 */
public class CCImageViewWrapper extends Pane {

	Image m_image;

	ImageView m_imageView;

	/**
	 * A value below zero means no explicit width. The size and layout methods act only on values
	 * above zero, while resetClipping already accepts zero.
	 */
	int m_explicitWidth = -1;

	int m_explicitHeight = -1;

	/**
	 * Used when no exact-size branch applies: true scales the image to fit and keeps its aspect
	 * ratio, while false stretches it over the whole inner area.
	 */
	boolean m_keepRatio = true;

	ICCConstants.VALIGN m_valign = ICCConstants.VALIGN.MIDDLE;

	ICCConstants.ALIGN m_align = ICCConstants.ALIGN.CENTER;

	boolean mm_withClipping = true;

	public CCImageViewWrapper() {
		m_imageView = new ImageView();
		getChildren().add(m_imageView);
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
	}

	public CCImageViewWrapper(boolean withClipping) {
		m_imageView = new ImageView();
		mm_withClipping = withClipping;
		getChildren().add(m_imageView);
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
	}

	public CCImageViewWrapper(Image image) {
		m_imageView = new ImageView();
		getChildren().add(m_imageView);
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
		setImage(image);

	}

	public CCImageViewWrapper(Image image, boolean withClipping) {
		m_imageView = new ImageView();
		mm_withClipping = withClipping;
		getChildren().add(m_imageView);
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
		setImage(image);

	}

	public void initWithClipping(boolean value) {
		mm_withClipping = value;
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
	}

	public ImageView getImageView() {
		return m_imageView;
	}

	/**
	 * The clip is cleared before the image is swapped, and the next layout's resetClipping
	 * recomputes it.
	 */
	public void setImage(Image image) {
		if (withClipping())
			setClip(new Rectangle(0, 0, 0, 0));
		m_image = image;
		m_imageView.setImage(image);
	}

	public Image getImage() {
		return m_image;
	}

	public void setExplicitWidth(int value) {
		m_explicitWidth = value;
	}

	public void setExplicitHeight(int value) {
		m_explicitHeight = value;
	}

	public void setKeepRatio(boolean value) {
		m_keepRatio = value;
		requestLayout();
	}

	public void setValign(ICCConstants.VALIGN value) {
		m_valign = value;
		requestLayout();
	}

	public void setAlign(ICCConstants.ALIGN halign) {
		m_align = halign;
		requestLayout();
	}

	/**
	 * In each direction the clip takes the larger of two sizes: the image size (or the explicit
	 * size when one is set) and the pane's actual size. For a 100x50 image with explicit width 80
	 * in a 120x40 pane, the clip is 120x50.
	 */
	private void resetClipping() {
		if (!withClipping())
			return;
		if (m_image == null)
			return;
		double width = m_image.getWidth();
		double height = m_image.getHeight();
		if (m_explicitWidth >= 0)
			width = (double) m_explicitWidth;
		if (m_explicitHeight >= 0)
			height = (double) m_explicitHeight;
		if (getWidth() > width)
			width = getWidth();
		if (getHeight() > height)
			height = getHeight();
		setClip(new Rectangle(0, 0, width, height));
	}

	/**
	 * An explicit height wins and is returned without insets. Otherwise the result is the image
	 * height plus top and bottom insets, or the empty ImageView's own minimum when there is no
	 * image. The other three compute methods follow the same pattern.
	 */
	@Override
	protected double computeMinHeight(double height) {
		Insets borderInsets = getInsets();
		if (m_explicitHeight > 0)
			return m_explicitHeight;
		if (m_image != null) {
			return m_image.getHeight() + borderInsets.getTop() + borderInsets.getBottom();
		} else
			return m_imageView.minHeight(height);
	}

	@Override
	protected double computeMinWidth(double width) {
		Insets borderInsets = getInsets();
		if (m_explicitWidth > 0)
			return m_explicitWidth;
		if (m_image != null)
			return m_image.getWidth() + borderInsets.getLeft() + borderInsets.getRight();
		else
			return m_imageView.minWidth(width);
	}

	@Override
	protected double computePrefHeight(double height) {
		Insets borderInsets = getInsets();
		if (m_explicitHeight > 0)
			return m_explicitHeight;
		if (m_image != null) {
			return m_image.getHeight() + borderInsets.getTop() + borderInsets.getBottom();
		} else
			return m_imageView.prefHeight(height);
	}

	@Override
	protected double computePrefWidth(double width) {
		Insets borderInsets = getInsets();
		if (m_explicitWidth > 0)
			return m_explicitWidth;
		if (m_image != null)
			return m_image.getWidth() + borderInsets.getLeft() + borderInsets.getRight();
		else
			return m_imageView.prefWidth(width);
	}

	/**
	 * The inner area is the pane size minus insets. With no explicit dimension the view is first
	 * fitted to the whole area, and the later branches can override that placement.
	 */
	@Override
	protected void layoutChildren() {
		resetClipping();
		Insets borderInsets = getInsets();
		double x = borderInsets.getLeft();
		double y = borderInsets.getTop();
		double width = getWidth() - borderInsets.getLeft() - borderInsets.getRight();
		double height = getHeight() - borderInsets.getTop() - borderInsets.getBottom();

		//
		// no explicit width and height:
		//
		// image view is fitted to the whole available area
		//
		if (m_explicitHeight > 0 || m_explicitWidth > 0) {
			;
		} else {
			m_imageView.resizeRelocate(x, y, width, height);
			m_imageView.setFitHeight(height);
			m_imageView.setFitWidth(width);
		}

		//
		// image geometry same as the explicitly set geometry
		//
		if (m_image != null && m_explicitHeight > 0 && m_explicitWidth > 0 && getWidth() >= m_explicitWidth
				&& getHeight() >= m_explicitHeight && m_explicitWidth == m_image.getWidth()
				&& m_explicitHeight == m_image.getHeight()) {
			// The image matches both explicit dimensions and the pane is at least that large, so
			// the image is shown at its own size and only aligned.
			double xPos = calculateLeftPosition(x, width, m_explicitWidth);
			double yPos = calculateTopPosition(y, height, m_explicitHeight);
			m_imageView.resizeRelocate(xPos, yPos, m_explicitWidth, m_explicitHeight);
			m_imageView.setFitHeight(m_explicitHeight);
			m_imageView.setFitWidth(m_explicitWidth);
			return;
		}

		// Both explicit dimensions are set and the ratio is not kept, so the view is stretched to
		// the explicit size and aligned.
		if (m_image != null && m_explicitHeight > 0 && m_explicitWidth > 0 && !m_keepRatio) {
			double xPos = calculateLeftPosition(x, width, m_explicitWidth);
			double yPos = calculateTopPosition(y, height, m_explicitHeight);
			m_imageView.resizeRelocate(xPos, yPos, m_explicitWidth, m_explicitHeight);
			m_imageView.setFitHeight(m_explicitHeight);
			m_imageView.setFitWidth(m_explicitWidth);
			return;
		}

		if (m_keepRatio) {

			double maxToWidth = width;
			double maxToHeight = height;

			double imageHeight = 0.0;
			double imageWidth = 0.0;
			if (m_image != null) {
				imageHeight = m_image.getHeight();
				imageWidth = m_image.getWidth();
			}

			if (imageWidth == maxToWidth && imageHeight == maxToHeight) {
				// if image has exactly the same dimensions as max, no ratio
				// calculation is required
				m_imageView.resizeRelocate(x, y, width, height);
				m_imageView.setFitHeight(height);
				m_imageView.setFitWidth(width);
				return;
			}

			// The image is first fitted to the full width, with its height derived from the ratio.
			// If that height exceeds the area by more than 0.5, it is fitted to the height
			// instead. A 200x100 image in a 100x100 area becomes 100x50 at y+25 when centered, and
			// a 100x200 image becomes 50x100.
			double newWidth = maxToWidth;
			double newHeight = imageHeight * maxToWidth / imageWidth;
			if (newHeight > maxToHeight + 0.5) {
				newHeight = maxToHeight;
				newWidth = imageWidth * maxToHeight / imageHeight;
			}

			m_imageView.setX(x);
			m_imageView.setY(y);
			m_imageView.setFitHeight(newHeight);
			m_imageView.setFitWidth(newWidth);

			double newX = calculateLeftPosition(x, width, newWidth);
			double newY = calculateTopPosition(y, height, newHeight);
			m_imageView.resizeRelocate(newX, newY, newWidth, newHeight);
		} else {
			// The ratio is not kept and no explicit branch applied, so the view fills the inner
			// area.
			m_imageView.setX(x);
			m_imageView.setY(y);
			m_imageView.setFitHeight(height);
			m_imageView.setFitWidth(width);
			m_imageView.resizeRelocate(x, y, width, height);
		}
	}

	/**
	 * TOP keeps y, BOTTOM moves the image to the lower edge, and any other value centers it. With
	 * y=5, available height 100 and image height 50, the results are 5, 55 and 30.
	 */
	protected double calculateTopPosition(double y, double availableHeight, double imageHeight) {

		switch (m_valign) {

		case TOP:
			return y;

		case BOTTOM:
			return y + (availableHeight - imageHeight);

		default:
			return y + (availableHeight - imageHeight) / 2;
		}
	}

	/**
	 * The same rule applies horizontally: LEFT, RIGHT, otherwise centered.
	 */
	protected double calculateLeftPosition(double x, double availableWidth, double imageWidth) {

		switch (m_align) {

		case LEFT:
			return x;

		case RIGHT:
			return x + (availableWidth - imageWidth);

		default:
			return x + (availableWidth - imageWidth) / 2;
		}
	}

	/**
	 * Decides whether any clip code runs. It returns false here, so the mm_withClipping flag has
	 * no effect unless a subclass overrides this method.
	 */
	protected boolean withClipping() {
		return false;
	}
}
