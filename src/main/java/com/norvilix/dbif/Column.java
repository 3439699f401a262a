/*
 * Describes one table column: its name, DBType, size, constraint text and auto-increment flag.
 * Constructors that take no size store 0, and constructors without constraints store an empty
 * string. auto_increment stays false unless it is passed in.
 */
package com.norvilix.dbif;

public class Column {
	String columnName;
	DBType columnType;
	int columnSize;
	String constrains;
	boolean auto_increment=false;
	/**
	 * Public and set by no constructor, so it stays false until it is assigned directly.
	 */
	public boolean isPrimaryKey;
	
	
	public Column(String columnName, DBType type,String constrains) {
		this.columnName = columnName;
		this.columnType = type;
		this.columnSize = 0;
		this.constrains = constrains;
	}

	public Column(String columnName, DBType type,String constrains,boolean auto_increment) {
		this.columnName = columnName;
		this.constrains = constrains;
		this.columnType = type;
		this.columnSize = 0;
		this.auto_increment=auto_increment;
	}
	
	public Column(String columnName, DBType type,int size,String constrains) {
		this.columnName = columnName;
		this.columnType = type;
		this.columnSize = size;
		this.constrains = constrains;
	}
	
	public Column(String columnName, DBType type,int size,String constrains,boolean auto_increment) {
		this.columnName = columnName;
		this.constrains = constrains;
		this.columnType = type;
		this.columnSize = size;
		this.auto_increment=auto_increment;
	}
	
	public Column(String columnName, DBType type) {
		this.columnName = columnName;
		this.constrains = "";
		this.columnType = type;
		this.columnSize = 0;
		this.auto_increment=false;
	}
	
	public Column(String columnName, DBType type, int size) {
		this.columnName = columnName;
		this.constrains = "";
		this.columnType = type;
		this.columnSize = size;
		this.auto_increment=false;
	}

	public String getColumnName() {
		return columnName;
	}
	
	/**
	 * Returns the same value as getColumnName.
	 */
	public String name() {
		return columnName;
	}	
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public DBType getType() {
		return columnType;
	}
	
	public int getSize() {
		return columnSize;
	}
	
	/**
	 * Returns only the name, so a Column used in string concatenation yields its column name.
	 */
	@Override
	public String toString() {
		return columnName;
	}
}
