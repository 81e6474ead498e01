package com.briviza.services.portfolio.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the progress dialogs of the sign-in dialog.
 */
@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
