/*
 * Tracks objects queued for release in a per-thread stack of pools. init pushes the pool onto the
 * calling thread's list, getCurrentAutoReleasePool returns the newest one, and dealloc empties the
 * pool before taking it off the list. Emptying calls dealloc on each object and then hands it to
 * NSObject's per-class recycle pool.
 */
package com.norvilix.nextstep;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Auto Release Pool.
 * 
 */

public class NSAutoReleasePool extends NSObject {

	private Set autoReleasedObjects = Collections
			.synchronizedSet(new HashSet());

	/**
	 * Each thread starts with its own empty list, so pools made on one thread are never returned
	 * on another.
	 */
	private static final ThreadLocal tlsInstance = new ThreadLocal() {
		@Override
		public Object initialValue() {
			LinkedList autoReleasePoolList = new LinkedList();
			return autoReleasePoolList;
		}
	};

	static final NSAutoReleasePool getCurrentAutoReleasePool() {
		LinkedList autoReleasePoolList = (LinkedList) tlsInstance.get();
		if (autoReleasePoolList.size() > 0) {
			return (NSAutoReleasePool) autoReleasePoolList.getLast();
		}

		// Null when the calling thread has no initialized pool that is still alive.
		return null;
	}

	public NSObject init() {
		super.init();

		LinkedList list = (LinkedList) tlsInstance.get();
		synchronized (list) {
			list.addLast(this);
		}

		return this;
	}

	/**
	 * add object to the pool.
	 * 
	 * @param object
	 */
	protected void addObject(NSObject object) {
		autoReleasedObjects.add(object);
	}

	/**
	 * remove the object from the pool.
	 * 
	 * @param object
	 */
	protected void remove(NSObject object) {
		autoReleasedObjects.remove(object);
	}

	/**
	 * Clear the pool.
	 */
	public void clearPool() {
		int clearCount = 0;
		for (Iterator itr = autoReleasedObjects.iterator(); itr.hasNext();) {
			NSObject object = (NSObject) itr.next();
			// Runs the object's cleanup before the object is placed in the recycle pool.
			object.dealloc();
			object.addThis2Pool();
			itr.remove();
			clearCount++;
		}
	}

	protected void dealloc() {
		super.dealloc();
		// The pool is emptied before it is unlinked, so its objects are recycled even though the
		// pool itself is going away.
		clearPool();

		LinkedList list = (LinkedList) tlsInstance.get();
		synchronized (list) {
			// Removes the pool from the calling thread's list only, so this must run on the thread
			// that called init.
			list.remove(this);
		}
	}

	protected void printPoolInfo(PrintStream writer) {
		writer.println();
		writer.println("autoreleased pool size = " + autoReleasedObjects.size());
		writer.println();
	}
}
