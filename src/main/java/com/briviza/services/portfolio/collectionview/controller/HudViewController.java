package com.briviza.services.portfolio.collectionview.controller;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.pinning.PinView;
import com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Controls the head-up display of the collection activity: the app bar with the toolbar, the status and navigation
 * bars, and the toolbar's menu (R.menu.activity_article).
 * <p>
 * How the HUD is shown follows {@link ChromeCustomization#getHudVisibility()}:
 * <ul>
 * <li>DEFAULT: the HUD lies over the content and is shown and hidden by taps; hiding it also hides the status bar
 * (and the soft navigation bar where the device allows it). It stays shown on browse pages, while locked (drawer
 * open, action mode) and while the search field is open.</li>
 * <li>ALWAYS_ON: the HUD is always shown and the content starts below it.</li>
 * <li>STATUS_BAR_ONLY: only the status bar is shown and the content starts below it.</li>
 * <li>ALWAYS_OFF: the HUD and the status bar are hidden.</li>
 * </ul>
 * In the last two modes the HUD is still shown on search result pages, which need the search field.
 * <p>
 * The menu shows share for articles when the publication allows social sharing, refresh for collections, search
 * when the publication has search enabled, and the pin button for pinnable collections the user is entitled to.
 */
public class HudViewController {

	private static final long HUD_ANIMATION_DURATION = 200L;

	private final CollectionActivity _activity;
	private final ThreadUtils _threadUtils;
	private final ReferralMetrics _referralMetrics;
	private final BackgroundExecutor _executor;
	private final NetworkUtils _networkUtils;
	private final EntitlementService _entitlementService;
	private final AuthenticationModel _authenticationModel;
	private final ViewFactory _viewFactory;
	private final DeviceUtils _deviceUtils;
	private final SearchEvents _searchEvents;
	private final FontUtils _fontUtils;
	private final ChromeCustomization _chromeCustomization;

	private View _appBarLayout = null;
	private Toolbar _toolbar = null;
	private View _collectionContainer = null;
	private TextView _titleView = null;

	private Menu _menu = null;
	private MenuItem _shareItem = null;
	private MenuItem _refreshItem = null;
	private MenuItem _searchItem = null;
	private MenuItem _pinItem = null;
	private SearchView _searchView = null;
	private PinView _pinView = null;

	private CollectionElement _focusElement = null;
	private ContentElement<?> _focusContent = null;

	/** Whether the HUD is shown in DEFAULT mode. */
	private boolean _isShown = true;
	/** Set while the drawer or an action mode needs the HUD. */
	private boolean _isLocked = false;
	private boolean _isSearchExpanded = false;
	private boolean _isDestroyed = false;

	public HudViewController(final CollectionActivity activity,
							 final ThreadUtils threadUtils,
							 final ReferralMetrics referralMetrics,
							 final BackgroundExecutor executor,
							 final NetworkUtils networkUtils,
							 final EntitlementService entitlementService,
							 final AuthenticationModel authenticationModel,
							 final ViewFactory viewFactory,
							 final PreferencesService preferencesService,
							 final DeviceUtils deviceUtils,
							 final SearchEvents searchEvents,
							 final FontUtils fontUtils,
							 final ChromeCustomization chromeCustomization) {
		_activity = activity;
		_threadUtils = threadUtils;
		_referralMetrics = referralMetrics;
		_executor = executor;
		_networkUtils = networkUtils;
		_entitlementService = entitlementService;
		_authenticationModel = authenticationModel;
		_viewFactory = viewFactory;
		_deviceUtils = deviceUtils;
		_searchEvents = searchEvents;
		_fontUtils = fontUtils;
		_chromeCustomization = chromeCustomization;

		// Signing in or out, new entitlements and the network state change what the menu offers.
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		_entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
	}

	// region Set-up

	/**
	 * Takes the app bar, toolbar and fragment container from the activity layout, styles them and applies the HUD
	 * mode.
	 */
	public void setCollectionDrawerLayout(final CollectionDrawerLayout drawerLayout) {
		_appBarLayout = drawerLayout.findViewById(R.id.app_bar_layout);
		_toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);
		_collectionContainer = drawerLayout.findViewById(R.id.collection_container);

		// The home button carries the drawer toggle's indicator, or Up where the drawer is off
		// (CollectionActivity.updateDrawerToggle then sets it per element).
		final ActionBar actionBar = _activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		applyNavigationBarStyle();
		applyContainerLayout();

		// Bars brought back by the user (a swipe from the screen edge) bring the HUD back with them.
		_activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(final int visibility) {
				if (getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT
						&& !_isShown && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					show();
				}
			}
		});

		applyHudVisibility(false);
		updateTitle();
	}

	/**
	 * Takes the menu inflated from R.menu.activity_article: wires the search field and the pin button and sets which
	 * items are shown.
	 */
	public void setActionBarMenu(final Menu menu) {
		_menu = menu;
		_shareItem = menu.findItem(R.id.social_share_button);
		_refreshItem = menu.findItem(R.id.refresh_button);
		_searchItem = menu.findItem(R.id.search_button);
		_pinItem = menu.findItem(R.id.pin_button);

		if (_searchItem != null && _searchItem.getActionView() instanceof SearchView) {
			_searchView = (SearchView) _searchItem.getActionView();
			// A submitted query goes to the activity as an ACTION_SEARCH intent.
			_searchView.setOnQueryTextListener(_activity);
			final SearchManager searchManager = (SearchManager) _activity.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				_searchView.setSearchableInfo(searchManager.getSearchableInfo(_activity.getComponentName()));
			}
			applySearchStyle();

			_searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(final MenuItem item) {
					_isSearchExpanded = true;
					_referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);
					show();
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(final MenuItem item) {
					_isSearchExpanded = false;
					return true;
				}
			});
		}

		if (_pinItem != null && _toolbar != null) {
			if (_pinView == null) {
				_pinView = _viewFactory.createPinView(_activity, _toolbar);
			}
			_pinItem.setActionView(_pinView);
		}

		applyIconTint();
		updateState();
	}

	// endregion

	// region Showing and hiding

	/**
	 * @return true if the app bar is shown
	 */
	public boolean isVisible() {
		return isAppBarShown();
	}

	/**
	 * Shows the HUD (DEFAULT mode).
	 */
	public void show() {
		if (!_isShown) {
			DpsLog.d(DpsLogCategory.HUD, "show");
			_isShown = true;
			applyHudVisibility(true);
		}
	}

	/**
	 * Hides the HUD (DEFAULT mode), unless it must stay shown.
	 */
	public void hide() {
		if (_isShown && canHide()) {
			DpsLog.d(DpsLogCategory.HUD, "hide");
			_isShown = false;
			applyHudVisibility(true);
		}
	}

	public void toggle() {
		if (_isShown) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Shows the HUD and keeps it shown until {@link #unlock()}.
	 */
	public void lockShown() {
		_isLocked = true;
		show();
	}

	/**
	 * Lets the HUD be hidden again. It stays shown until the next hide.
	 */
	public void unlock() {
		_isLocked = false;
	}

	/**
	 * Applies the HUD state again, for instance after a dialog or another activity changed the system bars, and
	 * refreshes the menu.
	 */
	public void resetState() {
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!_isDestroyed) {
					applyContainerLayout();
					applyHudVisibility(false);
					updateState();
				}
			}
		});
	}

	// endregion

	// region Focus content

	/**
	 * Called when the element in focus changes: updates the title, the menu and the HUD.
	 */
	public void setFocusContent(final CollectionElement collectionElement, final ContentElement contentElement) {
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_isDestroyed) {
					return;
				}

				_focusElement = collectionElement;
				_focusContent = contentElement;

				DpsLog.d(DpsLogCategory.HUD, "setFocusContent %s", (contentElement != null) ? contentElement.getName() : null);

				// Search metrics only last while search results are shown.
				if (!isInSearch()) {
					_searchEvents.clearSearchMetrics();
				}

				// Browse pages keep the HUD.
				if (_focusContent instanceof Collection && getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
					_isShown = true;
				}

				applyHudVisibility(true);
				updateTitle();
				updateState();
			}
		});
	}

	/**
	 * Sets which menu items are shown for the content in focus.
	 */
	public void updateState() {
		if (_menu == null || _isDestroyed) {
			return;
		}

		final ContentElement<?> content = _focusContent;
		final Publication publication = getCurrentPublication();

		if (_shareItem != null) {
			_shareItem.setVisible(content instanceof Article && publication != null && publication.isSocialSharingEnabled());
		}

		if (_refreshItem != null) {
			_refreshItem.setVisible(content instanceof Collection);
		}

		if (_searchItem != null) {
			_searchItem.setVisible(publication != null && publication.isSearchEnabled());
		}

		updatePinItem(content);
	}

	// endregion

	/**
	 * Releases the listeners. The controller is not used afterwards.
	 */
	public void onDestroy() {
		_isDestroyed = true;

		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);

		_activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

		if (_searchView != null) {
			_searchView.setOnQueryTextListener(null);
		}

		if (_pinView != null) {
			_pinView.setCollection(null, null);
		}

		if (_appBarLayout != null) {
			_appBarLayout.animate().cancel();
		}
	}

	// region Helpers

	private ChromeCustomization.HudVisibility getHudVisibility() {
		return _chromeCustomization.getHudVisibility();
	}

	/**
	 * True while a search result page is in focus.
	 */
	private boolean isInSearch() {
		if (_focusContent instanceof Collection && ((Collection) _focusContent).isSearch()) {
			return true;
		}
		final Collection parent = (_focusElement != null) ? _focusElement.getCollection() : null;
		return parent != null && parent.isSearch();
	}

	private boolean canHide() {
		return getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT
				&& !_isLocked
				&& !_isSearchExpanded
				&& !(_focusContent instanceof Collection);
	}

	private boolean isAppBarShown() {
		switch (getHudVisibility()) {
			case ALWAYS_ON:
				return true;
			case DEFAULT:
				return _isShown;
			default:
				// STATUS_BAR_ONLY and ALWAYS_OFF: only search results show the bar, for the search field.
				return isInSearch();
		}
	}

	/**
	 * Shows or hides the app bar, sliding it in or out, and sets the system bars to match.
	 */
	private void applyHudVisibility(final boolean animate) {
		if (_appBarLayout != null) {
			final View appBar = _appBarLayout;
			appBar.animate().cancel();

			if (isAppBarShown()) {
				appBar.setVisibility(View.VISIBLE);
				if (animate && appBar.getHeight() > 0) {
					appBar.animate().translationY(0f).setDuration(HUD_ANIMATION_DURATION).start();
				} else {
					appBar.setTranslationY(0f);
				}
			} else if (animate && appBar.getHeight() > 0 && appBar.getVisibility() == View.VISIBLE) {
				appBar.animate().translationY(-appBar.getHeight()).setDuration(HUD_ANIMATION_DURATION)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								// A show may have come in while sliding out.
								if (!isAppBarShown()) {
									appBar.setVisibility(View.INVISIBLE);
								}
							}
						}).start();
			} else {
				appBar.setTranslationY(-appBar.getHeight());
				appBar.setVisibility(View.INVISIBLE);
			}
		}

		applySystemUiVisibility();
	}

	/**
	 * The window is laid out under the status and navigation bars (the toolbar and drawer leave room for them);
	 * the bars are hidden when the HUD is off.
	 */
	private void applySystemUiVisibility() {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

		final boolean immersive = _deviceUtils.isImmersiveModeEnabled(_activity);

		switch (getHudVisibility()) {
			case DEFAULT:
				if (!_isShown) {
					flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					if (immersive) {
						flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
					}
				}
				break;
			case ALWAYS_OFF:
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (immersive) {
					flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				break;
			default:
				break;
		}

		_activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * Where the HUD does not lie over the content (ALWAYS_ON, STATUS_BAR_ONLY), the fragment container starts below
	 * it and keeps clear of the soft navigation bar.
	 */
	private void applyContainerLayout() {
		if (_collectionContainer == null || !(_collectionContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}

		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _collectionContainer.getLayoutParams();
		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;

		final ChromeCustomization.HudVisibility hudVisibility = getHudVisibility();
		if (hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON
				|| hudVisibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
			top = _deviceUtils.getStatusBarHeight();
			if (hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON) {
				top += _deviceUtils.getActionBarHeight(_activity);
			}

			switch (_deviceUtils.getSoftNavigationBarPosition(_activity)) {
				case BOTTOM:
					bottom = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
					break;
				case RIGHT:
					right = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);
					break;
				case LEFT:
					left = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);
					break;
				default:
					break;
			}
		}

		if (params.topMargin != top || params.leftMargin != left || params.rightMargin != right || params.bottomMargin != bottom) {
			params.setMargins(left, top, right, bottom);
			_collectionContainer.setLayoutParams(params);
		}
	}

	/**
	 * Background colour and opacity of the bar and the title font from the NAVIGATION_BAR_STYLE.
	 */
	private void applyNavigationBarStyle() {
		final ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		if (style == null || _toolbar == null) {
			return;
		}

		if (style.backgroundColor != null) {
			// Only the background fades with the opacity, not the title and icons.
			final int alpha = (style.backgroundOpacity != null) ? Math.round(style.backgroundOpacity * 255) : 255;
			final ColorDrawable barBackground = new ColorDrawable(style.backgroundColor);
			barBackground.setAlpha(alpha);
			_toolbar.setBackground(barBackground);

			if (_appBarLayout != null) {
				final ColorDrawable appBarBackground = new ColorDrawable(style.backgroundColor);
				appBarBackground.setAlpha(alpha);
				_appBarLayout.setBackground(appBarBackground);
			}
		}

		// The title is a styled text view, as in the settings screen.
		final ActionBar actionBar = _activity.getSupportActionBar();
		if (actionBar != null) {
			final ChromeTextView titleView = new ChromeTextView(_toolbar.getContext());
			titleView.setSingleLine(true);
			titleView.setCustomStyle(style, _fontUtils);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(titleView);
			_titleView = titleView;
		}
	}

	/**
	 * Tints the toolbar icons (drawer toggle, overflow) with the primary colour of the NAVIGATION_BAR_STYLE.
	 */
	private void applyIconTint() {
		final ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		if (style == null || style.primaryColor == null || _toolbar == null) {
			return;
		}

		final Drawable navigationIcon = _toolbar.getNavigationIcon();
		if (navigationIcon != null) {
			navigationIcon.mutate().setColorFilter(style.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final Drawable overflowIcon = _toolbar.getOverflowIcon();
		if (overflowIcon != null) {
			overflowIcon.mutate().setColorFilter(style.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The search field's text takes the SEARCH style.
	 */
	private void applySearchStyle() {
		final ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SEARCH);
		if (style == null || _searchView == null) {
			return;
		}

		final View searchText = _searchView.findViewById(R.id.search_src_text);
		if (searchText instanceof TextView) {
			final TextView textView = (TextView) searchText;
			if (style.fontColor != null) {
				textView.setTextColor(style.fontColor);
			}
			if (style.secondaryColor != null) {
				textView.setHintTextColor(style.secondaryColor);
			}
			if (style.fontFace != null) {
				textView.setTypeface(_fontUtils.getFontFace(style.fontFace));
			}
		}

		if (style.backgroundColor != null) {
			_searchView.setBackgroundColor(style.backgroundColor);
		}
	}

	/**
	 * The title of the content in focus; search results are titled with the search term.
	 */
	private void updateTitle() {
		String title = null;
		if (_focusContent instanceof Collection && ((Collection) _focusContent).isSearch()) {
			title = ((Collection) _focusContent).getSearchKeyword();
		} else if (_focusContent != null) {
			title = _focusContent.getTitle();
			if (Strings.isNullOrEmpty(title)) {
				title = _focusContent.getName();
			}
		}

		if (title == null) {
			title = "";
		}

		if (_titleView != null) {
			_titleView.setText(title);
		} else {
			final ActionBar actionBar = _activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			} else if (_toolbar != null) {
				_toolbar.setTitle(title);
			}
		}
	}

	/**
	 * The pin button is offered for pinnable collections the user is entitled to (the persisted entitlements are
	 * used while offline). The entitlement is looked up off the UI thread.
	 */
	private void updatePinItem(final ContentElement<?> content) {
		if (_pinItem == null) {
			return;
		}

		if (!(content instanceof FilteredCollection) || !((FilteredCollection) content).isPinnable()) {
			_pinItem.setVisible(false);
			if (_pinView != null) {
				_pinView.setCollection(null, null);
			}
			return;
		}

		final FilteredCollection collection = (FilteredCollection) content;
		final CollectionElement element = _focusElement;
		final boolean offline = !_networkUtils.isOnline();

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean entitled = collection.isEntitled(offline);

				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the answer for the content still in focus is applied.
						if (_isDestroyed || _focusContent != collection) {
							return;
						}

						_pinItem.setVisible(entitled);
						if (_pinView != null) {
							_pinView.setCollection(entitled ? element : null, entitled ? collection : null);
						}
					}
				});
			}
		});
	}

	private Publication getCurrentPublication() {
		final UnversionedReference<Publication> publicationRef = MainApplication.getPublication();
		return (publicationRef != null) ? publicationRef.getCurrent() : null;
	}

	private void postUpdateState() {
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateState();
			}
		});
	}

	// endregion

	// region Handlers

	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
			new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
				@Override
				public void onDispatch(final List<PropertyChange<AuthenticationModel>> changes) {
					postUpdateState();
				}
			};

	private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(final List<String> productIds) {
			postUpdateState();
		}
	};

	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
		@Override
		public void onDispatch(final PropertyChange<NetworkUtils> change) {
			postUpdateState();
		}
	};

	// endregion
}
