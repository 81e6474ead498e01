package com.briviza.services.portfolio.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * The disk cache Glide uses, kept where code outside Glide can reach it: pinning copies thumbnails
 * that Glide has already downloaded instead of downloading them again. Glide's own
 * {@link DiskLruCacheWrapper} does the work; its entries are named as {@link DpsSafeKeyGenerator}
 * names them.
 * 
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

	private static DpsDiskLruCacheWrapper _wrapper = null;

	private final DiskCache _diskCache;

	/**
	 * Returns the disk cache in the given directory, creating it on the first call; later calls
	 * return the same cache whatever their arguments.
	 * 
	 * @param directory the cache directory.
	 * @param maxSize the maximum size of the cache in bytes.
	 */
	public static synchronized DiskCache get(File directory, int maxSize) {
		if (_wrapper == null) {
			_wrapper = new DpsDiskLruCacheWrapper(DiskLruCacheWrapper.get(directory, maxSize));
		}
		return _wrapper;
	}

	/**
	 * @return the disk cache, or null until Glide has created it.
	 */
	public static synchronized DiskCache get() {
		return _wrapper;
	}

	protected DpsDiskLruCacheWrapper(DiskCache diskCache) {
		_diskCache = diskCache;
	}

	/**
	 * @return the cached file of the key, or null if it is not cached.
	 */
	@Override
	public File get(Key key) {
		return _diskCache.get(key);
	}

	@Override
	public void put(Key key, Writer writer) {
		_diskCache.put(key, writer);
	}

	@Override
	public void delete(Key key) {
		_diskCache.delete(key);
	}

	@Override
	public void clear() {
		_diskCache.clear();
	}
}
