package com.briviza.services.portfolio.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A task queue that hands out its tasks in priority order.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {

	private static final long serialVersionUID = 6380105380615106434L;

	/**
	 * Order comes only from the comparator, and the queue has no size limit. The initial capacity
	 * must be at least 1.
	 */
	public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
		super(priorityQueueInitialCapacity, priorityComparator);
	}
	
}
