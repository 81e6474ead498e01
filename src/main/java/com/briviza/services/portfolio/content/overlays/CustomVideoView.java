/*
 * Plays one video from a URI on a TextureView child that the view creates itself, and tracks
 * playback in a five-value State while telling registered listeners about readiness, progress,
 * completion, errors and play/pause changes. A call to play() or seekTo() on an unprepared view
 * goes through prepare(), which adds the TextureView; once its SurfaceTexture exists,
 * createMediaPlayer() builds a MediaPlayer and prepares it asynchronously. onPrepared() then seeks
 * to the saved position, marks the view READY and starts playback if a play request was recorded
 * in _needsPlayOnPrepared while it waited. unprepare() and detaching from the window release the
 * player but keep the TextureView, a bitmap of the last frame and the position, so the view can
 * resume later; close() tears everything down. While playing, a runnable reposts itself every 300
 * ms to report progress, and measuring and layout letterbox the video once its size is known.
 */
package com.briviza.services.portfolio.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Loads and displays a full screen video
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

    /**
     * Filled by the injection call in the constructor and used there to build the creation signal.
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Filled by injection and used in the constructor to obtain the AudioManager.
     */
    @Inject
    MediaUtils _mediaUtils;

    /**
     * Built in createMediaPlayer and dropped by unprepare, close and a failed creation; null
     * whenever no player exists.
     */
    private MediaPlayer _mediaPlayer = null;

    /**
     * Wraps the TextureView's SurfaceTexture for the player; any previous Surface is released
     * before a new one is made, and close() releases it.
     */
    private Surface _surface = null;

    /**
     * Created on the first prepare() and kept across unprepare(), so a later prepare() can reuse
     * its SurfaceTexture; only close() removes it.
     */
    private TextureView _textureView = null;

    private Uri _dataUri = null;

    /**
     * Stored and returned by getDisplayedVideoSize; measuring and layout here do not read it.
     */
    private Dimension _size = null;

    /**
     * Changed only through setState, so play-state listeners hear every entry into and exit from
     * PLAYING.
     */
    private State _state = null;

    /**
     * Last known position. getProgress returns it when no prepared player exists, and onPrepared
     * seeks back to it, so the position survives an unprepare/prepare cycle.
     */
    private int _seekProgress = 0; // in milliseconds

    /** Used to avoid race conditions caused by play/pause calls having no effect until the file is loaded and ready. */
    private AtomicBoolean _needsPlayOnPrepared = new  AtomicBoolean(false);

    /**
     * Read from the player on first use after preparation and then cached; nothing here resets it.
     */
    private Dimension _videoDimensions = null;

    /**
     * Starts at 0 and is refreshed only while prepared, so an unprepared view reports the last
     * duration it read.
     */
    private int _videoDuration = 0;

    /**
     * Last frame, captured when pausing or before the player is released; dispatchDraw paints it
     * over the TextureView until play() or onPrepared recycles it.
     */
    private Bitmap _screenshot = null;

    /**
     * Reused on every draw so dispatchDraw does not allocate.
     */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    /**
     * While PLAYING, sendProgressUpdate reposts this runnable, so the loop ends by itself once the
     * state leaves PLAYING.
     */
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };

    /**
     * True from a granted focus request until focus is abandoned; it stops play() from requesting
     * twice and tells close() whether there is focus to give up.
     */
    private boolean _hasDeviceAudioFocus = false;

    // set once the prepared video turns out to have an audio track
    private boolean _shouldRequestAudioFocus;

    // We need to get the audio focus when playing the video, otherwise if any other video in the article is playing
    // then your audio will clash.
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent and transient losses go through pause(), which also abandons focus; a loss
            // that allows ducking drops the volume to 0.2, and a later gain restores 1.0. Other
            // codes are only logged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;
                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
                    break;
            }
        }
    };

    /**
     * Dispatched with this view just before each new MediaPlayer is built;
     * getCreatingMediaPlayerSignal exposes it within the package.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;


    private final AudioManager _audioManager;

    /**
     * All listener lists accept duplicates and are notified in the order they were added; finished
     * and error listeners have no remove method.
     */
    private final List<OnReadyListener> _readyListeners;

    private final List<OnFinishedListener> _finishedListeners;

    private final List<OnProgressListener> _progressListeners;

    private final List<OnErrorListener> _errorListeners;

    private final List<OnPlayStateChangeListener> _playStateChangeListeners;


    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection has to come first, because the next two lines use the injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        // _state is still null here, so setState notifies nobody; this matters because the
        // listener lists are only created below.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();

        // Turns off the click sound effect for this view.
        setSoundEffectsEnabled(false);
    }


    // ----------------
    // Public Methods
    // ----------------

    public void prepare() {
        // Acts only from UNPREPARED, so repeated calls while preparing or prepared never create a
        // second player.
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);

            if (_textureView == null) {
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(params);
                _textureView.setSurfaceTextureListener(this);
                // needed to make the screenshot work in some circumstances - on some
                // devices, after taking the snapshot, detaching the TextureView from the window and reattaching it,
                // screenshot would not be displayed until the paused video reaches its end and onCompletion() is fired.
                _textureView.setScaleX(1.00001f);

                // Added at full size; onMeasure and onLayout later shrink it to the video's aspect
                // ratio.
                addView(_textureView);
                // the media player is created (later) from the SurfaceTextureListener methods
            } else {
                // when the activity is left and then brought back to the foreground, the video is still prepared (the
                // TextureView implementation keeps the SurfaceTexture in memory), so we can directly recreate the
                // media player instead of waiting for the SurfaceTextureListener method
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }


    public void unprepare() {
        // Saves the current position into _seekProgress and tells progress listeners before the
        // player goes away, so the next onPrepared can seek back to it.
        updateProgress();

        if (_mediaPlayer != null) {
            // The snapshot must be taken while the player still exists, so the last frame can be
            // painted after release.
            takeScreenshot();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        // Ends UNPREPARED even when there was no player; leaving PLAYING here sends Playing.NO.
        setState(State.UNPREPARED);
    }

    private void takeScreenshot() {
        // Snapshots are taken only above API 17 and while the surface is available; a failure is
        // logged and leaves _screenshot as it was.
        if (Build.VERSION.SDK_INT > 17 && _textureView.isAvailable()) {
            try {
                _screenshot = _textureView.getBitmap();
            } catch (Throwable t) {
                DpsLog.e(DpsLogCategory.VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
            }
        }
    }


    /**
     * Tears down in order: gives up audio focus, releases the player, frees the snapshot, detaches
     * the TextureView and releases the Surface. A later prepare() therefore builds a new
     * TextureView.
     */
    public void close() {
        if (_hasDeviceAudioFocus) {
            _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            _hasDeviceAudioFocus = false;
        }
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }
        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            this.removeView(_textureView);
            _textureView = null;
        }
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
        setState(State.UNPREPARED);
    }


    /**
     * Not prepared: records the request and starts preparing, and onPrepared calls play() again.
     * Prepared: drops the snapshot, takes audio focus when the video has sound, and starts the
     * player. Both paths then keep the screen on and schedule progress updates.
     */
    public void play() {
        if (!isPrepared()) {
            // "load" it if it hasn't been already
            _needsPlayOnPrepared.set(true);
            // While PREPARING, setting the flag is enough, because the preparation already under
            // way will act on it.
            if (_state != State.UNPREPARED) {
                return;
            }
            prepare();
        } else { // MediaPlayer is prepared
            // Returns before the progress runnable is posted again, so a second call does not
            // start a second update loop.
            if (_state == State.PLAYING) {
                return;
            }

            // Freed so the snapshot no longer covers the live video.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Skips the request when focus is already held or when onPrepared found no audio
            // track.
            if (_hasDeviceAudioFocus || !_shouldRequestAudioFocus) {

                DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            } else {
                int response = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }
                // just in case something has changed the volume
                _mediaPlayer.setVolume(1.0f, 1.0f);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }
        // postDelayed starts the 300 ms progress loop; if the state is not PLAYING yet, the first
        // run only reports the saved position and does not repost.
        _textureView.setKeepScreenOn(true);
        postDelayed(_progressUpdate, 300);
    }


    /**
     * Clears the pending request first, so pausing during preparation cancels the automatic start
     * in onPrepared. The player is paused only from PLAYING, and the snapshot is taken after
     * pausing, so it shows the frozen frame.
     */
    public void pause() {
        // cancel any pending play request
        _needsPlayOnPrepared.set(false);
        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            takeScreenshot();
            _textureView.setKeepScreenOn(false);
            setState(State.PAUSED);
        }
        // Abandons focus whenever the video has audio, even if focus was not held; the flag is
        // cleared only when it was held and the abandon request was granted.
        if (_shouldRequestAudioFocus) {
            int response = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            if (_hasDeviceAudioFocus) {
                switch (response) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;
                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", response, _dataUri);
                        break;
                }
            }
        }
    }


    /**
     * Always stores msec, so onPrepared applies it if no player is ready yet. With allowPrepare
     * false, an unprepared view only remembers the position. A prepared view seeks at once and
     * posts an immediate progress report.
     */
    public void seekTo(int msec, boolean allowPrepare) {
        _seekProgress = msec;
        if (!isPrepared()) {
            if (this._state == State.UNPREPARED && allowPrepare) {
                prepare();
            }
        } else {
            _mediaPlayer.seekTo(msec);
            post(_progressUpdate);
        }
    }


    public void addOnReadyListener(OnReadyListener readyListener) {
        _readyListeners.add(readyListener);
    }


    public void addOnFinishedListener(OnFinishedListener finishedListener) {
        _finishedListeners.add(finishedListener);
    }


    public void addOnProgressListener(OnProgressListener progressListener) {
        _progressListeners.add(progressListener);
    }


    public void addOnErrorListener(OnErrorListener errorListener) {
        _errorListeners.add(errorListener);
    }


    public void addOnPlayStateChangeListener(OnPlayStateChangeListener onPlayStateChangeListener) {
        _playStateChangeListeners.add(onPlayStateChangeListener);
    }


    public void removeOnReadyListener(OnReadyListener readyListener) {
        _readyListeners.remove(readyListener);
    }


    public void removeOnProgressListener(OnProgressListener progressListener) {
        _progressListeners.remove(progressListener);
    }


    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener onPlayStateChangeListener) {
        _playStateChangeListeners.remove(onPlayStateChangeListener);
    }


    // -----------------
    // Public Accessors
    // -----------------

    public int getProgress() {
        // Falls back to _seekProgress; for example, after unprepare() at 42000 ms it keeps
        // returning 42000 until a player is prepared again.
        return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }


    public Uri getDataUri() {
        return _dataUri;
    }


    public Dimension getDisplayedVideoSize() {
        return _size;
    }


    public State getState() {
        return _state;
    }


    /**
     * Returns 0 before the first preparation, and afterwards the last value read from the player.
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }




    // -----------------
    // Public Mutators
    // -----------------

    public void setDataUri(Uri dataUri) {
        _dataUri = dataUri;
    }


    public void setSize(Dimension size) {
        _size = size;
    }


    // -----------------------
    // Derived Accessors
    // -----------------------

    public boolean isPrepared() {
        // Prepared means READY, PAUSED or PLAYING.
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }


    public boolean isPlaying() {
        // A pending play request counts as playing, so this is true during preparation after
        // play().
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }


    // ------------------------
    // Package-private Methods
    // ------------------------

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }


    // ----------------
    // Private Methods
    // ----------------

    private void sendProgressUpdate() {
        // The runnable is reposted only while PLAYING, so pausing, completion or unprepare end the
        // loop after at most one more run.
        updateProgress();
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300); // only update every 300 ms
        }
    }


    private void updateProgress() {
        // Writes the position back on every tick, keeping _seekProgress current for a later
        // resume.
        _seekProgress = getProgress();

        for (OnProgressListener progressListener: _progressListeners) {
            progressListener.onProgress(_seekProgress);
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer player) {
        // A preparation that finishes after unprepare() or close() has set UNPREPARED is ignored.
        if (_state == State.UNPREPARED) {
            return;
        }

        if (_mediaPlayer != player) {
        }

        // If a snapshot was covering the view, it is freed and the TextureView's visibility is
        // toggled to force live frames to be redrawn.
        boolean forceInvalidate = false;
        if (_screenshot != null) {
            forceInvalidate = true;
            _screenshot.recycle();
            _screenshot = null;
        }

        // Seeks to the position saved by unprepare or seekTo, for example 42000 ms when coming
        // back to an activity, or 0 on a first load.
        _mediaPlayer.seekTo(_seekProgress);
        post(_progressUpdate);

        if (forceInvalidate) {
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }

        // On API 16 and above, one audio track is enough to set the flag; older versions assume
        // audio. Nothing here clears the flag again.
        if (Build.VERSION.SDK_INT > 15) {
            MediaPlayer.TrackInfo[] trackInfos = _mediaPlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo trackInfo : trackInfos) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            _shouldRequestAudioFocus = true;
        }

        // READY is set before the ready listeners run and before the deferred play(), so play()
        // takes its prepared branch.
        setState(State.READY);

        for (OnReadyListener readyListener: _readyListeners) {
            readyListener.onReady();
        }

        // getAndSet clears the request in the same step, so the deferred play runs once.
        if (_needsPlayOnPrepared.getAndSet(false)) {
            play();
        }

        // re-layout so that the video's aspect ratio gets applied
        requestLayout();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion. createMediaPlayer also calls this directly, where mp may be null.
        for (OnErrorListener errorListener: _errorListeners) {
            errorListener.onError(mp, what, extra);
        }
        return true;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A prepared view goes back to READY; from PLAYING this sends Playing.NO and ends the
        // progress loop.
        if (isPrepared()) {
            setState(State.READY);
        }

        for (OnFinishedListener finishedListener: _finishedListeners) {
            finishedListener.onFinishedPlaying();
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // First-time path: prepare() added the TextureView, and the player is built once its
        // surface exists.
        createMediaPlayer(surfaceTexture);
    }

    private void createMediaPlayer(SurfaceTexture surfaceTexture) {
        try {
            // nothing to create once unprepared or without a surface
            if (_state == State.UNPREPARED || surfaceTexture == null ) {
                return;
            }

            // Listeners are signalled before the new player is assigned.
            _creatingMediaPlayerSignal.dispatch(this);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            // This and the following setup calls can throw; the catch below handles it.
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            if (_surface != null) {
                _surface.release();
            }
            _surface = new Surface(surfaceTexture);
            _mediaPlayer.setSurface(_surface);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError follows.
            _mediaPlayer.prepareAsync();

        } catch (Exception e) { // Security- and IllegalStateExceptions, IOExceptions
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            // The reference is cleared and the state set to UNPREPARED before listeners are told,
            // so a listener that calls play() or prepare() starts from UNPREPARED. failedPlayer is
            // null if the constructor itself threw, and is released only after the listeners have
            // run.
            MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            setState(State.UNPREPARED);
            onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            if (failedPlayer != null) {
                failedPlayer.release();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The visibility toggle runs only below API 17 and only while the TextureView is shown.
        if (_textureView != null && Build.VERSION.SDK_INT < 17 && _textureView.getVisibility() == VISIBLE) {
            // fixes some black ui issue instead of shown video.
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false stops the TextureView from releasing its SurfaceTexture, which prepare()
        // relies on when it reuses getSurfaceTexture().
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The state is read before unprepare() resets it, so a view detached while PLAYING records
        // a pending play, and onAttachedToWindow then prepares it again.
        State previousState = _state;
        unprepare();

        if (previousState == State.PLAYING) {
            _needsPlayOnPrepared.set(true);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Prepares again only when a play is pending; otherwise the view stays unprepared until
        // play(), seekTo() or prepare() is called.
        if (_needsPlayOnPrepared.get()) {
            prepare();
        }
    }


    private void setState(State newState) {
        // Listeners hear only PLAYING transitions: YES on entering it, NO on leaving it; moves
        // such as READY to PAUSED are silent. The state is assigned after notifying, so listeners
        // that call getState() still see the old value.
        if (_state != newState) {
            if (newState == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
            _state = newState;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener onPlayStateChangeListener: _playStateChangeListeners) {
            onPlayStateChangeListener.onPlayStateChange(playing);
        }
    }

    private Dimension getScaledVideoDimensions() {
        // Until the player is prepared and the size is cached, this returns null and callers fall
        // back to fullscreen.
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            float viewWidth = getMeasuredWidth();
            float viewHeight = getMeasuredHeight();
            // Measured sizes are 0 before the first measure pass, which gives null here.
            if (viewWidth <= 0 || viewHeight <= 0) {
                return null;
            }
            // The smaller ratio fits the whole video. For example, a 1920x1200 view and 1280x720
            // video give ratios 1.5 and about 1.667; 1.5 is used, so the result is 1920x1080.
            float widthRatio = viewWidth / (float) _videoDimensions.width;
            float heightRatio = viewHeight / (float) _videoDimensions.height;
            float ratio = Math.min(widthRatio, heightRatio);
            int scaledWidth = Math.round(_videoDimensions.width * ratio);
            int scaledHeight = Math.round(_videoDimensions.height * ratio);
            return new Dimension(scaledWidth, scaledHeight);
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes whatever size the parent offers, whatever the spec mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        if (_textureView != null) {
            Dimension scaledDimensions = getScaledVideoDimensions();
            if (scaledDimensions == null) { // fullscreen
                _textureView.measure(width, height);
            } else {    // ratio keeping
                _textureView.measure(scaledDimensions.width, scaledDimensions.height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (_textureView != null) {

            Dimension scaledDimensions = getScaledVideoDimensions();
            if (scaledDimensions == null) { // fullscreen
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {    // ratio keeping
                // Centres the scaled video; in the 1920x1200 example this gives left 0 and top
                // (1200-1080)/2 = 60. The integer division happens before Math.round.
                int left = Math.round((getMeasuredWidth() - scaledDimensions.width) / 2);
                int top = Math.round((getMeasuredHeight() - scaledDimensions.height) / 2);
                _textureView.layout(left, top, left + scaledDimensions.width, top + scaledDimensions.height);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children, in the same rectangle as the TextureView, so the frozen frame
        // covers the video surface.
        if (_screenshot != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            Dimension scaledDimensions = getScaledVideoDimensions();
            if (scaledDimensions == null) { // fullscreen
                _screenshotCanvasRect.set(0, 0, width, height);
            } else {    // ratio keeping
                int left = Math.round((width - scaledDimensions.width) / 2);
                int top = Math.round((height - scaledDimensions.height) / 2);
                _screenshotCanvasRect.set(left, top, left + scaledDimensions.width, top + scaledDimensions.height);
            }

            // A null source rectangle scales the whole bitmap into the target rectangle.
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    /** Possible Video States */
    public static enum State {
        UNPREPARED,     // there is no usable media player
        PREPARING,      // media player is being created
        READY,          // media player exists and is ready to play
        PAUSED,         // media player exists and is ready, but paused
        PLAYING,        // media player is currently playing video
    }


    public static interface OnReadyListener {
        public void onReady();
    }


    public static interface OnFinishedListener {
        public void onFinishedPlaying();
    }


    public static interface OnProgressListener {
        /**
         * Called every time the playback point changes.
         *
         * @param progress the current progress in milliseconds
         */
        public void onProgress(int progress);
    }


    public static interface OnErrorListener {
        public void onError(MediaPlayer mp, int what, int extra);
    }


    public static interface OnPlayStateChangeListener {
        public static enum Playing {
            YES, NO;
        }
        public void onPlayStateChange(Playing playing);
    }

}
