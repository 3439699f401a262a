/*
 * Holds one column's name, type code, byte size, byte offset within a raw record and
 * auto-increment flag.
 */
package com.norvilix.mmdb_jdbc;

public class MMDBColumnDesc {
	String columnName;
	int type;
	int size;
	int offset;
	boolean autoIncrement;
	
	public MMDBColumnDesc(String columnName, int type, int size, int offset, boolean autoIncrement) {
		this.columnName = columnName;
		this.type = type;
		this.size = size;
		this.offset = offset;
		this.autoIncrement = autoIncrement;
	}
	
}
