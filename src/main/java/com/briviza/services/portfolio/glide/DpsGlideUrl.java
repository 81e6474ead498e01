package com.briviza.services.portfolio.glide;

import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * Used by Glide to acquire and identify the URL for a thumbnail image.
 * 
 */
public class DpsGlideUrl extends GlideUrl {

	private final ContentElement _contentElement;
	private final FilteredCollection _parentCollection;
	private final String _originalUrl;
	private final String _downSampledUrl;
	
	/**
	 * Creates a DpsGlideUrl for use in a Glide load request of downsampled 
	 * thumbnail images.
	 * @param contentElement the ContentElement for the thumbnail.
	 * @param parentCollection the parent collection of the ContentElement if any.
	 * @param downSampledUrl the URL of the thumbnail.
	 * @param originalUrl the URL of the original thumbnail, used to locate
	 * the original thumbnail when the downsampled one is not found.
	 */
	public DpsGlideUrl(ContentElement contentElement, FilteredCollection parentCollection, String downSampledUrl, String originalUrl) {
		// Glide's cache key is therefore derived from the downsampled URL.
		super(downSampledUrl);
		_contentElement = contentElement;
		_parentCollection = parentCollection;
		// May be null, in which case there is no fallback to the original thumbnail.
		_originalUrl = originalUrl;
		_downSampledUrl = downSampledUrl;		
	}
	
	/**
	 * @return the ContentElement associated with the thumbnail.
	 */
	public ContentElement getContentElement() {
		return _contentElement;
	}
	
	/**
	 * @return the parent collection of the ContentElement if any.
	 */
	public FilteredCollection getParentCollection() {
		return _parentCollection;
	}
	
	/**
	 * @return the cache key of the original thumbnail URL, or null if there
	 * is no original URL.
	 */
	public String getOriginalCacheKey() {
		String cacheKey = null;
		if (_originalUrl != null) {
			// Built through GlideUrl so the key has the same form as the downsampled one. It is
			// recomputed on every call.
			GlideUrl origGlideUrl = new GlideUrl(_originalUrl);
			cacheKey = origGlideUrl.getCacheKey();
		}
	
		return cacheKey;
	}
	
	/**
	 * Returns the downsampled thumbnail URL passed in to the constructor.
	 */
	@Override
	public String toStringUrl() {
		// Returns the same URL that was passed to super.
		return _downSampledUrl;
	}
}
