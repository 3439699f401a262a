package com.norvilix.dbif;

import java.util.HashMap;

public enum DBType {
	INT,CHAR,VARCHAR,LONG,BOOLEAN,SHORT,DOUBLE,BLOB;
	/**
	 * Lower-case type name to DBType; several names share one constant.
	 */
	static HashMap<String, DBType> reverse=new HashMap<String, DBType>();
	
	static
	{
		reverse.put("blob", BLOB);
		reverse.put("varchar", VARCHAR);
		reverse.put("char", CHAR);
		// "number" is read as DOUBLE and "tinyint" as SHORT, so the reverse mapping is lossy.
		reverse.put("number",DOUBLE);
		reverse.put("double",DOUBLE);
		reverse.put("integer", INT);
		reverse.put("int", INT);
		reverse.put("long",LONG);
		reverse.put("bigint",LONG);
		reverse.put("short",SHORT);
		reverse.put("smallint",SHORT);
		reverse.put("tinyint",SHORT); // 더 작은 크기
		reverse.put("boolean", BOOLEAN);
	}
	
	public static DBType enumerate(String type) // 타입 이름을 넣으면 ENUM 타입을 돌려줍니다.
	{
		// A null type throws here; an unknown name returns null.
		type=type.toLowerCase(); 	//스트링을 받을 때는 무조건 소문자로 변경
		return reverse.get(type);	//리버스 호출, 입력타입에 매칭되는 ENUM타입을 출력	
	}
	
	public String getDBType(DBKind kind)  // DB 종류에 알맞은 타입 이름으로 변경
	{
		switch(kind)
		{
			case MYSQL:
				return getMySQLDBType();
			case TIMESTEN:
			case TIMESTEN_DIRECT:
				return getTimestenType();
			case ALTIBASE:
				return getAltiDBType();
			case UAMMDB:
			case UAMMDB2:
			case MOGIS:
				return getMMDBDBType();
			// Embedded JavaDB uses the same names as TimesTen.
			case JAVADB_EMBEDED:
				return getTimestenType();
			default:
				return name(); // enum 이름을 그대로 사용한다. ex INT, LONG
		}
	}
	
	private String getTimestenType()
	{
		switch(this)
		{
		case BOOLEAN:
			return "smallint";
		default:
			return name(); // INT 를 넣으면 INT, LONG을 넣으면 대문자 LONG이 출력
		}
	}
	
	private String getMMDBDBType()
	{
		switch(this)
		{
			case INT:
				return "int";
			case CHAR:
				return "char";
			case LONG:
				return "long";
			case BOOLEAN:
				return "short";
			case SHORT:
				return "short";
			case DOUBLE:
				// DOUBLE is stored as char(10) on these kinds.
				return "char(10)";
			case BLOB:
				return "char";
			default:
				return name();
		}
	}
	
	public String getAltiDBType()
	{
		switch(this)
		{
			case INT:
				return "integer";
			case CHAR:
				// CHAR becomes varchar; VARCHAR and BLOB fall through to their enum names.
				return "varchar";
			case LONG:
				return "bigint";
			case BOOLEAN:
				return "smallint";
			case SHORT:
				return "smallint";
			case DOUBLE:
				return "double";
			default:
				return name();
		}
	}
	
	public String getMySQLDBType()
	{	
		return name();
	}
	
	public static DBType getType(int ordinal)
	{
		// Returns null for any ordinal outside the declared constants.
		for(DBType type: DBType.values())
		{
			if(type.ordinal() == ordinal)
			{
				return type;
			}
		}
		return null;
	}

}
