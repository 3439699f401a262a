/*
 * Presents two DBConnection sessions, opened from the same connection info, as one
 * UaDBConnectionWrapper. Table locks live on a dedicated lock session while ordinary work runs on
 * the main session. Lock and unlock calls always go to the lock session. executeQuery,
 * executeUpdate and getPreparedStatement send SQL there when the lock session reports that it
 * touches a locked table, and to the main session otherwise. Commit, rollback, begin,
 * setAutoCommit and connection details act only on the main session.
 */
package com.norvilix.dbif;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBLockIsolatedConnection implements UaDBConnectionWrapper {
	UaDBConnectionWrapper mainConnection;
	UaDBConnectionWrapper lockConnection;
	/**
	 * Stored here rather than passed to either session. It stays null until
	 * setConnectionProblemListener is called.
	 */
	private DBConnectionProblemListener problemListener;
	
	/**
	 * Opens two separate physical sessions with identical settings. An exception from either
	 * constructor propagates to the caller.
	 */
	public DBLockIsolatedConnection(DBConnectionInfo primaryConnection) throws ClassNotFoundException, SQLException{
		mainConnection = new DBConnection(primaryConnection);
		lockConnection = new DBConnection(primaryConnection);
	}
	
	@Override
	public void close() throws SQLException {
		// The finally block closes the lock session even when closing the main session throws.
		try {
			mainConnection.close();
		} finally {
			lockConnection.close();
		}
	}

	@Override
	public void commit() throws SQLException {
		mainConnection.commit();
	}

	@Override
	public ResultSet executeQuery(String sql, Object... params) throws SQLException {
		
		// Unlike getPreparedStatement, this routing asks only whether the SQL targets a locked
		// table, not whether any table is currently locked.
		if ( lockConnection.isSqlForLockedTable(sql)) {
			return lockConnection.executeQuery(sql, params);
		} else {
			return mainConnection.executeQuery(sql, params);
		}
	}

	@Override
	public int executeUpdate(String sql, Object... params) throws SQLException {
		if ( lockConnection.isSqlForLockedTable(sql)) {
			return lockConnection.executeUpdate(sql, params);
		} else {
			return mainConnection.executeUpdate(sql, params);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return mainConnection.getConnection();
	}

	@Override
	public DBKind getDBKind() {
		return mainConnection.getDBKind();
	}

	@Override
	public DBKindFamily getDBKindFamily() {
		return getDBKind().getFamily();
	}

	
	@Override
	public String getDatabase() {
		return mainConnection.getDatabase();
	}

	@Override
	public String getEncoding() {
		return mainConnection.getEncoding();
	}

	@Override
	public String getHost() {
		return mainConnection.getHost();
	}

	@Override
	public String getPassword() {
		return mainConnection.getPassword();		
	}

	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		
		// A statement prepared here belongs to the session chosen now, so later executions stay on
		// that session even after the locks change.
		if ( lockConnection.isTableLocked() &&
				lockConnection.isSqlForLockedTable(sql)) {
			return lockConnection.getPreparedStatement(sql);
		} else {
			return mainConnection.getPreparedStatement(sql);
		}
	}

	@Override
	public PreparedStatement getPreparedStatement(String sql, int nOption)
			throws SQLException {
		if ( lockConnection.isTableLocked() &&
				lockConnection.isSqlForLockedTable(sql)) {
			return lockConnection.getPreparedStatement(sql, nOption);
		} else {
			return mainConnection.getPreparedStatement(sql, nOption);
		}
	}

	@Override
	public Statement getStatement() throws SQLException {
		return mainConnection.getStatement();
	}

	@Override
	public String getUser() {
		return mainConnection.getUser();		
	}

	@Override
	public boolean isSqlForLockedTable(String sql) {
		return lockConnection.isSqlForLockedTable(sql);
	}

	@Override
	public boolean isTableExists(String tableName) throws SQLException {
		return mainConnection.isTableExists(tableName);
	}

	@Override
	public boolean isTableLocked(String tableName) throws SQLException {
		return lockConnection.isTableLocked(tableName);
	}

	@Override
	public boolean isTableLocked() {
		return lockConnection.isTableLocked();
	}

	@Override
	public boolean isValid() throws SQLException {
		// Valid only when both sessions are valid. The main session is checked first, and the lock
		// session is not checked when the main one fails.
		if ( mainConnection.isValid() &&
				lockConnection.isValid()) {
			return true;
		}
		
		return false;
	}

	@Override
	public ResultSet listingTables() throws SQLException {
		return mainConnection.listingTables();
	}

	@Override
	public void lockTableRead(String tableName) throws SQLException {
		lockConnection.lockTableRead(tableName);
	}

	@Override
	public void lockTableWrite(String tableName) throws SQLException {
		lockConnection.lockTableWrite(tableName);
	}

	
	@Override
	public void markConnectionProblem() {
		// Does not forward to either session; it only notifies this wrapper's own listener. With
		// no listener set, the call does nothing.
		if (problemListener != null )
			problemListener.markConnectionProblem();
	}


	@Override
	public void removePreparedStatement(String sql) {
		// Removed from both sessions because the same SQL may have been prepared on either,
		// depending on lock state at the time.
		mainConnection.removePreparedStatement(sql);
		lockConnection.removePreparedStatement(sql);
	}

	@Override
	public void rollback() throws SQLException {
		mainConnection.rollback();
	}

	@Override
	public void unlockTables() throws SQLException {
		lockConnection.unlockTables();
	}

	@Override
	public long getCreatedTime() {
		// Reports the older of the two creation times, so age-based checks treat the wrapper as
		// old as its oldest session.
		return Math.min(mainConnection.getCreatedTime(), lockConnection.getCreatedTime());
	}

	@Override
	public void setConnectionProblemListener(DBConnectionProblemListener problemListener) {
		
		this.problemListener = problemListener;
		
	}

	@Override
	public boolean begin() throws SQLException {
		return mainConnection.begin();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		mainConnection.setAutoCommit(autoCommit);
	}

	@Override
	public String getProperty(String name) {
		return mainConnection.getProperty(name);
	}

	@Override
	public Properties getProperties() {
		return mainConnection.getProperties();
	}
}
