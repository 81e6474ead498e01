package com.briviza.services.portfolio.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * <p>A {@link TaskScheduler} whose waiting tasks run in priority order: the task whose priority
 * compares lowest runs first. Tasks without free capacity wait in a {@link PrioritizedTaskQueue}.</p>
 *
 * <p>Scheduling a task that is still waiting again re-orders it by its new priority. Scheduling a
 * task that is already running does nothing.</p>
 *
 * @param <P> the priority type
 * @param <T> the task type
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends Runnable> {

	private static final int INITIAL_QUEUE_CAPACITY = 11;

	/**
	 * Priorities of the tasks waiting in the queue, read by the queue's comparator. A task's entry
	 * only changes while the task is out of the queue, so the queue's order stays valid.
	 */
	private final Map<Runnable, P> _priorities = new ConcurrentHashMap<Runnable, P>();

	private final PrioritizedTaskQueue<T> _queue;
	private final TaskScheduler<T> _scheduler;

	/**
	 * @param executor the executor that runs the tasks
	 * @param maxSimultaneousTasks how many tasks may run at once
	 */
	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		_queue = new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, new Comparator<Runnable>() {
			@Override
			public int compare(Runnable lhs, Runnable rhs) {
				P lhsPriority = _priorities.get(lhs);
				P rhsPriority = _priorities.get(rhs);
				// A task without a priority runs after every task with one
				if (lhsPriority == null) {
					return rhsPriority == null ? 0 : 1;
				}
				return rhsPriority == null ? -1 : lhsPriority.compareTo(rhsPriority);
			}
		}) {
			private static final long serialVersionUID = 1L;

			@Override
			public T poll() {
				// A task leaving the queue to run no longer needs its priority
				T task = super.poll();
				if (task != null) {
					_priorities.remove(task);
				}
				return task;
			}
		};
		_scheduler = new TaskScheduler<T>(executor, _queue, maxSimultaneousTasks);
	}

	/**
	 * Runs the task now if there is capacity, else queues it by priority. A task that is still
	 * queued is moved to the place of its new priority; a running task is left alone.
	 *
	 * @param task the task to schedule
	 * @param priority its priority, lower runs first
	 */
	public synchronized void schedule(T task, P priority) {
		if (_queue.remove(task)) {
			_priorities.put(task, priority);
			_queue.add(task);
			return;
		}

		if (_scheduler.getRunningTasks().contains(task)) {
			return;
		}

		_priorities.put(task, priority);
		_scheduler.schedule(task);

		// The task ran at once, so it never needs its priority
		if (!_queue.contains(task)) {
			_priorities.remove(task);
		}
	}
}
