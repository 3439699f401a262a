/*
 * Base for recyclable objects. addThis2Pool sets the retain count to -1, clears the auto-release
 * flag and appends the object to a Vector for its runtime class in a static Hashtable shared by
 * all threads. NSAutoReleasePool.clearPool calls dealloc and then addThis2Pool on each object it
 * holds. retain and autorelease return this, and release does nothing.
 */
package com.norvilix.nextstep;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * NSObject support for java
 * 
 */

public class NSObject {
	/**
	 * Keyed by getClass(), so each subclass gets its own list.
	 */
	private static Hashtable objectPool = new Hashtable();

	private int retainCount = 0;

	private NSAutoReleasePool autoReleasedPool = null;
	private boolean isAutoReleased = false;

	/**
	 * Called before this object is returned to the pool.
	 */
	protected void dealloc() {
	}

	protected NSObject() {
	}

	public NSObject init() {
		return this;
	}

	public final void release() {
	}

	void addThis2Pool() {
		// -1 marks an object that sits in the recycle pool; getRetainCount exposes this value.
		retainCount = -1;
		isAutoReleased = false;
		Class className = getClass();
		Vector pool = (Vector) objectPool.get(className);
		// The first recycled object of a class creates that class's list.
		if (pool == null) {
			pool = new Vector();
			objectPool.put(className, pool);
		}

		pool.add(this);
	}

	public final NSObject retain() {
		return this;
	}

	public final NSObject autorelease() {
		return this;
	}

	private static void printPoolInfo(PrintStream writer) {
		writer.println();
		writer.println("object Pool size = " + objectPool.size());
		Enumeration enu = objectPool.keys();
		while (enu.hasMoreElements()) {
			Class className = (Class) enu.nextElement();
			Vector pool = (Vector) objectPool.get(className);
			writer.println("size of pool for " + className.getName() + " is " + pool.size());
		}

		writer.println();
	}

	protected int getRetainCount() {
		return retainCount;
	}
}
