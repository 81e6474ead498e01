/*
 * Pins a collection's browse page, meaning its background image and one thumbnail per displayed
 * element, into the collection's root folder. doWork first registers the collection as its own
 * purge blocker and persists DOWNLOAD_INITIATED. It then builds a delivery URL and Glide cache key
 * for each image and tries to copy a cached copy straight into the root. Only images not found in
 * the cache become DownloadRequests, and startDownloads hands these to the inherited download
 * machinery after super.doWork is called. On success the collection is marked with its BROWSE_PAGE
 * part and persisted.
 */
package com.briviza.services.portfolio.operation.pinning;

import android.util.SparseArray;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.glide.DpsDiskLruCacheWrapper;
import com.briviza.services.portfolio.glide.DpsGlideUrl;
import com.briviza.services.portfolio.glide.DpsOriginalKey;
import com.briviza.services.portfolio.glide.DpsSafeKeyGenerator;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * A subclass of {@link FileListDownloadOperation}, this Operation initiates default download
 * process for files. It is then customized to download only Collection Browse Page files. : -
 * Completion Callback is overridden by default callback. - Obtain list of files to download.
 * 
 */
public class PinCollectionBrowsePageOperation extends FileListDownloadOperation
{
	@Inject
	PurgeManager _purgeManager;

	@Inject
	DpsSafeKeyGenerator _safeKeyGenerator;

	private final FilteredCollection _collection;
	private final DeviceUtils _deviceUtils;
	private final String _collectionId;
	/**
	 * Filled by doWork before super.doWork runs; startDownloads reads it to start one download per
	 * entry.
	 */
	private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<DownloadRequest>();

	public PinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
			BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, SettingsService settingsService, DeviceUtils deviceUtils) throws IOException
	{
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
		_collection = collection;
		_collectionId = _collection.getId();
		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);
		for (DownloadRequest downloadRequest : _downloadRequests)
		{
			DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", downloadRequest.url);
			// Each request's file name is the Glide safe key, so a downloaded file lands at the
			// same path that a cache copy would use.
			prepareAndStartDownload(downloadRequest.url, downloadRequest.tempRoot, downloadRequest.destRoot, downloadRequest.fileName, null, true, downloadRequest.entity,
					_collection, true);
		}
	}

	@Override
	protected boolean shouldDownload(String href)
	{
		// Every href is accepted; the choice of files is made entirely in doWork.
		return true;
	}

	/**
	 * One image still to fetch: the entity it belongs to, its delivery URL, the temporary and
	 * final folders, and the file name (the safe key).
	 */
	private class DownloadRequest
	{
		public Entity entity;
		public String url;
		public File tempRoot;
		public File destRoot;
		public String fileName;
	}

	/**
	 * Returns true only when the disk cache wrapper exists, holds the key, and the copy to the
	 * root under the safe key succeeds. Any exception, such as a failed copy, yields false, so the
	 * caller queues a network download instead.
	 */
	private boolean getImageFromGlide(DpsOriginalKey glideKey, String safeKey)
	{
		File source = null;
		boolean success = false;
		try
		{
			if (DpsDiskLruCacheWrapper.get()!=null) {
				source = DpsDiskLruCacheWrapper.get().get(glideKey);
			}
			if (source != null)
			{
				File dest = new File(_collection.getRoot(), safeKey);
				// The parent folders are created under a lock shared by all instances, so
				// concurrent pin operations create shared folders one at a time.
				synchronized (DIRECTORY_LOCK_FINAL)
				{
					dest.getParentFile().mkdirs();
				}
				Files.copy(source, dest);
				success = true;
				DpsLog.v(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "PinCollectionBrowsePageOperation: retrieved from Glide %s", glideKey);
			}
		}
		catch (Exception e)
		{
		}
		return success;
	}

	/**
	 * {@inheritDoc} Determines what needs to be downloaded, copying images already held in the Glide
	 * cache, before the downloads are started.
	 */
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		// Persisted before any image work starts, so the initiated state is stored even if a later
		// step throws.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();
		final Layout layout = _collection.getLayout();
		// The background is fetched only when the layout uses one and the collection has a
		// background href.
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
		{
			String url = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getBackgroundHref());
			DpsGlideUrl glideUrl = new DpsGlideUrl(_collection, null, url, null);
			// The URL's cache key with an empty signature is the key looked up in the disk cache;
			// its safe key doubles as the file name.
			DpsOriginalKey glideKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
			String safeKey = _safeKeyGenerator.getSafeKey(glideKey);
			if (!getImageFromGlide(glideKey, safeKey))
			{
				DownloadRequest toAdd = new DownloadRequest();
				toAdd.entity = _collection;
				toAdd.url = url;
				toAdd.tempRoot = _collection.getTempRoot();
				toAdd.destRoot = _collection.getRoot();
				toAdd.fileName = safeKey;
				_downloadRequests.add(toAdd);
			}

		}
		// Distilled templates are indexed by template index. A null entry, or an index with no
		// entry at all, makes the element below fall back to the default thumbnail href.
		final SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
		CardMatrix matrix = _collection.getMatrix();
		for (LayoutCardTemplate temp : _collection.getLayout().getCardTemplates())
		{
			CardTemplate template = temp.getCardTemplate();
			if (template.hasDistilled(matrix, _deviceUtils.getUsableScreenDimensions()))
			{
				distilledTemplates.put(template.getIndex(), template.getDistilled(matrix, _deviceUtils.getUsableScreenDimensions()));
			}
			else
			{
				distilledTemplates.put(template.getIndex(), null);
			}
		}
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (CollectionElement collectionElement : collectionElements)
			{
				checkForInterruption();
				final ContentElement contentElement = collectionElement.getContentElement();
				// Only articles flagged as hidden from the browse page are skipped; other content
				// elements always get a thumbnail.
				if (contentElement instanceof Article && ((Article) contentElement).hideFromBrowsePage())
				{
					continue;
				}
				String contentHref;
				DistilledCardTemplate distilledCardTemplate = distilledTemplates.get(collectionElement.getCardTemplate().getIndex());
				if (distilledCardTemplate != null)
				{
					// The sized href is chosen from the distilled image's width and height and the
					// device's image size percent.
					contentHref = contentElement.getDynamicThumbnailHref().getHrefForSize(distilledCardTemplate.image.width, distilledCardTemplate.image.height,
							_deviceUtils.getImageSizePercent());
					String url = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), contentHref);
					DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, _collection, url, null);
					DpsOriginalKey glideKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
					String safeKey = _safeKeyGenerator.getSafeKey(glideKey);
					if (!getImageFromGlide(glideKey, safeKey))
					{
						DownloadRequest toAdd = new DownloadRequest();
						toAdd.entity = contentElement;
						toAdd.url = url;
						toAdd.tempRoot = _collection.getTempRoot();
						toAdd.destRoot = _collection.getRoot();
						toAdd.fileName = safeKey;
						_downloadRequests.add(toAdd);
					}
				}
				else
				{
					String url = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), contentElement.getDynamicThumbnailHref().getDefaultHref());
					DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, _collection, url, null);
					DpsOriginalKey glideKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
					String safeKey = _safeKeyGenerator.getSafeKey(glideKey);
					if (!getImageFromGlide(glideKey, safeKey))
					{
						DownloadRequest toAdd = new DownloadRequest();
						toAdd.entity = contentElement;
						toAdd.url = url;
						toAdd.tempRoot = _collection.getTempRoot();
						toAdd.destRoot = _collection.getRoot();
						toAdd.fileName = safeKey;
						_downloadRequests.add(toAdd);
					}
				}
			}
		}

		// Called only after the request list is complete.
		super.doWork();
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);
		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);
		// A persist failure is only logged; the BROWSE_PAGE flag stays set on the in-memory
		// collection.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
		try
		{
			_collection.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		/**
		 * TODO: getOperationProgress is not implemented.
		 */
		return null;
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

	/**
	 * Static so that every instance locks the same object when creating folders.
	 */
	private static final Object DIRECTORY_LOCK_FINAL = new Object();

}
