/*
 * Wraps one JDBC connection described by a DBConnectionInfo, opening it lazily and replacing it
 * when it is found null, closed or failing a validation query. Query, update, statement and lock
 * methods go through checkConnection before using the connection. Prepared statements are cached
 * by their exact SQL text in dbStmt and pruned once the cache grows past MAX_PREPARED_STATEMENT.
 * Reconnecting or closing closes every cached statement, since they belong to the old connection.
 * Transaction and table-lock state lives in fields that commit, rollback and unlockTables reset.
 */
package com.norvilix.dbif;

import com.mysql.jdbc.CommunicationsException;
import com.norvilix.trace.Trace;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DBConnection implements UaDBConnectionWrapper {

	/**
	 * Cap on cached prepared statements. Pruning starts only when the size is already above it, so
	 * the cache can reach MAX_PREPARED_STATEMENT + 1 entries before the next new SQL triggers
	 * eviction.
	 */
	public static int MAX_PREPARED_STATEMENT = 1000;
	
	DBConnectionInfo conInfo;

	private Connection connection;
	private long connectionCreatedTime;
	/**
	 * Counts consecutive connect attempts. It is reset to 0 on success and wraps from 11 back to
	 * 1, so isValid's back-off grows to at most ten times the base wait.
	 */
	private int connectTryCount = 0;
	/**
	 * Set on each attempt; isValid uses the gap between this and lastConnectionFailedTime as the
	 * length of the failed attempt.
	 */
	private long lastConnectionTryTime;
	/**
	 * Only set when creation throws SQLRecoverableException; other failures leave it unchanged.
	 */
	private long lastConnectionFailedTime;
	private long lastConnectionUsedTime;
	/**
	 * Start of the current validation period; reset by newConnection and by every executeTestSql
	 * call.
	 */
	private long lastTestSqlTime = 0;
	/**
	 * Names passed to lockTableWrite/lockTableRead. It is null until the first lock and is nulled
	 * again by unlockTables.
	 */
	private HashSet<String> lockedTableSet;
	private boolean inLocking = false;
	private boolean transactionBegin = false;
	private boolean autoCommitOff = false;
	/**
	 * Keyed by the SQL text alone, so two strings that differ only in spacing get separate
	 * statements.
	 */
	private HashMap<String,PreparedStmtInfo> dbStmt = new HashMap<String,PreparedStmtInfo>();
	private DBConnectionProblemListener problemListener;

	// 5min
	static int connectionCheckPeriod = 300000;

	// 1hour
	static int connectionCheckIdleTime = 3600000;

	public DBConnection(DBKind dbKind, String host, String database, String user, String password, String encoding, Properties properties)
	throws ClassNotFoundException, SQLException {
		this(new DBConnectionInfo(dbKind, host, database, user, password, encoding, properties));
	}


	public DBConnection(DBKind dbKind, String host, String database, String user, String password, Properties properties)
	throws ClassNotFoundException, SQLException {
		this(new DBConnectionInfo(dbKind, host, database, user, password, null, properties));
	}

	/**
	 * The driver is loaded here, but no connection is opened until the first checkConnection.
	 */
	public DBConnection(DBConnectionInfo primaryConnection)
	throws ClassNotFoundException, SQLException {
		primaryConnection.getDBKind().loadDriver();	
		conInfo = primaryConnection;
	}

	@Override
	public String getEncoding() {
		return conInfo.getEncoding();
	}
	
	@Override
	public String getDatabase() {
		return conInfo.getDatabase();
	}
	
	@Override
	public String getPassword() {
		return conInfo.getPassword();
	}
	
	@Override
	public String getUser() {
		return conInfo.getUser();
	}
	
	@Override
	public String getHost() {
		return conInfo.getHost();
	}
	
	/**
	 * Closes all cached statements, then the old connection, logging and ignoring close errors,
	 * before creating a new one. If creation fails, connectTryCount keeps its increment and
	 * connection still points at the closed old object, so the next checkConnection sees isClosed
	 * and tries again.
	 */
	public void newConnection() throws SQLException {
		connectTryCount++;
		lastConnectionTryTime = System.currentTimeMillis();
		// Example: after ten failures the eleventh attempt stores 1 rather than 11.
		if(connectTryCount > 10)
			connectTryCount = 1;

		if(dbStmt.size() > 0) {
			Iterator<PreparedStmtInfo> it2 = dbStmt.values().iterator();
			for(;it2.hasNext();) {
				PreparedStmtInfo temp = (PreparedStmtInfo)it2.next();
				try {
					temp.stmt.close();
				} catch (Exception e) {
					uaLog.info(e.toString());
				}
			}
			dbStmt.clear();
		}
		if(connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				uaLog.info(e.toString());
			}
		}
		try {
			connection = conInfo.createConnection();
		} catch (SQLRecoverableException e) {
			lastConnectionFailedTime = System.currentTimeMillis();
			throw e;
		}
		// Marking the new connection as just used and just tested means the idle and periodic
		// checks skip it until their intervals pass.
		connectionCreatedTime = lastConnectionUsedTime = System.currentTimeMillis();
		connectTryCount = 0;
		lastTestSqlTime = System.currentTimeMillis();
	}

	/**
	 * Reconnects if there is no open connection and logs and rethrows any failure. Then, if more
	 * than an hour has passed since the previous check, it runs the test query and reconnects on
	 * failure. Exceptions from that second reconnect propagate unlogged.
	 */
	public void checkConnection()
	throws SQLException {
		if(connection == null || connection.isClosed()) {
			try {
				newConnection();
			} catch (SQLException e) {
				if (e instanceof SQLRecoverableException){
					uaLog.major(e.toString() + ", host=" + this.getHost());
					uaLog.printStackTrace(e);

				} else
					uaLog.printStackTrace(e);
				throw e;
			}
		}
		
		long now = System.currentTimeMillis();

		if(now - lastConnectionUsedTime > connectionCheckIdleTime) {
			if(!executeTestSql()) {
				newConnection();
			}
		}
		// Updated on every call, so the idle gap is measured between checks, not between
		// statements.
		lastConnectionUsedTime = now;
	}

	/**
	 * Closes cached statements and the connection but does not notify problemListener. The finally
	 * block always empties the cache and nulls the connection, so the next checkConnection opens a
	 * new one even when closing threw.
	 */
	@Override
	public void close() throws SQLException {
		uaLog.minor("close DB connection host = %s , user = %s , db = %s", conInfo.getHost(), 
				conInfo.getUser(), conInfo.getDatabase());
		try {
			Iterator<PreparedStmtInfo> it = dbStmt.values().iterator();
			for( ; it.hasNext() ; ) {
				PreparedStmtInfo stmt = it.next();
				try {
					stmt.stmt.close();
				} catch(Exception e) {
					uaLog.info(e.getMessage());
				}
			}
			if(connection != null)
				connection.close();
		} catch(Exception e) {
			uaLog.info(e.getMessage());
		} finally {
			dbStmt.clear();
			connection = null;
		}
	}


	/**
	 * Returns the cached statement for a known SQL string. Otherwise it prunes the cache if it is
	 * oversized, then prepares, wraps and caches a new statement. Callers must have run
	 * checkConnection, because connection is used directly.
	 */
	private PreparedStatement _getPreparedStatement(String sql) throws SQLException {
		if(dbStmt.containsKey(sql)) {
			Object obj = dbStmt.get(sql);
			return ((PreparedStmtInfo)obj).getStmt();
		}
		if(dbStmt.size() > MAX_PREPARED_STATEMENT) {
			uaLog.major("cache size = %d, sql = %s", dbStmt.size(), sql);
			// Iterates over a clone's keys so that removing entries from dbStmt inside the loop
			// does not break iteration.
			HashMap<String,PreparedStmtInfo>_cache = (HashMap<String, PreparedStmtInfo>) dbStmt.clone();
			Set<String> keySet = _cache.keySet();

			// evict rarely used statements idle for more than 30 seconds
			for(String key : keySet) {
				// An entry is evicted only if it has been used fewer than 10 times and has been
				// idle for more than 30 s. Example: with 1002 entries of which 5 qualify, 997
				// remain and the second pass is skipped.
				if((dbStmt.get(key)).getCountUsed() < 10
						&& System.currentTimeMillis() - (dbStmt.get(key)).getLastTimeUsed() > 30*1000L) {
					try {
						(dbStmt.get(key)).getStmt().close();
					} catch (SQLException e) {
						uaLog.printStackTrace(e);
					}
					dbStmt.remove(key);
				}
			}
			uaLog.major("after clear cache size = %d", dbStmt.size());
			// still too large: drop the whole cache
			if(dbStmt.size() > MAX_PREPARED_STATEMENT) {
				for(String key : keySet) {
					if(!dbStmt.containsKey(key))
						continue;
					try {
						(dbStmt.get(key)).getStmt().close();
					} catch (SQLException e) {
						uaLog.printStackTrace(e);
					}
					dbStmt.remove(key);
				}
			}
		}

		try {
			PreparedStatement stmt = new MyPreparedStatement(this, connection.prepareStatement(sql), sql);
			dbStmt.put(sql,new PreparedStmtInfo(stmt));
			return stmt;
		} catch(SQLException e) {
			// For ALTIBASE, SQLState class 08 (connection exception) or any of the listed
			// link-failure messages is rethrown as DBConnectionException, so callers can tell a
			// broken link from a bad statement. Other kinds only log the SQL and rethrow the
			// original.
			if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
				if ((e.getSQLState() != null && e.getSQLState().startsWith("08")) || (e.getMessage() != null && (e.getMessage().contains("read time out")
						|| e.getMessage().contains("Connection are closed")
						|| e.getMessage().contains("Cannot make TCP/IP connect")
						|| e.getMessage().contains("Communication link failure")
						|| e.getMessage().contains("java.net.SocketException")
						|| e.getMessage().contains("Write failed")
						|| e.getMessage().contains("Client unable to establish connection")
						|| e.getMessage().contains("Read timed out")
						|| e.getMessage().contains("Response timeout")))) {
					throw new DBConnectionException(e);
				} else if(e.getMessage() != null && e.getMessage().contains("Invalid request to process")) {
					throw new DBConnectionException(e);
				}
			}
			uaLog.major("prepared sql failed. sql = %s", sql);
			throw e;
		}
	}


	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		checkConnection();	
		return _getPreparedStatement(sql);
	}

	/**
	 * Same cache and pruning as the one-argument form. The option goes to
	 * Connection.prepareStatement(String, int), but the cache key is only the SQL text, so a hit
	 * returns whatever statement was first cached for that text. Unlike _getPreparedStatement,
	 * prepare failures are neither wrapped nor logged.
	 */
	@Override
	public PreparedStatement getPreparedStatement(String sql, int option) throws SQLException {
		checkConnection();

		if(dbStmt.containsKey(sql)) {
			Object obj = dbStmt.get(sql);
			return ((PreparedStmtInfo)obj).getStmt();
		}
		if(dbStmt.size() > MAX_PREPARED_STATEMENT) {
			HashMap<String,PreparedStmtInfo>_cache = (HashMap<String, PreparedStmtInfo>) dbStmt.clone();
			Set<String> keySet = _cache.keySet();

			for(String key : keySet) {
				if((dbStmt.get(key)).getCountUsed() < 10
						&& System.currentTimeMillis() - (dbStmt.get(key)).getLastTimeUsed() > 30*1000L) {
					try {
						(dbStmt.get(key)).getStmt().close();
					} catch (SQLException e) {
						uaLog.printStackTrace(e);
					}
					dbStmt.remove(key);
				}
			}
			if(dbStmt.size() > MAX_PREPARED_STATEMENT) {
				for(String key : keySet) {
					if(!dbStmt.containsKey(key))
						continue;
					try {
						(dbStmt.get(key)).getStmt().close();
					} catch (SQLException e) {
						uaLog.printStackTrace(e);
					}
					dbStmt.remove(key);
				}
			}
		}
	
		PreparedStatement pstmt = new MyPreparedStatement(this, connection.prepareStatement(sql, option), sql);
		dbStmt.put(sql, new PreparedStmtInfo(pstmt));
		return pstmt;
	}

	/**
	 * Binds args to the cached statement, runs it and returns the update count. Timing is recorded
	 * for DBSqlStat, the slow-SQL log and the per-host DBStatCounter.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public int executeUpdate(String sql, Object... args) throws SQLException {
		
		boolean succFlag = false;
		
		checkConnection();
		PreparedStatement pstmt = getPreparedStatement(sql);
	
		for(int i=0; i<args.length; i++) {
			// On kinds without a boolean type, Booleans are replaced in the caller's own array.
			// Only the Boolean.TRUE instance becomes 1; any other Boolean object becomes 0.
			if(!getDBKind().hasBooleanType()) {
				if(args[i] instanceof Boolean) {
					if(args[i] == Boolean.TRUE) {
						args[i] = new Integer(1);
					} else {
						args[i] = new Integer(0);
					}
				}
			}
			// JDBC parameter indexes start at 1, hence i + 1.
			PreparedStatementUtils.setParameterValue(pstmt, i + 1, args[i]);
		}

		long beforeTime = 0;
		long afterTime = 0;

		try {
			beforeTime = System.currentTimeMillis();
			int result = pstmt.executeUpdate();
			afterTime = System.currentTimeMillis();
			succFlag = true;
			// Statistics and slow-SQL logging sit in their own try, so a failure there is logged
			// and the successful result is still returned.
			try {
				if(DBSqlStat.getInstance().isTurnOn()) {
					DBSqlStat.getInstance().addStat(sql, afterTime - beforeTime);
				}

				// Example: with a configured timeout of 3000 ms, a 3000 ms run is logged, because
				// the comparison is >=. Null args are left out of the argument list.
				if(SQLTimeoutConf.instance().getLogFlag() && (afterTime-beforeTime) >= SQLTimeoutConf.instance().getTimeout()) {
					StringBuffer strArg = new StringBuffer();
					for(int i = 0; i < args.length; i++) {
						if(args[i] != null)
							strArg.append(args[i].toString()).append(",");
					}
					uaLog.majorWithLogId(SQLTimeoutConf.instance().getLogId(), "SQL Timeout~!! time=%d, sql=%s\narg=%s",(afterTime-beforeTime), sql, strArg.toString());
				}
			} catch(Exception e) {
				uaLog.printStackTrace(e);
			}
			return result;
		} catch(SQLException e) {
			if(uaLog.isDebugEnabled()) {
				StringBuilder buf = new StringBuilder("sql="); 

				buf.append(sql);
				buf.append(" para=");
				for(Object arg : args) {
					buf.append(arg).append(',');
				}
				Trace.debug("%s", buf.toString());
			}
			throw e;
		} finally {
			if(conInfo.isJdbc4())
				pstmt.isClosed();
			DBStatCounter statCounter = DBStatCounterRegistry.getInstance().getCounter(getHost());
			if(statCounter != null) {
				// A failed call is counted with elapsed time 0, since afterTime was never set.
				statCounter.stat(getHost(), sql, succFlag, succFlag ? (afterTime - beforeTime) : 0);
			}
		}
	}

	@Override
	public DBKind getDBKind() {
		return conInfo.getDBKind();
	}

	/**
	 * Notifies the listener first, then drops the connection and its cached statements, so the
	 * next check rebuilds both.
	 */
	@Override
	public void markConnectionProblem() {
		if(problemListener != null) {
			problemListener.markConnectionProblem();			
		}
		try {
			close();			
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * Works like executeUpdate but returns the ResultSet of the cached statement. Under JDBC,
	 * running the same statement again closes that result set, so a caller must finish reading
	 * before reissuing the same SQL.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public ResultSet executeQuery(String sql, Object... args) throws SQLException {
		boolean succFlag = false;
		checkConnection();

		PreparedStatement pstmt = getPreparedStatement(sql);
		for(int i=0; i<args.length; i++) {
			if(!getDBKind().hasBooleanType()) {
				if(args[i] instanceof Boolean) {
					if(args[i] == Boolean.TRUE) {
						args[i] = new Integer(1);
					} else {
						args[i] = new Integer(0);
					}
				}
			}
			PreparedStatementUtils.setParameterValue(pstmt, i + 1, args[i]);
		}

		long beforeTime = 0;
		long afterTime = 0;

		try {
			beforeTime = System.currentTimeMillis();
			ResultSet rs = null;
			rs = pstmt.executeQuery();

			succFlag = true;
			afterTime = System.currentTimeMillis();
			try {
				if(DBSqlStat.getInstance().isTurnOn()) {
					DBSqlStat.getInstance().addStat(sql, afterTime - beforeTime);
				}
				
				if(SQLTimeoutConf.instance().getLogFlag() && (afterTime-beforeTime) >= SQLTimeoutConf.instance().getTimeout()) {
					StringBuffer strArg = new StringBuffer();
					for(int i = 0; i < args.length; i++) {
						if(args[i] != null)
							strArg.append(args[i].toString()).append(",");
					}
					uaLog.majorWithLogId(SQLTimeoutConf.instance().getLogId(), "SQL Timeout~!! time=%d, sql=%s\narg=%s",(afterTime-beforeTime), sql, strArg.toString());
				}
			} catch(Exception e) {
				uaLog.printStackTrace(e);
			}
			return rs;
		} catch(SQLException e) {
			if(uaLog.isDebugEnabled()) {
				StringBuilder buf = new StringBuilder("sql=");
				buf.append(sql);
				buf.append(" para=");
				for(Object arg : args) {
					buf.append(arg).append(',');
				}
				Trace.debug(buf.toString());
			}
			throw e;
		} finally {
			DBStatCounter statCounter = DBStatCounterRegistry.getInstance().getCounter(getHost());
			if(statCounter != null) {
				statCounter.stat(getHost(), sql, succFlag, succFlag ? (afterTime - beforeTime) : 0);
			}
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkConnection();
		return connection;
	}

	/**
	 * Matches table names exactly and only while a lock is recorded. Only the two lock methods set
	 * inLocking.
	 */
	@Override
	public boolean isTableLocked(String tableName) throws SQLException {
		if(inLocking) {
			Iterator<String> it = lockedTableSet.iterator(); 
			for( ; it.hasNext() ; ) {
				String name = it.next();
				if(name.equals(tableName)) return true;
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean isTableLocked() {
		return inLocking;
	}

	@Override
	public void commit() throws SQLException {
		// Without begin() or setAutoCommit(false) this does nothing, even if autocommit was turned
		// off directly on the connection. A transaction of begin() ends with autocommit back on.
		if(transactionBegin || autoCommitOff) {
			// Besides committing, this clears the lock bookkeeping, because committing ends the
			// transaction that held the ALTIBASE table locks.
			connection.commit();
			inLocking = false;
			if(lockedTableSet != null) {
				lockedTableSet.clear();
			}
			if(!autoCommitOff) connection.setAutoCommit(true);
			transactionBegin = false;
		}
	}

	/**
	 * Mirrors commit: it acts only inside begin() or while autoCommitOff is set, and otherwise
	 * does nothing.
	 */
	@Override
	public void rollback() throws SQLException {
		if(transactionBegin || autoCommitOff) {
			connection.rollback();
			inLocking = false;
			if(lockedTableSet != null) {
				lockedTableSet.clear();
			}
			if(!autoCommitOff) connection.setAutoCommit(true);
			transactionBegin = false;
		}
	}

	/**
	 * For MySQL it issues LOCK TABLES ... WRITE. For ALTIBASE it turns autocommit off directly,
	 * without setting transactionBegin or autoCommitOff, and takes an exclusive lock that
	 * unlockTables later releases by committing. A failed ALTIBASE lock closes the whole
	 * connection. Other families are left untouched.
	 */
	@Override
	public void lockTableWrite(String tableName) throws SQLException {
		checkConnection();

		if(conInfo.getDBKindFamily() == DBKindFamily.MYSQL) {
			Statement stmt = connection.createStatement();

			try {
				stmt.executeUpdate("lock tables " + conInfo.getDBKind().escapeIdentifier(tableName) + " write");
				inLocking = true;
				if(lockedTableSet == null) {
					lockedTableSet = new HashSet<String>();
				}
				lockedTableSet.add(tableName);
			} finally {
				stmt.close();
			}
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
			connection.setAutoCommit(false);
			Statement stmt = connection.createStatement();
			try {
				stmt.executeUpdate("lock table " + conInfo.getDBKind().escapeIdentifier(tableName) + " in exclusive mode");
				inLocking = true;
				if(lockedTableSet == null) {
					lockedTableSet = new HashSet<String>();
				}
				lockedTableSet.add(tableName);
			} catch(SQLException e) {
				uaLog.printStackTrace(e);
				close();
				throw e;
			} finally {
				stmt.close();
			}
		}

	}

	/**
	 * Same as lockTableWrite but with a read lock (MySQL) or share mode (ALTIBASE).
	 */
	@Override
	public void lockTableRead(String tableName) throws SQLException {
		checkConnection();

		if(conInfo.getDBKindFamily() == DBKindFamily.MYSQL) {
			Statement stmt = connection.createStatement();
			try {
				stmt.executeUpdate("lock tables " + conInfo.getDBKind().escapeIdentifier(tableName) + " read");
				inLocking = true;
				if(lockedTableSet == null) {
					lockedTableSet = new HashSet<String>();
				}
				lockedTableSet.add(tableName);
			} finally {
				stmt.close();
			}
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
			connection.setAutoCommit(false);
			Statement stmt = connection.createStatement();
			try {
				stmt.executeUpdate("lock table " + conInfo.getDBKind().escapeIdentifier(tableName) + " in share mode");
				inLocking = true;
				if(lockedTableSet == null) {
					lockedTableSet = new HashSet<String>();
				}
				lockedTableSet.add(tableName);
			} catch(SQLException e) {
				uaLog.printStackTrace(e);
				close();
				throw e;
			} finally {
				stmt.close();
			}
		}

	}

	/**
	 * For MySQL the lock state is reset only after UNLOCK TABLES succeeds, so a failure leaves
	 * inLocking true. ALTIBASE commits and then leaves autocommit off.
	 */
	@Override
	public void unlockTables() throws SQLException {
		checkConnection();

		if(conInfo.getDBKindFamily() == DBKindFamily.MYSQL) {
			Statement stmt = connection.createStatement();
			
			try {
				stmt.executeUpdate("unlock tables");
			} finally {
				stmt.close();
			}

			inLocking = false;
			lockedTableSet = null;
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
			connection.commit();
			inLocking = false;
			lockedTableSet = null;
			connection.setAutoCommit(false);
		}
	}

	/**
	 * Plain substring test, so a locked table "user" also matches SQL that only mentions "users".
	 * Case must match exactly.
	 */
	@Override
	public boolean isSqlForLockedTable(String sql) {
		if(lockedTableSet != null) {
			Iterator<String> it = lockedTableSet.iterator(); 
			for( ; it.hasNext() ; ) {
				String name = it.next();
				if(sql.indexOf(name) >= 0) return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Closes and removes one cached statement. Unknown SQL is a no-op apart from the remove call.
	 */
	@Override
	public void removePreparedStatement(String sql) {
		HashMap<String,PreparedStmtInfo> cache = dbStmt;
		if(cache != null) {
			Object obj = cache.get(sql);
			try {
				if(obj != null)
					((PreparedStmtInfo)obj).stmt.close();
			} catch (SQLException e) {
				uaLog.printStackTrace(e);
			}
			cache.remove(sql);
		}
	}

	/**
	 * Returns null for all families except ALTIBASE. For ALTIBASE it always runs the test query
	 * and reconnects on failure. Tables are listed for the user's name in upper case as the
	 * schema.
	 */
	@Override
	public ResultSet listingTables() throws SQLException {
		if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
			checkConnection();
			if(!executeTestSql()) {
				newConnection();
			}
		} else {
			return null;
		}

		DatabaseMetaData meta = getConnection().getMetaData();

		return meta.getTables(null, conInfo.getUser().toUpperCase(), null, null);
	}

	/**
	 * MySQL uses SHOW TABLES LIKE with the name bound as the pattern. ALTIBASE validates the
	 * connection first, then looks up the upper-cased name in the upper-cased user schema.
	 */
	@Override
	public boolean isTableExists(String tableName) throws SQLException {
		checkConnection();
		if(getDBKind().getFamily() == DBKindFamily.MYSQL) {
			ResultSet rs = executeQuery("show tables like ?", tableName);

			try {
				if(rs.next()) {
					return true;
				} else {
					return false;
				}
			} finally {
				rs.close();
			}
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {

			if(!executeTestSql()) {
				newConnection();
			}
			
			DatabaseMetaData meta = getConnection().getMetaData();

			ResultSet rs = meta.getTables(null, conInfo.getUser().toUpperCase(), (String) tableName.toUpperCase(), null);

			try {
				if(rs.next()) {
					return true;
				} else {
					return false;
				}
			} finally {
				rs.close();
			}
		} else {
			Statement stmt = getStatement();
			try {
				// The probe's 1=2 condition returns no rows. Any SQLException, including a lost
				// connection, is read as "table missing".
				ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select * from %s where 1=2", getDBKind().escapeIdentifier(tableName)));
				rs.close();
				return true;
			} catch(SQLException e) {
				return false;
			} finally {
				stmt.close();
			}

		}
	}

	/**
	 * Creates a new wrapped statement on each call without caching it, so the caller must close
	 * it.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		checkConnection();
		return new MyStatement(this, connection.createStatement());
	}


	/**
	 * Backs off after failed connects while no connection exists. The wait is max(1000 ms,
	 * duration of the failed attempt) × connectTryCount. Example: a 300 ms failed attempt on try 3
	 * returns false for 3000 ms after the failure; a 4000 ms attempt on try 2 waits 8000 ms.
	 */
	@Override
	public boolean isValid() throws SQLException {
		if (connection == null && connectTryCount > 0) {
			long now = System.currentTimeMillis();
			int overhead = Math.max(1000, (int)(lastConnectionFailedTime - lastConnectionTryTime));
			if (now - lastConnectionFailedTime < overhead * connectTryCount) {
				return false;
			}
		}
		checkConnection();

		return periodicConnectionCheck();
	}

	/**
	 * Reports a failed test as false but does not reconnect; that is left to the caller or to the
	 * next idle check.
	 */
	private boolean periodicConnectionCheck() throws SQLException {
		if(System.currentTimeMillis() - lastTestSqlTime > connectionCheckPeriod) {
			if(!executeTestSql()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only for link failures: MySQL communication exceptions, or
	 * DBConnectionException for the dual-table families. Other SQLExceptions propagate, and
	 * unlisted families return true without querying. The period timer restarts even when the test
	 * fails.
	 */
	private boolean executeTestSql() throws SQLException {
		lastTestSqlTime = System.currentTimeMillis();
		if (conInfo.getDBKindFamily() == DBKindFamily.MYSQL) {
			try {
				uaLog.debug("execute validation query");	
				Statement stmt = new MyStatement(this, connection.createStatement());

				try {
					ResultSet rs = stmt.executeQuery("select 1");

					try {
						rs.next();
					} finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
			} catch(CommunicationsException e) {
				uaLog.major(e);
				return false;
			} catch(SQLException e) {
				if(conInfo.isJdbc4() && e instanceof com.mysql.jdbc.exceptions.jdbc4.CommunicationsException) {
					uaLog.major(e);
					return false;
				} else {
					throw e;
				}
			} 
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.ALTIBASE) {
			uaLog.debug("execute validation query");	
			Statement stmt = new MyStatement(this, connection.createStatement());
			try {
				ResultSet rs = stmt.executeQuery("select 1 from dual");

				try {
					rs.next();
				} finally {
					rs.close();
				}
			} catch(DBConnectionException e) {
				return false;
			} finally {
				// Only the ALTIBASE branch swallows errors when closing the statement; the other
				// branches let them propagate.
				try {
					stmt.close();
				} catch(Exception e) { }
			}
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.TIMESTEN) {
			uaLog.debug("execute validation query");	
			Statement stmt = new MyStatement(this, connection.createStatement());
			try {
				ResultSet rs = stmt.executeQuery("select 1 from dual");

				try {
					rs.next();
				} finally {
					rs.close();
				}
			} catch(DBConnectionException e) {
				return false;
			} finally {
				stmt.close();
			}
		}
		else if(conInfo.getDBKind().getFamily() == DBKindFamily.GOLDILOCKS) {
			uaLog.debug("execute validation query");	
			Statement stmt = new MyStatement(this, connection.createStatement());
			try {
				ResultSet rs = stmt.executeQuery("select 1 from dual");

				try {
					rs.next();
				} finally {
					rs.close();
				}
			} catch(DBConnectionException e) {
				return false;
			} finally {
				stmt.close();
			}
		}
		return true;
	}


	@Override
	public long getCreatedTime() {
		return connectionCreatedTime;
	}

	@Override
	public void setConnectionProblemListener(DBConnectionProblemListener listener) {
		problemListener = listener;
	}


	/**
	 * Returns false, and changes nothing, if a transaction is already open, so nested begin calls
	 * do not stack. Commit or rollback turns autocommit back on unless setAutoCommit(false) was
	 * used.
	 */
	@Override
	public boolean begin() throws SQLException 
	{
		if(!transactionBegin) {
			checkConnection();
			connection.setAutoCommit(false);
			transactionBegin = true;
			return true;
		}
		return false;
	}


	@Override
	public void setAutoCommit(boolean b) throws SQLException {
		checkConnection();
		connection.setAutoCommit(b);
		// While autocommit is off, every commit()/rollback() acts.
		autoCommitOff = !b;
	}


	@Override
	public DBKindFamily getDBKindFamily() {
		return getDBKind().getFamily();
	}


	@Override
	public String getProperty(String name) {
		return conInfo.getProperty(name);
	}


	@Override
	public Properties getProperties() {
		return conInfo.getProperties();
	}
}
