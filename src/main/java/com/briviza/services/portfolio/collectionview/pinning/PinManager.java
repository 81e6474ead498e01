package com.briviza.services.portfolio.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Downloads FilteredCollections to provide user offline copies
 */
@Singleton
public class PinManager {

    // Dependencies
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    private final PreferencesService _preferenceService;
    private final ThreadUtils _threadUtils;

    // Signals
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;

    // Internal State
    private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();
    /**
     * The top entry is the one downloading. Entries below it have been paused. The map holds at
     * most one operation per entityId, keyed the same way the stack entries are matched.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();


    /**
     * Holder class for a current pin operation and the collection
     */
    static class CollectionToPin {

        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        /**
         * Silent entries are hidden from getTopPinCollection and getPendingCollectionsClone, and
         * they send no completion or failure notifications.
         */
        final boolean isSilent;

        /**
         * Access goes through the synchronized accessors, because handlers and callers can read
         * the operation from other threads.
         */
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        CollectionToPin(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent) {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        /**
         * Replacing the operation does not detach handlers from the previous operation. The map
         * identity check in the removed handler keeps a superseded operation from changing manager
         * state.
         */
        public synchronized void setOperation(PinCollectionOperationList operation,
                                              Signal.Handler<Operation<OperationProgress>> removedHandler,
                                              Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
                                              Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
            _operation = operation;

            // Set up new handlers
            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);

            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);

            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }

    /**
     * Attempts to retry pinning the active operation if pinning was previously paused
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> info) {
            // The old value can be null. Null and disconnected both count as offline, so only an
            // offline-to-connected change triggers a retry.
            NetworkInfo oldNetworkInfo = (NetworkInfo)info.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo)info.getNewValue();

            // If we're coming back online
            if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected()) &&
                newNetworkInfo != null && newNetworkInfo.isConnected()) {

                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");

                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Recreates the pin operation if necessary when entering the collection view
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity info) {

            // Only resuming a CollectionActivity retries pinning. Other activities are ignored.
            if (info instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");

                retryPinningIfNecessary();
            }
        }
    };

    @Inject
    public PinManager(final OperationFactory operationFactory, final BackgroundExecutor executor,
                      final SignalFactory signalFactory, final NetworkUtils networkUtils, final ActivityLifecycleService activityLifecycleService,
                      final DatabaseUtils databaseUtils, final PreferencesService preferenceService, final CollectionEvents collectionEvents,
                      final ExceptionUtils exceptionUtils, final PinUtils pinUtils, ThreadUtils threadUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;

        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
        _threadUtils = threadUtils;

        // First launch of preflight build, clear all collections from the database and cache
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null) {
            unpinAllCollections();
        } else {
            // We may have been killed during pin operations so recreate them immediately
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Get all collections that have a pin state
                    List<FilteredCollection> pinStateCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", pinStateCollections.size());

                    for (FilteredCollection pinStateCollection : pinStateCollections) {

                        // If the collection is no longer entitled, unpin it
                        if (!pinStateCollection.isEntitled(true)) {
                            unpinCollection(pinStateCollection);
                        } else if (pinStateCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                                   pinStateCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {

                            DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", pinStateCollection.getId());

                            List<CollectionElement> elements = _databaseUtils.getCollectionElementsWithContentElement(pinStateCollection);

                            // The first element anchors download priority. With none found, the
                            // collection still resumes with a null element.
                            if (elements.isEmpty()) {
                                DpsLog.d(DpsLogCategory.PINNING, "Failed to find a CollectionElement parent. Elements " +
                                        "will be be downloaded from first to last instead of prioritized based off of scroll position.");
                                // The silent flag is restored from PIN_IN_PROGRESS_SILENT, so
                                // silent downloads stay silent after a restart.
                                pinCollection(null, pinStateCollection, pinStateCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                                continue;
                            }

                            pinCollection(elements.get(0), pinStateCollection, pinStateCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses downloads of the collection
     */
    public synchronized void pauseDownloads() {
        // Only the top of the stack can be downloading, so only it is paused. Entries below are
        // already paused.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes a paused download
     */
    public synchronized void resumeDownloads() {
        // Only the top entry is resumed. Lower entries wait until the ones above them are removed.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Checks for update and then pins the collection if it's necessary and possible
     */
    public PinCollectionOperationList checkForUpdateAndPinCollection(CollectionElement element, final UnversionedReference<FilteredCollection> filteredCollectionRef, final boolean isSilent) {

        // This method blocks on waitForCompletion, so on the main thread it would freeze the UI.
        // It throws there instead.
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");
        }

        EntityUpdateCheckOperation op = filteredCollectionRef.checkForUpdate();

        // A failed update check is only logged. Pinning goes on with whatever getLatest returns.
        try {
            op.resume();
            op.waitForCompletion();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PINNING, e);
        }

        FilteredCollection latestFilteredCollection = filteredCollectionRef.getLatest();

        // The entitlement argument is true only while offline. A collection that is not pinnable
        // or not entitled returns null without touching the stack.
        if (!latestFilteredCollection.isPinnable() || !latestFilteredCollection.isEntitled(!_networkUtils.isOnline())) {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection the user is not allowed to.");
            return null;
        }

        return pinCollection(element, latestFilteredCollection, isSilent);
    }

    /**
     * Pins the collection.
     * @param collectionElement Collection element that was tapped
     * @param collection        Collection to pin
     * @param isSilent          If true, user will not be visibly notified. Use this for recreating state during initialization.
     */
    public synchronized PinCollectionOperationList pinCollection(CollectionElement collectionElement, final FilteredCollection collection, boolean isSilent) {
        final String id = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", id);

        // Get a matching pin operation or null if one was not found
        CollectionToPin match = null;
        PinCollectionOperationList matchOperation = null;
        int foundIndex;

        // Look for an entry in the stack with the same entityId. If it is a different
        // collection object, cancel it. If it is the same collection object, resume it.
        //
        // Declaring these outside the for loop means we will have found the top-most entry in
        // the stack once processing is complete
        for (foundIndex = _pendingCollectionsStack.size()-1; foundIndex >= 0; --foundIndex) {
            // When the loop breaks on a match, foundIndex holds that entry's index, and line 364
            // relies on it. Without a match the loop ends at -1, but then match is null and that
            // index is never used.
            CollectionToPin collectionToPin = _pendingCollectionsStack.get(foundIndex);

            // Abort mission if we're missing something to compare against
            String entityId = collectionToPin.collection.getEntityId();

            if (entityId == null) {
                continue;
            } else if (entityId.equals(collection.getEntityId())) {

                // If entityIds match, verify objects match
                if (collectionToPin.collection == collection) {
                    match = collectionToPin;
                    // A match without a map entry is handled below as no match, and a new entry is
                    // pushed.
                    matchOperation = _pendingPinOperationsMap.get(entityId);
                    DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", foundIndex, id);

                    if (matchOperation == null) {
                        DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", id);
                    }
                    break;
                } else {
                    // We're pinning a different collection that has the same entityId. Cancel other version before pinning this version.
                    DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"", entityId, collectionToPin.collection.getId(), collection.getId());

                    // Removing while walking downward leaves the entries still to be visited at
                    // their indices. Only entries already passed shift down, so the loop stays
                    // correct and foundIndex still points at the right slot.
                    _pendingCollectionsStack.remove(foundIndex);
                    Operation op = _pendingPinOperationsMap.remove(entityId);
                    if (op != null) {
                        op.cancel();
                    }
                }
            }
        }

        PinCollectionOperationList pinOperation = null;
        boolean createNewOperation = false;
        boolean resumeNewOperation = false;
        FilteredCollection collectionToPause = null;

        // If one or both are null, there wasn't a matching version
        if (match == null || matchOperation == null) {
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", id);

            // Create a new entry and insert it into the stack
            match = new CollectionToPin(collectionElement, collection, isSilent);
            // The current top is captured before the push so it can be paused once the new entry
            // has taken its place. An empty stack means there is nothing to pause.
            if (!_pendingCollectionsStack.isEmpty()) {
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            // Insert into stack
            _pendingCollectionsStack.push(match);

            // Create a new operation and start it below
            createNewOperation = true;
            resumeNewOperation = true;

            // Begin monitoring network state changes
            _networkUtils.monitorNetworkState(this);

        } else {
            // Else found a match, resume it

            // If the match is not the collection pinning at the top of the stack, move it there
            boolean matchAtTheTop = _pendingCollectionsStack.peek().collection == match.collection;

            if (!matchAtTheTop) {
                // Pause the current pinning operation since we are going to do this pinning operation next
                collectionToPause = _pendingCollectionsStack.peek().collection;

                // Move found operation to the top of the stack
                _pendingCollectionsStack.remove(foundIndex);
                _pendingCollectionsStack.push(match);
            }

            // Resume the found operation
            if (matchOperation.getState() == OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", id);

                // Remove the current op from the map so we can register a new one
                _pendingPinOperationsMap.remove(match.collection.getEntityId());

                createNewOperation = true;
                resumeNewOperation = true;
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchOperation.getState(), id);
                matchOperation.resume();
            }
        }

        // If we determined the need to pause another collection, pause it
        if (collectionToPause != null) {
            PinCollectionOperationList opToPause = _pendingPinOperationsMap.get(collectionToPause.getEntityId());

            if (opToPause != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", opToPause.getCollection().getId());
                // Pausing happens after the new or moved entry is on top, so exactly one download
                // stays active.
                opToPause.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }


        // If creating a new operation, do it
        if (createNewOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, id);

            pinOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);

            final CollectionToPin newMatch = match;
            // Handlers are attached before the operation is put in the map and started, so no
            // state or progress signal from the new operation is missed.
            match.setOperation(
                pinOperation,

                new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(Operation<OperationProgress> info) {

                        // Hold the lock so the map and stack stay in a valid state
                        synchronized (PinManager.this) {

                            // Remove the operation if it has succeeded, been cancelled, or errored
                            // permanently. Only keep the operation around if it failed with retryable error.
                            if (_pendingPinOperationsMap.get(collection.getEntityId()) == info) {

                                OperationState state = info.getState();
                                boolean pinnedWithError = collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);

                                // Handle retryable errors
                                if (state == OperationState.FAILED && !pinnedWithError) {
                                    DpsLog.w(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", id);
                                } else {
                                    if (pinnedWithError) {
                                        DpsLog.e(DpsLogCategory.PINNING, info.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
                                    } else {
                                        DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, id);
                                    }

                                    // Non-active operations need to be removed
                                    removeCollectionAndBeginNextPinInStack(collection);
                                }

                                // Send notifications
                                if (!newMatch.isSilent) {
                                    // Notifications and analytics are skipped for silent pins, but
                                    // the map and stack bookkeeping above still runs.
                                    if (state == OperationState.COMPLETED) {
                                        _collectionEvents.trackDownloadCompleteByPinning(collection);

                                        _pinUtils.showDownloadCompletedNotification(collection);
                                    } else if (state == OperationState.FAILED) {

                                        ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(info.getThrowable());

                                        switch (failureType) {
                                            case NETWORK:
                                                _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                                break;
                                            case FULL_DISK:
                                                _pinUtils.showDownloadFailedContentNotFoundNotification(collection);

                                                _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                                break;
                                            case OTHER:
                                                _pinUtils.showDownloadFailedContentNotFoundNotification(collection);

                                                _collectionEvents.trackDownloadTerminatedByError(collection);
                                                break;
                                            default:
                                                DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type \"%s\". %s", failureType, id);
                                        }
                                    }
                                }
                            } else {
                                DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", id);
                            }


                            // The notification display is refreshed on every removal, including
                            // for untracked operations.
                            PinNotificationService.updateNotificationDisplay();
                        }
                    }
                },

                new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(Operation<OperationProgress> info) {
                        OperationState state = info.getState();

                        switch (state) {
                            case ACTIVE:
                                PinNotificationService.updateNotificationDisplay();
                                break;
                        }
                    }
                },

                new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(Operation<OperationProgress> info) {
                        PinNotificationService.updateNotificationProgress();
                    }
                });

            // The operation is put in the map before the signal fires, so listeners calling
            // getPinOperation already find it. Listeners run while the PinManager lock is held.
            _pendingPinOperationsMap.put(collection.getEntityId(), pinOperation);
            _operationAddedSignal.dispatch(collection);

            // On every path that sets createNewOperation, this is also true, so a new operation is
            // always started.
            if (resumeNewOperation) {
                try {
                    // The operation was created just above, so a DoubleStartException should not
                    // happen. It is logged with wtf rather than thrown.
                    pinOperation.start();
                } catch (Operation.DoubleStartException e) {
                    DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
                }
            }
        }

        // When reusing a match, the existing operation is returned, whether it was resumed or was
        // already at the top.
        if (!createNewOperation) {
            pinOperation = matchOperation;
        }

        return pinOperation;
    }

    /**
     * Pins the updated version of the collection if it is already being pinned
     * @param collectionElement Collection element tapped by user. May be null.
     * @param oldCollection     Old version of the FilteredCollection
     * @param newCollection     New version of the FilteredCollection
     * @return  Operation pinning the collection, or null if a collection wasn't started
     */
    public Operation  pinUpdatedCollectionIfNecessary(CollectionElement collectionElement, FilteredCollection oldCollection, FilteredCollection newCollection) {

        if (!oldCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
            DpsLog.d(DpsLogCategory.PINNING, "Old version of the collection had a pin state set. %s - %s", oldCollection.getEntityId(), oldCollection.getLocalStorageId());
            if (newCollection.isPinnable()) {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                return pinCollection(
                    collectionElement,
                    newCollection,
                    oldCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT) ||
                        oldCollection.isPinStateSet(FilteredCollection.PinState.PINNED));
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());

                unpinCollection(oldCollection);
            }
        }

        return null;
    }

    /**
     * Starts an un-pin operation for a collection.
     */
    public Operation unpinCollection(FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // If we are currently downloading this collection, abort!
        synchronized (this) {
            // Cancel and stack removal happen together under the lock. Removing the entry resumes
            // the next collection in the stack.
            if (_pendingPinOperationsMap.containsKey(collection.getEntityId())) {
                PinCollectionOperationList operation = _pendingPinOperationsMap.get(collection.getEntityId());

                operation.cancel();

                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        // The unpin operation is started outside the lock, so its work does not hold up pinning
        // callers.
        Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    /**
     * Starts an un-pin operation for the collection versions with the same EntityId
     * @param collection      FilteredCollection whose entityId is used
     * @param isUserInitiated True if the user initiated this request.
     */
    public Operation unpinAllCollectionVersions(FilteredCollection collection, boolean isUserInitiated) {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections with entityId=%s", collection.getEntityId());

        // This does not touch the pin stack or map. Any in-progress pin for the entity keeps its
        // entry.
        Operation op =_operationFactory.createUnpinCollectionOperationList(collection, isUserInitiated);
        op.resume();
        return op;
    }

    /**
     * Starts an un-pin operation for all the collections
     */
    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // The account key is cleared before unpinning. If no profile is available afterwards it
        // stays null, so the next preflight launch wipes again.
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Get all collections that have a pin state
                List<FilteredCollection> sCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

                for (FilteredCollection collection : sCollections) {
                    // Unpin every collection that has a pin state
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }

                // The account is recorded only after every unpin has been started.
                if (MainApplication.isPreflight()) {
                    // Remember the account the preflight data belongs to
                    AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (profile != null) {
                        _preferenceService.setString("PreflightAccountInfo", profile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * Unpins all collections that are not entitled
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Get all collections that have a pin state
                List<FilteredCollection> sCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

                for (FilteredCollection collection : sCollections) {
                    // Unpin collections the user is no longer entitled to
                    if (!collection.isEntitled()) {
                        unpinCollection(collection);
                    }
                }
            }
        });
    }

    /**
     * Removes the collectionToRemove from the stack and begins the next collection in the stack
     * @param collectionToRemove    Collection to remove from the stack
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collectionToRemove) {
        // The map entry is dropped by entityId, but the stack entry is matched by object identity.
        _pendingPinOperationsMap.remove(collectionToRemove.getEntityId());

        int i = 0;
        boolean removedCollection = false;

        // Remove the Collection and CollectionOperation and begin the next pin job in the stack
        while (i <= _pendingCollectionsStack.size() - 1) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.get(i);

            if (collectionToPin.collection == collectionToRemove) {
                // CollectionToPin does not override equals, so this removes exactly the entry
                // found at index i.
                _pendingCollectionsStack.remove(collectionToPin);

                // Flag that we removed the collection
                removedCollection = true;

                break;
            } else {
                ++i;
            }
        }

        // If there was another collection in the stack, resume it
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();

            Operation nextOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection.getEntityId());

            // Found an operation
            if (nextOperation != null) {

                // Start downloading the next collection in the stack if we successfully removed the completed or cancelled collection
                if (removedCollection) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());

                    // The next entry is already on top, so pinCollection resumes it, or replaces
                    // its operation if it had FAILED.
                    pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection, nextCollectionToPin.isSilent);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
                }

            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
            }
        } else {
            // An empty stack means nothing is left to retry, so network monitoring stops.
            _networkUtils.stopMonitoringNetworkState(this);

            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    /**
     * @return Signal dispatched when a pin operation is added
     */
    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    /**
     * @param collection FilteredCollection to get the operation for
     * @return PinCollectionOperationList for collection or null if one doesn't exist
     */
    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection) {
        PinCollectionOperationList op = _pendingPinOperationsMap.get(collection.getEntityId());

        // The operation may belong to a different version of the collection
        if (op != null && op.getCollection() != collection) {
            op = null;
        }

        return op;
    }

    public synchronized CollectionToPin getTopPinCollection(){
        CollectionToPin c = null;
        if (!_pendingCollectionsStack.isEmpty()){
            c=_pendingCollectionsStack.peek();
            // A silent top returns null even when non-silent entries sit below it.
            if (c.isSilent) {
                c = null;
            }
        }
        return c;
    }

    /**
     * Returns a copy of the pending collections stack normally used for iterating without side
     * effects.
     * @return Clone of pending collections
     */
    @SuppressWarnings("unchecked")
    synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // The clone is shallow, so the CollectionToPin entries are shared with the live stack.
        Stack<CollectionToPin> pendingClone = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();

        // Remove all silent collections
        Iterator<CollectionToPin> it = pendingClone.iterator();

        while (it.hasNext()) {
            CollectionToPin e = it.next();

            if (e.isSilent) {
                it.remove();
            }
        }

        return pendingClone;
    }

    /**
     * Retries the operation at the top of the stack if it previously failed.
     */
    private synchronized void retryPinningIfNecessary() {
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation op = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

            // It is possible that there is an operation in the stack with state FAILED
            if (op != null) {
                // Only a FAILED top entry is retried. PAUSED or ACTIVE operations are left as they
                // are.
                if (op.getState() == OperationState.FAILED) {
                    pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
                }
            }
        }
    }

    /**
     * Gets the percentage of the collection that has been downloaded
     * @param collection    FilteredCollection to get the download percentage for
     * @return Double between 0 and 1 for the download progress
     */
    public double getDownloadPercent(FilteredCollection collection) {
        double percent = 0d;

        // Pinned collections report 1.0 without an operation. Otherwise the value is 0 when there
        // is no operation or no progress yet.
        if (!collection.isPinStateSet(FilteredCollection.PinState.PINNED) && !collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {

            PinCollectionOperationList pinOperation = getPinOperation(collection);

            if (pinOperation != null) {

                OperationProgress progress = pinOperation.getProgress();

                if (progress != null) {
                    percent = progress.getProgressPercent();
                }
            }
        } else {
            percent = 1d;
        }

        return percent;
    }


    /**
     * Gets the download progress state of the collection.
     * @param collection    FilteredCollection to get the progress state for
     */
    public PinProgressState getProgressState(FilteredCollection collection) {

        // If the collection is considered pinned, return pinned state
        boolean isPinned = collection.isPinStateSet(FilteredCollection.PinState.PINNED) ||
                collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);

        if (isPinned) {
            return PinProgressState.DOWNLOAD_COMPLETE;
        } else {
            Operation operation = getPinOperation(collection);

            // Get progress from the pinning operation if we have one
            if (operation != null) {
                // There is no default case, so unlisted states fall through to the pin state check
                // below.
                switch (operation.getState()) {
                    case ACTIVE:
                    case COMPLETED:
                        return PinProgressState.DOWNLOAD_ACTIVE;
                    case FAILED:
                    case PAUSED:
                    case CANCELLED:
                    case INITIALIZED:
                        return PinProgressState.DOWNLOAD_PAUSED;
                }
            }

            // We didn't find a pin operation, so attempt to detect if the collection
            // was in the middle of downloading.
            boolean isInProgress = collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                    collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);

            // A pin state of in progress with no operation still reports paused rather than none.
            if (isInProgress) {
                // If you're in progress and don't have an operation, there is a bug
                DpsLog.w(DpsLogCategory.PINNING, "Collection download is in progress for a collection that the PinManager has not created an operation for. %s", collection.getEntityId());

                return PinProgressState.DOWNLOAD_PAUSED;
            }

            // The collection has not been pinned or downloading
            return PinProgressState.NONE;
        }
    }


    /**
     * @return Gets a set of FilteredCollection references that can be unpinned
     */
    public Set<FilteredCollection> getCollectionsThatCanBeUnpinned() {
        return getCollectionVersionsThatCanBeUnpinned(null);
    }

    /**
     * Includes versions that are not pinned or pinning regardless of access timestamp
     * @param entityId   EntityId of collection versions to look for or null to look for all
     * @return Any collection reference that is not pinned or currently pinning.
     * @see PinManager#getCollectionsThatCanBeUnpinned()
     */
    public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId) {
        // Get all collections that have a pin state from the database regardless of access time
        Set<FilteredCollection> filteredCollectionSet = new HashSet<>(_databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", entityId, true));

        DpsLog.d(DpsLogCategory.PINNING, "Found %d database collections that can be unpinned. entityId=%s", filteredCollectionSet.size(), entityId);

        // The stack is read under the lock so a concurrent pinCollection cannot change it during
        // the loop.
        synchronized (this) {
            // Add the collections pending in the pin manager
            for (CollectionToPin collectionToPin : _pendingCollectionsStack) {
                // Check entityId match if defined and add to set
                if (entityId == null || entityId.equals(collectionToPin.collection.getEntityId())) {
                    // add returns false for collections already found in the database, so only new
                    // ones are logged.
                    if (filteredCollectionSet.add(collectionToPin.collection)) {
                        DpsLog.d(DpsLogCategory.PINNING, "Added PinManager collection that can be unpinned. id=%s", collectionToPin.collection.getId());
                    }
                }
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Found %d total collections that can be unpinned. entityId=%s", filteredCollectionSet.size(), entityId);

        return filteredCollectionSet;
    }
}
