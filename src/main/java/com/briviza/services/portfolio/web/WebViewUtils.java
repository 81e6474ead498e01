/*
 * Sets up an Android WebView to show content: turns on JavaScript, DOM storage and databases, and
 * an application cache kept in the app's cache directory.
 */
package com.briviza.services.portfolio.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.briviza.services.portfolio.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
	@Inject
	public WebViewUtils() { }
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void applyViewerConfig(WebView webview) {
		WebSettings webSettings = webview.getSettings();

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		 
		webSettings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
		webSettings.setAppCacheEnabled(true);
         
		// This setting is static, so it applies to every WebView in the process, not just the one
		// passed in, and is on only when the app is debuggable.
		WebView.setWebContentsDebuggingEnabled(
				(MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
