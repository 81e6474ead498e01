/*
 * Keeps a media play state and a volume in memory without driving any playback itself. play, pause
 * and reset change the state only when the move applies. Each then notifies the one registered
 * listener, with the wrapped content as sender, and reports whether anything changed. Volume is
 * stored after a range check.
 */
package com.briviza.services.portfolio.content.delegates;

import com.briviza.services.portfolio.content.IPlayableContent;

/**
 * A simple default implementation of {@link IPlayable}.
 */
public class ContentPlayDelegate implements IPlayable
{
    private final IPlayableContent _playable;
    
    /**
     * Starts at RESET with full volume 1.0.
     */
    private PlayState _state = PlayState.RESET;
    private OnPlayStateChangedListener _listener;
    private float _volume = 1.0f;


    public ContentPlayDelegate(IPlayableContent playable)
    {
        _playable = playable;
    }

    @Override
    public boolean play()
    {
    	boolean changed;
    	
        // play while already PLAYING returns false and sends no notification; from RESET or PAUSED
        // it moves to PLAYING.
        if (_state != PlayState.PLAYING)
        {
            _state = PlayState.PLAYING;
            
            if (_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            
            changed = true;
        }
        else
        	changed = false;
        
        return changed;
    }

    @Override
    public boolean pause()
    {
    	boolean changed;
    	
        // Only PLAYING can be paused; pause from RESET or PAUSED returns false.
        if (_state == PlayState.PLAYING)
        {
            _state = PlayState.PAUSED;
            
            if (_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            
            changed = true;
        }
        else
        	changed = false;
        
        return changed;
    }

    // No resources to release - nothing to do here
    @Override
    public void release()
    {
        if (_state == PlayState.PLAYING)
        {
        }
    }

    @Override
    public boolean reset()
    {
    	boolean changed;
    	
        // Reset applies from PLAYING or PAUSED. The state is stored before the listener runs, so
        // getPlayState inside the callback already returns RESET.
        if (_state != PlayState.RESET)
        {
            _state = PlayState.RESET;

            if (_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            
            changed = true;
        }
        else
        	changed = false;
        
        return changed;
    }

    @Override
    public PlayState getPlayState()
    {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
    {
        // Replaces any earlier listener; null turns notifications off, since every dispatch checks
        // for null.
        _listener = listener;
    }
    
    @Override
    public boolean changeVolume(float volume)
    {
        // Out-of-range values throw before anything changes. For example, 1.5 throws, while 0.5
        // after 1.0 is stored and returns true.
        if (volume < 0f || volume > 1f)
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        
        boolean changed;
        
        if (_volume != volume)
        {
            _volume = volume;
            changed = true;
        }
        else
        	changed = false;
        
        return changed;
    }

    @Override
    public float getVolume()
    {
        return _volume;
    }
}
