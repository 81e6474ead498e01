package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * Web content overlay attributes.
 */
public class WebviewOverlay extends Overlay
{
	/**
	 * The uri of the web page to display.
	 */
	public Uri uri;
	public boolean hasSoftBottom = false;

	/**
	 * If true, the web page will be loaded automatically once it is visible to the user.
	 * If false, the web page will be loaded only when the user presses the button.
	 */
	public boolean autoStart = false;

	/**
	 * Number of milliseconds to wait before the web page will load once
	 * it becomes visible to user. It does not apply when autostart=false.
	 */
	public int autoStartDelay = 0;

    /**
     * Sets the WebView's background to transparent.
     */
    public boolean useTransparentBackground = false;

    /**
     * If true, the user can interact with the webview - entering text or invoking form actions.
     * The default is true.
     */
    public boolean userInteractionEnabled = true;

    /**
     * If true, the content will be scaled to the view dimensions.
     */
    public boolean scaleContentToFit = false;

    /**
     * Whether this webview content is trusted. Defaults to false.
     */
    public boolean isTrustedContent = false;

    /**
     * Defaults: no autostart and no transparent background. Interaction is enabled and content is
     * not scaled to fit. isTrustedContent is false, so trust must be set explicitly. uri starts
     * null.
     */
    public WebviewOverlay(String id)
	{
		super(id);
	}
}
