package com.briviza.services.portfolio.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for article content controllers. Holds a ready-to-display flag and passes its changes on to
 * registered handlers.
 */
public abstract class AbstractArticleContentViewController {

    protected final CollectionContext _collectionContext;
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    /**
     * Mirrors the signal's handlers so each handler is added to or removed from the signal at most
     * once, however often it is registered.
     */
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
    /**
     * Atomic, so that when the flag is set from several threads, each real change flips it and
     * dispatches exactly once.
     */
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    /**
     * -1 until setMaxDimensions assigns an index.
     */
    private int _viewableElementIndex = -1;
    protected boolean _visibleToUser = false;
    protected boolean _isFragmentAdded = true;

    /**
     * @param collectionContext context of the collection this content belongs to
     * @param signalFactory     factory used to create the ready-to-display signal
     */
    public AbstractArticleContentViewController(final CollectionContext collectionContext, SignalFactory signalFactory) {
        _collectionContext = collectionContext;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    /**
     * Set the maximum dimensions for this article content.
     *
     * @param maxDimension         dimensions of article content
     * @param viewableElementIndex index of element
     */
    public void setMaxDimensions(final Dimension maxDimension, final int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }

    public void setFragmentAdded(boolean fragmentAdded) {
        _isFragmentAdded = fragmentAdded;
    }

    abstract void updateWindowSize(final WindowSize maxSize);

    abstract void onLifecycleUpdateStarting();

    abstract void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState targetLifecycleState);

    /**
     * Add a memory estimate for this content at the given window location.
     *
     * @param windowLocation in the window
     */
    abstract boolean addMemoryEstimate(final WindowLocation windowLocation);

    abstract void setDistanceFromFocusArticle(final int distanceFromFocus, final boolean visibleToUser);

    abstract void setImmediateVisibility(final boolean visibleToUser);

    public abstract void setContentScaleToDefault();

    abstract View getView();

    // clean up any state that was used to render stuff, content, whatever.
    abstract void unloadController();

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        // Set.add returns false for a duplicate, so registering the same handler again leaves the
        // signal unchanged.
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }
    
    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        // Only handlers added through addReadyToDisplayHandler are removed from the signal.
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }

    protected void setReadyToDisplay(final boolean readyToDisplay) {
        // Compares against the opposite value, so setting the current value again dispatches
        // nothing. Handlers hear only false-to-true and true-to-false changes.
        if (_isReadyToDisplay.compareAndSet(!readyToDisplay, readyToDisplay)) {
            _readyToDisplaySignal.dispatch(readyToDisplay);
        }
    }

    /**
     * This base keeps no state, so it returns null.
     */
    public Bundle onSaveInstanceState() {
        return null;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {}
}
