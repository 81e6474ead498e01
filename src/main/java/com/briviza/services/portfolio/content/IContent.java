package com.briviza.services.portfolio.content;

import android.view.View;

import com.briviza.services.portfolio.content.delegates.IContentLifecycle;

/**
 * This interface represents a content object.
 * Each content object provides its own View and its own lifecycle delegate.
 */
public interface IContent
{

    /**
     * Get the view of this content object.
     * 
     * @return The view of this content object.
     */
    public View getView();

    /**
     * Get the lifecycle delegate of this content object.
     * 
     * @return The lifecycle delegate of this content object.
     */
    public IContentLifecycle getLifecycleDelegate();

    /**
     * Get the memory estimate of this content object for the given
     * lifecycle state.
     * 
     * @return The estimated memory in use by this object.
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

    /**
     * Set the layer type for the content if it supports layering
     * 
     * @param layerType
     */
    public boolean setLayerType(int layerType);
}
