package com.briviza.services.portfolio.analytics;

import android.app.Activity;
import android.content.Context;

import com.briviza.services.portfolio.model.enums.Orientation;

import java.util.Map;

/**
 * This is a wrapper object to encompass an analytics event.
 * The AnalyticsEventHandler will take care of stripping the data from this object
 * and dispatching the call to the appropriate Adobe analytics function.
 */
public class AnalyticsEvent
{
  /**
   * Kinds dispatched by AnalyticsEventHandler; SETUP has no branch there, so sending it throws.
   */
  enum EventType
  {
    SETUP,
    ACTION,
    STATE,
    APP_LAUNCH,
    APP_RESUME,
    APP_PAUSE,
    MEDIA,
    SET_PRIVACY,
    SET_PUSH_IDENTIFIER
  }
  
  /**
   * 1 of the EventTypes enum above
   */
  public EventType type;
  
  /**
   * e.g. pageNameString or actionName string should be here
   */
  public String eventName;
  
  /**
   * The activity being reported on
   */
  public Activity activity;

  /**
   * The context to use for adobe analytics
   */
  public Context context;
  
  /**
   * Page Name - value to use for 'state' events, when different from the actionName
   */
  public String pageName;
  
  /**
   * Event Data Map is used for media events and state/action events containing data
   */
  public Map<String,Object> eventData;
  
  /**
   * Boolean used to inject boolean value like privacy settings and config values
   */
  public boolean configValue;
  
  /**
   *  Push Identifier - value to use for 'push notification token'
   */
  public String pushIdentifier;
  
  /**
   * The data map is stored by reference; addNetwork, addOrientation and the handler's startup keys
   * write into this same map.
   */
  public AnalyticsEvent(EventType type, String eventName, Map<String,Object> data)
  {
    this.type = type;
    this.eventName = eventName;
    this.eventData = data;
  }
  
  public AnalyticsEvent(EventType type, String eventName, Map<String,Object> data, String pageName)
  {
    this(type, eventName, data);
    this.pageName = pageName;
  }
  
  /**
   * Does nothing when there is no data map; otherwise stores "Online" or "Offline".
   */
  public void addNetwork(boolean isOnline)
  {
    if(eventData != null)
    {
      eventData.put("dps.app.network", (isOnline ? "Online" : "Offline"));
    }
  }
  
  /**
   * orientation must be non-null whenever a map is present.
   */
  public void addOrientation(final Orientation orientation)
  {
    if(eventData != null)
    {
      eventData.put("dps.app.orientation", orientation.toString());
    }
  }

  /**
   * Leaves eventData null, so startup actions and media events must not be built this way, since
   * the handler dereferences their map.
   */
  public AnalyticsEvent(EventType type)
  {
    this.type = type;
  }

  public EventType getEventType()
  {
    return type;
  }

  public String getEventName()
  {
    return eventName;
  }

  /**
   * Falls back to eventName, so a state event built without pageName is tracked under its event
   * name.
   */
  public String getPageName()
  {
    return pageName != null ? pageName : eventName;
  }

  public Map<String,Object> getEventData()
  {
    return eventData;
  }

  public boolean getEventConfigValue()
  {
    return configValue;
  }

  public Context getContextForAnalytics()
  {
    return this.context;
  }

  public Activity getActivityForAnalytics()
  {
    return this.activity;
  }

}
