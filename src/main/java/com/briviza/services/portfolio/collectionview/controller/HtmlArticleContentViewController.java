package com.briviza.services.portfolio.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.ContentFactory;
import com.briviza.services.portfolio.content.HtmlAssetView;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.ChangeSignalMessage;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

/**
 * A view controller to display an HTML article in a web view.
 */
public class HtmlArticleContentViewController
    extends AbstractArticleContentViewController
    implements DpsAbstractWebView.ScrollListener
{
    private final DynamicContentContext _contentContext;
    private HtmlAssetView _htmlAssetView = null;
    private final Uri _webViewUri; // The URI of our HTML page
    private final HtmlAssetViewContainer _webViewContainer;

    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

    @Inject
    ContentFactory _contentFactory;

    @Inject
    ArticleViewUtils _articleViewUtils;

    public HtmlArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
            int distanceFromFocusArticle, SignalFactory signalFactory,
            CollectionEvents collectionEvents, ArticleEvents articleEvents)
    {
        super(collectionContext, signalFactory);
        // Injection must come before the _articleViewUtils call below, or that field is still
        // null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentContext = contentContext;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
        _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        // Assigned here rather than at its declaration because the field is final and declared
        // later. It only reports focus if this controller holds the focused article when the
        // fragment starts.
        _fragmentStartedHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0)
                {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // Signals added here are removed in unloadController; keep the two lists in step.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

        // Normally the fragment is started before controller creation but just in case we handle this case.
        // Do this last so all listeners are in place
        if (_distanceFromFocusArticle == 0) onFocus();
    }

    @Override
    public View getView()
    {
        return _webViewContainer; // Perhaps override getRootView() as well?
    }

    /**
     * Set the maximum size to which this view controller can grow to fill.
     * We resize the web container to be the same size as the web view will be. The web view content gets scaled
     * within the web container.
     *
     * @param viewableDimensions The dimensions that the view should fit within. Can be null, in which case we
     *                           just let the web view layout be defined by the web content itself.
     * @param viewableElementIndex The index of the viewable element
     */
    @Override
    public void setMaxDimensions(Dimension viewableDimensions, int viewableElementIndex) {
        super.setMaxDimensions(viewableDimensions, viewableElementIndex);
        // Jupiter HTML articles always fill the parent and ignore the viewable dimensions.
        if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent())) {
            _webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else if (viewableDimensions != null) {
            // Assumes the dynamic content is an Article.
            Dimension articleDimensions = ((Article)_contentContext.getDynamicContent()).getDimensions();

            float scaleX = (float)viewableDimensions.width / articleDimensions.width;
            float scaleY = (float)viewableDimensions.height / articleDimensions.height;
            // The smaller factor keeps the aspect ratio and fits both axes. For a 1024x768 area
            // and a 2048x1024 article, the factors are 0.5 and 0.75, so the container is 1024x512.
            float scale = Math.min(scaleX, scaleY);

            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                (int) (articleDimensions.width * scale),
                (int) (articleDimensions.height * scale));
            _webViewContainer.setLayoutParams(containerParams);
        }
    }

    @Override
    public void unloadController()
    {
        // Persist before the asset view is torn down.
        _contentContext.getCollectionElement().backgroundPersist();
        if (_htmlAssetView != null) {
            // TODO: Currently we don't have an explicit lifecycle state to tell this HTML asset view that its parent controller is being unloaded
            //       Currently unloading the controller is explicit, so we "turn off" the HTML asset view in the lifecycle rather than
            //       keeping it around unnecessarily using up memory.  So remove and null here
            _htmlAssetView.removeScrollListener(this);
            // The listener is removed first so teardown scrolling is not tracked. The lifecycle
            // exit runs before the web view is released, and the container is emptied last.
            _htmlAssetView.getLifecycleDelegate().onExitFar();
            _htmlAssetView.releaseWebView();
            _htmlAssetView = null;
            _webViewContainer.removeAllViews();
        }

        // Safe to run more than once: the asset teardown is guarded by the null check, and
        // removing a handler that is already gone is left to Signal.
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }

    /**
     * @param distance update this controller's distance from the article
     *                 that the vertical pager is currently on.  That is, only
     *                 one point can be at a distance of 0.  The user may have
     *                 swiped up to the point where this controller's points
     *                 are at a distance of -1 relative to the current article,
     *                 but the article that is "focused" by the Vertical Pager
     *                 is still at a distance of 0.
     * @param visibleToUser indicates whether this controller is currently visible to the user
     */
    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        // Only transitions act. Leaving distance 0 persists, and reaching 0 from any other value
        // tracks the view. A repeated 0 does nothing.
        if (_distanceFromFocusArticle == 0 && distance != 0)
        {
            _contentContext.getCollectionElement().backgroundPersist();
        }
        else if (_distanceFromFocusArticle != distance && distance == 0)
        {
            onFocus();
        }

        // Stored only after the checks above, which compare against the previous distance.
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;
    }

    // Not implemented
    @Override
    public void setImmediateVisibility(boolean visible) { }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded)
    {
        // Disappear is dispatched only on a change from added to not added, and only while visible
        // and after the page has loaded.
        if (_isFragmentAdded && !isFragmentAdded && _visibleToUser &&
            _htmlAssetView != null && _htmlAssetView.hasLoadCompleted()) {
            _htmlAssetView.dispatchOnDisappear();
        }
        // The superclass call comes after the check because the check reads the old
        // _isFragmentAdded.
        super.setFragmentAdded(isFragmentAdded);
    }

    private void onFocus() {
        // The collection open is tracked only when a parent collection element exists; the article
        // view is always tracked.
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }

        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    @Override
    public void onLifecycleUpdateStarting() { }

    @Override
    public boolean addMemoryEstimate(WindowLocation windowLocation) {
        return true;
    }

    @Override
    public void updateWindowSize(WindowSize inOutMaxSize) {
        // Just indicate that we're using the center location
        inOutMaxSize.consumeCenterLocation();
    }

    @Override
    public void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
    {
        // EXIT_FAR unloads everything. Every other state first creates the asset view lazily.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            // Clean up anything associated with this web view controller
            unloadController();
        }
        else {
            if (_htmlAssetView == null) {
                _htmlAssetView = _contentFactory.getContentForHtmlUri(_collectionContext, _contentContext, _webViewUri,
                    ((Article) _contentContext.getDynamicContent()).isMigrated());
                WebView webView = (WebView)_htmlAssetView.getView();
                if (!_contentContext.isWebViewCachingEnabled()) {
                    // Passing true also clears the WebView's disk cache.
                    webView.clearCache(true);
                }
                // The web view is as big as the container; the web page itself is scaled within the view container.
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

                _htmlAssetView.addScrollListener(this);

                // The container lays every visible child out at its own full size.
                _webViewContainer.addView(webView);

                // Create a handler for when the asset view is ready to display
                _htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);

                // Invoke ready handler straight away as signal might have been emitted before the above line is
                // executed.
                _readyHandler.onDispatch(_htmlAssetView);
            }

            // EXIT_FAR never reaches this switch, so any state not listed here is unexpected.
            switch (state)
            {
                case IN_VIEW:
                    _htmlAssetView.getLifecycleDelegate().onInView();
                    break;
                case NEAR:
                    _htmlAssetView.getLifecycleDelegate().onNear(0, windowLocation);
                    break;
                case FAR:
                    _htmlAssetView.getLifecycleDelegate().onFar(0, windowLocation);
                    break;
                case OUTSIDE:
                    _htmlAssetView.getLifecycleDelegate().onOutside();
                    break;
                default:
                    throw new IllegalStateException("Unhandled lifecycle state: " + state);
            }
        }
    }

    @Override
    public void setContentScaleToDefault() { }

    private final Signal.Handler<IContent> _readyHandler =  new Signal.Handler<IContent>()
    {
        @Override
        public void onDispatch(IContent data)
        {
            // Only FULL counts as ready. This may run twice (directly and through the signal), so
            // setReadyToDisplay and the scroll restore can repeat.
            if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
            {
                // Controller and content are now fully ready
                setReadyToDisplay(true);
                if (_htmlAssetView != null) {
                    _htmlAssetView.scrollToLastSavedPosition();
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> propertyChange : changes) {
                // Only scrollPosition changes matter, and their origin is expected to be a
                // ScrollDescriptor.
                if ("scrollPosition".equals(propertyChange.getPropertyName())) {
                    NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) propertyChange.getOrigin();

                    // Changes made by the asset view itself are skipped, so its own scrolling is
                    // not fed back into it.
                    if (scrollDescriptor.caller != _htmlAssetView) {
                        // Call came from external source.
                        if (_htmlAssetView != null) {
                            _htmlAssetView.scrollToLastSavedPosition();
                        }
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler;

    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<String> msg) {
            final Object obj = msg.getSender();
            if (obj instanceof Article && _htmlAssetView != null)
            {
                Article sender = (Article) obj;
                // The anchor is read and reset together, so each anchor is navigated to only once.
                String anchor = sender.getAndResetNamedAnchor();
                _htmlAssetView.navToNamedAnchor(anchor);
            }
        }
    };

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
        // Only vertical scrolls are tracked.
        if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        if (_htmlAssetView != null) {
            // A bundle is created only when there is asset state to add. Otherwise the superclass
            // result, possibly null, is returned as is.
            if (bundle == null) {
                bundle = new Bundle();
            }
            _htmlAssetView.saveState(bundle);
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)",
                this.hashCode(), (bundle != null) ? bundle.hashCode() : 0);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)",
                this.hashCode(), (bundle != null) ? bundle.hashCode() : 0);

        // State is restored only if the asset view already exists and a bundle was given.
        if (_htmlAssetView != null && bundle != null) {
            _htmlAssetView.restoreState(bundle);
        }
    }

    /**
     * Simple view to hold our dynamic HTML content within
     */
    private static class HtmlAssetViewContainer extends ViewGroup
    {
        public HtmlAssetViewContainer(Activity activity)
        {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The container takes the full spec size whatever the mode. Children are measured with
            // AT_MOST, then laid out at the container's size.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                );
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int width = getWidth();
            int height = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children are skipped; all others fill the container from the origin.
                if (child.getVisibility() != View.GONE)
                    child.layout(0, 0, width, height);
            }
        }
    };
}
