/*
 * Wraps ManifestJsonParser so that callers see a single checked ArticleReaderException for any
 * failure, after the error is logged. It closes the input stream afterwards whether parsing
 * succeeded or not.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader {

	@Inject
	ManifestJsonParser _manifestJsonParser;

	@Inject
	public ManifestJsonReader() {

	}

	public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException {
		try {
			return _manifestJsonParser.parse(inManifestJson);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
			throw new ArticleReaderException(e);
		} finally {
			if (inManifestJson != null) {
				try {
					// A failure while closing is ignored so it cannot replace the parse result or
					// the exception already thrown.
					inManifestJson.close();
				} catch (Exception e) {
					// silently ignore
				}
			}
		}
	}
}
