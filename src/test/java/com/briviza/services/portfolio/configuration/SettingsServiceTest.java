/*
 * Checks how SettingsService, taken from the application graph, gets its endpoints from a
 * configuration service on the loopback port. Each test puts its own server on that port, either
 * the full ServicesServer or a JDK HttpServer that serves only an empty configuration. @After
 * stops whichever was started, so the port is free for the next test.
 */
package com.briviza.services.portfolio.configuration;

import android.content.Context;

import com.briviza.services.portfolio.MainApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The endpoints come from the configuration service that R.raw.application_settings names (the replacement, on
 * this machine); a reply without endpoints is refused, or gives way to the endpoints kept from before. Each test puts
 * its own server on the configured port.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    private static final int PORT = ServicesServer.DEFAULT_PORT;
    /**
     * Every endpoint below is expected under this address, on the same port the configuration URL
     * uses.
     */
    private static final String BASE = "http://127.0.0.1:" + PORT;

    private SettingsService _settingsService;
    private ServicesServer _services;
    private HttpServer _emptyConfiguration;

    @Before
    public void getSettings() {
        // Taken from the graph before each test; a network call happens only when an endpoint is
        // asked for.
        _settingsService = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
    }

    @After
    public void stopServers() {
        if (_services != null) {
            _services.stop();
        }
        if (_emptyConfiguration != null) {
            // A delay of 0 stops the server at once.
            _emptyConfiguration.stop(0);
        }
    }

    @Test
    public void endpointsComeFromTheConfigurationService() throws IOException {
        _services = new ServicesServer(new File(ServicesServer.DEFAULT_DATA_FOLDER));
        _services.start(PORT);

        assertEquals(BASE + "/config", _settingsService.getConfigurationServiceUrl());
        assertEquals(BASE + "/edge", _settingsService.getDeliveryEndpoint());
        assertEquals(BASE + "/entitlement", _settingsService.getEntitlementEndpoint());
        assertEquals(BASE + "/logging", _settingsService.getLoggingEndpoint());
        assertEquals(BASE + "/amas", _settingsService.getAuthEndpoint());
        assertEquals(BASE + "/edge/publication/5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71?deviceSegment=phone_android",
                _settingsService.createDeliveryUrl(_settingsService.getPublicationHref()));

        // Kept for the UI thread, which may not wait for the network.
        _services.stop();
        // This still answers after the server is stopped, so the delivery endpoint comes from the
        // earlier fetch.
        assertEquals(BASE + "/edge/x", _settingsService.createDeliveryUrlOnUiThread("/x"));
    }

    @Test
    public void replyWithoutEndpointsIsRefused() throws IOException {
        // Only the /config path is served, on the loopback address and the same port; a backlog of
        // 0 leaves the system default.
        _emptyConfiguration = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        _emptyConfiguration.createContext("/config", exchange -> {
            // The reply is well formed but has empty apis and endpoints.
            byte[] body = "<result><apis/><endpoints/></result>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _emptyConfiguration.start();

        try {
            _settingsService.getDeliveryEndpoint();
            fail("Endpoints taken from a reply that has none");
        } catch (IllegalArgumentException expected) {
            // as ConfigurationService.setEndpoints says
        }

        // With endpoints kept from an earlier start, such a reply falls back to them.
        MainApplication.getAppContext().getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE).edit()
                .putString("edge", BASE + "/kept-edge").commit();
        assertEquals(BASE + "/kept-edge", _settingsService.getDeliveryEndpoint());
    }
}
