package com.quateren.thread.util;

import java.util.HashMap;

/**
 * Per-thread variable map for ThreadLocalLibrary.
 */
public class MapThreadLocal extends ThreadLocal {
	/**
	 * Each thread gets its own empty HashMap on first access.
	 */
	protected synchronized Object initialValue() {
		return new HashMap();
	}
}
