/*
 * Runs download tasks on a fixed pool of at most five named threads; tasks beyond that wait in
 * first-in, first-out order.
 */
package com.briviza.services.portfolio.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Thread executor dedicated for servicing network downloads.
 */
@Singleton
public class NetworkExecutor implements Executor {
	
	private ThreadPoolExecutor _instance;
	
	@Inject
	public NetworkExecutor() {
		// The queue is unbounded, so the pool never grows past its five core threads, and
		// submitted tasks are never rejected for lack of room.
		_instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadUtils.getNamedThreadFactory("NetworkExecutor"));		
		// Lets core threads exit after one idle second, so the pool drops to zero threads when no
		// downloads are pending.
		_instance.allowCoreThreadTimeOut(true);
	}
	
	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}

}
