/*
 * Article entity stored in an ORMLite table, either built from a parsed ArticleDescriptor or
 * loaded from the database, and then kept in step with later descriptors. updateWith compares each
 * descriptor field that is not null with the current value while holding the write lock, and
 * records one PropertyChange for each difference. It then marks the entity as unpersisted and,
 * unless told not to, sends the changes after unlocking. The set of viewed pages lives only in
 * memory: persist serialises it into the Base64 collectionData column and postConstruct reads it
 * back. Getters take the inherited read lock, while shared resources and product-id refreshes each
 * use their own monitor.
 */
package com.briviza.services.portfolio.model;

import android.util.Base64;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.joins.ArticleSharedResource;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.download.RefreshProductIdsOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.briviza.services.portfolio.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Article extends DynamicContent<Article>
{
   /**
    * Set by Article's static injection; getDao needs it before its first call.
    */
   @Inject static PersistenceManager _persistenceManager;
   /**
    * Created on the first getDao call and shared by all Article instances after that.
    */
   static Dao<Article, String> _dao = null;
   
   /**
    * Used only by jsonToDescriptor; it stays null until member injection has run.
    */
   @Inject EntityDeliveryServiceParser _entityParser;

   @DatabaseField(columnName = "hideFromBrowsePage") private boolean _hideFromBrowsePage = false;
   /**
    * Stays -1 until a descriptor supplies a page count.
    */
   @DatabaseField(columnName = "pages") private int              _pages                  = -1;
   @DatabaseField(columnName = "smoothScrolling") private boolean _isSmoothscrolling       = false;
   @DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE) private Dimension          _dimensions             = null;
   @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE) private Version            _formatVersion          = null;
   /**
    * Holds _pagesViewed as a serialised, Base64-encoded BitSet. persist writes it and
    * postConstruct reads it; the empty default means no viewed pages have been stored yet.
    */
   @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING) private String _collectionData   = "";
   @DatabaseField(columnName = "productIdsHref") protected String             _productIdsHref         = null;
   @DatabaseField(columnName = "isFitToScreen") protected boolean _isFitToScreen          = true;

   /**Not persisted. */
   protected boolean _isLegacyFolioFormat = false;

   private final List<Tile> _tiles                   = new ArrayList<Tile>();
   private LayoutType       _layoutPolicy            = null;
   /**
    * Stays null until postConstruct creates or restores it.
    */
   private BitSet           _pagesViewed             = null;
   private final AtomicBoolean      _isServedFromPhoneGap = new AtomicBoolean(false);
   /**
    * Monitor for refreshProductIds, so that checking for a running refresh and starting a new one
    * happen as one step.
    */
   private final Object _refreshProductIdsLock = new Object();
   /**
    * Combined with a loaded manifest in isParsed; the raw flag alone doesn't make the article
    * parsed.
    */
   private boolean          _isArticleAndOverlaysXmlParsed = false;
   
   @DatabaseField(columnName = "migrated") protected boolean  _isMigrated;
   @DatabaseField(columnName = "articleText") protected String _articleText; 
   
   /**
    * Creates the DAO once, on the first call, through the statically injected PersistenceManager,
    * and returns the same DAO on later calls.
    */
   public static Dao<Article, String> getDao() throws SQLException 
   {      
      if(_dao == null)
         _dao = _persistenceManager.createDao(Article.class, "Article");
      
      return _dao;
   }

   /**
    * No-argument constructor used by the injection binding when creating instances; fields keep
    * their declared defaults here.
    */
   Article()
   {
   }

   /**
    * Builds a new article from a descriptor. Nullable wrapper values go through
    * PrimitiveUtils.safeAssign, and isFitToScreen is the only one given true as an explicit second
    * argument, which matches its field default.
    */
   public Article(ArticleDescriptor parsed)
   {
      super(parsed);
      _pages = PrimitiveUtils.safeAssign(parsed.pages);
      // With null tiles the list stays empty; otherwise it takes the descriptor's tiles.
      if(parsed.tiles != null)
      {
         _tiles.clear();
         _tiles.addAll(parsed.tiles);
      }

      _layoutPolicy = parsed.layoutPolicy;

      _isSmoothscrolling = PrimitiveUtils.safeAssign(parsed.isSmoothscrolling);
      _hideFromBrowsePage = PrimitiveUtils.safeAssign(parsed.hideFromBrowsePage);

      _dimensions = parsed.dimensions;
      _formatVersion = parsed.formatVersion;
      _isLegacyFolioFormat = PrimitiveUtils.safeAssign(parsed.isLegacyFolioFormat);
      _accessState = AccessState.parse(parsed.accessState);
      _isMigrated = PrimitiveUtils.safeAssign(parsed.isMigrated);
      _articleText = parsed.articleText;
      _isArticleAndOverlaysXmlParsed = parsed.isParsed;
      _isFitToScreen = PrimitiveUtils.safeAssign(parsed.isFitToScreen, true);

      // Only a non-null value replaces the false default.
      if(parsed.isServedFromPhoneGap != null)
      {
         _isServedFromPhoneGap.set(parsed.isServedFromPhoneGap);
      }		

      // The articleFolio link sets the manifest href and the productIds link sets the product-id
      // href; a missing key leaves that field unchanged.
      if(parsed.links != null)
      {
         Map<String, LinkDescriptor> links = parsed.links;

         if(links.containsKey("articleFolio"))
            _manifestHref = links.get("articleFolio").href;

         if(links.containsKey("productIds"))
            _productIdsHref = links.get("productIds").href;
      }
   }

   @Override
   public void postConstruct()
   {
      super.postConstruct();

      try
      {
         // A SQLException here is only logged, so the pages-viewed restore below still runs.
         ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
         cache.silentPut(Article.class, getId(), this);
      }
      catch(SQLException e)
      {
         DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
      }

      // An empty string (the default) gives a fresh BitSet; otherwise the Base64 text is decoded
      // and the BitSet is deserialised from it.
      if(_collectionData.length() > 0)
      {
         ObjectInputStream ois = null;

         try
         {
            byte[] data = Base64.decode(_collectionData, Base64.DEFAULT);
            ois = new ObjectInputStream(new ByteArrayInputStream(data));

            try
            {
               _pagesViewed = (BitSet) ois.readObject();
            }
            catch(Exception e)
            {
               // Fall back to an empty set when the stored object can't be read
               _pagesViewed = new BitSet();
            }
         }
         catch(StreamCorruptedException e)
         {
            // On these stream errors _pagesViewed stays null, whereas a failed readObject above
            // substitutes an empty set.
            DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
         }
         catch(IOException e)
         {
            DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
         }
         finally
         {
            // ois is null if the stream could not be opened, so there is nothing to close.
            if(ois != null)
            {
               try
               {
                  ois.close();
               }
               catch(IOException e)
               {
                  DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
               }
            }
         }

      }
      else
         _pagesViewed = new BitSet();

   }

   @Override
   public String getType()
   {
      return "Article";
   }

   @Override
   public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
   {
      // Parsing is handed to the injected parser; its EntityDeliveryServiceParserException reaches
      // the caller unchanged.
      return _entityParser.parseArticle(json);
   }

   public String getProductIdsHref()
   {
      // Reading under the read lock means the getter never sees a value halfway through
      // updateWith, which holds the write lock while it assigns.
      _readLock.lock();

      try
      {
         return _productIdsHref;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public boolean isLegacyFolioFormat()
   {
      _readLock.lock();

      try
      {
         // This field is set only by the descriptor constructor, so an article loaded from the
         // database reports false.
         return _isLegacyFolioFormat;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }	

   public String getArticleText()
   {
      _readLock.lock();

      try
      {
         return _articleText;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   @Override
   public List<PropertyChange<Article>> updateWith(ModificationKey modificationKey, Object source, EntityDescriptor item, boolean suppressChangeSignal)
   {
      // Any other descriptor type is rejected before any lock is taken.
      if(!(item instanceof ArticleDescriptor)) throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");

      ArticleDescriptor parsed = (ArticleDescriptor) item;

      _writeLock.lock();
      List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

      try
      {
         // The superclass applies its own fields with its signal suppressed (true), so its changes
         // and this class's changes go out together in the single dispatch below.
         changes.addAll(super.updateWith(modificationKey, source, item, true));
         // Snapshot of derived values such as isParsed, taken before any field changes;
         // getCalculatedChanges compares against it afterwards.
         Queue<Object> oldCalcValues = getCalculatedPropertyValues();

         AccessState parsedAccessState = AccessState.parse(parsed.accessState); 

         // The raw string is null-checked, not the parsed enum, so a descriptor without an access
         // state never overwrites the current one.
         if(parsed.accessState != null && _accessState != parsedAccessState)
         {
            changes.add(new PropertyChange<Article>(this, "accessState", _accessState, parsedAccessState, source));
            _accessState = parsedAccessState;
         }


         if(parsed.hideFromBrowsePage != null && _hideFromBrowsePage != parsed.hideFromBrowsePage.booleanValue())
         {
            changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, parsed.hideFromBrowsePage, source));
            _hideFromBrowsePage = parsed.hideFromBrowsePage;
         }

         if(parsed.pages != null && _pages != parsed.pages.intValue())
         {
            changes.add(new PropertyChange<Article>(this, "pages", _pages, parsed.pages, source));
            _pages = parsed.pages;
         }

         // Tiles are reported as changed whenever they are supplied, even if they are equal. The
         // old value is a copy because _tiles is then cleared and refilled in place.
         if(parsed.tiles != null)
         {
            changes.add(new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(getTiles()), parsed.tiles, source));

            _tiles.clear();
            _tiles.addAll(parsed.tiles);
         }

         // A null current value counts as different from any supplied value.
         if(parsed.layoutPolicy != null && (_layoutPolicy == null || !_layoutPolicy.equals(parsed.layoutPolicy)))
         {
            changes.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, parsed.layoutPolicy, source));
            _layoutPolicy = parsed.layoutPolicy;
         }

         if(parsed.isSmoothscrolling != null && _isSmoothscrolling != parsed.isSmoothscrolling.booleanValue())
         {
            changes.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, parsed.isSmoothscrolling, source));
            _isSmoothscrolling = parsed.isSmoothscrolling;
         }

         if(parsed.dimensions != null && (_dimensions == null || !_dimensions.equals(parsed.dimensions)))
         {
            changes.add(new PropertyChange<Article>(this, "dimensions", _dimensions, parsed.dimensions, source));
            _dimensions = parsed.dimensions;
         }

         if(parsed.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(parsed.formatVersion)))
         {
            changes.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, parsed.formatVersion, source));
            _formatVersion = parsed.formatVersion;
         }
         
         if(parsed.isParsed != null && _isArticleAndOverlaysXmlParsed != parsed.isParsed.booleanValue())
         {
            changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, parsed.isParsed, source));
            _isArticleAndOverlaysXmlParsed = parsed.isParsed;
         }

         if(parsed.links != null)
         {
            Map<String, LinkDescriptor> links = parsed.links;

            if(links.containsKey("articleFolio"))
            {
               String articleFolioHref = links.get("articleFolio").href;

               // equals is called on the new href, so a null current href counts as a change.
               if(!articleFolioHref.equals(_manifestHref))
               {
                  changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, articleFolioHref, source));
                  _manifestHref = articleFolioHref;
               }
            }

            if(links.containsKey("productIds"))
            {
               String productIdsHref = links.get("productIds").href;

               if(!productIdsHref.equals(_productIdsHref))
               {
                  changes.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, productIdsHref, source));
                  _productIdsHref = productIdsHref;
               }
            }
         }

         if(parsed.isMigrated != null && _isMigrated != parsed.isMigrated.booleanValue())
         {
            changes.add(new PropertyChange<Article>(this, "migrated", _isMigrated, parsed.isMigrated, source));
            _isMigrated = parsed.isMigrated;
         }

         if(parsed.isFitToScreen != null && _isFitToScreen != parsed.isFitToScreen.booleanValue())
         {
            changes.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, parsed.isFitToScreen, source));
            _isFitToScreen = PrimitiveUtils.safeAssign(parsed.isFitToScreen);
         }
         
         // Must run after every field update, because it compares the earlier snapshot with the
         // values those updates produce.
         changes.addAll(getCalculatedChanges(oldCalcValues, source));
      
         // Any change, including a derived one, marks the entity as needing to be persisted again.
         if(!changes.isEmpty())
            _persisted.set(false);
      }
      finally
      {
         _writeLock.unlock();

         // Listeners are signalled after the lock is released, and only when suppressChangeSignal is false.
         if(!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
      }

      // The list is returned whether or not it was dispatched.
      return changes;
   }
   
   @Override
   protected Queue<Object> getCalculatedPropertyValues()
   {
      Queue<Object> queue = super.getCalculatedPropertyValues();      
      // Added after the superclass's values; getCalculatedChanges removes items in the same order,
      // superclass first, so the queue must line up.
      queue.add(isParsed());
      return queue;
   }

   @Override
   protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldCalcValues, Object source)
   {
      List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldCalcValues, source);
      // The superclass call has already removed its own items, which leaves this one at the head.
      Object oldValue = oldCalcValues.remove();
      // Unboxing compares the values, not the references. Example: the article was not parsed
      // before, then a manifest is loaded and the flag is true, so a change from false to true is
      // recorded.
      if((Boolean)oldValue != isParsed())
         changes.add(new PropertyChange<Article>(this, "isParsed", oldValue, isParsed(), source));
      
      return changes;
   }

   public boolean hideFromBrowsePage()
   {
      _readLock.lock();

      try
      {
         return _hideFromBrowsePage;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public List<Tile> getTiles()
   {
      _readLock.lock();

      try
      {
         // Returns the live list, not a copy; the lock covers only fetching the reference, and
         // updateWith later clears and refills the same list.
         return _tiles;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public LayoutType getLayoutPolicy()
   {
      _readLock.lock();

      try
      {
         return _layoutPolicy;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public boolean isSmoothscrolling()
   {
      _readLock.lock();

      try
      {
         return _isSmoothscrolling;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public boolean isFitToScreen()
   {
      _readLock.lock();

      try
      {
         return _isFitToScreen;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public boolean isMigrated()
   {
      _readLock.lock();

      try
      {
         return _isMigrated;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public boolean isServedFromPhoneGap()
   {
      _readLock.lock();

      try
      {
         // The atomic holds the value itself; the read lock only matches the pattern of the other
         // getters.
         return _isServedFromPhoneGap.get();
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   public Dimension getDimensions()
   {
      _readLock.lock();

      try
      {
         return _dimensions;
      }
      finally  
      { 
         _readLock.unlock(); 
      }
   }

   @Override
   public boolean isParsed()
   {
      // True for PhoneGap content, or when both a manifest and the XML-parsed flag are present.
      // Example: a manifest is present but the flag is false, so the result is false.
      _readLock.lock();
      try
      {
         // Content served from PhoneGap always counts as parsed
         if(isServedFromPhoneGap())
            return true;
         
         if(_manifest!= null && _isArticleAndOverlaysXmlParsed)
            return true;
         return false;
      }
      finally
      {
         _readLock.unlock();
      }
   }
   
   public void setArticleAndOverlaysXmlParsed(ModificationKey modificationKey, Object source, 
                                   boolean isArticleAndOverlaysXmlParsed)
   {
      // The key is checked before locking, so a wrong key throws and nothing changes.
      if(!validateKey(modificationKey))
         throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
      
      _writeLock.lock();
      
      
      try
      {                     
         // Records a change only when the raw flag actually flips, even though isParsed may still
         // report false if no manifest is loaded.
         if(_isArticleAndOverlaysXmlParsed != isArticleAndOverlaysXmlParsed)
         {
            changes.add(new PropertyChange<Article>(Article.this, "isParsed", _isArticleAndOverlaysXmlParsed, isArticleAndOverlaysXmlParsed, source));
            _isArticleAndOverlaysXmlParsed = isArticleAndOverlaysXmlParsed;
         }
      }
      finally
      {
         _writeLock.unlock();
      }
      
      // The dispatch happens outside the write lock, so listeners can read the article.
      if(!changes.isEmpty())
         _changedSignal.dispatch(changes);     
   }

   public boolean canPreview()
   {
      // Delegates to the inherited entitlement service without taking a lock.
      return _entitlementService.canPreview(this);
   }
   
   @Override
   public void persist() throws SQLException
   {
      // The read lock keeps updateWith from changing fields while the row is serialised and
      // written.
      _readLock.lock();
      try
      {
         try
         {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // A null _pagesViewed is written as a serialised null object.
            oos.writeObject(_pagesViewed);
            oos.close();
            _collectionData = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            bos.close();
         }
         catch(IOException e)
         {
            // If serialisation fails, the previous _collectionData is kept and the row is still
            // persisted below.
            DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
         }

         super.persist();
      }
      finally
      {
         _readLock.unlock();
      }
   }


   @Override
   public String toString()
   {
      // The hash code tells apart separate instances that share the same id.
      return "[Article " + getId() + " -- " + hashCode() + "]";
   }
   
   public RefreshProductIdsOperation refreshProductIds()
   {      
      synchronized (_refreshProductIdsLock)
      {
         RefreshProductIdsOperation refresh = null;
         // If the article's current state-changing operation is already a product-id refresh, that
         // refresh is returned instead of starting another.
         Operation op = getCurrentStateChangingOperation();
         if( op instanceof RefreshProductIdsOperation)
         {
            refresh = (RefreshProductIdsOperation) op;
         }
         else
         {
            op = _operationFactory.createRefreshProductIdsOperation(this);

            try
            {
               // A DoubleStartException is only logged, and the new operation is still returned.
               op.start(_executor);
            }
            catch( Operation.DoubleStartException e )
            {
               DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
      
            refresh = (RefreshProductIdsOperation) op;
         }

         return refresh;            
      }
   }

   @Override
   public List<DynamicContentSharedResource> getSharedResources()
   {
      // Loads the join rows once per instance. The flag is set before the query runs, so after a
      // SQLException later calls return the list as it stands without querying again.
      synchronized (this._haveLoadedSharedResources)
      {
         if(!_haveLoadedSharedResources.getAndSet(true))
         {
            try
            {
               // The join table's own monitor keeps this query in sequence with other work on that
               // table.
               synchronized (ArticleSharedResource.DATABASE_LOCK)
               {
                  _sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
               }               
            }
            catch (SQLException e)
            {
               DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
            }
         }
      }
      
      _readLock.lock();
      try
      {
         // Returns the live list, not a copy.
         return _sharedResources;
      }
      finally
      {
         _readLock.unlock();
      }
   }

   @Override
   protected Dao<Article, String> getInternalDao() throws SQLException
   {
      // Sends the superclass's DAO access to the shared static DAO.
      return getDao();
   }

   @Override
   protected Object getDatabaseLock()
   {
      return DATABASE_LOCK;
   }
   
   /**
    * One monitor shared by all Article instances, handed to the superclass through
    * getDatabaseLock.
    */
   public static final Object DATABASE_LOCK = new Object();   
}
