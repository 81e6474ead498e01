package com.briviza.services.portfolio.preflightview;

import android.content.Intent;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.proofing.ProofingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreflightFlavourTest extends AppTest {

    @After
    public void signOut() {
        AdobeAuthManager.sharedAuthManager().logout();
    }

    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        assertTrue(MainApplication.isPreflight());
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(MainApplication.getAppContext(), PreflightLoginActivity.class.getName());
        PreflightLoginActivity login = Robolectric.buildActivity(PreflightLoginActivity.class, start).setup().get();
        tap(login, login.findViewById(R.id.button_sign_in));
        System.out.println("AFTER TAP " + shadowOf(login).getNextStartedActivity() + " " + login.isFinishing());
        AdobeAuthManager.sharedAuthManager().signInForTests(new AdobeAuthUserProfile("producer@example.com", "Sample Producer", "producer@example.com"), "sample-token");
        Intent drawerIntent = shadowOf(login).getNextStartedActivity();
        System.out.println("DRAWER " + drawerIntent);
        Intent service = shadowOf(MainApplication.getApplication()).getNextStartedService();
        System.out.println("SERVICE " + service);
        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class, drawerIntent).setup().get();
        tap(drawer, waitForText(drawer, "Briviza Portfolio"));
        Intent project = shadowOf(drawer).getNextStartedActivity();
        System.out.println("PROJECT " + project + " " + project.getExtras());
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, project).setup().get();
        idle(3000);
        System.out.println("TEXTS " + shownTexts(collection));
        screenshot(collection, "preflight-collection");
        System.out.println("PUBNAME " + MainApplication.getPublication().getCurrent().getName());

        ProofingService proofing = Robolectric.buildService(ProofingService.class, service).create().startCommand(0, 1).get();
        idle(500);
        java.lang.reflect.Field f = ProofingService.class.getDeclaredField("_serverSocket");
        f.setAccessible(true);
        java.net.ServerSocket socket = (java.net.ServerSocket) f.get(proofing);
        System.out.println("SOCKET " + socket);
        try (java.net.Socket client = new java.net.Socket("127.0.0.1", socket.getLocalPort())) {
            java.io.PrintWriter out = new java.io.PrintWriter(client.getOutputStream(), true);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
            out.println("getDeviceName");
            System.out.println("NAME " + in.readLine());
            out.println("getAccount");
            System.out.println("ACCOUNT " + in.readLine());
        }
    }
}
