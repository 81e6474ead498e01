package com.briviza.services.portfolio.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ArticleScrollPosition;
import com.briviza.services.portfolio.model.ScrollPosition;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;
import com.briviza.services.portfolio.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * A web view that displays HTML article content to the user.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView
{
	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	ChromeCustomization _chromeCustomization;

	/**
	 * Holds for the whole gesture: it is decided only on ACTION_DOWN and kept through the
	 * following move and up events.
	 */
	private boolean _forceRejectGesture = false;

	private final LoadPriority.ContentType _contentType;

	/**
	 * The injected fields are read in this constructor, so they must already be set by the time
	 * the body runs past the super call.
	 */
	public HtmlAssetView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri, LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory, boolean isMigrated)
	{
		super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", isMigrated);
		if (uri == null)
		{
			throw new IllegalArgumentException("Uri is null");
		}

		_contentType = contentType;
		// A non-null anchor here makes the constructor skip restoring the saved scroll position.
		_namedAnchor.set(namedAnchor);

		_uri = uri;
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		// Create the lifecycle delegate
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory, _threadUtils);

		// Do post construction initialization
		postConstructInitialize();

		// initialize content description for accessibility
		getView().setContentDescription(_contentContext.getDynamicContent().getTitle());
		
		// scroll to last known position only if there are no named anchors
		if(_namedAnchor.get() == null)
		{
			scrollToLastSavedPosition();
		}
	}

	@SuppressLint("NewApi")
	public void navToNamedAnchor(final String anchor)
	{
		// interacting with the webview must only be done on the UI thread, verify
		if(!_threadUtils.isMainThread())
		{
			// It throws rather than posting to the main thread, so callers must switch threads
			// themselves.
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}
		
		// prepare the hash command, escaping the anchor so it stays inside the string literal
		String safeAnchor = anchor == null ? null : anchor.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		// Example: the anchor a"b becomes window.location.hash="a\"b"; a null anchor produces the
		// text null.
		String js = "window.location.hash=\"" + safeAnchor + "\";";
		// -- below KitKat, run the command directly in the webview
		if(Build.VERSION.SDK_INT < 19)
		{
			// A javascript: URL runs in the current page, so no reload happens on these versions.
			loadUrl("javascript:" + js);
		}
		// -- otherwise store the anchor and reload the content
		else
		{
			// save the anchor so it is applied when the content is reloaded
			_namedAnchor.set(anchor);

			// now tell the webview to reload
			reloadContent();
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// only save the position if the offset actually changed and a load was requested
		if ((l != oldl || t != oldt) && _hasLoadRequested && _contentContext != null && _dpsCordovaWebView != null)
		{
			// save the unscaled pixel offset together with the initial scale factor
			final float pixelOffset = (float)t / getWebViewClient().getScaleFactor();
			final ScrollPosition scrollPosition = new ArticleScrollPosition((int)pixelOffset, getWebViewClient().getInitialScaleFactor());

			_contentContext.getCollectionElement().setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
			DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
		}
	}

	@Override
	public boolean rejectOnTouchEvent(MotionEvent event)
	{
		// chrome customization can disable drawer gesture for the entire application
		boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();
		// Only a touch start changes the decision; later events of the same gesture return the
		// stored value.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// reject the gesture if the drawer isn't disabled and the user starts a touch event near the left edge
			if (!_isDrawerDisabled && event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)
			{
				_forceRejectGesture = true;
			}
			// any other touch start clears the forced rejection
			else
			{
				_forceRejectGesture = false;
			}
		}
		return _forceRejectGesture;
	}

	public void scrollToLastSavedPosition()
	{
		// The cast requires the element's stored position to be an ArticleScrollPosition or null.
		final ArticleScrollPosition scrollPosition = (ArticleScrollPosition)_contentContext.getCollectionElement().getScrollPosition();
		if (scrollPosition != null)
		{
			// Re-set the scroll position

			// a percentage position needs the page height to be converted into a pixel offset
			if (scrollPosition.isPercentage())
			{
				final WebView webView = (WebView)getView();
				// asynchronously request page height
				webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>()
				{

					@Override
					public void onReceiveValue(String scrollHeightStr)
					{
						DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", scrollHeightStr, _contentContext.getDynamicContent().getName());
						// A reply that is not a plain integer makes parseInt throw
						// NumberFormatException inside the callback.
						final Integer scrollHeight = Integer.parseInt(scrollHeightStr);
						if (scrollHeight > 0)
						{
							// get the Y-position that corresponds to the stored percentage
							double fractionOffset = scrollPosition.getFractionOffset() / 100d;
							int unscaledOffset = (int)Math.round(scrollHeight * fractionOffset);

							// create a new scroll position based on the new offset and scale set it
							final ArticleScrollPosition newScrollPosition = new ArticleScrollPosition(unscaledOffset, getWebViewClient().getScaleFactor());
							_contentContext.getCollectionElement().setScrollPosition(newScrollPosition, new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);
							// recursively call the method again to apply the new scroll position
							scrollToLastSavedPosition();
						}
					}
				});

			}
			else
			{
				int pixelOffset = scrollPosition.getPixelOffset();

				// pixel offset translation
				float scaleFactor = scrollPosition.getScaleFactor();
				// A NaN scale falls back to 1, so the stored offset is used unchanged.
				if (Float.isNaN(scaleFactor))
					scaleFactor = 1;
				// Example: a stored offset of 200 at scale 1.5 scrolls to 300, with the fraction
				// truncated.
				int dpPixelOffset = (int)(pixelOffset * scaleFactor);

				DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", dpPixelOffset, scaleFactor, pixelOffset);
				scrollTo(0, dpPixelOffset);
			}
		}

	}
}
