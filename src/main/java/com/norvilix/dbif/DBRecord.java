/*
 * Holds one result row as a map from column name to value, filled from a ResultSet and read back
 * by name. Getters try the name as given, then its lower-case form, so "ID" still finds a value
 * stored under "id".
 */
package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class DBRecord implements Cloneable {

	/**
	 * HashMap order is unspecified, so getColumnNames and toString may list columns in any order.
	 * Null column values are stored as null entries.
	 */
	HashMap<String, Object> columns = new HashMap<String, Object>();
	
	/**
	 * Reads each listed column by name from the current row. An SQLException is logged and
	 * swallowed, leaving only the columns read before the failure.
	 */
	public void setResult(ArrayList<Column> columns, ResultSet rs){
		try {
			int length = columns.size();
			for ( int i = 0; i < length; i++){
				String name = columns.get(i).getColumnName();
				this.columns.put(name, rs.getObject(name));
			}			
		} catch ( SQLException e ){
			uaLog.printStackTrace(e);
		}
		
	}

	
	/**
	 * Reads columns by position 1 to count, keyed by their metadata names, so a repeated name
	 * keeps the later value. Errors are logged and rethrown as IllegalStateException.
	 */
	public void setResult(ResultSet rs){
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int numColumn = meta.getColumnCount();
			for ( int i = 1; i <= numColumn; i++ )
				columns.put(meta.getColumnName(i), rs.getObject(i));
			
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			throw new IllegalStateException(e);
		}
	}
	
	public String[] getColumnNames() {
		
		return columns.keySet().toArray(new String[0]);
	}
	
	public Object get(String name) {
		
		Object ret = columns.get(name);
		// A stored null looks the same as a missing key here, so both fall through to the
		// lower-case lookup.
		if ( ret == null )
			ret = columns.get(name.toLowerCase());
		
		return ret;
	}
	public String getString(String name) {
		
		Object ret = columns.get(name);
		if ( ret != null )
			return ret.toString();
		if ( ret == null )
		{
			ret = columns.get(name.toLowerCase());
			if ( ret != null )
				return ret.toString();
		}
		return null;
	}

	/**
	 * Numbers are narrowed with intValue. Any other value is parsed from its text, so a value such
	 * as "abc" throws NumberFormatException.
	 */
	public Integer getInteger(String name) {
		Object ret = columns.get(name);
		if ( ret != null ) {
			if ( ret instanceof Number )
				return ((Number) ret).intValue();
			else
				return Integer.parseInt(ret.toString());
		}
		if ( ret == null )
		{
			ret = columns.get(name.toLowerCase());
			if ( ret != null )
			{
				if ( ret instanceof Number )
					return ((Number) ret).intValue();
				else
					return Integer.parseInt(ret.toString());				
			}
		}
		return null;
	}
	
	/**
	 * Unlike get, this tells a column stored with a null value apart from an absent one.
	 */
	public boolean has(String name)
	{
		if ( columns.containsKey(name))
			return true;
		if ( columns.containsKey(name.toLowerCase()))
			return true;
		return false;
	}
	

	/**
	 * Stores the name exactly as given, with no case folding.
	 */
	public void set(String name, Object o) {
		columns.put(name, o);
	}
	
	public void clear() {
		columns.clear();
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for ( String name : getColumnNames()) {
			if ( buf.length() != 0 )
				buf.append(" , ");
			
			buf.append(StringUtil.sprintf("%s = %s", name, get(name)));
		}
		
		return buf.toString();
	}
	
	/**
	 * Shallow copy: the clone gets its own map, but shares the value objects.
	 */
	public Object clone() throws CloneNotSupportedException{
		DBRecord ret = new DBRecord();
		ret.columns = (HashMap) this.columns.clone(); 
		return ret;
	}

	public int numColumns() {
		return this.columns.size();
	}

	public boolean isClear() {
		if ( this.columns.size() == 0 )
			return true;
		else 
			return false;
	}


	/**
	 * Returns the live map, so changes made through it alter this record.
	 */
	public HashMap<String, Object> getMap() {
		return this.columns;
	}
}
