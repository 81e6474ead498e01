/*
 * Builds the controllers, contexts and helper managers of the collection view, handing each the
 * services injected into this factory. The twenty injected fields are set after construction, and
 * most create methods read them, so a factory must be injected before those methods are used. Two
 * methods choose a class by content: createEntityViewController by the element's content type, and
 * createArticleContentViewController by an HTML test, then a fit-to-screen flag, then a fallback.
 * createCollectionContext passes the factory itself into the new context, giving the context a
 * reference back to it.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.paywall.MeteringDwellManager;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.operation.download.CollectionDownloadManager;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {

    /**
     * Package-private rather than private so the generated adapter in this package can assign them
     * directly; each is null until injection runs, and these same references are passed into the
     * objects built below.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    PinManager _pinManager;
    @Inject
    FontUtils _fontUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Does no work: dependencies arrive through the fields after construction, so a factory made
     * with new and never injected passes nulls to the objects it builds.
     */
    @Inject
    public ViewControllerFactory() {
    }

    /**
     * Picks the controller from the element's content type: an Article yields an
     * ArticleViewController and a Collection yields a BrowseViewController, each given the
     * position arguments and the services it needs. Any other content type is rejected with an
     * IllegalArgumentException naming its simple class name, so a new element type needs its own
     * branch here.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext parentContext,
            CollectionElement collectionElement, int distanceFromFocusElement, int viewableElementOffset,
            boolean lastViewedPage, boolean preventContentDownloads) {
        AbstractEntityViewController result = null;
        ContentElement<?> contentElement = collectionElement.getContentElement();
        if (contentElement instanceof Article) {
            result = new ArticleViewController(parentContext, collectionElement, (Article) contentElement,
                    distanceFromFocusElement, viewableElementOffset, lastViewedPage, preventContentDownloads,
                    _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        } else if (contentElement instanceof Collection) {
            // Browse controllers receive the widest set of services, including search, pin and
            // purge; lastViewedPage is not passed here, only to article controllers.
            result = new BrowseViewController(parentContext, collectionElement, distanceFromFocusElement,
                    viewableElementOffset, preventContentDownloads, _threadUtils, _executor, _settingsService,
                    _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents,
                    _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager, _chromeCustomization);
        } else {
            throw new IllegalArgumentException("Unhandled collection element type: "
                    + contentElement.getClass().getSimpleName());
        }
        return result;
    }

    /**
     * The checks are ordered: the HTML test runs first, so an Article that is HTML and also
     * fit-to-screen still gets an HtmlArticleContentViewController. Only a non-HTML Article with
     * isFitToScreen true gets the fixed-layout controller, and everything else, including
     * non-Article dynamic content, falls through to PdfFitWidthArticleContentViewController; the
     * initializing flag reaches only the fixed-layout controller.
     */
    public AbstractArticleContentViewController createArticleContentViewController(
            CollectionContext collectionContext, DynamicContentContext articleContext,
            int rangeToObservableCollectionView, boolean initializing) {
        DynamicContent dynamicContent = articleContext.getDynamicContent();
        if (_articleViewUtils.isHtmlArticle(dynamicContent)) {
            return new HtmlArticleContentViewController(collectionContext, articleContext,
                    rangeToObservableCollectionView, _signalFactory, _collectionEvents, _articleEvents);
        } else if (dynamicContent instanceof Article && ((Article) dynamicContent).isFitToScreen()) {
            return new FixedLayoutArticleContentViewController(collectionContext, articleContext,
                    rangeToObservableCollectionView, initializing, _signalFactory, _collectionEvents,
                    _articleEvents);
        } else {
            return new PdfFitWidthArticleContentViewController(collectionContext, articleContext,
                    rangeToObservableCollectionView, _signalFactory, _collectionEvents, _articleEvents);
        }
    }

    /**
     * Reads no field of this factory; every collaborator comes from the caller, so the result does
     * not depend on injection.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity fragmentActivity,
            HudViewController hudViewController, CollectionFragment collectionFragment,
            CollectionView collectionView, LoadAt loadAt) {
        return new CollectionViewController(fragmentActivity, hudViewController, collectionFragment, collectionView,
                loadAt);
    }

    public HudViewController createHudViewController(final CollectionActivity fragmentActivity) {
        return new HudViewController(fragmentActivity, _threadUtils, _referralMetrics, _executor, _networkUtils,
                _entitlementService, _authenticationModel, _viewFactory, _preferencesService, _deviceUtils,
                _searchEvents, _fontUtils, _chromeCustomization);
    }

    /**
     * Passes this factory along with the caller's arguments, so the new context holds a reference
     * back to the factory that created it.
     */
    public CollectionContext createCollectionContext(CollectionActivity fragmentActivity,
            HudViewController hudViewController, CollectionElement collectionElement,
            UnversionedReference<Publication> parentPublication, CollectionElement rootDrawerCollectionElement,
            CollectionFragment collectionFragment, ApplicationDownloadManager downloadManager, boolean isDirectOpenTo) {
        return new CollectionContext(fragmentActivity, hudViewController, collectionElement, parentPublication,
                rootDrawerCollectionElement, collectionFragment, downloadManager, this, isDirectOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment) {
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    /**
     * Gives the download manager this factory's signal factory; the boolean argument is always
     * true from this method.
     */
    public CollectionDownloadManager createCollectionDownloadManager(Collection rootCollection,
            CollectionScrollPositionManager scrollPositionManager) {
        return new CollectionDownloadManager(rootCollection, true, scrollPositionManager, _signalFactory);
    }

    /**
     * Like createCollectionViewController, reads no injected field and only forwards the caller's
     * arguments.
     */
    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext,
            CollectionScrollPositionManager scrollPositionManager) {
        return new MeteringDwellManager(collectionContext, scrollPositionManager);
    }

    /**
     * The scroll-position manager gets this factory's signal factory along with the caller's mode
     * and direct-open flag.
     */
    public CollectionScrollPositionManager createCollectionScrollPositionManager(
            CollectionElement collectionElement, Collection collection,
            CollectionScrollPositionManager.ScrollPositionManagerMode mode, boolean isDirectOpenTo) {
        return new CollectionScrollPositionManager(collectionElement, collection, mode, _signalFactory,
                isDirectOpenTo);
    }
}
