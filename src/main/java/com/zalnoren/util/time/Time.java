package com.zalnoren.util.time;

/**
 * Time helpers.
 */
public class Time {
	/**
	 * Milliseconds from a monotonic clock, for measuring durations only.
	 */
	public static long getTick() {
		return System.nanoTime() / 1000000L;
	}
}
