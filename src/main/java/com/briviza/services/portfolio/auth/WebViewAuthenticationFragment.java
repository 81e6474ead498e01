package com.briviza.services.portfolio.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.chrome.ChromeAlertDialog;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WebViewAuthenticationFragment extends DialogFragment {

    @Inject HttpUtils _httpUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntitlementService _entitlementService;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject WebViewUtils _webViewUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    protected WebView _webViewAuth = null;
    private ChromeTextView _closeButton = null;
    private LinearLayout _view = null;
    private ChromeStyleDescriptor _ccsd = null;

    public WebViewAuthenticationFragment() {
        // Injection must come first: the descriptor lookup two lines below uses
        // _chromeCustomization, which is null until this call fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
        // The descriptor may be null, so onCreateView checks it before applying background colour
        // and opacity; the error alert receives it unchanged.
        _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);
        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                _view.setBackgroundColor(_ccsd.backgroundColor);
            }
            if (_ccsd.backgroundOpacity != null) {
                _view.setAlpha(_ccsd.backgroundOpacity);
            }
        }

        // Init WebView
        _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // intercept our fake aemm://auth url
                if (url.startsWith("aemm://auth")) {
                    finishAuthentication(url);
                    return false;
                }
                else
                {
                   view.loadUrl(url);
                   return true;
                }

            }

            // The three error callbacks only delegate to the default WebViewClient behaviour; load
            // failures are not shown to the user here.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

        });
        // Loading starts as soon as the view is created, from the template URL with device and app
        // values filled in.
        _webViewAuth.loadUrl(buildAuthenticationUrl());

        _closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the dialog close even after the host activity has
                // saved its state, without throwing.
                WebViewAuthenticationFragment.this.dismissAllowingStateLoss();
            }
        });

        // The button is registered under the navigation bar style, and the descriptor for that
        // style is fetched here so its background colour can be applied directly.
        _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);
        final ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (nav_ccsd != null && nav_ccsd.backgroundColor != null) {
            _closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
        }
        // Window.setStatusBarColor exists only from API level 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            final ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (status_ccsd != null && status_ccsd.backgroundColor != null) {
                getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
            }
        }
        return _view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only a CollectionActivity host gets its HUD controller state reset on detach; any other
        // host activity is left alone.
        Activity activity = getActivity();
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).getHudViewController().resetState();
        }
    }

    private void finishAuthentication(String callbackUrl)  {
        // Hiding the WebView first keeps the callback page from showing while the dialog is being
        // dismissed.
        _webViewAuth.setVisibility(View.INVISIBLE);

        // extract the auth web service data from our fake aemm://auth url
        final Uri uri = Uri.parse(callbackUrl);
        final String errorCode = uri.getQueryParameter("errorCode");
        final String requestId = uri.getQueryParameter("requestId");

        if (!Strings.isNullOrEmpty(errorCode)) {

            String errorMessage = uri.getQueryParameter("errorMessage");
            if ("user_cancelled".equals(errorCode)) {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            }
            else {
                // The alert is shown on whatever activity MainApplication reports as current,
                // styled with the descriptor cached in the constructor.
                new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils)
                        .setMessage(R.string.authenticationWebError)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();

                if ("error".equals(errorCode))
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                else
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            }
        }
        else {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
        }

        // The dialog closes on every callback outcome, success or failure, before the refresh is
        // queued.
        dismissAllowingStateLoss();

        // Non-entitlements are cleared first, then project info is refreshed; an IOException from
        // the refresh is only logged, so the cleared state stays as it is.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _entitlementService.clearNonEntitlements();

                try {
                    _entitlementService.refreshProjectInfo();
                }
                catch(IOException e){
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        });
    }

    /**
     * Builds the sign-in URL by expanding the base URL template from the entitlement service with
     * four variables; which of them appear in the result depends on that template.
     */
    protected String buildAuthenticationUrl() {
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("uuid", _analyticsTracker.getDeviceId());
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
        vars.put("bundleId", _entitlementService.getBundleId());
        // redirectUrl carries an RFC 6570 style template whose {?errorCode,errorMessage,requestId}
        // part names the query parameters finishAuthentication reads back from the callback.
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

        final String urlTemplate = _entitlementService.getWebAuthenticationBaseURL();
        return _httpUtils.expandTemplates(urlTemplate, vars);
    }

    public static void showAuthenticationDialog(Activity activity) {
        // A null activity leaves fm null, so nothing is shown.
        final FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        // The tag check keeps a second dialog from opening while one is attached;
        // executePendingTransactions commits the show at once, so a call made right after this one
        // already finds the tag.
        if (fm != null && fm.findFragmentByTag("WebViewAuthenticationFragment") == null) {
            WebViewAuthenticationFragment fragment = new WebViewAuthenticationFragment();
            fragment.show(fm, "WebViewAuthenticationFragment");
            fm.executePendingTransactions();
        }
    }
}
