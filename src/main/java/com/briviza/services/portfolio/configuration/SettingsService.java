/*
 * Serves app settings read once from LocalSettingsReader as a string-keyed map, converting the
 * text values into integers, longs and booleans on request. It also resolves service endpoints
 * through ConfigurationService using the configured configuration-service URL. Getters that throw
 * IOException ask ConfigurationService.getEndpoints, while the cached and UI-thread variants read
 * only its cached map. Construction registers a network-change handler and schedules a background
 * endpoint refresh; the first successful refresh while online unregisters the handler. The preview
 * and push flags are computed on first use and then kept for the life of the instance.
 */
package com.briviza.services.portfolio.configuration;

import android.content.Context;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.model.enums.Marketplace;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.BackdoorUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the app settings and the configured endpoints
 */
@Singleton
public class SettingsService {

    /**
     * These collaborators are assigned once in the constructor and never replaced.
     */
    private LocalSettingsReader _localSettingsReader;
    private ConfigurationService _configurationService;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;

    /**
     * A snapshot taken at construction; every setting getter reads only this map, so later changes
     * in the reader are not seen.
     */
    private Map<String, Object> _settings;
    /**
     * Null means not yet computed. isPreview and isPushEnabled fill these on first call and never
     * recompute them.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils,
                           BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService,
                           HttpUtils httpUtils,
                           PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // This must come before the isPreview call at the end of the constructor, because
        // isPreview reads ShowUnpublishedContent from this map.
        _settings = _localSettingsReader.getSettings();

        // detect if the network becomes available. if so, we will update the cached endpoints
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // we also attempt to refresh the endpoints whenever this service is created.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // This call also fixes _isPreview for the rest of this instance's life.
        _httpUtils.setIsPreview(isPreview());
    }

    /**
     * @param path property path to fetch
     * @return String value stored in path
     */
    public String getString(String path) {
        // A missing key gives null; a non-String value stored under the key makes the cast throw
        // ClassCastException.
        return (String) _settings.get(path);
    }

    public Integer getInteger(String path) {
        String stringValue = getString(path);

        // The null check is needed because Guava's tryParse rejects null. tryParse itself returns
        // null for text that is not a valid int, so "12x" or "3000000000" yields null instead of
        // throwing.
        return stringValue != null ? Ints.tryParse(stringValue) : null;
    }

    public Long getLong(String string) {
        String stringValue = getString(string);

        // Same rule as getInteger but with the long range, so "3000000000" parses here.
        return stringValue != null ? Longs.tryParse(stringValue) : null;
    }

    public Boolean getBoolean(String path) {
        String value = getString(path);
        if (value != null) {
            // Matching ignores case, so "TRUE" counts. Any other text, such as "yes" or "1", falls
            // through to null, exactly like a missing key.
            if(value.equalsIgnoreCase("true")){
                return true;
            }else if(value.equalsIgnoreCase("false")){
                return false;
            }
        }

        return null;
    }

    public String getProjectId() {
        // In preflight the project id comes from the stored PreflightPublication preference, not
        // from the settings map.
        if (MainApplication.isPreflight()) {
            return _preferencesService.getString("PreflightPublication");
        } else {
            return getString("ProjectId");
        }
    }

    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        // Preview mode reads the "preview_edge" entry and normal mode reads "edge". A key absent
        // from the returned map gives null.
        if (isPreview()){
            return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge");
        } else {
            return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
        }
    }

    public String getCachedDeliveryEndpoint() {
        // Reads only the cached endpoint map, so it cannot throw IOException. It returns null when
        // the cache lacks the chosen key.
        if (isPreview()){
            return _configurationService.getCachedEndpoints().get("preview_edge");
        } else {
            return _configurationService.getCachedEndpoints().get("edge");
        }
    }

    public String getEntitlementEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");    
    }
    
    public boolean isProduction() {
        // Matching is case-insensitive on substrings; for example, any URL containing "Stage"
        // counts as non-production. A missing URL setting makes toLowerCase throw
        // NullPointerException.
        String configUrl = getConfigurationServiceUrl().toLowerCase();
        return !configUrl.contains("stage") && !configUrl.contains("jupiter");
    }

    public String getPublicationHref() {
        // For project "abc" on a tablet this gives
        // "/publication/abc?deviceSegment=tablet_android"; the project id is inserted without
        // encoding.
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    public String createDeliveryUrl(String relativePath) throws IOException {

        // Validation runs before the endpoint lookup, so a bad path fails without touching
        // ConfigurationService.
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getDeliveryEndpoint();
        if (baseUrl == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }
        // Plain concatenation with no separator added, so the endpoint and the path together must
        // supply exactly one slash between them.
        return baseUrl + relativePath;
    }

    /**
     * For callers that must not block. It uses only the cached endpoint and returns null, rather
     * than throwing, when no endpoint is cached yet.
     */
    public String createDeliveryUrlOnUiThread(String relativePath) {

        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getCachedDeliveryEndpoint();
        return baseUrl != null ? baseUrl + relativePath : null;
    }

    /**
     * Create an absolute url from an href, leaving hrefs that already have a scheme unchanged
     * @param relativePath the path of the current file, whose folder is used for relative hrefs
     * @param href the href to a file
     * @return An absolute url for the file
     */
    public String createDeliveryUrl(String relativePath, String href) throws IOException {
        // Any colon counts as a scheme, so "mailto:x" is returned as is. "/img/a.png" is resolved
        // against the delivery endpoint. Otherwise the href joins the folder of relativePath:
        // "art/one/index.html" with "img/a.png" gives "art/one/img/a.png". When relativePath has
        // no slash, lastIndexOf gives -1, the base is empty, and the href is unchanged.
        if (!href.contains(":")) {
            if (href.startsWith("/")){
                href = createDeliveryUrl(href);
            } else {
                String basePath = relativePath.substring(0, relativePath.lastIndexOf("/")+1);
                href = basePath + href;
            }
        }

        return href;
    }

    public Marketplace getMarketplace() {
        Marketplace marketplace;
        try {
             // The comparison is case-sensitive. A missing Marketplace setting makes equals throw,
             // and the catch below turns that into NONE.
             if (getString("Marketplace").equals("GooglePlay")) {
                 marketplace = Marketplace.GOOGLE;
             } else {
                 marketplace = Marketplace.NONE;
             }
        } catch (Throwable e) {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }

    public boolean isPreview() {
        if (_isPreview == null) {
            // Preflight forces preview on, whatever the ShowUnpublishedContent setting says.
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    // default to false, no unpublished content shown
                    _isPreview = false;
                }
            }
        }
        return _isPreview;
    }

    public boolean isPushEnabled() {
        if (_isPushEnabled == null) {
            Context appContext = MainApplication.getAppContext();
            // Push is enabled only when PushEnabled is "true" and both resource strings are
            // non-empty and differ from their placeholder text.
            Boolean devSettingPushEnabled = getBoolean("PushEnabled");
            String senderId = appContext.getString(R.string.gcm_defaultSenderId);
            String appId = appContext.getString(R.string.google_app_id);
            // The null test must come first, because unboxing a null Boolean would throw.
            _isPushEnabled = devSettingPushEnabled != null && devSettingPushEnabled
                    && !Strings.isNullOrEmpty(senderId) // should not be null or ""
                    && !senderId.equals("PUT_GCM_SENDER_ID_HERE") // should not be the placeholder
                    && !Strings.isNullOrEmpty(appId) // should not be empty
                    && !appId.equals("PUT_GOOGLE_APP_ID_HERE"); // should not be the placeholder
        }

        return _isPushEnabled;
    }

    public String getSegmentName() {
        // should be either tablet or phone.
        return MainApplication.isTablet() ?  "tablet_android" : "phone_android";
    }

    /*
     * Runnable for refreshing endpoints.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            // When offline nothing happens, and the handler stays registered so the next network
            // change retries.
            if (_networkUtils.isOnline()) {
                // An IOException is swallowed before the handler is removed, so a failed refresh
                // is retried on the next network change.
                try {
                    //getEndpoints to update cache
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    // only call getEndpoints once
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException ex) {}
            }
        }
    };

    /**
     * Fires on every network change until a refresh succeeds. It hands the work to the background
     * executor instead of doing network I/O on the dispatching thread.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

}
