/*
 * Runs a foreground service that shows an ongoing notification for the audio overlay that
 * MediaPlaybackManager holds as its background playable, and drives that overlay's play delegate.
 * onCreate injects the dependencies and builds the notification template. On every start command,
 * updatePlayable fetches the current playable again, fills in the notification and reposts it, and
 * the intent's action string is then mapped onto the delegate. The notification's play/pause and
 * close buttons send intents back to this service, so a tap comes in through onStartCommand. When
 * there is no playable, or when a stop or reset happens, the service stops itself.
 */
package com.briviza.services.portfolio.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

	/**
	 * This is evaluated when the class loads, so the application object must already exist at that
	 * point.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject OverlayFactory _overlayFactory;
	
	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;
	
	@Override
	public void onCreate() {
		// Injection has to come first, because the next line uses _overlayFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);
		_builder = _overlayFactory.getBuilderForAudioNotification(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_builder.setSmallIcon(R.drawable.ic_action_play);
		} else {
			_builder.setSmallIcon(R.drawable.ic_media_play);
		}
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);
		_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		updatePlayable();
	}

	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
		// The playable can be missing, for example when the service restarts after the manager was
		// cleared by STOP_BACKGROUND_AUDIO.
		if (_playable == null) {
			DpsLog.d(DpsLogCategory.AUDIO, "Background audio playable is null. Will not display notification.");
			stopSelf();
		} else {
			final String displayTitle = _playable.getDisplayTitle();
			_builder.setTicker(displayTitle);
			_remoteView.setTextViewText(R.id.audio_notification_article_title, displayTitle);
			_remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());
			
			// Both PendingIntents use request code 0, but their actions differ, so they stay
			// separate. FLAG_UPDATE_CURRENT replaces the uri extra of an existing one with the
			// current playable's uri.
			Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
			toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
			stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.audio_notification_close, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Every call uses the same id, 11, so it replaces the one ongoing notification instead
			// of adding a second.
			startForeground(11, _builder.build());
		}
	}

	/**
	 * This dereferences _playable without a check. Its only caller runs after onStartCommand has
	 * already returned early for null.
	 */
	private void updatePlayState() {
		switch (_playable.getPlayDelegate().getPlayState()) {
		case PAUSED:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_play);
			} else {
				_remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_play);
			}
			break;
		case PLAYING:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_pause);
			} else {
				_remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_pause);
			}
			break;
		case RESET:
			// A reset playable has nothing left to show, so the service stops without reposting
			// the notification.
			stopSelf();
			return;
		default:
			break;
		}
		
		startForeground(11, _builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		final String action = intent != null ? intent.getAction() : null;
		// The playable is fetched again on every command so the action targets whatever is
		// registered now. When it is null, updatePlayable has already called stopSelf.
		updatePlayable();
		if (_playable == null) return START_STICKY;
		final IPlayable delegate = _playable.getPlayDelegate();
		
		if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
			// A toggle pauses when playing and plays when paused. Once the overlay has been reset,
			// there is nothing to resume, so the service stops.
			switch (delegate.getPlayState()) {
			case PLAYING:
				delegate.pause();
				break;
			case PAUSED:
				delegate.play();
				break;
			case RESET:
				stopSelf();
				break;
			default:
				break;
			}
		} else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
			delegate.play();
		} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
			delegate.pause();
		} else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
			updatePlayState();
		} else if ("STOP_BACKGROUND_AUDIO".equals(action)){
			delegate.reset();
			// Clearing the manager makes any later command or sticky restart find no playable and
			// stop.
			_mediaPlaybackManager.setBackgroundAudioPlayable(null);
			stopSelf();
		}
		
		// START_STICKY lets the system restart the service with a null intent. In that case action
		// is null, no branch matches, and the notification is only refreshed.
		return START_STICKY;
	}
}
