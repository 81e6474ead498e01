/*
 * Glide cache key made of an id string and a signature key. Equality, hashing and the disk-cache
 * digest all combine both parts, so keys built from the same id and signature produce the same
 * safe key.
 */
package com.briviza.services.portfolio.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * This cache key class is used by DpsContentElementFetcher to build the
 * key for a thumbnail from its id and signature.
 *
 */
public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DpsOriginalKey that = (DpsOriginalKey) o;

        // Both id and signature must be non-null, since they are dereferenced here and in
        // hashCode.
        if (!id.equals(that.id)) {
            return false;
        }
        if (!signature.equals(that.signature)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // For example, id "a" (hash 97) gives 31 * 97 = 3007 plus the signature's hash.
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id goes in first as UTF-8 bytes, then the signature adds its own bytes; changing
        // this order changes every digest.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
