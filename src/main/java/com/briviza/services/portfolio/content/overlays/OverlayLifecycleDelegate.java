/*
 * Adds delayed, cancellable auto-start to the shared content lifecycle of an overlay. After each
 * superclass callback, onInView, onFocus and visibility-blocker removal try to start. onNear,
 * onFar, onExitFar and a fragment stop cancel a pending start, and onUnfocus discards it. At most
 * one DelayedStarter is held in _starter. It optionally waits on the executor's thread, rechecks
 * canAutoStart, and calls the onAutoStart hook. When a binding service is present, the overlay is
 * registered with it on entering in-view, near or far, and unregistered on exitFar.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * Base class for handling overlay lifecycle (hidden, loaded, etc.).
 */
public class OverlayLifecycleDelegate
       extends ContentLifecycleDelegate {

    /**
     * A non-null _starter means a start is pending or has already fired. autoStart schedules
     * nothing more until it is cleared.
     */
    private DelayedStarter                      _starter;
    private OverlayBindingActionService         _bindingService;

    private boolean                             _autoStart;
    private int                                 _autoStartDelay;


    /**
     * The executor and context are null when the binding-service-only constructor is used. That
     * constructor also disables auto-start.
     */
    private Executor _executor;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;


    // Constructors

    public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay, final CollectionContext context, Executor executor, SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean shouldAutoStart, int autoStartDelay, final CollectionContext context, Executor executor, SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        _context = context;
        if (_context != null) {
            // A fragment stop cancels a pending start unless the activity is only changing
            // configuration, so the start survives something like a rotation.
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void data) {
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };
            // The handler stays attached to the fragment's stopped signal until onExitFar removes
            // it.
            context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        } else {
            _fragmentPausedHandler = null;
        }
    }

    // ContentLifecycleDelegate

    @Override
    public void               onInView() {
        registerWithBindingService();
        super.onInView();
        // autoStart is attempted last, so canAutoStart sees whatever state and focus
        // super.onInView leaves.
        autoStart();
    }

    /**
     * Does nothing here and is meant to be overridden. It runs on the executor's thread when one
     * is used, otherwise on the caller's thread.
     */
    public void               onAutoStart() {}

    /**
     * Outside IN_VIEW this only logs. Inside IN_VIEW it only cancels a pending auto-start, and
     * starting is left to the caller.
     */
    public void               manuallyStart() {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void                onNear(int subPriority, WindowLocation location) {
        registerWithBindingService();
        super.onNear(subPriority, location);
        // cancelAutoStart keeps a starter that already fired, so a later onInView does not start
        // twice. Only resetAutoStart, called on unfocus, allows a fresh start.
        cancelAutoStart();
    }

    @Override
    public void                onFar(int subPriority, WindowLocation location) {
        registerWithBindingService();
        super.onFar(subPriority, location);
        cancelAutoStart();
    }

    @Override
    public void                onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void               onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void               onUnfocus() {
        super.onUnfocus();
        resetAutoStart();
    }

    @Override
    public boolean            removeVisibilityBlocker(Object blocker) {
        // Every blocker removal retries, and autoStart returns early while other blockers remain.
        boolean setVisible = super.removeVisibilityBlocker(blocker);
        autoStart();
        return setVisible;
    }

    // Private
    protected boolean canAutoStart() {
        // This is checked before scheduling and again in run after the delay, since state, focus
        // or blockers can change meanwhile.
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }
    private void autoStart() {

        if (!_autoStart) {
            return;
        }

        if (_starter != null) {
            return;
        }

        if (!canAutoStart()) {
            return;
        }

        // Without a delay, start on the executor if there is one, otherwise right away
        if (_autoStartDelay <= 0) {
            // With a zero or negative delay and no executor, run executes synchronously, so
            // onAutoStart can fire inside onInView, onFocus or removeVisibilityBlocker.
            _starter = new DelayedStarter(0);
            if (_executor != null) {
                _executor.execute(_starter);
            } else {
                _starter.run();
            }
        } else {
            // A positive delay always goes to _executor, so this needs an executor; the wait
            // blocks one of its threads.
            _starter = new DelayedStarter(_autoStartDelay);
            _executor.execute(_starter);
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            // Clears the starter even if it already fired, which is why a later focus can start
            // again.
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        // If cancel reports that the start already happened, _starter is kept, which blocks
        // further auto-starts.
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            // Assumes the content is an IOverlayView whose dynamic content is an Article; any
            // other type fails the cast.
            Article post = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(post, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article post = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(post, overlay);
        }
    }

    // Private class

    private class DelayedStarter implements Runnable {

        // Data

        private int                             _delay;
        private boolean                         _canceled = false;
        private boolean                         _hasStarted = false;

        // Constructors

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        // Public

        @Override
        public synchronized void run() {
            // wait releases this starter's monitor, so cancel can enter, set _canceled and
            // notifyAll to end the wait early. An interrupt also falls through to the final check.
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                }
            }

            // final tests before auto start
            if (!_canceled && canAutoStart()) {
                // Recording the start under the lock makes a later cancel return false.
                _hasStarted = true;
                onAutoStart();
            } else if (_starter == this) {
                // Not started, so removing a blocker or a later focus may try again.
                _starter = null;
            }
        }

        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            // Because run and cancel share the monitor, cancel lands either before the final check
            // and prevents the start, or after it and returns false.
            return !_hasStarted;
        }
    }
}
