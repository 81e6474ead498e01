/*
 * Reports client-side error events to a remote logging endpoint as an HTTP request whose URL query
 * carries device and app details plus the event details. Callers use one of the two logClientEvent
 * overloads or build the parameters through createLogBuilder. The longer overload flattens its
 * fields and optional payload into a space-separated key=value string and hands it to the shorter
 * one, which adds the error type as the description. The request is built and executed on the
 * background executor, so logClientEvent returns without waiting for the network. Nothing is sent
 * when no logging endpoint is configured, and IO failures are only written to the local log.
 */
package com.briviza.services.portfolio.logging;

import android.os.Build;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NameValuePair;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared instance per graph; the injector fills the five fields after the constructor runs, so
 * none of them can be used from the constructor.
 */
@Singleton
public class LoggingService {
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    SettingsService _settingsService;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Extra request details for an event; getPropertiesMap feeds them to getKeyValuePairsString,
     * which drops any field left null.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        public Map<String, String> getPropertiesMap() {
            Map<String, String> prop = new HashMap<>();
            prop.put("httpStatusCode", httpStatusCode);
            prop.put("httpStatusString", httpStatusString);
            prop.put("message", message);
            prop.put("requestUrl", requestUrl);
            prop.put("entitlementTicket", entitlementTicket);
            return prop;
        }
    }

    /**
     * Each constant's toString returns a string equal to its own name, and that string is the
     * value sent as underlayingReason in the event data.
     */
    public enum ClientEventUnderlyingReason {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),

        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),

        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");


        private String _reason;

        ClientEventUnderlyingReason(String reason) {_reason =  reason;}

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * toString gives the text placed in the description as errorType=<value>, for example
     * errorType=jsonParse.
     */
    public enum ClientEventErrorType {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");

        private String _type;

        ClientEventErrorType(String type) {
            _type =  type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * toString gives the value sent as the code query parameter.
     */
    public enum ClientEvent {
        ArticleDownloadError("ArticleDownloadError"),
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        ArticleUpdateError("ArticleUpdateError"),

        DynamicBannerDownloadError("DynamicBannerDownloadError"),
        DynamicBannerManifestError("DynamicBannerManifestError"),
        DynamicBannerParseError("DynamicBannerParseError"),

        DownloadError("DownloadError"),
        EntitlementError("EntitlementError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        UpdateError("UpdateError");

        private String _event;

        ClientEvent(String event) {
            _event =  event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    @Inject
    public LoggingService() {
    }

    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
        String errorCode = null;
        // A null event leaves errorCode null, and sendClientEvent then omits the code parameter.
        if (event != null) {
            errorCode = event.toString();
        }

        Map<String, String> desc = new HashMap<>();
        // A null error type is stored as a null value, which getKeyValuePairsString skips. This
        // leaves the description empty, so the description parameter is omitted.
        desc.put("errorType", errorType == null ? null : errorType.toString());
        String description = getKeyValuePairsString(desc);

        sendClientEventInBackground(entityId, errorCode, description, data);
    }

    public void logClientEvent
    (
        String entityId,
        ClientEvent event,
        ClientEventErrorType errorType,
        String integratorId,
        String articleId,
        String responseSizeExpected,
        String responseSizeActual,
        String message,
        ClientEventUnderlyingReason reason,
        ClientEventPayload payload
    )
    {
        // The keys go into a HashMap, so their order in the resulting string is not fixed, and
        // null values are dropped. For example, with only articleId "a1" and message "" set, the
        // result is articleId=a1 and message= in some order.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        dataMap.put("underlayingReason", (reason == null ? null : reason.toString()));

        String data =  getKeyValuePairsString(dataMap);

        // Payload pairs are appended after a single space to the main pairs, so both sets end up
        // in the one data parameter.
        if (payload != null) {
            String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
            data += " " + payloadString;
        }

        logClientEvent(entityId, event, errorType, data);
    }


    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * The parameters are final so the runnable can capture them; the executor decides which thread
     * runs sendClientEvent.
     */
    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(entityId, code, description, data);
            }
        };
        _backgroundExecutor.execute(runner);
    }

    protected void sendClientEvent(String entityId, String code, String description, String data) {
        try {
            // The endpoint is read on every send, so a changed setting applies to the next event.
            // A null or empty endpoint means the method returns without making a request.
            String endpoint = _settingsService.getLoggingEndpoint();
            if (!Strings.isNullOrEmpty(endpoint)) {
                // Starts from a fresh mutable list of six default pairs; each optional pair below
                // is appended only when its value is non-empty.
                List<NameValuePair> params = getDefaultQueryParams();

                if (!Strings.isNullOrEmpty(entityId)) {
                    params.add(new NameValuePair("entityId", entityId));
                }

                if (!Strings.isNullOrEmpty(code)) {
                    params.add(new NameValuePair("code", code));
                }

                if (!Strings.isNullOrEmpty(description)) {
                    params.add(new NameValuePair("description", description));
                }

                if (!Strings.isNullOrEmpty(data)) {
                    params.add(new NameValuePair("data", data));
                }

                // The second part ends with "?" so the encoded parameters can be appended directly
                // as the query string.
                String path = UriUtils.combinePathParts(endpoint, "/logClientEvent?");
                Request request = _httpUtils.createRequestBuilder().url(path + _httpUtils.encodeUrlParameters(params)).build();
                // execute() blocks until the response arrives, which is why this method is run
                // through the background executor.
                Response response = _httpUtils.getHttpClient().newCall(request).execute();

                ResponseBody body = response.body();
                // The response body is closed in finally whether or not the status was successful;
                // a status outside 2xx is only logged as a warning.
                try {
                    if (!response.isSuccessful()) {
                        DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                    }
                }
                finally {
                    if (body != null) {
                        body.close();
                    }
                }
            }
        }
        catch (IOException e) {
            // Only IOException is caught here, which covers failures while executing the request;
            // it is logged together with the exception.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    /**
     * Returns a new ArrayList on each call, since sendClientEvent appends to it.
     */
    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new NameValuePair("accountId", _settingsService.getProjectId()));
        return params;
    }

    /**
     * Joins each non-null entry as key=value followed by a space, then trims the final space. For
     * {errorType=jsonParse}, the loop builds "errorType=jsonParse " and the result is
     * "errorType=jsonParse". An empty map, or one whose values are all null, returns an empty
     * string. Entries follow the map's iteration order.
     */
    protected String getKeyValuePairsString(Map<String, String> map){
        String result = "";
        String sep = " ";

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if(entry.getValue() != null) {
                result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }
        if (!Strings.isNullOrEmpty(result)) {
            result = result.substring(0,result.length() - 1);
        }

        return result;
    };
}
