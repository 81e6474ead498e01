/*
 * Drives a web overlay's page through the collection's lifecycle callbacks: it loads the page when
 * the overlay comes near or into view, unloads it when it moves outside or loses focus, and
 * releases the web view once it leaves the far range. Auto-start settings decide whether loading
 * happens right away (delay 0) or is left to onAutoStart. Load, unload and release requests all go
 * through postExclusively, which runs them on the UI thread and cancels any load or unload still
 * queued. The state captured before each super call tells which state the overlay came from.
 * Appear and disappear events go to the page only once it has finished loading.
 */
package com.briviza.services.portfolio.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.overlays.OverlayLifecycleDelegate;
import com.briviza.services.portfolio.content.overlays.web.WebOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
	/**
	 * Guards postExclusively, so removing queued callbacks and posting the new one happen as one
	 * step when requests come from different threads.
	 */
	private final Object _loadContentLock = new Object();

	private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;
	private final ThreadUtils _threadUtils;
	/**
	 * The runnables are kept in fields so the same instances can later be removed from the
	 * UI-thread queue.
	 */
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
		}
	};
	/**
	 * Release unloads before it frees the web view. removeSupercededCallbacks never cancels it, so
	 * a queued release still runs even if a load is posted after it.
	 */
	private Runnable _releaseRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
			_webOverlayView.releaseWebView();
		}
	};

	WebOverlayLifecycleDelegate(WebOverlayView overlayView, boolean shouldAutoStart, int autoStartDelay,
			CollectionContext collectionContext, Executor executor, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(overlayView, shouldAutoStart, autoStartDelay, collectionContext, executor, signalFactory);
		_webOverlayView = overlayView;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
		_threadUtils = threadUtils;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());

		if (_shouldAutoStart) {
			loadContent();
		}
	}

	/**
	 * Auto start needs the overlay in view and focused, with no visibility blocker except the web
	 * view itself. For example, blockers {webView} pass, but {webView, another} fail.
	 */
	protected boolean canAutoStart() {
		return _state == LifecycleState.IN_VIEW && _isFocused
				&& (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
	}

	public void onInView() {
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

		// With an immediate auto start (delay 0), this loads the page or, if it is already loaded,
		// only signals appear. Every other case just marks the overlay ready and leaves starting
		// to onAutoStart.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			if (!_webOverlayView.hasLoadCompleted()) {
				loadContent();
			} else {
				_webOverlayView.dispatchOnAppear();
			}
		} else {
			setReadyState(ReadyState.FULL);
		}
	}

	@Override
	public void onExitInView() {
		super.onExitInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

		if (_webOverlayView.hasLoadCompleted()) {
			_webOverlayView.dispatchOnDisappear();
		}
	}

	public void onNear(int subPriority, WindowLocation location) {
		// The state is read before super updates it, so the checks below can see the state being
		// left.
		LifecycleState origState = _state;
		super.onNear(subPriority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

		// When coming down from a state ordered after NEAR, this hides the soft keyboard and
		// clears focus so input does not stay tied to a page that is no longer shown.
		if (origState.ordinal() > LifecycleState.NEAR.ordinal()) {
			InputMethodManager imm = (InputMethodManager) _webOverlayView.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
			_webOverlayView.getView().clearFocus();
		}

		// An immediate auto start preloads while the overlay is near, so the page can be ready
		// once it comes into view.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			if (!_webOverlayView.hasLoadCompleted()) {
				loadContent();
			}
		}
	}

	public void onOutside() {
		LifecycleState origState = _state;
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

		// The page is unloaded only when the overlay arrives from a state ordered after OUTSIDE.
		// Auto start is reset in every case so the next entry can start again.
		if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			unloadContent();
		}
		resetAutoStart();
	}

	public void onExitFar() {
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());

		// The auto start is reset before the release is posted. The release also unloads, so no
		// separate unload is needed here.
		resetAutoStart();
		releaseContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

		if (_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted()) {
			// If we are in view, we should still dispatch the disappear call
			// in order to properly notify the web framework before unloading.
			_webOverlayView.dispatchOnDisappear();
		}
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
			// We keep the page loaded in order to restore it in the same state
			// when the user returns to this page, but we force a reload to ensure
			// it will be in a correct appear state.
			_webOverlayView.forceNextReload();
		} else {
			// Otherwise, unload the content in order to free up memory.
			unloadContent();
		}
	}

	@Override
	public void onPageFinished() {
		// If a page finishes loading while not in view, nothing is sent. onInView sends appear
		// later because hasLoadCompleted is then true.
		if (_state == LifecycleState.IN_VIEW) {
			_webOverlayView.dispatchOnAppear();
		}
	}

	private void loadContent() {
		postExclusively(_loadRunnable);
	}

	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}

	private void releaseContent() {
		postExclusively(_releaseRunnable);
	}

	/**
	 * Any queued load or unload is cancelled before the new request is posted, so the latest
	 * request wins. For example, a load followed quickly by an unload leaves only the unload to
	 * run.
	 */
	private void postExclusively(Runnable exclusiveRunnable) {
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
		}
	}

	private void removeSupercededCallbacks() {
		_threadUtils.removeUiThreadRunnable(_unloadRunnable);
		_threadUtils.removeUiThreadRunnable(_loadRunnable);
	}

}
