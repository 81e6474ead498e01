package com.briviza.services.portfolio.utils.performance;

import android.os.Looper;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

/**
 * Utility class to output call stack to log if a particular method
 * is being executed on the application's UI thread.<br/><br/>
 * Usage:<br/><br/>
 * In a method that is found to be executing on the UI thread,
 * place a DpsUIThreadCatcher.catchMeIfYouCan() call.  This will output
 * to log the method name and caller stack trace up to
 * STACK_DEPTH frames
 */

public class DpsUIThreadCatcher {

	/**
	 * Call to detect and output call stack if 
	 * caller is executing on the application's UI thread.
	 */
	public static void catchMeIfYouCan() {
		if(DpsLogCategory.PERFORMANCE.isEnabled()) {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				// Frame 3 is taken as the caller of catchMeIfYouCan and is reported by class and
				// method name.
				int _stackIndex = STACK_BEGIN_INDEX;
				int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
				StackTraceElement[]stes = Thread.currentThread().getStackTrace();
				StackTraceElement e = stes[_stackIndex++];
				String methodName = e.getMethodName();
				String className = e.getClassName();
				DpsLog.w(
					DpsLogCategory.PERFORMANCE,
					"DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread",
					className,
					methodName);
				// The index is already 4 and the end index is 3 + 4 = 7, so frames 4, 5 and 6 are
				// logged, one warning line each.
				for(;_stackIndex<_stackEndIndex;_stackIndex++) {
					e = stes[_stackIndex];
					DpsLog.w(
						DpsLogCategory.PERFORMANCE,
						e.toString());
				}
			}
		}
	}
	
	private static int STACK_DEPTH = 4;
	private static int STACK_BEGIN_INDEX = 3;
}
