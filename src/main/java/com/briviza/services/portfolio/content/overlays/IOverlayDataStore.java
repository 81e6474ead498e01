package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.articlemodel.Overlay;

/**
 * This interface define the signature for a class that is able to store and retrieve data from the article overlay views.
 * <p>
 * The data is associated with an overlay object in the article.
 * This data can be anything and the implementation is left up to the implementing class.
 * 
 */
public interface IOverlayDataStore {

    /**
     * Retrieves the data for an overlay object.
     * <p>
     * @param overlay The overlay object to the one which data should be retrieved.
     * @return The data stored for the overlay.
     */
    public Object retrieveDataForOverlay(Overlay overlay);
    
    /**
     * Stores some data for an overlay.
     * <p>
     * @param overlay The overlay for which the data should be stored.
     * @param overlayData The data to store for the overlay.
     */
    public void storeDataForOverlay(Overlay overlay, Object overlayData);

}
