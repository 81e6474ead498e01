/*
 * Downloads the manifest.json of one DynamicContent. doWork first builds the delivery URL from the
 * content href through the settings service and stores it in a field; startDownloads later reads
 * that field and queues one download from the temp root to the content root. No OperationProgress
 * is produced. On failure it logs a warning and sends an error event for Article or DynamicBanner
 * content, while other content types are logged locally as errors only.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

/** 
 * Downloads the manifest.json of a DynamicContent
 */
public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation 
{
	@Inject
	ChromeCustomization _chromeCustomization;
	
	@Inject
	LoggingService _loggingService;
	
	/**
	 * This stays null until doWork sets it, so startDownloads relies on doWork running first.
	 */
	private String _manifestJsonUrl = null;

	public ManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService) throws IOException 
	{
		super(dynamicContent, collection, null, downloadManager, threadUtils, null, settingsService, false);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// No progress is reported, so this returns null whatever downloads are pending.
		return null;
	}

	@Override
	public void doWork() throws Throwable
	{
		// An interrupted operation stops here, before any URL is built.
		checkForInterruption();
		
		_manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
		// A null URL aborts with an IllegalStateException instead of passing null into the
		// download.
		if(_manifestJsonUrl == null)
		{
			throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
		}
		
		super.doWork();
	}
	
	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);
		// The file is fetched under the name manifest.json, staged in the content's temp root and
		// placed in its root.
		prepareAndStartDownload(_manifestJsonUrl, 
								_dynamicContent.getTempRoot(), 
								_dynamicContent.getRoot(), 
								"manifest.json", 
								null,
								true, 
								_dynamicContent, 
								_parentCollection, 
								false);
	}
	
	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);
	}

	@Override
	protected void onOperationFailure()
	{
		String errorMessage = "Failed manifest json download for " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
		
		// The event type follows the content type: ArticleDownloadError for articles and
		// DynamicBannerDownloadError for banners. Any other type sends no event and writes only a
		// local error log.
		if (_dynamicContent instanceof Article)
			_loggingService.createLogBuilder()
								.setEntityId(_dynamicContentId)
								.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
								.setMessage(errorMessage)
								.send();
		else if (_dynamicContent instanceof DynamicBanner)
			_loggingService.createLogBuilder()
								.setEntityId(_dynamicContentId)
								.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
								.setMessage(errorMessage)
								.send();
		else
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}
}
