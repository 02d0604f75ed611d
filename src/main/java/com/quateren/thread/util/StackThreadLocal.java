/*
 * Gives each thread its own Stack, created lazily on first access; push, pop and peek act on the
 * calling thread's stack, and reset replaces it with an empty one.
 */
package com.quateren.thread.util;

import java.util.Stack;

public class StackThreadLocal extends ThreadLocal {
	protected synchronized Object initialValue() {
		return new Stack();
	}

	public Stack getStack () {
		return (Stack)get();
	}
	public void push(Object objectToBePushed) {
		getStack().push(objectToBePushed);
	}
	public Object pop() {
		return getStack().pop();
	}
	public Object peek() {
		return getStack().peek();
	}
	public void reset() {
		set(new Stack());
	}
}
