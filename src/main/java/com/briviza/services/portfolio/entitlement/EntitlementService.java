package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.auth.AuthenticationProvider;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.purchasing.Product;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.purchasing.Receipt;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NameValuePair;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the entitlement service (the "entitlement" endpoint of the configuration service; the
 * formats are in {@link EntitlementParser}). It keeps what the service answers: the project
 * information (access ticket, sign-in settings), the entitlements, persisted as Entitlement rows,
 * and the products known not to be entitled, in memory only; the offers of content elements; the
 * metering (preview) counts; and the user's sign-in token. Every network call blocks, so callers
 * run them off the UI thread; the getters only read what is kept.
 * <p/>
 * A product counts as entitled only while the service's entitlement for it holds an access ticket
 * and has not expired.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * Headers with which the EntitlementHelper sends an entitlement's (or the project's) access
     * ticket to the delivery service.
     */
    public static final String SIGNATURE_HEADER = "x-dps-signature";
    public static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
    public static final String TICKET_HEADER = "x-dps-access-ticket";

    private static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
    private static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json");

    private static final String PREF_AUTH_TOKEN = "EntitlementAuthToken";
    private static final String PREF_DEVICE_ID = "EntitlementDeviceId";
    private static final String PREF_DEVICE_TICKET = "EntitlementDeviceTicket";

    /**
     * Listed in the module's static injections. The signals below are made from the constructor's
     * factory: static injection may build this singleton before it sets this field.
     */
    @Inject static SignalFactory _signalFactory;

    @Inject SettingsService _settingsService;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject EntitlementParser _parser;
    @Inject EntityFactory _entityFactory;
    /**
     * Null when the settings name no marketplace: content then has no offers.
     */
    @Inject PurchasingService _purchasingService;
    @Inject HttpUtils _httpUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject BackgroundExecutor _executor;

    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

    // Entitlements, by product id. Only _entitlements is persisted; it is read from the database
    // on first use.
    private final Object _entitlementLock = new Object();
    private final Map<String, Entitlement> _entitlements = new HashMap<String, Entitlement>();
    private final Set<String> _nonEntitledProductIds = new HashSet<String>();
    private boolean _entitlementsLoaded = false;
    private Entitlement _nonEntitlement = null;

    // Offers, by content element id. A missing key means not fetched yet.
    private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();

    // Project information, from GetProjectInfo.
    private final Object _projectInfoLock = new Object();
    private volatile EntitlementParser.ProjectInfoResponse _projectInfo = null;
    private volatile String _projectId = null;
    private final AtomicLong _projectInfoCalls = new AtomicLong(0);
    private long _projectInfoSentAt = 0;

    // Metering.
    private final Object _previewsLock = new Object();
    private ArticlePreviewResponse _previews = null;
    private final AtomicBoolean _previewsRefreshPending = new AtomicBoolean(false);
    private final AtomicBoolean _meteringToastShown = new AtomicBoolean(false);

    // Sign-in and device registration.
    private final Object _authLock = new Object();
    private boolean _authTokenLoaded = false;
    private String _authToken = null;
    private final Object _deviceLock = new Object();

    @Inject
    public EntitlementService(SignalFactory signalFactory) {
        _changedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
    }

    // ------------------------------------------------------------------------------------------
    // Entitlements
    // ------------------------------------------------------------------------------------------

    /**
     * @see #getExistingEntitlement(List, boolean)
     */
    public Entitlement getExistingEntitlement(List<String> productIds) {
        return getExistingEntitlement(productIds, false);
    }

    /**
     * The entitlement kept for any of the product ids. Without one, a non-entitlement
     * (isEntitlement() false) when every product id is known not to be entitled, or when there is
     * no product id at all; else null, meaning not known yet.
     *
     * @param persistedTest true to consult only the persisted entitlements (offline): the result
     *            is then an entitlement or null
     */
    public Entitlement getExistingEntitlement(List<String> productIds, boolean persistedTest) {
        if ((productIds == null) || productIds.isEmpty()) {
            return getNonEntitlement();
        }

        synchronized (_entitlementLock) {
            loadPersistedEntitlements();

            boolean allNotEntitled = true;
            for (String productId : productIds) {
                Entitlement entitlement = _entitlements.get(productId);
                if ((entitlement != null) && !entitlement.isExpired()) {
                    return entitlement;
                }
                // An expired entitlement makes the product unknown again until it is refreshed.
                if ((entitlement != null) || !_nonEntitledProductIds.contains(productId)) {
                    allNotEntitled = false;
                }
            }

            return (!persistedTest && allNotEntitled) ? getNonEntitlement() : null;
        }
    }

    /**
     * Asks the service for the entitlements of the product ids and keeps the answer. Dispatches
     * the product ids whose entitled state changed.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException {
        List<String> requested = new ArrayList<String>();
        if (productIds != null) {
            for (String productId : new LinkedHashSet<String>(productIds)) {
                if (productId != null) {
                    requested.add(productId);
                }
            }
        }
        if (requested.isEmpty()) {
            return;
        }

        Reply reply = callForDevice("GetEntitlements", null, CONTENT_TYPE_XML, _parser.createProductIdsPayload(requested));
        if (!reply.isSuccessful()) {
            throw new IOException("GetEntitlements failed with HTTP " + reply.code);
        }
        EntitlementDetailsResponse response = _parser.parseEntitlementDetailsResponse(reply.stream());
        updateEntitlements(requested, response.entitlements);
    }

    /**
     * Refreshes only the product ids whose entitlement is not known yet.
     */
    public void prefetchEntitlements(List<String> productIds) throws IOException {
        List<String> unknown = new ArrayList<String>();
        if (productIds != null) {
            for (String productId : productIds) {
                if ((productId != null) && (getExistingEntitlement(Collections.singletonList(productId)) == null)) {
                    unknown.add(productId);
                }
            }
        }
        refreshEntitlements(unknown);
    }

    /**
     * Forgets which products are not entitled, so that they are asked for again.
     */
    public void clearNonEntitlements() {
        synchronized (_entitlementLock) {
            _nonEntitledProductIds.clear();
        }
    }

    /**
     * Dispatches the product ids whose entitled state changed.
     */
    public Signal<List<String>> getEntitlementsChangedSignal() {
        return _entitlementsChangedSignal;
    }

    /**
     * Posts a store receipt to the service, which records the purchase for this device.
     *
     * @throws EntitlementException INVALID_PURCHASE when the receipt does not verify,
     *             PROJECT_CONFIGURATION when the project can't verify receipts, BAD_RESPONSE for
     *             another refusal
     */
    public void addReceipt(Receipt receipt) throws EntitlementException, IOException {
        if (receipt == null) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "No receipt to add");
        }

        Reply reply = callForDevice("AddReceipt", null, CONTENT_TYPE_JSON, receipt.toString());
        EntitlementResponse response = null;
        if (reply.body.length > 0) {
            try {
                response = _parser.parseResult(reply.stream());
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Unreadable AddReceipt reply");
            }
        }
        String errorCode = (response != null) ? response.errorCode : null;

        if (reply.isSuccessful() && (errorCode == null)) {
            DpsLog.d(DpsLogCategory.ENTITLEMENT, "Receipt for %s added", receipt.productId);
        } else if ("invalidPurchase".equals(errorCode)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "Receipt refused for " + receipt.productId);
        } else if ("projectConfiguration".equals(errorCode)) {
            throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "The project can't verify receipts");
        } else {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE,
                    "AddReceipt failed with HTTP " + reply.code + ", error " + errorCode);
        }
    }

    /**
     * The device's subscription state as JSON object text, or null without one.
     */
    public String getSubscriptionInfo() throws IOException, EntitlementException {
        Reply reply = callForDevice("GetSubscriptions", null, null, null);
        if (!reply.isSuccessful()) {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "GetSubscriptions failed with HTTP " + reply.code);
        }
        return _parser.parseSubscriptionsResponse(reply.stream()).subscriptionState;
    }

    /**
     * Asks which of a collection's restricted content the user may see. Content the reply leaves
     * out is hidden. The answer holds from now for its duration (milliseconds).
     *
     * @param restrictedContent entity id to restriction; null gives null
     */
    public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedContent) throws IOException {
        if (restrictedContent == null) {
            return null;
        }

        Reply reply = callForDevice("GetContentVisibility", null, CONTENT_TYPE_XML,
                _parser.createRestrictedContentPayload(restrictedContent));
        if (!reply.isSuccessful()) {
            throw new IOException("GetContentVisibility failed with HTTP " + reply.code);
        }
        ContentVisibilityResponse response = _parser.parseContentVisibilityResponse(reply.stream());
        if (response.contentVisibilityMap == null) {
            response.contentVisibilityMap = new HashMap<String, Boolean>();
        }
        for (String entityId : restrictedContent.keySet()) {
            if (!response.contentVisibilityMap.containsKey(entityId)) {
                response.contentVisibilityMap.put(entityId, false);
            }
        }
        response.timestamp = System.currentTimeMillis();
        return response;
    }

    private void updateEntitlements(List<String> requested, List<EntitlementDescriptor> descriptors) {
        Map<String, EntitlementDescriptor> granted = new HashMap<String, EntitlementDescriptor>();
        for (EntitlementDescriptor descriptor : descriptors) {
            if ((descriptor.productId != null) && (descriptor.accessTicket != null)) {
                granted.put(descriptor.productId, descriptor);
            }
        }
        Set<String> productIds = new LinkedHashSet<String>(requested);
        productIds.addAll(granted.keySet());

        List<Entitlement> toPersist = new ArrayList<Entitlement>();
        List<Entitlement> toUnpersist = new ArrayList<Entitlement>();
        List<String> changed = new ArrayList<String>();

        synchronized (_entitlementLock) {
            loadPersistedEntitlements();

            for (String productId : productIds) {
                Entitlement previous = _entitlements.get(productId);
                boolean wasEntitled = (previous != null) && !previous.isExpired();
                boolean isEntitled = false;
                EntitlementDescriptor descriptor = granted.get(productId);

                if (descriptor != null) {
                    Entitlement entitlement = _entityFactory.createEntitlement(descriptor);
                    _entitlements.put(productId, entitlement);
                    _nonEntitledProductIds.remove(productId);
                    toPersist.add(entitlement);
                    isEntitled = !entitlement.isExpired();
                } else {
                    if (previous != null) {
                        _entitlements.remove(productId);
                        toUnpersist.add(previous);
                    }
                    _nonEntitledProductIds.add(productId);
                }

                if (wasEntitled != isEntitled) {
                    changed.add(productId);
                }
            }
        }

        for (Entitlement entitlement : toUnpersist) {
            entitlement.unpersist();
        }
        for (Entitlement entitlement : toPersist) {
            entitlement.persist();
        }

        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Entitlements for %s: granted %s, changed %s", productIds, granted.keySet(), changed);
        if (!changed.isEmpty()) {
            _entitlementsChangedSignal.dispatch(changed);
        }
    }

    /**
     * Reads the persisted entitlements once. Called with _entitlementLock held.
     */
    private void loadPersistedEntitlements() {
        if (!_entitlementsLoaded) {
            _entitlementsLoaded = true;
            try {
                for (Entitlement entitlement : Entitlement.getDao().queryForAll()) {
                    if (entitlement.isEntitlement() && (entitlement.getProductId() != null)) {
                        _entitlements.put(entitlement.getProductId(), entitlement);
                    }
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read the persisted entitlements");
            }
        }
    }

    private Entitlement getNonEntitlement() {
        synchronized (_entitlementLock) {
            if (_nonEntitlement == null) {
                _nonEntitlement = _entityFactory.createNonEntitlement();
            }
            return _nonEntitlement;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Offers
    // ------------------------------------------------------------------------------------------

    /**
     * The offers of the element, or null when they were not fetched yet.
     */
    public List<Offer> getExistingOffers(ContentElement<?> element) {
        if (element == null) {
            return null;
        }
        synchronized (_offers) {
            return _offers.get(element.getId());
        }
    }

    /**
     * Fetches the store's products for the element's product ids and keeps them as its offers.
     * Without a store, or without product ids, the element has no offers.
     */
    public void refreshOffers(ContentElement<?> element) throws IOException {
        List<String> productIds = element.getProductIds();
        List<Offer> offers = new ArrayList<Offer>();

        if (!productIds.isEmpty() && (_purchasingService != null)) {
            List<Product> products = _purchasingService.getProducts(productIds);
            if (products == null) {
                throw new IOException("The store gave no products for " + element.getId());
            }
            for (Product product : products) {
                offers.add(createOffer(product));
            }
        }

        synchronized (_offers) {
            _offers.put(element.getId(), Collections.unmodifiableList(offers));
        }
        DpsLog.d(DpsLogCategory.OFFERS, "%d offers for %s", offers.size(), element.getId());
    }

    private static Offer createOffer(Product product) {
        Offer offer = new Offer();
        offer.id = product.id;
        offer.label = product.title;
        offer.description = product.description;
        offer.price = product.price;
        offer.type = (product.type != null) ? product.type.toString() : null;
        Long priceAmountMicros = (product.priceAmountMicros != null) ? Longs.tryParse(product.priceAmountMicros) : null;
        offer.isFree = (priceAmountMicros != null) && (priceAmountMicros == 0L);
        return offer;
    }

    // ------------------------------------------------------------------------------------------
    // Metering
    // ------------------------------------------------------------------------------------------

    public boolean isMeteringEnabled() {
        synchronized (_previewsLock) {
            return (_previews != null) && _previews.enabled;
        }
    }

    /**
     * True for a metered article while metering is on and the article was already previewed in
     * this period or previews remain. Without the counts yet, false, and they are fetched.
     */
    public boolean canPreview(Article article) {
        if ((article == null) || (article.getAccessState() != AccessState.METERED)) {
            return false;
        }

        boolean refresh = false;
        boolean result;
        synchronized (_previewsLock) {
            if (_previews == null) {
                refresh = true;
                result = false;
            } else if (!_previews.enabled) {
                result = false;
            } else {
                refresh = (_previews.nextPeriodStart > 0) && (System.currentTimeMillis() >= _previews.nextPeriodStart);
                result = _previews.consumedPreviews.contains(article.getName()) || (_previews.remainingPreviews > 0);
            }
        }

        if (refresh) {
            requestPreviewsRefresh();
        }
        return result;
    }

    /**
     * Counts a preview of the article (after its dwell time), here and on the service. Does
     * nothing for an article already previewed in this period.
     */
    public void registerArticleViewed(Article article) {
        if (!canPreview(article)) {
            return;
        }

        ArticlePreviewResponse counted;
        synchronized (_previewsLock) {
            if ((_previews == null) || _previews.consumedPreviews.contains(article.getName())) {
                return;
            }
            // Counted here first, so that the count holds even when the service can't be reached.
            counted = copyPreviews(_previews);
            counted.consumedPreviews.add(article.getName());
            counted.remainingPreviews = Math.max(0, counted.remainingPreviews - 1);
        }
        setPreviews(counted);

        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair("articleName", article.getName()));
            Reply reply = callForDevice("RegisterPreview", parameters, CONTENT_TYPE_XML, "");
            if (reply.isSuccessful()) {
                setPreviews(_parser.parseArticlePreviewResponse(reply.stream()));
            } else {
                DpsLog.e(DpsLogCategory.METERING, "RegisterPreview failed with HTTP %d", reply.code);
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.METERING, e, "Unable to register the preview of %s", article.getName());
        }
    }

    /**
     * True once per run of the application, at the first dwell on a metered article.
     */
    public boolean shouldShowMeteringToast() {
        return isMeteringEnabled() && !_meteringToastShown.getAndSet(true);
    }

    /**
     * Dispatches true when the last preview of the period is used up.
     */
    public Signal<Boolean> getPreviewsDepletedSignal() {
        return _previewsDepletedSignal;
    }

    private void refreshPreviews() throws IOException {
        Reply reply = callForDevice("GetPreviews", null, null, null);
        if (!reply.isSuccessful()) {
            throw new IOException("GetPreviews failed with HTTP " + reply.code);
        }
        setPreviews(_parser.parseArticlePreviewResponse(reply.stream()));
    }

    private void requestPreviewsRefresh() {
        if (!_previewsRefreshPending.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshPreviews();
                    } catch (IOException e) {
                        DpsLog.w(DpsLogCategory.METERING, e, "Unable to fetch the preview counts");
                    } finally {
                        _previewsRefreshPending.set(false);
                    }
                }
            });
        }
    }

    private void setPreviews(ArticlePreviewResponse previews) {
        boolean depleted;
        synchronized (_previewsLock) {
            ArticlePreviewResponse previous = _previews;
            _previews = previews;
            depleted = previews.enabled && (previews.remainingPreviews <= 0)
                    && ((previous == null) || (previous.remainingPreviews > 0));
        }
        if (depleted) {
            DpsLog.d(DpsLogCategory.METERING, "Previews depleted");
            _previewsDepletedSignal.dispatch(true);
        }
    }

    private static ArticlePreviewResponse copyPreviews(ArticlePreviewResponse previews) {
        ArticlePreviewResponse copy = new ArticlePreviewResponse();
        copy.httpResponseCode = previews.httpResponseCode;
        copy.errorCode = previews.errorCode;
        copy.enabled = previews.enabled;
        copy.period = previews.period;
        copy.threshold = previews.threshold;
        copy.nextPeriodStart = previews.nextPeriodStart;
        copy.remainingPreviews = previews.remainingPreviews;
        copy.consumedPreviews = new HashSet<String>(previews.consumedPreviews);
        return copy;
    }

    // ------------------------------------------------------------------------------------------
    // Project information
    // ------------------------------------------------------------------------------------------

    /**
     * Fetches the project information (access ticket, sign-in settings, and the token of a web
     * sign-in on this device), then the preview counts. Calls made while another one waits for
     * the service share its answer.
     */
    public void refreshProjectInfo() throws IOException {
        long call = _projectInfoCalls.incrementAndGet();
        EntitlementParser.ProjectInfoResponse info;
        boolean hadAuthentication;

        synchronized (_projectInfoLock) {
            if ((_projectInfoSentAt >= call) && (_projectInfo != null)) {
                return;
            }
            _projectInfoSentAt = _projectInfoCalls.get();

            Reply reply = callForDevice("GetProjectInfo", null, null, null);
            if (!reply.isSuccessful()) {
                throw new IOException("GetProjectInfo failed with HTTP " + reply.code);
            }
            info = _parser.parseProjectInfoResponse(reply.stream());
            hadAuthentication = hasAuthentication();
            _projectInfo = info;
        }

        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Project %s: authentication %s, ticket %s", getProjectId(),
                info.authentication, (info.accessTicket != null) ? "present" : "missing");
        if (hadAuthentication != hasAuthentication()) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "hasAuthentication",
                    hadAuthentication, hasAuthentication(), null));
        }
        if ((info.authToken != null) && !info.authToken.equals(getAssociatedToken())) {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed in through the web");
            clearNonEntitlements();
            setAuthToken(info.authToken);
        }

        try {
            refreshPreviews();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.METERING, e, "Unable to fetch the preview counts");
        }
    }

    public ProjectAccessTicket getProjectAccessTicket() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) ? info.accessTicket : null;
    }

    /**
     * True when the project information says the project serves only signed-in users.
     */
    public boolean isAuthenticationRequired() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) && info.authenticationRequired;
    }

    /**
     * Switches to another project (preflight): what was kept for the previous one is dropped.
     */
    public void setProjectId(String projectId) {
        if (!Objects.equal(projectId, _projectId)) {
            boolean hadAuthentication;
            synchronized (_projectInfoLock) {
                hadAuthentication = hasAuthentication();
                _projectId = projectId;
                _projectInfo = null;
            }
            clearNonEntitlements();
            synchronized (_offers) {
                _offers.clear();
            }
            synchronized (_previewsLock) {
                _previews = null;
            }
            if (hadAuthentication) {
                _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "hasAuthentication", true, false, null));
            }
        }
    }

    public String getForgotPasswordUrl() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) ? info.forgotPasswordUrl : null;
    }

    public String getCreateAccountUrl() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) ? info.createAccountUrl : null;
    }

    /**
     * The URI template of the web sign-in page.
     */
    public String getWebAuthenticationBaseURL() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) ? info.webAuthenticationUrl : null;
    }

    public String getBundleId() {
        return _deviceUtils.getApplicationId();
    }

    private String getProjectId() {
        String projectId = _projectId;
        return (projectId != null) ? projectId : _settingsService.getProjectId();
    }

    // ------------------------------------------------------------------------------------------
    // Authentication
    // ------------------------------------------------------------------------------------------

    @Override
    public void authenticate(String username, String password, String appId) throws IOException, EntitlementException {
        String endpoint = _settingsService.getEntitlementEndpoint();
        if (Strings.isNullOrEmpty(endpoint)) {
            throw new IOException("No entitlement endpoint is configured");
        }

        DirectEntitlementResponse response = _directEntitlementService.getToken(endpoint, username, password,
                (appId != null) ? appId : getBundleId());
        int code = response.httpResponseCode;

        if (HttpUtils.isHttpSuccessful(code) && (response.errorCode == null) && !Strings.isNullOrEmpty(response.token)) {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed in");
            // The new user may be entitled to more than the products known not to be entitled.
            clearNonEntitlements();
            setAuthToken(response.token);
        } else if ((code == -1) || (code == 401) || (code == 403) || HttpUtils.isHttpSuccessful(code)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                    "Credentials refused (" + code + ", " + response.errorCode + ")", false);
        } else {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Sign-in failed with " + code, true);
        }
    }

    /**
     * Signs out: the token and every entitlement kept are dropped (those of the device's own
     * purchases are asked for again when needed).
     */
    @Override
    public void logout() {
        List<Entitlement> removed;
        List<String> changed = new ArrayList<String>();
        synchronized (_entitlementLock) {
            loadPersistedEntitlements();
            removed = new ArrayList<Entitlement>(_entitlements.values());
            for (Map.Entry<String, Entitlement> entry : _entitlements.entrySet()) {
                if (!entry.getValue().isExpired()) {
                    changed.add(entry.getKey());
                }
            }
            _entitlements.clear();
            _nonEntitledProductIds.clear();
        }
        for (Entitlement entitlement : removed) {
            entitlement.unpersist();
        }

        DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed out");
        setAuthToken(null);
        if (!changed.isEmpty()) {
            _entitlementsChangedSignal.dispatch(changed);
        }
    }

    @Override
    public boolean isAuthenticated() {
        return getAssociatedToken() != null;
    }

    @Override
    public boolean hasAuthentication() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        return (info != null) && ("native".equals(info.authentication) || "web".equals(info.authentication));
    }

    @Override
    public boolean isAuthenticationUsingWebView() {
        EntitlementParser.ProjectInfoResponse info = _projectInfo;
        // Without the page's address the ID and password dialog is the only way to sign in.
        return (info != null) && "web".equals(info.authentication) && (info.webAuthenticationUrl != null);
    }

    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * The signed-in user's token, or null.
     */
    public String getAssociatedToken() {
        synchronized (_authLock) {
            if (!_authTokenLoaded) {
                _authTokenLoaded = true;
                _authToken = _preferencesService.getString(PREF_AUTH_TOKEN);
            }
            return _authToken;
        }
    }

    /**
     * Signs in with a token handed in by content (the token is renewed with the service first).
     *
     * @throws EntitlementException NETWORK_UNAVAILABLE offline, UNAUTHORIZED when the service
     *             refuses the token, BAD_RESPONSE or UNKNOWN_ERROR for an unusable reply
     */
    public void authenticateWithToken(String token) throws IOException, EntitlementException {
        if (!_networkUtils.isOnline()) {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Offline");
        }

        Reply reply = renewAuthToken(token);
        if ((reply.code == 401) || (reply.code == 403)) {
            throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Token refused");
        } else if (!reply.isSuccessful()) {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "RenewAuthToken failed with HTTP " + reply.code);
        }

        DirectEntitlementResponse response = _parser.parseAuthTokenResponse(reply.stream());
        if (response.token == null) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "No token in the RenewAuthToken reply");
        }
        clearNonEntitlements();
        setAuthToken(response.token);
    }

    /**
     * Renews the signed-in user's token; a refused token signs the user out.
     */
    public void refreshAuthToken() throws IOException {
        String token = getAssociatedToken();
        if (token == null) {
            return;
        }

        Reply reply = renewAuthToken(token);
        if ((reply.code == 401) || (reply.code == 403)) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "The token was refused, signing out");
            logout();
        } else if (!reply.isSuccessful()) {
            throw new IOException("RenewAuthToken failed with HTTP " + reply.code);
        } else {
            DirectEntitlementResponse response = _parser.parseAuthTokenResponse(reply.stream());
            if (response.token != null) {
                setAuthToken(response.token);
            }
        }
    }

    private Reply renewAuthToken(String token) throws IOException {
        ensureDeviceRegistered();
        return call("RenewAuthToken", createParameters(token), CONTENT_TYPE_XML, "");
    }

    /**
     * Keeps the token (null signs out) and dispatches "isAuthenticated" when the state changes,
     * "authTokenChanged" when only the token does.
     */
    private void setAuthToken(String token) {
        String previous;
        synchronized (_authLock) {
            previous = getAssociatedToken();
            _authToken = token;
            _preferencesService.setString(PREF_AUTH_TOKEN, token);
        }

        boolean wasAuthenticated = previous != null;
        boolean isAuthenticated = token != null;
        if (wasAuthenticated != isAuthenticated) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated",
                    wasAuthenticated, isAuthenticated, null));
        } else if (isAuthenticated && !token.equals(previous)) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", previous, token, null));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Service calls
    // ------------------------------------------------------------------------------------------

    /**
     * A reply read whole: the replies are small.
     */
    private static class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        boolean isSuccessful() {
            return HttpUtils.isHttpSuccessful(code);
        }

        InputStream stream() {
            return new ByteArrayInputStream(body);
        }
    }

    /**
     * Registers the device if needed, then calls the operation with the common parameters and
     * the user's token.
     */
    private Reply callForDevice(String operation, List<NameValuePair> extraParameters, MediaType contentType, String body) throws IOException {
        ensureDeviceRegistered();
        List<NameValuePair> parameters = createParameters(getAssociatedToken());
        if (extraParameters != null) {
            parameters.addAll(extraParameters);
        }
        return call(operation, parameters, contentType, body);
    }

    /**
     * GET without a content type, else POST of the body.
     */
    private Reply call(String operation, List<NameValuePair> parameters, MediaType contentType, String body) throws IOException {
        String endpoint = _settingsService.getEntitlementEndpoint();
        if (Strings.isNullOrEmpty(endpoint)) {
            throw new IOException("No entitlement endpoint is configured");
        }

        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(endpoint + "/" + operation + "?" + _httpUtils.encodeUrlParameters(parameters))
                .addHeader("Accept", CONTENT_TYPE_XML.toString());
        if (contentType != null) {
            builder.post(RequestBody.create(contentType, (body != null) ? body : ""));
        }

        Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
        ResponseBody responseBody = response.body();
        try {
            Reply reply = new Reply(response.code(), (responseBody != null) ? responseBody.bytes() : new byte[0]);
            if (!reply.isSuccessful()) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "%s answered HTTP %d", operation, reply.code);
            }
            return reply;
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private List<NameValuePair> createParameters(String authToken) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("appId", getBundleId()));
        parameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        parameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
        parameters.add(new NameValuePair("projectId", getProjectId()));

        String deviceId = _preferencesService.getString(PREF_DEVICE_ID);
        if (deviceId != null) {
            parameters.add(new NameValuePair("deviceId", deviceId));
            parameters.add(new NameValuePair("deviceTicket", _preferencesService.getString(PREF_DEVICE_TICKET)));
        }
        if (authToken != null) {
            parameters.add(new NameValuePair("authToken", authToken));
        }
        return parameters;
    }

    /**
     * Registers this installation with the service once; the device id and ticket are kept in
     * the preferences.
     */
    private void ensureDeviceRegistered() throws IOException {
        synchronized (_deviceLock) {
            if (_preferencesService.getString(PREF_DEVICE_ID) != null) {
                return;
            }

            Reply reply = call("RegisterDevice", createParameters(null), CONTENT_TYPE_XML, "");
            if (!reply.isSuccessful()) {
                throw new IOException("RegisterDevice failed with HTTP " + reply.code);
            }
            RegisterDeviceResponse response = _parser.parseRegisterDeviceResponse(reply.stream());
            if (Strings.isNullOrEmpty(response.deviceId)) {
                throw new IOException("No device id in the RegisterDevice reply");
            }
            _preferencesService.setString(PREF_DEVICE_ID, response.deviceId);
            _preferencesService.setString(PREF_DEVICE_TICKET, response.deviceTicket);
            DpsLog.d(DpsLogCategory.ENTITLEMENT, "Device registered as %s", response.deviceId);
        }
    }
}
