/*
 * Static wrappers over System time and properties, plus a call counter that triggers System.gc.
 */
package com.bridato.snc.core.system;

import com.bridato.snc.log.Logger;

public final class SystemUtil {

	private static SystemUtil instance;

	private static int gcCounter = 10;

	public static SystemUtil getInstance() {
		if (instance == null) {
			instance = new SystemUtil();
		}
		return instance;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String getProperty(String key) {
		return System.getProperty(key);
	}
	
	/**
	 * Each call decrements the counter, and gc runs on the call that finds it below zero. Starting
	 * from 10, calls 1 to 11 only decrement it (the 11th leaves -1), and the 12th runs gc and
	 * resets it to 10.
	 */
	public static void gcIfNeeded() {
		if (gcCounter-- < 0) {
		    Logger.logElapsed("Start Garbage Collect");
			System.gc();
	        Logger.logElapsed("Finished Garbage Collect");
			gcCounter = 10;
		}
	}
	
}
