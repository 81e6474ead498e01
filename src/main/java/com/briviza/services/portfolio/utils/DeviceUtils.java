package com.briviza.services.portfolio.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.SupportedOrientations;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Encapsulates DPS services and has methods to interpret the information gleaned from Android Framework APIs.
 * 
 */
@Singleton
public class DeviceUtils {
	@Inject
	Resources _resources;
	@Inject
	SettingsService _settingsService;
	@Inject
	PreferencesService _preferencesService;

	/**
	 * Scale factors returned by getImageSizePercent. 1.0 keeps the image at full size; 0.7 and 0.5
	 * shrink it.
	 */
	public static float IMAGE_FULL_SIZE = 1.0f;
	public static float IMAGE_70_SIZE = .7f;
	public static float IMAGE_50_SIZE = .5f;

	public enum MemoryProfile {
		/**
		 * Each profile carries a memory bound in MB. HIGH uses Integer.MAX_VALUE, so no amount
		 * exceeds it.
		 */
		LOW(180), MEDIUM(240), HIGH(Integer.MAX_VALUE);

		private final int _maxMemoryMB;

		MemoryProfile(int maxMemoryMB) {
			_maxMemoryMB = maxMemoryMB;
		}
	}

	private MemoryProfile _memoryProfile = null;
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	public enum NavBarPosition {
		LEFT, RIGHT, BOTTOM
	};

	@Inject
	public DeviceUtils() {
	}

	/**
	 * @return a String representation of the device on which the app is running.
	 */
	public String getDeviceName() {
		// Locale.US keeps the lowercasing the same whatever the device language is.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		// The prefix check avoids repeating the maker. For example, manufacturer "acme" with model
		// "x1" gives "acme x1", while model "acme x1" is left unchanged.
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}
		return model;
	}
	
	/**
	 * @return the Manufacturer and the model in a "readable" string representation 
	 */
	public String getDeviceReadableName() {
		String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
		String model = getCapitalizedString(Build.MODEL).trim();
		// An empty model falls back to the manufacturer alone, and an empty manufacturer leaves
		// the model unprefixed. The prefix test is case-sensitive, and only the first letter of
		// each part has been upper-cased.
		if (model.isEmpty()) {
			model = manufacturer;
		}
		else if (!manufacturer.isEmpty() && !model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}
		return model;
	}
	
	/**
	 * Capitalizes the first letter of a string
	 * @param str
	 * @return the string with the first letter capitalized, or an empty string for null
	 */
	private String getCapitalizedString(String str) {
		if (str == null) {
			str = "";
		} else if (!str.isEmpty()) {
			// Only the first character changes case; the rest is kept, so "acme" becomes "Acme".
			str = Character.toUpperCase(str.charAt(0)) + str.substring(1);
		}
		return str;
	}
	
	/**
	 * @return the density scale factor of the current device
	 */
	public float getDeviceDensity() {
		return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Returns the scaling factor it deems appropriate for an image based on the device's screen density
	 * @return 
	 *		 IMAGE_FULL_SIZE for densities up to and including 280 or when the optimization is disabled
	 *		 IMAGE_70_SIZE for densities from 281 to 360 inclusive
	 *		 IMAGE_50_SIZE for densities above 360
	 */
	public float getImageSizePercent() {
		float densityDpi;
		// Only Boolean.TRUE enables scaling, so a missing or null setting counts as disabled.
		Boolean enableOptimization = _settingsService.getBoolean("EnableImageSizeOptimization");
		
		if (Boolean.TRUE.equals(enableOptimization)) {
			densityDpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
			// The thresholds apply to densityDpi. For example, 240 gives 1.0, 320 gives 0.7 and
			// 480 gives 0.5.
			if (densityDpi <= 280)
			{
				return IMAGE_FULL_SIZE;				
			}
			else if (densityDpi <= 360)
			{
				return IMAGE_70_SIZE;
			}
			else 
			{
				return IMAGE_50_SIZE;
			}
		}
		else
		{
			return IMAGE_FULL_SIZE;
		}
	}

	/**
	 * @return an enumerated type representing the computed orientation based on comparing height and width.  Android sometimes
	 *         returns a Display that is based on the device's orientation and other times it is the physical size of the
	 *         device. This method MUST be used because we can not depend on querying the orientation of the Display.
	 */
	public Orientation getCurrentOrientation() {
		// A tablet or phone's height might be greater than its width when it is upright even though we normally
		// think of phones as "landscape" phones. We need to be able to find the height and the width to determine the
		// orientation because the device might return different results regardless of how the device's orientation
		// is specified in the AndroidManifest.
		Dimension dimen = getUsableScreenDimensions();
		// Equal width and height count as portrait.
		return dimen.width > dimen.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * Sets the activity orientation.
	 * 
	 * @param activity is the activity for which to set the orientation.
	 * @param supportedOrientations the orientations the activity may take.
	 * @return true if a recreation is expected because the requested orientation differs from the current one. A call to
	 *         onResume should check whether or not a recreation is required at that point in time and perform the recreation.
	 */
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations) {
		final int requestedOrientation;
		// This is read before the request is posted, so the comparison below uses the layout as it
		// is now, not after the change.
		final Orientation currentOrientation = getCurrentOrientation();
		switch (supportedOrientations) {
		case PORTRAIT_ONLY:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
			break;
		case LANDSCAPE_ONLY:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
			break;
		case BOTH:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;
		default:
			throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientations);
		}
		// The weak reference lets a destroyed activity be collected before the runnable runs; in
		// that case the runnable does nothing.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityRef.get();
				if (activity != null) {
					activity.setRequestedOrientation(requestedOrientation);
				}
			}
		});

		boolean shouldRecreate;
		// Only a single-orientation request that contradicts the current layout asks for
		// recreation. BOTH never does.
		if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT)
				|| (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE)) {
			shouldRecreate = true;
		} else {
			shouldRecreate = false;
		}
		DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s",
				shouldRecreate, currentOrientation, getStringFromActivityInfoScreenOrientation(requestedOrientation));
		return shouldRecreate;
	}

	/**
	 * @param screenOrientation an {@link ActivityInfo} screen orientation value.
	 * @return "Portrait", "Landscape", "Unspecified" or "Other" for the given screen orientation.
	 */
	private String getStringFromActivityInfoScreenOrientation(int screenOrientation) {
		String orientationName;
		switch (screenOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
			orientationName = "Portrait";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
			orientationName = "Landscape";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			orientationName = "Unspecified";
			break;
		default:
			orientationName = "Other";
			break;
		}
		return orientationName;
	}

	/**
	 * Set the orientation for the provided activity according to the current client/application settings.
	 * 
	 * @param activity
	 */
	public boolean setOrientationFromAppSettings(Activity activity) {
		String orientationFromAppSetting;
		// Tablets and phones read separate settings keys.
		if (MainApplication.isTablet()) {
			orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Tablet");
		}
		else {
			orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Phone");
		}

		// Matching ignores case. Any other value, including null, permits both orientations.
		if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromAppSetting)) {
			return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
		} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationFromAppSetting)) {
			return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
		} else {
			return setRequestedOrientation(activity, SupportedOrientations.BOTH);
		}
	}

	/**
	 * Set the orientation for the provided activity according to the preflight orientation or the current client/application settings 
	 * if the preflight orientation cannot be found.
	 * 
	 * @param activity
	 */
	public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
		// Outside preflight, or when the stored value is neither landscape nor portrait, this
		// falls through to the app settings.
		if (MainApplication.isPreflight()) {
			String orientationFromPreflightSettings = _preferencesService.getString("PreflightOrientation");
			if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromPreflightSettings)) {
				return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
			} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationFromPreflightSettings)) {
				return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
			}
		}
		return setOrientationFromAppSettings(activity);
	}

	/**
	 * Set the orientation for the provided activity according to the intent extras.
	 * 
	 * @param activity
	 */
	public boolean setOrientation(final Activity activity) {

		// Get the current intent extras and process them
		final Bundle extras = activity.getIntent().getExtras();
		// Precedence is the intent extra, then the preflight preference, then the app settings.
		// The extra must be a String, or the cast below throws. An unrecognized value falls
		// through.
		if (extras != null && extras.containsKey("initialOrientation")) {
			String orientationFromExtras = (String) extras.get("initialOrientation");
			if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromExtras)) {
				return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
			} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationFromExtras)) {
				return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
			}
		}
		return setOrientationFromPreflightOrientationThenAppSettings(activity);
	}

	/**
	 * @return the Android marketing version or an empty string if the marketing version could not be
	 *         gleaned from the Android Package.
	 */
	public String getMarketingVersion() {
		PackageInfo pInfo;
		String clientVersion = "";
		try {
			pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			clientVersion = pInfo.versionName;
		} catch (NameNotFoundException e) {
			// This will not occur otherwise the Android OS would not allow us to start the app or get to this activity.
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}
		return clientVersion;
	}

	/**
	 * @return the Android ID for this application.
	 */
	public String getApplicationId() {
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * @return a {@link String} representing the user-readable label of the application as reported by the {@link PackageManager},
	 *         or an empty string if the application info could not be found.
	 */
	public String getApplicationLabel() {
		String applicationLabel = "";
		try {
			PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
			// The label is a CharSequence; String.valueOf turns it into a String.
			applicationLabel = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
		} catch (NameNotFoundException e) {
			// This will not occur otherwise the Android OS would not allow us to start the app or get to this activity.
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
		}
		return applicationLabel;
	}
	
	/**
	 * @return the viewer version followed by the git hash in parentheses.
	 */
	public String getClientVersion() {
		return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
	}

	public Dimension getUsableScreenDimensions()
	{
		return getUsableScreenDimensions(null);
	}

	/**
	 * Uses the WindowManager and its default Display to get the metrics of the currently usable display area rather than the
	 * device's hardware resolution.
	 * @param context - if not provided we assume the app context
	 * @return the usable screen dimensions
	 */
	public Dimension getUsableScreenDimensions(Context context)
	{
		WindowManager mWindowManager;
		if (context != null) {
			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		} else {
			mWindowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		}
		Display display = mWindowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		return new Dimension(width, height);
	}

	/**
	 * @return the maximum possible memory usage for this app in MB.
	 */
	public int getMaxMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		// maxMemory is in bytes, and two divisions by 1024 give MB. For example, 268435456 bytes
		// gives 256.
		int maxMemoryMB = (int)(runtime.maxMemory() / 1024 / 1024);
		ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The heap limit is capped by the large memory class and floored at 0. For example, a 512
		// MB heap with a large class of 384 gives 384.
		maxMemoryMB = Math.max(0, Math.min(activityManager.getLargeMemoryClass(), maxMemoryMB));
		return maxMemoryMB;
	}

	/**
	 * @return the current memory usage of the running application in bytes
	 */
	public int getCurrentMemoryUsage()
	{
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// The narrowing cast holds values only up to Integer.MAX_VALUE bytes, about 2 GB.
		long usedMemory = total - free;
		return (int) usedMemory;
	}

	/**
	 * @return true if UserManager.getSerialNumberForUser(android.os.Process.myUserHandle()) is 0, i.e. the primary user,
	 *         or if the serial number cannot be queried.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isPrimaryUser()
	{
		// This stays true below API 17 and when no UserManager is available.
		boolean isPrimaryUser = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
			if (userManager != null) {
				long serialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
				isPrimaryUser = (serialNumber == 0);
			} 
		}
		return isPrimaryUser;
	}

	/**
	 * Wrapper of System.getenv for unit testing
	 * @param variable
	 * @return environment value of the named variable
	 */
	public String getEnv(String variable) {
		return System.getenv(variable);
	}

	/**
	 * This static cache is shared by all instances and computed once per process, so a later
	 * display change does not update it.
	 */
	private static Boolean _hasSoftNavigationBar = null;

	/**
	 * This method determines and caches in the static field {@link #_hasSoftNavigationBar } and returns the value.
	 * 
	 * @param ctx is the base context which should be an application instance.
	 * @return true if the real display size is larger than the usable display size, i.e. there is a Soft Navigation bar
	 */
	@SuppressLint("NewApi")
	private static boolean hasSoftNavigationBar(Context ctx)
	{
		if (_hasSoftNavigationBar == null) {
			int sdkVersion = Build.VERSION.SDK_INT;
			// Before KitKat the device is always reported as having no soft bar.
			if (sdkVersion < Build.VERSION_CODES.KITKAT) {
				_hasSoftNavigationBar = false;
			} else {
				Display d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics realDisplayMetrics = new DisplayMetrics();
				// Real metrics include the area taken by system bars; getMetrics excludes it. A
				// difference on either axis means a bar takes space, e.g. real height 1920 versus
				// usable height 1794.
				d.getRealMetrics(realDisplayMetrics);
				int realHeight = realDisplayMetrics.heightPixels;
				int realWidth = realDisplayMetrics.widthPixels;
				DisplayMetrics displayMetrics = new DisplayMetrics();
				d.getMetrics(displayMetrics);
				int displayHeight = displayMetrics.heightPixels;
				int displayWidth = displayMetrics.widthPixels;
				_hasSoftNavigationBar = (realWidth > displayWidth) || (realHeight > displayHeight);
			}
		}
		return _hasSoftNavigationBar;
	}

	/**
	 * @param activity
	 * @return true if the device has a soft navigation bar and, from API 24 on, the activity is not in multi-window mode
	 */
	public boolean isImmersiveModeEnabled(Activity activity) {
		boolean returnValue = hasSoftNavigationBar(activity.getApplicationContext());
		if (returnValue) {
			// From API 24 multi-window mode turns this off. Below 24 the soft bar result stands as
			// is.
			if (Build.VERSION.SDK_INT >= 24) {
				if (activity.isInMultiWindowMode()) {
					returnValue = false;
				} else {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	/**
	 * @param activity
	 * @return true if the Activity is dealing with a soft navigation bar
	 */
	public boolean hasSoftNavigationBarInActivity(Activity activity) {
		// Below Android N, TalkBack being on also makes this false.
		return isImmersiveModeEnabled(activity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !isTalkbackEnabled());
	}

	/**
	 * @param activity
	 * @return the soft navigation bar height for the provided activity.  Can return 0 if there is no soft navigation bar.
	 */
	public int getSoftNavigationBarHeightInActivity(Activity activity) {
		int height = 0;
		if (hasSoftNavigationBarInActivity(activity)) {
			height = getResourceDimension("navigation_bar_height");
		}
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", height);
		return height;
	}

	/**
	 * This method helps us determine where the navigation bar is positioned on screen. There are three possible locations: left, right and bottom.
	 * 
	 * @param activity
	 * @return a {@link NavBarPosition} which indicates where the navigation bar is located on screen.
	 */
	public NavBarPosition getSoftNavigationBarPosition(Activity activity)
	{
		Configuration config = activity.getResources().getConfiguration();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		NavBarPosition result;

		// A smallestScreenWidthDp below 600 is treated as a phone. Only phones in landscape put
		// the bar on the side.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600) {
			// smartphones, in landscape
			if (softNavigationBarStaysDocked(activity) && rotation == Surface.ROTATION_270) {
				// the nav bar is docked left for reverse landscape
				result = NavBarPosition.LEFT;
			} else {
				result = NavBarPosition.RIGHT;
			}

		} else {
			// smartphones, in portrait
			// tablets, in portrait or landscape
			result = NavBarPosition.BOTTOM;
		}
		return result;
	}

	/**
	 * @param activity
	 * @return true on API levels above 24 when the activity has a soft navigation bar, the display is not square and the device
	 *         is a phone, i.e. the soft navigation bar stays docked to the side in landscape.
	 */
	public boolean softNavigationBarStaysDocked(Activity activity) {
		boolean result = false;
		// The test is strictly greater than N, so API 24 itself returns false. Square displays
		// also return false.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			if (hasSoftNavigationBarInActivity(activity)) {
				DisplayMetrics m = activity.getResources().getDisplayMetrics();
				Configuration config = activity.getResources().getConfiguration();
				if (m.widthPixels != m.heightPixels) {
					if (config.smallestScreenWidthDp < 600 /* is a phone */) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param activity
	 * @return the soft navigation bar width for the provided activity.  Can return 0 if there is no soft navigation bar.
	 */
	public int getSoftNavigationBarWidthInActivity(Activity activity) {
		int width;
		if (hasSoftNavigationBarInActivity(activity)) {
			width = getResourceDimension("navigation_bar_width");
		} else {
			width = 0;
		}
		return width;
	}

	/**
	 * @return the status bar height
	 */
	public int getStatusBarHeight() {
		return getResourceDimension("status_bar_height");
	}

	/**
	 * @param resourceName the name of an Android system dimension resource.
	 * @return the pixel size of the resource, or 0 if it does not exist.
	 */
	private int getResourceDimension(String resourceName) {
		Resources mResources = MainApplication.getAppContext().getResources();
		// This looks up the framework's own dimension by name in the "android" package. An
		// identifier of 0 means the resource was not found.
		int resourceId = mResources.getIdentifier(resourceName, "dimen", "android");
		if (resourceId > 0) {
			return mResources.getDimensionPixelSize(resourceId);
		} else {
			return 0;
		}
	}

	/**
	 * @param activity
	 * @return Calculates ActionBar height
	 */
	public int getActionBarHeight(Activity activity) {
		int actionBarHeight = 0;
		// The TypedArray must be recycled after reading. A missing attribute yields the default of
		// 0.
		TypedArray tv = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		actionBarHeight = (int) tv.getDimension(0, 0);
		tv.recycle();
		return actionBarHeight;
	}

	/**
	 * @return an AccessibilityManager for this device
	 */
	public AccessibilityManager getAccessibilityManager() {
		AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am;
	}

	/**
	 * @return true if Android TalkBackTM is enabled
	 */
	public boolean isTalkbackEnabled() {
		// TalkBack is taken to be on when accessibility and touch exploration are both enabled.
		return getAccessibilityManager().isEnabled() &&  getAccessibilityManager().isTouchExplorationEnabled();
	}
}
