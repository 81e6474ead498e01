/*
 * Reads a theme manifest JSON stream into a ChromeThemeDescriptor through a Jackson tree. Each key
 * is read with path(), so absent keys yield a MissingNode and end up as null fields rather than
 * errors. The styles and views maps are created only when their keys exist. Style entries become
 * ChromeStyleDescriptor objects whose colors, floats and ints are type-checked. Malformed values
 * are left null for ChromeCustomization to fill by inheritance. Invalid JSON surfaces as an
 * IOException from parseThemeFile.
 */
package com.briviza.services.portfolio.chrome;

import android.graphics.Color;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeParser
{
	/**
	 * Accepts only #RGB or #RRGGBB hex colors. Color names, alpha forms and values without # are
	 * rejected and give null.
	 */
	private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

	private ObjectMapper _objectMapper;

	@Inject
	public ChromeParser()
	{
		_objectMapper = new ObjectMapper();
	}

	public ChromeThemeDescriptor parseThemeFile(InputStream is) throws IOException
	{
		final ChromeThemeDescriptor chromeThemeDescriptor = new ChromeThemeDescriptor();
		final JsonNode rootNode = _objectMapper.readTree(is);

		// Get theme name.
		chromeThemeDescriptor.name = rootNode.path("name").textValue();

		// Add styles (mapping style name to ChromeStyleDescriptor)
		final JsonNode stylesNode = rootNode.path("styles");
		// path() never returns null, so the MissingNode test is what detects an absent key. A
		// value that is present but not an object gives an empty map, because fields() then yields
		// nothing.
		if (stylesNode != null && !(stylesNode instanceof MissingNode))
		{
			chromeThemeDescriptor.styles = new HashMap<>();
			Iterator<Entry<String, JsonNode>> iter = stylesNode.fields();
			while (iter.hasNext())
			{
				final Entry<String, JsonNode> entry = iter.next();
				final String styleName = entry.getKey();
				final JsonNode styleNode = entry.getValue();
				final ChromeStyleDescriptor chromeStyleDescriptor = parseChromeStyleDescriptor(styleNode);

				if (chromeStyleDescriptor != null)
					chromeThemeDescriptor.styles.put(styleName, chromeStyleDescriptor);
			}
		}

		// Add views (mapping viewName to map of {viewName, styleName} pairs).
		final JsonNode viewsNode = rootNode.path("views");
		// Each view group name maps to its own view-to-style map; ChromeCustomization reads only
		// the "defaultStyles" group.
		if (viewsNode != null && !(viewsNode instanceof MissingNode))
		{
			chromeThemeDescriptor.views = new HashMap<>();
			Iterator<Entry<String, JsonNode>> viewIter = viewsNode.fields();
			while (viewIter.hasNext())
			{
				final Entry<String, JsonNode> entry = viewIter.next();
				final String viewName = entry.getKey();
				final JsonNode viewStyleArrayNode = entry.getValue();
				final Map<String, String> viewStyleMap = parseViewStyleArray(viewStyleArrayNode);

				chromeThemeDescriptor.views.put(viewName, viewStyleMap);
			}
		}

		// Menu visibility.
		final String menuVisibilityNode = rootNode.path("menuVisibility").textValue();
		// textValue() is null for a missing or non-string value. Both visibility fields then stay
		// null and the hide checks return false.
		chromeThemeDescriptor.menuVisibility = menuVisibilityNode;

		// Sign-in visibility.
		final String signInVisibilityNode = rootNode.path("signInVisibility").textValue();
		chromeThemeDescriptor.signInVisibility = signInVisibilityNode;

		// HUD visibility.
		final JsonNode hudVisibilityNode = rootNode.path("hudVisibility");
		chromeThemeDescriptor.hudVisiblity = parseHudVisibility(hudVisibilityNode);

		// Pinch zoom.
		final JsonNode pinchZoomNode = rootNode.path("pinchZoom");
		chromeThemeDescriptor.pinchZoom = parsePinchZoom(pinchZoomNode);

		return chromeThemeDescriptor;
	}

	/**
	 * Each field is parsed independently, and a missing or wrong-typed value gives null, marking
	 * it unset for resolveStyle. Font faces are kept as raw strings without checks.
	 */
	private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode styleNode)
	{
		final ChromeStyleDescriptor chromeStyleDescriptor = new ChromeStyleDescriptor();

		chromeStyleDescriptor.backgroundColor = parseColor(styleNode.path("background-color"));
		chromeStyleDescriptor.backgroundOpacity = parseFloat(styleNode.path("background-opacity"));
		chromeStyleDescriptor.primaryColor = parseColor(styleNode.path("primary-color"));
		chromeStyleDescriptor.primaryOpacity = parseFloat(styleNode.path("primary-opacity"));
		chromeStyleDescriptor.secondaryColor = parseColor(styleNode.path("secondary-color"));
		chromeStyleDescriptor.secondaryOpacity = parseFloat(styleNode.path("secondary-opacity"));

		chromeStyleDescriptor.fontFace = styleNode.path("font-face").textValue();
		chromeStyleDescriptor.fontColor = parseColor(styleNode.path("font-color"));
		chromeStyleDescriptor.fontOpacity = parseFloat(styleNode.path("font-opacity"));
		chromeStyleDescriptor.fontSize = parseInt(styleNode.path("font-size"));
		chromeStyleDescriptor.fontColorHighlighted = parseColor(styleNode.path("font-color-highlighted"));
		chromeStyleDescriptor.fontFaceHighlighted = styleNode.path("font-face-highlighted").textValue();
		chromeStyleDescriptor.fontOpacityHighlighted = parseFloat(styleNode.path("font-opacity-highlighted"));

		chromeStyleDescriptor.selectionColor = parseColor(styleNode.path("selection-color"));
		chromeStyleDescriptor.selectionOpacity = parseFloat(styleNode.path("selection-opacity"));
		chromeStyleDescriptor.barStyle = parseInt(styleNode.path("bar-style"));

		chromeStyleDescriptor.hyperlinkFontColor = parseColor(styleNode.path("hyperlink-font-color"));
		chromeStyleDescriptor.hyperlinkFontFace = styleNode.path("hyperlink-font-face").textValue();
		chromeStyleDescriptor.hyperlinkFontOpacity = parseFloat(styleNode.path("hyperlink-font-opacity"));


		return chromeStyleDescriptor;
	}

	/**
	 * Turns an array like [{"view":"v1","style":"s1"}] into {v1=s1}. Items missing either string
	 * are skipped, and a repeated view name keeps the later style. A value that is not an array
	 * gives an empty map.
	 */
	private Map<String, String> parseViewStyleArray(JsonNode viewStyleArrayNode)
	{
		final HashMap<String, String> viewStyleHashMap = new HashMap<>();
		if (viewStyleArrayNode.isArray())
		{
			for (int i = 0; i < viewStyleArrayNode.size(); i++)
			{
				final JsonNode viewStyleArrayItemNode = viewStyleArrayNode.get(i);
				final String view = viewStyleArrayItemNode.path("view").textValue();
				final String style = viewStyleArrayItemNode.path("style").textValue();

				if ((view != null) && (style != null))
					viewStyleHashMap.put(view, style);
			}
		}

		return viewStyleHashMap;
	}

	/**
	 * Keeps only entries with non-empty string values and logs the rest. An absent key arrives as
	 * a MissingNode with no fields, so its empty map is turned into null. Example:
	 * {"phone":"always-on","tablet":5} gives {phone=always-on}.
	 */
	private Map<String, String> parseHudVisibility(JsonNode hudVisibilityNode)
	{
		HashMap<String, String> hudVisibilityParseValues = null;
		if (hudVisibilityNode != null)
		{
			hudVisibilityParseValues = new HashMap<>();

			Iterator<Entry<String, JsonNode>> iter = hudVisibilityNode.fields();
			while (iter.hasNext())
			{
				final Entry<String, JsonNode> entry = iter.next();
				String value = entry.getValue().textValue();

				// If value is valid, add it to hud visibility map.
				if (!Strings.isNullOrEmpty(value))
					hudVisibilityParseValues.put(entry.getKey(), value);
				else
					DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
			}

			// If no values were found as valid, set hudVisibilityParseValues to null.
			if (hudVisibilityParseValues.isEmpty())
				hudVisibilityParseValues = null;
		}

		return hudVisibilityParseValues;
	}

	/**
	 * Returns the raw string when the value is textual. Otherwise it returns a map built from the
	 * object's non-empty string fields. An absent key or a non-object value therefore gives an
	 * empty map, which ChromeCustomization treats as pinch zoom enabled for all types.
	 */
	private Object parsePinchZoom(JsonNode pinchZoomNode)
	{
		// Allocate generic objects and instantiate as necessary.
		Object pinchZoomValue = null;
		if (pinchZoomNode != null)
		{
			// If this is a single value, use that value to represent global for all.
			if (pinchZoomNode.isTextual())
			{
				pinchZoomValue = pinchZoomNode.textValue();
			}
			// If this is a map, parse values.
			else
			{
				final HashMap<String, String> pinchZoomHashMap = new HashMap<>();
				pinchZoomValue = pinchZoomHashMap;

				Iterator<Entry<String, JsonNode>> iter = pinchZoomNode.fields();
				while (iter.hasNext())
				{
					final Entry<String, JsonNode> entry = iter.next();
					final String value = entry.getValue().textValue();

					// If value is valid, add it to pinch zoom map.
					if (!Strings.isNullOrEmpty(value))
						pinchZoomHashMap.put(entry.getKey(), value);
					else
						DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
				}
			}
		}

		return pinchZoomValue;
	}

	// Parse color, float, int from node.
	private Integer parseColor(JsonNode colorNode)
	{
		// Example: "#f0a" matches, is widened to "#ff00aa" and returns the fully opaque
		// 0xFFFF00AA. "#ff00" fails the pattern and returns null.
		final String colorStr = colorNode.textValue();
		// Produces a packed ARGB int. Color.parseColor takes no #RGB, so that form is widened to #RRGGBB.
		return ((colorStr != null) && _colorPattern.matcher(colorStr).matches())
				? Color.parseColor(colorStr.replaceFirst("^#(.)(.)(.)$", "#$1$1$2$2$3$3")) : null;
	}

	private Float parseFloat(JsonNode floatNode)
	{
		// isNumber also accepts integers, so 1 becomes 1.0f. A string such as "0.5" returns null.
		return (floatNode != null) && floatNode.isNumber() ? floatNode.floatValue() : null;
	}

	private Integer parseInt(JsonNode intNode)
	{
		// isInt is true only for JSON integers that fit in an int, so 12.0, "12" or a number
		// beyond int range give null.
		return (intNode != null) && intNode.isInt() ? intNode.intValue() : null;
	}

}
