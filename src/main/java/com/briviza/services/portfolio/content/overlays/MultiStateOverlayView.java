/*
 * Shows one state of a multi-state overlay at a time. Every state is a StateView child built up
 * front, and each is hidden by a visibility blocker owned by this view except the current one.
 * Binding actions, match results, swipes, flings and a self-reposting slideshow task all change
 * the state through changeState. That method either swaps states at once or crossfades them with a
 * SlideshowAnimator, moves binding registration to the new state and publishes the "state"
 * property. The lifecycle delegate subclass forwards each lifecycle step to every state and keeps
 * this overlay's readiness equal to the current state's. On leaving far it ends any slideshow or
 * crossfade and writes the settled state id to the data store, which the constructor reads back.
 */
package com.briviza.services.portfolio.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.briviza.services.portfolio.articlemodel.ChangeStateOverlayAction;
import com.briviza.services.portfolio.articlemodel.IOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.NextStateOverlayAction;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.PauseOverlayAction;
import com.briviza.services.portfolio.articlemodel.PlaySlideshowOverlayAction;
import com.briviza.services.portfolio.articlemodel.ResetOverlayAction;
import com.briviza.services.portfolio.articlemodel.SetPropertyOverlayAction;
import com.briviza.services.portfolio.articlemodel.StartOverlayAction;
import com.briviza.services.portfolio.articlemodel.StopOverlayAction;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.IScalableContent;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.binding.IBindableOverlayView;
import com.briviza.services.portfolio.content.overlays.binding.IOverlayActionTarget;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one state of a multi-state overlay at a time; each state is a {@link StateView} holding
 * that state's child overlays. States change through bindings (actions and matches), swipes and
 * slideshows, crossfaded over the overlay's transition duration.
 * <p/>
 * The current state is published as the bindable property "state", and kept in the overlay data
 * store while the article stays focused. Inactive states are hidden with this view as their
 * visibility blocker.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
        IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Name of the bindable property that holds the current state id.
     */
    public static final String STATE_PROPERTY = "state";

    /**
     * Builds the runnable that plays a slideshow. Replaceable, for example in tests.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {
        }

        /**
         * Builds a new task on each call, so every started slideshow has its own step count and
         * termination flag.
         */
        public PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Plays a slideshow on the UI thread: each run waits the action's delay, then moves one state
     * on. It ends with delegate.done() after loopCount rounds through all states (unlimited when
     * negative) or, with stopAtEnd, at the last state; stopping it calls delegate.cancel().
     */
    public static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        /**
         * Crossfade length used for every step of this slideshow, fixed when the task is built.
         */
        private final int _transitionDuration;
        /**
         * Steps left before the slideshow ends; -1 means unlimited.
         */
        private int _remainingSteps;
        /**
         * Set once the task is finished or cancelled; a run that fires afterwards returns at once.
         */
        private boolean _isTerminated = false;

        public PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
            // The action's own duration wins only when positive. For example, 0 on the action with
            // 400 on the overlay gives 400.
            _transitionDuration = action.stateTransitionDurationInMs > 0 ? action.stateTransitionDurationInMs : view.getData().stateTransitionDuration;
            // One loop is one step per state. For example, loopCount 2 with 3 states gives 6
            // steps, a negative loopCount gives -1 (unlimited), and loopCount 0 gives 0 steps, so
            // start() finishes at once.
            _remainingSteps = action.loopCount < 0 ? -1 : action.loopCount * view.getStateCount();
        }

        /**
         * The first step waits only the delay, with a negative delay treated as zero; a zero step
         * count ends the slideshow before any state change.
         */
        void start() {
            if (_remainingSteps == 0) {
                finish();
            } else {
                _view.postSlideshowStep(this, Math.max(0, _action.delayInMs));
            }
        }

        @Override
        public void run() {
            // Covers a run already queued when cancel or finish happened.
            if (_isTerminated) {
                return;
            }
            final boolean forward = !_action.reverseDirection;
            // A false result means no next state exists (stopAtEnd at the last state, or fewer
            // than two states) or the change was refused; either way the slideshow ends.
            if (!_view.advanceSlideshow(forward, _action.stopAtEnd, _transitionDuration)) {
                finish();
                return;
            }
            // An unlimited count of -1 is left as it is, so it never reaches zero.
            if (_remainingSteps > 0) {
                _remainingSteps--;
            }
            // Ends without waiting another delay. For example, with stopAtEnd and 3 states
            // starting at the first, the second step lands on the last state and the slideshow
            // finishes there.
            if (_remainingSteps == 0 || (_action.stopAtEnd && _view.isAtLastState(forward))) {
                finish();
                return;
            }
            // The next delay starts once this transition is over.
            _view.postSlideshowStep(this, Math.max(0, _action.delayInMs) + Math.max(0, _transitionDuration));
        }

        /**
         * Ends the task without done: the pending run is taken off the UI queue and the delegate
         * hears cancel, only on the first call.
         */
        void cancel() {
            if (!_isTerminated) {
                _isTerminated = true;
                _view.removeSlideshowStep(this);
                if (_delegate != null) {
                    _delegate.cancel();
                }
            }
        }

        /**
         * Marks the task terminated before calling out; onSlideshowFinished clears the view's
         * reference only while it still points at this task.
         */
        private void finish() {
            _isTerminated = true;
            _view.onSlideshowFinished(this);
            if (_delegate != null) {
                _delegate.done();
            }
        }
    }

    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    /**
     * Holds the current state id for this overlay; it is read once in the constructor and written
     * in onExitFar.
     */
    private final IOverlayDataStore _store;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Carries ENTERVIEW, CLICK and DOUBLECLICK events from this view to bindings.
     */
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    /**
     * Carries "state" property changes to bindings after each successful change.
     */
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;

    /** One view per state, in the overlay's state order, keyed by state id. */
    private final Map<String, StateView> _stateViews = new LinkedHashMap<String, StateView>();
    /**
     * State ids in the same order as the keys of _stateViews, used for index-based stepping by
     * swipe, next-state actions and slideshows.
     */
    private final List<String> _stateIds = new ArrayList<String>();

    /** Guards the crossfade animators' start, end and cancel. */
    private final Object _animationLock = new Object();
    /** Visibility blocker that keeps a hidden-until-triggered overlay invisible. */
    private final Object _hiddenBlocker = new Object();

    /**
     * Null only when the overlay has no states, because getDefaultStateId falls back to the first
     * state otherwise.
     */
    private String _currentStateId = null;
    /** True once a state change took place (or was restored); only then is the state stored. */
    private boolean _hasChangedState = false;
    /**
     * Multiplies the overlay bounds in onMeasure when the parent leaves a dimension unspecified;
     * it stays 1 until setScalingFactor.
     */
    private float _scalingFactor = 1f;

    /**
     * The three transition fields describe the one crossfade in progress: changeState sets them
     * together and completeTransition clears them together.
     */
    private SlideshowAnimator _transitionAnimator = null;
    private StateView _transitionOutgoingView = null;
    private ExecutionDelegate _transitionDelegate = null;

    /**
     * The running slideshow, or null; onSlideshowFinished compares against it by identity.
     */
    private PlaySlideshowTask _slideshowTask = null;
    /**
     * Settings of the last slideshow, kept across Pause so a later Start reuses them; Stop clears
     * them.
     */
    private PlaySlideshowOverlayAction _lastSlideshowAction = null;

    /**
     * Service from registerChildrenForBinding, kept so changeState can move registrations from the
     * old state to the new one.
     */
    private OverlayBindingActionService _registeredBindingService = null;
    /**
     * Makes ENTERVIEW fire once per stretch of being in view and focused; it is reset on exit from
     * in-view and on unfocus.
     */
    private boolean _enterViewDispatched = false;

    /**
     * A state's readiness may be reported off the UI thread, so the recompute is moved onto it.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateReadyState();
                }
            });
        }
    };

    /**
     * Throws IllegalArgumentException for a null overlay, content context or store. It then builds
     * every state view, picks the stored or default starting state and unblocks only that one.
     */
    public MultiStateOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, MultiStateOverlay overlay,
                                 IOverlayDataStore store, OverlayFactory overlayFactory, PlaySlideshowTaskFactory slideshowTaskFactory,
                                 SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(collectionContext.getActivity());
        if (overlay == null || contentContext == null || store == null) {
            throw new IllegalArgumentException("Overlay, content context and data store must not be null");
        }

        _contentContext = contentContext;
        _overlay = overlay;
        _store = store;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Every state gets its view now, hidden by this view until it becomes the current state.
        // The anchor scale arrives later through setScalingFactor, before any child is created.
        for (Map.Entry<String, MultiStateOverlay.State> entry : _overlay.states.entrySet()) {
            StateView stateView = overlayFactory.createStateView(collectionContext, contentContext, entry.getValue(), 1f, store);
            _stateViews.put(entry.getKey(), stateView);
            _stateIds.add(entry.getKey());
            // Each state fills this view; onMeasure sizes it exactly to this view regardless of
            // these params.
            addView(stateView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // This view blocks every state at first; only the current state later has the blocker
            // lifted.
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
        }

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(), signalFactory) {
            // The states get onInView, onNear and onFar first, so their children exist when this
            // overlay registers with the binding service in super.

            @Override
            public void onInView() {
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onInView();
                }
                // Ready handlers are attached on every lifecycle step, so readiness changes of any
                // state refresh this overlay's ready state.
                addStateReadyHandlers();
                super.onInView();
                // Recomputed after the states moved lifecycle, since the current state's readiness
                // may have changed with it.
                updateReadyState();
                // Fires ENTERVIEW here when focus arrived before the overlay reached in view.
                dispatchEnterViewIfNeeded();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
                addStateReadyHandlers();
                super.onNear(subPriority, location);
                updateReadyState();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
                addStateReadyHandlers();
                super.onFar(subPriority, location);
                updateReadyState();
            }

            @Override
            public void onOutside() {
                // Going outward, this overlay leaves before its states, the reverse of the inward
                // order.
                super.onOutside();
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onOutside();
                }
                addStateReadyHandlers();
                updateReadyState();
            }

            @Override
            public void onExitInView() {
                super.onExitInView();
                // A slideshow runs only while the overlay is in view.
                stopSlideshow();
                // Lets the next in-view, focused stretch fire ENTERVIEW again.
                _enterViewDispatched = false;
            }

            @Override
            public void onExitFar() {
                // The order matters: the slideshow and any crossfade end first, so the stored id
                // is the settled current state. Only after that do this overlay and then its
                // states leave far.
                stopSlideshow();
                finishTransition();
                storeIntoDataStore();
                super.onExitFar();
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                StateView current = getCurrentStateView();
                if (current != null) {
                    // The current state becomes active again each time the overlay gains focus.
                    current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
                // Fires ENTERVIEW here when the overlay was already in view before focus arrived.
                dispatchEnterViewIfNeeded();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // No slideshow keeps running on an unfocused overlay.
                stopSlideshow();
                _enterViewDispatched = false;
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // A stored state (from earlier in this focus of the article) wins over the default.
        Object stored = store.retrieveDataForOverlay(_overlay);
        // Only a stored string naming an existing state is used; anything else falls back to the
        // default state.
        if (stored instanceof String && _stateViews.containsKey(stored)) {
            _currentStateId = (String) stored;
            // A restored state counts as changed, so it is stored again on exit and the overlay is
            // not hidden until triggered.
            _hasChangedState = true;
        } else {
            _currentStateId = getDefaultStateId();
        }
        StateView current = getCurrentStateView();
        if (current != null) {
            // Only the starting state loses this view's blocker; every other state stays hidden.
            current.getLifecycleDelegate().removeVisibilityBlocker(this);
        }
        // A hidden-until-triggered overlay stays blocked until its first state change; a restored
        // state skips the blocker.
        if (_overlay.hiddenUntilTriggered && !_hasChangedState) {
            _lifecycleDelegate.addVisibilityBlocker(_hiddenBlocker);
        }
        updateReadyState();
    }

    //region states

    private String getDefaultStateId() {
        // The declared default is used only if it names a known state; otherwise the first state
        // in order is used, or null when there are no states.
        if (_overlay.defaultState != null && _stateViews.containsKey(_overlay.defaultState.id)) {
            return _overlay.defaultState.id;
        }
        return _stateIds.isEmpty() ? null : _stateIds.get(0);
    }

    private StateView getCurrentStateView() {
        return _currentStateId == null ? null : _stateViews.get(_currentStateId);
    }

    /**
     * @return the id of the current state, or null when the overlay has no states
     */
    public String getCurrentState() {
        return _currentStateId;
    }

    /**
     * Used by the slideshow task to turn a loop count into a number of steps.
     */
    int getStateCount() {
        return _stateIds.size();
    }

    /**
     * The state next to the current one in the given direction; null at an end without wrap, or
     * with fewer than two states.
     */
    private String getAdjacentStateId(boolean forward, boolean wrap) {
        // With fewer than two states there is nowhere to move.
        int count = _stateIds.size();
        if (count < 2) {
            return null;
        }
        int index = _stateIds.indexOf(_currentStateId);
        // An unknown current id starts from index 0 whatever the direction, which is always in
        // range.
        int next = index < 0 ? 0 : index + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (!wrap) {
                return null;
            }
            // Wrapping example with 3 states: forward from index 2 gives 3, and (3+3)%3 is 0;
            // backward from index 0 gives -1, and (-1+3)%3 is 2.
            next = (next + count) % count;
        }
        return _stateIds.get(next);
    }

    /**
     * True when no further state exists that way without wrapping, which includes having fewer
     * than two states.
     */
    boolean isAtLastState(boolean forward) {
        return getAdjacentStateId(forward, false) == null;
    }

    private int getTransitionDuration() {
        return _overlay.stateTransitionDuration;
    }

    /**
     * Makes the given state the current one, crossfading over durationMs when this overlay is
     * shown. Must run on the UI thread. The delegate, if any, is told done once the change is
     * complete.
     *
     * @return false when the state is unknown or already current (and shown)
     */
    private boolean changeState(String stateId, int durationMs, ExecutionDelegate delegate) {
        // Null or unknown ids are logged and refused with false; callers such as
        // executeActionOnUiThread then call done themselves.
        final StateView target = stateId == null ? null : _stateViews.get(stateId);
        if (target == null) {
            DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, stateId);
            return false;
        }

        // Read before _hasChangedState is set below, so the first reveal of a hidden overlay swaps
        // at once instead of crossfading.
        final boolean wasHidden = isHiddenUntilTriggered();
        if (stateId.equals(_currentStateId)) {
            // Triggering the shown state still reveals a hidden overlay.
            if (wasHidden) {
                _hasChangedState = true;
                _lifecycleDelegate.removeVisibilityBlocker(_hiddenBlocker);
                dispatchPropertyChange(STATE_PROPERTY, stateId);
                return true;
            }
            // Re-selecting the state already shown changes nothing and returns false, so the
            // caller completes the delegate.
            return false;
        }

        DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, _currentStateId, stateId);

        // A running crossfade ends at once, so only one transition is ever in progress.
        finishTransition();

        // Taken before _currentStateId moves, so the old state can still be faded out and
        // unregistered.
        final StateView outgoing = getCurrentStateView();
        _currentStateId = stateId;
        _hasChangedState = true;

        if (outgoing != null) {
            outgoing.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // The incoming state becomes active only if the overlay is focused; otherwise it changes
        // without activation.
        target.onStateTransitionBegin(_lifecycleDelegate.isFocused() ? StateView.ActiveStateChange.BECOME_ACTIVE : StateView.ActiveStateChange.NONE);

        // Only the current state's children take part in bindings.
        if (_registeredBindingService != null) {
            if (outgoing != null) {
                outgoing.unregisterChildrenForBinding(_registeredBindingService);
            }
            target.registerChildrenForBinding(_registeredBindingService);
        }

        // A crossfade needs a positive duration and an overlay that is shown and already revealed.
        // Otherwise the swap is instant and the delegate is done at once.
        if (durationMs > 0 && !wasHidden && isShown()) {
            // The animator fades target in and outgoing out over durationMs, sharing
            // _animationLock with the other animators.
            final SlideshowAnimator animator = new SlideshowAnimator(this, target, outgoing, durationMs, _animationLock);
            _transitionAnimator = animator;
            _transitionOutgoingView = outgoing;
            _transitionDelegate = delegate;
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView fadedIn) {
                    // A stale animator's completion is ignored once finishTransition or a newer
                    // change has cleared or replaced _transitionAnimator.
                    if (_transitionAnimator == animator) {
                        completeTransition();
                    }
                }
            });
            animator.start();
        } else {
            // In the instant swap, the target is reset and unblocked, while the outgoing state is
            // blocked, made inactive and reset.
            target.resetToInitialState();
            target.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (outgoing != null) {
                outgoing.getLifecycleDelegate().addVisibilityBlocker(this);
                outgoing.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                outgoing.resetToInitialState();
            }
            if (delegate != null) {
                delegate.done();
            }
        }

        // Any successful change reveals a hidden-until-triggered overlay.
        _lifecycleDelegate.removeVisibilityBlocker(_hiddenBlocker);
        updateReadyState();
        // Bindings learn the new value only after the views have switched.
        dispatchPropertyChange(STATE_PROPERTY, stateId);
        return true;
    }

    private boolean isHiddenUntilTriggered() {
        return _overlay.hiddenUntilTriggered && !_hasChangedState;
    }

    /**
     * Called when a crossfade ends: the outgoing state loses focus and gets its full opacity back
     * behind its visibility blocker.
     */
    private void completeTransition() {
        // The fields are cleared before calling out, so a delegate that starts another change sees
        // no transition in progress.
        StateView outgoing = _transitionOutgoingView;
        ExecutionDelegate delegate = _transitionDelegate;
        _transitionAnimator = null;
        _transitionOutgoingView = null;
        _transitionDelegate = null;

        if (outgoing != null) {
            outgoing.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            outgoing.resetToInitialState();
        }
        if (delegate != null) {
            delegate.done();
        }
    }

    /**
     * Ends a running crossfade at its final state.
     */
    private void finishTransition() {
        if (_transitionAnimator != null) {
            // cancel() ends the animation with the incoming state shown and the outgoing one
            // blocked, but does not call the complete handler.
            _transitionAnimator.cancel();
            // Runs the completion directly, since cancel skips the handler.
            completeTransition();
        }
    }

    /**
     * Returns to the default state without animation, and hides the overlay again if it waits
     * for a trigger.
     */
    private void resetToDefaultState() {
        finishTransition();
        String defaultStateId = getDefaultStateId();
        // A change with 0 ms swaps at once and sets _hasChangedState, which the next step clears
        // again.
        if (defaultStateId != null && !defaultStateId.equals(_currentStateId)) {
            changeState(defaultStateId, 0, null);
        }
        // Cleared after the change, so the default state is stored as null and a hidden overlay
        // counts as untriggered again.
        _hasChangedState = false;
        if (_overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.addVisibilityBlocker(_hiddenBlocker);
        }
    }

    private void swipe(boolean towardsNext) {
        MultiStateOverlay.SwipeBehavior behavior = _overlay.swipeBehavior;
        // A reverse behavior flips direction; for example, towardsNext true with
        // HORIZONTAL_REVERSE steps backward.
        boolean reverse = behavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE || behavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        // The swipe wraps at either end only when circular view is enabled.
        String next = getAdjacentStateId(towardsNext != reverse, _overlay.circularViewEnabled);
        if (next != null) {
            changeState(next, getTransitionDuration(), null);
        }
    }

    //endregion

    //region slideshow

    private void startSlideshow(PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
        // Any running slideshow is cancelled first, so at most one task exists.
        stopSlideshow();
        // Kept even when no slideshow can run, so a later Start still has these settings.
        _lastSlideshowAction = action;
        // With fewer than two states there is nothing to step through, so the action completes at
        // once.
        if (_stateIds.size() < 2) {
            delegate.done();
            return;
        }
        DpsLog.d(DpsLogCategory.MSO, "MSO %s: slideshow start (delay %d, reverse %s, stopAtEnd %s, loops %d)", _overlay.id,
                action.delayInMs, action.reverseDirection, action.stopAtEnd, action.loopCount);
        PlaySlideshowTask task = _slideshowTaskFactory.createTask(this, action, delegate);
        _slideshowTask = task;
        task.start();
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            PlaySlideshowTask task = _slideshowTask;
            // Cleared before cancel, so onSlideshowFinished and any call made from the delegate
            // see no running task.
            _slideshowTask = null;
            DpsLog.d(DpsLogCategory.MSO, "MSO %s: slideshow stopped", _overlay.id);
            task.cancel();
        }
    }

    /**
     * A slideshow for a start action: the settings of the last slideshow, or the defaults, from
     * the overlay's default state.
     */
    private PlaySlideshowOverlayAction createSlideshowActionForStart(StartOverlayAction start) {
        // stopAtEnd always comes from the start action. Delay, direction, duration and loop count
        // come from the last slideshow when there was one; otherwise only loopCount is taken from
        // the start action and the rest keep the new action's initial values.
        PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
        if (_lastSlideshowAction != null) {
            action.delayInMs = _lastSlideshowAction.delayInMs;
            action.reverseDirection = _lastSlideshowAction.reverseDirection;
            action.stateTransitionDurationInMs = _lastSlideshowAction.stateTransitionDurationInMs;
            action.loopCount = _lastSlideshowAction.loopCount;
        } else {
            action.loopCount = start.loopCount;
        }
        action.stopAtEnd = start.stopAtEnd;
        return action;
    }

    boolean advanceSlideshow(boolean forward, boolean stopAtEnd, int durationMs) {
        // Wraps unless stopAtEnd is set, so a non-stopping slideshow cycles through all states.
        String next = getAdjacentStateId(forward, !stopAtEnd);
        return next != null && changeState(next, durationMs, null);
    }

    void postSlideshowStep(PlaySlideshowTask task, long delayMs) {
        // Posts the task to the UI thread after delayMs; removeSlideshowStep can take it back
        // before it runs.
        _threadUtils.postOnUiThread(task, delayMs, true);
    }

    void removeSlideshowStep(PlaySlideshowTask task) {
        _threadUtils.removeUiThreadRunnable(task);
    }

    void onSlideshowFinished(PlaySlideshowTask task) {
        // A task that was already replaced does not clear the newer one.
        if (_slideshowTask == task) {
            _slideshowTask = null;
            DpsLog.d(DpsLogCategory.MSO, "MSO %s: slideshow finished", _overlay.id);
        }
    }

    //endregion

    //region IOverlayActionTarget

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
        // Actions arrive on the scheduler's thread; the views change on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every action below ends the delegate exactly once: through done here, through
                // changeState, or through the slideshow task.
                executeActionOnUiThread(action, delegate);
            }
        });
    }

    private void executeActionOnUiThread(OverlayAction action, ExecutionDelegate delegate) {
        DpsLog.d(DpsLogCategory.MSO, "MSO %s is handling action %s", _overlay.id, action.getClass().getSimpleName());

        if (action instanceof ChangeStateOverlayAction) {
            // A false result means nothing changed (unknown or already shown state), so done is
            // called here. On success changeState calls done, either at once or when the crossfade
            // ends.
            if (!changeState(((ChangeStateOverlayAction) action).state, getTransitionDuration(), delegate)) {
                delegate.done();
            }
        } else if (action instanceof NextStateOverlayAction) {
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            // stopAtEnd decides wrapping; at an end without wrap nothing changes and the action
            // simply completes.
            String stateId = getAdjacentStateId(next.isForwardDirection, !next.stopAtEnd);
            if (stateId == null || !changeState(stateId, getTransitionDuration(), delegate)) {
                delegate.done();
            }
        } else if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            // With toggle set, playing again while a slideshow runs stops it instead of restarting
            // it.
            if (play.toggle && _slideshowTask != null) {
                stopSlideshow();
                delegate.done();
            } else {
                startSlideshow(play, delegate);
            }
        } else if (action instanceof StartOverlayAction) {
            // Restarts from the initial state.
            stopSlideshow();
            // Jumps to the default state instantly with no delegate, so the start action completes
            // only when its slideshow ends.
            String defaultStateId = getDefaultStateId();
            if (defaultStateId != null) {
                changeState(defaultStateId, 0, null);
            }
            startSlideshow(createSlideshowActionForStart((StartOverlayAction) action), delegate);
        } else if (action instanceof PauseOverlayAction) {
            // Pause keeps _lastSlideshowAction, so a later Start resumes with the same settings.
            stopSlideshow();
            delegate.done();
        } else if (action instanceof StopOverlayAction) {
            stopSlideshow();
            // Unlike Pause, Stop forgets the slideshow settings.
            _lastSlideshowAction = null;
            delegate.done();
        } else if (action instanceof ResetOverlayAction) {
            stopSlideshow();
            // The slideshow is cancelled before the state goes back to default, so no step lands
            // after the reset.
            resetToDefaultState();
            delegate.done();
        } else if (action instanceof SetPropertyOverlayAction) {
            SetPropertyOverlayAction setProperty = (SetPropertyOverlayAction) action;
            // Only the state property can be set, and its value is taken as a state id.
            if (STATE_PROPERTY.equals(setProperty.propertyName)) {
                if (!changeState(setProperty.propertyValue, getTransitionDuration(), delegate)) {
                    delegate.done();
                }
            } else {
                DpsLog.w(DpsLogCategory.MSO, "MSO %s has no property %s", _overlay.id, setProperty.propertyName);
                delegate.done();
            }
        } else {
            DpsLog.w(DpsLogCategory.MSO, "Unhandled action %s", action);
            delegate.done();
        }
    }

    //endregion

    //region IBindableOverlayView

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // Remembered so changeState can move registrations when the state changes.
        _registeredBindingService = bindingService;
        StateView current = getCurrentStateView();
        if (current != null) {
            // Only the current state's children are registered; the other states stay out of
            // bindings.
            current.registerChildrenForBinding(bindingService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        StateView current = getCurrentStateView();
        if (current != null) {
            current.unregisterChildrenForBinding(bindingService);
        }
        // Cleared only when it is the same service that was registered.
        if (_registeredBindingService == bindingService) {
            _registeredBindingService = null;
        }
    }

    /**
     * A match binding that sets "state" changes to the state named for a match or for no match.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchOverlayBinding, final boolean result) {
        if (STATE_PROPERTY.equals(matchOverlayBinding.attributeToSet)) {
            // For example, a true result whose valueToSetIfMatch names a state switches to that
            // state, while a null value leaves the state as it is.
            final String stateId = result ? matchOverlayBinding.valueToSetIfMatch : matchOverlayBinding.valueToSetIfNoMatch;
            if (stateId != null) {
                // Match results may arrive off the UI thread, while the views change on it.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeState(stateId, getTransitionDuration(), null);
                    }
                });
            }
        } else {
            DpsLog.w(DpsLogCategory.MSO, "MSO %s cannot set attribute %s", _overlay.id, matchOverlayBinding.attributeToSet);
        }
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    private void dispatchPropertyChange(String name, String value) {
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = name;
        change.value = value;
        _propertyChangeSignal.dispatch(change);
    }

    /**
     * ENTERVIEW goes out once each time the overlay is in view and focused.
     */
    private void dispatchEnterViewIfNeeded() {
        // Needs both in-view and focused; whichever of onInView or onFocus comes second fires the
        // event.
        if (!_enterViewDispatched && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                && _lifecycleDelegate.isFocused()) {
            _enterViewDispatched = true;
            dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
        }
    }

    /**
     * True when this overlay binds an action to its own event of that type.
     */
    private boolean hasOwnEventBinding(OnEventOverlayBinding.Type type) {
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding) {
                OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
                // A binding with no target, or with this overlay's id as its target, counts as its
                // own.
                if (eventBinding.type == type && (eventBinding.target == null || eventBinding.target.equals(_overlay.id))) {
                    return true;
                }
            }
        }
        return false;
    }

    //endregion

    //region data store

    private void storeIntoDataStore() {
        // Storing null removes the entry, so an overlay that never changed starts fresh.
        _store.storeDataForOverlay(_overlay, _hasChangedState ? _currentStateId : null);
    }

    //endregion

    //region readiness

    private void addStateReadyHandlers() {
        for (StateView stateView : _stateViews.values()) {
            // Every state gets the handler, although updateReadyState only reads the current
            // state.
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        }
    }

    /**
     * This overlay is as ready as its current state; with no states there is nothing to wait for.
     */
    private void updateReadyState() {
        StateView current = getCurrentStateView();
        // This overlay's ready state follows the current state's ready state only; what the other
        // states report has no effect.
        _lifecycleDelegate.setReadyState(current == null ? IContentLifecycle.ReadyState.FULL : current.getLifecycleDelegate().getReadyState());
    }

    //endregion

    //region gestures

    private boolean isSwipeEnabled() {
        // Swiping needs a behavior other than null or NONE, and at least two states.
        return _overlay.swipeBehavior != null && _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && _stateIds.size() > 1;
    }

    private boolean isHorizontalSwipe() {
        // Any other enabled behavior, including both vertical ones, is treated as vertical.
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener object serves both single gestures and double taps.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Per-gesture fields, reset in onDown.
        private int _swipeDistance = 0;
        private boolean _hasSwiped = false;

        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0;
            _hasSwiped = false;
            // Claims the gesture only when it would be used: for swiping, or for a click or
            // double-click binding of its own.
            return isSwipeEnabled() || hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK) || hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
        }

        /**
         * A swipe overlay takes the scroll along its swipe axis; the other axis is handed on.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!isSwipeEnabled()) {
                return null;
            }
            // Only the swipe axis is taken and consumed; a zero delta on that axis yields null,
            // leaving the scroll to others.
            ScrollDescriptor descriptor = new ScrollDescriptor();
            if (isHorizontalSwipe()) {
                descriptor.delta.x = delta.x;
                descriptor.consumed.x = delta.x;
            } else {
                descriptor.delta.y = delta.y;
                descriptor.consumed.y = delta.y;
            }
            return descriptor.consumed.equals(0, 0) ? null : descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            if (!isSwipeEnabled() || delta == null) {
                return null;
            }
            boolean horizontal = isHorizontalSwipe();
            // The distance accumulates with its sign, so moving back and forth can cancel out.
            _swipeDistance += horizontal ? delta.x : delta.y;
            // One state change per gesture, once the finger has moved a fifth of the overlay.
            int size = horizontal ? getWidth() : getHeight();
            // For example, a 500 px wide overlay gives a threshold of 100 px, unless the touch
            // slop is larger.
            int threshold = Math.max(ViewConfiguration.get(getContext()).getScaledTouchSlop(), size / 5);
            if (!_hasSwiped && Math.abs(_swipeDistance) >= threshold) {
                _hasSwiped = true;
                // A positive scroll delta means the finger moved left or up: on to the next state.
                swipe(_swipeDistance > 0);
            }
            // The whole delta is reported as used, whether or not a swipe happened.
            return delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isSwipeEnabled()) {
                return false;
            }
            // A swipe already made while scrolling is not repeated, but the fling is still
            // consumed.
            if (_hasSwiped) {
                return true;
            }
            float velocity = isHorizontalSwipe() ? velocityX : velocityY;
            // Flings slower than the platform minimum are left to others.
            if (Math.abs(velocity) < ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                return false;
            }
            _hasSwiped = true;
            // Negative velocity means the finger moved left or up, which goes to the next state,
            // matching the scroll sign.
            swipe(velocity < 0);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The event always goes out, but the tap counts as handled only with a CLICK binding
            // of its own.
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            // Same rule as single tap, using this overlay's own DOUBLECLICK binding.
            return hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
        }
    };

    //endregion

    //region layout and scaling

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified mode the size is the bounds times the scale; for example, width 300
        // at scale 1.5 gives 450. Otherwise the size the parent offers is used.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && _overlay.bounds != null
                ? Math.round(_overlay.bounds.width() * _scalingFactor) : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && _overlay.bounds != null
                ? Math.round(_overlay.bounds.height() * _scalingFactor) : MeasureSpec.getSize(heightMeasureSpec);

        // Each state sizes itself from this overlay's bounds and its scale.
        for (StateView stateView : _stateViews.values()) {
            // Every state, hidden or not, is measured to exactly this size.
            stateView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView stateView : _stateViews.values()) {
            // States are stacked at the top-left corner, and GONE ones are skipped.
            if (stateView.getVisibility() != GONE) {
                stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
            }
        }
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean layoutContent) {
        _scalingFactor = scalingFactor;
        for (StateView stateView : _stateViews.values()) {
            // All states get the scale, not just the current one, so a state is already sized when
            // it becomes current.
            stateView.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, layoutContent);
        }
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        // Every state gets the viewport, including the hidden ones.
        for (StateView stateView : _stateViews.values()) {
            stateView.setViewportWhenScaled(viewport, viewInMotion);
        }
    }

    //endregion

    //region IContent / IOverlayView

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums all states, since every state view exists for the whole life of this view.
        int memory = 0;
        for (StateView stateView : _stateViews.values()) {
            memory += stateView.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns true if any state responded; every state is still asked.
        boolean responds = false;
        for (StateView stateView : _stateViews.values()) {
            if (stateView.setLayerType(layerType)) {
                responds = true;
            }
        }
        return responds;
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Touches are handled through the gesture listeners, not by the view itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed by this view.
        return false;
    }

    //endregion
}
