/*
 * Builds styled alert dialogs on whichever activity is currently shown, applying the settings
 * chrome style and the injected font utilities. When no activity is current, it returns null
 * instead of a dialog.
 */
package com.briviza.services.portfolio.utils;

import android.app.Activity;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.chrome.ChromeAlertDialog;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    @Inject
    public AlertUtils()
    {}

    /**
     * Create a new alert dialog with the current context
     *
     * @return The created Alert builder or null if you are not in an activity anymore
     */
    public ChromeAlertDialog createAlertBuilder()
    {
        // A dialog needs a live activity. When none is current, the method logs an error and
        // returns null, so callers must check for null before showing anything.
        Activity currentActivity = MainApplication.getCurrentActivity();
        ChromeAlertDialog alertDialog = null;

        if (currentActivity != null)
        {
            // The SETTINGS style descriptor sets the look of every alert built here.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

            alertDialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return alertDialog;
    }
}
