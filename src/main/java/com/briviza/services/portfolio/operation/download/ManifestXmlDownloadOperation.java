/*
 * Downloads the manifest.xml of an article or dynamic banner by specializing the base
 * dynamic-content download operation. doWork checks for cancellation, resolves the manifest URL,
 * records that the download was initiated, and then runs the base operation. startDownloads queues
 * the single manifest.xml file. The success and failure hooks record the outcome on the content
 * and report errors through the logging service, with a separate event for each content type. No
 * progress is reported.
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
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation
{
	@Inject ChromeCustomization _chromeCustomization;
	/**
	 * Used only by the success and failure hooks to send client error events.
	 */
	@Inject LoggingService _loggingService;
	
	/**
	 * Stays null until doWork resolves it. startDownloads reads it, so doWork must assign it
	 * before the base operation starts.
	 */
	private String _manifestXmlUrl = null;

    /**
     * Contructor.
     *
     * @param dynamicContent      model to download. Must not be {@code null}
     * @param parentCollection    parent collection. Must not be {@code null}
     * @param downloadManager     DpsDownloadManager. Must not be {@code null}
     * @param threadUtils         ThreadUtils. Must not be {@code null}
     * @param settingsService     SettingsService. Must not be {@code null}
     * @throws IOException
     */
    public ManifestXmlDownloadOperation(final DynamicContent dynamicContent, final Collection parentCollection, final DpsDownloadManager downloadManager, 
    		final ThreadUtils threadUtils, final SettingsService settingsService) throws IOException
    {
        // Two base-class arguments are passed as null and the last flag as true. The declared
        // IOException can only come from this call.
        super(dynamicContent, parentCollection, null, downloadManager, threadUtils, null, settingsService, true);
    }

    @Override
    public void doWork() throws Throwable
    {
    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));
    	/** early check for cancellation before we start creating directories 
    	 * 
    	 * If a cancellation is issued too early, then we bail without doing anything.
    	 */
    	checkForInterruption();
				
    	/** fixer le url pour le manifest.xml
    	 *  reprendre celle du dynamique content
    	 */
    	_manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
    	
		// A null URL stops the operation before any download state is written to the content.
		if (_manifestXmlUrl == null) {
    		throw new IllegalStateException("Missing manifest xml url. " +
					"Was an article refresh operation performed?");
    	}
		
    	// The DOWNLOAD_INITIATED mark is persisted before the base work starts, so the stored
    	// state already shows the attempt while the download is still in progress.
    	_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
    	_dynamicContent.persist();

    	// If the base operation throws, the "Done" log below is skipped and the Throwable
    	// propagates out of doWork.
    	super.doWork();
    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
    }

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads)
    {
    	// Returning null means this operation supplies no progress object for the pending
    	// downloads.
    	return null;
    }

    @Override
    protected void updateProgress(final OperationProgress progress)
    {
    	//no progress for now
    }

    @Override
    protected void startDownloads() throws Exception
    {
    	DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent), _dynamicContentId, _dynamicContent.getLocalStorageId());
    	// A single file is requested. The content's temp root and final root are passed together
    	// with the file name "manifest.xml".
    	prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", 
    			null, true, _dynamicContent, _parentCollection, false);	
    }

    @Override
    protected void onOperationSuccess()
    {
    	// Marks the MANIFEST_XML part downloaded under the same key that doWork used for
    	// DOWNLOAD_INITIATED.
    	_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);
    	// An SQLException is caught here so that a failed save does not propagate out of the
    	// success hook. The error is logged and reported instead.
    	try {
			_dynamicContent.persist();
		} catch (SQLException e) {
			final String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);
			// The reported event depends on the content type: articles send ArticleManifestError
			// and dynamic banners send DynamicBannerManifestError.
			if(_dynamicContent instanceof Article) {
                _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                        .setMessage(errorMessage)
                        .send();
			} else if(_dynamicContent instanceof DynamicBanner) {
                _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
                        .setMessage(errorMessage)
                        .send();
			} else {
                // Any other content type gets only a local error log, with no client event.
                DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
			}
		}
    	// Runs even when persisting failed, because the catch above does not return.
    	DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
    }

    @Override
    protected void onOperationFailure()
    {
    	// The failure message names the content type and its id, and is sent both to the local log
    	// and to the logging service.
    	final String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
    	DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
    	// Articles report ArticleDownloadError and dynamic banners report
    	// DynamicBannerDownloadError. Unlike the success path, no download part is changed here.
    	if(_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorMessage)
                    .send();
		} else if(_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorMessage)
                    .send();
		} else {
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
    }
}
