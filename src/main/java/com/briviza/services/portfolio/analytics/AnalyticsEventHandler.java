package com.briviza.services.portfolio.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.metrics.AppMetrics;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.util.Map;

/**
 * A dedicated thread for all Adobe Analytics Processing so that the normal
 * runtime of the application is not interrupted by Adobe API calls or processing overhead.
 */
public class AnalyticsEventHandler extends HandlerThread
{
  private final Handler _handler;
  private final AnalyticsTracker _tracker;
  /**
   * These flags are read and written only inside handleMessage, so only on this thread.
   */
  private boolean _isAnalyticsEnabled = false;
  /**
   * Set once a SET_PRIVACY event arrives; after that initAnalytics leaves the privacy status
   * alone.
   */
  private boolean _isPrivacyStatusUpdated = false;
  private boolean _isDebugLogging = false;

  /**
   * start() must come before getLooper(), which waits for the running thread's looper and returns
   * null if the thread was never started.
   */
  public AnalyticsEventHandler(final AnalyticsTracker tracker)
  {
    super("AnalyticsEventHandler");
    start();
    _tracker = tracker;
    _handler = new AnalyticsHandler(getLooper());
  }

  public void sendMessage(final Message message)
  {
    _handler.sendMessage(message);
  }

  private class AnalyticsHandler extends Handler
  {
    public AnalyticsHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Only messages with what == 1 and an AnalyticsEvent in obj are accepted; anything else
      // throws on this thread.
      if(msg.what != 1)
      {
        throw new IllegalArgumentException("Message is not sent for Analytics ");
      }

      // skip analytics processing during preflight
      if(MainApplication.isPreflight())
      {
        // Dropped events are not queued, so launch, privacy and push-identifier events sent during
        // preflight are lost.
        return;
      }

      AnalyticsEvent event = (AnalyticsEvent) msg.obj;

      AnalyticsEvent.EventType eventType = event.getEventType();

      switch (eventType)
      {
        case ACTION:
          trackAction(event);
          break;

        case STATE:
          trackState(event);
          break;

        case APP_LAUNCH:
          initAnalytics(event);
          break;

        case APP_RESUME:
          trackResumeLifecycle(event);
          break;

        case APP_PAUSE:
          trackPauseLifecycle();
          break;

        case MEDIA:
          trackMedia(event);
          break;

        case SET_PRIVACY:
          updatePrivacySettings(event);
          break;
          
        case SET_PUSH_IDENTIFIER:
          setPushIdentifier(event);
          break;

        default:
          throw new IllegalArgumentException("Unrecognized eventType: "+ eventType);
      }
    }

    /**
     * eventName must be non-null, or compareTo throws.
     */
    private boolean isStartupEvent(String eventName)
    {
      return (eventName.compareTo("AppStartup") == 0
          || eventName.compareTo("AppInstall") == 0);
    }

    private void initAnalytics(final AnalyticsEvent event)
    {
      final Context context = event.getContextForAnalytics();

      Config.setContext(context);
      Config.setSmallIconResourceId(R.drawable.ic_announcement_white);

      // assume we are enabled until we know otherwise
      if(!_isPrivacyStatusUpdated)
      {
        _isAnalyticsEnabled = true;
      }

      // set the privacy status as unknown by default if we don't know what the status is,
      // unless the user has already opted out
      if(!_isPrivacyStatusUpdated)
      {
        // A stored opt-out survives relaunch: tracking stays disabled until a SET_PRIVACY opt-in
        // arrives.
        if(Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
        {
          Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
        }
        else
        {
          _isAnalyticsEnabled = false;
        }
      }
      
      // apply the current debug logging setting
      Config.setDebugLogging(_isDebugLogging);
    }
    
    private void setPushIdentifier(final AnalyticsEvent event)
    {
      Config.setPushIdentifier(event.pushIdentifier);
    }

    private void trackState(AnalyticsEvent event)
    {
      // ensure analytics is enabled before processing
      if(_isAnalyticsEnabled)
      {
        Analytics.trackState(event.getPageName(), event.getEventData());
      }
    }

    /**
     * Extracted for readability, handles adding the special analytics keys we want to store only for the startup actions
     * @param event
     */
    private void trackAction(final AnalyticsEvent event)
    {
      // ensure analytics is enabled before processing
      if(_isAnalyticsEnabled)
      {
        final String eventName = event.getEventName();
        final Map<String, Object> eventData = event.getEventData();

        // special logic for startup calls do some extra initialization here
        if(isStartupEvent(eventName))
        {
          // Writes into the event's own map, so startup actions need a non-null, mutable map.
          eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());

          // the user identifier may not be set yet
          String userID = Config.getUserIdentifier();
          if(userID != null)
          {
            eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
          }

          DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s",
              eventName, eventData.toString());
        }

        Analytics.trackAction(eventName, eventData);
      }
    }

    /**
     * <p>
     * Wrapper method specifying the call to collectLifecycleData from within the
     * thread for Adobe Analytics processing.
     * </p>
     * @param event - The AnalyticsEvent wrapper for this request
     */
    private void trackResumeLifecycle(final AnalyticsEvent event)
    {
      // Lifecycle calls run regardless of _isAnalyticsEnabled or privacy status.
      Activity activity = event.getActivityForAnalytics();
      Config.collectLifecycleData(activity);
    }

    /**
     * <p>
     * Wrapper method specifying the call to pauseCollectingLifecycleData from within the
     * thread for Adobe Analytics processing
     * </p>
     */
    private void trackPauseLifecycle()
    {
      Config.pauseCollectingLifecycleData();
    }

    /**
     * <p>
     * Wrapper method to trigger Media events
     * and dispatch them to Adobe Media tracking.
     * </p>
     * @param event - the AnalyticsEvent wrapper for this request
     */
    private void trackMedia(final AnalyticsEvent event)
    {
      // ensure analytics is enabled before processing
      if(_isAnalyticsEnabled)
      {
        String eventName = event.getEventName();
        Map<String, Object> eventData = event.getEventData();

        String videoName = (String) eventData.get("videoName");
        MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");

        // Every media event must carry "progress" as a Double; a missing value fails unboxing with
        // a NullPointerException.
        double progress = (Double) eventData.get("progress");

        // VideoStart opens the session before playing, and VideoStop stops before closing; unknown
        // names are ignored.
        if ( "VideoStart".equals(eventName) ) 
        {
          Media.open(mediaSettings, null);
          Media.play(videoName, progress);
        }
        else if ("VideoPause".equals(eventName))
        {
          Media.stop(videoName, progress);
        }
        else if ("VideoResume".equals(eventName))
        {
          Media.play(videoName, progress);
        }
        else if ("VideoStop".equals(eventName))
        {
          Media.stop(videoName, progress);
          Media.close(videoName);
        }
      }
    }

    /**
     * <p>
     * Parses and updates the privacy / opt in / opt out status
     * for the analytics collection.
     * </p>
     * @param event - the event object used in this request
     */
    private void updatePrivacySettings(final AnalyticsEvent event)
    {
      // Opt-in re-enables tracking even after initAnalytics disabled it; opt-out stops action,
      // state and media tracking but not lifecycle calls.
      Boolean optInStatus = event.getEventConfigValue();
      if(optInStatus)
      {
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        _isAnalyticsEnabled = true;
      }
      else
      {
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        _isAnalyticsEnabled = false;
      }

      _isPrivacyStatusUpdated = true;
    }
  }
}
