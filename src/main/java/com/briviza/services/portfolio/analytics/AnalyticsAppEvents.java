/*
 * Turns activity lifecycle signals into app-level analytics actions: AppInstall, AppStartup and
 * AppSentToBackground. The constructor injects its own fields from the application graph, then
 * subscribes one handler to the started and resumed signals and another to the paused and stopped
 * signals. Both handlers share the _startedActivities list and update it under that list's lock.
 * The first start or resume after the flag is armed sends the startup action, and an empty list
 * re-arms the flag and sends the background action.
 */
package com.briviza.services.portfolio.analytics;

import android.app.Activity;
import android.content.Context;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.metrics.AppMetrics;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppEvents 
{
  private final AppMetrics _appMetrics;
  
  /**
   * Starts true so that the first activity start reports AppStartup.
   */
  private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
  private final AtomicBoolean _needsContext = new AtomicBoolean(true);
  /**
   * Read and cleared only inside the startup branch, under the list lock.
   */
  private boolean _needsInstall = false;
  
  /**
   * Holds one entry per start or resume event and one is removed per pause or stop, so the same
   * class name can appear more than once.
   */
  private final List<String> _startedActivities;
  
  @Inject
  ActivityLifecycleService _activityLifecycleService;
  
  @Inject
  AnalyticsTracker _tracker;
  
  @Inject
  SettingsService _settingsService;
  
  @Inject
  public AnalyticsAppEvents()
  {
    // inject
    MainApplication.getApplication().getApplicationGraph().inject(this);
    
    // setup
    _appMetrics = new AppMetrics(_settingsService.getProjectId());
    _startedActivities = new LinkedList<String>();
    
    // listen for activity events
    _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
    // Field initializers run before this constructor body, so both handlers are already non-null
    // when they are registered here.
    _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
    _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
    _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
  }
  
  private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>()
  {
    @Override
    public void onDispatch(final Activity activity)
    {
      _tracker.onActivityResume(activity);
      
      synchronized (_startedActivities)
      {
        // add to count
        _startedActivities.add(activity.getLocalClassName());
        
        // send start event
        if(_shouldDispatchStartupEvent.getAndSet(false))
        {
          // The same metrics map is passed to both actions, and AppInstall is always sent before
          // AppStartup.
          final Map<String, Object> stateObject = _appMetrics.getMapForObject();
          
          if(_needsInstall)
          {
            _tracker.trackAction("AppInstall", stateObject);
            _needsInstall = false;
          }
          
          _tracker.trackAction("AppStartup", stateObject);
        }
      }
    }
  };
  
  private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>()
  {
    @Override
    public void onDispatch(final Activity activity)
    {
      _tracker.onActivityPause();
      
      synchronized (_startedActivities)
      {
        // dec count
        _startedActivities.remove(activity.getLocalClassName());
        
        // no more started activities, this is now considered a background operation
        if(_startedActivities.size() == 0)
        {
          // Example: for activity A, start gives [A], resume gives [A, A], pause gives [A] and
          // stop gives []. Only that last step reaches this branch, which re-arms the startup flag
          // for the next return to the foreground.
          _shouldDispatchStartupEvent.set(true);
          
          final Map<String, Object> stateObject = _appMetrics.getMapForObject();
          _tracker.trackAction("AppSentToBackground", stateObject);
        }
      }
    }
  };
  
  public void activityCreated(Context context)
  {
    if(_needsContext.getAndSet(false))
    {
      // Only the first call ever reaches the tracker; getAndSet makes later calls from any thread
      // do nothing.
      _tracker.trackApplicationLaunched(context);
    }
  }
  
  public void trackInstall()
  {
    // Has no effect until the next startup dispatch, so a call made after the app has started is
    // reported only after the app returns from the background.
    _needsInstall = true;
  }
}
