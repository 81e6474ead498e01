package com.briviza.services.portfolio.webview;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.web.WebViewUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the web page named by the "url" extra of its activity's intent, with back, forward, reload
 * and close controls. When the page belongs to an article or dynamic banner ("articleId" or
 * "dynamicBannerId" extra), its shared resources ("sharedResourceIds" extra) are served from disk
 * by an {@link InAppBrowserClient}. The fragment is retained, so it keeps its WebView across
 * configuration changes and attaches it again to each new view.
 */
public class InAppBrowserFragment extends Fragment {

    static final String EXTRA_URL = "url";
    static final String EXTRA_ARTICLE_ID = "articleId";
    static final String EXTRA_DYNAMIC_BANNER_ID = "dynamicBannerId";
    static final String EXTRA_SHARED_RESOURCE_IDS = "sharedResourceIds";

    private static final int PROGRESS_DONE = 100;
    private static final int DISABLED_ALPHA = 0x60000000;

    @Inject
    WebViewClientFactory _webViewClientFactory;
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Created on the first onCreateView and kept until onDestroy. Its context wraps the current
     * activity, so a retained WebView does not hold on to an activity that is gone.
     */
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private Button _backButton = null;
    private Button _forwardButton = null;

    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_in_app_browser, container, false);
        _progressBar = (ProgressBar) root.findViewById(R.id.in_app_browser_progress);
        _backButton = (Button) root.findViewById(R.id.in_app_browser_back);
        _forwardButton = (Button) root.findViewById(R.id.in_app_browser_forward);
        Button reloadButton = (Button) root.findViewById(R.id.in_app_browser_reload);
        Button closeButton = (Button) root.findViewById(R.id.in_app_browser_close);

        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webView != null && _webView.canGoBack()) {
                    _webView.goBack();
                }
            }
        });
        _forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webView != null && _webView.canGoForward()) {
                    _webView.goForward();
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webView != null) {
                    _webView.reload();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        customizeChrome(root.findViewById(R.id.in_app_browser_toolbar), _backButton, _forwardButton, reloadButton, closeButton);

        if (_webView == null) {
            _webView = createWebView();
        } else {
            ((MutableContextWrapper) _webView.getContext()).setBaseContext(getActivity());
        }
        ViewGroup webViewContainer = (ViewGroup) root.findViewById(R.id.in_app_browser_web_view_container);
        webViewContainer.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        updateNavigation(_webView.getProgress());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (_webView != null) {
            _webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The WebView outlives this view when the fragment is retained; it is detached so the next
        // view can take it.
        if (_webView != null && _webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }
        _progressBar = null;
        _backButton = null;
        _forwardButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (_webView != null) {
            _webView.destroy();
            _webView = null;
        }
        super.onDestroy();
    }

    // ---------- PRIVATE ----------

    private WebView createWebView() {
        Intent intent = getActivity().getIntent();
        String url = intent.getStringExtra(EXTRA_URL);

        WebView webView = new WebView(new MutableContextWrapper(getActivity()));
        _webViewUtils.applyViewerConfig(webView);
        webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(loadDynamicContent(intent),
                loadSharedResources(intent.getStringArrayExtra(EXTRA_SHARED_RESOURCE_IDS))));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateNavigation(newProgress);
            }
        });

        if (url != null) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser loading %s", url);
            webView.loadUrl(url);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "In-app browser started without a url");
        }
        return webView;
    }

    /**
     * Looks up the article or dynamic banner the page belongs to.
     *
     * @return the content, or null if the intent names none or it is not in the database
     */
    private DynamicContent loadDynamicContent(Intent intent) {
        String articleId = intent.getStringExtra(EXTRA_ARTICLE_ID);
        String dynamicBannerId = intent.getStringExtra(EXTRA_DYNAMIC_BANNER_ID);
        try {
            if (articleId != null) {
                return Article.getDao().queryForId(articleId);
            } else if (dynamicBannerId != null) {
                return DynamicBanner.getDao().queryForId(dynamicBannerId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "In-app browser cannot read content %s", articleId != null ? articleId : dynamicBannerId);
        }
        return null;
    }

    /**
     * Looks up the shared resources by id, keyed by entity id as SharedResourceUtils expects.
     * Resources not in the database are left out.
     */
    private Map<String, SharedResource> loadSharedResources(String[] sharedResourceIds) {
        Map<String, SharedResource> sharedResources = new HashMap<>();
        if (sharedResourceIds != null) {
            for (String id : sharedResourceIds) {
                try {
                    SharedResource sharedResource = SharedResource.getDao().queryForId(id);
                    if (sharedResource != null) {
                        sharedResources.put(sharedResource.getEntityId(), sharedResource);
                    } else {
                        DpsLog.w(DpsLogCategory.WEBVIEW, "In-app browser found no shared resource %s", id);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, e, "In-app browser cannot read shared resource %s", id);
                }
            }
        }
        return sharedResources;
    }

    /**
     * Shows the load progress, and enables back and forward as the WebView's history allows.
     */
    private void updateNavigation(int progress) {
        if (_progressBar != null) {
            _progressBar.setProgress(progress);
            _progressBar.setVisibility(progress < PROGRESS_DONE ? View.VISIBLE : View.GONE);
        }
        if (_backButton != null && _webView != null) {
            _backButton.setEnabled(_webView.canGoBack());
            _forwardButton.setEnabled(_webView.canGoForward());
        }
    }

    /**
     * Colours the control bar with the theme's navigation bar style, if there is one.
     */
    private void customizeChrome(View toolbar, Button... buttons) {
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (ccsd != null) {
            if (ccsd.backgroundColor != null) {
                toolbar.setBackgroundColor(ccsd.backgroundColor);
            }
            if (ccsd.fontColor != null) {
                // Disabled controls keep the colour at a lower opacity.
                ColorStateList textColors = new ColorStateList(
                        new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                        new int[] { (ccsd.fontColor & 0x00FFFFFF) | DISABLED_ALPHA, ccsd.fontColor });
                for (Button button : buttons) {
                    button.setTextColor(textColors);
                }
            }
        }
    }
}
