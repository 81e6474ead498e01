/*
 * Turns the platform's activity lifecycle callbacks into application signals, one signal per
 * lifecycle event. The constructor registers a private callback listener on the application and
 * creates each signal from the injected factory. Each callback then dispatches either the activity
 * alone or an ActivityBundle pairing it with its state Bundle on the matching signal. Other code
 * subscribes through the getters, which hand out only the read-side Signal type, so dispatching
 * stays inside this class. Each instance registers its own listener on the application, which is
 * why it is scoped as a singleton.
 */
package com.briviza.services.portfolio.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
    /**
     * These are held as the writable SignalImpl so this class can dispatch on them, while callers
     * only ever see the Signal type returned by the getters.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    /**
     * This is a non-static inner class so that its callbacks can reach the enclosing instance's
     * signal fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // Both signals fire on every resume. The post-resumed dispatch is called only after
            // the resumed dispatch returns, which gives listeners a second, later hook for the
            // same resume.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            // The platform stores outState for the activity, so listeners that receive it can put
            // their own state into it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        // Each signal comes from a separate factory call, so the eight fields are distinct
        // instances.
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    /**
     * Each getter returns the same signal instance on every call, so all subscribers register on
     * one shared signal.
     */
    public Signal<Activity> getActivityStartedSignal()
    {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal()
    {
        return _activityStoppedSignal;
    }

    /**
     * Immutable pair sent on the created and save-instance-state signals. On creation the bundle
     * is null when there is no saved state to restore.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
