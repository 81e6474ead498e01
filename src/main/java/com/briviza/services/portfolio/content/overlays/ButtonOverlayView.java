/*
 * Shows an overlay as an image button with a normal image and a pressed image, both rendered
 * asynchronously, and reports taps as CLICK events on its event signal. The lifecycle delegate
 * built in the constructor drives memory use: near and in-view transitions start the renders,
 * while far, outside and exit-far transitions cancel them and release the bitmaps. Exit-far also
 * saves the pressed state into the overlay data store. Render results are applied on the UI
 * thread, and once every declared asset has a bitmap a state-list drawable is installed and the
 * ready state becomes FULL. Match bindings, the data store and `executeAction` can also change the
 * pressed state or fire a click.
 */
package com.briviza.services.portfolio.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.briviza.services.portfolio.analytics.OverlayTracker;
import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.IOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.StartOverlayAction;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.AbstractRenderer;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.binding.IBindableOverlayView;
import com.briviza.services.portfolio.content.overlays.binding.IOverlayActionTarget;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

import static com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState.NEAR;
import static com.briviza.services.portfolio.content.delegates.IContentLifecycle.ReadyState.FULL;
import static com.briviza.services.portfolio.content.delegates.IContentLifecycle.ReadyState.NONE;
import static com.briviza.services.portfolio.debug.log.DpsLogCategory.HYPERLINKS;
import static com.briviza.services.portfolio.debug.log.DpsLogCategory.OVERLAYS;

/**
 * The view takes part in gestures, lifecycle, bindings and actions through these interfaces, while
 * its pressed-state drawing comes from `ImageButton`.
 */
public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, HasOnDoubleTapListener, HasOnGestureListener, IContent, IBindableOverlayView, IOverlayActionTarget {

    /**
     * Mirrors the last value passed to `setPressed`, so `onWindowFocusChanged` can put it back if
     * the superclass resets it.
     */
    private boolean _pressed;
    /**
     * Reset to false in `onDown`. Long press, scroll, scale, double tap and the click itself set
     * it to true, so `onUp` dispatches CLICK at most once per gesture and never after another
     * gesture took over.
     */
    private boolean _gestureHandled;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * The pressed state captured at `onDown`. Scroll, scale and double tap restore it, so a
     * cancelled tap leaves a match-bound (toggle-like) button looking as it did before.
     */
    private boolean _isPressedBeforeOnDown = false;
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Non-null while a render is outstanding or finished, which keeps `loadAssets` from starting a
     * second render. `unloadAssets` cancels the future and sets it back to null.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    /**
     * This view owns the bitmap and must release it: `unloadAssets` does, and a result that
     * arrives after the state fell below NEAR is released at once.
     */
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    private OverlayTracker _tracker = null;

    // injected
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    private final DynamicContentContext _contentContext;
    private final ButtonOverlay _overlay;
    /**
     * True when any binding is a `MatchOverlayBinding`. Such a button keeps its pressed look after
     * a tap, so `handleMatch` alone decides it.
     */
    private final boolean _hasMatchBinding;
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Bytes for both assets combined, computed once from the declared asset sizes rather than from
     * decoded bitmaps.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ButtonOverlay overlay, final IOverlayDataStore store, RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());
        _bindingService = collectionContext.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _contentContext = contentContext;
        _overlay = overlay;

        // The cast requires the dynamic content to be an `Article`. Any other type throws
        // `ClassCastException` here.
        _tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // check if there's a match binding
        boolean hasMatchBinding = false;
        // A null bindings list counts as having no match binding. The loop stops at the first
        // match binding it finds.
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // With a transparent background, FIT_XY scaling and zero padding, the state bitmap is
        // stretched to exactly the view's bounds.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // A renderer exists only for an asset that is present. A null renderer is skipped by load
        // and unload, and `allBitmapsAreLoaded` treats its state as already loaded.
        if (_overlay.normalAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);
        }

        if (_overlay.downAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);
        }

        restoreFromDataStore(store);

        // In the load transitions the superclass call runs first, so `loadAssets` reads the
        // priority after the delegate has handled the transition. In the unload transitions the
        // bitmaps are released before the superclass call.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                unloadAssets();
                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Saves the pressed state after unloading, so a later view for the same overlay
                // can restore it from the store.
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };
        restoreFromDataStore(store);

        // Both assets are summed, and a missing asset counts as 0. getMemoryEstimate reports this
        // for NEAR and IN_VIEW.
        int up = _overlay.normalAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.normalAsset.size.width, _overlay.normalAsset.size.height);
        int down = _overlay.downAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.downAsset.size.width, _overlay.downAsset.size.height);
        _memoryEstimate = up + down;
    }

    /**
     * Builds one listener that both `getOnGestureListener` and `getOnDoubleTapListener` return. No
     * detector is created here.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(OVERLAYS, "Button onDown");
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                DpsLog.d(OVERLAYS, "Button onUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    // region Lifecycle

    private void loadAssets() {
        // When every declared bitmap is present (this includes a button with no assets), the view
        // only marks itself FULL. Otherwise each renderer gets the current load priority, and a
        // render starts only where no future is outstanding.
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(FULL);
        } else {

            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * Returns the renderer's future, which `loadAssets` stores so that `unloadAssets` can cancel
     * it.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // The render callback may run off the UI thread, so the result is handled on the
                // UI thread, where unloadAssets also runs.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any state declared before NEAR in `LifecycleState` means the view has
                        // already unloaded. A late bitmap is released here so that no one holds
                        // it.
                        if (_lifecycleDelegate.getLifecycleState().ordinal() < NEAR.ordinal()) {
                            if (result != null) {
                                result.release();
                            }
                        } else {
                            // A null result is still stored. Its asset then counts as not loaded,
                            // so `updateDrawable` is never reached and the ready state stays below
                            // FULL.
                            if (result == null) {
                                DpsLog.w(HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                            }
                            // The renderer's identity chooses which state slot receives the
                            // bitmap.
                            if (renderer == _downStateRenderer) {
                                _downStateBitmap = result;
                            } else if (renderer == _upStateRenderer) {
                                _upStateBitmap = result;
                            }
                            if (allBitmapsAreLoaded()) {
                                updateDrawable();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from `unloadAssets` and are expected, so only other failures
                // are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.w(HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    /**
     * An absent asset counts as loaded. For example, with only a normal asset, the result is true
     * once `_upStateBitmap` is set, whatever `_downStateBitmap` holds.
     */
    private boolean allBitmapsAreLoaded() {
        if (_overlay.downAsset != null && _downStateBitmap == null)
            return false;
        if (_overlay.normalAsset != null && _upStateBitmap == null)
            return false;
        return true;
    }

    /**
     * The pressed entry is added first because `StateListDrawable` uses the first matching entry,
     * and the empty state set matches every state. If only the down image exists, the unpressed
     * button draws nothing.
     */
    private void updateDrawable() {
        StateListDrawable newDrawable = new StateListDrawable();

        if (_downStateBitmap != null) {
            newDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            newDrawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(newDrawable);
        _lifecycleDelegate.setReadyState(FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The drawable is cleared first so the view never draws bitmaps released below. Every field is
     * then set back to null, so the next `loadAssets` starts fresh renders.
     */
    private void unloadAssets() {
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    // endregion

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // NEAR and IN_VIEW report memory, as both hold the bitmaps. Every other state reports 0.
        int size = 0;
        switch (state) {
            case NEAR:
            case IN_VIEW:
                size = _memoryEstimate;
                break;

            default:
                break;
        }
        return size;
    }

    // region Data / Content Context

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    // endregion

    // region Datastore

    private void storeIntoDataStore(IOverlayDataStore store) {
        store.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Only a `Boolean` is applied. Null or any other stored type leaves the pressed state as it
     * is.
     */
    private void restoreFromDataStore(IOverlayDataStore store) {
        final Object data = store.retrieveDataForOverlay(getData());
        if (data instanceof Boolean) {
            setPressed((Boolean) data);
        }
    }

    // endregion

    // region Match

    @Override
    public void handleMatch(MatchOverlayBinding match, boolean result) {
        if (match.attributeToSet.equals("selected")) {
            postSetPressed(result);
        }
    }

    // endregion

    // region Signals

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Each call sends a new `Event` naming this view as the source.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        Event evt = new Event();
        evt.type = eventType;
        evt.view = this;
        _eventSignal.dispatch(evt);
    }

    // endregion

    // region Binding

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {

    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {

    }

    @Override
    public void executeAction(OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        if (action instanceof StartOverlayAction) {
            DpsLog.d(OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            DpsLog.w(OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Read before the superclass call, because that call may change the pressed state through
        // `setPressed` and overwrite `_pressed`.
        final boolean pressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        // if our parent view resets our pressed state to false, we can reset it to what it should be
        setPressed(pressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // save the pressed state to restore it if needed
        this._pressed = pressed;
    }

    /**
     * Sets the state directly on the main thread and otherwise posts it to the UI thread, so a
     * call from any thread ends with the view updated on the UI thread.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }

    // endregion
}
