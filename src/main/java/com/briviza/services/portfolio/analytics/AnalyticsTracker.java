package com.briviza.services.portfolio.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.articlemodel.parser.OverlayType;
import com.briviza.services.portfolio.chrome.ChromeAlertDialog;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.AlertUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sends analytics events to the tracking library through a handler.
 */
@Singleton
public class AnalyticsTracker {

    @Inject
    AlertUtils _alertUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    DeviceUtils _deviceUtils;

    private AlertDialog _alertDialog;
    private Activity _cachedActivity = null;

    private boolean _optInStatus = false;

    private AnalyticsEventHandler _analyticsHandler;
    private boolean _isHandlerInitialized = false;
    private final Object _handlerLock = new Object();

    @Inject
    public AnalyticsTracker()
    {}

    /**
     * Determine if the user's tracking status is needed
     * 
     * @return true if the opt-in dialog has to be shown
     */
    public boolean isOptInDialogRequired()
    {
        // A missing config value counts as false, so the dialog is only required when the flag is
        // set, the app is not in preview, and no choice has been stored yet.
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        return (confStatus != null && confStatus && !_settingsService.isPreview() && _preferencesService
                .getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null);

    }

    /**
     * Update the user's tracking privacy status
     * 
     * @param userHasOptedIn
     */
    public void setPrivacyStatus(Boolean userHasOptedIn)
    {
        // Null means "restore": the stored choice wins; with none stored, preview defaults to
        // opted out and every other build defaults to opted in.
        if (userHasOptedIn == null)
        {
            Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            if (savedOptInStatus == null)
            {
                if (_settingsService.isPreview())
                {
                    _optInStatus = false;
                }
                else
                {
                    _optInStatus = true;
                }
            }
            else
            {
                _optInStatus = savedOptInStatus;
            }
        }
        else
        {
            if (userHasOptedIn)
            {
                _optInStatus = true;
            }
            else
            {
                _optInStatus = false;
            }
        }

        // An explicit value is not persisted here. The dialog buttons write the preference first,
        // then call this method so the library state matches.
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    public boolean isOptedIn()
    {
        return _optInStatus;
    }

    /**
     * Shows the dialog asking the user to enable usage tracking
     */
    public void showEnableUsageTrackerPrompt(Activity activity)
    {
        // only create the dialog if one doesn't already exist,
        // or if we are on a brand new activity
        if (_alertDialog == null || activity != _cachedActivity)
        {
            // kill the previous dialog if it exists
            dismissEnableUsageTrackerPrompt();

            ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS,
                                        true);
                                setPrivacyStatus(true);
                            }
                        });
            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS,
                                        false);
                                setPrivacyStatus(false);
                            }
                        });
            // Not cancelable, so the dialog only closes through one of the two buttons, or through
            // dismissEnableUsageTrackerPrompt, which stores no choice.
            builder.setCancelable(false);

            _alertDialog = builder.show();
            _cachedActivity = activity;
        }
        else
        {
            // just show the previous dialog if the dialog currently exists,
            // but isn't active (onPause/onResume with no user action)
            if (!_alertDialog.isShowing())
            {
                _alertDialog.show();
            }
        }
    }

    /**
     * Dismisses the opt-in dialog
     */
    public void dismissEnableUsageTrackerPrompt()
    {
        // get rid of current reference
        if (_alertDialog != null)
        {
            _alertDialog.dismiss();
            // Clearing the reference forces the next show to build a new dialog. _cachedActivity
            // is left as is.
            _alertDialog = null;
        }
    }

    /**
     * Returns the visitorId or the marketingCloudId or null if none are set.
     * 
     * @return visitor identifier or null
     */
    public static String getTrackingIdentifier()
    {
        // Static, so it does not depend on injection. It falls back to the marketing cloud id and
        // returns null when neither is set.
        String visitor = Analytics.getTrackingIdentifier();
        if (visitor == null)
        {
            visitor = Visitor.getMarketingCloudId();
        }
        return visitor;
    }

    /**
     * For preflight returns Android Id. For release mode returns the Adobe ID if set, otherwise the Android Id.
     * 
     * @return identifier for the device
     */
    public String getDeviceId()
    {
        String deviceID;

        // Preflight always reports the Android ID, even when a tracking identifier exists.
        if (MainApplication.isPreflight())
        {
            deviceID = Settings.Secure.getString(MainApplication.getAppContext()
                                                       .getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else
        {
            deviceID = AnalyticsTracker.getTrackingIdentifier();

            if (deviceID == null)
            {
                // Get Android Id
                deviceID = Settings.Secure.getString(MainApplication.getAppContext()
                                                           .getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return deviceID;
    }

    /**
     * Update the application's push identifier
     * 
     * @param pushIdentifier
     */
    public void setPushIdentifier(String pushIdentifier)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = pushIdentifier;
        sendMessageToLibrary(event);
    }

    /**
     * Track a user action
     * 
     * @param actionName
     * @param metrics
     */
    public void trackAction(String actionName, Map<String, Object>... metrics)
    {
        // combine optional context map with class specific map
        Map<String, Object> actionDataMap = combineMetrics(metrics);

        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, actionDataMap));
    }

    /**
     * Track an application state
     * 
     * @param stateName
     * @param pageName
     * @param metrics
     */
    public void trackState(String stateName, String pageName, @SuppressWarnings("unchecked") Map<String, Object>... metrics)
    {
        // combine optional context map with class specific map
        Map<String, Object> stateDataMap = combineMetrics(metrics);
        // update state data to have the name on all device
        stateDataMap.put("dps.state", stateName);
        // add also event in case we want to clean the state and to see in a/a tool for validation
        stateDataMap.put("dps.event", stateName);

        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, stateDataMap, pageName));
    }

    /**
     * Track a media event
     * 
     * @param eventName
     * @param metrics
     */
    public void trackMedia(String eventName, Map<String, Object>... metrics)
    {
        // combine optional context map with class specific map
        Map<String, Object> mediaDataMap = combineMetrics(metrics);

        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, mediaDataMap));
    }

    /**
     * Handle when the application is first launched
     * 
     * @param context
     */
    public void trackApplicationLaunched(Context context)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        sendMessageToLibrary(event);

    }

    /**
     * Notify the analytics library that an activity has resumed
     * 
     * @param activity
     */
    public void onActivityResume(Activity activity)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }

    /**
     * Notify the library that an activity has paused
     */
    public void onActivityPause()
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    /**
     * Track all types of URL clicks - in app browser, rich media, external, webpub, etc
     * 
     * @param URL
     * @param destination
     * @param metricsObj maps like ReferralMetrics, ArticleMetrics, etc
     */
    public void trackURLClick(String URL, UrlDestination destination, Map<String, Object>... metricsObj)
    {
        Map<String, Object> urlClickAnalyticsObjects = combineMetrics(metricsObj);
        // If rich type is Present send it, else mark this as Application Link
        if (urlClickAnalyticsObjects == null || urlClickAnalyticsObjects.isEmpty())
        {
            // Add rich metrics object with type as Application.
            urlClickAnalyticsObjects = new ConcurrentHashMap<String, Object>();
            urlClickAnalyticsObjects.put("dps.rich.type", OverlayType.APPLICATION);
        }

        // URL and destination must be non-null, because the map rejects null values.
        urlClickAnalyticsObjects.put("dps.rich.url", URL);
        urlClickAnalyticsObjects.put("dps.rich.destination", destination);

        // These keys are merged into a fresh map again by trackAction, so they stay alongside the
        // caller's metrics.
        AnalyticsTracker.this.trackAction("URLClick", urlClickAnalyticsObjects);
    }

    /**
     * send the message to the analytics engine trough the handler
     * 
     * @param analyticsEvent
     */
    private void sendMessageToLibrary(AnalyticsEvent analyticsEvent)
    {
        // The handler is created lazily, once, under the lock so that concurrent first calls do
        // not create two handlers. Later reads of _analyticsHandler happen outside the lock.
        synchronized (_handlerLock)
        {
            if (!_isHandlerInitialized)
            {
                _analyticsHandler = new AnalyticsEventHandler(this);
                _isHandlerInitialized = true;
            }
        }
        // add network for tracking
        analyticsEvent.addNetwork(_networkUtils.isOnline());
        // add orientation
        analyticsEvent.addOrientation(_deviceUtils.getCurrentOrientation());

        if (analyticsEvent.eventData != null)
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
                    analyticsEvent.type, analyticsEvent.eventName, analyticsEvent.eventData.toString());
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS,
                    "Sending event to the library: eventType:%s, eventName:%s with No Data",
                    analyticsEvent.type, analyticsEvent.eventName);
        }

        Message msg = new Message();
        msg.what = 1;
        msg.obj = analyticsEvent;
        _analyticsHandler.sendMessage(msg);
    }

    /**
     * helper used to get a tracking map from the metric object and combine/merge them into one big map
     * 
     * @param metrics
     * @return the merged map, or null if no metrics array was given
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... metrics)
    {
        // combine optional context map with class specific map
        Map<String, Object> finalMetricsMap = null;
        // Varargs arrive as an empty array when no maps are passed, which gives an empty map. Null
        // is returned only when a null array is passed explicitly.
        if (metrics != null)
        {
            finalMetricsMap = new ConcurrentHashMap<String, Object>();
            for (Map<String, Object> metricsMap : metrics)
            {
                // Later maps overwrite earlier ones on the same key, so argument order decides
                // which value wins. ConcurrentHashMap rejects null keys and values, so a null
                // entry in any map throws NullPointerException.
                finalMetricsMap.putAll(metricsMap);
            }
        }
        return finalMetricsMap;
    }

    /**
     * An enumeration of url destinations
     * 
     */
    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"), IN_DEVICE_BROWSER("InDeviceBrowser"), IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        private UrlDestination(String dest)
        {
            _destination = dest;
        }

        /**
         * The label is what appears when the event data is turned into a string, e.g.
         * IN_APP_VIEWER prints as InAppViewer. Renaming a label changes logged values.
         */
        @Override
        public String toString()
        {
            return _destination;
        }
    }

}
