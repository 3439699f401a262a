/*
 * Caches the distinct values of a database column and answers whether a value occurs in it; each
 * column is named as table.field or dbname.table.field. loadTableList reads a whole column into a
 * set the first time it is used. has checks that set and, on a miss, queries the column for that
 * one value and adds it when found. Both paths split the name the same way and take the database
 * from system configuration or the default interface. Both also reject identifiers with disallowed
 * characters before putting them into SQL. Failures are logged, and has and getValueList then
 * return false or null.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbif.DBInterface;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public class TableListCache {
	DBInterface dbif;
	/**
	 * Keyed by the full name string as passed in, including any database part.
	 */
	HashMap<String, HashSet<Object>>valueList = new HashMap<String, HashSet<Object>>();
	
	public TableListCache(DBInterface dbif){
		this.dbif = dbif;
	}
	
	private HashSet<Object> getListOrLoad(String tableName) throws FileNotFoundException, SQLException, NotFoundException, ClassNotFoundException, InvalidParameterException {
		HashSet<Object> set = valueList.get(tableName);
		if(set == null){
			loadTableList(tableName);
			set = valueList.get(tableName);
		}
		
		return set;
	}
	
	/**
	 * Every character of every name must be a letter, a digit, an underscore or one of the
	 * driver's extra name characters; the first other character raises InvalidParameterException.
	 * The statement is opened only to reach connection metadata and is always closed.
	 */
	private static void checkIdentifiers(DBInterface db, String... names) throws SQLException, InvalidParameterException {
		Statement stmt = db.getStatement();
		try {
			String extra = stmt.getConnection().getMetaData().getExtraNameCharacters();
			if(extra == null)
				extra = "";
			for(String name : names){
				for(int i=0;i<name.length();i++){
					char c = name.charAt(i);
					if(!Character.isLetterOrDigit(c) && c != '_' && extra.indexOf(c) < 0){
						throw new InvalidParameterException(StringUtil.sprintf("identifier %s is invalid", name));
					}
				}
			}
		}
		finally {
			stmt.close();
		}
	}
	
	public void loadTableList(String tableName) throws SQLException, FileNotFoundException, NotFoundException, ClassNotFoundException, InvalidParameterException {
		HashSet<Object> arr = new HashSet<Object>();
		/*
		 * tableName is [dbname.]table.field
		 */
		String dbname = null;
		String table_name = null;
		String field_name = null;
		
		StringTokenizer stk = new StringTokenizer(tableName, ".");
		// StringTokenizer drops empty tokens, so x..y counts as two tokens; one token, or more
		// than three, is rejected. For orders.status the query is "select distinct status from
		// orders" on the default interface. For hist.orders.status the interface comes from
		// DBInterfaceFromSysConf("hist").
		if(stk.countTokens() < 2 || stk.countTokens() > 3){
			throw new InvalidParameterException(StringUtil.sprintf("tableName %s is invalid", tableName));
		}
		
		if(stk.countTokens() == 3){
			dbname = stk.nextToken();
		}
		table_name = stk.nextToken();
		field_name = stk.nextToken();
		
		DBInterface db;
		if(dbname != null){
			db = DBInterface.DBInterfaceFromSysConf(dbname);
		}
		else {
			db = dbif;
		}
		
		checkIdentifiers(db, field_name, table_name);
		String sql = "select distinct %s from %s";
		sql = StringUtil.sprintf(sql, field_name, table_name);
		ResultSet rs = db.executeQuery(sql);
		try{
			while(rs.next()){
				arr.add(rs.getObject(1));
			}
			
			// The set is stored only after every row has been read, so a failure partway through
			// leaves no entry and the next call loads again.
			valueList.put(tableName, arr);
		}
		finally{
			rs.close();
		}
	}
	
	public boolean has(String tableName, Object value){
		HashSet<Object>set = valueList.get(tableName);
		if(set == null){
			try {
				loadTableList(tableName);
				set = valueList.get(tableName);
			} catch (FileNotFoundException e) {
				uaLog.printStackTrace(e);
			} catch (SQLException e) {
				uaLog.printStackTrace(e);
			} catch (NotFoundException e) {
				uaLog.printStackTrace(e);
			} catch (ClassNotFoundException e) {
				uaLog.printStackTrace(e);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		
		if(set == null)
			return false;
		
		if (set.contains(value))
			return true;
		
		// A value missing from the cached set is checked against the column with a bound
		// parameter. A hit is added, so the next check of that value stays local, but misses are
		// never remembered and are queried again each time.
		try {
			String dbname = null;
			String table_name = null;
			String field_name = null;
			
			StringTokenizer stk = new StringTokenizer(tableName, ".");
			if(stk.countTokens() < 2 || stk.countTokens() > 3){
				throw new InvalidParameterException(StringUtil.sprintf("tableName %s is invalid", tableName));
			}
			
			if(stk.countTokens() == 3){
				dbname = stk.nextToken();
			}
			table_name = stk.nextToken();
			field_name = stk.nextToken();
			
			DBInterface db;
			if(dbname != null){
				db = DBInterface.DBInterfaceFromSysConf(dbname);
			}
			else {
				db = dbif;
			}
			
			checkIdentifiers(db, field_name, table_name);
			String sql = StringUtil.sprintf("select distinct %s from %s where %s = ?", field_name, table_name, field_name);
			ResultSet rs = db.executeQuery(sql, value);
			try{
				if(rs.next()){
					set.add(rs.getObject(1));
					return true;
				}
			}
			finally{
				rs.close();
			}
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		} catch (FileNotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (ClassNotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
		
		return false;
	}
	
	public Collection<Object> getValueList(String tableName){
		try {
			// Returns the cached set itself, or null when loading failed.
			HashSet<Object>set = getListOrLoad(tableName);
			return set;
		} catch (FileNotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (ClassNotFoundException e) {
			uaLog.printStackTrace(e);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
		
		return null;
	}
}
