/*
 * Builds the views that show a collection tile, choosing the build path by the runtime type of the
 * tile's content. Raster content becomes a crossfade of an optional thumbnail background and a
 * full-size foreground. PDF content also gets a viewport layer and a scale factor taken from the
 * tile or the article width. Each AssetView gets its renderer from the injected RendererFactory,
 * and every view shares the injected SignalFactory. A null tile, or content that is neither raster
 * nor PDF, yields null. getContentForHtmlUri separately builds an HTML view for a URI.
 */
package com.briviza.services.portfolio.content;

import android.graphics.Rect;
import android.net.Uri;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.LoadPriority.ContentType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory
{
	@Inject
	RendererFactory _rendererFactory;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	public ContentFactory() { /* ignore */ }

	/**
	 * Convenience overload that passes sub-page index 0 and no sub-page region.
	 */
	public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, float closestZoomFactor)
	{
		return contentForTile(collectionContext, article, tile, 0, null, closestZoomFactor);
	}

	public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, int subPageIndex, Rect subPageRegion, float closestZoomFactor)
	{
		CrossfadeView view = null;
		if (tile != null)
		{
			// A thumbnail that is not a RasterAsset is treated as absent, so no background is
			// built from it.
			RasterAsset browseThumb = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset) tile.browseThumbnail : null;
			if (tile.content instanceof RasterAsset)
			{
				view = contentForRasterAsset(collectionContext, (RasterAsset) tile.content, browseThumb, closestZoomFactor);
			}
			else if (tile.content instanceof PdfAsset)
			{
				view = contentForPdfAsset(collectionContext, article, tile, browseThumb, subPageRegion, closestZoomFactor);
			}
		}

		return view;
	}

	private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset content, RasterAsset thumbnail, float closestZoomFactor)
	{
		// With no raster thumbnail there is no background layer, and raster layers always use a
		// scale of 1.
		AssetView backgroundView = thumbnail == null ? null : new AssetView(collectionContext, thumbnail, _rendererFactory.rendererForAsset(thumbnail), ContentType.TILE_BACKGROUND, closestZoomFactor, 1f, _signalFactory);
		AssetView foregroundView = new AssetView(collectionContext, content, _rendererFactory.rendererForAsset(content), ContentType.TILE_FOREGROUND, closestZoomFactor, 1f, _signalFactory);
		// Raster tiles pass null as the third layer, so they have no viewport view.
		CrossfadeView crossfadeView = new CrossfadeView(collectionContext.getActivity(), ContentType.TILE_BACKGROUND, backgroundView, foregroundView, null, _signalFactory, -1);
		return crossfadeView;
	}

	private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article article, Tile tile, RasterAsset thumbnail, Rect subPageRegion, float closestZoomFactor)
	{
		PdfAsset content = (PdfAsset) tile.content;

		DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", content.uri, thumbnail == null ? null : thumbnail.uri, subPageRegion);

		float scaleFactor;
		// Read unconditionally, although only the non-fit-to-screen branch uses it.
		Dimension articleDimensions = article.getDimensions();
		if (article.isFitToScreen())
		{
			// Fit to screen articles scale against the tile bounds, others against the article width.
			scaleFactor = (float) tile.bounds.width() / tile.dimensions.width; 
		}
		else
		{
			// Example: article width 768 and tile width 1536 give 768 / 1536 = 0.5.
			scaleFactor = (float) articleDimensions.width / tile.dimensions.width;
		}

		// avoid a zero scaling factor
		if (scaleFactor == 0)
		{
			// The factor can only be zero when the numerator width is 0. Falling back to 1 keeps
			// every layer below from getting a zero scale.
			scaleFactor = 1;
			DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", content.uri);
		}

		AssetView backgroundView = null;

		// A sub-page region takes precedence over the thumbnail. The background then renders that
		// region from the PDF itself at one eighth of the factor, for example 0.5 / 8 = 0.0625.
		if (subPageRegion != null)
		{
			backgroundView = new AssetView(collectionContext, content, _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), ContentType.TILE_BACKGROUND, closestZoomFactor, scaleFactor / 8f, _signalFactory);
		}
		else if (thumbnail != null)
		{
			backgroundView = new AssetView(collectionContext, thumbnail, _rendererFactory.rendererForAsset(thumbnail), ContentType.TILE_BACKGROUND, closestZoomFactor, scaleFactor, _signalFactory);
		}

		AssetView foregroundView;
		if (article.isFitToScreen())
		{
			foregroundView = new AssetView(collectionContext, content, _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), ContentType.TILE_FOREGROUND, closestZoomFactor, scaleFactor, _signalFactory);
		}
		else
		{
			// Relies on rendererForPdfAsset returning a PdfAssetRenderer. Any other type makes
			// this cast throw ClassCastException.
			foregroundView = new PdfAssetView(collectionContext, content, (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), ContentType.TILE_FOREGROUND, closestZoomFactor, scaleFactor, _signalFactory);
		}
		// Differs from the foreground renderer only in passing true as the second argument to
		// rendererForPdfAsset.
		AssetView viewportView = new AssetView(collectionContext, content, _rendererFactory.rendererForPdfAsset(content, true, subPageRegion), ContentType.TILE_VIEWPORT, closestZoomFactor, scaleFactor, _signalFactory);
		CrossfadeView crossfadeView = new CrossfadeView(collectionContext.getActivity(), ContentType.TILE_BACKGROUND, backgroundView, foregroundView, viewportView, _signalFactory, -1);

		return crossfadeView;
	}
	
	public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext,
			DynamicContentContext dynamicContentContext, Uri htmlUri, boolean isMigrated)
	{
		DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
		// The anchor comes from getAndResetNamedAnchor on the dynamic content, read at the moment
		// the view is built.
		HtmlAssetView view = new HtmlAssetView(collectionContext, dynamicContentContext, htmlUri,
				ContentType.TILE_FOREGROUND, dynamicContentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isMigrated);
		return view;
	}
}
