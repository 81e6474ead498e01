/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * The sign-in manager the screens use; the session itself is kept by {@link AdobeAuthManager}.
 */
public class AdobeUXAuthManager
{
    private static final AdobeUXAuthManager _sharedAuthManager = new AdobeUXAuthManager();

    private AdobeUXAuthManager()
    {
    }

    public static AdobeUXAuthManager getSharedAuthManager()
    {
        return _sharedAuthManager;
    }

    public boolean isAuthenticated()
    {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    /**
     * @return the signed-in user's profile, or null when no one is signed in
     */
    public AdobeAuthUserProfile getUserProfile()
    {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    /**
     * No sign-in service can be reached: grants no session (see {@link AdobeAuthManager#login}).
     */
    public void login(final AdobeAuthSessionLauncher launcher)
    {
        AdobeAuthManager.sharedAuthManager().login(launcher);
    }

    public void logout()
    {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
