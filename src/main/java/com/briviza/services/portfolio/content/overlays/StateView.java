package com.briviza.services.portfolio.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.ContentReadyHandler;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.IPlayableContent;
import com.briviza.services.portfolio.content.IScalableContent;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Currently just a container for nested Views.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
    // Necessary information about the Content breaks the control down into other Content and overlays
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay.State _overlay;
    /**
     * Filled once by initializeChildOverlays(); each entry's view is added to this ViewGroup in
     * the same step.
     */
    private final List<IContent> _children;

    /** State transition type */
    enum ActiveStateChange
    {
        /**
         * See onStateTransitionBegin(): BECOME_ACTIVE focuses, BECOME_INACTIVE pauses playable
         * children, NONE unfocuses.
         */
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

    // Content factories
    final OverlayFactory _overlayFactory;

    // Utilities
    final ArticleViewUtils _articleViewUtils;
    final ThreadUtils _threadUtils;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Both factors start at 1, so children added before the first setScalingFactor() call are laid
     * out at their authored size.
     */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    /**
     * Remains null until setScalingFactor() or setViewportWhenScaled() runs; addView() passes it
     * on unchanged.
     */
    private Rect _childViewport = null;

    /**
     * Read and set only inside the synchronized initializeChildOverlays(), so children are built
     * at most once.
     */
    private boolean _isLoaded = false;

    // Notifying listeners when overlays are ready
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    /**
     * Constructor
     *
     * @param collectionContext The current collection context
     * @param contentContext    The current content context
     * @param overlay           The current state to show in this view
     * @param anchorScaling     The scaling at this point in the collection
     * @param store             The overlay data store
     * @param overlayFactory    Overlay factory
     * @param folioViewUtils    View utilities
     * @param threadUtils       Thread utilities
     * @param signalFactory     Cyclable signal maker
     */
    StateView(CollectionContext collectionContext, DynamicContentContext contentContext,
            MultiStateOverlay.State overlay, float anchorScaling,
            final IOverlayDataStore store, OverlayFactory overlayFactory, ArticleViewUtils folioViewUtils,
            final ThreadUtils threadUtils, SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());

        // Set core data
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;

        // Set scaling
        _anchorScalingFactor = anchorScaling;

        // Set factories and utils
        _overlayFactory = overlayFactory;
        _articleViewUtils = folioViewUtils;
        _threadUtils = threadUtils;

        // Listen for lifecycle changes
        _children = new ArrayList<>();
        // onInView, onNear, onFar and onOutside build the children on their first call and then
        // forward. onExitFar, onFocus and onUnfocus only forward, so if they arrive before any of
        // those four, no child receives them.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
        {
            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onInView()
             */
            @Override
            public void onInView()
            {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Children have to exist before the loop below, or the first lifecycle event would
                // be forwarded to an empty list.
                initializeChildOverlays(store);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onInView();
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onNear(int, WindowLocation)
             */
            @Override
            public void onNear(int subPriority, WindowLocation windowLocation)
            {
                super.onNear(subPriority, windowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", subPriority, _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onFar(int, WindowLocation)
             */
            @Override
            public void onFar(int subPriority, WindowLocation windowLocation)
            {
                super.onFar(subPriority, windowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", subPriority, _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onOutside()
             */
            @Override
            public void onOutside()
            {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onOutside();
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onExitFar()
             */
            @Override
            public void onExitFar()
            {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onExitFar();
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onFocus()
             */
            @Override
            public void onFocus()
            {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onFocus();
                }
            }

            /*
             * (non-Javadoc)
             * @see com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate#onUnfocus()
             */
            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onUnfocus();
                }
            }

            /**
             * Updates the contents according to {@code visibility}. Contents will only be visible if all
             * visibility blockers are removed.
             * @param visibilityBlocker any object which can block the correct visibility
             * @param visibility The desired visibility
             */
            @Override
            protected void setContentVisibility(Object visibilityBlocker, int visibility)
            {
                // Only VISIBLE and INVISIBLE are accepted; GONE or any other value throws before
                // super is reached.
                switch (visibility)
                {
                    case View.VISIBLE:
                    {
                        // Children should remove this object as a blocker when the whole content becomes visible
                        for (IContent child : _children)
                        {
                            // StateView.this is the blocker here, kept apart from the shared
                            // _children blocker used for readiness.
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    }
                    case View.INVISIBLE:
                    {
                        // Children must add this object as a blocker when the whole content becomes invisible
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    }
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // Yield to super to perform the actual visibility change.
                super.setContentVisibility(visibilityBlocker, visibility);
            }
        };
    }

    /**
     * @return  The id of the state shown in this view
     */
    public String getName()
    {
        return _overlay.id;
    }

    /**
     * Load all overlays for this StateView
     * @param store The overlay data store
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore store)
    {
        // Thread safe
        if (_isLoaded == false)
        {
            // Mark loaded
            _isLoaded = true;

            // A state with no children list gets no children and goes straight to FULL below.
            if (_overlay.children != null)
            {
                // Get the content object associated with each overlay
                IOverlayView content;
                for (Overlay overlay : _overlay.children)
                {
                    // When the factory returns null, that overlay is skipped: it is neither
                    // tracked nor added.
                    content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay,
                            _anchorScalingFactor, store);
                    if (content != null)
                    {
                        _children.add(content);

                        // Add the view to this ViewGroup
                        View childView = content.getView();
                        // Params hold the authored, unscaled bounds; onMeasure() and onLayout()
                        // apply _scalingFactor to them.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlay.bounds.width(),
                                overlay.bounds.height());

                        // Set location of the overlay
                        params.leftMargin = overlay.bounds.left;
                        params.topMargin = overlay.bounds.top;

                        // ViewGroup routes this call through the overridden addView(View, int,
                        // LayoutParams), which scales a scalable child before it is attached.
                        addView(childView, params);
                    }
                }
            }

            // With no children there is nothing to wait for, so readiness goes straight to FULL.
            if (_children.isEmpty() == true)
            {
                // If there aren't any children to wait for, we're full ready!
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            else
            {
                // Notify listeners when we're ready!
                for (IContent kid : _children)
                {
                    // The _children list itself serves as one shared blocker, which keeps every
                    // child hidden until the FULL handler lifts it.
                    kid.getLifecycleDelegate().addVisibilityBlocker(_children);
                }
                // The handler watching the PARTIAL level sets this view's own ready state: FULL on
                // show, NONE on hide.
                _partialReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener()
                        {
                            @Override
                            public void onShowContent(Object visibilityBlocker)
                            {
                                // Notify listener that this content is ready to be activated
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                            }

                            @Override
                            public void onHideContent(Object visibilityBlocker)
                            {
                                // Notify lifecycle that some child views have dropped out of view
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                            }
                        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // Notify listeners when we're full ready!
                _fullReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener()
                        {
                            // The handler watching the FULL level lifts or restores the shared
                            // _children blocker on all children together.
                            @Override
                            public void onShowContent(Object visibilityBlocker)
                            {
                                for (IContent kid : _children)
                                    kid.getLifecycleDelegate().removeVisibilityBlocker(_children);
                            }

                            @Override
                            public void onHideContent(Object visibilityBlocker)
                            {
                                for (IContent kid : _children)
                                    kid.getLifecycleDelegate().addVisibilityBlocker(_children);
                            }
                        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Register child overlays for click and scroll binding
     * @param bindingService The current binding service
     */
    void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            // Each child came from the overlay factory as an IOverlayView, so the cast holds; the
            // child's dynamic content must be an Article.
            IOverlayView overlayView = (IOverlayView) child;
            bindingService.registerOverlay((Article)overlayView.getContentContext().getDynamicContent(),
                    overlayView.getData(), overlayView.getView());
        }
    }

    /**
     * Unregister child overlays for click and scroll binding
     * @param bindingService The current binding service
     */
    void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            IOverlayView overlayView = (IOverlayView) child;
            bindingService.unregisterOverlay((Article)overlayView.getContentContext().getDynamicContent(),
                    overlayView.getData());
        }
    }

    /**
     * Handle state change before animation starts
     * @param stateChange   State transition type
     */
    void onStateTransitionBegin(ActiveStateChange stateChange)
    {
        switch (stateChange)
        {
            // Only BECOME_ACTIVE changes focus upward. BECOME_INACTIVE pauses playable children
            // and leaves focus as it is, while NONE unfocuses.
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                // If our child has a video, be sure that it pauses
                for (IContent child : _children)
                {
                    if (child instanceof IPlayableContent)
                    {
                        IPlayableContent playable = (IPlayableContent)child;
                        playable.getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getLifecycleDelegate ()
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getView()
     */
    @Override
    public View getView()
    {
        return this;
    }

    /**
     * @return  TRUE if this view can respond to changes in the layer type
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        // True if any child accepted the layer type; with no children it returns false and nothing
        // changes.
        boolean responds = false;
        for (IContent child : _children)
        {
            // Every child is visited; the loop does not stop at the first child that responds.
            if (((IOverlayView)child).setLayerType(layerType))
            {
                responds = true;
            }
        }
        return responds;
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getMemoryEstimate (com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState)
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // Return the combined memory estimates from all children
        int memory = 0;
        // Sum over the children; this is 0 before initializeChildOverlays() has run.
        for (IContent child : _children)
            memory += child.getMemoryEstimate(state);
        return memory;
    }

    /* END LIFECYCLE METHODS ********************************************************************************************/

    /*
     * (non-Javadoc)
     * @SeeAlso com.briviza.services.portfolio.content.IScalableContent#setScalingFactor(float, float, android.graphics.Rect, boolean)
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport,
            boolean layoutContent)
    {
        // An unchanged factor skips the update unless a layout is forced, so a changed anchor
        // factor or viewport alone is dropped.
        if (layoutContent || scalingFactor != _scalingFactor)
        {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewport;
            _scalingFactor = scalingFactor;

            // Support StateViews inside the StateView
            int count = getChildCount();
            // Walks the child Views rather than _children, so any attached IScalableContent view
            // also gets the new values.
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                if (child instanceof IScalableContent)
                    ((IScalableContent)child).setScalingFactor(anchorScalingFactor, scalingFactor, viewport, layoutContent);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @SeeAlso com.briviza.services.portfolio.content.IScalableContent#setViewportWhenScaled(android.graphics.Rect, boolean)
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
    {
        _childViewport = viewport;

        // Support StateViews inside the StateView
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            if (child instanceof IScalableContent)
                ((IScalableContent)child).setViewportWhenScaled(_childViewport, viewInMotion);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#addView(android.view.View,
     * int, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // If the child is scalable, ensure that it's scaled on add
        if (child instanceof IScalableContent)
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);

        // Scaling before attaching means the child's first measure already uses the current
        // factor.
        super.addView(child, index, params);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Scale the child Views
        for (IContent child : _children)
        {
            View childView = child.getView();

            // Scale child sizes
            LayoutParams viewParams = childView.getLayoutParams();
            // Children are measured EXACTLY at their authored size times the factor, rounded; for
            // example, 100 at 1.5 gives 150.
            int scaledWidth = Math.round(_scalingFactor * (float)viewParams.width);
            int scaledHeight = Math.round(_scalingFactor * (float)viewParams.height);
            childView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }

        // Rescale this view
        int scaledWidth = Math.round((float)_overlay.parent.bounds.width() * _scalingFactor);
        int scaledHeight = Math.round((float)_overlay.parent.bounds.height() * _scalingFactor);

        // The size comes from the parent overlay's bounds, not from the children or the incoming
        // specs; a 400x300 parent at 0.5 measures 200x150.
        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    /*
     * (non-Javadoc)
     * @SeeAlso android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Loop through the child Views and set their scaled layouts
        for (IContent child : _children)
        {
            View childView = child.getView();

            // GONE children are skipped and keep their last layout.
            if (childView.getVisibility() != View.GONE)
            {
                ViewGroup.LayoutParams params = childView.getLayoutParams();
                // Every child built in initializeChildOverlays() carries RelativeLayout params, so
                // for those children this check always passes.
                if (params instanceof RelativeLayout.LayoutParams)
                {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)params;
                    // The right and bottom edges are scaled from the unscaled far edge. For
                    // example, left 20 and width 100 at 1.5 give edges 30 and 180.
                    int leftMargin = Math.round((float)relativeParams.leftMargin * _scalingFactor);
                    int topMargin = Math.round((float)relativeParams.topMargin * _scalingFactor);
                    int rightMargin = Math.round((float)(relativeParams.leftMargin + relativeParams.width)
                        * _scalingFactor);
                    int bottomMargin = Math.round((float)(relativeParams.topMargin + relativeParams.height)
                        * _scalingFactor);
                    childView.layout(leftMargin, topMargin, rightMargin, bottomMargin);
                }
            }
        }
    }

    /**
     * Reset the view to its initial state
     */
    void resetToInitialState()
    {
        // Restore full opacity
        setAlpha(1f);
    }
}
