/*
 * Shows an audio overlay as a tappable view whose image follows playback progress, and controls
 * that playback. On each progress callback, a frame is picked from the play or pause asset list in
 * proportion to progress. The frame is decoded on the background executor and swapped in during
 * onDraw. _swapLock guards the current, next and reusable decode options shared by these threads.
 * The lifecycle delegate turns progress updates on when the overlay is near or in view, and off
 * when it is far, outside or leaves the far range; turning them off recycles the held bitmaps. The
 * audio playable is taken from the media manager when it matches this article and overlay, so
 * playback that is already running carries on.
 */
package com.briviza.services.portfolio.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.IPlayableContent;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.delegates.IPlayable;
import com.briviza.services.portfolio.content.overlays.binding.IOverlayActionTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.MediaUtils;
import com.briviza.services.portfolio.utils.UiUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements HasOnDoubleTapListener,
        HasOnGestureListener, IOverlayView, IOverlayActionTarget {
	private BitmapFactory.Options _currentOptions = null;
	private Asset _currentAsset = null;
	private BitmapFactory.Options _nextOptions = null;
	private Asset _nextAsset = null;
	private BitmapFactory.Options _swapOptions = null;
	private final Object _swapLock = new Object();
	private final Rect _canvasRect = new Rect();
	private PendingProgressUpdate _pendingProgressUpdate = null;
	private AudioPlayable _audioPlayable = null;
	private boolean _progressUpdatesEnabled = false;
	/**
	 * Called with playback progress. While a decoded frame waits for onDraw, only the newest
	 * values are kept, and onDraw replays them after the swap.
	 */
	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
		@Override
		public void onProgress(final boolean isPlaying, final int currentProgress, final int maxProgress) {
			synchronized (_swapLock) {
				if (_nextAsset != null || _nextOptions != null) {
					// We are waiting for the next frame to be rendered. We will store the
					// latest event until then.
					if (_pendingProgressUpdate == null) {
						_pendingProgressUpdate = new PendingProgressUpdate();
					}
					_pendingProgressUpdate.isPlaying = isPlaying;
					_pendingProgressUpdate.currentProgress = currentProgress;
					_pendingProgressUpdate.maxProgress = maxProgress;
				} else {
					_pendingProgressUpdate = null;

					// Pick the correct asset list based on play state.
					final List<Asset> assets = (isPlaying && currentProgress != 0) ? _pauseAssets : _playAssets;

					if (assets != null && !assets.isEmpty()) {
						// Find the correct asset from the progress and list of assets.
						final float ratio = maxProgress <= 0 ? 0 : ((float) currentProgress / (float) maxProgress);
						// The index is proportional to progress and clamped to the list. With 10
						// assets, 45/100 gives index 4, 100/100 gives 10 clamped to 9, and
						// maxProgress 0 gives 0.
						int assetIndex = (int) (assets.size() * ratio);
						assetIndex = Math.max(0, Math.min(assetIndex, assets.size() - 1));
						final Asset newAsset = assets.get(assetIndex);

						// Nothing is decoded when the frame is already shown or already pending.
						if (newAsset == null || newAsset == _nextAsset || newAsset == _currentAsset) {
							return;
						}

						_nextAsset = newAsset;
						_executor.execute(_decodeRunnable);

						DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying,
								currentProgress, maxProgress, _nextAsset.uri);
					}
				}
			}
		}
	};
	/**
	 * The method is synchronized, so decodes of this shared runnable run one at a time. The
	 * options handed back from a previous swap are passed in so their bitmap can be reused.
	 */
	private final Runnable _decodeRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			Asset nextAsset;
			BitmapFactory.Options swapOptions;

			synchronized (_swapLock) {
				nextAsset = _nextAsset;
				if (nextAsset == null) {
					return;
				}

				swapOptions = _swapOptions;
				_swapOptions = null;
			}

			// Decoding runs outside _swapLock, so onDraw and progress callbacks are not blocked
			// while it works.
			final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay, _lifecycle.getLifecycleState(), nextAsset,
					swapOptions);

			synchronized (_swapLock) {
				// If updates were disabled during the decode, the result is not shown and its
				// bitmap is recycled right away.
				if (_progressUpdatesEnabled) {
					_nextOptions = nextOptions;
					UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
				} else {
					if (nextOptions.inBitmap != null) {
						nextOptions.inBitmap.recycle();
					}
				}
			}
		}
	};
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final AudioOverlay _overlay;
	private final ThreadUtils _threadUtils;
	private final com.briviza.services.portfolio.image.BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;
	/**
	 * An estimate of the memory the animation's bitmaps need, reported by getMemoryEstimate.
	 */
	private final int _memoryEstimate;
	private final OverlayLifecycleDelegate _lifecycle;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	public AudioOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, AudioOverlay overlay, BackgroundExecutor executor,
			ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaManager, com.briviza.services.portfolio.image.BitmapFactory bitmapFactory,
			BitmapUtils bitmapUtils, SignalFactory signalFactory) {
		super(collectionContext.getActivity());

		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;

		// Apply the content description to this overlay
		setContentDescription(_overlay.contentDescriptionForAutomation);

		// Keep references to lifecycle assets.
		_playAssets = _overlay.playAssets;
		_pauseAssets = _overlay.pauseAssets;

		// Estimate the memory usage of the animation from the size of the
		// first pause frame, counting at most two frames.
		if (_pauseAssets == null || _pauseAssets.isEmpty()) {
			// If no asset was defined for the pause state, we don't need any bitmap.
			_memoryEstimate = 0;
		} else {
			final Dimension size = _pauseAssets.get(0).size;
			// Counts at most two frames, current and next, each sized like the first pause frame.
			// One pause asset gives one frame's size; five give two.
			_memoryEstimate = size == null ? 0 : Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
		}

		// Grab the article's audio playable instance from the media manager.
		if (_overlay.continuePlayingInBackground) {
			final AudioPlayable playable = mediaManager.getBackgroundAudioPlayable();

			// A background playable is reused only if it belongs to this article and this overlay
			// id, which avoids creating a second player for the same audio.
			if ((playable != null) && playable.getArticle().getId().equals(_contentContext.getDynamicContent().getId())
					&& playable.getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = playable;
			}

		} else {
			final IPlayableContent focusContent = mediaManager.getFocusContent();

			if ((focusContent instanceof AudioPlayable) && ((AudioPlayable) focusContent).getArticle().getId().equals(_contentContext.getDynamicContent().getId())
					&& ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = (AudioPlayable) focusContent;
			}
		}

		// If no matching playable was found, a new one is created with one progress step per pause
		// asset.
		if (_audioPlayable == null) {
			_audioPlayable = new AudioPlayable((Article) _contentContext.getDynamicContent(), _overlay, (_pauseAssets == null ? 0 : _pauseAssets.size()),
					threadUtils, mediaUtils, mediaManager, _collectionContext.getFragment());
		}

		// Set up content lifecycle.
		_lifecycle = new OverlayLifecycleDelegate(AudioOverlayView.this, collectionContext.getOverlayBindingActionService(), overlay.autoStart,
				overlay.autoStartDelay, collectionContext, executor, signalFactory) {

			@Override
			public void onInView() {
				super.onInView();
				// Progress frames are needed only near or in view. The enable and disable calls
				// are idempotent, so repeated callbacks do no harm.
				enableProgressUpdates(true);
			}

			@Override
			public void onNear(final int subPriority, final WindowLocation location) {
				super.onNear(subPriority, location);
				enableProgressUpdates(true);
			}

			@Override
			public void onFar(final int subPriority, final WindowLocation location) {
				super.onFar(subPriority, location);
				enableProgressUpdates(false);
			}

			@Override
			public void onOutside() {
				super.onOutside();
				enableProgressUpdates(false);
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				enableProgressUpdates(false);
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Unless audio is set to continue in the background, losing focus stops and
				// releases the player.
				if (!_overlay.continuePlayingInBackground) {
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}

			@Override
			public void onAutoStart() {
				super.onAutoStart();
				// Auto start plays only from the beginning (progress 0 or below). play is posted
				// to the UI thread when called from another thread.
				if (_audioPlayable.getProgress() <= 0) {
					if (!_threadUtils.isMainThread()) {
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0, false);
					} else {
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}

			@Override
			public ReadyState getReadyState() {
				return ReadyState.FULL;
			}

			// While audio is playing, visibility blockers are refused and false is returned, so
			// playback is not hidden.
			@Override
			public boolean addVisibilityBlocker(final Object blocker) {
				if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
					return super.addVisibilityBlocker(blocker);
				}

				return false;
			}

		};

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				// Touch sequences are claimed only in view, so taps elsewhere pass through.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
					_lifecycle.manuallyStart();

					final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
					// A tap plays from RESET or PAUSED and pauses while PLAYING. Any other state
					// throws.
					switch (playDelegate.getPlayState()) {
						case RESET:
						case PAUSED:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
							playDelegate.play();
							break;
						case PLAYING:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
							playDelegate.pause();
							break;
						default:
							throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
					}
					return true;
				}

				return false;
			}
		};
	}

	/**
	 * Enabling removes this view as a visibility blocker and listens for progress only if there
	 * are frames to show. Disabling adds the blocker back, stops listening, and recycles the
	 * current, next and spare bitmaps under the lock.
	 */
	private void enableProgressUpdates(final boolean enable) {
		if (enable) {
			if (!_progressUpdatesEnabled) {
				_progressUpdatesEnabled = true;
				_lifecycle.removeVisibilityBlocker(AudioOverlayView.this);

				if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		} else {
			if (_progressUpdatesEnabled) {
				_progressUpdatesEnabled = false;
				_lifecycle.addVisibilityBlocker(AudioOverlayView.this);
				_audioPlayable.setProgressListener(null);

				synchronized (_swapLock) {
					_nextAsset = null;
					if (_nextOptions != null && _nextOptions.inBitmap != null) {
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}
					_nextOptions = null;

					_currentAsset = null;
					if (_currentOptions != null && _currentOptions.inBitmap != null) {
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}
					_currentOptions = null;

					if (_swapOptions != null && _swapOptions.inBitmap != null) {
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycle;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType) {
		return false;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
		// Bitmaps are only held while near or in view.
		switch (state) {
			case NEAR:
			case IN_VIEW:
				return _memoryEstimate;
			default:
				return 0;
		}
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
		// The action runs on the UI thread, and done is called after it returns.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				_audioPlayable.executeAction(action, delegate, triggeringEvent);
				delegate.done();
			}
		}, 0, false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// If a decoded frame is waiting, it becomes current. The old current options become the
		// spare for the next decode, and any progress stored during the wait is replayed, which
		// may start another decode.
		synchronized (_swapLock) {
			Bitmap bitmap = null;
			if (_nextOptions != null) {
				// The current bitmap will stop being used and can
				// be used to decode the next asset.
				bitmap = _nextOptions.inBitmap;

				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;

				_nextOptions = null;
				_nextAsset = null;

				if (_pendingProgressUpdate != null) {
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				}
			} else if (_currentOptions != null && _currentOptions.inBitmap != null) {
				bitmap = _currentOptions.inBitmap;
			}

			if (bitmap != null && _progressUpdatesEnabled) {
				// The frame is scaled to fit and centred. For example, a 200x200 bitmap in a
				// 400x300 view gives scale 1.5, a 300x300 rect, and left 50, top 0.
				final float wMod = (float) getMeasuredWidth() / (float) bitmap.getWidth();
				final float hMod = (float) getMeasuredHeight() / (float) bitmap.getHeight();
				final float scale = Math.min(wMod, hMod);

				final int scaledW = Math.round((float) bitmap.getWidth() * scale);
				final int scaledH = Math.round((float) bitmap.getHeight() * scale);

				final int l = Math.round((getMeasuredWidth() - scaledW) / 2);
				final int r = l + scaledW;
				final int t = Math.round((getMeasuredHeight() - scaledH) / 2);
				final int b = t + scaledH;

				_canvasRect.set(l, t, r, b);

				canvas.drawBitmap(bitmap, null, _canvasRect, null);
			}
		}
	}

	/**
	 * Holds the latest progress values received while a swap was pending.
	 */
	private class PendingProgressUpdate {

		public boolean isPlaying;
		public int currentProgress;
		public int maxProgress;
	}

}
