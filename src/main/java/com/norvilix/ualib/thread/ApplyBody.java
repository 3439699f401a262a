/*
 * Per-index body that ThreadUtil.apply runs; extra arguments are kept as given, or an empty array
 * when none.
 */
package com.norvilix.ualib.thread;

public abstract class ApplyBody {
	Object[] args;
	public abstract void apply(int index);

	public ApplyBody() {
		args = new Object[0];
	}
	public ApplyBody(Object... objects) {
		args = objects;
	}
	
	public Object[] getArgs() {
		return args;
	}

}
