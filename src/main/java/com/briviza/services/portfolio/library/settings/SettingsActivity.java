/*
 * Hosts the settings screen: it styles the action bar and status bar from chrome customization,
 * then shows a SettingsFragment in the content area. Injected fields are filled in the
 * constructor, and the fragment is injected separately before it is committed. The Up button leads
 * to onBackPressed.
 */
package com.briviza.services.portfolio.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.FontUtils;

import javax.inject.Inject;

/**
 * Activity for Application settings (preferences) settings component
 */
public class SettingsActivity extends DpsActivity {

    @Inject DeviceUtils _deviceUtils;

    @Inject ChromeCustomization _chromeCustomization;

    @Inject FontUtils _fontUtils;

    /**
     * Constructor
     */
    public SettingsActivity() {
        // Injecting here fills the fields before onCreate reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Display UP Icon
        final ActionBar actionBar = this.getSupportActionBar();
        // This relies on the theme supplying a support action bar; otherwise this call fails on
        // null.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Check if we have chrome customization for the action bar
        final ChromeStyleDescriptor csd =  _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // Unlike the acknowledgement screen, the background colour here is applied whether or not
        // a custom title is used.
        if (csd != null) {
            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }

            // A custom styled title and a custom Up arrow are used only when the descriptor has a
            // primary colour; otherwise the plain title is set.
            if (csd.primaryColor != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                final ChromeTextView titleView =  new ChromeTextView(this.getBaseContext());
                titleView.setText(R.string.menu_settings);
                titleView.setCustomStyle(csd, _fontUtils);
                actionBar.setCustomView(titleView);

                final Drawable upArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
                if (upArrow != null) {
                    actionBar.setHomeAsUpIndicator(upArrow);
                }
            } else {
                actionBar.setTitle(R.string.menu_settings);
            }

            // The status bar is coloured only when a navigation bar descriptor exists, and
            // setStatusBarColor is called only from Lollipop on.
            final ChromeStyleDescriptor statusBarStyleDescriptor =  _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (statusBarStyleDescriptor != null) {
                if (statusBarStyleDescriptor.backgroundColor != null) {
                    final Window window = this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                    }
                }
            }

        } else {
            actionBar.setTitle(R.string.menu_settings);
        }

        // Set device orientation
        _deviceUtils.setOrientation(this);

        // Display the fragment as the main content.
        final SettingsFragment fragment = new SettingsFragment();
        // The fragment is built with new rather than by the graph, so its injected members must be
        // filled explicitly before it is shown.
        MainApplication.getApplication().getApplicationGraph().inject(fragment);
        // There is no layout of its own; the fragment fills android.R.id.content. Using replace
        // means a recreated activity swaps out an existing fragment there instead of stacking a
        // second one.
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up acts like the back button, and super still decides the return value.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
