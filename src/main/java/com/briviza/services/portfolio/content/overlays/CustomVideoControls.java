/*
 * Overlay of play/pause, fullscreen and seek controls bound to one CustomVideoView. The
 * constructor injects its factories, inflates the layout and wires the buttons. Button clicks
 * don't drive the video directly; they dispatch signals that a subscriber must act on, while seek
 * bar drags call seekTo and pause/play on the video itself. Each handler that touches the video
 * does nothing until setCustomVideoView has set it. Video callbacks update the seek bar's range,
 * its progress and the play icon, and clicks and user seeks restart a four-second timer that hides
 * the overlay.
 */
package com.briviza.services.portfolio.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

    protected CustomVideoView _videoView;

    @Inject
    SignalFactory _signalFactory;
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final ImageView _togglePlayButton;
    private final ImageView _fullscreenButton;
    private final SeekBar _seekBar;
    @Inject
    ViewFactory _viewFactory;
    /**
     * Records whether the video was playing when a seek drag began, so onStopTrackingTouch resumes
     * it only in that case; it is reset to false after each drag.
     */
    private boolean _wasPlaying;

    // Position applied to the seek bar once the video reports it is ready
    private int _seekToWhenReady = 0;


    /**
     * Makes the overlay invisible without removing it, so it keeps its layout space;
     * setHideTimerEnabled posts it after a delay.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run()
        {
            setVisibility(View.INVISIBLE);
        }
    };



    public CustomVideoControls(Context context, AttributeSet attrs){
        super(context, attrs);
        // Injection must come first, because the two lines below call the injected factories,
        // which stay null until this returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // The layout must be inflated into this view before the findViewById lookups below, or
        // they would find nothing.
        _viewFactory.inflateVideoControls(getContext(), this);

        _togglePlayButton = (ImageView)dpsFindViewById(R.id.buttonTogglePlay);

        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_videoView != null){
                    // The signal carries the requested state, which is the opposite of the current
                    // one: a playing video dispatches PAUSED. Nothing here changes playback
                    // itself.
                    if(_videoView.isPlaying())
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    else
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageView)dpsFindViewById(R.id.buttonFullscreen);

        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar)dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }


    /**
     * Detaches this overlay's listeners from any previous video before attaching to the new one,
     * so the old view stops updating these controls. The view must be non-null, or the add calls
     * throw.
     */
    public void setCustomVideoView(CustomVideoView view)
    {
        if(_videoView != null){
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }
        
        _videoView = view;

        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);


    }

    public int getSeekBarProgress()
    {
        return _seekBar.getProgress();
    }


    public void setSeekBarProgress(int progress)
    {
        // Stored so onReady can reapply it once the real duration is known. Until then the seek
        // bar's max clamps the value; for example, 5000 against the default max of 100 shows as
        // 100 until onReady raises the max.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    public void setHideTimerEnabled(boolean enable)
    {
        // Acts only while the overlay is visible, so a hidden overlay schedules nothing. Removing
        // the pending hide first keeps at most one queued, so each call pushes the hide to 4000 ms
        // after the latest call.
        if(getVisibility() == View.VISIBLE)
        {
            if(enable)
            {
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000L);
            }
            else{
                removeCallbacks(_hideControlsRunnable);
            }
        }

    }

    void setFullscreenState(FullscreenState state)
    {
        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }
        // Shows the action the button now offers: collapse when already fullscreen, expand
        // otherwise.
        switch (state) {
            case YES:
                _fullscreenButton.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_video_collapse));
                break;
            case NO:
                _fullscreenButton.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_video_expand));
                break;
        }
    }

    public static enum FullscreenState
    {
        YES,
        NO
    }




    Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
    {
        return _togglePlayClickedSignal;
    }
    Signal<Void> getFullscreenClickedSignal()
    {
        return _fullscreenClickedSignal;
    }


    public View dpsFindViewById(int id)
    {
        
        return findViewById(id);
    }

    @Override
    public void onReady() {
        if(_videoView != null){
            // Setting the max to the duration puts seek bar progress in the same units as the
            // video's progress reports and its seekTo.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing state) {
        Resources resources = this.getResources();

        if(state == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
            _togglePlayButton.setImageDrawable( resources.getDrawable(R.drawable.ic_media_pause));
        else
            _togglePlayButton.setImageDrawable( resources.getDrawable(R.drawable.ic_media_play));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The setProgress calls from onReady, onProgress and
        // setSeekBarProgress also reach this callback, but with fromUser false, so they don't feed
        // a seek back into the video.
        if(_videoView != null && fromUser == true){
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(_videoView != null){
            // The video is paused in every case so it holds still while the thumb moves; the flag
            // only decides whether onStopTrackingTouch resumes it.
            if(_videoView.getState() == CustomVideoView.State.PLAYING)
                _wasPlaying = true;
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(_videoView != null){
            if(_wasPlaying)
                _videoView.play();
            _wasPlaying = false;
        }
    }

}
