/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

/**
 * Told of the outcome of each sign-out while registered.
 */
public interface IAdobeAuthLogoutObserver
{
    void onSuccess();

    void onError(AdobeAuthException error);
}
