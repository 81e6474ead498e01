/*
 * Builds the XML credentials body for a sign-in request and reads the XML sign-in reply into a
 * DirectEntitlementResponse. DirectEntitlementService calls both methods on one shared singleton
 * instance. Parsing relies on the inherited createParser, readXmlTextNoFail and skipTag helpers.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser {

    @Inject
    DirectEntitlementParser() { }

    /**
     * Null username or password become empty strings, and both are XML-escaped so markup
     * characters cannot alter the element structure; e.g. "a&b" becomes "a&amp;b".
     */
    public String createCredentialsPayload(String username, String password) {
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
        username = xmlEscaper.escape((username == null) ? "" : username);
        password = xmlEscaper.escape((password == null) ? "" : password);
        // A null Locale makes String.format apply no localization to the output.
        String payload = String.format(null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", new Object[]{username, password});
        return payload;
    }

    public DirectEntitlementResponse parseSignInResponse(InputStream in) throws IOException {
        DirectEntitlementResponse result = new DirectEntitlementResponse();

        if (in != null) {
            try {
                XmlPullParser parser = createParser(in);

                // The loop ends at the first END_TAG that next() returns, or at END_DOCUMENT;
                // elements other than result and authToken are handed to skipTag.
                while ((parser.next() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        if (name.equals("result")) {
                            // Integer.parseInt throws NumberFormatException when the
                            // httpResponseCode attribute is absent or not numeric, and that
                            // exception is not caught here.
                            result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            result.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (name.equals("authToken")) {
                            result.token = readXmlTextNoFail(parser);
                        } else {
                            skipTag(parser);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Pull-parser errors are wrapped so callers only have to handle IOException.
                throw new IOException(e);
            }
        }

        // A null stream yields the defaults: code -1, and null token and errorCode.
        return result;
    }
}
