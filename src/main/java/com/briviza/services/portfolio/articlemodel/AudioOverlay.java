package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

import java.util.List;

/**
 * Audio overlay attributes.
 */
public class AudioOverlay extends Overlay {
    /**
     * The remote uri of the audio asset file.
     */
    public Uri uri;

    /**
     * If true, the audio will be played automatically once it is visible to the user.
     * If false, the audio will be played only when the user presses the button.
     */
    public boolean autoStart = false;

    /**
     * Number of milliseconds to wait before the audio will load and start
     * to play after it becomes visible to user. It does not apply when autostart=false.
     */
    public int autoStartDelay = 0;

    /**
     * The local file name of the audio source file.
     */
    public String source;

    /**
     * If true, the sound will continue playing when the article leaves the screen.
     */
    public boolean continuePlayingInBackground = false;

    /**
     * List of assets to be displayed when the audio is playing.
     */
    public List<Asset> playAssets;

    /**
     * List of assets to be displayed when the audio is not playing.
     */
    public List<Asset> pauseAssets;

    /**
     * uri and source start null. playAssets and pauseAssets are not allocated here and stay null
     * until lists are assigned. autoStartDelay matters only when autoStart is true.
     */
    public AudioOverlay(String id) {
        super(id);
    }
}
