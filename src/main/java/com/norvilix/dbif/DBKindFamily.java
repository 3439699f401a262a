/*
 * Groups database kinds that share SQL dialect traits. Each constant carries three capability
 * flags and decides how identifiers are shortened and quoted. escapeIdentifier relies on
 * shortenIdentifier for the MYSQL, TIMESTEN and ALTIBASE families, and returns identifiers from
 * other families unchanged.
 */
package com.norvilix.dbif;

public enum DBKindFamily {
	/**
	 * Constructor arguments are, in order: auto-increment field, boolean type, setObject with
	 * null. For example, GOLDILOCKS has a boolean type but no auto-increment field.
	 */
	MYSQL(true, true, true), 
	TIMESTEN(false, false, true), 
	ALTIBASE(false, false, true), 
	ORACLE(false, false, true), 
	UAMMDB(true, false, true),
	JAVADB_EMBEDED(true, false, false),
	UADDB(true, false, false),
	GOLDILOCKS(false, true, true);
	
	boolean hasAutoIncrField;
	boolean hasBooleanType;
	boolean setObjectWithNull;

	DBKindFamily(boolean hasAutoIncr,
	boolean hasBoolean,
	boolean setObjectWithNull) {
		this.hasAutoIncrField = hasAutoIncr;
		this.hasBooleanType = hasBoolean;
		this.setObjectWithNull = setObjectWithNull; 
	}

	public boolean isSetObectNullSupport() {
		return setObjectWithNull;
	}

	public boolean hasAutoIncrementField() {
		return hasAutoIncrField;
	}

	public boolean hasBooleanType() {
		return hasBooleanType;
	}

	/**
	 * An over-long name keeps a prefix, then appends its original length and one hash digit (0 to
	 * 9). For example, a 45-character ALTIBASE name becomes its first 37 characters plus "45" plus
	 * a digit, 40 characters in all. A name of 100 or more characters gains one extra length
	 * digit.
	 */
	public String shortenIdentifier(String identifier)
	{
		if ( this == ALTIBASE){
			if ( identifier.length() >= 40){
				identifier = identifier.substring(0, 37) + identifier.length() + Math.abs(identifier.hashCode() % 10);
			}
		} else if ( this == TIMESTEN){
			if ( identifier.length() > 30 ) {
				identifier = identifier.substring(0, 27) + identifier.length() + Math.abs(identifier.hashCode() % 10);
			}
		} else if ( this == MYSQL){
			if ( identifier.length() > 60 ) {
				identifier = identifier.substring(0, 57) + identifier.length() + Math.abs(identifier.hashCode() % 10);
			}
		}
		return identifier;
	}
	
	/**
	 * MYSQL names are shortened and wrapped in backticks, and TIMESTEN names in double quotes.
	 * ALTIBASE names are only shortened, and only from 40 characters up.
	 */
	public String escapeIdentifier(String identifier)
	{
		if (this == MYSQL)
		{
			return "`" + shortenIdentifier(identifier)+ "`";
		}
		
		if (this == ALTIBASE && identifier.length() >= 40){
			return shortenIdentifier(identifier);
		}
		
		if (this == TIMESTEN)
		{
			return "\"" + shortenIdentifier(identifier)+ "\"";
		}
		
		return identifier;
	}	
}
