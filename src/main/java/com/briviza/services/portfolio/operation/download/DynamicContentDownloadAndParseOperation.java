/*
 * Downloads the resources listed in a dynamic content's manifest and parses its article and
 * overlays XML, or a legacy Folio.xml, into an ArticleDescriptor that is applied when the
 * operation finishes. For non-HTML articles, startDownloads starts the overlays and index XML
 * first, then the remaining resources in priority order. The parse runs on the background executor
 * once both XML tasks have succeeded, triggered either right away or from onDownloadTaskSuccess. A
 * CountDownLatch, created once under the object lock, carries the parse result or exception back
 * to doWork, which waits on it and then fails the operation or updates the content. On success the
 * downloaded parts are recorded and persisted; on failure a client log event is sent according to
 * the content type.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.HyperlinkOverlay;
import com.briviza.services.portfolio.articlemodel.ImageOverlay;
import com.briviza.services.portfolio.articlemodel.ImagePanOverlay;
import com.briviza.services.portfolio.articlemodel.ImageSequenceOverlay;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.articlemodel.parser.ArticleReaderException;
import com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTaskStatus;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation
{
    @Inject
    BackgroundExecutor                  _executor;
    @Inject
    LoggingService                      _loggingService;

    @Inject
    ChromeCustomization                 _chromeCustomization;

    @Inject
    FontUtils                           _fontUtils;

    private final FileUtils                   _fileUtils;
    private final StreamFactory               _streamFactory;
    private final ArticleXmlReader            _articleXmlReader;
    private final FolioXmlReader              _folioXmlReader;
    /**
     * Computed once in the constructor. When true, the XML files are not started first, so both
     * task fields stay null and the parse is not held back by any download.
     */
    private final boolean                     _isJupiterHtmlArticle;

    /**
     * Working copy of the manifest resources, filled only by the Jupiter parse. Entries used by
     * parsed tiles and overlays are removed, and what is left becomes manifest.sharedResources.
     */
    private final HashMap<String, Resource>   _resources                          = new HashMap<>();

    /**
     * Set only in startDownloads. It stays null when the content was already pre-downloaded, when
     * the file is absent from the manifest, or for Jupiter HTML articles, and null means the parse
     * does not wait for this file.
     */
    private DpsDownloadTask                   _articleXmlDownloadTask             = null;
    private DpsDownloadTask                   _overlaysXmlDownloadTask            = null;

    /**
     * Volatile because it is created under the lock from download callbacks and read without the
     * lock in doWork. It stays null if the parse never started, and doWork then skips all parse
     * handling.
     */
    private volatile CountDownLatch           _articleAndOverlaysXmlParseLatch    = null;
    /**
     * Written on the executor thread before countDown, so doWork sees it once await returns.
     */
    private volatile Exception                _articleAndOverlaysXmlParseException = null;
    /**
     * Also published before countDown. It stays null after a parse that threw nothing when there
     * was nothing to parse, such as an HTML index manifest or content that was already parsed.
     */
    private volatile ArticleDescriptor        _parsedDescriptor                   = null;

    /**
     * The latch is counted down in finally, so doWork's await returns even when parsing throws.
     * The exception is stored rather than rethrown because nothing on the executor thread would
     * report it to this operation.
     */
    private final Runnable                      _articleAndOverlaysXmlParseRunnable = new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    parseArticleAndOverlaysXml();
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    _articleAndOverlaysXmlParseException = e;
                                                                }
                                                                finally
                                                                {
                                                                    _articleAndOverlaysXmlParseLatch.countDown();
                                                                }
                                                            }
                                                        };

    public DynamicContentDownloadAndParseOperation(final DynamicContent content,
                                                   final Collection parentCollection,
                                                   final FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                   final DpsDownloadManager downloadManager,
                                                   final ThreadUtils threadUtils,
                                                   final SettingsService settingsService,
                                                   final FileUtils fileUtils,
                                                   final StreamFactory streamFactory,
                                                   final ArticleXmlReader articleXmlReader,
                                                   final FolioXmlReader folioXmlReader,
                                                   final ArticleViewUtils articleViewUtils) throws IOException
    {
        super(content, parentCollection, progressListener, downloadManager, threadUtils, null, settingsService, true);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // Evaluated once at construction and reused by startDownloads.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
    }

    @Override
    protected void startDownloads() throws IOException
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // Content that is already pre-downloaded starts no downloads. With both task fields null,
        // the parse gate passes at once, so only parsing remains to be done.
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS))
        {
            parseArticleAndOverlaysXmlIfNecessary();
        }
        else
        {
            final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
            final java.util.Collection<Resource> resources = manifest.resources.values();
            // A null collection leaves the operation without any started download or parse.
            if (resources != null)
            {
                // The queue orders resources by Resource's natural ordering, so polling hands them
                // out highest priority first.
                final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

                if (!_isJupiterHtmlArticle)
                {
                    // prioritize the article xml download and start all download tasks
                    final Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    if (overlaysXmlResource != null)
                    {
                        // Removed from the queue so the loop below does not start the same file a
                        // second time.
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
                    }

                    final Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (articleXmlResource != null)
                    {
                        prioritizedResources.remove(articleXmlResource);
                        // Both XML tasks are stored before the parse check below, so that check
                        // waits for whichever of them is still running.
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
                    }
                }

                // parse all downloaded data (if download is complete)
                parseArticleAndOverlaysXmlIfNecessary();

                // start the remaining resource downloads
                Resource resource = prioritizedResources.poll();
                // poll returns null once the queue is empty. Each remaining resource is started in
                // queue order with the same flags as the XML files.
                while (resource != null)
                {
                    prepareAndStartDownload(resource, true, false);
                    resource = prioritizedResources.poll();
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // The base download work runs first. Parse results are applied only if the state
        // afterwards is ACTIVE or COMPLETED.
        super.doWork();

        switch (getState())
        {
        case ACTIVE:
        case COMPLETED:
            // A null latch means the parse was never started, for example because the content was
            // already parsed or an XML task did not succeed. In that case nothing is awaited or
            // applied.
            if (_articleAndOverlaysXmlParseLatch != null)
            {
                // Blocks until the parse runnable has finished, whether it succeeded or threw.
                _articleAndOverlaysXmlParseLatch.await();

                if (_articleAndOverlaysXmlParseException != null)
                {
                    // A parse error fails the whole operation, even though every download may have
                    // succeeded.
                    setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                }
                else if (!_dynamicContent.isParsed())
                {
                    // A descriptor is applied to the content. With no descriptor and no error, an
                    // Article is simply marked as XML-parsed, and a DynamicBanner is left
                    // unchanged.
                    if (_parsedDescriptor != null)
                    {
                        _dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
                    }
                    else if (_dynamicContent instanceof Article)
                    {
                        ((Article) _dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
                    }
                }
            }
            break;
        // Any other state leaves the parse result unused.
        default:
            break;
        }
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable
    {
        // The parts are written and persisted only while isDownloaded reports them as missing, so
        // a repeated success does not persist again.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML))
        {
            // the successful completion of this operation marks the pre-downloaded assets as downloaded
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _dynamicContent.persist();
        }
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    @Override
    protected void onOperationFailure()
    {
        // The same message goes to the local log and, for the known content types, to the client
        // event.
        final String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
        if (_dynamicContent instanceof Article)
        {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage).send();
        }
        else if (_dynamicContent instanceof DynamicBanner)
        {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError).setMessage(errorMessage).send();
        }
        else
        {
            // Content types other than Article and DynamicBanner are logged locally only; no
            // client event is sent for them.
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContentId;
    }

    /**
     * Called from startDownloads and from each XML task's success callback, possibly on different
     * threads. The outer isParsed check avoids the lock once parsing is done, and the latch check
     * under the lock ensures at most one parse is started. Example: the index XML succeeds while
     * the overlays XML is still running, so the gate fails and no latch is made; when the overlays
     * XML then succeeds, both report SUCCEEDED and the parse is submitted.
     */
    private void parseArticleAndOverlaysXmlIfNecessary()
    {
        if (!_dynamicContent.isParsed())
        {
            synchronized (this)
            {
                if (_articleAndOverlaysXmlParseLatch == null)
                {
                    // make sure necessary download steps are complete
                    if (((_articleXmlDownloadTask == null) || (_articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
                            && ((_overlaysXmlDownloadTask == null) || (_overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)))
                    {
                        // start the parse
                        _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                        // The latch is assigned before execute, so the runnable's countDown always
                        // finds it set.
                        _executor.execute(_articleAndOverlaysXmlParseRunnable);
                    }
                }
            }
        }
    }

    /**
     * Chooses the parser. Legacy folio articles read Folio.xml; any other content is parsed as
     * Jupiter XML unless the manifest declares an HTML index, in which case nothing is parsed and
     * the descriptor stays null. isParsed is checked again because it may have changed since the
     * parse was scheduled.
     */
    private void parseArticleAndOverlaysXml() throws Exception
    {
        final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        if (!_dynamicContent.isParsed())
        {
            if ((_dynamicContent instanceof Article) && ((Article) _dynamicContent).isLegacyFolioFormat())
            {
                parseLegacyFolioFormat();
            }
            else if (manifest == null || !manifest.isHtmlIndexType())
            {
                try
                {
                    parseJupiterArticleFormat();
                }
                catch (Exception e)
                {
                    // The failure is reported as a client event according to the content type,
                    // then rethrown so the runnable records it and doWork fails the operation.
                    if (_dynamicContent instanceof Article)
                    {
                        _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                        .setMessage("Error parsing Article or Overlay xml file").send();
                    }
                    else if (_dynamicContent instanceof DynamicBanner)
                    {
                        _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                        .setMessage("Error parsing DynamicBanner or Overlay xml file").send();
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(),
                                DpsLog.getName(_dynamicContent));
                    }
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task)
    {
        // if a necessary download task completes, start parsing the contents associated with the Article/Overlay binary
        // xml files
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask)
        {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    /**
     * File paths are resolved against the content root using the hrefs from the manifest, the same
     * keys that were used to start those downloads.
     */
    private void parseJupiterArticleFormat() throws Exception
    {
        final File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);

        final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // Create the article file and read it
        final File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        // If overlays file is null we can't open it or it's not listed
        final File overlayXmlFile = (null == manifest.overlaysHRef) ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        final InputStream isOverlayXml = (null == overlayXmlFile) ? null : _streamFactory.createFileInputStream(overlayXmlFile);

        // parse xml files
        final ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article) _dynamicContent, isArticleXml, isOverlayXml, root, false);

        // add resources to shared resources
        _resources.putAll(manifest.resources);
        removeManifestAssetsFromResourceSet(articleDescriptor);
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
        // The descriptor is marked parsed before it is published through the volatile field, so
        // doWork never sees it unmarked.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Reads the fixed file name Folio.xml from the content root. Unlike the Jupiter path, it
     * neither prunes resources nor updates sharedResources.
     */
    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException
    {
        final File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);
        // prepare folio.xml for processing
        final String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        final File articleXmlFile = _fileUtils.createFile(articleFilePath);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        final ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Each tile contributes its browse thumbnail and its content asset. Overlays are handled
     * recursively so that nested children are included.
     */
    private void removeManifestAssetsFromResourceSet(final ArticleDescriptor parsedArticleDesc)
    {
        if (parsedArticleDesc.tiles != null)
        {
            for (final Tile tile : parsedArticleDesc.tiles)
            {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }
        if (parsedArticleDesc.overlays != null)
        {
            for (final Overlay overlay : parsedArticleDesc.overlays)
            {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Multi-state and scrollable-frame overlays recurse into their children, and hyperlink and
     * video overlays use raw source strings. Overlay types not listed here remove nothing.
     */
    private void removeOverlaySourcesFromResourceSet(final Overlay overlay)
    {
        if (overlay instanceof ImageOverlay)
        {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            for (final MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values())
            {
                for (final Overlay msoChild : state.children)
                {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        }
        else if (overlay instanceof ButtonOverlay)
        {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            for (final Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children)
            {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        }
        else if (overlay instanceof VideoOverlay)
        {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        }
        else if (overlay instanceof AudioOverlay)
        {
            final AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is ignored; otherwise each asset's source is removed.
     */
    private void removeAssetListFromResourceSet(List<Asset> assets)
    {
        if (assets != null)
        {
            for (final Asset asset : assets)
            {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset)
    {
        if (asset != null)
        {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * HashMap.remove on an absent key changes nothing, so a source referenced by several overlays
     * is removed safely the first time and ignored after.
     */
    private void removeSourceFromResourceSet(String source)
    {
        if (source != null)
        {
            _resources.remove(source);
        }
    }
}
