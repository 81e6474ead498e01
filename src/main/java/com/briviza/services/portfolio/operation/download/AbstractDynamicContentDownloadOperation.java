package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for dynamic content download operations. Subclasses start the download of their resources through
 * {@link #prepareAndStartDownload(String, String, boolean, boolean)} or {@link #prepareAndStartDownload(Resource, boolean, boolean)}.
 */
public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation {
    private final String _manifestDownloadUrl;

    protected final DynamicContent _dynamicContent;
    private final boolean _isLegacyArticle;
    protected final String _dynamicContentId;
    protected final String _dynamicContentClass;
    protected final Collection _parentCollection;
    protected final Map<String, Resource> _validResources;

    public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent, Collection parentCollection,
                                                   DownloadTaskProgressListener listener, DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                                   BackgroundExecutor executor, SettingsService settingsService, boolean isStateChanging) throws IOException {
        super(isStateChanging, dynamicContent.getTempRoot(), dynamicContent.getRoot(), listener, downloadManager,
                threadUtils, executor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();
        _parentCollection = parentCollection;
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        // Null when the content has no manifest; shouldDownload then accepts every source.
        _validResources = manifest == null ? null : manifest.resources;
        // The delivery URL is built once here; every source passed to prepareAndStartDownload is
        // resolved against it.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
        // Legacy folio-format articles get no progress object from getOperationProgress.
        _isLegacyArticle = dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Stays null for legacy articles, so callers must accept a null progress.
        FileListDownloadProgress progress = null;
        if (!_isLegacyArticle) {
            // Sum the manifest lengths of the resources that are still pending download
            int maxProgress = 0;
            // Only tasks still pending are summed, so the maximum reflects what remains to fetch,
            // not the whole manifest.
            for (DpsDownloadTask task : pendingDownloads.values()) {
                String source = _taskToSourceMap.get(task);
                // Tasks with no recorded source add nothing and are not logged.
                if (source != null && _validResources != null) {
                    Resource relatedResource = _validResources.get(source);
                    if (relatedResource != null) {
                        // Example: two pending resources with manifest lengths 1000 and 500 give a
                        // maximum of 1500.
                        maxProgress += relatedResource.length;
                    } else {
                        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    }
                }
            }

            progress = new FileListDownloadProgress(maxProgress);
        }
        return progress;
    }

    /**
     * Enqueue a download task for the specified resource.
     *
     * @param resource            The resource to fetch.
     * @param start               Whether the download should be started.
     * @param isThumbnailDownload Whether this is a thumbnail download.
     * @return The newly created download task, or null if the resource is null
     * @throws IOException
     */
    final protected DpsDownloadTask prepareAndStartDownload(Resource resource, boolean start, boolean isThumbnailDownload) throws IOException {
        // A null resource enqueues nothing; otherwise its href and expected md5 are used.
        return (resource != null ? prepareAndStartDownload(resource.href, resource.md5, start, isThumbnailDownload)
                : null);
    }

    /**
     * Enqueue a download task for the specified source, resolved against the manifest download URL.
     *
     * @param source              The source to fetch
     * @param md5                 The expected MD5 of the file
     * @param start               Whether the download should be started.
     * @param isThumbnailDownload Whether this is a thumbnail download.
     * @return The newly created download task, or null if the source is null
     * @throws IOException
     */
    final protected DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean start, boolean isThumbnailDownload)
            throws IOException {
        // This content and its parent collection are passed along with each task so the task stays
        // tied to them.
        return (source != null ? prepareAndStartDownload(_manifestDownloadUrl, source, md5, start, _dynamicContent,
                _parentCollection, isThumbnailDownload) : null);
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Only sources listed in the manifest are downloaded; without a manifest everything is
        return _validResources == null || _validResources.containsKey(source);
    }

    @Override
    public String getThreadDescription() {
        // Threads are identified by the content id.
        return _dynamicContent.getId();
    }
}
