/*
 * Shows a scrolling text page whose content is an HTML raw resource, styled by the chrome
 * customization service. The constructor asks the application graph to fill the three injected
 * fields, so they are set before onCreate runs. onCreate takes the action bar and status bar
 * styling from the NAVIGATION_BAR_STYLE and STATUS_BAR_STYLE descriptors, or falls back to a plain
 * title. It then takes the window background from the SETTINGS descriptor and finally loads,
 * parses and shows the acknowledgement text. The Up button leads to onBackPressed.
 */
package com.briviza.services.portfolio.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

/**
 * Activity for displaying acknowledgement about the components used in this application
 */
public class AcknowledgementActivity extends DpsActivity {

    /**
     * The inject adapter's injectMembers sets this field and the two below from their bindings,
     * then injects the DpsActivity members.
     */
    @Inject DeviceUtils _deviceUtils;

    @Inject ChromeCustomization _chromeCustomization;

    @Inject FontUtils _fontUtils;

    /**
     * Constructor
     */
    public AcknowledgementActivity() {
        // Injecting at construction means every field is filled before any lifecycle callback
        // reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_acknowledgement);

        // This assumes the theme supplies a support action bar; without one, getSupportActionBar
        // returns null and the next call fails.
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ChromeStyleDescriptor csd =  _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);

        // A null descriptor means no navigation bar customization, so the else branch keeps the
        // stock title and the status bar is left untouched.
        if (csd != null) {
            // The built-in title is hidden so that only the styled custom view below shows the
            // page name.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }
            final ChromeTextView titleView =  new ChromeTextView(this.getBaseContext());
            titleView.setText(R.string.acknowledgements);
            titleView.setCustomStyle(csd, _fontUtils);
            actionBar.setCustomView(titleView);

            // If no custom drawable comes back (null), the action bar keeps its default Up
            // indicator.
            final Drawable upArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
            if (upArrow != null) {
                actionBar.setHomeAsUpIndicator(upArrow);
            }

            // The status bar is only coloured when a navigation bar descriptor also exists,
            // because this lookup sits inside that branch.
            final ChromeStyleDescriptor statusBarStyleDescriptor =  _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (statusBarStyleDescriptor != null) {
                if (statusBarStyleDescriptor.backgroundColor != null) {
                    final Window window = this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // setStatusBarColor exists only from Lollipop on, so older devices get the
                    // flag but keep their default status bar colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                    }
                }
            }

        } else {
            actionBar.setTitle(R.string.acknowledgements);
        }

        _deviceUtils.setOrientation(this);

        // The SETTINGS descriptor, if it has a background colour, paints the whole window behind
        // the text.
        final ChromeStyleDescriptor app_ccsd =  _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (app_ccsd != null) {
            if (app_ccsd.backgroundColor != null) {
                this.getWindow().setBackgroundDrawable(new ColorDrawable(app_ccsd.backgroundColor));
            }
        }

        try {
            final ChromeTextView textView = (ChromeTextView) this.findViewById(R.id.text_view);
            textView.setMovementMethod(new ScrollingMovementMethod());
            _chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);

            final Resources res = this.getResources();
            // The stream is read into a buffer sized by available(), and the finally block closes
            // it even if the read throws.
            final InputStream is = res.openRawResource(R.raw.acknowledgement);
            final byte[] b;
            try {
                b = new byte[is.available()];
                is.read(b);
            } finally {
                is.close();
            }
            // The bytes are decoded with the platform default charset.
            final String text = new String(b);

            final Spanned result;
            // The two-argument fromHtml exists from Android N on; earlier versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(text);
            }
            textView.setText(result);

        } catch (final Exception e) {
            // Any failure, such as a missing view, a failed cast or an I/O error, is only logged,
            // and the rest of the screen stays as set up above.
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Up acts like the back button. The item is still passed to super, whose return value is
        // the result.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
