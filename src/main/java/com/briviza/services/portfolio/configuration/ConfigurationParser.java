/*
 * Parses the configuration service's XML reply into a flat map from endpoint name to text value.
 * parseViewerRoles expects a root "result" element, skips its "apis" section and any unknown
 * child, and merges every "endpoints" section it finds through parseEndpoints. parseEndpoints
 * reads each direct child element as a name/text pair. Pull-parser errors are rethrown as
 * IOException, so callers handle a single exception type. The class holds no state of its own and
 * relies on createParser, skipTag and readXmlTextNoFail from BaseXmlParser.
 */
package com.briviza.services.portfolio.configuration;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigurationParser extends BaseXmlParser {

    @Inject
    public ConfigurationParser() {
    }

    /**
     * Parses the XML response from the configuration service that provides the endpoints
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        XmlPullParser parser;
        try {
            parser = createParser(in);

            parser.nextTag();
            // A first tag other than "result" makes require throw, and the catch below turns that
            // into an IOException.
            parser.require(XmlPullParser.START_TAG, null, "result");
            // The loop stops at the first END_TAG reached at this level, which is the closing tag
            // of "result". This relies on each child start tag being consumed through its end by
            // skipTag or parseEndpoints.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName();
                    if (tagName.equals("apis")) {
                        skipTag(parser);
                    } else if (tagName.equals("endpoints")) {
                        // Because of putAll, a later "endpoints" section overrides an earlier one.
                        // For example, two sections that both contain "x" keep the value from the
                        // second.
                        endpoints.putAll(parseEndpoints(parser));
                    } else {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                        // If we don't recognize a section, ignore it
                        skipTag(parser);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return endpoints;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // The key is the child's tag name, so <a>v</a> stores "a" mapped to the text
                // returned by readXmlTextNoFail. A repeated tag name keeps its last value.
                endpoints.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }
        return endpoints;
    }

}
