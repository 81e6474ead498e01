/*
 * Shows the preflight sign-in screen and reacts to changes in sign-in state. The Learn more button
 * opens a URL from resources through ExternalIntentHandler. Sign In goes straight to the drawer
 * activity when the user is already authenticated, and otherwise starts a login with request code
 * 2002. In preflight builds, onCreate creates an AdobeAuthSessionHelper, later lifecycle callbacks
 * and activity results are forwarded to it, and it reports status through _statusCallback. On
 * login the callback may unpin collections, enables proofing and opens the drawer; on logout it
 * clears accounts, disables proofing and drops the stored publication.
 */
package com.briviza.services.portfolio.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.proofing.ProofingService;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity
{
    /**
     * All injected fields
     */
    @Inject
    PreflightModel _preflightModel;

    @Inject
    PreferencesService _preferenceService;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    PinManager _pinManager;

    /**
     * The shared auth manager is captured at construction and used for the sign-in check, the
     * login call and the user profile.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    public PreflightLoginActivity()
    {
        super();
        // Injection here means the four injected fields are set before onCreate installs click
        // handlers that use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /* Used for Applications that use SUSI */
    public AdobeAuthSessionHelper _authSessionHelper =  null;

    /**
     * onCreate() event handler
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // Makes the status bar translucent so the layout can draw behind it; the flag is set
        // before setContentView.
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        View learnMoreBtn = findViewById(R.id.button_learn_more);
        learnMoreBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _externalIntentHandler.handleUri (Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        View signInBtn = findViewById(R.id.button_sign_in);
        signInBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPreflightSignInPressed();
            }
        });


        /* Sign-in session handling only for Preflight */
        if (MainApplication.isPreflight())
        {
            // Outside preflight builds the helper stays null, and every forwarding method checks
            // for null first; _statusCallback is a field initializer, so it is already assigned
            // when this runs.
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }

    }


    /**
     * User pressed Sign In button
     */
    public void onPreflightSignInPressed()
    {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        if (_uxAuthManager.isAuthenticated())
        {
            /*  User already authenticated, go to project list */
            PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
        }
        else
        {
            // The login result returns through onActivityResult, which passes it to the session
            // helper when one exists.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(PreflightLoginActivity.this)
                    .withRequestCode(2002)
                    .build());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (_authSessionHelper!=null)
        {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (_authSessionHelper!=null)
        {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_authSessionHelper!=null)
        {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (_authSessionHelper!=null)
        {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (_authSessionHelper!=null)
        {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {

        if (_authSessionHelper!=null)
        {
            // The helper sees the result before the superclass does.
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the session helper with the new status; the exception argument is not read here.
     */
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback()
    {
        @Override
        public void call(final AdobeAuthSessionHelper.AdobeAuthStatus status, final AdobeAuthException exception)
        {
            if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                /* Check if last published account is the same, otherwise unpin all pinned collections
                 */
                String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                // Compared with the stored account id to decide whether pinned collections belong
                // to another account.
                String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();

                // A missing stored id counts as a different account: stored "A" with current "B"
                // unpins, and stored "A" with current "A" keeps the pins. This class only reads
                // that key.
                if ((savedAccountID==null) || (!savedAccountID.equals(currentAccountID)))
                {
                    _pinManager.unpinAllCollections();
                }

                // The device is advertised for proofing while a session is signed in.
                ProofingService.enableProofing(_uxAuthManager);

                /* Launch project list activity, go to drawer
                 */
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);

            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                // On logout, stored accounts are cleared and the device stops proofing.
                _preflightModel.clearAccounts();
                ProofingService.disableProofing(_uxAuthManager);
                // With this key cleared, PreflightDrawerActivity.onStart skips reopening a
                // collection.
                _preferenceService.setString("PreflightPublication", null); //  we don't pass the deeplink if we just logged out
            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed)
            {
                // Failed attempts are only logged, and the screen stays as it is.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

}
