package com.briviza.services.portfolio.glide;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * A Glide DataFetcher that checks pinned content to see whether it is available locally,
 * and otherwise defaults to an HTTP fetch.
 * 
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {

	/**
	 * Set in the constructor, so it is available before Glide calls loadData.
	 */
	@Inject
	DpsSafeKeyGenerator _safeKeyGenerator;

	private DpsOkHttpFetcher _okHttpFetcher = null;
	private FileInputStream _fileInputStream = null;
	private final DpsGlideUrl _url;
	
	/**
	 * Construct the fetcher from the given url. 
	 * @param url the GlideUrl for this content.
	 */
	public DpsContentElementFetcher(DpsGlideUrl url) {
		_url = url;

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public InputStream loadData(Priority priority) throws Exception {

		// Pinned files are named by the safe key of this cache key. A different key type or
		// signature produces a different name and the lookup misses.
		DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
		String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);

		ContentElement contentElement = _url.getContentElement();
		FilteredCollection parentCollection = _url.getParentCollection();
		FilteredCollection pinCollection = null;
		
		// An explicit parent collection takes precedence over the element being a collection
		// itself.
		if (parentCollection != null) {
			// Use the passed-in parent collection
			pinCollection = parentCollection;
		} else if (contentElement instanceof FilteredCollection) {
			// Otherwise the content element may itself be the collection
			pinCollection = (FilteredCollection)contentElement;
		}
		
		if (pinCollection != null) {
			// Use the pinned version if it exists
			File result = loadFromPinnedStorage(pinCollection, safeKey);
			// If the downsampled file is missing, the original thumbnail's file is tried, but only
			// when an original URL was given.
			if (result == null && _url.getOriginalCacheKey() != null ) {
				// Fall back to the key of the original thumbnail
				DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
				String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
				result = loadFromPinnedStorage(pinCollection, origSafeKey);
			}
			if (result != null) {
				DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
				// The stream is kept so cleanup can close it.
				_fileInputStream = new FileInputStream(result);
				return _fileInputStream;
			}
		} else {
			DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", contentElement.getId());
		}
		
		// Use HTTP fetch if it is not pinned
		_okHttpFetcher = new DpsOkHttpFetcher(_url);
		return _okHttpFetcher.loadData(priority);
	}

	@Override
	public void cleanup() {
		// Closes whichever source loadData used; close failures are ignored.
		if (_fileInputStream != null) {
			try {
				_fileInputStream.close();
			}
			catch(IOException io) {
				// ignore
			}
			_fileInputStream = null;
		}
		if (_okHttpFetcher != null) {
			_okHttpFetcher.cleanup();
			_okHttpFetcher = null;
		}
	}

	@Override
	public String getId() {
		// uniquely identify the source data for this request
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
		// Nothing to cancel.
	}

	/**
	 * Returns null when no file with this name exists under the collection root.
	 */
	private File loadFromPinnedStorage(FilteredCollection pinCollection, String fileName) {
		File result = new File(pinCollection.getRoot(), fileName);
		if (!result.exists()) {
			result = null;
		}
		return result;
	}
}
