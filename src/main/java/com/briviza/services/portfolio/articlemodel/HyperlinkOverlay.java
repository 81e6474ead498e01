package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * Attributes describing the behavior of a hyperlink overlay without a button (i.e. no onEvent bindings)
 */
public class HyperlinkOverlay extends Overlay
{
	/**
	 * If <i>true</i>, the user will be prompted for confirmation.
	 */
	public boolean requestNavigationConfirmation = false;
	/**
	 * If <i>true</i>, non-http(s) links will be opened in a third party application.
	 */
	public boolean openInApplication = false;

	/**
	 * The overlay uri.
	 */
	public Uri uri;

	/**
	 * A URI description (optional; for debugging)
	 */
	public String uriDescription;

	/**
	 * Up and down state images for the link. Each is given as a remote uri plus a local source
	 * name, and all start null.
	 */
	public Uri   upStateAssetUri;
	public Uri   downStateAssetUri;
	public String downStateAssetSource;
	public String upStateAssetSource;


	public HyperlinkOverlay(String id)
	{
		super(id);
	}
}
