package com.briviza.services.portfolio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.articlemodel.parser.OverlayType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handle links to external resources, such as:
 * - images
 * - videos
 * - audio
 * - documents
 * - in-device files
 * - web resources like html pages
 *
 */
@Singleton
public class ExternalIntentHandler
{
	@Inject AnalyticsTracker _tracker;
	@Inject FileUtils _fileUtils;
	@Inject UriUtils _uriUtils;

	@Inject
	public ExternalIntentHandler()
	{
		// Fills the @Inject fields from the application graph, so an instance made with plain
		// "new" is usable too.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * if given uri is a web url, track the click
	 * then call handleUri
	 *
	 * @param uri the uri to open
	 * @param overlayName name of the overlay the uri comes from
	 * @param overlayType type of the overlay the uri comes from
	 * @return true if a resource was found to open with the uri.
	 */
	public boolean handleUriWithAnalytics(final Uri uri, String overlayName, OverlayType overlayType)
	{
		// Only http(s) uris are tracked as URL clicks. Every uri is still passed on to handleUri.
		if (UriUtils.isHttpUri(uri))
		{
			_tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
		}

		return handleUri(uri);
	}

	/**
	 * Attempt to open the given uri with an external resource, such as a html viewer.
	 *
	 * @param uri the uri to open
	 * @return true if a resource was found to open with the uri.
	 */
	public boolean handleUri(final Uri uri)
	{
		Uri finalUri = uri;
		boolean launchedResource = false;
		// Records whether the original uri was a file uri. It stays true after the path is swapped
		// for its escaped form below.
		boolean queriedUri = UriUtils.isFileUri(finalUri);

		// The uri is a file, check if it exists before trying to open it.
		if(queriedUri)
		{
			final String path = finalUri.getPath();
			File file = new File(path);

			// If the file path does not exist, attempt to escape the string and try to open again.
			if(!_fileUtils.fileExists(file))
			{
				String escapedPath = _fileUtils.getEscapedPath(path);

				// If the escaped path equals the path, then we've already tried to open the file. Do not attempt it again.
				if(path.equals(escapedPath))
				{
					DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
					return false;
				}

				file = new File(escapedPath);

				// If the escaped path also does not exist, then we can't open the file.
				if(!_fileUtils.fileExists(file))
				{
					DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, escapedPath);
					return false;
				}

				// Use the uri that was escaped and opens.
				finalUri = Uri.fromFile(file);
				DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, escapedPath);
			}
		}

		final String mimeType = UriUtils.getMimeType(finalUri);
		DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", finalUri, mimeType);

		// If this is a file and we have a mimeType, check if it is a HTML file.
		if(queriedUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
		{
			// Launch a VIEW intent with chrome, falling back to the native browser.
			DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");

			Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
			// External apps get a content uri and read access through the grant flag instead of
			// the raw file path.
			Uri contentUri = _uriUtils.getContentUriFromFileUri(finalUri);
			chromeIntent.setDataAndType(contentUri, mimeType);
			chromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// An explicit component means the intent resolves only when that package is installed.
			// Otherwise handleIntent returns false and the next intent is tried.
			chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(contentUri, mimeType);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

			// Short-circuit: the stock browser is tried only when Chrome could not be launched.
			launchedResource = handleIntent(chromeIntent) || handleIntent(intent);
		}
		else
		{
			// Launch a generic VIEW intent on the native platform
			DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
			Intent defaultIntent = new Intent();
			defaultIntent.setAction(Intent.ACTION_VIEW);

			// File uris are passed on as content uris with read permission granted.
			if (UriUtils.isFileUri(finalUri))
			{
				Uri contentUri = _uriUtils.getContentUriFromFileUri(finalUri);

				defaultIntent.setDataAndType(contentUri, mimeType);
				defaultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				// Non-file uris carry no explicit type, so the system resolves the handler from
				// the uri alone.
				defaultIntent.setData(finalUri);
			}

			 launchedResource = handleIntent(defaultIntent);
		}

		if(!launchedResource)
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", finalUri);
		}

		return launchedResource;
	}

	public boolean handleIntent(Intent intent)
	{
		boolean intentHandled = false;

		// Starts from the current activity rather than the application context. With no activity
		// in front, nothing is launched and false is returned.
		Context context = MainApplication.getCurrentActivity();
		if (context == null)
		{
			// Log the intent to make troubleshooting easier.
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
		}
		else
		{
			intentHandled = handleIntent(intent, context);
		}

		return intentHandled;
	}

	private boolean handleIntent(Intent intent, Context context)
	{
		boolean intentHandled = false;

		// Resolving first lets the method return false without starting anything when no app can
		// handle the intent.
		List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(intent, 0);
		if (activityList != null && !activityList.isEmpty())
		{
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
			}
			intentHandled = true;
		}
		else
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
		}

		return intentHandled;
	}
}
