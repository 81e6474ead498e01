/*
 * Shows a sign-in dialog with ID and password fields, styled from the SETTINGS and SIGN_IN chrome
 * descriptors, with links to forgot-password and create-account pages. onCreateDialog inflates the
 * view and creates the AuthenticationHandler, so it must run before any other method that reads
 * _view or _handler. Both the sign-in button and the keyboard done action call
 * handleAuthentication, while validation, error text and the progress dialog are exposed as public
 * methods. One error TextView is shared by every message: showError writes only into an empty
 * view, and transient errors attach ErrorClearingTextWatcher objects, tracked per field and saved
 * in the instance bundle. The _progressDialogShowing flag is also saved, which lets onResume
 * reconnect to, or finish, a sign-in that outlived a recreation of the fragment.
 */
package com.briviza.services.portfolio.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.articlemodel.parser.OverlayType;
import com.briviza.services.portfolio.chrome.ChromeAlertDialog;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.controller.HudViewController;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.SignInOperation;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class NativeAuthenticationFragment extends DialogFragment {
    /**
     * These nine fields are filled by the inject call in the constructor, through the adapter's
     * injectMembers.
     */
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject SettingsService _settingsService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;
    /**
     * Stays null until onCreateDialog inflates the layout; every accessor below dereferences it
     * without a null check.
     */
    private View _view = null;

    // Maintain a list of the TextWatchers so you can remove/re-add them.
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<>(2);

    /**
     * True from showProgressDialog until cleanupAfterDialog. It is written to the bundle so a
     * recreated fragment knows an "AuthProgressDialog" fragment may still be attached.
     */
    private boolean _progressDialogShowing = false;
    /**
     * Created in onCreateDialog. onPause, cleanupAfterDialog and the click listeners all call it,
     * so none of them may run before the dialog is built.
     */
    private AuthenticationHandler _handler = null;

    /**
     * Stays null when connectWebLink hides the link; the click listener is only registered when a
     * URI was returned, so the listener never sees null.
     */
    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        public void onClick(View view) {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        public void onClick(View view) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            _handler.handleAuthentication();
        }
    };

    /**
     * Fires on the IME done action or on any Enter key event. It returns false, so the action is
     * not consumed and the platform's default handling of it still runs.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                _handler.handleAuthentication();
            }
            return false;
        }
    };

    public NativeAuthenticationFragment() {
        super();
        // Injecting in the constructor means the fields are also set when the platform recreates
        // the fragment through this no-argument constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * A null activity or missing manager makes this a no-op. The "AuthDialog" tag check stops a
     * second dialog from being added, and executePendingTransactions commits the show at once, so
     * a quick second call already finds the tag.
     */
    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager manager =
                (activity == null) ? null : activity.getFragmentManager();

        if ((manager != null) && (manager.findFragmentByTag("AuthDialog") == null)) {
            NativeAuthenticationFragment authDialog = new NativeAuthenticationFragment();
            authDialog.show(manager, "AuthDialog");
            manager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The SETTINGS descriptor styles the dialog window and may be null, which is checked
        // before its background colour is used.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), ccsd, _fontUtils);
        builder.setTitle(R.string.authenticationDialogTitle);
        // The handler is created before the sign-in listeners are wired, so a click always finds a
        // handler.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);
        // The layout is inflated with no parent because the builder hosts it through setView
        // below; customizeDialog and every findViewById call depend on this view.
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);
        customizeDialog();
        Button button = (Button)_view.findViewById(R.id.auth_button_positive);
        button.setOnClickListener(_signInButtonClickListener);
        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        // connectWebLink hides a link and returns null when its URL is missing or has no scheme.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

        // On recreation, clearing watchers are re-attached for fields whose error message was
        // saved, and the progress flag is restored so that onResume can finish handling the
        // progress dialog.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }
        builder.setView(_view);
        Dialog dialog = builder.create();

        // Apply chrome info to dialog
        if (ccsd != null && ccsd.backgroundColor != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ccsd.backgroundColor));
        }

        // Adjust-pan moves the window so the focused field stays visible above the soft keyboard
        // instead of resizing the layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Styling happens only when both descriptors exist. SETTINGS covers the background, prompt,
     * error text, sign-in button and links, and SIGN_IN covers the two input fields. Each property
     * is optional and is applied only when non-null, so the layout's defaults remain otherwise.
     */
    private void customizeDialog() {
        ChromeStyleDescriptor signInStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor settingsStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (signInStyleDescriptor != null && settingsStyleDescriptor != null) {
            TextView authTextPrompt = (TextView)_view.findViewById(R.id.auth_text_prompt);
            EditText editId = (EditText)_view.findViewById(R.id.auth_edit_id);
            EditText editPassword = (EditText)_view.findViewById(R.id.auth_edit_password);
            Button signIn= (Button)_view.findViewById(R.id.auth_button_positive);
            Button forgotPassword = (Button)_view.findViewById(R.id.auth_forgot_password);
            Button createAccount = (Button)_view.findViewById(R.id.auth_create_account);
            TextView errorText = (TextView)_view.findViewById(R.id.auth_error_text);
            if (settingsStyleDescriptor.backgroundColor != null) {
                _view.setBackgroundColor(settingsStyleDescriptor.backgroundColor);
            }
            if (settingsStyleDescriptor.fontColor != null) {
                authTextPrompt.setTextColor(settingsStyleDescriptor.fontColor);
                errorText.setTextColor(settingsStyleDescriptor.fontColor);
            }
            if (settingsStyleDescriptor.fontColorHighlighted != null) {
                signIn.setTextColor(settingsStyleDescriptor.fontColorHighlighted);
            }
            if (settingsStyleDescriptor.fontFaceHighlighted != null) {
                signIn.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFaceHighlighted));
            }
            if (settingsStyleDescriptor.hyperlinkFontColor != null) {
                forgotPassword.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
                createAccount.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
            }
            if (settingsStyleDescriptor.fontFace != null) {
                authTextPrompt.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
                errorText.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
            }
            if (settingsStyleDescriptor.hyperlinkFontFace != null) {
                forgotPassword.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
                createAccount.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
            }
            if (settingsStyleDescriptor.primaryColor != null) {
                signIn.setBackgroundColor(settingsStyleDescriptor.primaryColor);
            }
            if (settingsStyleDescriptor.primaryOpacity != null) {
                signIn.setAlpha((float)settingsStyleDescriptor.primaryOpacity);
            }
            if (settingsStyleDescriptor.fontSize != null) {
                // TextView.setTextSize with a single argument treats the value as scaled pixels.
                signIn.setTextSize(settingsStyleDescriptor.fontSize);
                forgotPassword.setTextSize(settingsStyleDescriptor.fontSize);
                createAccount.setTextSize(settingsStyleDescriptor.fontSize);
                authTextPrompt.setTextSize(settingsStyleDescriptor.fontSize);
                errorText.setTextSize(settingsStyleDescriptor.fontSize);
            }
            // When both descriptors share the same background colour and SIGN_IN has a primary
            // colour, the fields keep their existing background drawable, tinted with that colour
            // through SRC_IN. SRC_IN keeps the drawable's shape and alpha and replaces its colour.
            // Example: both backgrounds white and a blue primary gives blue field outlines. In
            // every other case the fields are filled solid with the SIGN_IN background.
            if (signInStyleDescriptor.backgroundColor != null) {
                if (settingsStyleDescriptor.backgroundColor != null
                        && settingsStyleDescriptor.backgroundColor.equals(signInStyleDescriptor.backgroundColor)
                        && signInStyleDescriptor.primaryColor != null) {
                    PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
                    editId.getBackground().setColorFilter(primaryColorDuff);
                    editPassword.getBackground().setColorFilter(primaryColorDuff);
                } else {
                    editId.setBackgroundColor(signInStyleDescriptor.backgroundColor);
                    editPassword.setBackgroundColor(signInStyleDescriptor.backgroundColor);
                }
            } else if (signInStyleDescriptor.primaryColor != null) {
                PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
                editId.getBackground().setColorFilter(primaryColorDuff);
                editPassword.getBackground().setColorFilter(primaryColorDuff);
            }
            if (signInStyleDescriptor.fontColor != null) {
                editId.setTextColor(signInStyleDescriptor.fontColor);
                editPassword.setTextColor(signInStyleDescriptor.fontColor);
            }
            if (signInStyleDescriptor.fontColorHighlighted != null) {
                // Despite the field name, this colour is used for the placeholder hint text of the
                // inputs.
                editId.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
                editPassword.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
            }
            if (signInStyleDescriptor.fontFace != null) {
                editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
                editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            }
            if (signInStyleDescriptor.fontFace != null) {
                editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
                editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            }
            if (signInStyleDescriptor.fontSize != null) {
                editId.setTextSize(signInStyleDescriptor.fontSize);
                editPassword.setTextSize(signInStyleDescriptor.fontSize);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so returning with connectivity restored clears the no-network
        // message, and losing it shows that message if no other error is displayed.
        validateNetwork();

        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        // Validation runs when a field loses focus, so leaving the ID empty shows the bad-username
        // error, tied to that field's watcher.
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) { validateAuthIdInput(); }
            }
        });

        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) { validatePasswordInput(); }
            }
        });

        // The flag is true here only after a recreation that restored it from the bundle, or after
        // a pause while the progress dialog was up. The existing progress fragment is looked up by
        // tag and pointed at this fragment instance.
        if (_progressDialogShowing) {
            AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            // If sign-in is no longer running, dismiss the progress and report the outcome.
            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
            // If the model's current operation is a sign-in that has not failed, the handler is
            // re-attached to keep following it. Otherwise the sign-in ended while detached, so the
            // progress dialog is dismissed and the handler is asked to respond with a null
            // argument.
            if ((op instanceof SignInOperation) && (op.getState() != OperationState.FAILED)) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                this._handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                this.dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save all our transient text watchers/errors.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            // Each entry is stored under the field's resource id as a decimal string, with the
            // watcher's error text as its value; restoreTextWatcher reads back the same keys.
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        // Save progress dialogs.
        if (_progressDialogShowing) {
            // Only true is ever written, and an absent key reads as false in onCreateDialog.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove our listeners.
        _handler.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Activity activity = this.getActivity();
        // Only when the host is a CollectionActivity with a HUD controller is that controller
        // reset as the dialog goes away.
        if (activity instanceof CollectionActivity) {
            HudViewController hvc = ((CollectionActivity) activity).getHudViewController();
            if (hvc != null) {
                hvc.resetState();
            }
        }
    }

    public String getAuthId() {
        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    public String getPassword() {
        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * The first message shown wins: a new error is written only into an empty error view. The
     * return value tells showTransientError whether to attach clearing watchers.
     */
    public boolean showError(String error) {
        boolean errorDisplayed = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);

        if ((errorView.getText() == null) || (errorView.getText().length() < 1)) {
            errorView.setText(error);
            errorDisplayed = true;
        }
        return errorDisplayed;
    }

    /**
     * Clears the view only when it still shows exactly the given message, so a different error
     * shown since then stays in place.
     */
    public boolean clearError(String errorText) {
        boolean errorCleared = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);

        if ((errorView.getText() != null) && (errorView.getText().equals(errorText))) {
            errorView.setText("");
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Clears any message and drops every transient watcher. The listener removals are posted, but
     * the map is emptied right away.
     */
    public boolean clearError() {
        boolean errorCleared = false;
        TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);

        if ((errorView.getText() != null) && (errorView.getText().length() > 0)) {
            errorView.setText("");

            // Remove all remaining transient text watchers.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                this.removeTextWatcher(resourceId, tw);
            }
            _viewsWithTextWatchers.clear();
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Example: a message shown while the view is empty puts watchers on both fields, so editing
     * either one clears it. A message rejected by showError adds no watchers.
     */
    public void showTransientError(String error) {
        // Add transient behavior:  cleanout as soon as they
        // start typing again (well, as soon as they change
        // any field).
        if (this.showError(error)) {
            this.addClearingTextWatcher(R.id.auth_edit_id, error);
            this.addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    /**
     * Same as the overload above, but only the given field gets a watcher.
     */
    public void showTransientError(String error, int editTextId) {
        // Add transient behavior:  cleanout as soon as they
        // start typing again (well, as soon as they change
        // the field).
        if (this.showError(error)) {
            this.addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Acts only if the view still shows errorText. The map entry is deleted at once, while the
     * listener itself is removed through a post.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        if (clearError(errorText)) {
            _viewsWithTextWatchers.delete(editTextId);
            this.removeTextWatcher(editTextId, textWatcher);
        }
    }

    private boolean validateAuthIdInput() {
        EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
        // Guava's isNullOrEmpty accepts any non-empty text, so an ID of only spaces counts as
        // valid.
        boolean valid = !Strings.isNullOrEmpty(authIdInput.getText().toString());

        if (!valid) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername),
                    R.id.auth_edit_id);
        }
        return valid;
    }

    private boolean validatePasswordInput() {
        String password = getPassword();
        // The same rule applies to the password: any non-empty text passes, whitespace included.
        boolean valid = ((password != null) && (password.length() > 0));

        if (!valid) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword),
                    R.id.auth_edit_password);
        }
        return valid;
    }

    /**
     * Example: when offline it shows the no-network string if the view is empty and returns false.
     * When online it clears the view only if it shows that exact string, then returns true.
     */
    private boolean validateNetwork() {
        String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();

        if (!hasNetwork) {
            this.showError(noNetworkError);
        } else {
            this.clearError(noNetworkError);
        }
        return hasNetwork;
    }

    /**
     * The && short-circuits, so the first failure stops the checks. For example, when online with
     * an empty ID, the username error is shown and the password is never checked.
     */
    public boolean isReadyToStartAuthentication() {
        // Checks the network first, then the ID and password inputs.
        return this.validateNetwork() &&
               this.validateAuthIdInput() &&
               this.validatePasswordInput();
    }

    /**
     * The tag used here must match the lookups in onResume and dismissProgressDialog. The flag is
     * set only after show is called.
     */
    public void showProgressDialog() {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        _progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * dismissAllowingStateLoss lets this run even after the instance state was saved.
     * cleanupAfterDialog runs in every branch, including when no manager or dialog is found.
     */
    public void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AuthProgressDialog dialog =
                    (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");

            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }
        cleanupAfterDialog();
    }

    /**
     * Detaches the handler and clears the flag, so neither onSaveInstanceState nor onResume will
     * treat a progress dialog as showing.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        _progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    /**
     * Reads the key written by onSaveInstanceState; a field with no saved message gets no watcher.
     */
    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));

        if (errorMsg != null) {
            this.addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int R_id_resource, String error) {
        EditText view = (EditText)_view.findViewById(R_id_resource);
        addClearingTextWatcherToView(view, error);
    }

    /**
     * The new watcher is registered before the old one is removed, and the old one is removed only
     * through a post. The map entry is then replaced, so it always points at the newest watcher
     * for the view.
     */
    private void addClearingTextWatcherToView(EditText view, String error) {
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(tw);

        // Replace any text watcher previously registered for this view.
        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if (oldTw != null) {
            this.removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
        }
        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    /**
     * The removal is posted to the view's message queue, so it runs after the current UI event
     * rather than during it.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText)_view.findViewById(editTextId);
        foundView.post(new Runnable() { public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    /**
     * Example: a destination with no scheme parses to a URI whose scheme is null, so the link is
     * hidden and null is returned. A null destination is hidden the same way. Only a URI with a
     * scheme gets the click listener and is returned.
     */
    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView)_view.findViewById(linkId);
        if (destinationUrl != null) {
            Uri uri = Uri.parse(destinationUrl);
            if (uri != null && uri.getScheme() != null) {
                uiLink.setOnClickListener(listener);
                return uri;
            } else {
                uiLink.setVisibility(View.GONE);
            }
        } else {
            uiLink.setVisibility(View.GONE);
        }
        return null;
    }
}
