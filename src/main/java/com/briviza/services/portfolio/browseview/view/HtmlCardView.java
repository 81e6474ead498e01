/*
 * Shows one dynamic banner card in the browse list by hosting an HTML web view sized and
 * positioned from the card's distilled template. setCard records the banner and collection
 * element, drops the current web view, and cancels the pending download and shared resource state
 * when the banner changes. On attach, downloadAndDisplayDynamicBanner checks that the banner is
 * installed and parsed, resolves its shared resources, subscribes to their change signals, then
 * adds a web view reused from the browse view's cache or newly built. Missing pieces start one
 * download operation whose completion handler reruns the display path on the UI thread. Focus
 * changes drive the web view lifecycle and shared resource update checks, and
 * _dynamicBannerOperationCreator is guarded by synchronized(this) because that handler can run on
 * another thread.
 */
package com.briviza.services.portfolio.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.OperationTaskType;
import com.briviza.services.portfolio.operation.download.DynamicBannerDownloadOperationCreator;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.ViewUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Class used to display an html card in the browse view.
 */
public class HtmlCardView extends CardView implements HasOnGestureListener {
	
	/**
	 * The injected fields stay null until the constructor calls inject(this).
	 */
	@Inject
	OperationFactory _operationFactory;
	@Inject
	OperationManager _operationManager;
	@Inject
	ArticleViewUtils _articleViewUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	ViewUtils _viewUtils;
	
	/**
	 * Recorded even while no web view exists, so addWebView can replay onInView once one is added.
	 */
	private boolean _isOnFocus = false;
	private BrowseView _browseView = null;
	private DynamicBanner _dynamicBanner = null;
	private CollectionElement _collectionElement = null;
	/**
	 * The web view can come from the browse view's cache, so the same instance may move between
	 * card views.
	 */
	private HtmlCardWebView _webView;
	/**
	 * Non-null while a banner download is requested; downloadAndParseBanner uses it to avoid a
	 * second request, and the completion handler compares against it to ignore stale dispatches.
	 */
	private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;
	/**
	 * Null means not resolved yet; a non-null list, even an empty one, is required before the web
	 * view is shown.
	 */
	private List<SharedResource> _sharedResources = null;
	/**
	 * The references whose change signals carry _referenceChangeHandler, kept so
	 * clearSharedResources can remove the handler again.
	 */
	private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;
	private OnGestureListener _gestureListener;

	public HtmlCardView(BrowseView browseView) {
		super(browseView.getContext());
		this._browseView = browseView;
		// Injection must come before anything that uses the injected fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// The row fills the recycler; template margins are applied later by
		// updateTemplateProperties, which casts these params back to RecyclerView.LayoutParams.
		setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
				RecyclerView.LayoutParams.MATCH_PARENT));
		_gestureListener = new OnGestureListener.SimpleOnGestureListener();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The web view is placed at the template's metadataGroup rectangle; nothing is placed
		// before the template is distilled.
		if (_distilledTemplate.initialized && _webView != null) {
			_webView.getView().layout(_distilledTemplate.metadataGroup.left,
					_distilledTemplate.metadataGroup.top,
					_distilledTemplate.metadataGroup.right,
					_distilledTemplate.metadataGroup.bottom);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A distilled template forces an exact size, so a 300 by 250 template measures as exactly
		// 300 by 250 whatever the parent asks.
		if (_distilledTemplate.initialized) {
			updateTemplateProperties();
			super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
		} else {
			// Until distillation finishes, the card measures with the parent's specs and waits for
			// distillationComplete, whose handler posts a new layout pass.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
		// The comparison is by identity, so passing the same template object again skips the
		// layout params update.
		if (distilledTemplate != _distilledTemplate) {
			_distilledTemplate = distilledTemplate;
			updateTemplateProperties();
		}
	}
	
	private void updateTemplateProperties() {
		if (_distilledTemplate.initialized) {
			// Positioning
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
			lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
					_distilledTemplate.marginRight, _distilledTemplate.marginBottom);
			// Setting the params again is what makes the new margins take effect.
			setLayoutParams(lp);

			// Set Background color
			setBackgroundColor(_distilledTemplate.backgroundColor);
		}
	}

	@Override
	public void setCard(Card card) {
		// Captured before super.setCard so the old and new banners can be compared below.
		DynamicBanner previousDynamicBanner = _dynamicBanner;
		super.setCard(card);
		
		if (card != null) {
			// The card's content element is cast to DynamicBanner; any other type throws
			// ClassCastException here.
			this._dynamicBanner = (DynamicBanner)card.getContentElement();
			this._collectionElement = card.getCollectionElement();
			_purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
		} else {
			_dynamicBanner = null;
			_collectionElement = null;
		}
		
		// The web view belongs to the previous card, so it is detached here and the next attach
		// fetches or builds one for the new card.
		if (_webView != null) {
			removeAllViews();
			_webView = null;
		}
		
		// The teardown runs only when the banner really changed or the card was cleared;
		// reassigning the same banner keeps its download and shared resources.
		if (previousDynamicBanner != null && previousDynamicBanner != _dynamicBanner) {
			// Locked because the download completion handler reads and clears the same creator
			// field.
			synchronized(this) {
				if (_dynamicBannerOperationCreator != null) {
					_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
					_dynamicBannerOperationCreator.unregisterRemovedHandler();
					_dynamicBannerOperationCreator = null;
				}
			}
			_purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
			clearSharedResources();
		}
	}

	private void clearSharedResources() {
		// One null check covers both lists: _unversionedSharedResources is created right after
		// _sharedResources becomes non-null, so it is never null here.
		if (_sharedResources != null) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());
			for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources) {
				unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
			}
			_unversionedSharedResources = null;
			for (SharedResource sharedResource : _sharedResources) {
				_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
			}
			_sharedResources = null;
		}
	}

	/**
	 * Sets whether this HTML card is on focus.
	 * 
	 * @param isOnFocus if the html card is on focus 
	 */
	public void setOnFocus(boolean isOnFocus) {
		// Lifecycle callbacks fire only on a real transition and only with a web view present.
		if (_isOnFocus != isOnFocus && _webView != null) {
			if (isOnFocus) {
				_webView.getLifecycleDelegate().onInView();
				// Each time the card gains focus, one update check is requested for every shared
				// resource the banner lists.
				checkForUpdatesOnSharedResources();
			} else {
				_webView.getLifecycleDelegate().onExitInView();
			}
		}
		_isOnFocus = isOnFocus;
	}

	private void checkForUpdatesOnSharedResources() {
		if (_dynamicBanner != null && _collectionElement != null) {
			List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();
			for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
				UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", hashCode(), reference.getEntityId());
				_operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
						reference, new SharedResourceUpdateCheckOperationCreator(reference,
								_collectionElement.getCollection(), _operationFactory), false);
			}
		} else {
			DpsLog.e(DpsLogCategory.CARD_VIEW,
					"Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s",
					_dynamicBanner, _collectionElement);
		}
	}

	/**
	 * Requires _dynamicBanner, _collectionElement and _sharedResources to be set; the cache lookup
	 * is keyed by card and shared resources.
	 */
	private void addWebView() {
		Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);
		
		_webView = _browseView.getCachedWebview(_card, _sharedResources);
		if (_webView == null) {
			DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);
			_webView = new HtmlCardWebView(_collectionContext, contentContext, uri);
			_browseView.addCachedWebview(_card, _webView);
		} else {
			// A cached web view may still be a child of another HtmlCardView, such as a recycled
			// row, and an Android view can have only one parent, so it is removed there first.
			ViewParent parent = _webView.getView().getParent();
			if (parent instanceof HtmlCardView) {
				((HtmlCardView)parent).removeAllViews();
			}
		}
		
		View view = _webView.getView();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		_viewUtils.addView(this, view);
		// Content is loaded for new and reused web views alike.
		_webView.loadContent();
		// Replays focus that arrived before the web view existed.
		if (_isOnFocus) {
			_webView.getLifecycleDelegate().onInView();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());
		// Passing true lets the first display after attach fetch shared resource updates when
		// online.
		downloadAndDisplayDynamicBanner(true);
	}

	private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates) {
		// A web view the browse view reports as up to date ends the method; a stale one falls
		// through, but the web view is added only when _webView is null, so this method does not
		// replace an existing one.
		if (_webView != null) {
			if (_browseView.isUpToDate(_webView, _card, _sharedResources)) {
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
				return;
			}
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
		}
		
		if (_card == null) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
		} else if (!_viewUtils.isAttachedToWindow(this)) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
		} else {
			boolean isInstalled = _dynamicBanner.isInstalled();
			boolean isParsed = _dynamicBanner.isParsed();
			// Both flags must be true; if either is false the banner is downloaded again.
			if (isInstalled && isParsed) {
				ManifestJsonDescriptor manifestJson = _dynamicBanner.getManifestJson();
				// Installed and parsed but with no manifest also triggers a download.
				if (manifestJson == null) {
					DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
					downloadAndParseBanner();
				} else {
					// Shared resources are resolved once per banner and are reset only by
					// clearSharedResources.
					if (_sharedResources == null) {
						// Get the installed shared resources, allowing updates only when requested and online.
						_sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this,
								(allowSharedResourceUpdates && _networkUtils.isOnline()), _purgeManager);
						// A null result sends the banner to download; its completion reruns this
						// method with updates disallowed.
						if (_sharedResources == null) {
							DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
							downloadAndParseBanner();
							return;
						}
						// Now register for change notifications so that we can react to changes we care about.
						Collection<DynamicContentSharedResource> contentSharedResources = manifestJson.sharedResourcesMap.values();
						_unversionedSharedResources = new ArrayList<UnversionedReference<SharedResource>>();
						for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
							UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
							_unversionedSharedResources.add(reference);
							reference.getChangedSignal().add(_referenceChangeHandler);
						}
					}
					if (_webView == null) {
						DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
						addWebView();
						setDownloadComplete(true);
					}
				}
			} else {
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(), isInstalled, isParsed);
				downloadAndParseBanner();
			}
		}
	}
	
	/**
	 * Synchronized so the check-and-set of the creator cannot race with the completion handler,
	 * setCard or detach; at most one banner download is requested per view.
	 */
	private synchronized void downloadAndParseBanner() {
		if (_dynamicBannerOperationCreator != null) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
		} else {
			// Uses _collectionElement directly, so a card must have been set.
			_dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(
					_collectionElement.getCollection(), _collectionElement, _dynamicBanner,
					new Signal.Handler<Operation>() {
						@Override
						public void onDispatch(Operation operation) {
							DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());
							synchronized (HtmlCardView.this) {
								// A creator that was replaced or cleared by setCard, detach or a
								// newer request makes this dispatch stale, and it is ignored.
								if (_dynamicBannerOperationCreator == null
										|| _dynamicBannerOperationCreator.getRemovedHandler() != this) {
									DpsLog.v(DpsLogCategory.CARD_VIEW,
											"[%x] DynamicBanner download operation dispatched for the wrong download (%s)",
											HtmlCardView.this.hashCode(), _dynamicBannerOperationCreator);
									return;
								}
								_dynamicBannerOperationCreator.unregisterRemovedHandler();
								_dynamicBannerOperationCreator = null;
							}
							// Download completion is marked even when the operation failed; the
							// banner is redisplayed only after COMPLETED, and on the UI thread.
							setDownloadComplete(true);
							if (operation.getState() == OperationState.COMPLETED) {
								_threadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Passing false keeps the retry from starting another
										// round of shared resource updates.
										downloadAndDisplayDynamicBanner(false);			
									}
								});
							}
						}
					}, _operationFactory);
			// The creator serves both as the operation's key and as its creator.
			_operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD,
					_dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());
		synchronized(this) {
			// Any pending banner download is cancelled; a later reattach restarts the flow through
			// onAttachedToWindow.
			_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
			_dynamicBannerOperationCreator = null;
		}
	}
	
	private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// Posted so requestLayout runs later on the view's message queue rather than inside
			// the signal dispatch.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	};
	
	/**
	 * Each change in a batch is checked; only the tryAutoUpdate and currentVersion properties
	 * cause any action.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler =
			new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
			for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
				// The new value is cast to Boolean; if a download is already pending,
				// downloadAndParseBanner logs it and skips.
				if ("tryAutoUpdate".equals(change.getPropertyName())
						&& (Boolean)change.getNewValue()) {
					// If there's a shared resource update for our shared resources, then it's time to re-download the banner.
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update is available for our banner. Downloading new version.", HtmlCardView.this.hashCode());
					downloadAndParseBanner();
				} else if ("currentVersion".equals(change.getPropertyName())) {
					// If our shared resource was updated, we want to unload our web view and display a new one.
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.", HtmlCardView.this.hashCode());
					
					// This is really an assertion; the new version is expected to be installed.
					if (!((SharedResource)change.getNewValue()).isInstalled()) {
						DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
						return;
					}
					
					// UI updates must be dispatched on the UI thread
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (_webView != null) {
								DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.", HtmlCardView.this.hashCode());
								removeAllViews();
								_webView = null;
							}
							clearSharedResources();							
							// Allow shared resource updates should be false. We know we're looking for the updated shared resource.
							// If its not installed, we shouldn't go downloading it again.
							downloadAndDisplayDynamicBanner(false);							
						}
					});
				}
			}
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		// Returns the simple listener made in the constructor; nothing here replaces it.
		return _gestureListener;
	}
}
