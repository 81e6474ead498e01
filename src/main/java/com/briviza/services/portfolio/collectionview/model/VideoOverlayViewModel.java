package com.briviza.services.portfolio.collectionview.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.OverlayTracker;
import com.briviza.services.portfolio.analytics.VideoOverlayTracker;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.content.overlays.CustomVideoView;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.SignalFactory;

/** Provides access to the <a>VideoOverlay</a> from different <a>View</a>s.
 */
public class VideoOverlayViewModel
	extends AbstractContentViewModel<VideoOverlay>
{
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Stays -1 until setFinishedSeekTime is called.
	 */
	private int _finishedPlayingSeekTime = -1;
	private VideoOverlayTracker _tracker;

	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;

	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    /** Initialize an instance of this class.
     */
	public VideoOverlayViewModel(VideoOverlay overlay, DynamicContent dynamicContent, CollectionElement collectionElement) {
		super(overlay, dynamicContent);

		// Must follow super(), whose inject call sets _signalFactory.
		this._seekTimeChangedSignal = this._signalFactory.createSignal();
		this._isPlayingChangedSignal = this._signalFactory.createSignal();
		(MainApplication.getApplication()).getApplicationGraph().inject(this);

		// dynamicContent must be an Article or null, or the cast throws ClassCastException.
		this._tracker = new VideoOverlayTracker(overlay, (Article)dynamicContent, collectionElement);
	}

	/** Gets the SeekTime change signal
	 *
	 * @return the signal
	 */
	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}

	/** Set the seektime
	 *
	 * @param seekTime the seek time
	 * @param sender the VideoView requesting the seek operation.
	 * @param dispatchChange indicates that a changed signal should be dispatched for {@code sender}.
	 */
	public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
		// The lock covers only the assignment. The dispatch happens after unlocking, so listeners
		// never run while the write lock is held.
		this._writeLock.lock();
		
		try {
			this._seekTime = seekTime;
		}
		finally
		{
			this._writeLock.unlock();
		}
		
		// With NO the value still changes, but no listener is told.
		if (dispatchChange == DispatchChange.YES)
		{
			this._seekTimeChangedSignal.dispatch(sender);
		}
	}

	/** Get the seek time
	 *
	 * @return the seek time
	 */
	public int getSeekTime() {
		this._readLock.lock();
		
		try {
			return this._seekTime;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	/** Get the isPlaying signal.
	 *
	 * @return the signal
	 */
	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return this._isPlayingChangedSignal;
	}

	/** Set the play state
	 *
	 * @param isPlaying true to resume play, false to pause play
	 * @param dispatchChange indicates that a changed signal should be dispatched for {@code sender}.
	 */
	public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange) {
		// Same pattern as setSeekTime: lock the write, then dispatch outside the lock.
		this._writeLock.lock();
		
		try {
			this._isPlaying = isPlaying;
		}
		finally
		{
			this._writeLock.unlock();
		}
		
		if (dispatchChange == DispatchChange.YES)
		{
			this._isPlayingChangedSignal.dispatch(sender);
		}
	}

	/** Get the play state
	 *
	 * @return true if playing, false if paused.
	 */
	public boolean isPlaying() {
		this._readLock.lock();
		
		try {
			return this._isPlaying;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	/**
	 * Unlike seek time and play state, this field is read and written without the lock.
	 */
	public void setFinishedSeekTime(int finishedSeekTime) {
		this._finishedPlayingSeekTime = finishedSeekTime;
	}

	public int getFinishedSeekTime() {
		return this._finishedPlayingSeekTime;
	}

	/** Stops play and moves the seek time back to the start.
	 */
	public void reset() {
		// Both fields change under one lock, so a reader never sees a stopped state paired with
		// the old seek time.
		this._writeLock.lock();
		
		try {
			// No signals are dispatched here, and the finished seek time is left unchanged.
			this._isPlaying = false;
			this._seekTime = 0;
		}
		finally
		{
			this._writeLock.unlock();
		}
	}

	/**
	 * Exposed only as the general OverlayTracker type.
	 */
	public OverlayTracker getTracker() {
		return this._tracker;
	}
}
