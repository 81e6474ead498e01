package com.briviza.services.portfolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.briviza.services.portfolio.InAppBrowserActivity;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility methods for URIs and files.
 */
public class UriUtils {

	/**
	 * These static fields are set only by Dagger static injection, never by the constructor. Until
	 * that injection runs they are null, and handleUri cannot reach the intent handler or the
	 * resource converter.
	 */
	@Inject
	static ExternalIntentHandler _externalIntentHandler;

	@Inject
	static SharedResourceUtils _sharedResourceUtils;

	@Inject
	public UriUtils() { }

	public static Uri stringToAndroidUri(String uri) {
		return Uri.parse(uri);
	}

	/**
	 * Relative strings are resolved against baseUri, and absolute ones are returned as parsed.
	 * baseUri must have a scheme, because getScheme() is dereferenced.
	 */
	public static Uri resolveUri(Uri baseUri, String uriString) {
		Uri uri = stringToAndroidUri(uriString);
		if (!uri.isAbsolute()) {
			Uri.Builder uriBuilder = baseUri.buildUpon();
			uriBuilder.appendEncodedPath(uri.getEncodedPath());
			String fragment = uri.getEncodedFragment();
			if (baseUri.getScheme().equalsIgnoreCase("file") && (!(fragment != null && uriString.matches("^.*.[pP][dD][fF]#[0-9]+$")))) {
				uri = Uri.withAppendedPath(baseUri, uriString);
			}
			else {
				if (fragment != null) {
					uriBuilder.encodedFragment(fragment);
				}
				String query = uri.getEncodedQuery();
				if (query != null) {
					uriBuilder.encodedQuery(query);
				}
				uri = uriBuilder.build();
			}
		}
		return uri;
	}

	/**
	 * Throws NullPointerException for null and IllegalArgumentException for any URI that is not an
	 * absolute file URI. The path returned is the decoded one from getPath().
	 */
	public static File fileFromUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("URI must not be null.");
		}
		if (uri.isRelative() || !isFileUri(uri)) {
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}
		return new File(uri.getPath());
	}

	public Uri getContentUriFromFileUri(Uri uri) {
		Uri contentUri = null;

		Context ctxContext = MainApplication.getAppContext();
		String strPackageName = ctxContext.getPackageName();
		// The authority has the form "<package>.provider" and must match the FileProvider the app
		// declares. getUriForFile throws IllegalArgumentException for files outside that
		// provider's configured paths.
		String strAuthority = strPackageName + ".provider";

		File file = fileFromUri(uri);
		
		contentUri = FileProvider.getUriForFile(ctxContext, strAuthority, file);
		
		DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", uri, contentUri);
		return contentUri;
	}

	/**
	 * The scheme match ignores case, and a URI without a scheme gives false.
	 */
	public static boolean isFileUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isHttpUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Checks whether the URI references a local file that exists or a remote resource and we're online.
	 * <p>
	 * This method performs no other test - for example it does not check if a local file is corrupt or
	 * another file exists that better matches the URI.
	 *
	 * @param uri a URI which must be either a file URI or HTTP URI
	 * @param networkUtils the network utilities that know if the device is online
	 * @return <code>true</code> if the a local file exists for the URI or we can try to access the remote resource
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		// Schemes other than file and HTTP(S), such as content, always count as resolvable.
		// HTTP(S) counts only while the device is online.
		return (isFileUri(uri) && fileFromUri(uri).exists()) || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
	}

	/**
	 * Joins the parts with exactly one slash at the seam. "a/"+"b", "a"+"/b", "a/"+"/b" and
	 * "a"+"b" all give "a/b". Only one leading slash is dropped, so "a/"+"//b" gives "a//b".
	 */
	public static String combinePathParts(String path1, String path2) {
		String combinedPath;
		if ((path1.endsWith("/") && !path2.startsWith("/")) || (!path1.endsWith("/") && path2.startsWith("/"))) {
			combinedPath = path1 + path2;
		}
		else if(path1.endsWith("/") && path2.startsWith("/")) {
			combinedPath = path1 + path2.substring(1);
		}
		else {
			combinedPath = path1 + "/" + path2;
		}
		return combinedPath;
	}

	/**
	 * File URIs take the extension from the last path segment, and others use MimeTypeMap's URL
	 * parsing. Returns null when no type is known for the extension.
	 */
	public static String getMimeType(Uri uri) {
		String mimeType = null;
		String fileExtension;
		if (isFileUri(uri)) {
			fileExtension = FilenameUtils.getExtension(uri.getLastPathSegment());
		}
		else {
			fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		if (fileExtension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		}
		return mimeType;
	}

	/**
	 * Opens URIs with an unknown or HTML mime type in the built-in browser and passes other types of URIs to the external app manager.
	 * This method starts an activity so it must only be called from the UI thread.
	 *
	 * @param contentElement Article or DynamicBanner object
	 * @param sharedResources a Map of resources
	 * @param uri the URI of the resource to open
	 * @param openInApp if <code>false</code> the uri will be opened in an external app
	 */
	public static void handleUri(ContentElement contentElement, Map<String, SharedResource> sharedResources, Uri uri, boolean openInApp) {
		String mimeType = getMimeType(uri);
		DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, openInApp, mimeType);

		// A null mime type counts like HTML here, so with openInApp true an unknown type stays in
		// the in-app browser.
		if (!openInApp || (mimeType != null && !mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
			/* Open in an external app */
			DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");

			// Only DynamicContent has its shared resource URIs rewritten before leaving the app.
			if (contentElement instanceof DynamicContent) {
				uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) contentElement, sharedResources, uri);
			}
			_externalIntentHandler.handleUri(uri);
		}
		else {
			/* Open in the in-app browser */
			DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
			Activity currentActivity = MainApplication.getCurrentActivity();
			// With no current activity, the URI is dropped and only logged.
			if (currentActivity != null) {
				Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				if (contentElement instanceof Article) {
					intent.putExtra("articleId", contentElement.getId());
				}
				else if (contentElement instanceof DynamicBanner) {
					intent.putExtra("dynamicBannerId", contentElement.getId());
				}
				// Resource ids are passed in the map's iteration order.
				if (sharedResources != null && !sharedResources.isEmpty()) {
					SharedResource[] resources = new SharedResource[sharedResources.size()];
					sharedResources.values().toArray(resources);
					String[] resourceIds = new String[resources.length];
					for(int i = 0; i<resourceIds.length; i++) {
						resourceIds[i] = resources[i].getId();
					}
					intent.putExtra("sharedResourceIds", resourceIds);
				}
				// REORDER_TO_FRONT brings an existing InAppBrowserActivity forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(intent);
			}
			else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		}
	}

}
