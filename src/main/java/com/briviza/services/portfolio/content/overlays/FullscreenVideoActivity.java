/*
 * Shows a shared video overlay fullscreen and keeps its playback state in step with the view model
 * held by MediaPlaybackManager. onCreate fetches that view model, builds the view and wires
 * listeners to the video view, the controls and the signals. onStart prepares the video, and
 * onReady then seeks to the stored time and may start playback. onStop writes progress and the
 * playing flag back without dispatching, then pauses and unprepares. When the activity is
 * finishing, onDestroy re-sends that state so other listeners resynchronize; tracker calls follow
 * each play, pause and stop.
 */
package com.briviza.services.portfolio.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.VideoOverlayTracker;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.collectionview.model.AbstractContentViewModel;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An activity that renders a video view in fullscreen.
 *
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
                                                                    CustomVideoView.OnReadyListener {

    /**
     * Filled by the injection in the constructor, so they are set before onCreate uses them.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ViewFactory _viewFactory;

    /**
     * Assigned in onCreate; the later callbacks assume it is non-null.
     */
    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;

    /**
     * Only the first onReady may autostart an overlay that is not playing in context; later ready
     * calls, after each onStart re-prepare, resume only if the model says playing.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Armed in every onStart so that the first play press afterwards also sends the start events;
     * cleared when onReady starts playback itself.
     */
    private boolean _needsAnalyticsStartEvent = false;
    /**
     * Marks that playback ended while the activity was not resumed; onResume consumes it once and
     * finishes then.
     */
    private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
    /**
     * Null until isImmersiveModeEnabled first queries DeviceUtils.
     */
    private Boolean _immersiveModeEnabled = null;

    /**
     * The fullscreen button leaves fullscreen by finishing the activity.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            finish();
        }

    };

    /**
     * When another sender sets the model to not playing, this copy closes its video and the
     * activity finishes.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
        public void onDispatch(Object sender) {
            // ignore changes sent by this activity's own video view
            if (sender != _videoView && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }

    };

    /**
     * Any state other than PLAYING or PAUSED throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {

        @Override
        public void onDispatch(IPlayable.PlayState state) {
            if (state == IPlayable.PlayState.PLAYING) {
                // The first play after onStart opens the analytics session before the resume
                // event.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if (state == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + state);
            }
        }

    };

    /**
     * A flip moves the navigation bar, so the controls are placed again.
     */
    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            adjustVideoControlsPositionInImmersiveMode();
        }

    };

    public FullscreenVideoActivity() {
        // Injecting in the constructor makes the fields usable before any lifecycle callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // view model from media playback manager
        _videoViewModel = _mediaManager.getFullscreenVideoOverlay();

        // The activity can only show an overlay that was placed in the manager beforehand.
        if(_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        // The cast assumes a video overlay tracker and throws ClassCastException otherwise.
        _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

        // listen for is playing changes
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        // model
        VideoOverlay model = _videoViewModel.model;

        // build the view
        ViewGroup frame = _viewFactory.createFullscreenVideoView(this);
        setContentView(frame);

        // get components
        _videoView = (CustomVideoView) frame.findViewById(R.id.videoView);

        // Only sets the source; preparation waits for onStart.
        _videoView.setDataUri(model.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps reveal the controls only when the overlay allows pausing.
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }

        });

        _videoControls = (FullscreenCustomVideoControls) frame.findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        // Controls start hidden until a tap shows them.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A seek time equal to the end position recorded by onFinishedPlaying means the last run
        // had finished, so the model is rewound; for example, finished at 30000 with seek time
        // 30000 triggers reset.
        if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {

            _videoViewModel.reset();

        }

        // adjust video controls size when phone is flipped
        getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    @Override
    public void onReady() {
        // Controls need a measured height before they can be placed.
        adjustVideoControlsPositionInImmersiveMode();

        // time
        int seekTime = _videoViewModel.getSeekTime();

        // seek
        _videoView.seekTo(seekTime, true);
        // The seek bar shows the same position the video jumps to.
        _videoControls.setSeekBarProgress(seekTime);

        // start playback if not auto playing in context and being prepared for the first time
        if(_videoViewModel.isPlaying() || ((!_videoViewModel.model.playInContext) && _isFirstTimeBeingReady)) {
            // Playback starts if the model already says playing, or on the first ready of an
            // overlay that does not play in context; clearing the flag keeps a later play press
            // from sending a second start.
            _needsAnalyticsStartEvent = false;
            // Outside context this is a new session and is tracked as a start; in context it
            // continues playback and is tracked as a resume.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        // Later ready callbacks autostart only when the model says playing.
        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the real screen height, so the top margin is recomputed.
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {

        // analytics
        _tracker.trackVideoStop(_videoView.getProgress());
        // Stop events go out before the model is reset.
        _tracker.trackStop();

        // seek to the beginning of the video and sync about it
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        // The end position stored just before is what onCreate compares the seek time against.
        _videoViewModel.reset();

        // Finishing is deferred while the activity is not resumed; onResume finishes it instead.
        if (isActivityResumed()) {
            finish();
        } else {
            _finishOnResume.set(true);
        }

    }

    @Override
    protected void onStart() {
        // Each start re-prepares the video that onStop unprepared and arms the analytics start
        // flag.
        super.onStart();

        // analytics
        _needsAnalyticsStartEvent = true;

        // sync
        _videoView.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // compareAndSet clears the flag in the same step that triggers finish, so it fires once.
        if (_finishOnResume.compareAndSet(true, false)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed activity no longer follows the view model, which outlives it.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

        // we are getting finished, so dispatch the
        // current state back to the view model listeners
        if (isFinishing()) {

            // sync
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
            // onStop stored these values without dispatch; re-setting them with YES notifies the
            // other views, and since this activity's handler was removed above it does not react
            // to its own dispatch.
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

            // analytics
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

        }

        // Runs on every destroy, including one for a configuration change.
        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Recreating makes onCreate read whichever overlay the manager now holds.
        recreate();
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // Errors are handled like the end of playback: stop events, reset, then finish.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children handle the event first; the hide timer is then paused while a finger is down
        // and restarted on release, so the controls never hide mid-touch.
        boolean retVal = super.dispatchTouchEvent(ev);

        if (_videoControls.getVisibility() == View.VISIBLE) {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                _videoControls.setHideTimerEnabled(false);

            } else if (ev.getAction() == MotionEvent.ACTION_UP) {

                _videoControls.setHideTimerEnabled(true);

            }

        }

        return retVal;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // store state
        if(_videoView.isPrepared()) {
            // Stored without dispatch; onDestroy dispatches it when the activity is finishing.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

            // The real playing state is kept only across a configuration change or a finish; going
            // to the background saves not playing, so the video comes back paused.
            if(isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
            }
        }

        // make sure the video does not continue if the activity isn't started
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            // The pause is tracked before the video is paused.
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // Releases the player until onStart prepares it again.
        _videoView.unprepare();

        // Going to the background ends the analytics session; a configuration change keeps it, and
        // a finish reports stop in onDestroy for overlays not playing in context.
        if(!isChangingConfigurations() && !isFinishing()) {
            // analytics
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
    }

    private void toggleControlVisibility() {
        // Every tap that toggles the controls is tracked as a start.
        _tracker.trackStart(false);
        if (_videoControls.getVisibility() == View.VISIBLE) {

            // The timer is disabled before hiding and enabled after showing, so it only runs while
            // the controls are visible.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);

        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    @SuppressLint({ "NewApi" })
    private void adjustVideoControlsPositionInImmersiveMode() {
        // if immersive mode is enabled
        // adjust video controls position to fill up the navbar
        if (isImmersiveModeEnabled()) {
            Point deviceScreenSize = new Point();
            // The real size includes the area under the navigation bar.
            getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
            // Controls are pinned to the bottom, then lifted above a bottom bar; for example,
            // height 1920 and controls 150 give 1770, and a 144 bar gives 1626.
            params.topMargin = deviceScreenSize.y - _videoControls.getHeight();
            switch (_deviceUtils.getSoftNavigationBarPosition(this)) {
                case BOTTOM:
                    params.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
                    break;
                case RIGHT:
                    params.leftMargin = 0;
                    // A side bar is kept clear with a horizontal margin.
                    params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
                    break;
                case LEFT:
                    params.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
                    params.rightMargin = 0;
                    break;
                default:
                    break;
            }

            _videoControls.setLayoutParams(params);
        }
    }

    private boolean isImmersiveModeEnabled() {
        // Queried at most once per activity instance.
        if (_immersiveModeEnabled == null) {
            _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
        }

        return _immersiveModeEnabled;
    }

}
