/*
 * Callback that receives one query's process name, query text, failure flag and elapsed time.
 */
package com.norvilix.dbif;

public interface DBStatCounter {
	public void stat(String procName, String query, boolean exception, long elapsedTime);
}
