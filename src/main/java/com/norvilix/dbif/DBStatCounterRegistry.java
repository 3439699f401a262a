/*
 * Keeps one DBStatCounter per host string in a process-wide instance. Registering a host again
 * replaces its counter, and getCounter returns null for a host that was never registered.
 */
package com.norvilix.dbif;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DBStatCounterRegistry {

	private static DBStatCounterRegistry singleton;
	
	public static DBStatCounterRegistry getInstance() {
		return singleton;
	}
	
	static {
		singleton = new DBStatCounterRegistry();
	}
	
	ConcurrentMap<String, DBStatCounter> registry; // key: host
	
	public DBStatCounterRegistry() {
		registry = new ConcurrentHashMap<String, DBStatCounter>();
	}
	
	public void register(String host, DBStatCounter counter) {
		// ConcurrentHashMap rejects nulls, so a null host or counter throws NullPointerException.
		registry.put(host, counter);
	}
	
	public DBStatCounter getCounter(String host) {
		return registry.get(host);
	}
}
