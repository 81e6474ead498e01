/*
 * Shows a video overlay inside a collection page and drives its playback from lifecycle events,
 * taps, overlay actions and view-model changes. The constructor injects dependencies, inflates the
 * layout and builds two delegates. The play delegate's play, pause, release and reset post this
 * view's private methods of the same name to the UI thread. The lifecycle delegate prepares,
 * auto-starts or unloads the view as it nears, enters or leaves view. The view model holds the
 * playing and seek state, and handlers added in prepare() copy changes from other senders into the
 * in-context CustomVideoView. When playInContext is false, no video view is set up and play
 * launches the fullscreen activity instead.
 */
package com.briviza.services.portfolio.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.OverlayTracker;
import com.briviza.services.portfolio.analytics.VideoOverlayTracker;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.PauseOverlayAction;
import com.briviza.services.portfolio.articlemodel.StartOverlayAction;
import com.briviza.services.portfolio.articlemodel.StopOverlayAction;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.collectionview.model.AbstractContentViewModel;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.content.IPlayableContent;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.ContentPlayDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.content.overlays.binding.IOverlayActionTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * The view registers itself as a listener on its own CustomVideoView in initView, so those
 * callbacks only arrive for in-context videos.
 */
public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent,
        CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget
{
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    /**
     * The model field holds the authored settings read throughout this class. The whole view model
     * is handed to the media manager for fullscreen playback.
     */
    private final VideoOverlayViewModel _videoViewModel;

    private final VideoOverlayTracker _tracker;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Stays null when playInContext is false or the bounds are null, so most code that uses it
     * checks playInContext first.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;

    /**
     * Lets prepare and unload add the two view-model handlers at most once and remove them only if
     * they were added.
     */
    private boolean _listeningToViewModel = false;

    /**
     * Holds the delegate of a pending StartOverlayAction. It is completed when the video finishes,
     * and cancelled by a new start, a manual play, a reset or an error.
     */
    private ExecutionDelegate _currentExecutionDelegate = null;

    /**
     * Set by play() and cleared by reset(). It decides whether a tap toggles playback or starts
     * it, and whether onReady seeks to the model's saved position.
     */
    private boolean _hasPlayedSinceLastReset = false;

    // Set while the fullscreen activity is being launched so release() skips stop tracking.
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, VideoOverlayViewModel videoViewModel,
            SignalFactory signalFactory)
    {
        // The collection's activity becomes this view's Android context, which the inflation in
        // initView then uses.
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _videoViewModel = videoViewModel;
        // Injection must run before initView, which uses _viewFactory, and before the delegates,
        // which take _executor and call _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The cast requires the view model to supply a VideoOverlayTracker; any other tracker
        // makes construction throw a ClassCastException.
        _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();

        initView();

        // set content description for automation tools
        if (_videoViewModel.model.contentDescriptionForAutomation != null)
        {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override lets the base delegate accept or reject the change, then schedules the
        // matching private method on the UI thread. The call therefore returns before the video
        // actually changes.
        _playDelegate = new ContentPlayDelegate(this)
        {
            @Override
            public boolean play()
            {
                // A video that cannot play in context is always let through, so play() can still
                // launch fullscreen when the base delegate rejects the request.
                if (super.play() ||
                        (!_videoViewModel.model.playInContext))
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This resolves to the outer class's private play(), not the
                            // delegate's, so there is no recursion.
                            VideoOverlayView.this.play();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public boolean pause()
            {
                if (super.pause())
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoOverlayView.this.pause();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public void release()
            {
                // Unlike the other overrides, release schedules the UI-side release whatever the
                // base class did.
                super.release();

                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset()
            {
                if (super.reset())
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoOverlayView.this.reset();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public boolean changeVolume(float volumePercentage)
            {
                return super.changeVolume(volumePercentage);
            }
        };

        // The autostart flag and delay come from the authored model. _executor is passed in
        // already filled, because injection ran earlier in the constructor.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(),
                videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _collectionContext, _executor,
                signalFactory)
        {
            @Override
            public void onNear(int subPriority, WindowLocation windowLocation)
            {
                super.onNear(subPriority, windowLocation);

                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView()
            {
                super.onInView();

                // _prevState and _state belong to the delegate. A view is tracked only when the
                // state actually changed, so repeated in-view callbacks are not counted again.
                if (_prevState != _state)
                {
                    _tracker.trackView();
                }

                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart()
            {
                // Auto-starts are tracked with true. The posted play() still calls
                // trackStart(false) itself once it runs while in view.
                _tracker.trackStart(true);

                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();

                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                // The reset's UI work is posted, so it runs after the synchronous unload below has
                // closed the video view.
                _playDelegate.reset();

                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Reports FULL readiness unconditionally.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker)
            {
                // Blockers are refused while the play delegate reports PLAYING. Returning false
                // tells the caller the blocker was not added.
                if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
                {
                    return super.addVisibilityBlocker(blocker);
                }

                return false;
            }
        };

        // Restores playback when the model already says it is playing. The request is posted, and
        // play() only acts if the lifecycle is IN_VIEW when it runs.
        if (_videoViewModel.isPlaying())
        {
            _playDelegate.play();
        }
    }

    private void initView()
    {
        // Null bounds mean no layout for this orientation. Nothing is inflated then, and the view
        // fields stay null.
        if (_videoViewModel.model.bounds != null)
        {
            // The frame takes the bounds' size directly; for example, 640x360 bounds give a
            // 640x360 layout.
            FrameLayout.LayoutParams pageLayout = new LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());

            setLayoutParams(pageLayout);

            // Add the video view to this component
            _viewFactory.inflateVideoOverlayView(getContext(), this);

            _videoControls = (CustomVideoControls)dpsFindViewById(R.id.videoControls);


            // Only in-context videos get a wired-up video view. The controls and container are
            // still looked up and hidden in either case.
            if (_videoViewModel.model.playInContext)
            {
                // Initialize the video player control
                _videoView = (CustomVideoView)dpsFindViewById(R.id.videoView);
                _videoView.setDataUri(_videoViewModel.model.uri);
                _videoView.addOnFinishedListener(this);
                _videoView.addOnReadyListener(this);
                _videoView.addOnErrorListener(this);
                _videoView.addOnPlayStateChangeListener(this);
                // The player is given the same size as the frame.
                _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));

                // Initialize the custom video controls
                _videoControls.setCustomVideoView(_videoView);
                _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
                _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

                // Take media focus when the video view creates its media player
                _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
            }

            _videoContainer = dpsFindViewById(R.id.videoContainer);
            // Both start hidden. playVideo shows the container, while taps and reset show or hide
            // the controls.
            _videoContainer.setVisibility(View.INVISIBLE);
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
        }
    }

    public View dpsFindViewById(int id)
    {
        return findViewById(id);
    }


    private void prepare()
    {
        // Called on every near and in-view event. The flag stops the handlers from being added
        // twice.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel)
        {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    public void unload()
    {
        if (_videoViewModel.model.playInContext)
        {
            // Closes the player whether or not prepare() ever added the handlers.
            _videoView.close();

            if (_listeningToViewModel)
            {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
    {
        @Override
        public void onDispatch(IPlayable.PlayState state)
        {
            // The state comes from the controls' toggle; anything other than PLAYING or PAUSED is
            // rejected.
            if (state == IPlayable.PlayState.PLAYING)
            {
                // A progress equal to the recorded finish point means the video ended, so it
                // rewinds to 0 before replaying.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
                {
                    _videoView.seekTo(0, true);
                }

                _playDelegate.play();
            }
            else if (state == IPlayable.PlayState.PAUSED)
            {
                _playDelegate.pause();
            }
            else
            {
                throw new IllegalArgumentException("Unexpected play state: " + state);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
    {
        @Override
        public void onDispatch(CustomVideoView data)
        {
            // Makes this overlay and its fragment the media manager's focus content each time the
            // video view creates a player.
            _mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
        }
    };

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        return 0;
    }

    private void play()
    {
        // Requests that run outside IN_VIEW are dropped silently, including the posted ones from
        // auto-start and the constructor.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            _tracker.trackStart(false);

            // A manual play replaces any pending start action, which is cancelled rather than
            // completed.
            if (_currentExecutionDelegate != null)
            {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }

            _hasPlayedSinceLastReset = true;

            // mark the lifecycle as manually started
            _lifecycleDelegate.manuallyStart();

            if (_videoViewModel.model.playInContext)
            {
                playVideo();
            }
            else
            {
                launchFullScreenActivity();
            }
        }
    }

    private void launchFullScreenActivity()
    {
        // The model's playing flag is the default. A prepared in-context video uses the player's
        // real state instead; for example, one the user paused opens fullscreen paused even if the
        // model still says playing.
        boolean autoplayFullscreenVideo = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext)
        {
            // If the video has been prepared or is playing then use it's current state for the autoplayFullscreenVideo setting
            if (_videoView.isPrepared())
            {
                autoplayFullscreenVideo = _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            _videoView.pause();
        }
        else
        {
            autoplayFullscreenVideo = true;
        }

        // Cleared right after startActivity returns, so only a release that runs during the launch
        // sees it.
        _launchingFullScreen = true;

        // Focus is dropped and the model is updated with DispatchChange.NO, so this view's own
        // handlers do not fire before the media manager receives the model.
        _mediaManager.setFocusContent(null, null);
        _videoViewModel.setPlaying(autoplayFullscreenVideo, _videoView, AbstractContentViewModel.DispatchChange.NO);
        // The seek time is taken from the controls' seek bar, not from the player.
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
        _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

        // The current activity starts the intent. REORDER_TO_FRONT brings an existing fullscreen
        // activity in the task to the front instead of stacking a new one.
        Activity activity = MainApplication.getCurrentActivity();
        Intent intent = new Intent(activity, FullscreenVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);

        _launchingFullScreen = false;
    }

    private void playVideo()
    {
        _videoContainer.setVisibility(View.VISIBLE);

        // An UNPREPARED player is not tracked here; onReady tracks its start once it is ready and
        // playing. PAUSED counts as a resume, and any other prepared state as a fresh start.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
        {
            if (_videoView.getState() == CustomVideoView.State.PAUSED)
            {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            else
            {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }

        _videoView.play();
    }

    private void pause()
    {
        if (_videoViewModel.model.playInContext)
        {
            _videoView.pause();
        }

        // DispatchChange.YES notifies listeners. This view's own handler ignores the change
        // because the sender is _videoView.
        _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
    }

    private void release()
    {
        if (_videoViewModel.model.playInContext)
        {
            // A stop is tracked only for a player that was prepared, and only when no fullscreen
            // hand-off is in progress.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
            {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            // The player is unprepared even during a fullscreen launch.
            _videoView.unprepare();
        }
    }

    private void reset()
    {
        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext)
        {
            // Only a player that is actively playing records a stop here.
            if (_videoView.getState() == CustomVideoView.State.PLAYING)
            {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.pause();
            // Rewinds to 0 without starting, hides the controls and container, then clears the
            // model state last.
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }

        _videoViewModel.reset();
    }

    /**
     * A single listener instance is returned by both the gesture getter and the double-tap getter
     * below.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Pressing stops visible controls from auto-hiding, and releasing re-arms their hide
            // timer.
            if (_videoControls.getVisibility() == View.VISIBLE)
            {
                _videoControls.setHideTimerEnabled(false);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e)
        {
            if (_videoControls.getVisibility() == View.VISIBLE)
            {
                _videoControls.setHideTimerEnabled(true);
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            boolean consumed = false;

            // When allowPause is false, autostart in-context videos ignore taps entirely. Other
            // combinations are logged as invalid and then handled as usual.
            if (!_videoViewModel.model.allowPause)
            {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
                {
                    return consumed; // all videos that allow context play and auto-start should not pause
                }

                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // For example, an in-context video played since its last reset toggles its controls if
            // showControlsByDefault is set, and otherwise pauses when PLAYING or plays when not.
            // Every other case, including non-context videos, requests play.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset)
            {
                if (!_videoViewModel.model.allowPause)
                {
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
                    {
                        return consumed; // all videos that allow context play and auto-start should not pause
                    }

                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                if (_videoViewModel.model.showControlsByDefault)
                {
                    _tracker.trackStart(false);
                    _videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

                    if (_videoControls.getVisibility() == View.VISIBLE)
                    {
                        _videoControls.setHideTimerEnabled(true);
                    }
                }
                else
                {
                    if (_videoView.getState() == CustomVideoView.State.PLAYING)
                    {
                        _playDelegate.pause();
                    }
                    else
                    {
                        _playDelegate.play();
                    }
                }

                consumed = true;
            }
            else
            {
                _playDelegate.play();
                consumed = true;
            }

            return consumed;
        }
    };

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
    {
        @Override
        public void onDispatch(CustomVideoView sender)
        {
            // Changes dispatched by this view carry _videoView as the sender and are ignored; only
            // changes from other senders are applied.
            if (sender != _videoView)
            {
                // A seek to the recorded finish point on a hide-when-finished video resets the
                // overlay instead of seeking.
                if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying)
                {
                    _playDelegate.reset();
                }
                else
                {
                    int seekPosition = _videoViewModel.getSeekTime();

                    _videoView.seekTo(seekPosition, true);
                    _videoControls.setSeekBarProgress(seekPosition);
                }
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object sender)
        {
            if (sender != _videoView)
            {
                // Playing is mirrored only for in-context videos; any other change requests a
                // pause.
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
                {
                    _playDelegate.play();
                }
                else
                {
                    _playDelegate.pause();
                }
            }
        }
    };

    @Override
    public void onReady()
    {
        // Tracks the start that playVideo skipped because the player was still UNPREPARED at the
        // time.
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
        {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // Before any play since the last reset, the player adopts the model's seek time; for
        // example, a saved 12000 against a progress of 0 seeks to 12000.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
        {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    @Override
    public void onFinishedPlaying()
    {
        if (_videoViewModel.model.playInContext)
        {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
        // The finish position is saved so a later toggle or seek can recognise the end and rewind.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        if (_videoViewModel.model.hideWhenFinishedPlaying)
        {
            _playDelegate.reset();
        }
        else
        {
            _playDelegate.pause();
        }

        // A pending start action completes only when the video finishes, not when it starts.
        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData()
    {
        return _videoViewModel.model;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    // IOverlayActionTarget implementation

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent)
    {
        // An in-context video that is already playing ignores the start action.
        if (action instanceof StartOverlayAction)
        {
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying())
            {
                if (_currentExecutionDelegate != null)
                {
                    _currentExecutionDelegate.cancel();
                    _currentExecutionDelegate = null;
                }

                final ExecutionDelegate startDelegate = delegate;

                // Run on the UI thread
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _playDelegate.play();

                        // Stored after the play request so that play() does not cancel it.
                        _currentExecutionDelegate = startDelegate;
                    }
                });
            }
        }
        else if (action instanceof PauseOverlayAction)
        {
            // Run on the UI thread
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    _playDelegate.pause();
                }
            });

            // Pause and stop complete their delegates immediately, before the posted work runs.
            delegate.done();
        }
        else if (action instanceof StopOverlayAction)
        {
            // Run on the UI thread
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    _playDelegate.reset();
                }
            });

            delegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
                what, extra, _videoViewModel.model.id);

        // On error, a pending start action is cancelled, not completed.
        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // The player is closed and rewound only if the pause request was accepted.
        if (_playDelegate.pause())
        {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }
    @Override
    public IPlayable getPlayDelegate()
    {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
    {
        if (_videoViewModel.model.playInContext)
        {
            // Keeps the play delegate in step with playback changes made inside the video view. A
            // pause is tracked only while the player still reports PLAYING.
            if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO)
            {
                _playDelegate.pause();

                if (_videoView.getState() == CustomVideoView.State.PLAYING)
                {
                    _tracker.trackVideoPause(_videoView.getProgress());
                }
            }
            else
            {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    // On API level 16, redraw the playing video shortly after the system UI hides.
    @Override
    public void onWindowSystemUiVisibilityChanged(int newVisibility)
    {
        // API level 16 corresponds to Android 4.1.
        if (Build.VERSION.SDK_INT == 16)
        {
            // Acts only while the video is playing and the new flags include
            // SYSTEM_UI_FLAG_FULLSCREEN. The invalidate is posted to this view with a 400 ms
            // delay.
            if (_videoView != null && _videoView.isPlaying() && (newVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
            {
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");

                        _videoView.invalidate();
                    }
                }, 400);
            }
        }
    }
}
