package com.briviza.services.portfolio.preflightview;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.proofing.ProofingActivity;
import com.briviza.services.portfolio.proofing.ProofingService;
import com.briviza.services.portfolio.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preflight flavour (R.bool.isPreflight), from its start, PreflightLoginActivity: sign-in through the sign-in
 * stand-in (which reaches no sign-in service, so the tests begin behind it with the stand-in's signInForTests), the
 * projects of the accounts service replacement, a project's collection, the account screen, lost access, switching
 * project, and the proofing service that a sign-in starts. Run with -Ppreflight.
 */
public class PreflightFlavourTest extends AppTest {

    private static final String PROJECT = "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71";

    /** The login screen, whose session helper hears the stand-in's sign-in and sign-out until it is destroyed. */
    private ActivityController<PreflightLoginActivity> _login;

    @After
    public void signOut() {
        AdobeAuthManager.sharedAuthManager().logout();
        if (_login != null) {
            _login.destroy();
        }
    }

    /** Starts at the login screen from the launcher, signs in behind the stand-in, and follows the app to the projects. */
    private PreflightDrawerActivity signInToTheProjects() {
        // As a device's launcher does: the package's launch intent, and the activity its entry stands for.
        PackageManager packages = MainApplication.getAppContext().getPackageManager();
        Intent start = packages.getLaunchIntentForPackage(MainApplication.getAppContext().getPackageName());
        assertEquals(PreflightLoginActivity.class.getName(), packages.resolveActivity(start, 0).activityInfo.targetActivity);
        _login = Robolectric.buildActivity(PreflightLoginActivity.class, start).setup();
        PreflightLoginActivity login = _login.get();
        // The stand-in reaches no sign-in service: the attempt fails and the login screen stays.
        tap(login, login.findViewById(R.id.button_sign_in));
        assertNull(shadowOf(login).getNextStartedActivity());

        AdobeAuthManager.sharedAuthManager().signInForTests(
                new AdobeAuthUserProfile("producer@example.com", "Sample Producer", "producer@example.com"), "sample-token");
        Intent drawer = shadowOf(login).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), drawer.getComponent().getClassName());
        return Robolectric.buildActivity(PreflightDrawerActivity.class, drawer).setup().get();
    }

    /** Taps the project's card in the grid; returns the collection screen the app asks for. */
    private ActivityController<CollectionActivity> openProject(PreflightDrawerActivity drawer, String title) {
        tap(drawer, waitForText(drawer, title));
        Intent project = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), project.getComponent().getClassName());
        return Robolectric.buildActivity(CollectionActivity.class, project).setup();
    }

    private AlertDialog waitForDialog(String title) {
        return waitFor("the dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return (dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) ? dialog : null;
        });
    }

    @Test
    public void signInShowsTheProjectsAndAProjectItsCollection() {
        assertTrue(MainApplication.isPreflight());
        PreflightDrawerActivity drawer = signInToTheProjects();

        CollectionActivity collection = openProject(drawer, "Briviza Portfolio").get();
        waitForText(collection, "Welcome to the Portfolio");
        assertEquals(PROJECT, MainApplication.getPublication().getCurrent().getName());
    }

    @Test
    public void accountScreenSignsOutAndStopsProofing() {
        PreflightDrawerActivity drawer = signInToTheProjects();
        // As on a device, the login screen that handed over to the projects is gone.
        _login.destroy();
        _login = null;
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        tap(drawer, waitForText(drawer, "Sample Producer"));
        PreflightProfileActivity profile = Robolectric.buildActivity(PreflightProfileActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup().get();

        tap(profile, profile.findViewById(R.id.sign_out));
        waitForDialog(profile.getString(R.string.preflight_sign_out_confirmation_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(AdobeAuthManager.sharedAuthManager().isAuthenticated());
        assertTrue(profile.isFinishing());
        // The sign-in's request for the proofing service is withdrawn by the sign-out.
        assertEquals("dps.action.ENABLE_PROOFING", shadowOf(MainApplication.getApplication()).getNextStartedService().getAction());
        assertEquals("dps.action.DISABLE_PROOFING", shadowOf(MainApplication.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void accountThatLosesAccessGetsTheRevokePrompt() throws Exception {
        File data = serveDataCopy();
        PreflightDrawerActivity drawer = signInToTheProjects();
        CollectionActivity collection = openProject(drawer, "Briviza Portfolio").get();
        waitForText(collection, "Welcome to the Portfolio");

        // The account keeps the project but loses its producer permissions; the grid's pull to refresh reloads it.
        Path accounts = new File(data, "accounts.json").toPath();
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replace("\"producer_content_view\", \"producer_preview\"", "\"reader_view\"").getBytes(StandardCharsets.UTF_8));
        MainApplication.getApplication().getApplicationGraph().get(PreflightModel.class).refreshAccounts();

        AlertDialog prompt = waitForDialog(collection.getString(R.string.preflight_access_removed_title));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(PreflightDrawerActivity.class.getName(), shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingProjectShowsTheNewProject() throws Exception {
        addSecondProject(serveDataCopy());
        PreflightDrawerActivity drawer = signInToTheProjects();
        ActivityController<CollectionActivity> controller = openProject(drawer, "Briviza Portfolio");
        waitForText(controller.get(), "Welcome to the Portfolio");

        // Back in the projects (a task of its own), the user picks the other project; its intent reaches the
        // collection screen that is still open.
        tap(drawer, waitForText(drawer, "Briviza Studio"));
        controller.newIntent(shadowOf(drawer).getNextStartedActivity());
        waitFor("the new project", () -> findText(controller.get(), "Welcome to the Studio"));
        assertEquals("7d4e2a1b-3c5f-4a6e-9b8d-2e1f3a4b5c6d", MainApplication.getPublication().getCurrent().getName());
    }

    /** A second project, a copy of the first with its own id and article title, granted to the producer. */
    private static void addSecondProject(File data) throws Exception {
        Path source = new File(data, PROJECT).toPath();
        Path copy = new File(data, "7d4e2a1b-3c5f-4a6e-9b8d-2e1f3a4b5c6d").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file).toString()));
            }
        }
        Path welcome = copy.resolve("article/welcome.json");
        Files.write(welcome, new String(Files.readAllBytes(welcome), StandardCharsets.UTF_8)
                .replace("Welcome to the Portfolio", "Welcome to the Studio").getBytes(StandardCharsets.UTF_8));
        Path accounts = new File(data, "accounts.json").toPath();
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8).replaceFirst("\\}\\s*\\]",
                "}, {\"id\": \"7d4e2a1b-3c5f-4a6e-9b8d-2e1f3a4b5c6d\", \"name\": \"briviza-studio\", \"title\": \"Briviza Studio\","
                        + " \"permissions\": [\"producer_preview\"], \"_links\": {\"producer\": {\"href\": \"/publication/7d4e2a1b-3c5f-4a6e-9b8d-2e1f3a4b5c6d\"}}}]")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void proofingServiceAnswersOnItsSocketStopsAndItsNotificationOpensProofing() throws Exception {
        signInToTheProjects();
        // The sign-in asked for the proofing service; it starts as the system starts a service.
        Intent enable = shadowOf(MainApplication.getApplication()).getNextStartedService();
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());
        ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable).create().startCommand(0, 1);

        // A desktop that found the device over mDNS connects to the advertised port.
        Field field = ProofingService.class.getDeclaredField("_serverSocket");
        field.setAccessible(true);
        ServerSocket listening = (ServerSocket) field.get(service.get());
        try (Socket desktop = new Socket("127.0.0.1", listening.getLocalPort())) {
            PrintWriter out = new PrintWriter(desktop.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(desktop.getInputStream(), StandardCharsets.UTF_8));
            out.println("getDeviceName");
            assertEquals(MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName(), in.readLine());
            out.println("getAccount");
            assertEquals("producer@example.com", in.readLine());
        }

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainApplication.getAppContext().getString(R.string.proofing_notification_title),
                shadowOf(notification).getContentTitle().toString());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ProofingActivity proofing = Robolectric.buildActivity(ProofingActivity.class, tapped).setup().get();
        assertEquals("producer@example.com", ((TextView) proofing.findViewById(R.id.proofing_account)).getText().toString());

        // Signing out withdraws the request; the service stops listening and stops itself.
        AdobeAuthManager.sharedAuthManager().logout();
        Intent disable = shadowOf(MainApplication.getApplication()).getNextStartedService();
        assertEquals("dps.action.DISABLE_PROOFING", disable.getAction());
        service.withIntent(disable).startCommand(0, 2);
        assertTrue(listening.isClosed());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
