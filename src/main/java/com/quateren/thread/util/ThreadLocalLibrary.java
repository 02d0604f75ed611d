/*
 * Provides per-thread named variables: each static method fetches the Map that localVarMap returns
 * for the calling thread and reads or writes one entry in it. A null or empty name makes writes do
 * nothing and reads return null. getBoolean and getStack store a default when the name is absent,
 * so the entry exists for later lookups.
 */
package com.quateren.thread.util;

import java.util.Map;
import java.util.Stack;

public class ThreadLocalLibrary {

	private static MapThreadLocal localVarMap = new MapThreadLocal();

	public static Map getVariableMap() {
		return (Map)localVarMap.get();
	}
	public static void addVariable(String varName, Object value) {
		if (org.apache.commons.lang.StringUtils.isEmpty(varName))
			return;

		Map varMap = getVariableMap();
		varMap.put(varName, value);
	}
	public static Object getVariable(String varName) {
		if (org.apache.commons.lang.StringUtils.isEmpty(varName))
			return null;

		Map varMap = getVariableMap();
		Object value = varMap.get(varName);

		return value;
	}
	public static Boolean getBoolean(String varName) {
		if (org.apache.commons.lang.StringUtils.isEmpty(varName))
			return null;

		Map varMap = getVariableMap();
		// A value stored under this name that is not a Boolean makes the cast throw
		// ClassCastException.
		Boolean bool = (Boolean)varMap.get(varName);
		if (bool == null) {
			// An absent entry defaults to true, not false, and is saved in the map.
			bool = new Boolean(true);
			varMap.put(varName, bool);
		}
		return bool;
	}
	public static Stack getStack(String varName) {
		if (org.apache.commons.lang.StringUtils.isEmpty(varName))
			return null;

		Map varMap = getVariableMap();
		Stack stack = (Stack)varMap.get(varName);
		if (stack == null) {
			// The new empty stack is stored before it is returned, so items pushed onto it stay
			// under this name.
			stack = new Stack();
			varMap.put(varName, stack);
		}
		return stack;
	}
}
