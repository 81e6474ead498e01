package com.briviza.services.portfolio.collectionview;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.collectionview.controller.BackStackManager;
import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.collectionview.controller.HudViewController;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.model.AbstractContentViewModel;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.collectionview.paywall.MeteringDwellManager;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which serves as a convenience proxy which allows access to certain information from within the
 * overlays.
 */
public class CollectionContext {
    /**
     * Caches one view model per overlay so repeated lookups reuse it. Every access locks on this
     * map, which keeps creation to once per overlay key across threads.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();
    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionElement _collectionElement;
    private final Collection _displayedCollection;
    private final UnversionedReference<Publication> _publication;
    private final CollectionElement _drawerCollectionElement;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final BackStackManager _backStackManager;
    private final NavigationController _navController;

    private final MeteringDwellManager _meteringDwellManager;

    private Dimension _targetDimension = null;  // Target dimension

    /**
     * Construct a new CollectionContext for the specified collection.
     * @param collectionActivity The parent collection activity
     * @param hudViewController The parent top level HUD controller
     * @param collectionElement The collection's top level element
     * @param publication The associated publication
     * @param drawerCollectionElement The collection's drawer element
     * @param collectionFragment The parent collection fragment
     * @param downloadManager The parent application download manager
     * @param controllerFactory The controller factory to produce all other controllers
     * @param isDirectOpenTo <tt>true</tt> if openTo is the initial focus element for the collection
     */
    public CollectionContext(
            CollectionActivity collectionActivity,
            HudViewController hudViewController,
            CollectionElement collectionElement,
            UnversionedReference<Publication> publication,
            CollectionElement drawerCollectionElement,
            CollectionFragment collectionFragment,
            ApplicationDownloadManager downloadManager,
            ViewControllerFactory controllerFactory,
            boolean isDirectOpenTo) {
        _activity = collectionActivity;
        _hudViewController = hudViewController;
        _collectionElement = collectionElement;
        // Captured once, so this keeps the element's content as it was at construction.
        // getCollection() re-reads it on every call. The cast throws if the element does not hold
        // a Collection.
        _displayedCollection = (Collection) collectionElement.getContentElement();
        _publication = publication;
        _drawerCollectionElement = drawerCollectionElement;
        _fragment = collectionFragment;

        _bindingService = controllerFactory.createOverlayBindingActionService(collectionFragment);
        // Must be created before the download and metering managers, because both receive it.
        _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(
                _collectionElement,
                (Collection) _collectionElement.getContentElement(),
                CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
                isDirectOpenTo);
        _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(
                (Collection) collectionElement.getContentElement(),
                _scrollPositionManager);
        _applicationDownloadManager = downloadManager;
        // Registration lasts until onDestroy() removes it, so each context should be destroyed
        // exactly once.
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
        _backStackManager = new BackStackManager();
        _navController = new NavigationController(_backStackManager);

        // Now that the heavy machinery has been initialized, finish up the initialization of the
        // context's own key components.
        _bindingService.postConstruct(this);
        // Both services receive this before the constructor finishes. At this point
        // getMeteringDwellManager() still returns null, because that manager is assigned in the
        // next step.
        _navController.postConstruct(this);

        // Created last, so it receives a context whose other collaborators are all in place.
        _meteringDwellManager = controllerFactory.createMeteringDwellManager(
                this, _scrollPositionManager);
    }

    public CollectionActivity getActivity() {
        return _activity;
    }

    public CollectionFragment getFragment() { return _fragment; }

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController() {
        return _navController;
    }

    public MeteringDwellManager getMeteringDwellManager() {
        return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    /**
     * Return the element of the collection's top level (i.e. 'root') element.
     * @return the element of the collection's top level element
     */
    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Return the contents of the collection's top level element.
     * @return the contents of the collection's top level element
     */
    public Collection getCollection() {
        return (Collection) _collectionElement.getContentElement();
    }

    /**
     * Return the content of the collection which should be displayed.
     * @return the content of the collection which should be displayed
     */
    public Collection getDisplayedCollection() {
        return _displayedCollection;
    }

    public UnversionedReference<Publication> getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }

    public Collection getDrawerCollection() {
        return (Collection) _drawerCollectionElement.getContentElement();
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    public CollectionElement getCollectionElementInFocus() {
        // Reflects the live scroll position, so repeated calls can return different elements as
        // the user scrolls.
        return _scrollPositionManager.getScrollPosition().getFocusElement();
    }

    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Lazily builds and caches a view model for the overlay. Only VideoOverlay gets one; for other
     * types this returns null and caches nothing, so every later call returns null again. The
     * element comes from the collectionContext argument, not from this instance.
     */
    public AbstractContentViewModel<?> getOverlay(
            CollectionContext collectionContext,
            DynamicContentContext dynamicContentContext,
            Overlay overlay) {
        synchronized (_currentOverlays) {
            AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
            if (viewModel == null) {
                if (overlay instanceof VideoOverlay) {
                    // XXX: I don't like this subtype-specific call.  I would prefer an
                    // abstract factory method in the super-abstract class.
                    viewModel = new VideoOverlayViewModel(
                            (VideoOverlay) overlay,
                            dynamicContentContext.getDynamicContent(),
                            collectionContext.getCollectionElement());
                    _currentOverlays.put(overlay, viewModel);
                }
            }
            return viewModel;
        }
    }

    /**
     * Release resources when the collectionFragment is about to be destroyed.
     */
    public void onDestroy() {
        // Ensure total cleanup of lurking downloads when moving to another collection, say.
        _collectionDownloadManager.purgeAndDestroy();
        // Purge first, then deregister, so the application manager does not keep a reference to a
        // destroyed fragment manager.
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }

    /**
     * Return whether this collection is a top level collection.
     * @return whether this collection is a top level collection
     */
    public boolean isTopLevelElement() {
        // Compares references, not equality. A drawer element that equals the collection element
        // but is a different instance counts as not top level.
        return (_drawerCollectionElement == _collectionElement);
    }


}
