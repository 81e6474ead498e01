package com.briviza.services.portfolio.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.briviza.services.portfolio.R;

/**
 * Indeterminate progress shown while sign-in runs. It is a fragment of its own, tagged
 * "AuthProgressDialog", so that it outlives the recreation of the sign-in dialog; the recreated
 * NativeAuthenticationFragment points it at itself again in onResume.
 */
public class AuthProgressDialog extends DialogFragment {

    private NativeAuthenticationFragment _authFragment = null;

    public AuthProgressDialog() {
        super();
    }

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getResources().getString(R.string.authenticationInProgress));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back was pressed: the sign-in dialog stops waiting for the result. The sign-in itself
        // runs on and still changes the model when it completes.
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
