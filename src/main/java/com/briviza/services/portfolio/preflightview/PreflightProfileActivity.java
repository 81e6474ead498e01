/*
 * Shows the signed-in user's account screen with a back toolbar, the profile display name and a
 * sign-out entry. Sign-out goes through a confirmation dialog whose positive button asks the Adobe
 * auth manager to log out and calls unpinAllCollections on PinManager. The logout observer built
 * in onCreate then reacts to the outcome. That observer is registered only between onStart and
 * onStop, so a logout that finishes while the screen is stopped does not reach it.
 */
package com.briviza.services.portfolio.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.proofing.ProofingService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {
	private TextView _profileNameTextView;
	private View _signOutTextView;
	private TextView _companyNameTextView;
	private TextView _roleNameTextView;
	private TextView _addressTextView;
	private ImageView _profileAccountImageView;
	private Toolbar _toolbar;
	private TextView _titleTextView;
	/**
	 * Built lazily on the first sign-out tap and reused afterwards; null until then.
	 */
	private AlertDialog _logoutDialog;
	
	@Inject DeviceUtils _deviceUtils;
	@Inject PinManager _pinManager;
	
	IAdobeAuthLogoutObserver _logoutClient = null;

    public PreflightProfileActivity()
    {
        // Fills the @Inject fields from the application graph as soon as the object exists, so
        // they are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preflight_profile);
		_toolbar = (Toolbar)findViewById(R.id.profile_toolbar);
		
		_titleTextView = (TextView)findViewById(R.id.profile_title);
		_titleTextView.setText(R.string.preflight_my_account);

		_toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		_toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
		
		_profileAccountImageView = (ImageView)findViewById(R.id.drawer_profile_picture);
		_profileNameTextView = (TextView)findViewById(R.id.profile_name_text_view);
		_roleNameTextView = (TextView)findViewById(R.id.role_name_text_view);
		_companyNameTextView = (TextView)findViewById(R.id.company_name_text_view);
		_addressTextView = (TextView)findViewById(R.id.address_text_view);
		_signOutTextView = findViewById(R.id.sign_out);
		
		_signOutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logOut();
			}
		});
		
		AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
		
		_profileNameTextView.setText(profile.getDisplayName());
		// Only the display name is shown; the role, company and address rows are hidden and never
		// filled here.
		_roleNameTextView.setVisibility(View.GONE);
		_companyNameTextView.setVisibility(View.GONE);
		_addressTextView.setVisibility(View.GONE);
		
		updateProfilePicture();
		
		// On a successful logout the screen withdraws the sign-in's proofing request (the login
		// screen that made it may be gone) and closes itself. On failure the error is only logged
		// and the screen stays open.
		_logoutClient = new IAdobeAuthLogoutObserver() {
			@Override
			public void onSuccess() {
				ProofingService.disableProofing(AdobeUXAuthManager.getSharedAuthManager());
				PreflightProfileActivity.this.finish();
			}
			
			@Override
			public void onError(AdobeAuthException authError) {
				DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
			}
		};
		
	}
	
	private void updateProfilePicture()
	{
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// _logoutClient is assigned in onCreate, which always runs before onStart, so a non-null
		// observer is registered here; onStop removes the same instance.
		AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing a still-showing dialog before the activity is torn down keeps its window from
		// outliving the activity.
		if (_logoutDialog != null && _logoutDialog.isShowing())
			_logoutDialog.dismiss();
		super.onDestroy();
	}
	
	private void logOut()
	{
		DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
		
		if (_logoutDialog == null)
		{
			// Declining uses a null listener, which just dismisses the dialog. Confirming starts
			// the logout and unpins collections at once, without waiting for the result that is
			// reported to _logoutClient.
			_logoutDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.preflight_sign_out_confirmation_title)
				.setMessage(R.string.preflight_sign_out_confirmation)
				.setNegativeButton(R.string.preflight_sign_out_decline, null)
				.setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AdobeUXAuthManager.getSharedAuthManager().logout();
						_pinManager.unpinAllCollections();
					}
				}).create();
			
			_logoutDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					// The dialog's buttons only exist once it is shown, so each gets a fixed
					// resource id here, which lets it be looked up by id.
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setId(R.id.preflight_signout_dialog_positive);
					
					Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					negativeButton.setId(R.id.preflight_signout_dialog_negative);
				}
			});
		}	
		
		// Prevents a second show call when sign-out is tapped while the dialog is already up.
		if (!_logoutDialog.isShowing())
			_logoutDialog.show();
	}
}
