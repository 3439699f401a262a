/*
 * Holds the settings for one database connection and hands them to its DBKind, which builds either
 * the JDBC connection or a connection URL. The constructor decodes a user name that starts with
 * "0x" once, so every later getter and connection call sees the decoded value. Extra driver
 * properties live in an optional Properties object that is passed straight to
 * DBKind.createConnection.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import java.util.Base64;

/*
 * connection 정보
 */
public class DBConnectionInfo {
	
	private String name;
	private DBKind type;
	private String ip;
	private String user;
	private String pass;
	private String db;
	private String encoding;
	/**
	 * Stays null unless the constructor received a set or setProperty has been called; getProperty
	 * handles the null case, while getProperties returns it as is.
	 */
	private Properties props = null;

	public DBConnectionInfo(DBKind type, String ip, String db, String user, String pass, Properties props) {
		this(null, type, ip, db, user, pass, null, props);
	}
	
	public DBConnectionInfo(DBKind type, String ip, String db, String user, String pass, String encoding, Properties props) {
		this(null, type, ip, db, user, pass, encoding, props);
	}
	
	public DBConnectionInfo(String name, DBKind type, String ip, String db, String user, String pass, String encoding, Properties props) {
		this.name = name;
		this.type = type;
		this.ip = ip;
		this.user = user;
		this.pass = pass;
		this.db = db;
		this.encoding = encoding;
		this.props = props;
		
		// 사용자 Name이 0x로 시작하면 base64로 encoding된 값으로 보고 decode한다.
		Base64.Decoder dec = Base64.getMimeDecoder();
        // For a user beginning with "0x", the rest is decoded with the MIME Base64 decoder and
        // turned into a String with the platform default charset; the password never gets this
        // treatment.
        if (this.user != null && this.user.startsWith("0x")) {
            try {
            	this.user = new String(dec.decode(user.substring(2)));
			} catch (IllegalArgumentException e) {
				// Invalid Base64 is only logged, so the user keeps the raw value, "0x" prefix
				// included.
				uaLog.printStackTrace(e);
			}
        }
	}

	public String getName() {
		return name;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getDatabase() {
		return db;
	}

	public String getPassword() {
		return pass;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return ip;
	}

	public DBKind getDBKind() {
		return type;
	}
	
	/**
	 * Reuses this entry's database, credentials and encoding, and swaps in only the host.
	 */
	public String createConnectionUrlToOhterHost(String otherHost) {
		return type.getConnectionUrl(otherHost, db, user, pass, encoding);
	}

	public Connection createConnection() throws SQLException {
		// The password is left out of both log lines; a failing createConnection leaves only this
		// first line in the log.
		uaLog.major("try createConnection. ip=%s, db=%s, user=%s", ip, db, user);
		Connection con = type.createConnection(ip, db, user, pass, encoding, props);
		uaLog.major("createConnection succ. ip=%s, db=%s, user=%s", ip, db, user);
		return con;
	}

	public boolean isJdbc4() {
		return type.isJdbc4();
	}
	
	public DBKindFamily getDBKindFamily() {
		return type.getFamily();
	}

	public void setProperty(String name, String value) {
		// The set is created on the first call, so later getProperty calls and createConnection
		// see the added entries.
		if(props == null) {
			props = new Properties();
		}
		props.put(name, value);
	}
	public String getProperty(String name) {
		if(props == null) {
			return null;
		}
		return props.getProperty(name);
	}
	public Properties getProperties() {
		return props;
	}
}
