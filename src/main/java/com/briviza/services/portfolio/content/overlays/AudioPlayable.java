package com.briviza.services.portfolio.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.PauseOverlayAction;
import com.briviza.services.portfolio.articlemodel.StartOverlayAction;
import com.briviza.services.portfolio.articlemodel.StopOverlayAction;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.content.IPlayableContent;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.ContentPlayDelegate;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.content.overlays.binding.IOverlayActionTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.utils.MediaUtils;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

/**
 * Plays one audio overlay through a lazily created MediaPlayer. The play delegate holds the wanted
 * state, and the player callbacks bring the player in line with it. All state changes happen on
 * the main thread.
 */
public class AudioPlayable implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
	IPlayableContent, AudioManager.OnAudioFocusChangeListener, IOverlayActionTarget {
	public interface ProgressListener {
		void onProgress(boolean isPlaying, int progress, int duration);
	}
	
	private MediaPlayer _mediaPlayer;
	private int _seekProgress;
	private int _duration;
	private boolean _hasDeviceAudioFocus;
	private boolean _isMediaPlayerPrepared;
	/**
	 * @see #_progressRunnable
	 */
	private ProgressListener _progressListener;
	/**
	 * The frequency that {@link #_progressRunnable} will update {@link #_progressListener}.
	 * <p />
	 * Defaults to 314 ms; shortened once the player is prepared if a pause asset count {@link #_pauseAssetCount} is given.
	 * @see #_progressListener
	 */
	private int _progressUpdateInterval;
	
	private final AudioOverlay _audioOverlay;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;
	/**
	 * Only used once the player is prepared, to shorten the progress update interval. Zero or less
	 * leaves the interval at 314 ms.
	 */
	private final int _pauseAssetCount;
	private final Article _article;
	private final CollectionFragment _fragment;
	private final IPlayable _playDelegate;
	
	public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager, CollectionFragment fragment) {
		_mediaPlayer = null;
		_seekProgress = 0;
		_duration = 0;
		_hasDeviceAudioFocus = false;
		_isMediaPlayerPrepared = false;
		
		_progressListener = null;
		_progressUpdateInterval = 314;
		
		_pauseAssetCount = pauseAssetCount;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_article = article;
		_fragment = fragment;
		_audioOverlay = audioOverlay;
		_playDelegate = new ContentPlayDelegate(this) {
			/**
			 * Must be on the main thread.
			 * {@inheritDoc}
			 * @see	#onAudioFocusChange(int)
			 */
			@Override
			public boolean play() {
				// Listener callbacks and _progressRunnable touch the same fields without locking,
				// so every state change is kept on the main thread.
				if (_threadUtils.isMainThread() == false) throw new CalledFromWrongThreadException("Must call play() on main thread");
				
				final boolean startedAtAllStatesEqualPlaying = super.play();
				if (startedAtAllStatesEqualPlaying) {
					// A media player exists only between the first play and the next reset or
					// release. Creating it here registers this playable with the playback manager
					// first.
					if (_mediaPlayer == null) {
						try {
							DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
							if (_audioOverlay.continuePlayingInBackground == true) {
								_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
							} else {
								_mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
							}
							
							//Kick off the media player. Will call the callbacks asynchronously.
							_mediaPlayer = _mediaUtils.getMediaPlayer();

							_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
							_mediaPlayer.setOnErrorListener(AudioPlayable.this);
							_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
							_mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
							_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							// Playback does not start here. onPrepared sees the PLAYING state and
							// starts it. Playing again before preparation finishes does nothing,
							// since the player is neither null nor prepared.
							_mediaPlayer.prepareAsync(); // prepare async to not block main thread
							//After prepareAsync completes, onPrepared will be called and it will set the volume + start playing
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
							/* Handle any other errors that might occur */
							reset();
							release();
						}
					} else if (_isMediaPlayerPrepared && _mediaPlayer.isPlaying() == false) {
						gainFocusAndStartPlaying();
					}
				}
				
				return startedAtAllStatesEqualPlaying;
			}
			
			/**
			 * Must be on the main thread.
			 * {@inheritDoc}
			 * @see	#onAudioFocusChange(int)
			 */
			@Override
			public boolean pause() {
				if (_threadUtils.isMainThread() == false) throw new CalledFromWrongThreadException("Must call pause() on main thread");
				
				final boolean pausedAtAllStatesEqualPaused = super.pause();
				if (pausedAtAllStatesEqualPaused) {
					if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
						DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
						_mediaPlayer.pause();
					}
				}
				
				return pausedAtAllStatesEqualPaused;
			}
			
			/**
			 * Releases the media player, keeping the current position.
			 * Must be on the main thread.
			 * Will also abandon focus to release the AudioManager.
			 */
			@Override
			public void release() {
				if (_threadUtils.isMainThread() == false) throw new CalledFromWrongThreadException("Must call release() on main thread");
				
				super.release();
				if (_mediaPlayer != null) {
					DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
					
					if (_progressListener != null) {
						_progressListener.onProgress(false, _seekProgress, _duration);
					}
					// Read before release(), because a released MediaPlayer can no longer report
					// its position. onPrepared seeks back to this value on the next play.
					_seekProgress = _mediaPlayer.getCurrentPosition();
					
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;
					
					abandonFocus();
				}
			}
			
			/**
			 * Must be on the main thread.
			 * {@inheritDoc}
			 * @see	#onAudioFocusChange(int)
			 */
			@Override
			public boolean reset() {
				if (_threadUtils.isMainThread() == false) throw new CalledFromWrongThreadException("Must call reset() on main thread");
				
				// Cleared before the delegate check, so a reset always rewinds to the start even
				// when super.reset() returns false.
				_seekProgress = 0;
				if (_progressListener != null) {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
				
				final boolean resetAtAllStatesEqualReset = super.reset();
				if (resetAtAllStatesEqualReset) {
					DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
					
					if (_mediaPlayer != null) {
						_mediaPlayer.release();
						_mediaPlayer = null;
						_isMediaPlayerPrepared = false;
						
						abandonFocus();
					}
				}
				
				return resetAtAllStatesEqualReset;
			}
			
			@Override
			public boolean changeVolume(float volume) {
				final boolean volumeChangedAtAllStatesEqualVolumeChanged = super.changeVolume(volume);
				if (volumeChangedAtAllStatesEqualVolumeChanged) {
					// An unprepared player is skipped. onPrepared applies the delegate's volume
					// once preparation finishes.
					if (_mediaPlayer != null && _isMediaPlayerPrepared) {
						_mediaPlayer.setVolume(volume, volume);
					}
				}
				
				return volumeChangedAtAllStatesEqualVolumeChanged;
			}
		};
	}
	
	/**
	 * Notifies the progress listener of the current progress and keeps re-posting itself while playing.
	 * Must only be accessed from the main thread.
	 */
	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (_progressListener == null) {  //Progress listener is not set
				return;
			} else if (_mediaPlayer == null || !_isMediaPlayerPrepared) {  //Not playing or not prepared. Just notify listener.
				_progressListener.onProgress(false, _seekProgress, _duration);				
				return;
			}
			
			boolean isPlaying = false;
			// MediaPlayer throws IllegalStateException in states where it cannot be queried. In
			// that case the old position is reported as not playing and the loop stops.
			try {  //If cannot determine if currently playing, then assume paused and no updates.
				isPlaying = _mediaPlayer.isPlaying();
				_seekProgress = _mediaPlayer.getCurrentPosition();  //Sync _seekProgress with the media player's progress.
			} catch (IllegalStateException e) {}
			
			_progressListener.onProgress(isPlaying, _seekProgress, _duration);
			
			//Post the next update if currently playing.
			if (isPlaying) {
				// The loop continues only while playing. Pausing or releasing lets it die out, and
				// gainFocusAndStartPlaying starts it again.
				_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
			}
		}
	};
	
	/**
	 * Sets the progress listener for the audio controller and posts an update to that listener.
	 * Can be used to sync the UI with the current progress.
	 * Set to null to stop receiving updates.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		_progressListener = progressListener;
		
		if (_progressListener != null) {
			// Posted instead of called directly, so the first update reaches the listener on the
			// UI thread.
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}
	
	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}
	
	public Article getArticle() {
		return _article;
	}
	
	private void gainFocusAndStartPlaying() {
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
		
		// The player starts only once focus is granted. A refused request sets the delegate to
		// paused so its state matches the silent player.
		int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_hasDeviceAudioFocus = true;
			_mediaPlayer.start();
			if (_progressListener != null) {
				_threadUtils.postOnUiThread(_progressRunnable, 0, true);
			}
		} else {
			_playDelegate.pause();
		}
	}
	
	private void abandonFocus() {
		if (_hasDeviceAudioFocus) {
			// The flag makes this safe to call from both reset and release. Focus is abandoned
			// only if it was granted.
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}
	
	/**
	 * @return	A display title which can be used by the overlay to identify itself.
	 * Falls back to the overlay id if the article has no title.
	 */
	public String getDisplayTitle() {
		String displayTitle = _article.getTitle();
		// A title that is only whitespace counts as missing.
		if (displayTitle == null || displayTitle.trim().isEmpty()) {
			displayTitle = _audioOverlay.id;
		}
		
		return displayTitle.trim();
	}
	
	/**
	 * @return	A display subtext which can be used by the overlay to identify itself.
	 */
	public String getDisplaySubtext() {
		//TODO: add in display subtext implementation
		return "placeholder subtext";
	}
	
	/**
	 * @return	the total duration of this media player's media file in milliseconds.
	 * Will return zero until the player has been prepared.
	 */
	public int getDuration() {
		return _duration;
	}
	
	/**
	 * @return	the last known playback position in milliseconds.
	 */
	public int getProgress() {
		return _seekProgress;
	}
	
	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggeringType) {
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PauseOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof StopOverlayAction) {
			// Stop rewinds to zero and frees the player. Actions of any other type are ignored.
			_playDelegate.reset();
			_playDelegate.release();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Callbacks from a player that was already released or replaced are ignored.
		if (mediaPlayer == null || _mediaPlayer != mediaPlayer) return;
		
		DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
		
		_isMediaPlayerPrepared = true;
		_duration = _mediaPlayer.getDuration();
		if (_duration > 0 && _pauseAssetCount > 0) {  //Use pause asset count as a guide for how long each progress should take.
			//Note that this is an estimate based on the planned number of pause assets, and not the eventual ones visited during playback.  
			_progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
		}
		
		// must seek to the starting position for sync
		_mediaPlayer.seekTo(_seekProgress);
		_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
		
		// apply the target state
		switch (_playDelegate.getPlayState()) {
			case PLAYING:
				gainFocusAndStartPlaying();
				break;
			case PAUSED:
			case RESET:
			default:
				break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		//Called on playback completed; reset and release the player.
		if (mediaPlayer == null || _mediaPlayer != mediaPlayer) return;
		
		DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
		_playDelegate.reset();
		_playDelegate.release();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		//Called to indicate an error.
		//Return true if the method handled the error, false if it didn't.  
		//If return false, onCompletion will be called.
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
		// Returning false makes MediaPlayer call onCompletion, which resets and releases this
		// playable.
		return false;
	}

	@Override
	/**
	 * Ducks, pauses, releases or restores the volume depending on the audio focus change.
	 */
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
				// Restores the volume lowered by the duck case below.
				_playDelegate.changeVolume(1.0F);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
				// Release keeps the current position, so a later play resumes from where focus was
				// lost.
				_playDelegate.pause();
				_playDelegate.release();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
				_playDelegate.pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
				_playDelegate.changeVolume(0.2F);
				break;
			default:
				DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
				break;
		}
	}
}
