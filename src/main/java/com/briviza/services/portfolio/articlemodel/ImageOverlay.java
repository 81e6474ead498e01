package com.briviza.services.portfolio.articlemodel;

/**
 * An image overlay contains a single image, which can scale
 * within the area covered by the tiles provided for this overlay.
 */
public class ImageOverlay extends Overlay
{
	/**
	 * The background color (if any) for this image.
	 */
	public int backgroundColor = 0;
	/**
	 * The scaling behavior allowed for this image.
	 */
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	/**
	 * The vertical justification when using non-isomorphic scaling behavior.
	 */
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	/**
	 * The horizontal justification when using non-isomorphic scaling behavior.
	 */
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	/**
	 * The overlay asset.
	 */
	public Asset asset;
	/**
	 * The overlay thumbnail asset (optional).
	 */
	public Asset thumbnail;
	/**
	 * The background color to use for pdf pages (opaque white by default).
	 */
	public int pdfBackgroundColor = 0xffffffff;

	/**
	 * Defaults: no scaling and centered on both axes. The background is 0, which as an ARGB int is
	 * fully transparent, and the PDF background is opaque white. Justification applies only to
	 * anisomorphic scaling.
	 */
	public ImageOverlay(String id)
	{
		super(id);
	}
}
