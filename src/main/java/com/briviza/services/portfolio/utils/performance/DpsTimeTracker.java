package com.briviza.services.portfolio.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

/**
 * 
 * Utility class to time operations.
 *
 */
public class DpsTimeTracker {

	/**
	 * Construct a time tracker
	 * @param description 	Descriptive caption to output in debug log
	 * @param uiThreadOnly	true if tracking should operate if and only if
	 * 						the current thread is the application's main thread
	 * @param durThreshold	the threshold in milliseconds below which
	 * 						execution does not need logging
	 */
	public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
		_description = description;
		_uiThreadOnly = uiThreadOnly;
		_durThreshold = durThreshold;
	}
	
	/**
	 * Call to start tracking an operation for execution time
	 */
	public void start() {
		// Start time is only taken while PERFORMANCE logging is enabled. If the category becomes
		// enabled after start(), end() measures from a stale or zero start time.
		if(DpsLogCategory.PERFORMANCE.isEnabled())
			_startTime = SystemClock.uptimeMillis();
	}
	
	/**
	 * Call to end tracking an operation for execution time.
	 * A verbose message is outputted to the console log
	 * only if the following conditions are met:
	 * 		1. the elapsed time since start() was called
	 * 		is greater than or equal to the threshold.
	 * 		2. if uiThreadOnly was set to false when
	 * 		the object was constructed, OR
	 * 		if uiThreadOnly was set to true when the
	 * 		object was constructed AND
	 * 		the current thread IS the application's main 
	 * 		UI thread
	 */
	public void end() {
		if(DpsLogCategory.PERFORMANCE.isEnabled()) {
			boolean logIt = true;
			if(_uiThreadOnly) {
				// The thread is checked at end(), not at start(). A thread without a Looper gets
				// null, which never equals the main looper.
				logIt = (Looper.getMainLooper() == Looper.myLooper());			
			}
			if(logIt) {
				// The uptime clock does not advance during deep sleep. For example, a start of
				// 1000 and an end of 1020 with a threshold of 17 logs 20 ms.
				long dur = SystemClock.uptimeMillis() - _startTime;
				if(dur >= _durThreshold)
					DpsLog.v(DpsLogCategory.PERFORMANCE,
						 "DpsTimeTracker: %s = %d ms", _description,dur);
			}
		}
	}
	
	private long _startTime = 0;
	private final String _description;
	private final boolean _uiThreadOnly;
	private final int _durThreshold;
}
