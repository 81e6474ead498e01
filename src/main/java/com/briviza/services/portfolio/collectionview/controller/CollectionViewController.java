package com.briviza.services.portfolio.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Controller of one collection fragment's view.
 * <p/>
 * It loads the collection named by the LoadAt on a background thread (bringing a shell publication
 * or collection up to date first, and loading the parent and child targets), builds the
 * CollectionContext and hands it to the fragment. It then pages through the collection's viewable
 * elements: one entity controller (a browse page for a collection, an article page for an
 * article) is kept for each element within two of the focus element, side by side in the
 * CollectionView, and controllers are created and unloaded as the focus moves. The scroll position
 * manager holds the focus; paging in the view and navigation elsewhere both go through it.
 * <p/>
 * Each lifecycle pass hands out the window locations around the focus to the controllers and sets
 * the lifecycle of their content in priority order, inside a MemoryManager memory pass. A pass
 * runs whenever the memory manager invalidates the windows, and after out-of-memory reports.
 * <p/>
 * All methods except the loading run on the main thread.
 */
public class CollectionViewController implements CollectionView.PagingListener {

    /**
     * Controllers are kept for this many elements on each side of the focus element.
     */
    private static final int WINDOW_RADIUS = 2;

    /**
     * More elements are requested once the focus is this close to either end of its chunk.
     */
    private static final int LOAD_MORE_DISTANCE = 2;

    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ApplicationDownloadManager _applicationDownloadManager;
    @Inject AuthenticationModel _authenticationModel;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject PinManager _pinManager;
    @Inject OperationManager _operationManager;
    @Inject OperationFactory _operationFactory;

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private final CollectionView _collectionView;
    private final LoadAt _loadAt;

    private volatile CollectionContext _collectionContext = null;
    private CollectionScrollPositionManager _scrollPositionManager = null;

    /**
     * The live controllers by element. Elements are compared by identity.
     */
    private final Map<CollectionElement, ControllerEntry> _controllers = new IdentityHashMap<CollectionElement, ControllerEntry>();

    /**
     * Saved states of controllers that are not loaded, by element key. A state is handed back when
     * the element's controller is created again.
     */
    private final Map<String, Bundle> _savedControllerStates = new HashMap<String, Bundle>();

    private List<CollectionElement> _viewableElements = null;
    private int _focusIndex = -1;
    private AbstractEntityViewController _focusController = null;

    /**
     * The focus controller the neighbours wait for: until it has finished loading or laid out, the
     * neighbours are kept from loading content.
     */
    private AbstractEntityViewController _gatingController = null;

    private Dimension _maxDimension = null;
    private SplashScreenView _splashScreenView = null;

    private boolean _isFragmentAdded = true;
    private volatile boolean _isDestroyed = false;
    private boolean _isUpdatingWindow = false;
    private boolean _windowUpdatePending = false;
    private boolean _lifecycleUpdatePending = false;

    private final AtomicBoolean _isLoading = new AtomicBoolean(false);
    private volatile boolean _loadFailed = false;
    private final AtomicBoolean _loadMoreRequested = new AtomicBoolean(false);

    /**
     * A live controller and what it was last told.
     */
    private static final class ControllerEntry {
        final CollectionElement element;
        final AbstractEntityViewController controller;
        int index;
        int distance;
        boolean visible;
        boolean unloaded = false;
        Set<WindowLocation> window = Collections.emptySet();

        ControllerEntry(CollectionElement element, AbstractEntityViewController controller, int index, int distance, boolean visible) {
            this.element = element;
            this.controller = controller;
            this.index = index;
            this.distance = distance;
            this.visible = visible;
        }
    }

    /**
     * One window location of one controller in a lifecycle pass.
     */
    private static final class WindowAssignment {
        final ControllerEntry entry;
        final WindowLocation location;

        WindowAssignment(ControllerEntry entry, WindowLocation location) {
            this.entry = entry;
            this.location = location;
        }
    }

    /**
     * Orders window assignments by priority: IN_VIEW, then NEAR, then FAR; within a state by the
     * location's sub-priority (right, down, left, up).
     */
    private static final Comparator<WindowAssignment> ASSIGNMENT_PRIORITY = new Comparator<WindowAssignment>() {
        @Override
        public int compare(WindowAssignment a, WindowAssignment b) {
            int result = b.location.getLifecycleState().ordinal() - a.location.getLifecycleState().ordinal();
            if (result == 0) {
                result = a.location.getSubPriorityWithinWindow() - b.location.getSubPriorityWithinWindow();
            }
            if (result == 0) {
                result = Math.abs(a.entry.distance) - Math.abs(b.entry.distance);
            }
            return result;
        }
    };

    /**
     * Orders controllers outward from the focus: 0, +1, -1, +2, -2.
     */
    private static final Comparator<ControllerEntry> DISTANCE_ORDER = new Comparator<ControllerEntry>() {
        @Override
        public int compare(ControllerEntry a, ControllerEntry b) {
            int result = Math.abs(a.distance) - Math.abs(b.distance);
            if (result == 0) {
                result = b.distance - a.distance;
            }
            return result;
        }
    };

    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            Runnable createContext = null;
            try {
                createContext = loadCollectionContext();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Interrupted while loading the collection for %s", _loadAt);
            } finally {
                _isLoading.set(false);
            }

            if (createContext == null) {
                // The retry button of the splash screen invalidates the lifecycle windows, which
                // starts the load again.
                _loadFailed = true;
                return;
            }

            // The context registers its download manager, which only the main thread may do.
            _threadUtils.runOnUiThread(createContext);
        }
    };

    private final Runnable _lifecycleUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            runLifecycleUpdate();
        }
    };

    private final Runnable _dimensionsChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateMaxDimension() && _collectionContext != null) {
                onMaxDimensionChanged();
            }
        }
    };

    private final View.OnLayoutChangeListener _layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Handled after this layout pass, since resizing the entity views asks for another.
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop) || _maxDimension == null) {
                _threadUtils.postOnUiThread(_dimensionsChangedRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onScrollPositionChanged(change.getOrigin());
                    }
                });
            }
        }
    };

    private final Signal.Handler<Void> _invalidateReservedMemoryHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // A failed load is retried when the windows are invalidated (the splash screen's retry
            // button does that).
            if (_collectionContext == null) {
                if (_loadFailed && !_isDestroyed) {
                    startLoading();
                }
            } else {
                // Each controller is told its place again: one whose content failed to download
                // tries again then.
                for (ControllerEntry entry : _controllers.values()) {
                    entry.controller.setDistanceFromFocusCollectionElement(entry.distance, entry.visible);
                }
                runLifecycleUpdate();
            }
        }
    };

    private final Signal.Handler<Void> _outOfMemoryHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // The memory manager has shrunk the window states; apply them.
            runLifecycleUpdate();
        }
    };

    private final Signal.Handler<AbstractEntityViewController> _focusReadyHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(final AbstractEntityViewController controller) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (controller == _gatingController) {
                        releaseNeighbours();
                    }
                }
            });
        }
    };

    /**
     * @param activity the activity holding the fragment
     * @param hudViewController the activity's HUD
     * @param fragment the fragment this controller belongs to
     * @param collectionView the fragment's view
     * @param loadAt what to load; null loads the top-level content
     */
    public CollectionViewController(CollectionActivity activity, HudViewController hudViewController,
            CollectionFragment fragment, CollectionView collectionView, LoadAt loadAt) {
        // Injection comes first, because the constructor starts loading with the injected services.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _collectionView = collectionView;
        _loadAt = (loadAt != null) ? loadAt : new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, Integer.valueOf(-1));

        _collectionView.setPagingListener(this);
        _collectionView.addOnLayoutChangeListener(_layoutChangeListener);

        _memoryManager.getInvalidateReservedMemorySignal().add(_invalidateReservedMemoryHandler);
        _memoryManager.getOutOfMemorySignal().add(_outOfMemoryHandler);

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) loading %s", hashCode(), _loadAt);
        startLoading();
    }

    //region loading

    private void startLoading() {
        if (_isLoading.compareAndSet(false, true)) {
            _loadFailed = false;
            _executor.execute(_loadRunnable);
        }
    }

    /**
     * Blocking; runs on the background executor. Returns null when the collection could not be
     * loaded.
     */
    /**
     * Loads the collection; returns what builds its context on the main thread, or null when the
     * load failed.
     */
    private Runnable loadCollectionContext() throws InterruptedException {
        final LoadAt.Type type = _loadAt.getType();

        // Sideloaded and PhoneGap collections bring their own publication.
        if (type != LoadAt.Type.LOAD_VIA_SIDELOADING && type != LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
            if (!preparePublication(MainApplication.getPublication(), type == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT)) {
                return null;
            }
        }

        CollectionElement element = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        if (element == null) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "No collection element found for %s", _loadAt);
            return null;
        }

        UnversionedReference<Publication> publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        if (publication == null) {
            publication = MainApplication.getPublication();
        }

        CollectionElement drawerElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
        if (drawerElement == null && publication.getCurrent() != null) {
            drawerElement = publication.getCurrent().getTopLevelContent();
        }
        // The context tells the top level by identity, so the loaded element stands for itself. A sideloaded or
        // PhoneGap collection is a new instance apart from its publication's, so it is its own top level.
        if (drawerElement == null || type == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT
                || type == LoadAt.Type.LOAD_VIA_SIDELOADING || type == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER
                || (drawerElement.getId() > 0 && drawerElement.getId() == element.getId())) {
            drawerElement = element;
        }

        if (!prepareCollection(element)) {
            return null;
        }

        // Load the targets into the collection and open at them. Search results already carry the
        // target as their scroll position.
        String focusName = null;
        final LoadAt.CollectionTarget parentTarget = _loadAt.getParentTarget();
        final LoadAt.Target childTarget = _loadAt.getChildTarget();
        if (type != LoadAt.Type.LOAD_VIA_SEARCH_RESULT && (parentTarget != null || childTarget != null)) {
            // Entities that are fetched or read from the cache go into the (empty) collection the
            // LoadAt made; other targets are found in the collection.
            LoadAt.Type targetLoadType = (type == LoadAt.Type.LOAD_VIA_GET_ENTITY || type == LoadAt.Type.LOAD_VIA_LOCAL_CACHE)
                    ? type : LoadAt.Type.LOAD_VIA_FIND_ELEMENT;

            if (parentTarget != null) {
                final CollectionElement parentElement = loadTarget((Collection) element.getContentElement(), targetLoadType, parentTarget);
                if (parentElement != null) {
                    final Collection parentCollection = (Collection) parentElement.getContentElement();
                    final Collection.OpenTo openTo = (parentTarget.openTo != null) ? parentTarget.openTo : parentCollection.getOpenTo();

                    if (childTarget != null || openTo == Collection.OpenTo.CONTENT_VIEW) {
                        // Page through the view's own elements.
                        element = parentElement;
                        if (!prepareCollection(element)) {
                            return null;
                        }
                        targetLoadType = LoadAt.Type.LOAD_VIA_FIND_ELEMENT;
                    } else {
                        // Open at the view's browse page.
                        focusName = parentTarget.name;
                    }
                }
            }

            if (childTarget != null && loadTarget((Collection) element.getContentElement(), targetLoadType, childTarget) != null) {
                focusName = childTarget.name;
            }
        }

        final Collection collection = (Collection) element.getContentElement();
        if (collection.getLeadingChunk() == null) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Collection %s has no elements.", collection.getId());
            return null;
        }

        if (focusName != null) {
            element.setScrollPosition(new CollectionScrollPosition(focusName), new NavigationController.ScrollDescriptor(this, false), false);
        }

        // A collection opened at a chosen element keeps that element in focus.
        final boolean isDirectOpenTo = focusName != null || type == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT
                || type == LoadAt.Type.LOAD_VIA_SEARCH_RESULT;

        if (_isDestroyed) {
            return null;
        }

        final CollectionElement loadedElement = element;
        final UnversionedReference<Publication> loadedPublication = publication;
        final CollectionElement loadedDrawerElement = drawerElement;
        return new Runnable() {
            @Override
            public void run() {
                onCollectionContextLoaded(_controllerFactory.createCollectionContext(_activity, _hudViewController,
                        loadedElement, loadedPublication, loadedDrawerElement, _fragment, _applicationDownloadManager,
                        isDirectOpenTo));
            }
        };
    }

    /**
     * Brings a shell publication up to date, waiting for it. A loaded publication is checked for
     * updates in the background when asked.
     */
    private boolean preparePublication(UnversionedReference<Publication> publicationRef, boolean checkForUpdate) throws InterruptedException {
        final Publication publication = publicationRef.getCurrent();
        if (publication == null || Boolean.TRUE.equals(publication.isShell()) || publication.getTopLevelContent() == null) {
            // A shell is refreshed in place, as shell collections are; an update check would find
            // the shell's own href and leave it a shell.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication is not loaded yet. Loading it.");
            return waitForOperation(publication != null && Boolean.TRUE.equals(publication.isShell())
                    ? publication.refresh() : publicationRef.checkForUpdate())
                    && publicationRef.getCurrent() != null
                    && publicationRef.getCurrent().getTopLevelContent() != null;
        }

        if (checkForUpdate && _networkUtils.isOnline()) {
            publicationRef.checkForUpdate();
        }
        return true;
    }

    /**
     * Makes sure the element holds a collection that is not a shell: a shell is refreshed (or
     * updated, when its reference updates automatically) and waited for.
     */
    private boolean prepareCollection(CollectionElement element) throws InterruptedException {
        final ContentElement<?> content = element.getContentElement();
        if (!(content instanceof Collection)) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Collection element %d does not hold a collection: %s", element.getId(), content);
            return false;
        }

        final Collection collection = (Collection) content;
        if (Boolean.TRUE.equals(collection.isShell()) && !collection.isSideloaded()) {
            final UnversionedReference<ContentElement> reference = element.isVersioned() ? null : element.getUnversionedReference();
            final Operation<?> operation;
            if (reference != null && (reference.shouldForceAutoUpdate() || reference.shouldTryAutoUpdate())) {
                DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "Collection is a shell. Checking for an update. %s", collection.getId());
                operation = reference.checkForUpdate();
            } else {
                DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "Collection is a shell. Refreshing collection. %s", collection.getId());
                operation = collection.refresh();
            }

            if (!waitForOperation(operation)) {
                return false;
            }

            if (!(element.getContentElement() instanceof Collection)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the target in the collection, loading it into the collection first if needed.
     */
    private CollectionElement loadTarget(Collection collection, LoadAt.Type loadType, LoadAt.Target target) throws InterruptedException {
        CollectionElement found = findElement(collection, target);
        if (found == null) {
            final Operation<?> operation = collection.loadAtAsync(collection, new LoadAtTarget(loadType, target));
            if (operation != null) {
                waitForOperation(operation);
            }
            found = findElement(collection, target);
        }

        if (found == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Target %s not found in collection %s", target, collection.getId());
        }
        return found;
    }

    private CollectionElement findElement(Collection collection, LoadAt.Target target) {
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : new ArrayList<CollectionElement>(chunk.getViewableElements())) {
                final ContentElement<?> content = element.getContentElement();
                final boolean typeMatches = (target.type == LoadAt.TargetType.ARTICLE) ? content instanceof Article : content instanceof Collection;
                if (typeMatches && target.name != null && target.name.equals(content.getName())) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Shows the operation on the loading splash screen and waits for it. Returns true when it
     * completed.
     */
    private boolean waitForOperation(final Operation<?> operation) throws InterruptedException {
        if (operation == null) {
            return false;
        }

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSplashScreen(operation);
            }
        });

        try {
            operation.waitForCompletion();
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Operation failed while loading %s", _loadAt);
        }

        final boolean completed = operation.getState() == OperationState.COMPLETED;
        if (!completed) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Loading %s stopped: operation %s", _loadAt, operation.getState());
        }
        return completed;
    }

    private void showSplashScreen(Operation<?> operation) {
        if (_isDestroyed) {
            return;
        }

        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_activity, _collectionView);
            _collectionView.addPinnedView(_splashScreenView);
        }
        _splashScreenView.setOperation(operation, null);
    }

    private void hideSplashScreen() {
        if (_splashScreenView != null) {
            _splashScreenView.setOperation(null, null);
            _collectionView.removePinnedView(_splashScreenView);
            _splashScreenView = null;
        }
    }

    private void onCollectionContextLoaded(CollectionContext context) {
        if (_isDestroyed) {
            context.onDestroy();
            return;
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) loaded collection %s", hashCode(), context.getCollection().getId());

        _collectionContext = context;
        _scrollPositionManager = context.getScrollPositionManager();
        _scrollPositionManager.getPositionChangedSignal().add(_positionChangedHandler);

        _collectionView.setPagingEnabled(context.getCollection().isHorizontalNavigationEnabled());
        _webViewFactory.prime(_activity);
        hideSplashScreen();

        updateMaxDimension();
        if (_maxDimension != null) {
            context.setTargetDimension(_maxDimension);
        }

        _fragment.setCollectionContext(context);

        onScrollPositionChanged(null);
    }

    //endregion

    //region paging

    @Override
    public void onPagesScrolled(int firstVisiblePage, int lastVisiblePage) {
        if (_scrollPositionManager == null || _isDestroyed) {
            return;
        }

        // The focus stays until a page settles; the visible range always includes it.
        final CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        final int focus = position.getFocusIndex();
        _scrollPositionManager.setScrollPosition(
                new CollectionScrollPosition(Math.min(firstVisiblePage, focus), Math.max(lastVisiblePage, focus), focus,
                        position.getFocusEntityName(), position.getChunk(), position.getViewableElements()),
                new NavigationController.ScrollDescriptor(this, false), false, false);
    }

    @Override
    public void onPageSettled(int page) {
        if (_scrollPositionManager == null || _isDestroyed) {
            return;
        }

        final CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        final CollectionElement element = position.getElementAtViewableIndex(page);
        if (element == null) {
            return;
        }

        _scrollPositionManager.setScrollPosition(
                new CollectionScrollPosition(page, page, page, element.getContentElement().getName(),
                        position.getChunk(), position.getViewableElements()),
                new NavigationController.ScrollDescriptor(this, false), false, false);
    }

    /**
     * Follows the scroll position: the page count when the elements change, the view's page when
     * someone else moved the focus, then the window of controllers.
     */
    private void onScrollPositionChanged(Object origin) {
        if (_scrollPositionManager == null || _isDestroyed) {
            return;
        }

        final CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        final List<CollectionElement> elements = position.getViewableElements();
        final boolean elementsChanged = elements != _viewableElements;
        final int oldFocusIndex = _focusIndex;

        _viewableElements = elements;
        final int count = (elements != null) ? elements.size() : 0;
        _focusIndex = (count == 0) ? -1 : Math.max(0, Math.min(position.getFocusIndex(), count - 1));

        if (elementsChanged) {
            _collectionView.setPageCount(count);
        }

        final boolean fromThisController = origin instanceof NavigationController.ScrollDescriptor
                && ((NavigationController.ScrollDescriptor) origin).caller == this;
        if (!fromThisController && _focusIndex >= 0 && _maxDimension != null
                && (elementsChanged || _focusIndex != _collectionView.getCurrentPage())) {
            // An animated change slides over to a neighbour; anything else jumps, since the pages
            // in between have no views.
            final boolean animate = origin instanceof NavigationController.ScrollDescriptor
                    && ((NavigationController.ScrollDescriptor) origin).animate
                    && !elementsChanged && oldFocusIndex >= 0 && Math.abs(_focusIndex - oldFocusIndex) == 1
                    && _isFragmentAdded;
            _collectionView.scrollToPage(_focusIndex, animate);
        }

        updateWindow();
    }

    private boolean updateMaxDimension() {
        final int width = _collectionView.getWidth();
        final int height = _collectionView.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }

        final Dimension dimension = new Dimension(width, height);
        if (dimension.equals(_maxDimension)) {
            return false;
        }

        _maxDimension = dimension;
        return true;
    }

    private void onMaxDimensionChanged() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) dimensions %s", hashCode(), _maxDimension);

        _collectionContext.setTargetDimension(_maxDimension);
        for (ControllerEntry entry : new ArrayList<ControllerEntry>(_controllers.values())) {
            entry.controller.setMaxDimensions(_maxDimension, entry.index);
        }

        if (_focusIndex >= 0) {
            _collectionView.scrollToPage(_focusIndex, false);
        }

        updateWindow();
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * Brings the controllers in line with the focus: creates the missing ones within the window,
     * unloads those outside it and tells the others their distance and visibility.
     */
    private void updateWindow() {
        if (_isUpdatingWindow) {
            _windowUpdatePending = true;
            return;
        }

        _isUpdatingWindow = true;
        try {
            do {
                _windowUpdatePending = false;
                updateWindowOnce();
            } while (_windowUpdatePending && !_isDestroyed);
        } finally {
            _isUpdatingWindow = false;
        }
    }

    private void updateWindowOnce() {
        if (_collectionContext == null || _maxDimension == null || _isDestroyed) {
            return;
        }

        final CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        final List<CollectionElement> elements = _viewableElements;
        final int count = (elements != null) ? elements.size() : 0;
        final int focus = _focusIndex;

        // The elements of the window, focus first and then outward.
        final List<Integer> indexes = new ArrayList<Integer>();
        final Map<CollectionElement, Integer> wanted = new IdentityHashMap<CollectionElement, Integer>();
        if (focus >= 0) {
            for (int offset = 0; offset <= WINDOW_RADIUS; offset++) {
                for (int index : new int[] { focus + offset, focus - offset }) {
                    if (index >= 0 && index < count && !wanted.containsKey(elements.get(index))) {
                        wanted.put(elements.get(index), index);
                        indexes.add(index);
                    }
                }
            }
        }

        boolean windowChanged = false;

        final Iterator<ControllerEntry> it = _controllers.values().iterator();
        while (it.hasNext()) {
            final ControllerEntry entry = it.next();
            if (!wanted.containsKey(entry.element)) {
                it.remove();
                unloadController(entry);
                windowChanged = true;
            }
        }

        for (int index : indexes) {
            final CollectionElement element = elements.get(index);
            final int distance = index - focus;
            final boolean visible = index >= position.getLeftIndex() && index <= position.getRightIndex();

            ControllerEntry entry = _controllers.get(element);
            if (entry == null) {
                entry = createController(element, index, distance, visible);
                if (entry == null) {
                    continue;
                }
                _controllers.put(element, entry);
                windowChanged = true;
            } else {
                if (entry.index != index) {
                    entry.index = index;
                    entry.controller.setMaxDimensions(_maxDimension, index);
                    windowChanged = true;
                }

                if (entry.distance != distance) {
                    final int oldDistance = entry.distance;
                    entry.distance = distance;
                    entry.visible = visible;
                    entry.controller.setDistanceFromFocusCollectionElement(distance, visible);

                    if (oldDistance == 0) {
                        // Leaving the focus drops any zoom.
                        entry.controller.setArticleScaleToDefault();
                    }
                    if (distance != 0) {
                        // A neighbour shows the end nearest to the focus.
                        entry.controller.updateFlattenedArticlePosition(distance);
                    }
                    windowChanged = true;
                } else if (entry.visible != visible) {
                    entry.visible = visible;
                    entry.controller.setImmediateVisibility(visible);
                }
            }

            if (distance == 0) {
                setFocusController(entry.controller);
            }
        }

        if (focus < 0) {
            setFocusController(null);
        }

        requestMoreElementsIfNeeded(position, focus, count);

        if (windowChanged) {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    private ControllerEntry createController(CollectionElement element, int index, int distance, boolean visible) {
        // Neighbours wait for the focus to load first.
        final boolean preventContentLoading = distance != 0 && _gatingController != null;

        final AbstractEntityViewController controller;
        try {
            controller = _controllerFactory.createEntityViewController(_collectionContext, element, distance, index,
                    visible, preventContentLoading);
        } catch (IllegalArgumentException e) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Cannot show element %d", element.getId());
            return null;
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) created %s(%x) at %d, distance %d",
                hashCode(), controller.getClass().getSimpleName(), controller.hashCode(), index, distance);

        controller.setFragmentAdded(_isFragmentAdded);
        _collectionView.addEntityView(controller.getView());
        controller.setMaxDimensions(_maxDimension, index);
        controller.setImmediateVisibility(visible);
        if (distance != 0) {
            controller.updateFlattenedArticlePosition(distance);
        }

        final Bundle savedState = _savedControllerStates.remove(getStateKey(element));
        if (savedState != null) {
            controller.onRestoreInstanceState(savedState);
        }

        return new ControllerEntry(element, controller, index, distance, visible);
    }

    private void unloadController(ControllerEntry entry) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) unloading %s(%x) at %d",
                hashCode(), entry.controller.getClass().getSimpleName(), entry.controller.hashCode(), entry.index);

        final Bundle state = entry.controller.onSaveInstanceState();
        if (state != null) {
            _savedControllerStates.put(getStateKey(entry.element), state);
        }

        if (entry.controller == _focusController) {
            setFocusController(null);
        }

        entry.unloaded = true;
        entry.controller.unloadController();
        _collectionView.removeEntityView(entry.controller.getView());
    }

    /**
     * Focus hand-off: playback of the old focus stops, and until the new focus has loaded or laid
     * out its content the neighbours are held back.
     */
    private void setFocusController(AbstractEntityViewController controller) {
        if (controller == _focusController) {
            return;
        }

        if (_focusController != null) {
            _mediaManager.onFocusEntityChanged();
        }
        _focusController = controller;

        stopGating();
        if (controller != null && !controller.hasFinishedLoading()) {
            _gatingController = controller;
            // A neighbour created while the old focus was loading was held back too.
            controller.setPreventContentLoading(false);
            controller.getFinishedLoadingSignal().add(_focusReadyHandler);
            controller.getFinishedLayoutSignal().add(_focusReadyHandler);
            for (ControllerEntry entry : _controllers.values()) {
                if (entry.controller != controller && !entry.controller.hasFinishedLoading()) {
                    entry.controller.setPreventContentLoading(true);
                }
            }
        } else {
            releaseNeighbours();
        }
    }

    private void stopGating() {
        if (_gatingController != null) {
            _gatingController.getFinishedLoadingSignal().remove(_focusReadyHandler);
            _gatingController.getFinishedLayoutSignal().remove(_focusReadyHandler);
            _gatingController = null;
        }
    }

    private void releaseNeighbours() {
        stopGating();
        for (ControllerEntry entry : new ArrayList<ControllerEntry>(_controllers.values())) {
            if (!entry.unloaded) {
                entry.controller.setPreventContentLoading(false);
            }
        }
    }

    /**
     * Asks for the next or previous page of elements when the focus nears an end of its chunk.
     */
    private void requestMoreElementsIfNeeded(CollectionScrollPosition position, int focus, int count) {
        final ISignalingPagedChunk chunk = position.getChunk();
        if (chunk == null || focus < 0) {
            return;
        }

        final ISignalingPagedChunk.LoadMoreOption option;
        if (focus >= count - 1 - LOAD_MORE_DISTANCE && chunk.getNextPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.NEXT;
        } else if (focus <= LOAD_MORE_DISTANCE && chunk.getPrevPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.PREV;
        } else {
            return;
        }

        if (!_loadMoreRequested.compareAndSet(false, true)) {
            return;
        }

        // The scroll position manager follows the added elements and tells us.
        final Collection collection = _collectionContext.getCollection();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Operation<?> operation = collection.loadMoreElements(chunk, option);
                    if (operation != null) {
                        operation.waitForCompletion();
                    }
                } catch (OperationException e) {
                    DpsLog.w(DpsLogCategory.CHUNKS, e, "Loading more elements failed.");
                } catch (InterruptedException e) {
                    DpsLog.w(DpsLogCategory.CHUNKS, e, "Loading more elements was interrupted.");
                } finally {
                    _loadMoreRequested.set(false);
                }
            }
        });
    }

    //endregion

    //region lifecycle pass

    /**
     * Hands out the window locations and sets the content lifecycles, inside a memory pass.
     */
    private void runLifecycleUpdate() {
        if (_isDestroyed || _collectionContext == null || _controllers.isEmpty()) {
            return;
        }

        // A fragment on the back stack catches up when it is shown again.
        if (!_isFragmentAdded) {
            _lifecycleUpdatePending = true;
            return;
        }

        if (_isUpdatingWindow || _memoryManager.isMemoryPassActive()) {
            _threadUtils.postOnUiThread(_lifecycleUpdateRunnable, 0, true);
            return;
        }
        _lifecycleUpdatePending = false;

        final List<ControllerEntry> entries = new ArrayList<ControllerEntry>(_controllers.values());
        Collections.sort(entries, DISTANCE_ORDER);

        _memoryManager.startMemoryPass();
        try {
            assignWindows(entries);

            final List<WindowAssignment> assignments = new ArrayList<WindowAssignment>();
            for (ControllerEntry entry : entries) {
                for (WindowLocation location : entry.window) {
                    if (location.isEnabled()) {
                        assignments.add(new WindowAssignment(entry, location));
                    }
                }
            }
            Collections.sort(assignments, ASSIGNMENT_PRIORITY);

            // In-view content is always shown. Near and far content is estimated in priority
            // order; once one does not fit, the rest stays outside.
            boolean fits = true;
            for (WindowAssignment assignment : assignments) {
                final AbstractEntityViewController controller = assignment.entry.controller;
                if (assignment.entry.unloaded) {
                    continue;
                }

                LifecycleState state = assignment.location.getLifecycleState();
                if (state == LifecycleState.IN_VIEW) {
                    if (!controller.addMemoryEstimate(assignment.location)) {
                        fits = false;
                    }
                } else if (state == LifecycleState.NEAR || state == LifecycleState.FAR) {
                    if (!fits || !controller.addMemoryEstimate(assignment.location)) {
                        fits = false;
                        state = LifecycleState.OUTSIDE;
                    }
                }

                controller.setContentLifecycle(assignment.location, state);
            }
        } finally {
            _memoryManager.endMemoryPass();
        }
    }

    /**
     * Gives each controller, from the focus outward, its centre and the locations nearer
     * controllers left, and lets it consume what it uses. A controller past the window's edge gets
     * no locations.
     */
    private void assignWindows(List<ControllerEntry> orderedEntries) {
        final EnumSet<WindowLocation> taken = EnumSet.noneOf(WindowLocation.class);
        int rightEdge = 0;
        int leftEdge = 0;

        for (ControllerEntry entry : orderedEntries) {
            WindowLocation center;
            if (entry.distance == 0) {
                center = WindowLocation.IN_VIEW;
            } else if (entry.distance > 0) {
                center = WindowSize.horizontalLocationAt(rightEdge + 1);
            } else {
                center = WindowSize.horizontalLocationAt(leftEdge - 1);
            }
            if (center != null && taken.contains(center)) {
                center = null;
            }

            final WindowSize windowSize = entry.controller.getWindowSize();
            windowSize.reset(center, EnumSet.complementOf(taken));
            entry.controller.onLifecycleUpdateStarting();
            entry.controller.updateWindowSize(windowSize);

            entry.window = windowSize.getConsumedLocations();
            taken.addAll(entry.window);

            if (center != null) {
                final Set<WindowLocation> used = EnumSet.of(center);
                used.addAll(entry.window);
                for (WindowLocation location : used) {
                    if (WindowSize.isHorizontal(location)) {
                        if (entry.distance >= 0) {
                            rightEdge = Math.max(rightEdge, location.getDistanceFromInView());
                        }
                        if (entry.distance <= 0) {
                            leftEdge = Math.min(leftEdge, location.getDistanceFromInView());
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region fragment

    /**
     * Told when the fragment's view enters or leaves the activity (back stack).
     */
    public void setFragmentAdded(boolean fragmentAdded) {
        if (_isFragmentAdded == fragmentAdded) {
            return;
        }

        _isFragmentAdded = fragmentAdded;
        for (ControllerEntry entry : _controllers.values()) {
            entry.controller.setFragmentAdded(fragmentAdded);
        }

        if (fragmentAdded) {
            if (_lifecycleUpdatePending) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        } else {
            // A snap cut short leaves the view on its settled page.
            _collectionView.scrollToPage(_collectionView.getCurrentPage(), false);
        }
    }

    public Bundle onSaveInstanceState() {
        final Bundle controllerStates = new Bundle();
        for (Map.Entry<String, Bundle> saved : _savedControllerStates.entrySet()) {
            controllerStates.putBundle(saved.getKey(), saved.getValue());
        }
        for (ControllerEntry entry : _controllers.values()) {
            final Bundle state = entry.controller.onSaveInstanceState();
            if (state != null) {
                controllerStates.putBundle(getStateKey(entry.element), state);
            }
        }

        final Bundle outState = new Bundle();
        outState.putBundle("controller_states", controllerStates);
        return outState;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        final Bundle controllerStates = (savedInstanceState != null) ? savedInstanceState.getBundle("controller_states") : null;
        if (controllerStates == null) {
            return;
        }

        for (String key : controllerStates.keySet()) {
            final Bundle state = controllerStates.getBundle(key);
            ControllerEntry live = null;
            for (ControllerEntry entry : _controllers.values()) {
                if (key.equals(getStateKey(entry.element))) {
                    live = entry;
                    break;
                }
            }

            if (live != null) {
                live.controller.onRestoreInstanceState(state);
            } else if (state != null) {
                _savedControllerStates.put(key, state);
            }
        }
    }

    /**
     * Unloads every controller and stops listening. The fragment destroys the context.
     */
    public void onDestroy() {
        if (_isDestroyed) {
            return;
        }
        _isDestroyed = true;

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) destroyed", hashCode());

        _memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateReservedMemoryHandler);
        _memoryManager.getOutOfMemorySignal().remove(_outOfMemoryHandler);
        if (_scrollPositionManager != null) {
            _scrollPositionManager.getPositionChangedSignal().remove(_positionChangedHandler);
        }
        _threadUtils.removeUiThreadRunnable(_lifecycleUpdateRunnable);
        _threadUtils.removeUiThreadRunnable(_dimensionsChangedRunnable);

        _focusController = null;
        stopGating();

        for (ControllerEntry entry : new ArrayList<ControllerEntry>(_controllers.values())) {
            entry.unloaded = true;
            entry.controller.unloadController();
            _collectionView.removeEntityView(entry.controller.getView());
        }
        _controllers.clear();

        _collectionView.cancelSnap();
        _collectionView.setPagingListener(null);
        _collectionView.removeOnLayoutChangeListener(_layoutChangeListener);
        hideSplashScreen();
    }

    //endregion

    private static String getStateKey(CollectionElement element) {
        final ContentElement<?> content = element.getContentElement();
        final String name = (content != null) ? content.getName() : null;
        return (name != null) ? name : "#" + element.getId();
    }
}
