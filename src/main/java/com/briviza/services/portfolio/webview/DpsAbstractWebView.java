/*
 * Wraps a DpsCordovaWebView so a collection page can host web content and track its load state.
 * The constructor injects dependencies from the application graph; _lifecycleDelegate must be set
 * before postConstructInitialize() and the load methods run, since they call it without a null
 * check. postConstructInitialize() builds the Cordova view through the factory and ties its
 * release to fragment destruction. loadContent() loads _uri once, or restores saved state, and
 * hooks fragment start and stop to resume and pause the view. unloadContent() and
 * forceNextReload() clear the load flags so the next loadContent() loads again.
 */
package com.briviza.services.portfolio.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.VisibilityOverrider;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.delegates.IHtmlLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * 
 *         Base class for content web views backed by a DpsCordovaWebView.
 * 
 */
public abstract class DpsAbstractWebView implements HasOnDoubleTapListener,
		HasOnGestureListener, VisibilityOverrider, IContent,
		IDpsWebViewCallback, IDpsWebViewSetting {

	protected DpsWebViewGestureListener _localGestureListener = null;
	protected IContentLifecycle _lifecycleDelegate = null;

	protected boolean _scaleContentToFit = true;
	protected boolean _useTransparentBackground = false;
	protected boolean _userInteractionEnabled = true;

	protected Uri _uri = null;
	/**
	 * Fragment to append to _uri on the next load; loadContent() takes it with getAndSet(null), so
	 * each anchor is used for one load only.
	 */
	protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(
			null);

	@Inject
	protected SignalFactory _signalFactory;
	@Inject
	protected BackgroundExecutor _backgroundExecutor;
	@Inject
	protected NetworkUtils _networkUtils;
	@Inject
	protected ThreadUtils _threadUtils;
	@Inject
	protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

	/**
	 * WebView state waiting to be applied; it is cleared only once a view has consumed it.
	 */
	private Bundle _savedState = null;
	
	/**
	 * True once a load or restore has started; while true, loadContent() skips loading and only
	 * lifts the visibility block.
	 */
	protected boolean _hasLoadRequested = false;
	/**
	 * Set by onPageFinished(); restoreState() reads it to decide whether to restore at once or
	 * wait for the page.
	 */
	protected volatile boolean _hasLoadCompleted = false;
	/**
	 * True means the next dispatchOnAppear() may fire; appear flips it to false and disappear
	 * flips it back, so appear and disappear alternate and repeats are dropped.
	 */
	protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
	protected DpsCordovaWebView _dpsCordovaWebView = null;

	protected final WebViewType _webViewType;
	protected final CollectionContext _collectionContext;
	protected final DynamicContentContext _contentContext;
	protected final String _id;
	protected final boolean _isMigrated;

	public DpsAbstractWebView(WebViewType type,
			CollectionContext collectionContext,
			DynamicContentContext contentContext, String id, boolean isMigrated) {
		// Injection runs before any field is assigned, so the @Inject fields are filled before a
		// subclass constructor body runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// A null content context is tolerated here; the log just receives a null name.
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", (contentContext!=null) ? DpsLog.getName(contentContext.getDynamicContent()) : null);
		_webViewType = type;
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_id = id;
		_isMigrated = isMigrated;
	}

	public void releaseWebView() {
		// Returns early with no view, so a second call, or a call before
		// postConstructInitialize(), does nothing.
		if(_dpsCordovaWebView == null) return;
		
		// The view is destroyed before it goes back to the factory, and the field is then cleared
		// so later calls see no view.
		_dpsCordovaWebView.handleDestroy();
		_dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
		_dpsCordovaWebView = null;
	}
	
	protected void postConstructInitialize() {
		final DpsWebViewContext wvc = new DpsWebViewContext(
				_collectionContext.getActivity(), this);
		// This object fills all five roles because it implements each of those interfaces.
		wvc.config(this, // IDpsWebViewCallback
				this, // IDpsWebViewSettings
				this, // HasOnGestureListener
				this, // HasOnDoubleTapListener
				this/* VisibilityOverrider */);

		_dpsCordovaWebView = _dpsCordovaWebViewFactory
				.createDpsCordovaWebView(wvc);
		
		RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		_dpsCordovaWebView.setLayoutParams(wvlp);

		_localGestureListener = new DpsWebViewGestureListener(this);

		// When the fragment is destroyed, _fragmentDestroyedHandler calls releaseWebView(), tying
		// the view's lifetime to the fragment.
		_collectionContext.getFragment().getDestroyedSignal()
				.add(_fragmentDestroyedHandler);
		// The content starts blocked from visibility; makeVisible() lifts the block when
		// loadContent() runs.
		_lifecycleDelegate.addVisibilityBlocker(this);
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}

	@Override
	public View getView() {
		return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	// only software and hardware layer types are accepted
	@Override
	public boolean setLayerType(int layerType) {
		// A call made while there is no view also returns false with no change; no Paint is passed
		// to the layer.
		if(_dpsCordovaWebView != null && (layerType == View.LAYER_TYPE_HARDWARE || layerType == View.LAYER_TYPE_SOFTWARE)) {
			_dpsCordovaWebView.getView().setLayerType(layerType, null);
			return true;
		}
		return false;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

	@Override
	public boolean actingVisible() {
		return true; // unblock the system to cause it to treat me as visible
	}

	public int getVisibility() {
		// With no view the content reports INVISIBLE instead of failing.
		return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView()
				.getVisibility() : View.INVISIBLE;
	}

	public boolean isUserInteractionEnabled() {
		return _userInteractionEnabled;
	}

	public DpsSystemWebViewClient getWebViewClient() {
		return _dpsCordovaWebView != null ? _dpsCordovaWebView
				.getWebViewClient() : null;
	}

	public void dispatchOnAppear() {
		// compareAndSet checks and flips in one atomic step, so two calls in a row dispatch once;
		// the flag flips even when the view is null and nothing is sent.
		if (_canDispatchOnAppear.compareAndSet(true, false)) {
			final DpsSystemWebView webview = (DpsSystemWebView) getView();
			if (webview != null) {
				getWebViewClient().dispatchOnAppear(webview);
			} else {
				DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE,
						"getView() return null in dispatchOnAppear()");
			}
		}
	}

	public void dispatchOnDisappear() {
		// Fires only after an appear has flipped the flag, so a disappear with no prior appear is
		// ignored.
		if (_canDispatchOnAppear.compareAndSet(false, true)) {
			final DpsSystemWebView webview = (DpsSystemWebView) getView();
			if (webview != null) {
				getWebViewClient().dispatchOnDisappear(webview);
			}else {
				DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE,
						"getView() return null in dispatchOnDisappear()");
			}
		}
	}

	public interface ScrollListener {
		void onScrollEnd(Direction dir);
	}

	public enum Direction {
		NONE, LEFT, RIGHT, UP, DOWN, ;
	}

	public void loadUrl(String url) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.loadUrl(url);
		}
	}

	/**
	 * Load content into the webview.
	 * 
	 * @return true if content load requested successfully
	 */
	public boolean loadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",_hasLoadRequested,_uri);
		if (_dpsCordovaWebView == null) {
			return false;
		}

		// Only the first call after construction or a reset loads; later calls fall through to
		// makeVisible().
		if (!_hasLoadRequested) {
			_dpsCordovaWebView.preLoadContent();
			
			// Saved state wins over the URI: the request is marked started and the bundle is
			// restored instead of fetching _uri.
			if(_savedState != null) {
				_hasLoadRequested = true;
				internalRestoreState();
			} else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
				final Uri.Builder builder = _uri.buildUpon();
				// reset the named anchor
				builder.encodedFragment(_namedAnchor.getAndSet(null));
				final String uri = builder.build().toString();
				DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
				// The view's own result sets the flag, so a rejected load, like an unresolvable
				// URI, leaves it false and a later call tries again.
				_hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
			}
			// These handlers are added when a load cycle starts and are removed in
			// unloadContent().
			_collectionContext.getFragment().getStoppedSignal()
					.add(_fragmentStoppedHandler);
			_collectionContext.getFragment().getStartedSignal()
					.add(_fragmentStartedHandler);
		}
		// Visibility is unblocked on every call, even when no load was started.
		makeVisible();
		return _hasLoadRequested;
	}

	public void reloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",_hasLoadRequested,_uri);
		// Resetting first makes loadContent() treat the view as never loaded.
		forceNextReload();
		loadContent();
	}

	public void forceNextReload() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",_hasLoadRequested,_uri);
		// Clears the same flags as unloadContent(), but does not unload the page, block visibility
		// or remove the fragment handlers.
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	/**
	 * Unloads the webview.
	 */
	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",_hasLoadRequested,_uri);
		
		if (_dpsCordovaWebView != null) {
			// Puts back the visibility block that loadContent() lifted.
			_lifecycleDelegate.addVisibilityBlocker(this);
			_dpsCordovaWebView.unloadContent();
		}
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		// With these handlers removed, fragment stop and start no longer pause or resume the view
		// until the next load.
		_collectionContext.getFragment().getStoppedSignal()
				.remove(_fragmentStoppedHandler);
		_collectionContext.getFragment().getStartedSignal()
				.remove(_fragmentStartedHandler);
	}

	public void addScrollListener(ScrollListener listener) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.addScrollListener(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.removeScrollListener(listener);
		}
	}

	@Override
	public void onPageFinished() {
		// Marks the content fully ready, notifies an HTML-aware delegate, then applies any state
		// that restoreState() stored while the page was loading.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		if (_lifecycleDelegate instanceof IHtmlLifecycle) {
			((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
		}
		_hasLoadCompleted = true;
		internalRestoreState();
	}

	public boolean hasLoadCompleted() {
		return _hasLoadCompleted;
	}

	public void scrollTo(int x, int y) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.getView().scrollTo(x, y);
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// intentionally empty
	}

	@Override
	public boolean rejectOnTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public CollectionContext getCollectionContext() {
		return _collectionContext;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public ContentElement getContentElement() {
		return _contentContext == null ? null : _contentContext
				.getDynamicContent();
	}

	@Override
	public String getWebViewId() {
		return _id;
	}

	@Override
	public WebViewType getWebViewType() {
		return _webViewType;
	}

	@Override
	public boolean isMigrated() {
		return _isMigrated;
	}

	@Override
	public boolean scaleContentToFit() {
		return _scaleContentToFit;
	}

	@Override
	public boolean useTransparentBackground() {
		return _useTransparentBackground;
	}

	@Override
	public boolean userInteractionEnabled() {
		return _userInteractionEnabled;
	}

	void makeVisible() {
		_lifecycleDelegate.removeVisibilityBlocker(this);
	}

	private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			// Resume is skipped while the activity is being recreated for a configuration change.
			if (!_collectionContext.getActivity().isChangingConfigurations()) {
				if (_dpsCordovaWebView != null) {
					_dpsCordovaWebView.onResume();
				}
			}
		}

	};
	private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			// Pause is likewise skipped during a configuration change.
			if (!_collectionContext.getActivity().isChangingConfigurations()) {
				if (_dpsCordovaWebView != null) {
					_dpsCordovaWebView.onPause();
				}
			}
		}

	};
	private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			releaseWebView();
		}

	};

	public void saveState(Bundle outState) {
		// Writes the view's state into the caller's bundle; with no view nothing is written.
		WebView webview = (WebView)getView();
		if(webview != null) {
			webview.saveState(outState);
		}
	}

	public void restoreState(Bundle inState) {
		// The bundle is kept, and applied at once only if the page has already finished; otherwise
		// onPageFinished() or loadContent() applies it later.
		_savedState = inState;		
		if (_hasLoadCompleted) {
			internalRestoreState();
		}
	}

	private void internalRestoreState() {
		// The bundle is cleared only after a view takes it, so with no view it stays pending for
		// the next attempt.
		if(_savedState != null) {
			final WebView webview = (WebView)getView();
			if(webview != null) {
				webview.restoreState(_savedState);
				_savedState = null;
			}
		}
	}
}
