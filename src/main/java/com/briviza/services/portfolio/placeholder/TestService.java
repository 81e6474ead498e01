/*
 * Runs a foreground service that toggles boolean test settings stored in PreferencesService and
 * lists the enabled ones in an ongoing notification. A caller starts it with an Intent whose
 * action is a TestSetting constant name and whose optional data string sets the value;
 * onStartCommand writes the setting, then updateNotification rebuilds the notification or stops
 * the service when no setting is on. updateTestServiceNotification starts it with no action, which
 * leaves every setting unchanged and only refreshes the notification. The builder made in onCreate
 * is reused by each later update.
 */
package com.briviza.services.portfolio.placeholder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class TestService extends Service {

    private NotificationCompat.Builder _notificationBuilder     = null;

    @Inject
    PreferencesService                                         _preferencesService;

    public TestService() {
        // Injection in the constructor fills _preferencesService before onCreate or onStartCommand
        // reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Update the notification when a test setting changes.
     */
    public static void updateTestServiceNotification() {
        Intent intent = new Intent();
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", this.hashCode());

        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");

        // Update the notification based on the current test settings.
        updateNotification();
        
        // Uses id 7357, the same id updateNotification passes to notify, so later updates replace
        // this notification instead of adding another.
        startForeground(7357, _notificationBuilder.build());
    }

    private void updateNotification() {
        List<String> enabledSettings = new ArrayList<String>();
        
        // A setting counts as enabled when its preference, keyed by the name field (e.g.
        // 'EnableArticleFillScreen'), is true; a missing key reads as false. The list holds
        // toString() values, i.e. constant names such as 'FILL_SCREEN'.
        for(TestSetting setting : TestSetting.values()) {
            if(_preferencesService.getBoolean(setting.name, false)) {
                enabledSettings.add(setting.toString());
            }
        }

        if(enabledSettings.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf();
            
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText("Test Settings");

            _notificationBuilder.setContentText("Swipe Down...");
            // The first enabled setting becomes the title and the rest become inbox lines, e.g.
            // three settings give one title, two lines and the number 3.
            _notificationBuilder.setContentTitle(enabledSettings.get(0));
            
            for(int i = 1; i < enabledSettings.size(); ++i) {
                inboxStyle.addLine(enabledSettings.get(i));
            }
            
            _notificationBuilder.setStyle(inboxStyle);
            _notificationBuilder.setNumber(enabledSettings.size());
            
            // Intent for opening test activity to change settings.
            Intent intent = new Intent();
            intent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());

            // Tapping the notification opens TestActivity.
            _notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            
            NotificationManager notificationManager = 
                    (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
            
            notificationManager.notify(7357, _notificationBuilder.build());
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String data = intent.getDataString();
        
        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", action, data);
        
        boolean handled = false;
        
        for(TestSetting setting : TestSetting.values()) {
            // The action must equal the enum constant name; an action of null, as sent by
            // updateTestServiceNotification, matches none.
            if(setting.toString().equals(action)) {
                handled = true;
                
                boolean value = _preferencesService.getBoolean(setting.name, false);
                
                // With data, Boolean.parseBoolean sets the value ('true' in any letter case gives
                // true, anything else false); without data the stored value is flipped, e.g. false
                // becomes true.
                if(data != null) {
                    value = Boolean.parseBoolean(data);
                } else {
                    value = !value;
                }

                _preferencesService.setBoolean(setting.name, value);
                break;
            }
        }
        
        if(!handled) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", action);
        }
        
        updateNotification();

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }
}
