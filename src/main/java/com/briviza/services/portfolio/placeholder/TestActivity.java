package com.briviza.services.portfolio.placeholder;

import android.os.Bundle;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.DpsActivity;

/**
 * Debug screen, opened from the drawer's test entry or the test service notification. Hosts the
 * test settings list, the download task tester and the sdcard browser fragment. It injects
 * nothing itself; each fragment injects its own members.
 */
public class TestActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        setTitle(R.string.test_activity_title);

        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.test_settings_container, new TestSettingsFragment(), "test_settings_fragment")
                    .add(R.id.test_download_container, new TestDpsDownloadTaskFragment(), "test_download_fragment")
                    .add(new SdcardBrowserFragment(), "sdcard_browser_fragment")
                    .commit();
        }
    }
}
