package com.briviza.services.portfolio.articlemodel.parser;

import android.net.Uri;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the legacy article format: a single Folio.xml in the article's folder that holds both the pages and the
 * overlays, into the same model as {@link ArticleXmlReader} (isLegacyFolioFormat true).
 * <pre>
 * &lt;folio version="1.7" width="768" height="1024" [layout="vertical|horizontal"] [smoothScrolling="true"]&gt;
 *   &lt;page href="page1.png" [type="raster|pdf|web"] [width height] [thumbnail="thumb1.png"] [scrubber="s1.png"]/&gt;
 *   &lt;overlay .../&gt;
 * &lt;/folio&gt;
 * </pre>
 * Pages are read in order (type defaults to raster, href "file.pdf#N" names page N of a PDF); overlay elements
 * follow the overlays XML grammar of {@link ArticleXmlReader}, with top-level coordinates in the article's
 * coordinates, and may stand before, between or after the pages. A version below
 * MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION is not read. Legacy articles are laid out fit to screen.
 */
@Singleton
public class FolioXmlReader {

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * Reads Folio.xml. The stream is closed on every path.
	 *
	 * @param folioXml the Folio.xml stream.
	 * @param root the article's folder, which relative paths are resolved against.
	 * @param verifyPageFiles if true, every page file (content, thumbnail, scrubber) must already be in root.
	 * @return the article descriptor with tiles, pages, overlays and isLegacyFolioFormat true.
	 * @throws ArticleReaderException when the file is malformed, of a format version that is no longer supported,
	 *             or a page file is missing.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream folioXml, File root, boolean verifyPageFiles) throws ArticleReaderException {
		try {
			final FolioXmlHandler handler = new FolioXmlHandler(Uri.fromFile(root));
			OverlaysXmlSaxParser.parse(folioXml, handler);

			final ArticleDescriptor descriptor = handler._descriptor;
			descriptor.formatVersion = handler._formatVersion;
			descriptor.tiles = ArticleXmlReader.createTiles(descriptor, true);
			descriptor.pages = descriptor.tiles.size();
			descriptor.overlays = handler._overlays;
			descriptor.isLegacyFolioFormat = true;
			ArticleXmlReader.attachOverlaysToTiles(descriptor.overlays, descriptor.tiles);
			if (verifyPageFiles) {
				ArticleXmlReader.verifyPageFiles(descriptor.tiles, root);
			}
			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Read legacy article %s: %d pages, %d overlays", root, descriptor.pages, descriptor.overlays.size());
			return descriptor;
		} catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml!");
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml");
			throw new ArticleReaderException(e);
		} finally {
			AbstractXmlSaxParser.close(folioXml);
		}
	}

	/**
	 * The folio root and its pages; overlays are read by the base handler.
	 */
	private static final class FolioXmlHandler extends OverlaysXmlSaxParser.OverlaysHandler {
		private final ArticleDescriptor _descriptor = new ArticleDescriptor();

		FolioXmlHandler(final Uri rootUri) {
			super(rootUri, "folio");
			_descriptor.assets = new ArrayList<ContentStackAsset>();
		}

		@Override
		protected void onRootAttributes(final Attributes atts) {
			_descriptor.dimensions = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));
			_descriptor.isSmoothscrolling = convertToBoolean(atts.getValue("smoothScrolling"));
			if (atts.getValue("layout") != null) {
				_descriptor.layoutPolicy = LayoutType.fromString(atts.getValue("layout"));
			}
		}

		@Override
		protected boolean onRootChild(final String localName, final Attributes atts) throws SAXException {
			if (!localName.equals("page")) {
				return false;
			}
			final ContentStackAsset page = new ContentStackAsset();
			page.content = rendition(atts.getValue("href"), atts.getValue("type"));
			if (page.content == null) {
				throw new SAXException("Missing href attribute for page");
			}
			page.content.size = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));
			page.thumbnail = rendition(atts.getValue("thumbnail"), null);
			page.scrubber = rendition(atts.getValue("scrubber"), null);
			_descriptor.assets.add(page);
			return true;
		}

		private AssetRendition rendition(final String href, final String type) {
			if (href == null) {
				return null;
			}
			final AssetRendition rendition = new AssetRendition();
			rendition.type = type == null ? AssetType.RASTER : AssetType.fromString(type);
			rendition.source = href;
			rendition.uri = resolveAssetUri(_rootUri, href);
			rendition.size = new Dimension();
			return rendition;
		}
	}
}
