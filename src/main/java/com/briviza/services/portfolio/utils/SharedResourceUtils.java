package com.briviza.services.portfolio.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance for the graph; the settings service is used only to build delivery URLs for
 * symbolic link folders.
 */
@Singleton
public class SharedResourceUtils {

    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    /**
     * If applicable, converts a shared resource URI from symbolic link to real file URI. Otherwise, the URI is
     * returned as is.
     *
     * @param dynamicContent The owner dynamic content.
     * @param sharedResources Map of mapping shared resource Guid to file URI.
     * @param uri Uri object to convert.
     * @return An Uri object of the real file path.
     */
    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> sharedResources,
            Uri uri) {
        // check whether we are working with a file URI
        if (UriUtils.isFileUri(uri)) {

            // Only file URIs are rewritten. Any other scheme, content with no shared resources, or
            // a null or empty map returns the URI unchanged.
            List<DynamicContentSharedResource> contentSharedResources = dynamicContent.getSharedResources();

            if (contentSharedResources != null && !contentSharedResources.isEmpty() && sharedResources != null
                    && !sharedResources.isEmpty()) {

                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);

                String strUri = uri.toString();
                // Entries whose entity id is missing from the map are logged and skipped. The
                // first link that prefixes the URI wins, and the loop stops there.
                for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {

                    Uri symbolicLinkFrom = Uri.fromFile(contentSharedResource.getSymbolicLinkFrom());

                    String sharedResourceEntityId = contentSharedResource.getSharedResource().getEntityId();

                    SharedResource sharedResource = sharedResources.get(sharedResourceEntityId);
                    if (sharedResource == null) {

                        DpsLog.e(DpsLogCategory.SHARED_RESOURCE,
                                "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"",
                                sharedResourceEntityId, dynamicContent.getEntityId());
                        continue;
                    }

                    // Convert to real uris
                    Uri symbolicLinkTo = Uri.fromFile(sharedResource.getSymbolicLinkTo());

                    // If our file uri begins with the symbolic link, replace it with the not symbolic link part
                    if (strUri.startsWith(symbolicLinkFrom.toString() + "/")) {
                        uri = Uri.parse(strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString()));

                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", uri);
                        break;
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Receives a string representing the URI to the media and returns the Mime type if it is a media or null if it is
     * not.
     *
     * @param url Uri to the media object.
     * @return String corresponding to the mimeType of this media.
     */
    public String getMimeType(String url) {
        // Null is returned when the URL has no extension the platform MIME map knows, so callers
        // must treat null as "not a media type".
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Gets the file object to the symbolic link of a resource.
     *
     * @param resource Resource to use to find the file.
     * @return The Java File object to the file.
     */
    public File createSymbolicLinkFrom(Resource resource) {
        // Null when the delivery URL cannot be built. Otherwise the last path segment of that URL
        // names a folder directly under the app's external files directory. Example: a delivery
        // URL ending in /res/abc123 gives <external files>/abc123.
        File symbolicFrom = null;
        Uri hrefFrom;
        try {
            hrefFrom = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (IOException e) {
            return null;
        }
        String symbolicFolderName = hrefFrom.getLastPathSegment();

        File directory = MainApplication.getAppContext().getExternalFilesDir(null);
        symbolicFrom = new File(directory, symbolicFolderName);
        return symbolicFrom;
    }

    /**
     * Determines if the manifest json descriptor should be updated.
     *
     * @param dynamicContent The dynamic content to check for.
     * @return True if it should be updated, false otherwise.
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
        // An update is needed when the shared resource objects are not downloaded or no manifest
        // descriptor is stored. The individual resources are only asked when both are present.
        boolean isDownloaded = dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        ManifestJsonDescriptor descriptor = dynamicContent.getManifestJson();

        if (!isDownloaded || descriptor == null) {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                    "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s", isDownloaded,
                    descriptor == null ? true : false, dynamicContent.getName());
            return true;
        } else {
            // Reached only with a non-null descriptor, which shouldTrySharedResourceUpdate
            // requires.
            return shouldTrySharedResourceUpdate(dynamicContent);
        }
    }

    /**
     * Sees if one of the content shared resources should try updating.
     *
     * @param dynamicContent The dynamic content to check for.
     * @return True if a shared resource should try updating its latest version, false otherwise.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
        // Precondition: the content must have a manifest descriptor, because it is not checked for
        // null here. An empty resource map returns false.
        ManifestJsonDescriptor descriptor = dynamicContent.getManifestJson();

        for (DynamicContentSharedResource contentSharedResource : descriptor.sharedResourcesMap.values()) {
            // Return true if one of the shared resources should try updating.
            if (contentSharedResource.getSharedResource().shouldTryAutoUpdate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets all the {@link SharedResource} that are referenced in a {@link Collection} and any of its child collection.
     *
     * @return The shared resources related to all DynamicContent objects in the collection.
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        // Top-level call: it takes DynamicContent items in this collection, plus DynamicBanner
        // items of its direct child collections.
        return getSharedResourcesInCollection(collection, true);
    }

    /**
     * Gets all the {@link SharedResource} that are referenced in a {@link Collection} and any of its child collection.
     *
     * @param includeDynamicBannerSharedResourcesInChildCollections Whether to include {@link DynamicBanner} instances
     * in
     * this collection and the children.
     * @return The shared resources related to all DynamicContent objects in the collection.
     */
    private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection,
            boolean includeDynamicBannerSharedResourcesInChildCollections) {
        // A set, so a shared resource referenced by several items is collapsed according to the
        // reference's equality.
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<UnversionedReference<SharedResource>>();

        List<ISignalingPagedChunk> chunkList = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunkList) {

            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement collectionElement : collectionElements) {

                ContentElement contentElement = collectionElement.getContentElement();

                // With the flag true (top level), DynamicContent elements contribute, and child
                // collections are visited with the flag false. With the flag false, only
                // DynamicBanner elements contribute and nested collections are not entered, so
                // recursion goes one level deep.
                if ((!includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicBanner)
                        || (includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicContent)) {

                    List<DynamicContentSharedResource> _sharedResources = ((DynamicContent) contentElement).getSharedResources();
                    // Content without shared resources gives null here and adds nothing.
                    if (_sharedResources != null) {
                        for (DynamicContentSharedResource contentSharedResource : _sharedResources) {
                            sharedResources.add(contentSharedResource.getSharedResource());
                        }
                    }
                }

                // Recursively add shared resources in child collections.
                if (includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof Collection) {

                    Set<UnversionedReference<SharedResource>> _sharedResources = getSharedResourcesInCollection((Collection) contentElement,
                            false);
                    for (UnversionedReference<SharedResource> sharedResource : _sharedResources) {
                        sharedResources.add(sharedResource);
                    }
                }
            }
        }

        return sharedResources;
    }

    /**
     *
     * @param manifestJson The manifest json file where shared resource info is stored.
     * @param purgeBlocker Who is trying to get the list of installed shared resources. This is to register on the blocked
     * list so they can't be removed.
     * @param allowUpdates Whether we should allow for shared resource versions to be updated.
     * @param purgeManager The purgeManager to use to register the shared resources.
     * @return The list of shared resources that are installed or null if one is not installed.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object purgeBlocker,
            boolean allowUpdates, PurgeManager purgeManager) {

        // To be used to unregister from block list should we find that one of the shared resources is not installed.
        boolean allInstalled = true;

        // All or nothing. It returns the displayed version of every shared resource in the
        // manifest, or null when the manifest is null, when any resource should try an update
        // while updates are allowed, or when a chosen version is not installed. An empty map
        // yields an empty, non-null list.
        List<SharedResource> displayedSharedResourceList = new ArrayList<SharedResource>();

        if (manifestJson != null) {
            for (DynamicContentSharedResource contentSharedResource : manifestJson.sharedResourcesMap.values()) {
                UnversionedReference<SharedResource> sharedResource = contentSharedResource.getSharedResource();

                SharedResource displayedSharedResource;
                // If this shared resource should check for updates, we don't want
                // to display through the article view.
                if (allowUpdates && sharedResource.shouldTryAutoUpdate()) {
                    // With updates allowed, a resource due for an update stops the scan before
                    // anything is registered for it.
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                            "Shared resource should try updating. Returning null list of shared resources.");
                    allInstalled = false;
                    break;
                } else {
                    // The latest version is the default. Without updates allowed, an installed
                    // current version replaces an uninstalled latest one.
                    displayedSharedResource = sharedResource.getLatest();

                    // If the latest version is not installed but the current
                    // version
                    // is, the current version has to be used in the view anyway.
                    if (!allowUpdates && !displayedSharedResource.isInstalled()
                            && sharedResource.getCurrent().isInstalled()) {
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                                "Latest shared resource version is not installed. Using current version instead");
                        displayedSharedResource = sharedResource.getCurrent();
                    }

                    // Add as purge blocker as soon as possible, so it doesn't
                    // get deleted before we try to read from it.
                    purgeManager.registerPurgeBlocker(displayedSharedResource, purgeBlocker, false);
                    // Added even when not installed, so the cleanup below also unregisters its
                    // blocker.
                    displayedSharedResourceList.add(displayedSharedResource);

                    // Checked only after registering, so a missing version ends the scan with its
                    // blocker already recorded in the list.
                    if (!displayedSharedResource.isInstalled()) {
                        allInstalled = false;
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                                "Shared resource is not installed. Returning null list of shared resources.");
                        break;
                    }
                }
            }
        } else {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                    "Manifest json is null. Returning null list of shared resources.");
            allInstalled = false;
        }

        // Undo every registration made above, so a failed lookup leaves no resource held against
        // purging.
        if (!allInstalled) {
            // If not all shared resources are installed, you can't try to get
            // in the purge blocked list.
            for (SharedResource sharedResource : displayedSharedResourceList) {
                purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
            }

            return null;
        }

        return displayedSharedResourceList;
    }

    /**
     * Determines if the current dynamic content is up to date with the latest version of content and its shared
     * resources.
     *
     * @param latestContent The latest dynamic content version.
     * @param latestSharedResources The latest shared resources.
     * @param currentContent The current dynamic content version.
     * @param currentSharedResources The current shared resources.
     * @return If the content is up to date or not.
     */
    public boolean isUpToDate(DynamicContent latestContent, List<SharedResource> latestSharedResources,
            DynamicContent currentContent, List<SharedResource> currentSharedResources) {

        // Contents are compared by reference, so only the very same instance counts as current.
        if (latestContent != currentContent) {

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                    "Content is not up to date because current and latest version do not match.");

        } else if (currentSharedResources.size() != latestSharedResources.size()) {

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                    "Content is not up to date because the current shared resource size is %d and the latest size is %d.",
                    currentSharedResources.size(), latestSharedResources.size());

        } else {

            // With equal sizes, every latest resource must be found in the current list through
            // equals, and order is ignored. Two empty lists count as up to date.
            for (SharedResource latestSharedResource : latestSharedResources) {

                if (!currentSharedResources.contains(latestSharedResource)) {
                    DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                            "Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"",
                            latestSharedResource.getEntityId());

                    return false;
                }
            }

            return true;
        }

        return false;
    }

}
