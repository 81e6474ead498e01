package com.briviza.services.portfolio.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Used for managing Google Cloud Messaging.
 */
@Singleton
public class PushService {
  @Inject
  SettingsService _settingsService;
  @Inject
  AnalyticsTracker _analyticsTracker;
  @Inject
  PreferencesService _preferencesService;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  HttpUtils _httpUtils;

  /**
   * Guards against registering the local broadcast receiver more than once.
   */
  private boolean _isReceiverRegistered = false;
  /**
   * True from the moment a registration starts until it fails or the user opts out; compareAndSet
   * lets only one registration start at a time.
   */
  private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
  private String _pushToken = null;

  /**
   * Null until the first Play Services check, after which the result is cached for the life of
   * this singleton.
   */
  AtomicBoolean _isPlayServiceAvailable = null;
  /**
   * Null means the opt-in status has not yet been loaded from preferences.
   */
  private Boolean _isUserOptedIn = null;

  /**
   * This {@link Signal.Handler} is called whenever the network connection changes.
   */
  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
    @Override
    public void onDispatch(PropertyChange<NetworkUtils> data) {
      NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
      NetworkInfo newValue = (NetworkInfo) data.getNewValue();

      // Bail out if we're still offline or if we're not connected yet.
      if (!(oldValue == null || !oldValue.isConnected()) || newValue == null || !newValue.isConnected()) {
        return;
      }

      DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
      // Re-applying the stored preference restarts registration when the user is opted in and no
      // registration is running.
      setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
    }
  };

  /**
   * The {@link BroadcastReceiver} used by {@link RegistrationIntentService} when GCM registration has been executed.
   */
  private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      // This flag is written by RegistrationIntentService just before it sends the broadcast.
      boolean sentToken = sharedPreferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
      if (sentToken) {
        // Registration succeeded, so network changes no longer need to be watched.
        DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use gcm...");
        // Only a successful registration removes the handler; after a failure, network changes
        // keep triggering retries.
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
      } else {
        // Reset the initialized flag in case something went wrong so that we can try again (e.g. when the network state changes).
        _isInitialized.set(false);
        DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending the fetched token " +
            "to the server or subscribing to the PubSub topic.");
      }
    }
  };

  /**
   * Constructor.
   * If push is enabled and this is not a preview, registers the receiver and listens for network changes.
   */
  @Inject
  public PushService() {
    // Injection must come first, because the checks below read _settingsService.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    // In a preview, or with push disabled, neither the receiver nor the network handler is added.
    if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
      registerReceiver();
      // start the app with gcm if we are in network
      _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }
  }

  /**
   * Start the registration of this application with GCM, unless it is already in progress or done.
   */
  private void registerAppWithGcm() {
    if (!_isInitialized.compareAndSet(false, true)) {
      return;
    }

    // Start IntentService to register this application with GCM.
    if (isPlayServicesAvailable()) {
      Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
      MainApplication.getAppContext().startService(intent);
    } else {
      // The flag is cleared so a later call can retry; because availability is cached, those calls
      // also stop here.
      _isInitialized.set(false);
    }
  }

  private void registerReceiver() {
    if (!_isReceiverRegistered) {
      LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
          new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
      _isReceiverRegistered = true;
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a dialog that allows
   * users to download the APK from the Google Play Store or enable it in the device's system settings.
   */
  public boolean isPlayServicesAvailable() {
    if (_isPlayServiceAvailable == null) {
      GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
      int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
      if (resultCode != ConnectionResult.SUCCESS) {
        if (apiAvailability.isUserResolvableError(resultCode)) {
          Activity currentActivity = MainApplication.getCurrentActivity();
          if (currentActivity != null) {
            // The dialog is shown only while an activity is current; otherwise the error passes
            // silently.
            apiAvailability.getErrorDialog(currentActivity, resultCode, 9000).show();
          }
        } else {
          DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
        }
        // False is cached for both user-resolvable and unsupported errors.
        _isPlayServiceAvailable = new AtomicBoolean(false);
      } else {
        _isPlayServiceAvailable = new AtomicBoolean(true);
      }
    }

    return _isPlayServiceAvailable.get();
  }

  /**
   * @return Whether the user has opted in. Uses {@link PreferencesService} to determine the status.
   */
  public synchronized boolean isUserOptedIn() {
    if (_isUserOptedIn == null) {
      // Loading the preference may also start registration or opt-out as a side effect.
      setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
    }
    // setUserPushOptIn always assigns the field when it is null, so this unboxing sees a value.
    return _isUserOptedIn;
  }

  /**
   * This method is used to set the current opt-in status of the user.
   * @param userOptIn Whether the user has opted in, passing null will set the opt-in status to true if this is not a preview product AND push is enabled in configuration.
   */
  public synchronized void setUserPushOptIn(Boolean userOptIn) {
    boolean isOptedIn;
    // A null argument means opted in only when this is not a preview and push is enabled.
    if (userOptIn == null) {
      if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
        isOptedIn = false;
      } else {
        isOptedIn = true;
      }
    } else {
      isOptedIn = userOptIn;
    }

    // The Boolean field is unboxed here, so this compares values, not references.
    if (_isUserOptedIn == null || _isUserOptedIn != isOptedIn) {
      _isUserOptedIn = isOptedIn;

      if (!isOptedIn) {
        userOptedOut();
      } else {
        registerAppWithGcm();
      }
    } else if (_isUserOptedIn && !_isInitialized.get()) {
      registerAppWithGcm();
    }
  }

  /**
   * Store push token in memory and inject it into the analytics package.
   * @param token Token
   */
  public void setGcmToken(String token) {
    // A null token also clears the identifier in analytics.
    _pushToken = token;
    _analyticsTracker.setPushIdentifier(token);
  }

  /**
   * @return This device's GCM token.
   */
  public String getGcmToken() {
    return _pushToken;
  }

  /**
   * This method is called when the user opts-out of push notifications.
   * This will cause the app to:
   * - Stop the GCM service.
   * - Set the GCM token to null in memory and analytics.
   * - Reset the initialized flag.
   */
  private void userOptedOut() {
    Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
    MainApplication.getAppContext().stopService(intent);
    setGcmToken(null);
    _isInitialized.set(false);
  }

  /**
   * Register the application with the RPS server.
   * @param token Token obtained after successfully retrieving the instance id from {@link RegistrationIntentService}.
   * @param senderId Sender Client ID {@link RegistrationIntentService}.
   * @return Whether creating the device was successful.
   */
  public synchronized boolean registerAppWithRps(String token, String senderId) {

    boolean status = true;
    String rpsEndpoint = MainApplication.getPublication().getCurrent().getPushEndpointHref();

    if (rpsEndpoint == null || rpsEndpoint.isEmpty()) {
      DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
      status = false;
    } else {
      ResponseBody responseBody = null;
      try {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("deviceToken", token);
        formBuilder.add("deviceSegment", _settingsService.getSegmentName());
        formBuilder.add("deviceDimension", getScreenDimension());
        // A new random identifier is sent with every registration.
        formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
        formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
        formBuilder.add("osVersion", Build.VERSION.RELEASE);
        formBuilder.add("androidProjectNumber", senderId);
        formBuilder.add("androidModelNumber", Build.MODEL);
        String androidID = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is sent only when the system returns one.
        if (androidID != null) {
          formBuilder.add("androidId", androidID);
        }
        RequestBody rpsCreationRequestBody = formBuilder.build();

        Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(rpsEndpoint).post(rpsCreationRequestBody);

        Request request = requestBuilder.build();

        String projectId = _settingsService.getProjectId();
        // The request is rebuilt to add the tenant and client headers.
        request = request.newBuilder().addHeader("x-tenant-id", projectId).addHeader("x-notification-client-id", "pb").build();

        // execute() is synchronous and blocks the calling thread until the response arrives.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        responseBody = response.body();

        if (!response.isSuccessful()) {
          DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + responseBody.string());
          status = false;
        }
      } catch (Exception e) {
        DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
        status = false;
      } finally {
        // The body is closed on success, on an error response and after an exception.
        if (responseBody != null) {
          responseBody.close();
        }
      }
    }

    // False for a missing endpoint, an unsuccessful response or any exception.
    return status;
  }

  /**
   * Larger side first regardless of orientation; a 1080 by 1920 portrait screen gives "1920x1080".
   */
  private String getScreenDimension() {
    Point point = new Point();
    Activity activity = MainApplication.getCurrentActivity();
    if (activity != null) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      display.getSize(point);
    } else {
      // Registration may run in the background with no activity
      DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
      point.set(metrics.widthPixels, metrics.heightPixels);
    }
    String dimension;

    if (point.x > point.y) {
      dimension = Integer.toString(point.x) + "x" + Integer.toString(point.y);
    } else {
      dimension = Integer.toString(point.y) + "x" + Integer.toString(point.x);
    }

    return dimension;
  }
}
