/*
 * Thread whose Runnable is supplied after construction; setRunnable must precede start, since run
 * dereferences the field directly.
 */
package com.quateren.thread.util;

public class FlexiThread extends Thread {

	Runnable runnable;

	public Runnable getRunnable() {
		return runnable;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;

		String fqcn = runnable.getClass().getName();
		// For example, a com.x.Worker runnable on thread Thread-3 renames it to Worker_Thread-3.
		String name = fqcn.substring(fqcn.lastIndexOf('.') + 1);
		setName(name + "_" + getName());
	}

	public void run() {
		runnable.run();
	}
}
