/*
 * Binds parameters and runs one SQL statement through the native prepared-statement handle made in
 * the constructor. Each bind and execute goes through handle(), which checks first that the
 * statement is open. The binds pass the native return code to checkResult, while executeUpdate and
 * executeQuery return the native results directly. close releases the handle at most once. The
 * many JDBC methods with no native counterpart throw whatever MMDBConnection.unsupported() builds,
 * so callers can only bind int, String or a non-null object and then call executeUpdate or
 * executeQuery.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepared statement over a native statement handle. Parameters bind as int or string (any
 * other object by MMDBJNI.pstmt_setObject); the DB has no null parameter.
 */
public class MMDBPreparedStatement extends MMDBStatement implements PreparedStatement {
	/**
	 * The native handle is set once by the constructor. It is read through handle() everywhere
	 * except in close.
	 */
	long pstmt;

	/**
	 * The constructor is package-private, so only code in this package creates statements. If the
	 * native prepare throws, no statement object is produced.
	 */
	MMDBPreparedStatement(MMDBConnection conn, String sql) throws SQLException {
		super(conn);
		// The connection's own handle is fetched here, so the statement is prepared on that
		// connection's native session.
		pstmt = MMDBJNI.prepareStatement(conn.handle(), sql);
	}

	/**
	 * checkOpen comes from MMDBStatement. Calling it first keeps any bind or execute from reaching
	 * the native side after close.
	 */
	long handle() throws SQLException {
		checkOpen();
		return pstmt;
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		// The index goes to the native side unchanged. The native call returns a code, which
		// checkResult inspects.
		checkResult(MMDBJNI.pstmt_setInt(handle(), parameterIndex, x));
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// A null is rejected before any native call. Since setNull is also unsupported, there is
		// no way to bind a null parameter.
		if (x == null)
			throw MMDBConnection.unsupported();
		checkResult(MMDBJNI.pstmt_setString(handle(), parameterIndex, x));
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// The same null rule as setString applies. A non-null value of any class goes to the
		// native setObject, which decides how to bind it.
		if (x == null)
			throw MMDBConnection.unsupported();
		checkResult(MMDBJNI.pstmt_setObject(handle(), parameterIndex, x));
	}

	@Override
	public int executeUpdate() throws SQLException {
		// The native count is returned directly, with no checkResult step. For example, 2 rows
		// changed returns 2.
		return MMDBJNI.pstmt_executeUpdate(handle());
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The native call builds the ResultSet object itself, and it is returned without wrapping.
		return MMDBJNI.pstmt_executeQuery(handle());
	}

	@Override
	public void close() throws SQLException {
		// closed comes from MMDBStatement. It is set before the native close, so a second close
		// does nothing even if the first native call threw.
		if (!closed) {
			closed = true;
			// The field is used directly because handle() would now throw, with closed already
			// set.
			MMDBJNI.pstmt_close(pstmt);
		}
	}

	// ---- not supported ----
	public void addBatch() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Because clearing is unsupported, bound values stay until each index is bound again.
	 */
	public void clearParameters() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Callers must pick executeUpdate or executeQuery, because the generic execute is not offered.
	 */
	public boolean execute() throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSetMetaData getMetaData() throws SQLException { throw MMDBConnection.unsupported(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw MMDBConnection.unsupported(); }
	public void setArray(int parameterIndex, Array y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBigDecimal(int parameterIndex, BigDecimal y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBlob(int parameterIndex, Blob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBlob(int parameterIndex, InputStream y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBlob(int parameterIndex, InputStream y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * A boolean has to be bound through setInt, for example as 0 or 1.
	 */
	public void setBoolean(int parameterIndex, boolean y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setByte(int parameterIndex, byte y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setBytes(int parameterIndex, byte[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setClob(int parameterIndex, Clob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setClob(int parameterIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setClob(int parameterIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setDate(int parameterIndex, Date y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setDate(int parameterIndex, Date y, Calendar z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setDouble(int parameterIndex, double y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setFloat(int parameterIndex, float y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Only int-width numbers have their own setter. A long has to go through setObject if the
	 * native side accepts it.
	 */
	public void setLong(int parameterIndex, long y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNClob(int parameterIndex, NClob y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNClob(int parameterIndex, Reader y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNClob(int parameterIndex, Reader y, long z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNString(int parameterIndex, String y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * This matches the null checks in setString and setObject, which rule out null parameters.
	 */
	public void setNull(int parameterIndex, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setNull(int parameterIndex, int y, String z) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Only the untyped setObject is offered, and the target SQL type cannot be given.
	 */
	public void setObject(int parameterIndex, Object y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setObject(int parameterIndex, Object y, int z, int w) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setRef(int parameterIndex, Ref y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setRowId(int parameterIndex, RowId y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setSQLXML(int parameterIndex, SQLXML y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setShort(int parameterIndex, short y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setTime(int parameterIndex, Time y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setTime(int parameterIndex, Time y, Calendar z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setTimestamp(int parameterIndex, Timestamp y) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setTimestamp(int parameterIndex, Timestamp y, Calendar z) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setURL(int parameterIndex, URL y) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Stream parameters of every kind are unsupported, including this last one.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream y, int z) throws SQLException { throw MMDBConnection.unsupported(); }
}
