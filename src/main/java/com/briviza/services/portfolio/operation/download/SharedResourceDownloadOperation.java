/*
 * Downloads every file listed in a shared resource's parsed manifest into the resource's temp and
 * final roots. Before queuing those downloads, it copies files from older versions of the same
 * resource when their md5 matches. startDownloads holds a purge blocker on each prior version
 * while copying from it, then queues one download per resource in priority order and records each
 * trimmed source path in _validResources. getOperationProgress reads that map to turn the pending
 * tasks into a length total. onOperationSuccess marks the resource files as downloaded and
 * persists the flag. Pause, resume and cancel only add logging around the inherited behavior.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.articlemodel.parser.ArticleReaderException;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
	/**
	 * Null until the inject adapter runs after construction. It is first used in startDownloads.
	 */
	@Inject PurgeManager _purgeManager;
	
	private final DatabaseUtils					_databaseUtils;
	private final FileUtils						_fileUtils;
	private final StreamFactory					_streamFactory;
	private final ManifestJsonReader			_manifestJsonReader;
	private final SharedResource				_sharedResource;
	/**
	 * Maps each resource href, with the root prefix trimmed, to its manifest entry. Only
	 * startDownloads writes it and only getOperationProgress reads it, so progress lookups find
	 * only sources queued there.
	 */
	private final Map<String,Resource>			_validResources = new HashMap<String,Resource>();
	private final String						_sharedResourceId;
	
	public SharedResourceDownloadOperation(SharedResource sharedResource,
										   DownloadTaskProgressListener progressListener,
										   DpsDownloadManager downloadManager,
										   BackgroundExecutor executor,
										   ThreadUtils threadUtils,
										   SettingsService settingsService,
										   DatabaseUtils databaseUtils,
										   FileUtils fileUtils,
										   StreamFactory streamFactory,
										   ManifestJsonReader manifestJsonReader) throws IOException
	{
		super(true,
			  sharedResource.getTempRoot(),
			  sharedResource.getRoot(),
			  progressListener,
			  downloadManager,
			  threadUtils,
			  executor,
			  settingsService);
		
		// Set after super(...) returns, so these values override anything the superclass
		// constructor assigned.
		_isCancelable = false;
		_isPausable = false;
		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
		_sharedResource = sharedResource;
		_sharedResourceId = _sharedResource.getId();
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Beginning download for shared resource: %s",_sharedResourceId);
		super.doWork();
	}

	@Override
	protected Purgeable getPurgeable() 
	{
		return _sharedResource;
	}

	@Override
	protected void startDownloads() throws IOException, ArticleReaderException, SQLException
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Initializing download for shared resource: %s",_sharedResourceId);
		
		// Shared resources should only download if not installed
		if(_sharedResource.isInstalled())
		{
			// An installed resource returns before any copy or download is queued, and
			// _validResources stays empty.
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Shared resource is already installed. Returning immediately: %s",_sharedResourceId);
			
			// Exit immediately
			return;
		}
		
		String sharedResourceRoot = _sharedResource.getManifestJsonHref();		
		// The number of leading characters cut from each resource href to get its path under the
		// root. For example, an href of length 10 gives 9, and substring(9) keeps everything from
		// the tenth character on. Every resource href must be at least this long, or substring
		// throws.
		int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
		// The manifest must already be parsed, since a null from getManifestJson would fail here.
		// The operation list runs its parse step before this download for that reason.
		Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
		// Find existing downloaded content that matches the desired resources
		// and copy to the new shared resource.
		List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
		// A null result and an empty list are treated alike: nothing is copied and only the log
		// line below is written.
		if(priorSharedResources != null && !priorSharedResources.isEmpty())
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Found %d prior versions of the shared resource to copy files from: %s",priorSharedResources.size(),_sharedResourceId);
			
			// This flag accumulates over all prior versions, so one successful copy from any of
			// them triggers the single size update after the loop.
			boolean wasFileCopied = false;
			
			for(SharedResource priorSharedResource : priorSharedResources)
			{
				// Register a purge blocker on the prior shared resource to ensure it does not get purged while we are copying from it.
				_purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
				
				try
				{
					// Only versions whose JSON part is downloaded are copied from. Other versions
					// are skipped, but the finally block still releases their blocker.
					if(priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON))
					{
						// Double check if the manifest file is installed
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE,"Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s",priorSharedResource.getLocalStorageId(),_sharedResource.getLocalStorageId());
						
						ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
						// A prior version may lack an in-memory descriptor, so its manifest.json
						// is read from that version's own root.
						if(priorDescriptor == null)
						{
							String basePath = priorSharedResource.getRoot().getAbsolutePath();
							DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"",priorSharedResource.getId(),basePath);
							
							File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
							InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
							priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
						}
						
						// Build a HashMap of the prior manifest resources
						HashMap<String,Resource> priorResourceMap = new HashMap<String,Resource>();
						for(Resource priorResource : priorDescriptor.resources.values())
						{
							// The map is keyed by md5, so two prior resources with the same
							// checksum leave only the last one seen.
							priorResourceMap.put(priorResource.md5, priorResource);
						}
						
						// Use the manifest json href of the prior shared resource to get size
						// of trimmed root for copying purposes
						int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;
						
						// Try to copy files from prior shared resource to new shared resource
						wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource, priorResourceMap, hrefSourceFrontTrim, _sharedResource, resources, hrefDestinationFrontTrim);
					}
				}
				catch(Exception e)
				{
					// A failure with one prior version is logged and the loop goes on to the next,
					// so copying never stops the fresh downloads below.
					DpsLog.e(DpsLogCategory.SHARED_RESOURCE,e,"Failed to copy files from shared resource \"%s\"",priorSharedResource.getId());
				}
				finally
				{
					// IMPORTANT: Release all blockers on the prior shared resource
					_purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
				}
			}
			
			if(wasFileCopied)
			{
				// If we copied at least one file, then update the size of the new shared resource
				_purgeManager.updatePurgeableSize(_sharedResource);
			}
		}
		else
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Couldn't find any prior versions of the shared resource to copy files from: %s",_sharedResourceId);
		}
		
		// The queue copies the manifest's resources and orders them by Resource's natural
		// ordering, which requires Resource to be Comparable. Polling until null drains it from
		// the smallest element up.
		PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
		for(Resource resource = prioritizedResources.poll();resource != null;resource=prioritizedResources.poll())
		{
			// Every resource is queued, including any just copied from a prior version.
			// shouldDownload returns true for every source, so that hook filters nothing out.
			String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
			String source = resource.href.substring(hrefDestinationFrontTrim);
			// If two resources trim to the same source, the later one replaces the earlier entry,
			// and both tasks then count the later resource's length.
			_validResources.put(source, resource);

			// Start the download
			prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, true, _sharedResource, null, false);
		}
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		return true;
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Cancelling download for shared resource: %s",_sharedResourceId);
		// This override adds only a log line before delegating. The same holds for pause and
		// resume, even though both flags were set false in the constructor.
		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Pausing download for shared resource: %s",_sharedResourceId);
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Resuming download for shared resource: %s",_sharedResourceId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess()
	{
		// The flag is set in memory before persist. A SQLException is only logged, which leaves
		// the flag set in memory but not stored.
		_sharedResource.setDownloaded(_key,SharedResource.DownloadPart.JSON_RESOURCES);
		try
		{
			_sharedResource.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE,e,"Failed to persist resources download flag for shared resource: %s",_sharedResourceId);
		}
		
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Successful download for shared resource: %s",_sharedResourceId);
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE,"Failed download for shared resource: %s",_sharedResourceId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// Sums the manifest lengths of the tasks still pending. For example, pending tasks for
		// resources of length 300 and 700 give a maximum of 1000. Tasks with no source mapping are
		// skipped without a log line, while sources missing from _validResources log a warning.
		int maxProgress = 0;
		for(DpsDownloadTask task : pendingDownloads.values())
		{
			String source = _taskToSourceMap.get(task);
			if(source != null)
			{
				Resource resource = _validResources.get(source);
				if(resource != null)
				{
					maxProgress += resource.length;
				}
				else
				{
					DpsLog.w(DpsLogCategory.SHARED_RESOURCE,"Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s",source);
				}
			}
		}

		return new FileListDownloadProgress(maxProgress);
	}

	@Override
	public String getThreadDescription()
	{
		// The resource id serves as the thread description.
		return _sharedResourceId;
	}
}
