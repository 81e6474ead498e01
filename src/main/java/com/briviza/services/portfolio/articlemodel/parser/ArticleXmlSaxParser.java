/*
 * Parses an article XML stream with SAX into an ArticleDescriptor. parseArticleXmlToInternalModel
 * builds a parser and a handler whose state machine walks article, content, page and rendition
 * tags. Article attributes fill the descriptor, and each page becomes a ContentStackAsset whose
 * renditions fill its content, scrubber or thumbnail slot. Each completed page is appended to the
 * descriptor's asset list. Unknown tags under article or content are skipped with their subtrees,
 * while other unexpected tags abort the parse. ParserConfiguration, SAX and IO exceptions are
 * wrapped in ArticleReaderException, and the stream is closed in the finally block.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import android.net.Uri;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>
 * SAX parser for article.xml
 * </p>
 */
final class ArticleXmlSaxParser extends AbstractXmlSaxParser {
	// Handler for parsing article.xml XML
	private static final class ArticleXmlHandler extends BaseHandler {
		/**
		 * Base against which rendition href values are resolved into full URIs.
		 */
		private Uri _rootUri = null;		// Root directory of the article
		/**
		 * Always replaced by the constructor, so this initial instance is never what the parse
		 * returns.
		 */
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
		
	    /** The types of possible "states" */
        private enum State {
            /**
             * Each state names the innermost recognised tag that is currently open; end tags move
             * back up one level.
             */
            WANT_ARTICLE_TAG, INSIDE_ARTICLE_TAG, INSIDE_CONTENT_TAG, INSIDE_PAGE_TAG, INSIDE_RENDITION_TAG
        };
        private State _state = State.WANT_ARTICLE_TAG;
        
        // May be null when <article> tag is processed, is assigned an instance as soon as page begins,
        // and reset to null when page ends.  This member is then added to _articleDescriptor.
		private ContentStackAsset _asset;

		/**
		 * A non-null descriptor is filled in place and returned, so fields the XML does not set
		 * keep the caller's values.
		 */
		ArticleXmlHandler(final Uri rootUri, final ArticleDescriptor articleDescriptor) {	
			_rootUri = rootUri;
			_articleDescriptor = (articleDescriptor == null) ? new ArticleDescriptor() : articleDescriptor;			
		}
		
		// <article>
		private static void parseArticleAttributes(final Attributes atts, final ArticleDescriptor articleDescriptor) throws SAXException {
			// An article whose format version is below the application's minimum aborts the whole
			// parse with a SAXException.
			articleDescriptor.formatVersion = Version.fromString(atts.getValue("version"));
			// Check for compatibility
			if (articleDescriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}			
			// Only the exact text "true" turns smooth scrolling on; a missing or different value
			// gives false.
			articleDescriptor.isSmoothscrolling = convertToBoolean(atts.getValue("smoothScrolling"));
			// Keep the default layout unless a layout is specified
			final String layoutString = atts.getValue("layout");
			if (layoutString != null) {
				articleDescriptor.layoutPolicy = LayoutType.fromString(layoutString);
			}
			// A missing width or height becomes 0, while an empty one throws
			// NumberFormatException.
			articleDescriptor.dimensions = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));					
		}
		
	    // <rendition>
		private void parseRenditionAttributes(final Attributes atts) throws SAXException {
		    // The state machine only reaches this method from INSIDE_PAGE_TAG, which is entered
		    // right after _asset is created and left only when the page ends.
		    if (_asset == null) {
		        throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
		    }
		    AssetRendition rendition = new AssetRendition();
			// type
		    rendition.type = AssetType.fromString(atts.getValue("type"));
			// href
			rendition.source = atts.getValue("href");
			// href is required; type is checked separately by AssetType.fromString, which throws
			// IllegalArgumentException for an unknown name.
			if (rendition.source == null) {
			    throw new SAXException("Missing href attribute for asset rendition");
			}
			rendition.uri = resolveAssetUri(_rootUri, rendition.source); 
		    // Check for overlays
		    rendition.includesOverlays = convertToBoolean(atts.getValue("includesOverlays"));
            // Image size
	        rendition.size = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));
		    // Save rendition to asset slot
            final String role = atts.getValue("role");
            // A missing role means the main content rendition. Each slot may be filled only once
            // per page; for example a second role="scrubber" throws. A rendition with any other
            // role is parsed and then dropped.
            if (role == null || role.equals("content")) {
                if (_asset.content != null) {
                    throw new SAXException("Duplicate content rendition in asset tag");
                }
                _asset.content = rendition;
            } else if (role.equals("scrubber")) {
                if (_asset.scrubber != null) {
                    throw new SAXException("Duplicate scrubber rendition in asset tag");
                }
                _asset.scrubber = rendition;
            } else if (role.equals("thumbnail")) {
                if (_asset.thumbnail != null) {
                    throw new SAXException("Duplicate thumbnail rendition in asset tag");
                }
                _asset.thumbnail = rendition;
            }
		}
		
        @Override
        protected void onBeginElement(String localName, Attributes atts) throws SAXException {
            // Every page needs both enclosing levels, because <page> is recognised only in
            // INSIDE_CONTENT_TAG, which is reached only from inside <article>.
            switch (_state) {
            case WANT_ARTICLE_TAG:
                // Expect the root node to be <article>
                if (localName.equals("article")) {
                    parseArticleAttributes(atts, _articleDescriptor);
                    _state = State.INSIDE_ARTICLE_TAG;
                } else {
                    throw new SAXException("Expected article tag");
                }
                break;
            case INSIDE_ARTICLE_TAG:
                if (localName.equals("content")) {
                    _state = State.INSIDE_CONTENT_TAG;
                } else {
                    // Hides the unknown element and all its descendants, so a nested <page>
                    // outside <content> is ignored.
                    skipTag(localName);
                }
                break;
            case INSIDE_CONTENT_TAG:
                if (localName.equals("page")) {
                    _asset = new ContentStackAsset();
                    _state = State.INSIDE_PAGE_TAG;
                } else {
                    skipTag(localName);
                }
                break;                
            case INSIDE_PAGE_TAG:
                if (localName.equals("rendition")) {
                    parseRenditionAttributes(atts);
                    _state = State.INSIDE_RENDITION_TAG;
                } else {
                    // Only <rendition> is allowed to appear within <page>
                    throw new SAXException("Expected rendition tag");
                }
                break;
            }
        }

        @Override
        protected void onEndElement(final String localName, final CharSequence contents) throws SAXException {
            // Skipped elements never reach here, so in INSIDE_ARTICLE_TAG or INSIDE_CONTENT_TAG
            // the end tag must be the one that closes that level.
            switch (_state) {
            case INSIDE_ARTICLE_TAG:
                _state = State.WANT_ARTICLE_TAG;
                break;
            case INSIDE_CONTENT_TAG:
                _state = State.INSIDE_ARTICLE_TAG;
                break;
            case INSIDE_PAGE_TAG:
                if (localName.equals("page")) {
                    // A page must carry a content rendition, while scrubber and thumbnail are
                    // optional.
                    if (_asset == null || _asset.content == null) {
                        throw new SAXException("Missing content asset rendition in asset");
                    }
                    // The list is created on the first page only, so an article with no pages
                    // leaves assets as it was, which is null for a new descriptor.
                    if (_articleDescriptor.assets == null) {
                        _articleDescriptor.assets = new ArrayList<ContentStackAsset>();
                    }
                    _articleDescriptor.assets.add(_asset);
                    // Cleared so that the next page starts with a fresh asset instead of adding to
                    // this one.
                    _asset = null;
                    _state = State.INSIDE_CONTENT_TAG;
                }
                break;
            case INSIDE_RENDITION_TAG:
                // Nothing to do at end of rendition
                _state = State.INSIDE_PAGE_TAG;
                break;
            default:
                break;
            }
        }       
	}
	
	// Factory to create SAX parser
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {		
		// Enable namespace support for parsing
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Namespace processing makes SAX fill localName, which is the value both handler
			// callbacks match on; if the feature is rejected, parsing still goes ahead.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// Not supported
		}
		// Do not resolve external entities
		try {
			// Each feature a factory does not support is silently ignored, and the parser is still
			// built.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// Not supported
		}
		// Use the default (non-validating) parser
		SAXParser saxParser = factory.newSAXParser();
		return saxParser;		
	}

	// Parses 'article.xml' file into class ArticleDescriptor class
    static ArticleDescriptor parseArticleXmlToInternalModel(final InputStream inArticleXml, final Uri rootUri, final ArticleDescriptor ad) throws ArticleReaderException {
        try {            
        	SAXParser saxParser = instantiateParser();
        	ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(rootUri, ad);
        	// Do the parsing
        	saxParser.parse(inArticleXml, articleXmlhandler);
        	// This is the caller's descriptor when one was passed in, otherwise a descriptor the
        	// handler created.
        	ArticleDescriptor info = articleXmlhandler._articleDescriptor;
	        return info;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            // The stream is closed whether parsing succeeds or fails, so callers must not use it
            // afterwards.
            close(inArticleXml);
        }
    }
}
