package com.briviza.services.portfolio.proofing;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;

/**
 * Opened from the proofing notification. Shows what this device answers to the desktop over the
 * mDNS listener (its name and the signed-in account) and lets the user stop proofing.
 * Not injected itself: DeviceUtils comes from the graph.
 */
public class ProofingActivity extends DpsActivity {

    private TextView _deviceNameView;
    private TextView _accountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proofing);
        setTitle(R.string.proofing_notification_title);

        _deviceNameView = (TextView) findViewById(R.id.proofing_device_name);
        _accountView = (TextView) findViewById(R.id.proofing_account);

        findViewById(R.id.proofing_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proofing runs on behalf of the signed-in session (see PreflightLoginActivity).
                ProofingService.disableProofing(AdobeUXAuthManager.getSharedAuthManager());
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same values as the getDeviceName and getAccount commands answer.
        DeviceUtils deviceUtils = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class);
        _deviceNameView.setText(deviceUtils.getDeviceReadableName());

        AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
        if (profile != null) {
            _accountView.setText(profile.getAdobeID());
        } else {
            _accountView.setText(R.string.proofing_not_signed_in);
        }
    }
}
