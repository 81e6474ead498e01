/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * Describes where a sign-in is started from: the activity and the request code of its result.
 */
public class AdobeAuthSessionLauncher
{
    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(final Builder builder)
    {
        _activity = builder._activity;
        _requestCode = builder._requestCode;
    }

    public Activity getActivity()
    {
        return _activity;
    }

    public int getRequestCode()
    {
        return _requestCode;
    }

    public static class Builder
    {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(final Activity activity)
        {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(final int requestCode)
        {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build()
        {
            return new AdobeAuthSessionLauncher(this);
        }
    }
}
