/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

/**
 * Client credentials, implemented by the application.
 */
public interface IAdobeAuthClientCredentials
{
    String getClientID();

    String getClientSecret();
}
