package com.briviza.services.portfolio.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.SignalingHashMap;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.TimeUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance holds one task queue per OperationTaskType. All queues are created in the
 * constructor.
 */
@Singleton
public class OperationManager
{
    /** Current operations */
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /** UUID creation */
    private FutureTask<String> _uuidRequest = null;
    /**
     * Ids look like "Native-" followed by a random UUID string.
     */
    private Callable<String> _uuidCallable = new Callable<String>()
    {

        @Override
        public String call() throws Exception
        {
            return "Native-" + UUID.randomUUID();
        }
    };

    /**
     * Queues. There's one queue per {@link OperationTaskType}.
     */
    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues =
            new HashMap<OperationTaskType, OperationTaskQueue>();

    private final Set<Object> _operationBlockers = new HashSet<Object>();

    private final BackgroundExecutor _executor;

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {

        @Override
        public void onDispatch(PropertyChange<NetworkUtils> networkChange)
        {
            NetworkInfo oldNetworkInfo = (NetworkInfo) networkChange.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo) networkChange.getNewValue();

            // Operations are retried only on a change from no network or disconnected to
            // connected. A change between two connected networks does nothing.
            if ((oldNetworkInfo == null) || (!oldNetworkInfo.isConnected()))
            {
                if ((newNetworkInfo != null) && (newNetworkInfo.isConnected()))
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
                    retryFailedOperationsIfNecessary();
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {

        @Override
        public void onDispatch(Activity data)
        {
            // Only resuming a CollectionActivity triggers a retry. Other activities are ignored.
            if (data instanceof CollectionActivity)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");

                retryFailedOperationsIfNecessary();
            }
        }
    };

    @Inject
    public OperationManager(BackgroundExecutor executor, NetworkUtils networkUtils,
            ActivityLifecycleService activityLifecycleService, TimeUtils timeUtils)
    {
        _executor = executor;

        // We create a UUID
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        // The first id is generated in the background ahead of time, so the first registration
        // doesn't wait on UUID creation.
        _executor.execute(_uuidRequest);

        // We listen to the network changes.
        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // When activity gets resumed, we will try to to retry some operations.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        // We create the queues.
        for (OperationTaskType type : OperationTaskType.values())
        {
            _taskQueues.put(type, new OperationTaskQueue(type, executor, timeUtils));
        }
    }

    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();

        try
        {
            // An existing id is kept. A second operation with the same id replaces the earlier map
            // entry.
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    // On failure the operation keeps a null id and is still stored.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e,
                            "Unexpected InterruptionException when generating Operation ID");
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();

        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /** Get a UUID for an Operation. */
    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        // Called only from registerOperation under the write lock, so only one thread at a time
        // replaces _uuidRequest.
        try
        {
            String result = _uuidRequest.get();
            return result;
        }
        finally
        {
            // If we had an exception, it's ok, we want to try again.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            // The next id is prepared even when get() threw, so one failed task doesn't block
            // later ids.
            _executor.execute(_uuidRequest);
        }
    }

    /**
     * Requests an operation of the specified type from its task queue. The key identifies the
     * operation within the queue. Returns null when the type is disabled.
     */
    public Operation requestOperation(OperationTaskType type, Object key, OperationCreator creator,
            boolean createOperationImmediately)
    {
        // We prevent the operation from being submitted when the OperationTaskType is disabled.
        if (!type.isEnabled())
        {
            return null;
        }

        OperationTaskQueue taskQueue;

        synchronized (this)
        {
            // Every type gets a queue in the constructor, so the lookup finds one for any non-null
            // type.
            taskQueue = _taskQueues.get(type);
        }

        return taskQueue.requestOperation(key, creator, createOperationImmediately);
    }

    /**
     * Call in order to cancel the operation corresponding to the type and key
     */
    public void cancelOperation(OperationTaskType type, Object key)
    {
        OperationTaskQueue taskQueue;

        synchronized (this)
        {
            taskQueue = _taskQueues.get(type);
        }

        // Unlike requestOperation, this does not check whether the type is enabled. Cancelling
        // still reaches the queue of a disabled type.
        taskQueue.cancelOperation(key);
    }

    /**
     * Registers an operation blocker. While at least one blocker is registered, the queues of
     * low-priority operations are paused.
     */
    public void registerBlockerOnLowPriorityOperations(Object operationBlocker)
    {
        synchronized (this)
        {
            // The blockers form a set, so registering the same blocker twice counts once. Queues
            // pause only when the count goes from 0 to 1.
            if (_operationBlockers.add(operationBlocker))
            {
                if (_operationBlockers.size() == 1)
                {
                    // We have a new operationBlocker in town!
                    DpsLog.d(DpsLogCategory.OPERATIONS,
                            "We have an operation blocker. Preventing new low-priority operations from being started.");
                    // We just added a blocker and there was no blocker before this.
                    // We pause all low priority operations.
                    for (OperationTaskQueue queue : _taskQueues.values())
                    {
                        if (queue.getOperationTaskType().isLowPriority())
                        {
                            queue.pause();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters an Operation Blocker. If it was the last blocker to be registered then all
     * low-priority operations will resume.
     */
    public void unregisterBlockerOnLowPriorityOperations(Object operationBlocker)
    {
        synchronized (this)
        {
            // Removing an unregistered blocker does nothing. Queues resume only when the last
            // blocker goes.
            if (_operationBlockers.remove(operationBlocker))
            {
                if (_operationBlockers.isEmpty())
                {
                    // No more blockers
                    DpsLog.d(DpsLogCategory.OPERATIONS,
                            "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
                    // We just removed the last blocker
                    // We resume all low priority operations.
                    for (OperationTaskQueue queue : _taskQueues.values())
                    {
                        if (queue.getOperationTaskType().isLowPriority())
                        {
                            queue.resume();
                        }
                    }
                }
            }
        }
    }

    private void retryFailedOperationsIfNecessary()
    {
        // Every queue is asked, paused low-priority ones included. Whether a queue retries is up
        // to the queue.
        for (OperationTaskQueue queue : _taskQueues.values())
        {
            queue.retryFailedOperationsIfNecessary();
        }
    }



}
