/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

/**
 * Whether hits may be sent: opted in, opted out (hits are dropped) or unknown.
 */
public enum MobilePrivacyStatus
{
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
