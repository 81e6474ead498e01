package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the replies of the entitlement service and writes the bodies the EntitlementService
 * posts to it.
 * <p/>
 * <b>Requests.</b> Every request goes to <code>{entitlement endpoint}/{Operation}?{parameters}</code>, where the
 * entitlement endpoint is the "entitlement" endpoint of the configuration service, with the header
 * <code>Accept: application/xml</code>. The parameters, URL-encoded, are always <code>appId</code> (the
 * application's package name), <code>appVersion</code>, <code>uuid</code> (the device's analytics id) and
 * <code>projectId</code>; then <code>deviceId</code> and <code>deviceTicket</code> once the device is registered;
 * then <code>authToken</code> while the user is signed in (for RenewAuthToken: the token to renew).
 * <p/>
 * <b>Replies.</b> Every reply is XML with the root <code>&lt;result httpResponseCode="200" errorCode="..."&gt;</code>;
 * both attributes are optional (httpResponseCode is a number, errorCode is absent or empty on success). Elements
 * and attributes not named here are skipped; a missing number reads as its default. A reply with an HTTP status
 * other than 2xx is an error: its body is read only for AddReceipt. The replies, by operation:
 * <ul>
 * <li><code>POST RegisterDevice</code> (empty body), made once per installation before any other operation but
 * SignInWithCredentials:
 * <code>&lt;result&gt;&lt;device id="DEVICE_ID" ticket="DEVICE_TICKET"/&gt;&lt;/result&gt;</code>. Both are kept and
 * sent with every later request.</li>
 * <li><code>GET GetProjectInfo</code>:
 * <pre>
 * &lt;result httpResponseCode="200"&gt;
 *   &lt;project authentication="none|native|web" authenticationRequired="false"&gt;
 *     &lt;accessTicket signature="SIGNATURE" signingKeyId="KEY_ID"&gt;TICKET&lt;/accessTicket&gt;
 *     &lt;webAuthenticationUrl&gt;URI template&lt;/webAuthenticationUrl&gt;
 *     &lt;forgotPasswordUrl&gt;absolute URL&lt;/forgotPasswordUrl&gt;
 *     &lt;createAccountUrl&gt;absolute URL&lt;/createAccountUrl&gt;
 *     &lt;authToken&gt;TOKEN&lt;/authToken&gt;
 *   &lt;/project&gt;
 * &lt;/result&gt;</pre>
 * authentication: "none" (the default) offers no sign-in, "native" the ID and password dialog (SignInWithCredentials),
 * "web" the web page of webAuthenticationUrl. authenticationRequired "true" means the project serves its content
 * only to signed-in users, which this viewer does not support (every delivery request then fails).
 * accessTicket is the project access ticket, sent to the delivery service with requests that have no entitlement;
 * without it no content loads. webAuthenticationUrl is expanded with {uuid}, {bundleVersion}, {bundleId} and
 * {redirectUrl} (URL-encoded values); the page ends by loading redirectUrl, itself the template
 * <code>aemm://auth{?errorCode,errorMessage,requestId}</code>, with an empty errorCode on success, "user_cancelled"
 * or another code otherwise. authToken, optional, is the token of a user who signed in on that page on this device
 * (uuid), given once: in the first GetProjectInfo reply after that sign-in only, since the viewer adopts any authToken
 * it receives here as its sign-in (signing out is local). The optional URLs are shown as links in the sign-in
 * dialog.</li>
 * <li><code>POST GetEntitlements</code>, body (application/xml)
 * <code>&lt;productIds&gt;&lt;productId&gt;ID&lt;/productId&gt;...&lt;/productIds&gt;</code>:
 * <pre>
 * &lt;result httpResponseCode="200"&gt;
 *   &lt;entitlements&gt;
 *     &lt;entitlement productId="ID" subscriberId="..." subscriberType="..." timeStamp="MS" duration="MS"&gt;
 *       &lt;source&gt;SOURCE&lt;/source&gt;
 *       &lt;accessTicket signature="SIGNATURE" signingKeyId="KEY_ID"&gt;TICKET&lt;/accessTicket&gt;
 *     &lt;/entitlement&gt;
 *   &lt;/entitlements&gt;
 * &lt;/result&gt;</pre>
 * One entitlement per product the device (and the signed-in user) is entitled to; a requested product that is not
 * listed, or listed without an accessTicket, is not entitled. timeStamp (when granted) and duration (how long it
 * holds) are milliseconds: the entitlement expires at timeStamp + duration by the device's clock. source may repeat
 * (no commas in it).</li>
 * <li><code>POST AddReceipt</code>, body (application/json) <code>{"signedData": "PURCHASE JSON", "signature":
 * "SIGNATURE"}</code>, a store receipt: <code>&lt;result httpResponseCode="200"/&gt;</code> when accepted;
 * errorCode "invalidPurchase" when the receipt does not verify, "projectConfiguration" when the project lacks the
 * store's key.</li>
 * <li><code>GET GetSubscriptions</code>:
 * <code>&lt;result&gt;&lt;subscriptionState&gt;JSON OBJECT&lt;/subscriptionState&gt;&lt;/result&gt;</code>; no
 * (or an empty) subscriptionState when the device has no subscription.</li>
 * <li><code>POST GetContentVisibility</code>, body (application/xml)
 * <code>&lt;restrictedContent&gt;&lt;entity id="ENTITY_ID"&gt;RESTRICTION&lt;/entity&gt;...&lt;/restrictedContent&gt;</code>,
 * one entity per entry of a collection's restrictedCollectionMap:
 * <pre>
 * &lt;result httpResponseCode="200"&gt;
 *   &lt;contentVisibility hash="HASH" duration="MS"&gt;
 *     &lt;entity id="ENTITY_ID" visible="true|false"/&gt;
 *   &lt;/contentVisibility&gt;
 * &lt;/result&gt;</pre>
 * hash names this set of visible content (a filtered version of the collection); duration is how many milliseconds
 * the answer holds. A requested entity that is not listed is hidden.</li>
 * <li><code>GET GetPreviews</code>, and <code>POST RegisterPreview</code> (extra parameter
 * <code>articleName</code>, empty body) after the user read a metered article for its dwell time:
 * <pre>
 * &lt;result httpResponseCode="200"&gt;
 *   &lt;previews enabled="true" period="PERIOD" threshold="N" nextPeriodStart="MS" remaining="N"&gt;
 *     &lt;consumed&gt;ARTICLE_NAME&lt;/consumed&gt;
 *   &lt;/previews&gt;
 * &lt;/result&gt;</pre>
 * enabled: whether metering is on (else metered articles are protected); threshold: previews per period;
 * remaining: previews left in this period; nextPeriodStart: epoch milliseconds when the count starts again;
 * consumed: the articles already previewed in this period (readable again).</li>
 * <li><code>POST RenewAuthToken</code> (empty body; parameter authToken = the token to renew):
 * <code>&lt;result&gt;&lt;authToken&gt;NEW_TOKEN&lt;/authToken&gt;&lt;/result&gt;</code>; HTTP 401 or 403 when the token is
 * no longer valid.</li>
 * <li><code>POST SignInWithCredentials</code> (DirectEntitlementService; parameters appId, appVersion and uuid only),
 * body <code>&lt;credentials&gt;&lt;emailAddress&gt;E&lt;/emailAddress&gt;&lt;password&gt;P&lt;/password&gt;&lt;/credentials&gt;</code>:
 * <code>&lt;result httpResponseCode="200"&gt;&lt;authToken&gt;TOKEN&lt;/authToken&gt;&lt;/result&gt;</code>
 * (httpResponseCode required); refused credentials: httpResponseCode 401 (or an errorCode) and no authToken.</li>
 * </ul>
 */
@Singleton
public class EntitlementParser extends BaseXmlParser {

    /**
     * The project information of GetProjectInfo.
     */
    public static class ProjectInfoResponse extends EntitlementResponse {
        /**
         * "none", "native" or "web".
         */
        public String authentication = "none";
        public boolean authenticationRequired = false;
        public ProjectAccessTicket accessTicket = null;
        public String webAuthenticationUrl = null;
        public String forgotPasswordUrl = null;
        public String createAccountUrl = null;
        /**
         * The token of a user signed in through the web page, or null.
         */
        public String authToken = null;
    }

    @Inject
    public EntitlementParser() {
    }

    /**
     * The GetEntitlements body for the given product ids.
     */
    public String createProductIdsPayload(List<String> productIds) {
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        StringBuilder payload = new StringBuilder("<productIds>");
        for (String productId : productIds) {
            if (productId != null) {
                payload.append("<productId>").append(escaper.escape(productId)).append("</productId>");
            }
        }
        return payload.append("</productIds>").toString();
    }

    /**
     * The GetContentVisibility body for a collection's restricted content map (entity id to
     * restriction).
     */
    public String createRestrictedContentPayload(Map<String, String> restrictedContent) {
        Escaper attributeEscaper = XmlEscapers.xmlAttributeEscaper();
        Escaper contentEscaper = XmlEscapers.xmlContentEscaper();
        StringBuilder payload = new StringBuilder("<restrictedContent>");
        for (Map.Entry<String, String> entry : restrictedContent.entrySet()) {
            if (entry.getKey() != null) {
                payload.append("<entity id=\"").append(attributeEscaper.escape(entry.getKey())).append("\">")
                        .append(contentEscaper.escape(entry.getValue() == null ? "" : entry.getValue()))
                        .append("</entity>");
            }
        }
        return payload.append("</restrictedContent>").toString();
    }

    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream in) throws IOException {
        RegisterDeviceResponse result = new RegisterDeviceResponse();
        try {
            XmlPullParser parser = openResult(in, new EntitlementResponse());
            while (nextChildTag(parser)) {
                if ("device".equals(parser.getName())) {
                    result.deviceId = parser.getAttributeValue(null, "id");
                    result.deviceTicket = parser.getAttributeValue(null, "ticket");
                }
                skipTag(parser);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    public ProjectInfoResponse parseProjectInfoResponse(InputStream in) throws IOException {
        ProjectInfoResponse result = new ProjectInfoResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                if ("project".equals(parser.getName())) {
                    String authentication = parser.getAttributeValue(null, "authentication");
                    if (authentication != null) {
                        result.authentication = authentication;
                    }
                    result.authenticationRequired = readBoolean(parser, "authenticationRequired", false);

                    while (nextChildTag(parser)) {
                        String name = parser.getName();
                        if ("accessTicket".equals(name)) {
                            ProjectAccessTicket ticket = new ProjectAccessTicket();
                            ticket.signature = parser.getAttributeValue(null, "signature");
                            ticket.signingKeyId = parser.getAttributeValue(null, "signingKeyId");
                            ticket.ticket = emptyToNull(readXmlText(parser));
                            result.accessTicket = ticket;
                        } else if ("webAuthenticationUrl".equals(name)) {
                            result.webAuthenticationUrl = emptyToNull(readXmlText(parser));
                        } else if ("forgotPasswordUrl".equals(name)) {
                            result.forgotPasswordUrl = emptyToNull(readXmlText(parser));
                        } else if ("createAccountUrl".equals(name)) {
                            result.createAccountUrl = emptyToNull(readXmlText(parser));
                        } else if ("authToken".equals(name)) {
                            result.authToken = emptyToNull(readXmlText(parser));
                        } else {
                            skipTag(parser);
                        }
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    public EntitlementDetailsResponse parseEntitlementDetailsResponse(InputStream in) throws IOException {
        EntitlementDetailsResponse result = new EntitlementDetailsResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                if ("entitlements".equals(parser.getName())) {
                    while (nextChildTag(parser)) {
                        if ("entitlement".equals(parser.getName())) {
                            result.entitlements.add(readEntitlement(parser));
                        } else {
                            skipTag(parser);
                        }
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    /**
     * Reads a reply that carries only the result's status, such as that of AddReceipt.
     */
    public EntitlementResponse parseResult(InputStream in) throws IOException {
        EntitlementResponse result = new EntitlementResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                skipTag(parser);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    public SubscriptionsResponse parseSubscriptionsResponse(InputStream in) throws IOException {
        SubscriptionsResponse result = new SubscriptionsResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                if ("subscriptionState".equals(parser.getName())) {
                    result.subscriptionState = emptyToNull(readXmlText(parser));
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    public ContentVisibilityResponse parseContentVisibilityResponse(InputStream in) throws IOException {
        ContentVisibilityResponse result = new ContentVisibilityResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                if ("contentVisibility".equals(parser.getName())) {
                    result.hash = parser.getAttributeValue(null, "hash");
                    result.duration = readLong(parser, "duration", result.duration);
                    result.contentVisibilityMap = new HashMap<String, Boolean>();

                    while (nextChildTag(parser)) {
                        String id = parser.getAttributeValue(null, "id");
                        if ("entity".equals(parser.getName()) && (id != null)) {
                            result.contentVisibilityMap.put(id, readBoolean(parser, "visible", false));
                        }
                        skipTag(parser);
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream in) throws IOException {
        ArticlePreviewResponse result = new ArticlePreviewResponse();
        try {
            XmlPullParser parser = openResult(in, result);
            while (nextChildTag(parser)) {
                if ("previews".equals(parser.getName())) {
                    result.enabled = readBoolean(parser, "enabled", false);
                    result.period = parser.getAttributeValue(null, "period");
                    result.threshold = (int) readLong(parser, "threshold", 0);
                    result.nextPeriodStart = readLong(parser, "nextPeriodStart", 0);
                    result.remainingPreviews = (int) readLong(parser, "remaining", 0);

                    while (nextChildTag(parser)) {
                        if ("consumed".equals(parser.getName())) {
                            String articleName = emptyToNull(readXmlText(parser));
                            if (articleName != null) {
                                result.consumedPreviews.add(articleName);
                            }
                        } else {
                            skipTag(parser);
                        }
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return result;
    }

    /**
     * Reads the reply of RenewAuthToken, which has the format of the sign-in reply.
     */
    public DirectEntitlementResponse parseAuthTokenResponse(InputStream in) throws IOException {
        DirectEntitlementResponse result = new DirectEntitlementResponse();
        EntitlementResponse status = new EntitlementResponse();
        try {
            XmlPullParser parser = openResult(in, status);
            while (nextChildTag(parser)) {
                if ("authToken".equals(parser.getName())) {
                    result.token = emptyToNull(readXmlText(parser));
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        result.httpResponseCode = status.httpResponseCode;
        result.errorCode = status.errorCode;
        return result;
    }

    private EntitlementDescriptor readEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
        EntitlementDescriptor descriptor = new EntitlementDescriptor();
        descriptor.productId = parser.getAttributeValue(null, "productId");
        descriptor.subscriberId = parser.getAttributeValue(null, "subscriberId");
        descriptor.subscriberType = parser.getAttributeValue(null, "subscriberType");
        descriptor.timeStamp = readLong(parser, "timeStamp", 0);
        descriptor.duration = readLong(parser, "duration", 0);

        while (nextChildTag(parser)) {
            String name = parser.getName();
            if ("source".equals(name)) {
                String source = emptyToNull(readXmlText(parser));
                if (source != null) {
                    if (descriptor.sources == null) {
                        descriptor.sources = new ArrayList<String>();
                    }
                    descriptor.sources.add(source);
                }
            } else if ("accessTicket".equals(name)) {
                descriptor.signature = parser.getAttributeValue(null, "signature");
                descriptor.signingKeyId = parser.getAttributeValue(null, "signingKeyId");
                descriptor.accessTicket = emptyToNull(readXmlText(parser));
            } else {
                skipTag(parser);
            }
        }
        return descriptor;
    }

    /**
     * Moves to the root, which must be &lt;result&gt;, and reads its status into the response.
     */
    private static XmlPullParser openResult(InputStream in, EntitlementResponse response) throws XmlPullParserException, IOException {
        if (in == null) {
            throw new IOException("No reply to parse");
        }
        XmlPullParser parser = createParser(in);
        int eventType = parser.next();
        while ((eventType != XmlPullParser.START_TAG) && (eventType != XmlPullParser.END_DOCUMENT)) {
            eventType = parser.next();
        }
        if ((eventType != XmlPullParser.START_TAG) || !"result".equals(parser.getName())) {
            throw new IOException("The reply's root is not <result>");
        }
        response.httpResponseCode = (int) readLong(parser, "httpResponseCode", -1);
        response.errorCode = emptyToNull(parser.getAttributeValue(null, "errorCode"));
        return parser;
    }

    /**
     * Moves to the next child element of the current element. Returns false, standing on the
     * current element's end tag, when it has no more children.
     */
    private static boolean nextChildTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                return true;
            } else if ((eventType == XmlPullParser.END_TAG) || (eventType == XmlPullParser.END_DOCUMENT)) {
                return false;
            }
        }
    }

    private static long readLong(XmlPullParser parser, String attribute, long defaultValue) throws IOException {
        String value = parser.getAttributeValue(null, attribute);
        if ((value == null) || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Attribute " + attribute + " is not a number: " + value, e);
        }
    }

    private static boolean readBoolean(XmlPullParser parser, String attribute, boolean defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        return (value == null) ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    private static String emptyToNull(String value) {
        return ((value == null) || value.trim().isEmpty()) ? null : value.trim();
    }
}
