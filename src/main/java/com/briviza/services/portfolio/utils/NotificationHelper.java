/*
 * Keeps the platform NotificationManager, looked up once from the application context when the
 * object is built.
 */
package com.briviza.services.portfolio.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.briviza.services.portfolio.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Notification helper holding the notification manager.
 */
@Singleton
public class NotificationHelper
{

	private NotificationManager _notificationManager;

	@Inject
	public NotificationHelper()
	{
		// Requires MainApplication's context to be available before construction.
		_notificationManager = (NotificationManager) MainApplication.getAppContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
