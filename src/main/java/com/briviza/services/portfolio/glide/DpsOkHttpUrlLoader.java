package com.briviza.services.portfolio.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Used by Glide to obtain a DataFetcher that loads a GlideUrl over OkHttp.
 * 
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
	@Override
	public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
		// Each request gets its own fetcher, which holds the call and stream of that load.
		return new DpsOkHttpFetcher(model);
	}

	/**
	 * The default factory for {@link DpsOkHttpUrlLoader}s.
	 */
	public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
		@Override
		public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new DpsOkHttpUrlLoader();
		}

		@Override
		public void teardown() {
			// Do nothing.
		}
	}
}
