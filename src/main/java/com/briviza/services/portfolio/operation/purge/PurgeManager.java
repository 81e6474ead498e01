package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurgeManager {

    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    /**
     * Every tracked purgeable maps to its comparable. An entry is removed only when its purge
     * completes.
     */
    private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeManager.PurgeComparable>();
    /**
     * The head is the least element under PurgeComparable.compareTo: the unblocked item with the
     * oldest access time. The queue does not reorder an element whose comparison changes, so
     * entries are taken out before their blocked state changes.
     */
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
    private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();
    /**
     * This holds the shared resources each dynamic content last pinned, so versions later dropped
     * from the content can be unpinned.
     */
    private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources = new HashMap<DynamicContent, List<SharedResource>>();

    /**
     * _bytesConsumed counts only unpinned bytes. A purge starts when it exceeds the upper value
     * and stops once it is at or below the lower value.
     */
    private final long _cachePurgeUpperThreshold;
    private final long _cachePurgeLowerThreshold;

    /**
     * The number of bytes that the cache currently contains
     */
    private final AtomicLong _bytesConsumed = new AtomicLong(0);

    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);

    /**
     * Any object here keeps a purge from starting. Blockers are compared by equals and hashCode,
     * so adding the same blocker twice needs only one removal.
     */
    private final Set<Object> _purgePreventers = new HashSet<Object>();

    /**
     * This is set by onDiskFullFailure. While it is set, a purge ignores the thresholds and runs
     * until the queue is empty.
     */
    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);
    private final File _cacheDir;
    private final File _filesDir;
    /**
     * This is the operation the purge loop is running, or null. It is written under the
     * PurgeManager lock so registerPurgeBlocker can find and cancel it.
     */
    private AbstractPurgeOperation _purgeOperation = null;
    /**
     * Inside run, `this` is this runnable and not the PurgeManager, so the purge loop never holds
     * the PurgeManager lock while it deletes. Registering and unregistering blockers can proceed
     * while a purge runs.
     */
    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            // Don't allow two simultaneous purge executions. Ensure only one
            // executes at a time
            synchronized (this) {
                synchronized (_purgePreventers) {
                    if (!_purgePreventers.isEmpty()) {
                        // Clearing the flag here lets removePurgeOperationBlocker schedule a fresh
                        // run once the last blocker is gone, because it always calls
                        // initiatePurgeCheckIfNeeded.
                        _purgeNeeded.set(false);
                        return;
                    }
                }
                // The flag is cleared here even when no purge follows, so a later
                // initiatePurgeCheckIfNeeded can schedule this runnable again. A purge runs only
                // above the upper threshold or after a disk full report.
                if (_purgeNeeded.getAndSet(false) && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                            "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
                            _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());
                    while (true) {
                        // Stop purging once disk space is back below the lower threshold during normal operation,
                        // keep going while a disk full failure is pending.
                        // Also discontinue purging if the purgeQueue is empty
                        if ((_bytesConsumed.get() <= _cachePurgeLowerThreshold && !_receivedDiskFullFailure.get()) || _purgeQueue.isEmpty()) {
                            DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                            // The disk full flag is cleared only when the loop ends. A single disk
                            // full report therefore drains every queued item, whatever the
                            // thresholds.
                            _receivedDiskFullFailure.set(false);
                            return;
                        }

                        PurgeComparable comparable;
                        // Take the first comparable off of the queue
                        synchronized (PurgeManager.this) {
                            // poll returns null if the queue emptied after the isEmpty check. The
                            // null check below then simply loops again.
                            comparable = _purgeQueue.poll();
                        }

                        if (comparable != null) {
                            try {
                                AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(comparable.purgeable);
                                synchronized (PurgeManager.this) {
                                    _purgeOperation = purgeOperation;
                                }
                                // A blocked item is cancelled without running and is not put back
                                // here. unregisterPurgeBlocker re-adds it once its last blocker is
                                // removed.
                                if (comparable.isPurgeBlocked()) {
                                    // Cancel the purge operation before we even use it
                                    _purgeOperation.cancel();
                                } else {
                                    // The operation runs outside the PurgeManager lock.
                                    // registerPurgeBlocker can then take that lock, find this
                                    // operation in _purgeOperation and cancel it mid-run.
                                    _purgeOperation.run();

                                    switch (_purgeOperation.getState()) {
                                    case FAILED:
                                        DpsLog.e(DpsLogCategory.FILE_PURGE, _purgeOperation.getThrowable(), "Failure while purging %s", comparable.purgeable.getId());
                                        break;
                                    case COMPLETED:
                                        // We remove comparables only when purge is successfully completed
                                        synchronized (PurgeManager.this) {
                                            _purgeablesOnDisk.remove(comparable.purgeable);
                                        }
                                    // COMPLETED falls through into this branch, so completed and
                                    // cancelled purges share this log line.
                                    default:
                                        DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d", comparable.purgeable.getId(),
                                                _purgeOperation.getState(), comparable.purgeable.getLocalStorageId(), _purgeOperation.getBytesPurged());
                                        break;
                                    }

                                    // The bytes reported as purged are subtracted whatever the
                                    // final state, so a failed or cancelled operation that deleted
                                    // some files still lowers the total. At most the comparable's
                                    // counted size is subtracted, and that size is lowered as well.
                                    // A negative total is clamped to zero, as in updatePurgeableSize.
                                    synchronized (PurgeManager.this) {
                                        long bytesPurged = Math.min(_purgeOperation.getBytesPurged(), comparable._sizeInBytes);
                                        comparable._sizeInBytes -= bytesPurged;
                                        if (_bytesConsumed.addAndGet(-bytesPurged) < 0) {
                                            DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                            _bytesConsumed.set(0);
                                        }
                                    }
                                }
                            } finally {
                                synchronized (PurgeManager.this) {
                                    _purgeOperation = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Inject
    public PurgeManager(SettingsService settingsService, BackgroundExecutor executor, OperationFactory operationFactory, FileUtils fileUtils, DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        // A missing setting falls back to the defaults below. Both values are byte counts.
        Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
        Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");

        // The defaults are 750 MiB (786,432,000 bytes) for the threshold and 128 MiB (134,217,728
        // bytes) for the amount, which gives a lower threshold of 652,214,272 bytes. A purge
        // starts above the upper value and stops at or below the lower one, so it does not restart
        // on every small write near the threshold.
        _cachePurgeUpperThreshold = cachePurgeThreshold == null ? 750l * 1024l * 1024l : cachePurgeThreshold;
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold - (cachePurgeAmount == null ? 128l * 1024l * 1024l : cachePurgeAmount);

        // An amount equal to the threshold is accepted and gives a lower threshold of zero, which
        // purges every unblocked item.
        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }

        // Each purgeable's files live in subdirectories named by its local storage id under these
        // two directories.
        _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

        // Prevent any purge operations from being created until we complete our initialization
        addPurgeOperationBlocker(this);

        // Look for items to purge at startup
        _executor.execute(new Runnable() {

            // The order matters. Interrupted purges are finished first, on this thread, before
            // anything is sized. Then every purgeable is sized and queued, and pins are
            // re-registered. Only after that is the startup blocker removed. Until then no purge
            // can start, so pinned items are protected before the first purge.
            @Override
            public void run() {
                // Collections that need purging first
                List<FilteredCollection> collections = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);
                if (collections != null) {
                    if (collections.size() > 1) {
                        // More than one in-progress item of a kind is logged as an error, but each
                        // one is still purged.
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d collection with purge in progress. This should not happen.", collections.size());
                    }
                    for (FilteredCollection collection : collections) {
                        AbstractPurgeOperation collectionPurge = _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for collection %s", collection.getId());
                        collectionPurge.run();
                    }
                }

                // Articles that need purging first
                List<Article> articles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);
                if (articles != null) {
                    if (articles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", articles.size());
                    }
                    for (Article article : articles) {
                        AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
                        articlePurge.run();
                    }
                }

                // DynamicBanners that need purging first
                List<DynamicBanner> dynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners("lastAccessedTime", true);
                if (dynamicBanners != null) {
                    if (dynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d dynamicBanners with purge in progress. This should not happen.", dynamicBanners.size());
                    }
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(dynamicBanner);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for dynamicBanner %s", dynamicBanner.getId());
                        purgeOperation.run();
                    }
                }

                // Shared Resources that need purging first
                List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);
                if (sharedResources != null) {
                    if (sharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", sharedResources.size());
                    }
                    for (SharedResource sharedResource : sharedResources) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
                        purgeOperation.run();
                    }
                }

                // Populate the purge candidates. This will also add items to the
                // _purgeQueue based on last accessed time so that priority
                // items are ready for purge first
                collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", collections.size());
                    for (FilteredCollection collection : collections) {
                        updatePurgeableSize(collection);
                    }
                }

                articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());
                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }

                dynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);
                if (dynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", dynamicBanners.size());
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }

                sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());
                    for (SharedResource sharedResource : sharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }

                // Each pinned collection is registered as its own pinning blocker and as the
                // pinning blocker of every dynamic content element in its chunks.
                collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", collections.size());
                for (FilteredCollection collection : collections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        registerPurgeBlocker(collection, collection, true);
                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());
                        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
                        for (ISignalingPagedChunk chunk : chunks) {
                            List<CollectionElement> collectionElements = chunk.getElementsClone();
                            for (CollectionElement collectionElement : collectionElements) {
                                ContentElement contentElement = collectionElement.getContentElement();
                                if (contentElement instanceof DynamicContent) {
                                    DynamicContent dynamicContent = (DynamicContent) contentElement;
                                    registerPurgeBlocker(dynamicContent, collection, true);
                                }
                            }
                        }
                    }
                }

                // We have completed our initialization
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Add a purge blocker. Any blocker added with this method can only be
     * removed with the corresponding {@link #removePurgeOperationBlocker(Object)}
     * method.
     * 
     * @param blocker
     *            that prevents purge Operations from being created. Each blocker
     *            must be unique (equals or hashCode)
     */
    public void addPurgeOperationBlocker(Object blocker) {
        // Only _purgePreventers is locked here. A purge already running is not stopped by a new
        // blocker; the blocker only keeps the next one from starting.
        synchronized (_purgePreventers) {
            _purgePreventers.add(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
                    blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Remove a Purge blocker from purge operation creation
     * 
     * @param blocker
     *            the blocker previously passed to {@link #addPurgeOperationBlocker(Object)}
     */
    public void removePurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            // Removing an unknown blocker is a no-op, but the purge check below still runs.
            _purgePreventers.remove(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
                    blocker.getClass().getSimpleName(), _purgePreventers.size());

            // Check for potential purge operations after we remove this blocker. This will allow the purge to start automatically
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * Notifies the PurgeManager that a disk full condition has been detected and the purge should start ASAP
     */
    public synchronized void onDiskFullFailure() {
        // This method holds the PurgeManager lock, and initiatePurgeCheckIfNeeded then takes
        // _purgePreventers. The lock order is therefore PurgeManager before _purgePreventers.
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);
        // If purge is not already in progress, initiate it immediately
        initiatePurgeCheckIfNeeded();
    }

    private void initiatePurgeCheckIfNeeded() {
        // The condition is read under _purgePreventers, so a blocker being added cannot slip
        // between this check and the scheduling.
        synchronized (_purgePreventers) {
            // Purge start conditions:
            // 1. No purge preventers
            // AND
            // 2.1 Accumulated file sizes exceed the purge threshold
            // OR
            // 2.2 Received a disk full failure
            if (_purgePreventers.isEmpty() && ((_bytesConsumed.get() > _cachePurgeUpperThreshold) || _receivedDiskFullFailure.get())) {
                // getAndSet keeps at most one purge run scheduled. The runnable resets the flag on
                // entry, so checks made while a run is pending do not queue a second one.
                if (!_purgeNeeded.getAndSet(true)) {
                    _executor.execute(_purgeRunnable);
                }
            }
        }
    }

    public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker) {
        // This could be called on the BackgroundExecutor, so the method is
        // synchronized to keep operations in order

        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        // A purgeable first seen here is tracked but not queued, because it starts out blocked.
        // unregisterPurgeBlocker queues it when its last blocker goes.
        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
        } else {
            // Remove the item from the queue while its blockers change, since
            // being blocked affects its ordering
            _purgeQueue.remove(comparable);
        }

        comparable.addPurgeBlocker(blocker, isPinnedBlocker);
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                comparable.getPurgeBlockerByNonPinningCount(),
                comparable.getPurgeBlockerByPinningCount(),
                isPinnedBlocker,
                purgeable.getClass().getSimpleName(),
                purgeable.getId(),
                blocker.getClass().getSimpleName());

        // If we are being blocked on the purgeable that is currently purging,
        // cancel it
        if (_purgeOperation != null) {
            // _purgeOperation is only assigned under the PurgeManager lock, which this method
            // holds. It cannot change between the null check and the cancel.
            AbstractPurgeOperation purgeOperation = _purgeOperation;
            if (purgeOperation.getPurgeable() == purgeable) {
                purgeOperation.cancel();
            }
        }

        // If we are registering a blocker for a pinned collection, register the
        // shared resources for the dynamic content as blockers as well
        if (purgeable instanceof DynamicContent && isPinnedBlocker) {
            // The shared resources of pinned dynamic content are pinned too, with the content as
            // their pinning blocker.
            updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
        }

        if (isPinnedBlocker) {
            // If the purgeable item is newly pinned, consider its size when
            // determining purge size
            if (comparable.getPurgeBlockerByPinningCount() == 1) {
                updatePurgeableSize(purgeable);
            }
        }

    }

    public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker, boolean allowLastAccessedTimeUpdate) {
        // This could be called on the BackgroundExecutor, so the method is
        // synchronized to keep operations in order
        if (_purgeablesOnDisk.get(purgeable) == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s", blocker, purgeable.getId());
        } else {
            PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

            // This returns false if the blocker was not registered with the same isPinnedBlocker
            // value, and the else branch then only logs.
            if (comparable != null && comparable.removePurgeBlocker(blocker, isPinnedBlocker)) {
                DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                        comparable.getPurgeBlockerByNonPinningCount(),
                        comparable.getPurgeBlockerByPinningCount(),
                        isPinnedBlocker,
                        purgeable.getClass().getSimpleName(),
                        purgeable.getId(),
                        blocker.getClass().getSimpleName());
                // If we are unregistering a blocker for a pinned collection,
                // unregister the shared resources for the dynamic content as
                // well

                if (purgeable instanceof DynamicContent && isPinnedBlocker) {
                    updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
                }

                // This runs before the item is re-queued below. The queue then places it using the
                // refreshed time, behind older unblocked items.
                if (allowLastAccessedTimeUpdate) {
                    // Trigger an update to the comparable's last accessed time
                    if (!isPinnedBlocker) {
                        // we are in the situation where the last non-pinning blocker has been removed
                        if (!comparable.isPurgeBlockedByNonPinning()) {
                            comparable.updateLastAccessedTime();
                        }
                    }
                }

                // If all purge blockers have been removed, add the item back into the purge
                // queue
                if (!comparable.isPurgeBlocked()) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
                    _purgeQueue.add(comparable);
                    // Removing a pin recounts the size, and the recount runs the purge check
                    // itself. Removing a non-pinning blocker leaves the size as it is and only
                    // runs the check.
                    if (isPinnedBlocker) {
                        // Recalculate file sizes that are now counted toward
                        // purge size
                        updatePurgeableSize(purgeable);
                    } else {
                        // See if we can purge files in the newly unblocked
                        // comparable
                        initiatePurgeCheckIfNeeded();
                    }
                } else if (isPinnedBlocker && !comparable.isPurgeBlockedByPinning()) {
                    // The last pin is gone while other blockers remain, so count the size again
                    updatePurgeableSize(purgeable);
                }
            } else {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s", blocker, purgeable.getId());
            }
        }
    }

    /**
     * Add the shared resource of this dynamic content to the purge blockers and pinning blockers
     */
    public synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent) {
        if (dynamicContent == null) throw new IllegalArgumentException("DynamicContent must not be null");

        PurgeComparable comparable = _purgeablesOnDisk.get(dynamicContent);
        // The content is tracked and queued, as updatePurgeableSize does for a new purgeable.
        if (comparable == null) {
            comparable = createPurgeComparable(dynamicContent);
            _purgeQueue.add(comparable);
        }
        updateSharedResourcePurgeBlockers(dynamicContent, comparable);
    }

    /**
     * Add the shared resource of this dynamic content to the purge blockers and pinning blockers
     */
    private synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent, PurgeComparable purgeComparable) {
        Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;
        // Shared resources come from the downloaded objects when present, otherwise from the
        // manifest. With neither, nothing changes, including the remembered pinned list.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            dynamicContentSharedResources = dynamicContent.getSharedResources();
        } else {
            ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();
            if (jsonDescriptor != null) {
                dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap.values();
            }
        }

        if (dynamicContentSharedResources != null) {

            // We need to keep track of the shared resources we think are
            // pinned
            List<SharedResource> oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);
            if (oldPinnedSharedResources == null) {
                oldPinnedSharedResources = new ArrayList<SharedResource>();
            }

            List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

            for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                UnversionedReference<SharedResource> ref = dynamicContentSharedResource.getSharedResource();

                SharedResource sharedResource = ref.getCurrent();

                PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);

                // The pinned state is read from the dynamic content's comparable, not the shared
                // resource's.
                if (purgeComparable.isPurgeBlockedByPinning()) {
                    // Blocker sets ignore duplicates, so repeated passes leave one pinning entry
                    // for this content on each resource.
                    registerPurgeBlocker(sharedResource, dynamicContent, true);

                    newPinnedSharedResources.add(sharedResource);

                    // register a signal to unpin the previous shared resource version if this version of the
                    // shared resource changes
                    Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {

                        @Override
                        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
                            // Only a change of the current version matters. The handler detaches
                            // itself; while the content stays pinned, the whole update re-runs and
                            // watches the new version.
                            for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                                synchronized (PurgeManager.this) {
                                    if ("currentVersion".equals(change.getPropertyName())) {
                                        if (purgeComparable.isPurgeBlockedByPinning()) {
                                            DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                    "Shared resource version changed on \"%s\". Updating shared resources for dynamicContent \"%s\"",
                                                    ref.getEntityId(),
                                                    dynamicContent.getId());
                                            ref.getChangedSignal().remove(this);
                                            _sharedResourceUpdateHandlers.remove(this);
                                            updateSharedResourcePurgeBlockers(dynamicContent);
                                        } else {
                                            DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                    "Shared resource version changed. However, dynamicContent \"%s\" is no longer pinned. We will stop watching for version changes on shared resource \"%s\".",
                                                    dynamicContent.getId(),
                                                    ref.getEntityId());
                                            ref.getChangedSignal().remove(this);
                                            _sharedResourceUpdateHandlers.remove(this);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // The set holds each handler until that handler detaches itself. A resource
                    // already pinned by this content keeps the handler it has.
                    if (!oldPinnedSharedResources.contains(sharedResource)) {
                        _sharedResourceUpdateHandlers.add(versionHandler);
                        ref.getChangedSignal().add(versionHandler);
                    }
                } else if (sharedResourceComparable != null && sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
                    unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                    oldPinnedSharedResources.remove(sharedResource);
                }
            }

            // Remove pinning blockers from the old version of the shared resources
            for (SharedResource oldPinnedSharedResource : oldPinnedSharedResources) {
                // getCurrent() returns the current version, so a shared resource whose version
                // changed appears here as an old entry missing from the new list, and it loses
                // this content's pin. When the content is no longer pinned, the new list is empty
                // and every remaining old entry is released.
                if (!newPinnedSharedResources.contains(oldPinnedSharedResource)) {
                    unregisterPurgeBlocker(oldPinnedSharedResource, dynamicContent, true, false);
                    DpsLog.d(DpsLogCategory.FILE_PURGE, "Detected that a version of a shared resources is no longer on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".",
                            dynamicContent.getId(),
                            oldPinnedSharedResource.getId());
                }
            }

            // The entry is replaced on every pass that finds shared resources. Content that is not
            // pinned stores an empty list.
            _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
        }
    }

    /**
     * Recalculates the disk size of the purgeable, adds it to the purge queue
     * if it was not tracked yet and checks whether a purge is needed.
     */
    public synchronized void updatePurgeableSize(Purgeable purgeable) {
        // This could be called on the BackgroundExecutor, so the method is
        // synchronized to keep operations in order

        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
        // A new purgeable's full size is added inside createPurgeComparable. Only existing ones go
        // through the diff below.
        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
            // Add new comparables to the priority queue so they are sorted on
            // their last accessed time
            _purgeQueue.add(comparable);
        } else {
            // Update the bytes consumed
            long diff = comparable.updateSize();
            if (_bytesConsumed.addAndGet(diff) < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());

        // Call initiatePurgeCheckIfNeeded() regardless of whether we created the
        // comparable or not since we were passed a potential orphan Purgeable
        // to consider. Maybe it consumes some space that can be freed
        initiatePurgeCheckIfNeeded();
    }

    /**
     * An untracked purgeable is tracked and queued first, and its size joins the total, but no
     * purge check is made here. The time orders the queue, so a queued item is taken out while it
     * changes.
     */
    public synchronized void updateLastAccessedTime(Purgeable purgeable, ModificationKey key) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
            _purgeQueue.add(comparable);
        }
        boolean isQueued = _purgeQueue.remove(comparable);
        comparable.updateLastAccessedTime(key);
        if (isQueued) {
            _purgeQueue.add(comparable);
        }
    }

    /**
     * This neither enqueues nor runs the purge check; callers decide both. The new comparable has
     * no pin blockers, so its full directory size is added to the total.
     */
    private PurgeComparable createPurgeComparable(Purgeable purgeable) {
        PurgeComparable comparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, comparable);
        _bytesConsumed.addAndGet(comparable.getPurgeableSize());
        return comparable;
    }

    /**
     * This holds the ordering and blocking state of one purgeable. Pin blockers also zero its
     * counted size; other blockers only keep it from being purged.
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {
        private long _sizeInBytes = 0;
        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        /**
         * The current time in milliseconds since 1970 that the purgeable was
         * last accessed
         */
        private AtomicLong _lastAccessedTime;

        /**
         * This writes the in-memory time to the database. A run that starts while another is in
         * progress returns at once instead of waiting, and the running one reads _lastAccessedTime
         * when it starts.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {
                        UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
                        operation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        public final Purgeable purgeable;
        private final File _fileDir;
        private final File _cacheDir;

        public PurgeComparable(Purgeable purgeable) {
            this.purgeable = purgeable;
            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
            _fileDir = new File(_filesDir, purgeable.getLocalStorageId());
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());
            // _sizeInBytes is still 0 here, so the size comes out as the full directory size.
            // createPurgeComparable adds it to the total through getPurgeableSize.
            this.updateSize();
        }

        /**
         * The time is set in memory at once, so re-queueing right after sees it. The database
         * write follows on the executor.
         */
        public void updateLastAccessedTime() {
            this._lastAccessedTime.set(System.currentTimeMillis());
            // Execute in the background so that the time can be updated in the DB
            _executor.execute(_updateTimeOperationRunnable);
        }

        /**
         * Unlike the variant above, this writes the time through the purgeable with the given key,
         * on the calling thread.
         */
        public void updateLastAccessedTime(ModificationKey key) {
            long lastAccessedTime = System.currentTimeMillis();
            this._lastAccessedTime.set(lastAccessedTime);
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                    purgeable.getClass().getSimpleName(),
                    lastAccessedTime,
                    purgeable.getId());
            purgeable.setLastAccessedTime(key, lastAccessedTime);
        }

        // ===
        // Transient purge blockers
        // ===

        public synchronized boolean isPurgeBlocked() {
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        /**
         * @return true if there is at least one pinning blocker on this object
         */
        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        /**
         * @return true if there is at least one non pinning blocker on this object
         */
        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        /**
         * Check if this purgeable is pinned by the given blocker
         * 
         * @return true if the given pinBlocker register a pinning purge block on this object
         */
        public synchronized boolean isPurgeBlockedByPinning(Object pinBlocker) {
            return _purgePinBlockers.contains(pinBlocker);
        }

        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * @param isPinned
         *            true if the blocker is caused by the Purgeable being pinned
         */
        public synchronized void addPurgeBlocker(Object blocker, boolean isPinned) {
            if (isPinned) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * @param isPinned
         *            true if the blocker is caused by the Purgeable being pinned
         * @return true if the purge blocker was successfully removed
         */
        public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinned) {
            return isPinned ? _purgePinBlockers.remove(blocker) : _purgeBlockers.remove(blocker);
        }

        // ===
        // File size
        // ===

        /**
         * Update the size of the purgeable and return the difference between the
         * old and new sizes.
         */
        public synchronized long updateSize() {
            long fileDirSize = 0;
            long cacheDirSize = 0;
            // While any pin blocker exists, the size is taken as zero, so pinned content never
            // counts toward the purge thresholds.
            if (_purgePinBlockers.isEmpty()) {
                // only consider the content of the folder if it is not pinned
                // (pinned means it should never be deleted)
                fileDirSize = _fileUtils.getDirectorySize(_fileDir);
                cacheDirSize = _fileUtils.getDirectorySize(_cacheDir);
            }
            // For example, 30 MB in the files directory and 5 MB in the cache gives 35 MB. If 20
            // MB was stored before, 15 MB is returned.
            long sizeInBytes = fileDirSize + cacheDirSize;
            long diff = sizeInBytes - _sizeInBytes;
            _sizeInBytes = sizeInBytes;

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), cacheDirSize, fileDirSize, _sizeInBytes, purgeable.getId());

            return diff;
        }

        public long getPurgeableSize() {
            return _sizeInBytes;
        }

        @Override
        public int compareTo(PurgeComparable another) {
            // A null argument is treated as larger, so this comparable comes first.
            int result = -1;
            if (another != null) {

                // Unblocked items come first, ordered from least recently accessed. Blocked items
                // compare equal to each other and follow all unblocked ones.
                boolean meBlocked = this.isPurgeBlocked();
                boolean anotherBlocked = another.isPurgeBlocked();

                if (meBlocked && anotherBlocked) {
                    // Consider two unequal blocked objects to be the same objects
                    result = 0;
                } else if (meBlocked && !anotherBlocked) {
                    result = 1;
                } else if (!meBlocked && anotherBlocked) {
                    result = -1;
                } else if (this._lastAccessedTime.get() == another._lastAccessedTime.get()) {
                    result = 0;
                } else {
                    // Equal times were handled above, so this yields only -1 or 1. For example,
                    // 1,000 against 2,000 gives -1, which puts the older item at the head.
                    result = this._lastAccessedTime.get() < another._lastAccessedTime.get() ? -1 : 1;
                }
            }
            return result;
        }

    }

}
