/*
 * Gathers app-level data once, in the constructor, and stores each value under the "dps.app."
 * prefix. The values are the build type, viewer version, package name, publication id and app
 * label. Because setData drops null or blank values, a missing publication id leaves no
 * "dps.app.pubId" entry.
 */
package com.briviza.services.portfolio.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {

	/**
	 * getPrefix returns this, so a key such as "pubId" is stored as "dps.app.pubId".
	 */
	public static String APP_PREFIX = "dps.app.";


	//###################################################################
	//## Constructor(s)
	//###################################################################

	public AppMetrics(String publicationId) {
		Context context = MainApplication.getAppContext();

		// The development-build check picks one of two fixed strings, "Development" or
		// "Distribution".
		this.setData("viewerType",
				(ConfigurationUtils.isDevelopmentBuild(context)) ? "Development" : "Distribution");
		this.setData("viewerVer", MainApplication.getViewerVersion());

		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		this.setData("pubName", packageName);
		this.setData("pubId", publicationId);

		// If the package lookup throws NameNotFoundException, only "pubTitle" stays unset and a
		// debug message is logged; the keys set above remain.
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			this.setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(applicationInfo)));
		} catch (PackageManager.NameNotFoundException exception) {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
		}
	}

	@Override
	public String getPrefix() {
		return APP_PREFIX;
	}

}
