/*
 * Maps rule field kinds to database column types and converts incoming values into the Java form
 * each kind compares with. getFieldType picks a kind from a value's runtime class. convertObject
 * and convertToKeyType normalize a value, turning a RuleEnum into its code or value, and getDBType
 * gives the column type. ordinal_to_enum, filled once by the static block, turns a stored ordinal
 * back into a constant.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbif.DBType;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.io.Serializable;
import java.util.HashMap;

public enum RuleFieldType implements Serializable  {
	
	INT("int"),
	STRING("varchar"),
	DOUBLE("double"),
	ENUM("enum");
	
	String dbType;
	static HashMap<Integer, RuleFieldType> ordinal_to_enum = new HashMap<Integer, RuleFieldType>();

	
	
	/**
	 * Returns null for any ordinal outside 0 to 3.
	 */
	public static RuleFieldType getRuleFieldType(int ordinal) {
		return ordinal_to_enum.get(ordinal);
	}
	
	static {
		for (RuleFieldType type : RuleFieldType.values()) {
			ordinal_to_enum.put(type.ordinal(), type);
		}
	}
	
	RuleFieldType(String dbType) {
		this.dbType = dbType;
	}
	
	/**
	 * Integer gives INT, any other Number such as Long or Double gives DOUBLE, and everything
	 * else, null included, gives STRING.
	 */
	public static RuleFieldType getFieldType(Object obj) {
		if (obj instanceof Integer)
			return INT;
		if (obj instanceof Number)
			return DOUBLE;
		return STRING;
	}
	
	
	public Object convertObject(Object obj) {
		// Null becomes an empty string for every kind, never null.
		if (obj == null)
			return "";
		if (obj instanceof RuleEnum) {
			switch (this) {
			case INT:
				return  ((RuleEnum)obj).getCode();
			case STRING:
				return ((RuleEnum)obj).getValue();
			case DOUBLE:
				return ((RuleEnum)obj).getCode();
			// For ENUM a RuleEnum falls through to the second switch and is returned unchanged.
			default:
				break;				
			}			
		}		
		switch (this) {
		case INT:
			return IntUtil.toInteger(obj);
		case STRING:
			// A whole-valued Double such as 3.0 becomes "3" rather than "3.0"; 3.5 stays "3.5".
			if (obj instanceof Double && ((Double)obj).intValue() == ((Double)obj).doubleValue())
				return new Integer(((Double)obj).intValue()).toString();
			return obj.toString();
		case DOUBLE:			
			return DoubleUtil.valueOf(obj);
		default:
			return obj;
		}
	}

	
	
	/**
	 * Differs from convertObject only for ENUM given a RuleEnum, which here yields its code
	 * instead of the object itself.
	 */
	public Object convertToKeyType(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof  RuleEnum) {
			switch (this) {
			case INT:
				return  ((RuleEnum)obj).getCode();
			case STRING:
				return ((RuleEnum)obj).getValue();
			case DOUBLE:
				return ((RuleEnum)obj).getCode();
			default:
				return ((RuleEnum)obj).getCode();
			}			
		} 
		switch (this) {
		case INT:
			return IntUtil.toInteger(obj);
		case STRING:
			if (obj instanceof Double && ((Double)obj).intValue() == ((Double)obj).doubleValue())
				return new Integer(((Double)obj).intValue()).toString();
			
			return obj.toString();
		case DOUBLE:
			return DoubleUtil.valueOf(obj);
		default:
			return obj;
		}
	}
	
	
	/**
	 * ENUM counts as numeric, as do INT and DOUBLE.
	 */
	public boolean isNumber() {
		if (this == STRING)
			return false;
		return true;
	}

	DBType getDBType() {
		switch (this) {
		case INT:
		// ENUM is stored in an integer column, matching the code it converts to.
		case ENUM:
			return DBType.INT;
		case STRING:
			return DBType.VARCHAR;
		case DOUBLE:
			return DBType.DOUBLE;
		default:
			return DBType.VARCHAR;
		}
	}
}
