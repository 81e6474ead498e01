/*
 * Connects the overlay views of an article through the match and event bindings each overlay
 * declares, and runs the resulting actions on a task scheduler. registerOverlay stores a view
 * under an id@articleId key and subscribes its bindings to targets that are already registered.
 * Bindings whose target is missing are parked in _pendingHookups and replayed when that target
 * registers later. Handlers are recorded per binding owner, so unregisterOverlay can take them off
 * the targets that remain and requeue owners that bound to the removed overlay. Fragment lifecycle
 * signals and focus changes in the collection gate or clear all of this state.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.BaseOverlayAction;
import com.briviza.services.portfolio.articlemodel.BindableOverlay;
import com.briviza.services.portfolio.articlemodel.IOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.content.overlays.MultiStateOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Wires up match and event bindings between registered overlays and schedules
 * the resulting overlay actions.
 */
public class OverlayBindingActionService {

    /**
     * Registered views keyed by id@articleId; a key is added once, so a second register for the
     * same overlay is ignored until it is unregistered.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
    /**
     * Maps a target key to the set of owner views whose bindings name that target but could not
     * subscribe because it was not registered yet; hookupListeners consumes the set when the
     * target registers.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();

    /**
     * Keep a record of registered event and match subscribers per binding owner, so that
     * unregistering the owner takes them off its targets' signals.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    /**
     * Match subscribers keyed by their binding owner, kept alongside _eventHandlers for teardown
     * in unregisterOverlay.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
    /**
     * Starts true; the stopped handler clears it and the started handler sets it again, both under
     * the _taskScheduler lock, and scheduleAction checks it before queuing any task.
     */
    private boolean _isFragmentInForeground = true;

    /**
     * Set once by postConstruct and passed to every overlay task created; null until then.
     */
    private CollectionContext _context = null;

    public OverlayBindingActionService(Executor executor,
            final CollectionFragment fragment) {

        // Injection must come first, because the scheduler on the next line is taken from
        // _bindingsFactory, which is null until this call fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(
                executor, 10);

        _fragment = fragment;

        // Field initializers have already created the three handlers, so they are non-null here;
        // stop and start toggle scheduling and destroy resets all state.
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);

    }

    public void postConstruct(CollectionContext context) {

        // Second construction step: a null context, or a call after a context is already set,
        // throws IllegalStateException, so it succeeds at most once.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }

        _context = context;

        // From here on, a change of focus index in the collection resets the whole service.
        _context.getScrollPositionManager().getPositionChangedSignal()
                .add(_collectionScrollPositionChangeHandler);

    }

    /**
     * Registers the overlay
     * 
     * @param article
     * @param overlay
     * @param overlayView
     */
    public void registerOverlay(Article article, Overlay overlay,
            View overlayView) {

        if (overlayView instanceof IOverlayView) {
            IOverlayView overlayViewCast = (IOverlayView) overlayView;

            // Key is makeId of overlay id and article id, e.g. overlay "btn" in article "a1" gives
            // "btn@a1"; processBinding rebuilds the same key from a target id string.
            OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
            if (_overlays.containsKey(hashKey) == false) {
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Registering overlay %s with binding service...",
                        overlay.id);
                // The view is stored before hookups run, so that bindings naming this overlay's
                // own id find it in _overlays. hookupListeners with null then processes every
                // binding of the overlay and drains the owners waiting on this id.
                _overlays.put(hashKey, (IOverlayView) overlayView);

                // Subscribe all subscribers
                hookupListeners(article, overlayViewCast, null);

                // Register all publishers, and in turn from them collect
                // their subscribers with their targets
                if (overlayView instanceof IBindableOverlayView) {
                    IBindableOverlayView bindableOverlayView = (IBindableOverlayView) overlayView;
                    bindableOverlayView.registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Ignoring register to overlay %s since already there?",
                        overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS,
                    "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Unregisters the overlay
     * 
     * @param article
     * @param overlay
     */
    public void unregisterOverlay(Article article, Overlay overlay) {

        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s",
                overlay.id);
        // First, unhook events
        // prevent leaks
        OverlayHashKey hashKey = new OverlayHashKey(article, overlay);

        // remove returns null when the overlay was never registered or was already removed;
        // removeListeners ignores null, and the requeue and child teardown below are skipped.
        IOverlayView viewCast = _overlays.remove(hashKey);
        removeListeners(viewCast);

        // find the event handlers from this overlay, and take them off the targets that stay
        List<Signal.Handler<IBindableOverlayView.Event>> eventHandlers = _eventHandlers.remove(hashKey);
        // Both lists hold handlers this overlay owns as a binding source. Which target holds each
        // one is not recorded, so every handler is removed from every remaining bindable view.
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> changeHandlers = _changeHandlers.remove(hashKey);
        for (IOverlayView target : _overlays.values()) {
            if (target instanceof IBindableOverlayView && eventHandlers != null) {
                for (Signal.Handler<IBindableOverlayView.Event> handler : eventHandlers) {
                    ((IBindableOverlayView) target).getEventSignal().remove(handler);
                }
            }
            if (target instanceof IBindableOverlayView && changeHandlers != null) {
                for (Signal.Handler<IBindableOverlayView.PropertyChange> handler : changeHandlers) {
                    ((IBindableOverlayView) target).getPropertyChangeSignal().remove(handler);
                }
            }
        }

        // An unregistered view no longer waits on any target.
        for (Set<IOverlayView> waiters : _pendingHookups.values()) {
            // viewCast may be null here, and removing null from a HashSet changes nothing.
            waiters.remove(viewCast);
        }

        // Overlays still registered that bind to this one wait for it to register again.
        if (viewCast != null) {
            // Each remaining owner whose bindings name this overlay's id goes back into
            // _pendingHookups, so registering the overlay again reconnects it through
            // hookupListeners.
            for (Map.Entry<OverlayHashKey, IOverlayView> entry : _overlays.entrySet()) {
                requeueBindingsTo(article, overlay.id, entry.getKey(), entry.getValue());
            }
        }

        if (viewCast != null && viewCast instanceof IBindableOverlayView) {
            // fully prevent leaks by tearing down relationships with children
            IBindableOverlayView bindableViewCast = (IBindableOverlayView) viewCast;
            bindableViewCast.unregisterChildrenForBinding(this);
        }

    }

    /**
     * Resets all internal overlay tracking state
     */
    public void reset() {
        // Runs on fragment destroy and on a focus index change. It empties every map but keeps
        // _context, the foreground flag and the fragment and scroll subscriptions, so overlays can
        // register again afterwards.
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        _taskScheduler.cancelAll();

        // Remove all listeners from all overlays
        for (IOverlayView overlayView : _overlays.values()) {
            // removeListeners empties each bindable view's event and property-change signals
            // entirely, dropping every subscriber on them.
            removeListeners(overlayView);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();

    }

    /**
     * Gets the overlay with the given id associated with the specified article,
     * or null if it is not found
     * 
     * @param article
     * @param targetId
     * @return the overlay view, or null
     */
    public synchronized View getOverlayById(Article article, String targetId) {

        // A key built from a raw target id equals one built from an Overlay whenever the ids and
        // article match.
        OverlayHashKey hashKey = new OverlayHashKey(article, targetId);
        IOverlayView viewCast = _overlays.get(hashKey);

        View sourceOverlay;
        // Returns null when the overlay is unregistered, and also for a registered IOverlayView
        // that is not an Android View.
        if (viewCast instanceof View) {
            sourceOverlay = (View) viewCast;
        } else {
            sourceOverlay = null;
        }
        return sourceOverlay;

    }

    /**
     * Cancels tasks for the overlay
     * 
     * @param article
     * @param event
     * @param overlay
     */
    public void cancelEventTasksForOverlay(Article article,
            OnEventOverlayBinding.Type event, String overlay) {
        // Uses the same id@articleId task id that scheduleAction assigns, so it reaches tasks of
        // that owner overlay, filtered to one event type.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlay),
                event);
    }

    private void scheduleAction(BaseOverlayAction action,
            IOverlayView sender, Article article,
            Overlay overlay, OnEventOverlayBinding.Type event /*
                                                               * this is the
                                                               * actual event,
                                                               * not the
                                                               * overlay id
                                                               */) {
        // Locks the same monitor that the stop and start handlers use, so the foreground check and
        // the scheduling cannot interleave with a stop cancelling all tasks.
        synchronized (_taskScheduler) {
            if (!_isFragmentInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Failed to schedule overlay binding action; fragment is in the background");
                return;
            }

            // overlay is the binding owner, so the task id names the overlay that runs the action,
            // not the one that fired the event.
            String overlayId = overlay.id;

            Runnable task = OverlayActionTasks.createTaskForAction(_context,
                    action, sender, overlayId, event);
            // createTaskForAction may return null; then nothing is cancelled or scheduled.
            if (task != null) {
                String taskId = makeId(article, overlayId);
                // Tasks under this id are cancelled whatever their event type, so a new action
                // replaces one still queued for the same owner; e.g. two taps on "btn" in "a1"
                // leave only the second task for "btn@a1".
                _taskScheduler.cancelTasksById(taskId);

                _taskScheduler.schedule(task, taskId, event);
            }
        }
    }

    /**
     * Non-bindable views and null are ignored.
     */
    private void removeListeners(IOverlayView iOverlayView) {
        if (iOverlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableOverlayView = (IBindableOverlayView) iOverlayView;

            bindableOverlayView.getEventSignal().removeAll();
            bindableOverlayView.getPropertyChangeSignal().removeAll();

        }
    }

    /**
     * Keyed by the owner's id string, while registerChangeHandler takes the Overlay; both give the
     * same id@articleId key.
     */
    private void registerEventHandler(Article article, String id,
            Signal.Handler<IBindableOverlayView.Event> eventSubscriber) {
        OverlayHashKey key = new OverlayHashKey(article, id);
        List<Signal.Handler<IBindableOverlayView.Event>> existing = _eventHandlers
                .get(key);
        if (existing == null) {
            existing = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, existing);
        }

        // Every hookup creates a new handler object, so the list grows by one for each binding
        // processed, including replays.
        existing.add(eventSubscriber);
    }

    private void registerChangeHandler(Article article, Overlay overlay,
            Signal.Handler<IBindableOverlayView.PropertyChange> changeSubscriber) {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> existing = _changeHandlers
                .get(key);

        if (existing == null) {
            existing = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, existing);
        }

        existing.add(changeSubscriber);
    }

    private void addPendingHookup(Article article, String targetOverlay,
            IOverlayView overlayView) {
        // A set, so an owner queued for the same target by several bindings is stored once; when
        // the target registers, hookupListeners replays all of that owner's bindings to it.
        OverlayHashKey key = new OverlayHashKey(article, targetOverlay);
        Set<IOverlayView> existing = _pendingHookups.get(key);
        if (existing == null) {
            existing = new HashSet<IOverlayView>();
            _pendingHookups.put(key, existing);
        }

        existing.add(overlayView);
    }

    /**
     * Queues the owner as pending on targetId when one of its bindings names that target.
     */
    private void requeueBindingsTo(Article article, String targetId,
            OverlayHashKey ownerKey, IOverlayView ownerView) {
        Overlay ownerOverlay = ownerView.getData();
        // The key check keeps only owners in the same article as the removed overlay, since
        // bindings name their targets by id within one article.
        if (!(ownerOverlay instanceof BindableOverlay)
                || ((BindableOverlay) ownerOverlay).bindings == null
                || !ownerKey.equals(new OverlayHashKey(article, ownerOverlay))) {
            return;
        }
        for (IOverlayBinding binding : ((BindableOverlay) ownerOverlay).bindings) {
            String target = null;
            if (binding instanceof MatchOverlayBinding) {
                target = ((MatchOverlayBinding) binding).target;
            } else if (binding instanceof OnEventOverlayBinding) {
                target = ((OnEventOverlayBinding) binding).target;
            }
            if (targetId.equals(target)) {
                // An owner with several bindings to this target is still queued once, because the
                // pending store is a set.
                addPendingHookup(article, targetId, ownerView);
            }
        }
    }

    /**
     * Hooks up listeners for event bindings. An event binding may depend on
     * multiple targets that may not have yet been loaded, hence this method
     * makes multiple passes.
     * 
     * @param article
     * 
     * @param overlayView
     *            The overlay which we are trying to hook up
     * @param forId
     *            Only bindings targeting this id are processed; null for all
     */
    private void hookupListeners(Article article, IOverlayView overlayView,
            String forId) {
        // Called with forId null on registration to process every binding, and with a target id
        // when replaying a pending owner, so only that owner's bindings to that target are
        // retried.
        Overlay overlay = overlayView.getData();

        final String id = overlay.id;

        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindableOverlay = (BindableOverlay) overlay;
            if (bindableOverlay.bindings != null) {
                for (IOverlayBinding binding : bindableOverlay.bindings) {
                    processBinding(article, binding, overlayView, forId);
                }
            }
        }

        // For each target string that matches the ID, find other overlays that
        // match and hook them up
        Set<IOverlayView> listenersToHookup = _pendingHookups
                .remove(new OverlayHashKey(article, id));
        // The waiting set is removed before replay, so an owner whose binding still cannot resolve
        // is re-queued by processBinding instead of looping. E.g. A binds to B and registers
        // first, so pending B@a1 holds A; when B registers, A is replayed with forId "B" and now
        // finds B. Each replay also drains owners waiting on the replayed owner's id.
        if (listenersToHookup != null) {
            for (IOverlayView overlayToHookup : listenersToHookup) {
                hookupListeners(article, overlayToHookup, id);
            }
        }
    }

    private void processBinding(Article article, IOverlayBinding binding,
            final IOverlayView overlayView, String forId) {
        // Both binding kinds resolve targets alike: a null target means the owner binds to itself;
        // otherwise the target is looked up in _overlays, and the owner is queued under that id if
        // it is not registered.
        if (binding instanceof MatchOverlayBinding) {
            MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;

            if (forId == null || forId.equals(matchBinding.target)) {
                final MatchOverlayBinding boundMatchBinding = matchBinding;

                // Hook up this view by subscribing to the target based on the
                // attribute
                IOverlayView targetView = null;
                if (matchBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(
                            article, matchBinding.target);
                    targetView = _overlays.get(key);
                } else {
                    targetView = overlayView;
                }

                // A registered target where either side is not bindable gets no subscriber and is
                // not queued either.
                if (targetView != null) {
                    if (targetView instanceof IBindableOverlayView
                            && overlayView instanceof IBindableOverlayView) {
                        // Both targets are actually binding capable. Simple
                        // match binding - listen for property changes

                        final IBindableOverlayView targetViewCast = (IBindableOverlayView) targetView;
                        final IBindableOverlayView overlayViewCast = (IBindableOverlayView) overlayView;

                        // Compares the binding's attribute with the changed property name, then
                        // tells the owner whether the new value equals valueToMatch; e.g.
                        // attribute "state", valueToMatch "on" and a change to "off" calls
                        // handleMatch(binding, false).
                        Signal.Handler<IBindableOverlayView.PropertyChange> onMatch = new Signal.Handler<IBindableOverlayView.PropertyChange>() {

                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data) {
                                // the target may be the same object as the
                                // binding owner (Button.attribute = disabled)
                                if (boundMatchBinding.attributeToMatch
                                        .equals(data.name)) {
                                    if (boundMatchBinding.valueToMatch != null) {
                                        overlayViewCast.handleMatch(
                                                boundMatchBinding,
                                                boundMatchBinding.valueToMatch
                                                        .equals(data.value));
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS,
                                                "Null match binding value to match");
                                    }
                                }
                            }

                        };

                        // Recorded under the owner's key, so unregistering the owner takes it off
                        // the target.
                        registerChangeHandler(article, overlayView.getData(), onMatch);
                        // The handler stays on the target until the owner is unregistered,
                        // removeListeners clears the target, or reset runs.
                        targetViewCast.getPropertyChangeSignal().add(onMatch);
                        // A multi-state target sets its first state without a change: the match is
                        // taken from its current state now, so that it holds from the start.
                        if (targetView instanceof MultiStateOverlayView) {
                            // Dispatches synchronously with the property name the view uses for
                            // state, so the owner's match reflects the current state at once.
                            IBindableOverlayView.PropertyChange current = new IBindableOverlayView.PropertyChange();
                            current.name = MultiStateOverlayView.STATE_PROPERTY;
                            current.value = ((MultiStateOverlayView) targetView).getCurrentState();
                            onMatch.onDispatch(current);
                        }
                    }
                } else {
                    addPendingHookup(
                            article, matchBinding.target, overlayView);
                }

            }
        } else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;

            if (forId == null || forId.equals(eventBinding.target)) {
                // Hook up this view by subscribing to the target events
                IOverlayView targetView = null;
                if (eventBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(
                            article, eventBinding.target);
                    targetView = _overlays.get(key);
                } else {
                    targetView = overlayView;
                }

                if (targetView != null) {

                    // Non-bindable targets are skipped inside addEventHandler without being
                    // queued.
                    addEventHandler(
                            article, targetView, overlayView, eventBinding);

                } else {
                    addPendingHookup(
                            article, eventBinding.target, overlayView);
                }
            }
        }
    }

    // Adds the event handler
    private void addEventHandler(final Article article, IOverlayView targetView,
            IOverlayView overlayView, final OnEventOverlayBinding eventBinding) {
        if (targetView instanceof IBindableOverlayView) {
            final IOverlayView bindingOwner = overlayView;
            IBindableOverlayView bindableOverlayView = (IBindableOverlayView) targetView;

            // Sees every event on the target but schedules only when the event type equals the
            // binding's type. The owner, not the target, is passed as sender and supplies the task
            // id.
            Signal.Handler<IBindableOverlayView.Event> eventSubscriber = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event data) {
                    // The owner's data is read when the event fires, not when the handler is
                    // built.
                    Overlay overlay = bindingOwner.getData();

                    if (eventBinding.type == data.type) {
                        scheduleAction(eventBinding.action, bindingOwner,
                                article, overlay, data.type);
                    }
                }
            };

            bindableOverlayView.getEventSignal().add(eventSubscriber);

            // Recorded under the owner's id so unregisterOverlay can remove it from targets that
            // stay registered.
            registerEventHandler(article, bindingOwner.getData().id, eventSubscriber);

        }

    }

    /**
     * Creates the ID
     * 
     * @param article
     * @param id
     * @return the id combined with the article id
     */
    static String makeId(Article article, String id) {
        // Joins overlay id and article id with '@', e.g. "btn" and article id 7 give "btn@7"; both
        // OverlayHashKey and scheduler task ids use this format.
        return id + "@" + article.getId();
    }

    /**
     * Package-private so the injection adapter in this package can assign it during the
     * constructor's inject call.
     */
    @Inject
    BindingsFactory _bindingsFactory;

    /**
     * Also serves as the lock for _isFragmentInForeground and for scheduling.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    private final CollectionFragment _fragment;

    /**
     * Stops caused by a configuration change such as rotation are ignored; a real stop disables
     * scheduling and cancels queued actions.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            // ignore if the activity container is changing configuration
            if (!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = false;

                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * A destroy that is not part of a configuration change clears all registrations through reset.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            // ignore if the activity container is changing configuration
            if (!_fragment.getActivity().isChangingConfigurations()) {

                reset();
            }
        }
    };

    /**
     * Re-enables scheduling only; tasks cancelled on stop are not restored.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {

            // ignore if the activity container is changing configuration
            if (!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = true;
                }
            }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> changeEvent) {

            // Only a change of focus index resets. A move within the same focus item, or a change
            // where either position is null, leaves registrations intact.
            if ("scrollPosition"
                    .equals(changeEvent.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) changeEvent
                        .getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition) changeEvent
                        .getNewValue();

                if (oldPosition != null
                        && newPosition != null
                        && oldPosition.getFocusIndex() != newPosition
                                .getFocusIndex()) {
                    // clear all overlays from binding service
                    // fully prevent leaks by unregistering
                    reset();
                }
            }
        }
    };

    /**
     * Value key wrapping the id@articleId string. Equality and hash come from that string, so keys
     * built from an Overlay or from a raw id are interchangeable.
     */
    public static class OverlayHashKey {
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        private final String _key;

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof OverlayHashKey) {

                return _key.equals(((OverlayHashKey) other)._key);
            }

            return false;
        }

        @Override
        public String toString() {
            return _key;
        }

    }
}
