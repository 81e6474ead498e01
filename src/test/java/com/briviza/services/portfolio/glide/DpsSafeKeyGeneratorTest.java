package com.briviza.services.portfolio.glide;

import com.briviza.services.portfolio.MainApplication;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.signature.EmptySignature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * A thumbnail's safe key, built as pinning and the thumbnail fetcher build it (a DpsGlideUrl's cache key under an
 * empty signature), is the same for the same URL and size, differs for another size, and names the file Glide's
 * disk cache keeps for that key, so that pinning finds what Glide has cached.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsSafeKeyGeneratorTest {
    private static final String THUMBNAIL = "http://localhost:18080/edge/publication/p/article/welcome/images/thumbnail.png?size=";

    @Test
    public void sameUrlAndSizeGiveTheSameKeyWhichNamesTheCachedFile() throws IOException {
        DpsSafeKeyGenerator generator = MainApplication.getApplication().getApplicationGraph().get(DpsSafeKeyGenerator.class);

        String key = generator.getSafeKey(key(THUMBNAIL + 256));
        assertEquals(key, generator.getSafeKey(key(THUMBNAIL + 256)));
        assertNotEquals(key, generator.getSafeKey(key(THUMBNAIL + 512)));

        File directory = new File(MainApplication.getAppContext().getCacheDir(), "DpsDiskCache");
        DiskCache cache = DpsDiskLruCacheWrapper.get(directory, 1024 * 1024);
        cache.put(key(THUMBNAIL + 256), new DiskCache.Writer() {
            @Override
            public boolean write(File file) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(1);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        File cached = cache.get(key(THUMBNAIL + 256));
        assertTrue(cached.isFile());
        assertTrue(cached.getName(), cached.getName().startsWith(key + "."));
    }

    private static DpsOriginalKey key(String url) {
        return new DpsOriginalKey(new DpsGlideUrl(null, null, url, null).getCacheKey(), EmptySignature.obtain());
    }
}
