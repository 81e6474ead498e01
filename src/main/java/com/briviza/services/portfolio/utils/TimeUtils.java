/*
 * Injectable singleton that returns SystemClock's elapsed-since-boot time in nanoseconds,
 * including time spent in deep sleep.
 */
package com.briviza.services.portfolio.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
    @Inject
    public TimeUtils() {   
    }
    
    public long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
