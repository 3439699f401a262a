/*
 * Maps each database kind to a JDBC driver class and URL format, and opens connections through
 * DriverManager. Identifier escaping and capability flags are handed to the DBKindFamily each
 * constant is built with. createConnection first calls loadDriver, which registers the driver
 * class once per constant. It then builds the URL with getConnectionUrl, which decrypts any
 * password, host or database argument starting with "0x" using the class-wide Triple DES key.
 * After the first successful connection on a constant, it checks once, by reflection, whether the
 * driver supports isValid, and caches the answer.
 */
package com.norvilix.dbif;

import com.norvilix.security.TripleDES_CBC;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.ByteUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public enum DBKind {
	/**
	 * Several constants share one family: TIMESTEN and TIMESTEN_DIRECT map to TIMESTEN, and
	 * UAMMDB, UAMMDB2 and MOGIS map to UAMMDB. They share dialect behaviour but keep their own
	 * driver class and URL.
	 */
	MYSQL(DBKindFamily.MYSQL),
	TIMESTEN (DBKindFamily.TIMESTEN),
	TIMESTEN_DIRECT(DBKindFamily.TIMESTEN),
	ALTIBASE(DBKindFamily.ALTIBASE),
	ORACLE10G(DBKindFamily.ORACLE),
	UAMMDB(DBKindFamily.UAMMDB),
	UAMMDB2(DBKindFamily.UAMMDB),
	JAVADB_EMBEDED(DBKindFamily.JAVADB_EMBEDED),
	UADDB(DBKindFamily.UADDB),
	MOGIS(DBKindFamily.UAMMDB),
	GOLDILOCKS(DBKindFamily.GOLDILOCKS);
	
	/**
	 * Enum constants are JVM-wide singletons, so this flag is shared by every caller of a kind. It
	 * is set only after Class.forName succeeds, so a failed load is retried on the next call.
	 */
	private boolean driverLoaded = false;
	/**
	 * Volatile so that the double-checked lock in createConnection sees a finished probe without
	 * entering the synchronized block.
	 */
	volatile boolean checkJdbcVersion = false;
	volatile boolean isJdbc4 = false;
	// 24-byte Triple DES key (placeholder)
	private static byte[] key = new byte[24];
	DBKindFamily family;
	
	DBKind(DBKindFamily family){
		this.family = family;
	}
	
	/**
	 * Encrypts the default-charset bytes of the text with the class-wide key. decryptWithKey
	 * reverses it by parsing hex back to bytes and decoding with the default charset, so a round
	 * trip depends on both sides using the same charset.
	 */
	private static String encryptWithKey(String plainText) 
			throws NoSuchAlgorithmException, InvalidParameterException{
			byte[] pwd = TripleDES_CBC.encrypt(key, plainText.getBytes());
			return ByteUtil.toString(pwd);
	}
	private static String decryptWithKey(String cipherText) 
		throws NoSuchAlgorithmException, InvalidParameterException{
		byte[] pwd = TripleDES_CBC.decrypt(key, ByteUtil.hexStrToOctet(cipherText));
		return new String(pwd);
	}
	/**
	 * The only public path to the key. Decryption stays private and happens only while building
	 * URLs in getConnectionUrl.
	 */
	public static String encrypt(String nonCipherText) throws NoSuchAlgorithmException, InvalidParameterException
	{
		return encryptWithKey(nonCipherText);
	}
	/**
	 * Case-insensitive match on the constant name, so "timesten_direct" yields TIMESTEN_DIRECT. An
	 * unknown name, or null, matches nothing and returns null.
	 */
	public static DBKind getDBKind (String db_type) {
		for ( DBKind kind : DBKind.values()) {
			if ( kind.name().equalsIgnoreCase(db_type)) {
				return kind;
			}
		}
		
		return null;
	}
	
	public String escapeIdentifier(String identifier)
	{
		return family.escapeIdentifier(identifier);
	}
	
	/**
	 * Keyed on family, not constant: the MYSQL family gives "mysql", ALTIBASE gives "sys", and
	 * every other family an empty string.
	 */
	public String getAdminDatabase()
	{
		if ( getFamily() == DBKindFamily.MYSQL){
			return "mysql";
		} else if ( getFamily() == DBKindFamily.ALTIBASE ){
			return "sys";
		} else {
			return "";
		}
	}
	
	public void loadDriver() throws ClassNotFoundException{
		if ( !driverLoaded ){
			// DriverManager's login timeout is global, in seconds, so this 5-second limit applies
			// to every driver in the JVM, not just this kind.
			DriverManager.setLoginTimeout(5);
			// Loading the class runs its static initializer, which by JDBC convention registers
			// the driver with DriverManager. A missing driver throws ClassNotFoundException before
			// the flag is set.
			Class.forName(getDriverClassName());
			driverLoaded = true;
		}
	}
	
	private String getDriverClassName() {
		switch (this){
		case MYSQL:
			return "com.mysql.jdbc.Driver";
		case TIMESTEN:
			return "com.timesten.jdbc.TimesTenClientDriver";
		case TIMESTEN_DIRECT:
			return "com.timesten.jdbc.TimesTenDriver";
		case ALTIBASE:
			return "Altibase.jdbc.driver.AltibaseDriver";
		case ORACLE10G:
			return "oracle.jdbc.OracleDriver";
		case UAMMDB:
			return "com.norvilix.mmdb_jdbc.MMDBDriver";
		case UAMMDB2:
			return "com.norvilix.mmdb_jdbc2.MMDBDriver";
		case JAVADB_EMBEDED:
			return "org.apache.derby.jdbc.EmbeddedDriver";
		case UADDB:
			return "com.norvilix.vlddb.jdbc.UDDBDriver";
		case MOGIS:
			return "com.norvilix.mogis.MogisDriver";
		case GOLDILOCKS:
			return "sunje.goldilocks.jdbc.GoldilocksDriver";
		default:
			return null;
		}
	}
	
	/**
	 * Driver loading failures are wrapped as SQLException, so callers handle a single exception
	 * type for both setup and connect errors.
	 */
	public Connection createConnection(String ip, String db, String user,
			String password, String encoding, Properties properties) throws SQLException {

		Connection conn = null;
		try {
			loadDriver();
		} catch (ClassNotFoundException e1) {
			throw new SQLException(e1);
		}
		
		try {
			// The TIMESTEN family builds URLs from the database name alone, so credentials are
			// passed as separate arguments. Every other kind carries them inside the URL, and
			// properties are added only when non-null.
			if ( getFamily() == DBKindFamily.TIMESTEN) {
				conn = DriverManager.getConnection(getConnectionUrl(ip, db, user, password, encoding), user, password);
			} else {
				if ( properties != null)
				{
					conn = DriverManager.getConnection(getConnectionUrl(ip, db, user, password, encoding), properties);
				} else {
					conn = DriverManager.getConnection(getConnectionUrl(ip, db, user, password, encoding));
				}
			}
		} catch (SQLException e) {
			
			// Only for ALTIBASE are connectivity failures rethrown as DBConnectionException. These
			// are recognised by an SQLState in class "08" or by one of the listed message
			// fragments. Every other error, and every other family, rethrows the original
			// SQLException unchanged.
			if ( getFamily() == DBKindFamily.ALTIBASE) {
				if ( (e.getSQLState() != null && e.getSQLState().startsWith("08"))	// SQL STATE프리픽스 08이 커넥션과 관련된 에러.  altibase, mysql 공통.
						|| (e.getMessage() != null && (e.getMessage().contains("read time out")
						|| e.getMessage().contains("Connection are closed")
						|| e.getMessage().contains("Cannot make TCP/IP connect")
						|| e.getMessage().contains("Communication link failure")
						|| e.getMessage().contains("java.net.SocketException")
						|| e.getMessage().contains("Write failed")
						|| e.getMessage().contains("Client unable to establish connection")
						|| e.getMessage().contains("Read timed out")
						|| e.getMessage().contains("Response timeout")
						))) {
					
					throw new DBConnectionException(e);
				} else if ( e.getMessage() != null && e.getMessage().contains("Invalid request to process")) {
					throw new DBConnectionException(e);
				}
			}
			
			throw e;
		}
		
		// The probe runs once per constant for the life of the JVM. Any Exception from the lookup
		// or from isValid leaves isJdbc4 false, and checkJdbcVersion is still set so the probe is
		// not repeated.
		if ( checkJdbcVersion == false){
			synchronized (this) {
				if ( checkJdbcVersion == false){
					// for jdbc4
					try {
						Method m = conn.getClass().getMethod("isValid", int.class);
						if ( m != null)
						{
							// Calls isValid with a 1-second timeout on the freshly opened
							// connection. Only a call that completes marks the driver as JDBC 4.
							m.invoke(conn, 1);
							isJdbc4 = true;
						}
					} catch (Exception e)
					{
					}
					checkJdbcVersion = true;
				}
			}
		}
		
		return conn;
	}
	
	public DBKindFamily getFamily()
	{
		return family;
	}
	
	public boolean isJdbc4()
	{
		return isJdbc4;
	}

	/**
	 * Arguments starting with "0x" are treated as encrypted and replaced by their decryption. On
	 * failure the stack trace is logged and the argument is used as given. The user name is never
	 * decrypted.
	 */
	public String getConnectionUrl(String ip, String db, String user,
			String password, String encoding) {
			
		// 암호가 복호화 되었는지 그렇지 체크하 여 복호화 한다.
		if (password != null && password.startsWith("0x"))
		{
			try {
				password = decryptWithKey(password);
			} catch (NoSuchAlgorithmException e) {
				uaLog.printStackTrace(e);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}		
		
		// 암호가 복호화 되었는지 그렇지 체크하 여 복호화 한다.
		if (ip != null && ip.startsWith("0x"))
		{
			try {
				ip = decryptWithKey(ip);
			} catch (NoSuchAlgorithmException e) {
				uaLog.printStackTrace(e);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}		
		
		// 암호가 복호화 되었는지 그렇지 체크하 여 복호화 한다.
		if (db != null && db.startsWith("0x"))
		{
			try {
				db = decryptWithKey(db);
			} catch (NoSuchAlgorithmException e) {
				uaLog.printStackTrace(e);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}		
		
		switch (this){
		case MYSQL:
			return StringUtil.sprintf(
					"jdbc:mysql://%s/%s?user=%s&password=%s&autoReconnect=true"
					, ip, db, user, password);
		case TIMESTEN:
			// Both TIMESTEN kinds ignore ip, user and password here. createConnection supplies the
			// credentials separately.
			return StringUtil.sprintf("jdbc:timesten:client:%s", db);
		case TIMESTEN_DIRECT:
			return StringUtil.sprintf("jdbc:timesten:direct:%s", db);
		case ALTIBASE:
			// Only ALTIBASE uses the encoding argument, and only when it is non-null. Every other
			// kind ignores it.
			if ( encoding != null)
			{
				return StringUtil.sprintf(
						"jdbc:Altibase://%s/%s?user=%s&password=%s&encoding=%s"
						, ip, db, user, password, encoding);
			} else
			{
				return StringUtil.sprintf(
						"jdbc:Altibase://%s/%s?user=%s&password=%s"
						, ip, db, user, password);
			}
		// Here the db argument fills the slot after the host colon, giving user/password@ip:db.
		case ORACLE10G:
			return StringUtil.sprintf(
					"jdbc:oracle:thin:%s/%s@%s:%s"
					, user, password, ip, db);
		case UAMMDB:
			return StringUtil.sprintf("jdbc:uammdb://%s/%s?user=%s&password=%s", ip, db, user, password);
		case UAMMDB2:
			return StringUtil.sprintf("jdbc:uammdb2://%s/%s?user=%s&password=%s", ip, db, user, password);
		case JAVADB_EMBEDED:
			// Only db is used, as a local database name. "create=true" asks the embedded driver to
			// create it when it does not exist.
			return StringUtil.sprintf("jdbc:derby:%s;create=true", db);
		case UADDB:
			// UADDB names the password parameter "pass" rather than "password".
			return StringUtil.sprintf("jdbc:uaddb://%s/%s?user=%s&pass=%s", ip, db, user, password);			
		case MOGIS:
			return StringUtil.sprintf("jdbc:mogis://%s/%s?user=%s&password=%s", ip, db, user, password);			
		case GOLDILOCKS:
			return StringUtil.sprintf("jdbc:goldilocks://%s/%s?user=%s&password=%s", ip, db, user, password);			
		default:
			return null;
		}
	}

	/**
	 * These capability checks come from the family, so every constant in a family gives the same
	 * answers.
	 */
	public boolean isSetObectNullSupport() {
		return family.isSetObectNullSupport();
	}

	public boolean hasAutoIncrementField() {
		return family.hasAutoIncrementField();
	}

	public boolean hasBooleanType() {
		return family.hasBooleanType();
	}
}
