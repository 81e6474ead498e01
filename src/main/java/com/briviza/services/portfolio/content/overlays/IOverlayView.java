package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.IContent;

/**
 * This interface defines the signature for the methods that an overlay view implementing class must have.
 * <p>
 * The interface IContent is extended to add the specificities of an article overlay view.
 *
 */
public interface IOverlayView extends IContent {
	
	/**
	 * Implementing classes must return the overlay model that it is linked to.
	 */
	public Overlay getData();

    /**
     * Implementing classes must return the content context it is linked to.
     */
    public DynamicContentContext getContentContext();
		
}
