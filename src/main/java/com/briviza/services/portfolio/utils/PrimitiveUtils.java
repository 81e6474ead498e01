/*
 * Unboxes wrapper values that may be null. A null Boolean becomes false or the given default, and
 * a null Integer, Long or Float becomes -1, so a stored -1 looks the same as null.
 */
package com.briviza.services.portfolio.utils;

public class PrimitiveUtils {
    public static boolean safeAssign(Boolean value) {
        boolean result = false;

        if (value != null) {
            result = value;
        }

        return result;
    }

    /**
     * Example: safeAssign(null, true) returns true, while safeAssign(null) returns false.
     */
    public static boolean safeAssign(Boolean value, boolean defaultValue) {
        boolean result = defaultValue;

        if (value != null) {
            result = value;
        }

        return result;
    }
    
    public static int safeAssign(Integer value) {
    	int result = -1;
    	
    	if (value != null) {
    		result = value;
    	}
    	
    	return result;
    }

    public static long safeAssign(Long value) {
        long result = -1;

        if (value != null) {
            result = value;
        }

        return result;
    }
    
    public static float safeAssign(Float value) {
    	float result = -1;

        if (value != null) {
            result = value;
        }

        return result;
    }
}
