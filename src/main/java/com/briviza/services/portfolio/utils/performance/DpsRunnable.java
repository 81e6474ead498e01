package com.briviza.services.portfolio.utils.performance;

/**
 * Time tracker class that wraps a runnable for tracking execution time
 */
public class DpsRunnable implements Runnable {

	/**
	 * 
	 * @param runnable the runnable to wrap for tracking execution
	 */
	public DpsRunnable(Runnable runnable) {
		_runnable = runnable;
		// Wrapped runs are timed only on the main thread, and are logged only when they take 17 ms
		// or more.
		_timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(),
				true/*uiThreadOnly*/,
				EXECUTION_THRESHOLD);
	}

	@Override
	public void run() {
		_timeTracker.start();
		_runnable.run();
		_timeTracker.end();
	}
	
	private final int EXECUTION_THRESHOLD = 17;
	private final Runnable _runnable;
	private final DpsTimeTracker _timeTracker;
}
