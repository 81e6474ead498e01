package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * Video overlay attributes.
 */
public class VideoOverlay extends Overlay
{
	/**
	 * The remote uri of the video asset file.
	 */
	public Uri uri;

	/**
	 * If true, the video will play into the video overlay.
	 */
	public boolean playInContext = true;

	/**
	 * If true, video will show playback controls by default.
	 */
	public boolean showControlsByDefault = false;

	/**
	 * If true, the video will be played automatically once it is visible to the user.
	 * If false, the video will be played only when the user presses the button.
	 */
	public boolean autoStart = false;

	/**
	 * Number of milliseconds to wait before the video will load and start
	 * to play after it becomes visible to user. It does not apply when autostart=false.
	 */
	public int autoStartDelay = 0;

	/**
	 * The local file name of the video source file.
	 */
	public String source;

	/**
	 * If true, the video is hidden after it completes playback.
	 */
	public boolean hideWhenFinishedPlaying = true;

	/**
	 * If false, user will not be able to pause a playing video.
	 */
	public boolean allowPause = true;

	/**
	 * By default the video plays in context, hides after playback and can be paused.
	 * autoStartDelay is ignored unless autoStart is true. uri and source start null.
	 */
	public VideoOverlay(String id)
	{
		super(id);
	}
}
