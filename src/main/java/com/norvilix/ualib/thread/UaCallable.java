/*
 * Callable that carries its arguments, so ThreadUtil.async can attach them to the result whether
 * the call succeeds or fails.
 */
package com.norvilix.ualib.thread;

import java.util.concurrent.Callable;

public abstract class UaCallable<V> implements Callable<V> {
	Object[] args;
	public UaCallable() {
		args = new Object[0];
	}
	public UaCallable(Object... objects) {
		args = objects;
	}
	
	public Object[] getArgs() {
		return args;
	}
}
