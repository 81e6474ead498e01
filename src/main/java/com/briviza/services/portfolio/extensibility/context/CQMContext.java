/*
 * Answers a Cordova webview's requests for context about the content it shows and about content
 * entities: articles, collections, banners and dynamic banners. Each reply goes through the
 * CallbackContext as JSON or as a numeric error code. execute() dispatches on the action name.
 * getInfo and getContentLocation answer on the calling thread; every other action is handed to the
 * injected BackgroundExecutor, because it queries the database, waits on operations or loads
 * images. Entities are located by id or by name through DatabaseUtils and EntityFactory, refreshed
 * when they are shells or an update is forced, and flattened to JSON by entityToJSON, the metadata
 * helpers and parse(). Status, save and archive work only on collections, through an
 * UnversionedReference and the PinManager, and saveEntity keeps its callback open to stream
 * progress until the pin operation ends.
 */
package com.briviza.services.portfolio.extensibility.context;

import android.net.Uri;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.pinning.PinProgressState;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.extensibility.RateLimiter;
import com.briviza.services.portfolio.glide.DpsGlideUrl;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.DynamicSizedImageHref;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.IChunkList;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationProgressHandler;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.webview.IDpsWebViewSetting;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *     Dps plugin that lets a webview query context information about itself and
 *     about content entities. Entities are converted to JSON using parse().
 */

public class CQMContext extends CQMCordovaPlugin {
    /**
     * Unknown error.
     */
    private final static int UNKNOWN_ERROR = 0;
    /**
     * The requested entity was not found.
     */
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    /**
     * The current network condition does not allow to retrieve an image.
     */
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    /**
     * Image hasn't been found.
     */
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    /**
     * The requested image type is not supported for the given entity type.
     */
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    /**
     * The entity type is not allowed.
     */
    private final static int WRONG_ENTITY_TYPE_ERROR = 71;
    /**
     * There are no more entities to retrieve
     */
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    /**
     * The requested page version is out of date.
     */
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;

    /**
     * Version is out of date. The SDK needs to be told to fetch the latest version
     */
    private static final int ENTITY_OUT_OF_DATE_ERROR = 74;
    /**
     * The requested entity could not be found.
     */
    private final static int ENTITY_NOT_FOUND_ERROR = 61;

    /**
     * An error occurred saving the entity
     */
    private final static int ENTITY_SAVE_FAILURE = 80;

    /**
     * The entity save was cancelled
     */
    private final static int ENTITY_SAVE_CANCELLED = 81;

    /**
     * network error
     */
    private static final int NETWORK_ERROR = 20;

    /**
     * Requests were throttled for this plugin
     */
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;

    /**
     * Some parameter or parameters are invalid.
     */
    private final static int INVALID_ARGUMENT_ERROR = 10;

    /**
     * getChildren returns the leading chunk of a collection's children as JSON,
     * with a hasNextPage flag and the parent's id, version and visibility hash.
     */
    static final String GET_CHILDREN = "getChildren";

    /**
     * getNextPage loads more elements into the leading chunk of the collection
     * if it is not complete and replies with an updated JSON object.
     */
    static final String GET_NEXT_PAGE = "getNextPage";

    /**
     * Returns the page number and total page count for the current webview
     */
    static final String GET_CONTENT_LOCATION = "getContentLocation";

    /**
     * getThumbnailImage() returns a thumbnail URL most suitable for a given ID,
     * width and height.
     */
    static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";

    /**
     * getBackgroundImage() returns a background image url suitable for a given
     * collection id, width and height.
     */
    static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";

    /**
     * getSocialSharingImage() returns a social sharing image URL most suitable
     * for the specified width and height.
     */
    static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";

    /**
     * getEntity() returns JSON containing Article/Collection/Banner/DynamicBanner metadata
     * (but not their children). When forceUpdate is set, checkForUpdate() and update()
     * are called before the entity is returned.
     */
    static final String GET_ENTITY = "getEntity";

    /**
     * Only collections are supported.
     */
    static final String GET_ENTITY_STATUS = "getEntityStatus";
    /**
     * Keys of the JSON objects that getEntityStatus and saveEntity send back. downloadPercent
     * holds a number from 0 to 100 with at most two decimals, and downloadState holds a
     * PinProgressState as a number.
     */
    static final String DOWNLOAD_STATE = "downloadState";
    static final String DOWNLOAD_PERCENT = "downloadPercent";
    static final String IS_SAVABLE = "isSavable";
    static final String RAW_ENTITY = "rawEntity";

    /**
     * Only collections are supported.
     */
    static final String SAVE_ENTITY = "saveEntity";

    /**
     * getSavedEntities() returns JSON for all saved Collections
     */
    static final String GET_SAVED_ENTITIES = "getSavedEntities";

    /**
     * Only collections are supported.
     */
    static final String ARCHIVE_ENTITY = "archiveEntity";

    /**
     * getEntitlementInfo() returns JSON containing entitlement information for a collection
     */
    static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";

    /**
     * getInfo jsonObject
     * The getInfo of this CQMContext will return a json object contains the following parameters
     * - type                    : the webview type (article, overlay, card or unknown)
     * - entity                  : the content element of the webview
     * - collection              : the collection of the webview
     * - nextEntity              : the entity following the focused one in the scroll position
     * - previousEntity          : the entity preceding the focused one in the scroll position
     * If there is no previous or next entity, its value will be null.
     */
    static final String GET_INFO = "getInfo";

    /**
     * Package-visible so the generated inject adapter can assign them. The constructor fills them
     * from the application graph, so they are set before Cordova calls initialize() or execute().
     */
    @Inject NetworkUtils _networkUtils;
    @Inject DatabaseUtils _databaseUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject EntitlementService _entitlementService;
    @Inject PinManager _pinManager;

    public CQMContext() {
        // Injects this plugin from the application's object graph as soon as it is built, because
        // Cordova creates plugins itself rather than asking the graph for them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Throttles only the entitlement refresh inside getEntitlementInfo. When isLimited() reports
     * true, that request fails with error 21 and no refresh is made. Requests that can be answered
     * from stored entitlements never consult it.
     */
    private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);

    /**
     * Signals hold their handlers weakly, so saveEntity's handlers are kept here until their
     * operation ends; its state changes are dispatched after its wait has returned.
     */
    private final Set<Object> _saveEntityHandlers = Collections.synchronizedSet(new HashSet<Object>());

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Main method
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays true for every recognised action, including those answered later on the executor.
        // Cordova treats false as an unknown action.
        boolean handled = true;
        if (GET_INFO.equals(action)) {
            JSONObject json = new JSONObject();
            String type;
            // Each webview type maps to a fixed label. Any type other than article, overlay or
            // card is reported as "unknown" rather than failing the call.
            IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
            if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE) {
                type = "article";

            } else if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY) {
                type = "overlay";
            } else if (webViewType == IDpsWebViewSetting.WebViewType.CARD) {
                type = "card";
            } else {
                type = "unknown";
                DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
            }
            json.put("type", type);
            ContentElement<?> dynamicContentElemet = _dpsWebViewContext.getContentElement();
            // entityToJSON returns null for a missing element. JSONObject.put with a null value
            // leaves the key out instead of storing JSON null.
            json.put("entity", entityToJSON(dynamicContentElemet));

            // The collection reported is the one the content context's collection element points
            // to, which is not necessarily the collection of the focused element.
            json.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));

            // Fetch next and previous entities from the scroll position (the manager's: the
            // collection element keeps a name-only position equal to it as long as the focus is
            // where the collection was opened):
            CollectionScrollPosition filteredScrollPosition = _dpsWebViewContext.getCollectionContext().getScrollPositionManager().getScrollPosition();
            // Neighbours are read from the viewable list around the focus index. For example, with
            // five viewable elements and focus 2, next is index 3 and previous is index 1. With
            // focus 0 there is no previous element, and with focus 4 the size check 5 > 5 fails,
            // so there is no next element.
            int focusIndex = filteredScrollPosition.getFocusIndex();
            List<CollectionElement> viewableList = filteredScrollPosition.getViewableElements();

            ContentElement<?> nextDynamicContentElement = null;
            ContentElement<?> previousDynamicContentElement = null;

            if (viewableList != null) {
                if (viewableList.size() > focusIndex + 1) {
                    nextDynamicContentElement = viewableList.get(focusIndex + 1).getContentElement();
                }
                if (focusIndex > 0) {
                    previousDynamicContentElement = viewableList.get(focusIndex - 1).getContentElement();
                }
            }
            // A missing neighbour goes through entityToJSON as null, so its key is absent from the
            // reply rather than present with a null value.
            json.put("nextEntity", entityToJSON(nextDynamicContentElement));
            json.put("previousEntity", entityToJSON(previousDynamicContentElement));
            callbackContext.success(json);
        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {
            // Arguments arrive as [width, height, id]. The lookup and the blocking Glide download
            // run on the executor, and the callback is completed from there.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        // The id overload of getEntity checks articles, then collections, then
                        // dynamic banners, so a banner id gets error 40.
                        ContentElement<?> contentElement = getEntity(id);

                        if (contentElement != null) {
                            // getImage returns null both when the entity has no thumbnail href and
                            // when the download fails, so the error branch below cannot tell those
                            // cases apart.
                            File file = getImage(
                                    contentElement.getDynamicThumbnailHref(),
                                    contentElement,
                                    width,
                                    height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else {
                                // A failed image load is blamed on the network only when the
                                // device is offline; otherwise it is reported as image not found.
                                if (!_networkUtils.isOnline()) {
                                    callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                } else {
                                    callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                }
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_BACKGROUND_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        ContentElement<?> contentElement = getEntity(id);
                        // Only collections have a background image. A non-collection entity gets
                        // error 11, and a missing entity falls through to error 40.
                        if (contentElement != null && !(contentElement instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                        } else if (contentElement != null) {
                            File file = getImage(
                                    ((Collection)contentElement).getDynamicBackgroundHref(),
                                    contentElement,
                                    width,
                                    height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else {
                                if (!_networkUtils.isOnline()) {
                                    callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                }
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        ContentElement<?> contentElement = getEntity(id);
                        // Social sharing images are supported for collections, articles and
                        // dynamic banners. Any other entity type found by id, such as a plain
                        // banner, gets error 11.
                        if (contentElement != null && !(contentElement instanceof Collection
                                || contentElement instanceof Article
                                || contentElement instanceof DynamicBanner)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                        } else if (contentElement != null) {
                            File file = getImage(
                                    contentElement.getDynamicSocialSharingImageHref(),
                                    contentElement,
                                    width,
                                    height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else {
                                if (!_networkUtils.isOnline()) {
                                    callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                } else {
                                    callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                }
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_ENTITY.equals(action)) {
            // Arguments arrive as [entityName, entityType, forceUpdate]. The type is validated
            // before the name, so a bad type with an empty name reports 71, not 10.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityName = args.getString(0);
                        // The type string is parsed as given ("article", "banner", "dynamicBanner",
                        // "collection"); any other type gets error 71.
                        final EntityType entityType = EntityType.parse(args.getString(1));
                        final boolean forceUpdate = args.getBoolean(2);

                        if (entityType != EntityType.ARTICLE
                                && entityType != EntityType.BANNER
                                && entityType != EntityType.DYNAMIC_BANNER
                                && entityType != EntityType.VIEW) {

                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);

                        } else if (Strings.isNullOrEmpty(entityName)) {

                            callbackContext.error(INVALID_ARGUMENT_ERROR);

                        } else {
                            // This call may block on update and refresh operations. A null result,
                            // whether the entity was never found, is still a shell, or an
                            // operation failed, is reported as error 61.
                            ContentElement<?> element = getEntity(entityType, entityName, forceUpdate);
                            if (element != null) {
                                callbackContext.success(entityToJSON(element));
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }

                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_CHILDREN.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments arrive as [parentId, parentVersion, parentVisibilityHash]. The
                        // reply echoes all three so the page can send them back to getNextPage.
                        final String parentId = args.getString(0);
                        final String parentVersion = args.getString(1);
                        String parentVisibilityHash = args.getString(2);

                        // A JSON null at index 2 is read as text without throwing and is then
                        // replaced by the NO_HASH marker, which becomes part of the filtered
                        // collection id built by getFilteredCollection.
                        if (args.isNull(2)) {
                            parentVisibilityHash = "NO_HASH";
                        }

                        FilteredCollection filteredCollection = getFilteredCollection(parentId, parentVersion, parentVisibilityHash);
                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(parentId);
                        // The requested version is current only if the reference's current
                        // collection is the very object just looked up; the comparison is by
                        // identity, not equals. For example, if the client asks for an older
                        // version while a newer one is current, the objects differ and error 73 is
                        // sent before any chunks are read.
                        if (unversionedReference.getCurrent() != filteredCollection) {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else if (filteredCollection != null) {
                            IChunkList chunkList = filteredCollection.getChunks();
                            if (chunkList != null) {
								// Only the leading chunk is serialised; see collectionChunksToJSON
								// for hasNextPage and the entity list.
								JSONObject collection = collectionChunksToJSON(chunkList);
								collection.put("parentId", parentId);
								collection.put("parentVersion", parentVersion);
								collection.put("parentVisibilityHash", parentVisibilityHash);
                                callbackContext.success(collection);

                            } else {
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_NEXT_PAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String parentId = args.getString(0);
                        final String parentVersion = args.getString(1);
                        String parentVisibilityHash = args.getString(2);

                        if (args.isNull(2)) {
                            parentVisibilityHash = "NO_HASH";
                        }

                        FilteredCollection filteredCollection = getFilteredCollection(parentId, parentVersion, parentVisibilityHash);
                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(parentId);
                        // Same identity check as getChildren: a request for a version that is no
                        // longer current gets error 73 and loads nothing.
                        if (unversionedReference.getCurrent() != filteredCollection) {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else {
                            IChunkList chunkList = filteredCollection.getChunks();
                            if (chunkList != null) {
                                ISignalingPagedChunk leadingChunk = chunkList.getLeadingChunk();
                                if (leadingChunk != null) {
                                    // More elements are loaded only when the leading chunk is
                                    // incomplete. The executor thread blocks until the load
                                    // operation finishes, and its interruption or failure is
                                    // caught below as error 0.
                                    if (!leadingChunk.isComplete()) {
                                        CollectionLoadMoreElementsOperation loadOperation = filteredCollection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                                        loadOperation.waitForCompletion();
                                    }
                                    // The reply lists every element now in the leading chunk, not
                                    // only the newly loaded ones. Unlike getChildren, it carries
                                    // no parent id, version or hash.
                                    JSONObject collection = collectionChunksToJSON(chunkList);
                                    callbackContext.success(collection);

                                } else {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                                }
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_ENTITLEMENT_INFO.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hash that will be used to quickly check for entitlements
                        Map<String, List<String>> entityNameToProductIdMap = new HashMap<>();

                        // We need to keep track of productIds we need an updated entitlement on
                        Set<String> productIdsNeedingEntitlementUpdate = new LinkedHashSet<>();

                        // Argument 0 is an array of [entityType, entityName] pairs. Only pairs
                        // whose type is "collection" in any letter case, and whose collection
                        // exists locally, enter the map. Every other pair is absent from the
                        // reply.
                        JSONArray listOfArguments = args.getJSONArray(0);

                        // Parse all arguments to get a list of all entityNames
                        for (int n = 0; n < listOfArguments.length(); n++) {
                            JSONArray arguments = listOfArguments.getJSONArray(n);
                            final String entityType = arguments.getString(0);
                            final String entityName = arguments.getString(1);

                            if (entityType.toLowerCase().equals("collection")) {
                                Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
                                if (collection != null) {
                                    entityNameToProductIdMap.put(entityName, collection.getProductIds());
                                }
                            }
                        }

                        Map<String, Boolean> entityNameToEntitlementInfoMap;
                        // Example: A has a stored entitled record and B has none, with products p2
                        // and p3. The first pass yields {A: true} and collects {p2, p3}. After the
                        // refresh, the second pass with a null set reports B as true or false from
                        // the refreshed record, or false if there is still none.
                        if (_networkUtils.isOnline()) {

                            // When online, we can try to refresh entitlements if we don't have a local copy
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, productIdsNeedingEntitlementUpdate);

                            // If we have productIds that we need updated entitlements for, let's get those
                            if (!productIdsNeedingEntitlementUpdate.isEmpty()) {
                                // Check to make sure we're not exceeding any throttling requirements
                                if (_getEntitlementInfoLimiter.isLimited()) {
                                    // The return skips the success call, so error 21 is the only
                                    // reply to this request.
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                // Refresh entitlement for productIds that we need an updated on
                                _entitlementService.refreshEntitlements(new ArrayList<String>(productIdsNeedingEntitlementUpdate));

                                // Get all entitlements again so that we can return the entitlement dictionary to the client
                                entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                            }
                        } else {
                            // When offline, just use the entitlements we have on the device
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                        }

                        // Entities whose first lookup found a record are included even when no
                        // refresh was needed, because the second pass is skipped in that case and
                        // the first map is sent as is.
                        callbackContext.success(entitlementInfoMapToJson(entityNameToEntitlementInfoMap));
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch(IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }

                }
            });
        } else if (GET_CONTENT_LOCATION.equals(action)) {
            // Answered synchronously from the webview context, with no database access.
            JSONObject json = new JSONObject();
            int pageNumber = 0;
            int totalPageCount = 0;
            IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
            if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY) {
                DynamicContentContext contentContext = _dpsWebViewContext.getContentContext();
                Overlay overlay = _dpsWebViewContext.getData();
                // If the overlay context lacks its content context or data, only a log entry is
                // made, and the reply still succeeds with page 0 of 0.
                if (contentContext == null || overlay == null) {
                    DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
                } else {
                    // Get Total pageCount
                    Article article = (Article) contentContext.getDynamicContent();
                    // The total is the number of tiles in the article that hosts the overlay.
                    totalPageCount = article.getTiles().size();

                    List<Tile> tiles = overlay.tiles;
                    // The page is the smallest tile index in the overlay. For example, tiles with
                    // indexes 3, 1 and 2 give page 1. An overlay with no tiles leaves the value at
                    // Integer.MAX_VALUE.
                    pageNumber = Integer.MAX_VALUE;
                    for (Tile tile: tiles) {
                        if (tile.index < pageNumber) {
                            pageNumber = tile.index;
                        }
                    }
                }
            } else if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE || webViewType == IDpsWebViewSetting.WebViewType.CARD) {
                // Articles and cards are reported as a single page, numbered 0.
                totalPageCount = 1;
                pageNumber = 0;
            } else {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                // Returns true because the action was recognised; the failure is reported through
                // error 71 on the callback.
                return true;
            }
            json.put("pageNumber", pageNumber);
            json.put("totalPageCount", totalPageCount);
            callbackContext.success(json);
        } else if (GET_ENTITY_STATUS.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityName = args.getString(0);
                        final String entityType = args.getString(1);
                        // getEntityStatus and the other collection helpers below send their own
                        // replies. Only argument parsing errors are reported here.
                        getEntityStatus(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (SAVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityName = args.getString(0);
                        final String entityType = args.getString(1);
                        // The silent flag is passed unchanged to the pin manager. The executor
                        // thread stays busy inside saveEntity until the pin operation completes.
                        final boolean silentOperation = args.getBoolean(2);

                        saveEntity(entityName, entityType, silentOperation, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (ARCHIVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityName = args.getString(0);
                        final String entityType = args.getString(1);

                        archiveEntity(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_SAVED_ENTITIES.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Takes no arguments, so there is no JSON parsing step that could fail here.
                    getSavedEntities(callbackContext);
                }
            });
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Returns null when either argument is null or the type is not "collection". Only the
     * wrong-type case also sends a reply, error 71. A missing argument is just logged, leaving the
     * caller to decide what to send.
     */
    private UnversionedReference<FilteredCollection> getCollectionReference(String entityName, String entityType, CallbackContext callbackContext) {
        UnversionedReference<FilteredCollection> ref = null;

        if (entityType == null || entityName == null) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
        } else if (!entityType.toLowerCase().equals("collection")) {
            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);
        } else {
            // The collection id is generated as a VIEW entity from the name, the same way
            // getEntity builds ids for the collection type.
            final String entityId = _entityFactory.generateEntityId(EntityType.VIEW, entityName);
            ref = getUnversionedReferenceForCollection(entityName, entityId);
        }
        return ref;
    }

    private void getEntityStatus(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        // Nothing further is sent here. For a wrong type, getCollectionReference has already sent
        // error 71.
        if (unversionedReference == null) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            FilteredCollection latestCollectionVersion = unversionedReference.getLatest();
            // A shell latest version has no data to report yet, so error 74 tells the page to call
            // getEntity first.
            if (latestCollectionVersion.isShell()) {
                callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
            } else {
                // isEntitled is passed true when the device is offline, so the entitlement check
                // works from what is stored on the device.
                boolean isSavable = (latestCollectionVersion.isPinnable() && latestCollectionVersion.isEntitled(!_networkUtils.isOnline()));
                // The value is scaled to a percentage and rounded to two decimals. For example,
                // 0.12345 becomes 1234.5 after both multiplications, rounds to 1235, and divides
                // back to 12.35.
                double percent = Math.round(_pinManager.getDownloadPercent(latestCollectionVersion) * 100.0 * 100.0) / 100.0;

                int downloadState;
                PinProgressState state = _pinManager.getProgressState(latestCollectionVersion);
                // Each state is given a fixed number rather than its ordinal. Any state outside
                // these four ends the request with error 0 and no status object.
                switch (state) {
                    case NONE:
                        downloadState = 0;
                        break;
                    case DOWNLOAD_PAUSED:
                        downloadState = 1;
                        break;
                    case DOWNLOAD_ACTIVE:
                        downloadState = 2;
                        break;
                    case DOWNLOAD_COMPLETE:
                        downloadState = 3;
                        break;
                    default:
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unhandled download state %s", state);
                        return;
                }

                // Build the json object and return it
                JSONObject returnJsonObj = new JSONObject();
                returnJsonObj.put(IS_SAVABLE, isSavable);
                returnJsonObj.put(DOWNLOAD_PERCENT, percent);
                returnJsonObj.put(DOWNLOAD_STATE, downloadState);

                callbackContext.success(returnJsonObj);
            }
        }
    }

    private void saveEntity(String entityName, String entityType, boolean silentOperation, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            // A null operation means the pin manager did not start a save, which is reported as
            // error 80.
            final PinCollectionOperationList op = _pinManager.checkForUpdateAndPinCollection(null, unversionedReference, silentOperation);
            if (op == null) {
                callbackContext.error(ENTITY_SAVE_FAILURE);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Operation not created for pinning.");
            } else {
                // The latest version supplies the JSON entity and the progress state for every
                // result sent during this save.
                final FilteredCollection filteredCollection = unversionedReference.getLatest();

                /*
                 * The following lines can throw an exception but they are before we register the callbacks, so the caller
                 * catches it and invokes the error callback.
                 */
                final JSONObject returnJson = new JSONObject();
                // The first result reports 0 percent. Because it keeps the callback open, the
                // later progress and state results reach the same JavaScript callback. returnJson
                // is then updated in place for each later result.
                returnJson.put(RAW_ENTITY, entityToJSON(filteredCollection));
                returnJson.put(DOWNLOAD_PERCENT, 0);
                returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

                // progress callback
                final OperationProgressHandler progressHandler = new OperationProgressHandler() {
                    @Override
                    protected void setProgress(float progress) {
                        try {
                            returnJson.put(DOWNLOAD_PERCENT, Math.round(progress * 100.0 * 100.0) / 100.0);
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
                            pluginResult.setKeepCallback(true);
                            callbackContext.sendPluginResult(pluginResult);
                        } catch (JSONException e) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
                        }
                    }

                    @Override
                    protected Operation<OperationProgress> getOperation() {
                        // Ties this handler to the pin operation whose progress signal it is added
                        // to below.
                        return op;
                    }

                    @Override
                    protected void postRunnable(Runnable updateProgressRunnable) {
                        _executor.execute(updateProgressRunnable);
                    }
                };

                // state change callback
                final Signal.Handler<Operation<OperationProgress>> operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(Operation<OperationProgress> payload) {

                        // Once the operation is done, the handler unregisters itself and releases
                        // both handlers from _saveEntityHandlers. The state is still reported
                        // below.
                        if (op.isDone()) {
                            op.getStateChangeSignal().remove(this);
                            _saveEntityHandlers.remove(this);
                            _saveEntityHandlers.remove(progressHandler);
                        }

                        OperationState state = op.getState();
                        DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Pin Operation state changed to %s", state);

                        // PAUSED keeps the callback open. FAILED, COMPLETED and CANCELLED each end
                        // it with a final result. Any state not named here sends nothing, so the
                        // page waits for a later change.
                        switch (state) {
                            case PAUSED:
                                // Report the paused state without ending the callback
                                try {
                                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
                                    pluginResult.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pluginResult);
                                } catch (JSONException e) {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                                }
                                break;
                            case FAILED:
                                // A DistributionException is reported as error 20, and any other
                                // failure as error 80.
                                if (op.getThrowable() instanceof DistributionException) {
                                    // fail - the network operation failed
                                    callbackContext.error(NETWORK_ERROR);
                                } else {
                                    // It's not a distribution exception so let's just return a generic error
                                    callbackContext.error(ENTITY_SAVE_FAILURE);
                                }
                                break;
                            case COMPLETED:
                                // success
                                try {
                                    // The final success forces the percent to 100, whatever the
                                    // last progress value was.
                                    returnJson.put(DOWNLOAD_PERCENT, 100);
                                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                                    callbackContext.success(returnJson);
                                } catch (JSONException e) {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                                }
                                break;
                            case CANCELLED:
                                // Indicate that the save was cancelled and the entity was not saved
                                callbackContext.error(ENTITY_SAVE_CANCELLED);
                                break;
                        }
                    }
                };

                // The handlers are strongly held here before they are registered, because the
                // signals keep only weak references and could otherwise lose them while the
                // operation runs.
                _saveEntityHandlers.add(operationStateChangeHandler);
                _saveEntityHandlers.add(progressHandler);
                op.getStateChangeSignal().add(operationStateChangeHandler);

                // Dispatch the current state once, then listen for progress
                operationStateChangeHandler.onDispatch(op);
                // The progress handler is registered only after the first state dispatch.
                // setNeedsProgressUpdate then asks for an initial progress report.
                op.getProgressSignal().add(progressHandler);
                progressHandler.setNeedsProgressUpdate();

                // Blocks the executor thread until the pin operation ends. Any exception from the
                // wait is ignored, because the outcome reaches the page through the state change
                // handler.
                try {
                    // Let's make sure the operation is complete
                    op.waitForCompletion();
                } catch (Exception e) {}
            }
        }
    }

    private void archiveEntity(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            // Every pinned version of the collection is unpinned, starting from the reference's
            // current version, without the silent option the save offers.
            Operation<?> op = _pinManager.unpinAllCollectionVersions(unversionedReference.getCurrent(), false);
            try {
                // Let's make sure the operation is complete
                op.waitForCompletion();
            } catch (Exception e) {
                // Ignored; the resulting state is checked below.
            }

            // The state is read after the wait even if the wait threw, so an interrupted or failed
            // wait shows up as a non-COMPLETED state.
            OperationState state = op.getState();
            DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Unpin operation state %s", state);

            switch (state) {
                case COMPLETED:
                    // Success
                    try {
                        // The success reply is the latest version's entity JSON, so the page can
                        // refresh its view of the collection.
                        JSONObject rawEntityJson = entityToJSON(unversionedReference.getLatest());
                        callbackContext.success(rawEntityJson);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
                    }
                    break;
                default:
                    // Any other state is reported as a generic unknown error
                    callbackContext.error(UNKNOWN_ERROR);
                    break;
            }
        }
    }

    private void getSavedEntities(CallbackContext callbackContext) {
        // Saved entities are the collections the pin manager considers unpinnable. A null set
        // produces an empty array rather than an error.
        Set<FilteredCollection> filteredCollections = _pinManager.getCollectionsThatCanBeUnpinned();
        JSONArray returnJsonArray = new JSONArray();

        try {
            if (filteredCollections != null) {
                for (FilteredCollection filteredCollection : filteredCollections) {
                    returnJsonArray.put(entityToJSON(filteredCollection));
                }
            }

            callbackContext.success(returnJsonArray);
        } catch (JSONException e) {
            callbackContext.error(UNKNOWN_ERROR);
        }
    }

    ///// Helper Methods /////

    private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> entityNameToProductIdMap, Set<String> productIdsNeedingEntitlementUpdate) {
        // Entities with a record are mapped to that record's flag. Entities without one are
        // handled in one of two ways. With a set, they are left out and their product ids
        // collected; with null, they are reported false. Example: {A: [p1], B: [p2, p3]}, where
        // only A has an entitled record, gives {A: true} plus {p2, p3}, or {A: true, B: false}
        // with null.
        HashMap<String, Boolean> resultEntityToIsEntitledMap = new HashMap<String, Boolean>();

        for (Map.Entry<String, List<String>> productIdEntry : entityNameToProductIdMap.entrySet()) {
            String entityName = productIdEntry.getKey();
            List<String> productIds = productIdEntry.getValue();

            Entitlement existingEntitlement = _entitlementService.getExistingEntitlement(productIds);
            if ((existingEntitlement != null) && existingEntitlement.isEntitlement()) {
                // Entity returned has valid entitlement
                resultEntityToIsEntitledMap.put(entityName, true);
            } else if((existingEntitlement != null) && !existingEntitlement.isEntitlement()) {
                // Entity is not entitled. We'll add it to results with isEntitled=false
                resultEntityToIsEntitledMap.put(entityName, false);
            } else {
                // No existing entitlement, so it needs an update
                if (productIdsNeedingEntitlementUpdate != null) {
                    // Collect the productIds to refresh; no result entry is added here.
                    for (String productId : productIds) {
                        // The LinkedHashSet keeps first-seen order and drops product ids shared by
                        // several entities, so each id is refreshed only once.
                        productIdsNeedingEntitlementUpdate.add(productId);
                    }
                } else {
                    // Without a set to collect productIds in, report the entity as not entitled.
                    resultEntityToIsEntitledMap.put(entityName, false);
                }
            }
        }

        return resultEntityToIsEntitledMap;
    }

    private FilteredCollection getFilteredCollection(String parentId, String parentVersion, String parentVisibilityHash) {
        // The lookup id joins a versioned href for the parent, built by the entity factory, with
        // the visibility hash, using "::::" separators. For example, a request without a hash ends
        // in "::::NO_HASH".
        final String cqRef = _entityFactory.generateVersionedHref(parentId, parentVersion);
        final String filteredCollectionEntityId = "FilteredCollection::::" + cqRef + "::::" + parentVisibilityHash;
        FilteredCollection filteredCollection =_databaseUtils.getFilteredCollection(filteredCollectionEntityId);
        return filteredCollection;
    }


    /**
     * Unified getEntity method
     */
    private ContentElement<?> getEntity(final EntityType entityType, final String entityName, boolean forceUpdate) {
        try {
            // Looks the entity up locally by name, or creates a shell for that name. On
            // forceUpdate, it waits for checkForUpdate, switches to the latest version and applies
            // update(false). A shell still left is refreshed once. The calling thread blocks on
            // each of these operations, so the method is called only from executor tasks.
            final String entityId = _entityFactory.generateEntityId(entityType, entityName);
            if (entityType == EntityType.ARTICLE) {
                // The false argument is passed unchanged to the database lookup. When no local
                // article is found, the factory supplies a shell that the refresh below can fill.
                Article article = _databaseUtils.getLatestArticleByName(entityName, false);
                ContentElement<?> contentElement = article;
                if (contentElement == null) {
                    article = _entityFactory.getOrCreateArticle(entityName);
                    contentElement = article;
                }
                if (forceUpdate) {
                    // The reference is created with the local or shell article as its starting
                    // value, so checkForUpdate compares against that version.
                    UnversionedReference<Article> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, article);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    article = unversionedReference.getLatest();
                    contentElement = article;
                    unversionedReference.update(false);
                }
                // A shell article has no content yet. A single refresh is attempted, and an
                // article that is still a shell after it is reported as not found.
                if (article.isShell()) {
                    article.refresh().waitForCompletion();
                }
                return article.isShell() ? null : contentElement;
            } else if (entityType == EntityType.VIEW) {
                // Collections always go through their unversioned reference, so callers get a
                // FilteredCollection and not a plain Collection row.
                UnversionedReference<FilteredCollection> unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
                if (unversionedReference == null) {
                    final String message = "Missing unversionedReference";
                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, message);
                    return null;
                }

                // A shell latest version triggers an update even without forceUpdate. This is how
                // an unknown collection name becomes usable on first request.
                if (forceUpdate || unversionedReference.getLatest().isShell()) {
                    unversionedReference.checkForUpdate().waitForCompletion();
                    unversionedReference.update(false);
                }
                return unversionedReference.getLatest().isShell() ? null : (ContentElement<?>) unversionedReference.getLatest();
            } else if (entityType == EntityType.BANNER) {
                // Banners are judged by isFunctional rather than isShell. A banner that is not
                // functional after one refresh is reported as not found.
                Banner collection = _databaseUtils.getLatestBannerByName(entityName);
                if (collection == null) {
                    collection = _entityFactory.getOrCreateBanner(entityName);
                }
                if (forceUpdate) {
                    UnversionedReference<Banner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, collection);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    collection = unversionedReference.getLatest();
                    unversionedReference.update(false);
                }
                if (!collection.isFunctional()) {
                    collection.refresh().waitForCompletion();
                }
                return collection.isFunctional() ? collection : null;
            } else if (entityType == EntityType.DYNAMIC_BANNER) {
                DynamicBanner dynamicBanner = _databaseUtils.getLatestDynamicBannerByName(entityName);
                if (dynamicBanner == null) {
                    dynamicBanner = _entityFactory.getOrCreateDynamicBanner(entityName);
                }
                if (forceUpdate) {
                    UnversionedReference<DynamicBanner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, dynamicBanner);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    dynamicBanner = unversionedReference.getLatest();
                    unversionedReference.update(false);
                }
                if (dynamicBanner.isShell())
                {
                    dynamicBanner.refresh().waitForCompletion();
                }

                // As with articles, a dynamic banner that is still a shell after one refresh is
                // reported as not found.
                return dynamicBanner.isShell() ? null : dynamicBanner;
            }

            // Reached only for entity types without a branch above. Execute filters types first,
            // so this path only logs.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }

        return null;
    }

    /**
     * When no collection of this name is stored locally, a new filtered collection is created to
     * seed the reference. Otherwise null is passed as the starting value.
     */
    private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String entityId) {

        Collection localEntity = _databaseUtils.getLatestCollectionByName(entityName);
        UnversionedReference<FilteredCollection> unversionedReference;
        if (localEntity == null) {
            FilteredCollection initialCollection = _entityFactory.getOrCreateFilteredCollection(entityName);
            unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, initialCollection);
        } else {
            unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
        }

        return unversionedReference;
    }

    /**
     * Looks up the latest published Article, Collection or DynamicBanner with the given entity id.
     */
    private ContentElement<?> getEntity(String entityId) {
        // Queries the three tables in a fixed order and returns the first hit. Each query sorts on
        // the published column descending, so the newest row with that id wins. Banner rows are
        // not searched.
        try {
            // Try Article.
            final Article article = Article.getDao().queryBuilder().orderBy("published",false).where()
                    .eq("entityId", entityId).queryForFirst();
            if (article != null) {
                return article;
            }
            // Try Collection.
            Collection collection = Collection.getDao().queryBuilder().orderBy("published",false).where()
                    .eq("entityId", entityId).queryForFirst();
            // A collection found by id is resolved again by name, without a forced update, so the
            // result is the reference's latest FilteredCollection. That result may be a different
            // object from the row found here, or null if it is still a shell.
            if (collection != null) {
                // Resolve the collection by name without forcing an update
                return getEntity(EntityType.VIEW, collection.getName(), false);
            }
            // Try DynamicBanner.
            final DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder().orderBy("published",false).where().
                    eq("entityId", entityId).queryForFirst();
            if (dynamicBanner != null) {
                return dynamicBanner;
            }
        } catch (SQLException e) {
            // A database failure is logged, and the method returns null, which callers report as
            // error 40.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e,"Failed to get Entity: %s", entityId);
        }
        return null;
    }

    /**
     * Returns a local file for the image, or null when there is no href or loading fails.
     * futureTarget.get() blocks until Glide finishes, so this method is called only from executor
     * tasks.
     */
    private File getImage(DynamicSizedImageHref dynamicSizedImageHref, ContentElement<?> contentElement, int width, int height) {
        File file;
        if (dynamicSizedImageHref == null) {
            file = null;
        } else {
            try {
                // The sized href is chosen for the requested width and height, scaled by the
                // device's image size percent. Both the sized and the default hrefs are resolved
                // against the element's own href before being handed to DpsGlideUrl.
                String downSampledHref = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), dynamicSizedImageHref.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
                String originalHref = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), dynamicSizedImageHref.getDefaultHref());

                FutureTarget<File> futureTarget = Glide.with(MainApplication.getAppContext())
                        .load(new DpsGlideUrl(contentElement, null, downSampledHref, originalHref))
                        .downloadOnly(width, height);

                file = futureTarget.get();
            } catch (ExecutionException | InterruptedException | IOException e) {
                file = null;
            }
        }
        return file;
    }

    /**
     * A null element yields null. The instanceof checks run in order, so a FilteredCollection is
     * reported as a collection. Only articles and dynamic banners add a rootPath file URI. Any
     * other ContentElement type gets only its id.
     */
    private JSONObject entityToJSON(ContentElement<?> contentElement) throws JSONException {
        JSONObject json = null;
        if (contentElement == null) {
            json = null;
        } else {
            json = new JSONObject();
            json.put("id", contentElement.getEntityId());
            if (contentElement instanceof Article) {
                json.put("type", "article");
                json.put("metadata", getArticleMetadata((Article) contentElement));
                json.put("rootPath", Uri.fromFile(((Article) contentElement).getRoot()).toString());
            } else if (contentElement instanceof Collection) {
                json.put("type", "collection");
                json.put("metadata", getCollectionMetadata((Collection) contentElement));
            } else if (contentElement instanceof Banner) {
                json.put("type", "banner");
                json.put("metadata", getBannerMetadata((Banner) contentElement));
            } else if (contentElement instanceof DynamicBanner) {
                json.put("type", "dynamicBanner");
                json.put("metadata", getDynamicBannerMetadata((DynamicBanner) contentElement));
                json.put("rootPath", Uri.fromFile(((DynamicBanner) contentElement).getRoot()).toString());
            }
        }
        return json;
    }

    /**
     * hasNextPage is true exactly when the leading chunk has a next page. The entity list is built
     * from the leading chunk's elements only, each turned into entity JSON by parse().
     */
    private JSONObject collectionChunksToJSON(IChunkList chunkList) throws JSONException {
        JSONObject json = null;
        if (chunkList == null) {
            json = null;
        } else {
            json = new JSONObject();
            json.put("hasNextPage", chunkList.getLeadingChunk().getNextPage() != null);
            final LinkedList<CollectionElement> collectionElements = chunkList.getLeadingChunk().getElements();
            json.put("entities", parse(collectionElements));
        }
        return json;
    }

    /**
     * Collection metadata adds the shared content fields plus issue, download, navigation, reading
     * position and product fields.
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        JSONObject json = null;
        if (collection == null) {
            json = null;
        } else {
            json = new JSONObject();
            addContentElementMetadata(json, collection);
            json.put("isIssue", collection.isIssue());
            json.put("allowDownload", collection.isPinnable());
            json.put("openTo", parse(collection.getOpenTo()));
            json.put("readingPosition", parse(collection.getReadingPosition()));
            json.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
            json.put("productIds", parse(collection.getProductIds()));
            if (collection instanceof FilteredCollection) {
                 // visibilityHash appears only for filtered collections, and is an empty string
                 // when they carry no filtered data.
                 json.put("visibilityHash", ((FilteredCollection)collection).getFilteredCollectionData() == null ? "" : ((FilteredCollection)collection).getFilteredCollectionData().getVisibilityHash());
            }
        }
        return json;
    }

    private JSONObject getArticleMetadata(Article article) throws JSONException {
        JSONObject json = null;
        if (article == null) {
            json = null;
        } else {
            json = new JSONObject();
            // Articles get the dynamic content fields and shared fields, plus their text and
            // browse-page visibility.
            addDynamicContentMetadata(json, article);
            json.put("articleText", parse(article.getArticleText()));
            json.put("hideFromBrowsePage", article.hideFromBrowsePage());
        }
        return json;
    }

    private JSONObject getBannerMetadata(Banner banner) throws JSONException {
        JSONObject json = null;
        if (banner == null) {
            json = null;
        } else {
            json = new JSONObject();
            addContentElementMetadata(json, banner);
            // tapAction goes through parse(), so an enum is written by its name and a missing
            // value as JSON null.
            json.put("tapAction", parse(banner.getTapAction()));
        }
        return json;
    }

    private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException {
        JSONObject json = null;
        if (dynamicBanner == null) {
            json = null;
        } else {
            json = new JSONObject();
            // Dynamic banners carry only the dynamic content and shared content fields, with
            // nothing of their own.
            addDynamicContentMetadata(json, dynamicBanner);
        }

        return json;
    }

    private void addDynamicContentMetadata(JSONObject json, DynamicContent dynamicContent) throws JSONException {
        // The shared content element fields are written first, then the author and advertising
        // fields specific to dynamic content.
        addContentElementMetadata(json, dynamicContent);
        json.put("author", parse(dynamicContent.getAuthor()));
        json.put("authorUrl", parse(dynamicContent.getAuthorUrl()));
        json.put("accessState", parse(dynamicContent.getAccessState()));
        json.put("isAd", dynamicContent.isAd());
        json.put("adType", parse(dynamicContent.getAdType()));
        json.put("adCategory", parse(dynamicContent.getAdCategory()));
        json.put("advertiser", parse(dynamicContent.getAdvertiser()));
    }

    private void addContentElementMetadata(JSONObject json, ContentElement<?> contentElement) throws JSONException {
        // Every value goes through parse() or dateToJson(), so a missing value keeps its key with
        // JSON null instead of being dropped.
        json.put("department", parse(contentElement.getDepartment()));
        json.put("importance", parse(contentElement.getImportance()));
        json.put("keywords", parse(contentElement.getKeywords()));
        json.put("title", parse(contentElement.getTitle()));
        json.put("shortTitle", parse(contentElement.getShortTitle()));
        json.put("shortAbstract", parse(contentElement.getShortAbstract()));
        json.put("availabilityDate", dateToJson(contentElement.getAvailabilityDate()));
        json.put("socialShareUrl", parse(contentElement.getSocialSharingUrl()));
        json.put("category", parse(contentElement.getCategory()));
        json.put("abstract", parse(contentElement.getAbstract()));

        json.put("published", dateToJson(contentElement.getPublished()));
        json.put("modified", dateToJson(contentElement.getModified()));
        json.put("created", dateToJson(contentElement.getCreated()));

        json.put("version", parse(contentElement.getVersion()));
        json.put("entityName", parse(contentElement.getName()));
        json.put("url", parse(contentElement.getUrl()));
    }

    private Object dateToJson(Date date) throws JSONException {
        // parse() has no Date case, so a non-null Date object is stored in the JSON as it is, and
        // null becomes JSON null.
        return parse(date);
    }

    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entityToIsEntitledMap) throws JSONException {
        // Produces one {entityName, isEntitled} object per map entry. The order follows HashMap
        // iteration, not the order of the request.
        JSONArray retArray = new JSONArray();

        for (Map.Entry<String, Boolean> entityIsEntitled : entityToIsEntitledMap.entrySet()) {
            JSONObject obj = new JSONObject();
            obj.put("entityName", entityIsEntitled.getKey());
            obj.put("isEntitled", entityIsEntitled.getValue().booleanValue());

            retArray.put(obj);
        }

        return retArray;
    }

    /**
     * null becomes JSONObject.NULL so that keys are kept, and enums become their toString() text.
     * Lists are converted element by element, so for example a list of "a" and null gives a
     * JSONArray of "a" and JSON null. Collection elements become entity JSON, and anything else is
     * returned unchanged.
     */
    private Object parse(Object obj) throws JSONException {
        Object retObj;
        if (obj == null) {
            retObj = JSONObject.NULL;
        } else if (obj instanceof Enum) {
            retObj = obj.toString();
        } else if (obj instanceof java.util.List) {
            JSONArray ja = new JSONArray();
            for (Object o : (List<?>) obj) {
                ja.put(parse(o));
            }
            retObj = ja;
        } else if (obj instanceof CollectionElement) {
            retObj = entityToJSON(((CollectionElement) obj).getContentElement());
        } else {
            retObj = obj;
        }
        return retObj;
    }
}
