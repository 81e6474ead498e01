/*
 * Tests push registration and push messages against the app's PushService and the fake server in
 * _server. The register helper finds the RegistrationIntentService starts the app made, runs the
 * newest one by hand, then polls _server until it holds the expected number of registrations. The
 * settings test checks the posted fields, then toggles the notifications setting off and on. The
 * message tests start DpsGcmListenerService with extras and read the notifications from the
 * NotificationManager shadow.
 */
package com.briviza.services.portfolio.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.library.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push. The shipped settings turn push on and the user is opted in until the Settings toggle says otherwise: the app's
 * start registers with GCM (the Play services stand-in) and then with the push registration service of the
 * services replacement.
 */
public class PushTest extends AppTest {

    /**
     * Reads the service from the application graph at each call instead of keeping a field, so
     * each assertion sees whatever the graph holds at that moment.
     */
    private static PushService pushService() {
        return MainApplication.getApplication().getApplicationGraph().get(PushService.class);
    }

    /** Runs the RegistrationIntentService that the app started, as the system does, and waits for the registration. */
    private Map<String, String> register(int registrations) {
        // The shadow records every service start, including unrelated ones, so only intents aimed
        // at RegistrationIntentService are counted.
        List<Intent> started = shadowOf(MainApplication.getApplication()).getAllStartedServices().stream()
                .filter(PushTest::isRegistration).collect(Collectors.toList());
        // The count must match exactly. For example, register(2) after an off-and-on toggle needs
        // two registration starts, and it runs the second one, at index 1.
        assertEquals(registrations, started.size());
        // Robolectric does not run a started service by itself, so the service is built from the
        // recorded intent and driven through create and startCommand, with flags 0 and start id 1.
        Robolectric.buildService(RegistrationIntentService.class, started.get(registrations - 1)).create().startCommand(0, 1);
        // The supplier yields null while the server's list has any other size, and the newest
        // entry's fields once it holds exactly registrations entries.
        return waitFor("the push registration", () -> _server.getPushRegistrations().size() == registrations
                ? _server.getPushRegistrations().get(registrations - 1) : null);
    }

    /**
     * An intent without an explicit component never matches, so getComponent is never dereferenced
     * on null.
     */
    private static boolean isRegistration(Intent intent) {
        return intent.getComponent() != null && RegistrationIntentService.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void theNotificationsSettingRegistersTheDeviceWithThePushRegistrationService() {
        // The app has already started one registration by the time settings is open, and
        // register(1) runs it.
        SettingsActivity settings = openSettingsFromTheDrawer();
        Map<String, String> device = register(1);
        String token = device.get("deviceToken");
        // PushService must end up with the same token that reached the server.
        assertEquals(token, waitFor("the token", () -> pushService().getGcmToken()));
        // The other posted fields must equal the sender id resource, a phone segment, the fixed
        // tenant and client ids, and the viewer version.
        assertEquals(settings.getString(R.string.gcm_defaultSenderId), device.get("androidProjectNumber"));
        assertEquals("phone_android", device.get("deviceSegment"));
        assertEquals("5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71", device.get("x-tenant-id"));
        assertEquals("pb", device.get("x-notification-client-id"));
        assertEquals(MainApplication.getViewerVersion(), device.get("applicationVersion"));

        // Off stops the registration service and forgets the token; on registers again, with the install's token.
        TextView notifications = findText(settings, settings.getString(R.string.settings_push_notification));
        // The first tap turns push off. The opt-in flag clears, the stored token is dropped, and
        // the next stopped service must be a registration service.
        tap(settings, notifications);
        assertFalse(pushService().isUserOptedIn());
        assertNull(pushService().getGcmToken());
        assertTrue(isRegistration(shadowOf(MainApplication.getApplication()).getNextStoppedService()));
        // The second tap turns push on again and starts a second registration, which must post the
        // same token as the first.
        tap(settings, notifications);
        assertEquals(token, register(2).get("deviceToken"));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheCollection() {
        // The controller is kept so that the tapped intent can later be delivered to this same
        // running activity.
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        waitForText(activity, "Welcome to the Portfolio");

        // The GCM stand-in hands a started intent's extras to onMessageReceived, as a message arrives.
        Intent message = new Intent().putExtra("from", "sender").putExtra("message", "A new issue is out");
        // Starting the listener with this intent delivers its extras as an incoming message.
        Robolectric.buildService(DpsGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, titled from homeScreenTitle, with the message
        // extra as its text.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(activity.getString(R.string.homeScreenTitle), shadowOf(notification).getContentTitle().toString());
        assertEquals("A new issue is out", shadowOf(notification).getContentText().toString());

        // The tap sends the notification's intent, which comes back to the running (single top) activity.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // The pending intent saved in the notification must target CollectionActivity.
        assertEquals(CollectionActivity.class.getName(), tapped.getComponent().getClassName());
        // After newIntent, getIntent must return the tapped intent, which carries the PUSH source
        // and the message.
        controller.newIntent(tapped);
        assertEquals(DpsGcmListenerService.PUSH, activity.getIntent().getStringExtra(DpsGcmListenerService.INTENT_SOURCE));
        assertEquals("A new issue is out", activity.getIntent().getStringExtra("message"));
    }

    @Test
    public void aSecondPushReplacesTheNotificationAndItsTapOpensWithTheSecondMessage() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        // Two messages in a row, first "First" and then "Second".
        Robolectric.buildService(DpsGcmListenerService.class, new Intent().putExtra("message", "First")).create().startCommand(0, 1);
        Robolectric.buildService(DpsGcmListenerService.class, new Intent().putExtra("message", "Second")).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only one notification remains, and its content intent holds the later message, so the
        // second push replaced both the notification and its extras.
        assertEquals(1, shown.size());
        assertEquals("Second", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("message"));
    }
}
