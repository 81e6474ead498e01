package com.briviza.services.portfolio.utils;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.DATABASE;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.FilteredCollectionData;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Queries and batch writes over the model tables. Nothing here throws: a failed query is logged
 * and gives null, or an empty list where the callers need one. Each DAO call is made while
 * holding the DATABASE_LOCK of the table's model class.
 */
@Singleton
public class DatabaseUtils {

    /** Matches rows with any download flag set */
    private static final int ANY_DOWNLOAD_FLAG = ~0;

    @Inject
    public DatabaseUtils() {
    }

    // ----------------------------------------------------------------------------------------
    // Batch writes
    // ----------------------------------------------------------------------------------------

    /**
     * Persists each element. Each persist() takes the element's own lock before the table's lock,
     * so no table lock or transaction is held across the list, which would invert that order.
     */
    public void persistCollectionElementsInBatch(List<CollectionElement> elements) {
        for (CollectionElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DATABASE, e, "Failed to persist CollectionElement %d", element.getId());
            }
        }
    }

    /**
     * Persists each content element, as persistCollectionElementsInBatch.
     */
    @SuppressWarnings("rawtypes")
    public void persistContentElementsInBatch(List<ContentElement> elements) {
        for (ContentElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DATABASE, e, "Failed to persist %s", element.getId());
            }
        }
    }

    /**
     * Deletes each element's row; a deleted element is never written again.
     */
    public void unPersistCollectionElementsInBatch(List<CollectionElement> elements) {
        for (CollectionElement element : elements) {
            try {
                element.unpersist();
            } catch (SQLException e) {
                DpsLog.e(DATABASE, e, "Failed to unpersist CollectionElement %d", element.getId());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Latest versions by name
    // ----------------------------------------------------------------------------------------

    /**
     * @return the most recently published Article with this name, shells included, or null.
     */
    public Article getLatestArticleByName(String name) {
        return getLatestArticleByName(name, true);
    }

    /**
     * @param includeShells false to skip shell rows, which hold only a name until refreshed.
     * @return the most recently published Article with this name, or null.
     */
    public Article getLatestArticleByName(String name, boolean includeShells) {
        try {
            synchronized (Article.DATABASE_LOCK) {
                return queryLatestByName(Article.getDao(), name, includeShells);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the latest Article named %s", name);
            return null;
        }
    }

    /**
     * @return the most recently published (unfiltered) Collection with this name, or null.
     */
    public Collection getLatestCollectionByName(String name) {
        try {
            synchronized (Collection.DATABASE_LOCK) {
                return queryLatestByName(Collection.getDao(), name, true);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the latest Collection named %s", name);
            return null;
        }
    }

    public Banner getLatestBannerByName(String name) {
        try {
            synchronized (Banner.DATABASE_LOCK) {
                return queryLatestByName(Banner.getDao(), name, true);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the latest Banner named %s", name);
            return null;
        }
    }

    public DynamicBanner getLatestDynamicBannerByName(String name) {
        try {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                return queryLatestByName(DynamicBanner.getDao(), name, true);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the latest DynamicBanner named %s", name);
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Lookups by id
    // ----------------------------------------------------------------------------------------

    /**
     * @param id a Collection id, or a FilteredCollection id ("FilteredCollection::::...").
     * @return the collection, or null if it is not stored.
     */
    public Collection getCollection(String id) {
        if (id != null && id.startsWith("FilteredCollection::::")) {
            return getFilteredCollection(id);
        }
        try {
            synchronized (Collection.DATABASE_LOCK) {
                return Collection.getDao().queryForId(id);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query Collection %s", id);
            return null;
        }
    }

    /**
     * @param id "FilteredCollection::::<selfHref>::::<hash or NO_HASH>".
     * @return the filtered collection over the stored Collection with that selfHref, or null if
     *         either it or the filtered collection data is not stored.
     */
    public FilteredCollection getFilteredCollection(String id) {
        final Collection collection = getCollection(Collection.getCollectionIdFromFilteredCollectionId(id));
        return collection != null ? collection.getOrCreateFilteredCollection(id) : null;
    }

    /**
     * @return the stored reference to the current and latest versions of an entity, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
        try {
            synchronized (UnversionedReference.DATABASE_LOCK) {
                return UnversionedReference.getDao().queryForId(entityId);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query UnversionedReference %s", entityId);
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Versions
    // ----------------------------------------------------------------------------------------

    /**
     * @return the stored filtered collections of every version of the entity except excludeId;
     *         a new list the caller may change.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String excludeId) {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            final Map<String, Collection> versions = new HashMap<String, Collection>();
            synchronized (Collection.DATABASE_LOCK) {
                for (Collection collection : Collection.getDao().queryBuilder().where()
                        .eq("entityId", new SelectArg(entityId)).query()) {
                    versions.put(collection.getId(), collection);
                }
            }

            final List<FilteredCollectionData> rows;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                rows = FilteredCollectionData.getDao().queryForAll();
            }
            for (FilteredCollectionData row : rows) {
                final Collection collection = versions.get(Collection.getCollectionIdFromFilteredCollectionId(row.getCollectionId()));
                if (collection != null && !row.getCollectionId().equals(excludeId)) {
                    result.add(collection.getOrCreateFilteredCollection(row));
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the versions of FilteredCollection %s", entityId);
        }
        return result;
    }

    /**
     * @return the other stored versions of the shared resource, or null if the query failed.
     */
    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        try {
            synchronized (SharedResource.DATABASE_LOCK) {
                return queryOtherVersions(SharedResource.getDao(), sharedResource);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the versions of SharedResource %s", sharedResource.getId());
            return null;
        }
    }

    /**
     * @return the other stored versions of the article or dynamic banner; never null.
     */
    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        final List<DynamicContent> result = new ArrayList<DynamicContent>();
        try {
            if (dynamicContent instanceof Article) {
                synchronized (Article.DATABASE_LOCK) {
                    result.addAll(queryOtherVersions(Article.getDao(), dynamicContent));
                }
            } else if (dynamicContent instanceof DynamicBanner) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    result.addAll(queryOtherVersions(DynamicBanner.getDao(), dynamicContent));
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the versions of %s", dynamicContent.getId());
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------
    // Pinning
    // ----------------------------------------------------------------------------------------

    /**
     * @return the collection elements that show this collection (any version of it); never null.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
        try {
            synchronized (CollectionElement.DATABASE_LOCK) {
                // Elements refer to collections by entity id, not by version.
                return CollectionElement.getDao().queryBuilder().where()
                        .eq("contentElementId", new SelectArg(collection.getEntityId())).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the CollectionElements of %s", collection.getId());
            return new ArrayList<CollectionElement>();
        }
    }

    /**
     * @param state the pin state the collections must not be in.
     * @param orderBy the column to sort by.
     * @param entityId only versions of this entity, or null for all.
     * @param ascending the sort order.
     * @return the stored filtered collections in any other pin state; never null.
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState state, String orderBy,
            String entityId, boolean ascending) {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            final List<FilteredCollectionData> rows;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                final QueryBuilder<FilteredCollectionData, String> builder = FilteredCollectionData.getDao().queryBuilder();
                builder.orderBy(orderBy, ascending).where().ne("pinState", new SelectArg(state.mask));
                rows = builder.query();
            }
            for (FilteredCollection collection : toFilteredCollections(rows)) {
                if (entityId == null || entityId.equals(collection.getEntityId())) {
                    result.add(collection);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the collections without pin state %s", state);
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------
    // Purging: null if the query failed
    // ----------------------------------------------------------------------------------------

    public List<FilteredCollection> getPurgeInProgressCollections(String orderBy, boolean ascending) {
        return queryFilteredCollectionsWithDownloadFlags(FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    public List<Article> getPurgeInProgressArticles(String orderBy, boolean ascending) {
        return queryArticlesWithDownloadFlags(DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    public List<DynamicBanner> getPurgeInProgressDynamicBanners(String orderBy, boolean ascending) {
        return queryDynamicBannersWithDownloadFlags(DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    public List<SharedResource> getPurgeInProgressSharedResources(String orderBy, boolean ascending) {
        return querySharedResourcesWithDownloadFlags(SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    /** Collections with anything downloaded */
    public List<FilteredCollection> getPurgeableCollections(String orderBy, boolean ascending) {
        return queryFilteredCollectionsWithDownloadFlags(ANY_DOWNLOAD_FLAG, orderBy, ascending);
    }

    public List<Article> getPurgeableArticles(String orderBy, boolean ascending) {
        return queryArticlesWithDownloadFlags(ANY_DOWNLOAD_FLAG, orderBy, ascending);
    }

    public List<DynamicBanner> getPurgeableDynamicBanners(String orderBy, boolean ascending) {
        return queryDynamicBannersWithDownloadFlags(ANY_DOWNLOAD_FLAG, orderBy, ascending);
    }

    public List<SharedResource> getPurgeableSharedResources(String orderBy, boolean ascending) {
        return querySharedResourcesWithDownloadFlags(ANY_DOWNLOAD_FLAG, orderBy, ascending);
    }

    private List<FilteredCollection> queryFilteredCollectionsWithDownloadFlags(int mask, String orderBy, boolean ascending) {
        try {
            final List<FilteredCollectionData> rows;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                rows = queryWithDownloadFlags(FilteredCollectionData.getDao(), mask, orderBy, ascending);
            }
            return toFilteredCollections(rows);
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the collections with download flags %d", mask);
            return null;
        }
    }

    private List<Article> queryArticlesWithDownloadFlags(int mask, String orderBy, boolean ascending) {
        try {
            synchronized (Article.DATABASE_LOCK) {
                return queryWithDownloadFlags(Article.getDao(), mask, orderBy, ascending);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the articles with download flags %d", mask);
            return null;
        }
    }

    private List<DynamicBanner> queryDynamicBannersWithDownloadFlags(int mask, String orderBy, boolean ascending) {
        try {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                return queryWithDownloadFlags(DynamicBanner.getDao(), mask, orderBy, ascending);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the dynamic banners with download flags %d", mask);
            return null;
        }
    }

    private List<SharedResource> querySharedResourcesWithDownloadFlags(int mask, String orderBy, boolean ascending) {
        try {
            synchronized (SharedResource.DATABASE_LOCK) {
                return queryWithDownloadFlags(SharedResource.getDao(), mask, orderBy, ascending);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to query the shared resources with download flags %d", mask);
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Helpers; the callers hold the table's lock
    // ----------------------------------------------------------------------------------------

    /**
     * Newest first by published date; rows never published (shells) sort last.
     */
    private static <T> T queryLatestByName(Dao<T, String> dao, String name, boolean includeShells) throws SQLException {
        final QueryBuilder<T, String> builder = dao.queryBuilder();
        builder.orderBy("published", false);
        final Where<T, String> where = builder.where().eq("name", new SelectArg(name));
        if (!includeShells) {
            where.and().eq("isShell", new SelectArg(false));
        }
        return builder.queryForFirst();
    }

    /**
     * Rows with the same entity id and another id.
     */
    private static <T> List<T> queryOtherVersions(Dao<T, String> dao, Entity<?> entity) throws SQLException {
        final Where<T, String> where = dao.queryBuilder().where();
        where.and(where.eq("entityId", new SelectArg(entity.getEntityId())), where.ne("id", new SelectArg(entity.getId())));
        return where.query();
    }

    /**
     * Rows whose downloadFlags column has any of the mask's bits set.
     */
    private static <T> List<T> queryWithDownloadFlags(Dao<T, String> dao, int mask, String orderBy, boolean ascending)
            throws SQLException {
        final QueryBuilder<T, String> builder = dao.queryBuilder();
        builder.orderBy(orderBy, ascending).where().raw("(`downloadFlags` & ?) != 0", new SelectArg(SqlType.INTEGER, mask));
        return builder.query();
    }

    /**
     * Wraps each row in the filtered collection of its stored Collection, keeping the order. Rows
     * whose Collection is no longer stored are skipped.
     */
    private List<FilteredCollection> toFilteredCollections(List<FilteredCollectionData> rows) {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        for (FilteredCollectionData row : rows) {
            final Collection collection = getCollection(Collection.getCollectionIdFromFilteredCollectionId(row.getCollectionId()));
            if (collection != null) {
                result.add(collection.getOrCreateFilteredCollection(row));
            } else {
                DpsLog.w(DATABASE, "No stored Collection for %s", row.getCollectionId());
            }
        }
        return result;
    }
}
