/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

/**
 * Profile of the signed-in user.
 */
public class AdobeAuthUserProfile
{
    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(final String adobeID, final String displayName, final String email)
    {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID()
    {
        return _adobeID;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getEmail()
    {
        return _email;
    }

    @Override
    public String toString()
    {
        return "AdobeAuthUserProfile{" + _adobeID + ", " + _displayName + ", " + _email + "}";
    }
}
