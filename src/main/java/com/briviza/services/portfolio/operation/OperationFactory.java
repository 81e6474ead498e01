/*
 * Builds the portfolio's operations through one singleton factory. The operations cover sign-in
 * and sign-out, manifest and shared-resource download and parse, refresh, update and visibility
 * checks, pinning, purging, purchasing and prefetch. Most create methods follow the same four
 * steps: construct the operation with its arguments and any collaborators held here, inject its
 * remaining fields through the application object graph, call postConstruct, then set the owning
 * model object. The factory's own fields are filled by field injection after its empty constructor
 * returns. Some lists and buckets receive the factory itself so they can create their child
 * operations through it.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.operation.collection.CollectionElementsDownloadOperationBucket;
import com.briviza.services.portfolio.operation.collection.CollectionLoadElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperation;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationList;
import com.briviza.services.portfolio.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.briviza.services.portfolio.operation.download.DynamicContentUpdateOperationList;
import com.briviza.services.portfolio.operation.download.ManifestJsonDownloadOperation;
import com.briviza.services.portfolio.operation.download.ManifestJsonParseOperation;
import com.briviza.services.portfolio.operation.download.ManifestXmlDownloadOperation;
import com.briviza.services.portfolio.operation.download.ManifestXmlParseOperation;
import com.briviza.services.portfolio.operation.download.RefreshProductIdsOperation;
import com.briviza.services.portfolio.operation.download.SetSharedResourcesOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperationList;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonParseOperation;
import com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationBucket;
import com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationList;
import com.briviza.services.portfolio.operation.pinning.ClearPinFlagsOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionArticlesOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionBrowsePageOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.operation.pinning.PinCollectionPagedChunksOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinInProgressOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedWithErrorOperation;
import com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperation;
import com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperationList;
import com.briviza.services.portfolio.operation.prefetch.PrefetchCardOperationList;
import com.briviza.services.portfolio.operation.purge.AbstractPurgeOperation;
import com.briviza.services.portfolio.operation.purge.CollectionPurgeOperation;
import com.briviza.services.portfolio.operation.purge.DynamicContentPurgeOperation;
import com.briviza.services.portfolio.operation.purge.SharedResourcePurgeOperation;
import com.briviza.services.portfolio.operation.purge.UpdateAccessedTimeOperation;
import com.briviza.services.portfolio.operation.refresh.CollectionRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.LayoutRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.SearchRefreshOperation;
import com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.briviza.services.portfolio.operation.update.CollectionUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.CollectionVisibilityCheckOperation;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.PublicationUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.SharedResourceUpdateCheckOperation;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means one object graph hands the same factory, with the same injected
 * collaborators, to every caller that asks that graph.
 */
@Singleton
public class OperationFactory {

    /**
     * Every operation this factory creates is injected through this graph, so it must be set
     * before any create method runs.
     */
    @Inject ObjectGraph _applicationGraph;
    /**
     * Collaborators from here down are passed explicitly only to the constructors that take them.
     * Operations get any other dependencies through the inject call on the application graph.
     */
    @Inject DpsDownloadManager _downloadManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject StreamFactory _streamFactory;
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject DynamicContentManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * The constructor is empty because all state arrives by field injection afterwards. A factory
     * built with new outside the graph keeps every field null, so its first inject call would
     * throw NullPointerException.
     */
    @Inject public OperationFactory() { /*Empty */ }

    /**
     * The credentials go to the constructor, while the authentication model is attached as owner
     * only after injection and postConstruct. The operation therefore has no owner while
     * postConstruct runs.
     */
    public SignInOperation createSignIn(AuthenticationModel authenticationModel, String userName,
        String password)
    {
        SignInOperation ret = new SignInOperation(userName, password);
        // Injection comes before postConstruct so that every injected field is already set when
        // postConstruct reads it. The same order is kept in each create method below that calls
        // postConstruct.
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(authenticationModel);
        return ret;
    }

    /**
     * This follows the same sequence as sign-in, with no input other than the owning
     * authentication model.
     */
    public SignOutOperation createSignOut(AuthenticationModel authenticationModel) {
        SignOutOperation ret = new SignOutOperation();
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(authenticationModel);
        return ret;
    }

    /**
     * Unlike sign-in and sign-out, this parse operation receives its file, database, stream and
     * reader helpers from this factory's fields through the constructor. The dynamic content
     * becomes its owner, with true as the second argument.
     */
    public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent)
    {
        ManifestXmlParseOperation ret = new ManifestXmlParseOperation(dynamicContent, _fileUtils,
            _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent, true);
        return ret;
    }

    /**
     * An IOException raised while building or initialising the operation propagates to the caller,
     * and no operation is returned.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent dynamicContent,
            Collection collection) throws IOException
    {
        ManifestXmlDownloadOperation ret = new ManifestXmlDownloadOperation(dynamicContent, collection,
            _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent, true);
        return ret;
    }

    /**
     * This operation both downloads and parses, so it takes the widest set of collaborators among
     * the dynamic-content operations here. The progress listener is passed through unchanged.
     */
    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(DynamicContent dynamicContent,
            Collection parentCollection,
            FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws IOException
    {
        DynamicContentDownloadAndParseOperation ret = new DynamicContentDownloadAndParseOperation(
            dynamicContent, parentCollection, downloadTaskProgressListener,
            _downloadManager, _threadUtils, _settingsService,
            _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent, true);
        return ret;
    }

    /**
     * Accepts an entity of any type parameter, and that same entity becomes the owner.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        EntityRefreshOperation ret = new EntityRefreshOperation(entity);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(entity, true);
        return ret;
    }

    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation ret = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * Unlike the other refresh operations, this one also receives the search and collection
     * analytics event helpers through its constructor.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        SearchRefreshOperation ret = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }


    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation ret = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(layout, true);
        return ret;
    }

    /**
     * The diamond infers the type argument for the generic operation, but the method returns a raw
     * type, so callers lose the reference's type parameter.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entity) {
        EntityUpdateCheckOperation ret = new EntityUpdateCheckOperation<>(entity);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(entity, true);
        return ret;
    }

    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
        PublicationUpdateCheckOperation ret = new PublicationUpdateCheckOperation(entity);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(entity, true);
        return ret;
    }

    /**
     * isTopLevelCollection and forceCheck pass straight through to the operation; the factory does
     * not inspect them.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(
        UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceCheck)
    {
        CollectionUpdateCheckOperation ret = new CollectionUpdateCheckOperation(collection, isTopLevelCollection, forceCheck);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        CollectionVisibilityCheckOperation ret = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * The descriptor goes only to the constructor, and the collection alone becomes the owner.
     */
    public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(
        Collection collection, CollectionDescriptor collectionDesc)
    {
        CollectionShellInPlaceUpdateOperation ret = new CollectionShellInPlaceUpdateOperation(collection, collectionDesc);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * The owner here is the paged chunk, not a collection, and the load option is passed through
     * unchanged.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(
        ISignalingPagedChunk collectionChunk, ISignalingPagedChunk.LoadMoreOption loadOption)
    {
        CollectionLoadMoreElementsOperation ret = new CollectionLoadMoreElementsOperation(collectionChunk, loadOption);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collectionChunk, true);
        return ret;
    }

    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(
        Collection collection, LoadAtTarget loadAtTarget)
    {
        CollectionLoadElementsOperation ret = new CollectionLoadElementsOperation(
            collection, loadAtTarget);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * Returns the OperationList base type. setOwner is called with the owner alone, whereas many
     * single operations here pass true as a second argument.
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, DynamicContent content, boolean isPrefetch)
    {
        DynamicContentUpdateAndDownloadOperationList ret = new DynamicContentUpdateAndDownloadOperationList(collection, collectionElement, content, isPrefetch);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(content);
        return ret;
    }

    public OperationList createDynamicContentUpdateOperationList(DynamicContent content, Collection collection)
    {
        DynamicContentUpdateOperationList ret = new DynamicContentUpdateOperationList(content, collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(content);
        return ret;
    }

    /**
     * The parameter order differs from the constructor's. This method takes the content before the
     * collection element, but the bucket constructor takes the collection element first, so
     * reordering these arguments needs care.
     */
    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(
        DynamicContent content, CollectionElement collectionElement, boolean isPrefetch)
    {
        DynamicContentDownloadAndParseOperationBucket ret = new DynamicContentDownloadAndParseOperationBucket(
            collectionElement, content, isPrefetch);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(content);
        return ret;
    }

    /**
     * Passes this factory into the list so that the list can create its child operations through
     * the same factory and graph.
     */
    public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent,
            CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            boolean isPrefetch)
    {
        DynamicContentDownloadAndParseOperationList ret = new DynamicContentDownloadAndParseOperationList(
            dynamicContent, collectionElement, progressListener, isPrefetch, this);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent);
        return ret;
    }

    /**
     * Picks the concrete purge operation by runtime type and returns it as the shared abstract
     * type.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        AbstractPurgeOperation ret;
        // The checks run in this order, so an object that matches more than one type gets the
        // operation for the first match. For example, a SharedResource that is not DynamicContent
        // yields a SharedResourcePurgeOperation.
        if (purgeable instanceof DynamicContent) {
            ret = new DynamicContentPurgeOperation((DynamicContent)purgeable);
        }
        else if (purgeable instanceof SharedResource) {
            ret = new SharedResourcePurgeOperation((SharedResource)purgeable);
        }
        else if (purgeable instanceof Collection) {
            ret = new CollectionPurgeOperation((FilteredCollection)purgeable);
        } 
        else {
            // Any other Purgeable type fails fast here. A null purgeable matches no instanceof
            // test and reaches getClass, which throws NullPointerException instead of this
            // exception.
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }

        // Injection, postConstruct and ownership run once on whichever subclass was chosen, all
        // through the abstract type.
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(purgeable, true);
        return ret;
    }

    /**
     * accessedTime is forwarded exactly as given; this method applies no unit or range check.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
        UpdateAccessedTimeOperation ret = new UpdateAccessedTimeOperation(purgeable, accessedTime);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(purgeable, true);
        return ret;
    }

    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        RefreshEntitlementsOperation ret = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(contentElement, true);
        return ret;
    }

    /**
     * Unlike the entitlements refresh above, the owner is set with the single-argument setOwner
     * form.
     */
    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        RefreshOffersOperation ret = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(contentElement);
        return ret;
    }

    /**
     * The purchasing service is used only as the owner. The constructor receives just the product
     * id and the activity.
     */
    public PurchaseOperation createPurchaseOperation(
        PurchasingService purchasingService, String productId, DpsActivity dpsActivity)
    {
        PurchaseOperation ret = new PurchaseOperation(productId, dpsActivity);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(purchasingService);
        return ret;
    }

    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        RefreshProductIdsOperation ret = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(article, true);
        return ret;
    }

    /**
     * Builds a SharedResourcesDownloadOperationList for the given content and collection element,
     * owned by the dynamic content.
     */
    public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent,
          CollectionElement collectionElement,
          FileListDownloadOperation.DownloadTaskProgressListener progressListener,
          boolean isPrefetch)
    {
        SharedResourcesDownloadOperationList ret = new SharedResourcesDownloadOperationList(
            dynamicContent, collectionElement, progressListener, isPrefetch);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent);
        return ret;
    }

    /**
     * setOwner takes only the content here, while the XML manifest download above passes true as
     * well.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent,
      Collection collection) throws IOException
    { 
        ManifestJsonDownloadOperation ret = new ManifestJsonDownloadOperation(
            dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent);
        return ret;
    }

    public ManifestJsonParseOperation createManifestJsonParseOperation(CollectionElement collectionElement,
        DynamicContent dynamicContent)
    {
        ManifestJsonParseOperation ret = new ManifestJsonParseOperation(collectionElement, dynamicContent,
            _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent);
        return ret;
    }

    /**
     * The whole list of shared resources goes to the bucket, but the dynamic content, not any
     * single resource, becomes the owner.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
        Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources,
        FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        SharedResourcesDownloadOperationBucket ret = new SharedResourcesDownloadOperationBucket(
            collection, dynamicContent, sharedResources, progressListener);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent);
        return ret;
    }

    /**
     * Unlike the bucket above, the owner here is the single shared resource rather than the
     * dynamic content.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(
        Collection collection, DynamicContent dynamicContent, SharedResource sharedResource,
        FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        SharedResourceDownloadOperationList ret = new SharedResourceDownloadOperationList(
            collection, dynamicContent, sharedResource, progressListener);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(sharedResource);
        return ret;
    }

    /**
     * This is one of the few operations that receives the background executor in addition to the
     * download manager and thread utilities.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(
        Collection collection, DynamicContent dynamicContent, SharedResource sharedResource)
        throws IOException
    {
        SharedResourceJsonDownloadOperation ret = new SharedResourceJsonDownloadOperation(
            collection, dynamicContent, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(sharedResource, true);
        return ret;
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource)
    {
        SharedResourceJsonParseOperation ret = new SharedResourceJsonParseOperation(sharedResource,
            _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(sharedResource, true);
        return ret;
    }

    /**
     * This operation receives the download, threading, settings, database, file, stream and
     * JSON-reader collaborators together, so it can fetch and process a shared resource without
     * other operations from this factory.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource,
        FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
    {
        SharedResourceDownloadOperation ret = new SharedResourceDownloadOperation(
            sharedResource, progressListener, _downloadManager, _executor, _threadUtils, _settingsService,
            _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(sharedResource, true);
        return ret;
    }

    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
        SetSharedResourcesOperation ret = new SetSharedResourcesOperation(dynamicContent);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(dynamicContent, true);
        return ret;
    }

    /**
     * The device utilities are passed only to this pinning operation.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(
        FilteredCollection collection, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
        throws IOException
    {
        PinCollectionBrowsePageOperation ret = new PinCollectionBrowsePageOperation(
            collection, progressListener, _downloadManager, _executor, _threadUtils,
            _settingsService, _deviceUtils);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * isSilent passes straight through to the list, and the collection becomes the owner through
     * the single-argument form.
     */
    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement,
        FilteredCollection collection, boolean isSilent)
    {
        PinCollectionOperationList ret =
            new PinCollectionOperationList(collectionElement, collection, isSilent);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection);
        return ret;
    }

    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(
        FilteredCollection collection, boolean isSilent)
    {
        SetPinInProgressOperation ret = new SetPinInProgressOperation(collection, isSilent);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * This method and the two that follow each wrap a single pin-state change for the collection.
     * They take only the collection, and it becomes their owner with true.
     */
    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        SetPinnedOperation ret = new SetPinnedOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection)
    {
        SetPinnedWithErrorOperation ret = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        ClearPinFlagsOperation ret = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * The signal factory is handed to the constructor along with the collection element and the
     * collection.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(
        CollectionElement collectionElement, FilteredCollection collection)
    {
        PinCollectionArticlesOperation ret = new PinCollectionArticlesOperation(
            collectionElement, collection, _signalFactory);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(
        FilteredCollection collection)
    {
        PinCollectionDynamicBannersOperationList ret =
            new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection);
        return ret;
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(
        FilteredCollection collection)
    {
        PinCollectionPagedChunksOperation ret = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        UnpinCollectionOperation ret = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, true);
        return ret;
    }

    /**
     * This is the only create method that passes false as the second setOwner argument; every
     * other two-argument call here passes true. userInitiated passes straight through to the list.
     */
    public UnpinCollectionOperationList createUnpinCollectionOperationList(FilteredCollection collection, boolean userInitiated) {
        UnpinCollectionOperationList ret = new UnpinCollectionOperationList(collection, userInitiated);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection, false);
        return ret;
    }

    public OperationBucket createCollectionElementsDownloadOperationBucket(
        CollectionElement collectionElement, FilteredCollection collection)
    {
        CollectionElementsDownloadOperationBucket ret =
            new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection);
        return ret;
    }

    /**
     * The owner is the card's content element, not the card itself, and this factory is passed in
     * so the list can create child operations. A null card fails at getContentElement at the
     * latest.
     */
    public OperationList createPrefetchCardOperationsList(Card card) {
        PrefetchCardOperationList ret = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(card.getContentElement());
        return ret;
    }

    /**
     * The operation is only injected. postConstruct and setOwner are not called, so it is returned
     * without an owner.
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation()
    {
        DownloadAndParseArticlesJsonOperation ret = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(ret);
        return ret;
    }

    /**
     * Receives this factory and the shared-resource utilities, so the bucket can create
     * per-resource update checks through the same graph.
     */
    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection)
    {
        CollectionSharedResourceUpdateCheckOperationBucket ret = new CollectionSharedResourceUpdateCheckOperationBucket(
            collection, this, _sharedResourceUtils);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection);
        return ret;
    }

    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection)
    {
        CollectionSharedResourceUpdateCheckOperation ret = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(collection);
        return ret;
    }

    /**
     * The reference becomes the owner, and the main collection is only passed to the constructor.
     */
    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> sharedResourceRef, Collection mainCollection)
    {
        SharedResourceUpdateCheckOperation ret = new SharedResourceUpdateCheckOperation(sharedResourceRef, mainCollection);
        _applicationGraph.inject(ret);
        ret.postConstruct();
        ret.setOwner(sharedResourceRef);
        return ret;
    }
}
