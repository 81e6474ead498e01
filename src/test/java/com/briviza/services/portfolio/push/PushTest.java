package com.briviza.services.portfolio.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.configuration.SettingsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push. The shipped settings have PushEnabled off (and placeholder GCM ids), which stops RegistrationIntentService
 * before it asks the GCM stand-in for a token; so these tests drive the steps that setting gates through the app's
 * own PushService, as RegistrationIntentService and the Settings toggle call it.
 */
public class PushTest extends AppTest {

    private static PushService pushService() {
        return MainApplication.getApplication().getApplicationGraph().get(PushService.class);
    }

    @Test
    public void registrationReachesThePushRegistrationService() throws Exception {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        assertFalse(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).isPushEnabled());

        // RegistrationIntentService's call once it has a token (on a worker thread, as there).
        assertTrue(callInBackground(() -> pushService().registerAppWithRps("device-token-1", activity.getString(R.string.gcm_defaultSenderId))));

        List<Map<String, String>> registrations = _server.getPushRegistrations();
        assertEquals(1, registrations.size());
        Map<String, String> device = registrations.get(0);
        assertEquals("device-token-1", device.get("deviceToken"));
        assertEquals("phone_android", device.get("deviceSegment"));
        assertEquals("5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71", device.get("x-tenant-id"));
        assertEquals("pb", device.get("x-notification-client-id"));
        assertEquals(MainApplication.getViewerVersion(), device.get("applicationVersion"));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheCollection() {
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        waitForText(activity, "Welcome to the Portfolio");
        // What the Settings toggle calls when the user turns notifications on.
        pushService().setUserPushOptIn(true);

        // The GCM stand-in hands a started intent's extras to onMessageReceived, as a message arrives.
        Intent message = new Intent().putExtra("from", "sender").putExtra("message", "A new issue is out");
        Robolectric.buildService(DpsGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(activity.getString(R.string.homeScreenTitle), shadowOf(notification).getContentTitle().toString());
        assertEquals("A new issue is out", shadowOf(notification).getContentText().toString());

        // The tap sends the notification's intent, which comes back to the running (single top) activity.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CollectionActivity.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        assertEquals(DpsGcmListenerService.PUSH, activity.getIntent().getStringExtra(DpsGcmListenerService.INTENT_SOURCE));
        assertEquals("A new issue is out", activity.getIntent().getStringExtra("message"));
    }
}
