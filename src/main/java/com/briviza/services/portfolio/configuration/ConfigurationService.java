package com.briviza.services.portfolio.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NameValuePair;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles the access to the configuration service.
 *
 */
@Singleton
class ConfigurationService {
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    ConfigurationParser _configParser;

    /**
     * current endpoints
     */
    private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

    /**
     * Instances of this class are managed by Dagger.
     */
    @Inject
    public ConfigurationService() {
    }

    /**
     * @throws IOException if cached endpoints are empty and cannot download
     * new ones.
     */
    public synchronized Map<String, String> getEndpoints(String promoUrl) throws IOException {
        // The network is hit only while nothing is held in memory; once filled, the map is
        // returned without refreshing.
        if (_endpoints.isEmpty()) {
            try {
                refreshEndpoints(promoUrl);
            } catch (IOException | IllegalArgumentException e) {
                // unable to update with web service, or it answered with no endpoints
                // => fail if we have nothing at all
                if (getCachedEndpoints().isEmpty()) {
                    throw e;
                }
            }
        }
        // The map itself is returned, not a copy; setEndpoints swaps the reference, so callers
        // keep the map they already got.
        return _endpoints;
    }

    /**
     * Does not trigger any network call: only get endpoints from shared
     * preferences.
     */
    public Map<String, String> getCachedEndpoints() {
        // Preferences are read only while memory is empty.
        if (_endpoints.isEmpty()) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                    "ConfigurationPrefs", Context.MODE_PRIVATE);
            @SuppressWarnings("unchecked")
            Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
            if (endpoints != null && !endpoints.isEmpty()) {
                _endpoints.putAll(endpoints);
            }
        }
        return _endpoints;
    }

    /**
     * Performs network operation to retrieve endpoints from the configuration
     * web service and store them into local shared preferences.
     */
    @SuppressWarnings("resource")
    public synchronized void refreshEndpoints(String promoUrl) throws IOException {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request"); //$NON-NLS-1$

        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request"
                    + PerformanceLogger.URL + promoUrl); //$NON-NLS-1$
        }

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new NameValuePair("role", "viewer"));
        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(promoUrl + "/1?" + _httpUtils.encodeUrlParameters(queryParams)).get();

        // execute
        Request request = builder.build();
        // Blocking call made while this object's lock is held, so getEndpoints callers wait for
        // it; must not run on the main thread.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response"); //$NON-NLS-1$

        // Timing ends when the response arrives, before the body is parsed.
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request"
                    + PerformanceLogger.URL + promoUrl);
        }

        try {
            if (response.isSuccessful()) {
                // An empty parse result throws IllegalArgumentException, which getEndpoints answers
                // like a failed download.
                setEndpoints(_configParser.parseViewerRoles(body.byteStream()));
            } else {
                // On a non-success status the body text becomes the message and the current
                // endpoints stay untouched.
                throw new IOException(body.string());
            }
        } finally {
            // Closed on both paths so the connection is released.
            if (body != null) {
                body.close();
            }
        }
    }

    private synchronized void setEndpoints(Map<String, String> endpoints) {
        if ((endpoints == null) || endpoints.isEmpty()) {
            throw new IllegalArgumentException("Endpoints shouldn't be null");
        }
        // Map equality compares contents, so an identical download skips the preference rewrite.
        if (!endpoints.equals(_endpoints)) {
            _endpoints = endpoints;

            // Persist data
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                    "ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Cleared first so keys missing from the new set do not survive in preferences.
            editor.clear();
            for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            // Written asynchronously; the in-memory map is already updated.
            editor.apply();
        }
    }
}
