/*
 * Checks that EntitlementParser turns each kind of entitlement-service XML reply into its response
 * object. Before each test the parser is taken from the application's object graph, and xml()
 * turns a reply body into a UTF-8 stream that begins with an XML declaration. The first two tests
 * read successful replies: device registration, project info, auth token, entitlement details,
 * content visibility, article previews and subscriptions. The third checks that error codes are
 * read from the result element, and that a reply that is not a service reply, or that holds a
 * non-numeric count, makes the parser throw IOException.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The entitlement service's replies, one of each kind, read by the app's own EntitlementParser: what the
 * EntitlementService keeps (tickets, entitlements, visibility, metering, tokens) comes only from here.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementParserTest {

    /**
     * Replaced before every test by getParser(), so no parser state carries from one test to the
     * next.
     */
    private EntitlementParser _parser;

    @Before
    public void getParser() {
        _parser = MainApplication.getApplication().getApplicationGraph().get(EntitlementParser.class);
    }

    private static InputStream xml(String text) {
        // The declaration names UTF-8 and the bytes are encoded in UTF-8, so the declared and the
        // real encoding always match; the tests give only the reply's body.
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void deviceProjectAndTokenReplies() throws IOException {
        RegisterDeviceResponse device = _parser.parseRegisterDeviceResponse(xml(
                "<result httpResponseCode=\"200\"><device id=\"d-1\" ticket=\"t-1\"/></result>"));
        assertEquals("d-1", device.deviceId);
        assertEquals("t-1", device.deviceTicket);

        // One reply covers several reading rules: the access ticket's text is trimmed (" TICKET "
        // becomes "TICKET"); the unknown element is skipped with its nested child and does not
        // hide the URLs after it; the empty createAccountUrl element gives null, not an empty
        // string.
        EntitlementParser.ProjectInfoResponse project = _parser.parseProjectInfoResponse(xml(
                "<result httpResponseCode=\"200\"><project authentication=\"native\" authenticationRequired=\"false\">"
                        + "<accessTicket signature=\"SIG\" signingKeyId=\"key-1\"> TICKET </accessTicket>"
                        + "<unknown><nested>skipped</nested></unknown>"
                        + "<forgotPasswordUrl>http://127.0.0.1/forgot</forgotPasswordUrl><createAccountUrl></createAccountUrl>"
                        + "</project></result>"));
        assertEquals("native", project.authentication);
        assertFalse(project.authenticationRequired);
        assertEquals("TICKET", project.accessTicket.ticket);
        assertEquals("SIG", project.accessTicket.signature);
        assertEquals("key-1", project.accessTicket.signingKeyId);
        assertEquals("http://127.0.0.1/forgot", project.forgotPasswordUrl);
        assertNull(project.createAccountUrl);
        // The project reply has no authToken element, so the field stays null.
        assertNull(project.authToken);

        DirectEntitlementResponse token = _parser.parseAuthTokenResponse(xml(
                "<result httpResponseCode=\"200\"><authToken>NEW</authToken></result>"));
        // The httpResponseCode attribute is read as an int, and with no errorCode attribute the
        // error stays null.
        assertEquals(200, token.httpResponseCode);
        assertEquals("NEW", token.token);
        assertNull(token.errorCode);
    }

    @Test
    public void entitlementVisibilityAndMeteringReplies() throws IOException {
        EntitlementDetailsResponse details = _parser.parseEntitlementDetailsResponse(xml(
                "<result httpResponseCode=\"200\"><entitlements>"
                        + "<entitlement productId=\"p1\" subscriberId=\"s\" timeStamp=\"1000\" duration=\"500\">"
                        + "<source>store</source><source>print</source>"
                        + "<accessTicket signature=\"SIG\" signingKeyId=\"key-1\">T1</accessTicket></entitlement>"
                        + "<entitlement productId=\"p2\"/>"
                        + "</entitlements></result>"));
        // Both entries are kept, including the second, which has only a product id.
        assertEquals(2, details.entitlements.size());
        EntitlementDescriptor granted = details.entitlements.get(0);
        assertEquals("p1", granted.productId);
        // The timeStamp and duration attributes are read as numbers: 1000 and 500.
        assertEquals(1000, granted.timeStamp);
        assertEquals(500, granted.duration);
        // Repeated source elements are gathered in document order.
        assertEquals(Arrays.asList("store", "print"), granted.sources);
        assertEquals("T1", granted.accessTicket);
        // Listed without a ticket: not an entitlement.
        assertNull(details.entitlements.get(1).accessTicket);

        // This reply has no httpResponseCode attribute; each entity's visible attribute is mapped
        // by its id.
        ContentVisibilityResponse visibility = _parser.parseContentVisibilityResponse(xml(
                "<result><contentVisibility hash=\"h1\" duration=\"60000\">"
                        + "<entity id=\"a\" visible=\"true\"/><entity id=\"b\" visible=\"false\"/>"
                        + "</contentVisibility></result>"));
        assertEquals("h1", visibility.hash);
        assertEquals(60000, visibility.duration);
        assertEquals(Boolean.TRUE, visibility.contentVisibilityMap.get("a"));
        assertEquals(Boolean.FALSE, visibility.contentVisibilityMap.get("b"));

        ArticlePreviewResponse previews = _parser.parseArticlePreviewResponse(xml(
                "<result><previews enabled=\"true\" period=\"month\" threshold=\"2\" nextPeriodStart=\"99\" remaining=\"1\">"
                        + "<consumed>metered-feature</consumed></previews></result>"));
        assertTrue(previews.enabled);
        assertEquals(2, previews.threshold);
        // The remaining attribute fills remainingPreviews, and each consumed element adds one name
        // to the set.
        assertEquals(1, previews.remainingPreviews);
        assertEquals(99, previews.nextPeriodStart);
        assertEquals(new HashSet<String>(Collections.singletonList("metered-feature")), previews.consumedPreviews);

        // An empty subscriptionState element gives a null state.
        assertNull(_parser.parseSubscriptionsResponse(xml("<result><subscriptionState/></result>")).subscriptionState);
    }

    @Test
    public void errorReplies() throws IOException {
        // parseResult reads the code and the error name from the result element's attributes
        // alone.
        EntitlementResponse refused = _parser.parseResult(xml("<result httpResponseCode=\"400\" errorCode=\"invalidPurchase\"/>"));
        assertEquals(400, refused.httpResponseCode);
        assertEquals("invalidPurchase", refused.errorCode);

        // A refused token request still carries its code, and no token is read.
        DirectEntitlementResponse noToken = _parser.parseAuthTokenResponse(xml("<result httpResponseCode=\"401\" errorCode=\"unauthorized\"/>"));
        assertEquals(401, noToken.httpResponseCode);
        assertNull(noToken.token);

        // Not a reply of the service at all, and a reply with a number that is not one.
        for (String reply : new String[] { "<html><body>Bad gateway</body></html>",
                "<result><previews enabled=\"true\" remaining=\"many\"/></result>" }) {
            // fail() throws AssertionError, which is not an IOException, so the catch below does
            // not swallow it: the test passes only if parsing itself throws.
            try {
                _parser.parseArticlePreviewResponse(xml(reply));
                fail("Read " + reply);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
