/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.util.Log;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sign-in session in memory. No one is signed in at start, and {@link #login} cannot
 * reach a sign-in service, so it never grants a session: it reports a failed attempt.
 */
public class AdobeAuthManager
{
    private static final String TAG = "AdobeAuthManager";

    private static final AdobeAuthManager _sharedAuthManager = new AdobeAuthManager();

    private AdobeAuthUserProfile _userProfile = null;
    private String _accessToken = null;

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<>();
    private final List<AdobeAuthSessionHelper> _sessionHelpers = new CopyOnWriteArrayList<>();

    private AdobeAuthManager()
    {
    }

    public static AdobeAuthManager sharedAuthManager()
    {
        return _sharedAuthManager;
    }

    public synchronized boolean isAuthenticated()
    {
        return _userProfile != null;
    }

    /**
     * @return the signed-in user's profile, or null when no one is signed in
     */
    public synchronized AdobeAuthUserProfile getUserProfile()
    {
        return _userProfile;
    }

    synchronized String getAccessToken()
    {
        return _accessToken;
    }

    public void registerLogoutClient(final IAdobeAuthLogoutObserver client)
    {
        if (client != null && !_logoutClients.contains(client))
        {
            _logoutClients.add(client);
        }
    }

    public void unregisterLogoutClient(final IAdobeAuthLogoutObserver client)
    {
        _logoutClients.remove(client);
    }

    /**
     * Called by a session helper in its onCreate; it then hears every status change.
     */
    public void addSessionHelper(final AdobeAuthSessionHelper helper)
    {
        if (!_sessionHelpers.contains(helper))
        {
            _sessionHelpers.add(helper);
        }
    }

    /**
     * Called by a session helper in its onDestroy.
     */
    public void removeSessionHelper(final AdobeAuthSessionHelper helper)
    {
        _sessionHelpers.remove(helper);
    }

    /**
     * An existing session is reported as LoggedIn. Otherwise no sign-in service can be reached,
     * so no session is granted and the session helpers hear AdobeAuthLoginAttemptFailed.
     */
    public void login(final AdobeAuthSessionLauncher launcher)
    {
        if (isAuthenticated())
        {
            reportToHelpers(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
            return;
        }
        Log.w(TAG, "Sign-in requested from " + launcher.getActivity() + " (request "
                + launcher.getRequestCode() + "): no sign-in service is available.");
        reportToHelpers(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                new AdobeAuthException("No sign-in service is available."));
    }

    /**
     * Ends the session. The logout observers hear onSuccess and the session helpers LoggedOut;
     * with no session, onError and LogoutAttemptFailed.
     */
    public void logout()
    {
        final boolean wasSignedIn;
        synchronized (this)
        {
            wasSignedIn = _userProfile != null;
            _userProfile = null;
            _accessToken = null;
        }

        if (wasSignedIn)
        {
            for (IAdobeAuthLogoutObserver client : _logoutClients)
            {
                client.onSuccess();
            }
            reportToHelpers(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
        }
        else
        {
            final AdobeAuthException error = new AdobeAuthException("No user is signed in.");
            for (IAdobeAuthLogoutObserver client : _logoutClients)
            {
                client.onError(error);
            }
            reportToHelpers(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed, error);
        }
    }

    /**
     * For tests only: starts a session as a completed sign-in would, and tells the session
     * helpers LoggedIn. Nothing in the app or the stand-in calls it.
     */
    public void signInForTests(final AdobeAuthUserProfile profile, final String accessToken)
    {
        synchronized (this)
        {
            _userProfile = profile;
            _accessToken = accessToken;
        }
        reportToHelpers(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    private void reportToHelpers(final AdobeAuthSessionHelper.AdobeAuthStatus status,
            final AdobeAuthException exception)
    {
        for (AdobeAuthSessionHelper helper : _sessionHelpers)
        {
            helper.report(status, exception);
        }
    }
}
