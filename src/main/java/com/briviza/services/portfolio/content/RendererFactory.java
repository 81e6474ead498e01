package com.briviza.services.portfolio.content;

import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.pdf.PdfLibrary;
import com.briviza.services.portfolio.pdf.PdfManager;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.PrioritizedTaskScheduler;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class to prepare renderers for {@link Asset} instances.
 *
 * @see AbstractRenderer
 * @see Asset
 */
@Singleton
public class RendererFactory {
	@Inject
	PdfManager _pdfManager;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	FileUtils _fileUtils;

	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

	/**
	 * Creates a new instance
	 *
	 * @param backgroundExecutor
	 */
	@Inject
	public RendererFactory( final BackgroundExecutor backgroundExecutor ) {
		_executor = backgroundExecutor;
		// Each asset kind gets its own scheduler on the shared executor, so PDF and raster work
		// queue separately. As this class is a singleton, every renderer it creates shares these
		// two schedulers.
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>( _executor, 1 );
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>( _executor, 1 );
	}

	/**
	 * Returns a renderer to render bitmaps of the specified {@link Asset}
	 *
	 * @param asset
	 * @return
	 */
	public AbstractRenderer rendererForAsset( final Asset asset ) {
		AbstractRenderer renderer;
		if( asset instanceof PdfAsset ) {
			// Ordinary PDF renderers use no explicit scaling and no sub-page region.
			renderer = new PdfAssetRenderer( (PdfAsset)asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils );
			// Only PDF renderers receive the asset's declared size; raster renderers do not.
			renderer.setContentDeclaredSize( asset.size );
		}
		else if( asset instanceof RasterAsset ) {
			renderer = new RasterAssetRenderer( (RasterAsset)asset, _rasterScheduler, _bitmapFactory );
		}
		else {
			// A null asset fails both instanceof checks and throws NullPointerException here, not
			// IllegalArgumentException.
			throw new IllegalArgumentException( "Invalid asset type: " + asset.getClass().getName() );
		}
		return renderer;
	}

	/**
	 * Returns a renderer to render bitmaps of the specified {@link PdfAsset}. The rendering scales of sub page regions are controlled explicitly.
	 *
	 * @param asset
	 * @param explicitScaling
	 * @param subPageRegion
	 * @return
	 */
	public AbstractRenderer rendererForPdfAsset( final PdfAsset asset, final boolean explicitScaling, final Rect subPageRegion ) {
		// Same scheduler and collaborators as rendererForAsset. Only the scaling mode and the
		// sub-page region differ.
		final AbstractRenderer renderer = new PdfAssetRenderer( asset, _pdfScheduler, _pdfManager, explicitScaling, subPageRegion, _threadUtils, _bitmapFactory, _fileUtils );
		renderer.setContentDeclaredSize( asset.size );
		return renderer;
	}

	public void logResourceInformation() {
		final PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
		pdfLibrary.logResourceInformation();
	}

}
