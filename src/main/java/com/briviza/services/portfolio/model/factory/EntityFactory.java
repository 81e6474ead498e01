/*
 * Finds or creates the app's model objects: publications, articles, banners, collections, layouts,
 * card templates, shared resources, join rows, chunks, references and preflight accounts. Each
 * getOrCreate method first queries the model class's DAO under a key of the form type name, four
 * colons, self href, and builds a new object only when nothing is found or the query throws. Every
 * object built here is injected from the application graph before its postConstruct call, except
 * where noted. Name-based variants first build a shell descriptor from HttpUtils href templates,
 * the SettingsService segment and generateEntityId. Lookup and creation for one type are
 * serialized by a factory-level lock held outside the model's DATABASE_LOCK.
 */
package com.briviza.services.portfolio.model.factory;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementDescriptor;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionChunks;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.FilteredCollectionChunks;
import com.briviza.services.portfolio.model.FilteredCollectionData;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.PagedChunk;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.joins.ArticleSharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.BannerDescriptor;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicBannerDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.model.vo.SharedResourceDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means every caller shares the lock objects below; without it, two factory
 * instances could look up and create the same href at once.
 */
@Singleton
public class EntityFactory
{
  /**
   * Injects every object this factory constructs, always before postConstruct so that method can
   * rely on injected fields.
   */
  @Inject
  ObjectGraph _applicationGraph;
  
  /**
   * Builds entity hrefs from type, name and segment, and expands the urn and versioned-href
   * templates.
   */
  @Inject
  HttpUtils _httpUtils;
  
  @Inject
  OperationFactory _operationFactory;
    
  /**
   * Supplies the device segment used in every href and the project id used in every generated urn.
   */
  @Inject
  SettingsService _settingsService;
  
  /**
   * The injector calls this no-argument constructor and sets the fields afterwards, so the
   * injected fields are still null while the constructor runs.
   */
  @Inject
  public EntityFactory()
  {
  }
  
  /**
   * These monitors serialize the lookup-then-create steps of the matching methods; within this
   * class a model's DATABASE_LOCK is only ever taken inside one of them, never around one.
   */
  private final Object _articleLock = new Object();
  private final Object _bannerLock = new Object();
  private final Object _dynamicBannerLock = new Object();
  private final Object _cardLock = new Object();
  private final Object _layoutCardTemplateLock = new Object();
  private final Object _collectionLock = new Object();
  private final Object _filteredCollectionDataLock = new Object();
  private final Object _filteredCollectionLock = new Object();
  private final Object _collectionElementLock = new Object();
  private final Object _layoutLock = new Object();
  private final Object _publicationLock = new Object();
  private final Object _preflightMasterAccountsLock = new Object();
  private final Object _sharedResourceLock = new Object();
  private final Object _articleSharedResourceLock = new Object();  
  
  /**
   * Dispatches on the descriptor's runtime class. A CollectionDescriptor yields the
   * FilteredCollection from getOrCreateFilteredCollection, not the plain Collection. Any unlisted
   * descriptor type, or a null descriptor, falls through to null.
   */
  public Entity<?> getOrCreateEntity(EntityDescriptor desc)
  {
    return desc instanceof PublicationDescriptor ?    getOrCreatePublication((PublicationDescriptor) desc) :
           desc instanceof ArticleDescriptor     ?    getOrCreateArticle((ArticleDescriptor) desc) :
           desc instanceof BannerDescriptor      ?    getOrCreateBanner((BannerDescriptor) desc) :
           desc instanceof DynamicBannerDescriptor ?  getOrCreateDynamicBanner((DynamicBannerDescriptor) desc) :
           desc instanceof CollectionDescriptor  ?    getOrCreateFilteredCollection((CollectionDescriptor) desc) :
           desc instanceof LayoutDescriptor      ?    getOrCreateLayout((LayoutDescriptor) desc) :
           desc instanceof CardTemplateDescriptor ?   getOrCreateCardTemplate((CardTemplateDescriptor) desc) :
             null;
  }
  
  /**
   * Only checks existence, building nothing. It uses the same "Type::::selfHref" keys as the
   * getOrCreate methods, so a true result means those methods would find a stored object. Unlisted
   * descriptor types, and an SQLException (which is logged), both give false.
   */
  public boolean hasEntity(EntityDescriptor desc)
  {
    try
    {
      if (desc instanceof PublicationDescriptor)
      {
        synchronized (Publication.DATABASE_LOCK)
        {
          return Publication.getDao().idExists("Publication::::" + desc.selfHref);
        }
      }
      else if (desc instanceof ArticleDescriptor)
      {
        synchronized (Article.DATABASE_LOCK)
        {
          return Article.getDao().idExists("Article::::" + desc.selfHref);
        }
      }
      else if (desc instanceof CollectionDescriptor)
      {
        synchronized (Collection.DATABASE_LOCK)
        {
          return Collection.getDao().idExists("Collection::::" + desc.selfHref);
        }
      }
      else if (desc instanceof LayoutDescriptor)
      {
        synchronized (Layout.DATABASE_LOCK)
        {
          return Layout.getDao().idExists("Layout::::" + desc.selfHref);
        }
      }
      else if (desc instanceof CardTemplateDescriptor)
      {
        synchronized (CardTemplate.DATABASE_LOCK)
        {
          return CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
        }
      }
      else if (desc instanceof BannerDescriptor)
      {
        synchronized (Banner.DATABASE_LOCK)
        {
          return Banner.getDao().idExists("Banner::::" + desc.selfHref);
        }
      }
      else if (desc instanceof DynamicBannerDescriptor)
      {
        synchronized (DynamicBanner.DATABASE_LOCK)
        {
          return DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
        }
      }
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
    }
    return false;
  }
  
  /**
   * Loads the stored unfiltered Collection and asks it for the variant keyed by the descriptor's
   * visibility hash, or by null when the descriptor is not filterable. A missing collection or a
   * failed query gives false.
   */
  public boolean hasFilteredCollection(CollectionDescriptor desc)
  {
    try
    {
      synchronized (Collection.DATABASE_LOCK)
      {
        Collection unfilteredCollection = Collection.getDao().queryForId("Collection::::" + desc.selfHref);
        if(unfilteredCollection != null)
          return unfilteredCollection.hasFilteredCollection(desc.isFilterable() ? desc.contentVisibilityResponse.hash : null);
      }
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Collection for the database");
    }
    return false;
  }
  
  /**
   * Create a new shell <code>Publication</code>
   * 
   * @param  projectId the project ID of the <code>Publication</code>
   * @param  selfHref  the "self" link (absolute or relative URL) to the <code>Publication</code>
   */
  public Publication createPublication(String projectId, String selfHref)
  {
    // The shell has a single "self" link. For example, projectId "p1" gives name "p1",
    // publicationId "p1" and entityId "urn:p1", with selfHref stored both in the link and on the
    // descriptor.
    PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
    shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
    
    LinkDescriptor ld = new LinkDescriptor();
    ld.name = "self";
    ld.href = selfHref;
    shellPublicationDescriptor.links.put(ld.name, ld);
    
    shellPublicationDescriptor.isShell = true;
    shellPublicationDescriptor.name = projectId;
    shellPublicationDescriptor.entityId = "urn:"+projectId;
    shellPublicationDescriptor.publicationId = projectId;
    shellPublicationDescriptor.selfHref = selfHref;

    // No DAO lookup happens on this path, so two calls with the same href return two separate
    // Publication objects.
    return createPublication(shellPublicationDescriptor);
  }
  
  /**
   * An SQLException is treated like a missing row, so a failed query leads to creating a new
   * Publication instead of failing.
   */
  public Publication getOrCreatePublication(PublicationDescriptor desc)
  {
    synchronized(_publicationLock)
    {
    Publication publication = null;  
    synchronized(Publication.DATABASE_LOCK)
    {
      try
      {      
        publication = Publication.getDao().queryForId("Publication::::" + desc.selfHref);
      }
      catch (SQLException ex)
      {
        // Just return null
      }
    }
      
    if(publication == null)
      publication = createPublication(desc);  
    return publication;
    }
  }
  
  /**
   * Re-entering _publicationLock is harmless when the caller is getOrCreatePublication, because
   * Java monitors are reentrant.
   */
  private Publication createPublication(PublicationDescriptor publicationDescriptor)
  {
    synchronized(_publicationLock)
    {
      Publication newPublication = new Publication(publicationDescriptor);
      // Injection must come before postConstruct, which may use the injected fields.
      _applicationGraph.inject(newPublication); // get injected items if we have to create one
      newPublication.postConstruct();
      return newPublication;
    }
  }
  
  /**
   * Builds the href with the same createGetEntityHref call used by getOrCreateArticle(String), so
   * a created shell has exactly the key a later name lookup queries.
   */
  private Article createArticle(String entityName)
  {
    synchronized(_articleLock)
    {
      ArticleDescriptor descriptor = new ArticleDescriptor();
      descriptor.isShell = true;
      descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
      descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
      descriptor.name = entityName;
      
      return createArticle(descriptor);
    } 
  }
  
  /**
   * Find or create the <code>Article</code> with the given name.
   * @param entityName the name of the <code>Article</code>
   * 
   * @return the found or newly created <code>Article</code>
   */
  public Article getOrCreateArticle(String entityName)
  {
    // A null name skips the lookup and creates a shell whose entityId is null, because
    // generateEntityId returns null for a null name.
    synchronized(_articleLock)
    {
      Article article = null;
      if (entityName != null)
      {
        synchronized(Article.DATABASE_LOCK)
        {
          try
          {      
            // The key is rebuilt from the current segment name, so the same name under a different
            // segment maps to a different stored Article.
            article = Article.getDao().queryForId("Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName()));
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
      
      if(article == null)
        article = createArticle(entityName);  
      return article;
    } 
  }
  
  /**
   * Create a new <code>Article</code>
   * 
   * @param  articleDescriptor  the descriptor of the <code>Article</code>
   */
  private Article createArticle(ArticleDescriptor articleDescriptor)
  {
    // Takes no lock itself; both public callers already hold _articleLock.
    Article newArticle = new Article(articleDescriptor);
    _applicationGraph.inject(newArticle); // get injected items if we have to create one
    newArticle.postConstruct();
    return newArticle;
  }
  
  public Article getOrCreateArticle(ArticleDescriptor articleDescriptor)
  {
    synchronized(_articleLock)
    {
      Article article = null;
      // Sideloaded descriptors bypass the lookup, so they always get a fresh Article even if one
      // with the same href is stored.
      if (!articleDescriptor.isSideloaded)
      {
        synchronized(Article.DATABASE_LOCK)
        {
          try
          {      
            article = Article.getDao().queryForId("Article::::" + articleDescriptor.selfHref);
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
        
      if(article == null)
        article = createArticle(articleDescriptor);
      return article;
    }
  }
  
  /**
   * Always constructs; callers do any lookup or locking.
   */
  private Collection createCollection(CollectionDescriptor collectionDescriptor)
  {
    Collection newCollection = new Collection(collectionDescriptor);
    _applicationGraph.inject(newCollection); // get injected items if we have to create one
    newCollection.postConstruct();
    return newCollection;
  }
  
  /**
   * Public with no lock or lookup; each call returns a new FilteredCollection wrapping the given
   * collection and data.
   */
  public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data)
  {
    FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
    _applicationGraph.inject(newCollection); // get injected items if we have to create one
    newCollection.postConstruct();
    return newCollection;
  }
  
  /**
   * Returns the stored collection when found, possibly after a synchronous in-place update;
   * otherwise it creates one. Sideloaded descriptors, like articles, skip the lookup.
   */
  public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor)
  {
    Collection collection = null;

    synchronized(_collectionLock)
    {
      if (!collectionDescriptor.isSideloaded)
      {
        synchronized(Collection.DATABASE_LOCK)
        {
          try
          {      
            collection = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
      
      if (collection != null)
      {
        /* Shell-to-shell in-place update when the version changed, skipped while a refresh
         * or an update check is already changing the collection's state.
         */
        Operation<?> currentStateChangingOperation = collection.getCurrentStateChangingOperation();
       
        // Objects.equals treats two null versions as equal. For example, stored version "3" with
        // incoming "4" and no running operation triggers the update, while matching versions,
        // either side not being a shell, or a running refresh or update check skips it.
        if (collection.isShell() && collectionDescriptor.isShell && !Objects.equals(collectionDescriptor.version, collection.getVersion()) 
          && !(currentStateChangingOperation instanceof EntityRefreshOperation) && !(currentStateChangingOperation instanceof EntityUpdateCheckOperation))
        {    
          try
          {
            // start() followed by waitForCompletion() blocks this thread while _collectionLock is
            // held, so other collection lookups wait for the update to finish.
            CollectionShellInPlaceUpdateOperation op = _operationFactory.createCollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
            op.start();
            op.waitForCompletion();
          }
          catch(Exception ex)
          {
            // The failure is only logged, and the already-stored collection is still returned
            // below.
            DpsLog.e(DpsLogCategory.OPERATIONS, ex);
          }
        }
      }
      
      if(collection == null)
        collection = createCollection(collectionDescriptor);
      
      return collection;
    }
  }
  
  public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
  {
    // Lock order here is _filteredCollectionLock, then _collectionLock inside
    // getOrCreateCollection, then Collection.DATABASE_LOCK.
    synchronized(_filteredCollectionLock)
    {
      return getOrCreateCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
    }
  }
  
  public FilteredCollection getOrCreateFilteredCollection(String entityName)
  {
    // Name-based collections use EntityType.VIEW for both the href and the urn, and always start
    // as shells.
    CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
    collectionDescriptor.isShell = true;
    collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
    collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
    collectionDescriptor.name = entityName;

    return getOrCreateFilteredCollection(collectionDescriptor);
  }

  public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor)
  {
    synchronized(_filteredCollectionLock)
    {
      // Unlike getOrCreateFilteredCollection, this never looks up a stored collection, so each
      // search gets a new Collection even for an href that already exists.
      return createCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
    }
  }
  
  private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor)
  {
    FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
    _applicationGraph.inject(filteredCollectionData); // get injected items if we have to create one
    filteredCollectionData.postConstruct();
    return filteredCollectionData;
  }
  
  /**
   * Same find-or-create rule as the other types, but keyed by the id from
   * FilteredCollection.generateId rather than a type-prefixed href.
   */
  public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor)
  {
    FilteredCollectionData filteredCollection = null;

    synchronized(_filteredCollectionDataLock)
    {
      if (!collectionDescriptor.isSideloaded)
      {
        synchronized(FilteredCollectionData.DATABASE_LOCK)
        {
          try
          {
            filteredCollection = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
      
      if (filteredCollection == null)
        filteredCollection = createFilteredCollectionData(collectionDescriptor);
      
      return filteredCollection;
    }
  }
  
  private Banner createBanner(BannerDescriptor bannerDescriptor)
  {
    Banner newBanner = new Banner(bannerDescriptor);
    _applicationGraph.inject(newBanner); // get injected items if we have to create one
    newBanner.postConstruct();
    return newBanner;
  }
  
  /**
   * Unlike the article and collection variants, there is no sideloaded check, so a stored Banner
   * with this href is always reused.
   */
  public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor)
  {
    synchronized(_bannerLock)
    {
      Banner banner = null;
      synchronized(Banner.DATABASE_LOCK)
      {
        try
        {      
          banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
        }
        catch (SQLException ex)
        {
          // Just return null
        }
      }
      if(banner == null)
        banner = createBanner(bannerDescriptor);
      return banner;
    } 
  }
  
  /**
   * Mirrors createArticle(String): the shell's href and urn come from the same templates the name
   * lookup uses.
   */
  private Banner createBanner(String entityName)
  {
    synchronized(_bannerLock)
    {
      BannerDescriptor descriptor = new BannerDescriptor();
      descriptor.isShell = true;
      descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
      descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
      descriptor.name = entityName;
      
      return createBanner(descriptor);
    } 
  }
  
  /**
   * A null name skips the lookup and falls through to creating a shell.
   */
  public Banner getOrCreateBanner(String entityName)
  {
    synchronized(_bannerLock)
    {
      Banner banner = null;
      if (entityName != null)
      {
        synchronized(Banner.DATABASE_LOCK)
        {
          try
          {      
            banner = Banner.getDao().queryForId("Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName()));
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
      
      if(banner == null)
        banner = createBanner(entityName);  
      return banner;
    } 
  }
  
  /**
   * Builds the href and urn with EntityType.DYNAMIC_BANNER, matching the key that
   * getOrCreateDynamicBanner(String) queries.
   */
  private DynamicBanner createDynamicBanner(String entityName)
  {
    synchronized(_dynamicBannerLock)
    {
      DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
      descriptor.isShell = true;
      descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
      descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
      descriptor.name = entityName;
      
      return createDynamicBanner(descriptor);
    } 
  }
  
  /**
   * The lookup key is built from the current segment name, just as createDynamicBanner(String)
   * builds it, so a shell created here can be found again by the same name.
   */
  public DynamicBanner getOrCreateDynamicBanner(String entityName)
  {
    synchronized(_dynamicBannerLock)
    {
      DynamicBanner dynamicBanner = null;
      if (entityName != null)
      {
        synchronized(DynamicBanner.DATABASE_LOCK)
        {
          try
          {      
            dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName()));
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
      
      if(dynamicBanner == null)
        dynamicBanner = createDynamicBanner(entityName);  
      return dynamicBanner;
    } 
  }
  
  private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
  {
    DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
    _applicationGraph.inject(newDynamicBanner); // get injected items if we have to create one
    newDynamicBanner.postConstruct();
    return newDynamicBanner;
  }
  
  public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
  {
    synchronized(_dynamicBannerLock)
    {
      DynamicBanner dynamicBanner = null;
      // Sideloaded dynamic banners skip the lookup and are always created fresh.
      if (!dynamicBannerDescriptor.isSideloaded)
      {
        synchronized(DynamicBanner.DATABASE_LOCK)
        {
          try
          {      
            dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
          }
          catch (SQLException ex)
          {
            // Just return null
          }
        }
      }
        
      if(dynamicBanner == null)
        dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);  
      return dynamicBanner;
    } 
  }
  
  /**
   * Create a new <code>Layout</code>
   */
  private Layout createLayout(LayoutDescriptor layoutDescriptor)
  {
    Layout newLayout = new Layout(layoutDescriptor);
    _applicationGraph.inject(newLayout); // get injected items if we have to create one
    newLayout.postConstruct();
    return newLayout;
  }
  
  /**
   * Ensure multiple Layouts with the same href don't get processed in different threads.
   * @param layoutDescriptor the descriptor of the <code>Layout</code>
   */
  public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor)
  {
    // No sideloaded check here; any stored Layout with the same href is returned.
    synchronized(_layoutLock)
    {
      Layout layout = null;
      synchronized(Layout.DATABASE_LOCK)
      {
        try
        {      
          layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
        }
        catch (SQLException ex)
        {
          // Just return null
        }
      }
      if(layout == null)
        layout = createLayout(layoutDescriptor);
      return layout;
    }
  }
  
  public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor)
  {
    synchronized(_sharedResourceLock)
    {
      SharedResource sharedResource = null;
      // Ensure multiple SharedResources with the same ID don't get processed in different threads.
      synchronized(SharedResource.DATABASE_LOCK)
      {
        try
        {      
          // Shared resources are keyed by href like the entities, even though they carry their own
          // entityId.
          sharedResource = SharedResource.getDao().queryForId("SharedResource::::" + descriptor.selfHref);
        }
        catch (SQLException ex)
        {
          // Just return null
        }
      }
      if(sharedResource != null)
      {
        // Rows stored without an entityId are repaired in place from the incoming descriptor, and
        // the change is persisted in the background while the existing object is returned.
        if (sharedResource.getEntityId() == null) 
        {
         DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s", descriptor.entityId);
         sharedResource.setEntityId(descriptor.entityId);
         sharedResource.backgroundPersist();
        }
      }
      else 
      {
       sharedResource = createSharedResource(descriptor);
      }
      return sharedResource;
    }
  }
  
  private SharedResource createSharedResource(SharedResourceDescriptor descriptor)
  {
    SharedResource newSharedResource = new SharedResource(descriptor);
    _applicationGraph.inject(newSharedResource); // get injected items if we have to create one
    newSharedResource.postConstruct();
    return newSharedResource;
  }
  
  public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, 
    UnversionedReference<SharedResource> ref)
  {
    // No lookup or lock: each call builds a new join object linking the article to the resource
    // through the given reference.
    ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, ref);
    _applicationGraph.inject(articleSharedResource); // get injected items if we have to create one
    articleSharedResource.postConstruct();
    return articleSharedResource;
  }
  
  public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, 
    UnversionedReference<SharedResource> ref)
  {
    // No lookup or lock: each call builds a new join object linking the dynamic banner to the
    // resource through the given reference.
    DynamicBannerSharedResource dynamicBannerSharedResource = new DynamicBannerSharedResource(dynamicBanner, resource, ref);
    _applicationGraph.inject(dynamicBannerSharedResource); // get injected items if we have to create one
    dynamicBannerSharedResource.postConstruct();
    return dynamicBannerSharedResource;
  }

  public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate)
  {
    // Passes true as the last constructor argument, along with the sort value and card template;
    // no lock is taken.
    CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
    _applicationGraph.inject(collectionElement); // get injected items if we have to create one
    collectionElement.postConstruct();
    return collectionElement;
  }
  
  public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex)
  {
    synchronized(_collectionElementLock)
    {
      // Differs from createCollectionElement by passing null sort value and card template and
      // false as the last argument, and by holding _collectionElementLock.
      CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
      _applicationGraph.inject(collectionElement); // get injected items if we have to create one
      collectionElement.postConstruct();
      return collectionElement;
    }
  }
  
  private CardTemplate createCardTemplate(CardTemplateDescriptor desc)
  {
    CardTemplate cardTemplate = new CardTemplate(desc);
    _applicationGraph.inject(cardTemplate); // get injected items if we have to create one
    cardTemplate.postConstruct();
    return cardTemplate;
  }
  
  /**
   *  Get or create card based on href.
   */
  public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc)
  {
    synchronized (_cardLock)
    {
      CardTemplate cardTemplate = null;
      synchronized(CardTemplate.DATABASE_LOCK)
      {
        try
        {      
          cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
        }
        catch (SQLException ex)
        {
          // Just return null
        }
      }

      // If we didn't find one, create it
      if(cardTemplate == null)
        cardTemplate = createCardTemplate(desc);

      return cardTemplate;
    }
  }

  private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate template)
  {
    LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
    _applicationGraph.inject(newLayoutCardTemplate); // get injected items if we have to create one
    newLayoutCardTemplate.postConstruct();
    return newLayoutCardTemplate;
  }
  
  public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template)
  {
    synchronized (_layoutCardTemplateLock)
    {
      LayoutCardTemplate layoutCardTemplate = null;
      synchronized(LayoutCardTemplate.DATABASE_LOCK)
      {
        try
        {        
          // A layout-card join has no href, so it is found by the pair of layoutId and
          // cardTemplateId; the first matching row wins, and a missing row or failed query creates
          // a new join.
          layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder()
            .where().eq("layoutId", layout).and()
                    .eq("cardTemplateId", template)
            .queryForFirst();
        }
        catch (SQLException ex)
        {
          // Just return null
        }
      }
      
      if(layoutCardTemplate == null)
        layoutCardTemplate = createLayoutCardTemplate(layout, template);
      
      return layoutCardTemplate;
    }
  }

  public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
  {
    // Not injected through the object graph, unlike the other objects created here.
    FilteredCollectionChunks filteredCollectionChunks = new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
    
    return filteredCollectionChunks;
  }
  
  public CollectionChunks createCollectionChunks(Collection collection)
  {
    // Injected like the others but without a postConstruct call.
    CollectionChunks chunks = new CollectionChunks(collection);
    _applicationGraph.inject(chunks); // get injected items if we have to create one
    return chunks;
  }

  private PagedChunk createSignalingChunk(CollectionChunks chunks)
  {
    // The true argument is passed on every path through this method; the chunk is persisted right
    // after postConstruct, and a failed persist is only logged, so the chunk is returned even when
    // unsaved.
    PagedChunk chunk = new PagedChunk(chunks, true);
    _applicationGraph.inject(chunk); // get injected items if we have to create one
    chunk.postConstruct();
    try
    {
      chunk.persist();
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
    }
    return chunk;
  }
  
  public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor desc)
  {
    PagedChunk chunk = createSignalingChunk(chunks);
    // The chunk already went through one persist; it is persisted again after init so the
    // initialized content is stored. Either failure is only logged.
    chunk.init(desc);
    try
    {
      chunk.persist();
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
    }
    return chunk;
  }
  
  
  public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements)
  {
    PagedChunk chunk = createSignalingChunk(chunks);
    // Same sequence as the descriptor variant: create and persist, fill from the element list,
    // then persist again.
    chunk.init(elements);
    try
    {
      chunk.persist();
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
    }
    return chunk;
  }
  
  /**
   * Create a new <code>{@link Entitlement}</code>.
   * 
   * @param entitlementDescriptor the descriptor of the entitlement
   */
  public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor)
  {
    // Injected and then postConstructed, the same order as every entity this factory builds.
    Entitlement entitlement = new Entitlement(entitlementDescriptor);
    _applicationGraph.inject(entitlement); // get injected items if we have to create one
    entitlement.postConstruct();
    return entitlement;
  }
  
  public Entitlement createNonEntitlement()
  {
    // Built with a null descriptor and injected, but postConstruct is never called.
    Entitlement entitlement = new Entitlement(null);
    _applicationGraph.inject(entitlement); // get injected items if we have to create one
    return entitlement;
  }
  
  public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion)
  {
    // No lookup: callers that may already have a stored reference should use
    // getOrCreateUnversionedReference.
    UnversionedReference<T> ref  = new UnversionedReference<T>(entityId, currentVersion);
    _applicationGraph.inject(ref); // get injected items if we have to create one
    ref.postConstruct();
    return ref;
  }
  
  public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion)
  {
    synchronized(UnversionedReference.DATABASE_LOCK)
    {
      try
      {      
        // The reference is keyed by the bare entityId, not a type-prefixed href. A stored
        // reference is returned unchanged whatever currentVersion is.
        UnversionedReference reference = UnversionedReference.getDao().queryForId(entityId);
        if(reference != null)
          return reference;
        // With no stored reference and a null currentVersion, nothing is created and the method
        // returns null; an SQLException also ends in null.
        if(currentVersion != null)
        {
          reference = createUnversionedReference(entityId, currentVersion);
          return reference;
        }
      }
      catch (SQLException ex)
      {
        // Just return null
      }
      
      return null;
    }
  }
  
  /**
   * Looks up the existing reference for this entity and ensures that this entity is its latest version.
   * @param entity the entity whose reference is updated
   * @return the reference, or null if none exists
   */
  public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(Entity entity)
  {
    UnversionedReference ref = null;
    synchronized(UnversionedReference.DATABASE_LOCK)
    {
      try
      {      
        // A failed query is logged and treated as missing, so the method returns null.
        ref = UnversionedReference.getDao().queryForId(entity.getEntityId());
      }
      catch (SQLException ex)
      {
        DpsLog.e(DpsLogCategory.DATABASE, ex);
      }
    }
    // The update happens outside the DATABASE_LOCK. For example, entity version "5" against a
    // stored latest of "4" repoints the reference to the entity and updates it, while equal
    // versions leave it untouched.
    if ( ref != null && !Objects.equals( entity.getVersion(), ref.getLatest().getVersion() ) ) {
      ref.setLatest(entity);
      ref.update(true);
    }
    return ref;
  }
  
  /**
   * Create a new <code>MasterAccount</code>
   */
  public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications)
  {
    // Injected and postConstructed; by contrast, createPreflightPublication below returns a plain
    // object without injection.
    MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
    _applicationGraph.inject(masterAccount); // get injected items if we have to create one
    masterAccount.postConstruct();
    return masterAccount;
  }
  
  /**
   * Create a new <code>PreflightPublication</code>
   */
  public PreflightPublication createPreflightPublication(String id, String title, String name, String publicationLink, ArrayList<String> permissions)
  {
    PreflightPublication preflightPublication = new PreflightPublication(id, title, name, publicationLink, permissions); 
    return preflightPublication;
  }
  
  /**
   * Get the sorted list of <code>MasterAccount</code>s, or null if the query failed.
   */
  public List<MasterAccount> getPreflightMasterAccounts()
  {
    // A failed query leaves the result null, which is different from an empty list.
    List<MasterAccount> accounts = null;
    
    synchronized(_preflightMasterAccountsLock)
    {
      synchronized(MasterAccount.DATABASE_LOCK)
      {
        try
        {
          accounts = MasterAccount.getDao().queryForAll();
        }
        catch (SQLException e)
        {
          // Just leave it null then. 
        }      
      }
      
      // Sorts in the accounts' natural order; an empty list is returned as-is.
      if(accounts != null && !accounts.isEmpty())
        Collections.sort(accounts);
    }
    return accounts;
  }
  
  public String generateVersionedHref(String entityId, String version) 
  {
    // The id must have exactly four colon-separated parts; a name that contains a colon gives more
    // parts and returns null. For example, "urn:p1:T:home" gives project "p1", type parsed from
    // "T" and name "home".
    String[] stringTokens = entityId.split(":");
    
    String s = null;
    if(stringTokens == null || stringTokens.length != 4)
      return null;

    String projectId = stringTokens[1];
    EntityType type = EntityType.parse(stringTokens[2]);
    String entityName = stringTokens[3];  

    Map<String, String> vars = new HashMap<>();
    vars.put("publicationId", projectId);
    vars.put("entityType", type.toEdsIdString().toLowerCase());
    vars.put("entityName", entityName);
    vars.put("deviceSegment", _settingsService.getSegmentName());
    vars.put("version", version);

    // With version "7", the example id expands to "/publication/p1/" plus the lower-cased type id,
    // then "/home;version=7?deviceSegment=", and then the current segment name.
    s = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
    // Only views get the embed-all parameter appended; other types keep the plain versioned href.
    if(type == EntityType.VIEW) // Only for a view
      s = _httpUtils.includeEmbedAllParam(s);
    return s;
  }

  public String generateEntityId(EntityType type, String entityName)
  {
    String s = null;
    // A null type or name returns null rather than an id containing a null part.
    if(type == null || entityName == null)
      return s;
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("publicationId", _settingsService.getProjectId());
    vars.put("entityType", type.toEdsIdString().toLowerCase()); // entity type is lowercase
    vars.put("entityName", entityName);
    // For project "p1" and name "intro", the result is "urn:p1:", then the lower-cased type id,
    // then ":intro". This is the four-part form that generateVersionedHref splits.
    s = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
    return s;
  }
}
