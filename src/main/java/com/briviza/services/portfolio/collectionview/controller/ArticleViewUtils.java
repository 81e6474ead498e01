/*
 * Classifies content elements and sideloaded folders by where their HTML or manifest files sit. It
 * also decides whether an article view must refresh content or entitlements before it can show,
 * and turns a saved article scroll position into a pixel offset. The network and
 * background-executor fields are set by field injection after construction, so the entitlement
 * methods depend on that injection having run. needsUpdateOperation combines the three refresh
 * checks, and calculateArticleOffset walks tile bounds through the two private dimension helpers.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.briviza.services.portfolio.articlemodel.HtmlAsset;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ArticleScrollPosition;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils {

	/**
	 * Result of getSideloadedDirectoryType; NONE means no recognised manifest was found at the top
	 * level or one level down.
	 */
	public enum DirectoryType {
		ARTICLE_COLLECTION, FOLIO_ARTICLE, JUPITER_ARTICLE, NONE,
	}

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	public ArticleViewUtils() {
	}

	/**
	 * Both checks return false for anything that is not an Article, so non-article elements are
	 * never HTML.
	 */
	public boolean isHtmlArticle(final ContentElement<?> element) {
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}

	/**
	 * A PhoneGap-served article counts as HTML whatever its manifest says; otherwise a manifest
	 * must exist and report an HTML index type.
	 */
	public boolean isJupiterHtmlArticle(final ContentElement<?> element) {
		if (element instanceof Article) {
			final Article article = (Article) element;
			if (article.isServedFromPhoneGap()) {
				return true;
			} else {
				final DynamicContentManifestDescriptor manifest = article.getManifest();
				if (manifest != null && manifest.isHtmlIndexType()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only for exactly one tile whose content is an HtmlAsset; zero tiles, several tiles or
	 * another asset type give false.
	 */
	public boolean isLegacyHtmlArticle(final ContentElement<?> element) {
		if (element instanceof Article) {
			final Article article = (Article) element;
			final List<Tile> tiles = article.getTiles();
			if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries three sources in order: a PhoneGap article's content href, then a manifest whose index
	 * type is "text/html" resolved against the content root, then a single HtmlAsset tile resolved
	 * against the root; returns null when none applies.
	 */
	public Uri getDynamicContentHtmlUri(final DynamicContent dynamicContent) {
		Uri uri = null;
		if (dynamicContent instanceof Article && ((Article) dynamicContent).isServedFromPhoneGap()) {
			uri = Uri.parse(dynamicContent.getContentHref());
		} else {
			final DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();
			if (manifest != null && "text/html".equals(manifest.indexType)) {
				final File htmlFile = new File(dynamicContent.getRoot(), manifest.indexHRef);
				uri = Uri.fromFile(htmlFile);
			} else {
				if (dynamicContent instanceof Article) {
					final Article article = (Article) dynamicContent;
					final List<Tile> tiles = article.getTiles();
					if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset) {
						final File htmlFile = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
						uri = Uri.fromFile(htmlFile);
						return uri;
					}
				}
			}
		}
		return uri;
	}

	/**
	 * Looks only at the directory itself and one level of subdirectories, matching file names
	 * case-insensitively; a null listFiles result (not a directory, or an I/O error) is treated as
	 * empty.
	 */
	public DirectoryType getSideloadedDirectoryType(final File sideloadDirectory) {
		boolean foundJupiterManifest = false;
		boolean foundFolioManifest = false;
		boolean foundLowerLevelFolioManifest = false;
		boolean foundLowerLevelJupiterManifest = false;
		final File[] subfiles = sideloadDirectory.listFiles();
		if (subfiles != null) {
			for (final File fileInSideloadDir : subfiles) {
				if (fileInSideloadDir != null) {
					if ("manifest.xml".compareToIgnoreCase(fileInSideloadDir
									.getName()) == 0) {
						foundJupiterManifest = true;
					} else if ("Folio.xml".compareToIgnoreCase(fileInSideloadDir
									.getName()) == 0) {
						foundFolioManifest = true;
					} else if (fileInSideloadDir.isDirectory()) {
						final File[] subSubfiles = fileInSideloadDir.listFiles();
						if (subSubfiles != null) {
							for (final File fileInSideloadSubDir : subSubfiles) {
								if (fileInSideloadSubDir != null) {
									// The lower-level flags are shared across all subdirectories,
									// so once one subfolder holds a given manifest, later
									// subfolders are not checked for it.
									if (!foundLowerLevelFolioManifest
													&& "Folio.xml"
																	.compareToIgnoreCase(fileInSideloadSubDir
																					.getName()) == 0) {
										foundLowerLevelFolioManifest = true;
									} else if (!foundLowerLevelJupiterManifest
													&& "manifest.xml"
																	.compareToIgnoreCase(fileInSideloadSubDir
																					.getName()) == 0) {
										foundLowerLevelJupiterManifest = true;
									}
								}
							}
						}
					}
				}
			}
		}

		// A top-level manifest.xml wins even next to Folio.xml; a top-level Folio.xml gives
		// FOLIO_ARTICLE only if no subfolder has one. For example, Folio.xml plus sub/Folio.xml,
		// or just sub/manifest.xml, gives ARTICLE_COLLECTION.
		if (foundJupiterManifest) {
			return DirectoryType.JUPITER_ARTICLE;
		} else if (foundFolioManifest && !foundLowerLevelFolioManifest) {
			return DirectoryType.FOLIO_ARTICLE;
		} else if (foundLowerLevelJupiterManifest || (foundFolioManifest && foundLowerLevelFolioManifest)) {
			return DirectoryType.ARTICLE_COLLECTION;
		} else {
			return DirectoryType.NONE;
		}
	}

	/**
	 * Because of short-circuiting, needsSynchronousEntitlementRefresh, and its possible background
	 * refresh, runs only when the article needs no content refresh.
	 */
	public boolean needsUpdateOperation(final Article article, final Collection collection) {
		return needsRefresh(article) || (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
	}

	/**
	 * A shell element needs its content fetched unless it was sideloaded; sideloaded shells never
	 * report a refresh.
	 */
	public boolean needsRefresh(final ContentElement contentElement) {
		return contentElement.isShell() && !contentElement.isSideloaded();
	}

	/**
	 * Passes true to isEntitled when the device is offline. A collection needs a refresh when not
	 * entitled; an article is exempt when sideloaded, free or entitled; any other element type
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	public boolean needsEntitlementRefresh(final ContentElement contentElement) {
		boolean needsRefresh = true;
		if (contentElement instanceof Collection) {
			final Collection collection = (Collection) contentElement;
			needsRefresh = !collection.isEntitled(!_networkUtils.isOnline());
		} else if (contentElement instanceof Article) {
			final Article article = (Article) contentElement;
			needsRefresh = article.isSideloaded() || article.getAccessState() == AccessState.FREE
					|| contentElement.isEntitled(!_networkUtils.isOnline());
			needsRefresh = !needsRefresh;
		} else {
			throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
		}

		return needsRefresh;
	}

	/**
	 * Returns false when the collection already has an entitlement. For a free article it
	 * schedules refreshEntitlements in the background and still returns false, so only non-free
	 * articles make the caller wait.
	 */
	public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) {
		boolean needsSynchronousEntitlementRefresh = false;
		if (!collection.hasEntitlement()) {
			//
			// If the article is free, we can just update the collection asynchronously. If the article isn't
			// free, we have to wait for the entitlement updates before the view update can continue.
			//
			if (article.getAccessState() == AccessState.FREE) {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				// The caller does not wait for this task; the view update goes on while
				// entitlements refresh.
				_executor.execute(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						collection.refreshEntitlements();
					}
				});
			} else {
				needsSynchronousEntitlementRefresh = true;
			}
		}
		return needsSynchronousEntitlementRefresh;
	}

	/**
	 * Returns 0 for null inputs, a missing scroll position or an article without tiles. The stored
	 * pixel offset is used unless the position asks for FORCE_RECALCULATE_PIXELOFFSET; the cast
	 * assumes the element holds an ArticleScrollPosition.
	 */
	public int calculateArticleOffset(final CollectionElement collectionElement, final Article article, final int unscaledPageGap) {
		int articleScrollOffset = 0;
		if (collectionElement == null || article == null) {
			return articleScrollOffset;
		}

		final ArticleScrollPosition articlePosition = (ArticleScrollPosition) collectionElement.getScrollPosition();
		final List<Tile> tiles = article.getTiles();
		if (articlePosition != null && !tiles.isEmpty()) {
			final boolean isHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;

			if (articlePosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
				int focusIndex = 0;
				double pageOffset = articlePosition.getFractionOffset();
				// Make page offset relative
				if (articlePosition.isPercentage()) {
					final int totalScrollDimension = getArticleScrollDimension(tiles, isHorizontal);
					// Treats the fraction offset as a percentage of all tile extents; e.g. heights
					// 1000 and 1000 at 75% give 1500 pixels.
					double articleOffset = (pageOffset / 100) * totalScrollDimension;

					// Will set absolute focus index and page offset
					for (Tile tile : tiles) {
						// Subtracts each tile's extent until the rest fits inside one tile, then
						// keeps the fraction within it. Tracing 1500: the first tile leaves 500,
						// so focusIndex becomes 1; the second leaves -500, so pageOffset =
						// 500/1000 = 0.5. Above 100% the loop ends with focusIndex equal to the
						// tile count.
						final int tileDimension = getTileScrollDimension(isHorizontal, tile);
						final double remainingOffset = articleOffset - tileDimension;
						if (remainingOffset <= 0) {
							pageOffset = articleOffset / tileDimension;
							break;
						}
						articleOffset = remainingOffset;
						focusIndex++;
					}
				} else {
					// Here pageOffset stays the stored fraction, read as a fraction of the focused
					// tile.
					focusIndex = articlePosition.getFocusIndex();
				}

				// Check invalid focusIndex. 
				if (focusIndex == -1 || focusIndex >= tiles.size()) {
					// An index of -1 or past the end maps to the start of the last tile; any other
					// negative maps to the start of the first.
					focusIndex = tiles.size() - 1;
					pageOffset = 0d;
				} else if (focusIndex < 0) {
					focusIndex = 0;
					pageOffset = 0d;
				}

				// Set pixels from the focusIndex & offset
				final Rect pageRect = tiles.get(focusIndex).bounds;
				if (isHorizontal) {
					articleScrollOffset = pageRect.left + (int) Math.round(pageRect.width() * pageOffset);
				} else {
					// Only the vertical layout adds gaps, one per preceding tile: focusIndex 2
					// with a gap of 10 adds 20.
					articleScrollOffset = pageRect.top + (int) Math.round(pageRect.height() * pageOffset);
					// We need to add the number of pixel gap between pages
					articleScrollOffset += focusIndex * unscaledPageGap;
				}
			} else {
				articleScrollOffset = articlePosition.getPixelOffset();
			}
		}
		return articleScrollOffset;
	}

	/**
	 * Sums the extents along the scroll axis, the base for percentage positions.
	 */
	private int getArticleScrollDimension(final List<Tile> tiles, final boolean isHorizontal) {
		int totalScrollDimension = 0;
		for (Tile tile : tiles) {
			totalScrollDimension += getTileScrollDimension(isHorizontal, tile);
		}
		return totalScrollDimension;
	}

	/**
	 * Width for horizontal layouts, height otherwise.
	 */
	private int getTileScrollDimension(final boolean isHorizontal, final Tile tile) {
		if (isHorizontal) {
			return tile.bounds.width();
		} else {
			return tile.bounds.height();
		}
	}
}
