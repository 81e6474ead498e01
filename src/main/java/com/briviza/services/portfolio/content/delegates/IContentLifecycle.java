package com.briviza.services.portfolio.content.delegates;

import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.signal.Signal;

/**
 * Lifecycle methods for managing content that implements
 * {@link com.briviza.services.portfolio.content.IContent IContent}.
 */
public interface IContentLifecycle
{
    /**
     * Related to {@link IContent#onOutside()}.
     *
     */
    void onOutside();

    /**
     * Related to {@link IContent#onFar(int, WindowLocation) IContent#onFar(int,
     * WindowLocation)}.
     *
     */
    void onFar(int subPriority, WindowLocation location);

    /**
     * Related to {@link IContent#onNear(int, WindowLocation) IContent#onNear(int,
     * WindowLocation)}.
     *
     */
    void onNear(int subPriority, WindowLocation location);
    
    /**
     * Related to {@link IContent#onInView() IContent#onInView()}.
     *
     */
    void onInView();
    
    /**
     * Related to {@link IContent#onExitInView()}.
     *
     */
    void onExitInView();

    /**
     * Related to {@link IContent#onExitFar()}.
     *
     */
    void onExitFar();

    /**
     * Related to {@link IContent#onFocus()}.
     *
     */
    void onFocus();

    /**
     * Related to {@link IContent#onUnfocus()}.
     *
     */
    void onUnfocus();
    
    
    /**
     * A rendering of this enum's declaration order also drives comparisons by ordinal; see
     * LifecycleState below.
     */
    public LifecycleState getLifecycleState();
    
    public boolean isFocused();
    
    
    public void setReadyState(ReadyState state);
    
    public ReadyState getReadyState();
    
    /**
     * Adding the same handler twice registers it once.
     */
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
    
    
    /**
     * Both return true only when the call changes visibility: the first blocker added or the last
     * one removed.
     */
    public boolean addVisibilityBlocker(Object blocker);
    public boolean removeVisibilityBlocker(Object blocker);
    
    /**
     * Dispatches the View visibility constant that was just applied.
     */
    public Signal<Integer> getChangingVisibilitySignal();
    
    
    
    /**
     * Order matters. HtmlAssetLifecycleDelegate compares ordinals, so states run from EXIT_FAR,
     * the furthest, up to IN_VIEW. Reordering them changes that behaviour.
     */
    public enum LifecycleState
    {
        EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
    }
    
    /**
     * Ready-to-display handlers are notified whenever this value changes.
     */
    public enum ReadyState
    {
        NONE,
        PARTIAL,
        FULL
    }
}
