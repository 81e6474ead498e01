/*
 * Resolves font names to Typeface objects loaded from app assets. getFontFace builds a lowercase
 * name-to-path map from the font manifest on its first non-null call, looks up the requested name,
 * and loads the file through getTypefaceFromCache. Loaded typefaces sit in a static cache shared
 * by every instance, while the name map belongs to each instance. A null name, an unmapped name or
 * a failed load all yield the sans-serif default.
 */
package com.briviza.services.portfolio.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {

    private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
    private static String FONT_FOLDER = "fonts/";

    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";

    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
    /**
     * Keyed by the full asset path, including the fonts/ prefix; entries are never removed.
     */
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<String, Typeface>();
    private boolean _initialized;
    private Map<String, String> _fontMapping;

    @Inject
    public FontUtils() {
        this._initialized = false;
        this._fontMapping = new HashMap<String, String>();
    }

    /**
     * On a load failure it returns null without caching anything, so a later call tries the asset
     * again.
     */
    public static Typeface getTypefaceFromCache(String fontname, Context context) {
        Typeface tf = _fontCache.get(fontname);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            }
            catch (Exception e) {
                DpsLog.i(DpsLogCategory.SETTINGS, "Could not load font asset: %s", fontname);
                return tf;
            }
            _fontCache.put(fontname, tf);
        }
        return tf;
    }

    /**
     * returns the font with the given fontName (case insensitive)
     *
     * @param fontName font name as defined in font-manifest
     * @return Typeface or fallback/default font
     */
    public Typeface getFontFace(String fontName) {
        if (fontName == null) {
            return DEFAULT_TYPEFACE;
        }
        // The flag is set even when buildFontMap logged an IOException, so an unreadable manifest
        // leaves the map empty and every later lookup returns the default.
        if (!_initialized) {
            buildFontMap();
            _initialized = true;
        }

        // Manifest keys are lowercased when stored, so for example Serif and serif find the same
        // entry.
        String fileName = _fontMapping.get(fontName.toLowerCase());
        if (fileName == null) {
            return DEFAULT_TYPEFACE;
        }

        Typeface typeface = getTypefaceFromCache(fileName, MainApplication.getAppContext());
        return typeface != null ? typeface : DEFAULT_TYPEFACE;
    }

    /**
     * Builds the mapping from font names to assets file path
     */
    private void buildFontMap() {

        try {
            InputStream fontManifest = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
            ObjectMapper objectMapper = new ObjectMapper();
            // The manifest is read as an object under fonts whose field names are font names; an
            // entry Body with fileName a.ttf maps body to fonts/a.ttf.
            JsonNode rootNode = objectMapper.readTree(fontManifest).get(FONTS_KEY);
            Iterator<Map.Entry<String, JsonNode>> it = rootNode.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String fontKey = entry.getKey();
                JsonNode fontNode = entry.getValue();
                String fileName = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();

                _fontMapping.put(fontKey.toLowerCase(), fileName);
            }
        } catch (IOException e) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
        }
    }
}
