/*
 * Fetches a shared resource's manifest.json as a single-file download into the resource's temp and
 * final roots. doWork builds the delivery URL from the manifest href before the inherited work
 * runs. startDownloads queues that one file, and onOperationSuccess marks the JSON part downloaded
 * and persists the flag. No progress is reported: the listener passed up is null, and the progress
 * hooks return null or do nothing.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
	/**
	 * Stays null until doWork sets it, and startDownloads passes it as the download URL. doWork
	 * sets it before calling super.doWork so that it is ready when startDownloads reads it.
	 */
	private String _sharedResourceJsonUrl = null;
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
	
	public SharedResourceJsonDownloadOperation(Collection collection,
											   DynamicContent dynamicContent,
											   SharedResource sharedResource,
											   DpsDownloadManager downloadManager,
											   ThreadUtils threadUtils,
											   BackgroundExecutor executor,
											   SettingsService settingsService) throws IOException
	{
		// The null argument is the progress listener, which matches the empty progress hooks
		// below.
		super(true,
			  sharedResource.getTempRoot(),
			  sharedResource.getRoot(),
			  null,
			  downloadManager,
			  threadUtils,
			  executor,
			  settingsService);
		
		_isCancelable = false;
		_isPausable = false;
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_sharedResourceId = _sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable() 
	{
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable
	{
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
		super.doWork();
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File,DpsDownloadTask> pendingDownloads)
	{
		// This one-file download reports no progress object.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress)
	{
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		return true;
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Beginning json download for shared resource: %s",_sharedResourceId);
		// No md5 is passed for the manifest. The fixed name "manifest.json" is the path the parse
		// operation later opens under the same root. Dynamic content and the collection are passed
		// here, where the file download passes the shared resource and null.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, true, _dynamicContent, _collection,false);
	}

	@Override
	protected void onOperationSuccess()
	{
		// Setting the JSON part makes the list's first step report that it no longer needs to run.
		// A persist failure is only logged, which leaves the flag set in memory.
		_sharedResource.setDownloaded(_key,SharedResource.DownloadPart.JSON);
		try
		{
			_sharedResource.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE,e,"Failed to persist json download flag for shared resource: %s",_sharedResourceId);
		}
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Successful json download for shared resource: %s",_sharedResourceId);
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE,"Failed json download for shared resource: %s",_sharedResourceId);
	}
}
