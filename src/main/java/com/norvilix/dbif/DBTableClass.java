/*
 * Implemented by types that can hand back their table schema.
 */
package com.norvilix.dbif;

public interface DBTableClass {
	public DBTableSchema getTable();
}
