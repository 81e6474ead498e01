package com.briviza.services.portfolio.glide;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Computes the file name Glide's disk cache gives an entry: the hex SHA-256 digest of the key's
 * disk cache bytes. Pinned thumbnails are stored under the same names, so that a thumbnail is found
 * both in the Glide cache and in a pinned collection.
 * 
 */
@Singleton
public class DpsSafeKeyGenerator {

	/**
	 * Recently computed names, so that the digest is not recomputed for every lookup.
	 */
	private final LruCache<Key, String> _keyToSafeKey = new LruCache<Key, String>(1000);

	@Inject
	public DpsSafeKeyGenerator() {
	}

	/**
	 * @param key the cache key, e.g. a {@link DpsOriginalKey}.
	 * @return the name of the file holding the key's data, or null if the digest could not be computed.
	 */
	public String getSafeKey(Key key) {
		String safeKey;
		synchronized (_keyToSafeKey) {
			safeKey = _keyToSafeKey.get(key);
		}
		if (safeKey == null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				key.updateDiskCacheKey(messageDigest);
				safeKey = Util.sha256BytesToHex(messageDigest.digest());
			} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
				DpsLog.e(DpsLogCategory.PINNING, e, "Failed to compute the safe key of %s", key);
				return null;
			}
			synchronized (_keyToSafeKey) {
				_keyToSafeKey.put(key, safeKey);
			}
		}
		return safeKey;
	}
}
