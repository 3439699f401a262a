/*
 * Wraps a primary and a standby UaDBConnectionWrapper and routes each call to one of them: index 0
 * while failoverStatus is STATUS_NORMAL, and index 1 otherwise. Callers switch the status from
 * outside through setFailoverStatus. Queries, updates and connection lookups retry against the
 * chosen wrapper within a bounded number of attempts and a bounded time. Once a transaction, a
 * table lock or manual-commit mode starts, the wrapper that served it is pinned in
 * transactionConnection, so later calls stay on the same session until commit, rollback or
 * unlockTables releases it. The settings getters read the first wrapper whatever the status.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/*
 * Fail over 설정을 지원하기 위한 Fail over 전용 Connection 클래스.
 *
 */
public class DBFailOverConnections implements UaDBConnectionWrapper {
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_FAILOVER = 1;
	
	/**
	 * Static and mutable, so shared by all instances. With the default of 5, the loops below make
	 * at most 6 attempts, because i runs from 0 to 5.
	 */
	public static int QUERY_RETRY_MAX_CNT = 5;
	/**
	 * Time budget in milliseconds, measured from the first attempt; once it is exceeded, a
	 * retryable error is rethrown instead of retried. Attempts follow each other without any
	 * delay.
	 */
	public static long QUERY_RETRY_DURATION = 100;
	
	long createdTime = System.currentTimeMillis();

	/**
	 * Any value other than STATUS_NORMAL selects index 1, so a second wrapper must be added before
	 * switching.
	 */
	int failoverStatus = STATUS_NORMAL;
	/**
	 * Order of addConnection matters: the first wrapper added is the primary, and the second is
	 * the failover target.
	 */
	ArrayList<UaDBConnectionWrapper> connections = new ArrayList<UaDBConnectionWrapper>();
	
	/**
	 * Set by begin, the lock calls or setAutoCommit(false). While it is set, every query and
	 * statement goes to this connection whatever the failover status. Only commit (unless
	 * autocommit is off), rollback and unlockTables clear it.
	 */
	UaDBConnectionWrapper transactionConnection = null;
	/**
	 * Set by setAutoCommit(false). While it is true, commit keeps the pinned wrapper, so the
	 * statements that follow join the next transaction on the same session.
	 */
	private boolean manualCommit = false;
	private DBConnectionProblemListener problemListener;
	
	public void addConnection(UaDBConnectionWrapper con) {
		connections.add(con);
	}

	@Override
	public void close() throws SQLException {
		SQLException first = null;
		// Closes every wrapper even when an earlier one fails, and rethrows only the first
		// exception once all have been tried.
		for(int i = 0; i < connections.size(); i ++) {
			try {
				connections.get(i).close();
			} catch (SQLException e) {
				if(first == null) {
					first = e;
				}
			}
		}
		if(first != null) {
			throw first;
		}
	}

	@Override
	public void commit() throws SQLException {
		// With no pinned wrapper, no transaction is open, so the call does nothing.
		if(transactionConnection != null) {
			transactionConnection.commit();
			if(!manualCommit) {
				transactionConnection = null;
			}
		}
	}

	@Override
	public ResultSet executeQuery(String sql, Object ... args) throws SQLException {
		// A pinned wrapper is called once, outside the retry loop, so errors inside a transaction
		// surface immediately.
		if(transactionConnection != null) {
			return transactionConnection.executeQuery(sql, args);
		}
		long beforeTime = System.currentTimeMillis();
		for(int i = 0; i <= QUERY_RETRY_MAX_CNT; i ++) {
			try {
				int connIndex;
				if(failoverStatus == STATUS_NORMAL) {
					connIndex = 0;
				}else {
					connIndex = 1;
				}
				return connections.get(connIndex).executeQuery(sql, args);
			} catch (SQLRecoverableException e) {
				// Example with the defaults: a recoverable error 30 ms after the start is retried,
				// while one at 120 ms is rethrown. If errors keep arriving quickly, the sixth
				// attempt (i = 5) rethrows.
				if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
					throw e;
				}
				if(i >= QUERY_RETRY_MAX_CNT) {
					throw e;
				}
			} catch (SQLException e) {
				// Other SQLExceptions are retried only when the message contains one of these two
				// texts; a null or any other message is rethrown at once.
				if( e.getMessage() != null && (e.getMessage().contains("Unable to provide service while the server starts up") || 
					e.getMessage().contains("The session has been closed by the server"))) { // 이 에러 메시지일 때만 재시도한다.
					if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
						throw e;
					}
					if(i >= QUERY_RETRY_MAX_CNT) {
						throw e;
					}
				}else {
					throw e;
				}
			}
		}
		throw new SQLException("no DB connection.");
	}

	@Override
	public int executeUpdate(String sql, Object ... args) throws SQLException {
		// Follows the same pinning, routing and retry rules as executeQuery.
		if(transactionConnection != null) {
			return transactionConnection.executeUpdate(sql, args);
		}
		long beforeTime = System.currentTimeMillis();
		for(int i = 0; i <= QUERY_RETRY_MAX_CNT; i ++) {
			try {
				int connIndex;
				if(failoverStatus == STATUS_NORMAL) {
					connIndex = 0;
				}else {
					connIndex = 1;
				}
				return connections.get(connIndex).executeUpdate(sql, args);
			} catch (SQLRecoverableException e) {
				if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
					throw e;
				}
				if(i >= QUERY_RETRY_MAX_CNT) {
					throw e;
				}
			} catch (SQLException e) {
				if( e.getMessage() != null && (e.getMessage().contains("Unable to provide service while the server starts up") || 
					e.getMessage().contains("The session has been closed by the server"))) { // 이 에러 메시지일 때만 재시도한다.
					if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
						throw e;
					}
					if(i >= QUERY_RETRY_MAX_CNT) {
						throw e;
					}
				}else {
					throw e;
				}
			}
		}
		throw new SQLException("no DB connection configured");
	}

	@Override
	public boolean isValid() {
		// Only exceptions are limited by the time budget. A plain false result is asked again
		// until all attempts are used, and then false is returned.
		long beforeTime = System.currentTimeMillis();
		for(int i = 0; i <= QUERY_RETRY_MAX_CNT; i ++) {
			try {
				int connIndex;
				if(failoverStatus == STATUS_NORMAL) {
					connIndex = 0;
				}else {
					connIndex = 1;
				}
				if(connections.get(connIndex).isValid() == true) { // 정상인 DB가 있으면.
					 return true; 
				}
			} catch (SQLException e) {
				uaLog.printStackTrace(e);
				if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
					return false;
				}
				if(i >= QUERY_RETRY_MAX_CNT) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the pinned wrapper if there is one, otherwise the selected wrapper once it reports
	 * valid. Only SQLRecoverableException is retried; other SQLExceptions propagate. Six invalid
	 * answers under the defaults end in SQLRecoverableException.
	 */
	private UaDBConnectionWrapper getConnectionWrapper() throws SQLException {
		if(transactionConnection != null) {
			return transactionConnection;
		}
		long beforeTime = System.currentTimeMillis();
		for(int i = 0; i <= QUERY_RETRY_MAX_CNT; i ++) {
			try
			{
				int connIndex;
				if(failoverStatus == STATUS_NORMAL) {
					connIndex = 0;
				}else {
					connIndex = 1;
				}
				if(connections.get(connIndex).isValid() == true) { // 정상인 DB가 있으면.
					return connections.get(connIndex);
				}
			}catch (SQLRecoverableException e) {
				uaLog.info("e = %s", e);
				if(System.currentTimeMillis() - beforeTime > QUERY_RETRY_DURATION) { 
					throw e;
				}
				if(i >= QUERY_RETRY_MAX_CNT) {
					throw e;
				}
			}
		}
		throw new SQLRecoverableException("no connected database");
	}
	@Override
	public Connection getConnection() throws SQLException{
		return getConnectionWrapper().getConnection();
	}

	@Override
	public DBKind getDBKind() {
		// Reads the first wrapper even during failover, as the other settings getters below do.
		return connections.get(0).getDBKind();
	}
	@Override
	public DBKindFamily getDBKindFamily() {
		return connections.get(0).getDBKind().getFamily();
	}

	@Override
	public String getDatabase() {
		return connections.get(0).getDatabase();
	}

	@Override
	public String getEncoding() {
		return connections.get(0).getEncoding();
	}
	@Override
	public String getHost() {
		return connections.get(0).getHost();
	}

	
	@Override
	public String getPassword() {
		return connections.get(0).getPassword();
	}

	@Override
	public PreparedStatement getPreparedStatement(String preparedStatementName) throws SQLException {
		return getConnectionWrapper().getPreparedStatement(preparedStatementName);
	}

	@Override
	public PreparedStatement getPreparedStatement(String preparedStatementName, int returnGeneratedKeys) throws SQLException {
		return getConnectionWrapper().getPreparedStatement(preparedStatementName, returnGeneratedKeys);
	}

	@Override
	public Statement getStatement() throws SQLException {
		return getConnectionWrapper().getStatement();
	}

	@Override
	public String getUser() {
		return connections.get(0).getUser();
	}

	@Override
	public boolean isSqlForLockedTable(String sql) {
		// Lookup failures are logged and reported as false instead of being thrown.
		try {
			return getConnectionWrapper().isSqlForLockedTable(sql);
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			return false;
		}
	}

	@Override
	public boolean isTableExists(String tableName) throws SQLException {
		return getConnectionWrapper().isTableExists(tableName);
	}

	@Override
	public boolean isTableLocked(String tableName) throws SQLException {
		return getConnectionWrapper().isTableLocked(tableName);
	}

	@Override
	public boolean isTableLocked() {
		try {
			return getConnectionWrapper().isTableLocked();
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		}
		return false;
	}

	@Override
	public ResultSet listingTables() throws SQLException {
		return getConnectionWrapper().listingTables();
	}

	@Override
	public void lockTableRead(String tableName) throws SQLException {
		// The pin is set only after the lock succeeds, so a failed lock leaves routing unchanged.
		UaDBConnectionWrapper c = getConnectionWrapper();
		c.lockTableRead(tableName);
		transactionConnection = c;
	}

	@Override
	public void lockTableWrite(String tableName) throws SQLException {
		UaDBConnectionWrapper c = getConnectionWrapper();
		c.lockTableWrite(tableName);
		transactionConnection = c;
	}

	@Override
	public void markConnectionProblem() {
		// Does nothing when no listener has been set.
		if(problemListener != null) {
			problemListener.markConnectionProblem();
		}
	}

	@Override
	public void removePreparedStatement(String preparedStatmentName) {
		// Removed from every wrapper, because the statement may have been prepared on either one.
		for(int i = 0; i < connections.size(); i ++) {
			connections.get(i).removePreparedStatement(preparedStatmentName);
		}
	}

	@Override
	public void rollback() throws SQLException {
		if(transactionConnection != null) {
			// Unlike commit, rollback always releases the pin, even in manual-commit mode.
			transactionConnection.rollback();
			transactionConnection = null;
		}
	}

	@Override
	public void unlockTables() throws SQLException {
		if(transactionConnection != null) {
			transactionConnection.unlockTables();
			transactionConnection = null;
		}
	}

	@Override
	public long getCreatedTime() {
		return createdTime;
	}

	@Override
	public void setConnectionProblemListener(DBConnectionProblemListener listener) {
		problemListener = listener;
	}

	@Override
	public boolean begin() throws SQLException {
		UaDBConnectionWrapper c = getConnectionWrapper();
		// Pins the wrapper only when begin reports success.
		if(c.begin() == true) {
			transactionConnection = c;
			return true;
		}
		return false;
	}

	@Override
	public void setAutoCommit(boolean b) throws SQLException {
		UaDBConnectionWrapper c = getConnectionWrapper();
		c.setAutoCommit(b);
		// setAutoCommit(true) clears manualCommit but leaves any existing pin in place until
		// commit, rollback or unlockTables.
		manualCommit = !b;
		if(b == false) { // false이면 트랜젝션에 segment가 잡히는 거임. 따라서.
			transactionConnection = c;
		}
		
	}

	@Override
	public String getProperty(String name) {
		return connections.get(0).getProperty(name);
	}

	@Override
	public Properties getProperties() {
		return connections.get(0).getProperties();
	}

	
	public void setFailoverStatus(int failoverStatus) {
		// Takes effect on the next unpinned call. A call already inside a retry loop rereads the
		// field on each attempt, so it can move to the other wrapper partway through.
		this.failoverStatus = failoverStatus;
	}

	public int getFailoverStatus() {
		return failoverStatus;
	}

}
