package com.briviza.services.portfolio.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.content.overlays.AudioPlayable;
import com.briviza.services.portfolio.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class to help handle media buttons and control playing of the media.
 */
@Singleton
public class MediaUtils
{

	private final AudioManager _audioManager;

	@Inject
	public MediaUtils()
	{
		// Looked up once from the application context, so no Activity is held.
		_audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Registers a broadcast receiver to handle the media button click events.
	 * 
	 * @param mediaReceiver
	 *            the broadcast reciever to handle the media button click events
	 */
	public void registerMediaButtonEventReceiver(BroadcastReceiver mediaReceiver)
	{
		// Add Media Button receiver. This class will handle the media button click events.
		ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), mediaReceiver
				.getClass().getName());
		// Only the receiver's class name is registered, not the instance passed in.
		_audioManager.registerMediaButtonEventReceiver(componentName);
	}

	/** Registers a media button event receiver and RemoteControlClient. */
	public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaReceiver)
	{
		// The media button receiver is registered before the RemoteControlClient that depends on
		// it.
		registerMediaButtonEventReceiver(mediaReceiver);

		// Add the class to handle Remote Control events
		ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), mediaReceiver
				.getClass().getName());
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(componentName);
		// Request code 0 with no flags, so repeat calls for the same component get back a matching
		// PendingIntent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0,
				mediaButtonIntent, 0);

		// Add RemoteControlClient
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		// Callers pass the returned client to unregisterRemoteControlClient when they are done
		// with it.
		_audioManager.registerRemoteControlClient(remoteControlClient);
		// Only play, pause and stop are offered to remote controls.
		remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
				| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

		return remoteControlClient;
	}

	/**
	 * Unregisters the given remote control client.
	 */
	public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient)
	{
		_audioManager.unregisterRemoteControlClient(remoteControlClient);
	}

	/**
	 * Get the audio manager.
	 * 
	 * @return the audio manager
	 */
	public AudioManager getAudioManager()
	{
		return _audioManager;
	}

	/**
	 * Get a new MediaPlayer instance.
	 * 
	 * @return a new MediaPlayer instance
	 */
	public MediaPlayer getMediaPlayer()
	{
		// Returns a new instance on each call; the caller owns it and must release it.
		return new MediaPlayer();
	}

	/**
	 * Start the Background Audio Service for an audio that needs to play in background even if the viewer is not
	 * active.
	 * 
	 * @param source
	 *            the source of the audio
	 * @param action
	 *            control action
	 */
	public void startBackgroundAudioService(AudioPlayable source, String action)
	{
		Intent serviceIntent = new Intent(action);
		// String.valueOf turns a null uri into the text "null".
		serviceIntent.putExtra("playable_uri", String.valueOf(source.getAudioOverlay().uri));
		// The explicit class name picks the service; the action only carries the command.
		serviceIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
		MainApplication.getAppContext().startService(serviceIntent);
	}
}
