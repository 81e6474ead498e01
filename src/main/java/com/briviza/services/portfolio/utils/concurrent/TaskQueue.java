package com.briviza.services.portfolio.utils.concurrent;

/**
 * Abstraction for different kinds of queues.
 *
 * @param <T> type the queue stores
 */
public interface TaskQueue<T extends Runnable> {

	public boolean add(T e);
	/**
	 * TaskScheduler treats null from poll as an empty queue.
	 */
	public T poll();	
	
}
