package com.briviza.services.portfolio.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

/**
 * This service will register the application with Google Cloud Messaging (GCM) using the InstanceID API.
 * Once the registration token has been obtained, this service will attempt to register it with RPS.
 * This service is meant to be used as a background service.
 */
public class RegistrationIntentService extends IntentService {
  /**
   * Action of the local broadcast sent after every registration attempt; PushService's receiver
   * listens for it.
   */
  public static final String REGISTRATION_COMPLETE = "PushRegistrationComplete";
  /**
   * Preferences key read by PushService's receiver to tell success from failure.
   */
  public static final String SENT_TOKEN_TO_SERVER = "pushTokenSentToServer";

  /**
   * Each name is subscribed as "/topics/" plus the name, e.g. "/topics/global".
   */
  private static final String[] TOPICS = {"global"};

  @Inject
  SettingsService _settingsService;
  @Inject
  PushService _pushService;

  /**
   * Default constructor.
   */
  public RegistrationIntentService() {
    super("RegIntentService");
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Returning here sends no broadcast, so PushService's receiver is not called and its
    // initialized flag stays set.
    if (!_settingsService.isPushEnabled()) {
      // We have to make sure that push notifications are enabled.
      return;
    }

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    try {
      // Initially this service should return a registration token for this app instance.
      InstanceID instanceID = InstanceID.getInstance(this);
      // getToken is a blocking network call; it runs on this service's worker thread.
      String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
      DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token: %s", token);

      // The RPS result is not checked; the flag below becomes true once the token fetch and topic
      // subscription succeed.
      sendRegistrationToServer(token);
      // An IOException from subscription goes to the catch block, which stores false.
      subscribeTopics(token);

      // Also save that the token was successfully pushed to the server.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
    } catch (Exception e) {
      DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");

      // If an exception occurs, store a reference to that as well.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
    }

    // Notify listeners that registration is complete.
    Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
    // Sent after either outcome; apply() updates the in-memory preferences at once, so the
    // receiver reads the new flag.
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  }

  /**
   * Persists this device's registration token into memory and registers the application with RPS.
   * @param token The new token.
   */
  private void sendRegistrationToServer(String token) {
    _pushService.setGcmToken(token);
    _pushService.registerAppWithRps(token, getString(R.string.gcm_defaultSenderId));
  }

  /**
   * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
   * @param token GCM token
   * @throws IOException if unable to reach the GCM PubSub service
   */
  private void subscribeTopics(String token) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(this);
    for (String topic : TOPICS) {
      pubSub.subscribe(token, "/topics/" + topic, null);
    }
  }
}
