/*
 * Keeps one foreground playable and one background audio playable, and stops or releases one when
 * the other takes over. Background audio state is passed on to the audio service through
 * MediaUtils and to a RemoteControlClient. A handler on the focused fragment's stopped signal
 * pauses and releases the foreground content. As a BroadcastReceiver, the class pauses audio on
 * becoming-noisy broadcasts and turns media buttons into background audio service actions.
 */
package com.briviza.services.portfolio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.content.overlays.AudioPlayable;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controls playback of media overlays.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
	@Inject
	MediaUtils _mediaUtils;

	/**
	 * This is the only field guarded by the instance lock, through its two synchronized accessors.
	 */
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;

	// foreground playable
	private IPlayableContent _foregroundPlayable = null;

	// background audio playable
	private static AudioPlayable _backgroundAudioPlayable = null;
	/**
	 * Registered whenever background audio is set, and unregistered and cleared once that audio
	 * becomes null.
	 */
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;

	// content fragment
	private CollectionFragment _fragment = null;


	// listen for background audio play state changes (play/pause) and update the Android RemoteControlClient to reflect any changes
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
	{
		@Override
		public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState playState)
		{
			// The identity check limits updates to the current background playable.
			if (_backgroundAudioPlayable == playable)
			{
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

				if (_backgroundAudioRemoteControlClient != null)
				{
					// Any state other than PLAYING is shown as paused.
					_backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};

	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			// When the fragment has no activity, nothing is paused.
			if (_fragment.getActivity() != null)
			{
				// on config changes, no need to stop anything
				if (!_fragment.getActivity().isChangingConfigurations() && _foregroundPlayable != null)
				{
					// pause ...
					_foregroundPlayable.getPlayDelegate().pause();
					// The playable stays as the focus content after release, unless the activity
					// is finishing.
					_foregroundPlayable.getPlayDelegate().release();

					// clear
					if (_fragment.getActivity().isFinishing())
					{
						_foregroundPlayable = null;
					}
				}

			}
		}
	};

	@Inject
	public MediaPlaybackManager()
	{
		// inject dependencies when the application is available
		if (MainApplication.getApplication() != null)
		{
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
	}

	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel vo)
	{
		_fullscreenVideoOverlay = vo;
	}

	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
	{
		return _fullscreenVideoOverlay;
	}

	public void setFocusContent(IPlayableContent playable, CollectionFragment fragment)
	{
		// Passing the same playable again does nothing, and that includes ignoring a different
		// fragment.
		if (_foregroundPlayable != playable)
		{
			// only stop background audio when the new foreground content isn't null (focus is being changed from one content to another, not ended)
			stopPlayables(playable != null, true);

			// When stopPlayables stopped the old foreground playable it also nulled it, and this
			// line replaces it. Passing null as the playable stops only the foreground and leaves
			// background audio playing.
			_foregroundPlayable = playable;

			// listen to the stopped signal of the new fragment
			if (_fragment != fragment)
			{
				// The handler is detached from the old fragment so that the old fragment's stop
				// cannot pause the new content.
				if (_fragment != null)
				{
					_fragment.getStoppedSignal().remove(_fragmentPausedHandler);
				}
				// A null fragment is kept too, so the next fragment, even the same one again, is
				// listened to.
				_fragment = fragment;
				if (fragment != null)
				{
					_fragment.getStoppedSignal().add(_fragmentPausedHandler);
				}
			}
		}
	}

	public void setBackgroundAudioPlayable(AudioPlayable playable)
	{
		// When the playable is the same, the stop and listener swap are skipped, but the code
		// below still re-registers the client, rewrites the metadata and forces PLAYING.
		if (_backgroundAudioPlayable != playable)
		{
			// always stop the current background audio
			// only stop foreground media when the new audio isn't null
			stopPlayables(true, playable != null);

			if (_backgroundAudioPlayable != null)
			{
				// The old playable's listener is cleared so it can no longer push state for audio
				// that was replaced.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}

			_backgroundAudioPlayable = playable;
			if (_backgroundAudioPlayable != null)
			{
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Syncs the notification with the current play state right away. This runs before
				// the client is registered below, so its remote-control update reaches the
				// previously registered client, if there is one.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}

		if (_backgroundAudioPlayable != null)
		{
			// Registered again on every call that has non-null background audio.
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

			String remoteControlTitle = _backgroundAudioPlayable.getDisplaySubtext();

			// Passing true starts the edit from empty metadata, so no fields are left over from
			// earlier audio. The subtext fills the author, artist and album fields.
			RemoteControlClient.MetadataEditor metaDataEditor = _backgroundAudioRemoteControlClient.editMetadata(true);
			metaDataEditor //
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle()) //
					.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, remoteControlTitle) //
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, remoteControlTitle) //
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, remoteControlTitle) //
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
			metaDataEditor.apply();

			// Forced to playing whatever the playable's actual state is. Later changes come
			// through the listener.
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		else if (_backgroundAudioRemoteControlClient != null)
		{
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}

	/**
	 * Only the foreground playable is nulled here; callers replace the background field
	 * themselves. For example, setBackgroundAudioPlayable(null) calls this with true, false.
	 */
	private void stopPlayables(boolean stopBackground, boolean stopForeground)
	{
		if (_backgroundAudioPlayable != null && stopBackground)
		{
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}

		if (_foregroundPlayable != null && stopForeground)
		{
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	public IPlayableContent getFocusContent()
	{
		return _foregroundPlayable;
	}

	public AudioPlayable getBackgroundAudioPlayable()
	{
		return _backgroundAudioPlayable;
	}

	public void onFocusEntityChanged()
	{
		if (_foregroundPlayable != null)
		{
			// Reset rather than pause. Background audio is left untouched.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// handle becoming noisy events for any playing audio
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
		{
			// instanceof is false for null, so this also covers the case where there is no
			// foreground content.
			if (_foregroundPlayable instanceof AudioPlayable)
			{
				IPlayable foregroundDelegate = _foregroundPlayable.getPlayDelegate();
				AudioOverlay overlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();

				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);

				foregroundDelegate.pause();
			}

			if (_backgroundAudioPlayable != null)
			{
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
						_backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
		// handle button presses when background audio is running
		else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP)
		{
			String playableAction = null;
			// Any other key code leaves the action null, so nothing is sent.
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				{
					playableAction = "PLAY_BACKGROUND_AUDIO";
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				{
					playableAction = "PAUSE_BACKGROUND_AUDIO";
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_STOP:
				{
					playableAction = "STOP_BACKGROUND_AUDIO";
					break;
				}
				// A headset hook press and a play/pause key both toggle the audio.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				{
					playableAction = "TOGGLE_BACKGROUND_AUDIO";
					break;
				}
			}

			// request that the audio service perform the playable action
			if (playableAction != null)
			{
				// The action goes to the audio service instead of the play delegate, so the
				// service carries out the requested action.
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, playableAction);
			}
		}
	}
}
