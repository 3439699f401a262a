package com.norvilix.ualib.thread;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ThreadLocal whose values live in a map owned by this instance, weak on the thread, instead of
 * in each thread's own ThreadLocalMap. Once the instance is dropped its values are unreachable,
 * even from threads that live on.
 */
public class LeakSafeThreadLocal<T> extends ThreadLocal<T> {
	private final Map<Thread, T> map = Collections.synchronizedMap(new WeakHashMap<Thread, T>());

	@Override
	public T get() {
		Thread t = Thread.currentThread();
		synchronized (map) {
			if (map.containsKey(t))
				return map.get(t);
		}
		T val = initialValue();
		map.put(t, val);
		return val;
	}

	@Override
	public void set(T value) {
		map.put(Thread.currentThread(), value);
	}

	@Override
	public void remove() {
		map.remove(Thread.currentThread());
	}
}
