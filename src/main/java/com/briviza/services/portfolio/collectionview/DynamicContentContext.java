package com.briviza.services.portfolio.collectionview;

import android.os.Build;

import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bundles an element, its dynamic content, and its shared resources indexed by entity id.
 */
public class DynamicContentContext {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final Map<String, SharedResource> _sharedResources;

    private final boolean _enableWebViewCaching;

    public DynamicContentContext(
            CollectionElement collectionElement,
            DynamicContent dynamicContent,
            List<SharedResource> sharedResources) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // If two resources share an entity id, the later one in the list replaces the earlier. A
        // null list throws in the loop.
        Map<String, SharedResource> sharedResourceMap = new HashMap<>();
        for (SharedResource sharedResource : sharedResources) {
            sharedResourceMap.put(sharedResource.getEntityId(), sharedResource);
        }
        _sharedResources = sharedResourceMap;

        // If shared resources are defined but device is less than API21 deactivate cache
        _enableWebViewCaching =
                _sharedResources == null ||
                _sharedResources.isEmpty() ||
                Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Return the associated collection element.
     * @return the associated collection element
     */
    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Return the dynamic content referenced by the associated element.
     * @return the dynamic content referenced by the associated element
     */
    public DynamicContent getDynamicContent() {
        return _dynamicContent;
    }

    /**
     * Return any shared resources which apply to the associated element.
     * @return any shared resources which apply to the associated element
     */
    public Map<String, SharedResource> getSharedResources() {
        // Returns the internal map itself. The caching flag was computed once in the constructor,
        // so changes made through this map do not update it.
        return _sharedResources;
    }


    /**
     * Return whether or not the web view cache is enabled.
     * @return whether or not the web view cache is enabled
     * @see #_enableWebViewCaching
     */
    public boolean isWebViewCachingEnabled() {
        return _enableWebViewCaching;
    }
}
