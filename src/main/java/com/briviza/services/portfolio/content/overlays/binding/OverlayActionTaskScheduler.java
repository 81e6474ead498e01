/*
 * Runs overlay action runnables on an executor with at most a fixed number in flight, queueing the
 * rest in arrival order. schedule either wraps a runnable in a ListenableFutureTask and starts it,
 * or queues it when no slot is free. Each future's completion listener frees the slot and feeds
 * the next queued item back through schedule. The queue, the running set and the
 * runnable-to-wrapper map are shared state guarded by the instance monitor, and tasks can be
 * cancelled by id, by id and event type, or all at once.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    /**
     * LinkedBlockingQueue's default capacity is Integer.MAX_VALUE, so offer in schedule fails only
     * at that size.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    /**
     * Holds the caller's runnables, not the futures; its size is what the limit is checked
     * against.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;
    /**
     * Keyed by the caller's runnable, so scheduling the same runnable object again while it runs
     * overwrites the entry and the set keeps a single copy.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // A limit of zero would make hasCapacityToRun false forever, leaving every task in the
        // queue.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
        // With a limit of 2 and two tasks running, size 2 is not below 2, so a third call is
        // queued and starts when one of the two completes.
        if (hasCapacityToRun() && !_isPaused) {
            Wrapper task = wrap(runnable, id, event);
            // If the executor runs the task inline, the listener fires before execute returns, so
            // both entries must already exist for it to remove them.
            _runnableToWrapper.put(runnable, task);
            _runningTasks.add(runnable);
            _executor.execute(task.task);
        } else {
            if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
                // Queue is full.
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    public synchronized void cancelTasksById(String id) {
        // Go through the queue, remove anything with that id.
        Iterator<QueuedRunnable> iterator = _queue.iterator();
        while (iterator.hasNext()) {
            QueuedRunnable next = iterator.next();
            // Queued entries never started, so they are dropped without any cancel call.
            if (next.id.equals(id)) {
                iterator.remove();
            }
        }

        // Go through the runningTasks, cancel anything with that id
        List<Wrapper> cancelled = new ArrayList<>();
        Iterator<Runnable> runningIterator = _runningTasks.iterator();
        while (runningIterator.hasNext()) {
            Runnable nextTask = runningIterator.next();
            Wrapper wrapper = _runnableToWrapper.get(nextTask);
            if (wrapper != null && wrapper.id.equals(id)) {
                // Removing the entries before cancel leaves the listener's later removal with
                // nothing to do, so it only starts the next queued task.
                _runnableToWrapper.remove(nextTask);
                runningIterator.remove();
                cancelled.add(wrapper);
            }
        }
        cancel(cancelled);
    }

    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        // Go through the queue, remove anything with that id and event.
        Iterator<QueuedRunnable> iterator = _queue.iterator();
        while (iterator.hasNext()) {
            QueuedRunnable next = iterator.next();
            // Same two passes as cancelTasksById, but an entry must match both the id and the
            // event type.
            if (next.id.equals(id) && next.event == event) {
                iterator.remove();
            }
        }

        // Go through the runningTasks, cancel anything with that id and event
        List<Wrapper> cancelled = new ArrayList<>();
        Iterator<Runnable> runningIterator = _runningTasks.iterator();
        while (runningIterator.hasNext()) {
            Runnable nextTask = runningIterator.next();
            Wrapper wrapper = _runnableToWrapper.get(nextTask);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(nextTask);
                runningIterator.remove();
                cancelled.add(wrapper);
            }
        }
        cancel(cancelled);
    }

    /**
     * Cancelling completes the future, which runs onTaskComplete on this thread. That can start the
     * next queued task, which adds to _runningTasks, so it happens only after the loops over it.
     */
    private static void cancel(List<Wrapper> wrappers) {
        for (Wrapper wrapper : wrappers) {
            wrapper.cancel();
        }
    }

    public synchronized void cancelAll() {
        // Clearing the queue first means each listener fired by the cancels below finds nothing to
        // start, so nothing is added to the set during the loop.
        _queue.clear();
        Iterator<Runnable> iterator = _runningTasks.iterator();
        while (iterator.hasNext()) {
            Runnable next = iterator.next();
            Wrapper wrapper = _runnableToWrapper.get(next);
            // The runnable leaves the set before cancel, so the listener's remove of it changes
            // nothing and does not disturb this iterator.
            iterator.remove();
            if (wrapper != null) {
                wrapper.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs from each future's listener after a normal finish, an exception or a cancel alike;
     * freeing the slot before runNextTask lets the next queued item pass the capacity check.
     */
    private synchronized void onTaskComplete(Runnable task, String id) {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The future completes with a null result, and the directExecutor listener runs on
        // whichever thread finishes or cancels the task; its calls back into synchronized methods
        // work under this lock because Java monitors are reentrant.
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
        listenableTask.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(listenableTask, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Each completion pulls at most one queued item, and schedule checks capacity again
            // before starting it.
            QueuedRunnable next = _queue.poll();
            if (next != null) {
                schedule(next.runnable, next.id, next.event);
            }
        }

    }

    /**
     * Request waiting for a free slot; keeps id and event so a cancel can match it before it
     * starts.
     */
    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * A running task's future plus the id and event that cancellation matches on.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Passing true interrupts the task's thread if it has started, and cancelling
            // completes the future, which fires the listener that calls onTaskComplete.
            task.cancel(true);
        }
    }
}
