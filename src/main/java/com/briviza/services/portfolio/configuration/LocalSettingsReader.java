/*
 * Loads the app's bundled raw XML settings into a map whose keys are slash-separated element paths
 * under the "Android" element. getSettings opens the raw resource and hands it, along with an
 * empty map, to AppSettingsXmlParser, which walks the tree recursively. Leaf text becomes a string
 * entry. "Rendition" elements under SupportedRenditions are collected into a list of Dimension,
 * and "PublicationIdChoice" elements under Backdoor/PublicationIdChoices are collected into a list
 * of Pair. Lookup and parse failures are only logged, so callers receive whatever was filled in
 * before the failure, which may be an empty map.
 */
package com.briviza.services.portfolio.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the application's local settings from within its XML file.
 *
 */
@Singleton
class LocalSettingsReader {

    /**
     * The context is used only to reach the app's resources.
     */
    private Context _context;

    /**
     * Instances of this class are managed by Dagger.
     */
    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Reads the application settings from the application-settings.xml file.
     * 
     * @return the application settings
     */
    public Map<String, Object> getSettings() {
        // The map is filled in place, so entries added before an exception are still present in
        // the returned map.
        Map<String, Object> settings = new HashMap<String, Object>();
        try {
            // Once parsing has started, parseAppSettingsXml closes the stream in its finally
            // block.
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources()
                    .openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file",
                    e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file",
                    e);
        }

        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser {

        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings)
                throws XmlPullParserException, IOException {

            XmlPullParser parser = createParser(in);

            parser.nextTag();

            try {
                // The loop starts from the current event, which is the root start tag after
                // nextTag, and stops at the first END_TAG reached at this level.
                for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type =
                        parser.next()) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String tagName = parser.getName();

                    // Doing nothing for "Settings" lets its children come up in this same loop.
                    // The loop therefore ends at the closing tag of "Settings".
                    if ("Settings".equals(tagName)) {
                        // Just for clarity, parse inside this
                    } else if ("Android".equals(tagName)) {
                        processAndroidTag(parser, settings);
                    } else {
                        skipTag(parser);
                    }
                }
            } finally {
                // Any exception thrown while closing the stream is swallowed, so it cannot replace
                // an exception from parsing.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings)
                throws XmlPullParserException, IOException {
            // Stepping past <Android> makes processSubTag start among its children with an empty
            // path. Its loop then ends at </Android>.
            parser.next();
            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings,
                String path) throws XmlPullParserException, IOException {
            // The loop ends at the END_TAG of the element whose children are being read.
            for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type =
                    parser.next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    // Rendition and PublicationIdChoice elements record their attributes here,
                    // then still fall through to the text and recursion steps below.
                    if (path.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                        processRenditionTag(parser, settings);
                    } else if (path.startsWith("Backdoor/PublicationIdChoices")
                            && tagName.equals("PublicationIdChoice")) {
                        processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                    }

                    // if this is a leaf, get its text value
                    String text = readXmlTextNoFail(parser).trim();
                    // Given <Marketplace><Amazon/></Marketplace>, the path is "Marketplace/" and
                    // the tag is "Amazon", so "Marketplace" is mapped to "Amazon". Child names
                    // other than the three listed set nothing here.
                    if (path.startsWith("Marketplace")) {
                        if (tagName.equals("GooglePlay")) {
                            settings.put("Marketplace", tagName);
                        } else if (tagName.equals("Amazon")) {
                            settings.put("Marketplace", tagName);
                        } else if (tagName.equals("Samsung")) {
                            settings.put("Marketplace", tagName);
                        }
                    }

                    if (!Strings.isNullOrEmpty(text)) {
                        // The key is the path plus the tag name, so <A><B>x</B></A> inside Android
                        // stores "A/B" mapped to "x". Values are stored as strings.
                        settings.put(path.concat(tagName), text);
                    }
                    // recursion: going deeper in XML
                    else {
                        // Appending "/" keeps path segments separated, for example "Marketplace/"
                        // followed by "Marketplace/GooglePlay".
                        processSubTag(parser, settings, path.concat(tagName + "/"));
                    }
                }
            }
        }

        /**
         * The element is skipped silently when either edge attribute is missing or not a number,
         * because Ints.tryParse returns null for non-numeric text.
         */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            // Get the attributes
            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
            if ((shortEdgeStr == null) || (longEdgeStr == null)) {
                return;
            }
            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);
            if ((shortEdge == null) || (longEdge == null)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Collection<Dimension> renditions = (Collection<Dimension>) settings
                    .get("SupportedRenditions");
            // The list is created on first use and shared by every later Rendition element, which
            // keeps them in document order.
            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }

            try {
                // Dimension takes the long edge first, so ShortEdge="768" LongEdge="1024" adds
                // Dimension(1024, 768). An IllegalArgumentException from the constructor drops
                // only this entry.
                renditions.add(new Dimension(longEdge, shortEdge));
            } catch (IllegalArgumentException e) {
                // Skip this entry
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

        /**
         * Works like processRenditionTag, but the list is stored under the key startTag. Entries
         * keep document order, and duplicates are kept.
         */
        private static void processPairChoiceTag(XmlPullParser parser,
                Map<String, Object> settings, String startTag) {
            // Get the attributes
            String nameStr = parser.getAttributeValue(null, "Name");
            String valueStr = parser.getAttributeValue(null, "Value");
            // Both the Name and Value attributes are required; if either is missing, no pair is
            // added.
            if ((nameStr == null) || (valueStr == null)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings
                    .get(startTag);
            if (pairChoices == null) {
                pairChoices = new ArrayList<Pair<String, String>>();
                settings.put(startTag, pairChoices);
            }

            try {
                pairChoices.add(new Pair<String, String>(nameStr, valueStr));
            } catch (IllegalArgumentException e) {
                // Skip this entry
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

    }

}
