/*
 * Reads rows from a native result pointer that the constructor requires to be nonzero. Every row
 * or value call goes through handle(), which refuses once close has run. The getters for objects,
 * strings, byte arrays and arrays pass their value through read, which records whether it was null
 * for wasNull. getInt and getLong clear that flag instead, and getBoolean builds on getInt.
 * Metadata is fetched from the native side on first request and cached. close frees the pointer at
 * most once, and every other ResultSet method throws what MMDBConnection.unsupported() builds, so
 * scrolling, updating and most typed getters are not available.
 */
package com.norvilix.mmdb_jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only result set over a native result pointer; columns by 1-based index or by name.
 * wasNull can tell only for values read as objects: getInt and getLong give 0 for a null.
 */
public class MMDBResultSet implements ResultSet {
	/**
	 * The native pointer is never zero once construction succeeds. It is kept after close, but
	 * handle() stops any later use.
	 */
	long ptr;
	/**
	 * This flag only goes from false to true, inside close, and handle() and isClosed read it.
	 */
	boolean closed = false;
	/**
	 * This reflects only the most recent getter call. It is not cleared by next, so it keeps the
	 * last value read on the previous row until another getter runs.
	 */
	boolean wasNull = false;
	/**
	 * This stays null until the first getMetaData call fills it, and after that every call returns
	 * the same object.
	 */
	MMDBResultSetMetaData meta;

	/**
	 * A 0 pointer is a statement that gave no result set.
	 */
	public MMDBResultSet(long ptr) throws SQLException {
		// The check runs before ptr is stored. For example, a statement that only updates rows
		// yields 0 and produces a SQLException with "no result set" rather than an object.
		if (ptr == 0)
			throw new SQLException("no result set");
		this.ptr = ptr;
	}

	/**
	 * Every native read, including next and getMetaData, gets its pointer here. After close,
	 * callers get "result set is closed" instead of the pointer being passed on to the native
	 * side.
	 */
	long handle() throws SQLException {
		if (closed)
			throw new SQLException("result set is closed");
		return ptr;
	}

	<T> T read(T value) {
		// This records whether the value is null and returns it unchanged, so each object getter
		// stays a single expression. The generic type keeps the caller's return type without a
		// cast.
		wasNull = value == null;
		return value;
	}

	@Override
	public boolean next() throws SQLException {
		// Rows move forward only. The native boolean is returned as it is, so false means there
		// are no more rows.
		return MMDBJNI.RS_next(handle());
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// A null string from the native side sets wasNull to true. Any other string, including an
		// empty one, sets it to false.
		return read(MMDBJNI.RS_getString(handle(), columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		// The label goes to the native side for lookup. There is no Java-side name map, which is
		// why findColumn is unsupported.
		return read(MMDBJNI.RS_getString(handle(), columnLabel));
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		// The flag is reset here because an int cannot carry null. Without this, a getString that
		// read null followed by getInt on a filled column would still report wasNull as true.
		wasNull = false;
		return MMDBJNI.RS_getInt(handle(), columnIndex);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		// This is the label form of the index getter above, with the same reset of wasNull.
		wasNull = false;
		return MMDBJNI.RS_getInt(handle(), columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		// This resets wasNull for the same reason as getInt, because the primitive long cannot
		// carry null.
		wasNull = false;
		return MMDBJNI.RS_getLong(handle(), columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		// This is the label form of getLong, and it resets the flag in the same way.
		wasNull = false;
		return MMDBJNI.RS_getLong(handle(), columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		// Any nonzero int counts as true. For example, 2 gives true and 0 gives false. wasNull
		// ends as false because getInt clears it.
		return getInt(columnIndex) != 0;
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		// This is the label form, built on getInt(String) with the same nonzero rule.
		return getInt(columnLabel) != 0;
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		// A null array from the native side sets wasNull. The array is returned as it came back.
		return read(MMDBJNI.RS_getBytes(handle(), columnIndex));
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		// This is the label form of getBytes, also passed through read.
		return read(MMDBJNI.RS_getBytes(handle(), columnLabel));
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		// A null column shows as the wrapper's inner array being null, so wasNull is taken from
		// getArray() while the wrapper itself is returned. The wrapper must therefore be non-null,
		// or dereferencing it throws.
		Array array = MMDBJNI.RS_getArray(handle(), columnIndex);
		read(array.getArray());
		return array;
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		// This is the label form. Its null test likewise looks inside the Array, not at the Array
		// reference.
		Array array = MMDBJNI.RS_getArray(handle(), columnLabel);
		read(array.getArray());
		return array;
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// The native side chooses the Java type of the value. A null value sets wasNull.
		return read(MMDBJNI.RS_getObject(handle(), columnIndex));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		// This is the label form of getObject, passed through read in the same way.
		return read(MMDBJNI.RS_getObject(handle(), columnLabel));
	}

	@Override
	public boolean wasNull() throws SQLException {
		// This does not check closed, so after close it still reports the last getter's result.
		return wasNull;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// The native call fills a fresh Java object, and the field is set only once the fill
		// returns. If the fill throws, meta stays null and the next call tries again.
		if (meta == null) {
			MMDBResultSetMetaData m = new MMDBResultSetMetaData();
			MMDBJNI.RS_getMetaData(handle(), m);
			meta = m;
		}
		// Later calls return the cached object without touching handle(), so they keep working
		// after close.
		return meta;
	}

	@Override
	public void close() throws SQLException {
		// closed is set before the native close, so a repeat close does nothing even if the first
		// native call threw.
		if (!closed) {
			closed = true;
			// ptr is passed directly because handle() would now throw, with closed already set.
			MMDBJNI.RS_close(ptr);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// This reports only this object's own flag and does not ask the native side.
		return closed;
	}

	// ---- not supported ----
	public boolean absolute(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Cursor moves other than next throw, so rows can only be read once, in order.
	 */
	public void afterLast() throws SQLException { throw MMDBConnection.unsupported(); }
	public void beforeFirst() throws SQLException { throw MMDBConnection.unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Both clearWarnings and getWarnings throw, where a plain driver might return null or do
	 * nothing.
	 */
	public void clearWarnings() throws SQLException { throw MMDBConnection.unsupported(); }
	public void deleteRow() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * This throws even though the getters accept labels, because column names are resolved on the
	 * native side.
	 */
	public int findColumn(String x) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean first() throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Decimal values are not offered. A numeric column has to be read with getInt, getLong or
	 * getObject.
	 */
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public BigDecimal getBigDecimal(String columnLabel, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public BigDecimal getBigDecimal(int columnIndex, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * getByte and getShort throw, even though short[] array columns exist. Single small integers
	 * have to be read with getInt.
	 */
	public byte getByte(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public byte getByte(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Clob getClob(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Clob getClob(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getConcurrency() throws SQLException { throw MMDBConnection.unsupported(); }
	public String getCursorName() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Date and time getters throw, so such values can only come through getObject in whatever type
	 * the native side returns.
	 */
	public Date getDate(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Date getDate(String columnLabel, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Date getDate(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Date getDate(int columnIndex, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Floating-point getters throw. getObject is the only path for a column of that kind.
	 */
	public double getDouble(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public double getDouble(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getFetchDirection() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getFetchSize() throws SQLException { throw MMDBConnection.unsupported(); }
	public float getFloat(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public float getFloat(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getHoldability() throws SQLException { throw MMDBConnection.unsupported(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public String getNString(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public String getNString(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Only the plain getObject forms work, so no target class or type map can be requested.
	 */
	public <T> T getObject(String columnLabel, Class<T> y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> y) throws SQLException { throw MMDBConnection.unsupported(); }
	public <T> T getObject(int columnIndex, Class<T> y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Ref getRef(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Ref getRef(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * No row counter is kept on the Java side, so the row number is not available.
	 */
	public int getRow() throws SQLException { throw MMDBConnection.unsupported(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public short getShort(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public short getShort(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * The result set holds no reference to its statement, so there is nothing to return.
	 */
	public Statement getStatement() throws SQLException { throw MMDBConnection.unsupported(); }
	public Time getTime(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Time getTime(String columnLabel, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Time getTime(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Time getTime(int columnIndex, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public Timestamp getTimestamp(String columnLabel, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public Timestamp getTimestamp(int columnIndex, Calendar y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Type, concurrency and holdability are not reported. The set behaves as forward-only and
	 * read-only.
	 */
	public int getType() throws SQLException { throw MMDBConnection.unsupported(); }
	public URL getURL(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public URL getURL(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw MMDBConnection.unsupported(); }
	public void insertRow() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isAfterLast() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isBeforeFirst() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isFirst() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isLast() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * isWrapperFor and unwrap throw, so this class cannot be looked through to reach a native
	 * object.
	 */
	public boolean isWrapperFor(Class<?> x) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean last() throws SQLException { throw MMDBConnection.unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw MMDBConnection.unsupported(); }
	public void moveToInsertRow() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Moving backwards throws, which is consistent with the forward-only next.
	 */
	public boolean previous() throws SQLException { throw MMDBConnection.unsupported(); }
	public void refreshRow() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean relative(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean rowDeleted() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean rowInserted() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean rowUpdated() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Fetch direction and size cannot be set, so the native side decides how rows are fetched.
	 */
	public void setFetchDirection(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setFetchSize(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public <T> T unwrap(Class<T> x) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * All update methods throw, because the set is read-only.
	 */
	public void updateArray(String columnLabel, Array y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateArray(int columnIndex, Array y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBigDecimal(String columnLabel, BigDecimal y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBigDecimal(int columnIndex, BigDecimal y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(String columnLabel, Blob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(String columnLabel, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(String columnLabel, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(int columnIndex, Blob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(int columnIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBlob(int columnIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBoolean(String columnLabel, boolean y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBoolean(int columnIndex, boolean y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateByte(String columnLabel, byte y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateByte(int columnIndex, byte y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBytes(String columnLabel, byte[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateBytes(int columnIndex, byte[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(String columnLabel, Clob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(String columnLabel, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(String columnLabel, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(int columnIndex, Clob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(int columnIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateClob(int columnIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateDate(String columnLabel, Date y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateDate(int columnIndex, Date y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateDouble(String columnLabel, double y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateDouble(int columnIndex, double y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateFloat(String columnLabel, float y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateFloat(int columnIndex, float y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateInt(String columnLabel, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateInt(int columnIndex, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateLong(String columnLabel, long y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateLong(int columnIndex, long y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(String columnLabel, NClob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(String columnLabel, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(String columnLabel, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(int columnIndex, NClob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(int columnIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNClob(int columnIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNString(String columnLabel, String y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNString(int columnIndex, String y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateNull(String columnLabel) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * updateNull also throws, matching the prepared statement, which has no way to bind a null
	 * either.
	 */
	public void updateNull(int columnIndex) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateObject(String columnLabel, Object y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateObject(String columnLabel, Object y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateObject(int columnIndex, Object y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateObject(int columnIndex, Object y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateRef(String columnLabel, Ref y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateRef(int columnIndex, Ref y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateRow() throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateRowId(String columnLabel, RowId y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateRowId(int columnIndex, RowId y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateSQLXML(String columnLabel, SQLXML y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateSQLXML(int columnIndex, SQLXML y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateShort(String columnLabel, short y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateShort(int columnIndex, short y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateString(String columnLabel, String y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateString(int columnIndex, String y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateTime(String columnLabel, Time y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateTime(int columnIndex, Time y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void updateTimestamp(String columnLabel, Timestamp y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Like every update method above, this throws before any native call is made.
	 */
	public void updateTimestamp(int columnIndex, Timestamp y) throws SQLException { throw MMDBConnection.unsupported(); }
}
