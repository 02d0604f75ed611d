/*
 * Keeps one Boolean per thread, starting each thread at the constructor's value (false by
 * default), and wraps get and set so callers use primitive booleans.
 */
package com.quateren.thread.util;

public class BooleanThreadLocal extends ThreadLocal {
	public Boolean defaultValue;

	public BooleanThreadLocal() {
		this(false);
	}
	
	public BooleanThreadLocal(boolean defVal) {
		if (defVal)
			defaultValue = Boolean.TRUE;
		else
			defaultValue = Boolean.FALSE;
	}
	
	protected synchronized Object initialValue() {
		return defaultValue;
	}

	public boolean booleanValue() {
		// The cast assumes only Boolean values are stored; setting another object through the
		// inherited set(Object) makes this throw ClassCastException.
		return ((Boolean)get()).booleanValue();
	}

	public void set(boolean val) {
		if (val)
			set(Boolean.TRUE);
		else
			set(Boolean.FALSE);
	}

	public static void main(String[] args) {
	}
}
