/*
 * Outcome of a ThreadUtil.async call: either a result or a Throwable, together with the call's
 * arguments.
 */
package com.norvilix.ualib.thread;

public class AsyncCallResult<T> {
	T result;
	Object[] args;

	Throwable e = null;

	public AsyncCallResult(T result, Object... args) {
		this.result = result;
		this.args = args;
	}

	public AsyncCallResult(Throwable e, Object... args) {
		this.e = e;
		this.args = args;
	}

	/**
	 * Success only means no Throwable was stored, so a null result still counts as success.
	 */
	public boolean isSuccess() {
		if (e != null) {
			return false;
		}
		return true;
	}

	public T get() {
		return result;
	}

	public Throwable getException() {
		return e;
	}

}
