/*
 * Runs four steps in order for one dynamic content: fetch its manifest.json, parse it, download
 * any referenced shared resources that are not installed, and record the shared resources on the
 * content. Each step is an OperationListItem that first checks whether it has work to do, and
 * sideloaded content skips every step. The third step chooses a version of each resource,
 * registers that version with the PurgeManager as blocked, and fills two lists read later by the
 * bucket operation and by getSharedResources. triggerCompletion unregisters those blockers whether
 * or not completion throws.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation list that downloads the manifest.json of a dynamic content and the shared resources it references.
 */
public class SharedResourcesDownloadOperationList extends OperationList
{
	@Inject PurgeManager                        _purgeManager;
	@Inject OperationFactory                    _operationFactory;
	@Inject SharedResourceUtils                 _sharedResourceUtils;
	@Inject NetworkUtils                        _networkUtils;

	/**
	 * Only its collection is used here, passed to the manifest fetch and the bucket factory calls.
	 */
	private final CollectionElement             _collectionElement;
	private final DynamicContent                _dynamicContent;
	/**
	 * Every version chosen in step three, installed or not, and therefore the set of purge
	 * blockers to release on completion. Access is synchronized on this list.
	 */
	private final List<SharedResource>          _sharedResources = new ArrayList<SharedResource>();
	/**
	 * The subset of _sharedResources that is not installed. It is passed by reference to the
	 * bucket operation.
	 */
	private final List<SharedResource>          _sharedResourcesToDownload = new ArrayList<SharedResource>();
	private final FileListDownloadOperation.DownloadTaskProgressListener  _progressListener;
	/**
	 * When true, steps three and four report no work, so a prefetch only fetches and parses the
	 * manifest.
	 */
	private final boolean                       _isPrefetch;

	public SharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch)
	{
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_progressListener = progressListener;
		_isPrefetch = isPrefetch;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		// The order matters: step three reads the manifest map that step two parses.
		OperationListItem[] items = new OperationListItem[4];

		items[0] = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation()
			{
				// Fetches only when the shared resource objects part is not yet marked as
				// downloaded.
				return !_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		items[1] = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation()
			{
				if(_dynamicContent.isSideloaded())
					return false;

				// Reparses when there is no manifest, or when the counts differ; for example, a
				// map of 5 entries against 3 resources on the content gives true.
				if(_dynamicContent.getManifestJson() == null || (_dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent.getSharedResources().size()))
					return true;

				// When counts match, the decision is left to the utility's update check.
				return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				Operation op = _dynamicContent.getOrCreateManifestJsonParseOperation(_collectionElement);
				// The parse operation is obtained from the content and resumed rather than
				// started.
				op.resume();
				return op;
			}
		};

		items[2] = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation()
			{
				// Offline state is read once per call and applies to every resource in the loop.
				if(_dynamicContent.isSideloaded() || _isPrefetch)
					return false;

				//if we're offline, choose installed shared resources
				boolean offline = !_networkUtils.isOnline();


				// Fills the lists under the same lock that getSharedResources and
				// triggerCompletion use.
				synchronized(_sharedResources)
				{
					// Assumes that step two has left a parsed manifest on the content.
					for(DynamicContentSharedResource dynamicContentSharedResource: _dynamicContent.getManifestJson().sharedResourcesMap.values())
					{
						UnversionedReference<SharedResource> sharedResourceUV = dynamicContentSharedResource.getSharedResource();	
						SharedResource currentSR = sharedResourceUV.getCurrent();

						SharedResource latestSR = sharedResourceUV.getLatest();
						// The latest version is preferred. When offline and the latest is not
						// installed, the installed current version is used instead; if neither is
						// installed, the latest is kept and queued. Example: offline, latest
						// missing, current installed gives current, with nothing to download.
						SharedResource srToDL = latestSR;
						if(offline && !srToDL.isInstalled())
						{
							if(currentSR.isInstalled())
								srToDL = currentSR;
						}

						// Blocks purging of the chosen version for as long as this list runs; the
						// block is released in triggerCompletion.
						_purgeManager.registerPurgeBlocker(srToDL, SharedResourcesDownloadOperationList.this, false);

						if(!srToDL.isInstalled())
							_sharedResourcesToDownload.add(srToDL);

						_sharedResources.add(srToDL);
					}
					// The step runs only if at least one chosen version still needs downloading.
					return !_sharedResourcesToDownload.isEmpty();
				}
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
				op.start();
				return op;
			}
		};

		items[3] = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation()
			{
				// Uses the same download-part check as step one, and is also skipped for a
				// prefetch.
				return !_dynamicContent.isSideloaded() && !_isPrefetch && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
				op.start();
				return op;
			}
		};

		return items;
	}
	
	public List<SharedResource> getSharedResources()
	{
		synchronized(_sharedResources)
		{
			// Returns the live list; the lock is held only while the reference is returned.
			return _sharedResources;	
		}
		
	}
	
	@Override
	protected void triggerCompletion() throws OperationException
	{
		try
		{
			// The release in finally runs even when the superclass completion throws, so blockers
			// are not left registered.
			super.triggerCompletion();
		}
		finally
		{
			//unblock all shared resources normally used
			synchronized(_sharedResources)
			{
				for(SharedResource sharedResource: _sharedResources)
					_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
			}
		}
		
	}

	@Override
	public String getThreadDescription()
	{
		// The content id is reused as the thread description, matching the bucket for the same
		// content.
		return _dynamicContent.getId();
	}
}
