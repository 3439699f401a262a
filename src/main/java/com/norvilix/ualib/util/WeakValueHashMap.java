package com.norvilix.ualib.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A map that holds its values weakly: the map keeps no value alive. Entries whose value was
 * collected are purged through a ReferenceQueue on each access.
 */
public class WeakValueHashMap<K, V> {
	private final HashMap<K, ValueRef<K, V>> map = new HashMap<K, ValueRef<K, V>>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	private static class ValueRef<K, V> extends WeakReference<V> {
		final K key;

		ValueRef(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	@SuppressWarnings("unchecked")
	private void purge() {
		ValueRef<K, V> ref;
		while ((ref = (ValueRef<K, V>) queue.poll()) != null) {
			if (map.get(ref.key) == ref)
				map.remove(ref.key);
		}
	}

	public synchronized V put(K key, V value) {
		purge();
		ValueRef<K, V> old = map.put(key, new ValueRef<K, V>(key, value, queue));
		return old == null ? null : old.get();
	}

	public synchronized V get(K key) {
		purge();
		ValueRef<K, V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized V remove(K key) {
		purge();
		ValueRef<K, V> ref = map.remove(key);
		return ref == null ? null : ref.get();
	}
}
