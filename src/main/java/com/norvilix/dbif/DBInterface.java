/*
 * Wraps one configured database, a primary connection plus optional failover connections, behind
 * the UaDBConnectionWrapper interface, and builds and caches instances by sys.conf section name.
 * Each calling thread gets its own connection wrapper, created lazily by getConnectionWrapper and
 * kept in a thread-local; every query, statement, transaction and lock method forwards to that
 * per-thread wrapper. markConnectionProblem records a timestamp, and a thread whose wrapper was
 * created before that time closes it and builds a new one on its next call. The connection
 * settings kept in the search key let a runtime object pool rebuild the primary connection through
 * recoverFromHint.
 */
package com.norvilix.dbif;

import com.norvilix.runtimeobject.AbstractRecoverableRuntimeObject;
import com.norvilix.runtimeobject.RecoveryHint;
import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.exceptions.ResourceNotAvailable;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.uaLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DBInterface extends AbstractRecoverableRuntimeObject implements UaDBConnectionWrapper {
	/**
	 * Substrings of error messages that isReExecuteException matches against; shared by every
	 * instance and replaced as a whole by setReExecuteException.
	 */
	private static HashSet<String> reExecuteExceptions = new HashSet<>();
	/**
	 * Cache of instances keyed by sys.conf section name, filled by DBInterfaceFromSysConf; an
	 * alias section maps to the same instance as the section it points at.
	 */
	static Hashtable<String,DBInterface> dbifs = new Hashtable<String,DBInterface>();
	
	/**
	 * One wrapper per thread; being iterable also lets setFailoverStatus reach every thread's
	 * wrapper.
	 */
	private IterableThreadLocal<UaDBConnectionWrapper> dbCon = new IterableThreadLocal<UaDBConnectionWrapper>();
	
	DBConnectionInfo primaryConnection;
	
	/**
	 * Connections tried after the primary, in the order added; when the list is empty, threads get
	 * a single lock-isolated connection instead of a failover set.
	 */
	ArrayList<DBConnectionInfo> failOverConnections = new ArrayList<DBConnectionInfo>();
	
	/**
	 * Milliseconds of the last markConnectionProblem call, 0 until then; volatile so other threads
	 * see the new value and rebuild any wrapper created earlier.
	 */
	private volatile long connectionProblemTime = 0;
	
	/**
	 * Snapshot of the connection settings returned by getRecoveryHint; stays null after the
	 * no-argument constructor until recoverFromHint sets it.
	 */
	private RecoveryHint searchKey;

	boolean checkJdbcVersion = false;
	boolean isJdbc4         = false;
	
	String dbIdentifier;
	
	private DBConnectionProblemListener problemListener;
	
	/**
	 * Copied into each failover wrapper when it is built and whenever setFailoverStatus changes
	 * it.
	 */
	int failoverStatus = 0;
	
	@Override
	public String getEncoding() {
		return primaryConnection.getEncoding();
	}

	@Override
	public String getDatabase() {
		return primaryConnection.getDatabase();
	}

	@Override
	public String getPassword() {
		return primaryConnection.getPassword();
	}

	@Override
	public String getUser() {
		return primaryConnection.getUser();
	}

	@Override
	public String getHost() {
		return primaryConnection.getHost();
	}

	/**
	 * Same as the two-argument form with failover sections read.
	 */
	public static DBInterface DBInterfaceFromSysConf( String sectionName) throws FileNotFoundException, NotFoundException, ClassNotFoundException {
		return DBInterfaceFromSysConf(sectionName,true);
	}
	
	public static DBInterface DBInterfaceFromSysConf( String sectionName, boolean doFailOver) throws FileNotFoundException, NotFoundException, ClassNotFoundException {
		// A cached instance is returned as is, so the first call for a section decides whether its
		// failovers are included; later calls get that instance whatever doFailOver they pass.
		if (dbifs.containsKey(sectionName)) {
			return dbifs.get(sectionName);
		}
		ConfigReader reader = new ConfigReader(Environment.dataDir()+"/sys.conf");
		Properties props = reader.readSectionProperties(sectionName);
		// A section with a PRIMARY key is an alias: the named section is resolved, following its
		// own alias chain, and the result is cached under both names.
		if (props.getProperty("PRIMARY")!=null) {
			DBInterface dbif = DBInterfaceFromSysConf(props.getProperty("PRIMARY"),doFailOver);
			dbifs.put(sectionName, dbif);
			return dbif;
		}
		String db_type = props.getProperty("DB_TYPE");
		DBKind db_kind = DBKind.getDBKind(db_type);
		if( db_kind == null) throw new NotFoundException("unknown db type=" + db_type + " sectionName=" + sectionName + " (" + Environment.dataDir() + "/sys.conf)");
		Properties dbAddtionalProps = null;
		Set<String> confKeys = props.stringPropertyNames();
		// Keys starting with PROP_ become extra driver properties with the five-character prefix
		// cut off, e.g. PROP_useSSL=true gives useSSL=true; the map stays null when there are
		// none.
		for( String confKey : confKeys ) {
			if( confKey.indexOf("PROP_") != 0 ) continue;
			if( dbAddtionalProps == null ) dbAddtionalProps = new Properties();
			String confName = confKey.substring(5);
			dbAddtionalProps.put(confName, props.get(confKey)+"");
		}
		DBInterface dbif = new DBInterface(sectionName,db_kind, props.getProperty("DB_HOST"), props.getProperty("USE_DB"), props.getProperty("DB_USER"), props.getProperty("DB_PASS"), props.getProperty("DB_ENCODING"),dbAddtionalProps);
		// check failover
		if (doFailOver) {
			String failover = props.getProperty("FAILOVER");
			// Failover sections form a chain, each naming the next by FAILOVER; add returns false
			// for a section already seen, so a cycle such as A to B to A stops after B.
			HashSet<String> visitedSections = new HashSet<>();
			visitedSections.add(sectionName);
			while (failover != null && visitedSections.add(failover)) {
				props = reader.readSectionProperties(failover);
				failover = null;
				db_type = props.getProperty("DB_TYPE");
				Properties failoverDbAddtionalProps = null;
				Set<String> failoverDbConfKeys = props.stringPropertyNames();
				for( String confKey : failoverDbConfKeys ) {
					if( confKey.indexOf("PROP_") != 0 ) continue;
					if( failoverDbAddtionalProps == null ) failoverDbAddtionalProps = new Properties();
					String confName = confKey.substring(5);
					failoverDbAddtionalProps.put(confName, props.get(confKey)+"");
				}
				db_kind = DBKind.getDBKind(db_type);
				// A failover section with an unknown type is only logged and skipped, but its own
				// FAILOVER link is still followed.
				if( db_kind == null) {
					uaLog.major("unknown db type=%s sectionName=%s (%s)",db_type, sectionName,Environment.dataDir()+"/sys.conf");
				}
				else {
					dbif.addFailoverConnection(db_kind, props.getProperty("DB_HOST"), props.getProperty("USE_DB"), props.getProperty("DB_USER"), props.getProperty("DB_PASS"), props.getProperty("DB_ENCODING"),failoverDbAddtionalProps);
				}
				failover = props.getProperty("FAILOVER");
			}
		}
		dbifs.put(sectionName, dbif);
		return dbif;
	}
	
	public void addFailoverConnection( DBKind dbKind, String ip, String db, String user, String password, String encoding, Properties props) {
		uaLog.debug("addFailoverConnection dbKind=%s, ip=%s,  db=%s , user=%s", dbKind, ip, db, user);
		failOverConnections.add(new DBConnectionInfo(dbKind, ip, db, user, password, encoding, props));
	}
	
	/**
	 * Leaves the connection settings, identifier and search key null until recoverFromHint sets
	 * them.
	 */
	public DBInterface() {
	}
	
	public DBInterface(DBKind type, String ip, String db, String user, String password) throws ClassNotFoundException {
		this.primaryConnection = new DBConnectionInfo(type, ip, db, user, password, (Properties)null);
		type.loadDriver();
		dbIdentifier = type + "://" + user + "@" + ip + "/" + db;
		// Built last because the key copies the settings of primaryConnection and the dbIdentifier
		// set just above.
		searchKey = new DBInterfaceSearchKey(this);		
	}
	
	public DBInterface(DBKind type, String ip, String db, String user, String password, String encoding) throws ClassNotFoundException {
		this.primaryConnection = new DBConnectionInfo(type, ip, db, user, password, encoding, (Properties)null);
		type.loadDriver();
		dbIdentifier = type + "://" + user + "@" + ip + "/" + db;
		searchKey = new DBInterfaceSearchKey(this);		
	}
	
	public DBInterface(String dbIdentifier, DBKind type, String ip, String db, String user, String password, String encoding) throws ClassNotFoundException {
		this.primaryConnection = new DBConnectionInfo(dbIdentifier, type,ip, db, user, password, encoding, (Properties)null);
		type.loadDriver();
		this.dbIdentifier = dbIdentifier;
		searchKey = new DBInterfaceSearchKey(this);		
	}
	
	public DBInterface(String dbIdentifier, DBKind type, String ip, String db, String user, String password, String encoding, Properties props) throws ClassNotFoundException {
		this.primaryConnection = new DBConnectionInfo(dbIdentifier,type,ip, db, user, password, encoding, props);
		type.loadDriver();
		this.dbIdentifier = dbIdentifier;
		searchKey = new DBInterfaceSearchKey(this);		
	}
	
	public String getDBIdentifier() {
		return dbIdentifier;
	}
	
	public String createConnectionUrlToOhterHost(String otherHost) {
		return primaryConnection.createConnectionUrlToOhterHost(otherHost);
	}

	/**
	 * A thread's wrapper is replaced when it was created strictly before the last marked problem,
	 * e.g. one created at 1000 is closed and rebuilt after a problem marked at 1500, but kept if
	 * both times are equal. With failovers, the primary goes in first and then each failover in
	 * list order, each in its own DBLockIsolatedConnection. A ClassNotFoundException from building
	 * a connection surfaces as SQLException.
	 */
	private UaDBConnectionWrapper getConnectionWrapper() throws SQLException {
		UaDBConnectionWrapper ret = dbCon.get();
		if (ret == null || this.connectionProblemTime > ret.getCreatedTime()) {
			if (ret != null) {
				ret.close();
			}
			try {
				if (failOverConnections.size() >0) {
					DBFailOverConnections fc;
					ret = fc = new DBFailOverConnections();
					fc.setFailoverStatus(failoverStatus);
					// primary connection가 1순위
					fc.addConnection(new DBLockIsolatedConnection(primaryConnection));
					for(int i=0; i<failOverConnections.size(); i++) {
						fc.addConnection(new DBLockIsolatedConnection(failOverConnections.get(i)));
					}
				}
				else {
					ret = new DBLockIsolatedConnection(primaryConnection);				
				}
				dbCon.set(ret);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
		}
		return ret;
	}
	
	public Connection getConnection() throws SQLException {
		return getConnectionWrapper().getConnection();
	}

	@Override
	public boolean isTableLocked( String tableName) throws SQLException {
		return getConnectionWrapper().isTableLocked(tableName);
	}
	
	public PreparedStatement getPreparedStatement( String sql ) throws SQLException {
		return getConnectionWrapper().getPreparedStatement(sql);
	}
	
	public void removePreparedStatement( String sql ) {
		// A failure to obtain the wrapper is logged rather than thrown.
		try {
			getConnectionWrapper().removePreparedStatement(sql);
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		}
	}

	public Statement getStatement() throws SQLException {
		return getConnectionWrapper().getStatement();
	}

	public DBKind getDBKind() {
		return primaryConnection.getDBKind();
	}
	
	
	public DBKindFamily getDBKindFamily() {
		return primaryConnection.getDBKind().getFamily();
	}

	public void setAutoCommit(boolean autoCommit)  throws SQLException {
		getConnectionWrapper().setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		getConnectionWrapper().commit();
	}

	public void rollback() throws SQLException {
		getConnectionWrapper().rollback();
	}

	public int executeUpdate(String sql, Object... args ) throws SQLException {
		return getConnectionWrapper().executeUpdate(sql,args);
	}
	
	public ResultSet executeQuery( String sql, Object... args) throws SQLException {
		return getConnectionWrapper().executeQuery(sql,args);
	}
	
	/**
	 * Prints DBKind.encrypt of the first argument; with no arguments it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException, ResourceNotAvailable, NoSuchAlgorithmException, InvalidParameterException {
		System.out.println(DBKind.encrypt(args[0]));
	}

	@Override
	public PreparedStatement getPreparedStatement(String sql, int option) throws SQLException {
		return getConnectionWrapper().getPreparedStatement(sql,option);
	}

	@Override
	public void markConnectionProblem() {
		// The listener is told first, then the time is stamped, which makes every thread's current
		// wrapper stale on its next call.
		if (problemListener != null) {
			problemListener.markConnectionProblem();
		}
		this.connectionProblemTime = System.currentTimeMillis();
		uaLog.major("mark connection problem at %d",this.connectionProblemTime);
	}

	public boolean isTableExist( String tableName) throws SQLException {
		return getConnectionWrapper().isTableExists(tableName);
	}
	
	public BatchUpdater prepareBatchUpdater( int numThread, String sql) throws InitializeFailed {
		return new BatchUpdater(this,numThread,sql);
	}
	
	public MultiThreadUpdater getMultiThreadUpdater( int numThread) throws InitializeFailed {
		return new MultiThreadUpdater(this,numThread);
	}

	@Override
	public void recoverFromHint(RuntimeObjectPool pool, RecoveryHint hint) throws InitializeFailed {
		// The hint must be a DBInterfaceSearchKey or the cast throws ClassCastException; only the
		// primary settings are rebuilt, failover connections are left as they are and no driver is
		// loaded here.
		DBInterfaceSearchKey key = (DBInterfaceSearchKey)hint;
		this.primaryConnection = new DBConnectionInfo(key.dbKind, key.ip, key.db, key.user, key.pass, key.encoding, key.addtionalProps);
		this.searchKey = key;
		this.dbIdentifier = key.dbIdentifier;
	}

	@Override
	public RecoveryHint getRecoveryHint() {
		return this.searchKey;
	}

	@Override
	public ResultSet listingTables() throws SQLException {
		return getConnectionWrapper().listingTables();
	}

	@Override
	public boolean isTableExists( String tableName) throws SQLException {
		return getConnectionWrapper().isTableExists( tableName);
	}

	@Override
	public void lockTableWrite( String tableName) throws SQLException {
		getConnectionWrapper().lockTableWrite(tableName);		
	}

	@Override
	public void lockTableRead( String tableName) throws SQLException {
		getConnectionWrapper().lockTableRead(tableName);		
	}

	@Override
	public void unlockTables() throws SQLException {
		getConnectionWrapper().unlockTables();
	}

	// not applicable
	@Override
	public void close() {
	}

	@Override
	public boolean isSqlForLockedTable(String sql) {
		// Returns false when the wrapper can't be obtained, after logging the error.
		try {
			return getConnectionWrapper().isSqlForLockedTable(sql);
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			return false;
		}
	}

	@Override
	public boolean isTableLocked() {
		// Returns false when the wrapper can't be obtained, after logging the error.
		try {
			return getConnectionWrapper().isTableLocked();
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			return false;
		}
	}

	@Override
	public boolean isValid() throws SQLException {
		return getConnectionWrapper().isValid();
	}
	
	@Override
	public long getCreatedTime() {
		// Returns 0 when the wrapper can't be obtained, so the caller sees a time older than any
		// marked problem.
		try {
			return getConnectionWrapper().getCreatedTime();
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			return 0;
		}
	}


	@Override
	public void setConnectionProblemListener(DBConnectionProblemListener listener) {
		this.problemListener = listener;
	}

	
	@Override
	public boolean begin() throws SQLException {
		boolean ret = getConnectionWrapper().begin();
		return ret;
	}

	// true if errStr contains any of the registered re-execute strings
    public static boolean isReExecuteException(String errStr) {
    	// A substring test against each registered string; a null errStr throws
    	// NullPointerException unless the set is empty, in which case the result is false.
    	Iterator<String> it = reExecuteExceptions.iterator();
    	while(it.hasNext()) {
    		String reExecuteString = it.next();
    		if(errStr.indexOf(reExecuteString) != -1) return true;
    	}
    	return false;
    }

    public static void setReExecuteException( HashSet<String> strExceptions) {
    	// Keeps the caller's set by reference, so later changes to that set are seen by
    	// isReExecuteException.
    	reExecuteExceptions = strExceptions;
    }

	@Override
	public Properties getProperties() {
		return primaryConnection.getProperties();
	}

	@Override
	public String getProperty(String name) {
		return primaryConnection.getProperty(name);
	}

	public int getFailoverStatus() {
		return failoverStatus;
	}

	public void setFailoverStatus(int failoverStatus) {
		// The new status is kept for wrappers built later and pushed to the existing failover
		// wrappers of every thread; single-connection wrappers are skipped and any error is logged
		// rather than thrown.
		try {
			this.failoverStatus = failoverStatus;
			for (Iterator<UaDBConnectionWrapper> it = dbCon.iterator(); it.hasNext();) {
				UaDBConnectionWrapper con = it.next();
				if (con instanceof DBFailOverConnections) {
					DBFailOverConnections failoverCon = (DBFailOverConnections)con;
					failoverCon.setFailoverStatus(failoverStatus);
				}
			}
		} catch (Exception e) {
			uaLog.printStackTrace(e);
		}
	}
}
