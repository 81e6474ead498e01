/*
 * Base controller for one entity shown in a collection view, holding its content element, its
 * distance from the focus element and its visibility. When the entity becomes the focus and its
 * fragment is added, it passes the collection element and content element to the HUD controller.
 * It stacks overlay views on the entity view: a splash screen, a paywall placed above the splash
 * screen, and an update pill. The two change handlers react to version changes by calling
 * updateUpdatePill, which either applies the update and restarts CollectionActivity or posts a
 * show or hide of the pill to the UI thread. The three injected fields are null until
 * AbstractEntityViewController$$InjectAdapter.injectMembers assigns them.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.browseview.view.UpdatePill;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.paywall.PaywallView;
import com.briviza.services.portfolio.collectionview.view.EntityView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public abstract class AbstractEntityViewController {

    protected final CollectionContext _collectionContext;
    /**
     * Changed only through setContentElement, which compares by identity and may push the new
     * element to the HUD.
     */
    private ContentElement _contentElement = null;
    /**
     * Returned as-is by getWindowSize; nothing in this class replaces or changes it.
     */
    private WindowSize _windowSize = new WindowSize();
    protected Dimension _maxDimension = null;
    private boolean _isVisible = false;
    /**
     * Volatile so that a write by unloadController is seen by any thread that reads it later.
     */
    protected volatile boolean _isDestroyed = false;
    protected boolean _isFragmentAdded = true;
    /**
     * Integer.MAX_VALUE means far from focus; unloadController resets it to this, so a destroyed
     * controller never passes isFocused.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    /**
     * Starts at -1 until the constructor sets it; setMaxDimensions compares against it to decide
     * whether to lay the view out again.
     */
    private int _viewableElementIndex = -1;

    /**
     * Assigned by the members injector, not by the constructor, so no constructor code can use
     * these three fields.
     */
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreferencesService _preferencesService;
    @Inject ChromeCustomization _chromeCustomization;

    protected final CollectionElement _collectionElement;
    private SplashScreenView _splashScreenView = null;
    /**
     * Makes sure the title and content element go to the splash screen only once, however often
     * showSplashScreen(true) is called.
     */
    private boolean _splashScreenMetadataShown = false;
    /**
     * Created on the first showPaywall; while it is non-null the splash screen is inserted below
     * it and onSaveInstanceState returns a Bundle.
     */
    private PaywallView _paywallView = null;

    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    protected UpdatePill _updatePill = null;
    /**
     * Records the pill state last requested by updateUpdatePill, set before the UI-thread post
     * runs, so repeated calls post at most one show or hide per change.
     */
    protected boolean _isUpdatePillShown = false;
    protected volatile boolean _preventContentLoading = false; /* Prevent this content from loading */

    /**
     * All three signals send this controller as their payload to handlers.
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;

    /**
     * Run on the UI thread by applyUpdate: resets the top-level content's scroll position and
     * starts CollectionActivity with a LoadAt for that content's id. NEW_TASK with CLEAR_TASK
     * clears the current task, so the collection view is built again from the updated content.
     */
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            CollectionElement topLevelCollectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            topLevelCollectionElement.resetScrollPosition();

            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelCollectionElement.getId());

            Intent intent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            _collectionContext.getActivity().startActivity(intent);
        }
    };

    /**
     * Only "latestVersion" and "currentVersion" changes refresh the pill; updateUpdatePill runs
     * once for each matching entry, so a batch holding both runs it twice.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>
            _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> c : changes) {
                if ("latestVersion".equals(c.getPropertyName()) || "currentVersion".equals(c.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Same filter as the top-level content handler, applied to version changes of the publication
     * reference.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>
            _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
            for (PropertyChange<UnversionedReference<Publication>> c : changes) {
                if ("latestVersion".equals(c.getPropertyName()) || "currentVersion".equals(c.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Fields are set before setContentElement because it may call isFocused, which reads the
     * distance and context, and then passes _collectionElement to the HUD.
     */
    public AbstractEntityViewController(final CollectionContext collectionContext, final CollectionElement collectionElement, final ContentElement contentElement, final int distanceFromFocusCollectionElement, final int viewableElementIndex, final boolean preventContentLoading, final ViewFactory viewFactory, final BackgroundExecutor backgroundExecutor, final ThreadUtils threadUtils, final DeviceUtils deviceUtils, final SignalFactory signalFactory) {
        if (collectionContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        _collectionContext = collectionContext;
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;
        _finishedDownloadingSignal = signalFactory.createSignal();
        _finishedLoadingSignal = signalFactory.createSignal();
        _finishedLayoutSignal = signalFactory.createSignal();
        setContentElement(contentElement);

    }

    /**
     * Set the maximum dimensions for this entity.
     *
     * @param maxDimensions        dimensions of entity
     * @param viewableElementIndex index of element
     */
    void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex) {
        // Lays the view out again only for non-null dimensions that differ from the stored ones or
        // for a new index; a null maxDimensions leaves the layout and _maxDimension unchanged.
        if (maxDimensions != null && (!maxDimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
            _maxDimension = maxDimensions;

            // size the view to the max dimension, offset horizontally by its element index
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            // Elements sit side by side at full width: with width 1024 and index 2 the left margin
            // is 2048, the third slot.
            layoutParams.leftMargin = _maxDimension.width * viewableElementIndex;
            final View view = getView();
            view.setLayoutParams(layoutParams);
        }

        // The index is stored even when maxDimensions is null, so a later call with the same index
        // but new dimensions still lays the view out.
        if (_viewableElementIndex != viewableElementIndex) {
            _viewableElementIndex = viewableElementIndex;
        }
    }

    /**
     * Set the distance of the view from the focus element. 0 is focused, 1 is one away from focus.
     *
     * @param distanceFromFocusElement difference from focus
     * @param visibleToUser            whether the view is visible to the user
     */
    void setDistanceFromFocusCollectionElement(final int distanceFromFocusElement, final boolean visibleToUser) {
        // Visibility is updated on every call; the HUD is told only when the distance changes, and
        // only if the new distance is 0 and the fragment is added.
        _isVisible = visibleToUser;

        if (distanceFromFocusElement != _distanceFromFocusElement) {
            _distanceFromFocusElement = distanceFromFocusElement;
            if(_distanceFromFocusElement == 0 && _isFragmentAdded) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public void setFragmentAdded(final boolean fragmentAdded) {
        // Shown again from the back stack, the element in focus takes the HUD back from the fragment left.
        if (fragmentAdded && !_isFragmentAdded && _distanceFromFocusElement == 0) {
            _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
        }
        _isFragmentAdded = fragmentAdded;
    }

    /**
     * Set the content element shown by this controller; updates the HUD focus content if focused.
     */
    protected void setContentElement(ContentElement contentElement) {
        // Identity comparison: passing the same object again neither logs nor updates the HUD.
        if (_contentElement != contentElement) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) setContentElement %s", getClass().getSimpleName(), hashCode(), contentElement.getEntityId());

            _contentElement = contentElement;

            // isFocused also needs this fragment to be the activity's focus fragment, so an
            // element at distance 0 in another fragment does not take the HUD.
            if (isFocused()) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    void setArticleScaleToDefault() {
    }

    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {}

    void setImmediateVisibility(final boolean visibleToUser) {
        _isVisible = visibleToUser;
    }

    abstract void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState targetLifecycleState);

    /**
     * May be called only once; a second call throws IllegalStateException. Resetting the distance
     * and visibility makes isFocused false and sends later hides of the splash screen and paywall
     * down the non-animated path.
     */
    public void unloadController() {
        if(_isDestroyed) {
            throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
        }

        _isDestroyed = true;
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }

    public abstract EntityView getView();

    WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    protected boolean isVisible() {
        return _isVisible;
    }

    protected boolean isFocused() {
        // Both checks are needed: distance 0 only means focus within this fragment's own
        // collection.
        return _distanceFromFocusElement == 0 && (_collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment());
    }

    void updateWindowSize(final WindowSize maxSize) {
        // Each entity takes one vertical slice of the shared window size that the caller passes
        // in.
        maxSize.consumeVerticalSlice();
    }

    void onLifecycleUpdateStarting() {
    }

    /**
     * Always true here; subclasses may override it to report a real estimate.
     */
    boolean addMemoryEstimate(final WindowLocation windowLocation) {
        return true;
    }

    abstract boolean hasFinishedDownloading();
    abstract boolean hasFinishedLoading();

    void setPreventContentLoading(final boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /**
     * Called when the view controller has finished downloading its resources
     */
    protected final void onFinishedDownloading() {
        // The null check keeps this log line from throwing when no content element is set.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", (_contentElement == null ? null : _contentElement.getName()));
        _finishedDownloadingSignal.dispatch(this);
    }

    /**
     * Called when the view controller has finished loading its resources
     */
    protected final void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", (_contentElement == null ? null : _contentElement.getName()));
        _finishedLoadingSignal.dispatch(this);
    }

    Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
        return _finishedLayoutSignal;
    }

    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getPaywallTitle() {
        return null;
    }

    protected String getAuthor() {
        return null;
    }

    /**
     * The first call creates the view and inserts it; later calls only make it visible again.
     */
    protected void showSplashScreen(boolean showMetadata) {
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());
            // With no paywall the index is MATCH_PARENT, which is -1 and appends the view at the
            // end; otherwise it takes the paywall's index, pushing the paywall up one so it stays
            // above the splash screen.
            getView().addView(_splashScreenView, _paywallView == null ? ViewGroup.LayoutParams.MATCH_PARENT : getView().indexOfChild(_paywallView));
        }
        else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        // Metadata is applied once, on the first call with showMetadata true, and is not refreshed
        // if the content element changes later.
        if(showMetadata && !_splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;

            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setContentElement(_contentElement);
        }
    }

    /**
     * Hide the splash screen.
     *
     * @param animationType    how to animate in/out.
     */
    protected void hideSplashScreen(final SplashScreenView.AnimationType animationType) {
        // Does nothing unless the splash screen exists and is visible; it animates only when the
        // entity is visible and attached, otherwise it is set GONE at once.
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            }
            else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Get the splash screen view (may be null)
     */
    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * Provoke the showing of the paywall
     */
    protected void showPaywall() {
        // The log line reads the entity id, so _contentElement must be non-null when the paywall
        // is first shown.
        if (_paywallView == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).showPaywall for %s", getClass().getSimpleName(), hashCode(), _contentElement.getEntityId());

            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setContentElement(_contentElement);

            // Appended as the last child, so the paywall draws above the splash screen.
            getView().addView(_paywallView, ViewGroup.LayoutParams.MATCH_PARENT);

            // A visible entity fades the paywall in over 500 ms and fades out the splash screen
            // when the fade ends; an entity not on screen drops the splash screen at once with no
            // animation.
            if (_isVisible) {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        _paywallView.clearAnimation();

                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                _paywallView.setAnimation(alphaAnimation);
            } else if (_splashScreenView != null) {
                _splashScreenView.setVisibility(View.GONE);
            }

        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        // Every call, first or repeated, refreshes the authentication state, marks the paywall as
        // shown on the collection element and dispatches the layout signal.
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);

        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * Hide the paywall.
     */
    protected void hidePaywall() {
        // The paywall is marked as not shown on the collection element even when there is no
        // paywall view to hide.
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            }
            else {
                _paywallView.setVisibility(View.GONE);
            }
        }
        _collectionElement.setPaywallShown(false);
    }

    private void showUpdatePill() {
        // Construct the pill and add it to the parent
        if (_updatePill == null) {
            // Created lazily, and told about this controller so that taps come back through
            // onUpdatePillTapped.
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, ViewGroup.LayoutParams.MATCH_PARENT);

            // Adjust its margins to adjust for the hud if needed
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_updatePill.getLayoutParams();
            int extraTopMargin = 0;
            ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();

            // Only the DEFAULT HUD visibility shifts the pill down, by the action bar height plus
            // the status bar height; with 56 and 24 pixels the top margin grows by 80.
            if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT) {
                extraTopMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) + _deviceUtils.getStatusBarHeight();
            }

            mlp.setMargins(mlp.leftMargin, mlp.topMargin + extraTopMargin, mlp.rightMargin, mlp.bottomMargin);
            _updatePill.setVisibility(View.VISIBLE);
        }
        else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {
        if (_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }
    }

    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    /**
     * Are we top level content, and can we update our TLC or Pub
     */
    protected boolean hasAppliableUpdate() {
        // True only for the top-level element when either the publication or the drawer collection
        // element can update.
        return _collectionContext.isTopLevelElement() && (
            _collectionContext.getPublication().canUpdate() ||
            _collectionContext.getDrawerCollectionElement().canUpdate()
       );
    }

    /**
     * Show or hide the update pill as needed, creating the view the first
     * time it is shown. Applies the update directly if auto-apply is enabled.
     */
    protected synchronized void updateUpdatePill() {
        // Synchronized, so the checks and changes of _isUpdatePillShown from different threads do
        // not interleave.
        boolean needsPill = needsUpdatePill();

        // Automatically apply the update
        if (needsPill && _preferencesService.getBoolean("AutoApplyUpdate", false)) {
            applyUpdate();
        }

        // Asynchronously dispatch the UI stuff to the UI thread
        else if (needsPill && !_isUpdatePillShown) {
            _isUpdatePillShown = true;

            // This needs to be on the UI Thread
            _threadUtils.runOnUiThread(new Runnable() {
                public void run() { showUpdatePill(); }
            });
        }
        else if (!needsPill && _isUpdatePillShown) {
            _isUpdatePillShown = false;

            // This needs to be on the UI Thread
            _threadUtils.runOnUiThread(new Runnable() {
                public void run() { hideUpdatePill(); }
            });
        }
    }

    public void onUpdatePillTapped(UpdatePill updatePill) {
        // Taps from any pill other than this controller's own are ignored.
        if (updatePill == _updatePill) {
            applyUpdate();
        }
    }

    private void applyUpdate() {
        // Checks the same condition as hasAppliableUpdate again, since a tap can arrive after the
        // update is no longer available.
        if (_collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate())) {
            // Both the publication and the drawer element's reference are updated before the UI is
            // rebuilt through _resetWorld.
            _collectionContext.getPublication().update(true);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Bundle onSaveInstanceState() {
        // Returns null when no paywall exists; the key must match the one read in
        // onRestoreInstanceState.
        Bundle savedInstanceState = null;
        if(_paywallView != null) {
            savedInstanceState = new Bundle();
            savedInstanceState.putParcelable("paywall_view_saved_state", _paywallView.onSaveInstanceState());
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onSaveInstanceState(%x)", getClass().getSimpleName(), hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        return savedInstanceState;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onRestoreInstanceState(%x)", getClass().getSimpleName(), hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        // State is restored only if the paywall view already exists when this is called; otherwise
        // the saved paywall state is dropped.
        if(_paywallView != null && savedInstanceState != null) {
            _paywallView.onRestoreInstanceState(savedInstanceState.getParcelable("paywall_view_saved_state"));
        }
    }
}
