/*
 * Thin serializable wrapper around a HashMap, unwrapped by JavaScriptMapWrapper for index access.
 */
package com.norvilix.javascript;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MyMap<K, V> implements Serializable{
	private static final long serialVersionUID = 6580515653334637300L;
	HashMap<K, V> map = new HashMap<K, V>();
	
	protected Map<String, Object> attributes;

	
	public void clear() {
		map.clear();
	}

	@SuppressWarnings("unchecked")
	public boolean has(Object key) {		
		// Number keys are narrowed to their int value, so a Double 2.0 coming from a script finds
		// the Integer key 2; containsKey does no such conversion.
		if (key instanceof Number) {
			return map.containsKey(((Number)key).intValue());
		} else {
			return map.containsKey(key);
		}
	}
	
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}
	
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		// Uses the same int narrowing as has(); put and remove use the key unchanged.
		if (key instanceof Number) {
			return map.get(((Number)key).intValue());
		} else {
			return map.get(key);
		}
	}
	
	public V put(K key, V value) {
		return map.put(key, value);
	}
	
	public V remove(Object key) {
		return map.remove(key);
	}
	
	public int size() {
		return map.size();
	}
	
	public Object[] values() {
		return map.values().toArray();
	}

}
