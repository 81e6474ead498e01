package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.ArticleSharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.model.vo.SharedResourceDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Parses manifest.json for one Article or DynamicBanner and links each shared resource it lists to
 * that content, fetching the latest version over the network when an update is due.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
	@Inject EntitlementHelper _entitlementHelper;
	@Inject EntityFactory _entityFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject PurgeManager _purgeManager;
	@Inject SettingsService _settingsService;
	@Inject SharedResourceUtils _sharedResourceUtils;

	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final FileUtils _fileUtils;
	private final ManifestJsonReader _manifestJsonReader;
	private final StreamFactory _streamFactory;
	
	public ManifestJsonParseOperation(
			final CollectionElement collectionElement, 
			final DynamicContent dynamicContent, 
			final FileUtils fileUtils, 
			final StreamFactory streamFactory,
			final ManifestJsonReader manifestJsonReader)
	{
		super(false);
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}
	
	@Override
	public void doWork() throws Throwable {
		final String basePath = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
		
		/**
		 * parse the manifest.json file, handling both the case where we've 
		 * parsed it already or where it's newly available
		 */
		final ManifestJsonDescriptor jsonDescriptor;
		
		// The file is read only while no descriptor is stored on the content; later runs reuse the
		// stored one.
		if(_dynamicContent.getManifestJson() == null) {
			final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			
			final ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);
			
			//stored on the content after all shared resources below have been processed
			jsonDescriptor = descriptor;
		} else {
			jsonDescriptor = _dynamicContent.getManifestJson();
		}

		/**
		 * Process each shared resource listed in the manifest.json file.
		 * First the symbolic link json of the shared resource is requested, then
		 * the latest version it points to, and the entities are created or updated
		 * from that data.
		 */
		final boolean isOnline = _networkUtils.isOnline();
		final List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
		// Each resource is handled on its own, and a throw from any of them ends the whole
		// operation before the manifest is stored.
		for(final Resource resource : jsonDescriptor.sharedResources) {
			UnversionedReference<SharedResource> reference = null;
			
			/*
			 * if we don't have the shared resource in our map then look for an
			 * existing content shared resource with the same symbolic link
			 */
			if(!jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
				// A resource not yet in the map can still match an existing link by its symbolic
				// link path, which avoids a network request below.
				final File symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(resource);
				for(final DynamicContentSharedResource contentSharedResource : contentSharedResources) {
					if(symbolicLinkFrom.equals(contentSharedResource.getSymbolicLinkFrom())) {
						jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
						break;
					}
				}
			}
			
			/*
			 * now we may have a shared resource reference to work with
			 */
			if(jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
				reference = jsonDescriptor.sharedResourcesMap.get(resource).getSharedResource();
			}
			
			/**
			 * If this reference already exists, only go out for the latest version
			 * when it should be auto-updated and we're online.
			 */
			if(reference != null) {
				// These two continues are the only way a known resource skips the network; a
				// resource with no reference is always fetched, online or not.
				if(!reference.shouldTryAutoUpdate()) {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", reference.getEntityId());
					continue;
				} else if(!isOnline) {
					/**
					 * We only need to do an update if we're online
					 */
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", reference.getEntityId());
					continue;
				} else {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", reference.getEntityId());
				}
			}
			
			/**
			 * Fetch the shared resource symbolic links
			 */
			final String url = _settingsService.createDeliveryUrl(resource.href);
			final EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, _dynamicContent, _collectionElement.getCollection());
			final ResponseBody body = tokenResponse.response.body();
			// The body is closed in the finally on every path, including the bad-response throw.
			try {
				if(!tokenResponse.response.isSuccessful()) {
					throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, tokenResponse.response.code());
				}

				final SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
				
				/*
				 * construct the descriptor from the symlink file response; we expect this
				 * file to contain the href and a link to the latest version, whose
				 * response headers give the latest values
				 */
				final JsonNode symlinkResponseJsonNode = new ObjectMapper().readTree(body.byteStream());
				final String symlinkResponseHref = symlinkResponseJsonNode.get("href").asText();
				final JsonNode symlinkResponseJsonNodeLatest = symlinkResponseJsonNode.get("latest");
				final String symlinkResponseLatest = (symlinkResponseJsonNodeLatest == null ? null : symlinkResponseJsonNodeLatest.asText());

				if (symlinkResponseLatest == null) {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", symlinkResponseHref);
                    descriptor.selfHref = symlinkResponseHref;
                    // With no latest link, the symlink href serves as both self href and entity
                    // id, and lastModified is set to the literal "unknown".
                    descriptor.entityId = symlinkResponseHref;
                    descriptor.lastModified = "unknown";
                } else {
                    // The entity id is the latest link itself, so it changes whenever the symlink
                    // points at a new version.
                    descriptor.entityId = symlinkResponseLatest;
                    descriptor.links = new HashMap<String, LinkDescriptor>();
                    final LinkDescriptor linkDescriptor = new LinkDescriptor();
                    linkDescriptor.href = symlinkResponseLatest;
                    linkDescriptor.name = "latest";
                    descriptor.links.put("latestVersion", linkDescriptor);

                    /**
                     * Request the latest version to read its last modified date and self href
                     * from the response headers
                     */
                    final EntitlementHelper.TokenResponse latestTokenResponse = _entitlementHelper.performBasicHttpRequest(_settingsService.createDeliveryUrl(symlinkResponseLatest), _dynamicContent, _collectionElement.getCollection());
                    try {
                        if (!latestTokenResponse.response.isSuccessful()) {
                            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, latestTokenResponse.requestUrl, latestTokenResponse.response.code());
                        }

                        // Null when the header is absent, and that null is then copied onto the
                        // shared resource below.
                        descriptor.lastModified = latestTokenResponse.response.header("Last-Modified", null);

                        /*
                         * The self href is the Link header without its first character
                         * and without everything from the last "manifest.json" on
                         */
                        final String latestHeaderLink = latestTokenResponse.response.header("Link", null);
                        final int manifestJsonOffset = latestHeaderLink.lastIndexOf("manifest.json");
                        // For example, Link "</sr/123/manifest.json>" gives "/sr/123/": the
                        // leading character is dropped and the cut is at the last "manifest.json".
                        descriptor.selfHref = latestHeaderLink.substring(1, manifestJsonOffset);

                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                                "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
                                descriptor.lastModified, symlinkResponseHref, symlinkResponseLatest, latestHeaderLink, descriptor.selfHref);
					} finally {
						// Only the headers of this response are used, but its body is still closed
						// here on every path.
						final ResponseBody latestBody = latestTokenResponse.response.body();
						if (latestBody != null) {
							latestBody.close();
						}
					}
                }

				descriptor.publicationId = _dynamicContent.getPublication().getEntityId(); 

				/**
				 * grab the shared resource (or create it if we don't have it yet)
				 */
				final SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(descriptor);
				final String lastModified = sharedResource.getLastModified();
				// An existing lastModified is overwritten whenever it differs, even when the new
				// value is null or "unknown".
				if(lastModified == null || !lastModified.equals(descriptor.lastModified)) {
					sharedResource.setLastModified(descriptor.lastModified);
				}
				/**
				 * update the latestVersionHref attribute if needed
				 */
				final String sharedResourceLatestVersionHref = sharedResource.getLatestVersionHref();
				// latestVersionHref is set only while it is empty; a value stored earlier is never
				// replaced here.
				if(sharedResourceLatestVersionHref == null && descriptor.links != null && descriptor.links.containsKey("latestVersion")) {
					sharedResource.setLatestVersionHref(descriptor.links.get("latestVersion").href);
				}
				sharedResource.persist();
				
				/**
				 * now see if we also have a link to the shared resource
				 */
				if(reference != null) {
					// Points the existing reference at the version just fetched and clears the
					// flag, so later runs skip it at the shouldTryAutoUpdate check until the flag
					// is set again.
					reference.setLatest(sharedResource);
					reference.setTryAutoUpdate(false);
					reference.persist();
				}
				
				/**
				 * the link may also already exist
				 */
				final Object databaseLock;
				// Each content type has its own lock, so lookup and creation of its links are
				// serialized only against other code using that same lock.
				if(_dynamicContent instanceof Article) {
					databaseLock = ArticleSharedResource.DATABASE_LOCK;
				} else if(_dynamicContent instanceof DynamicBanner) {
					databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
				} else {
					// Reached after the shared resource and any reference have already been
					// persisted, so they stay saved without a link to this content.
					throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
				}

				/**
				 * perform the look up and create the link if we don't find anything yet
				 */
				synchronized(databaseLock) {
					/**
					 * map any existing content shared resources that point to
					 * this shared resource
					 */
					for(final DynamicContentSharedResource contentSharedResource : contentSharedResources) {
						// Every matching link is put under the same key, so the last match in the
						// list wins.
						if(sharedResource.getEntityId().equals(contentSharedResource.getSharedResource().getEntityId())) {
							jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
						}
					}
					// A new link is made only when no existing link points at this shared
					// resource, which keeps reruns from adding duplicates.
					if(!jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
						/**
						 * we want to create the UnversionedReference if it didn't already exist
						 */
						if(reference == null) {
							// A reference found earlier is reused; otherwise one is looked up or
							// created under the shared resource's entity id.
							reference = _entityFactory.getOrCreateUnversionedReference(sharedResource.getEntityId(), sharedResource);
							reference.setLatest(sharedResource);
						}
						
						/**
						 * by this point, if there wasn't a reference before, there will be now
						 * so we can link that to the content
						 */
						final DynamicContentSharedResource contentSharedResource;
						if(_dynamicContent instanceof Article) {
							contentSharedResource = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource, reference);
						} else if(_dynamicContent instanceof DynamicBanner) {
							contentSharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource, reference);
						} else {
							throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
						}
						
						contentSharedResource.persist();						
						jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);				
					}
				}
			} finally {
				if(body != null) {
					body.close();
				}
			}
		}
		
		/**
		 * ensure we have stored the manifest json if we parsed it for the first time,
		 * right after all the shared resources have been processed
		 */
		if(_dynamicContent.getManifestJson() == null) {
			// Stored only after every resource succeeded, so a failure on any of them makes the
			// next run parse the file again.
			_dynamicContent.setManifestJson(jsonDescriptor);
		}
		
		// Runs after all links exist, so purge blockers take account of the resources linked in
		// this run.
		_purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
    }

    @Override
    public String getThreadDescription()
    {
        // The content id names the thread running this operation.
        return _dynamicContent.getId();
    }
}
