/*
 * Holds parser-wide constants, here a default target viewer version built from 20 and 0.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.utils.Version;

// Internal parser constants
final class ArticleXmlParserConstants {
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
