/*
 * Sliding-window limiter: isLimited allows at most _limit calls within any _timespan seconds,
 * keeping the nanoTime of each allowed call with the newest at the front.
 */
package com.briviza.services.portfolio.extensibility;

import android.support.v4.util.CircularArray;

public class RateLimiter 
{
    public final int _limit;
    public final int _timespan;
    public final CircularArray<Long> _timestamps = new CircularArray<Long>();
    
    public RateLimiter(int limit, int timespan)
    {
        _limit = limit;
        _timespan = timespan;
    }
    
    public boolean isLimited()
    {
        long now = System.nanoTime();
        // With limit 60 and timespan 60, the 61st call checks the oldest of the last 60 stamps. If
        // that stamp is under 60 s old, the call is refused and nothing is recorded; otherwise the
        // oldest stamp is dropped to make room.
        if(_timestamps.size() >= _limit)
        {
            // Time of the oldest entry (from _limit timestamps ago)
            long last = _timestamps.getLast().longValue();
            if(now - last < _timespan * 1_000_000_000L)
            {
                // Too soon
                return true;
            }
            else
            {
                _timestamps.popLast();
            }
        }
        
        // Now add an entry for now
        _timestamps.addFirst(now);
        return false;
    }
}
