package com.briviza.services.portfolio.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a downloaded article: its article.xml (pages, read by ArticleXmlSaxParser) and its optional overlays XML,
 * into an {@link ArticleDescriptor} with one {@link Tile} per page and the overlays attached to the tiles they
 * cover.
 * <p>
 * <b>Tiles.</b> Page i becomes tile i, its content rendition a RasterAsset (raster), PdfAsset (pdf; an href
 * "file.pdf#N" names page N, 1-based, default 1) or HtmlAsset (web), its thumbnail and scrubber renditions the
 * tile's browse and scrubber thumbnails. Tiles are stacked in article coordinates: side by side, one article size
 * each, for a fit-to-screen horizontal article; else top to bottom, one article height each for a paged
 * fit-to-screen article, or the rendition's height scaled to the article width for smooth-scrolling and
 * non-fit-to-screen (fit-width) articles. A page without a size takes its tile's size.
 * </p>
 * <p>
 * <b>Overlays XML.</b> Attribute names are the model's field names; booleans are "true" or anything else (false),
 * colours hex RRGGBB with an optional 0..1 alpha attribute, durations and delays in milliseconds unless noted.
 * Document order is z order (first = bottom).
 * <pre>
 * &lt;overlays version="1.7"&gt;        version below MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION: not read
 *   &lt;overlay id type x y width height [contentDescriptionForAutomation] ...&gt;
 *     &lt;asset source [type="raster|pdf|web"] [tag] [id] [width height]/&gt;   size defaults to the overlay's
 *     &lt;onEvent type="click|doubleclick|enterview" [target]&gt; ACTION &lt;/onEvent&gt;   (bindable overlays)
 *     &lt;match [target] attributeToMatch valueToMatch attributeToSet valueToSetIfMatch valueToSetIfNoMatch/&gt;
 *   &lt;/overlay&gt;
 * &lt;/overlays&gt;
 * </pre>
 * Top-level x, y are article coordinates; children's are relative to their parent overlay. A binding without a
 * target listens to its own overlay; an action without a target acts on the binding's overlay. Types (OverlayType
 * wire names) and what they read:
 * <ul>
 * <li>image: scalingBehavior (isomorphic|anisomorphic|none), vertical/horizontalJustification, backgroundColor,
 * backgroundAlpha, pdfBackgroundColor; assets: the untagged one, tag "thumbnail".</li>
 * <li>button: stateTransitionDuration; assets: untagged (normal), tags "down", "selected", "disabled".</li>
 * <li>hyperlink: uri (as given, e.g. navto://, http://), uriDescription, requestNavigationConfirmation,
 * openInApplication; assets: untagged (up), tag "down".</li>
 * <li>webview: uri (relative = a file of the article), autoStart, autoStartDelay, hasSoftBottom,
 * useTransparentBackground, userInteractionEnabled, scaleContentToFit, isTrustedContent.</li>
 * <li>video: source (a file of the article) or uri (remote), playInContext, showControlsByDefault, autoStart,
 * autoStartDelay, hideWhenFinishedPlaying, allowPause.</li>
 * <li>audio: source or uri, autoStart, autoStartDelay, continuePlayingInBackground; assets tagged "play" and
 * "pause" (frames shown while playing / paused, in order).</li>
 * <li>360 (image sequence): the assets in order, circularViewEnabled, swipeEnabled, tapEnabled, framesPerSecond,
 * autoStart, autoStartDelay, loopCount, autoPlayStopAtLast, reverseImageOrder.</li>
 * <li>imagepan: one asset (with its full size), &lt;initialViewport x y width height/&gt;,
 * &lt;anchorPoint x y/&gt; (fractions, default 0.5).</li>
 * <li>container: child &lt;overlay&gt;s, &lt;state id overlays="childId,childId"/&gt;, &lt;event
 * type="horizontalSwipe|verticalSwipe" handler="changeState|scroll" [reverseDirection]/&gt;, defaultState (default:
 * the first state), hiddenUntilTriggered, circularViewEnabled, stateTransitionDuration, showScrollIndicators,
 * layoutPolicy (none|snap). With states it is a multi-state overlay (changeState events set the swipe behavior;
 * its property "state" is the current state id); without, a scrollable frame.</li>
 * <li>scrollable frame: a container that is always a scrollable frame: it scrolls only along the axes of its
 * "scroll" events; the scrollable area is the frame plus all its children.</li>
 * <li>slideshow (seconds for its times): assets with ids, &lt;displayBounds x y width height/&gt;, &lt;button x
 * y width height defaultId selectedId targetId [stopEnabled]/&gt;, crossFadeImages, crossFadeImageDelay,
 * defaultSelected, autoStart, autoStartDelay, autoTransitionDuration, loopCount, reverseImageOrder, tapEnabled,
 * swipeEnabled, swipeStop, autoPlayStopAtLast. Becomes a multi-state overlay (one state per slide, i.e. per asset
 * no button names) and one button overlay per button, showing the slide targetId and looking pressed while it
 * shows.</li>
 * <li>ad: provider, slotName, &lt;keyword&gt;text&lt;/keyword&gt;, &lt;blockingKeyword&gt;,
 * &lt;keyValue key value/&gt;. panorama: up/down/left/rightLimit, rotX, rotY, initial/min/maxFieldOfView,
 * useRectilinearFieldOfView, six face assets in order. (No view draws these.) application: skipped.</li>
 * </ul>
 * ACTION is one of &lt;openLink uri [requestConfirmation] [openInApp]/&gt;, &lt;changeState state/&gt;,
 * &lt;nextState/&gt; and &lt;previousState/&gt; [stopAtEnd], &lt;playSlideshow [delayInMs] [stopAtEnd]
 * [reverseDirection] [toggle] [stateTransitionDurationInMs]/&gt;, &lt;start [stopAtEnd]/&gt;, &lt;stop/&gt;,
 * &lt;pause/&gt;, &lt;reset/&gt;, &lt;setProperty propertyName propertyValue/&gt;, &lt;sleep timeInMs/&gt;, or a
 * &lt;sequence&gt; / &lt;parallel&gt; group of actions; each takes [target] and [loopCount].
 * </p>
 */
@Singleton
public class ArticleXmlReader {

	@Inject
	public ArticleXmlReader() {
	}

	/**
	 * Reads the article. Both streams are closed on every path.
	 *
	 * @param article the article read; its fit-to-screen flag decides how the pages are stacked.
	 * @param articleXml the article.xml stream.
	 * @param overlaysXml the overlays XML stream, or null when the manifest names none.
	 * @param root the article's folder, which relative paths are resolved against.
	 * @param verifyPageFiles if true, every page file (content, thumbnail, scrubber) must already be in root.
	 * @return the article descriptor with tiles, pages, overlays and isLegacyFolioFormat false.
	 * @throws ArticleReaderException when a file is malformed, of a format version that is no longer supported, or
	 *             a page file is missing.
	 */
	public ArticleDescriptor readArticleXml(Article article, InputStream articleXml, InputStream overlaysXml, File root,
			boolean verifyPageFiles) throws ArticleReaderException {
		try {
			final Uri rootUri = Uri.fromFile(root);
			final ArticleDescriptor descriptor = ArticleXmlSaxParser.parseArticleXmlToInternalModel(articleXml, rootUri, null);
			descriptor.tiles = createTiles(descriptor, article == null || article.isFitToScreen());
			descriptor.pages = descriptor.tiles.size();
			descriptor.isLegacyFolioFormat = false;
			descriptor.overlays = overlaysXml == null ? new ArrayList<Overlay>() : OverlaysXmlSaxParser.parseOverlaysXml(overlaysXml, rootUri);
			attachOverlaysToTiles(descriptor.overlays, descriptor.tiles);
			if (verifyPageFiles) {
				verifyPageFiles(descriptor.tiles, root);
			}
			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Read article %s: %d pages, %d overlays", root, descriptor.pages, descriptor.overlays.size());
			return descriptor;
		} catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article xml!");
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article xml");
			throw new ArticleReaderException(e);
		} finally {
			AbstractXmlSaxParser.close(articleXml);
			AbstractXmlSaxParser.close(overlaysXml);
		}
	}

	/**
	 * One tile per page of descriptor.assets, indexed 0..n-1, laid out as described in the class comment. An
	 * article without a valid size takes the first page's.
	 */
	static List<Tile> createTiles(final ArticleDescriptor descriptor, final boolean isFitToScreen) {
		final List<Tile> tiles = new ArrayList<Tile>();
		if (descriptor.assets == null || descriptor.assets.isEmpty()) {
			return tiles;
		}
		if ((descriptor.dimensions == null || !descriptor.dimensions.isValid()) && descriptor.assets.get(0).content.size.isValid()) {
			final Dimension first = descriptor.assets.get(0).content.size;
			descriptor.dimensions = new Dimension(first.width, first.height);
		}
		final Dimension dimensions = descriptor.dimensions == null ? new Dimension() : descriptor.dimensions;
		final boolean isHorizontal = isFitToScreen && descriptor.layoutPolicy == LayoutType.HORIZONTAL;
		final boolean isScaledHeight = !isHorizontal && (!isFitToScreen || Boolean.TRUE.equals(descriptor.isSmoothscrolling));

		int offset = 0;
		for (int i = 0; i < descriptor.assets.size(); ++i) {
			final ContentStackAsset page = descriptor.assets.get(i);
			final Rect bounds;
			if (isHorizontal) {
				bounds = new Rect(offset, 0, offset + dimensions.width, dimensions.height);
				offset = bounds.right;
			} else {
				int height = dimensions.height;
				if (isScaledHeight && page.content.size.isValid() && dimensions.width > 0) {
					height = Math.round((float) dimensions.width * page.content.size.height / page.content.size.width);
				}
				bounds = new Rect(0, offset, dimensions.width, offset + height);
				offset = bounds.bottom;
			}
			if (page.content.size.isNull()) {
				page.content.size = new Dimension(bounds.width(), bounds.height());
			}
			tiles.add(new Tile(i, createAsset(page.content), page.content.size, bounds, createAsset(page.thumbnail), createAsset(page.scrubber)));
		}
		return tiles;
	}

	private static Asset createAsset(final AssetRendition rendition) {
		return rendition == null ? null : OverlaysXmlSaxParser.createAsset(rendition.type, rendition.uri, rendition.source, rendition.size);
	}

	/**
	 * Links each top-level overlay with the tiles its bounds intersect, in both directions; the overlays nested in
	 * multi-state overlays and scrollable frames get the tiles of their top-level overlay.
	 */
	static void attachOverlaysToTiles(final List<Overlay> overlays, final List<Tile> tiles) {
		for (Overlay overlay : overlays) {
			if (overlay.bounds != null) {
				for (Tile tile : tiles) {
					if (Rect.intersects(tile.bounds, overlay.bounds)) {
						overlay.tiles.add(tile);
						tile.overlays.add(overlay);
					}
				}
			}
			shareTilesWithChildren(overlay);
		}
	}

	private static void shareTilesWithChildren(final Overlay parent) {
		final List<Overlay> children = new ArrayList<Overlay>();
		if (parent instanceof MultiStateOverlay) {
			for (MultiStateOverlay.State state : ((MultiStateOverlay) parent).states.values()) {
				children.addAll(state.children);
			}
		} else if (parent instanceof ScrollableFrameOverlay) {
			children.addAll(((ScrollableFrameOverlay) parent).children);
		}
		for (Overlay child : children) {
			child.tiles.clear();
			child.tiles.addAll(parent.tiles);
			shareTilesWithChildren(child);
		}
	}

	/**
	 * Throws when a page file named by a tile is not in root.
	 */
	static void verifyPageFiles(final List<Tile> tiles, final File root) throws ArticleReaderException {
		for (Tile tile : tiles) {
			for (Asset asset : new Asset[] { tile.content, tile.browseThumbnail, tile.scrubberThumbnail }) {
				if (asset != null && !new File(root, asset.source).isFile()) {
					throw new ArticleReaderException("Missing page file " + asset.source + " in " + root);
				}
			}
		}
	}
}
