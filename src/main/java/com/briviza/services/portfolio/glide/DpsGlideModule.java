package com.briviza.services.portfolio.glide;

import android.content.Context;

import com.briviza.services.portfolio.MainApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

/**
 * Glide module that configures the disk cache and registers the
 * application's model loaders.
 * 
 */
public class DpsGlideModule implements GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.DEFAULT);
		
		builder.setDiskCache(new DiskCache.Factory() {
			@Override
			public DiskCache build() {
				// getExternalCacheDir returns null when external storage is unavailable; internal
				// cache is used then.
				File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
				if (cacheDir == null) {
					cacheDir = MainApplication.getAppContext().getCacheDir();
				}
				File cacheLocation = new File(cacheDir, "DpsDiskCache");
				// The mkdirs result is ignored because it also returns false when the directory
				// already exists.
				cacheLocation.mkdirs();
				// 250 * 1024 * 1024 = 262,144,000 bytes, which still fits in an int.
				return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
			}
		});
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// Loads GlideUrl models through DpsOkHttpUrlLoader.
		glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
		
		// Loads DpsGlideUrl models from pinned images first, and defaults to a DpsOkHttpFetcher
		// network load.
		glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
	}
}
