/*
 * A code-and-label pair that acts as a Number through its code and prints as its label.
 */
package com.norvilix.dbRuleEngine;

public class RuleEnum extends Number implements Comparable<RuleEnum>
{
	private static final long serialVersionUID = 6886256353971275907L;
	
	int code;
	String value;

	public RuleEnum(int code, String value) 
	{
		this.code = code;
		this.value = value;
	}

	public int getCode() 
	{
		return code;
	}

	public void setCode(int code) 
	{
		this.code = code;
	}

	public String getValue() 
	{
		return value;
	}

	public void setValue(String value) 
	{
		this.value = value;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Another RuleEnum or any Number matches by code, a Number via intValue, so a Double 2.7
		// matches code 2; any other object matches when its toString equals the label.
		if( obj instanceof RuleEnum )
		{
			if( this.code==((RuleEnum) obj).code )
			{
				return true;
			}			
			return false;
		}
		else if( obj instanceof Number )
		{
			if( code==((Number) obj).intValue() )
			{
				return true;
			}			
			return false;
		}
			
		return obj != null && value.equals( obj.toString() );
	}

	@Override
	public int hashCode()
	{
		// Changing the code through setCode changes the hash, so a RuleEnum must not be re-coded
		// while it sits in a hash-based collection.
		return code;
	}

	@Override
	public int compareTo(RuleEnum o) 
	{
		return this.code - o.code;
	}
	
	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public double doubleValue() {
		return code;
	}

	@Override
	public float floatValue() {
		return code;
	}

	@Override
	public int intValue() {
		return code;
	}

	@Override
	public long longValue() {
		return code;
	}
}
