/*
 * Cordova SystemWebView subclass that loads HTML content and decides, touch by touch, whether a
 * gesture drives the web page or a central gesture detector. The constructor injects its
 * collaborators from the application graph. setContext must then copy settings from a
 * DpsWebViewContext, and initEngine must follow to build the client, bridge and HTML contract.
 * Touches are refused until onPageFinished sets _loadCompleted. Each DOWN resets per-gesture
 * state. routeEvent tracks the view's on-screen movement and vertical direction to switch the
 * target between CENTRAL and WEBVIEW. Other classes take the stored down and up events and can
 * cancel the web view's gesture.
 */
package com.briviza.services.portfolio.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.VisibilityOverrider;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * Cordova SystemWebView that routes touch gestures between the web content
 * and the central gesture detector.
 */
@SuppressLint("ClickableViewAccessibility")
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

	@Inject
	protected SignalFactory _signalFactory;
	@Inject
	protected DpsGestureDetector _centralGestureDetector;
	@Inject
	protected BackgroundExecutor _backgroundExecutor;
	@Inject
	protected NetworkUtils _networkUtils;
	@Inject
	protected ThreadUtils _threadUtils;
	@Inject
	protected WebViewUtils _webViewUtils;
	@Inject
	protected ChromeCustomization _chromeCustomization;
	protected DynamicContentContext _contentContext;
	protected CollectionContext _collectionContext;
	protected IContentLifecycle _lifecycleDelegate;
	private DpsSystemWebViewEngine _engine;
	private DpsWebViewContext _dpsWebViewContext;
	private String _id;
	private IHtmlContract _contract = null;
	protected DpsSystemWebViewClient _webViewClient = null;
	protected Uri _uri = null;
	protected boolean _isMigrated;
	protected boolean _scaleContentToFit;
	protected boolean _useTransparentBackground;
	/**
	 * Gates onTouchEvent: every touch is refused until onPageFinished sets this, and unloadContent
	 * does not clear it.
	 */
	protected boolean _loadCompleted = false;
	protected boolean _userInteractionEnabled;
	protected boolean _hasSentDownToWebView = false;
	/**
	 * Reset to UNKNOWN on every DOWN. It becomes WEBVIEW on a second finger or when routeEvent
	 * hands the gesture back, and other classes may set it through setGestureTarget.
	 */
	private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	/**
	 * Both hold copies made with MotionEvent.obtain. A stored down is recycled when the next DOWN
	 * replaces it, and a stored up is recycled on the next DOWN. The retrieve methods clear the
	 * field so the caller owns the event.
	 */
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	private float _latestX;
	private float _latestY;
	private boolean _hasInitializedViews = false;
	private final GestureMotionState _gestureMotionState = new GestureMotionState();
	/**
	 * Reused buffer for getLocationOnScreen during MOVE handling and state resets, so no array is
	 * allocated per move.
	 */
	private final int[] _viewLocation = new int[2];
	/**
	 * Set by cancelCurrentGestureForWebView and cleared on the next DOWN. While set, the rest of
	 * the gesture goes to the central detector.
	 */
	protected boolean _webViewNavigationCancelled = false;
	/**
	 * Ensures the stored DOWN is replayed to the central detector exactly once per gesture before
	 * the first forwarded event.
	 */
	private boolean _hasSentDownToCentral = false;
	private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

	public DpsSystemWebView(Context context) {
		super(context, null);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");
		// Injection runs after the super constructor, so the superclass constructor cannot see the
		// injected fields, but they are all set before setContext or initEngine can be called.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Must be called before initEngine and before any getter or touch handling, since those read
	 * the fields copied here or dereference _dpsWebViewContext directly.
	 */
	void setContext(DpsWebViewContext webViewContext) {
		_dpsWebViewContext = webViewContext;
		_collectionContext = webViewContext.getCollectionContext();
		_contentContext = webViewContext.getContentContext();
		_id = webViewContext.getWebViewId();
		_isMigrated = webViewContext.isMigrated();
		_lifecycleDelegate = webViewContext.getLifecycleDelegate();
		_scaleContentToFit = webViewContext.scaleContentToFit();
		_useTransparentBackground = webViewContext.useTransparentBackground();
		_userInteractionEnabled = webViewContext.userInteractionEnabled();
	}

	/**
	 * The client is created before initViews because initViews installs _webViewClient. _contract
	 * is chosen last and must exist before the first touch, because onTouchEvent calls it. A
	 * migrated context gets MigratedHtmlContract, and any other context gets JupiterHtmlContract
	 * bound to the collection context.
	 */
	public void initEngine(DpsSystemWebViewEngine engine) {
		_engine = engine;
		_webViewClient = new DpsSystemWebViewClient(engine, _collectionContext, _contentContext, _isMigrated);
		initViews(_id);

		if (_isMigrated) {
			_contract = new MigratedHtmlContract(this);
		} else {
			_contract = new JupiterHtmlContract(this, _collectionContext);
		}
	}

	public DpsWebViewContext getDpsWebViewContext() {
		return _dpsWebViewContext;
	}

	public IDpsWebViewSetting.WebViewType getWebViewType() {
		return _dpsWebViewContext.getWebViewType();
	}

	// ---------- VISIBILITYOVERRIDER ----------
	@Override
	public boolean actingVisible() {
		return _dpsWebViewContext.actingVisible();
	}

	// ---------- HASONGESTURELISTENER ----------
	@Override
	public OnGestureListener getOnGestureListener() {
		return _dpsWebViewContext.getOnGestureListener();
	}

	// ---------- HASONDOUBLETAPLISTENER ----------
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _dpsWebViewContext.getOnDoubleTapListener();
	}

	// ---------- INPUTCONNECTION ----------
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The layer type is toggled only when a lifecycle delegate exists, reports IN_VIEW, and
		// the input method is currently accepting text. Otherwise the connection is created
		// unchanged.
		if (_lifecycleDelegate != null && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isAcceptingText()) {
				DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		return super.onCreateInputConnection(outAttrs);
	}

	@Override
	public void scrollBy(int x, int y) {
		// While the central detector reports a scale gesture, scroll requests are dropped, so
		// content does not move during a pinch.
		if (!_centralGestureDetector.isScaling()) {
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		if (!_centralGestureDetector.isScaling()) {
			super.scrollTo(x, y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		// Returns false without any processing when the context rejects the event or when
		// interaction is disabled or loading has not finished.
		if (!_dpsWebViewContext.rejectOnTouchEvent(event)) {
			if (_userInteractionEnabled && _loadCompleted) {
				int action = event.getActionMasked();

				// Ignore a new down while another view is already handling the pointer
				if (!(_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)) {
					int[] locationOnScreen = new int[2];
					getLocationOnScreen(locationOnScreen);

					// A second finger while the view's left edge sits at screen x 0 hands the
					// gesture to the web view.
					if (action == MotionEvent.ACTION_POINTER_DOWN && locationOnScreen[0] == 0) {
						setGestureTarget(GestureTarget.WEBVIEW);
					}
					if (action == MotionEvent.ACTION_DOWN) {
						_centralGestureDetector.setDpsHandlingPointer(true);
						resetGestureState(event, locationOnScreen);
					} else if (action == MotionEvent.ACTION_UP) {
						_centralGestureDetector.setDpsHandlingPointer(false);
						// The stored up copy is picked up later through
						// retrieveLatestUpEventForConsumption.
						setLatestUpEvent(MotionEvent.obtain(event));
						// yDirection is only updated in routeEvent's non-central branch, which
						// runs after this check, so the UP event's own movement is not counted.
						if (_gestureTarget == GestureTarget.WEBVIEW && _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
							for (DpsAbstractWebView.ScrollListener listener : _scrollListeners) {
								listener.onScrollEnd(_gestureMotionState.yDirection);
							}
						}
					} else if (action == MotionEvent.ACTION_CANCEL) {
						_centralGestureDetector.setDpsHandlingPointer(false);
					}

					_latestX = event.getRawX();
					_latestY = event.getRawY();
					DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(),
							_gestureTarget);
					// Navigation enabled and not cancelled means the event is routed and consumed.
					// Navigation disabled and not cancelled means the web view alone decides. Once
					// cancelled, every event goes to the central detector, preceded once by the
					// stored DOWN so it sees a sequence that starts with a down.
					if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
						DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
						routeEvent(event);
						consumed = true;
					} else if (!_webViewNavigationCancelled) {
						DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
						consumed = super.onTouchEvent(event);
					} else {
						DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
						if (!_hasSentDownToCentral) {
							_hasSentDownToCentral = true;
							sendToCentral(_latestDownEvent);
						}
						sendToCentral(event);
						consumed = true;
					}
				}
			} else {
				DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled,
						_loadCompleted);
			}
		}
		return consumed;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		_dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Always reports no back history, regardless of what the web view has loaded.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	// ---------- PUBLIC ----------
	public MotionEvent retrieveLatestDownEventForConsumption() {
		MotionEvent latest = getLatestDownEvent();
		setLatestDownEvent(null);
		return latest;
	}

	public MotionEvent retrieveLatestUpEventForConsumption() {
		// Below API 21, while the collection activity's support action mode is active, null is
		// returned and the stored up event stays in place for a later call.
		if (Build.VERSION.SDK_INT < 21) {
			// Below API 21, no up event is handed out while support action mode is active.
			Activity activity = _collectionContext.getActivity();
			if (activity instanceof CollectionActivity && ((CollectionActivity) activity).isSupportActionModeActive()) {
				return null;
			}
		}
		MotionEvent latestUpEvent = getLatestUpEvent();
		setLatestUpEvent(null);
		return latestUpEvent;
	}

	public float getLatestX() {
		return _latestX;
	}

	public float getLatestY() {
		return _latestY;
	}

	/**
	 * Bypasses this class's routing and feeds the event straight to the underlying web view; a
	 * null event is only logged.
	 */
	public void consumeTouchEvent(MotionEvent event) {
		if (event != null) {
			super.onTouchEvent(event);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
		}
	}

	/**
	 * True only when content is scrolled right of its origin; isOffsetY does the same for
	 * scrolling down.
	 */
	public boolean isOffsetX() {
		return getScrollX() > 0;
	}

	public boolean isOffsetY() {
		return getScrollY() > 0;
	}

	public DpsSystemWebViewClient getWebViewClient() {
		return _webViewClient;
	}

	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	public void setGestureTarget(GestureTarget newGestureTarget) {
		if (_gestureTarget != newGestureTarget) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s", newGestureTarget.toString());
			_gestureTarget = newGestureTarget;
		}
	}

	/**
	 * Zoom is supported when the context carries data or the chrome customization allows HTML
	 * pinch zoom. The on-screen zoom controls stay hidden either way.
	 */
	public void preLoadContent() {
		boolean zoomEnabled = _dpsWebViewContext.getData() != null
				|| _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.HTML);
		getSettings().setSupportZoom(zoomEnabled);
		getSettings().setBuiltInZoomControls(zoomEnabled);
		getSettings().setDisplayZoomControls(false);
		if (_scaleContentToFit) {
			getSettings().setLoadWithOverviewMode(true);
			getSettings().setUseWideViewPort(true);
		}
		if (_useTransparentBackground) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * The prior layer type is captured first and restored right after loadUrl returns. For
	 * example, a hardware-layered view with a transparent background issues the load under a
	 * software layer and is back on hardware immediately afterwards. The method always returns
	 * true.
	 */
	public boolean loadContent(String url) {
		_uri = Uri.parse(url);
		int priorLayerType = getLayerType();
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", _contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent()));
		if (_useTransparentBackground) {
			// Load with a software layer, then restore the prior layer type
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
		super.loadUrl(url);
		setLayerType(priorLayerType, null);
		return true;
	}

	public void unloadContent() {
		// Goes through loadUrl rather than loadContent, so _uri keeps the last loaded address.
		loadUrl("about:blank");
	}

	public void onPageFinished() {
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", _contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent()));
		// Set before the context is notified, so touches are already accepted when the context
		// reacts.
		_loadCompleted = true;
		_dpsWebViewContext.onPageFinished();
	}

	/**
	 * Null is ignored and duplicates are allowed, so a listener added twice gets onScrollEnd
	 * twice. Removing it drops one occurrence.
	 */
	public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
		if (listener != null) {
			_scrollListeners.add(listener);
		}
	}

	public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
		if (listener != null) {
			_scrollListeners.remove(listener);
		}
	}

	// ---------- PRIVATE ----------
	void initViews(String id) {
		if (!_hasInitializedViews) {
			_hasInitializedViews = true;
			_webViewUtils.applyViewerConfig(this);
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
		addJavascriptInterface(new DpsWebViewJavascriptInterface(_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), id),
				"_adobedps_native_overlay");

		setWebViewClient(_webViewClient);
		setWebChromeClient(new DpsSystemWebChromeClient(_engine));
	}

	public boolean isViewerNavigationEnabled() {
		return _contract.isViewerNavigationEnabled();
	}

	/**
	 * Marks web view navigation as cancelled and sends a MotionEvent.ACTION_CANCEL event to this WebView.
	 */
	public void cancelCurrentGestureForWebView() {
		// The cancel event is built from the stored DOWN and sent directly to the web view. The
		// flag then diverts the gesture's remaining events to the central detector.
		_webViewNavigationCancelled = true;
		MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancelEvent);
	}

	public MotionEvent getLatestDownEvent() {
		return _latestDownEvent;
	}

	public void setLatestDownEvent(MotionEvent event) {
		_latestDownEvent = event;
	}

	public MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	public void setLatestUpEvent(MotionEvent event) {
		_latestUpEvent = event;
	}

	/**
	 * For a CENTRAL target, each MOVE measures the view's screen x, which changes as the central
	 * detector drags the view, and hands the gesture back when the view crosses its starting
	 * position and the page can still scroll that way. For example, with offsetXPos 0, prevXPos 30
	 * and the view now at -5, the direction is LEFT and the crossing test passes. The target
	 * becomes WEBVIEW if willWebViewScroll agrees.
	 */
	private void routeEvent(MotionEvent event) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");
		if (_gestureTarget == GestureTarget.CENTRAL) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				getLocationOnScreen(_viewLocation);

				if (_viewLocation[0] < _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");
				} else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
				}

				if ((_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) && (_gestureMotionState.prevXPos > _gestureMotionState.offsetXPos)
						&& (_viewLocation[0] <= _gestureMotionState.offsetXPos) && willWebViewScroll(_gestureMotionState)) {
					setGestureTarget(GestureTarget.WEBVIEW);
				} else if ((_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) && (_gestureMotionState.prevXPos < _gestureMotionState.offsetXPos)
						&& (_viewLocation[0] >= _gestureMotionState.offsetXPos) && willWebViewScroll(_gestureMotionState)) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}
				// Updated after the crossing test so the next MOVE compares against this position.
				_gestureMotionState.prevXPos = _viewLocation[0];
			}
			if (_gestureTarget == GestureTarget.CENTRAL) {
				sendToCentral(event);
				// Still send UP and Cancel actions so webview can close out gestures
				if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					super.onTouchEvent(event);
				}
			} else {
				// Target switched to the web view; pass the event through for normal processing
				super.onTouchEvent(event);
			}
		} else { // any target other than CENTRAL
			// Equal raw Y values leave the previous vertical direction unchanged.
			if (event.getRawY() < _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");
			} else if (event.getRawY() > _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
			}
			_gestureMotionState.prevYPos = event.getRawY();
			super.onTouchEvent(event);
		}
	}

	private void sendToCentral(MotionEvent event) {
		// Replace location with raw x and y values
		event.setLocation(event.getRawX(), event.getRawY());
		_centralGestureDetector.onTouchEvent(event);
	}

	private void resetGestureState(MotionEvent event, final int[] locationOnScreen) {
		// The previous up is read, cleared and only then recycled, so the field never points at a
		// recycled event.
		MotionEvent lastUp = getLatestUpEvent();
		setLatestUpEvent(null);
		if (lastUp != null) {
			lastUp.recycle();
		}

		resetDownEvent(event);
		this._hasSentDownToWebView = false;
		setGestureTarget(GestureTarget.UNKNOWN);
		this._webViewNavigationCancelled = false;
		this._hasSentDownToCentral = false;
		_gestureMotionState.reset(event);
	}

	/**
	 * LEFT scrolls unless the right edge of the content is showing. For example, range 1200, width
	 * 400 and scrollX 800 give 1200, which equals the range, so the result is false. RIGHT scrolls
	 * unless scrollX is 0. NONE is always false.
	 */
	private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
		boolean scrolls = false;
		int webContentWidth = computeHorizontalScrollRange();
		int webViewWidth = getWidth();
		int webViewScrollXPos = getScrollX();

		if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) {
			if (webViewScrollXPos + webViewWidth != webContentWidth) {
				scrolls = true;
			}
		} else if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) {
			if (webViewScrollXPos != 0) {
				scrolls = true;
			}
		}

		return scrolls;
	}

	private void resetDownEvent(MotionEvent event) {
		MotionEvent lastDown = getLatestDownEvent();
		// The copy is stored before the old down is recycled, and the caller's event is never
		// modified.
		setLatestDownEvent(MotionEvent.obtain(event));
		if (lastDown != null) {
			lastDown.recycle();
		}
	}

	// ---------- INNER CLASSES ----------
	private class GestureMotionState {

		public int offsetXPos = 0;
		public int prevXPos = 0;
		public float offsetYPos = 0;
		public float prevYPos = 0;
		public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
		public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

		/**
		 * Snapshots the view's screen x and the touch's raw y as both the gesture origin and the
		 * previous sample, and clears both directions.
		 */
		public void reset(MotionEvent event) {
			getLocationOnScreen(_viewLocation);
			_gestureMotionState.offsetXPos = _viewLocation[0];
			_gestureMotionState.prevXPos = _viewLocation[0];

			_gestureMotionState.offsetYPos = event.getRawY();
			_gestureMotionState.prevYPos = event.getRawY();

			this.xDirection = DpsAbstractWebView.Direction.NONE;
			this.yDirection = DpsAbstractWebView.Direction.NONE;
		}
	}

}
