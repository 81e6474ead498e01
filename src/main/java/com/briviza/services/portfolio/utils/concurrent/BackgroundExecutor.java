/*
 * Runs each submitted task on a cached thread pool. The pool starts threads as needed, reuses idle
 * ones and names them BackgroundExecutor-Thread-N.
 */
package com.briviza.services.portfolio.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Executes a task on a background thread.
 */
@Singleton
public class BackgroundExecutor implements Executor {

	private Executor _instance;
	
	@Inject
	public BackgroundExecutor() {
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));	
	}
	
	@Override
	public void execute(Runnable command) {
		// Tasks are never queued behind each other; a new thread starts when none is idle.
		_instance.execute(command);
	}

}
