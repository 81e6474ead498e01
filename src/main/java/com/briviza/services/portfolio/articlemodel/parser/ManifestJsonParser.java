/*
 * Streams a manifest JSON document into a ManifestJsonDescriptor using Jackson's token API. It
 * reads version and targetViewer at the top level and the resource list under _links.resources.
 * Each resource is stored by href in resources; those of the symbolic-link type are also added to
 * sharedResources. Unknown top-level fields are logged and skipped with skipChildren so their
 * nested content does not disturb the loop.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser {
	
	@Inject
	JsonFactory _jsonFactory;
	
	
	@Inject
	public ManifestJsonParser() {
		
	}


	/**
	 * The first token must be the opening brace; the loop then alternates field name and value
	 * until the matching END_OBJECT. The stream is left open here, and ManifestJsonReader closes
	 * it.
	 */
	public ManifestJsonDescriptor parse(InputStream in) throws IOException {

		ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();

		JsonParser jp = _jsonFactory.createParser(in);
		// An empty stream gives a null first token and is reported as IOException rather than
		// returning an empty descriptor.
		if (jp.nextToken() == null) { // set startup on first token. There should be always one, it is { in json.
			throw new IOException("Manifest stream contains no JSON content.");
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value
			
			if ("version".equals(fieldName)) {
				manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
			} else if ("targetViewer".equals(fieldName)) {
				manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
			} else if ("dateModified".equals(fieldName)) {
				// Not read.
			} else if ("_links".equals(fieldName)) { // contains an object
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jp.getCurrentName();

					if ("resources".equals(fieldName)) { // contains an array
						jp.nextToken(); // move to [
						while (jp.nextToken() != JsonToken.END_ARRAY) { // For each resource in the resources array
							String href = null;
							String type = null;
							int length = 0;
							String md5 = null;
							// Fields of a resource object may come in any order; a missing length
							// stays 0 and missing strings stay null. Example:
							// {"href":"a.png","length":12} becomes Resource("a.png", null, 12,
							// null).
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value

								if ("href".equals(fieldName)) {
									href = jp.getText();
								} else if ("type".equals(fieldName)) {
									type = jp.getText();
								} else if ("length".equals(fieldName)) {
									length = jp.getIntValue();
								} else if ("md5".equals(fieldName)) {
									md5 = jp.getText();
								} else {
									// ignore, move on
									jp.skipChildren();
								}									
							}
							
							Resource resource = new Resource(href, type, length, md5);
							// Keyed by href, so a duplicate href replaces the earlier entry in
							// resources, while sharedResources keeps every symbolic-link resource
							// added.
							manifestJsonDescriptor.resources.put(href, resource);
							if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) {
								manifestJsonDescriptor.sharedResources.add(resource);
							}
						}
						
					} else { // ignore this field, but recursively skip its contents
						jp.skipChildren();
					}
				}
			} else { // ignore this field, but recursively skip its contents
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
				jp.skipChildren();
			}
		}
		
		return manifestJsonDescriptor;
	}
}
