package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Represents locations of view controllers in a CollectionScrollPositionManager windows collection.
 * 
 * This class has no knowledge of view controller types. It does not manage view controllers, but provides tracking
 * information such as lifecycle state.
 */
public enum WindowLocation {
    /**
     * The sign of the distance gives the side: positive for right and down, negative for left and
     * up. Its size is 1 for NEAR and 2 for FAR. At the same distance, sub-priority orders right 0,
     * down 1, left 2 and up 3. Every location starts enabled.
     */
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true), NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true), NEAR_DOWN(
            LifecycleState.NEAR, 1, 1, true), NEAR_LEFT(LifecycleState.NEAR, -1, 2, true), NEAR_UP(
            LifecycleState.NEAR, -1, 3, true), FAR_RIGHT(LifecycleState.FAR, 2, 0, true), FAR_DOWN(
            LifecycleState.FAR, 2, 1, true), FAR_LEFT(LifecycleState.FAR, -2, 2, true), FAR_UP(LifecycleState.FAR, -2, 3,
            true);

    /**
     * Initial state, restored by reset().
     */
    private final LifecycleState _initialState;

    /**
     * Current lifecycle state of this window location.
     */
    private LifecycleState _state;

    /**
     * Static location within window definition to determine if to left or right, and how many pages away. This value
     * does not change.
     */
    private final int _distanceFromCenter;

    /**
     * Used to resolve priority while processing a given window location's lifecycle state.
     */
    private final int _subPriorityWithinWindow;

    /**
     * May be read and written from different threads, hence volatile.
     */
    private volatile boolean _enabled;

    /**
     * Each constant is one shared instance, so any state set on it is kept for every user until
     * reset().
     */
    private WindowLocation(LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow,
            boolean enabled) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(LifecycleState lifecycleState) {
        _state = lifecycleState;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Restores only the lifecycle state; the enabled flag keeps its last value.
     */
    public void reset() {
        _state = _initialState;
    }
}
