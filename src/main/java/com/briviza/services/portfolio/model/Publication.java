/*
 * Defines a database-backed entity built from a PublicationDescriptor that stores a title, sharing
 * and search flags, several link hrefs and a foreign reference to a top-level CollectionElement.
 * The descriptor constructor copies values and picks the top-level content descriptor, and
 * postConstruct must then run to cache the object and build and persist the collection element
 * from that descriptor. updateWith compares a newer descriptor field by field under the write
 * lock, records a PropertyChange for each difference, marks the object unpersisted and dispatches
 * the changes once the lock is released. Getters take the read lock, and getTopLevelContent
 * reloads the element from the database once for rows read from storage.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A Publication is an Entity that represents a complete
 * product and its contents.
 *
 * A Publication is created from a PublicationDescriptor.
 *
 */
@DatabaseTable
public class Publication extends Entity<Publication> {

    /**
     * Shared by every instance; getDao depends on it having been injected before its first call.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Built on the first getDao call and reused afterwards.
     */
    static Dao<Publication, String> _dao = null;
    /**
     * A single lock object for all Publication instances, handed to the base class through
     * getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }

    /**
     * Used by postConstruct and updateWith to build the top-level collection and its element.
     */
    @Inject EntityFactory _entityFactory;
    /**
     * Used only by jsonToDescriptor.
     */
    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;

    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * As an ORMLite foreign field, only the element's id is stored, so an instance read from the
     * database holds an id-only element until getTopLevelContent replaces it.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    /**
     * False for instances built by the no-argument constructor, true for descriptor-built ones
     * whose element is made in memory; getTopLevelContent flips it to true once.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

    /**
     * Not a database column, so it is null on instances loaded from storage; postConstruct and
     * isSimilar read it.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    @DatabaseField(columnName = "logo")
    private String _logoHref;

    @DatabaseField(columnName = "pushEndpointHref")
    private String _pushEndpointHref;

    @DatabaseField(columnName = "getArticleProductIdsHref")
    private String _getArticleProductIdsHref;

    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * ORMLite needs a no-argument constructor to create loaded rows; it leaves the top-level
     * content flagged as not yet loaded.
     */
    Publication() {
        super();
    }

    public Publication(PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.<Boolean>safeAssign(desc.socialSharingEnabled);

        // The element will be built in memory by postConstruct, so there is nothing to reload from
        // the database.
        _hasLoadedTopLevelContent.set(true);

        // Each href is copied only when its key is present; a missing key leaves that field null.
        if(desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }
            if (links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
            if (links.containsKey("getArticleProductIds")) {
                _getArticleProductIdsHref = links.get("getArticleProductIds").href;
            }
        }

        // Runs after the links are read, but derives its answer straight from the descriptor,
        // including whether it has a search link.
        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);

        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        if(_topLevelContentDescriptor == null) {
            // Shell descriptors may legitimately lack top-level content, so only a non-shell
            // descriptor logs an error.
            if(!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn\'t appear to have any topLevelContent");
            }
        }
        else {
            // Stamps this publication's entity id ("urn:<project>") onto the descriptor before
            // postConstruct builds the collection from it.
            _topLevelContentDescriptor.publicationId = this.getEntityId();
        }
    }

    @Override
    public void postConstruct() {
        // Registers this object in the Dao's object cache by id, then builds the top-level element
        // only if the constructor found a descriptor; failures are logged, not thrown.
        super.postConstruct();
        try {
            // Assumes the Dao's object cache is a ModelObjectCache; any other cache type would
            // throw ClassCastException here.
            ModelObjectCache cache = (ModelObjectCache) Publication.getDao().getObjectCache();
            cache.silentPut(Publication.class, this.getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }

        if(_topLevelContentDescriptor != null) {
            Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);

            try {
                // The collection is saved first, then the element that wraps it.
                collection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType() {
        return "Publication";
    }

    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor d, boolean suppressChangeSignal) {
        List<PropertyChange<Publication>> changes = null;
        if(!(d instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }
        PublicationDescriptor descriptor = (PublicationDescriptor) d;

        _writeLock.lock();
        try {
            // Passing true stops the base class from dispatching its own changes, so base and
            // publication changes go out together in one signal; the returned list is appended to
            // below.
            changes = super.updateWith(key, caller, d, true);

            // A null title in the descriptor means no change rather than clearing the title.
            if (descriptor.title != null && !descriptor.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(this, "title", _title, descriptor.title, caller));
                _title = descriptor.title;
            }

            // The Boolean is compared against the unboxed field; for example, descriptor false
            // with the field true records one change and sets the field to false.
            if (descriptor.socialSharingEnabled != null && !descriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, descriptor.socialSharingEnabled, caller));
                _isSocialSharingEnabled = descriptor.socialSharingEnabled;
            }

            if (descriptor.links != null) {
                Map<String, LinkDescriptor> links = descriptor.links;

                // The search, push-endpoint and article-product-id links are checked only inside
                // this block, so a descriptor without a getEntity link leaves all four hrefs
                // unchanged.
                if(links.containsKey("getEntity")) {
                    String tempHref = descriptor.links.get("getEntity").href;
                    if(!tempHref.equals(_getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, tempHref, caller));
                        _getEntityHref = tempHref;
                    }

                    if (links.containsKey("search")) {
                        tempHref = descriptor.links.get("search").href;
                        if(!tempHref.equals(_searchHref)) {
                            changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, tempHref, caller));
                            _searchHref = tempHref;
                        }
                    }

                    if (links.containsKey("registerDeviceForPushNotifications")) {
                        tempHref = descriptor.links.get("registerDeviceForPushNotifications").href;
                        if(!tempHref.equals(_pushEndpointHref)) {
                            changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, tempHref, caller));
                            _pushEndpointHref = tempHref;
                        }
                    }

                    if (links.containsKey("getArticleProductIds")) {
                        tempHref = descriptor.links.get("getArticleProductIds").href;
                        if(!tempHref.equals(_getArticleProductIdsHref)) {
                            changes.add(new PropertyChange<Publication>(this, "getArticleProductIdsHref", _getArticleProductIdsHref, tempHref, caller));
                            _getArticleProductIdsHref = tempHref;
                        }
                    }
                }
            }

            // Recomputed on every update, so dropping the search link turns search off even when
            // the flags stay on: searchEnabled true, production flag true and no search link give
            // false, and a change is recorded if the field was true.
            boolean descriptorIsEnabled = getIsSearchEnabledFromDesc(descriptor);
            if (descriptorIsEnabled != _isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, descriptorIsEnabled, caller));
                _isSearchEnabled = descriptorIsEnabled;
            }

            // For a descriptor with no top-level content the error is logged and the current
            // element is kept.
            CollectionDescriptor cd = getTopLevelContentDescriptor(descriptor);
            if(cd == null ) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn\'t appear to have any topLevelContent");
            }
            // Ensure that the top level content has been updated
            if (cd != null && (getTopLevelContent() == null || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                CollectionElement oldTopLevel = getTopLevelContent();

                // make a new element
                Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
                _topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
                try {
                    collection.persist();
                    _topLevelContent.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }

                // The change carries both the replaced element and the new one.
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, caller));
            }

            // A missing logo link yields null, which is treated as no change rather than clearing
            // the logo.
            String logoHref = getLogoHrefFromDesc((PublicationDescriptor) d);
            if (logoHref != null && !logoHref.equals(_logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, logoHref, caller));
                _logoHref = logoHref;
            }

            // Clearing the inherited persisted flag marks that the changed state still needs to be
            // written.
            if (!changes.isEmpty()) {
                // we've changed one or more properties of this object
                // mark it as unpersisted
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Dispatch happens after unlocking, so listeners run without holding this object's
            // write lock.
            if (changes != null && !changes.isEmpty() && !suppressChangeSignal) _changedSignal.dispatch(changes);
        }

        return changes;
    }

    /**
     * True only when the general search flag, the flag for the current environment (preflight or
     * production, as MainApplication.isPreflight reports) and a search link are all present.
     */
    private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc){
        String href = getSeachHrefFromDesc(desc);

        if(MainApplication.isPreflight()) {
            return (PrimitiveUtils.<Boolean> safeAssign(desc.searchEnabled)) && (PrimitiveUtils.<Boolean> safeAssign(desc.searchPreflightEnabled)) && (href != null);
        } else {
            return (PrimitiveUtils.<Boolean> safeAssign(desc.searchEnabled)) && (PrimitiveUtils.<Boolean> safeAssign(desc.searchProductionEnabled)) && (href != null);
        }
    }

    /**
     * Returns null when the descriptor has no links map or no search key.
     */
    private String getSeachHrefFromDesc(PublicationDescriptor desc){
        String searchHref = null;
        if (desc.links != null && desc.links.containsKey("search")) {
            searchHref = desc.links.get("search").href;
        }
        return searchHref;
    }

    /**
     * Returns null when the descriptor has no links map or no push-registration key; used only by
     * isSimilar.
     */
    private String getPushEndpointHrefFromDesc(PublicationDescriptor desc){
        String pushEndpointHref = null;
        if (desc.links != null && desc.links.containsKey("registerDeviceForPushNotifications")) {
            pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
        }
        return pushEndpointHref;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonFile) throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(jsonFile);
    }

    public String getGetEntityHref() {
    	_readLock.lock();
        try {
        	return _getEntityHref;
        } finally {
        	_readLock.unlock();
        }
    }

    public boolean isSearchEnabled(){
    	_readLock.lock();
    	try {
            return _isSearchEnabled;
        } finally {
        	_readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
    	_readLock.lock();
    	try {
    		return _isSocialSharingEnabled;
        } finally {
        	_readLock.unlock();
        }
    }

    public CollectionElement getTopLevelContent() {
        // Double-checked: the atomic read avoids locking once loaded, and getAndSet under the
        // write lock lets only the first thread run the query. On SQLException the id-only element
        // is kept and the flag stays true, so the load is not retried.
        if(!_hasLoadedTopLevelContent.get()) {
            _writeLock.lock();
            try {
                if(!_hasLoadedTopLevelContent.getAndSet(true)) {
                    if(_topLevelContent != null) {
                        try {
                            // Swaps the id-only foreign object for the full row looked up by that
                            // id.
                            _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
                        }
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
    	
    	_readLock.lock();
    	try {
            return _topLevelContent;
        } finally {
        	_readLock.unlock();
        }
    }

    public String getLogoHref() {
    	_readLock.lock();
    	try {
            return _logoHref;
        } finally {
        	_readLock.unlock();
        }
    }

    public String getSearchHref() {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPushEndpointHref() {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGetArticleProductIdsHref() {
        _readLock.lock();
        try{
            return _getArticleProductIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public boolean isSimilar(EntityDescriptor d) {
        PublicationDescriptor descriptor;
        boolean similar = true;

        boolean superSimilar = super.isSimilar(d);
        if(superSimilar) {
            descriptor = (PublicationDescriptor) d;
            CollectionDescriptor descTopLevel = getTopLevelContentDescriptor(descriptor);
            if(!Objects.equal(getLogoHref(), getLogoHrefFromDesc(descriptor)) ||
                    !Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, descTopLevel == null ? null : descTopLevel.selfHref) ||
                    !Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(descriptor)) ||
                    !Objects.equal(getSearchHref(), getSeachHrefFromDesc(descriptor)) ||
                    !Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(descriptor)) ) {
                similar = false;
            }
        }
        return superSimilar && similar;
    }

    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        // Tries content entries, then browse-page links, each in the order general, tablet (tablet
        // devices only), phone, and returns null if none match; phone keys apply on tablets too as
        // a fallback. For example, on a phone with only a tablet content entry and a phone
        // browse-page link, the link is converted and returned. The content map must be non-null,
        // and links must be non-null whenever no content entry matches.
        return desc.topLevelContent.containsKey("topLevelContent") ? desc.topLevelContent.get("topLevelContent") :
                MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent") ? desc.topLevelContent.get("topLevelTabletContent") :
                        desc.topLevelContent.containsKey("topLevelPhoneContent") ? desc.topLevelContent.get("topLevelPhoneContent") :
                                desc.links.containsKey("topLevelContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage")) :
                                        MainApplication.isTablet() && desc.links.containsKey("topLevelTabletContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage")) :
                                                desc.links.containsKey("topLevelPhoneContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage")) :
                                                        null;
    }

    private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        // Builds a shell descriptor from the link alone: selfHref plus "self" and "latestVersion"
        // links all use the link's href, while entity id and name come from its extra data, where
        // a non-String value would throw ClassCastException.
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String) tlcLink.otherData.get("entityId");
        cDesc.name = (String) tlcLink.otherData.get("entityName");

        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;

        links.put("self", linkDesc);
        links.put("latestVersion", linkDesc);

        cDesc.links = links;

        cDesc.isShell = true;

        return cDesc;
    }

    /**
     * Returns null when there is no links map or no logo key.
     */
    private String getLogoHrefFromDesc(PublicationDescriptor desc) {
        String logoHref = null;
        if (desc.links != null && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            logoHref = logoLink.href;
        }
        return logoHref;
    }
}
