/*
 * Entitlement-specific ViewerException that maps three error codes to user messages taken from
 * MainApplication resource strings; every other code maps to no message.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerException;
import com.briviza.services.portfolio.ViewerExceptionCode;

public class EntitlementException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(errorCode, msg, isTemporary);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String result = null;

        // Switching on the enum means a null error code would throw NullPointerException here.
        switch (getErrorCode()) {
            case INVALID_PURCHASE:

                result = MainApplication.getResourceString(R.string.alert_invalid_purchase);
                break;
            case PROJECT_CONFIGURATION:

                result = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
                break;
            case INVALID_CREDENTIALS:

                result = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
                break;
            // Every other code falls through to null, so callers must handle a missing user-facing
            // message.
            default:

                break;
        }

        return result;
    }
}
