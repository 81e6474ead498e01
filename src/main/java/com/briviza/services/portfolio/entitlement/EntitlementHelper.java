package com.briviza.services.portfolio.entitlement;

import android.util.Base64;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton, so every caller shares one lock map. The per-entity locks in it serialize token
 * refreshes across the whole app.
 */
@Singleton
public class EntitlementHelper {
    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject PreferencesService _preferencesService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * Keys are weak, so an entity's lock is dropped once nothing else references the entity.
     * WeakHashMap is not thread-safe, so it is only touched inside synchronized (_entityLocks).
     */
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<>();

    @Inject public EntitlementHelper() {}

    /**
     * Returns a valid edge auth token for fetching the entity's thumbnail, refreshing it if needed.
     * A token of any scope is accepted.
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    /**
     * Returns a valid edge auth token for fetching the entity's content, refreshing it if needed.
     * Articles require a contents-scoped token.
     */
    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection parentCollection) {
        return fetchEdgeAuthToken(entity, parentCollection, false, false);
    }

    /**
     * Like fetchThumbnailEdgeAuthToken, but a missing token is only refreshed while online.
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, true);
    }

    /**
     * Adds the signature, signing key id and access ticket headers taken from the entitlement
     * for the given product ids, or from the project access ticket if there is no entitlement.
     * @param request
     * @param productIds
     * @throws IOException
     * @throws DistributionException
     */
    public void addGetEntityHeaders(Request.Builder request, List<String> productIds) throws IOException, DistributionException {
        String signature, signingKeyId, accessTicket;

        // Projects that require authentication are rejected before any entitlement lookup or
        // request is made.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        }

        // Check if publication has entitlement
        Entitlement pubEntitlement = _entitlementService.getExistingEntitlement(productIds);

        // A missing entitlement, or one that is not an entitlement, triggers one refresh. The
        // lookup below is then repeated because the refresh may still leave nothing usable.
        if (pubEntitlement == null || !pubEntitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIds);

            // Refresh entitlements above could have been successful
            pubEntitlement = _entitlementService.getExistingEntitlement(productIds);
        }

        if (pubEntitlement != null && pubEntitlement.isEntitlement()) {
            signature = pubEntitlement.getSignature();
            signingKeyId = pubEntitlement.getSigningKeyId();
            accessTicket = pubEntitlement.getAccessTicket();
        }
        else {
            // Throws DistributionException if no project access ticket can be obtained, so headers
            // are never added with null values.
            ensureProjectAccessTicket();

            ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();
            signature = projectTicket.signature;
            signingKeyId = projectTicket.signingKeyId;
            accessTicket = projectTicket.ticket;
        }

        request.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        request.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);

        // NO_WRAP keeps the encoded ticket on one line, since a header value must not contain line
        // breaks.
        final String encodedTicket = Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.addHeader(EntitlementService.TICKET_HEADER, encodedTicket);
    }

    /**
     * Retrieves the product IDs for an article by contacting the article metadata endpoints.
     * Note this only works online.
     */
    public List<String> getArticleProductIds(final String articleName) throws IOException, DistributionException {
        DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleName);

        // Get the base url
        final String productIdsUrl = _httpUtils.createGetArticleProductIdsHref(articleName);
        // Without an href, no request is made and the caller gets an empty list rather than null.
        if (productIdsUrl == null) {
            return new ArrayList<>();
        } else {
            // Fetch the publication product ID
            final String url = _settingsService.createDeliveryUrl(productIdsUrl);
            Request.Builder builder = _httpUtils.createRequestBuilder();
            builder.url(url);
            _httpUtils.addMimeType(builder, VersionedEntityMimeTypes.PRODUCT_IDS);

            // Fetch the token
            Publication pub = MainApplication.getPublication().getCurrent();
            // The product-id lookup is authorized with the current publication's token or ticket
            // headers, not with the article's own.
            EdgeAuthToken token = fetchMetadataEdgeAuthToken(builder, pub, null, false);

            Request request = builder.build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();

            // Retry if necessary
            if (shouldRetryWithNewAuthToken(url, response, token, pub)) {
                // Try again
                builder = _httpUtils.createRequestBuilder();
                builder.url(url);
                _httpUtils.addMimeType(builder, VersionedEntityMimeTypes.PRODUCT_IDS);
                token = fetchMetadataEdgeAuthToken(builder, pub, null, false);

                request = builder.build();
                response = _httpUtils.getHttpClient().newCall(request).execute();
                body = response.body();

                // A second rejection is only logged; the failed response then falls through to the
                // error handling below.
                if (isResponseEdgeAuthTokenFailure(response, token)) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed getArticleProductIds twice due to authentication. " +
                                    "Response code %d. url=\"%s\", publication=\"%s\", scope=%s",
                            response.code(), url, pub.getId(), token.scope);
                }
            }

            // The body is closed on every path. The error branches read body.string() before the
            // finally block runs.
            try {
                if (!response.isSuccessful()) {
                    // 404 maps to NOT_FOUND; every other unsuccessful code maps to BAD_RESPONSE.
                    if (response.code() == 404) {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND
                                , "Article product ids request failed", new IOException(body.string())
                                , request == null ? null : request.url().toString()
                                , response.code());
                    }

                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE
                            , "Article product ids request failed", new IOException(body.string())
                            , request == null ? null : request.url().toString()
                            , response.code());
                }

                // Parsing has to finish here, before the finally block closes the stream.
                return _entityParser.parseProductIds(body.byteStream());
            } finally {
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    /**
     * Result of performHttpRequest. response must be closed by the caller. token is the edge auth
     * token that was sent, or null if ticket headers or no auth were used.
     */
    public static class TokenResponse {
        public final String requestUrl;
        public final Response response;
        public final EdgeAuthToken token;

        public TokenResponse(String url, Response resp, EdgeAuthToken tok) {
            requestUrl = url;
            response = resp;
            token = tok;
        }
    }

    /**
     * Content request that retries once if its edge auth token is rejected.
     */
    public TokenResponse performBasicHttpRequest(final String url
            , final Entity entity
            , final Collection parentCollection) throws IOException, DistributionException {

        TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, true,
                false, false, null, false, null, false);
        return tokenResponse;
    }

    public TokenResponse performBasicHttpRequest(final String url
            , final Entity entity
            , final Collection parentCollection
            , final Map<String,String> headerMap)
            throws IOException, DistributionException {
        TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, true,
                false, false, null, false, headerMap, false);
        return tokenResponse;
    }


    /**
     * Thumbnail request for image loading. A missing token is only refreshed while the device is
     * online.
     */
    public TokenResponse performGlideHttpRequest(final String url
            , final Entity entity
            , final Map<String,String> headerMap)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true,
                false, false, null, false, headerMap, true);
    }


        /**
         * Metadata requests carry the entity's edge auth token, or else the entitlement or project access ticket headers.
         */
    public TokenResponse performMetadataHttpRequest(final String url
            , final Entity entity
            , final String mimeType) throws IOException, DistributionException {

        TokenResponse tokenResponse = performHttpRequest(url, entity, null, true,
                true, false, mimeType, false, null, false);
        return tokenResponse;
    }

        /**
     * Performs an http request with the entity's auth headers.
     * If shouldRetryOnFailure is set and the request fails because the edge auth token
     * was rejected, the token is invalidated and the request is retried once.
     * @param url
     * @param entity
     * @param shouldRetryOnFailure
     * @return Response (must be closed by the requester)
     * @throws IOException
     * @throws DistributionException
     */
    public TokenResponse performHttpRequest(final String url
                    , final Entity entity
                    , final Collection parentCollection
                    , final boolean shouldRetryOnFailure
                    , final boolean isMetadataRequest
                    , final boolean requireContentsScope
                    , final String mimeType
                    , final boolean isHeadRequest
                    , final Map<String, String> headerMap
                    , final boolean isGlideRequest
                    ) throws IOException, DistributionException{
        Request.Builder request = _httpUtils.createRequestBuilder();

        // HEAD requests are only used to obtain a fresh edge auth token from the response headers.
        if (isHeadRequest) {
            request.head();
        }

        // Add auth headers and fetch the token header
        EdgeAuthToken authToken = null;
        // Metadata requests get either the edge auth token header or the ticket headers, and
        // always the mime type. Content requests get only the token's own headers.
        if (isMetadataRequest) {
            authToken = fetchMetadataEdgeAuthToken(request, entity, parentCollection, requireContentsScope);

            _httpUtils.addMimeType(request, mimeType);
        }
        else {
            if (isGlideRequest) {
                authToken = fetchGlideThumbnailEdgeAuthToken(entity);
            }
            else {
                authToken = fetchContentEdgeAuthToken(entity, parentCollection);
            }
            // Set the headers from the token
            if (authToken != null) {
                _httpUtils.setHeaders(request, authToken.getHeaders());
            }
        }

        // Additional headers from the caller
        if (headerMap!=null && headerMap.size()>0) {
            // addHeader appends, so caller headers are sent alongside the auth headers rather than
            // replacing them.
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                request.addHeader(key, value);
            }
        }

        // The response is not closed here; ownership passes to the caller through TokenResponse.
        final Request finalRequest = request.url(url).build();

        EdgeAuthToken tokenForResponseFailure = authToken;
        final Response initialResponse = _httpUtils.getHttpClient().newCall(finalRequest).execute();

        // The recursive call passes shouldRetryOnFailure=false, so a request is retried at most
        // once. shouldRetryWithNewAuthToken has already closed the first response and invalidated
        // its token, forcing a refresh on the retry.
        if (shouldRetryOnFailure && shouldRetryWithNewAuthToken(url, initialResponse, tokenForResponseFailure, entity)) {
            // Retry the request
            final TokenResponse refreshResponse = performHttpRequest(url, entity, parentCollection, false, isMetadataRequest, requireContentsScope, mimeType, isHeadRequest, headerMap, isGlideRequest);

            if (isResponseEdgeAuthTokenFailure(refreshResponse.response, refreshResponse.token)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s", refreshResponse.response.code(), url, entity.getId(), refreshResponse.token.scope);
            }

            return refreshResponse;
        }

        // requestUrl is the URL as parsed by OkHttp, not the raw url argument.
        return new TokenResponse(finalRequest.url().toString(), initialResponse, authToken);
   }

    /**
     * Retry the request if the token has expired.
     */
    private boolean shouldRetryWithNewAuthToken(final String url, final Response response, final EdgeAuthToken token, final Entity entity) {
        // On a token failure, the token is invalidated and the response body closed as side
        // effects. Callers must not reuse this response afterwards.
        boolean isAuthTokenFailure = isResponseEdgeAuthTokenFailure(response, token);
        if (isAuthTokenFailure) {
            // Invalidate so we don't try the same token for a second time
            token.invalidate();

            // Log
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token and retrying. " +
                            "url=\"%s\" entity=\"%s\", scope=%s", response.code(), url, entity.getId(), token.scope);

            // Close the original response to prevent a leak
            final ResponseBody failedResponseBody = response.body();
            if (failedResponseBody != null) {
                failedResponseBody.close();
            }
        }

        return isAuthTokenFailure;
    }

    /**
     * Only a 401 or 403 answered to a token that is still valid counts. A null token, or one
     * already invalidated, never triggers another retry.
     */
    private boolean isResponseEdgeAuthTokenFailure(final Response response, final EdgeAuthToken token) {
        boolean isFailure = false;

        if (!response.isSuccessful() && token != null && token.isValid()) {
            int code = response.code();

            if (code == 401 || code == 403) {
                isFailure = true;
            }
        }

        return isFailure;
    }

    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder request, Entity entity, Collection parentCollection, boolean requireContentsScope) throws IOException, DistributionException {

        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;

        // Same rejection as in addGetEntityHeaders for authentication-required projects.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        }

        EdgeAuthToken oldToken = null;

        // Publications use their token in any scope. Collections send their own entitlement
        // headers when entitled. Articles need a contents-scoped token when requireContentsScope
        // is set.
        if (entity instanceof Publication) {
            oldToken = getValidEdgeAuthToken(entity);
        }
        else if (entity instanceof Collection) {
            Collection pubEntitlement = (Collection)entity;

            if (pubEntitlement.isEntitled()) {
                signature = pubEntitlement.getEntitlement().getSignature();
                signingKeyId = pubEntitlement.getEntitlement().getSigningKeyId();
                accessTicket = pubEntitlement.getEntitlement().getAccessTicket();
            }
        }
        else if (entity instanceof Article) {
            Article articleEntitlement = (Article)entity;

            oldToken = getValidEdgeAuthToken(articleEntitlement, requireContentsScope);
            if (oldToken == null && requireContentsScope && parentCollection != null) {
                // Read as PROTECTED, or (METERED while metering is disabled). Only such articles
                // look up an entitlement for the parent collection's and the article's product ids
                // together.
                if ( (articleEntitlement).getAccessState() == AccessState.PROTECTED
                        || !_entitlementService.isMeteringEnabled()
                        && articleEntitlement.getAccessState() == AccessState.METERED) {

                    // Use the entitlement for the parent collection's and the article's product ids combined
                   Entitlement articleResult = _entitlementService
                                .getExistingEntitlement(Lists.newArrayList(
                                Iterables.concat(parentCollection.getProductIds(), articleEntitlement.getProductIds())));

                    if (articleResult != null
                            && articleResult.isEntitlement()) {
                        signature = articleResult.getSignature();
                        signingKeyId = articleResult.getSigningKeyId();
                        accessTicket = articleResult.getAccessTicket();
                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
                    }
                }

            }
        }

        // This also runs when an edge auth token was found, so a missing project access ticket
        // throws here even if the token would have been sent.
        if (signature == null) {
            ensureProjectAccessTicket();
            ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();
            signature = projectTicket.signature;
            signingKeyId = projectTicket.signingKeyId;
            accessTicket = projectTicket.ticket;
        }
        // Use the edge auth token if there is one, else the ticket headers
        if (oldToken != null) {
            request.addHeader("x-dps-edgeauth-token", oldToken.token);
        }
        else {
            request.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
            request.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);

            final String encodedTicket = Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            request.addHeader(EntitlementService.TICKET_HEADER, encodedTicket);
        }

        // Returns null when ticket headers were used, so a 401/403 on such a request is not
        // treated as a token failure.
        return oldToken;
    }

    private void ensureProjectAccessTicket() throws IOException, DistributionException {
        // Refreshes project info once. If the ticket is still null afterwards, throws instead of
        // returning.
        if (_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();

            // Refresh project info above could have been successful, or not (exception)
            if (_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                        "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    /**
     * NB: For content and thumbnail requests, use fetchEdgeAuthToken().
     * For metadata requests, use fetchMetadataEdgeAuthToken().
     * @param entity Entity for which to perform validation on existing token and determine if a new one is necessary.
     * @return Existing or newly acquired edge auth token.
     */
    private EdgeAuthToken fetchEdgeAuthToken(final Entity entity
                    , final Collection parentCollection
                    , final boolean isForThumbnailRequest
                    , final boolean isForGlideRequest) {
        EdgeAuthToken entityAuthToken = null;
        // Contents scope is only demanded for non-thumbnail article requests.
        boolean isEdgeAuthTokenScopeContents = true;

        if (entity != null) {
            Object entityLock = getEntityLock(entity);

            // Holding the entity's lock means concurrent callers trigger a single refresh. Later
            // callers wait and then find the stored token valid.
            synchronized (entityLock) {
                if ((entity instanceof Article) && !isForThumbnailRequest) {
                    entityAuthToken = getValidEdgeAuthToken(entity,  isEdgeAuthTokenScopeContents);
                }
                else {
                    entityAuthToken = getValidEdgeAuthToken(entity);
                }

                // If there is no valid edge auth token, take it from the Publication (banners, shared resources) or fetch a new one.
                if (entityAuthToken == null) {
                    // Banners, dynamic banners and shared resources never refresh their own token.
                    // They recurse into the current publication, taking its lock while still
                    // holding their own.
                    if ((entity instanceof Banner) || (entity instanceof DynamicBanner) || (entity instanceof SharedResource)) {
                        // Banners inherit the edge auth token from the Publication.
                        entityAuthToken = fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, isForThumbnailRequest, isForGlideRequest);
                    }
                    else {
                        // Glide requests made offline return null instead of attempting a network
                        // refresh.
                        if (!isForGlideRequest || _networkUtils.isOnline()) {
                            try {
                                // && binds tighter than ?:, so contents scope is requested only
                                // when the request is not for a thumbnail and the entity is an
                                // Article.
                                refreshEdgeAuthToken(entity, parentCollection, !isForThumbnailRequest &&  (entity instanceof Article) ? isEdgeAuthTokenScopeContents : false);
                                entityAuthToken = getValidEdgeAuthToken(entity);
                            }
                            catch (Exception e) {
                                DpsLog.e(DpsLogCategory.DELIVERY, e, "Failed to refresh edgeAuthToken");
                            }
                        }
                    }
                }
            }
        }

        return entityAuthToken;
    }

    /**
     * Retrieve edge auth token attached to the Entity. This method will evaluate the token, and return it only if it is valid.
     * @param entity Entity to be evaluated.
     * @return Validated edge auth token, or NULL, if the token pertaining to the Entity is invalid.
     */
    private EdgeAuthToken getValidEdgeAuthToken(final Entity entity) {
        return getValidEdgeAuthToken(entity, false);
    }

    private EdgeAuthToken getValidEdgeAuthToken(final Entity entity, boolean requireContentsScope) {
        EdgeAuthToken entityAuthToken = entity.getEdgeAuthToken();
        // Whole seconds since the epoch, the same unit as the token's timestamp and duration.
        long currentTimeMillis = System.currentTimeMillis()/1000;

        if (entityAuthToken == null) {
            return null;
        }

        // All token checks start by finding out if it has expired.
        if (currentTimeMillis >= entityAuthToken.timestamp + entityAuthToken.duration) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
                    currentTimeMillis, entityAuthToken.timestamp, entityAuthToken.duration, entity.getName());

            entityAuthToken = null;
        }
        // The device's system time may have been set back after the edge auth token was acquired.
        else if (entityAuthToken.timestamp > currentTimeMillis) {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid because the current system time (%d) is less than " +
                    "the system time when the token was generated (%d). \"%s\"",
                    currentTimeMillis, entityAuthToken.timestamp, entity.getName());

            // Edge auth token to be discarded.
            entityAuthToken = null;
        }
        else if (requireContentsScope && !"contents".equals(entityAuthToken.scope)) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token's scope (%s) is not CONTENT. \"%s\"",
                    entityAuthToken.scope, entity.getName());

            // Edge auth token to be discarded because the token scope is not content, but we need content.
            entityAuthToken = null;
        }
        else if (!entityAuthToken.isValid()) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid. We invalidated it somewhere. \"%s\"",
                    entity.getName());

            // Edge auth token to be discarded because it was invalidated earlier.
            entityAuthToken = null;
        }

        return entityAuthToken;
    }

    /**
     * Fetch a new edge auth token for the entity with a HEAD request to its metadata.
     * @param entity Entity to which token is going to be attached.
     */
    private void refreshEdgeAuthToken(final Entity entity
            , final Collection parentCollection
            , final boolean requireContentsScope) throws IOException, DistributionException {
        // Refresh is a HEAD request to the entity's self href. It carries metadata auth headers
        // and is not retried, so a failed refresh cannot recurse.
        final String url = _settingsService.createDeliveryUrl(entity.getSelfHref());

        final String mimeType = _versionedMimeTypes.getMimeType(entity);
        final boolean isHeadRequest = true;

        final boolean shouldRetryOnFailure = false;

        TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, shouldRetryOnFailure,
                true, requireContentsScope, mimeType, isHeadRequest, null, false);
        final ResponseBody body = tokenResponse.response.body();

        try
        {
            // The token headers are only trusted on a successful response with the expected
            // content type.
            if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                String newAuthToken = tokenResponse.response.header("x-dps-edgeauth-token"),
                        expiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at"),
                        scope = tokenResponse.response.header("x-dps-edgeauth-scope");

                // Check that the valid configuration information is available.
                if ((newAuthToken != null) && (expiresAt != null)) {
                    // parseLong throws NumberFormatException on a non-numeric header;
                    // fetchEdgeAuthToken catches it.
                    long tsExpires = Long.parseLong(expiresAt);
                    long currentDateTs = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
                    // A Date header that can't be read yields a value of 0 or below here, and no
                    // token is stored.
                    if (currentDateTs > 0) {
                        // Lifetime is server expiry minus server Date, measured from the device
                        // clock now, so device clock offset does not shorten it. Example:
                        // expires-at 1600 and Date 1000000 ms give a duration of 600 s.
                        EdgeAuthToken newToken = new EdgeAuthToken(
                                newAuthToken,
                                System.currentTimeMillis()/1000,
                                tsExpires - (currentDateTs/1000),
                                scope);
                        entity.setEdgeAuthToken(newToken);
                        // The new token is stored on the entity before persistence, so callers
                        // reading it right after this method see it.
                        entity.backgroundPersist();

                        DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s",
                                entity.getName());
                    }
                    else {
                        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", currentDateTs, entity.getName());
                    }
                } else {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                }
            }
            else {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d", entity.getName(), tokenResponse.response.code());
            }
        }
        finally {
            if  (body != null) {
                body.close();
            }
        }
    }

    /**
     * Get synchronization lock for the given @entity.
     */
    private Object getEntityLock(final Entity entity) {
        // One lock object per entity, created on first use. The same object is returned as long as
        // the entity stays referenced.
        synchronized (_entityLocks) {
            if (_entityLocks.containsKey(entity)) {
                return _entityLocks.get(entity);
            }
            else {
                final Object newLock = new Object();
                _entityLocks.put(entity, newLock);
                return newLock;
            }
        }
    }

}
