/*
 * Holds a copy of a DBInterface's primary connection settings and identifier, taken when the key
 * is built, so recoverFromHint can rebuild the primary connection from them.
 */
package com.norvilix.dbif;

import com.norvilix.runtimeobject.RecoveryHint;

import java.util.Properties;

class DBInterfaceSearchKey implements RecoveryHint {
	DBKind dbKind;
	public String dbIdentifier;
	String ip;
	String user;
	String pass;
	String db;
	String encoding;
	Properties addtionalProps;
	private static final long serialVersionUID = -4928378634006934821L;
	
	/**
	 * Reads through the DBInterface getters, so its primaryConnection must already be set.
	 */
	public DBInterfaceSearchKey( DBInterface dbif ) {
		this.dbKind = dbif.getDBKind();
		this.dbIdentifier = dbif.dbIdentifier;
		this.ip = dbif.getHost();
		this.user = dbif.getUser();
		this.pass = dbif.getPassword();
		this.db = dbif.getDatabase();
		this.encoding = dbif.getEncoding();
		this.addtionalProps = dbif.getProperties();
	}
	
	
}
