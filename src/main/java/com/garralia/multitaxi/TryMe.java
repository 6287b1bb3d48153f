/*
 * Uncaught-exception handler whose method ignores the thread and throwable.
 */
package com.garralia.multitaxi;

public class TryMe implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	}
}
