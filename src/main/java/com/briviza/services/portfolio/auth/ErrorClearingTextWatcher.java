package com.briviza.services.portfolio.auth;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears a transient sign-in error as soon as the field it watches changes. The fragment removes
 * the watcher again once the error is gone.
 */
public class ErrorClearingTextWatcher implements TextWatcher {

    private final NativeAuthenticationFragment _fragment;
    private final int _editTextId;
    private final String _errorText;

    public ErrorClearingTextWatcher(NativeAuthenticationFragment fragment, int editTextId, String errorText) {
        _fragment = fragment;
        _editTextId = editTextId;
        _errorText = errorText;
    }

    /**
     * The error this watcher clears. The fragment saves it across recreation.
     */
    public String getErrorText() {
        return _errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Does nothing when another error has replaced this one.
        _fragment.clearTransientError(_editTextId, this, _errorText);
    }
}
