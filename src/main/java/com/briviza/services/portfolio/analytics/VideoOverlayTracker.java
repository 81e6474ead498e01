package com.briviza.services.portfolio.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks video overlay and delegates data to {@link AnalyticsTracker} instance. Care needs to be taken to
 * make sure the semantics of the video analytic data collected match the intentions of each metric.
 *
 * NOTE: Within a single VideoOverlayTracker instance, video play cannot be intertwined (IE: playback
 * starting before another ends). However, multiple VideoOverlayTracker instances can exist at any time; analytics data
 * for these do not need to be linked in any way.
 */
public class VideoOverlayTracker extends OverlayTracker {

	/**
	 * Parameters sent with every trackMedia call: videoName, mediaSettings and the latest progress
	 * in seconds.
	 */
	protected Map<String, Object> _mediaMetrics;


	//###################################################################
	//## Constructor(s)
	//###################################################################

	public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
		super(overlay, article, collectionElement);
		_mediaMetrics = new ConcurrentHashMap<String, Object>();

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}


	//###################################################################
	//## Overridden Member(s)
	//###################################################################

	@Override
	public void trackStart(boolean isAutoPlay) {
		// compareAndSet makes a repeated trackStart a no-op until trackStop runs, so the parent
		// sees each overlay start once, even when calls come from several threads.
		if(_isOverlayStarted.compareAndSet(false, true)) {
			super.trackStart(isAutoPlay);
		}
	}

	@Override
	public void trackStop() {
		// Only a started overlay is stopped; a stop with no prior start, or a second stop, is
		// ignored.
		if(_isOverlayStarted.compareAndSet(true, false)) {
			super.trackStop();
		}
	}


	//###################################################################
	//## Public Member(s)
	//###################################################################

	public void trackVideoStart(int duration, int progress) {
		synchronized (_videoPlayStateLock) {
			// Media settings are built on the first start only; later starts and replays reuse the
			// same settings and video name.
			if(_videoPlayState == VideoPlayState.UNINITIALIZED) {
				initializeMediaSettings(duration);
			}

			// A start while already playing sends nothing. Progress is reported in whole seconds
			// rounded up, so 1500 ms gives 2.0.
			if(_videoPlayState != VideoPlayState.PLAYING) {
				_mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
				_tracker.trackMedia("VideoStart", _mediaMetrics);
				_videoPlayState = VideoPlayState.PLAYING;
			}
		}
	}

	public void trackVideoStop(int milliseconds) {
		// Stop, pause and resume report nothing until trackVideoStart has stored the media
		// settings.
		if(!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayStateLock) {
				// A repeated stop is dropped, so each play reports a single VideoStop.
				if(_videoPlayState != VideoPlayState.STOPPED) {
					_mediaMetrics.put("progress", Math.ceil(milliseconds / 1000.0));
					_tracker.trackMedia("VideoStop", _mediaMetrics);
					_videoPlayState = VideoPlayState.STOPPED;
				}
			}
		}
	}

	public void trackVideoPause(int milliseconds) {
		if(!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayStateLock) {
				// Pausing a stopped video sends nothing; a stop ends the play.
				if((_videoPlayState != VideoPlayState.PAUSED) && (_videoPlayState != VideoPlayState.STOPPED)) {
					_mediaMetrics.put("progress", Math.ceil(milliseconds / 1000.0));
					_tracker.trackMedia("VideoPause", _mediaMetrics);
					_videoPlayState = VideoPlayState.PAUSED;
				}
			}
		}
	}

	public void trackVideoResume(int milliseconds) {
		if(!_mediaMetrics.containsKey("mediaSettings")) {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has not yet been initialized. VideoStart was never called");
		} else {
			synchronized (_videoPlayStateLock) {
				// Resume is sent from paused or stopped alike; only an already playing video is
				// skipped.
				if(_videoPlayState != VideoPlayState.PLAYING) {
					_mediaMetrics.put("progress", Math.ceil(milliseconds / 1000.0));
					_tracker.trackMedia("VideoResume", _mediaMetrics);
					_videoPlayState = VideoPlayState.PLAYING;
				}
			}
		}
	}


	//###################################################################
	//## Private Member(s)
	//###################################################################

	private void initializeMediaSettings(int milliseconds) {
		if(!_mediaMetrics.containsKey("mediaSettings")) {
			String videoName = (String) _overlayMetrics.getData("id");
			// Duration is rounded down to whole seconds, unlike progress, which rounds up: 90900
			// ms gives 90.0.
			MediaSettings settings = Media.settingsWith(videoName, Math.floor(milliseconds / 1000.0),
					"Android Native Player",
					"Android Native Player Id");
			// Reporting is split at the 25, 50 and 75 percent milestones of the duration.
			settings.milestones = "25,50,75";
			settings.segmentByMilestones = true;
			settings.completeCloseOffsetThreshold = 2;
			_mediaMetrics.put("videoName", videoName);
			_mediaMetrics.put("mediaSettings", settings);
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS,
					"MediaSettings has already been initialized. MediaSettings should only be initialized once");
		}
	}


	//###################################################################
	//## Enum(s)
	//###################################################################

	/**
	 * Play states of the tracked video. Since video can be replayed at any point, there is no reliable way to
	 * programmatically validate transitions. This is something to be mindful of when changes are made.
	 */
	public enum VideoPlayState {
		UNINITIALIZED,
		PLAYING,
		PAUSED,
		STOPPED
	}

	/**
	 * Starts UNINITIALIZED so that the first trackVideoStart builds the media settings.
	 */
	private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
	private final Object _videoPlayStateLock = new Object();
	private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);
}
