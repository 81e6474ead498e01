/*
 * Parses a dynamic-content manifest XML stream into a DynamicContentManifestDescriptor with a SAX
 * parser. The parser has namespaces enabled and external entities disabled where the platform
 * supports it. parseManifestToInternalModel builds the parser, feeds the stream to a
 * ManifestHandler and returns the descriptor that handler filled in. Configuration, SAX and I/O
 * failures are rethrown as ArticleReaderException, and the stream is closed on every path. The
 * handler is a state machine: it requires a manifest root, reads attributes from index, overlays
 * and resource elements, and steps back up one level on each end tag.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.utils.BaseXmlParser;
import com.briviza.services.portfolio.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser {

	/**
	 * Only a SAXException from enabling namespaces is swallowed; a ParserConfigurationException
	 * there, or any failure in newSAXParser, reaches the caller.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// Ignore the error, just gonna work without using namespaces.
		}

		// Do not resolve external entities.
		try {
			// Both exception types are ignored for the entity features; if the first call throws,
			// the second is skipped as well.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser.
		} catch (SAXException e) {
			// Feature not supported by this parser.
		}

		return factory.newSAXParser();
	}


	/**
	 * The caller gives up ownership of the stream: it is closed in finally whether parsing returns
	 * or throws.
	 */
	static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream inManifestXml) throws ArticleReaderException
	{
		try {
			SAXParser parser = instantiateParser();
			ManifestHandler handler = new ManifestHandler();

			parser.parse(inManifestXml, handler);

			// The descriptor is returned even when the document had no index, overlays or
			// resources element, leaving those fields at their initial values.
			return handler._manifestDescriptor;
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			close(inManifestXml);
		}
	}


	/**
	 * _state records how deep the parser is in the known element tree. Each recognised begin tag
	 * moves one level down and each end tag one level up; unrecognised children are passed to
	 * skipTag.
	 */
	private static final class ManifestHandler extends BaseHandler {

		private enum State { WANT_MANIFEST_TAG, INSIDE_MANIFEST_TAG, INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG, INSIDE_RESOURCES_TAG,
			INSIDE_RESOURCE_TAG }


		private State _state = State.WANT_MANIFEST_TAG;

		private DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();


		/**
		 * A format version below MINIMUM_PARSEABLE_FORMAT_VERSION aborts the whole parse through
		 * SAXException, which the caller wraps as ArticleReaderException. targetViewer is parsed
		 * with DEFAULT_TARGET_VIEWER_VERSION as its fallback.
		 */
		private static void parseManifestAttributes(Attributes attributes, DynamicContentManifestDescriptor descriptor) throws SAXException
		{
			descriptor.formatVersion = Version.fromString(attributes.getValue("version"));
			if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}

			descriptor.targetViewerVersion = safeParseVersion(attributes.getValue("targetViewer"), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);

			String dateModified = attributes.getValue("dateModified");
			if (dateModified != null) {
				try {
					descriptor.dateModified = BaseXmlParser.parseDateString(dateModified);
				} catch (ParseException e) {
					// A malformed dateModified only logs a warning and leaves the field unset, so
					// the rest of the manifest still parses.
					DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
				}
			}
		}


		private static void parseIndexAttributes(Attributes attributes, DynamicContentManifestDescriptor descriptor)
		{
			descriptor.indexType = attributes.getValue("type");
			descriptor.indexHRef = attributes.getValue("href");
		}

		private static void parseOverlaysAttributes(Attributes attributes, DynamicContentManifestDescriptor descriptor)
		{
			descriptor.overlaysHRef = attributes.getValue("href");
		}

		/**
		 * An absent length becomes 0. Resources are keyed by href, so a later resource with the
		 * same href replaces the earlier one.
		 */
		private void parseResourceAttributes(Attributes attributes, DynamicContentManifestDescriptor descriptor) throws SAXException
		{
			String href = attributes.getValue("href");
			Resource resource = new Resource(
					href,
					attributes.getValue("type"),
					attributes.getValue("length") == null ? 0 : Integer.parseInt(attributes.getValue("length")),
					attributes.getValue("md5"));

			descriptor.resources.put(href, resource);
		}


		@Override
		protected void onBeginElement(String name, Attributes attributes) throws SAXException {
			// Begin tags seen in INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG or INSIDE_RESOURCE_TAG fall
			// to default and change nothing. Trace for <manifest><resources><resource/>:
			// WANT_MANIFEST_TAG, then INSIDE_MANIFEST_TAG, then INSIDE_RESOURCES_TAG, then
			// INSIDE_RESOURCE_TAG.
			switch (_state) {
			case INSIDE_MANIFEST_TAG:
				if (name.equals("index")) { // index
					// Has attributes
					_state = State.INSIDE_INDEX_TAG;
					parseIndexAttributes(attributes, _manifestDescriptor);
				} else if (name.equals("overlays")) {  // overlays
					// Has attributes
					_state = State.INSIDE_OVERLAYS_TAG;
					parseOverlaysAttributes(attributes, _manifestDescriptor);
				} else if (name.equals("resources")) {  // resources
					_state = State.INSIDE_RESOURCES_TAG;
					// No attributes
				}
				else {
					skipTag(name);
				}

				break;

			case INSIDE_RESOURCES_TAG:
				if (name.equals("resource")) {   // resource
					// Has attributes
					_state = State.INSIDE_RESOURCE_TAG;
					parseResourceAttributes(attributes, _manifestDescriptor);
				} else {
					skipTag(name);
				}

				break;

			case WANT_MANIFEST_TAG:
				if (name.equals("manifest")) {  // manifest
					// Has attributes
					parseManifestAttributes(attributes, _manifestDescriptor);
					_state = State.INSIDE_MANIFEST_TAG;
				} else {
					// Any root element other than manifest ends parsing with this exception.
					throw new SAXException("Expected either folio or overlays tag");
				}

				break;

			default:
				break;
			}
		}

		@Override
		protected void onEndElement(String name, CharSequence text) throws SAXException {
			// The element name is not checked; the current state alone decides the step up.
			// Example: </resource> gives INSIDE_RESOURCES_TAG, </resources> gives
			// INSIDE_MANIFEST_TAG, and </manifest> gives WANT_MANIFEST_TAG.
			switch (_state) {
			case INSIDE_INDEX_TAG:
				// Done collecting data declared in <index>
				_state = State.INSIDE_MANIFEST_TAG;
				break;

			case INSIDE_MANIFEST_TAG:
				_state = State.WANT_MANIFEST_TAG;
				break;

			case INSIDE_OVERLAYS_TAG:
				// Done collecting data declared in <overlays>
				_state = State.INSIDE_MANIFEST_TAG;
				break;

			case INSIDE_RESOURCE_TAG:
				// Done collecting data declared in <resource>
				_state = State.INSIDE_RESOURCES_TAG;
				break;

			case INSIDE_RESOURCES_TAG:
				_state = State.INSIDE_MANIFEST_TAG;
				break;

			default:
				break;
			}
		}

	}

}
