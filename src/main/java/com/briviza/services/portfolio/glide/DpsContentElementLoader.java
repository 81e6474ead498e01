package com.briviza.services.portfolio.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Used by Glide to obtain a DataFetcher for the given GlideUrl. 
 * 
 *
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
	@Override
	public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
		// Each request gets a new fetcher because the fetcher holds per-load streams. Width and
		// height are not passed on.
		return new DpsContentElementFetcher(model);
	}

	/**
	 * The default factory for {@link DpsContentElementLoader}s.
	 */
	public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {
		@Override
		public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			// The loader holds no state, so teardown has nothing to release.
			return new DpsContentElementLoader();
		}

		@Override
		public void teardown() {
			// Do nothing.
		}
	}
}
