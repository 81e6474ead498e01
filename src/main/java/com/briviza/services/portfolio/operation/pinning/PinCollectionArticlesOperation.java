/*
 * Pins every article in a collection by requesting one download operation per article and then
 * blocking until all of them are done. doWork walks each chunk's elements, registers each article
 * as a purge blocker, asks the CollectionDownloadManager for a download, and records the returned
 * operation against its article in a concurrent map. A latch sized to that map is then counted
 * down by the removed-signal handler once per finished operation. The handler also updates
 * progress on each completion and moves this operation to FAILED on the first failed download.
 * Pause and resume add and remove this operation as a download blocker.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.download.CollectionDownloadManager;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@SuppressWarnings("unchecked")
public class PinCollectionArticlesOperation extends Operation<OperationProgress>
{
	@Inject
	PurgeManager _purgeManager;
	@Inject
	ExceptionUtils _exceptionUtils;
	@Inject
	PinUtils _pinUtils;

	/**
	 * Each pending download operation, mapped to its article; an entry is removed exactly once,
	 * when that operation is done, and that removal is what counts down the latch.
	 */
	private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();

	/**
	 * Volatile so that the latch assigned in doWork is seen by handler calls made on other
	 * threads.
	 */
	private volatile CountDownLatch _latch = null;

	private final CollectionDownloadManager _downloadManager;
	private PinOperationProgress _pinProgress = null;
	private final String _collectionId;
	/**
	 * Also used as the lock for the failure branch, so that purgeAndDestroy runs at most once even
	 * when several downloads fail together.
	 */
	private AtomicBoolean _aborted = new AtomicBoolean(false);

	private final FilteredCollection _collection;

	public PinCollectionArticlesOperation(final CollectionElement currentCenterCollectionElement, final FilteredCollection collection, final SignalFactory signalFactory)
	{
		super(false);
		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		_collectionId = _collection.getId();

		// A scroll position manager is made only when a centre element is given; otherwise the
		// download manager gets null.
		final CollectionScrollPositionManager collectionScrollPositionManager = currentCenterCollectionElement != null
				? new CollectionScrollPositionManager(currentCenterCollectionElement, collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false)
				: null;
		_downloadManager = new CollectionDownloadManager(_collection, false, collectionScrollPositionManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable
	{
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		// The chunk list is held as a download blocker while requests are queued, and removed only
		// after every request's handler has been attached.
		_downloadManager.addDownloadBlocker(chunks, false);
		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			// Starts at -1 so the first viewable element gets position 0; non-viewable elements
			// reuse the last viewable position, e.g. viewable, hidden, viewable gives 0, 0, 1.
			int viewablePosition = -1;
			for (CollectionElement collectionElement : collectionElements)
			{
				checkForInterruption();
				if (collectionElement.isViewable())
				{
					viewablePosition++;
				}
				ContentElement contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Article)
				{
					Article article = (Article) contentElement;
					_purgeManager.registerPurgeBlocker(article, _collection, true);
					final Operation operation = _downloadManager.requestArticleDownload(_collection, collectionElement, article, viewablePosition, true);
					_pendingDownloadOperations.put(operation, article);
				}
			}
		}
		checkForInterruption();
		// Sized after all requests are queued, and counted down once per distinct operation; with
		// no articles the count is 0 and await returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		for (Operation operation : _pendingDownloadOperations.keySet())
		{
			operation.getRemovedSignal().add(_downloadOperationRemovedHandler);
			// Dispatching directly catches operations that finished before the handler was
			// attached; the map removal guard keeps a later signal from counting the same
			// operation twice.
			_downloadOperationRemovedHandler.onDispatch(operation);
		}
		_downloadManager.removeDownloadBlocker(chunks);
		// Returns once every tracked download is done, whether it completed, failed or was
		// cancelled.
		_latch.await();

	}

	/**
	 * Cancels this operation
	 */
	@Override
	public boolean cancel()
	{
		boolean success;
		if (success = super.cancel())
		{
			_downloadManager.purgeAndDestroy();
		}
		return success;
	}

	/**
	 * Also pauses the downloads through the download manager.
	 */
	@Override
	public boolean pause()
	{
		boolean success = false;
		if (super.pause())
		{
			// The operation itself is the blocker key, and resume removes that same key.
			_downloadManager.addDownloadBlocker(this, false);
			success = true;
		}
		return success;
	}

	/**
	 * Resume and its corollary are overridden to affect the download manager.
	 */
	@Override
	public boolean resume()
	{
		boolean success;
		if (success = super.resume())
		{
			_downloadManager.removeDownloadBlocker(this);
		}
		return success;
	}

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(final Operation<OperationProgress> operation)
		{
			final OperationState state = operation.getState();
			switch (state)
			{
			case FAILED:
				Throwable throwable = operation.getThrowable();
				if (throwable instanceof IOException)
				{
					// Converted first so that the recoverability check can see a
					// DistributionException.
					throwable = _exceptionUtils.convertIOException((IOException) throwable);
				}
				synchronized (_aborted)
				{
					if (throwable instanceof DistributionException && _pinUtils.isRecoverableException((DistributionException) throwable) && !_aborted.getAndSet(true))
					{
						_downloadManager.purgeAndDestroy();
					}
					// Only the first failure's throwable is recorded on this operation.
					if (getState() != OperationState.FAILED)
					{
						setState(OperationState.FAILED, throwable);
					}
				}
				// fall through to log the state change
			case COMPLETED:
			case CANCELLED:
			case ACTIVE:
			case PAUSED:
				Article article = _pendingDownloadOperations.get(operation);
				if (article != null)
				{
					DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state, article.getId());
				}
				break;
			default:
				break;

			}

			if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null)
			{
				_latch.countDown();
				if (operation.getState() == OperationState.COMPLETED)
				{
					// Progress is the maximum minus the remaining count, so non-completed ends are
					// counted here too; with 5 downloads, one failure and then one completion
					// leave the count at 3 and the progress at 2.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
