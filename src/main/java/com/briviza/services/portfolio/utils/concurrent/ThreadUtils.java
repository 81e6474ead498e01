/*
 * Runs and posts work on Android's main thread and builds named thread factories for pools. When
 * the PERFORMANCE log category is enabled, runnables passed to runOnUiThread or postOnUiThread are
 * wrapped in a DpsRunnable. A weak map from each original runnable to its wrapper lets
 * postOnUiThread and removeUiThreadRunnable find the wrapper that was actually posted to the
 * main-thread Handler and remove it. All access to the map synchronizes on the map itself, because
 * callers may be on any thread.
 */
package com.briviza.services.portfolio.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility methods for threads.
 */
@Singleton
public class ThreadUtils {
	
	/**
	 * Keys are held weakly, so an entry disappears once the caller no longer references its
	 * runnable. Each runnable maps to only its latest wrapper.
	 */
	private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<Runnable, DpsRunnable>();
	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			
			// Each factory keeps its own counter, so each pool numbers its threads from zero:
			// BackgroundExecutor-Thread-0, BackgroundExecutor-Thread-1 and so on.
			private int count = 0;
			
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
			
		};
		
	}

	@Inject
	public ThreadUtils() { }

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(final Runnable runnable) {
		Runnable actualRunnable = runnable;
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable) actualRunnable);
			}
		}
		// On the main thread the runnable runs at once, before this method returns; from any other
		// thread it is queued and runs later.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			actualRunnable.run();
		}
		else {
			_uiHandler.post(actualRunnable);
		}
	}

	public void postOnUiThread(final Runnable runnable, long delayMillis, boolean avoidDuplicates) {
		Runnable actualRunnable = runnable;
		// Removing any pending post of the same runnable first means repeated calls leave at most
		// one pending run. For example, three calls with a 500 ms delay run the task once, 500 ms
		// after the last call.
		if (avoidDuplicates) {
			if (DpsLogCategory.PERFORMANCE.isEnabled()) {
				synchronized (_runnableMap) {
					actualRunnable = _runnableMap.get(runnable);
					if (actualRunnable != null) {
						_runnableMap.remove(runnable);
					}
				}
			}
			_uiHandler.removeCallbacks(actualRunnable);
		}
		// The wrapper is created after the removal step, so the map always points at the wrapper
		// that is about to be posted.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable) actualRunnable);
			}
		}
		// A delay of zero or less posts the runnable for the next pass of the main looper.
		if (delayMillis > 0) {
			_uiHandler.postDelayed(actualRunnable, delayMillis);
		}
		else {
			_uiHandler.post(actualRunnable);
		}
	}

	public void post(View view, Runnable action) {
		view.post(action);
	}
	
	public void removeUiThreadRunnable(Runnable runnable) {
		Runnable actualRunnable = runnable;
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = _runnableMap.get(runnable);
				if (actualRunnable != null) {
					_runnableMap.remove(runnable);
				}
			}
		}
		// With performance tracking enabled, a runnable that was never wrapped has no map entry,
		// so nothing is removed.
		if(actualRunnable != null) {
			_uiHandler.removeCallbacks(actualRunnable);
		}
	}
}
