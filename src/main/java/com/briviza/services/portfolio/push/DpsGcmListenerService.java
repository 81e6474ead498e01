/*
 * Receives GCM messages and, when the user has opted in to push, shows each one as a notification
 * that opens CollectionActivity. The PushService field is filled by the constructor's call to the
 * application graph. onMessageReceived reads the opt-in state from that field before handing the
 * payload to sendNotification, which builds the intent, the pending intent and the notification in
 * that order.
 */
package com.briviza.services.portfolio.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

/**
 * Service used for receiving GCM messages.
 */
public class DpsGcmListenerService extends GcmListenerService {

  /**
   * This key and value pair is written into the notification's extras so the opened activity
   * receives a push source marker.
   */
  public static String INTENT_SOURCE = "dpsIntentSource";
  public static String PUSH = "push";

  @Inject
  PushService _pushService;

  /**
   * Default constructor.
   */
  public DpsGcmListenerService() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onMessageReceived(String from, Bundle data) {

    String message = data.getString("message");
    // message is null when the key is absent, and adb_m_id falls back to the text NULL; adbId is
    // only logged.
    String adbId = data.getString("adb_m_id", "NULL");
    DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
    DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
    DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

    // We check if the user has opted in.
    if (_pushService.isUserOptedIn()) {
      // The first opt-in check loads the stored preference through setUserPushOptIn, which can
      // also start GCM registration as a side effect.
      sendNotification(message, data);
    }
  }

  /**
   * Create and show a simple notification containing the received GCM message.
   * @param message GCM message received.
   */
  private void sendNotification(String message, Bundle data) {
    Intent intent = new Intent(this, CollectionActivity.class);
    // With CLEAR_TOP, if CollectionActivity is already in the task, the activities above it are
    // removed instead of a new copy being stacked on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // This writes into the caller's own Bundle before all of its entries are copied into the
    // intent extras.
    data.putString(INTENT_SOURCE, PUSH);
    intent.putExtras(data);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent whose extras are replaced
    // by the latest message, and ONE_SHOT lets it fire only once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_announcement_white)
        .setContentTitle(this.getString(R.string.homeScreenTitle))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent)
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message));

    NotificationManager notificationManager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    // The fixed ID 0 makes each new message replace the previous notification rather than add
    // another.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }
}
