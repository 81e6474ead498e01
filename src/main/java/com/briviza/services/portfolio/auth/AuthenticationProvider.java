package com.briviza.services.portfolio.auth;

import com.briviza.services.portfolio.entitlement.EntitlementException;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;

import java.io.IOException;

/**
 * A service that signs the user in and out. The EntitlementService is the one the application
 * graph provides.
 */
public interface AuthenticationProvider {

    /**
     * Signs in with an ID and a password. Blocks on the network, so it runs off the UI thread.
     *
     * @param appId the application id the sign-in is made for, or null for this application's
     * @throws EntitlementException with INVALID_CREDENTIALS when the service refuses the
     *         credentials, or another code when its reply can't be used
     */
    public void authenticate(String username, String password, String appId) throws IOException, EntitlementException;

    /**
     * Signs out.
     */
    public void logout();

    /**
     * True while the user is signed in.
     */
    public boolean isAuthenticated();

    /**
     * True when the project lets users sign in at all.
     */
    public boolean hasAuthentication();

    /**
     * True when sign-in goes through the service's web page instead of the ID and password
     * dialog.
     */
    public boolean isAuthenticationUsingWebView();

    /**
     * Dispatches "isAuthenticated" (Boolean), "authTokenChanged" (the new token) and
     * "hasAuthentication" (Boolean) changes.
     */
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
