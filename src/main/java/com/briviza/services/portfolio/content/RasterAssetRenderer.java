/*
 * Produces a raster asset's bitmap by decoding the file at its URI's path through the injected
 * bitmap factory. Scheduling is left to the base renderer using the supplied scheduler.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

/**
 * An {@link AbstractRenderer} for {@link RasterAsset} objects
 *
 * @see AbstractRenderer
 */
public class RasterAssetRenderer extends AbstractRenderer {

	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;

	public RasterAssetRenderer( final RasterAsset asset, final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler, final BitmapFactory bitmapFactory ) {
		super( scheduler );
		_asset = asset;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap render() {
		// Only the URI's path is passed, so the asset is read as a local file.
		return _bitmapFactory.decodeFile( _asset.uri.getPath() );
	}

	@Override
	public String toString() {
		// Used for logging and carries the renderer type and asset URI.
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}

}
