/*
 * Holds the primitive array that a native array column returns, and reports the element type from
 * the array's runtime class.
 */
package com.norvilix.mmdb_jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * An array column's value: the int[], short[] or long[] the native side returns.
 */
public class MMDBArray implements Array {
	Object array;

	public MMDBArray(Object nativeArray) {
		array = nativeArray;
	}

	@Override
	public Object getArray() throws SQLException {
		return array;
	}

	@Override
	public int getBaseType() throws SQLException {
		// short[] gives SMALLINT and long[] gives BIGINT. Anything else, including int[] or the
		// null left by free, gives INTEGER.
		if (array instanceof short[])
			return Types.SMALLINT;
		if (array instanceof long[])
			return Types.BIGINT;
		return Types.INTEGER;
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		// The checks run in the same order as in getBaseType, so the type name always pairs with
		// the type code.
		if (array instanceof short[])
			return "short";
		if (array instanceof long[])
			return "long";
		return "int";
	}

	@Override
	public void free() throws SQLException {
		// After free, getArray returns null and the base type falls back to INTEGER and "int".
		array = null;
	}

	// ---- not supported ----
	public Object getArray(Map<String, Class<?>> x) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Slices and result-set views are not offered. Callers read the whole array through
	 * getArray().
	 */
	public Object getArray(long x, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Object getArray(long x, int y, Map<String, Class<?>> z) throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getResultSet() throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getResultSet(Map<String, Class<?>> x) throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getResultSet(long x, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getResultSet(long x, int y, Map<String, Class<?>> z) throws SQLException { throw MMDBConnection.unsupported(); }
}
