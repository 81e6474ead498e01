package com.briviza.services.portfolio.collectionview.controller;

import android.net.Uri;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ArticleScrollPosition;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.ScrollPosition;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Handles navigation requested from content (navto:, goto: and other links), the back key and the drawer for one
 * collection context.
 * <p>
 * Supported navto forms:
 * <ul>
 * <li>{@code navto://collection/<view>} and {@code navto://collection/<view>?openTo=browsePage}</li>
 * <li>{@code navto://collection/<view>/article/<article>[#<page or anchor>]}</li>
 * <li>{@code navto://article/<article>[#<page or anchor>]}</li>
 * <li>{@code navto://relative/current#<page or anchor>} (the article in focus) and
 * {@code navto://relative/<article>[#<page or anchor>]}</li>
 * </ul>
 * A goto link names a view and optionally one of its articles: {@code goto://<view>[/<article>][#<page or anchor>]}.
 * <p>
 * A target that is shown by the current collection is scrolled to in place, after the element in focus and its
 * article position have been pushed to the back stack, so the back key returns there. Any other target is loaded as
 * a new collection fragment through {@link LoadAt}.
 */
public class NavigationController {

	/**
	 * Describes the origin of a scroll position change. It is carried as the origin of the "scrollPosition" property
	 * changes, so listeners can ignore the changes they made themselves.
	 */
	public static class ScrollDescriptor {
		/**
		 * The object that requested the change.
		 */
		public final Object caller;

		/**
		 * True when the view should animate to the new position instead of jumping to it.
		 */
		public final boolean animate;

		public ScrollDescriptor(final Object caller, final boolean animate) {
			this.caller = caller;
			this.animate = animate;
		}

		@Override
		public String toString() {
			return String.format("[ %s: caller=%s, animate=%b ]", getClass().getSimpleName(), caller, animate);
		}
	}

	/**
	 * The page an article is entered at when the user swipes into it from a neighbouring article.
	 */
	public enum ArticleBoundary {
		/** The first page, when the article is entered from the previous one. */
		FIRST,
		/** The last page, when the article is entered from the next one. */
		LAST
	}

	private static final String SCHEME_NAVTO = "navto";
	private static final String SCHEME_GOTO = "goto";

	private static final String HOST_COLLECTION = "collection";
	private static final String HOST_ARTICLE = "article";
	private static final String HOST_RELATIVE = "relative";
	private static final String RELATIVE_CURRENT = "current";

	@Inject
	ReferralMetrics _referralMetrics;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	ArticleViewUtils _articleViewUtils;

	private final BackStackManager _backStackManager;
	private CollectionContext _collectionContext = null;

	public NavigationController(final BackStackManager backStackManager) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_backStackManager = backStackManager;
	}

	/**
	 * Completes the construction once the owning context exists. Must be called before any navigation.
	 */
	public void postConstruct(final CollectionContext collectionContext) {
		_collectionContext = collectionContext;
	}

	// region Links

	/**
	 * Navigates to the target of a navto URI.
	 */
	public void handleNavToUri(final Uri uri) {
		handleNavToUri(uri, null);
	}

	/**
	 * Navigates to the target of a navto URI.
	 *
	 * @param uri           the navto URI
	 * @param sharedElement the card to animate into the new collection fragment, or null
	 */
	public void handleNavToUri(final Uri uri, final View sharedElement) {
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

		if (uri == null || !SCHEME_NAVTO.equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto URI: %s", uri);
			return;
		}

		final String host = uri.getHost();
		final List<String> segments = uri.getPathSegments();
		final String fragment = uri.getFragment();

		if (HOST_COLLECTION.equalsIgnoreCase(host)) {
			if (segments.isEmpty()) {
				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "navto URI without a collection name: %s", uri);
				return;
			}

			final String collectionName = segments.get(0);
			String articleName = null;
			// The article follows an "article" segment: navto://collection/<view>/article/<article>
			if (segments.size() >= 3 && HOST_ARTICLE.equalsIgnoreCase(segments.get(1))) {
				articleName = segments.get(2);
			}

			final String openTo = uri.getQueryParameter("openTo");
			navigateToTarget(collectionName, Strings.isNullOrEmpty(openTo) ? null : Collection.OpenTo.parse(openTo),
					articleName, fragment, sharedElement);

		} else if (HOST_ARTICLE.equalsIgnoreCase(host)) {
			if (segments.isEmpty()) {
				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "navto URI without an article name: %s", uri);
				return;
			}

			navigateToTarget(null, null, segments.get(0), fragment, sharedElement);

		} else if (HOST_RELATIVE.equalsIgnoreCase(host)) {
			if (segments.isEmpty() || RELATIVE_CURRENT.equalsIgnoreCase(segments.get(0))) {
				navigateWithinFocusElement(fragment);
			} else {
				navigateToTarget(null, null, segments.get(0), fragment, sharedElement);
			}

		} else {
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported navto URI: %s", uri);
		}
	}

	/**
	 * Navigates to the target of a goto URI: {@code goto://<view>[/<article>][#<page or anchor>]}.
	 */
	public void handleGoToUri(final Uri uri) {
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);

		if (uri == null || !SCHEME_GOTO.equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto URI: %s", uri);
			return;
		}

		final String collectionName = uri.getHost();
		final List<String> segments = uri.getPathSegments();
		final String articleName = segments.isEmpty() ? null : segments.get(0);

		if (Strings.isNullOrEmpty(collectionName) && Strings.isNullOrEmpty(articleName)) {
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "goto URI without a target: %s", uri);
			return;
		}

		navigateToTarget(Strings.isNullOrEmpty(collectionName) ? null : collectionName, null, articleName,
				uri.getFragment(), null);
	}

	/**
	 * Opens any other link: navto and goto links are navigated to, everything else is opened in the in-app browser
	 * or handed to an external app by {@link UriUtils#handleUri}. Runs on the UI thread, whatever thread calls it.
	 *
	 * @param contentContext the content holding the link, or null to use the element in focus
	 * @param uri            the link
	 * @param openInApp      false to open the link outside the app
	 */
	public void handleUri(final DynamicContentContext contentContext, final Uri uri, final boolean openInApp) {
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleUri: %s, openInApp=%b", uri, openInApp);

		if (uri == null) {
			return;
		}

		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (SCHEME_NAVTO.equalsIgnoreCase(uri.getScheme())) {
					handleNavToUri(uri);
				} else if (SCHEME_GOTO.equalsIgnoreCase(uri.getScheme())) {
					handleGoToUri(uri);
				} else {
					ContentElement<?> contentElement = null;
					Map<String, SharedResource> sharedResources = null;

					if (contentContext != null) {
						contentElement = contentContext.getDynamicContent();
						sharedResources = contentContext.getSharedResources();
					} else if (_collectionContext != null) {
						final CollectionElement focusElement = _collectionContext.getCollectionElementInFocus();
						if (focusElement != null) {
							contentElement = focusElement.getContentElement();
						}
					}

					UriUtils.handleUri(contentElement, sharedResources, uri, openInApp);
				}
			}
		});
	}

	// endregion

	// region Navigation

	/**
	 * Returns to the position saved last on the back stack.
	 *
	 * @return true if a saved position was restored, false if the back stack holds none of the current collection
	 */
	public boolean handleBackNavigation() {
		BackStackManager.BackStackEntry entry;

		while ((entry = _backStackManager.popFromBackStack()) != null) {
			final CollectionElement element = entry.getElement();

			// Entries whose element is no longer shown are dropped.
			if (element != null && findViewableElement(element.getContentElement().getName()) != null) {
				DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation to %s", element.getContentElement().getName());

				if (entry.getArticlePosition() != null) {
					element.setScrollPosition(entry.getArticlePosition(), new ScrollDescriptor(this, false), true);
				}

				_collectionContext.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, false), true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Scrolls the collection to one of its elements, after saving the current position on the back stack.
	 *
	 * @param element an element of the displayed collection
	 * @param animate true to animate the scroll
	 */
	public void navTo(final CollectionElement element, final boolean animate) {
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "navTo %s, animate=%b", element.getContentElement().getName(), animate);

		pushCurrentPosition();
		_collectionContext.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, animate), true);
	}

	public void clearBackStack() {
		_backStackManager.clear();
	}

	/**
	 * Moves an article to its first or last page, so that swiping into it from a neighbouring article continues at
	 * the adjacent page.
	 */
	public void setArticlePosition(final CollectionElement element, final ArticleBoundary boundary) {
		// A focus index of -1 stands for the last page once the pixel offset is recalculated (see
		// ArticleViewUtils.calculateArticleOffset).
		final int focusIndex = (boundary == ArticleBoundary.LAST) ? -1 : 0;
		final ArticleScrollPosition position = new ArticleScrollPosition(focusIndex, 0d, false,
				ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);

		// Dispatched even when the stored position was empty, so a controller already showing the article moves too.
		element.setScrollPosition(position, new ScrollDescriptor(this, false), true);
	}

	// endregion

	// region Helpers

	/**
	 * Goes to a view and/or an article. Targets shown by the current collection are scrolled to; anything else is
	 * loaded as a new collection fragment.
	 */
	private void navigateToTarget(final String collectionName, final Collection.OpenTo openTo, final String articleName,
								  final String fragment, final View sharedElement) {
		if (_collectionContext == null) {
			DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigation requested before the collection context was set.");
			return;
		}

		final Collection displayedCollection = _collectionContext.getCollection();
		final boolean isDisplayedCollection = collectionName != null && displayedCollection != null
				&& collectionName.equals(displayedCollection.getName());

		// The target element of the current collection, if there is one.
		CollectionElement targetElement = null;
		if (articleName != null) {
			// The article must be shown by this collection: either no view was named, or it is this one.
			if (collectionName == null || isDisplayedCollection) {
				targetElement = findViewableElement(articleName);
			}
		} else if (isDisplayedCollection) {
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Already showing the collection %s", collectionName);
			return;
		} else {
			targetElement = findViewableElement(collectionName);
			// A card of a view is only the target when the view is not to be opened at its content.
			if (targetElement != null && openTo == Collection.OpenTo.CONTENT_VIEW) {
				targetElement = null;
			}
		}

		final CollectionElement focusElement = _collectionContext.getCollectionElementInFocus();
		if (targetElement != null && targetElement == focusElement && Strings.isNullOrEmpty(fragment)) {
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Already showing %s", targetElement.getContentElement().getName());
			return;
		}

		_referralMetrics.setMetrics(focusElement, ReferralMetrics.GestureType.NAVTO);

		if (targetElement != null) {
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Scrolling to %s in the current collection", targetElement.getContentElement().getName());

			pushCurrentPosition();
			applyArticleFragment(targetElement, fragment);
			_collectionContext.getScrollPositionManager().setScrollPosition(targetElement, new ScrollDescriptor(this, false), true);
		} else {
			// Online the target is fetched from the delivery service, offline it must be in the local cache.
			final LoadAt.Type type = _networkUtils.isOnline() ? LoadAt.Type.LOAD_VIA_GET_ENTITY : LoadAt.Type.LOAD_VIA_LOCAL_CACHE;
			final LoadAt.CollectionTarget parentTarget = (collectionName != null) ? new LoadAt.CollectionTarget(collectionName, openTo) : null;
			final LoadAt.Target childTarget = (articleName != null) ? new LoadAt.ArticleTarget(articleName, fragment) : null;

			final LoadAt loadAt = new LoadAt(type, Integer.valueOf(-1), parentTarget, childTarget, _collectionContext);

			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Loading %s", loadAt);
			_collectionContext.getActivity().navigateTo(loadAt, sharedElement);
		}
	}

	/**
	 * Applies a fragment (page number or named anchor) to the article in focus.
	 */
	private void navigateWithinFocusElement(final String fragment) {
		if (_collectionContext == null) {
			return;
		}

		final CollectionElement focusElement = _collectionContext.getCollectionElementInFocus();
		if (focusElement == null || !(focusElement.getContentElement() instanceof Article)) {
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Relative navigation without an article in focus.");
			return;
		}

		if (Strings.isNullOrEmpty(fragment)) {
			return;
		}

		_referralMetrics.setMetrics(focusElement, ReferralMetrics.GestureType.NAVTO);
		pushCurrentPosition();
		applyArticleFragment(focusElement, fragment);
	}

	/**
	 * A number moves an article to that page (counted from 0); any other fragment, and every fragment of an HTML
	 * article, is a named anchor.
	 */
	private void applyArticleFragment(final CollectionElement element, final String fragment) {
		final ContentElement<?> content = element.getContentElement();
		if (Strings.isNullOrEmpty(fragment) || !(content instanceof Article)) {
			return;
		}

		Integer page = null;
		if (!_articleViewUtils.isHtmlArticle(content)) {
			try {
				page = Integer.valueOf(fragment.trim());
			} catch (NumberFormatException e) {
				page = null;
			}
		}

		if (page != null && page >= 0) {
			final ArticleScrollPosition position = new ArticleScrollPosition(page, 0d, false,
					ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
			element.setScrollPosition(position, new ScrollDescriptor(this, false), true);
		} else {
			((DynamicContent<?>) content).setNamedAnchor(fragment);
		}
	}

	/**
	 * Saves the element in focus, with its article position, on the back stack.
	 */
	private void pushCurrentPosition() {
		final CollectionElement focusElement = _collectionContext.getCollectionElementInFocus();
		if (focusElement != null) {
			final ScrollPosition position = focusElement.getScrollPosition();
			_backStackManager.pushToBackStack(focusElement, (position instanceof ArticleScrollPosition) ? position : null);
		}
	}

	/**
	 * Returns the viewable element of the displayed collection whose content has the given name, or null.
	 */
	private CollectionElement findViewableElement(final String name) {
		if (name == null || _collectionContext == null) {
			return null;
		}

		final CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
		final int index = (position != null) ? position.getViewablePosition(name) : -1;
		return (index >= 0) ? position.getElementAtViewableIndex(index) : null;
	}

	// endregion
}
