/*
 * Runs a foreground Android service that advertises the device on the local network over DNS-SD
 * while at least one caller has asked for proofing. Callers use the static enableProofing and
 * disableProofing, which track requests in a shared set and send an intent only when the set turns
 * non-empty or empty. On ENABLE, onStartCommand opens a server socket on a free port, hands it to
 * a listener runnable on the background executor, and registers that port with NsdManager. DISABLE
 * unregisters, closes the socket and stops the service, and two further actions toggle a progress
 * bar on the ongoing notification.
 */
package com.briviza.services.portfolio.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

/**
 * A {@link android.app.Service} to advertise this device for proofing.
 */
public class ProofingService extends Service {
    /**
     * Application package name.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    /**
     * Paired with PACKAGE_NAME in setClassName so the intents sent below are explicit and aimed at
     * this service.
     */
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();
    /**
     * Callers currently asking for proofing, held weakly so the set does not keep them alive, and
     * guarded by its own monitor. Example: A enables (set was empty, ENABLE sent), B enables
     * (nothing sent), A disables (B remains, nothing sent), B disables (set empties, DISABLE
     * sent).
     */
    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    /**
     * The android notification ID to be displayed.
     */
    private static final int NOTIFICATION_ID = 40083;
    /**
     * The notification builder to create notifications
     */
    private NotificationCompat.Builder _notificationBuilder = null;
    /**
     * Registration callback.
     */
    private NsdManager.RegistrationListener _registrationListener = null;
    /**
     * The {@link ProofingUtils} instance.
     */
    @Inject
    static ProofingUtils _proofingUtils;
    /**
     * The {@link BackgroundExecutor} instance.
     */
    @Inject
    BackgroundExecutor _executor;
    /**
     * The {@link DeviceUtils} instance.
     */
    @Inject
    DeviceUtils _deviceUtils;
    /**
     * The name of this device.
     */
    private final String _deviceName;
    /**
     * The socket the mDNS listener accepts commands on; closed when the service stops advertising.
     */
    private ServerSocket _serverSocket = null;

    /**
     * Injection must come first: _deviceUtils is null until inject returns.
     */
    public ProofingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    /**
     * Asks for proofing on behalf of caller. The service starts advertising when the first caller
     * asks.
     */
    public static void enableProofing(Object caller) {
        synchronized (_enableProofingCallers) {
            boolean wasEmpty = _enableProofingCallers.isEmpty();
            // add returns false for a caller already in the set, so a repeated call from the same
            // caller sends nothing.
            if (_enableProofingCallers.add(caller) && wasEmpty) {
                sendServiceAction("dps.action.ENABLE_PROOFING");
            }
        }
    }

    /**
     * Withdraws caller's request. The service stops when no caller is left.
     */
    public static void disableProofing(Object caller) {
        synchronized (_enableProofingCallers) {
            // remove returns false for an unknown caller, so a disable without a matching enable,
            // or a second one, sends nothing.
            if (_enableProofingCallers.remove(caller) && _enableProofingCallers.isEmpty()) {
                sendServiceAction("dps.action.DISABLE_PROOFING");
            }
        }
    }

    /**
     * Each action goes through startService, which creates the service if needed and delivers the
     * intent to onStartCommand.
     */
    private static void sendServiceAction(String action) {
        DpsLog.d(DpsLogCategory.PROOFING, "Sending intent with action %s", action);
        Intent intent = new Intent(action);
        intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode());

        // _proofingUtils is static and filled by static injection, so it must already hold a value
        // here.
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // The same NOTIFICATION_ID is reused by notify in onStartCommand, so progress updates
        // replace this notification rather than add another.
        startForeground(NOTIFICATION_ID, _notificationBuilder.build());
    }

    /**
     * After a thread is created, will start this device's MDNS service on a new port.
     */
    private void startMDnsService() {
        // A non-null listener means the device is already advertising, so a second ENABLE only
        // logs a warning.
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
            return;
        }

        try {
            // Port 0 lets the system pick a free port, which is read back below and advertised.
            _serverSocket = new ServerSocket(0);

            int port = _serverSocket.getLocalPort();
            Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(_serverSocket, _deviceName);
            // The listener runs on an executor thread and loops until this socket is closed in
            // stopMDnsService.
            _executor.execute(runnable);
            _registrationListener = startMDnsService(port);
        } catch (IOException exception) {
            // Only the ServerSocket constructor throws here, so on failure nothing was registered,
            // the listener stays null and a later ENABLE can try again.
            DpsLog.e(DpsLogCategory.PROOFING, exception, "Failed to start mDNS service");
        }
    }

    /**
     * Start an MDNS service.
     *
     * @param port The port to use to listen for commands.
     * @return A RegistrationListener, to be passed into {@link android.net.nsd.NsdManager#unregisterService(android.net.nsd.NsdManager.RegistrationListener)} to stop the MDNS service.
     */
    private NsdManager.RegistrationListener startMDnsService(int port) {
        // Create the NsdServiceInfo object, and populate it.
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();

        // The name is subject to change based on conflicts
        // with other services advertised on the same network.
        serviceInfo.setServiceName("DPS Preflight");
        // Clients find the device by this service type and then send line commands to the
        // advertised port.
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(port);

        // The callbacks only log the outcome; registration is asynchronous and its result changes
        // no field.
        NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo registeredServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo failedServiceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo unregisteredServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }
        };

        NsdManager mNsdManager = _proofingUtils.getNsdManager(this);
        // unregisterService needs this same listener object, which is why it is returned and
        // stored.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        return registrationListener;
    }

    private void stopMDnsService() {
        // Covers a DISABLE with no prior successful start, including one after the socket failed
        // to open.
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
            return;
        }

        NsdManager mNsdManager = _proofingUtils.getNsdManager(this);
        mNsdManager.unregisterService(_registrationListener);
        // Clearing the listener lets a later ENABLE advertise again on a new port.
        _registrationListener = null;

        // Closing the socket ends the listener's accept() and frees its thread and port.
        try {
            _serverSocket.close();
        } catch (IOException exception) {
            DpsLog.e(DpsLogCategory.PROOFING, exception, "Failed to close the proofing socket");
        }
        _serverSocket = null;
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed while still advertising, this tears down the registration
        // and socket; after DISABLE the listener is already null and this is skipped.
        if (_registrationListener != null) {
            stopMDnsService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();

        } else if ("dps.action.DISABLE_PROOFING".equals((action))) {
            stopMDnsService();
            // stopSelf leads to onDestroy, which finds the listener already cleared.
            stopSelf();

        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // Max and progress of 0 with indeterminate true shows an animated bar; notify pushes
            // the change to the existing notification.
            _notificationBuilder.setProgress(0, 0, true);

            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());

        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals((action))) {
            // Indeterminate false with max 0 removes the bar.
            _notificationBuilder.setProgress(0, 0, false);

            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());

        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }

        // If the system kills the service it is not recreated until another intent arrives, so
        // advertising resumes only through a new ENABLE.
        return START_NOT_STICKY;
    }
}
