/*
 * Runs SQL text on the connection's native handle through MMDBJNI and turns negative native return
 * codes into exceptions. Queries hand back the ResultSet that MMDBJNI returns, and updates return
 * the non-negative code. The closed flag is set by close and checked by checkOpen before each
 * execute call. All other Statement methods throw the exception built by
 * MMDBConnection.unsupported().
 */
package com.norvilix.mmdb_jdbc;

import com.norvilix.dbif.UniqueKeyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement of an MMDBConnection: each SQL text goes to the native side as it is.
 */
public class MMDBStatement implements Statement {
	/**
	 * conn.handle() is read again on each execute call, so the statement keeps no handle of its
	 * own.
	 */
	MMDBConnection conn;
	boolean closed = false;

	MMDBStatement(MMDBConnection conn) {
		this.conn = conn;
	}

	/**
	 * A negative native code is a failure; -21104 is a unique key violation.
	 */
	static int checkResult(int ret) throws SQLException {
		// This test must come before the general negative test, because -21104 is negative too and
		// would otherwise surface as a plain SQLException.
		if (ret == -21104)
			throw new UniqueKeyException("insert fail due to uniq key violation", null, ret);
		if (ret < 0)
			throw new SQLException("ret code = "+ret, null, ret);
		// Zero and positive codes pass through unchanged, so a native 3 returns 3.
		return ret;
	}

	void checkOpen() throws SQLException {
		if (closed)
			throw new SQLException("statement is closed");
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		checkOpen();
		// Unlike executeUpdate, the result here goes through no return-code check; the value from
		// MMDBJNI is returned as it is.
		return MMDBJNI.executeQuery(conn.handle(), sql);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		checkOpen();
		// The native code is returned only once checkResult has passed it.
		return checkResult(MMDBJNI.executeUpdate(conn.handle(), sql));
	}

	@Override
	public void close() throws SQLException {
		// Only the flag changes, so calling close twice does no harm and the connection is not
		// touched.
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the connection given at construction, even after close.
		return conn;
	}

	// ---- not supported ----
	public void addBatch(String x) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * None of these call checkOpen, so they throw the unsupported exception whether or not the
	 * statement is closed.
	 */
	public void cancel() throws SQLException { throw MMDBConnection.unsupported(); }
	public void clearBatch() throws SQLException { throw MMDBConnection.unsupported(); }
	public void clearWarnings() throws SQLException { throw MMDBConnection.unsupported(); }
	public void closeOnCompletion() throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * Plain execute is unsupported, so callers must choose executeQuery or executeUpdate
	 * themselves.
	 */
	public boolean execute(String x) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean execute(String x, String[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean execute(String x, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean execute(String x, int[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public int[] executeBatch() throws SQLException { throw MMDBConnection.unsupported(); }
	public int executeUpdate(String x, String[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public int executeUpdate(String x, int y) throws SQLException { throw MMDBConnection.unsupported(); }
	public int executeUpdate(String x, int[] y) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getFetchDirection() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getFetchSize() throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getMaxFieldSize() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getMaxRows() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean getMoreResults() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean getMoreResults(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getQueryTimeout() throws SQLException { throw MMDBConnection.unsupported(); }
	public ResultSet getResultSet() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getResultSetConcurrency() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getResultSetHoldability() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getResultSetType() throws SQLException { throw MMDBConnection.unsupported(); }
	public int getUpdateCount() throws SQLException { throw MMDBConnection.unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isPoolable() throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isWrapperFor(Class<?> x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setCursorName(String x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setEscapeProcessing(boolean x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setFetchDirection(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setFetchSize(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setMaxFieldSize(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setMaxRows(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setPoolable(boolean x) throws SQLException { throw MMDBConnection.unsupported(); }
	public void setQueryTimeout(int x) throws SQLException { throw MMDBConnection.unsupported(); }
	public <T> T unwrap(Class<T> x) throws SQLException { throw MMDBConnection.unsupported(); }
}
