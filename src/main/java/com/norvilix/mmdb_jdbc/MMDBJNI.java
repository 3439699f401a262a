/*
 * Bridges the JDBC classes to a native library through JNI, passing connection, statement and
 * result handles as raw long values. The static initializer loads the library from the library
 * path, falls back to the lib directory under Environment.UASYS_HOME(), and records success in
 * jniLibLoad. initMMDB yields the connection handle that executeUpdate, executeQuery and
 * prepareStatement take. Query calls wrap the returned result handle in MMDBResultSet, and the RS_
 * methods read rows and columns from such a handle until RS_close. Statement handles are bound
 * with the pstmt_set methods, executed, then released with pstmt_close.
 */
package com.norvilix.mmdb_jdbc;

import com.norvilix.dbif.UniqueKeyException;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MMDBJNI {
	public static boolean jniLibLoad = false;
	static {
		// If both load attempts fail, jniLibLoad stays false and any later native call throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("jnimmdb");
			jniLibLoad = true;
		} catch (UnsatisfiedLinkError e) {
			String libName = System.mapLibraryName("jnimmdb");
			uaLog.major("libName = "+libName);
			try {
				System.load(new java.io.File(Environment.UASYS_HOME()+"/lib/"+libName).getAbsolutePath());
				jniLibLoad = true;
			} catch (Throwable e2) {
				uaLog.major("jni shared memory lib load failed!!!");
				uaLog.printStackTrace(e2);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized, so concurrent calls reach _initMMDB one at a time; a zero handle from the
	 * library means failure and becomes an SQLException.
	 */
	static synchronized long initMMDB(String dbname) throws SQLException {
		uaLog.info("mmdb = %s", dbname);
		
		if (dbname == null || dbname.equals(""))
			throw new SQLException("dbname is null");

		long connection = 0;
		if ((connection = _initMMDB(dbname)) == 0)
			throw new SQLException("init MMDB fail error");
		
		return connection;

	}
	static int executeUpdate(long connection, String sql) throws SQLException {
		int ret = 0;
		if (sql != null) {
			sql = sql.trim();
			// A terminating semicolon is appended when absent, so 'delete from t' is sent as
			// 'delete from t;'; executeQuery and prepareStatement apply the same normalization.
			if (!sql.endsWith(";"))
				sql = StringUtil.sprintf("%s;", sql);
			
			uaLog.info("sql = %s", sql);
			// The native count is returned unchanged; unlike pstmt_executeUpdate, a negative code
			// is not turned into an exception here.
			ret = _executeUpdate(connection, sql);
		} else {
			throw new SQLException("sql is null");
		}
		return ret;
	}
	static MMDBResultSet executeQuery(long connection, String sql) throws SQLException {
		if (sql != null) {
			sql = sql.trim();
			if (!sql.endsWith(";"))
				sql = StringUtil.sprintf("%s;", sql);
			
			uaLog.info("sql = %s", sql);
			// No metadata object is passed, and a zero result handle is treated as a failed query.
			long ptr = _executeQuery(connection, sql, null);
			if (ptr == 0)
				throw new SQLException("executeQuery failed. no result set");
			return new MMDBResultSet(ptr);
		} else {
			throw new SQLException("sql is null");
		}
		
	}
	
	static boolean RS_next(long resultPtr) {
		return _RS_next(resultPtr);
	}
	static String RS_getString(long resultPtr, String columnName) {
		return _RS_getString(resultPtr, columnName);
	}
	static int RS_getInt(long resultPtr, String columnName) {
		return _RS_getInt(resultPtr, columnName);
	}
	static Object RS_getObject(long resultPtr, String columnName) {
		return _RS_getObject(resultPtr, columnName);
	}
	static String RS_getString(long resultPtr, int idx) {
		return _RS_getString(resultPtr, idx);
	}
	static int RS_getInt(long resultPtr, int idx) {
		return _RS_getInt(resultPtr, idx);
	}
	static Object RS_getObject(long resultPtr, int idx) {
		return _RS_getObject(resultPtr, idx);
	}
	static int RS_close(long resultPtr) {
		return _RS_close(resultPtr);
	}
	/**
	 * Synchronized like initMMDB; the returned handle is released through pstmt_close, and zero
	 * from the parser becomes an SQLException carrying the normalized SQL.
	 */
	static synchronized long prepareStatement(long connection, String sql) throws SQLException {
		if (sql != null) {
			sql = sql.trim();
			if (!sql.endsWith(";"))
				sql = StringUtil.sprintf("%s;", sql);
			
			long ret = _prepareStatement(connection, sql);
			if (ret == 0)
				throw new SQLException("parse error sql = "+sql);
			return ret;
		} else {
			throw new SQLException("sql is null");
		}
			
		
	}
	static int pstmt_setInt(long pstmt, int idx, int value) {
		return _pstmt_setInt(pstmt, idx, value);
	}
	static int pstmt_setString(long pstmt, int idx, String value) {
		return _pstmt_setString(pstmt, idx, value);
	}
	static int pstmt_setObject(long pstmt, int idx, Object value) {
		// Any Number is bound through intValue, so a Long 5000000000 becomes 705032704 and a
		// Double 2.9 becomes 2; every other object is bound as its toString text.
		if (value instanceof Number)
			return pstmt_setInt(pstmt, idx, ((Number)value).intValue());
		else
			return pstmt_setString(pstmt, idx, value.toString());
	}
	/**
	 * Negative native codes are failures: -21104 becomes UniqueKeyException and any other negative
	 * value an SQLException with the code; non-negative values are returned as they are.
	 */
	static int pstmt_executeUpdate(long pstmt) throws SQLException {
		int ret = _pstmt_executeUpdate(pstmt);
		
		if (ret < 0) {
			if (ret == -21104)
				throw new UniqueKeyException("insert fail due to uniq key violation");
			
			throw new SQLException("ret code = "+ret);
		}
		
		return ret;		
	}
	
	static ResultSet pstmt_executeQuery(long pstmt) throws SQLException {
		MMDBResultSetMetaData meta = new MMDBResultSetMetaData();
		// The native call gets a null metadata argument; a zero handle means no result set and
		// raises SQLException.
		long ret = _pstmt_executeQuery(pstmt, null);
		
		if (ret == 0)
			throw new SQLException("executeQuery failed. no result set");
		return new MMDBResultSet(ret);
	}
	
	static int pstmt_close(long pstmt) {
		return _pstmt_close(pstmt);
	}
	
	
	/**
	 * Native methods resolved from the jnimmdb library loaded above; each underscore-prefixed one
	 * is reached through a wrapper in this class.
	 */
	static native int initalize();
	
	static native long _initMMDB(String dbname);
	static native int _executeUpdate(long connection, String sql);
	static native long _executeQuery(long connection, String sql, MMDBResultSetMetaData meta);

	static native boolean _RS_next(long resultPtr);
	static native byte[] RS_nextRecord(long resultPtr);
	static native String _RS_getString(long resultPtr, String columnName);
	static native int _RS_getInt(long resultPtr, String columnName);
	static native long _RS_getLong(long resultPtr, String columnName);
	static native byte[] _RS_getBytes(long resultPtr, String columnName);
	static native Object _RS_getArray(long resultPtr, String columnName);
	static native Object _RS_getObject(long resultPtr, String columnName);
	static native String _RS_getString(long resultPtr, int idx);
	static native int _RS_getInt(long resultPtr, int idx);
	static native long _RS_getLong(long resultPtr, int idx);
	static native byte[] _RS_getBytes(long resultPtr, int idx);
	static native Object _RS_getArray(long resultPtr, int idx);
	static native Object _RS_getObject(long resultPtr, int idx);
	static native int _RS_close(long resultPtr);
	
	static native long _prepareStatement(long connection, String sql);
	static native int _pstmt_setInt(long pstmt, int idx, int value);
	static native int _pstmt_setString(long pstmt, int idx, String value);
	static native int _pstmt_executeUpdate(long pstmt);
	static native long _pstmt_executeQuery(long pstmt, MMDBResultSetMetaData meta);
	static native int _pstmt_close(long pstmt);

	static native void RS_getMetaData(long resultPtr, MMDBResultSetMetaData meta);
	
	
	/**
	 * Manual check: opens a database, prints two columns of every row of a query, then closes the
	 * result set.
	 */
	public static void main(String[] args) throws SQLException {
		long connection = MMDBJNI.initMMDB("SVCSERV");
		ResultSet rs = MMDBJNI.executeQuery(connection, "select * from nya;");
		while (rs.next()) {
			System.out.printf("aaa = %s, bbb = %s\n", rs.getObject("aaa"), rs.getObject("bbb"));
		}
		rs.close();
	}

	/**
	 * The native array value is wrapped in MMDBArray to expose it as java.sql.Array; the
	 * name-based overload below does the same.
	 */
	public static Array RS_getArray(long ptr, int i) {
		return new MMDBArray(_RS_getArray(ptr, i));
	}

	public static Array RS_getArray(long ptr, String colName) {
		return new MMDBArray(_RS_getArray(ptr, colName));
	}
	
	public static long RS_getLong(long ptr, int columnIndex) {
		return _RS_getLong(ptr, columnIndex);
	}

	public static long RS_getLong(long ptr, String columnName) {
		return _RS_getLong(ptr, columnName);
	}

	public static byte[] RS_getBytes(long ptr, int columnIndex) {
		return _RS_getBytes(ptr, columnIndex);
	}

	public static byte[] RS_getBytes(long ptr, String columnName) {
		return _RS_getBytes(ptr, columnName);
	}
}
