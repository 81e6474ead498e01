package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, so every field type must stay serializable, including Target and its subclasses.
 */
public class LoadAt implements Serializable {
    private final Type _type;
    /**
     * The only mutable field; it changes through setCollectionElementId.
     */
    private Integer _collectionElementId; // Not final: updated while the collection element is loaded
    private final CollectionTarget _parentTarget;
    private final Target _childTarget;
    private final String _publicationId;
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    private final ArrayList<String> _sideloadDirs;
    private final String _searchString;
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    private final String _phonegapServer;

    /**
     * Determines how the app will continue loading.
     *
     * LOAD_VIA_ELEMENT_ID_INDIRECT: Load collection element via collection element ID. That is,
     * call the CE endpoint to fetch the publication's vertical collection by ID (but not by
     * subscription ID). Then call setContentAt or setCollectionAtWithElementId.
     *
     * LOAD_VIA_ELEMENT_ID_DIRECT:   Load collection element via collection element ID. That is,
     * call setCollectionWithElementId.
     *
     * LOAD_VIA_LOCAL_CACHE:         Load the specified collection element from local cache. Jump
     * to the specified collection element in the collection in the local cache. Jump
     * to the specified publication and load from cache if its modifiedDate matches
     * what we have in local cache.
     *
     */
    public enum Type {
        LOAD_VIA_TOP_LEVEL_CONTENT,
        LOAD_VIA_ELEMENT_ID_INDIRECT,
        LOAD_VIA_ELEMENT_ID_DIRECT,
        LOAD_VIA_FIND_ELEMENT,
        LOAD_VIA_GET_ENTITY,
        LOAD_VIA_LOCAL_CACHE,
        LOAD_VIA_SIDELOADING,
        LOAD_VIA_PHONEGAP_SERVER,
        LOAD_VIA_SEARCH,
        LOAD_VIA_SEARCH_RESULT
    }

    public enum TargetType {
        /**
         * Each target type carries a lowercase string name.
         */
        VIEW("view"), ARTICLE("article");
        public final String name;

        TargetType(String name) {
            this.name = name;
        }
    }

    public static class Target implements Serializable {
        public TargetType type;
        public String name;

        public Target(TargetType targetType, String targetName) {
            type = targetType;
            name = targetName;
        }

        @Override
        public String toString() {
            return String.format("[ %s:%s type=%s, name=%s ]",
                    getClass().getSimpleName(), hashCode(), type, name);
        }
    }

    public static class CollectionTarget extends Target {
        public Collection.OpenTo openTo;

        /**
         * A collection target is always of type VIEW.
         */
        CollectionTarget(String targetName, Collection.OpenTo collectionOpenTo) {
            super(LoadAt.TargetType.VIEW, targetName);
            openTo = collectionOpenTo;
        }
    }

    public static class ArticleTarget extends Target {
        public String fragment;

        /**
         * An article target is always of type ARTICLE.
         */
        ArticleTarget(String targetName, String articleFragment) {
            super(TargetType.ARTICLE, targetName);
            fragment = articleFragment;
        }
    }

    public LoadAt(Type type, Integer collectionElementId) {
        this(type, collectionElementId, null, null, null);
    }

    public LoadAt(Type type, Integer collectionElementId, CollectionContext CC) {
        this(type, collectionElementId, null, null, CC);
    }
    public LoadAt(Type type, Integer collectionElementId, CollectionTarget parentTarget, Target childTarget, CollectionContext CC) {
        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = parentTarget;
        _childTarget = childTarget;
        // With a context, the publication and top-level IDs are taken from its current state;
        // without one, they stay null. The current publication is assumed to be a Publication.
        _publicationId = (CC != null) ? CC.getPublication().getCurrent().getId() : null;
        _topLevelCollectionElementId = (CC != null) ? Integer.valueOf(CC.getDrawerCollectionElement().getId()) : null;
        _topLevelCollectionId = (CC != null) ? CC.getDrawerCollection().getId() : null;
        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * Used for sideloaded publications
     * @param type The type of LoadAt
     * @param sideloadDirs The location of the sideloadLocation on the disk
     */
    public LoadAt(Type type, ArrayList<String> sideloadDirs) {
        _type = type;
        // -1 marks that no collection element ID was given, unlike the null the other constructors
        // may pass.
        _collectionElementId = -1; // default value
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionId = null;
        _topLevelCollectionElementId = null;
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
        _type = type;
        _collectionElementId = -1; // default value
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionId = null;
        _topLevelCollectionElementId = null;
        _sideloadDirs = null;
        _searchString = null;
        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;
    }

    /**
     * Used in conjunction with a Library collection view. Candidates: opening search collection from alerts,
     * saved searches, convex search results.
     */
    public LoadAt(Type type, String searchString, Target childTarget) {
        _type = type;
        _collectionElementId = -1; // default value
        _parentTarget = null;
        _childTarget = childTarget;
        _publicationId = null;
        _topLevelCollectionId = null;
        _topLevelCollectionElementId = null;
        _sideloadDirs = null;
        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public Type getType() {
        return _type;
    }

    Integer getCollectionElementId() {
        return _collectionElementId;
    }

    CollectionTarget getParentTarget() { return _parentTarget; }

    Target getChildTarget() { return _childTarget; }

    public String getPublicationId() {
        return _publicationId;
    }

    Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    ArrayList<String> getSideloadDirs(){
        return _sideloadDirs;
    }

    String getPhonegapServer(){ return _phonegapServer; }

    ArrayList<ArticleDescriptor> getArticleDescriptors() {return _articleDescriptors; }

    String getSearchString() {return _searchString; }

    /**
     * Package-private; this is the only way the element ID changes after construction.
     */
    void setCollectionElementId(Integer id) {
        _collectionElementId = id;
    }

    @Override
    public String toString() {
        // sideloadDirs, articleDescriptors and phonegapServer are left out.
        return "[ " + getClass().getSimpleName() + ":" + hashCode() + ", type=" + _type +
                ", collectionElementId=" + _collectionElementId + ", parentTarget=" + _parentTarget +
                ", childTarget=" + _childTarget + ", publicationId=" + _publicationId +
                ", topLevelCollectionId=" + _topLevelCollectionId +
                ", topLevelCollectionElementId=" + _topLevelCollectionElementId +
                ", searchString=" + _searchString +
                " ]";
    }
}
