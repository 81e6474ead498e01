/*
 * Holds the app's single chrome theme, loaded from the appTheme-manifest.json asset through
 * ChromeParser, and answers styling questions from it. initStyles or initWithTheme must run first.
 * Until then every query falls back: no style, DEFAULT hud visibility, pinch zoom enabled, and
 * drawer and sign-in shown. Style lookups go through getStyleDescriptorFor, which maps a view type
 * to a named style via the theme's "defaultStyles" view group. It fills a style's unset fields
 * from parent styles once, changing the shared descriptor. registerViews, registerGenericView and
 * getCustomDrawable then apply that descriptor to views and drawables.
 */
package com.briviza.services.portfolio.chrome;

import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.FontUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeCustomization
{
	// Hud visibility values.
	public enum HudVisibility
	{
		ALWAYS_ON("always-on"),
		ALWAYS_OFF("always-off"),
		STATUS_BAR_ONLY("status-bar-only"),
		DEFAULT("default");

		/**
		 * The exact string used in the theme JSON. parse matches it case-sensitively and toString
		 * returns it.
		 */
		public final String parseValue;

		HudVisibility(final String value)
		{
			this.parseValue = value;
		}

		public static HudVisibility parse(final String value)
		{
			for (HudVisibility type : HudVisibility.values())
				if (type.parseValue.equals(value))
					return type;

			// Unknown, empty or null input is logged and maps to DEFAULT rather than failing. Null
			// input occurs when neither the device key nor "base" is set.
			DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", value);
			return DEFAULT;
		}

		@Override
		public String toString()
		{
			return parseValue;
		}
	}

	public enum PinchZoomArticleType
	{
		RASTER("raster"),
		PDF("pdf"),
		HTML("html"),
		UNKNOWN("unknown");

		/**
		 * Used as the key into the theme's pinchZoom map; shouldEnablePinchZoom looks it up
		 * through toString.
		 */
		public final String parseValue;

		PinchZoomArticleType(final String value)
		{
			this.parseValue = value;
		}

		@Override
		public String toString()
		{
			return parseValue;
		}
	}

	@Inject
	ChromeParser _chromeParser;
	@Inject
	FontUtils _fontUtils;

	/**
	 * The parsed theme, or null until a theme is loaded. Every query checks for null before
	 * reading it.
	 */
	private ChromeThemeDescriptor _currentThemeDescriptor;
	/**
	 * Hud visibility parsed lazily for each device class. Null means it has not yet been computed
	 * for the current theme.
	 */
	private HudVisibility _currentPhoneHudVisibility;
	private HudVisibility _currentTabletHudVisibility;

	@Inject
	public ChromeCustomization()
	{
		// These stay null until initStyles or initWithTheme runs. The @Inject fields are filled by
		// the injector only after this constructor returns, so they cannot be used here.
		_currentThemeDescriptor = null;
		_currentPhoneHudVisibility = null;
		_currentTabletHudVisibility = null;
	}

	public void initStyles()
	{
		// Uses the application's asset manager, so MainApplication must already be set up when
		// this is called.
		final AssetManager assetManager = MainApplication.getApplication().getAppContext().getAssets();
		try
		{
			initWithTheme(_chromeParser.parseThemeFile(assetManager.open("appTheme-manifest.json")));
		}
		catch (IOException ex)
		{
			// Any IOException, including a missing asset or JSON that Jackson cannot parse, leaves
			// the previous theme in place. On the first call there is no previous theme, so the
			// app runs uncustomized.
			DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION, "Could not read %s from disk, app will not be customized", "appTheme-manifest.json");
		}
	}

	void initWithTheme(final ChromeThemeDescriptor customThemeDescriptor)
	{
		_currentThemeDescriptor = customThemeDescriptor;
		// The cached hud values came from the old theme, so they are cleared and recomputed on the
		// next getHudVisibility call.
		_currentPhoneHudVisibility = null;
		_currentTabletHudVisibility = null;
	}

	/**
	 * Returns null when there is no theme, no styles, no views, or no "defaultStyles" group. The
	 * view's key is viewType.toString(). A missing or empty mapping, or APP_STYLE itself, yields
	 * the app style. A mapped name that is absent from styles also falls back to the app style,
	 * which may itself be null. The returned object is the one held in the theme, so every caller
	 * shares it.
	 */
	public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType viewType)
	{
		// If there's no custom theme set, or there are no styles or views defined, do nothing.
		if ((_currentThemeDescriptor == null) || (_currentThemeDescriptor.styles == null) || (_currentThemeDescriptor.views == null))
			return null;

		// Find appropriate style to use.
		Map<String, ChromeStyleDescriptor> customThemeStyleMap = _currentThemeDescriptor.styles;
		Map<String, String> viewStyleMap = _currentThemeDescriptor.views.get("defaultStyles");
		if (viewStyleMap == null)
			return null;
		String style = viewStyleMap.get(viewType.toString());

		// If no view-specific style is defined, or if the view in question is being considered globally used default style.
		ChromeStyleDescriptor _style;
		if (Strings.isNullOrEmpty(style) || (viewType == ChromeViewType.APP_STYLE))
		{
			_style = customThemeStyleMap.get(viewStyleMap.get(ChromeViewType.APP_STYLE.toString()));
		}
		// If there is a view-specific style defined.
		else
		{
			String customViewStyleName = viewStyleMap.get(viewType.toString());
			_style = customThemeStyleMap.get(customViewStyleName);

			// _Style will be null if defined style isn't in styles map.
			if (_style == null)
			{
				_style = customThemeStyleMap.get(viewStyleMap.get(ChromeViewType.APP_STYLE.toString()));
			}
			// Resolve unspecified properties for other style elements which reference this one.
			else if (!_style.isResolved)
			{
				// The first pass fills gaps from a related parent: search inherits from the
				// navigation bar style, and sign-in from the settings style. resolveStyle only
				// fills null fields, so values copied here win over the app style applied next.
				// For example, a search style with no backgroundColor, a red nav bar and a blue
				// app style ends red.
				if (viewType == ChromeViewType.SEARCH)
				{
					final String navBarStyleName = viewStyleMap.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
					final ChromeStyleDescriptor navBarDescriptor = customThemeStyleMap.get(navBarStyleName);
					resolveStyle(navBarDescriptor, _style);
				}
				else if (viewType == ChromeViewType.SIGN_IN)
				{
					final String settingsStyleName = viewStyleMap.get(ChromeViewType.SETTINGS.toString());
					final ChromeStyleDescriptor settingsStyleDescriptor = customThemeStyleMap.get(settingsStyleName);
					resolveStyle(settingsStyleDescriptor, _style);
				}

				// Resolve all undefined property values with properties defined in the global "appStyle".
				final String appStyleName = viewStyleMap.get(ChromeViewType.APP_STYLE.toString());
				final ChromeStyleDescriptor appStyleDescriptor = customThemeStyleMap.get(appStyleName);
				resolveStyle(appStyleDescriptor, _style);

				// Marks the shared descriptor so later lookups for any view mapped to this style
				// skip resolution.
				_style.isResolved = true;
			}
		}

		return _style;
	}


	// Register view.
	public void registerViews(ChromeViewType viewType, ChromeView... views)
	{
		// If there's no custom theme set, or there are no styles or views defined, do nothing.
		ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);

		// With no theme or style, the views keep their existing look.
		if (_style == null)
			return;

		// Pass style to view.
		for (int i = 0; i < views.length; i++)
		{
			ChromeView chromeView = views[i];
			// Every view receives the same shared descriptor, and FontUtils is passed along for
			// views that use it.
			chromeView.setCustomStyle(_style, _fontUtils);
		}
	}


	// Sets style for a generic view.
	public void registerGenericView(ChromeViewType viewType, View... views)
	{
		// If there's no custom theme set, or there are no styles or views defined, do nothing.
		ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);

		if (_style == null)
			return;

		// Pass style to view.
		for (int i = 0; i < views.length; i++)
		{
			View view = views[i];
			// Generic views get only background color and opacity. setAlpha fades the whole view
			// including its children, unlike ChromeDrawerContainer, which fades just its
			// background.
			if (_style.backgroundColor != null)
				view.setBackgroundColor(_style.backgroundColor);

			if (_style.backgroundOpacity != null)
				view.setAlpha(_style.backgroundOpacity);
		}
	}


	// Get drawable from main application context and update with custom style.
	public Drawable getCustomDrawable(ChromeViewType viewType, int _drawableId, boolean isBackground)
	{
		ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
		final Drawable _drawable;

		if (_style == null )
		{
			_drawable = null;
		}
		else
		{
			// The drawable is loaded only when a style exists. With no style the method returns
			// null rather than the plain drawable, so callers must handle null.
			_drawable = ContextCompat.getDrawable(MainApplication.getAppContext(), _drawableId);

			if (isBackground)
			{
				// mutate() keeps the tint and alpha from spreading to other drawables loaded from
				// the same resource. SRC_IN recolors the drawable's opaque pixels with the style
				// color.
				if (_style.backgroundColor != null)
					_drawable.mutate().setColorFilter(_style.backgroundColor, PorterDuff.Mode.SRC_IN);

				// Opacity becomes a 0–255 alpha by truncation, so 0.5 gives 127.
				if (_style.backgroundOpacity != null)
					_drawable.mutate().setAlpha((int)(_style.backgroundOpacity * 255));
			}
			else
			{
				// Foreground use takes the primary color and opacity instead of the background
				// ones.
				if (_style.primaryColor != null)
					_drawable.mutate().setColorFilter(_style.primaryColor, PorterDuff.Mode.SRC_IN);

				if (_style.primaryOpacity != null)
					_drawable.mutate().setAlpha((int)(_style.primaryOpacity * 255));
			}

		}

		return _drawable;
	}


	public FontUtils getFontUtils()
	{
		return _fontUtils;
	}


	/**
	 * The theme's hudVisibility map is checked for the device-class key ("tablet" or "phone")
	 * first, then "base". The parsed result is cached per device class until the next
	 * initWithTheme. With no theme, or no usable entries (the parser stores null for an empty
	 * map), the result is DEFAULT. Example: {base: always-off, tablet: always-on} gives ALWAYS_ON
	 * on tablets and ALWAYS_OFF on phones.
	 */
	public HudVisibility getHudVisibility()
	{
		HudVisibility hudVisibility;

		// If there's no custom theme set, or theme has no defined hud visibility rules, then default.
		if ((_currentThemeDescriptor != null) && (_currentThemeDescriptor.hudVisiblity != null))
		{
			// Store tablet and phone values in _currentTabletHudVisibility and _currentPhoneHudVisibility.
			// If neither appears, use base.
			if (MainApplication.isTablet())
			{
				if (_currentTabletHudVisibility == null)
				{
					String tabletParseString = _currentThemeDescriptor.hudVisiblity.get("tablet");
					if (Strings.isNullOrEmpty(tabletParseString))
						tabletParseString = _currentThemeDescriptor.hudVisiblity.get("base");

					_currentTabletHudVisibility = HudVisibility.parse(tabletParseString);
				}

				hudVisibility = _currentTabletHudVisibility;
			}
			else
			{
				if (_currentPhoneHudVisibility == null)
				{
					String phoneParseString = _currentThemeDescriptor.hudVisiblity.get("phone");
					if (Strings.isNullOrEmpty(phoneParseString))
						phoneParseString = _currentThemeDescriptor.hudVisiblity.get("base");

					_currentPhoneHudVisibility = HudVisibility.parse(phoneParseString);
				}

				hudVisibility = _currentPhoneHudVisibility;
			}
		}
		else
		{
			hudVisibility = HudVisibility.DEFAULT;
		}

		return hudVisibility;
	}

	/**
	 * Pinch zoom is on unless the theme says "off". A string value applies to all types. A map is
	 * keyed by the type's parseValue, and a missing key counts as on. Example: {pdf: off} disables
	 * PDF but leaves raster and html enabled, while a plain "off" disables all types.
	 */
	public boolean shouldEnablePinchZoom(PinchZoomArticleType type)
	{
		// Assume enabled by default.
		boolean shouldEnablePinchZoom = true;
		// If there's no custom theme set, or theme has no defined pinchZoom rules, then enable for all.
		if ((_currentThemeDescriptor == null) || (_currentThemeDescriptor.pinchZoom == null) || (type == null))
			return shouldEnablePinchZoom;

		if (_currentThemeDescriptor.pinchZoom instanceof String)
		{
			// May be shared as a single string for all types.
			shouldEnablePinchZoom = !((String)_currentThemeDescriptor.pinchZoom).equals("off");
		}
		else if (_currentThemeDescriptor.pinchZoom instanceof Map)
		{
			// Or, this may be a map of Strings to Strings.
			@SuppressWarnings("unchecked")
			Map<String, String> pinchZoomHashMap = (Map<String, String>)_currentThemeDescriptor.pinchZoom;
			shouldEnablePinchZoom = !Objects.equals(pinchZoomHashMap.get(type.toString()), "off");
		}

		return shouldEnablePinchZoom;
	}




	/**
	 * Copies each field that is null on targetDescriptor from baseDescriptor and leaves set fields
	 * alone. Calling it with a higher-priority parent first therefore gives that parent
	 * precedence. A null base does nothing, and the target must be non-null. fontOpacity,
	 * selectionOpacity and barStyle are not copied, so they stay as parsed.
	 */
	static void resolveStyle(ChromeStyleDescriptor baseDescriptor, ChromeStyleDescriptor targetDescriptor)
	{
		if (baseDescriptor != null)
		{
			if (targetDescriptor.backgroundColor == null)
				targetDescriptor.backgroundColor = baseDescriptor.backgroundColor;
			if (targetDescriptor.primaryColor == null)
				targetDescriptor.primaryColor = baseDescriptor.primaryColor;
			if (targetDescriptor.secondaryColor == null)
				targetDescriptor.secondaryColor = baseDescriptor.secondaryColor;
			if (targetDescriptor.fontColor == null)
				targetDescriptor.fontColor = baseDescriptor.fontColor;
			if (targetDescriptor.fontColorHighlighted == null)
				targetDescriptor.fontColorHighlighted = baseDescriptor.fontColorHighlighted;
			if (targetDescriptor.hyperlinkFontColor == null)
				targetDescriptor.hyperlinkFontColor = baseDescriptor.hyperlinkFontColor;
			if (targetDescriptor.fontFace == null)
				targetDescriptor.fontFace = baseDescriptor.fontFace;
			if (targetDescriptor.fontFaceHighlighted == null)
				targetDescriptor.fontFaceHighlighted = baseDescriptor.fontFaceHighlighted;
			if (targetDescriptor.hyperlinkFontFace == null)
				targetDescriptor.hyperlinkFontFace = baseDescriptor.hyperlinkFontFace;
			if (targetDescriptor.selectionColor == null)
				targetDescriptor.selectionColor = baseDescriptor.selectionColor;
			if (targetDescriptor.backgroundOpacity == null)
				targetDescriptor.backgroundOpacity = baseDescriptor.backgroundOpacity;
			if (targetDescriptor.fontOpacityHighlighted == null)
				targetDescriptor.fontOpacityHighlighted = baseDescriptor.fontOpacityHighlighted;
			if (targetDescriptor.hyperlinkFontOpacity == null)
				targetDescriptor.hyperlinkFontOpacity = baseDescriptor.hyperlinkFontOpacity;
			if (targetDescriptor.primaryOpacity == null)
				targetDescriptor.primaryOpacity = baseDescriptor.primaryOpacity;
			if (targetDescriptor.secondaryOpacity == null)
				targetDescriptor.secondaryOpacity = baseDescriptor.secondaryOpacity;
			if (targetDescriptor.fontSize == null)
				targetDescriptor.fontSize = baseDescriptor.fontSize;
		}
	}


	public boolean shouldHideAuthenticationFromDrawer()
	{
		// True only when signInVisibility is exactly "hidden"; any other or missing value keeps
		// sign-in shown.
		return (_currentThemeDescriptor != null) && (_currentThemeDescriptor.signInVisibility != null) && _currentThemeDescriptor.signInVisibility.equals("hidden");
	}

	public boolean shouldHideDrawer()
	{

		// Same rule for menuVisibility: only the exact string "hidden" hides the drawer.
		return (_currentThemeDescriptor != null) && (_currentThemeDescriptor.menuVisibility != null) && _currentThemeDescriptor.menuVisibility.equals("hidden");
	}

}
