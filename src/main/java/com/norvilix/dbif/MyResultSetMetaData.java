/*
 * Wraps a JDBC ResultSetMetaData and copies its column names at construction, lowercasing them
 * when the database kind belongs to the ALTIBASE family. getColumnName and getColumnIndex answer
 * from those copied names, and getColumnCount answers from the cached count. Every other column
 * query is passed to the wrapped object with the same 1-based column number.
 */
package com.norvilix.dbif;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyResultSetMetaData implements ResultSetMetaData {
	
	ResultSetMetaData data;
	ArrayList<String> columns = new ArrayList<String>();
	
	/**
	 * Maps each stored column name to its 1-based JDBC index; if two columns share a name, the
	 * later index replaces the earlier.
	 */
	HashMap<String, Integer> columnIdx = new HashMap<String, Integer>(); 
	
	int nColumn = 0;
	
	DBKind kind;
	
	public MyResultSetMetaData(DBKind kind, ResultSetMetaData data) throws SQLException {
		this.data = data;
		this.nColumn = data.getColumnCount();
		
		this.kind = kind;
		
		for(int i = 1 ; i <= nColumn ; i++) {	
			
			// Because of the lowercasing, Altibase names must be looked up in lower case: columns
			// ID and NAME are stored as id→1 and name→2, so getColumnIndex("ID") gives -1.
			if(kind.getFamily() == DBKindFamily.ALTIBASE) {
				String columnName = data.getColumnName(i).toLowerCase();
				columns.add(columnName);
				columnIdx.put(columnName, i);	
			} else {
				columns.add(data.getColumnName(i));
				columnIdx.put(data.getColumnName(i), i);	
			}		
		}
	}

	/**
	 * Does an exact, case-sensitive lookup against the stored names and returns -1 instead of
	 * throwing when the name is absent, so callers must check the result before using it as an
	 * index.
	 */
	public int getColumnIndex(String string) {
		Integer ret = columnIdx.get(string);
		if(ret != null) {
			return ret.intValue();
		}
		return -1;
	}
	
	public String getCatalogName(int column) throws SQLException {
		return data.getCatalogName(column);
	}
	public String getColumnClassName(int column) throws SQLException {
		return data.getColumnClassName(column);
	}
	public int getColumnCount() throws SQLException {
		return nColumn;
	}
	public int getColumnDisplaySize(int column) throws SQLException {
		return data.getColumnDisplaySize(column);
	}
	public String getColumnLabel(int column) throws SQLException {
		return data.getColumnLabel(column);
	}
	/**
	 * Reads the stored copy, so Altibase names come back lowercased while getColumnLabel still
	 * returns the driver's own text; column 0, or one past the count, throws
	 * IndexOutOfBoundsException from the list.
	 */
	public String getColumnName(int column) throws SQLException {
		return columns.get(column-1);
	}
	public int getColumnType(int column) throws SQLException {
		return data.getColumnType(column);
	}
	public String getColumnTypeName(int column) throws SQLException {
		return data.getColumnTypeName(column);
	}
	public int getPrecision(int column) throws SQLException {
		return data.getPrecision(column);
	}
	public int getScale(int column) throws SQLException {
		return data.getScale(column);
	}
	public String getSchemaName(int column) throws SQLException {
		return data.getSchemaName(column);
	}
	public String getTableName(int column) throws SQLException {
		return data.getTableName(column);
	}
	public boolean isAutoIncrement(int column) throws SQLException {
		return data.isAutoIncrement(column);
	}
	public boolean isCaseSensitive(int column) throws SQLException {
		return data.isCaseSensitive(column);
	}
	public boolean isCurrency(int column) throws SQLException {
		return data.isCurrency(column);
	}
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return data.isDefinitelyWritable(column);
	}
	public int isNullable(int column) throws SQLException {
		return data.isNullable(column);
	}
	public boolean isReadOnly(int column) throws SQLException {
		return data.isReadOnly(column);
	}
	public boolean isSearchable(int column) throws SQLException {
		return data.isSearchable(column);
	}
	public boolean isSigned(int column) throws SQLException {
		return data.isSigned(column);
	}
	public boolean isWritable(int column) throws SQLException {
		return data.isWritable(column);
	}

	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}
	
}
