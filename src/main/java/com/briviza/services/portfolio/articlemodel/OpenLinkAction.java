package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * Opens a link.
 */
public final class OpenLinkAction extends OverlayAction
{
	/**
	 * The uri to open when this action is triggered.
	 */
	public Uri uri = null;
	/**
	 * If <i>true</i>, the user will be prompted for confirmation.
	 */
	public boolean requestConfirmation = false;
	/**
	 * If <i>true</i>, links will be opened in the app.
	 */
	public boolean openInApp = false;

	/**
	 * Create an action that opens a link.
	 * @param uri -  The uri to open when this action is triggered.
	 * @param requestConfirmation - request user confirmation before opening a link.
	 * @param openInApp - open links in app.
	 */
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		// Field initializers run before these assignments, so the constructor arguments always
		// win. uri is stored as given.
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
