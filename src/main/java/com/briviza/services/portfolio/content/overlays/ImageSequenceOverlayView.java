/*
 * Plays an ordered list of image files as an animation, either on a frame-rate timer or by swipe
 * and fling scrubbing. A prerendering thread decodes upcoming frames into a small ring of
 * BitmapFactory.Options slots. A drawing thread paces playback, swaps the next ready slot into
 * _currBitmap and posts an invalidate to the UI thread. A scrolling thread decodes single frames
 * on demand for drags and flings. onDraw scales _currBitmap over the whole view and tells the
 * drawing thread that the frame has been read. Lifecycle callbacks from the overlay delegate start
 * playback on auto-start or tap, and stop threads and free pixels as the overlay leaves view.
 */
package com.briviza.services.portfolio.content.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.ImageSequenceOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ImageSequenceOverlayView extends View implements HasOnDoubleTapListener,HasOnGestureListener,IOverlayView{

	/**
	 * Each thread field is replaced by a new instance on restart. The drawing and prerendering
	 * threads clear their own field when run ends, and stopScrollingThread clears the scrolling
	 * one.
	 */
	ImageSequenceDrawingThread _drawingThread;
	ImageSequencePrerenderingThread _prerenderingThread;
	ImageSequenceScrollingThread _scrollingThread;

	/**
	 * _bufferSize is cut down to the asset count. The prerendering thread keeps at most
	 * _bufferSize-1 decoded frames alive (at least one), so with 2 it decodes one frame ahead.
	 */
	private int _bufferSize = 2, _availableBufferIndex, _inSampleSize, _maxBitmapSize;
	/**
	 * Ring of decoded frames: the prerendering thread writes at _availableBufferIndex and the
	 * drawing thread reads at _currentBufferIndex. The array object is also the lock for slot
	 * access, and it is created by the first prerendering thread.
	 */
	private BitmapFactory.Options[] _bitmapBuffer;
	/**
	 * Frame currently drawn by onDraw. The drawing and scrolling threads replace it by swapping
	 * Options objects, so its identity changes; each swap locks the object being replaced.
	 */
	BitmapFactory.Options _currBitmap = null;
	/**
	 * Bytes reported for the IN_VIEW state only.
	 */
	private final int _inViewMemoryEstimate;
	private final Object _drawLock = new Object(); // used to signal between the drawing and prerendering threads
	private final Object _sleepLock = new Object(); // to synchronize access to sleep
	private final Object _setImageBitmapLock = new Object();
	/**
	 * Set false after the drawing thread hands the UI a new frame, and true once onDraw has read
	 * it or drawing stops. This keeps the next swap from replacing pixels onDraw may still be
	 * reading; it starts true so the first frame needs no wait.
	 */
	private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true);
	/**
	 * _currentBufferIndex is the slot last taken by the drawing thread (-1 before any).
	 * _numberOfAliveBitmaps counts decoded slots not yet taken, and only the synchronized
	 * accessors below touch it.
	 */
	private int _currentBufferIndex = -1, _numberOfAliveBitmaps = 0;
	/**
	 * Index of the frame last decoded by the prerendering thread; it starts at _currentDrawIndex
	 * so decoding resumes with the next frame.
	 */
	int _currentRenderIndex = -1;

	/**
	 * Millis of the last shown frame and the gap to the one before it, written on the UI thread by
	 * invalidateViewRunnable. The drawing thread schedules its next frame from
	 * _previousDrawTimeStamp.
	 */
	private long _previousDrawTimeStamp = 0, _timeDiffFromLastFrame = 0;
	private int _timeBetweenEachDraw = 0;
	/**
	 * Set by initLoop. Each time _currentDrawIndex reaches _loopEndIndex one loop is counted down,
	 * and the drawing thread stops at zero. A negative count never reaches zero by decrementing,
	 * so it plays until stopped.
	 */
	private int _remainingLoopCount, _loopEndIndex;
	private Rect _viewRect = new Rect(0,0,0,0);
	// tracking of positioning
	private int _currentDrawIndex = -1;

	/**
	 * Set when auto-start happens before the view has a Handler; onAttachedToWindow then starts
	 * the drawing thread once.
	 */
	final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);
    
    // scrolling
    private final float MAX_FLING_PIXEL_VELOCITY = 2500.0f;
    private final float FLING_FRICTION = 0.01f; // higher value => stops faster
    /**
     * Created only when swipe is enabled. Each path that uses it is reached only under
     * swipeEnabled: onDown, onFling, and the scrolling thread that onDown starts.
     */
    OverScroller _scroller; 
    /**
     * Frames advanced per pixel of horizontal movement, recomputed on each touch-down so one view
     * width covers 1.25 passes through the sequence. For example, 40 frames on an 800 px wide view
     * give 40*1.25/800 = 0.0625, so 16 px moves one frame.
     */
    float _framePerPixel = 0.0f;
    /**
     * True when a fling was still running as the finger went down; such a tap only stops the fling
     * and does not toggle playback.
     */
    private boolean _wasFlingingWhenTapHappened = false;
    
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	private final ImageSequenceOverlay _overlay;

	private final DynamicContentContext _contentContext;
	private final CollectionContext _collectionContext;
	
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
    @Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	
	String[] _sequencePaths;

    /**
     * Stops timed playback when the fragment signals it stopped. During a configuration change the
     * drawing thread is left running.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_collectionContext.getActivity().isChangingConfigurations()) {
                // Stop the drawing thread
                stopDrawingThread();
            }
        }
    };

	public ImageSequenceOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImageSequenceOverlay overlay, BitmapUtils bitmapUtils){
		super(collectionContext.getActivity());
		
		// Injection runs first so that _executor and _signalFactory are set before the lifecycle
		// delegate is built from them.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if(overlay == null){
			throw new IllegalArgumentException("Overlay is null");
		}

		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = overlay;

		if(_overlay.contentDescriptionForAutomation != null){
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		// Maps delegate states to thread control. Near stops playback but keeps the shown frame;
		// far, outside, unfocus and exit-far fully reset. Exit-far also unsubscribes from the
		// fragment-stopped signal that the constructor subscribed to.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _collectionContext, _executor, _signalFactory){
			@Override
			public void onInView() {
				super.onInView();

				DpsLog.d(DpsLogCategory.OVERLAYS,"[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]", 
						_overlay.id, _currentDrawIndex, _sequencePaths.length, _overlay.reverseImageOrder, _overlay.framesPerSecond, _overlay.autoPlayStopAtLast, _overlay.loopCount);

				// Starts decoding ahead; the drawing thread is started separately, by onAutoStart
				// or a tap.
				if(_overlay.autoStart){
					startPrerenderingThread();
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				// Stopping the prerendering thread makes it recycle its slots as it exits. Unlike
				// resetToInitialState, _currBitmap and _currentDrawIndex are kept here.
				unloadBitmapBuffers();
				stopScrollingThread();
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				resetToInitialState();
			}

			@Override
			public void onOutside() {
				super.onOutside();
				resetToInitialState();
				stopScrollingThread();
			}
			
			@Override
			public void onExitFar() {
				super.onExitFar();
				resetToInitialState();
				stopScrollingThread();
				_collectionContext.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
			}
			
			@Override
			public void onAutoStart() {
				// initLoop must run before drawing starts so that the loop end and count match the
				// current position.
				initLoop();
				startPrerenderingThread();
				// The drawing thread posts invalidates to the UI thread, so it starts only once
				// the view has a Handler; otherwise the start is deferred to onAttachedToWindow.
				if(getHandler() != null){
					startDrawingThread();
				}else{
					_drawOnAttach.set(true);
				}
			}
			
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				
				resetToInitialState();
				stopScrollingThread();
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};
        // Upper bound on a decoded bitmap side, used below to choose _inSampleSize.
        _maxBitmapSize = getMaxBitmapSize();

		setPadding(0, 0, 0, 0);

		if(_overlay.assets != null){
			_sequencePaths = new String[_overlay.assets.size()];
			
			// With reverseImageOrder the paths are stored back to front, so all later index
			// arithmetic already works in the reversed order.
			if(_overlay.reverseImageOrder){
				for(int i=0; i<_sequencePaths.length; i++){
					_sequencePaths[i] = _overlay.assets.get(_sequencePaths.length-1-i).uri.getPath();
				}
			}else{
				for(int i=0; i<_sequencePaths.length; i++){
					_sequencePaths[i] = _overlay.assets.get(i).uri.getPath();
				}
			}

			// The ring never has more slots than there are frames, so a single-frame sequence gets
			// one slot.
			if(_bufferSize > _overlay.assets.size()){
				_bufferSize = _overlay.assets.size();
			}
			_availableBufferIndex = 0;

			// compute sleeping time based on frame rate
			_timeBetweenEachDraw = (int) (1000/_overlay.framesPerSecond);

			// compute minimum in sample size possible
			Dimension size = _overlay.assets.get(0).size;
			// Only the first asset's size is measured, and every frame is decoded with the sample
			// size it yields. For example, a 3000x2000 frame with a 2048 limit gives 2.
			_inSampleSize = getMinimumInSampleSize(size, _maxBitmapSize);
			
			// At most three frames are counted, each at the first asset's size decoded at _inSampleSize.
			_inViewMemoryEstimate = (Math.min(_sequencePaths.length, 3) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height)) / (_inSampleSize * _inSampleSize);
		}else{
			_inViewMemoryEstimate = 0;
		}
	
		if(_overlay.swipeEnabled){
			_scroller = new OverScroller(collectionContext.getActivity());
		}else{
			_scroller = null;
		}
		
		_gestureListener = initializeGestureDetector();
        // The handler added here is removed in onExitFar.
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Always refuses the layer change and leaves the view's layer type as it is.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		int memoryEstimate;
		// Only IN_VIEW reports the precomputed estimate; every other state reports zero.
		switch(state){
		case IN_VIEW:
			memoryEstimate = _inViewMemoryEstimate;
			break;
		default:
			memoryEstimate = 0;
			break;
		}
		return memoryEstimate;
	}

	/**
	 * Posted to the UI thread after each new frame. If _currBitmap still has live pixels, it
	 * invalidates and records the gap since the previous frame, e.g. stamps 1000 then 1040 give
	 * _timeDiffFromLastFrame 40.
	 */
	private Runnable invalidateViewRunnable = new Runnable() {
		@Override
		public void run() {
			if(_currBitmap!=null){
				synchronized(_currBitmap){
					if(isUsableBitmap(_currBitmap)){
						invalidate();
						_timeDiffFromLastFrame = _previousDrawTimeStamp;
						_previousDrawTimeStamp = new Date().getTime();
						_timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
					}
				}
			}
		}
	};
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(_currBitmap!=null){
			// After drawing, or skipping a recycled frame, it marks the frame as read and
			// notifies. This releases a drawing thread waiting to swap the next frame; with a null
			// _currBitmap nothing is drawn and nobody is notified.
			synchronized( _setImageBitmapLock){
				synchronized(_currBitmap){
					if(isUsableBitmap(_currBitmap)){
						int width = getWidth();
						int height = getHeight();
						_viewRect.set(0,0,width,height);
						// A null source rect takes the whole bitmap and scales it to fill the
						// view, so a frame decoded at a reduced sample size is stretched back up.
						canvas.drawBitmap(_currBitmap.inBitmap, null, _viewRect, null);
					}
				}
				_hasUIDrawBitmap.set(true);
				_setImageBitmapLock.notify();
			}
		}
	}

	/**
	 * With autoPlayStopAtLast the loop ends on the last frame; otherwise it ends where playback
	 * currently stands. From the start (-1) the end is frame 0, which the first draw reaches, so
	 * one extra count is added. For example, loopCount 2 counts down at the first draw and at two
	 * returns to frame 0, playing the sequence twice.
	 */
	private void initLoop(){
		_remainingLoopCount = _overlay.loopCount;
		
		if(_overlay.autoPlayStopAtLast){
			_loopEndIndex = _sequencePaths.length-1;
		}else{
			if(_currentDrawIndex < 0){
				_loopEndIndex = 0;
				if(_remainingLoopCount>0){
					_remainingLoopCount++;
				}
			}else{
				_loopEndIndex = _currentDrawIndex;
			}
		}
	}

	
	/**
	 * Synchronized on the view because the prerendering thread increments the count and the
	 * drawing thread decrements it.
	 */
	private synchronized int getNumberOfAliveBitmaps(){
		return _numberOfAliveBitmaps;
	}

	private synchronized void incrementAliveBitmaps(){
		_numberOfAliveBitmaps++;
	}

	private synchronized void decrementAliveBitmaps(){
		_numberOfAliveBitmaps--;
	}

	private synchronized void resetNumberOfAliveBitmaps(){
		_numberOfAliveBitmaps = 0;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	
	/**
	 * Builds the single listener used for both gesture and double-tap callbacks. Its fields track
	 * one drag: the frame shown when the drag began and the pixels moved since.
	 */
	private OnGestureListener.SimpleOnGestureListener initializeGestureDetector(){
		return new OnGestureListener.SimpleOnGestureListener(){
			private int frameToDraw = 0;
			private int totalPixelsScrolled = 0;
			private int frameIndexWhenSwipeStarted = -1;

			@Override
			public boolean onDown(MotionEvent e) {
				boolean ret = false;
				final IContentLifecycle.LifecycleState currentState = _lifecycleDelegate.getLifecycleState();
				// Touches are claimed only while in view; in any other state onDown returns false.
				if(currentState == IContentLifecycle.LifecycleState.IN_VIEW){
					if(!_overlay.swipeEnabled){
						// to prevent non-swipe enabled overlays to receive fling gestures
					}else{
						// Change frame per pixel
						_framePerPixel = (_sequencePaths.length*1.25f)/getWidth();
						totalPixelsScrolled = 0;
						frameIndexWhenSwipeStarted = _currentDrawIndex;
						
						_lifecycleDelegate.manuallyStart();
						startScrollingThread();	
						
						// computeScrollOffset is true if a fling was still running. That flag
						// makes the next tap only stop the fling, and forceFinished halts it.
						_wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
						_scroller.forceFinished(true);
					}
					ret = true;
				}
				return ret;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// handleTap does the appropriate checking
				handleTap();
				return false;
			}

			@Override
			public boolean onUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Claims the confirmed tap when taps are enabled or when the tap just stopped a
				// fling.
				return _overlay.tapEnabled || _wasFlingingWhenTapHappened;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap stops playback, frees the shown frame and returns the index to -1.
				if(_overlay.tapEnabled){
					resetToInitialState();
				}
				return _overlay.tapEnabled;
			}

			// With swipe enabled it consumes the whole requested scroll and reports a zero
			// remaining delta. Without swipe it returns null.
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll){
				OnGestureListener.ScrollDescriptor ret = null;
				if(!_overlay.swipeEnabled){
					// to prevent non-swipe enabled overlays to handle scrolling
				}else{
					// scrolling by up to the same amount asked
					ret = new OnGestureListener.ScrollDescriptor();
					ret.delta.x = 0;
					ret.delta.y = 0;
					ret.consumed.x = scroll.x;
					ret.consumed.y = scroll.y;
				}
				return ret;
			}

			public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor descriptor)
			{
				// The first drag movement during timed playback stops both playback threads and
				// rebases the drag on the frame it had reached.
				if(_drawingThread!=null && _drawingThread.isAlive()){
					stopDrawingThread();
					stopPrerenderingThread();
					frameIndexWhenSwipeStarted = _currentDrawIndex;
				}
				// scroll.x is subtracted, so a negative scroll.x advances frames. For example,
				// start 10, _framePerPixel 0.0625 and a total of 160 px give frame 10 + 10 = 20.
				totalPixelsScrolled -= scroll.x;
				frameToDraw = frameIndexWhenSwipeStarted + (int)(_framePerPixel*(totalPixelsScrolled));
				// Circular view wraps with a double modulo so negatives land in range: -3 with 40
				// frames gives ((-3 % 40) + 40) % 40 = 37. Otherwise the index is clamped to the
				// first or last frame.
				if(_overlay.circularViewEnabled){
					frameToDraw = ((frameToDraw % _sequencePaths.length) + _sequencePaths.length) % _sequencePaths.length;
				}else if(frameToDraw < 0){
					frameToDraw = 0;
				}else if(frameToDraw > (_sequencePaths.length-1)){
					frameToDraw =  (_sequencePaths.length-1);
				}
				// Decoding happens on the scrolling thread; this only records the latest wanted
				// frame.
				_scrollingThread.requestFrame(frameToDraw);
				return scroll;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean ret = true;
				if(!_overlay.swipeEnabled){
					// to prevent non-swipe enabled overlays to receive fling gestures
					ret = false;
				}else{
					int speed = 0;
					// Horizontal velocity is clamped to MAX_FLING_PIXEL_VELOCITY in either
					// direction; vertical velocity passes through unchanged.
					if(velocityX > 0){
						speed = (int)Math.min(MAX_FLING_PIXEL_VELOCITY, velocityX);
					}else{
						speed = (int)Math.max(-MAX_FLING_PIXEL_VELOCITY, velocityX);
					}
					_scroller.setFriction(FLING_FRICTION);
					DpsLog.i(DpsLogCategory.OVERLAYS,"[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s) _framePerPixel[%s]", _overlay.id, velocityX, velocityY, MAX_FLING_PIXEL_VELOCITY, speed, _framePerPixel);
					
					_scroller.forceFinished(true);
					// The fling starts at 0 with unbounded limits, so getCurrX is the distance
					// travelled since this fling began. The scrolling thread scales it by
					// _framePerPixel from the frame shown when its fling loop starts.
					_scroller.fling(0, 0, speed, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 1);
					_scrollingThread.requestFling();
				}
				return ret;
			}
		};
	}
	
	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	/**
	 * Stops both playback threads, frees the shown frame's pixels and sets the index to -1. The
	 * invalidate then draws nothing, because onDraw skips an Options whose inBitmap is null. The
	 * scrolling thread is not stopped here.
	 */
	public void resetToInitialState(){

		DpsLog.d(DpsLogCategory.OVERLAYS,"[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id, _currentDrawIndex);

		unloadBitmapBuffers();
		if(_currBitmap!=null){
			synchronized(_currBitmap){
				if(isUsableBitmap(_currBitmap)){
					_currBitmap.inBitmap.recycle();
					_currBitmap.inBitmap = null;
				}
			}
		}
		_currentDrawIndex = -1;

		invalidate();
	}


	/**
	 * Decodes an image in an image sequence file.
	 * @param options Options where the pixels will be loaded
	 * @param filepath  The full path to the file
	 * @return an instance of BitmapFactory.Options when the pixels are loaded, null if the file couldn't be decoded
	 */
	private BitmapFactory.Options decodeFile(BitmapFactory.Options options, String filepath){
		// Null options get fresh mutable Options at _inSampleSize. Reused options with a sample
		// size other than 1 have their old bitmap recycled so a new one is allocated. With sample
		// size 1 the old bitmap stays in inBitmap as the decoder's reuse target.
		if(options == null){
			options = new BitmapFactory.Options();
			options.inSampleSize = _inSampleSize;
			options.inMutable = true;
		}else if(options.inBitmap == null || options.inSampleSize == 1){
			// nothing to do
		}else{
			options.inBitmap.recycle();
			options.inBitmap = null;
		}
		Bitmap loadedBitmap = null;
		
		try{
			loadedBitmap =BitmapFactoryInstrumentation.decodeFile(filepath, options);	
		}catch(OutOfMemoryError outOfMemory){
			DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, reporting to memory manager", _overlay.id, filepath);
			_memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
		}
		
		// On failure null is returned. Callers store the result, so a failed decode leaves their
		// slot null and the next call allocates fresh Options.
		if (loadedBitmap == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS,"[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, filepath);
			options = null;
		}else{
			// The decoded bitmap goes back into inBitmap, so one Options object carries the
			// frame's pixels and serves as the next decode target.
			options.inBitmap = loadedBitmap;
		}
		return options;
	}

	/**
	 * Toggles timed playback. A running drawing thread is stopped along with its prerenderer;
	 * otherwise the loop is reset from the current frame and both threads start. Nothing happens
	 * when taps are disabled or the tap only stopped a fling. Returns whether the tap was handled.
	 */
	private boolean handleTap(){
		boolean ret = false;
		if(!_wasFlingingWhenTapHappened && _overlay.tapEnabled){
			ret = true;
			if(_drawingThread!=null && _drawingThread.isAlive()){
				stopDrawingThread();
				stopPrerenderingThread();
			}else{
				initLoop();
				_previousDrawTimeStamp = new Date().getTime();
				// Make sure it starts
				_lifecycleDelegate.manuallyStart();
				startPrerenderingThread();	
				startDrawingThread();
			}
		}
		return ret;
	}

	
	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}
	
	//****************   Threading  ****************//
	private void unloadBitmapBuffers(){
		stopDrawingThread();
		stopPrerenderingThread();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// compareAndSet consumes the deferred start, so a later attach does not start it again.
		if(_drawOnAttach.compareAndSet(true, false)){
			startDrawingThread();
		}
	}

	/**
	 * Reuses a running thread that has not been asked to exit. If the old one is exiting, waits
	 * until it notifies at the end of run, after it has released its slots, and then starts a new
	 * one. A thread that has already ended is replaced at once.
	 */
	void startPrerenderingThread(){
		ImageSequencePrerenderingThread prerenderingThread = _prerenderingThread;
		if(prerenderingThread == null){
			_prerenderingThread = new ImageSequencePrerenderingThread();
			_prerenderingThread.start();
		}else{ 
			synchronized (prerenderingThread) {
				if(prerenderingThread.isAlive()){
					if(prerenderingThread.isDone.get() == false){
						// thread still active, can reuse it. 
						return;
					}else{
						// Thread marked as done. Wait for it to end
						try {
							prerenderingThread.wait();
						} catch (InterruptedException e) {}
					}
				}
			}
			// Create a new instance of the prerendering thread
			_prerenderingThread = new ImageSequencePrerenderingThread();
			_prerenderingThread.start();
		}
	}

	void stopPrerenderingThread(){
		// requestExit calls notifyAll on _drawLock, which needs that monitor, hence the
		// synchronized block.
		synchronized(_drawLock){
			if(_prerenderingThread!=null && _prerenderingThread.isAlive()){
				_prerenderingThread.requestExit();
			}
		}
	}

	void startDrawingThread(){
		ImageSequenceDrawingThread drawingThread = _drawingThread;
		if(drawingThread == null){
			_drawingThread = new ImageSequenceDrawingThread();
			_drawingThread.start();
		}else{ 
			synchronized (drawingThread) {
				if(drawingThread.isAlive()){
					if(drawingThread.isDone.get() == false){
						// thread still active, can reuse it. 
						return;
					}else{
						// Thread marked as done. Wait for it to end
						try {
							drawingThread.wait();
						} catch (InterruptedException e) {}
					}
				}
			}
			// Create a new instance of the drawing thread
			_drawingThread = new ImageSequenceDrawingThread();
			_drawingThread.start();
		}
	}

	void stopDrawingThread(){
		synchronized(_drawLock){
			if(_drawingThread != null && _drawingThread.isAlive()){
				_drawingThread.requestExit();
			}
		}
		// Wakes a drawing thread waiting for onDraw or sleeping until its next frame, so it sees
		// the exit flag at once.
		synchronized (_setImageBitmapLock) {
			_setImageBitmapLock.notifyAll();
		}
		synchronized (_sleepLock) {
			_sleepLock.notifyAll();
		}
		_hasUIDrawBitmap.set(true); //don't make it wait for a short amount of time after
	}

	/**
	 * Started once and kept until stopScrollingThread drops the reference after requesting exit;
	 * the next touch-down then creates a fresh thread.
	 */
	void startScrollingThread(){
		if(_scrollingThread == null){
			_scrollingThread = new ImageSequenceScrollingThread();
			_scrollingThread.start();
		}
	}

	void stopScrollingThread(){
		if(_scrollingThread != null && _scrollingThread.isAlive()){
			_scrollingThread.requestExit();
			_scrollingThread = null;
		}
	}



	//****************   BitmapFactoryHelper methods  ****************//

    /** 
     * Returns the maximum dimension for a bitmap based on the screen size. Aka maximum texture size
     * @return Maximum supported bitmap dimension.
     */
    private static int getMaxBitmapSize(){

  	    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
    	// The larger screen side is rounded up to 1024, 2048 or 4096, so a 1920x1080 screen gives
    	// 2048. Sides above 4096 are also capped at 4096, and an error is logged.
    	int maxDim = Math.max(dm.widthPixels, dm.heightPixels);
        int max = 0;
        // Find the closest power of two for the maximum dimension
        if (maxDim <= 1024) {
            max = 1024;
        } else if (maxDim > 1024 && maxDim <= 2048) {
            max = 2048;
        } else if (maxDim > 2048 && maxDim <= 4096) {
            max = 4096;
        } else {
        	max = 4096;
        	DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", maxDim);
        }
        DpsLog.v(DpsLogCategory.OVERLAYS,"ImageSequence getMaxBitmapSize = %d", max);
        return max;
    }

	/**
	 * Rounds the needed reduction up to a power of two so the longer side fits maxBitmapSize. For
	 * example, width 5000 with a 2048 limit needs ceil(2.44) = 3, rounded up to 4, which gives
	 * 1250 px; sides within the limit give 1.
	 */
	private int getMinimumInSampleSize(final Dimension dimensions, final int maxBitmapSize){
		int minimumInSampleSize = 1;
		if (dimensions.width > maxBitmapSize || dimensions.height > maxBitmapSize) {
			final int initialMaximumInSampleSize = dimensions.width > dimensions.height ? (int) Math.ceil((double)dimensions.width / maxBitmapSize) : (int) Math.ceil((double)dimensions.height / maxBitmapSize);
			final int maximumInSampleSize = (int) Math.ceil(Math.log(initialMaximumInSampleSize) / Math.log(2));
			minimumInSampleSize = (int) Math.pow(2,  maximumInSampleSize);
			
        }
		return minimumInSampleSize;
	}
		
	/**
	 * Usable means the Options exist and hold a bitmap that is not recycled.
	 */
	private boolean isUsableBitmap(BitmapFactory.Options bmpOptions){
		return (bmpOptions != null && bmpOptions.inBitmap != null && !bmpOptions.inBitmap.isRecycled());
	}
	/**
	 * Decodes single frames for drags and flings into its own _decodingBitmap, then swaps it with
	 * _currBitmap. _isPendingDecode is both the wake flag and the monitor. _newFrameRequested
	 * holds only the latest request, so requests made during a decode are merged into one.
	 */
	class ImageSequenceScrollingThread extends Thread {
		
		private final AtomicBoolean _isDone = new AtomicBoolean(false);
		private final AtomicBoolean _isPendingDecode = new AtomicBoolean(false);
		private final AtomicBoolean _isFling = new AtomicBoolean(false);
		private int _newFrameRequested = -1;
		private BitmapFactory.Options _decodingBitmap = new BitmapFactory.Options();
		
		ImageSequenceScrollingThread(){
			// Uses the same sample size as the playback threads, so frames swapped in from either
			// path match in size.
			_decodingBitmap.inSampleSize = _inSampleSize;
			_decodingBitmap.inMutable = true;
		}
		@Override
		public void run() {
			DpsLog.d(DpsLogCategory.OVERLAYS,"[S][%s] ImageSequence scrollingThread started", _overlay.id);
			while( !_isDone.get()){
				// wait until pending decode
				while (!_isPendingDecode.compareAndSet(true, false)) {
					synchronized (_isPendingDecode) {
						try {
							_isPendingDecode.wait();
						} catch (InterruptedException e) {
							// Done decoding
						}
					}
					if(_isDone.get()){
						break;
					}
				}
				
				try {
					if(_isFling.get()){
						fling();
					}else{
						decodeAndDraw(_newFrameRequested);
					}

				} catch (InterruptedException e) {
					break;
				}
			}

			// release pixels from the decoding bitmap
			if(_decodingBitmap != null && isUsableBitmap(_decodingBitmap)){
				_decodingBitmap.inBitmap.recycle();
				_decodingBitmap.inBitmap = null;
			}
			DpsLog.d(DpsLogCategory.OVERLAYS,"[S][%s] ImageSequence scrollingThread ended", _overlay.id);
		}

		public void requestExit(){
			_isDone.set(true);

			// Wake up any pending wait
			synchronized (_isPendingDecode) {
				_isPendingDecode.notifyAll();
			}
		}
		
		public void requestFrame(int index) {
			// Repeating the last requested index does not wake the thread while that frame is shown.
			if(index != _newFrameRequested || index != _currentDrawIndex){
				_newFrameRequested = index;
				
				synchronized (_isPendingDecode) {
					_isPendingDecode.set(true);
					_isPendingDecode.notifyAll();
				}
			}
		}
		
		/**
		 * _isFling is set under the same monitor as the wake flag, so the thread sees both
		 * together.
		 */
		public void requestFling(){
			synchronized (_isPendingDecode) {
				_isFling.set(true);
				_isPendingDecode.set(true);
				_isPendingDecode.notifyAll();
			}
			
		}
		
		/**
		 * Steps the scroller until it stops, mapping its x offset to a frame counted from the
		 * frame shown at the start. Indexes equal to the current frame are skipped by
		 * decodeAndDraw, so a slow fling decodes only distinct frames. Circular view wraps
		 * negatives by adding the length; otherwise the index is clamped.
		 */
		private void fling() throws InterruptedException{
			int frameToDrawFrom = _currentDrawIndex;

	        int index;

			while(_scroller.computeScrollOffset()){
				index = frameToDrawFrom + (int) (_framePerPixel * _scroller.getCurrX());

				if(_overlay.circularViewEnabled){
					index = index % _sequencePaths.length;
					if(index < 0){
						index += _sequencePaths.length;
					}
				}else if(index < 0){
					index = 0;
				}else if(index > (_sequencePaths.length-1)){
					index =  (_sequencePaths.length-1);
				}
				decodeAndDraw(index);
			}
			_isFling.set(false);
		}
		
		/**
		 * Skips the current frame and negative indexes. The first frame copies the decoded pixels
		 * so that _currBitmap and _decodingBitmap own separate bitmaps. Later frames swap the two
		 * Options, and the previously shown one becomes the next decode target.
		 */
		private void decodeAndDraw(int index) throws InterruptedException{
			if(index!=_currentDrawIndex 
					&& index>=0){
				_decodingBitmap = decodeFile(_decodingBitmap, _sequencePaths[index]);

				if(isUsableBitmap(_decodingBitmap)){
					if(_currBitmap == null){
						// Create a new copy of the decoding bitmap for the current bitmap
						_currBitmap = new BitmapFactory.Options();
						synchronized (_currBitmap) {
							if(_isDone.get()){
								throw new InterruptedException();
							}
							_currBitmap.inSampleSize = _inSampleSize;
							_currBitmap.inMutable = true;
							_currBitmap.inBitmap = _decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
					}else{
						// swap the buffers
						synchronized (_currBitmap) {
							if(_isDone.get()){
								throw new InterruptedException();
							}
							BitmapFactory.Options tmp = _currBitmap;
							_currBitmap = _decodingBitmap;
							_decodingBitmap = tmp;
						}
					}
					// Invalidation is posted to the UI thread; _currentDrawIndex is updated
					// afterwards on this thread.
					_threadUtils.runOnUiThread(invalidateViewRunnable);
					
					_currentDrawIndex = index;
				}
			}

		}
	}

	/**
	 * Decodes frames in order into the ring ahead of the drawing thread and waits on _drawLock
	 * whenever enough are ready. When its loop ends it recycles every slot and resets the ring
	 * indexes.
	 */
	class ImageSequencePrerenderingThread extends Thread {

		private final AtomicBoolean isDone = new AtomicBoolean(false);

		ImageSequencePrerenderingThread(){
			// The ring is created once and then kept, so later threads share the same array and
			// lock; its size is _bufferSize at that moment.
			if(_bitmapBuffer == null){
				_bitmapBuffer = new BitmapFactory.Options[_bufferSize];
			}
			// Resumes after the frame on screen; from -1, the first decoded frame is 0.
			_currentRenderIndex = _currentDrawIndex;
		}

		@Override
		public void run() {

			DpsLog.d(DpsLogCategory.OVERLAYS,"[P][%s] ImageSequence _prerenderingThread started", _overlay.id);

			while(!isDone.get()){
				// Stops when _bufferSize-1 frames (at least one) are alive, so it never overwrites a slot the
				// drawing thread has not taken yet.
				if(getNumberOfAliveBitmaps()>=Math.max(_bufferSize-1, 1)){
					try {
						synchronized (_drawLock) {
							if(!isDone.get()){
								// The count is checked again under the lock, so a decrement
								// between the two checks is not missed before waiting.
								if(getNumberOfAliveBitmaps()>=Math.max(_bufferSize-1, 1)){
									// Notifies before waiting so that a drawing thread blocked on
									// an empty ring wakes up.
									_drawLock.notifyAll();
									_drawLock.wait();
								}
							}else{
								break;
							}
						}
					} catch (InterruptedException e) {
						break;
					}
				}else{

					synchronized (_bitmapBuffer) {
						if(isDone.get()){
							break;
						}
						// Advances with wrap-around, so with 30 frames, index 29 is followed by 0.
						_currentRenderIndex = (++_currentRenderIndex) % (_sequencePaths.length);
						_bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);
						if(isDone.get()){
							break;
						}
						// A failed decode leaves the slot null and steps the index back, so the
						// same frame is tried on the next pass. The count and slot index stay put.
						if(_bitmapBuffer[_availableBufferIndex] == null){
							DpsLog.d(DpsLogCategory.OVERLAYS,"[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);
							// try again the same frame
							_currentRenderIndex = ((_currentRenderIndex-1+(_sequencePaths.length)) % (_sequencePaths.length));
						}else{
							// The bitmap is successfully decoded. 
							incrementAliveBitmaps();
							// The slot index wraps over _bufferSize; with 2 slots it alternates 0,
							// 1, 0.
							_availableBufferIndex = (++_availableBufferIndex) %_bufferSize;
						}
					}
					// Wakes the drawing thread in case it is waiting for a frame.
					synchronized (_drawLock) {
						_drawLock.notifyAll();
					}
				}
			}

			// Runs whenever the loop ends. It recycles and nulls every slot and resets the count
			// and both ring indexes, so the next prerendering thread starts from an empty ring.
			if(_bitmapBuffer != null){
				synchronized (_bitmapBuffer) {
					for(int i=0; i< _bufferSize; i++){
						if(_bitmapBuffer[i] != null){
							if(isUsableBitmap(_bitmapBuffer[i])){
								_bitmapBuffer[i].inBitmap.recycle();
							}
							_bitmapBuffer[i] = null;
						}
					}
					resetNumberOfAliveBitmaps();
					_currentBufferIndex = -1;
					_availableBufferIndex = 0;
				}
			}

			// Releases startPrerenderingThread if it is waiting for this thread to finish.
			synchronized (this) {
				this.notifyAll();
			}
			synchronized (_drawLock) {
				// Clears the field only if no newer thread has replaced it.
				if(_prerenderingThread == this){
					_prerenderingThread = null;
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS,"[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id, _availableBufferIndex, _currentBufferIndex);
		}

		/**
		 * Callers must hold _drawLock, since notifyAll requires its monitor;
		 * stopPrerenderingThread does.
		 */
		public void requestExit(){
			isDone.set(true);

			// Cancel any pending wait
			_drawLock.notifyAll();
		}
	}

	/**
	 * Paces playback. It waits for a decoded slot, sleeps until the next frame time, and waits up
	 * to 3 seconds for onDraw to read the previous frame. Then it swaps the next slot into
	 * _currBitmap and posts an invalidate. It exits when the loop count reaches zero or exit is
	 * requested, then stops the prerendering thread.
	 */
	class ImageSequenceDrawingThread extends Thread {

		private final AtomicBoolean isDone = new AtomicBoolean(false);
		private final long firstLoopTimeStamp;

		ImageSequenceDrawingThread(){
			// The clock starts at construction, so the first frame waits one full interval.
			firstLoopTimeStamp = new Date().getTime();
			_previousDrawTimeStamp = firstLoopTimeStamp;
			_hasUIDrawBitmap.set(true);
		}

		@Override
		public void run() {

			DpsLog.d(DpsLogCategory.OVERLAYS,"[D][%s] ImageSequence drawingThread started", _overlay.id);

			while(!isDone.get()){

				// A count of zero ends playback; a negative count keeps looping until stopped.
				if(_remainingLoopCount!=0){
					while (!isDone.get() && getNumberOfAliveBitmaps()==0){
						try {
							synchronized (_drawLock) {
								if(!isDone.get()){
									if(getNumberOfAliveBitmaps()==0){
										_drawLock.notifyAll();
										_drawLock.wait();
									}
								}else{
									break;
								}
							}
						} catch (InterruptedException e){
							break;
						}
					}

					if(!isDone.get() ){

						// The next frame is due one interval after the last shown one. At 30 fps
						// the interval is 33 ms, so a frame shown at 1000 with the time now 1010
						// sleeps 23 ms.
						long delay = _previousDrawTimeStamp + _timeBetweenEachDraw - new Date().getTime();
						if(delay>0){
							synchronized (_sleepLock) {
								try {
									// stopDrawingThread's notifyAll on _sleepLock cuts this wait
									// short.
									_sleepLock.wait(delay);
								} catch (InterruptedException exception) {
									break;
								}
							}
						}

						if(!isDone.get()){
							// Make sure no Bitmap is currently being read by UI
							synchronized (_setImageBitmapLock) {
								if(!_hasUIDrawBitmap.get()){
									try {
										// A bounded wait: after 3 seconds the swap goes ahead even
										// if onDraw has not read the previous frame.
										_setImageBitmapLock.wait(3000);
									} catch (InterruptedException exception) {
										break;
									}
								}
							}
							if(!isDone.get()){
								synchronized (_bitmapBuffer) {
									if(isDone.get()){
										break;
									}
									// Takes slots in the same ring order the prerendering thread
									// filled them.
									_currentBufferIndex = (++_currentBufferIndex) % _bufferSize;
									if(_currBitmap == null){
										_currBitmap = new BitmapFactory.Options();
										synchronized (_currBitmap) {
											_currBitmap.inSampleSize = _inSampleSize;
											_currBitmap.inMutable = true;
											// The first frame copies the slot's pixels so that
											// _currBitmap owns its own bitmap. After that, the
											// slot and _currBitmap swap Options, and the
											// previously shown frame becomes the prerenderer's
											// next decode target.
											_currBitmap.inBitmap =  _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
										}
									}else{
										synchronized (_currBitmap) {
											if(!isDone.get()){
												// swap current bitmap and the one just drawn into
												BitmapFactory.Options tmp =_currBitmap;
												_currBitmap = _bitmapBuffer[_currentBufferIndex];
												_bitmapBuffer[_currentBufferIndex] = tmp;
											}else{
												break;
											}
										}
									}

									// Frees one counted slot, which lets the prerendering thread
									// decode another.
									updateIndicesAndLoopCount();
									// Marks the new frame as not yet read, so the next swap waits
									// for onDraw.
									_hasUIDrawBitmap.set(false);
								}

								// The existing comment's "drawing a new thread" refers to the
								// prerendering thread, which waits while the ring is full.
								synchronized (_drawLock) {
									// NB: must do a notifyAll because we are not checking which is the current thread. one is waiting on alive bitmaps, the other one is waiting when drawing a new thread
									_drawLock.notifyAll();
								}
								_threadUtils.runOnUiThread(invalidateViewRunnable);
							}else{
								break;
							}

						}else{
							break;
						}
					}else{
						break;
					}
				}else{
					isDone.set(true);
					break;
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS,"[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);

			// Releases startDrawingThread if it is waiting for this thread, then clears the field.
			synchronized (_drawingThread) {
				_drawingThread.notifyAll();
				_drawingThread = null;
			}

			// Ending playback also ends decoding ahead.
			stopPrerenderingThread();
		}

		/**
		 * Advances the shown index with wrap-around (with 10 frames, 9 becomes 0) and counts down
		 * one loop on reaching _loopEndIndex.
		 */
		private void updateIndicesAndLoopCount(){
			_currentDrawIndex = (++_currentDrawIndex) % _sequencePaths.length;
			
			if(_currentDrawIndex == _loopEndIndex){
				_remainingLoopCount--;
			}
			decrementAliveBitmaps();
		}

		/**
		 * Callers must hold _drawLock for the notifyAll; stopDrawingThread does.
		 */
		public void requestExit(){
			isDone.set(true);

			// Cancel any pending wait
			_drawLock.notifyAll();
		}
	}

	public int getCurrentDrawnFrame(){
		return _currentDrawIndex;
	}

	public int getNumberOfFrames(){
		return _sequencePaths.length;
	}
}
