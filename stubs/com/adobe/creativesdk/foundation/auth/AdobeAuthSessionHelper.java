/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * Follows a screen's lifecycle and reports the sign-in status to its callback: the current status
 * when the screen starts, then every sign-in, failed sign-in and sign-out while the screen exists
 * (from onCreate to onDestroy).
 */
public class AdobeAuthSessionHelper
{
    public enum AdobeAuthStatus
    {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback
    {
        void call(AdobeAuthStatus status, AdobeAuthException exception);
    }

    private final IAdobeAuthStatusCallback _callback;

    public AdobeAuthSessionHelper(final IAdobeAuthStatusCallback callback)
    {
        _callback = callback;
    }

    public void onCreate(final Bundle savedInstanceState)
    {
        AdobeAuthManager.sharedAuthManager().addSessionHelper(this);
    }

    /**
     * Reports LoggedIn for an existing session, LoggedOut otherwise.
     */
    public void onStart()
    {
        report(AdobeAuthManager.sharedAuthManager().isAuthenticated()
                ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
        AdobeAuthManager.sharedAuthManager().removeSessionHelper(this);
    }

    /**
     * The stand-in starts no sign-in screen, so no activity result carries a sign-in outcome;
     * outcomes arrive through {@link #report}.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    }

    /**
     * Hands a status to the callback; called by the auth manager.
     */
    public void report(final AdobeAuthStatus status, final AdobeAuthException exception)
    {
        if (_callback != null)
        {
            _callback.call(status, exception);
        }
    }
}
