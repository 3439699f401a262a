/*
 * Registers itself with DriverManager when the class loads and turns jdbc:uammdb URLs into
 * MMDBConnection objects named by the URL's database segment. Version, property and logger queries
 * return fixed zero, false or null values.
 */
package com.norvilix.mmdb_jdbc;

import com.norvilix.ualib.syslib.uaLog;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMDBDriver implements Driver {
	static {
		try {
			// Runs once when the class loads, so loading it is enough to register the driver; a
			// failure is only logged.
			DriverManager.registerDriver(new MMDBDriver());
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		}
	}

	// group 1 is the database name in jdbc:uammdb://host/dbname?query
	private static Pattern jdbcUrlPattern = Pattern.compile("jdbc:uammdb://[^/]*/([^\\?]*).*");
	
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Only the prefix is checked, so a URL accepted here can still make connect return null if
		// it lacks the host and database parts.
		if(url.startsWith("jdbc:uammdb")) return true;
		return false;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher matcher = jdbcUrlPattern.matcher(url);
		if (matcher.matches()) {
			return new MMDBConnection(matcher.group(1));
		}
		
		return null;
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		return null;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	public static void main(String[] args) {
		String url = "jdbc:uammdb://localhost/ppserv?merong";
		Matcher matcher = jdbcUrlPattern.matcher(url);
		if (matcher.matches()) {
			System.out.println(matcher.group(1));
		}
		
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
