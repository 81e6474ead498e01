/*
 * Runs two conditional steps for one dynamic content item: installing and parsing the content
 * itself, and downloading the shared resources its manifest references. Each step is an
 * OperationBucketItem that first reports whether work is needed and then starts an operation
 * created by OperationFactory. Shared resources the bucket relies on are kept in a map keyed by
 * entity id, and each one is registered with PurgeManager with this bucket as the blocker.
 * triggerCompletion releases all those blockers after the parent's completion logic, even if that
 * logic throws. Every access to the map is synchronized on the map itself.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {

	@Inject OperationFactory _operationFactory;
	@Inject PurgeManager _purgeManager;
	@Inject SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * Maps an entity id to the SharedResource version this bucket currently blocks from purging. A
	 * newer version for the same id replaces the entry, and the older version's blocker is
	 * released.
	 */
	private final Map<String,SharedResource> _sharedResources = new HashMap<String,SharedResource>();
	/**
	 * Filled only by the non-prefetch check of the shared-resource item, and only its emptiness is
	 * read afterwards.
	 */
	private final List<SharedResource> _resourcesToDownload = new ArrayList<SharedResource>();
	
	final private CollectionElement _collectionElement;
	final private DynamicContent _dynamicContent;
	final private boolean _isPrefetch;
	
	public DynamicContentDownloadAndParseOperationBucket(CollectionElement pCollectionElement, DynamicContent pDynamicContent, boolean pIsPrefetch) {
		super();
		_collectionElement = pCollectionElement;
		_dynamicContent = pDynamicContent;
		_isPrefetch = pIsPrefetch;
	}

	@Override
	protected OperationBucketItem[] getItems() {

		OperationBucketItem downloadAndParse =  new OperationBucketItem() {
			
			@Override
			public boolean needsToPerformOperation() {
				// Work is needed unless the content is both installed and parsed. For example,
				// installed but not parsed gives true.
				return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
			}
			
			@Override
			public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
				// The operation is returned already started, with the bucket's progress listener
				// passed straight through.
				Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, progressListener, _isPrefetch);
				op.start();
				return op;
			}
		};
		
		
		OperationBucketItem sharedResourceDownloadAndParse =  new OperationBucketItem() {
			
			// Added to the work-done signal of the shared-resource download list and run when that
			// list finishes. It casts the sender to SharedResourcesDownloadOperationList to read
			// the resources that were downloaded.
			private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {

				@Override
				public void onDispatch(Operation<OperationProgress> pSender) {
					
					// Call update(false) on every installed shared resource referenced by the manifest json
					ManifestJsonDescriptor descriptor = _dynamicContent.getManifestJson();
					if (descriptor != null) {
						// For each referenced resource whose latest version is installed,
						// update(false) is called on the unversioned reference. References with no
						// latest version are skipped.
						for (DynamicContentSharedResource join : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
							SharedResource sc = join.getSharedResource().getLatest();
							if (sc != null && sc.isInstalled()) {
								join.getSharedResource().update(false);
							}
						}
					}
					
					// Register final versions
					List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) pSender).getSharedResources(); 
					synchronized (_sharedResources) {
						for (SharedResource sc : sharedResources) {
							// put returns the version previously held under the same entity id.
							// The new version is registered before the old one is released, so
							// that id always has a blocker held. Example: the map holds v1 for "x"
							// and the download yields v2, so v2 is registered, v1 is unregistered,
							// and the map then holds v2.
							SharedResource sharedResource = _sharedResources.put(sc.getEntityId(), sc);
							_purgeManager.registerPurgeBlocker(sc, DynamicContentDownloadAndParseOperationBucket.this, false);
							if (sharedResource != null && sharedResource != sc) {
								//It was already referenced ( we downloaded a new version of a resource)
								_purgeManager.unregisterPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
							}
						}
					}
				}
			};
			
			@Override
			public boolean needsToPerformOperation() {
				
				// A changed manifest forces the download list to run, and this branch registers no
				// blockers up front.
				if(_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)){
					// manifest.json has been updated, we need to recall download ops on shared resources registered in the DynamicContent 
					// so we perform these operations, even if the shared resources have been already installed.
					return true;
				} else {
					// If not prefetch, we retrieve references to final shared resources and hold them in this._sharedResources, for reference counting
					
					
					// If prefetch, nothing needs to be downloaded here
					if (_isPrefetch){
						// Prefetch downloads no shared resources here and registers no blockers.
						return false;
					}else{
						synchronized (_sharedResources) {
							for (DynamicContentSharedResource join : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
								UnversionedReference<SharedResource> joinRef = join.getSharedResource();
								SharedResource src = joinRef.getLatest();
								// A reference without a latest version is neither blocked nor
								// downloaded.
								if (src == null) {
									continue;
								}
								// The blocker is registered whether or not the resource is
								// installed, so triggerCompletion later releases every entry that
								// was put in the map.
								_purgeManager.registerPurgeBlocker(src, DynamicContentDownloadAndParseOperationBucket.this, false);
								if (!src.isInstalled()) {
									_resourcesToDownload.add(src);
								}
								_sharedResources.put(src.getEntityId(), src);
							}
						}
						// True only if some latest version is not installed. For example, three
						// referenced resources that are all installed give false, yet all three
						// stay blocked until completion.
						if (!_resourcesToDownload.isEmpty()) {
							return true;
						}
					}
				}

				return false;
			}
			
			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener pListener) throws Exception {
				OperationList op = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, pListener, _isPrefetch);
				// The handler is attached before start, so it is in place before the list can
				// signal that its work is done.
				op.getWorkDoneSignal().add(_workDoneHandler);
				op.start();
				return op;
			}
		};
		
		// The content's own download and parse is listed before the shared-resource step.
		return new OperationBucketItem[]{downloadAndParse, sharedResourceDownloadAndParse};
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		return null;
	}

	@Override
	protected void onOperationSuccess() {
	}

	@Override
	protected void onOperationFailure() {
	}
	
	
	/**
	 * Returns the same map instance the bucket keeps updating, so callers see later additions.
	 */
	public Map<String,SharedResource> getSharedResources(){
		synchronized (_sharedResources) {
			return _sharedResources;
		}
	}
	
	
	@Override
	protected void triggerCompletion() throws OperationException {
		try {
			// Run inside try so the finally block releases the blockers even when the parent's
			// completion throws.
			super.triggerCompletion();
		}
		finally{
			// Release the purge blockers held on the shared resources.
			synchronized (_sharedResources) {
				for (SharedResource sc : _sharedResources.values()) {
					// Entries stay in the map after release, so getSharedResources still lists
					// them.
					_purgeManager.unregisterPurgeBlocker(sc, this, false,false);
				}
			}
		}
	}

	@Override
	public String getThreadDescription() {
		return _dynamicContent.getId();
	}
	
	
}
