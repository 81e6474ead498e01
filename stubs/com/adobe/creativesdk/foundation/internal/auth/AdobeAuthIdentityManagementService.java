/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.internal.auth;

/**
 * Identity service: environment choice and the access token of the current session.
 */
public class AdobeAuthIdentityManagementService
{
    private static final AdobeAuthIdentityManagementService _sharedInstance = new AdobeAuthIdentityManagementService();

    /**
     * Null means production; no service is reached in either.
     */
    private volatile AdobeAuthIMSEnvironment _environment = null;

    private AdobeAuthIdentityManagementService()
    {
    }

    public static AdobeAuthIdentityManagementService getSharedInstance()
    {
        return _sharedInstance;
    }

    public void setEnvironment(final AdobeAuthIMSEnvironment environment)
    {
        _environment = environment;
    }

    /**
     * @return the current session's access token, or null when no one is signed in
     */
    public String getAccessToken()
    {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
