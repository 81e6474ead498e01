package com.briviza.services.portfolio.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * <p>General utility type for handling multiple tasks at once given an executor, a maximum simultaneous tasks value, and the
 * type of task queue you wish to use.</p>
 * 
 * <p><b>Caution:</b> Never schedule a {@code Runnable} that blocks on I/O or any critical section that can block more once
 * you've reached your thread allocation size. In that case, you may as well <b><u>not</u></b> be using this class in the first
 * place.</p>
 * 
 * <p>You may pause() and resume() the taskscheduler as needed. If you want to schedule() tasks when the scheduler is paused, they
 * will be queued and will run when the thread is resumed. <strong>Note:</strong> the task isn't atomically paused. If you pause()
 * and there are already tasks running, they will continue and not stop midway.</p>
 */
public class TaskScheduler<T extends Runnable> {

	private final Executor _executor;
	private final TaskQueue<T> _queue;
	private final int _maxSimultaneousTasks;
	/**
	 * Holds tasks handed to the executor and not yet finished. Its size against
	 * _maxSimultaneousTasks decides between running and queueing.
	 */
	private final Set<T> _runningTasks = new LinkedHashSet<T>();
	private boolean _isPaused = false;

	/**
	 * Lets cancel find a task's future. Entries leave on completion or in clearRunningTasks.
	 */
	private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

	public TaskScheduler(Executor executor, TaskQueue<T> queue, int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}


	/**
	 * Redirects task either into the {@code Executor} associated with this {@code TaskScheduler} or queues it if there's no more capacity.
	 * When the task completes, the next task on the schedule will run.
	 *
	 * @param task the task to schedule
	 */
	public synchronized void schedule(T task) {
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> wrapper = wrap(task);
			// Registers the task before execute, so that with a direct executor the completion
			// listener finds entries to remove.
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper);
		}
		else {
			// When paused or full, the task waits here until runNextTask takes it.
			_queue.add(task);
		}
	}

	/**
	 * Resumes this {@code TaskScheduler}. If there's capacity, it will immediately execute the next runnable contained here.
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			if (hasCapacityToRun()) {
				// Starts only one queued task, and the rest follow one per completion.
				runNextTask(); // Not concurrency-unsafe since this is a reentrant lock.
			}
		}
	}

	/**
	 * Pause the current TaskScheduler. In practice, this means isPaused() will return true and {@link #schedule(Runnable)} will queue
	 * all tasks regardless of how many threads are free.
	 */
	public synchronized void pause() {
		_isPaused = true;
	}

	/**
	 * @return if this {@code TaskScheduler} is paused.
	 */
	public synchronized boolean isPaused() {
		return _isPaused;
	}

	/**
	 * Cancels a scheduled {@code Runnable}.
	 * @param runnable a {@code Runnable} previously added through {@link #schedule(Runnable)}.
	 */
	public synchronized void cancel(Runnable runnable) {
		ListenableFuture<Void> future = _taskToWrapper.get(runnable);
		if (null != future) {
			// Cancelling completes the future, which fires the listener and frees the slot. Tasks
			// still in the queue have no future, so this does nothing for them.
			future.cancel(true);
		}
	}

	/**
	 * Forgets all the running tasks of this {@code TaskScheduler} and runs the next queued task.
	 */
	public synchronized void clearRunningTasks() {
		// Forgotten tasks keep running, and each still triggers runNextTask when it ends.
		for (T task : _runningTasks) {
			_taskToWrapper.remove(task);
		}
		_runningTasks.clear();
		runNextTask();
	}

	public synchronized Set<T> getRunningTasks() {
		// Returns a copy so callers can iterate without holding the lock.
		return new LinkedHashSet<T>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Defines behavior when a task completes. Always runs the next task.
	 *
	 * @param task the task that completed
	 */
	private synchronized void onTaskComplete(Runnable task) {
		// Also runs after cancellation or failure, because the listener fires whenever the future
		// completes. It runs on the task's own thread.
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	/**
	 * Wraps a {@code Runnable} in a ListenableFutureTask subtype so that the task can complete and fire the next runnable in the
	 * queue.
	 *
	 * @param task The {@code Runnable} to wrap.
	 * @return the wrapping task
	 */
	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		// The null result means the future carries only completion, not a value.
		ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
		future.addListener(new Runnable() {

			@Override
			public void run() {
				onTaskComplete(task);
			}

		}, MoreExecutors.directExecutor()); // Run on the same thread as the task to decrease schedule end-to-end overhead.

		return future;
	}

	/**
	 * Takes the next {@code Runnable} off the queue, if there is one, and schedule()'s it.
	 */
	private synchronized void runNextTask() {
		// While paused, a freed slot stays empty until resume.
		if (!_isPaused) {
			T task = _queue.poll();
			if (task != null) {
				schedule(task);
			}
		}
	}

}
