/*
 * Signs a user in against a direct entitlement server. It posts an XML credentials body to
 * endpoint plus /SignInWithCredentials, adds app and device query parameters, and turns the reply
 * into a DirectEntitlementResponse. Dependencies are field-injected, so an instance must come from
 * the injector before getToken is called. The injected parser both builds the request body and
 * reads the reply.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NameValuePair;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class DirectEntitlementService {

    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementParser _xmlParser;
    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    public DirectEntitlementService() {

    }

    /**
     * Never returns null. Blank credentials give an all-default response with code -1, and a
     * non-2xx reply carries only its HTTP status. Network failures from execute propagate as
     * IOException.
     */
    public DirectEntitlementResponse getToken(final String endpoint, String username, String password, String bundleId) throws IOException {
        DirectEntitlementResponse result = null;

        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            String postBody = _xmlParser.createCredentialsPayload(username, password);

            // params
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // appId, appVersion and uuid travel in the query string, while the credentials go only
            // in the XML body.
            params.add(new NameValuePair("appId", bundleId));
            params.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            params.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

            // The request is a POST with the XML credentials body and an Accept header asking for
            // XML in return.
            Request httpGet = _httpUtils.createRequestBuilder()
                    .url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(params))
                    .post(RequestBody.create(CONTENT_TYPE_XML, postBody))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString())
                    .build();

            // execute is synchronous and blocks the calling thread until the server responds.
            Response response = _httpUtils.getHttpClient().newCall(httpGet).execute();
            ResponseBody responseBody = response.body();

            try {
                result = new DirectEntitlementResponse();

                // isSuccessful means a 200-299 status. Only then is the body parsed, and the code
                // in the result comes from the XML result element rather than the HTTP status.
                if (response.isSuccessful()) {
                    result = _xmlParser.parseSignInResponse(responseBody.byteStream());
                } else {
                    result.httpResponseCode = response.code();
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
                }
            } finally {
                // The body is closed in finally, so the connection's resources are released even
                // if parsing throws.
                if (responseBody != null) {
                    responseBody.close();
                }
            }

            if (result == null) {
                result = new DirectEntitlementResponse();
            }
        } else {
            result = new DirectEntitlementResponse();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }

        return result;
    }
}
