/*
 * Groups shared integer constants, and the two default limits reuse minLimit and maxLimit.
 */
package com.dallatra.bemydatezambia.connections;

public class RangeLimits {
    public static final Integer minLimit = -30;
    public static final Integer maxLimit = 300;

    public static final Integer defaultMinLimit = minLimit;
    public static final Integer defaultMaxLimit = maxLimit;

    public static final Integer retryCount = 8;
}
