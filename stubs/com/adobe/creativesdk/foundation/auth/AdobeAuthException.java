/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

/**
 * Error reported by a failed sign-in or sign-out.
 */
public class AdobeAuthException extends Exception
{
    public AdobeAuthException(final String message)
    {
        super(message);
    }
}
